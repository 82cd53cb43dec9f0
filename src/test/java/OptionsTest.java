/*
 * A separate JVM changes the options, with its record stores kept as files in a new temporary
 * folder. This JVM then starts the MIDlet on that same folder and checks that sound is off and
 * difficulty is 0. Only stored settings can carry over between the two runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void changedOptionsAreStoredAndReadBackAtTheNextStart() throws Exception {
        String home = Files.createTempDirectory("phone").toString();
        // Options: sound toggled off, difficulty from normal to easy, then back to the menu.
        Phone.runAlone(home, "state:25", "key:" + Phone.SOFT_LEFT, "state:1", "key:" + Phone.DOWN,
                "key:" + Phone.SOFT_LEFT, "state:8", "key:" + Phone.SOFT_LEFT, "key:" + Phone.DOWN,
                "key:" + Phone.DOWN, "key:" + Phone.SOFT_LEFT, "key:" + Phone.SOFT_RIGHT, "state:1");
        Phone.start(home);
        Phone.waitState(1);
        assertFalse(SoundManager.isSoundEnabled());
        assertEquals(0, GameMain.difficulty);
    }
}
