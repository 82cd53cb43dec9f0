import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    /**
     * Each unit takes eight shorts in unitData; the first packs x in bits 5 to 9 and y in bits 10
     * to 14.
     */
    static int x(int unit) {
        return GameMain.unitData[unit * 8] >> 5 & 31;
    }

    static int y(int unit) {
        return GameMain.unitData[unit * 8] >> 10 & 31;
    }

    /**
     * The second short is the unit's hit points; 0 or less is beaten.
     */
    static int hp(int unit) {
        return GameMain.unitData[unit * 8 + 1];
    }

    /**
     * Side 0 is the player's, any other the computer's.
     */
    static int side(int unit) {
        return GameMain.unitData[unit * 8 + 5] >> 4;
    }

    static int units() {
        return GameMain.unitData.length / 8;
    }

    /** A new game, then the hero walks into the enemy army east of the start. */
    static void toBattle() {
        NewGameTest.newGame();
        WalkTest.walk(7, 3);
        WalkTest.walk(11, 3);
        WalkTest.walk(11, 5);
        Phone.waitState(4);
    }

    /**
     * The player may act: the battle state, no move or attack under way and no state change
     * pending (-100).
     */
    static boolean playersTurn() {
        return GameMain.gameState == 4 && GameMain.activeUnit == 0 && GameMain.canAct && !GameMain.unitMoving
                && !GameMain.attackPending && !GameMain.isBusy && GameMain.nextState == -100;
    }

    /** The active unit goes for the nearest living enemy: onto it when in its range, else toward it. */
    static void act() {
        // 99 is more than any distance on the 7 by 7 board, so the first living enemy always
        // replaces it.
        int me = GameMain.selectedIndex, enemy = -1, distance = 99;
        for (int u = 0; u < units(); u++) {
            int d = Math.abs(x(u) - x(me)) + Math.abs(y(u) - y(me));
            if (side(u) != 0 && hp(u) > 0 && d < distance) {
                enemy = u;
                distance = d;
            }
        }
        int toX = x(enemy), toY = y(enemy);
        // moveCostMap has two leading entries, then one per cell of the 7-wide board row by row; 0
        // is out of reach. Cell (3,4) is at 2 + 3 + 4 * 7 = 33.
        if (GameMain.moveCostMap[2 + toX + toY * 7] == 0) {
            // Out of reach: the free reachable cell nearest the enemy, by steps along rows and
            // columns.
            int best = 99;
            for (int cx = 0; cx < 7; cx++) {
                for (int cy = 0; cy < 7; cy++) {
                    boolean taken = false;
                    for (int u = 0; u < units(); u++) {
                        taken |= hp(u) > 0 && x(u) == cx && y(u) == cy;
                    }
                    int d = Math.abs(cx - x(enemy)) + Math.abs(cy - y(enemy));
                    if (GameMain.moveCostMap[2 + cx + cy * 7] > 0 && !taken && d < best) {
                        best = d;
                        toX = cx;
                        toY = cy;
                    }
                }
            }
        }
        choose(toX, toY);
    }

    /** Moves the board cursor to the cell and presses FIRE. */
    static void choose(int toX, int toY) {
        point(toX, toY);
        Phone.press(Phone.FIRE);
    }

    static void point(int toX, int toY) {
        // At most seven steps on each axis, so a cursor that cannot reach the cell ends the loop
        // instead of hanging.
        for (int i = 0; i < 7 && GameMain.cursorTileX != toX; i++) {
            Phone.press(GameMain.cursorTileX < toX ? Phone.RIGHT : Phone.LEFT);
        }
        for (int i = 0; i < 7 && GameMain.cursorTileY != toY; i++) {
            Phone.press(GameMain.cursorTileY < toY ? Phone.DOWN : Phone.UP);
        }
    }

    static void waitForPlayersTurn() {
        Phone.waitUntil("the player's turn", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return playersTurn();
            }
        });
    }

    /** The player's units beat weak enemies by attacks, and the victory text shows. */
    static void win() {
        // Weak enemies, so that a few blows end the fight.
        for (int u = 0; u < units(); u++) {
            if (side(u) != 0) {
                // One hit point, so that any blow beats the unit.
                GameMain.unitData[u * 8 + 1] = 1;
            }
        }
        // A minute's limit; an unfinished fight then fails the assertions below instead of
        // hanging.
        long end = System.currentTimeMillis() + 60000;
        while (GameMain.gameState == 4 && System.currentTimeMillis() < end) {
            if (playersTurn()) {
                act();
            }
            // The game runs between checks, including the computer side's turns.
            Phone.pause(50);
        }
        for (int u = 0; u < units(); u++) {
            assertTrue("enemy " + u + " beaten", side(u) == 0 || hp(u) <= 0);
        }
        // 23 is the victory text.
        Phone.waitState(23);
    }

    /** One enemy is left, and the player's units take a single point from its strikes. */
    static int oneEnemyLeft() {
        int enemy = -1;
        // Every enemy is set to 0 hit points; the loop runs downward, so the one returned is the
        // lowest-numbered, for the caller to give hit points again.
        for (int u = units() - 1; u >= 0; u--) {
            if (side(u) != 0) {
                GameMain.unitData[u * 8 + 1] = 0;
                enemy = u;
            } else {
                // The fourth short is the defence bonus, as DamageTest sets it: 100 leaves the
                // enemy's strikes at the least damage.
                GameMain.unitData[u * 8 + 3] = 100;
            }
        }
        return enemy;
    }

    /** On the player's turn, the battle menu's entry under the digit key. */
    static void battleMenu(char entry) {
        waitForPlayersTurn();
        Phone.press(Phone.SOFT_RIGHT);
        // 11 is the battle menu.
        Phone.waitState(11);
        Phone.press(entry);
    }

    /** Fight on, from the battle menu: the cells are marked anew for the unit whose turn it is. */
    static void fightOn() {
        battleMenu('3');
        Phone.waitState(4);
        waitForPlayersTurn();
    }

    static void waitForNextUnit(final int first) {
        Phone.waitUntil("the next unit", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                // Another unit's turn, so that its strike is not taken for the first's.
                return playersTurn() && GameMain.selectedIndex != first;
            }
        });
    }

    @Test
    public void attacksWinTheBattleAndTheEnemyArmyIsGoneFromTheMap() {
        toBattle();
        win();
        // The victory text, closed with the right soft key.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(0);
        // Entity 1's sector field, bits 10 and up, is no longer 0 once the army is gone.
        assertTrue("the army's entity is gone", GameMain.entities[1 * 4 + 1] >> 10 != 0);
    }
}
