import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class DamageTest {

    /**
     * Places the enemy at x,y with hit points to spare, chooses it and returns the damage of the
     * selected unit's strike. FIRE is held while the hit points are watched: the enemy's turn and
     * its strikes may follow at once.
     */
    static int strike(final int enemy, int x, int y) {
        short[] units = GameMain.unitData;
        // Keeps the low five bits of the first short and packs the new x and y.
        units[enemy * 8] = (short) (units[enemy * 8] & 31 | x << 5 | y << 10);
        // So many hit points that one strike cannot beat the enemy, and the damage is 1000 minus
        // what is left.
        units[enemy * 8 + 1] = 1000;
        BattleTest.point(x, y);
        Phone.hold(Phone.FIRE);
        Phone.waitUntil("the strike", new Callable<Boolean>() {
            public Boolean call() {
                return BattleTest.hp(enemy) < 1000;
            }
        });
        int damage = 1000 - BattleTest.hp(enemy);
        // Released only once the damage is read.
        GameMain.instance.keyReleased(Phone.FIRE);
        return damage;
    }

    /** The active unit strikes the enemy placed beside it in its row, on a cell no other unit holds. */
    static int strikeBeside(int enemy, int defenceBonus) {
        // The cell to the right, or on the last column, 6, the one to the left.
        int me = GameMain.selectedIndex, x = BattleTest.x(me), y = BattleTest.y(me), cx = x == 6 ? x - 1 : x + 1;
        for (int u = 0; u < BattleTest.units(); u++) {
            // If another living unit holds that cell, the enemy goes to the mirror cell: x 3, cell
            // 4 becomes 2 * 3 - 4 = 2.
            cx = u != enemy && BattleTest.hp(u) > 0 && BattleTest.x(u) == cx && BattleTest.y(u) == y ? 2 * x - cx : cx;
        }
        // Set before the strike, so the strike's damage takes this bonus into account.
        GameMain.unitData[enemy * 8 + 3] = (short) defenceBonus;
        return strike(enemy, cx, y);
    }

    @Test
    public void theTargetsDefenceCutsAStrikeDownToTheLeastDamage() {
        BattleTest.toBattle();
        // No blocked cells in the move maps of the player's units, so a cell beside them is free.
        GameMain.blockedTiles = new byte[8];
        BattleTest.fightOn();
        int enemy = BattleTest.oneEnemyLeft();
        // With no defence bonus a strike takes more than a point.
        int first = GameMain.selectedIndex;
        assertTrue("an open strike", strikeBeside(enemy, 0) > 1);
        // The next unit strikes it with a defence bonus of 100: the least damage, 1, is left.
        BattleTest.waitForNextUnit(first);
        assertEquals(1, strikeBeside(enemy, 100));
    }
}
