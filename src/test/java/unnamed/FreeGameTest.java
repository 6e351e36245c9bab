/*
 * Plays free games against the AI with key presses on a started game, and checks the results by
 * reading the renderer's fields, its board and the stored records. Each test starts its own game
 * through menu, which sets the phone field the helpers read; stopPhone ends it afterwards. pick
 * steers the cursor one key at a time, rereading cursorX and cursorY after each press. mateInOne
 * rewrites both board and aiBoard so the AI searches the same position the player sees. Only the
 * first test passes a records folder and restarts on it; the others pass null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A free game against the AI through screens 9, 6, 14 and 15 (J3, J13), with keys in and the
 * board, the result and the records out, and the options that set the game up.
 */
public class FreeGameTest {

    /**
     * Piece codes are a colour base plus a type: red 8 plus 4 gives 12 and plus 5 gives 13. These
     * match RED + ROOK and RED + CANNON in GameSearchTest; black pieces carry the 16 bit.
     */
    private static final int RED_ROOK = 12;
    private static final int RED_CANNON = 13;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Phone phone;

    @After
    public void stopPhone() {
        if (this.phone != null) {
            this.phone.stop();
        }
    }

    private void menu(File rms) {
        this.phone = Phone.start(rms);
        this.phone.toMenu();
    }

    private Object renderer() {
        return this.phone.get("GameScreen", "textRenderer");
    }

    private int rendererInt(String field) {
        return ((Integer) Phone.get(this.renderer(), field)).intValue();
    }

    private Object board() {
        return Phone.get(this.renderer(), "board");
    }

    /**
     * squareAt maps file 0-8 and rank 0-9 to the board's own square index, which pieceAt and
     * addPiece take.
     */
    private int square(int file, int rank) {
        return ((Integer) this.phone.call("GameBoard", "squareAt", file, rank)).intValue();
    }

    private int pieceAt(int file, int rank) {
        return ((Integer) Phone.invoke(this.board(), "pieceAt", this.square(file, rank))).intValue();
    }

    private int sideToMove() {
        return ((Integer) Phone.get(this.board(), "side")).intValue();
    }

    /**
     * Scans all 90 squares with one reflective pieceAt call each.
     */
    private int count(int piece) {
        int n = 0;
        for (int file = 0; file < 9; file++) {
            for (int rank = 0; rank < 10; rank++) {
                n += this.pieceAt(file, rank) == piece ? 1 : 0;
            }
        }
        return n;
    }

    private int record(int id, int slot) {
        return ((Integer) this.phone.call("GameCanvas", "readRecord", id, slot)).intValue();
    }

    /**
     * State 1 is the one the tests wait for before picking squares with the keys.
     */
    private void waitForState(int state, long ms) {
        this.phone.waitUntil("TextRenderer.state " + state, () -> Integer.valueOf(state).equals(this.phone.get("TextRenderer", "state")), ms);
    }

    /** Moves the cursor to the view position x, y with arrow keys and presses fire. */
    private void pick(int x, int y) {
        // Moves horizontally first, then vertically, rereading the cursor after every key so each
        // step is judged from where the cursor actually is.
        while (this.rendererInt("cursorX") != x) {
            this.phone.press(this.rendererInt("cursorX") < x ? Phone.RIGHT : Phone.LEFT);
        }
        while (this.rendererInt("cursorY") != y) {
            this.phone.press(this.rendererInt("cursorY") < y ? Phone.DOWN : Phone.UP);
        }
        this.phone.press(Phone.FIRE);
    }

    /** Puts both boards of the game on a position where red mates with the rook from (8,1) to (8,0). */
    private void mateInOne() {
        for (String name : new String[] {"board", "aiBoard"}) {
            Object board = Phone.get(this.renderer(), name);
            Phone.invoke(board, "clearBoard");
            // Code 16 (black king) goes on (4,0), 8 (red king) on (3,9), the red rook on (8,1) and
            // piece 14 on (4,2). The side to move is not touched.
            int[][] pieces = {{4, 0, 16}, {3, 9, 8}, {8, 1, RED_ROOK}, {4, 2, 14}};
            for (int[] p : pieces) {
                Phone.invoke(board, "addPiece", this.square(p[0], p[1]), p[2]);
            }
            Phone.invoke(board, "resetHistory");
        }
    }

    private void startFromOptions() {
        // FIRE on the options screen 9 starts the game on screen 6.
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(6, 1000);
    }

