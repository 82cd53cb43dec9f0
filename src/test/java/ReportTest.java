import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReportTest {

    /** Whether the bytes hold text id's bytes as a run. */
    static boolean holdsText(byte[] bytes, int id) {
        int from = GameMain.textOffsets[id], length = GameMain.textOffsets[id + 1] - from;
        for (int at = 0; at + length <= bytes.length; at++) {
            int i = 0;
            while (i < length && bytes[at + i] == GameMain.textData[from + i]) {
                i++;
            }
            if (i == length) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theReportOfAWonBattleNamesEachUnitTypeThatJoinsTheArmy() {
        BattleTest.toBattle();
        BattleTest.win();
        int joined = 0;
        for (int at = GameMain.groupTable[0]; at < GameMain.groupTable[0] + GameMain.groupTable[1] * 2; at += 2) {
            int type = GameMain.inventory[at];
            if (type >= 15) {
                joined++;
                assertTrue("the name of type " + type, holdsText(GameMain.altTileData, GameMain.rowLengths[type * 8] >> 7));
            }
        }
        assertTrue("troops joined", joined > 0);
    }
}
