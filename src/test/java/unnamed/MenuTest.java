package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start, the main menu, settings, help, about, exit and "more games" (J1, J2, J6 to J10),
 * driven with keys through MicroEmulator, and the rules they rest on.
 */
public class MenuTest {

    /** Main menu positions: 0 free, 1 challenge, 2 endgame, 3 Bluetooth, 4 settings, 5 more games, 6 help, 7 about, 8 exit. */
    private static final int SETTINGS = 4;
    private static final int MORE_GAMES = 5;
    private static final int HELP = 6;
    private static final int ABOUT = 7;
    private static final int EXIT = 8;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Phone phone;

    @After
    public void stopPhone() {
        if (this.phone != null) {
            this.phone.stop();
        }
    }

    /** Starts the game on rms and goes from the title to the main menu. */
    private Phone menu(File rms) {
        this.phone = Phone.start(rms);
        this.phone.toMenu();
        return this.phone;
    }

    private void open(int position) {
        for (int i = 0; i < position; i++) {
            this.phone.press(Phone.DOWN);
        }
        this.phone.press(Phone.FIRE);
    }

    private Object screen() {
        return Phone.get(this.phone.get("GameScreen", "textRenderer"), "screen");
    }

    private int screenInt(String field) {
        return ((Integer) Phone.get(this.screen(), field)).intValue();
    }

    private Object renderer(String field) {
        return Phone.get(this.phone.get("GameScreen", "textRenderer"), field);
    }

    private int record(int id, int slot) {
        return ((Integer) this.phone.call("GameCanvas", "readRecord", id, slot)).intValue();
    }

    @Test
    public void pauseAndResumeKeepTheMenu() {
        this.menu(null);
        this.phone.press(Phone.DOWN);
        Object midlet = this.phone.get("st.STA", "instance");
        Phone.invoke(midlet, "pauseApp");
        Phone.invoke(midlet, "startApp");
        this.phone.press(Phone.DOWN);
        assertEquals(2, this.phone.screen());
        assertEquals(2, this.screenInt("selectedIndex"));
    }

    @Test
    public void menuPagesWrapsAndOpensOnSecondTapWhichStopsTheMusic() {
        this.menu(null);
        assertNotNull("the menu plays s_a", this.phone.get("SoundClip", "player"));
        this.phone.press(Phone.UP);
        assertEquals(8, this.screenInt("selectedIndex"));
        assertEquals(2, this.screenInt("pageStart"));
        this.phone.press(Phone.DOWN);
        assertEquals(0, this.screenInt("selectedIndex"));
        assertEquals(0, this.screenInt("pageStart"));
        for (int i = 0; i < 7; i++) {
            this.phone.press(Phone.DOWN);
        }
        assertEquals(1, this.screenInt("pageStart"));
        int pitch = 8 + ((javax.microedition.lcdui.Image) Phone.invoke(this.phone.get("GameScreen", "cvSprites"), "getImage", 18)).getHeight() / 9;
        this.phone.tap(120, 124 + 2 * pitch + 5);
        assertEquals(3, this.screenInt("selectedIndex"));
        assertEquals(2, this.phone.screen());
        this.phone.tap(120, 124 + 2 * pitch + 5);
        this.phone.waitFor(16, 1000);
        assertNull(this.phone.get("SoundClip", "player"));
    }

    @Test
    public void settingsChangeResetScoreAndSurviveQuitting() {
        File rms = new File(this.folder.getRoot(), "rms");
        this.menu(rms);
        this.open(SETTINGS);
        this.phone.waitFor(8, 1000);
        this.phone.press(Phone.RIGHT);
        assertEquals(Boolean.FALSE, this.renderer("moveHints"));
        this.phone.press(Phone.DOWN);
        // The toggles share one value, so the first press on this row sets the value it holds.
        this.phone.press(Phone.RIGHT);
        assertEquals(Boolean.TRUE, this.renderer("effects"));
        this.phone.press(Phone.RIGHT);
        assertEquals(Boolean.FALSE, this.renderer("effects"));
        this.phone.press(Phone.DOWN);
        assertEquals("the hidden volume row is skipped", 3, this.screenInt("menuIndex"));
        this.phone.press(Phone.RIGHT);
        assertEquals(1, this.screenInt("boardStyle"));
        assertEquals(1, ((Integer) this.renderer("boardStyle")).intValue());
        this.phone.press(Phone.DOWN);
        // The score is 1400 already: the reset runs at once with a toast.
        this.phone.press(Phone.FIRE);
        assertTrue(this.screenInt("toastState") > 0);
        assertFalse(((Boolean) Phone.get(this.screen(), "dialogOpen")).booleanValue());
        // Another score asks first; yes resets and saves it.
        this.phone.call("GameCanvas", "writeRecord", 16404, 0, 1500);
        this.phone.press(Phone.FIRE);
        assertTrue(((Boolean) Phone.get(this.screen(), "dialogOpen")).booleanValue());
        this.phone.press(Phone.LEFT);
        this.phone.press(Phone.FIRE);
        assertEquals(1400, this.record(16404, 0));
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.waitFor(2, 1000);
        this.phone.press(Phone.UP);
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(124, 1000);
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(123, 1000);
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.waitUntil("the game quits", () -> !this.phone.running(), 2000);

        this.menu(rms);
        assertEquals(Boolean.FALSE, this.renderer("moveHints"));
        assertEquals(Boolean.FALSE, this.renderer("effects"));
        assertEquals(1, this.screenInt("boardStyle"));
    }

