import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class MoreGamesTest {

    @Test
    public void moreGamesOpensTheSiteAndEndsTheMidlet() {
        HelpAboutTest.toMainMenu();
        assertEquals("http://localhost/", MainMidlet.siteUrl);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(GameMain.quitRequested);
        Phone.waitUntil("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return MainMidlet.destroyed;
            }
        });
    }
}
