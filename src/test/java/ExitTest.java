/*
 * Starts the MIDlet, picks Exit from the main menu, and checks that the emulator no longer reports
 * this MIDlet as current.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        startMidlet();
        openMainMenu();
        choose(game.mainMenu, "Exit");
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
