import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class InGameMenuTest {

    /**
     * From the map, state 0: the left soft key opens the menu, state 13, and the digit key picks
     * its entry.
     */
    static void open(int key, int state) {
        Phone.waitState(0);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(13);
        Phone.press(key);
        Phone.waitState(state);
    }

    @Test
    public void theMenuKeysOpenEachScreenAndBackLeadsToTheMap() {
        NewGameTest.newGame();
        open('1', 28);
        Phone.press(Phone.SOFT_RIGHT);
        open('2', 16);
        // The hero's details, then back to the list and the map.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(3);
        assertEquals(0, GameMain.activeMember);
        // Beside "Class:", the text that the hero's item names as its fourth word: the scout's.
        assertEquals(40, GameMain.itemDefs[GameMain.inventory[GameMain.groupTable[4]] * 4 + 3]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(16);
        Phone.press(Phone.SOFT_RIGHT);
        open('4', 2);
        Phone.press(Phone.SOFT_RIGHT);
        open('5', 19);
        Phone.press(Phone.SOFT_RIGHT);
        // The sixth entry by the cursor: key 6 is also the right arrow, which would go on moving
        // the map's cursor under the preview.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(13);
        // Five steps down from the first entry reach the sixth.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(0);
        assertTrue("the map preview", GameMain.mapPreview);
        // A second FIRE closes the preview, back on the map.
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the preview to close", new Callable<Boolean>() {
            public Boolean call() {
                return !GameMain.mapPreview;
            }
        });
        Phone.waitState(0);
        // The right soft key leads from the map to state 18 and back.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(18);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(0);
    }
}
