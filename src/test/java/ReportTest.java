/*
 * Checks that a won battle leaves no troop type of the player's army smaller, and that for each
 * type that grew, the composed report holds a line naming its recruits. army sums the inventory's
 * first group into counts per type, once before the win and once after. For each grown type the
 * test builds the expected bytes from the text tables. holds then searches for those bytes in the
 * composed text.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReportTest {

    /** Whether the bytes hold the run. */
    static boolean holds(byte[] bytes, byte[] run) {
        // Slides the run over each start where it still fits. An empty run matches at once, and a
        // run longer than bytes is never found.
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

    /** The army's troops by unit type. */
    static int[] army() {
        int[] troops = new int[21];
        // The first group starts at groupTable[0] and holds groupTable[1] pairs of type and count.
        // For example, 3 pairs from offset 10 read indices 10 to 15. Types must stay below 21, the
        // array's size.
        for (int at = GameMain.groupTable[0]; at < GameMain.groupTable[0] + GameMain.groupTable[1] * 2; at += 2) {
            troops[GameMain.inventory[at]] += GameMain.inventory[at + 1];
        }
        return troops;
    }

    @Test
    public void aWonBattleKeepsTheSurvivorsAndTheReportNamesEachRecruitOnALineOfItsOwn() {
        BattleTest.toBattle();
        int[] before = army();
        assertTrue("a new game's army of the player's types", before[15] > 0 && before[16] > 0);
        // The enemies' types have no attack, so their strikes do no harm: no troop falls.
        for (int u = 0; u < BattleTest.units(); u++) {
            if (BattleTest.side(u) != 0) {
                // The low five bits of a unit's first field pick its type, and each type entry has
                // eight fields. This clears the low five bits of field 3.
                GameMain.unitTypes[(GameMain.unitData[u * 8] & 0x1f) * 8 + 3] &= ~0x1f;
            }
        }
        BattleTest.win();
        int[] after = army();
        int joined = 0;
        for (int type = 15; type <= 20; type++) {
            assertTrue("the troops of type " + type + " stay", after[type] >= before[type]);
            if (after[type] > before[type]) {
                joined++;
                // The type's name from the type table, a blank, the recruits in digit glyphs, a line break.
                int name = GameMain.unitTypes[type * 8] >> 7, from = GameMain.textOffsets[name];
                String count = String.valueOf(after[type] - before[type]);
                // The length is the name's length (the next offset minus this one), plus the
                // digits, plus two marker bytes. For example, a 5-byte name and 12 recruits give 5
                // + 2 + 2 = 9 bytes.
                byte[] line = new byte[GameMain.textOffsets[name + 1] - from + count.length() + 2];
                System.arraycopy(GameMain.textData, from, line, 0, line.length - count.length() - 2);
                line[line.length - count.length() - 2] = -1;
                for (int i = 0; i < count.length(); i++) {
                    // Each decimal digit becomes its value, so "12" becomes the bytes 1 and 2.
                    line[line.length - count.length() - 1 + i] = (byte) (count.charAt(i) - '0');
                }
                line[line.length - 1] = -2;
                assertTrue("the line of type " + type, holds(GameMain.composedText, line));
            }
        }
        assertTrue("troops joined", joined > 0);
    }
}
