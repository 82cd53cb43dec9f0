/*
 * Plays a new game in a separate run that saves through the system menu. It then starts again from
 * the same home directory. It checks that the main menu offers loading first and that the loaded
 * game matches the save: the hero's packed cell, gold, moves, squad, hero form, name length and
 * explored cells.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

public class SaveLoadTest {

    /**
     * The two soft keys as steps of a script run by Phone.runAlone.
     */
    static final String SL = "key:" + Phone.SOFT_LEFT, SR = "key:" + Phone.SOFT_RIGHT;

    @Test
    public void aSavedGameIsLoadedAfterARestart() throws Exception {
        String home = Files.createTempDirectory("phone").toString();
        // A new game as NewGameTest plays it, two steps to the right, then the system menu's save.
        Phone.runAlone(home, "state:25", SL, "state:1", SL, "state:5", SL, "state:27", "key:" + Phone.DOWN, SR,
                "state:10", SL, "key:" + Phone.RIGHT, SL, SR, "state:5", SL, "state:5", SL, "state:0",
                "key:" + Phone.RIGHT, "key:" + Phone.RIGHT, "key:" + Phone.FIRE, "key:" + Phone.FIRE, "wait:2000",
                "state:0", SR, "state:18", "key:" + Phone.FIRE, "state:5", SL, "state:0");

        Phone.start(home);
        Phone.waitState(1);
        assertEquals("Load game first", 1, GameMain.mainMenuItems[0]);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(0);
        // The hero's entry packs x in bits 0 to 4, y in bits 5 to 9 and the rest above, so this is
        // cell (5,3) with 0 on top.
        assertEquals(5, GameMain.entities[1] & 0x1f);
        assertEquals(3, GameMain.entities[1] >> 5 & 0x1f);
        assertEquals(0, GameMain.entities[1] >> 10);
        assertEquals(50, GameMain.gold);
        assertEquals(2, GameMain.movesUsed);
        assertEquals(10, GameMain.squad.length);
        assertEquals(24, GameMain.inventory[GameMain.groupTable[4]]);
        assertEquals(2, GameMain.heroName.length);
        // Tiles are read at 3 + x + y * 16, and 256 further on, cell (5,3) reads 1.
        assertEquals("the explored cells", 1, GameMain.currentMap[3 + 256 + 5 + 3 * 16]);
    }
}
