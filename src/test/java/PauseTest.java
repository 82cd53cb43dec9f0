/*
 * Turns sound off in the options without leaving them, so the change is not yet stored. It then
 * pauses and resumes the MIDlet and waits until startApp has restored sound from the stored
 * settings.
 */
import static org.junit.Assert.assertFalse;

import java.util.concurrent.Callable;

import org.junit.Test;

public class PauseTest {

    @Test
    public void resumingReloadsTheStoredSettings() {
        HelpAboutTest.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(8);
        // Sound toggled off in the options, but not yet stored.
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(SoundManager.isSoundEnabled());
        MainMidlet.instance.pauseApp();
        MainMidlet.instance.startApp();
        Phone.waitUntil("the stored setting", new Callable<Boolean>() {
            public Boolean call() {
                return SoundManager.isSoundEnabled();
            }
        });
    }
}
