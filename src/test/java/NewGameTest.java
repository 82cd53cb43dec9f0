import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class NewGameTest {

    /** From the main menu: new game, the intro, the second hero, a two-letter name, the map. */
    static void newGame() {
        HelpAboutTest.toMainMenu();
        Phone.press(Phone.SOFT_LEFT);
        // 5 is the intro message.
        Phone.waitState(5);
        Phone.press(Phone.SOFT_LEFT);
        // 27 is the hero choice; DOWN takes the second hero.
        Phone.waitState(27);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_RIGHT);
        // 10 is the name entry; these presses leave a two-letter name, as asserted below.
        Phone.waitState(10);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_RIGHT);
        // The welcome message, then the map's first event: its message.
        Phone.waitState(5);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(5);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(0);
    }

    @Test
    public void aNewGameLeadsThroughHeroAndNameToTheMapWithTheHeroOnIt() {
        newGame();
        // The second hero: item 24 in the heroes' group, its template in the squad.
        assertEquals(1, GameMain.inventory[GameMain.groupTable[4] + 1]);
        assertEquals(24, GameMain.inventory[GameMain.groupTable[4]]);
        assertEquals(10, GameMain.squad.length);
        // Ten template entries per hero, the second hero's from 10: squad[8] matches
        // unitTemplates[18].
        assertEquals(GameMain.unitTemplates[10 + 8], GameMain.squad[8]);
        assertEquals(2, GameMain.heroName.length);
        // The start sector's map, and the hero where the entities put him.
        assertNotNull(GameMain.currentMap);
        assertEquals(16, GameMain.currentMap[0]);
        // Entity 0's second short packs x in bits 0 to 4 and y in bits 5 to 9.
        assertEquals(3, GameMain.entities[1] & 0x1f);
        assertEquals(3, GameMain.entities[1] >> 5 & 0x1f);
        assertEquals(50, GameMain.gold);
    }
}
