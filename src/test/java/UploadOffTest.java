/*
 * Starts with the upload property set to 0. Checks that the main menu leaves out Online scores and
 * that saving a placing name goes straight back to the game canvas.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UploadOffTest extends GameTest {

    @Test
    public void withUploadOffTheOnlineEntryIsLeftOutAndSaveReturnsToTheGame() throws Exception {
        startMidletWithProperties("ms-highscoreUpload: 0");
        openMainMenu();
        for (int i = 0; i < game.mainMenu.size(); i++) {
            if (game.mainMenu.getString(i).equals("Online scores")) {
                throw new AssertionError("Online scores is offered");
            }
        }
        assertEquals("About", game.mainMenu.getString(4));

        reachNameForm(15500);
        game.commandAction(saveNameCmd(), game.nameForm);
        shows(game);
    }
}
