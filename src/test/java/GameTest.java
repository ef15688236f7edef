import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Starts MainMidlet in MicroEmulator in this JVM, as the phone does, and drives it through its
 * canvas and command listener.
 */
public abstract class GameTest {

    protected static HighscoreCanvas game;

    protected static void startMidlet(String... extra) throws Exception {
        String[] args = new String[5 + extra.length];
        String[] base = {"--rms", "memory", "--appclassloader", "system", "MainMidlet"};
        System.arraycopy(base, 0, args, 0, 5);
        System.arraycopy(extra, 0, args, 5, extra.length);
        Headless.main(args);
        waitFor("the canvas", () -> HighscoreCanvas.instance != null);
        game = HighscoreCanvas.instance;
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    protected static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    protected static Displayable current() {
        return game.display.getCurrent();
    }

    /** Picks the entry with this label, as the phone does when the user selects it. */
    protected static void choose(List list, String label) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                game.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    protected static void press(int keyCode) throws Exception {
        game.keyPressed(keyCode);
        Thread.sleep(120);
        game.keyReleased(keyCode);
    }

    /** From the splash, a key opens the main menu. */
    protected static void openMainMenu() throws Exception {
        waitFor("the splash prompt", () -> SplashScreen.current != null && SplashScreen.current.phase == 1);
        press(javax.microedition.lcdui.Canvas.KEY_NUM5);
        waitFor("the main menu", () -> current() == game.mainMenu);
    }
}
