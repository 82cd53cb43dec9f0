/*
 * Checks that the INCARMY cheat on a new game sets the troop count, the second value of every army
 * pair, to 125.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IncArmyTest {

    @Test
    public void incArmyGivesEveryArmyStack125Troops() throws Exception {
        NewGameTest.newGame();
        Cheats.type(Cheats.INCARMY);
        assertTrue("the army has stacks", GameMain.groupTable[1] > 0);
        for (int army = 0; army < GameMain.groupTable[1]; army++) {
            assertEquals(125, GameMain.inventory[GameMain.groupTable[0] + army * 2 + 1]);
        }
    }
}
