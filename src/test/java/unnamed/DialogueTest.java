/*
 * Checks Dialogue's behaviour in two ways, sharing one game that is started once before all tests.
 * The ending tests write the progress record, press keys from the main menu (screen 2) and watch
 * the screen move among 12, 13 and 6. The segment, head and paging tests build a fresh Dialogue by
 * reflection in the game's own class loader, from an item list serialized here, then call select,
 * start, handleKey and paint on it directly. Each screen test first returns to screen 2, because
 * the shared game stays on whatever screen the previous test left.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of {@link Dialogue} that the endgame puzzles rest on. Its ends are driven through the
 * running game's screens (12, 13, 6); segments, heads and paging through Dialogues built in the
 * game's class loader from item lists of the test's own. One game serves all tests.
 */
public class DialogueTest {

    /**
     * The progress record's id. Slot 2 set to 0 makes the menu's third entry play the prologue on
     * 12; set to 1, the same keys go straight to the list on 13, as the two screen tests rely on.
     */
    private static final int PROGRESS = 35361;

    /**
     * One game serves the whole class, so record writes and screen changes carry over from one
     * test to the next.
     */
    private static Phone phone;

    @BeforeClass
    public static void startPhone() {
        phone = Phone.start(null);
        phone.toMenu();
    }

    @AfterClass
    public static void stopPhone() {
        if (phone != null) {
            phone.stop();
        }
    }

    /* ---------- Ends, through the screens ---------- */

    @Test
    public void skippingThePrologueOpensThePuzzleList() {
        toMenu();
        // Writing 0 makes the prologue play whatever an earlier test wrote: two DOWNs and FIRE on
        // the menu then open screen 12.
        phone.call("GameCanvas", "writeRecord", PROGRESS, 2, 0);
        press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor(12, 1000);
        Object renderer = phone.get("GameScreen", "textRenderer");
        assertEquals("the prologue plays", true, Phone.get(renderer, "dialogueActive"));
        // RIGHT_SOFT ends the prologue at once, so the list on 13 is reached without paging.
        press(Phone.RIGHT_SOFT);
        phone.waitFor(13, 1000);
        // The list is live: it takes keys.
        press(Phone.DOWN);
        // One DOWN moves the selection to 2, which shows the list opened on entry 1 and still
        // takes keys after the skip.
        assertEquals(13, phone.screen());
        assertEquals(2, Phone.get(Phone.get(renderer, "menu"), "selected"));
    }

    @Test
    public void pagingAPuzzleDialogueToItsEndStartsThePuzzle() {
        toMenu();
        // Slot 2 set to 1 counts the prologue as seen, so the same keys lead straight to screen
        // 13.
        phone.call("GameCanvas", "writeRecord", PROGRESS, 2, 1);
        press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor(13, 1000);
        Object renderer = phone.get("GameScreen", "textRenderer");
        // The list's open method is called with 1 by reflection; one DOWN and FIRE then open
        // screen 12 on the dialogue's entry 2.
        Phone.invoke(Phone.get(renderer, "menu"), "open", 1);
        press(Phone.DOWN, Phone.FIRE);
        phone.waitFor(12, 1000);
        Object dialogue = Phone.get(renderer, "dialogue");
        assertEquals(2, Phone.get(dialogue, "entry"));
        // Each pass waits until phase is 0 (no fade or scroll) or the screen has left 12, then
        // pages with DOWN. Keys pressed while phase is not 0 are ignored, so without the wait
        // presses would be lost. The counter fails the test after 10 keys.
        for (int i = 0; phone.screen() == 12; i++) {
            assertTrue("puzzle 2's dialogue ends within 10 keys", i < 10);
            phone.waitUntil("the dialogue still",
                    () -> phone.screen() != 12 || (Integer) Phone.get(dialogue, "phase") == 0, 2000);
            press(Phone.DOWN);
        }
        phone.waitFor(6, 1000);
        assertEquals(0, phone.get("TextRenderer", "pendingCode"));
        assertEquals("a puzzle game", 2, Phone.get(renderer, "mode"));
        assertEquals(2, Phone.get(renderer, "puzzle"));
    }

    /* ---------- Segments, heads and paging, on Dialogues of the test's own ---------- */

    @Test
    public void splitMarkersDivideSegmentsThatStartPastTheMarker() throws Exception {
        // Items a, split, b, c give two segments. segments holds each segment's start plus the
        // end: 0, then 1 (the marker's index), then 4 (the item count). Segment 1 shows b, the
        // item after the marker, with entryEnd 4. Segment 0 shows a with entryEnd 1, so the marker
        // item is never shown as text.
        Object d = dialogue("a", "split", "b", "c");
        assertEquals(2, Phone.get(d, "count"));
        assertArrayEquals(new int[] {0, 1, 4}, (int[]) Phone.get(d, "segments"));
        invoke(d, "select", 1);
        assertEquals("b", Phone.get(d, "text"));
        assertEquals(4, Phone.get(d, "entryEnd"));
        invoke(d, "start", 0, true);
        assertEquals("a", Phone.get(d, "text"));
        assertEquals("segment 0 ends at the marker", 1, Phone.get(d, "entryEnd"));
    }

