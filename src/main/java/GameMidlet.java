/*
 * Runs the program on the platform. The first startApp loads the settings and fonts, creates
 * GameScreen, and records the canvas size and key layout in AppState before AppState.initialize.
 * Only then does it build the screen, which shows the first entries. A later startApp shows the
 * same screen again, and destroyApp saves the settings.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The start: loads the settings and the fonts, then builds and shows the main screen.
 */
public final class GameMidlet extends MIDlet {

    private GameScreen screen = null;

    protected void startApp() throws MIDletStateChangeException {
        // The screen is null only on the first start, so a resume keeps the typed word, mode and
        // view as they were.
        if (screen == null) {
            AppState.loadSettings();
            try {
                AppState.loadFonts();
                screen = new GameScreen(this);
                AppState.setCanvasWidth(screen.getWidth());
                AppState.setCanvasHeight(screen.getHeight());
                AppState.detectKeyLayout(screen);
                AppState.initialize(screen);
            } catch (IOException e) {
                // A font or setup read failure becomes a state change exception, so the start
                // fails instead of showing a half-built screen.
                throw new MIDletStateChangeException(e.toString());
            }
            screen.build();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        AppState.saveSettings();
    }
}
