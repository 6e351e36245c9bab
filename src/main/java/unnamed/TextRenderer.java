package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The game itself: the board and its pieces, the player's input, the AI's moves (searched on a
 * thread), the end of a game with its result and score, the challenge ladder, the endgame puzzles
 * with their dialogues and the ranking. GameScreen drives it on screens 6, 10, 12 to 15.
 * <p>
 * state: 0 no game, 1 the player's turn, 2 the AI's turn, 3 a move sliding, 4 the peer's turn;
 * 101 to 106 the animation at the start of a game, 31 the check banner, 32 the end banner.
 * </p>
 */
public final class TextRenderer implements Runnable {

   /** The puzzle list of screen 13; items are puzzle numbers from 1. */
   public static final class Menu {

      public int selected = 1;

      public final void open(int item) {
         this.selected = item;
      }
   }

   public GameScreen screen;
   public static int state;
   /** 65535 when a puzzle's dialogue has ended and its game is to start. */
   public static int pendingCode;
   /** Wins, losses and draws (record 35329 slots 0 to 2). */
   public static int[] recordValues;
   public boolean bluetoothMode;
   public boolean redSide = true;
   public CommandParser messageHandler;
   public int difficulty;
   public boolean moveHints = true;
   public boolean effects = true;
   public int boardStyle;
   public Menu menu = new Menu();
   /** The last move played on the board, sent to the peer with code 5. */
   public int lastMove;

   private static final String[] RED_NAMES = {"\u5e05", "\u4ed5", "\u76f8", "\u9a6c", "\u8f66", "\u70ae", "\u5175"};
   private static final String[] BLACK_NAMES = {"\u5c06", "\u58eb", "\u8c61", "\u9a6c", "\u8f66", "\u70ae", "\u5352"};
   private static final String[] RANK_NAMES = {"\u68cb\u7ae5", "\u68cb\u58eb", "\u68cb\u4fa0", "\u68cb\u5c06",
           "\u68cb\u5e05", "\u68cb\u5723"};
   /** Board backgrounds of the styles 0 to 2; the lines take GameScreen.themes[style].to. */
   private static final int[] BOARD_COLORS = {13160672, 15255696, 13164736};
   private static final int CELL = 24;
   private static final int LEFT = 24;
   private static final int TOP = 44;
   /** Record of the game's progress: slot 0 levels unlocked, 1 puzzles solved, 2 prologue seen. */
   private static final int PROGRESS = 35361;
   static final int SCORE = 16404;
   static final int RESULTS = 35329;

   private GameBoard board = new GameBoard();
   private GameBoard aiBoard;
   private GameSearch search;
   private Thread aiThread;
   private int aiMove;
   private boolean aiDone;
   private int aiDepth;
   private int remoteMove;
   private int playerSide;
   /** 0 free game, 1 challenge, 2 endgame puzzle, 3 Bluetooth battle. */
   private int mode;
   private int cursorX = 4;
   private int cursorY = 7;
   private int selected = -1;
   private int slideStep;
   private int tick;
   private int score;
   /** 0 won, 1 lost, 2 drawn. */
   private int result;
   private int scoreChange;
   private int level;
   private int levelCursor;
   private int progress;
   private int solved;
   private int puzzle = 1;
   private Dialogue dialogue;
   private boolean dialogueActive;
   private boolean panelVisible;

   public TextRenderer(GameScreen screen) {
      this.screen = screen;
      this.messageHandler = new CommandParser(this);
   }

