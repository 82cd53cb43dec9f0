import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class DamageTest {

    /**
     * The least and the most damage of a strike with these figures, attack and defence, computed
     * as computeDamage does and divided by the divisor.
     */
    static int[] bounds(int figures, int attack, int defence, int divisor) {
        int[] range = {Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (int draw = 0; draw <= attack * 128; draw++) {
            int b = figures * 3 * (attack * 128 + draw);
            int damage = Math.max(1, (b + b / 20 * (attack - defence) >> 8) / divisor);
            range[0] = Math.min(range[0], damage);
            range[1] = Math.max(range[1], damage);
        }
        return range;
    }

    /**
     * Places the enemy at x,y with hit points to spare, chooses it and returns the damage of the
     * selected unit's strike. FIRE is held while the hit points are watched: the enemy's turn and
     * its strikes may follow at once.
     */
    static int strike(final int enemy, int x, int y) {
        short[] units = GameMain.unitData;
        units[enemy * 8] = (short) (units[enemy * 8] & 31 | x << 5 | y << 10);
        units[enemy * 8 + 1] = 1000;
        BattleTest.point(x, y);
        GameMain.instance.keyPressed(Phone.FIRE);
        Phone.waitUntil("the strike", new Callable<Boolean>() {
            public Boolean call() {
                return BattleTest.hp(enemy) < 1000;
            }
        });
        int damage = 1000 - BattleTest.hp(enemy);
        GameMain.instance.keyReleased(Phone.FIRE);
        return damage;
    }

    @Test
    public void theTargetsDefenceCutsTheDamageOfAStrike() {
        BattleTest.toBattle();
        BattleTest.waitForPlayersTurn();
        short[] units = GameMain.unitData, types = GameMain.rowLengths;
        int me = GameMain.selectedIndex, x = BattleTest.x(me), y = BattleTest.y(me), enemy = 0;
        while (BattleTest.side(enemy) == 0) {
            enemy++;
        }
        // The enemy stands beside the active unit in the same row, with a defence bonus of 15.
        int cx = x + 1;
        for (int u = 0; u < BattleTest.units(); u++) {
            cx = BattleTest.x(u) == x + 1 && BattleTest.y(u) == y || x == 6 ? x - 1 : cx;
        }
        units[enemy * 8 + 3] = 15;
        // A strike beside the unit uses the first attack and defence of the two types.
        int kind = units[me * 8] & 31, figureHp = types[kind * 8 + 1], figures = (BattleTest.hp(me) + figureHp - 1) / figureHp;
        int attack = Math.max(2, (types[kind * 8 + 3] & 31) + (units[me * 8 + 2] & 15));
        int defence = types[(units[enemy * 8] & 31) * 8 + 3] >> 5 & 31;
        int[] defended = bounds(figures, attack, defence + 15, 1), open = bounds(figures, attack, defence, 1);
        int damage = strike(enemy, cx, y);
        assertTrue(damage + " in " + defended[0] + ".." + defended[1], damage >= defended[0] && damage <= defended[1]);
        assertTrue("the defence counts", defended[1] < open[0]);
    }
}
