import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartAsksForSoundLaterStartsGoStraightToTheMenu() throws Exception {
        String home = Files.createTempDirectory("phone").toString();
        // First start: the loading steps run, the sound question comes, the left soft key turns
        // sound on and the main menu follows.
        Phone.runAlone(home, "state:25", "key:" + Phone.SOFT_LEFT, "state:1");

        SoundManager.soundEnabled = false;
        Phone.start(home);
        final boolean[] asked = new boolean[1];
        Phone.waitUntil("the main menu", new Callable<Boolean>() {
            public Boolean call() {
                // The flag accumulates over every poll, so even a brief stop in state 25 is
                // caught.
                asked[0] |= GameMain.gameState == 25;
                return GameMain.gameState == 1 && GameMain.nextState == -100;
            }
        });
        assertFalse("the sound question on a later start", asked[0]);
        assertTrue("sound as the first start chose it", SoundManager.isSoundEnabled());
        // No saved game: New game, Options, Help, About, More games and Exit.
        assertEquals(6, GameMain.mainMenuItems.length);
        assertEquals(2, GameMain.mainMenuItems[0]);
        Phone.press(Phone.DOWN);
        assertEquals(1, GameMain.cursorIndex);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        // Two presses up from entry 1 wrap to entry 5. The list may scroll, so the offset is
        // added.
        assertEquals("the cursor wraps to the last entry", 5, GameMain.cursorIndex + GameMain.scrollOffset);
    }
}
