package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import st.STA;

/**
 * The full-screen canvas: builds the GameScreen, loads it step by step behind a progress bar and
 * then runs the frame loop (updateScreen, paint into the off-screen buffer, flush). It also keeps
 * the keys of the frame, the records and settings (in RMS) and the drawing helpers.
 */
public final class GameCanvas extends Canvas implements Runnable {

   /** The value of keyCode when no key was pressed this frame. */
   public static final int NO_KEY = 268435455;
   public static Graphics graphics;
   public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   public static int fontHeight = font.getHeight();
   /** The key pressed this frame, NO_KEY when none. */
   public static int keyCode = NO_KEY;
   /** The key held down, NO_KEY when none. */
   public static int heldKey = NO_KEY;
   public static int volume = 80;
   /** The key for the next frame, from a key press or a pointer press (ViewManager). */
   static int pendingKey = NO_KEY;
   private static Random randomizer = new Random();
   private static Hashtable records;
   private static GameCanvas instance;
   private Image buffer;
   private GameScreen screen;
   private int loadStep;
   private boolean hidden;

   public GameCanvas() {
      this.setFullScreenMode(true);
      instance = this;
      this.buffer = Image.createImage(240, 320);
      graphics = this.buffer.getGraphics();
      graphics.setFont(font);
      this.screen = new GameScreen(this);
   }

