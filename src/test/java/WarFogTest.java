/*
 * Typing the WARFOG cheat twice in a new game turns the fog of war off, then back on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WarFogTest {

    @Test
    public void warFogSwitchesTheFogOffAndOn() throws Exception {
        NewGameTest.newGame();
        Cheats.type(Cheats.WARFOG);
        assertEquals(false, GameMain.fogOfWar);
        Cheats.type(Cheats.WARFOG);
        assertEquals(true, GameMain.fogOfWar);
    }
}
