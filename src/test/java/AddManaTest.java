/*
 * Checks that typing the add-mana cheat on a new game raises gold from 50 to 150.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AddManaTest {

    @Test
    public void addManaAddsAHundredGold() throws Exception {
        NewGameTest.newGame();
        Cheats.type(Cheats.ADDMANA);
        assertEquals(150, GameMain.gold);
    }
}
