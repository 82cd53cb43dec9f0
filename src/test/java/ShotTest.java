import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShotTest {

    /**
     * The least and the most damage of a shot with these figures, attack and defence: the random
     * draw ranges over half the scaled attack, and the damage is divided by the divisor.
     */
    static int[] bounds(int figures, int attack, int defence, int divisor) {
        int[] range = {Integer.MAX_VALUE, Integer.MIN_VALUE};
        // The draw runs from 0 to attack * 128 inclusive. With 1 figure, attack 2, defence 2 and
        // divisor 1, b goes from 768 to 1536, which gives 3 to 6.
        for (int draw = 0; draw <= attack * 128; draw++) {
            int b = figures * 3 * (attack * 128 + draw);
            // The shift binds looser than +, so the whole sum is shifted. Each point of attack
            // over defence adds b / 20, and the result is never below 1.
            int damage = Math.max(1, (b + b / 20 * (attack - defence) >> 8) / divisor);
            range[0] = Math.min(range[0], damage);
            range[1] = Math.max(range[1], damage);
        }
        return range;
    }

    /** The selected unit, made a shooter, shoots at the enemy placed at x,y. */
    static void shoot(int enemy, int x, int y, int divisor) {
        short[] units = GameMain.unitData, types = GameMain.unitTypes;
        int me = GameMain.selectedIndex, archer = 0;
        // The first type with bit 0 of byte 2 set becomes the shooter. The table must hold at
        // least one.
        while ((types[archer * 8 + 2] & 1) == 0) {
            archer++;
        }
        // Only the low 5 bits, the type, are replaced. The higher bits stay.
        units[me * 8] = (short) (units[me * 8] & ~31 | archer);
        // A shot uses the second attack and defence of the two types.
        int figures = (BattleTest.hp(me) + types[archer * 8 + 1] - 1) / types[archer * 8 + 1];
        // Attack is the low 5 bits of type byte 4 plus the low 4 bits of unit byte 2, at least 2.
        int attack = Math.max(2, (types[archer * 8 + 4] & 31) + (units[me * 8 + 2] & 15));
        // Defence is bits 5 to 9 of the enemy type's byte 4 plus the enemy's byte 3.
        int defence = (types[(units[enemy * 8] & 31) * 8 + 4] >> 5 & 31) + units[enemy * 8 + 3];
        int[] bounds = bounds(figures, attack, defence, divisor);
        int damage = DamageTest.strike(enemy, x, y);
        assertTrue(damage + " in " + bounds[0] + ".." + bounds[1], damage >= bounds[0] && damage <= bounds[1]);
    }

    @Test
    public void aShotIsHalvedWhenBlockedCellsMakeTheWayLongerThanItsRange() {
        BattleTest.toBattle();
        // Two cells away in the shooter's row, with the way open: the full damage.
        GameMain.blockedTiles = new byte[8];
        BattleTest.fightOn();
        int enemy = BattleTest.oneEnemyLeft();
        int first = GameMain.selectedIndex;
        shoot(enemy, BattleTest.x(first) + 2, BattleTest.y(first), 1);
        // The next unit shoots at the enemy two cells away, walled in by blocked cells but for the
        // far side: the way around is longer than the range, and the damage is halved.
        BattleTest.waitForNextUnit(first);
        // Rows are staggered. On even rows the upper and lower neighbours sit at x-1 and x, on odd
        // rows at x and x+1.
        int x = BattleTest.x(GameMain.selectedIndex) + 2, y = BattleTest.y(GameMain.selectedIndex), side = y % 2 == 0 ? -1 : 1;
        // This blocks the near side and the near upper and lower neighbours, leaving (x+1,y) and
        // the far diagonals open.
        GameMain.blockedTiles = new byte[] {0, 0, (byte) (x - 1), (byte) y, (byte) x, (byte) (y - 1),
                (byte) (x + side), (byte) (y - 1), (byte) x, (byte) (y + 1), (byte) (x + side), (byte) (y + 1)};
        shoot(enemy, x, y, 2);
    }
}
