/*
 * Checks the army screen on a new game. pairs reads the stack count at groupTable[1], and troops
 * sums the second value of each pair, starting from offset groupTable[0]. So a split must add a
 * stack while keeping the same sum, and a dismissal must drop only the dismissed stack's troops.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArmyTest {

    static int pairs() {
        return GameMain.groupTable[1];
    }

    static int troops() {
        int total = 0;
        for (int i = 0; i < pairs(); i++) {
            total += GameMain.inventory[GameMain.groupTable[0] + i * 2 + 1];
        }
        return total;
    }

    @Test
    public void aSplitKeepsTheTotalAndADismissedStackIsGone() {
        NewGameTest.newGame();
        InGameMenuTest.open('3', 15);
        // The army screen, state 15, opens with two stacks, so the third cell is the empty split
        // target.
        assertEquals(2, pairs());
        int total = troops();
        // The first stack: its popup, Split, then the empty third cell as the target.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(17);
        Phone.press(Phone.FIRE);
        Phone.waitState(15);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(26);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(15);
        assertEquals("a new stack", 3, pairs());
        assertEquals("the same troops", total, troops());
        // The new stack, dismissed after the confirmation.
        int moved = GameMain.inventory[GameMain.groupTable[0] + 5];
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(17);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(20);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(15);
        assertEquals(2, pairs());
        assertEquals(total - moved, troops());
    }
}
