import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTurnTest {

    @Test
    public void theComputerSideMovesInItsTurnAndTheTurnComesBack() {
        BattleTest.toBattle();
        int[] before = new int[BattleTest.units()];
        for (int u = 0; u < before.length; u++) {
            // Each unit's packed position, to see which enemy has moved.
            before[u] = GameMain.unitData[u * 8];
        }
        boolean moved = false;
        long end = System.currentTimeMillis() + 60000;
        // The player's units step toward the enemy until the computer side has had its turn: its
        // turn is over within a key press, so it is seen by its units' moves.
        while (!moved && GameMain.gameState == 4 && System.currentTimeMillis() < end) {
            if (BattleTest.playersTurn()) {
                BattleTest.act();
            }
            for (int u = 0; u < before.length; u++) {
                // Any change in an enemy's first short counts as a move.
                moved |= BattleTest.side(u) != 0 && GameMain.unitData[u * 8] != before[u];
            }
            Phone.pause(20);
        }
        assertTrue("an enemy moved", moved);
        // After the computer's turn, the turn must come back to the player.
        BattleTest.waitForPlayersTurn();
    }
}
