import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QuestTest {

    /**
     * Four shorts per entity; the second packs x in bits 0 to 4, y in bits 5 to 9 and the sector
     * from bit 10.
     */
    static int entityX(int entity) {
        return GameMain.entities[entity * 4 + 1] & 0x1f;
    }

    static int entityY(int entity) {
        return GameMain.entities[entity * 4 + 1] >> 5 & 0x1f;
    }

    static int sector(int entity) {
        // Sector 31 means the entity is gone.
        return GameMain.entities[entity * 4 + 1] >> 10;
    }

    /**
     * Walks from a few cells away onto the entity, past the messages of a new turn, until it is
     * met: it is gone or asks; then closes the messages that its script shows.
     */
    static void meet(int entity) {
        // Six tries at most; state 5 is a message of a new turn, closed before walking on, and 12
        // is the entity's question.
        for (int tries = 0; tries < 6 && sector(entity) != 31 && GameMain.gameState != 12; tries++) {
            if (GameMain.gameState == 5) {
                Phone.press(Phone.SOFT_LEFT);
                // Time for the next message or state to show.
                Phone.pause(1500);
            } else {
                WalkTest.walk(entityX(entity), entityY(entity));
            }
        }
        closeMessages();
    }

    static void closeMessages() {
        Phone.pause(1000);
        // A message pending in nextState is waited for too, so none is left open.
        while (GameMain.gameState == 5 || GameMain.nextState == 5) {
            Phone.waitState(5);
            Phone.press(Phone.SOFT_LEFT);
            Phone.pause(1500);
        }
    }

    @Test
    public void theTravellersKeyOpensAQuestThatTheGatekeepersChoiceCloses() {
        NewGameTest.newGame();
        // The traveller gives the key and opens quest 1.
        WalkTest.walk(5, 2);
        meet(16);
        assertEquals(1, GameMain.questFlags[1]);
        // groupTable[3] counts the items of the group at groupTable[2]: one, the key, item 37.
        assertEquals(1, GameMain.groupTable[3]);
        assertEquals(37, GameMain.inventory[GameMain.groupTable[2]]);
        // The gatekeeper asks; the first choice gives the key back.
        WalkTest.walk(8, 3);
        WalkTest.walk(11, 3);
        meet(17);
        Phone.waitState(12);
        // FIRE takes the first choice; at most five presses, so a question that stays open does
        // not hang the test.
        for (int presses = 0; presses < 5 && GameMain.gameState == 12; presses++) {
            Phone.press(Phone.FIRE);
        }
        closeMessages();
        assertEquals(2, GameMain.questFlags[1]);
        // Item group empty again: the key was given back.
        assertEquals(0, GameMain.groupTable[3]);
        // The gatekeeper stands at (14,1) after the choice.
        assertEquals(14, entityX(17));
        assertEquals(1, entityY(17));
    }
}
