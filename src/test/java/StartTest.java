/*
 * Checks the string table's first entry, waits for the canvas to show, then reaches the main menu
 * from the splash.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameTest {

    @Test
    public void brandThenSplashThenAnyKeyOpensMainMenu() throws Exception {
        startMidlet();
        assertEquals("Back", StringTable.getString(0));
        waitFor("the brand screen", () -> current() == game);
        openMainMenu();
    }
}
