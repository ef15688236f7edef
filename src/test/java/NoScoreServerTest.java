import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * With a score server that drops each connection unanswered, the request's local error packet
 * takes the error paths. The drop comes after the waiting form is up, as it would on a phone.
 */
public class NoScoreServerTest extends GameTest {

    @Test
    public void onlineScoresShowTheErrorAlertAndAnUploadReopensTheFormWithTheError()
            throws Exception {
        ServerSocket server = new ServerSocket(0);
        Thread dropper = new Thread(() -> {
            try {
                for (;;) {
                    Socket connection = server.accept();
                    Thread.sleep(500);
                    connection.close();
                }
            } catch (Exception e) {
            }
        });
        dropper.setDaemon(true);
        dropper.start();
        startMidletWithProperties("ProvisionX-Highscore-Url: http://localhost:"
                + server.getLocalPort() + "/hiscore/in");
        openMainMenu();
        choose(game.mainMenu, "Online scores");
        waitFor("the error alert", () -> current() instanceof Alert);
        assertEquals(StringTable.getString(32), ((Alert) current()).getString());

        Form prompt = ScoreServerTest.reachUploadPrompt("Anna", 15500);
        game.commandAction(HighscoreCanvas.submitCmd, prompt);
        ScoreServerTest.awaitErrorForm();

        Form retry = (Form) current();
        HighscoreCanvas.serverUrl = "htp://localhost/hiscore/in";
        game.commandAction(HighscoreCanvas.submitCmd, retry);
        waitFor("the next form", () -> current() != retry);
        ScoreServerTest.awaitErrorForm();
    }
}
