package unnamed;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The game started in the emulator gets through the intro, loading and splash to the title, and a
 * key there opens the main menu.
 */
public class StartTest {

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
    public void keyOnTitleOpensMainMenu() throws Exception {
        this.phone = Phone.start(this.folder.newFolder("rms"));
        this.phone.waitFor(11, 20000);
        this.phone.press(Phone.FIRE);
        this.phone.waitFor(2, 1000);
    }
}
