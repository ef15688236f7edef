/*
 * Starts a local score server on a free port and points the highscore URL at it through JAD
 * properties, once for the class. One test uploads a placing score from the name form, then checks
 * the reply and the online table. Another checks that a refused empty name reopens the upload form
 * with the error text. The static helpers are also used by NoScoreServerTest.
 */
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Score upload and Online scores against the score server stand-in on this machine. */
public class ScoreServerTest extends GameTest {

    @BeforeClass
    public static void start() throws Exception {
        int port = freePort();
        ScoreServer.start(port);
        startMidletWithProperties("ProvisionX-Highscore-Url: http://localhost:" + port + "/hiscore/in");
        openMainMenu();
    }

    @Test
    public void anUploadedScoreShowsInTheReplyAndThenInOnlineScores() throws Exception {
        Form prompt = reachUploadPrompt("Anna", 15500);
        game.commandAction(HighscoreCanvas.submitCmd, prompt);
        Form reply = awaitForm(StringTable.getString(20));
        // The reply shows the rank, then the easy heading, then the uploaded row.
        assertEquals("Rank: 1!\n", text(reply, 0));
        assertEquals("--easy--\n", text(reply, 1));
        assertEquals("1. Anna - 15500\n", text(reply, 2));
        game.commandAction(HighscoreCanvas.backCmd, reply);
        shows(game.mainMenu);

        choose(game.mainMenu, "Online scores");
        Form online = awaitForm(StringTable.getString(20));
        // Online scores then lists the same row.
        assertEquals("--easy--\n", text(online, 0));
        assertEquals("1. Anna - 15500\n", text(online, 1));
    }

    @Test
    public void aNameTheServerRefusesReopensTheFormWithTheErrorAndCancelReturnsToTheGame()
            throws Exception {
        // The empty name is the one the server refuses.
        Form prompt = reachUploadPrompt("", 16500);
        game.commandAction(HighscoreCanvas.submitCmd, prompt);
        awaitErrorForm();
        // Cancel on the error form returns to the game canvas.
        game.commandAction(HighscoreCanvas.cancelCmd, current());
        shows(game);
    }

    /**
     * Binding port 0 yields a free port number, and the socket is closed so the server can bind
     * that port.
     */
    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Game over with a placing score, the name saved: the upload prompt. */
    static Form reachUploadPrompt(String name, int score) throws Exception {
        // Saving the name opens the upload prompt, titled with string 27 and holding string 9.
        reachNameForm(score);
        ((TextField) game.nameForm.get(2)).setString(name);
        game.commandAction(saveNameCmd(), game.nameForm);
        Form prompt = awaitForm(StringTable.getString(27));
        assertEquals(StringTable.getString(9), text(prompt, 0));
        return prompt;
    }

    static Form awaitForm(String title) throws Exception {
        waitFor("the form " + title,
                () -> current() instanceof Form && title.equals(current().getTitle()));
        return (Form) current();
    }

    /** The upload form reopened with the error text, after a refusal or a failed request. */
    static void awaitErrorForm() throws Exception {
        waitFor("the form with the error text", () -> current() instanceof Form
                && text((Form) current(), 0).equals(StringTable.getString(10)));
    }

}
