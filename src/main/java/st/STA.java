package st;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.IntroCanvas;

/**
 * STA — MIDlet entry point for the game.
 *
 * Lifecycle flow:
 *   startApp() → shows the intro canvas while the intro is active,
 *   otherwise startGame() creates (or resumes) the GameCanvas.
 */
public class STA extends MIDlet {

    /** Singleton instance, accessible from anywhere for MIDlet-level operations. */
    public static STA instance;

    private IntroCanvas introCanvas; // Intro / splash canvas
    /**
     * Static, so the canvas outlives any one STA instance; a later startGame() resumes it rather
     * than building a second canvas and a second loop thread.
     */
    private static GameCanvas gameCanvas; // Main game canvas

    /* ---------- Constructor ---------- */

    public STA() {
        instance = this;

        // Always show the intro canvas first
        introCanvas = new IntroCanvas(this);
    }

    /* ---------- MIDlet lifecycle ---------- */

    /**
     * Called by the Java ME runtime when the MIDlet starts or resumes.
     * Checks if the intro is still active; if so, shows the intro canvas.
     * Otherwise starts (or resumes) the game canvas.
     */
    public void startApp() {

        // The static flag picks the canvas to show on every start or resume; pauseApp tests the
        // same flag, so hide and show always go to the same canvas.
        if (IntroCanvas.introActive) {
            Display.getDisplay(this).setCurrent(introCanvas);
        } else {
            startGame();
        }
    }

    /**
     * Called by the runtime when the MIDlet is paused.
     * Notifies the active canvas that it is hidden.
     */
    public void pauseApp() {

        if (IntroCanvas.introActive) {
            if (introCanvas != null)
                introCanvas.hideNotify();
        } else {
            if (gameCanvas != null)
                gameCanvas.hideNotify();
        }
    }

    /**
     * Called by the runtime before the MIDlet is destroyed.
     * Nothing is released here.
     *
     * @param unconditional true if the runtime will forcibly terminate the app
     */
    public void destroyApp(boolean unconditional) {
    }

    /* ---------- Game startup ---------- */

    /**
     * Creates and starts the main game, or resumes it if it already exists.
     */
    public final void startGame() {

        // Release the intro canvas — it's no longer needed
        introCanvas = null;

        // If the game canvas already exists, just resume it.
        if (gameCanvas != null) {
            // A resume only re-notifies the canvas; no new thread starts, because the first one is
            // still running the loop.
            gameCanvas.showNotify();
            return;
        }

        // First-time startup: construct the game canvas and show it
        instance = this;
        // The canvas is made current before its thread starts, so the loop begins with it already
        // on screen.
        gameCanvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(gameCanvas);

        // Start the game loop on a background thread
        new Thread(gameCanvas).start();
    }
}
