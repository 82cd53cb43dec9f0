import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StrangersTest {

    @Test
    public void theStrangersArePlacedAndOneJoinsAsACompanion() {
        NewGameTest.newGame();
        WalkTest.walk(7, 3);
        WalkTest.walk(7, 7);
        WalkTest.walk(8, 10);
        // Entity 5's script: action -6 puts entities 6 and 7 on two cells of this sector, and
        // action -5 swaps the hero's entry for form 26.
        QuestTest.meet(5);
        // The two are told apart by x. Since 6 + 7 = 13, 13 - left is the other one.
        int left = QuestTest.entityX(6) < QuestTest.entityX(7) ? 6 : 7;
        assertEquals(0, QuestTest.sector(6));
        assertEquals(0, QuestTest.sector(7));
        assertEquals(5, QuestTest.entityX(left));
        assertEquals(11, QuestTest.entityX(13 - left));
        assertEquals(26, GameMain.inventory[GameMain.groupTable[4]]);
        // Meeting one of them: action -15 hands companion 28 to the player and closes quest 0.
        WalkTest.walk(7, 13);
        QuestTest.meet(left);
        assertEquals(2, GameMain.groupTable[5]);
        // Group entries take two values each, so the second entry starts at groupTable[4] + 2.
        assertEquals(28, GameMain.inventory[GameMain.groupTable[4] + 2]);
        assertEquals(2, GameMain.questFlags[0]);
        // A sector other than 0 means they were moved off this sector.
        assertTrue("both are gone", QuestTest.sector(6) != 0 && QuestTest.sector(7) != 0);
    }
}
