/*
 * Sets the hero's experience (squad[1]) to the threshold in squad[2] and confirms the message and
 * the upgrade screen with the left soft key. Attack (squad[3]) and level (squad[0]) should each
 * rise by one. With attack at 10, the same steps end on a message and attack stays 10.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UpgradeTest {

    @Test
    public void enoughExperienceRaisesAStatByOneUpToTen() {
        NewGameTest.newGame();
        int attack = GameMain.squad[3];
        int level = GameMain.squad[0];
        // The hero's experience reaches the next level's threshold.
        GameMain.squad[1] = GameMain.squad[2];
        Phone.waitState(5);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(21);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(0);
        assertEquals(attack + 1, GameMain.squad[3]);
        assertEquals(level + 1, GameMain.squad[0]);
        // At 10 the stat stays, with a message.
        GameMain.squad[3] = 10;
        GameMain.squad[1] = GameMain.squad[2];
        Phone.waitState(5);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(21);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(5);
        assertEquals(10, GameMain.squad[3]);
    }
}
