/*
 * On the player's first battle turn, checks that each listed blocked cell has no move cost while
 * some cells have one. It also checks that choosing a blocked cell keeps the selected unit and
 * starts no move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveRangeTest {

    @Test
    public void blockedCellsAreOutOfTheMoveRangeAndChoosingOneMovesNobody() {
        BattleTest.toBattle();
        BattleTest.waitForPlayersTurn();
        int me = GameMain.selectedIndex, blocked = 0, x = 0, y = 0;
        // blockedTiles holds x,y pairs; the loop starts at pair 1 and skips any pair of two zeros.
        for (int i = 1; i < GameMain.blockedTiles.length / 2; i++) {
            if (GameMain.blockedTiles[i * 2] != 0 || GameMain.blockedTiles[i * 2 + 1] != 0) {
                x = GameMain.blockedTiles[i * 2];
                y = GameMain.blockedTiles[i * 2 + 1];
                blocked++;
                // moveCostMap has two leading values, then a 7-wide board row by row, so cell 3,2
                // is at 2 + 3 + 2 * 7 = 19.
                assertEquals("blocked cell " + x + "," + y, 0, GameMain.moveCostMap[2 + x + y * 7]);
            }
        }
        assertTrue("some cells are blocked", blocked > 0);
        int inRange = 0;
        for (int i = 2; i < GameMain.moveCostMap.length; i++) {
            inRange += GameMain.moveCostMap[i] > 0 ? 1 : 0;
        }
        assertTrue("cells in range", inRange > 0);
        // Choosing the last blocked cell moves nobody.
        BattleTest.choose(x, y);
        assertEquals(me, GameMain.selectedIndex);
        assertTrue("not moving", !GameMain.unitMoving);
    }
}