    @Test
    public void resetScoreIsRefusedFromAGame() {
        this.menu(null);
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(9, 1000);
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(6, 1000);
        this.phone.waitUntil("the player's turn", () -> Integer.valueOf(1).equals(this.phone.get("TextRenderer", "state")), 2000);
        this.phone.call("GameCanvas", "writeRecord", 16404, 0, 1500);
        this.phone.press(Phone.LEFT_SOFT);
        this.phone.waitFor(8, 1000);
        this.phone.press(Phone.UP);
        this.phone.press(Phone.FIRE);
        assertTrue(this.screenInt("toastState") > 0);
        assertFalse(((Boolean) Phone.get(this.screen(), "dialogOpen")).booleanValue());
        assertEquals(1500, this.record(16404, 0));
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.waitFor(6, 1000);
    }

    @Test
    public void helpPagesAndAbout() {
        this.menu(null);
        this.open(HELP);
        this.phone.waitFor(3, 1000);
        for (int page = 1; page < 6; page++) {
            this.phone.press(Phone.RIGHT);
            assertEquals(page, this.screenInt("selectedRow"));
            assertTrue(this.screenInt("itemCount") > 0);
        }
        this.phone.press(Phone.RIGHT);
        assertEquals("six pages, then the first again", 0, this.screenInt("selectedRow"));
        this.phone.press(Phone.LEFT);
        assertEquals(5, this.screenInt("selectedRow"));
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.waitFor(2, 1000);
        this.open(ABOUT);
        this.phone.waitFor(19, 1000);
        assertEquals(6, this.screenInt("selectedRow"));
        assertTrue(this.screenInt("itemCount") > 0);
        this.phone.press(Phone.LEFT_SOFT);
        this.phone.waitFor(2, 1000);
    }

    @Test
    public void exitAsksThenShowsMoreGamesAndQuits() {
        this.menu(null);
        this.open(EXIT);
        this.phone.waitFor(124, 1000);
        this.phone.press(Phone.RIGHT_SOFT);
        this.phone.waitFor(2, 1000);
        this.open(EXIT);
        this.phone.waitFor(124, 1000);
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(123, 1000);
        this.phone.press(Phone.FIRE);
        this.phone.waitUntil("the game quits", () -> !this.phone.running(), 2000);
        assertEquals(Boolean.TRUE, Phone.get(this.screen(), "platformOpened"));

        this.menu(null);
        this.open(MORE_GAMES);
        this.phone.waitUntil("the game quits", () -> !this.phone.running(), 2000);
        assertEquals(125, this.phone.screen());
    }

    @Test
    public void wrapPacksAndRecordRules() throws Exception {
        File rms = new File(this.folder.getRoot(), "rules");
        this.menu(rms);
        // wrap: lines fit the width, their lengths add up to the text, and the count is not capped.
        String text = "\u4e2d\u56fd\u8c61\u68cb\u662f\u4e24\u4eba\u5bf9\u5f08\u7684\u4f20\u7edf\u68cb\u7c7b\u6e38\u620f".repeat(8);
        byte[] lines = (byte[]) this.phone.call("ItemList", "wrap", text, 100, 6);
        assertTrue(lines[0] > 6);
        int total = 0;
        Object font = this.phone.get("GameCanvas", "font");
        for (int i = 1; i <= lines[0]; i++) {
            int width = ((Integer) Phone.invoke(font, "substringWidth", text, total, (int) lines[i])).intValue();
            assertTrue(width <= 100 && lines[i] > 0);
            total += lines[i];
        }
        assertEquals(text.length(), total);

        // packs: a frame is decoded once and then served from the cache; an empty frame is null;
        // an entry's stream starts at its data.
        Object sml = this.phone.make("SpriteGroup", "sml", 121, 4);
        Object image = Phone.invoke(sml, "getImage", 10);
        assertEquals(40, ((javax.microedition.lcdui.Image) image).getWidth());
        assertSame(image, Phone.invoke(sml, "getImage", 10));
        assertNull(Phone.invoke(sml, "getImage", 0));
        for (int frame : new int[] {3, 7, 33, 39, 41}) {
            assertNotNull(Phone.invoke(sml, "getImage", frame));
        }
        assertTrue("evicted after four others", image != Phone.invoke(sml, "getImage", 10));
        Object rsr = this.phone.make("SpriteGroup", "rsr", 17, 10);
        Object help = this.phone.make("ItemList", (DataInputStream) Phone.invoke(rsr, "openEntry", 17));
        assertTrue(((Integer) Phone.get(help, "size")).intValue() > 0);

        // next and previous wrap or stop at the ends.
        assertEquals(0, this.phone.call("GameCanvas", "next", 4, 5, true));
        assertEquals(4, this.phone.call("GameCanvas", "next", 4, 5, false));
        assertEquals(4, this.phone.call("GameCanvas", "previous", 0, 5, true));
        assertEquals(0, this.phone.call("GameCanvas", "previous", 0, 5, false));

        // records: written, saved, and read back after a restart.
        this.phone.call("GameCanvas", "writeRecord", (byte) 7, 30000);
        this.phone.call("GameCanvas", "saveRecords");
        this.phone.stop();
        this.menu(rms);
        assertEquals(7, this.record(30000, 0));
        assertEquals("the score starts at 1400", 1400, this.record(16404, 0));
    }
}
