import org.junit.BeforeClass;

/** Test classes whose tests start with the MIDlet running and its main menu reached. */
public abstract class FromMainMenuTest extends GameTest {

    @BeforeClass
    public static void startAtMainMenu() throws Exception {
        startMidlet();
        openMainMenu();
    }
}
