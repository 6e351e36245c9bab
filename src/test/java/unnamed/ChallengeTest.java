package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The challenge ladder (screen 10, J4): a level is played and won through the game's keys, the
 * next level unlocks and stays unlocked after a restart, where starting it meets the trial gate.
 */
public class ChallengeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Phone phone;

    @After
    public void stopPhone() {
        if (this.phone != null) {
            this.phone.stop();
        }
    }

    @Test
    public void wonLevelUnlocksTheNextOneForGood() throws Exception {
        File rms = this.folder.newFolder("rms");
        this.phone = Phone.start(rms);
        openLadder(this.phone);
        Object renderer = this.phone.get("GameScreen", "textRenderer");

        // Level 2 is locked: confirming it leaves the ladder as it is, with a toast.
        this.phone.press(Phone.DOWN);
        this.phone.press(Phone.FIRE);
        assertEquals(10, this.phone.screen());
        assertEquals("\u8be5\u5173\u5c1a\u672a\u5f00\u542f\uff01", Phone.get(Phone.get(renderer, "screen"), "toastText"));

        // Level 1 is free: it starts as a challenge game on screen 6.
        this.phone.press(Phone.UP);
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(6, 1000);
        assertEquals(1, Phone.get(renderer, "mode"));
        assertEquals(0, Phone.get(renderer, "level"));
        waitForPlayersTurn(this.phone);

        // Red mates in one: rook (8,1) to (8,0), the pawn on (4,2) guarding (4,1).
        for (String field : new String[] {"board", "aiBoard"}) {
            Object board = Phone.get(renderer, field);
            invoke(board, "clearBoard");
            invoke(board, "addPiece", this.phone.call("GameBoard", "squareAt", 4, 0), 16);
            invoke(board, "addPiece", this.phone.call("GameBoard", "squareAt", 3, 9), 8);
            invoke(board, "addPiece", this.phone.call("GameBoard", "squareAt", 8, 1), 12);
            invoke(board, "addPiece", this.phone.call("GameBoard", "squareAt", 4, 2), 14);
            setField(board, "side", 0);
            invoke(board, "resetHistory");
        }
        // The cursor starts on (4,7).
        for (int i = 0; i < 4; i++) {
            this.phone.press(Phone.RIGHT);
        }
        for (int i = 0; i < 6; i++) {
            this.phone.press(Phone.UP);
        }
        this.phone.press(Phone.FIRE);
        this.phone.press(Phone.UP);
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(14, 3000);
        assertEquals("won", 0, Phone.get(renderer, "result"));
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(10, 1000);
        assertEquals("levels unlocked (record 35361 slot 0)", 2, this.phone.call("GameCanvas", "readRecord", 35361, 0));
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.waitFor(2, 1000);

        // After a restart the ladder opens on level 2, which is unlocked, and starting it while
        // not activated opens the activation offer instead of a game.
        this.phone = Phone.start(rms);
        openLadder(this.phone);
        renderer = this.phone.get("GameScreen", "textRenderer");
        assertEquals(1, Phone.get(renderer, "levelCursor"));
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(122, 1000);
        assertEquals("the level kept for after activation", 1, Phone.get(renderer, "level"));
    }

    /* ---------- helpers ---------- */

    /** From the start of the game through the title and the main menu to the ladder (screen 10). */
    private static void openLadder(Phone phone) {
        phone.toMenu();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor(10, 1000);
    }

    /** Waits through the start animation until it is the player's turn (TextRenderer.state 1). */
    private static void waitForPlayersTurn(final Phone phone) {
        phone.waitUntil("the player's turn", () -> Integer.valueOf(1).equals(phone.get("TextRenderer", "state")), 3000);
    }

    /** Calls an instance method of a game object, chosen by name and argument count. */
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Exception) {
                        throw (Exception) e.getCause();
                    }
                    throw (Error) e.getCause();
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + " in " + target.getClass());
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
