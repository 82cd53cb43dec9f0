import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveRangeTest {

    @Test
    public void blockedCellsAreOutOfTheMoveRangeAndChoosingOneMovesNobody() {
        BattleTest.toBattle();
        Phone.waitUntil("the player's turn", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return BattleTest.playersTurn();
            }
        });
        int me = GameMain.selectedIndex, blocked = 0, x = 0, y = 0;
        for (int i = 1; i < GameMain.blockedTiles.length / 2; i++) {
            if (GameMain.blockedTiles[i * 2] != 0 || GameMain.blockedTiles[i * 2 + 1] != 0) {
                x = GameMain.blockedTiles[i * 2];
                y = GameMain.blockedTiles[i * 2 + 1];
                blocked++;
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
        for (int i = 0; i < 7 && GameMain.cursorTileX != x; i++) {
            Phone.press(GameMain.cursorTileX < x ? Phone.RIGHT : Phone.LEFT);
        }
        for (int i = 0; i < 7 && GameMain.cursorTileY != y; i++) {
            Phone.press(GameMain.cursorTileY < y ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
        assertEquals(me, GameMain.selectedIndex);
        assertTrue("not moving", !GameMain.unitMoving);
    }
}
