/*
 * Checks that Exit opens a confirmation, state 20. There, the right soft key goes back to the main
 * menu and leaves the MIDlet running, and the left soft key ends it.
 */
import static org.junit.Assert.assertFalse;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() {
        HelpAboutTest.toMainMenu();
        // Up from the first entry wraps to the last, Exit.
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(20);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(1);
        assertFalse(MainMidlet.destroyed);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(20);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitUntil("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return MainMidlet.destroyed;
            }
        });
    }
}
