import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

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

    /** Starts the MIDlet with these application properties, as a JAD gives them. */
    protected static void startMidletWithProperties(String... lines) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), Arrays.asList(lines));
        startMidlet("--propertiesjad", jad.getAbsolutePath());
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    protected static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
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

    /** Waits until the phone shows this screen; setCurrent takes effect a moment later. */
    protected static void shows(Displayable screen) throws Exception {
        waitFor("the screen " + screen, () -> current() == screen);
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
        Thread.sleep(150);
        game.keyReleased(keyCode);
    }

    /** From the splash, a key opens the main menu. */
    protected static void openMainMenu() throws Exception {
        waitFor("the splash prompt",
                () -> SplashScreen.current != null && SplashScreen.current.phase == 1);
        press(Canvas.KEY_NUM5);
        waitFor("the main menu", () -> current() == game.mainMenu);
    }

    /** Starts a game from the main menu, reached from play by the left soft key, or by Back. */
    protected static PlayScreen newGame(String entry, String difficulty) throws Exception {
        if (PlayScreen.instance != null) {
            for (int i = 0; current() != game.mainMenu; i++) {
                if (i == 20) {
                    throw new AssertionError("no main menu from " + current() + " in state "
                            + PlayScreen.instance.gameState);
                }
                if (current() == game) {
                    press(-6);
                } else {
                    game.commandAction(HighscoreCanvas.backCmd, current());
                    Thread.sleep(150);
                }
            }
            // no game state of its own, so the new game's ready state is told from the old one
            PlayScreen.instance.gameState = 0;
        }
        choose(game.mainMenu, entry);
        choose(HighscoreCanvas.difficultyMenu, difficulty);
        waitFor("level 1 ready", () -> PlayScreen.instance != null && !PlayScreen.instance.loading
                && PlayScreen.instance.levelCount == 1 && PlayScreen.instance.gameState == 1
                && !PlayScreen.instance.notStarted);
        return PlayScreen.instance;
    }

    /** After the ready screen's second, a direction key starts play. */
    protected static void startPlay(PlayScreen ps) throws Exception {
        Thread.sleep(1100);
        press(Canvas.KEY_NUM6);
        waitFor("play", () -> ps.gameState == 2);
    }

    /** Ends the run: the last life is lost. */
    protected static void loseLastLife(PlayScreen ps) throws Exception {
        Player.lives = 1;
        ps.player.die();
        waitFor("game over", () -> ps.gameState == 4);
    }

    /** A table-mode game over with this score, which places: the name form. */
    protected static void reachNameForm(int score) throws Exception {
        PlayScreen ps = newGame("New game", "Easy");
        startPlay(ps);
        Player.score = score;
        loseLastLife(ps);
        waitFor("the name form", () -> current() == game.nameForm);
    }

    /** The name form's Save command. */
    protected static Command saveNameCmd() throws Exception {
        Field field = HighscoreCanvas.class.getDeclaredField("saveNameCmd");
        field.setAccessible(true);
        return (Command) field.get(game);
    }

    protected static String text(Form form, int item) {
        return ((StringItem) form.get(item)).getText();
    }
}
