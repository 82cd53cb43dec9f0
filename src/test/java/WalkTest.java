/*
 * Helpers that drive the hero on the map for other tests, and a test that a found path keeps off
 * water. choose waits until the hero stands idle with no unit active, moves the cursor cell by
 * cell and presses fire to get movePath. walk then presses fire again to go and pauses. heroX and
 * heroY unpack the hero's entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class WalkTest {

    static int heroX() {
        // Bits 0 to 4 hold x, and bits 5 to 9 hold y.
        return GameMain.entities[1] & 0x1f;
    }

    static int heroY() {
        return GameMain.entities[1] >> 5 & 0x1f;
    }

    /** Puts the map's cursor on the cell and chooses it: the path, if one is found. */
    static byte[] choose(int toX, int toY) {
        Phone.waitUntil("the hero to stand", new Callable<Boolean>() {
            public Boolean call() {
                return GameMain.gameState == 0 && !GameMain.unitMoving && !GameMain.centering && GameMain.turnState == 0
                        && GameMain.activeUnit == 0;
            }
        });
        // The cursor is held in screen cells; adding cameraX / 16 turns it into map cells of 16
        // pixels. For example, cursor 2 with camera 48 is cell 5.
        while (GameMain.cursorSaveX + GameMain.cameraX / 16 != toX) {
            Phone.press(GameMain.cursorSaveX + GameMain.cameraX / 16 < toX ? Phone.RIGHT : Phone.LEFT);
        }
        while (GameMain.cursorSaveY + GameMain.cameraY / 16 != toY) {
            Phone.press(GameMain.cursorSaveY + GameMain.cameraY / 16 < toY ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
        return GameMain.movePath;
    }

    /** Walks the hero to the cell: chosen once, then again to go. */
    static void walk(int toX, int toY) {
        choose(toX, toY);
        Phone.press(Phone.FIRE);
        Phone.pause(1500);
    }

    @Test
    public void theHeroWalksAFoundPathAroundTheWater() {
        NewGameTest.newGame();
        // From (3,3) to (4,5): the water at (3,4) to (5,4) stands in the straight way.
        final int toX = 4, toY = 5;
        choose(toX, toY);
        byte[] path = GameMain.movePath;
        assertNotNull("a path", path);
        // The path is a flat list of x, y pairs that ends on the target.
        assertEquals(toX, path[path.length - 2]);
        assertEquals(toY, path[path.length - 1]);
        for (int i = 0; i < path.length; i += 2) {
            // Tiles sit at 3 + x + y * 16 on a 16-wide map. Terrain types below 2 count as
            // passable here.
            int tile = GameMain.currentMap[3 + path[i] + path[i + 1] * 16];
            assertTrue("no step on water", GameMain.terrainTypes[tile] < 2);
        }
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the hero on the cell", new Callable<Boolean>() {
            public Boolean call() {
                return heroX() == toX && heroY() == toY && !GameMain.unitMoving;
            }
        });
    }
}
