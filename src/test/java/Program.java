import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the program once inside MicroEmulator, the way its start command does, and drives the
 * screen it shows.
 */
final class Program {

    static GameScreen screen() {
        if (AppState.getScreen() == null) {
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
            settle();
        }
        return AppState.getScreen();
    }

    /**
     * Starts GameMidlet again in the same emulator, as its launcher does after a quit.
     */
    static GameScreen restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return settle();
    }

    /**
     * Waits until the last search has been shown.
     */
    static GameScreen settle() {
        GameScreen screen = AppState.getScreen();
        long end = System.currentTimeMillis() + 10000;
        while (screen.waitImage.active || !screen.view.takeReadyFlag()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no result shown");
            }
            pause();
        }
        return screen;
    }

    static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Types the text on the main screen after clearing the word, and waits for its entry.
     */
    static GameScreen type(String text) {
        GameScreen screen = screen();
        while (screen.word.length() > 0) {
            screen.keyPressed(-8);
        }
        for (int i = 0; i < text.length(); i++) {
            screen.keyPressed(text.charAt(i));
        }
        return settle();
    }
}
