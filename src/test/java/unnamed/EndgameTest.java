package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J5, endgame puzzles, as a player goes through them: the first visit to 12 plays the prologue,
 * paged with the keys, and its end opens the puzzle list 13; a puzzle's dialogue leads into its
 * game on 6; the mate marks the puzzle solved, and after a restart 12 goes straight to the list
 * with the mark kept.
 */
public class EndgameTest {

    /** Record of the game's progress: slot 1 the solved puzzles, slot 2 the prologue seen. */
    private static final int PROGRESS = 35361;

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
    public void prologueThenPuzzleSolvedAndKeptAfterRestart() throws Exception {
        File rms = this.folder.newFolder("rms");
        this.phone = this.startOnMenu(rms);
        this.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        this.phone.waitFor(12, 1000);
        Object renderer = this.phone.get("GameScreen", "textRenderer");
        Object dialogue = Phone.get(renderer, "dialogue");
        assertEquals("the prologue plays", true, Phone.get(renderer, "dialogueActive"));
        assertEquals(0, Phone.get(dialogue, "entry"));

        // Each key pages on once the entry's fade is over, until the prologue's end opens the list.
        int[] keys = {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, '8'};
        for (int i = 0; this.phone.screen() == 12; i++) {
            assertTrue("the prologue ends within 10 keys", i < 10);
            this.waitForStill(dialogue);
            int before = (Integer) Phone.get(dialogue, "pos") * 100 + (Integer) Phone.get(dialogue, "lineIndex");
            this.phone.press(keys[i % keys.length]);
            int after = (Integer) Phone.get(dialogue, "pos") * 100 + (Integer) Phone.get(dialogue, "lineIndex");
            assertNotEquals("key " + keys[i % keys.length] + " pages", before, after);
        }
        this.phone.waitFor(13, 1000);
        assertEquals("the prologue counts as seen", 1, this.record(2));

        // Puzzle 1's dialogue, skipped with -7, leads into its game.
        assertEquals(1, Phone.get(Phone.get(renderer, "menu"), "selected"));
        this.press(Phone.FIRE);
        this.phone.waitFor(12, 1000);
        assertEquals(1, Phone.get(dialogue, "entry"));
        assertEquals("puzzle 1's dialogue opens with the left head 0", 0, Phone.get(dialogue, "leftHead"));
        this.press(Phone.RIGHT_SOFT);
        this.phone.waitFor(6, 1000);
        this.phone.waitUntil("the player's turn", () -> (Integer) this.phone.get("TextRenderer", "state") == 1, 3000);

        // The rook from (8, 1) to (8, 0) mates; the cursor starts at (4, 7) and wraps.
        this.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT,
                Phone.FIRE, Phone.UP, Phone.FIRE);
        this.phone.waitFor(14, 3000);
        this.press(Phone.FIRE);
        this.phone.waitFor(13, 1000);
        assertEquals("puzzle 1 is saved as solved", 1 << 1, this.record(1) & 1 << 1);

        this.phone = this.startOnMenu(rms);
        this.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        this.phone.waitFor(13, 1000);
        Object restarted = this.phone.get("GameScreen", "textRenderer");
        assertEquals("no prologue the second time", false, Phone.get(restarted, "dialogueActive"));
        assertEquals("the list marks puzzle 1 solved", 1 << 1, (Integer) Phone.get(restarted, "solved") & 1 << 1);
    }

    private Phone startOnMenu(File rms) {
        Phone started = Phone.start(rms);
        started.toMenu();
        return started;
    }

    private void press(int... keys) {
        for (int key : keys) {
            this.phone.press(key);
        }
    }

    /** Waits until the dialogue neither fades an entry in nor scrolls, when keys count again. */
    private void waitForStill(Object dialogue) {
        this.phone.waitUntil("the dialogue still", () -> this.phone.screen() != 12
                || (Integer) Phone.get(dialogue, "phase") == 0, 2000);
    }

    private int record(int slot) {
        return (Integer) this.phone.call("GameCanvas", "readRecord", PROGRESS, slot);
    }
}
