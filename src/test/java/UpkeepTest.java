import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

public class UpkeepTest {

    static void endTurn() {
        // This is final so the anonymous Callable can read it.
        final int turn = GameMain.turn;
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(13);
        // Key 7 picks the menu's seventh entry, End turn.
        Phone.press('7');
        Phone.waitUntil("the next turn", new Callable<Boolean>() {
            public Boolean call() {
                return GameMain.turn == turn + 1;
            }
        });
    }

    @Test
    public void eachTurnChargesUpkeepAndAHeroThatCannotBePaidLeaves() {
        NewGameTest.newGame();
        // The scout's upkeep: cost 4 at level 0.
        endTurn();
        // The new game's 50 gold minus the cost of 4.
        assertEquals(46, GameMain.gold);
        // This is one gold below the cost.
        GameMain.gold = 3;
        Phone.waitState(0);
        endTurn();
        assertEquals("not paid", 3, GameMain.gold);
        // -1 in the hero's state byte marks the hero as gone.
        assertEquals("the hero's state byte", -1, GameMain.inventory[GameMain.groupTable[4] + 1]);
        // No hero is left: the end screen.
        Phone.waitState(24);
    }
}
