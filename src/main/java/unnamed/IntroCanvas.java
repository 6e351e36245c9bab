package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import st.STA;

/**
 * The splash shown first while introActive is true. After a few seconds, or at a key, it hands
 * over to the game with STA.instance.startGame().
 */
public final class IntroCanvas extends Canvas implements Runnable {

   public static boolean introActive = true;
   private STA midlet;
   private boolean shown;
   private boolean hidden;

   public IntroCanvas(STA midlet) {
      this.setFullScreenMode(true);
      this.midlet = midlet;
   }

   public final void showNotify() {
      this.hidden = false;
      if (!this.shown) {
         this.shown = true;
         new Thread(this).start();
      }
   }

   /** While hidden, the splash does not hand over. */
   public final void hideNotify() {
      this.hidden = true;
   }

   /** Waits 1.5 s and while hidden, then starts the game. */
   public final void run() {
      try {
         Thread.sleep(1500);
         while (this.hidden) {
            Thread.sleep(100);
         }
      } catch (InterruptedException e) {
      }
      this.finish();
   }

   protected final void keyPressed(int key) {
      this.finish();
   }

   private synchronized void finish() {
      if (introActive) {
         introActive = false;
         this.midlet.startGame();
      }
   }

   protected final void paint(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(0);
      g.setFont(GameCanvas.font);
      g.drawString("\u4e2d\u56fd\u8c61\u68cb", this.getWidth() / 2, this.getHeight() / 2, 17);
   }
}
