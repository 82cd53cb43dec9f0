/** Types one of the game's cheat codes on the phone's digit keys, read from GameMain at run time. */
public class Cheats {
    /**
     * Indices into GameMain's cheatCodes table.
     */
    public static final int WINFIGHT = 0, ADDMANA = 1, INCARMY = 2, WARFOG = 3;

    public static void type(int index) throws Exception {
        java.lang.reflect.Field codes = GameMain.class.getDeclaredField("cheatCodes");
        // The field is private, so it is read by reflection.
        codes.setAccessible(true);
        int code = ((int[]) codes.get(null))[index];
        // Each key press shifts its digit's key code's low four bits into the cheat buffer.
        for (int shift = 20; shift >= 0; shift -= 4) {
            Phone.press('0' + (code >> shift & 0xf));
        }
    }
}
