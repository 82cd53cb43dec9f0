import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTurnTest {

    @Test
    public void theComputerSideMovesAndAttacksInItsTurn() {
        BattleTest.toBattle();
        int[] before = new int[BattleTest.units() * 3];
        for (int u = 0; u < BattleTest.units(); u++) {
            before[u * 3] = BattleTest.x(u);
            before[u * 3 + 1] = BattleTest.y(u);
            before[u * 3 + 2] = BattleTest.hp(u);
        }
        boolean enemyTurn = false;
        long end = System.currentTimeMillis() + 60000;
        // The player's units step toward the enemy until the computer side has had its turn.
        while (!(enemyTurn && BattleTest.playersTurn()) && GameMain.gameState == 4 && System.currentTimeMillis() < end) {
            if (BattleTest.playersTurn()) {
                BattleTest.act();
            }
            enemyTurn |= GameMain.activeUnit != 0;
            Phone.pause(20);
        }
        assertTrue("the computer side's turn came", enemyTurn);
        boolean acted = false;
        for (int u = 0; u < BattleTest.units(); u++) {
            if (BattleTest.side(u) != 0) {
                acted |= BattleTest.x(u) != before[u * 3] || BattleTest.y(u) != before[u * 3 + 1];
            } else {
                acted |= BattleTest.hp(u) < before[u * 3 + 2];
            }
        }
        assertTrue("an enemy moved or a player's unit was hit", acted);
    }
}