    @Test
    public void headPrefixPutsTheHeadLeftOrRightANonNumberClearsBothAndOneAtIsText() throws Exception {
        // Text items sit at 0, 2, 4 and 6 between three markers, giving four segments. @L12@ gives
        // left head 12; @R3@ gives right 3 and left -1. Segment 3 is selected before 2: a@b is
        // plain text and keeps the heads (-1, 3) left by segment 1. @Lx@ then clears both.
        Object d = dialogue("@L12@one", "split", "@R3@two", "split", "@Lx@three", "split", "a@b");
        invoke(d, "select", 0);
        assertHeads(d, 12, -1, "one");
        invoke(d, "select", 1);
        assertHeads(d, -1, 3, "two");
        invoke(d, "select", 3);
        assertHeads(d, -1, 3, "a@b");
        invoke(d, "select", 2);
        assertHeads(d, -1, -1, "three");
    }

    @Test
    public void keysWaitForTheFadeAndALongEntryScrollsBeforeItAdvances() throws Exception {
        // Sixteen copies of one fixed phrase make an entry long enough to wrap to at least six
        // lines.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            longText.append("\u7ea2\u65b9\u5148\u8d70\uff0c\u9ed1\u65b9\u5e94\u5c06\u3002");
        }
        Object d = dialogue(longText.toString(), "b");
        invoke(d, "select", 0);
        // Element 0 of lineWidths is read as the entry's line count.
        int lines = ((byte[]) Phone.get(d, "lineWidths"))[0];
        assertTrue("the entry needs at least 6 lines, has " + lines, lines >= 6);
        // Right after select the entry is still fading in, so UP is ignored and lineIndex stays 0.
        invoke(d, "handleKey", Phone.UP);
        assertEquals("no paging while the entry fades in", 0, Phone.get(d, "lineIndex"));

        Object canvas = phone.get("GameCanvas", "instance");
        // paint draws through GameScreen: hold the game's frames while the test thread paints.
        invoke(canvas, "hideNotify");
        try {
            Thread.sleep(150);
            paintUntilStill(d);
            invoke(d, "handleKey", Phone.FIRE);
            assertEquals("FIRE does not page", 0, Phone.get(d, "lineIndex"));
            int[] keys = {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, '8'};
            // The five keys are used in turn, and each scrolls exactly one line while pos stays 0.
            // Once settled, textY is 270 - 20 * p: 250 after the first key, 230 after the second.
            // With 6 lines, p runs 1 to 4.
            for (int p = 1; p < lines - 1; p++) {
                invoke(d, "handleKey", keys[(p - 1) % keys.length]);
                assertEquals(0, Phone.get(d, "pos"));
                assertEquals(p, Phone.get(d, "lineIndex"));
                paintUntilStill(d);
                assertEquals("scrolled by one line", 270 - 20 * p, Phone.get(d, "textY"));
            }
            // Index lines - 2 continues the key rotation after the loop. With lineIndex at lines -
            // 2 this key advances to item 1 instead of scrolling.
            invoke(d, "handleKey", keys[(lines - 2) % keys.length]);
            assertEquals("the last line shown, the next key advances", 1, Phone.get(d, "pos"));
            assertEquals("b", Phone.get(d, "text"));
        } finally {
            // showNotify runs in finally so the shared game resumes its frames even when an
            // assertion fails, which keeps the later tests working.
            invoke(canvas, "showNotify");
        }
    }

    /* ---------- helpers ---------- */

    private static void toMenu() {
        // Skips the switch when the game is already on the menu; otherwise setScreen(2) is called
        // statically and waitFor blocks up to one second for screen 2.
        if (phone.screen() != 2) {
            phone.call("GameScreen", "setScreen", 2);
            phone.waitFor(2, 1000);
        }
    }

    private static void press(int... keys) {
        for (int key : keys) {
            phone.press(key);
        }
    }

    private static void assertHeads(Object d, int left, int right, String text) {
        assertEquals("left head", left, Phone.get(d, "leftHead"));
        assertEquals("right head", right, Phone.get(d, "rightHead"));
        assertEquals(text, Phone.get(d, "text"));
    }

    /** Paints the dialogue until its fade or scroll is over (at most 20 frames). */
    private static void paintUntilStill(Object d) throws Exception {
        // Each paint advances the fade or scroll by one frame. The 20-frame bound makes a phase
        // that never settles fail the assertion below rather than loop forever.
        for (int i = 0; i < 20 && (Integer) Phone.get(d, "phase") != 0; i++) {
            invoke(d, "paint");
        }
        assertEquals("the dialogue is still", 0, Phone.get(d, "phase"));
    }

    /** A Dialogue in the game's class loader, read from items written as an ItemList. */
    private static Object dialogue(String... items) throws Exception {
        // Writes the form the Dialogue constructor reads: a short item count, then each item in
        // modified UTF-8 through writeUTF.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(items.length);
        for (String item : items) {
            out.writeUTF(item);
        }
        Object screen = Phone.get(phone.get("GameScreen", "textRenderer"), "screen");
        // Dialogue is loaded through the screen's own class loader, so its constructor's second
        // parameter type is the same class as screen.getClass(). Otherwise getConstructor would
        // not match.
        Class<?> type = Class.forName("unnamed.Dialogue", true, screen.getClass().getClassLoader());
        Constructor<?> make = type.getConstructor(DataInputStream.class, screen.getClass());
        return make.newInstance(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), screen);
    }

    /** Calls the method of that name and argument count on a game object. */
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        // Walks up the superclasses, so a method declared in a superclass is found too. The first
        // method matching by name and count is used, so equal-arity overloads are not told apart.
        for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // A method handle, as Method.invoke would, after 15 calls, define an accessor
                    // class in the game's loader, which cannot load it.
                    try {
                        return MethodHandles.lookup().unreflect(m).bindTo(target).invokeWithArguments(args);
                    } catch (Exception | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new IllegalStateException(t);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no " + name + " in " + target.getClass());
    }
}