   /** Reads the score, progress and dialogue once, when loading. */
   public final void prepare() {
      if (this.dialogue != null) {
         return;
      }
      this.board.startPosition();
      if (GameCanvas.readRecord(SCORE, 1) == 0) {
         this.resetScore();
         this.saveScore();
      }
      this.score = GameCanvas.readRecord(SCORE, 0);
      this.progress = Math.max(1, GameCanvas.readRecord(PROGRESS, 0));
      this.solved = GameCanvas.readRecord(PROGRESS, 1);
      try {
         this.dialogue = new Dialogue(new SpriteGroup("dt", 0, 0).openEntry(1), this.screen);
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /** Leaves any game on entering the main menu, and saves the settings. */
   public final void reset() {
      state = 0;
      this.aiThread = null;
      this.selected = -1;
      this.dialogueActive = false;
      GameCanvas.saveRecords();
   }

   public final void resetBoard() {
      this.board.startPosition();
      this.lastMove = 0;
      this.selected = -1;
   }

   /** A free game (or a Bluetooth battle) with the options of screen 9 or 16. */
   public final void newGame(boolean clear, boolean animate) {
      this.mode = this.bluetoothMode ? 3 : 0;
      this.playerSide = this.screen.playerSide == 2 ? GameCanvas.random(0, 1) : this.screen.playerSide;
      int[] counts = this.screen.handicapCounts;
      int handicapSide = 1 - this.playerSide;
      if (this.bluetoothMode) {
         if (!this.messageHandler.isServer) {
            counts = this.messageHandler.lastValues;
         } else {
            handicapSide = this.playerSide;
         }
         this.messageHandler.reset();
      }
      this.aiDepth = this.difficulty + 1;
      this.setUp(-1, handicapSide, this.screen.handicapMode, counts);
   }

   /**
    * Mode 1 plays the kept challenge level, behind the trial gate: a level after the first needs
    * record 35409 or 35393 to hold 1, else screen 122 opens. Mode 2 plays the kept puzzle.
    */
   public final void startMode(int mode) {
      this.mode = mode;
      if (mode == 1) {
         if (this.level > 0 && !isActivated()) {
            GameScreen.setScreen(122);
            return;
         }
         this.playerSide = 0;
         this.aiDepth = GameData.levelDepths[this.level];
         this.setUp(-1, 0, 1, null);
      } else {
         this.playerSide = GameData.puzzleSides[this.puzzle - 1];
         this.aiDepth = 3;
         this.setUp(this.puzzle - 1, 0, 1, null);
      }
   }

   private static boolean isActivated() {
      return GameCanvas.readRecord(35409, 0) == 1 || GameCanvas.readRecord(35393, 0) == 1;
   }

   /**
    * Sets up the opening, or puzzle number puzzleIndex, on new boards; handicap mode 0 takes
    * counts chariots, horses and cannons from side, mode 2 takes nine pieces.
    */
   private void setUp(int puzzleIndex, int side, int handicap, int[] counts) {
      this.board = new GameBoard();
      this.aiBoard = new GameBoard();
      this.aiThread = null;
      GameBoard[] boards = {this.board, this.aiBoard};
      for (int b = 0; b < 2; b++) {
         GameBoard target = boards[b];
         if (puzzleIndex >= 0) {
            target.clearBoard();
            byte[] pieces = GameData.puzzlePieces[puzzleIndex];
            for (int i = 0; i < pieces.length; i += 3) {
               target.addPiece(GameBoard.squareAt(pieces[i], pieces[i + 1]), pieces[i + 2]);
            }
            target.side = this.playerSide;
            target.resetHistory();
            continue;
         }
         target.startPosition();
         int[] taken = handicap == 2 ? new int[]{4, 4, 3, 3, 5, 5, 2, 2, 6} : new int[0];
         if (handicap == 0) {
            int[] types = {4, 3, 5};
            taken = new int[counts[0] + counts[1] + counts[2]];
            for (int t = 0, n = 0; t < 3; t++) {
               for (int k = 0; k < counts[t]; k++) {
                  taken[n++] = types[t];
               }
            }
         }
         for (int i = 0; i < taken.length; i++) {
            removeFirst(target, (side == 0 ? 8 : 16) + taken[i]);
         }
         target.resetHistory();
      }
      this.lastMove = 0;
      this.selected = -1;
      this.cursorX = 4;
      this.cursorY = 7;
      this.tick = 0;
      state = 101;
   }

   private static void removeFirst(GameBoard target, int piece) {
      for (int sq = 0; sq < 256; sq++) {
         if (target.pieceAt(sq) == piece) {
            target.removePiece(sq);
            return;
         }
      }
   }

   /** The state of the turn that follows. */
   private int turnState() {
      if (this.board.side == this.playerSide) {
         return 1;
      }
      return this.mode == 3 ? 4 : 2;
   }

   /**
    * Advances the board animations, and on screen 6 reads the player's keys: the cursor, picking a
    * piece and its destination, -6 settings, -7 leaving after a confirmation.
    */
   public final void update() {
      if (state >= 101 && state <= 106) {
         if (++this.tick % 2 == 0) {
            state++;
         }
         if (state > 106) {
            state = this.turnState();
         }
         return;
      }
      if (state == 31 || state == 32) {
         if (++this.tick > 12) {
            this.tick = 0;
            if (state == 31) {
               state = this.turnState();
            } else {
               state = 0;
               GameScreen.setScreen(14);
            }
         }
         return;
      }
      if (GameScreen.screenState != 6 || state == 0) {
         return;
      }
      if (this.bluetoothMode) {
         if (GameScreen.btSession == null || GameScreen.btSession.status == 2) {
            GameScreen.setScreen(99);
            return;
         }
         // The peer's move is played here, on the frame thread, when it is legal on this board.
         int move = this.remoteMove;
         if (state == 4 && move != 0) {
            this.remoteMove = 0;
            if (this.board.legalMove(move)) {
               this.play(move);
            }
            return;
         }
         this.messageHandler.myTurn = this.board.side == this.playerSide;
      }
      int key = GameCanvas.keyCode;
      if (this.screen.dialogOpen) {
         if (key == -6 || key == -5 || key == 53 || key == 36864 || key == 36865) {
            boolean yes = key == 36864 || key != 36865 && this.screen.dialogMode == 0;
            this.screen.closeDialog();
            if (yes) {
               if (this.bluetoothMode) {
                  this.messageHandler.send(6);
               }
               GameScreen.setScreen(this.mode == 1 ? 10 : this.mode == 2 ? 13 : 2);
            }
         } else if (key == -7) {
            this.screen.closeDialog();
         }
         return;
      }
      switch (key) {
         case -6:
            GameScreen.setScreen(8);
            return;
         case -7:
            this.screen.showConfirm("\u786e\u5b9a\u79bb\u5f00\u68cb\u5c40\uff1f", false);
            return;
         case -1:
         case 50:
            this.cursorY = GameCanvas.previous(this.cursorY, 10, true);
            return;
         case -2:
         case 56:
            this.cursorY = GameCanvas.next(this.cursorY, 10, true);
            return;
         case -3:
         case 52:
            this.cursorX = GameCanvas.previous(this.cursorX, 9, true);
            return;
         case -4:
         case 54:
            this.cursorX = GameCanvas.next(this.cursorX, 9, true);
            return;
         case -5:
         case 53:
            if (state == 1 && (!this.bluetoothMode || this.messageHandler.myTurn)) {
               this.pick(this.squareAt(this.cursorX, this.cursorY));
            }
            return;
         default:
            return;
      }
   }

   /** Picks one's own piece, or moves the picked piece to sq when that is legal. */
   private void pick(int sq) {
      int piece = this.board.pieceAt(sq);
      if (piece != 0 && sideOf(piece) == this.playerSide) {
         this.selected = sq;
         return;
      }
      if (this.selected < 0) {
         return;
      }
      int move = GameBoard.makeMove(this.selected, sq);
      if (!this.board.legalMove(move)) {
         this.screen.showToast("\u4e0d\u80fd\u8fd9\u6837\u8d70\uff01");
         return;
      }
      this.play(move);
      if (this.bluetoothMode) {
         this.messageHandler.send(5);
      }
   }

   /** Keeps the peer's move, received with code 5 on the Bluetooth thread, for the next frame. */
   public final void playRemoteMove(int move) {
      this.remoteMove = move;
   }

   private void play(int move) {
      this.board.playMove(move);
      this.aiBoard.playMove(move);
      this.lastMove = move;
      this.selected = -1;
      this.slideStep = 0;
      if (this.effects) {
         state = 3;
         return;
      }
      this.afterMove();
   }

   /** Ends the game on mate or repetition, shows the check banner, or passes the turn. */
   private void afterMove() {
      this.tick = 0;
      if (!this.board.hasLegalMove()) {
         this.finish(1 - this.board.side == this.playerSide ? 0 : 1);
      } else if (this.board.terminalCode() > 0) {
         this.finish(2);
      } else if (this.board.isAttacker()) {
         state = 31;
      } else {
         state = this.turnState();
      }
   }

   /**
    * Records the result (0 won, 1 lost, 2 drawn): a free or Bluetooth game changes the score and
    * the counts, a won level unlocks the next, a won puzzle is marked solved; all saved at once.
    */
   private void finish(int outcome) {
      this.result = outcome;
      this.scoreChange = 0;
      if (this.mode == 0 || this.mode == 3) {
         this.scoreChange = outcome == 0 ? 20 : outcome == 1 ? -20 : 0;
         this.score = Math.max(0, this.score + this.scoreChange);
         recordValues[outcome]++;
         GameCanvas.writeRecord(RESULTS, outcome, recordValues[outcome]);
         this.saveScore();
      } else if (outcome == 0) {
         if (this.mode == 1 && this.level + 1 >= this.progress) {
            this.progress = this.level + 2;
            GameCanvas.writeRecord(PROGRESS, 0, this.progress);
         }
         if (this.mode == 2) {
            this.solved |= 1 << this.puzzle;
            GameCanvas.writeRecord(PROGRESS, 1, this.solved);
         }
         GameCanvas.saveRecords();
      }
      state = 32;
   }

   /** On the AI's turn, starts its search on a thread, and plays the move once it is found. */
   public final void updateAi() {
      if (state != 2 || GameScreen.screenState != 6) {
         return;
      }
      if (this.aiThread == null) {
         this.aiDone = false;
         this.search = new GameSearch(this.aiBoard, 0);
         this.aiThread = new Thread(this);
         this.aiThread.start();
      } else if (this.aiDone) {
         this.aiThread = null;
         int move = this.aiMove;
         if (!this.board.legalMove(move)) {
            int[] moves = new int[128];
            int count = this.board.generateMoves(moves);
            for (int i = 0; i < count; i++) {
               if (this.board.legalMove(moves[i])) {
                  move = moves[i];
                  break;
               }
            }
         }
         this.play(move);
      }
   }

   /** Deepens the search one ply at a time up to aiDepth (and at most 3 s), keeping the root move. */
   public final void run() {
      GameSearch own = this.search;
      GameBoard root = own.board;
      long start = System.currentTimeMillis();
      int best = 0;
      for (int depth = 1; depth <= this.aiDepth && System.currentTimeMillis() - start < 3000; depth++) {
         own.search(-10000, 10000, depth);
         SearchEntry entry = own.entries[root.hashKey & own.mask];
         if (entry.generation == root.generation && entry.move != 0) {
            best = entry.move;
         }
      }
      if (own == this.search) {
         this.aiMove = best;
         this.aiDone = true;
      }
   }

   /** Moves the sliding piece one step; the slide takes four frames. */
   public final void updateEffects() {
      if (state == 3 && ++this.slideStep >= 4) {
         this.afterMove();
      }
   }

   /** Keeps the game safe when the canvas is hidden: the records are saved. */
   public final void handleEvent() {
      GameCanvas.saveRecords();
   }

   /* ---------- The board ---------- */

   private static int sideOf(int piece) {
      return (piece & 8) != 0 ? 0 : 1;
   }

   /** The square under the view position x, y; the player's side is always at the bottom. */
   private int squareAt(int x, int y) {
      return this.playerSide == 0 ? GameBoard.squareAt(x, y) : GameBoard.squareAt(8 - x, 9 - y);
   }

   private int viewX(int sq) {
      int file = GameBoard.fileOf(sq);
      return LEFT + CELL * (this.playerSide == 0 ? file : 8 - file);
   }

   private int viewY(int sq) {
      int rank = GameBoard.rankOf(sq);
      return TOP + CELL * (this.playerSide == 0 ? rank : 9 - rank);
   }

   /** Draws the board, the pieces, the cursor, hints and the banners of the current state. */
   public final void paint(Graphics g) {
      int style = this.boardStyle % 3;
      int line = GameScreen.themes[style].to[0];
      g.setClip(0, 0, 240, 320);
      g.setColor(BOARD_COLORS[style]);
      g.fillRect(0, 0, 240, 320);
      g.setColor(line);
      for (int i = 0; i < 10; i++) {
         g.drawLine(LEFT, TOP + i * CELL, LEFT + 8 * CELL, TOP + i * CELL);
      }
      for (int i = 0; i < 9; i++) {
         int x = LEFT + i * CELL;
         if (i == 0 || i == 8) {
            g.drawLine(x, TOP, x, TOP + 9 * CELL);
         } else {
            g.drawLine(x, TOP, x, TOP + 4 * CELL);
            g.drawLine(x, TOP + 5 * CELL, x, TOP + 9 * CELL);
         }
      }
      for (int top = TOP; top <= TOP + 7 * CELL; top += 7 * CELL) {
         g.drawLine(LEFT + 3 * CELL, top, LEFT + 5 * CELL, top + 2 * CELL);
         g.drawLine(LEFT + 5 * CELL, top, LEFT + 3 * CELL, top + 2 * CELL);
      }
      int moving = state == 3 ? GameBoard.squareOf(this.lastMove) : -1;
      for (int sq = 0; sq < 256; sq++) {
         int piece = this.board.pieceAt(sq);
         if (piece != 0 && sq != moving) {
            this.drawPieceCode(g, this.viewX(sq), this.viewY(sq), piece);
         }
      }
      if (this.lastMove != 0) {
         g.setColor(255);
         int from = GameBoard.sourceOf(this.lastMove);
         g.drawRect(this.viewX(from) - 3, this.viewY(from) - 3, 6, 6);
      }
      if (moving >= 0) {
         int from = GameBoard.sourceOf(this.lastMove);
         int x = this.viewX(from) + (this.viewX(moving) - this.viewX(from)) * this.slideStep / 4;
         int y = this.viewY(from) + (this.viewY(moving) - this.viewY(from)) * this.slideStep / 4;
         this.drawPieceCode(g, x, y, this.board.pieceAt(moving));
      }
      if (this.selected >= 0) {
         g.setColor(65280);
         g.drawArc(this.viewX(this.selected) - 12, this.viewY(this.selected) - 12, 24, 24, 0, 360);
         if (this.moveHints) {
            // The moves are generated once a frame; those of the picked piece that tryMove takes are shown.
            int[] moves = new int[128];
            int count = this.board.generateMoves(moves);
            for (int i = 0; i < count; i++) {
               if (GameBoard.sourceOf(moves[i]) == this.selected && this.board.tryMove(moves[i])) {
                  this.board.undoMove();
                  int sq = GameBoard.squareOf(moves[i]);
                  g.fillRect(this.viewX(sq) - 3, this.viewY(sq) - 3, 6, 6);
               }
            }
         }
      }
      g.setColor(16711680);
      int cx = LEFT + this.cursorX * CELL;
      int cy = TOP + this.cursorY * CELL;
      g.drawRect(cx - 12, cy - 12, 24, 24);
      String status = state == 2 ? "\u7535\u8111\u601d\u8003\u4e2d\u2026"
              : state == 4 ? "\u7b49\u5f85\u5bf9\u624b\u2026"
              : this.board.side == 0 ? "\u7ea2\u65b9\u8d70\u68cb" : "\u9ed1\u65b9\u8d70\u68cb";
      drawShadowText(g, status, 120, 8, 17, 16777215, 0);
      drawShadowText(g, "\u8bbe\u7f6e", 3, 300, 20, 16777215, 0);
      drawShadowText(g, "\u9000\u51fa", 237, 300, 24, 16777215, 0);
      if (state >= 101 && state <= 106) {
         this.drawBanner(g, "\u5bf9\u5c40\u5f00\u59cb", (state - 100) * 20);
      } else if (state == 31) {
         this.drawBanner(g, "\u5c06\u519b\uff01", 120);
      } else if (state == 32) {
         this.drawBanner(g, this.resultText(), 120);
      }
   }

   private void drawBanner(Graphics g, String text, int width) {
      g.setColor(8388608);
      g.fillRect(120 - width, 145, width * 2, 30);
      drawOutlineText(g, text, 120, 150, 17, 16776960, 0);
   }

   private void drawPieceCode(Graphics g, int x, int y, int piece) {
      g.setColor(15787168);
      g.fillArc(x - 11, y - 11, 22, 22, 0, 360);
      int color = sideOf(piece) == 0 ? 12582912 : 0;
      g.setColor(color);
      g.drawArc(x - 11, y - 11, 22, 22, 0, 360);
      String name = sideOf(piece) == 0 ? RED_NAMES[piece & 7] : BLACK_NAMES[piece & 7];
      g.setFont(GameCanvas.font);
      g.drawString(name, x, y - GameCanvas.fontHeight / 2, 17);
   }

   /** Draws piece 1 to 13 (red king to pawn, then black advisor to pawn) at x, y. */
   public final void drawPiece(int x, int y, int index, boolean large) {
      this.drawPieceCode(GameCanvas.graphics, x, y, index <= 7 ? 7 + index : 9 + index);
   }

   /* ---------- Result and ranking (screens 14 and 15) ---------- */

   private String resultText() {
      return this.result == 0 ? "\u80dc\u5229" : this.result == 1 ? "\u5931\u8d25" : "\u548c\u68cb";
   }

   /** Screen 14: the result and the score change; confirm goes on to the ranking, ladder or list. */
   public final void paintResult(Graphics g) {
      GameScreen.drawScreenBackground(g);
      drawOutlineText(g, this.resultText(), 120, 110, 17, 16776960, 0);
      if (this.mode == 0 || this.mode == 3) {
         drawShadowText(g, "\u79ef\u5206 " + (this.scoreChange >= 0 ? "+" : "") + this.scoreChange, 120, 150, 17,
                 16777215, 0);
      }
      drawShadowText(g, "\u786e\u5b9a", 3, 300, 20, 16777215, 0);
      switch (GameCanvas.keyCode) {
         case -6:
         case -5:
         case 53:
            GameScreen.setScreen(this.mode == 1 ? 10 : this.mode == 2 ? 13 : 15);
            break;
         default:
            break;
      }
   }

   public final void openRanking() {
      this.score = GameCanvas.readRecord(SCORE, 0);
   }

   private int rank() {
      return Math.max(0, Math.min(RANK_NAMES.length - 1, (this.score - 1000) / 200));
   }

   /** Screen 15: the score and its rank, wins, losses and draws; any confirm returns to the menu. */
   public final void paintRanking(Graphics g) {
      GameScreen.drawScreenBackground(g);
      drawOutlineText(g, "\u79ef\u5206\u699c\u5355", 120, 40, 17, 16776960, 0);
      String[] lines = {"\u79ef\u5206\uff1a" + this.score, "\u6bb5\u4f4d\uff1a" + RANK_NAMES[this.rank()],
              "\u80dc\uff1a" + recordValues[0], "\u8d1f\uff1a" + recordValues[1], "\u548c\uff1a" + recordValues[2]};
      for (int i = 0; i < lines.length; i++) {
         drawShadowText(g, lines[i], 120, 90 + i * 28, 17, 16777215, 0);
      }
      drawShadowText(g, "\u8fd4\u56de", 237, 300, 24, 16777215, 0);
      switch (GameCanvas.keyCode) {
         case -7:
         case -6:
         case -5:
         case 53:
            GameScreen.setScreen(2);
            break;
         default:
            break;
      }
   }

   /** Draws the rank badge with the rank's name at x, y. */
   public final void drawBadge(int x, int y) {
      GameCanvas.graphics.drawImage(GameScreen.smallSprites.getImage(10), x, y, 20);
      drawOutlineText(GameCanvas.graphics, RANK_NAMES[this.rank()], x + 20, y + 10, 17, 16777215, 0);
   }

   public final void resetScore() {
      this.score = 1400;
   }

   /** Writes the score into record 16404 and saves the records. */
   public final void saveScore() {
      GameCanvas.writeRecord(SCORE, 0, this.score);
      GameCanvas.writeRecord(SCORE, 1, 1);
      GameCanvas.saveRecords();
   }

   /* ---------- Challenge (screen 10) ---------- */

   public final void startChallenge() {
      this.levelCursor = Math.min(this.progress, GameData.levelNames.length) - 1;
   }

   /** Screen 10: the ladder of levels; confirm plays an unlocked level, -7 returns to the menu. */
   public final void paintChallengeBoard(Graphics g) {
      GameScreen.drawScreenBackground(g);
      drawOutlineText(g, "\u6311\u6218\u6a21\u5f0f", 120, 10, 17, 16776960, 0);
      int count = GameData.levelNames.length;
      for (int i = 0; i < count; i++) {
         int y = 40 + i * 24;
         if (i == this.levelCursor) {
            g.setColor(8388608);
            g.fillRect(20, y - 2, 200, 22);
         }
         String lock = i < this.progress ? "" : " \u672a\u5f00\u542f";
         drawShadowText(g, "\u7b2c" + (i + 1) + "\u5173 " + GameData.levelNames[i] + lock, 30, y, 20,
                 i < this.progress ? 16777215 : 11579568, 0);
      }
      drawShadowText(g, "\u5f00\u59cb", 3, 300, 20, 16777215, 0);
      drawShadowText(g, "\u8fd4\u56de", 237, 300, 24, 16777215, 0);
      switch (GameCanvas.keyCode) {
         case -1:
         case 50:
            this.levelCursor = GameCanvas.previous(this.levelCursor, count, true);
            break;
         case -2:
         case 56:
            this.levelCursor = GameCanvas.next(this.levelCursor, count, true);
            break;
         case -6:
         case -5:
         case 53:
            if (this.levelCursor >= this.progress) {
               this.screen.showToast("\u8be5\u5173\u5c1a\u672a\u5f00\u542f\uff01");
               break;
            }
            this.level = this.levelCursor;
            GameScreen.setScreen(6);
            this.startMode(1);
            break;
         case -7:
            GameScreen.setScreen(2);
            break;
         default:
            break;
      }
   }

   /** The selected level's information under the ladder. */
   public final void paintChallengeInfo(Graphics g) {
      String done = this.levelCursor + 1 < this.progress ? "\u5df2\u901a\u8fc7" : "\u672a\u901a\u8fc7";
      drawShadowText(g, "\u5bf9\u624b\u68cb\u529b\uff1a" + GameData.levelDepths[this.levelCursor] + "  " + done,
              120, 250, 17, 16777215, 0);
   }

   /* ---------- Endgame puzzles (screens 12 and 13) ---------- */

   /** Screen 12: the prologue the first time, else the puzzle list, unless a dialogue plays. */
   public final void startEndgame() {
      if (this.dialogueActive) {
         return;
      }
      if (GameCanvas.readRecord(PROGRESS, 2) == 0) {
         this.dialogue.select(0);
         this.dialogueActive = true;
      } else {
         GameScreen.setScreen(13);
      }
   }

   /** Screen 12: plays the dialogue with its heads; after a puzzle's dialogue, starts its game. */
   public final void paintEndgame(Graphics g) {
      if (pendingCode == 65535) {
         pendingCode = 0;
         this.dialogueActive = false;
         GameScreen.setScreen(6);
         this.startMode(2);
         return;
      }
      GameScreen.drawScreenBackground(g);
      if (!this.dialogueActive) {
         return;
      }
      this.dialogue.handleKey(GameCanvas.keyCode);
      this.dialogue.handleSoftkey(GameCanvas.keyCode);
      int[] heads = {this.dialogue.leftHead, this.dialogue.rightHead};
      for (int i = 0; i < 2; i++) {
         if (heads[i] >= 0) {
            g.setColor(heads[i] == 0 ? 12582912 : 128);
            g.fillRect(i == 0 ? 10 : 150, 140, 80, 100);
            drawOutlineText(g, heads[i] == 0 ? "\u7ea2\u65b9" : "\u9ed1\u65b9", i == 0 ? 50 : 190, 180, 17, 16777215, 0);
         }
      }
      this.dialogue.paint();
   }

   /** Ends the display of a finished dialogue. */
   public final void flush() {
      this.dialogueActive = false;
   }

   public final void showPanel(int panel, boolean visible) {
      this.panelVisible = visible;
   }

   /** Screen 13 opens with its panel: the prologue counts as seen from now on. */
   public final void openRecordView() {
      this.dialogueActive = false;
      this.panelVisible = true;
      if (GameCanvas.readRecord(PROGRESS, 2) == 0) {
         GameCanvas.writeRecord(PROGRESS, 2, 1);
         GameCanvas.saveRecords();
      }
   }

   /** Screen 13: the puzzles, solved ones marked; confirm plays the puzzle's dialogue. */
   public final void paintReview(Graphics g) {
      GameScreen.drawScreenBackground(g);
      drawOutlineText(g, "\u6b8b\u5c40\u6a21\u5f0f", 120, 10, 17, 16776960, 0);
      int count = GameData.puzzleNames.length;
      for (int i = 1; i <= count; i++) {
         int y = 40 + (i - 1) * 24;
         if (i == this.menu.selected) {
            g.setColor(8388608);
            g.fillRect(20, y - 2, 200, 22);
         }
         String mark = (this.solved & 1 << i) != 0 ? " \u2713" : "";
         drawShadowText(g, i + ". " + GameData.puzzleNames[i - 1] + mark, 30, y, 20, 16777215, 0);
      }
      if (this.panelVisible) {
         g.setColor(0);
         g.drawRect(20, 220, 200, 50);
         String side = GameData.puzzleSides[this.menu.selected - 1] == 0 ? "\u7ea2\u65b9\u5148\u8d70" : "\u9ed1\u65b9\u5148\u8d70";
         String done = (this.solved & 1 << this.menu.selected) != 0 ? "\u5df2\u89e3\u5f00" : "\u672a\u89e3\u5f00";
         drawShadowText(g, side + "  " + done, 120, 235, 17, 16777215, 0);
      }
      drawShadowText(g, "\u5f00\u59cb", 3, 300, 20, 16777215, 0);
      drawShadowText(g, "\u8fd4\u56de", 237, 300, 24, 16777215, 0);
      switch (GameCanvas.keyCode) {
         case -1:
         case 50:
            this.menu.selected = GameCanvas.previous(this.menu.selected - 1, count, true) + 1;
            break;
         case -2:
         case 56:
            this.menu.selected = GameCanvas.next(this.menu.selected - 1, count, true) + 1;
            break;
         case -6:
         case -5:
         case 53:
            this.puzzle = this.menu.selected;
            this.dialogue.start(this.puzzle, true);
            this.dialogueActive = true;
            GameScreen.setScreen(12);
            break;
         case -7:
            GameScreen.setScreen(2);
            break;
         default:
            break;
      }
   }

   public final void closeRecordView() {
      this.panelVisible = false;
   }

   /* ---------- Text ---------- */

   /** Draws text with a shadow one pixel down and right. */
   public static void drawShadowText(Graphics g, String text, int x, int y, int anchor, int color, int shadowColor) {
      g.setFont(GameCanvas.font);
      g.setColor(shadowColor);
      g.drawString(text, x + 1, y + 1, anchor);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   /** Draws text with a one-pixel outline. */
   public static void drawOutlineText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor) {
      g.setFont(GameCanvas.font);
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }
}
