/*
 * Walks a new game to entity 32 and starts the battle there. It checks that companion 33 joins the
 * heroes' group and that the two sides start with equal hit point totals. After winning, text
 * entry 415 is shown and the right soft key leads to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {

    @Test
    public void theFinalBattleSplitsTheArmyAndWonForTheFirstSideShowsItsEndingThenTheMainMenu() {
        NewGameTest.newGame();
        // East into sector 1, to entity 32 at (2,3).
        WalkTest.walk(7, 3);
        WalkTest.walk(8, 6);
        WalkTest.walk(10, 8);
        WalkTest.walk(14, 8);
        WalkTest.walk(15, 8);
        WalkTest.walk(2, 5);
        WalkTest.walk(2, 3);
        Phone.waitState(12);
        assertEquals(32, GameMain.metEntity);
        Phone.press(Phone.FIRE);
        Phone.waitState(4);
        // Companion 33 has joined the heroes' group, and the two sides are halves of the army.
        assertEquals(33, GameMain.inventory[GameMain.groupTable[4] + 2]);
        int[] hp = new int[2];
        for (int u = 0; u < BattleTest.units(); u++) {
            // Side 0 is the player's, and every other side adds to the second total.
            hp[BattleTest.side(u) == 0 ? 0 : 1] += BattleTest.hp(u);
        }
        assertEquals(hp[0], hp[1]);
        BattleTest.win();
        // Entry 415's bytes run from textOffsets[415] up to, but not including, textOffsets[416],
        // and the composed text must equal them exactly.
        int from = GameMain.textOffsets[415], to = GameMain.textOffsets[416];
        byte[] ending = new byte[to - from];
        System.arraycopy(GameMain.textData, from, ending, 0, ending.length);
        assertArrayEquals(ending, GameMain.composedText);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(1);
    }
}