    @Test
    public void freeGameIsPlayedWonAndRanked() {
        // The path is only named here, not created. The same path is reused after the restart so
        // the records can be read back.
        File rms = new File(this.folder.getRoot(), "rms");
        this.menu(rms);
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(9, 1000);
        this.startFromOptions();
        this.waitForState(1, 2000);

        // (0,9) to (1,8) is refused: a toast shows (toastState above 0) and the rook stays on
        // (0,9).
        this.pick(0, 9);
        this.pick(1, 8);
        assertTrue("an illegal move is refused with a toast",
                ((Integer) Phone.get(Phone.get(this.renderer(), "screen"), "toastState")).intValue() > 0);
        assertEquals(RED_ROOK, this.pieceAt(0, 9));

        // (1,7) to (4,7) moves the red cannon. The AI's reply counts as done once side is 0 again
        // and the state is back to 1.
        this.pick(1, 7);
        this.pick(4, 7);
        assertEquals(RED_CANNON, this.pieceAt(4, 7));
        this.phone.waitUntil("the AI answers", () -> this.sideToMove() == 0 && Integer.valueOf(1).equals(this.phone.get("TextRenderer", "state")), 8000);
        int answer = this.rendererInt("lastMove");
        // squareOf gives the destination square of lastMove; the piece there must have the black
        // bit 16.
        int to = ((Integer) this.phone.call("GameBoard", "squareOf", answer)).intValue();
        assertTrue("a black piece moved", (((Integer) Phone.invoke(this.board(), "pieceAt", to)).intValue() & 16) != 0);

        // The rewrite comes after the AI's reply, while side is 0, so red is to move and mates
        // with (8,1) to (8,0).
        this.mateInOne();
        this.pick(8, 1);
        this.pick(8, 0);
        this.phone.waitFor(14, 3000);
        assertEquals(0, this.rendererInt("result"));
        // After the win, record 16404 slot 0 reads 1420 and record 35329 slot 0 reads 1.
        assertEquals(1420, this.record(16404, 0));
        assertEquals(1, this.record(35329, 0));
        // FIRE on result screen 14 leads to 15, and FIRE there returns to the menu, screen 2.
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(15, 1000);
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(2, 1000);

        // Stops the game and starts a new one on the same folder. 16404 still reads 1420 and the
        // renderer's recordValues[0] is 1.
        this.phone.stop();
        this.menu(rms);
        assertEquals(1420, this.record(16404, 0));
        assertEquals(1, ((int[]) this.phone.get("TextRenderer", "recordValues"))[0]);
    }

    @Test
    public void optionsSetUpSideHandicapAndDifficulty() {
        this.menu(null);
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(9, 1000);
        // Black, and the AI (red) gives up nine pieces; the AI opens.
        this.phone.press(Phone.RIGHT);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.RIGHT);
        // difficulty is checked before LEFT_SOFT opens screen 18. FIRE there returns to screen 9,
        // where two DOWNs and a RIGHT change one more option before the start.
        assertEquals(1, this.rendererInt("difficulty"));
        this.phone.press(Phone.LEFT_SOFT);
        this.phone.waitFor(18, 1000);
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(9, 1000);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.RIGHT);
        this.startFromOptions();
        assertEquals(1, this.rendererInt("playerSide"));
        // Red codes 8 to 14 counted across the board: 7 remain, which is 16 minus the nine given
        // up.
        int red = 0;
        for (int piece = 8; piece <= 14; piece++) {
            red += this.count(piece);
        }
        assertEquals(7, red);
        // The AI plays red and opens, so side turns to 1.
        this.phone.waitUntil("the AI opens", () -> this.sideToMove() == 1, 8000);

        // Leaving asks first.
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.press(Phone.LEFT);
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(2, 1000);

        // Random side; handicap of one chariot and one horse.
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(9, 1000);
        this.phone.press(Phone.RIGHT);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.RIGHT);
        this.phone.press(Phone.RIGHT);
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.RIGHT);
        this.startFromOptions();
        int side = this.rendererInt("playerSide");
        assertTrue(side == 0 || side == 1);
        // The AI's base is 16 when the player is red and 8 otherwise. Types 4 and 3 drop to one
        // piece each while type 5 keeps two, so exactly one of each of 4 and 3 was removed.
        int ai = side == 0 ? 16 : 8;
        assertEquals(1, this.count(ai + 4));
        assertEquals(1, this.count(ai + 3));
        assertEquals(2, this.count(ai + 5));
    }

    @Test
    public void hiddenGameKeepsTheAiWaitingAndSettingsApplyOnReturn() {
        this.menu(null);
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(9, 1000);
        this.startFromOptions();
        this.waitForState(1, 2000);
        this.pick(1, 7);
        this.pick(4, 7);
        Object midlet = this.phone.get("st.STA", "instance");
        // pauseApp hides the game. For two seconds a busy loop checks that side stays 1; startApp
        // then lets the AI answer.
        Phone.invoke(midlet, "pauseApp");
        long until = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < until) {
            assertEquals("the AI does not move while hidden", 1, this.sideToMove());
        }
        Phone.invoke(midlet, "startApp");
        this.phone.waitUntil("the AI answers", () -> this.sideToMove() == 0, 8000);

        // LEFT_SOFT opens screen 8, RIGHT changes a setting and RIGHT_SOFT returns to 6. moveHints
        // is then false and play resumes at state 1.
        this.phone.press(Phone.LEFT_SOFT);
        this.phone.waitFor(8, 1000);
        this.phone.press(Phone.RIGHT);
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.waitFor(6, 1000);
        assertEquals(Boolean.FALSE, Phone.get(this.renderer(), "moveHints"));
        this.waitForState(1, 1000);
    }
}
