/*
 * Runs the game's screens on a 240x320 display as a state machine keyed on screenState. Each
 * frame, paint draws the current screen and reacts to GameCanvas.keyCode in the same step. It then
 * draws the shared overlays: the yes/no dialog, the toast, the sliding messages and the renderer's
 * pop-ups. Screen changes are only requested by setScreen or requestScreen; updateScreen applies
 * them later, releasing what the old screen held and preparing the new one around
 * viewManager.exitScreen and enterScreen. loadStep must first build textRenderer and the static
 * sprite groups, which nearly every screen and helper reads.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import st.STA;

public final class GameScreen {
   /**
    * Built in the constructor around this screen; updateScreen calls its exitScreen and
    * enterScreen on each cleanup transition, and paint calls update once per frame after the
    * screen content.
    */
   public ViewManager viewManager;
   /**
    * Number of the screen being painted; it is -1 from construction until updateScreen applies the
    * first request, and in that state paint draws nothing but the overlays.
    */
   static int screenState;
   // Screen requested by setScreen, applied on the next updateScreen call
   private static int pendingScreen = -1;
   /**
    * Screen that the last applied request replaced; screens 3, 8, 18 and 19 go back with
    * setScreen(previousScreen), and updateScreen reads it to pick what to release.
    */
   public static int previousScreen = -1;
   /**
    * Reset to 0 by every cleanup transition; screens 0 and 11 keep it in 0..7 to blink their
    * prompt.
    */
   public static int frameTick;
   /**
    * Highlighted entry: 0..8 on the main menu (screen 2) and 0..3 on screen 17.
    */
   private int selectedIndex;
   private GameCanvas host;
   private Image iconImage;
   public static TextRenderer textRenderer;
   public static SpriteGroup rsrSprites;
   public static SpriteGroup smallSprites;
   public static SpriteGroup mpSprites;
   public static SpriteGroup eeSprites;
   public static SpriteGroup cvSprites;
   public static SpriteGroup rlSprites;
   private String memLog = "";
   private static boolean pendingCleanup = true;
   /**
    * Number of text blocks loadTexts reads; the help screen cycles its row with a count of
    * rowCount - 1, while screen 19 shows the block at index rows.length - 1.
    */
   private int rowCount = 7;
   private int offsetX = 106;
   private int offsetY = 240;
   private int frameHeight = 54;
   private SpriteAnimation animator;
   /**
    * Pixels added to offsetX each frame on the title screens: -2 walking left, 2 walking right, 0
    * while the animation turns.
    */
   private int velocity = -2;
   private int phase = 0;
   /**
    * Heading of the title animation: 0 for left, 1 for right; a finished turn sets velocity from
    * it.
    */
   private int direction = 0;
   /**
    * Frames to wait before an idle turn; it stays at Integer.MAX_VALUE until a title screen or the
    * main menu sets a random value.
    */
   private int nextDelay = Integer.MAX_VALUE;
   private int delayTimer = 0;
   /**
    * Text blocks read by loadTexts; each has a size (line count) and get(line).
    */
   private ItemList[] rows;
   private int itemCount;
   /**
    * First visible line of the current text block; at most 10 lines show from here.
    */
   private int scrollPos;
   private int selectedRow;
   private int upArrowBump;
   private int downArrowBump;
   /**
    * Focused row, shared by the settings screen (0..4), the game options (0..5) and the Bluetooth
    * host options.
    */
   private int menuIndex;
   /**
    * Value of the focused row's option; it is loaded from the stored field when focus moves, and
    * stepped and written back when the value changes.
    */
   private int menuValue;
   private int blinkCounter;
   private int sliderX;
   private int animFrame;
   private int bobOffset;
   private int bobStep;
   private Image arrowImage;
   private Image selectorImage;
   /**
    * Alpha for the main-menu arrow, passed to ImageUtil.withAlpha; it restarts at 0 whenever the
    * selection moves.
    */
   private int arrowAlpha;
   /**
    * Index of the entry in the top row of the seven-row main-menu window.
    */
   private int pageStart;
   /**
    * Width of the selection reveal: on screen 2 it grows from 26 and becomes 0 once settled; on
    * screen 17 it shrinks from 120 to 0.
    */
   private int flashWidth;
   public boolean dialogOpen;
   /**
    * 0 when the first choice is highlighted, 1 when the second is, -1 for a plain message with no
    * choice.
    */
   public int dialogMode;
   private String dialogText;
   /**
    * 0 hides the toast; showToast sets it to 1 and paintToast adds 1 per frame until it reaches
    * toastDuration.
    */
   private int toastState;
   private String toastText;
   private byte[] toastLines;
   /**
    * Frames a toast lives; -1 keeps it until hideToast, which also restores 10.
    */
   private int toastDuration;
   public boolean toastSticky;
   private int toastOffset;
   private int messageIndex;
   private String[] messages;
   private int slideX;
   private boolean sliding;
   /**
    * Volume step 0..3, kept in step with GameCanvas.volume by the settings screen.
    */
   private int soundLevel;
   /**
    * Board choice 0..3; 3 hands the renderer a random style while this field stays 3.
    */
   public int boardStyle;
   /**
    * Side for the next game, 0 or 1, or 2 until the Bluetooth host replaces it with a random side.
    */
   public int playerSide;
   public int difficulty;
   /**
    * Handicap choice; only 0 makes the three piece-count rows (menuIndex 3..5) reachable, and the
    * default is 1.
    */
   public int handicapMode;
   /**
    * One count per handicap piece row, each stepped over 0..2.
    */
   public int[] handicapCounts;
   public static int savedChoice = 0;
   private static Image tileImage = null;
   private static int[] tileBuffer = null;
   private static int tileColor = 0;
   private static int tileAlpha = 255;
   private int flashTick;
   public static Theme[] themes = new Theme[]{new Theme(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
           new Theme(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
           new Theme(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
           new Theme(new int[]{10812, 4892}, new int[]{10812, 4892}),
           new Theme(new int[]{3699636, 4226239, 4752840, 13556460, 14214649},
                   new int[]{14378272, 14378272, 15890737, 16773854, 16777194})};
   /**
    * Set by every incoming Bluetooth message that has at least one field and cleared on entering
    * screen 16; subState 5 starts the game once it is set.
    */
   public boolean btReady;
   /**
    * Step of the Bluetooth screen 16; entering that screen sets it to 0.
    */
   private static byte subState;
   /**
    * Piece shown in Bluetooth subState 4, kept in 1..13 and wrapping at both ends.
    */
   private int pieceIndex;
   /**
    * Slot chosen on screen 16 plus one, so 1 means host and 2 client; it stays 0 until the first
    * choice.
    */
   private static int lastSlot = 0;
   /**
    * Highlighted slot on screen 16: 0 host, 1 client.
    */
   private int selectedSlot;
   public static BluetoothSession btSession = null;
   /** The one activation request of the program, shown on screens 120 and 121. */
   public static ActivationClient activationClient = new ActivationClient();
   private String introText;
   private Image hintImage;
   /**
    * Image for screen 123, loaded on the first entry there and dropped whenever the main menu is
    * entered.
    */
   private Image lastImage;
   /**
    * Screen 120 compares it with 2 to choose between the main menu and a new game after
    * activation.
    */
   private static byte returnTarget = -1;
   /**
    * Set to 1 when a charged activation (not free) is confirmed, and to 0 when leaving screen 120
    * for 122.
    */
   private static byte sideFlag = 0;
   /**
    * Wrap layout from ItemList.wrap for the text of screens 120 and 122; element 0 is the line
    * count.
    */
   private byte[] introLines;
   /**
    * Frame counter for the progress dots on screen 121, kept in 0..29.
    */
   private int activationTick;
   /**
    * Vertical shift of the scrolling text on screen 122; it ranges from 270 - lines * 18 up to 0.
    */
   private int introScroll;
   private boolean moreRequested;
   private boolean platformOpened;
   /**
    * Frame counter of the splash on screen 126; each value of splashTick / 4 is one stage lasting
    * four frames.
    */
   private int splashTick;
   private int splashPhase;
   /**
    * Images for screen 126, loaded on entering it and dropped on leaving it.
    */
   private Image splashBg;
   private Image splashFrame1;
   private Image splashFrame2;
   private Image splashFrame3;

   /**
    * Only sets defaults: textRenderer and the sprite groups stay null until loadStep runs, so no
    * screen should be requested before loading ends.
    */
   public GameScreen(GameCanvas host) {
      String[] helpTitles = {"\u6e38\u620f\u7b80\u4ecb", "\u64cd\u4f5c\u6307\u5f15", "\u884c\u68cb\u89c4\u5219",
              "\u81ea\u7531\u6a21\u5f0f", "\u6311\u6218\u6a21\u5f0f", "\u6b8b\u5c40\u6a21\u5f0f"};
      this.blinkCounter = 0;
      String[] settingNames = {"\u79fb\u52a8\u63d0\u793a", "\u6e38\u620f\u7279\u6548", "\u97f3\u91cf", "\u68cb\u76d8",
              "\u590d\u4f4d\u6e38\u620f"};
      String[] boardNames = {"\u82cd\u9f99", "\u79cb\u98ce", "\u8377\u5858", "\u7ecf\u5178", "\u968f\u673a"};
      String[] optionNames = {"\u73a9\u5bb6\u6267\u5b50", "\u96be\u5ea6\u9009\u62e9", "\u5148\u8d70\u8ba9\u5b50"};
      String[] optionValues = {"\u7ea2\u5148", "\u9ed1\u540e", "\u968f\u673a", "\u521d\u7ea7", "\u4e2d\u7ea7", "\u9ad8\u7ea7",
              "\u7279\u7ea7", "\u662f", "\u5426", "\u8ba9\u4e5d\u5b50"};
      this.bobOffset = 0;
      this.bobStep = 1;
      String[] menuItems = {"\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};
      String[] mainMenuItems = {"\u81ea\u7531\u6a21\u5f0f", "\u6311\u6218\u6a21\u5f0f", "\u6b8b\u5c40\u6a21\u5f0f",
              "\u84dd\u7259\u5bf9\u6218", "\u7cfb\u7edf\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9",
              "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f", "\u66f4\u591a\u6e38\u620f",
              "\u8054\u7f51\u6311\u6218", "\u79ef\u5206\u699c\u5355"};
      this.arrowAlpha = 0;
      this.flashWidth = 26;
      int[] menuColors = {15855318, 16775624, 15719332, 15855318};
      this.dialogOpen = false;
      this.dialogMode = 0;
      this.dialogText = "";
      this.toastState = 0;
      this.toastText = "";
      this.toastDuration = 10;
      this.toastSticky = false;
      this.toastOffset = 0;
      this.messageIndex = 0;
      this.messages = null;
      this.slideX = 0;
      this.sliding = false;
      this.soundLevel = 2;
      this.boardStyle = 0;
      this.playerSide = 0;
      this.difficulty = 0;
      this.handicapMode = 1;
      this.handicapCounts = new int[3];
      this.introText = new StringBuffer()
              .append("\u54c6\u5566A\u68a62009\u5e74\u5ea6\u7535\u5f71\u540c\u540d\u624b\u6e38\u706b\u70ed\u4e0a\u5e02\uff0c\u83b7\u5f97\u6e38\u620f\u5b8c\u6574\u7248\uff0c\u53ea\u987b\u6fc0\u6d3b\u8d39\u7528")
              .append(12)
              .append("\u5143\uff0c\u4e00\u6b21\u6fc0\u6d3b\u7ec8\u8eab\u4f7f\u7528\uff08\u9700\u8981\u4f7f\u7528CMWAP\u8054\u7f51\uff0c\u5982\u679c\u60a8\u4ee5\u524d\u6210\u529f\u6fc0\u6d3b\u4e86\u672c\u6e38\u620f\uff0c\u5219\u672c\u6b21\u6fc0\u6d3b\u4e0d\u4f1a\u6536\u8d39\uff09\uff01")
              .toString();
      this.activationTick = 0;
      this.introScroll = 0;
      this.splashTick = 0;
      this.splashPhase = 0;
      this.host = host;
      // No screen is current until updateScreen applies a request, so the first transition records
      // -1 as previousScreen.
      screenState = -1;
      this.viewManager = new ViewManager(this);
   }

   /**
    * Each stage runs for any step in its band of ten; for example steps 20 to 29 all load the sml
    * and mp groups. Bands 3, 5 and 7 do nothing, and calling two steps of one band repeats that
    * stage. Stage 8 calls textRenderer.prepare, so stage 0, which creates textRenderer, has to run
    * first.
    */
   public final void loadStep(int step) {
      switch (step / 10) {
         case 0:
            System.gc();
            this.memLog += Runtime.getRuntime().freeMemory() + ",";
            textRenderer = new TextRenderer(this);
            System.gc();
            this.memLog += Runtime.getRuntime().freeMemory() + ",";
            (rsrSprites = new SpriteGroup("rsr", 17, 10)).close();
            ImageUtil.init();
            // The tile buffer and image are built only once, so a repeated stage 0 keeps the tile
            // fillTranslucent may have rebuilt.
            if (tileBuffer == null) {
               tileBuffer = new int[900];
            }
            // This opaque black 30x30 tile matches the initial tileColor and tileAlpha of 0 and
            // 255.
            if (tileImage == null) {
               (tileImage = Image.createImage(30, 30)).getGraphics().setColor(0);
               tileImage.getGraphics().fillRect(0, 0, 30, 30);
            }
            System.gc();
            this.memLog += Runtime.getRuntime().freeMemory() + ",";
            return;
         case 1: {
            SpriteGroup dataGroup;
            // Game data is read from the dt group's input before the group is closed.
            GameData.load((dataGroup = new SpriteGroup("dt", 0, 0)).getInput());
            dataGroup.close();
            System.gc();
            this.memLog += Runtime.getRuntime().freeMemory() + ",";
            return;
         }
         case 2:
            (smallSprites = new SpriteGroup("sml", 121, 121)).close();
            (mpSprites = new SpriteGroup("mp", 49, 49)).close();
            System.gc();
            this.memLog += Runtime.getRuntime().freeMemory() + ",";
            return;
         case 4:
            (eeSprites = new SpriteGroup("ee", 49, 49)).close();
            (rlSprites = new SpriteGroup("rl", 15, 15)).close();
            System.gc();
            this.memLog += Runtime.getRuntime().freeMemory() + ",";
            return;
         case 6:
            (cvSprites = new SpriteGroup("cv", 43, 43)).close();
            System.gc();
            this.memLog += Runtime.getRuntime().freeMemory() + ",";
            return;
         case 8:
            GameCanvas.loadSettings();
            textRenderer.prepare();
            // Only three of the four record slots are filled from storage, and only the first time
            // this stage runs.
            if (TextRenderer.recordValues == null) {
               TextRenderer.recordValues = new int[4];
               for (int i = 0; i < 3; i++) {
                  TextRenderer.recordValues[i] = GameCanvas.readRecord(TextRenderer.RESULTS, i);
               }
            }
            System.gc();
            this.memLog += Runtime.getRuntime().freeMemory() + ",";
            return;
         case 9:
            return;
         case 10:
            System.gc();
            this.memLog += Runtime.getRuntime().freeMemory() + ",";
            break;
         default:
            break;
      }
   }

   /**
    * Only screens 0, 2 and 11 start the "s_a" sound; exceptions from SoundClip are dropped.
    */
   public static void playScreenMusic() {
      switch (screenState) {
         case 0:
         case 2:
         case 11:
            try {
               new SoundClip("s_a");
               return;
            } catch (Exception e) {
               break;
            }
         default:
            break;
      }
   }

   /**
    * Needs the rsr, cv, ee, mp and sml groups from loading stages 0, 2, 4 and 6; called any
    * earlier, it would throw NullPointerException on the first null group. The rl group is left
    * loaded.
    */
   public static void releaseSprites() {
      rsrSprites.releaseImages();
      cvSprites.releaseImages();
      eeSprites.releaseImages();
      mpSprites.releaseImages();
      smallSprites.releaseImages();
      System.gc();
   }

   /**
    * Applies the screen requested by setScreen or requestScreen. The order is: record the new
    * state; set up a few target screens even for transitions without cleanup; then, with cleanup
    * only, release what the old screen held, call viewManager.exitScreen, prepare the new screen
    * and call viewManager.enterScreen. An open dialog closes as the new state is recorded.
    */
   public final void updateScreen() {
      // Returns at once when nothing is pending, so it is harmless to call every frame.
      if (pendingScreen < 0) {
         return;
      }
      // The screen being left becomes previousScreen before the switches below read it to choose
      // what to release.
      previousScreen = screenState;
      screenState = pendingScreen;
      pendingScreen = -1;
      // A question left open, such as leaving a game that ends or that the peer leaves meanwhile,
      // goes with its screen; else it would take the next screen's keys.
      this.closeDialog();
      switch (screenState) {
         case 2:
            this.moreRequested = false;
            this.lastImage = null;
            break;
         case 6:
            this.hintImage = null;
            break;
         // The activation result is wrapped at 230 pixels when screen 120 is entered, so a result
         // that changes later is still drawn with this layout.
         case 120:
            this.introLines = ItemList.wrap(activationClient.getResult(), 230, 6);
            break;
         case 121:
            // The parameters are rebuilt on each entry before start2, and the dot animation
            // restarts empty.
            activationClient.clearParams();
            activationClient.addParam("sender", "202");
            activationClient.addParam("cpId", "YOUR_CP_ID");
            activationClient.addParam("cpServiceId", "YOUR_CP_SERVICE_ID");
            activationClient.addParam("channelId", "YOUR_CHANNEL_ID");
            activationClient.start2();
            this.activationTick = 0;
            break;
         case 122:
            this.introLines = ItemList.wrap(this.introText, 230, 6);
            break;
         case 123:
            // A failed load is printed and leaves lastImage null, in which case screen 123 draws
            // only its text.
            if (this.lastImage == null) {
               try {
                  this.lastImage = Image.createImage("/last.png");
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
            break;
         case 125:
            // Sound is switched off before openMoreGames hands the link to the platform and ends
            // the MIDlet.
            GameCanvas.setSoundEnabled(false);
            this.openMoreGames();
            break;
         default:
            break;
      }
      // pendingCleanup holds the withCleanup flag of the last request. When it is false, the
      // method stops here without releasing, preparing or resetting frameTick, and the flag goes
      // back to true.
      if (!pendingCleanup) {
         pendingCleanup = true;
         return;
      }
      frameTick = 0;
      // Release what the screen being left held
      switch (previousScreen) {
         case 0:
            // Leaving the title screen also drops its animation, which only screens 0 and 11
            // create.
            releaseSprites();
            this.animator.release();
            this.animator = null;
            break;
         case 2:
            releaseSprites();
            break;
         case 3:
            // The help texts are dropped when leaving screen 3; screen 19 reloads them on entry.
            for (int i = 0; i < this.rowCount; i++) {
               this.rows[i] = null;
            }
            this.rows = null;
            break;
         case 6:
         case 8:
         case 9:
         case 10:
         case 12:
         case 17:
            releaseSprites();
            break;
         case 13:
            textRenderer.closeRecordView();
            break;
         case 126:
            this.splashBg = null;
            this.splashFrame1 = null;
            this.splashFrame2 = null;
            this.splashFrame3 = null;
            break;
         default:
            break;
      }
      // The view manager leaves the old screen only after its resources are gone and before the
      // new screen is prepared.
      this.viewManager.exitScreen();
      // Prepare the screen being entered
      switch (screenState) {
         case 0:
         // Prepares the walking title animation: it starts walking left at 2 pixels per frame with
         // an idle turn due after GameCanvas.random(30, 60) frames. Its ten frames are cv images
         // 5..14 and its timing comes from cv entry 4; a failure there is printed and leaves the
         // animation unset.
         case 11: {
            releaseSprites();
            this.velocity = -2;
            this.phase = 0;
            this.direction = 0;
            this.delayTimer = 0;
            this.nextDelay = GameCanvas.random(30, 60);
            Image[] frames = new Image[10];
            for (int i = 0; i < 10; i++) {
               frames[i] = cvSprites.getImage(i + 5);
            }
            try {
               this.animator = SpriteAnimation.create(cvSprites.openEntry(4), frames);
               break;
            } catch (Exception e) {
               e.printStackTrace();
               break;
            }
         }
         case 2:
            // Entering the main menu stops and drops any Bluetooth session, so screen 16 later
            // starts a new one, and the menu shows again from its first entry.
            textRenderer.reset();
            if (btSession != null) {
               btSession.stop();
               btSession = null;
            }
            this.delayTimer = 0;
            this.nextDelay = GameCanvas.random(20, 60);
            releaseSprites();
            textRenderer.bluetoothMode = false;
            this.selectedIndex = 0;
            this.pageStart = 0;
            textRenderer.state = 0;
            break;
         case 3:
            // The help screen opens on the first text block with its line count as itemCount.
            releaseSprites();
            this.scrollPos = 0;
            this.selectedRow = 0;
            this.loadTexts();
            this.itemCount = this.rows[this.selectedRow].size;
            break;
         case 6:
            releaseSprites();
            break;
         case 8:
            // Focus goes to the first visible setting, which is row 0. The volume is mapped to a
            // step: 0 stays 0, else (volume + 10) * 3 / 80. For example, volumes 26, 53 and 80
            // give 36 * 3 / 80 = 1, 63 * 3 / 80 = 2 and 90 * 3 / 80 = 3. These are exactly the
            // volumes applySetting writes for steps 1 to 3.
            releaseSprites();
            for (int i = 0; i < 5; i++) {
               if (isSettingVisible(i)) {
                  this.menuIndex = i;
                  break;
               }
            }
            if (GameCanvas.volume == 0) {
               this.soundLevel = 0;
            } else {
               this.soundLevel = (GameCanvas.volume + 10) * 3 / 80;
            }
            this.loadSettingValue();
            break;
         case 9:
            // The options start on row 0, so menuValue takes playerSide.
            textRenderer.resetBoard();
            releaseSprites();
            this.menuIndex = 0;
            this.loadGameOption();
            break;
         case 10:
            textRenderer.resetBoard();
            releaseSprites();
            textRenderer.startChallenge();
            break;
         case 12:
            textRenderer.resetBoard();
            releaseSprites();
            textRenderer.startEndgame();
            break;
         case 13:
            textRenderer.openRecordView();
            break;
         case 15:
            textRenderer.openRanking();
            break;
         case 16:
            // Bluetooth play starts silent, and the side on the options comes from the renderer's
            // redSide: red gives 0, else 1.
            GameCanvas.setSoundEnabled(false);
            textRenderer.bluetoothMode = true;
            // A message left over from an earlier battle must not start the next one.
            this.btReady = false;
            subState = 0;
            releaseSprites();
            if (textRenderer.redSide) {
               this.playerSide = 0;
            } else {
               this.playerSide = 1;
            }
            this.menuIndex = 0;
            break;
         case 17:
            releaseSprites();
            this.selectedIndex = 0;
            break;
         case 19:
            // The about screen uses the same text blocks as help but shows only the last one.
            this.scrollPos = 0;
            this.selectedRow = 0;
            this.loadTexts();
            this.selectedRow = this.rows.length - 1;
            this.itemCount = this.rows[this.selectedRow].size;
            break;
         case 126:
            // An IOException here is printed, and the splash images not yet loaded stay null.
            try {
               this.splashBg = Image.createImage("/shouji.png");
               this.splashFrame1 = Image.createImage("/shoujilizi1.png");
               this.splashFrame2 = Image.createImage("/shoujilizi2.png");
               this.splashFrame3 = Image.createImage("/shoujilizi3.png");
               break;
            } catch (IOException e) {
               e.printStackTrace();
               break;
            }
         default:
            break;
      }
      // enterScreen runs last, after the state above is ready.
      this.viewManager.enterScreen();
   }

   /**
    * All rowCount blocks are read one after another from the single stream opened at rsr entry 17,
    * so their order in that stream is their row order. A failure is printed and leaves the later
    * rows null.
    */
   private void loadTexts() {
      try {
         this.rows = new ItemList[this.rowCount];
         rsrSprites.openEntry(17);
         for (int i = 0; i < this.rowCount; i++) {
            this.rows[i] = new ItemList(rsrSprites.getInput());
         }
         rsrSprites.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Screen 5 first has the whole display painted white. Every request from here uses cleanup, and
    * nothing changes until updateScreen runs; a second request before then replaces the first.
    */
   public static void setScreen(int screen) {
      if (screen == 5) {
         GameCanvas.graphics.setColor(16777215);
         GameCanvas.graphics.fillRect(0, 0, 240, 320);
      }
      requestScreen(screen, true);
   }

   /**
    * With withCleanup false, updateScreen only records the new screen and runs its light setup; it
    * skips releasing, preparing, exitScreen and enterScreen.
    */
   public static void requestScreen(int screen, boolean withCleanup) {
      pendingCleanup = withCleanup;
      pendingScreen = screen;
   }

   /**
    * Draws the left softkey label left-aligned at x 3, through drawOutlinedText, which always
    * writes at y 300.
    */
   private static void drawLeftSoftkey(String text, int style, int outlineColor) {
      drawOutlinedText(GameCanvas.graphics, text, 3, 300, 20, 0, outlineColor);
   }

   /**
    * Same as the left label, but right-aligned (anchor 24) at x 237.
    */
   private static void drawRightSoftkey(String text, int style, int outlineColor) {
      drawOutlinedText(GameCanvas.graphics, text, 237, 300, 24, 0, outlineColor);
   }

   /**
    * Counts how many wide glyphs fit in width pixels, using the width of one fixed wide character;
    * for example, if that glyph is 14 pixels wide, 140 gives 10.
    */
   private static int charsPerWidth(int width) {
      return width / GameCanvas.font.charWidth('\u54c8');
   }

   /**
    * The first switch serves the activation and exit screens 120 to 124 and the second the rest;
    * no screen number appears in both. Keys are handled while drawing, and any setScreen here only
    * takes effect at the next updateScreen, so the old screen finishes this frame. The view
    * manager, the overlays and the renderer pop-ups are drawn last, over the screen.
    */
   public final void paint(Graphics graphics) {
      switch (screenState) {
         case 120: {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            drawWrappedText(graphics, activationClient.getResult(), 120, 140, 17, 16777215, this.introLines);
            // After activation only the left label is drawn; before it, both labels are drawn and
            // the right softkey (-7) quits.
            if (ActivationClient.activated) {
               drawLeftSoftkey("\u7ee7\u7eed", 0, 16777215);
            } else {
               drawLeftSoftkey("\u8fd4\u56de", 0, 16777215);
               drawRightSoftkey("\u9000\u51fa", 0, 16777215);
            }
            switch (GameCanvas.keyCode) {
               case -7:
                  if (!ActivationClient.activated) {
                     GameCanvas.exit();
                  }
                  break;
               case -6:
               case -5:
               case 53:
                  // Once activated, a free activation writes 1 to record 35409, and a charged one
                  // writes 1 to record 35393 and sets sideFlag; both save at once. A returnTarget
                  // of 2 leads to the main menu, while any other value starts mode 1 on screen 6.
                  // Before activation, these keys go to screen 122.
                  if (ActivationClient.activated) {
                     if (activationClient.free) {
                        GameCanvas.writeRecord((byte) 1, 35409);
                        GameCanvas.saveRecords();
                     } else {
                        sideFlag = 1;
                        GameCanvas.writeRecord((byte) 1, 35393);
                        GameCanvas.saveRecords();
                     }
                     GameCanvas.setSoundEnabled(true);
                     if (returnTarget == 2) {
                        setScreen(2);
                        break;
                     }
                     setScreen(6);
                     textRenderer.startMode(1);
                     break;
                  }
                  sideFlag = 0;
                  setScreen(122);
                  break;
               default:
                  break;
            }
            break;
         }
         case 121: {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            // The label sits one line above the middle, and up to five 2x2 dots run under it 8
            // pixels apart. activationTick / 5 gives the dot count; for example, tick 17 gives
            // three dots at x 103, 111 and 119. There is no key handling, so this screen only
            // changes through other code.
            int lineHeight = GameCanvas.fontHeight;
            int top = 160 - lineHeight;
            graphics.drawString("\u6fc0\u6d3b\u4e2d", 120, top, 17);
            this.activationTick++;
            this.activationTick %= 30;
            for (int i = 0; i < this.activationTick / 5; i++) {
               graphics.fillRect(103 + (i << 3), top + lineHeight + 5, 2, 2);
            }
            break;
         }
         case 122: {
            // Scrolling starts when (lines + 1) * 18 exceeds 320, that is from 17 lines. Shorter
            // text is centered: 6 lines start at y 160 - 3 * 18 = 106. Longer text is clipped to y
            // 18..288, and a triangle shows on each side where hidden text remains.
            byte lineCount = this.introLines[0];
            boolean scrolling = (lineCount + 1) * 18 > 320;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            if (!scrolling) {
               drawWrappedText(graphics, this.introText, 120, 160 - lineCount / 2 * 18, 17, 16777215, this.introLines);
            } else {
               graphics.setClip(0, 18, 240, 270);
               drawWrappedText(graphics, this.introText, 120, 18 + this.introScroll, 17, 16777215, this.introLines);
               graphics.setClip(0, 0, 240, 320);
               if (this.introScroll < 0) {
                  graphics.fillTriangle(120, 2, 114, 6, 126, 6);
               }
               if (this.introScroll > 270 - lineCount * 18) {
                  graphics.fillTriangle(120, 318, 114, 314, 126, 314);
               }
            }
            drawLeftSoftkey("\u6fc0\u6d3b", 0, 16777215);
            drawRightSoftkey("\u9000\u51fa", 0, 16777215);
            switch (GameCanvas.keyCode) {
               case -7:
                  GameCanvas.exit();
                  break;
               case -6:
                  // Sound is switched off and screen 121 starts the activation request on entry.
                  GameCanvas.setSoundEnabled(false);
                  setScreen(121);
                  break;
               case -2:
               case 56:
                  // Scrolling down moves the text 18 pixels up but not past 270 - lines * 18; for
                  // example, 20 lines stop at -90.
                  this.introScroll -= 18;
                  if (this.introScroll < 270 - lineCount * 18) {
                     this.introScroll = 270 - lineCount * 18;
                  }
                  break;
               case -1:
               case 50:
                  this.introScroll += 18;
                  if (this.introScroll > 0) {
                     this.introScroll = 0;
                  }
                  break;
               default:
                  break;
            }
            break;
         }
         case 123: {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if (this.lastImage != null) {
               graphics.drawImage(this.lastImage, 120, 160, 3);
            }
            graphics.setColor(16777215);
            String firstLine = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f";
            String secondLine = "\u5c3d\u5728\u6e38\u620f\u9891\u9053";
            graphics.drawString("http://wap.games.example/?from=game", 120, 161, 17);
            graphics.drawString(secondLine, 120, 133, 17);
            graphics.drawString(firstLine, 120, 115, 17);
            drawLeftSoftkey("\u786e\u8ba4", 0, 16777215);
            drawRightSoftkey("\u9000\u51fa", 0, 16777215);
            switch (GameCanvas.keyCode) {
               case -7:
                  GameCanvas.exit();
                  break;
               case -6:
               case -5:
               case 53:
                  // Confirming records the request and goes to screen 125, which opens the link
                  // and ends the program.
                  this.moreRequested = true;
                  setScreen(125);
                  break;
               default:
                  break;
            }
            break;
         }
         case 124: {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", 120, 151, 17);
            drawLeftSoftkey("\u662f", 0, 16777215);
            drawRightSoftkey("\u5426", 0, 16777215);
            switch (GameCanvas.keyCode) {
               // The right softkey returns to the main menu, and the confirm keys go on to screen
               // 123 before the program quits.
               case -7:
                  setScreen(2);
                  break;
               case -6:
               case -5:
               case 53:
                  setScreen(123);
                  break;
               default:
                  break;
            }
            break;
         }
         default:
            break;
      }
      switch (screenState) {
         case 0:
         case 11: {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // Any key requests the main menu; the animation still runs and draws for the rest of
            // this frame.
            if (GameCanvas.keyCode != GameCanvas.NO_KEY) {
               setScreen(2);
            }
            this.drawMenuBackground(graphics);
            // Action 0 walks left and action 3 walks right. Actions 1 and 2 make an idle turn,
            // after which action 3 or 0 follows. At the left edge (offsetX - 27 < 20, so offsetX
            // below 47) action 1 turns it right, and at the right edge (offsetX + 54 > 200, so
            // offsetX above 146) action 4 turns it left. Velocity is 0 during turns and is
            // restored from direction when a turn finishes.
            this.offsetX += this.velocity;
            this.delayTimer++;
            if (this.nextDelay < this.delayTimer && (this.animator.getAction() == 0 || this.animator.getAction() == 4) && this.animator.isFinished()) {
               this.delayTimer = 0;
               this.nextDelay = GameCanvas.random(20, 60);
               this.animator.setAction(1);
               this.animator.setNextAction(this.direction == 0 ? 0 : 3);
               this.direction = this.direction == 0 ? 1 : 0;
               this.velocity = 0;
            }
            if (this.offsetX - this.frameHeight / 2 < 20 && this.animator.getAction() == 0 && this.animator.isFinished()) {
               this.animator.setAction(1);
               this.animator.setNextAction(0);
               this.direction = 1;
               this.delayTimer = 0;
               this.velocity = 0;
            }
            if (this.offsetX + this.frameHeight > 200 && this.animator.getAction() == 3 && this.animator.isFinished()) {
               this.animator.setAction(4);
               this.direction = 0;
               this.delayTimer = 0;
               this.velocity = 0;
            }
            this.animator.update();
            if (this.animator.isFinished() && (this.animator.getAction() == 2 || this.animator.getAction() == 5)) {
               this.animator.setAction(this.direction == 1 ? 3 : 0);
               this.velocity = this.direction == 1 ? 2 : -2;
            }
            if (this.animator.isFinished() && this.animator.getAction() == 1) {
               this.animator.setAction(2);
               this.velocity = this.direction == 1 ? 2 : -2;
            }
            if (this.animator.isFinished() && this.animator.getAction() == 4) {
               this.animator.setAction(0);
               this.velocity = this.direction == 1 ? 2 : -2;
            }
            this.animator.paint(graphics, this.offsetX, this.offsetY);
            // frameTick steps through 1..7 and 0; the prompt image is drawn on 1, 2, 3 and 0, so
            // it shows for four frames of every eight.
            if (((frameTick = ++frameTick & 7) & 7) < 4) {
               cvSprites.getImage(17);
               GameCanvas.graphics.drawImage(cvSprites.current, 120, 280, 17);
            }
            break;
         }
         case 2: {
            // Any key on the main menu hides a toast at once.
            if (GameCanvas.keyCode != GameCanvas.NO_KEY) {
               this.hideToast();
            }
            this.drawBackground(GameCanvas.graphics);
            this.drawMenuBackground(graphics);
            this.selectorImage = cvSprites.getImage(38);
            this.arrowImage = cvSprites.getImage(39);
            // 31767933456L packs the menu item id of each of the nine entries in 4 bits
            for (int row = 0; row < 7; row++) {
               this.iconImage = cvSprites.getImage(18);
               if (this.selectedIndex != this.pageStart + row) {
                  drawRegion(graphics, this.iconImage, 120, 124 + row * (8 + this.iconImage.getHeight() / 9) + 5, 0,
                          this.iconImage.getHeight() / 9 * (int) (31767933456L >> (this.pageStart + row << 2) & 0xfL),
                          this.iconImage.getWidth() >> 1, this.iconImage.getHeight() / 9, 17);
               }
               // While flashWidth is not 0, the selected row is revealed: the selector and arrow
               // are clipped to flashWidth, and the label's first split pixels come from the
               // highlighted half. drawRegion sets its own clip, so the clip here only affects the
               // selector and arrow.
               if (this.selectedIndex == this.pageStart + row && this.flashWidth != 0) {
                  int clipX = 240 - this.selectorImage.getWidth() - this.arrowImage.getWidth() >> 1;
                  graphics.setClip(clipX, 124 + row * (8 + this.iconImage.getHeight() / 9) - 2, this.flashWidth,
                          this.selectorImage.getHeight() + 8);
                  graphics.drawImage(this.selectorImage, 120, 124 + row * (8 + this.iconImage.getHeight() / 9) - 2, 17);
                  graphics.drawImage(ImageUtil.withAlpha(this.arrowImage, this.arrowAlpha),
                          240 - this.selectorImage.getWidth() + (this.arrowImage.getWidth() >> 1) >> 1,
                          124 + row * (8 + this.iconImage.getHeight() / 9) + 2, 17);
                  int revealed = this.flashWidth > this.iconImage.getWidth() >> 1 ? this.iconImage.getWidth() >> 1 : this.flashWidth;
                  int labelX = 240 - (this.iconImage.getWidth() >> 1) >> 1;
                  int split = revealed - (labelX - clipX);
                  drawRegion(graphics, this.iconImage, labelX, 124 + row * (8 + this.iconImage.getHeight() / 9) + 2, this.iconImage.getWidth() >> 1,
                          this.iconImage.getHeight() / 9 * (int) (31767933456L >> (this.pageStart + row << 2) & 0xfL), split,
                          this.iconImage.getHeight() / 9, 20);
                  drawRegion(graphics, this.iconImage, labelX + split, 124 + row * (8 + this.iconImage.getHeight() / 9) + 2, split,
                          this.iconImage.getHeight() / 9 * (int) (31767933456L >> (this.pageStart + row << 2) & 0xfL),
                          (this.iconImage.getWidth() >> 1) - split, this.iconImage.getHeight() / 9, 20);
                  // The reveal is drawn at widths 26, 46, 66, 86 and 106; the next step passes 120
                  // and sets 0, so the settled branch below draws the full highlight in that same
                  // frame.
                  this.flashWidth += 20;
                  if (this.flashWidth > 120) {
                     this.flashWidth = 0;
                  }
               }
               if (this.flashWidth == 0 && this.selectedIndex == this.pageStart + row) {
                  graphics.drawImage(this.selectorImage, 120, 124 + row * (8 + this.iconImage.getHeight() / 9) - 2, 17);
                  graphics.drawImage(ImageUtil.withAlpha(this.arrowImage, this.arrowAlpha),
                          240 - this.selectorImage.getWidth() + (this.arrowImage.getWidth() >> 1) >> 1,
                          124 + row * (8 + this.iconImage.getHeight() / 9) + 2, 17);
                  drawRegion(graphics, this.iconImage, 120, 124 + row * (8 + this.iconImage.getHeight() / 9) + 2, this.iconImage.getWidth() >> 1,
                          this.iconImage.getHeight() / 9 * (int) (31767933456L >> (this.pageStart + row << 2) & 0xfL),
                          this.iconImage.getWidth() >> 1, this.iconImage.getHeight() / 9, 17);
               }
               // This runs once per row, so arrowAlpha climbs by 14 per frame and reaches 100 after
               // 8 frames.
               if (this.arrowAlpha < 100) {
                  this.arrowAlpha += 2;
               }
            }
            int chosen = -1;
            switch (GameCanvas.keyCode) {
               case -6:
               case -5:
               case 53:
                  chosen = this.selectedIndex;
                  break;
               case -2:
               case 56:
                  // There are nine entries and seven rows, so pageStart is 0 to 2. It moves by
                  // one when the selection passes either edge of the window.
                  this.selectedIndex = GameCanvas.next(this.selectedIndex, 9, true);
                  this.arrowAlpha = 0;
                  this.flashWidth = 26;
                  if (this.selectedIndex == 0) {
                     this.pageStart = 0;
                     break;
                  }
                  if (this.selectedIndex >= this.pageStart + 7) {
                     this.pageStart++;
                  }
                  break;
               case -1:
               case 50:
                  this.selectedIndex = GameCanvas.previous(this.selectedIndex, 9, true);
                  this.arrowAlpha = 0;
                  this.flashWidth = 26;
                  // Wrapping up to the last entry shows entries 2 to 8.
                  if (this.selectedIndex == 8) {
                     this.pageStart = 2;
                     break;
                  }
                  if (this.pageStart > 0 && this.pageStart > this.selectedIndex) {
                     this.pageStart--;
                  }
                  break;
               default:
                  break;
            }
            // Pointer codes 4096 and up name a row of the visible window, so the entry is that row
            // plus pageStart. Tapping the entry already selected chooses it. The key is cleared so
            // nothing later in this frame reacts to it again.
            if (GameCanvas.keyCode >= 4096 && GameCanvas.keyCode <= 4127) {
               int previous = this.selectedIndex;
               this.selectedIndex = GameCanvas.keyCode - 4096 + this.pageStart;
               this.flashWidth = 26;
               this.arrowAlpha = 0;
               if (this.selectedIndex == previous) {
                  chosen = this.selectedIndex;
               }
               GameCanvas.clearKey(GameCanvas.keyCode);
               GameCanvas.keyCode = GameCanvas.NO_KEY;
            }
            // Entry 0 is used as id 0 as it stands; every other chosen entry is turned into its id
            // with the packed table. -1 means nothing was chosen and matches no case below.
            if (chosen > 0 && chosen != GameCanvas.NO_KEY) {
               chosen = (int) (31767933456L >> (chosen << 2) & 0xfL);
            }
            switch (chosen) {
               case 0:
                  setScreen(9);
                  break;
               case 1:
                  setScreen(10);
                  break;
               case 2:
                  requestScreen(12, true);
                  break;
               case 3:
                  setScreen(16);
                  break;
               case 4:
                  setScreen(8);
                  break;
               case 5:
                  setScreen(3);
                  break;
               case 6:
                  setScreen(19);
                  break;
               case 7:
                  setScreen(124);
                  break;
               case 8:
                  GameCanvas.setSoundEnabled(false);
                  setScreen(125);
                  break;
               default:
                  break;
            }
            break;
         }
         case 3: {
            // The arrow bumps last one frame: they are cleared here and set again only while up or
            // down is held.
            this.upArrowBump = 0;
            this.downArrowBump = 0;
            switch (GameCanvas.keyCode) {
               case -7:
               case -6:
                  setScreen(previousScreen);
                  break;
               case -4:
               case 54:
                  // Left and right move through the text blocks with a count of rowCount - 1, that
                  // is 6, and each change goes back to the top of the new block.
                  this.selectedRow = GameCanvas.next(this.selectedRow, this.rowCount - 1, true);
                  this.scrollPos = 0;
                  this.itemCount = this.rows[this.selectedRow].size;
                  break;
               case -3:
               case 52:
                  this.selectedRow = GameCanvas.previous(this.selectedRow, this.rowCount - 1, true);
                  this.scrollPos = 0;
                  this.itemCount = this.rows[this.selectedRow].size;
                  break;
               default:
                  break;
            }
            // Held up or down scrolls one line per frame. At most 10 lines show, and scrolling
            // down stops once the last line is on screen. upArrowBump and downArrowBump push the
            // matching arrow 10 px outward for that frame.
            switch (GameCanvas.heldKey) {
               case -2:
               case 56:
                  if (this.scrollPos + 10 < this.itemCount) {
                     this.scrollPos = GameCanvas.next(this.scrollPos, this.itemCount, false);
                  }
                  this.downArrowBump = 10;
                  break;
               case -1:
               case 50:
                  if (this.scrollPos > 0) {
                     this.scrollPos = GameCanvas.previous(this.scrollPos, this.itemCount, false);
                  }
                  this.upArrowBump = 10;
                  break;
               default:
                  break;
            }
            drawScreenBackground(graphics);
            drawLeftSoftkeyIcon(graphics);
            drawRightSoftkeyIcon(graphics);
            // The title strip has seven frames, one per text block, and selectedRow picks the
            // frame.
            smallSprites.getImage(39);
            drawRegion(graphics, smallSprites.current, 120, 15, 0, this.selectedRow * (smallSprites.current.getHeight() / 7),
                    smallSprites.current.getWidth(), smallSprites.current.getHeight() / 7, 17);
            int lineY = 65;
            this.iconImage = smallSprites.getImage(3);
            graphics.drawImage(this.iconImage, 240 - (this.iconImage.getWidth() << 1), 63 - this.upArrowBump, 20);
            GameCanvas.drawFlippedVertical(this.iconImage, 240 - (this.iconImage.getWidth() << 1), 250 + this.downArrowBump, 20);
            graphics.setColor(8212525);
            for (int line = this.scrollPos; line < this.scrollPos + 10 && line < this.itemCount; line++) {
               graphics.drawString(this.rows[this.selectedRow].get(line), 56, lineY, 20);
               lineY += 20;
            }
            this.drawSelectionArrows(graphics, 75, 165, 20, 10, 6);
            break;
         }
         case 6:
            // The game screen advances state, the AI and effects in that order before drawing,
            // once per frame.
            textRenderer.update();
            textRenderer.updateAi();
            textRenderer.updateEffects();
            textRenderer.paint(graphics);
            break;
         case 8:
            this.paintSettings(graphics);
            break;
         case 9:
            this.paintGameOptions(graphics);
            break;
         case 10:
            textRenderer.paintChallengeBoard(graphics);
            textRenderer.paintChallengeInfo(graphics);
            break;
         case 12:
            textRenderer.paintEndgame(graphics);
            break;
         case 13:
            textRenderer.paintReview(graphics);
            break;
         case 14:
            textRenderer.paintResult(graphics);
            break;
         case 15:
            textRenderer.paintRanking(graphics);
            break;
         case 16: {
            drawScreenBackground(graphics);
            drawLeftSoftkeyIcon(graphics);
            drawRightSoftkeyIcon(graphics);
            graphics.setColor(0);
            // subState values: 0 chooses host or client, 1 sets host options, 2 sends the host's
            // setup, 4 picks a piece, 5 waits for the start, and 6 runs the session.
            switch (subState) {
               case 0: {
                  // A tap on a slot selects it, and a second tap on the same slot confirms it like
                  // the confirm keys. The host (slot 0) gets a session that starts only when its
                  // options are confirmed in subState 1. The client (slot 1) starts its session at
                  // once and goes to subState 6. Both record lastSlot for the hand-off at the end
                  // of subState 6.
                  if (GameCanvas.keyCode == 4096 || GameCanvas.keyCode == 4097) {
                     if (this.selectedSlot == GameCanvas.keyCode - 4096) {
                        if (this.selectedSlot == 0) {
                           subState = 1;
                           btSession = new BluetoothSession(-1, this, 0);
                           textRenderer.messageHandler.isServer = true;
                        } else {
                           btSession = new BluetoothSession(-2, this, 1);
                           subState = 6;
                           btSession.start();
                           textRenderer.messageHandler.isServer = false;
                        }
                        lastSlot = this.selectedSlot + 1;
                     } else {
                        this.selectedSlot = GameCanvas.keyCode - 4096;
                     }
                  }
                  switch (GameCanvas.keyCode) {
                     case -7:
                        setScreen(2);
                        break;
                     case -6:
                     case -5:
                        if (this.selectedSlot == 0) {
                           subState = 1;
                           btSession = new BluetoothSession(-1, this, 0);
                           textRenderer.messageHandler.isServer = true;
                        } else {
                           btSession = new BluetoothSession(-2, this, 1);
                           subState = 6;
                           btSession.start();
                           textRenderer.messageHandler.isServer = false;
                        }
                        lastSlot = this.selectedSlot + 1;
                        break;
                     case -2:
                     case 56:
                        // Down and up pick a slot directly, without wrapping.
                        this.selectedSlot = 1;
                        break;
                     case -1:
                     case 50:
                        this.selectedSlot = 0;
                        break;
                     default:
                        break;
                  }
                  graphics.drawImage(smallSprites.getImage(70), 120, 106, 3);
                  graphics.drawImage(smallSprites.getImage(33), 120, 213, 3);
                  this.iconImage = smallSprites.getImage(7);
                  // The pointer arrow sits beside the chosen slot's image: y 106 for host and 213
                  // for client.
                  GameCanvas.drawMirrored(smallSprites.current, 60, this.selectedSlot == 0 ? 106 : 213, 10);
                  break;
               }
               case 1: {
                  int optionCount = 0;
                  switch (this.menuIndex) {
                     case 0:
                        optionCount = 3;
                        break;
                     case 1:
                        optionCount = 2;
                        break;
                     case 2:
                        optionCount = 3;
                        break;
                     case 3:
                     case 4:
                     case 5:
                        optionCount = 3;
                        break;
                     default:
                        break;
                  }
                  switch (GameCanvas.keyCode) {
                     case -7:
                        setScreen(2);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        btSession.start();
                        subState = 6;
                        break;
                     case -4:
                     case 54:
                        this.menuValue = GameCanvas.next(this.menuValue, optionCount, true);
                        this.applyGameOption();
                        break;
                     case -3:
                     case 52:
                        this.menuValue = GameCanvas.previous(this.menuValue, optionCount, true);
                        this.applyGameOption();
                        break;
                     case -2:
                     case 56:
                        // Moving down skips row 1, so difficulty is never offered in Bluetooth
                        // play. With handicapMode not 0, loadGameOption sends rows 3..5 back to
                        // row 0.
                        this.menuIndex = GameCanvas.next(this.menuIndex, 6, true);
                        if (this.menuIndex == 1) {
                           this.menuIndex = GameCanvas.next(this.menuIndex, 6, true);
                        }
                        this.loadGameOption();
                        break;
                     case -1:
                     case 50:
                        // With handicap rows hidden, up cycles only over rows 0 to 2 and skips row
                        // 1, so it toggles between 0 and 2.
                        if (this.handicapMode == 0) {
                           this.menuIndex = GameCanvas.previous(this.menuIndex, 6, true);
                           if (this.menuIndex == 1) {
                              this.menuIndex = GameCanvas.previous(this.menuIndex, 6, true);
                           }
                           this.loadGameOption();
                           break;
                        }
                        this.menuIndex = GameCanvas.previous(this.menuIndex, 3, true);
                        if (this.menuIndex == 1) {
                           this.menuIndex = GameCanvas.previous(this.menuIndex, 3, true);
                        }
                        break;
                     case 4096:
                     case 4097:
                     case 4098:
                     case 4099:
                     case 4100:
                     case 4101: {
                        int picked;
                        // A tap on row 1 leaves the focus where it was, but the focused row's
                        // value is still reloaded.
                        if ((picked = GameCanvas.keyCode - 4096) != 1) {
                           this.menuIndex = picked;
                        }
                        this.loadGameOption();
                        break;
                     }
                     default:
                        break;
                  }
                  drawScreenBackground(graphics);
                  drawLeftSoftkeyIcon(graphics);
                  drawRightSoftkeyIcon(graphics);
                  this.iconImage = smallSprites.getImage(78);
                  drawRegion(graphics, this.iconImage, 120, 25, 0, 0, this.iconImage.getWidth(), this.iconImage.getHeight() / 2, 17);
                  this.blinkCounter++;
                  if (this.blinkCounter > 3) {
                     this.blinkCounter = 3;
                  }
                  // Only the side and handicap titles are drawn here, 15 pixels apart; the piece
                  // rows below the handicap row sit 35 pixels apart, at y 145, 180 and 215.
                  for (int option = 0; option < 3; option++) {
                     switch (option) {
                        case 0:
                           this.drawOptionTitle(graphics, 0, 43, 80 + option * 15, 20);
                           break;
                        case 2:
                           this.drawOptionTitle(graphics, 2, 43, 80 + option * 15, 20);
                           break;
                        default:
                           break;
                     }
                  }
                  for (int option = 0; option < 3; option++) {
                     switch (option) {
                        case 0:
                           this.drawOptionLabel(graphics, this.playerSide, 170, 80 + option * 15 - 2, 17);
                           break;
                        case 2:
                           drawRegion(graphics, smallSprites.getImage(66), 170, 80 + option * 15 - 2, 0,
                                   smallSprites.current.getHeight() / 10 * (7 + this.handicapMode), smallSprites.current.getWidth(),
                                   smallSprites.current.getHeight() / 10, 17);
                           for (int piece = 0; piece < this.handicapCounts.length; piece++) {
                              int pieceY = 80 + option * 15 + piece * 35 + 35;
                              this.iconImage = smallSprites.getImage(101);
                              drawRegion(graphics, this.iconImage, 70, pieceY, 0, this.iconImage.getHeight() / 3 * piece,
                                      this.iconImage.getWidth(), this.iconImage.getHeight() / 3, 20);
                              if (this.menuIndex == piece + 3) {
                                 this.drawSelectionArrows(graphics, 156, 190, pieceY, 24, 20);
                              }
                              // Counts above 0 use the first row of the digit strip and 0 uses the
                              // second, so zero counts look different.
                              if (this.handicapCounts[piece] > 0) {
                                 this.drawNumber(65, this.handicapCounts[piece], 0, 167, pieceY + 3, 20);
                              } else {
                                 this.drawNumber(65, this.handicapCounts[piece], 1, 167, pieceY + 3, 20);
                              }
                           }
                           break;
                        default:
                           break;
                     }
                  }
                  if (this.menuIndex <= 2) {
                     this.drawSelectionArrows(graphics, 144, 196, 80 + 15 * this.menuIndex, 24, 20);
                  }
                  break;
               }
               case 2: {
                  // The host settles its side, sends its setup and waits for the client's, as the
                  // client does.
                  if (this.playerSide == 2) {
                     // A random side (2) is settled to 0 or 1 before the setup is sent, so both
                     // devices agree on a fixed side.
                     this.playerSide = GameCanvas.random(0, 1);
                  }
                  textRenderer.messageHandler.send(2);
                  textRenderer.messageHandler.send(2);
                  subState = 5;
                  break;
               }
               case 4: {
                  switch (GameCanvas.keyCode) {
                     case -7:
                        setScreen(16);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        // The confirm key is consumed so the sliding-message handler later in this
                        // frame does not also see it.
                        GameCanvas.keyCode = GameCanvas.NO_KEY;
                        subState = 5;
                        break;
                     case -4:
                     case 54:
                        // The piece index wraps: right from 13 goes to 1, and left from 1 goes to
                        // 13.
                        this.pieceIndex++;
                        if (this.pieceIndex == 14) {
                           this.pieceIndex = 1;
                        }
                        break;
                     case -3:
                     case 52:
                        this.pieceIndex--;
                        if (this.pieceIndex == 0) {
                           this.pieceIndex = 13;
                        }
                        break;
                     default:
                        break;
                  }
                  textRenderer.drawPiece(120, 160, this.pieceIndex, true);
                  break;
               }
               case 5: {
                  // The game starts only after a message has arrived; startGame requests screen 6,
                  // so the two sends below still happen in this frame.
                  if (this.btReady) {
                     this.startGame(0);
                     textRenderer.messageHandler.send(2);
                     textRenderer.messageHandler.send(2);
                  }
                  graphics.drawString("\u7b49\u5f85\u5f00\u59cb", 120, 160, 17);
                  break;
               }
               case 6: {
                  BluetoothSession current = btSession;
                  // Applies the session's pending state once, as updateScreen does for screens.
                  // Entering state 0 runs reset.
                  if (current.status >= 0) {
                     current.prevStatus = current.state;
                     current.state = current.status;
                     current.status = -1;
                     switch (current.state) {
                        case 0:
                           current.reset();
                           break;
                        default:
                           break;
                     }
                  }
                  switch (current.state) {
                     case 0:
                        // State 0 shows a ready label chosen by mode (-1 is the host); the left
                        // softkey starts the session. States 2 and 3 let a softkey stop it.
                        current.screen.paintBluetoothStatus(current.mode == -1 ? "\u670d\u52a1\u5668\u5c31\u7eea"
                                : "\u5ba2\u6237\u7aef\u5c31\u7eea");
                        switch (GameCanvas.keyCode) {
                           case -6:
                              current.start();
                              break;
                           default:
                              break;
                        }
                        break;
                     case 1:
                        current.screen.paintBluetoothStatus(current.statusText);
                        break;
                     case 2:
                        current.screen.paintBluetoothStatus(current.statusText);
                        switch (GameCanvas.keyCode) {
                           case -7:
                              current.stop();
                              break;
                           default:
                              break;
                        }
                        break;
                     case 3:
                        current.screen.paintBluetoothStatus(current.statusText);
                        switch (GameCanvas.keyCode) {
                           case -6:
                              current.stop();
                              break;
                           default:
                              break;
                        }
                        break;
                     case 4: {
                        String title;
                        // The title follows the search: one text while discovery is in progress,
                        // another when nothing was found, and a list title otherwise. Rows sit 20
                        // pixels apart from y 30, and the selected one gets a blue band.
                        if (current.discoveryState == 1) {
                           title = "\u6b63\u5728\u641c\u7d22\u8bbe\u5907";
                        } else if (current.devices.size() == 0) {
                           title = "\u6ca1\u6709\u53d1\u73b0\u84dd\u7259\u8bbe\u5907";
                        } else {
                           title = "\u8bbe\u5907\u5217\u8868";
                        }
                        String[] names = current.deviceNames;
                        int selected = current.selected;
                        GameCanvas.prepareFrame(0);
                        drawScreenBackground(GameCanvas.graphics);
                        drawLeftSoftkeyIcon(GameCanvas.graphics);
                        drawRightSoftkeyIcon(GameCanvas.graphics);
                        GameCanvas.graphics.setColor(16711680);
                        GameCanvas.graphics.drawString(title, 120, 0, 17);
                        GameCanvas.graphics.setColor(16777215);
                        GameCanvas.graphics.drawLine(0, 20, 240, 20);
                        if (names != null && names.length > 0) {
                           for (int i = 0; i < names.length; i++) {
                              if (names[i] != null) {
                                 if (i == selected) {
                                    GameCanvas.graphics.setColor(255);
                                    GameCanvas.graphics.fillRect(0, 30 + i * 20 - 1, 240, 19);
                                 }
                                 GameCanvas.graphics.setColor(16711680);
                                 GameCanvas.graphics.drawString(names[i], 10, 30 + i * 20, 20);
                              }
                           }
                        }
                        current.screen.checkBack();
                        if (current.services != null && current.services.length > 0) {
                           drawScreenBackground(GameCanvas.graphics);
                           drawRightSoftkeyIcon(GameCanvas.graphics);
                           current.screen.checkBack();
                        }
                        current.onKey();
                        break;
                     }
                     default:
                        break;
                  }
                  // When the session reaches state 1, the host (lastSlot 1) goes to subState 2 to
                  // send its setup and the client (lastSlot 2) goes to subState 5 to wait.
                  if (btSession.state == 1) {
                     switch (lastSlot) {
                        case 1:
                           subState = 2;
                           break;
                        case 2:
                           subState = 5;
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               }
               default:
                  break;
            }
            break;
         }
         case 17: {
            this.drawBackground(GameCanvas.graphics);
            graphics.drawImage(cvSprites.getImage(31), 120, 40, 3);
            cvSprites.getImage(16);
            drawRegion(graphics, cvSprites.current, 120, 100, 0, cvSprites.current.getHeight() / 6 << 2,
                    cvSprites.current.getWidth(), cvSprites.current.getHeight() / 6, 17);
            for (int item = 0; item < 4; item++) {
               cvSprites.getImage(40);
               if (this.selectedIndex != item) {
                  drawRegion(graphics, cvSprites.current, 120, 130 + item * 29 + 5, 0, cvSprites.current.getHeight() / 4 * item,
                          cvSprites.current.getWidth(), cvSprites.current.getHeight() / 4, 17);
               }
               // The selected entry first appears as two copies spreading from the center by
               // flashWidth, which falls by 40: 120, 80 and 40. At 0 it is drawn once with the
               // highlighted strip, cv image 41.
               if (this.selectedIndex == item && this.flashWidth != 0) {
                  drawRegion(graphics, cvSprites.current, 120 + this.flashWidth, 130 + item * 29 - 1, 0,
                          cvSprites.current.getHeight() / 4 * item, cvSprites.current.getWidth(), cvSprites.current.getHeight() / 4, 17);
                  drawRegion(graphics, cvSprites.current, 120 - this.flashWidth, 130 + item * 29 - 1, 0,
                          cvSprites.current.getHeight() / 4 * item, cvSprites.current.getWidth(), cvSprites.current.getHeight() / 4, 17);
                  this.flashWidth -= 40;
                  if (this.flashWidth < 0) {
                     this.flashWidth = 0;
                  }
               }
               if (this.flashWidth == 0 && this.selectedIndex == item) {
                  cvSprites.getImage(41);
                  drawRegion(graphics, cvSprites.current, 120, 130 + item * 29 + 2, 0, cvSprites.current.getHeight() / 4 * item,
                          cvSprites.current.getWidth(), cvSprites.current.getHeight() / 4, 17);
               }
            }
            if (this.dialogOpen) {
               // The confirm keys quit only when the first choice is highlighted (dialogMode 0).
               // Pointer code 36864 also quits and 36865 only closes the dialog. paintDialog,
               // later in this frame, handles left and right.
               switch (GameCanvas.keyCode) {
                  case -7:
                     this.closeDialog();
                     break;
                  case -6:
                  case -5:
                  case 53:
                     this.closeDialog();
                     if (this.dialogMode == 0) {
                        GameCanvas.exit();
                        break;
                     }
                     this.closeDialog();
                     break;
                  case 36864:
                  case 36865:
                     this.closeDialog();
                     if (GameCanvas.keyCode - 36864 == 0) {
                        GameCanvas.exit();
                     }
                     break;
                  default:
                     break;
               }
            } else {
               int chosen = -1;
               switch (GameCanvas.keyCode) {
                  case -7:
                     setScreen(2);
                     break;
                  case -6:
                  case -5:
                  case 53:
                     chosen = this.selectedIndex;
                     break;
                  case -2:
                  case 56:
                     this.selectedIndex = GameCanvas.next(this.selectedIndex, 4, true);
                     this.flashWidth = 120;
                     break;
                  case -1:
                  case 50:
                     this.selectedIndex = GameCanvas.previous(this.selectedIndex, 4, true);
                     this.flashWidth = 120;
                     break;
                  default:
                     break;
               }
               // A tap on an entry selects it, and a second tap on the same entry chooses it.
               if (GameCanvas.keyCode >= 4096 && GameCanvas.keyCode <= 4112) {
                  int previous = this.selectedIndex;
                  this.selectedIndex = GameCanvas.keyCode - 4096;
                  if (this.selectedIndex == previous) {
                     chosen = this.selectedIndex;
                  }
               }
               // Adding 4 sends the -1 of "nothing chosen" to 3, which no case matches. Entries 0
               // to 2 open settings, help and about, and entry 3 asks to quit with the second
               // choice highlighted.
               switch (chosen + 4) {
                  case 4:
                     setScreen(8);
                     break;
                  case 5:
                     setScreen(3);
                     break;
                  case 6:
                     setScreen(19);
                     break;
                  case 7:
                     this.showConfirm("\u786e\u5b9a\u9000\u51fa\uff1f", false);
                     break;
                  default:
                     break;
               }
            }
            textRenderer.drawBadge(240 - smallSprites.getImage(10).getWidth(), 320 - smallSprites.getImage(10).getHeight());
            break;
         }
         case 18: {
            drawScreenBackground(graphics);
            drawLeftSoftkeyIcon(GameCanvas.graphics);
            drawRightSoftkeyIcon(GameCanvas.graphics);
            this.iconImage = smallSprites.getImage(41);
            graphics.drawImage(this.iconImage, 120, 22, 3);
            // iconImage must be the bar image 94 before updateSlider runs, because the slider
            // limits come from its width.
            this.iconImage = smallSprites.getImage(94);
            graphics.drawImage(this.iconImage, 120, 160, 3);
            int width = this.iconImage.getWidth();
            this.updateSlider();
            graphics.drawImage(smallSprites.getImage(93), 120 - this.iconImage.getWidth() / 2 + 10, 160, 10);
            graphics.drawImage(smallSprites.getImage(93), 120 + this.iconImage.getWidth() / 2 - 13, 160, 6);
            graphics.drawImage(smallSprites.getImage(89 + textRenderer.difficulty), 120, 130, 33);
            graphics.drawImage(smallSprites.getImage(95), this.sliderX, 160, 3);
            this.drawSelectionArrows(graphics, 120 - width / 2 - 20, 120 + width / 2 + 10, 150, 20, 20);
            break;
         }
         case 19:
            this.paintAbout(graphics);
            break;
         case 20: {
            drawScreenBackground(graphics);
            drawLeftSoftkeyIcon(graphics);
            drawRightSoftkeyIcon(graphics);
            cvSprites.getImage(18);
            drawRegion(graphics, cvSprites.current, 120, 15, 0, cvSprites.current.getHeight() / 9 << 2,
                    cvSprites.current.getWidth() >> 1, cvSprites.current.getHeight() / 9, 17);
            break;
         }
         case 99: {
            drawScreenBackground(graphics);
            drawLeftSoftkeyIcon(graphics);
            drawRightSoftkeyIcon(graphics);
            String notice = "\u8bf7\u786e\u8ba4\u5df2\u5f00\u542f\u84dd\u7259\u529f\u80fd\u540e\u91cd\u65b0\u8fde\u63a5\uff01";
            if (notice.length() <= charsPerWidth(140)) {
               graphics.drawString(notice, 50, 160, 20);
            } else {
               for (int line = 0; line < notice.length() / charsPerWidth(140) + 1; line++) {
                  if (line == notice.length() / charsPerWidth(140)) {
                     graphics.drawSubstring(notice, line * charsPerWidth(140), notice.length() - line * charsPerWidth(140), 50, 160 + line * 30, 20);
                  } else {
                     graphics.drawSubstring(notice, line * charsPerWidth(140), charsPerWidth(140), 50, 160 + line * 30, 20);
                  }
               }
            }
            switch (GameCanvas.keyCode) {
               case -7:
               case -6:
               case -5:
               case 53:
                  // Any of these keys returns to the Bluetooth start with subState 0 and is
                  // consumed for this frame.
                  subState = 0;
                  setScreen(16);
                  GameCanvas.keyCode = GameCanvas.NO_KEY;
                  break;
               default:
                  break;
            }
            break;
         }
         case 126: {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // Each pass shows four stages of four frames, then one frame at stage 4. The first
            // pass restarts the counter with splashPhase 1. The second pass resets both counters
            // and requests screen 11, so the splash lasts 34 frames in all.
            switch (this.splashTick / 4) {
               case 0:
                  graphics.drawImage(this.splashBg, 120, 160, 3);
                  this.splashTick++;
                  break;
               case 1:
                  graphics.drawImage(this.splashBg, 120, 160, 3);
                  graphics.drawImage(this.splashFrame1, 120, 134, 40);
                  GameCanvas.drawTransformed(this.splashFrame1, 120, 186, 20, 3);
                  this.splashTick++;
                  break;
               case 2:
                  graphics.drawImage(this.splashBg, 120, 160, 3);
                  graphics.drawImage(this.splashFrame2, 107, 134, 24);
                  GameCanvas.drawTransformed(this.splashFrame2, 133, 186, 36, 3);
                  GameCanvas.drawRotated(this.splashBg, 94, 147, 5);
                  this.splashTick++;
                  break;
               case 3:
                  GameCanvas.drawRotated(this.splashBg, 94, 147, 5);
                  graphics.drawImage(this.splashFrame3, 94, 147, 40);
                  GameCanvas.drawTransformed(this.splashFrame3, 146, 173, 20, 3);
                  this.splashTick++;
                  break;
               case 4:
                  GameCanvas.drawRotated(this.splashBg, 94, 147, 5);
                  if (this.splashPhase == 0) {
                     this.splashPhase++;
                     this.splashTick = 0;
                     break;
                  }
                  this.splashTick = 0;
                  this.splashPhase = 0;
                  setScreen(11);
                  break;
               default:
                  break;
            }
            graphics.setColor(255, 255, 255);
            graphics.drawString("\u8bf7\u65cb\u8f6c\u624b\u673a\u5c4f\u5e55", 120, 240, 17);
            break;
         }
         default:
            break;
      }
      // The view manager draws after the screen content, and the overlays below draw over both.
      this.viewManager.update();
      // A key during a sliding message skips to the next one and is consumed. After the last
      // message, sliding stays false and the dialog and toast are drawn again.
      if (this.sliding && GameCanvas.keyCode != GameCanvas.NO_KEY) {
         this.sliding = false;
         this.slideX = 120;
         this.messageIndex++;
         if (this.messageIndex < this.messages.length) {
            this.startMessage(this.messages[this.messageIndex]);
         }
         GameCanvas.keyCode = GameCanvas.NO_KEY;
      }
      if (this.sliding) {
         this.paintSlidingMessage(graphics);
      } else {
         this.paintDialog(graphics);
         this.paintToast(graphics);
      }
      // Renderer pop-ups in states 101 to 106, 31 and 32 show over any screen. Screen 6 is left
      // out because it already updates and paints the renderer this frame. The null check covers
      // frames painted before loading stage 0.
      if (textRenderer != null && screenState != 6 && (textRenderer.state >= 101 && textRenderer.state <= 106 || textRenderer.state == 31 || textRenderer.state == 32)) {
         textRenderer.update();
         textRenderer.paint(graphics);
      }
   }

   /**
    * Draws the shared background, then cv image 31 at the top left; screens other than the main
    * menu also get image 42 anchored to the bottom center.
    */
   private void drawMenuBackground(Graphics graphics) {
      this.drawBackground(GameCanvas.graphics);
      graphics.drawImage(cvSprites.getImage(31), 0, 0, 20);
      if (screenState != 2) {
         this.iconImage = cvSprites.getImage(42);
         graphics.drawImage(this.iconImage, 120, 319, 33);
      }
   }

   /**
    * Draws cv image 0 top-centered over a flat fill, or a second flat color when that image is
    * missing.
    */
   private void drawBackground(Graphics graphics) {
      graphics.setColor(15187059);
      graphics.fillRect(0, 0, 240, 320);
      if (cvSprites.getImage(0) != null) {
         graphics.drawImage(cvSprites.current, 120, 0, 17);
      } else {
         graphics.setColor(13492703);
         graphics.fillRect(0, 0, 240, 320);
      }
      if (screenState == 2) {
         return;
      }
      this.iconImage = cvSprites.getImage(42);
      if (screenState != 2) {
         graphics.drawImage(this.iconImage, 120, 319, 33);
      }
      graphics.setColor(16777215);
   }

   /**
    * Works like the help screen but keeps the last text block: held up or down scrolls one line
    * per frame, and the arrows show only when the block has more than 10 lines.
    */
   private void paintAbout(Graphics graphics) {
      switch (GameCanvas.keyCode) {
         case -7:
         case -6:
            setScreen(previousScreen);
            break;
         default:
            break;
      }
      switch (GameCanvas.heldKey) {
         case -2:
         case 56:
            if (this.scrollPos + 10 < this.itemCount) {
               this.scrollPos = GameCanvas.next(this.scrollPos, this.itemCount, false);
            }
            break;
         case -1:
         case 50:
            if (this.scrollPos > 0) {
               this.scrollPos = GameCanvas.previous(this.scrollPos, this.itemCount, false);
            }
            break;
         default:
            break;
      }
      drawScreenBackground(graphics);
      drawLeftSoftkeyIcon(graphics);
      drawRightSoftkeyIcon(graphics);
      smallSprites.getImage(39);
      drawRegion(graphics, smallSprites.current, 120, 12, 0, this.selectedRow * (smallSprites.current.getHeight() / 7),
              smallSprites.current.getWidth(), smallSprites.current.getHeight() / 7, 17);
      int lineY = 62;
      if (this.itemCount > 10) {
         this.iconImage = smallSprites.getImage(3);
         graphics.drawImage(this.iconImage, 240 - (this.iconImage.getWidth() << 1), 62, 20);
         GameCanvas.drawFlippedVertical(this.iconImage, 240 - (this.iconImage.getWidth() << 1), 257, 20);
      }
      graphics.setColor(8212525);
      for (int line = this.scrollPos; line < this.scrollPos + 10 && line < this.itemCount; line++) {
         graphics.drawString(this.rows[this.selectedRow].get(line), 56, lineY, 20);
         lineY += 20;
      }
   }

   /**
    * Rows 0 and 1 are on/off switches where value 0 means on. Row 2 writes volume 80 * step / 3,
    * so steps 1, 2 and 3 give 26, 53 and 80. Row 3 stores the board choice; choice 3 gives the
    * renderer GameCanvas.random(0, 2).
    */
   private void applySetting() {
      switch (this.menuIndex) {
         case 0:
            textRenderer.moveHints = this.menuValue == 0;
            return;
         case 1:
            textRenderer.effects = this.menuValue == 0;
            return;
         case 2:
            this.soundLevel = this.menuValue;
            if ((GameCanvas.volume = 80 * this.soundLevel / 3) != 0) {
               return;
            }
            break;
         case 3:
            this.boardStyle = this.menuValue;
            switch (this.boardStyle) {
               case 3:
                  textRenderer.boardStyle = GameCanvas.random(0, 2);
                  return;
               default:
                  textRenderer.boardStyle = this.boardStyle;
                  return;
            }
         default:
            break;
      }
   }

   /**
    * Only the sound and board rows load a stored value into menuValue.
    */
   private void loadSettingValue() {
      switch (this.menuIndex) {
         case 2:
            this.menuValue = this.soundLevel;
            break;
         case 3:
            this.menuValue = this.boardStyle;
            break;
         default:
            break;
      }
      this.blinkCounter = 0;
   }

   /**
    * Held left or right moves the slider 5 pixels per frame. Any confirm or back key returns to
    * the previous screen. The slider stays between 10 pixels inside each end of the bar image in
    * iconImage.
    */
   private void updateSlider() {
      switch (GameCanvas.heldKey) {
         case -4:
         case 54:
            this.sliderX += 5;
            break;
         case -3:
         case 52:
            this.sliderX -= 5;
            break;
         default:
            break;
      }
      switch (GameCanvas.keyCode) {
         case -7:
         case -6:
         case -5:
         case 53:
            setScreen(previousScreen);
            break;
         default:
            break;
      }
      if (this.sliderX < 120 - this.iconImage.getWidth() / 2 + 10) {
         this.sliderX = 120 - this.iconImage.getWidth() / 2 + 10;
      }
      if (this.sliderX > 120 + this.iconImage.getWidth() / 2 - 10) {
         this.sliderX = 120 + this.iconImage.getWidth() / 2 - 10;
      }
   }

   /**
    * Draws the text four times in outlineColor, one pixel left, right, above and below, then once
    * in color at the center, always around y 300.
    */
   private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor) {
      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, 300, anchor);
      graphics.drawString(text, x + 1, 300, anchor);
      graphics.drawString(text, x, 299, anchor);
      graphics.drawString(text, x, 301, anchor);
      graphics.setColor(color);
      graphics.drawString(text, x, 300, anchor);
   }

   /**
    * Only the volume row (index 2) is hidden, so the settings screen lists rows 0, 1, 3 and 4 and
    * navigation skips 2.
    */
   private static boolean isSettingVisible(int index) {
      switch (index) {
         case 0:
            return true;
         case 1:
            return true;
         case 2:
            return false;
         case 3:
            return true;
         default:
            return true;
      }
   }

   /**
    * Image 120 holds two states side by side: the left half is drawn when on and the right half
    * when off, centered at x 156.
    */
   private void drawToggle(int x, int y, boolean on) {
      this.iconImage = smallSprites.getImage(120);
      drawRegion(GameCanvas.graphics, this.iconImage, 156, y, this.iconImage.getWidth() / 2 * (on ? 0 : 1), 0,
              this.iconImage.getWidth() / 2, this.iconImage.getHeight(), 3);
   }

   /**
    * Image 60 holds both softkey icons; the left half is drawn here 5 pixels from the left edge,
    * bottom at y 317.
    */
   public static void drawLeftSoftkeyIcon(Graphics graphics) {
      drawRegion(graphics, smallSprites.getImage(60), 5, 317 - smallSprites.current.getHeight(), 0, 0,
              smallSprites.current.getWidth() >> 1, smallSprites.current.getHeight(), 20);
   }

   public static void drawRightSoftkeyIcon(Graphics graphics) {
      drawRegion(graphics, smallSprites.getImage(60), 240 - (smallSprites.current.getWidth() >> 1) - 5,
              317 - smallSprites.current.getHeight(), smallSprites.current.getWidth() >> 1, 0,
              smallSprites.current.getWidth() >> 1, smallSprites.current.getHeight(), 20);
   }

   /**
    * Visible rows pack together: row counts only visible items, so rows sit at y 81 + row * 41.
    * Row 4 is centered and the others are left-aligned at x 43. When row 4 is focused, its left
    * arrow comes from leftEdge, which reads iconImage as the previous row left it.
    */
   private void paintSettings(Graphics graphics) {
      drawScreenBackground(graphics);
      drawLeftSoftkeyIcon(graphics);
      drawRightSoftkeyIcon(graphics);
      this.iconImage = cvSprites.getImage(18);
      drawRegion(graphics, this.iconImage, 120, 25, 0, this.iconImage.getHeight() / 9 << 2, this.iconImage.getWidth() >> 1,
              this.iconImage.getHeight() / 9, 17);
      int row = 0;
      for (int item = 0; item < 5; item++) {
         if (isSettingVisible(item)) {
            int arrowY = 88 + row * 41 - 7;
            int leftEdge = 240 - this.iconImage.getWidth() >> 1;
            if (this.menuIndex == item) {
               this.drawSelectionArrows(graphics, item == 4 ? leftEdge - 50 - 10 : 120, 194 - smallSprites.getImage(7).getWidth(), arrowY, 20, 20);
            }
            this.iconImage = smallSprites.getImage(69);
            drawRegion(graphics, this.iconImage, item == 4 ? 120 : 43, 81 + row * 41, 0, this.iconImage.getHeight() / 5 * item,
                    this.iconImage.getWidth(), this.iconImage.getHeight() / 5, item == 4 ? 17 : 20);
            switch (item) {
               case 0:
                  this.drawToggle(156, 88 + row * 41, textRenderer.moveHints);
                  break;
               case 1:
                  this.drawToggle(156, 88 + row * 41, textRenderer.effects);
                  break;
               case 2:
                  this.iconImage = smallSprites.getImage(103);
                  drawRegion(graphics, this.iconImage, 136, 75 + row * 41, 0, this.iconImage.getHeight() / 2,
                          this.iconImage.getWidth(), this.iconImage.getHeight() / 2, 20);
                  drawRegion(graphics, this.iconImage, 136, 75 + row * 41, 0, 0, this.iconImage.getWidth() / 3 * this.soundLevel,
                          this.iconImage.getHeight() / 2, 20);
                  break;
               case 3: {
                  int style;
                  // Board choices map to strip frames: 0 to 2, 1 to 1, 2 to 3 and 3 to 4.
                  int frame = (style = this.boardStyle % 4) == 0 ? 2 : style == 1 ? 1 : style == 2 ? 3 : 4;
                  this.iconImage = smallSprites.getImage(71);
                  drawRegion(graphics, this.iconImage, 156, 88 + row * 41, 0, this.iconImage.getHeight() / 5 * frame,
                          this.iconImage.getWidth(), this.iconImage.getHeight() / 5, 3);
                  break;
               }
               default:
                  break;
            }
            row++;
         }
      }
      // While a dialog is open it takes every key and the method returns before navigation.
      // Confirming with the first choice highlighted (dialogMode 0), or pointer code 36864, resets
      // the score and saves it.
      if (this.dialogOpen) {
         switch (GameCanvas.keyCode) {
            case -7:
               this.closeDialog();
               break;
            case -6:
            case -5:
            case 53:
               this.closeDialog();
               if (this.dialogMode == 0) {
                  textRenderer.resetScore();
                  textRenderer.saveScore();
               }
               this.closeDialog();
               return;
            case 36864:
            case 36865:
               this.closeDialog();
               if (GameCanvas.keyCode - 36864 == 0) {
                  textRenderer.resetScore();
                  textRenderer.saveScore();
                  return;
               }
               break;
            default:
               break;
         }
         return;
      }
      int optionCount = 0;
      switch (this.menuIndex) {
         case 0:
         case 4:
            optionCount = 2;
            break;
         case 1:
            optionCount = 2;
            break;
         case 2:
            optionCount = 4;
            break;
         case 3:
            optionCount = 4;
            break;
         default:
            break;
      }
      switch (GameCanvas.keyCode) {
         case -7:
            setScreen(previousScreen);
            break;
         case -6:
         case -5:
         case 53:
            // Row 4 resets the score. Inside a game it only shows a toast. If the score record is
            // not 1400 it asks first, with the second choice highlighted. If it is already 1400 it
            // resets at once with a 10-frame toast. On any other row, confirm returns to the
            // previous screen.
            if (this.menuIndex == 4) {
               if (previousScreen == 6) {
                  this.showToast("\u8bf7\u5148\u9000\u51fa\u68cb\u5c40\uff01");
                  return;
               }
               if (GameCanvas.readRecord(TextRenderer.SCORE, 0) != 1400) {
                  this.showConfirm("\u786e\u5b9a\u590d\u4f4d\u6bb5\u4f4d\u79ef\u5206\uff1f", false);
                  return;
               }
               this.showTimedToast("\u79ef\u5206\u5df2\u521d\u59cb\u5316\uff01", 10);
               textRenderer.resetScore();
               textRenderer.saveScore();
               return;
            }
            setScreen(previousScreen);
            return;
         case -4:
         case 54:
            this.menuValue = GameCanvas.next(this.menuValue, optionCount, true);
            this.applySetting();
            return;
         case -3:
         case 52:
            this.menuValue = GameCanvas.previous(this.menuValue, optionCount, true);
            this.applySetting();
            return;
         case -2:
         case 56:
            // The loop steps past hidden rows, so row 2 never takes focus.
            do {
               this.menuIndex = GameCanvas.next(this.menuIndex, 5, true);
            } while (!isSettingVisible(this.menuIndex));
            this.loadSettingValue();
            return;
         case -1:
         case 50:
            do {
               this.menuIndex = GameCanvas.previous(this.menuIndex, 5, true);
            } while (!isSettingVisible(this.menuIndex));
            this.loadSettingValue();
            return;
         default:
            break;
      }
   }

   /**
    * Row 2 set to 0 moves focus to row 3 and stores the current value, 0, as that row's count. Any
    * other handicap choice clears all three counts. Rows 3 to 5 store the value as their count.
    */
   private void applyGameOption() {
      switch (this.menuIndex) {
         case 0:
            this.playerSide = this.menuValue;
            return;
         case 1:
            this.difficulty = this.menuValue;
            textRenderer.difficulty = this.difficulty;
            return;
         case 2:
            this.handicapMode = this.menuValue;
            if (this.handicapMode == 0) {
               this.menuIndex = 3;
               this.applyGameOption();
               return;
            }
            for (int i = 0; i < this.handicapCounts.length; i++) {
               this.handicapCounts[i] = 0;
            }
            return;
         case 3:
         case 4:
         case 5:
            this.handicapCounts[this.menuIndex - 3] = this.menuValue;
            break;
         default:
            break;
      }
   }

   /**
    * When the handicap rows are hidden, rows 3 to 5 fall back to row 0. For example, with
    * handicapMode 1 on row 2, moving down reaches 3 and lands on 0.
    */
   private void loadGameOption() {
      switch (this.menuIndex) {
         case 0:
            this.menuValue = this.playerSide;
            break;
         case 1:
            this.menuValue = this.difficulty;
            break;
         case 2:
            this.menuValue = this.handicapMode;
            break;
         case 3:
         case 4:
         case 5:
            if (this.handicapMode != 0) {
               this.menuIndex = 0;
               this.loadGameOption();
               break;
            }
            this.menuValue = this.handicapCounts[this.menuIndex - 3];
            break;
         default:
            break;
      }
      this.blinkCounter = 0;
   }

   /**
    * The option counts are 3 sides, 4 difficulties, 3 handicap choices and counts 0..2. On the
    * difficulty row the left softkey opens slider screen 18 instead of starting, and its icon is
    * hidden there. Select and 5 always start. Rows sit 35 pixels apart, with the piece rows at y
    * 185, 220 and 255.
    */
   private void paintGameOptions(Graphics graphics) {
      int optionCount = 0;
      switch (this.menuIndex) {
         case 0:
            optionCount = 3;
            break;
         case 1:
            optionCount = 4;
            break;
         case 2:
            optionCount = 3;
            break;
         case 3:
         case 4:
         case 5:
            optionCount = 3;
            break;
         default:
            break;
      }
      switch (GameCanvas.keyCode) {
         case -7:
            setScreen(2);
            break;
         case -6:
            if (this.menuIndex != 1) {
               this.startGame(0);
               break;
            }
            setScreen(18);
            break;
         case -5:
         case 53:
            this.startGame(0);
            break;
         case -4:
         case 54:
            this.menuValue = GameCanvas.next(this.menuValue, optionCount, true);
            this.applyGameOption();
            break;
         case -3:
         case 52:
            this.menuValue = GameCanvas.previous(this.menuValue, optionCount, true);
            this.applyGameOption();
            break;
         case -2:
         case 56:
            this.menuIndex = GameCanvas.next(this.menuIndex, 6, true);
            this.loadGameOption();
            break;
         case -1:
         case 50:
            if (this.handicapMode == 0) {
               this.menuIndex = GameCanvas.previous(this.menuIndex, 6, true);
               this.loadGameOption();
               break;
            }
            this.menuIndex = GameCanvas.previous(this.menuIndex, 3, true);
            break;
         case 4096:
         case 4097:
         case 4098:
         case 4099:
         case 4100:
         case 4101:
            this.menuIndex = GameCanvas.keyCode - 4096;
            this.loadGameOption();
            break;
         default:
            break;
      }
      drawScreenBackground(graphics);
      if (this.menuIndex != 1) {
         drawLeftSoftkeyIcon(GameCanvas.graphics);
      }
      drawRightSoftkeyIcon(GameCanvas.graphics);
      graphics.setColor(0);
      this.iconImage = smallSprites.getImage(78);
      drawRegion(graphics, this.iconImage, 120, 25, 0, 0, this.iconImage.getWidth(), this.iconImage.getHeight() / 2, 17);
      this.blinkCounter++;
      if (this.blinkCounter > 3) {
         this.blinkCounter = 3;
      }
      for (int option = 0; option < 3; option++) {
         this.drawOptionTitle(graphics, option, 43, 80 + option * 35, 20);
      }
      for (int option = 0; option < 3; option++) {
         switch (option) {
            case 0:
               this.drawOptionLabel(graphics, this.playerSide, 170, 80 + option * 35 - 2, 17);
               break;
            case 1:
               this.drawOptionLabel(graphics, 3 + this.difficulty, 170, 80 + option * 35 - 2, 17);
               break;
            case 2:
               this.drawOptionLabel(graphics, 7 + this.handicapMode, 170, 80 + option * 35 - 2, 17);
               for (int piece = 0; piece < this.handicapCounts.length; piece++) {
                  int pieceY = 80 + option * 35 + piece * 35 + 35;
                  this.iconImage = smallSprites.getImage(101);
                  drawRegion(graphics, this.iconImage, 70, pieceY, 0, this.iconImage.getHeight() / 3 * piece,
                          this.iconImage.getWidth(), this.iconImage.getHeight() / 3, 20);
                  if (this.menuIndex == piece + 3) {
                     this.drawSelectionArrows(graphics, 156, 190, pieceY, 24, 20);
                  }
                  if (this.handicapCounts[piece] > 0) {
                     this.drawNumber(65, this.handicapCounts[piece], 0, 167, pieceY + 3, 20);
                  } else {
                     this.drawNumber(65, this.handicapCounts[piece], 1, 167, pieceY + 3, 20);
                  }
               }
               break;
            default:
               break;
         }
      }
      if (this.menuIndex <= 2) {
         this.drawSelectionArrows(graphics, 144, 196, 80 + 35 * this.menuIndex, 24, 20);
      }
      // On the difficulty row, image 119 blinks: animFrame cycles 0..7 and the image shows for 0
      // to 3.
      if (this.menuIndex == 1) {
         this.iconImage = smallSprites.getImage(119);
         if (this.iconImage != null && this.animFrame < 4) {
            graphics.drawImage(this.iconImage, 5, 315, 36);
         }
      }
      this.animFrame++;
      this.animFrame &= 7;
   }

   /**
    * Image 66 is a column of ten labels, and frame picks the row.
    */
   public final void drawOptionLabel(Graphics graphics, int frame, int x, int y, int anchor) {
      this.iconImage = smallSprites.getImage(66);
      int width = this.iconImage.getWidth();
      int rowHeight = this.iconImage.getHeight() / 10;
      drawRegion(graphics, this.iconImage, x, y, 0, frame * rowHeight, width, rowHeight, anchor);
   }

   /**
    * Both arrows move apart by bobOffset, which rises by 1 until it passes 5 and then falls until
    * it passes 0, so it runs from -1 to 6. All arrow helpers share it, so two calls in one frame
    * move it twice as fast.
    */
   public final void drawSelectionArrows(Graphics graphics, int leftX, int rightX, int y, int leftAnchor, int rightAnchor) {
      y += 5;
      this.iconImage = smallSprites.getImage(7);
      graphics.drawImage(this.iconImage, leftX - this.bobOffset, y, leftAnchor);
      GameCanvas.drawMirrored(smallSprites.current, rightX + this.bobOffset, y, rightAnchor);
      this.bobOffset += this.bobStep;
      if (this.bobOffset > 5 || this.bobOffset < 0) {
         this.bobStep = -this.bobStep;
      }
   }

   /**
    * Draws the arrow image twice, above and below center x 120 with transforms 5 and 7, bobbing
    * with the same shared offset.
    */
   public final void drawVerticalArrows(int x, int y, int width, int height, int anchor) {
      this.iconImage = smallSprites.getImage(7);
      GameCanvas.drawTransformed(this.iconImage, 120, 263 - this.bobOffset, 17, 5);
      GameCanvas.drawTransformed(smallSprites.current, 120, 300 + this.bobOffset, 17, 7);
      this.bobOffset += this.bobStep;
      if (this.bobOffset > 5 || this.bobOffset < 0) {
         this.bobStep = -this.bobStep;
      }
   }

   /**
    * Digits come from image 65, ten columns by two rows; style 0 uses the top row. Digits go right
    * to left from x; for example, 12 puts 2 at x and 1 one digit width to its left. Zero is one
    * digit at x 167, and negative values draw nothing.
    */
   private void drawNumber(int imageId, int value, int style, int x, int y, int anchor) {
      smallSprites.getImage(65);
      int row = style == 0 ? 0 : 1;
      int rowY = (smallSprites.current.getHeight() >> 1) * row;
      if (value == 0) {
         drawRegion(GameCanvas.graphics, smallSprites.current, 167, y, 0, rowY, smallSprites.current.getWidth() / 10,
                 smallSprites.current.getHeight() >> 1, 20);
         return;
      }
      // Digits are drawn right to left
      while (value > 0) {
         drawRegion(GameCanvas.graphics, smallSprites.current, x, y, value % 10 * smallSprites.current.getWidth() / 10, rowY,
                 smallSprites.current.getWidth() / 10, smallSprites.current.getHeight() >> 1, 20);
         value /= 10;
         x -= smallSprites.current.getWidth() / 10;
      }
   }

   /**
    * Stores the mode, starts a new game on the renderer and requests the game screen, which takes
    * effect at the next updateScreen.
    */
   public final void startGame(int mode) {
      savedChoice = mode;
      textRenderer.newGame(true, true);
      setScreen(6);
   }

   /**
    * Crops with a clip instead of an image region. The anchor bits for right (8), bottom (32),
    * horizontal center (1) and vertical center (2) move the target box, and the image is offset by
    * srcX and srcY so the wanted part falls inside it. For example, anchor 17 at x 120 with width
    * 100 gives left 70. The clip is reset to the whole screen afterwards.
    */
   public static void drawRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor) {
      int left = x;
      int top = y;
      if ((anchor & 8) == 8) {
         left -= width;
      }
      if ((anchor & 0x20) == 32) {
         top -= height;
      }
      if ((anchor & 1) == 1) {
         left -= width >> 1;
      }
      if ((anchor & 2) == 2) {
         top -= height >> 1;
      }
      graphics.setClip(left, top, width, height);
      graphics.drawImage(image, left - srcX, top - srcY, 20);
      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Opens a two-choice dialog; the screen that owns it reads the keys to act on it, while
    * paintDialog moves the highlight.
    */
   public final void showConfirm(String text, boolean yesSelected) {
      this.dialogOpen = true;
      this.dialogMode = yesSelected ? 0 : 1;
      this.dialogText = text;
   }

   /**
    * Opens a dialog with no choices (dialogMode -1); left and right do not change it.
    */
   public final void showMessage(String text, int style) {
      this.dialogOpen = true;
      this.dialogMode = -1;
      this.dialogText = text;
   }

   public final void closeDialog() {
      this.dialogOpen = false;
      this.dialogText = "";
   }

   private void paintDialog(Graphics graphics) {
      if (!this.dialogOpen) {
         return;
      }
      // Left and right toggle the highlight only for two-choice dialogs. The text is raised 21
      // pixels to make room for the choices. The highlighted choice is white with a black shadow,
      // and the other grey.
      switch (GameCanvas.keyCode) {
         case -4:
         case -3:
         case 52:
         case 54:
            if (this.dialogMode >= 0) {
               this.dialogMode = this.dialogMode == 0 ? 1 : 0;
            }
            break;
         default:
            break;
      }
      drawDialogFrame();
      graphics.setColor(16181684);
      TextRenderer.drawShadowText(graphics, this.dialogText, 120, 160 - (this.dialogMode >= 0 ? 21 : 0), 17, 16777215, 2039583);
      if (this.dialogMode >= 0) {
         if (this.dialogMode == 1) {
            TextRenderer.drawShadowText(graphics, "\u662f", 85, 166, 17, 11579568, 11579568);
            TextRenderer.drawShadowText(graphics, "\u5426", 155, 166, 17, 16777215, 0);
            return;
         }
         TextRenderer.drawShadowText(graphics, "\u662f", 85, 166, 17, 16777215, 0);
         TextRenderer.drawShadowText(graphics, "\u5426", 155, 166, 17, 11579568, 11579568);
      }
   }

   /**
    * Draws cv image 0 at the top left, or a flat fill if it is missing.
    */
   public static void drawScreenBackground(Graphics graphics) {
      cvSprites.getImage(0);
      if (cvSprites.current != null) {
         graphics.drawImage(cvSprites.current, 0, 0, 20);
         return;
      }
      graphics.setColor(13492703);
      graphics.fillRect(0, 0, 240, 320);
   }

   public final void resetToastOffset(int value) {
      this.toastOffset = 0;
   }

   /**
    * The duration is set before showToast so that -1 can mark the toast sticky. hideToast restores
    * 10, so a custom duration lasts for one toast.
    */
   public final void showTimedToast(String text, int duration) {
      this.toastDuration = duration;
      this.showToast(text);
      this.toastOffset = 0;
   }

   /**
    * Restarts the toast and wraps its text at 200 pixels, keeping whatever toastDuration is set.
    */
   public final void showToast(String text) {
      this.toastOffset = 0;
      this.toastState = 1;
      this.toastText = text;
      this.toastLines = ItemList.wrap(this.toastText, 200, 6);
      if (this.toastDuration == -1) {
         this.toastSticky = true;
      }
   }

   public final void hideToast() {
      this.toastState = 0;
      this.toastLines = null;
      this.toastDuration = 10;
      this.toastSticky = false;
   }

   /**
    * messages must hold at least one entry. This enters sliding mode, which replaces the dialog and
    * toast until the messages run out.
    */
   public final void showMessages(String[] messages) {
      // Starts at the first message; each key in paint moves on to the next.
      this.messages = messages;
      this.messageIndex = 0;
      this.startMessage(messages[this.messageIndex]);
   }

   private void startMessage(String text) {
      this.toastText = text;
      this.toastLines = ItemList.wrap(this.toastText, 200, 6);
      this.slideX = 120;
      this.sliding = true;
   }

   /**
    * The text slides in from the right: its x (slideX + 120) goes from 240 to 120 in steps of
    * 10, taking 12 frames, over a translucent black band from y 120 to 200.
    */
   private void paintSlidingMessage(Graphics graphics) {
      if (!this.sliding) {
         return;
      }
      graphics.setClip(0, 0, 240, 320);
      int x = this.slideX;
      // Height is 20 pixels per line plus 2, centered on y 160; for example, 2 lines give height
      // 42 and top 139.
      int height = 20 * this.toastLines[0] + 2;
      fillTranslucent(0, 120, 240, 80, 0, 100);
      graphics.setColor(16777215);
      graphics.drawRect(0, 119, 240, 81);
      int top = 160 - height / 2;
      if (this.toastLines[0] == 1) {
         graphics.setColor(16777215);
         graphics.drawString(this.toastText, x + 120, top + 2, 17);
      } else {
         int start = 0;
         // At most two lines are shown
         for (int line = 0; line < 2 && line < this.toastLines[0]; line++) {
            if (line == 0) {
               start = 0;
            } else {
               start += this.toastLines[line];
            }
            int end;
            if (line + 1 >= this.toastLines[0]) {
               end = this.toastText.length();
            } else {
               end = start + this.toastLines[line + 1];
            }
            if (end >= this.toastText.length()) {
               end = this.toastText.length();
            }
            graphics.setColor(16777215);
            graphics.drawString(this.toastText.substring(start, end), x + 120, top + 2 + line * 20, 17);
         }
      }
      // Once slideX reaches 0 the text stays centered until a key moves on.
      this.slideX -= 10;
      if (this.slideX < 0) {
         this.slideX = 0;
      }
   }

   /**
    * Draws sml image 115 centered at 60 alpha, when it exists, and restores the full clip.
    */
   private static void drawDialogFrame() {
      if (smallSprites.getImage(115) != null) {
         Image image = ImageUtil.withAlpha(smallSprites.current, 60);
         GameCanvas.graphics.drawImage(image, 120, 160, 3);
         GameCanvas.graphics.setClip(0, 0, 240, 320);
      }
   }

   private void paintToast(Graphics graphics) {
      if (this.toastState <= 0) {
         return;
      }
      // Lines are cut with the same layout as drawWrappedText, the last taking the rest of the
      // text. With the default duration of 10, the toast is drawn at states 1 to 9 and hidden when
      // the state reaches 10, so it lasts nine frames.
      int height = 20 * this.toastLines[0] + 2;
      drawDialogFrame();
      int top = 160 - height / 2 + this.toastOffset;
      if (this.toastLines[0] == 1) {
         TextRenderer.drawOutlineText(graphics, this.toastText, 120, top + 2, 17, 16777215, 0);
      } else {
         int start = 0;
         for (int line = 0; line < this.toastLines[0]; line++) {
            if (line == 0) {
               start = 0;
            } else {
               start += this.toastLines[line];
            }
            int end;
            if (line + 1 >= this.toastLines[0]) {
               end = this.toastText.length();
            } else {
               end = start + this.toastLines[line + 1];
            }
            if (end >= this.toastText.length()) {
               end = this.toastText.length();
            }
            TextRenderer.drawOutlineText(graphics, this.toastText.substring(start, end), 120, top + 2 + line * 20, 17, 16777215, 0);
         }
      }
      this.toastState++;
      // A duration of -1 keeps the toast until it is hidden
      if (this.toastDuration == -1) {
         return;
      }
      if (this.toastState >= this.toastDuration) {
         this.hideToast();
      }
   }

   /**
    * Only event 1 is handled: it goes to the renderer's handleEvent, and other events are ignored.
    */
   public static void onEvent(int event) {
      switch (event) {
         case 1:
            textRenderer.handleEvent();
            break;
         default:
            break;
      }
   }

   /**
    * Button image 88 holds two halves. flashTick, cycling 0..7, shows the second half and drops
    * the label 2 pixels for ticks 4 to 7, so the button looks pressed every four frames. The label
    * is image 86 on screen 13 and 85 elsewhere.
    */
   final void drawStatusBar() {
      this.iconImage = mpSprites.getImage(40);
      GameCanvas.graphics.drawImage(this.iconImage, 120, 320, 33);
      Image button = smallSprites.getImage(88);
      Image label = screenState == 13 ? smallSprites.getImage(86) : smallSprites.getImage(85);
      GameCanvas.drawRegion(button, 240 - (button.getWidth() >> 1) - 2 >> 1, 320 - button.getHeight() - 3 - 66,
              (this.flashTick > 3 ? 1 : 0) * (button.getWidth() >> 1), 0, button.getWidth() >> 1, button.getHeight());
      GameCanvas.graphics.drawImage(label, 240 - (button.getWidth() >> 1) + 4 >> 1,
              320 - button.getHeight() - 3 + (this.flashTick > 3 ? 2 : 0) - 66, 20);
      this.flashTick++;
      this.flashTick &= 7;
   }

   /**
    * Fills the band from y to y + height across the full 240-pixel width with color at the given
    * alpha; x and width are not used. It relies on tileBuffer and tileImage from loadStep
    * stage 0, so it must not run before that stage.
    */
   public static void fillTranslucent(int x, int y, int width, int height, int color, int alpha) {
      // Rebuild the 30x30 tile only when color or alpha change
      if (tileColor != color || tileAlpha != alpha) {
         // tileColor and tileAlpha start as 0 and 255, which match the opaque black tile made in
         // loadStep, so a first call with those values draws that tile without rebuilding it.
         tileColor = color;
         tileAlpha = alpha;
         // Each pixel is color with alpha in the top byte; for example, alpha 100 with black gives
         // 0x64000000.
         for (int i = 0; i < tileBuffer.length; i++) {
            tileBuffer[i] = tileColor | alpha << 24;
         }
         try {
            tileImage = Image.createRGBImage(tileBuffer, 30, 30, true);
         } catch (Exception e) {
         }
      }
      GameCanvas.graphics.setClip(0, y, 240, height);
      int tileRows;
      // The row count comes from height / 30, plus one when that quotient is not a multiple of 30.
      // For example, height 80 gives 2, then 3 rows covering 90 pixels, clipped to 80. Nine
      // columns of 30 pixels cover 270, beyond the 240-pixel width.
      if ((tileRows = height / 30) % 30 != 0) {
         tileRows++;
      }
      if (tileRows <= 0) {
         tileRows = 1;
      }
      for (int column = 0; column < 9; column++) {
         for (int row = 0; row < tileRows; row++) {
            GameCanvas.graphics.drawImage(tileImage, column * 30, y + row * 30, 20);
         }
      }
      GameCanvas.graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Image 61 has five rows; index 0 to 2 draws rows 2 to 4 at x 43.
    */
   private void drawOptionTitle(Graphics graphics, int index, int x, int y, int anchor) {
      this.iconImage = smallSprites.getImage(61);
      drawRegion(graphics, this.iconImage, 43, y, 0, this.iconImage.getHeight() / 5 * (index + 2), this.iconImage.getWidth(),
              this.iconImage.getHeight() / 5, 20);
   }

   /**
    * rl image 14 holds 13 piece icons side by side; piece 1 to 13 picks the column piece - 1,
    * centered on x.
    */
   final void drawPieceIcon(Graphics graphics, int piece, int x, int y, int anchor) {
      this.iconImage = rlSprites.getImage(14);
      drawRegion(graphics, this.iconImage, x, y, (piece - 1) * this.iconImage.getWidth() / 13 - 1, 0,
              this.iconImage.getWidth() / 13, this.iconImage.getHeight(), 17);
   }

   /**
    * Clears the frame, then draws the background, both softkey icons, the status in red at the top
    * center and a white rule at y 20. The right softkey returns to the main menu through
    * checkBack.
    */
   public final void paintBluetoothStatus(String status) {
      GameCanvas.prepareFrame(0);
      drawScreenBackground(GameCanvas.graphics);
      drawLeftSoftkeyIcon(GameCanvas.graphics);
      drawRightSoftkeyIcon(GameCanvas.graphics);
      GameCanvas.graphics.setColor(16711680);
      GameCanvas.graphics.drawString(status, 120, 0, 17);
      GameCanvas.graphics.setColor(16777215);
      GameCanvas.graphics.drawLine(0, 20, 240, 20);
      this.checkBack();
   }

   /**
    * A message is a run of comma-terminated fields, and anything after the last comma is ignored.
    * For example, "6," gives fields {"6"} and returns to the main menu. The first field is the
    * type: 2 (client side only) takes the other side, the handicap mode and an array from field 3,
    * 5 plays the peer's move in field 1, and 6 goes to screen 2. Every message
    * with at least one field sets btReady and flips myTurn. A non-numeric type field makes
    * Integer.parseInt throw NumberFormatException out of this method.
    */
   public final void handleBluetoothMessage(String message, int source) {
      CommandParser handler = textRenderer.messageHandler;
      String rest = message;
      int fieldCount = 0;
      // The comma count gives the field count; each field is the text up to the next comma, and
      // rest is advanced with CommandParser.cut.
      for (int i = 0; i < rest.length(); i++) {
         if (rest.charAt(i) == ',') {
            fieldCount++;
         }
      }
      String[] fields = new String[fieldCount];
      for (int i = 0; i < fieldCount; i++) {
         fields[i] = rest.substring(0, rest.indexOf(","));
         rest = CommandParser.cut(0, rest);
      }
      if (fields.length <= 0) {
         System.out.println("\u7a7a\u6570\u636e\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
      } else {
         switch (Integer.parseInt(fields[0])) {
            case 2:
               // The client takes the side the host did not choose, and the host's handicap.
               if (!handler.isServer) {
                  this.playerSide = 1 - Integer.parseInt(fields[1]);
                  this.handicapMode = Integer.parseInt(fields[2]);
                  handler.lastValues = handler.parse(fields[3]);
                  System.arraycopy(handler.parse(fields[3]), 0, handler.lastValues, 0, handler.parse(fields[3]).length);
                  for (int i = 0; i < handler.lastValues.length; i++) {
                     System.out.println("msg_rangArry======" + handler.lastValues[i]);
                  }
               }
               break;
            case 5:
               textRenderer.playRemoteMove(Integer.parseInt(fields[1]));
               break;
            case 6:
               setScreen(2);
               break;
            default:
               break;
         }
         // The flag is set on the screen reached through the handler's renderer, for every type
         // including 2 received on the host.
         handler.renderer.screen.btReady = true;
         handler.myTurn = !handler.myTurn;
      }
      this.checkBack();
   }

   /**
    * The right softkey returns to the main menu, whose entry also stops any Bluetooth session.
    */
   private void checkBack() {
      if (GameCanvas.keyCode == -7) {
         setScreen(2);
      }
   }

   private static void drawWrappedText(Graphics graphics, String text, int x, int y, int anchor, int color, byte[] lines) {
      graphics.setFont(GameCanvas.font);
      graphics.setColor(color);
      int start = 0;
      // lines[0] is the line count, lines[n] the length of line n-1
      for (int line = 0; line < lines[0]; line++) {
         if (line == 0) {
            start = 0;
         } else {
            start += lines[line];
         }
         int end;
         if (line + 1 >= lines[0]) {
            end = text.length();
         } else {
            end = start + lines[line + 1];
         }
         if (end >= text.length()) {
            end = text.length();
         }
         if (start < end) {
            graphics.drawString(text.substring(start, end), 120, y + 18 * line, 17);
         }
      }
   }

   /**
    * Screen 120 wraps the activation result when it is entered.
    */
   public static void showActivation() {
      setScreen(120);
   }

   /**
    * Any exception from platformRequest is ignored. platformOpened is set and the MIDlet is told
    * it is destroyed whether or not the request worked.
    */
   private void openMoreGames() {
      this.platformOpened = false;
      try {
         STA.instance.platformRequest("http://wap.games.example/?from=game");
      } catch (Exception e) {
         // the platform may refuse the request; the game quits either way
      }
      this.platformOpened = true;
      STA.instance.notifyDestroyed();
   }
}
