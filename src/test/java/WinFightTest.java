/*
 * Typing the WINFIGHT cheat during a battle leads to state 23.
 */
import org.junit.Test;

public class WinFightTest {

    @Test
    public void winFightWinsTheBattleInProgress() throws Exception {
        BattleTest.toBattle();
        Cheats.type(Cheats.WINFIGHT);
        Phone.waitState(23);
    }
}
