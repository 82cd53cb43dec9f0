/*
 * Tries retreat twice. From the first battle, the menu's retreat entry only brings a message; the
 * fight then goes on from the acting unit and is won. The hero then walks east to meet entity 51's
 * army. There, retreat ends the battle on the map with each player type at most halved and some
 * troops left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RetreatTest {

    @Test
    public void retreatIsRefusedFromTheArmyEastOfTheStartAndHalvesTheArmyFromAnArmyPastEntity50() {
        BattleTest.toBattle();
        BattleTest.battleMenu('2');
        Phone.waitState(5);
        // Compares the first shown line with message 460's text offset. The string is only the
        // failure text.
        assertEquals("You cannot retreat now.", GameMain.textOffsets[460], GameMain.textLines[0]);
        Phone.press(Phone.SOFT_LEFT);
        // Fight on: the battle goes on with the cursor on the unit whose turn it is.
        BattleTest.point(6, 6);
        BattleTest.fightOn();
        assertEquals(BattleTest.x(GameMain.selectedIndex), GameMain.cursorTileX);
        assertEquals(BattleTest.y(GameMain.selectedIndex), GameMain.cursorTileY);
        BattleTest.win();
        Phone.press(Phone.SOFT_RIGHT);
        // East into sector 1, to the army of entity 51 at (5,8).
        WalkTest.walk(12, 7);
        WalkTest.walk(14, 8);
        WalkTest.walk(15, 8);
        WalkTest.walk(5, 8);
        Phone.waitState(4);
        assertEquals(51, GameMain.metEntity);
        int[] before = ReportTest.army();
        BattleTest.battleMenu('2');
        Phone.waitState(0);
        int[] after = ReportTest.army();
        int left = 0;
        for (int type = 15; type <= 20; type++) {
            // Halving rounds down, so 7 troops before allow at most 3 after.
            assertTrue("half the troops of type " + type + " or fewer", after[type] <= before[type] / 2);
            left += after[type];
        }
        assertTrue("an army is left", left > 0);
    }
}
