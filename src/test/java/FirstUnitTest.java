import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstUnitTest {

    @Test
    public void theFastestUnitOpensTheBattleEvenOnTheComputersSide() {
        BattleTest.toBattle();
        // The first unit with the most moves; the computer side's units start in column 6.
        int fastest = 0;
        for (int u = 1; u < BattleTest.units(); u++) {
            // The fifth short is the unit's moves; the strict comparison keeps the first unit on a
            // tie.
            fastest = GameMain.unitData[u * 8 + 4] > GameMain.unitData[fastest * 8 + 4] ? u : fastest;
        }
        assertTrue("a computer side's unit is the fastest", BattleTest.side(fastest) != 0);
        BattleTest.waitForPlayersTurn();
        // It has left column 6, so it moved before the player could.
        assertTrue("it acted before the player's first turn", BattleTest.x(fastest) != 6);
    }
}
