/*
 * Plays a battle until every unit has acted and it is the player's turn, then opens the spell
 * shop. With gold one short of the first listed spell's price, buying shows a message that returns
 * to state 22. With 100 gold the spell becomes the selected item for targeting. Its price is only
 * taken once it is cast on a living enemy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {

    @Test
    public void theSpellShopRefusesWithoutGoldAndABoughtSpellCostsItsPrice() {
        BattleTest.toBattle();
        // Once every unit has acted, a new round opens the spell shop on the left soft key.
        long end = System.currentTimeMillis() + 60000;
        while (!(GameMain.allUnitsDone && BattleTest.playersTurn()) && System.currentTimeMillis() < end) {
            if (BattleTest.playersTurn()) {
                BattleTest.act();
            }
            Phone.pause(20);
        }
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(22);
        int spell = GameMain.listEntries[0];
        // itemDefs keeps four values per item, and the fourth is the price.
        int price = GameMain.itemDefs[spell * 4 + 3];
        // One gold short: for example, 29 for a price of 30.
        GameMain.gold = price - 1;
        Phone.press(Phone.SOFT_RIGHT);
        // Message 472, not enough gold, then back to the shop.
        Phone.waitState(5);
        assertEquals(22, GameMain.returnState);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(22);
        GameMain.gold = 100;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(4);
        assertTrue("choosing the spell's target", GameMain.itemMode);
        assertEquals(spell, GameMain.selectedItem);
        // Cast on an enemy: now it is paid.
        for (int u = 0; u < BattleTest.units(); u++) {
            if (BattleTest.side(u) != 0 && BattleTest.hp(u) > 0) {
                // Each axis gets at most seven presses, each one moving the cursor a cell toward
                // the first living enemy's column, then its row.
                for (int i = 0; i < 7 && GameMain.cursorTileX != BattleTest.x(u); i++) {
                    Phone.press(GameMain.cursorTileX < BattleTest.x(u) ? Phone.RIGHT : Phone.LEFT);
                }
                for (int i = 0; i < 7 && GameMain.cursorTileY != BattleTest.y(u); i++) {
                    Phone.press(GameMain.cursorTileY < BattleTest.y(u) ? Phone.DOWN : Phone.UP);
                }
                break;
            }
        }
        Phone.press(Phone.FIRE);
        // Paid at the cast, from the 100 set before choosing.
        assertEquals(100 - price, GameMain.gold);
    }
}
