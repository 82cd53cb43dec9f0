import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

    static void toMainMenu() {
        Phone.start(null);
        // State 25 comes first; the left soft key leads on to the main menu, state 1.
        Phone.waitState(25);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(1);
    }

    @Test
    public void helpAndAboutShowTheirTextsInPagesAndGoBack() {
        toMainMenu();
        // Two steps down to Help.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(7);
        // More than 20 lines, so there is something to scroll.
        assertTrue("help runs over more than one page", GameMain.textLines.length > 20);
        // A held key scrolls a line a frame.
        Phone.press(Phone.DOWN);
        assertTrue("scrolled down", GameMain.textScroll > 0);
        Phone.press(Phone.UP);
        assertEquals("scrolled back to the first line", 0, GameMain.textScroll);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(1);

        // One step further down to About.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(6);
        // The about text's version marker is replaced by the suite's MIDlet-Version, 1.0.0: the
        // digit glyphs 1 and 0 and the full stop's glyph, 62.
        String about = "";
        for (int i = GameMain.textOffsets[557]; i < GameMain.textOffsets[558]; i++) {
            // Bytes are glyph numbers, joined with commas so that the end can be matched.
            about += GameMain.textData[i] + ",";
        }
        assertTrue(about, about.endsWith("1,62,0,62,0,"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(1);
    }
}
