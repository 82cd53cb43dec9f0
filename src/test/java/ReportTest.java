import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReportTest {

    /** Whether the bytes hold the run. */
    static boolean holds(byte[] bytes, byte[] run) {
        for (int at = 0; at + run.length <= bytes.length; at++) {
            int i = 0;
            while (i < run.length && bytes[at + i] == run[i]) {
                i++;
            }
            if (i == run.length) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theReportOfAWonBattleNamesEachUnitTypeThatJoinsTheArmyOnALineOfItsOwn() {
        BattleTest.toBattle();
        BattleTest.win();
        int joined = 0;
        for (int at = GameMain.groupTable[0]; at < GameMain.groupTable[0] + GameMain.groupTable[1] * 2; at += 2) {
            int type = GameMain.inventory[at];
            if (type >= 15) {
                joined++;
                // The type's name from the type table, a blank, its count in digit glyphs, a line break.
                int name = GameMain.rowLengths[type * 8] >> 7, from = GameMain.textOffsets[name];
                String count = String.valueOf(GameMain.inventory[at + 1]);
                byte[] line = new byte[GameMain.textOffsets[name + 1] - from + count.length() + 2];
                System.arraycopy(GameMain.textData, from, line, 0, line.length - count.length() - 2);
                line[line.length - count.length() - 2] = -1;
                for (int i = 0; i < count.length(); i++) {
                    line[line.length - count.length() - 1 + i] = (byte) (count.charAt(i) - '0');
                }
                line[line.length - 1] = -2;
                assertTrue("the line of type " + type, holds(GameMain.altTileData, line));
            }
        }
        assertTrue("troops joined", joined > 0);
    }
}
