package unnamed;

/**
 * Turns pointer presses into the key codes that GameScreen reads: 4096 + row on the menus of
 * screens 2, 9 and 16, 36864 and 36865 on a dialog's yes and no, and -6 and -7 in the soft-key
 * corners. A press is kept until the end of the next frame, then handed to the canvas as the key
 * of the frame after; a press on a screen being left is dropped.
 */
public final class ViewManager {

   private GameScreen screen;
   /** Row pitch of the main menu, taken from its label image. */
   private int menuPitch = 24;
   private int pressX;
   private int pressY;
   /** True while a press waits for update(). */
   public boolean pressed;

   public ViewManager(GameScreen screen) {
      this.screen = screen;
   }

   public final void enterScreen() {
      if (GameScreen.screenState == 2 && GameScreen.cvSprites != null) {
         this.menuPitch = 8 + GameScreen.cvSprites.getImage(18).getHeight() / 9;
      }
   }

   public final void exitScreen() {
      this.pressed = false;
   }

   /** Hands a kept press, as its code, to the canvas for the next frame. */
   public final void update() {
      if (this.pressed) {
         this.pressed = false;
         int code = this.codeAt(this.pressX, this.pressY);
         if (code != GameCanvas.NO_KEY) {
            GameCanvas.pendingKey = code;
         }
      }
   }

   public final void pointerPressed(int x, int y) {
      this.pressX = x;
      this.pressY = y;
      this.pressed = true;
   }

   /** The code for a press at x, y, or GameCanvas.NO_KEY when it means nothing here. */
   private int codeAt(int x, int y) {
      if (y >= 290 && x < 60) {
         return -6;
      }
      if (y >= 290 && x >= 180) {
         return -7;
      }
      if (this.screen.dialogOpen) {
         if (y >= 150 && y < 190 && this.screen.dialogMode >= 0) {
            return x < 120 ? 36864 : 36865;
         }
         return GameCanvas.NO_KEY;
      }
      switch (GameScreen.screenState) {
         case 2:
            if (y >= 124 && y < 124 + 7 * this.menuPitch) {
               return 4096 + (y - 124) / this.menuPitch;
            }
            break;
         case 9:
            if (y >= 75 && y < 75 + 6 * 35) {
               return 4096 + (y - 75) / 35;
            }
            break;
         case 16:
            return y < 160 ? 4096 : 4097;
         default:
            break;
      }
      return GameCanvas.NO_KEY;
   }
}