   /**
    * Loads the screen in steps 0 to 100 with a progress bar, then shows the rotate splash (126) and
    * runs one frame every 60 ms.
    */
   public final void run() {
      while (true) {
         long start = System.currentTimeMillis();
         if (!this.hidden) {
            keyCode = pendingKey;
            pendingKey = NO_KEY;
            if (this.loadStep <= 100) {
               this.screen.loadStep(this.loadStep);
               this.paintProgress();
               if (++this.loadStep > 100) {
                  GameScreen.setScreen(126);
               }
            } else {
               int before = GameScreen.screenState;
               this.screen.updateScreen();
               if (GameScreen.screenState != before) {
                  GameScreen.playScreenMusic();
               }
               graphics.setClip(0, 0, 240, 320);
               graphics.setFont(font);
               this.screen.paint(graphics);
            }
            refresh();
         }
         long wait = 60 - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(wait > 10 ? wait : 10);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   private void paintProgress() {
      prepareFrame(0);
      graphics.setColor(16777215);
      graphics.drawRect(40, 200, 160, 8);
      graphics.fillRect(40, 200, 160 * this.loadStep / 100, 8);
   }

   protected final void paint(Graphics g) {
      g.drawImage(this.buffer, 0, 0, 20);
   }

   /** Shows the off-screen buffer now. */
   public static void refresh() {
      if (instance != null) {
         instance.repaint();
         instance.serviceRepaints();
      }
   }

   /** Clears the whole buffer to color with a full-screen clip. */
   public static void prepareFrame(int color) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(color);
      graphics.fillRect(0, 0, 240, 320);
   }

   protected final void keyPressed(int key) {
      pendingKey = key;
      heldKey = key;
   }

   protected final void keyReleased(int key) {
      if (heldKey == key) {
         heldKey = NO_KEY;
      }
   }

   protected final void pointerPressed(int x, int y) {
      this.screen.viewManager.pointerPressed(x, y);
   }

   /** Forgets key as pressed and as held. */
   public static void clearKey(int key) {
      if (heldKey == key) {
         heldKey = NO_KEY;
      }
      if (pendingKey == key) {
         pendingKey = NO_KEY;
      }
   }

   public final void hideNotify() {
      if (!this.hidden) {
         this.hidden = true;
         heldKey = NO_KEY;
         if (this.loadStep > 100) {
            GameScreen.onEvent(1);
         }
         SoundClip.stop();
      }
   }

   public final void showNotify() {
      if (this.hidden) {
         this.hidden = false;
         GameScreen.playScreenMusic();
      }
   }

   /** A random number from a to b, both included. */
   public static int random(int a, int b) {
      return a + (randomizer.nextInt() & Integer.MAX_VALUE) % (b - a + 1);
   }

   /** The index after i among n, wrapping to 0 or stopping at n - 1. */
   public static int next(int i, int n, boolean wrap) {
      if (i + 1 < n) {
         return i + 1;
      }
      return wrap ? 0 : n - 1;
   }

   /** The index before i among n, wrapping to n - 1 or stopping at 0. */
   public static int previous(int i, int n, boolean wrap) {
      if (i > 0) {
         return i - 1;
      }
      return wrap ? n - 1 : 0;
   }

   /** Saves the records and settings and quits. */
   public static void exit() {
      saveRecords();
      SoundClip.stop();
      STA.instance.notifyDestroyed();
   }

   /** False stops the music; true plays the music of the current screen. */
   public static void setSoundEnabled(boolean enabled) {
      if (enabled) {
         GameScreen.playScreenMusic();
      } else {
         SoundClip.stop();
      }
   }

   /* ---------- Records: id -> int slots, kept in the RMS store "records" ---------- */

   private static int[] slots(int id) {
      if (records == null) {
         loadRecords();
      }
      int[] values = (int[]) records.get(new Integer(id));
      if (values == null) {
         values = new int[4];
         records.put(new Integer(id), values);
      }
      return values;
   }

   public static int readRecord(int id, int slot) {
      return slots(id)[slot];
   }

   /** Writes value into slot 0 of record id; saveRecords stores it. */
   public static void writeRecord(byte value, int id) {
      slots(id)[0] = value;
   }

   /** Writes value into a slot of record id; saveRecords stores it. */
   public static void writeRecord(int id, int slot, int value) {
      slots(id)[slot] = value;
   }

   private static void loadRecords() {
      records = new Hashtable();
      try {
         RecordStore store = RecordStore.openRecordStore("records", true);
         if (store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int n = in.readInt(); n > 0; n--) {
               int[] values = new int[4];
               Integer id = new Integer(in.readInt());
               for (int i = 0; i < values.length; i++) {
                  values[i] = in.readInt();
               }
               records.put(id, values);
            }
         }
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /** Copies the settings into their record and stores every record in RMS. */
   public static void saveRecords() {
      TextRenderer renderer = GameScreen.textRenderer;
      if (renderer != null && instance != null) {
         int[] settings = slots(1);
         settings[0] = renderer.moveHints ? 1 : 2;
         settings[1] = renderer.effects ? 1 : 2;
         settings[2] = instance.screen.boardStyle;
         settings[3] = volume + 1;
      }
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(records.size());
         for (Enumeration keys = records.keys(); keys.hasMoreElements();) {
            Integer id = (Integer) keys.nextElement();
            int[] values = (int[]) records.get(id);
            out.writeInt(id.intValue());
            for (int i = 0; i < values.length; i++) {
               out.writeInt(values[i]);
            }
         }
         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("records", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /** Reads the settings record (0 means never saved) into the screen and the renderer. */
   public static void loadSettings() {
      int[] settings = slots(1);
      TextRenderer renderer = GameScreen.textRenderer;
      if (settings[0] != 0) {
         renderer.moveHints = settings[0] == 1;
         renderer.effects = settings[1] == 1;
         instance.screen.boardStyle = settings[2];
         renderer.boardStyle = settings[2] == 3 ? random(0, 2) : settings[2];
         volume = settings[3] - 1;
      }
   }

   /* ---------- Drawing helpers on the buffer ---------- */

   /** Draws the srcX, srcY, width, height part of image with its top-left at x, y. */
   public static void drawRegion(Image image, int x, int y, int srcX, int srcY, int width, int height) {
      graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, 20);
   }

   /** Draws image mirrored left to right. */
   public static void drawMirrored(Image image, int x, int y, int anchor) {
      drawTransformed(image, x, y, anchor, 2);
   }

   /** Draws image upside down. */
   public static void drawFlippedVertical(Image image, int x, int y, int anchor) {
      drawTransformed(image, x, y, anchor, 1);
   }

   /** Draws image with a MIDP Sprite transform (0 none, 1 mirror rot180, 2 mirror, 3 rot180, 5 rot90, 7 mirror rot90). */
   public static void drawTransformed(Image image, int x, int y, int anchor, int transform) {
      if (image != null) {
         graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
      }
   }

   /** Draws image turned by a MIDP Sprite transform, centred on x, y. */
   public static void drawRotated(Image image, int x, int y, int transform) {
      drawTransformed(image, x, y, 3, transform);
   }
}
