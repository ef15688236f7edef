import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** With no score server listening, the request's local error packet takes the error paths. */
public class NoScoreServerTest extends GameTest {

    @Test
    public void onlineScoresShowTheErrorAlertAndAnUploadReopensTheFormWithTheError()
            throws Exception {
        startMidletWithProperties("ProvisionX-Highscore-Url: http://localhost:"
                + ScoreServerTest.freePort() + "/hiscore/in");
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
