/*
 * With the record stores in memory, no game is saved. So the second entry of the map's
 * right-soft-key menu shows a message whose return state is the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoadWithoutSaveTest {

    @Test
    public void loadWithoutASavedGameSaysSoAndLeadsToTheMainMenu() {
        NewGameTest.newGame();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(18);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Message 467 (no saved game), then the main menu.
        Phone.waitState(5);
        assertEquals(1, GameMain.returnState);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(1);
    }
}
