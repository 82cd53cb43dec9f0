import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMain extends Canvas implements Runnable {
    /**
     * searchTarget and spawnUnits use 6 directly as the last index, so both depend on this 7 by 7
     * size.
     */
    private static final int BOARD_WIDTH = 7;
    private static final int BOARD_HEIGHT = 7;
    private static final int AI_BLOCKED_TILE_COUNT = 4;
    public static final byte MIN_DISTANCE = 1;
    /**
     * Created at class load. runCommand starts each new thread on this one canvas.
     */
    public static GameMain instance = new GameMain();
    /**
     * Toggled by the WARFOG cheat code.
     */
    public static boolean fogOfWar = true;
    // Right shifts applied to a size for left, centre and right/bottom alignment.
    public static final int[] alignShifts = {31, 1, 0};
    public static byte[] glyphX;
    public static byte[] glyphY;
    public static byte[] glyphWidths;
    public static byte fontHeight;
    public static byte defaultCharWidth;
    public static byte charSpacing;
    public static short[] textOffsets;
    public static byte[] textData;
    public static byte[] glyphPages;
    public static Image[] frameImages = new Image[12];
    public static byte[] frameImageIds;
    public static short[] frameSourceX;
    public static short[] frameSourceY;
    public static short[] frameSourceW;
    public static short[] frameSourceH;
    public static short[] frameTransforms;
    public static short[] partStart;
    public static short[] partOffsetX;
    public static short[] partOffsetY;
    public static short[] partFrames;
    public static boolean needsRedraw = true;
    public static boolean paused = false;
    public static byte difficulty = 1;
    public static byte scrollSpeed = 2;
    public static byte mainMenuMode = 0;
    public static boolean showHints = true;
    public static boolean autoBattle = false;
    public static int gameState = -2;
    /**
     * -100 means no transition is pending. onSelectKey's state 4 handling does nothing while any
     * other value is set.
     */
    public static int nextState = -100;
    public static short[] textLines = null;
    public static short[] detailLines = null;
    public static int listScroll = 0;
    public static int targetCameraX = 0;
    public static int targetCameraY = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int scrollStep = 8;
    public static int firstTileCol;
    public static int firstTileRow;
    public static int ringX;
    public static int ringY;
    public static int maxScrollX = 0;
    public static int maxScrollY = 0;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int drawOffsetY = 16;
    public static int drawOffsetX = 0;
    public static byte[] tileCoordSets = null;
    public static byte[] tileCoords = null;
    public static int boardCols = 9;
    public static int boardRows = 11;
    /**
     * The arrays are sized once from the counts at class load; changing the counts later does not
     * resize them.
     */
    public static int[] primarySlots = new int[boardCols];
    public static int[] secondarySlots = new int[boardRows];
    /**
     * These buffers are sized once from the initial view size and do not follow later changes to
     * boardCols or boardRows.
     */
    public static int[] columnBuffer = new int[boardCols];
    public static int[] rowBuffer = new int[boardRows];
    public static int[] slotTileCols = new int[boardCols];
    public static int[] slotTileRows = new int[boardRows];
    /**
     * The array is sized from boardCols once at class load, so changing boardCols later does not
     * resize it.
     */
    public static int[] slotValues = new int[boardRows];
    public static int[] items = new int[boardCols];
    public static int[] skills = new int[boardRows];
    public static int currentSector = 12;
    public static byte terrainSet = 0;
    public static byte[] currentMap = null;
    public static byte[] moveCostMap = null;
    public static short mapWidth = 0;
    public static short mapHeight = 0;
    public static int contentWidth = 0;
    public static int contentHeight = 0;
    public static int layoutSprite = -1;
    /**
     * Three bytes per slot, 16 slots; see setEntry for the encoding.
     */
    public static byte[] exploredData = new byte[48];
    private static short tileImageId = 0;
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    public static Graphics screenGraphics;
    public static int[] textBoxRects = new int[0];
    public static int[] entryRects = new int[0];
    public static int[] listCellRects = new int[0];
    public static int[] buttonPositions = new int[0];
    /**
     * Set on key press and cleared on release; drawTextLines and drawEntryList read it every frame.
     */
    public static int pressedAction = 0;
    public static long startTime = 0L;
    public static int cursorIndex = 0;
    public static int scrollOffset = 0;
    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * These are {left, top, right, bottom} of the 128 by 176 area that rectIntersectsView tests
     * against.
     */
    /**
     * Used as a rect: left 0, top 0, right 128, bottom 176.
     */
    public static final int[] screenLayout = {0, 0, 128, 176};
    public static final int[] insetLayout = {0, 8, 128, 168};
    public static int[] activeLayout;
    public static short[] screenFrames;
    public static byte[] terrainTypes;
    public static byte[] terrainTypeSets;
    /**
     * Time in milliseconds before which keyPressed ignores keys, after the cheat check.
     */
    public static long inputBlockedUntil;
    private static final int[] cheatCodes;
    public static int cheatBuffer;
    public static boolean cheatWinFight;
    public static int fromSlot;
    public static int toSlot;
    public static int transferCount;
    public static long lastFrameTime;
    public static boolean quitRequested;
    public static long lastInputTime;
    public static boolean repeatPending;
    public static int activeMember;
    public static int callTarget;
    public static int callLength;
    public static int callStep;
    public static int moveTimer;
    public static int pendingMessageId;
    public static boolean messageComposed;
    public static Image logoImage;
    public static int imageCounter;
    public static boolean savedGameExists;
    public static int pendingAction;
    public static int mainMenuCursor;
    public static int mainMenuScroll;
    public static int[] mainMenuItems;
    public static short textScroll;
    public static int menuIndex;
    public static byte[] heroName;
    public static int previewStep;
    public static int comboTimer;
    public static int blinkCount;
    public static int messageHeight;
    public static int messagePage;
    public static boolean aiThinking;
    public static int struckUnit;
    public static short[] pageIds;
    public static short[] menuTargets;
    public static short menuScroll;
    public static short pageScroll;
    public static int pageMode;
    public static boolean textDirty;
    public static boolean tabsDirty;
    public static int pageIndex;
    public static int menuSelection;
    public static short dialogTextId;
    public static int visibleRows;
    public static int cursorBaseIndex;
    public static short followState;
    public static int selectedUnit;
    public static short menuX;
    public static short detailCount;
    public static short detailNameId;
    public static int returnState;
    public static byte[] composedText;
    public static short detailTextId;
    private static final byte[] keyActionTable;
    public static int introTicks;
    private static int threadCommand;
    public static final boolean settingsExist;
    public static int gold;
    public static boolean mapPreview;
    public static int targetSector;
    public static int unitPixelX;
    public static int unitPixelY;
    public static byte[] movePath;
    public static int resumeCursorX;
    public static int resumeCursorY;
    public static boolean unitMoving;
    public static boolean centering;
    public static boolean passMapDirty;
    public static int pendingScript;
    public static int[] sectorEntities;
    public static int[] turnOrder;
    public static short[] scriptCode;
    public static short[] scriptOffsets;
    public static short[] entities;
    public static short[] itemDefs;
    public static byte typeStride;
    public static short[] unitTypes;
    public static byte[] inventory;
    public static byte[] listEntries;
    public static byte[] groupTable;
    public static byte[] blockedTiles;
    public static byte[] questFlags;
    public static short[] squad;
    public static final short[] unitTemplates;
    public static int pathIndex;
    public static int movesUsed;
    public static int turn;
    public static int[] repaintCells;
    public static int activeUnit;
    public static boolean closePreview;
    public static int firstRespawnEntity;
    public static int cursorSaveX;
    public static int cursorSaveY;
    public static boolean mapDirty;
    public static int turnState;
    public static int questGiver;
    public static int questItemHolder;
    public static int seasonMarker;
    public static int eventTurn;
    public static int finalSide;
    public static boolean isDragging;
    public static int pathTargetX;
    public static int pathTargetY;
    public static int metEntity;
    public static int selectedIndex;
    public static int targetUnit;
    public static int cursorTileX;
    public static int cursorTileY;
    public static int lastX;
    public static int lastY;
    public static int[] unitSlots;
    // Each unit takes 8 shorts here.
    public static short[] unitData;
    public static boolean cycleUnits;
    public static byte[] enemyTroops;
    public static boolean attackPending;
    public static boolean isBusy;
    public static boolean areaSpell;
    public static boolean itemMode;
    public static boolean allUnitsDone;
    public static int actionStep;
    public static int selectedItem;
    public static int savedTileX;
    public static int savedTileY;
    public static int hexWidth;
    public static int hexHeight;
    public static boolean canAct;
    public static boolean redrawBoard;
    public static int turnPhase;
    public static boolean checkBattleEnd;
    public static boolean unitTurnOver;
    public static boolean isSpecialAvailable;
    public static int animFrame;
    public static int itemAnchor;
    public static boolean showBlastArea;
    public static boolean stackSplit;
    public static int itemPower;
    public static long unitTurnStartTime;


    static {
        // Visibility checks use this layout, so replacing it changes what clipToRect treats as on
        // screen.
        activeLayout = screenLayout;
        screenFrames = new short[]{-1, 60, 65, 68, 0, 70, 64, 64, 63, 64, 75, 77, 69, 76, 79, 66, 66, 78, 77, 64, 70, 71,
                65, 72, 73, 64, 67, 74, 80};
        terrainTypes = null;
        terrainTypeSets = null;
        inputBlockedUntil = 0L;
        cheatCodes = new int[]{6505544, 3367522, 6432617, 9597796};
        cheatBuffer = -1;
        cheatWinFight = false;
        fromSlot = -1;
        toSlot = -1;
        transferCount = 0;
        lastFrameTime = 0L;
        quitRequested = false;
        lastInputTime = 0L;
        repeatPending = true;
        activeMember = -1;
        callTarget = 0;
        callLength = 0;
        callStep = 0;
        moveTimer = 0;
        pendingMessageId = -1;
        messageComposed = false;
        imageCounter = 0;
        savedGameExists = false;
        pendingAction = -1;
        mainMenuCursor = 0;
        mainMenuScroll = 0;
        textScroll = 0;
        menuIndex = 0;
        heroName = new byte[0];
        previewStep = 0;
        comboTimer = 0;
        blinkCount = 0;
        messageHeight = 0;
        messagePage = 1;
        aiThinking = true;
        struckUnit = -1;
        pageIds = null;
        menuTargets = null;
        menuScroll = 0;
        pageScroll = 0;
        pageMode = 0;
        textDirty = false;
        tabsDirty = false;
        pageIndex = 0;
        menuSelection = -1;
        dialogTextId = -1;
        visibleRows = 0;
        cursorBaseIndex = 0;
        followState = 0;
        keyActionTable = new byte[]{-61, 2, -62, 5, -59, 1, -60, 6, -1, 120, -4, 121, -26, 8, 52, 2, 54, 5, 50, 1, 56, 6,
                53, 8};
        introTicks = -1;
        threadCommand = 0;
        // This is checked once at class load, so creating or deleting store "S" later does not
        // change settingsExist.
        settingsExist = recordStoreExists("S");
        gold = 0;
        mapPreview = false;
        targetSector = -100;
        unitPixelX = 0;
        unitPixelY = 0;
        movePath = null;
        resumeCursorY = 0;
        unitMoving = false;
        centering = false;
        passMapDirty = false;
        pendingScript = -1;
        typeStride = 8;
        unitTemplates = new short[]{0, 0, 100, 1, 1, 0, 1, 1, 7, 3, 0, 0, 100, 0, 0, 0, 1, 1, 8, 4, 0, 0, 100, 0, 0, 1, 2,
                1, 6, 3, 0, 0, 0, 1, 1, 2, 1, 1, 1, 1, 0, 0, 0, 1, 2, 0, 1, 1, 1, 1, 1, 0, 200, 0, 0, 2, 1, 0, 1, 1, 0, 0,
                200, 0, 0, 2, 2, 1, 1, 1, 0, 0, 300, 0, 2, 0, 1, 1, 1, 1, 0, 0, 300, 1, 4, 0, 0, 0, 1, 0, 0, 0, 400, 1,
                1, 1, 1, 1, 0, 1, 0, 0, 400, 1, 1, 4, 2, 0, 0, 1, 0, 0, 500, 0, 0, 3, 1, 1, 1, 0, 0, 0, 500, 0, 2, 4, 2,
                1, 1, 1};
        pathIndex = 0;
        movesUsed = 0;
        turn = 0;
        repaintCells = null;
        activeUnit = 0;
        closePreview = false;
        firstRespawnEntity = 50;
        cursorSaveX = 0;
        cursorSaveY = 0;
        mapDirty = false;
        turnState = 0;
        questGiver = -1;
        questItemHolder = -1;
        seasonMarker = -1;
        eventTurn = -1;
        finalSide = -1;
        isDragging = false;
        pathTargetX = -1;
        pathTargetY = -1;
        metEntity = 1;
        selectedIndex = 0;
        targetUnit = 100;
        cursorTileX = 0;
        cursorTileY = 0;
        lastX = 0;
        lastY = 0;
        cycleUnits = false;
        attackPending = false;
        isBusy = false;
        areaSpell = false;
        itemMode = false;
        allUnitsDone = false;
        actionStep = 0;
        selectedItem = -1;
        savedTileY = 0;
        hexWidth = 16;
        hexHeight = 19;
        canAct = true;
        redrawBoard = true;
        turnPhase = 0;
        checkBattleEnd = false;
        unitTurnOver = false;
        isSpecialAvailable = true;
        animFrame = 0;
        itemAnchor = -1;
        showBlastArea = false;
        stackSplit = false;
        itemPower = 0;
        unitTurnStartTime = 0L;
    }


    public GameMain() {
        // The static field initializer also runs this constructor, so instance always refers to
        // the most recently constructed canvas.
        instance = this;
    }


    public static DataInputStream openResource(String name) {
        // The leading slash makes the name absolute from the root of the jar.
        return new DataInputStream((MainMidlet.instance).getClass().getResourceAsStream("/" + name));
    }


    private static byte[] readBytes(DataInputStream in, int count) throws Exception {
        byte[] data = new byte[count];
        in.readFully(data);
        return data;
    }


    private static short[] readShortArray(DataInputStream in, int count) throws Exception {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }


    private static int alignOffsetX(int width, int align) {
        // 1 and 8 are the MIDP HCENTER and RIGHT anchor bits. HCENTER is tested first, so it wins
        // when both are set.
        if ((align & 0x01) == 1) {
            return -(width >>> 1);
        }
        if ((align & 0x08) == 8) {
            return -width;
        }
        return 0;
    }


    private static int alignOffsetY(int height, int align) {
        // 2 and 32 are the VCENTER and BOTTOM bits, and VCENTER wins when both are set.
        if ((align & 0x02) == 2) {
            return -(height >>> 1);
        }
        if ((align & 0x20) == 32) {
            return -height;
        }
        return 0;
    }


    private static int shiftOffset(int mode, int size) {
        // The mode indexes alignShifts, so only modes 0, 1 and 2 are valid, and a mode of 3
        // throws. For a size of 10 the offsets are 0, -5 and -10. A shift by 31 gives 0 for any
        // non-negative size.
        return -(size >>> alignShifts[mode]);
    }


    private static boolean isOutsideRect(int[] rect, int x, int y, int w, int h) {
        // Rects are {left, top, right, bottom} with right and bottom exclusive, so a box that only
        // touches an edge counts as outside.
        return rect[0] >= x + w || rect[1] >= y + h || rect[2] <= x || rect[3] <= y;
    }


    private static boolean rectIntersectsView(int[] rect) {
        return minInt(rect[2], activeLayout[2]) > maxInt(rect[0], activeLayout[0])
            && minInt(rect[3], activeLayout[3]) > maxInt(rect[1], activeLayout[1]);
    }


    private static void clipToRect(Graphics g, int[] rect) {
        if (rectIntersectsView(rect)) {
            // When the rect does not overlap activeLayout, the clip is left unchanged rather than
            // set to an empty box.
            g.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
        }
    }


    private static boolean clipRegion(Graphics g, int[] rect, int x, int y, int w, int h) {
        if (isOutsideRect(rect, x, y, w, h)) {
            return false;
        }
        // Only overhang on the left and top is trimmed. For x = -3 against rect[0] = 0 with w =
        // 10, the clip starts at 0 and is 7 wide. setClip replaces any earlier clip.
        int clipX = x > rect[0] ? x : rect[0];
        int clipY = y > rect[1] ? y : rect[1];
        int clipW = w;
        if (x < rect[0]) {
            clipW = (w > rect[0] - x) ? w - (rect[0] - x) : 0;
        }
        int clipH = h;
        if (y < rect[1]) {
            clipH = (h > rect[1] - y) ? h - (rect[1] - y) : 0;
        }
        g.setClip(clipX, clipY, clipW, clipH);
        return true;
    }


    // Draws one glyph; ids below -2 refer to an inline sprite drawn instead of a glyph.
    private static int drawChar(Graphics g, int id, int x, int y, int align, int[] rect) {
        // All negative ids take defaultCharWidth as their width, so -1 and -2 only advance the pen.
        int width = charWidth(id);
        if (id >= 0) {
            byte height = fontHeight;
            // Bits 0-1 of align set the x mode and the higher bits set the y mode, each as an
            // index into alignShifts.
            int drawX = x + shiftOffset(align & 0x03, width);
            int drawY = y + shiftOffset(align >>> 2, height);
            if (clipRegion(g, rect, drawX, drawY, width, height)) {
                g.drawRegion(getImage(0), glyphX[id], glyphY[id], width, height, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (id < -2) {
            // The inline sprite is placed one line height below y.
            drawSprites(g, -id, x, y + fontHeight, false, rect);
        }
        return width;
    }


    private static int charWidth(int id) {
        if (id < 0) {
            return defaultCharWidth;
        }
        return glyphWidths[id];
    }


    private static int measureText(byte[] text, int start, int end) {
        int width = 0;
        if (start < end) {
            // Each glyph adds its width minus charSpacing, and one spacing is taken back at the
            // end, so n glyphs get n - 1 gaps. Widths 4, 5 and 6 with charSpacing 1 give 15 - 3 +
            // 1 = 13. An empty range measures 0.
            int spacing = 0 - charSpacing;
            for (int i = start; i < end; i++) {
                width += charWidth(text[i]) + spacing;
            }
            width -= spacing;
        }
        return width;
    }


    private static int getLineHeight() {
        return fontHeight;
    }


    private static void drawText(Graphics g, int stringId, int x, int y, int align, int[] rect) {
        // A stringId of -1 means there is no text.
        if (stringId != -1) {
            // Text for stringId f runs from textOffsets[f] up to, but not including, textOffsets[f
            // + 1], so textOffsets must hold one entry more than there are frames.
            drawTextBytes(g, textData, textOffsets[stringId], textOffsets[stringId + 1],
                x, y, align, rect);
        }
    }


    private static void drawBytes(Graphics g, byte[] text, int x, int y, int align, int[] rect) {
        drawTextBytes(g, text, 0, text.length, x, y, align, rect);
    }


    private static void drawTextBytes(Graphics g, byte[] text, int start, int end,
        int x, int y, int align, int[] rect) {
        // Alignment is applied once to the whole run. Each glyph is then drawn top-left, and the
        // pen moves by its width less charSpacing.
        if ((align & 0x03) != 0) {
            x += shiftOffset(align & 0x03, measureText(text, start, end));
        }
        if (align >>> 2 != 0) {
            y += shiftOffset(align >>> 2, fontHeight);
        }
        for (int i = start; i < end; i++) {
            x += 0 - charSpacing + drawChar(g, text[i], x, y, 0, rect);
        }
    }


    // Maps a character to a glyph index through a table of 128-character pages.
    private static byte lookupGlyph(char c) {
        // Characters are grouped into pages of 128. The first two bytes hold the page count, there
        // is one page-table byte per page from index 2, and the glyph pages follow at 3 + pages.
        // For 'A' (65) the page is 0 and the glyph is read at 3 + pages + glyphPages[2] * 128 + 65.
        int page = c >>> 7;
        int pages = (glyphPages[0] << 8) + glyphPages[1];
        if (page <= pages) {
            return glyphPages[3 + pages + (glyphPages[2 + page] << 7) + (c & 0x7f)];
        }
        // Characters beyond the last page map to -1. drawTextRangeInRect draws nothing for -1 but still
        // advances by defaultCharWidth.
        return (byte) -1;
    }


    private static byte[] encodeString(String text) {
        byte[] encoded = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            // Characters without a glyph become -1 and render as blank space of width defaultCharWidth.
            encoded[i] = lookupGlyph(text.charAt(i));
        }
        return encoded;
    }


    private static boolean recordStoreExists(String name) {
        try {
            // Opening without create throws when the store is missing, so any exception is read as
            // absent.
            RecordStore store = RecordStore.openRecordStore(name, false);
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    private static boolean writeRecord(ByteArrayOutputStream output, String name) {
        boolean result = false;
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // setRecord fails when record 1 does not exist yet, and addRecord on a fresh store
                // then creates it as record 1. Any failure leaves result false without reporting
                // why.
                store.setRecord(1, output.toByteArray(), 0, output.size());
            } catch (Exception e2) {
                store.addRecord(output.toByteArray(), 0, output.size());
            } finally {
                store.closeRecordStore();
            }
            result = true;
        } catch (Exception e) {
        }
        return result;
    }


    // Random integer in the inclusive range 0..maxInclusive.
    private static int randomUpTo(int maxInclusive) {
        if (maxInclusive <= 0) {
            return 0;
        }
        // The 1 ms sleep moves the clock on, so two calls in a row are less likely to share a seed
        // and return the same value.
        try {
            Thread.sleep(1L);
        } catch (InterruptedException e) {
        }
        // The mask clears the sign bit so the modulo is never negative. A maxInclusive of 5 gives
        // 0..5.
        return (new Random(System.currentTimeMillis()).nextInt() & Integer.MAX_VALUE) % (maxInclusive + 1);
    }


    private static int minInt(int a, int b) {
        return (a < b) ? a : b;
    }


    private static int maxInt(int a, int b) {
        return (a > b) ? a : b;
    }


    private static int absInt(int value) {
        return (value > 0) ? value : -value;
    }


    // Packs bit 0 of each value into eight values per byte.
    private static byte[] packBits(byte[] values) {
        // The length rounds up, so 10 values need 2 bytes. Value i goes to bit i % 8 of byte i /
        // 8, and only bit 0 of each value is kept.
        byte[] packed = new byte[values.length / 8 + ((values.length % 8) > 0 ? 1 : 0)];
        for (int i = 0; i < values.length; i++) {
            packed[i / 8] = (byte) (packed[i / 8] | ((values[i] & 0x01) << (i % 8)));
        }
        return packed;
    }


    private static byte[] unpackBits(byte[] packed, int count) {
        // count must not exceed 8 * packed.length. Each result is 0 or 1.
        byte[] result = new byte[count];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) ((packed[i / 8] >> (i % 8)) & 0x01);
        }
        return result;
    }


    private static void readFrameTables(DataInputStream in) throws Exception {
        // The reads must follow the resource layout in exactly this order: a count, six parallel
        // per-frame arrays, the part offsets with their own length, then a second count and three
        // parallel per-part arrays.
        short count = in.readShort();
        frameImageIds = readBytes(in, count);
        frameSourceX = readShortArray(in, count);
        frameSourceY = readShortArray(in, count);
        frameSourceW = readShortArray(in, count);
        frameSourceH = readShortArray(in, count);
        frameTransforms = readShortArray(in, count);
        // Parts of compound frame f run from partStart[f] up to, but not including,
        // partStart[f + 1], so it holds one entry more than the frames it describes.
        partStart = readShortArray(in, in.readShort());
        short count2 = in.readShort();
        partFrames = readShortArray(in, count2);
        partOffsetX = readShortArray(in, count2);
        partOffsetY = readShortArray(in, count2);
    }


    private static Image getImage(int id) {
        // Images load on first use and stay cached. The resource name is the decimal id, so id 3
        // reads "/3". frameImages has 12 slots, so ids run from 0 to 11.
        if (frameImages[id] == null) {
            frameImages[id] = loadImage("" + id);
        }
        return frameImages[id];
    }


    private static Image loadImage(String name) {
        try {
            // Collecting first frees dropped images before a new one is decoded. Any failure
            // yields null.
            System.gc();
            return readImage(openResource(name));
        } catch (Exception e) {
            return null;
        }
    }


    private static void releaseImage(int id) {
        if (frameImages[id] != null) {
            // Dropping the reference makes the next getImage reload the image from the resource.
            frameImages[id] = null;
            System.gc();
        }
    }


    private static void drawImage(Graphics g, int id, int x, int y, int align, int[] rect) {
        Image image = getImage(id);
        clipToRect(g, rect);
        int drawX = x + alignOffsetX(image.getWidth(), align);
        int drawY = y + alignOffsetY(image.getHeight(), align);
        g.clipRect(drawX, drawY, image.getWidth(), image.getHeight());
        // Drawing is skipped when the clip ends up with no width.
        if ((g.getClipWidth() | g.getClipWidth()) > 0) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, drawX, drawY, 0);
        }
    }


    private static short getFrameWidth(int frame) {
        return scaleSize(frameSourceW[frame]);
    }


    private static short getFrameHeight(int frame) {
        return scaleSize(frameSourceH[frame]);
    }


    private static void drawFrameAnchored(Graphics g, int frame, int x, int y, int anchor, int[] rect) {
        if (frame == -1) {
            return;
        }
        short width = getFrameWidth(frame);
        short height = getFrameHeight(frame);
        int offsetX = 0;
        int offsetY = 0;
        // These are MIDP Graphics anchor sums: 3 is HCENTER|VCENTER, 17 is HCENTER|TOP and 24 is
        // RIGHT|TOP. Any other value is drawn top-left.
        switch (anchor) {
            case 3:
                offsetX = -width / 2;
                offsetY = -height / 2;
                break;
            case 17:
                offsetX = -width / 2;
                break;
            case 24:
                offsetX = -width;
                break;
            default:
                break;
        }
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        // With no rect, the clip is replaced by the tile box. Otherwise the tile box is
        // intersected with rect, or with the earlier clip when rect misses the view.
        if (rect == null) {
            g.setClip(drawX, drawY, width, height);
        } else {
            clipToRect(g, rect);
            g.clipRect(drawX, drawY, width, height);
        }
        if ((g.getClipWidth() | g.getClipWidth()) > 0) {
            g.drawRegion(getImage(frameImageIds[frame]), frameSourceX[frame], frameSourceY[frame], frameSourceW[frame],
                frameSourceH[frame], frameTransforms[frame], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }


    // Bounding box {left, top, right, bottom} of a compound frame.
    private static int[] computeBounds(int frame) {
        // A frame with no parts returns {0, 0, 0, 0}. The first part seeds the box, and later
        // parts can only widen it.
        int[] bounds = new int[4];
        short end = partStart[frame + 1];
        for (int part = partStart[frame]; part < end; part++) {
            short element = partFrames[part];
            short partX = partOffsetX[part];
            short partY = partOffsetY[part];
            int width;
            int height;
            if (element < 0) {
                // Negative ids refer to nested compound frames.
                int[] nested = computeBounds(element & 0x7fff);
                width = nested[2] - nested[0];
                height = nested[3] - nested[1];
            } else {
                width = getFrameWidth(element);
                height = getFrameHeight(element);
            }
            if (part == partStart[frame]) {
                bounds[0] = partX;
                bounds[1] = partY;
                bounds[2] = partX + width;
                bounds[3] = partY + height;
            } else {
                if (bounds[0] > partX) {
                    bounds[0] = partX;
                }
                if (bounds[1] > partY) {
                    bounds[1] = partY;
                }
                if (bounds[2] < partX + width) {
                    bounds[2] = partX + width;
                }
                if (bounds[3] < partY + height) {
                    bounds[3] = partY + height;
                }
            }
        }
        return bounds;
    }


    /**
     * The parts of sprite id run from partStart[id] up to partStart[id + 1]. A negative part frame
     * refers to a nested sprite, drawn recursively at the part offset. clip is left, top, right,
     * bottom. Id -1 draws nothing.
     */
    private static void drawSprites(Graphics g, int id, int xOffset, int yOffset, boolean flip, int[] clip) {
        if (id == -1) {
            return;
        }
        if (!flip) {
            short end = partStart[id + 1];
            for (int index = partStart[id]; index < end; ++index) {
                g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
                int x = xOffset + partOffsetX[index];
                int y = yOffset + partOffsetY[index];
                short code;
                if ((code = partFrames[index]) < 0) {
                    drawSprites(g, code & 0x7FFF, x, y, false, clip);
                    continue;
                }
                if ((g.getClipWidth() | g.getClipWidth()) <= 0) continue;
                // Anchor 20 is TOP | LEFT.
                g.drawRegion(getImage(frameImageIds[code]), frameSourceX[code], frameSourceY[code], getFrameWidth(code), getFrameHeight(code), frameTransforms[code], x, y, 20);
            }
        } else {
            short end = partStart[id + 1];
            for (int index = partStart[id]; index < end; ++index) {
                g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
                short code;
                if ((code = partFrames[index]) < 0) {
                    drawSprites(g, code & 0x7FFF, xOffset + partOffsetX[index], yOffset + partOffsetY[index], true, clip);
                    continue;
                }
                int width = 0xFF & getFrameWidth(code);
                Image img = getImage(frameImageIds[code]);
                if ((g.getClipWidth() | g.getClipWidth()) <= 0) continue;
                // Mirrored drawing places the part at xOffset minus its offset and width, and XOR
                // 2 toggles the mirror bit of the transform.
                g.drawRegion(img, frameSourceX[code] & 0xFF, frameSourceY[code] & 0xFF, width, getFrameHeight(code), frameTransforms[code] ^ 2, xOffset - partOffsetX[index] - width, yOffset + partOffsetY[index], 20);
            }
        }
    }


    // Rebuilds a PNG file from the chunks stored in the resource.
    private static Image readImage(DataInputStream input) throws Exception {
        // The output is the signature, then the four stored chunks in fixed order, then a closing
        // chunk written with zero length and a constant check value.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output;
        (output = new DataOutputStream(bytes)).writeInt(-1991225785);
        output.writeInt(218765834);
        copyChunk(input, output, 1229472850);
        copyChunk(input, output, 1347179589);
        copyChunk(input, output, 1951551059);
        copyChunk(input, output, 1229209940);
        output.writeInt(0);
        output.writeInt(1229278788);
        output.writeInt(-1371381630);
        byte[] data = bytes.toByteArray();
        System.gc();
        return Image.createImage(data, 0, data.length);
    }


    /**
     * Each stored chunk is a signed 16-bit length, then the data and its 4-byte check value. The
     * chunk type is not stored and comes from the caller, so the calls in readImage must stay in
     * file order. A length of -1 marks an absent chunk and writes nothing.
     */
    private static void copyChunk(DataInputStream input, DataOutputStream output, int chunkType) throws Exception {
        short length;
        if ((length = input.readShort()) == -1) {
            return;
        }
        // The extra 4 bytes hold the check value, which is copied through unchanged after the
        // data.
        byte[] data = new byte[length + 4];
        input.readFully(data);
        output.writeInt(length);
        output.writeInt(chunkType);
        output.write(data);
    }


    /**
     * Keys are ignored until delay milliseconds from now.
     */
    private static void setInputDelay(int delay) {
        inputBlockedUntil = System.currentTimeMillis() + delay;
    }


    public final synchronized void keyPressed(int keyCode) {
        // Negative states ignore all keys, cheat digits included.
        if (gameState < 0) {
            return;
        }
        try {
            // Digit keys feed the cheat code buffer.
            if (keyCode >> 4 == 3) {
                // Codes 48 to 63 all pass the test. The low nibble is shifted in and the compare
                // uses the low 24 bits, so a code matches on the last six presses. Any other key
                // resets the buffer to all ones, so a match needs six presses in this range after
                // it.
                cheatBuffer = (cheatBuffer << 4) + (keyCode & 0xf);
                for (int index = 0; index < cheatCodes.length; index++) {
                    if ((cheatBuffer & 0xffffff) == cheatCodes[index]) {
                        switch (index) {
                            case 0:
                                System.out.println("CHEAT : WINFIGHT");
                                cheatWinFight = true;
                                break;
                            case 1:
                                System.out.println("CHEAT : ADDMANA");
                                gold += 100;
                                break;
                            case 2:
                                System.out.println("CHEAT : INCARMY");
                                for (int army = 0; army < getSlotCount(0); army++) {
                                    inventory[army * 2 + getSlotStart(0) + 1] = 125;
                                }
                                break;
                            case 3:
                                System.out.println("CHEAT : WARFOG");
                                fogOfWar = !fogOfWar;
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                cheatBuffer = -1;
            }
            // The cheat check above runs before this test, so cheat digits register even while
            // input is blocked.
            if (System.currentTimeMillis() < inputBlockedUntil) {
                return;
            }
            if (gameState == -1) {
                return;
            }
            // In states 0 and 4, keys are dropped while a unit is active or the game is isBusy;
            // state 4 also drops them while autoBattle is set.
            if ((gameState == 4 || gameState == 0) && (activeUnit != 0 || isBusy || gameState == 4 && autoBattle)) {
                return;
            }
            if (gameState == 0 && mapPreview) {
                closePreview = true;
            }
            int action;
            switch (action = findActionIndex(keyCode)) {
                case 1:
                case 2:
                case 5:
                case 6:
                    // Only these states record the press time and turn on key repeat. The held
                    // action stays in pressedAction until keyReleased.
                    if (gameState == 0 || gameState == 4 || gameState == 26) {
                        lastInputTime = System.currentTimeMillis();
                        repeatPending = true;
                    }
                    pressedAction = action;
                    break;
                case 8:
                    onSelectKey(false);
                    break;
                case 120:
                    onLeftSoftKey();
                    break;
                case 121:
                    onRightSoftKey();
                    break;
                default:
                    switch (gameState) {
                        case 0:
                            setInputDelay(200);
                            if (!unitMoving && !centering) {
                                // Key codes 35, 42 and 48 are the '#', '*' and '0' keys.
                                switch (keyCode) {
                                    case 35:
                                        if (movePath != null) {
                                            // The camera target is set only when the cursor is
                                            // within two tiles of the 128 by 176 view; the overlay
                                            // opens either way.
                                            if (unitPixelX - cameraX + drawOffsetX >= -2 * tileWidth && unitPixelY - cameraY + drawOffsetY >= -2 * tileHeight
                                                    && unitPixelX - cameraX + drawOffsetX <= 128 + 2 * tileWidth && unitPixelY - cameraY + drawOffsetY <= 176 + 2 * tileHeight) {
                                                repaintCells = new int[]{getEntityX(activeUnit), getEntityY(activeUnit), 2};
                                            }
                                            unitMoving = true;
                                            centering = true;
                                        }
                                        break;
                                    case 42:
                                        if (!unitMoving && !centering) {
                                            turnState = 1;
                                        }
                                        break;
                                    case 48:
                                        {
                                            // Uses the tile at the top-left of the scrolled view,
                                            // offset by the map origin.
                                            int tileX = cursorSaveX + cameraX / tileWidth;
                                            int tileY = cursorSaveY + cameraY / tileHeight;
                                            int entity;
                                            int value;
                                            // Needs a terrain type below 2, an unblocked tile and
                                            // an entity with a positive value. The message is
                                            // picked by value: under 30 gives 550, 30 to 49 gives
                                            // 551, and 50 and up gives 552.
                                            if (terrainTypes[cellValueAt(currentMap, tileX, tileY)] < 2 && !isUnexplored(currentMap, tileX, tileY)
                                                    && (entity = findEntity((short) tileX, (short) tileY)) > 0 && (value = getActorValue(entity)) > 0) {
                                                showMessage(value < 30 ? 550 : value < 50 ? 551 : 552, 0, 6);
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 4:
                            if (activeUnit == 0 && !unitMoving && !allUnitsDone && !isBusy && !attackPending && canAct) {
                                switch (keyCode) {
                                    case 42:
                                        updateView();
                                        break;
                                    case 48:
                                        selectedUnit = findUnitAt(-1, cursorTileX, cursorTileY);
                                        // 100 means no unit is at the cursor.
                                        if (selectedUnit != 100) {
                                            short slotSize = getFigureHp(selectedUnit);
                                            // The count is a rounded-up division: 7 with a slot
                                            // size of 3 gives 3.
                                            buildStatSheet(selectedUnit, getUnitKind(selectedUnit), (short) ((getUnitHealth(selectedUnit) + slotSize - 1) / slotSize), getAttackBonus(selectedUnit), getDefenseBonus(selectedUnit),
                                                    getUnitMoves(selectedUnit) - getTypeMoves(getUnitKind(selectedUnit)));
                                            detailTextId = 553;
                                            // The current state is kept so the next state can
                                            // return to it.
                                            returnState = gameState;
                                            nextState = 14;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
            // Number keys '1' to '7' (codes 49 to 55) pick menu entries 0 to 6 in the states that
            // show a numbered menu.
            switch (gameState) {
                case 11:
                    switch (keyCode) {
                        case 49:
                            handleMenuChoice(11, 0);
                            break;
                        case 50:
                            handleMenuChoice(11, 1);
                            break;
                        case 51:
                            handleMenuChoice(11, 2);
                            break;
                        default:
                            break;
                    }
                    break;
                case 13:
                    switch (keyCode) {
                        case 49:
                            handleMenuChoice(13, 0);
                            break;
                        case 50:
                            handleMenuChoice(13, 1);
                            break;
                        case 51:
                            handleMenuChoice(13, 2);
                            break;
                        case 52:
                            handleMenuChoice(13, 3);
                            break;
                        case 53:
                            handleMenuChoice(13, 4);
                            break;
                        case 54:
                            handleMenuChoice(13, 5);
                            break;
                        case 55:
                            handleMenuChoice(13, 6);
                            break;
                        default:
                            break;
                    }
                    break;
                case 17:
                    switch (keyCode) {
                        case 49:
                            handleMenuChoice(17, 0);
                            break;
                        case 50:
                            handleMenuChoice(17, 1);
                            break;
                        default:
                            break;
                    }
                    break;
                case 18:
                    switch (keyCode) {
                        case 49:
                            handleMenuChoice(18, 0);
                            break;
                        case 50:
                            handleMenuChoice(18, 1);
                            break;
                        case 51:
                            handleMenuChoice(18, 2);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }


    /**
     * Applies a numbered menu choice; menu is the state that shows the menu.
     */
    private static void handleMenuChoice(int menu, int choice) {
        switch (menu) {
            case 11:
                switch (choice) {
                    case 0:
                        if (selectedUnit != 100) {
                            short slotSize = getFigureHp(selectedUnit);
                            buildStatSheet(selectedUnit, getUnitKind(selectedUnit), (short) ((getUnitHealth(selectedUnit) + slotSize - 1) / slotSize), getAttackBonus(selectedUnit), getDefenseBonus(selectedUnit),
                                    getUnitMoves(selectedUnit) - getTypeMoves(getUnitKind(selectedUnit)));
                            returnState = 4;
                            nextState = 14;
                            return;
                        }
                        return;
                    case 1:
                        // Allowed only against an army past entity firstRespawnEntity and with no call
                        // sequence running; otherwise message 460 is shown.
                        if (metEntity > firstRespawnEntity && callLength == 0) {
                            returnSurvivorsToArmy(2);
                            activeUnit = callTarget;
                            if (activeUnit != 0) {
                                advanceToNextEntity();
                            }
                            selectedItem = -1;
                            nextState = 0;
                            return;
                        }
                        showMessage(460, 4, 6);
                        return;
                    case 2:
                        nextState = 4;
                        updateView();
                        savedTileX = getUnitX(selectedIndex);
                        savedTileY = getUnitY(selectedIndex);
                        return;
                    default:
                        return;
                }
            case 13:
                switch (choice) {
                    case 0:
                        nextState = 28;
                        break;
                    case 1:
                        nextState = 16;
                        break;
                    case 2:
                        selectedItem = -1;
                        nextState = 15;
                        break;
                    case 3:
                        nextState = 2;
                        break;
                    case 4:
                        nextState = 19;
                        break;
                    case 5:
                        mapPreview = true;
                        previewStep = 0;
                        mapDirty = true;
                        nextState = 0;
                        break;
                    case 6:
                        turnState = 1;
                        nextState = 0;
                        break;
                    default:
                        break;
                }
                // Every choice in this menu resets the highlighted entry.
                listScroll = 0;
                return;
            case 17:
                // -1 means no unit is selected.
                if (selectedUnit == -1) {
                    return;
                }
                switch (choice) {
                    case 0:
                        {
                            fromSlot = -1;
                            short count;
                            // With fewer than 6 armies any choice is accepted; otherwise another
                            // army must share the first byte of the selected one. inventory holds
                            // two bytes per army, so selectedUnit / 2 is the army index.
                            if ((count = getSlotCount(0)) < 6) {
                                fromSlot = selectedUnit / 2;
                                nextState = 15;
                            } else {
                                for (int army = 0; army < count; army++) {
                                    if (inventory[army * 2] == inventory[selectedUnit] && army != selectedUnit / 2) {
                                        fromSlot = selectedUnit / 2;
                                        nextState = 15;
                                    }
                                }
                            }
                            if (fromSlot == -1) {
                                showMessage(465, 15, 6);
                            }
                            break;
                        }
                    case 1:
                        if (getSlotCount(0) > 1) {
                            textLines = loadText(464, 108);
                            nextState = 20;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 18:
                switch (choice) {
                    case 0:
                        setPendingAction(0, -1);
                        break;
                    case 1:
                        // Loading needs a record store named "G"; otherwise message 467 is shown.
                        if (!recordStoreExists("G")) {
                            showMessage(467, 1, 6);
                            break;
                        }
                        setPendingAction(1, -1);
                        break;
                    case 2:
                        // Keeps the low 10 bits and stores currentSector above them. Slots up to 31
                        // keep the short non-negative. Example: slot 12 adds 12288.
                        entities[1] = (short) (entities[1] & 0x3ff | currentSector << 10);
                        nextState = 1;
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }


    public final synchronized void keyReleased(int keyCode) {
        pressedAction = 0;
    }


    /**
     * Busy-waits, yielding, until delay milliseconds have passed since the last frame, then stamps
     * the new frame time.
     */
    private static void waitFrames(int delay)
    {
        long t;
        while((t = System.currentTimeMillis()) - lastFrameTime < delay) Thread.yield();
        lastFrameTime = t;
    }

    
    /**
     * Update and drawing run in separate try blocks, so a failure in one does not skip the other;
     * both only log.
     */
    public final synchronized void paint(Graphics graphics) {
        try {
            updateFrame();
        } catch (Exception exception) {
            System.out.println("U e : " + exception.toString());
        }
        try {
            screenGraphics = graphics;
            drawScreen();
            return;
        } catch (Exception exception) {
            System.out.println("R e : " + exception.toString());
            return;
        }
    }


    /**
     * Resource layout: a map count byte, one short per map giving its data size, then the maps
     * back to back. Returns null on any read error.
     */
    private static byte[] loadTileData(String name, byte mapIndex, int mode) {
        try {
            DataInputStream input = openResource(name);
            int skipped = 0;
            byte mapCount = input.readByte();
            // Sums the sizes of the maps before mapIndex by reading mapIndex shorts of the size
            // table.
            for (int index = 0; index < mapIndex; index++) {
                skipped += input.readShort();
            }
            // Skips the rest of the size table and the earlier maps. Example: 3 maps and mapIndex
            // 1: one short is read, then 2 * 2 bytes plus the size of map 0 are skipped.
            input.skip((mapCount - mapIndex) * 2 + skipped);
            // Only mode 0 reads a map parameter; other modes put the current terrainSet in the
            // header.
            if (mode == 0) {
                terrainSet = (byte) input.readShort();
            }
            short width = input.readShort();
            short height = input.readShort();
            byte[] header;
            // The result is a three-byte header of width, height and terrainSet, then width * height
            // cell bytes. Width and height are cut to one byte each.
            byte[] result = spliceBytes(header = new byte[]{(byte) width, (byte) height, terrainSet}, readBytes(input, width * height),
                    header.length, 0, 1);
            // Extra 4-short records are appended to progress only while the current slot holds no
            // entry, so a slot that already has one does not add them twice.
            if (mode == 0 && !hasEntry(currentSector)) {
                short extraCount = input.readShort();
                for (int index = 0; index < extraCount; index++) {
                    entities = spliceShorts(entities, readShortArray(input, 4), entities.length, 0, 4);
                }
            }
            input.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }


    // Entry positions are stored as three 7-bit groups per slot.
    private static byte[] setEntry(byte[] table, byte[] value, int slot) {
        // Returns null, not the table, when value is null or slot is negative.
        if (value == null || slot < 0) {
            return null;
        }
        // A recorded position is the table length at append time, which lies past this slot's
        // three bytes, so it is never 0. A zero position therefore means the slot has no entry yet.
        if ((table[slot * 3] | table[slot * 3 + 1] << 7 | table[slot * 3 + 2] << 14) == 0) {
            int size = table.length;
            // Example: a length of 300 is stored as 44, 2, 0 (300 = 2 * 128 + 44). The top group
            // is not masked, so positions must stay below 2^21 for it to read back as a
            // non-negative byte.
            table[slot * 3] = (byte) (size & 0x7F);
            table[slot * 3 + 1] = (byte) (size >> 7 & 0x7F);
            table[slot * 3 + 2] = (byte) (size >> 14);
            return spliceBytes(table, value, size, 0, 1);
        }
        int writePosition = table[slot * 3] | table[slot * 3 + 1] << 7 | table[slot * 3 + 2] << 14;
        return spliceBytes(table, value, writePosition, 1, value.length);
    }


    private static byte[] getEntry(byte[] table, int slot, int length) {
        int position;
        // Decoded as in setEntry; position 0 means the slot has no entry and yields null.
        if ((position = table[slot * 3] | table[slot * 3 + 1] << 7 | table[slot * 3 + 2] << 14) == 0) {
            return null;
        }
        return copyByteRange(table, position, 1, length);
    }


    /**
     * Same decoding over exploredData, whose 48 bytes hold positions for 16 slots.
     */
    private static boolean hasEntry(int slot) {
        int position;
        if ((position = exploredData[slot * 3] | exploredData[slot * 3 + 1] << 7 | exploredData[slot * 3 + 2] << 14) != 0) {
            return true;
        }
        return false;
    }


    /**
     * Resource "t" holds a count byte, then for each table a size byte, 2 * size bytes of wide
     * data and size bytes of narrow data. Both arrays get a header of the count and one (size,
     * element width) pair per table, with the data appended behind it.
     */
    private static void loadTables() throws Exception {
        DataInputStream input;
        byte count;
        tileCoordSets = new byte[(count = (input = openResource("t")).readByte()) * 2 + 1];
        tileCoordSets[0] = count;
        terrainTypeSets = new byte[count * 2 + 1];
        terrainTypeSets[0] = count;
        for (int index = 0; index < count; ++index) {
            byte size = input.readByte();
            tileCoordSets[1 + index * 2] = size;
            tileCoordSets[1 + index * 2 + 1] = 2;
            terrainTypeSets[1 + index * 2] = size;
            terrainTypeSets[1 + index * 2 + 1] = 1;
            tileCoordSets = spliceBytes(tileCoordSets, readBytes(input, 2 * size), tileCoordSets.length, 0, 1);
            terrainTypeSets = spliceBytes(terrainTypeSets, readBytes(input, size), terrainTypeSets.length, 0, 1);
        }
        input.close();
    }


    /**
     * Section sizes are entry count times element width, read unsigned. Example: wide tables of 3
     * and 5 entries have a 5-byte header, and section 1 starts at 5 + 6 = 11 and holds 10 bytes.
     */
    private static byte[] getSection(byte[] table, int sectionIndex, boolean withCount) {
        if (table[0] < sectionIndex) {
            return null;
        }
        int size;
        byte[] result = new byte[(size = unsignedByte(table[1 + sectionIndex * 2]) * unsignedByte(table[1 + sectionIndex * 2 + 1])) + (withCount ? 1 : 0)];
        int offset = 1 + table[0] * 2;
        for (int index = 0; index < sectionIndex; ++index) {
            offset += unsignedByte(table[1 + index * 2]) * unsignedByte(table[1 + index * 2 + 1]);
        }
        // With withCount, the entry count is placed in front of the data.
        if (withCount) {
            result[0] = table[1 + sectionIndex * 2];
            System.arraycopy(table, offset, result, 1, size);
        } else {
            System.arraycopy(table, offset, result, 0, size);
        }
        return result;
    }


    /**
     * lineOffsets holds one more boundary than there are lines, so it describes lineOffsets.length
     * - 1 lines. This runs on every paint, so a held up or down action scrolls one line per frame.
     * The caller keeps the returned start.
     */
    private static short drawTextLines(Graphics g, byte[] text, short[] lineOffsets, short start, int[] box, int align, boolean showBar) {
        if (lineOffsets == null || text == null) {
            return start;
        }
        // One line is held back from what fits: a box 100 high with 12-pixel lines shows 7.
        int visibleLines = (box[3] - box[1]) / getLineHeight() - 1;
        // Vertical padding used only by the centred layout.
        int yOffset = (box[3] - box[1] - minInt(visibleLines, lineOffsets.length - 1) * getLineHeight()) / 2;
        if (pressedAction == 1) {
            if (start > 0) {
                --start;
            }
            if (start < 0) {
                start = 0;
            }
        } else if (pressedAction == 6) {
            // State 23 with an ending (finalSide) may scroll past the last page; elsewhere start
            // stops where the last page is full.
            if (gameState == 23 && finalSide > 0 && start < visibleLines + lineOffsets.length - 2) {
                ++start;
            } else if (start < lineOffsets.length - 1 - 1) {
                ++start;
            }
            if (visibleLines > lineOffsets.length) {
                start = 0;
                visibleLines = lineOffsets.length - 1;
            }
        }
        if (gameState != 23 || finalSide <= 0) {
            if (pressedAction != 0 && start > lineOffsets.length - 1 - visibleLines) {
                start = (short) (lineOffsets.length - 1 - visibleLines);
            }
        }
        if (start < 0) {
            start = 0;
        }
        if (showBar) {
            drawBar(g, lineOffsets.length - 1, visibleLines, start);
        }
        for (int index = start; index < start + visibleLines; ++index) {
            if (index + 1 >= lineOffsets.length) continue;
            // align 0 anchors at the left edge, 2 at the right edge, and anything else centres
            // both ways.
            if (align == 0) {
                drawTextBytes(g, text, lineOffsets[index], lineOffsets[index + 1], box[0] + 2, box[1] + getLineHeight() * (index - start), align, box);
                continue;
            }
            if (align == 2) {
                drawTextBytes(g, text, lineOffsets[index], lineOffsets[index + 1], box[2] - 3, box[1] + getLineHeight() * (index - start), align, box);
                continue;
            }
            drawTextBytes(g, text, lineOffsets[index], lineOffsets[index + 1], (box[2] + box[0]) / 2, yOffset + box[1] + getLineHeight() * (index - start), align, box);
        }
        return start;
    }


    /**
     * Nothing is drawn when everything fits or there is no list box. Positions use 7-bit fixed
     * point, and 26 pixels of the long side are kept for the end pieces, 13 at each end. Example:
     * track 100, total 20, visible 5, first 10 gives step 640, a bar 25 long, starting at 50.
     */
    private static void drawBar(Graphics g, int total, int visible, int first) {
        if (total <= visible || entryRects.length <= 0) {
            return;
        }
        int boxWidth = rectWidth(entryRects, 0);
        int boxHeight = rectHeight(entryRects, 0);
        int step = (maxInt(boxWidth, boxHeight) - 26 << 7) / total;
        int barLength = step * visible >> 7;
        int barStart = step * first >> 7;
        int left = rectLeft(entryRects, 0);
        int top = rectTop(entryRects, 0);
        // Keeps the bar inside the track when rounding pushes it past the end.
        if (barStart + barLength > maxInt(boxWidth, boxHeight) - 26) {
            barStart = maxInt(boxWidth, boxHeight) - barLength - 26;
        }
        short unit = getFrameWidth(102);
        // A box wider than tall gets a horizontal bar.
        if (boxWidth > boxHeight) {
            left += 13 + barStart;
            top += 2;
            drawFrameAnchored(g, 101, left, top, 0, activeLayout);
            // Middle pieces fill the bar between the end pieces: ceil(barLength / unit) - 2 of
            // them.
            for (int index = 1; index < (barLength + unit - 1) / unit - 1; ++index) {
                drawFrameAnchored(g, 102, left + unit * index, top, 0, activeLayout);
            }
            drawFrameAnchored(g, 103, left + barLength - getFrameWidth(103), top, 0, null);
        } else {
            left += 2;
            top += 13 + barStart;
            drawFrameAnchored(g, 104, left, top, 0, null);
            for (int index = 1; index < (barLength + unit - 1) / unit - 1; ++index) {
                drawFrameAnchored(g, 105, left, top + unit * index, 0, activeLayout);
            }
            drawFrameAnchored(g, 106, left, top + barLength - getFrameHeight(106), 0, null);
        }
    }


    /**
     * Returns null for id -1. The text for id runs from textOffsets[id] to textOffsets[id + 1], so
     * the offsets need one entry past the last id.
     */
    private static short[] loadText(int stringId, int lineWidth) {
        if (stringId == -1) {
            return null;
        }
        short offset1 = textOffsets[stringId];
        return splitLines(copyByteRange(textData, offset1, 1, textOffsets[stringId + 1] - offset1), offset1, lineWidth);
    }


    /*
     * Splits text into line start offsets. Marker bytes: -3 inserts the version text,
     * -4 inserts the centered contents of heroName, -2 forces a line break, -1 is a space.
     */
    private static short[] splitLines(byte[] data, int offset, int maxWidth) {
        if (data == null || maxWidth == 0) {
            return null;
        }
        short[] lineStarts = new short[100];
        short lineCount = 0;
        short start = 0;
        short lastSpace = 0;
        short pos = 0;
        while (pos < data.length) {
            if (data[pos] == (byte) -3) {
                byte[] fill;
                if ((fill = encodeString(MainMidlet.version)).length > 0) {
                    textData = spliceBytes(textData, fill, pos + offset, 1, 1);
                    data = spliceBytes(data, fill, pos, 1, 1);
                    textOffsets[textOffsets.length - 1] = (short) (textOffsets[textOffsets.length - 1] + fill.length - 1);
                }
            } else if (data[pos] == (byte) -4) {
                if (heroName.length > 0) {
                    byte[] pad = new byte[6];
                    for (int j = 0; j < pad.length; j++) {
                        pad[j] = (byte) -1;
                    }
                    byte[] padded = spliceBytes(pad, heroName, (pad.length - heroName.length) / 2, 1, heroName.length);
                    textData = spliceBytes(textData, padded, pos + offset, 1, 6);
                    data = spliceBytes(data, padded, pos, 1, 6);
                }
            } else if (data[pos] == (byte) -2) {
                if (measureText(data, start, pos) > maxWidth) {
                    short next = (short) (lineCount + 1);
                    lineStarts[lineCount] = start;
                    lineCount = (short) (next + 1);
                    lineStarts[next] = (short) (lastSpace + 1);
                } else {
                    short next = lineCount;
                    lineCount = (short) (next + 1);
                    lineStarts[next] = start;
                }
                start = (short) (pos + 1);
                lastSpace = (short) (pos + 1);
            } else if (data[pos] == (byte) -1) {
                if (measureText(data, start, pos) > maxWidth) {
                    short next = lineCount;
                    lineCount = (short) (next + 1);
                    lineStarts[next] = start;
                    start = (short) (lastSpace + 1);
                }
                lastSpace = pos;
            }
            pos = (short) (pos + 1);
        }
        if (measureText(data, start, pos) > maxWidth) {
            short next = (short) (lineCount + 1);
            lineStarts[lineCount] = start;
            short next2 = (short) (next + 1);
            lineStarts[next] = (short) (lastSpace + 1);
            lineCount = next2;
        } else {
            short next = (short) (lineCount + 1);
            lineStarts[lineCount] = start;
            lineCount = next;
        }
        short[] result = new short[lineCount + 1];
        for (byte i = 0; i < lineCount; i = (byte) (i + 1)) {
            result[i] = (short) (lineStarts[i] + offset);
        }
        result[lineCount] = (short) (data.length + offset);
        return result;
    }


    private static int indexOf(int value, int[] values) {
        if (values == null) {
            return -1;
        }
        for (int i = 0; i <= values.length - 1; i++) {
            if (value == values[i]) {
                return i;
            }
        }
        return -1;
    }


    private static void updateFrame() {
        SoundManager.playPending();
        if ((gameState == 0 || gameState == 12) && nextState != 5) {
            updateView();
        }
        if (gameState == 0 && callStep == 0 && nextState == -100 && pendingScript == -1) {
            for (int i = 0; i < squad.length / 10; i++) {
                if (getUnitExperience(i) >= getUnitNextLevelExp(i)) {
                    activeMember = i;
                    showMessage(471, 21, 6);
                }
            }
        }
        applyStateChange();
        if (paused) {
            return;
        }
        switch (gameState) {
            case -2:
                if (introTicks >= 0) {
                    runLoadStep();
                } else if (System.currentTimeMillis() - startTime >= 3000) {
                    if ((logoImage = loadImage(new StringBuffer().append("l").append(imageCounter).toString())) != null) {
                        imageCounter++;
                    } else {
                        logoImage = getImage(1);
                        introTicks = 0;
                    }
                    startTime = System.currentTimeMillis();
                }
                if (introTicks >= 12) {
                    startTime = 0;
                    if (settingsExist) {
                        nextState = 1;
                        return;
                    }
                    nextState = 25;
                    return;
                }
                return;
            case -1:
                if (!needsRedraw) {
                    performPendingAction();
                    return;
                }
                return;
            case 0:
                dispatchAction();
                return;
            case 4:
                tick();
                return;
            case 26:
                if (pressedAction != 0 && (System.currentTimeMillis() - lastInputTime >= 500 || repeatPending)) {
                    repeatPending = false;
                    byte slotA = inventory[(fromSlot * 2) + 1];
                    byte slotB = toSlot < getSlotCount(0) ? inventory[(toSlot * 2) + 1] : (byte) 0;
                    switch (pressedAction) {
                        case 2:
                            if (slotB + transferCount > 0 && slotA - transferCount < 125) {
                                transferCount--;
                                return;
                            }
                            return;
                        case 5:
                            if (slotA - transferCount > 1 && slotB + transferCount < 125) {
                                transferCount++;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
                return;
            default:
                return;
        }
    }


    /* Reads a signed byte as an unsigned value. */
    private static short unsignedByte(int i) {
        return (short) (i + (i >= 0 ? 0 : 256));
    }


    private static void showMessage(int stringId, int returnTo, int soundId) {
        if (stringId != -1) {
            pendingMessageId = stringId;
            messageComposed = false;
            nextState = 5;
            returnState = returnTo;
            if (soundId != -1) {
                SoundManager.play(soundId);
            }
        }
    }


    private static void showMessageBytes(byte[] data, int returnTo, int soundId) {
        textLines = splitLines(data, 0, 108);
        messageComposed = true;
        nextState = 5;
        returnState = returnTo;
        if (soundId != -1) {
            SoundManager.play(soundId);
        }
    }


    private static void applyStateChange() {
        if (nextState == -100) {
            return;
        }
        setInputDelay(200);
        if (!paused && (nextState == 13 || nextState == 18 || nextState == 17 || nextState == 11 || nextState == 5 || nextState == 9 || nextState == 20)) {
            needsRedraw = true;
            paused = true;
            return;
        }
        paused = false;
        switch (gameState) {
            case 0:
                resumeCursorX = cursorSaveX;
                resumeCursorY = cursorSaveY;
                targetCameraX = cameraX;
                targetCameraY = cameraY;
                exploredData = setEntry(exploredData, copyByteRange(currentMap, 3 + (currentMap[0] * currentMap[1]), 1, currentMap[0] * currentMap[1]), currentSector);
                break;
            case 1:
                mainMenuCursor = cursorIndex;
                mainMenuScroll = scrollOffset;
                break;
            case 4:
                savedTileX = cursorTileX;
                savedTileY = cursorTileY;
                break;
        }
        cameraX = 0;
        cameraY = 0;
        drawOffsetY = 0;
        drawOffsetX = 0;
        needsRedraw = true;
        activeLayout = screenLayout;
        textScroll = 0;
        if (nextState == 0 || nextState == 4) {
            textLines = null;
            detailLines = null;
            composedText = null;
            textBoxRects = null;
            entryRects = null;
            listCellRects = null;
            buttonPositions = null;
            unitMoving = false;
            if (nextState == 0) {
                drawOffsetX = 0;
                drawOffsetY = 16;
                activeLayout = new int[]{0, drawOffsetY, 128, 176};
            }
        }
        if (gameState != nextState && nextState >= 0) {
            setupState(nextState);
        }
        switch (nextState) {
            case 0:
                SoundManager.stopSound();
                SoundManager.clearQueue();
                if (isDragging) {
                    turn = 0;
                }
                rebuildVisibleList();
                beginSession();
                repaintCells = null;
                setInputDelay(100);
                break;
            case 1:
                if (gameState == -2) {
                    setInputDelay(3000);
                }
                if (mainMenuMode == 0) {
                    mainMenuMode = (byte) (savedGameExists ? 1 : 0);
                }
                cursorIndex = mainMenuCursor;
                scrollOffset = mainMenuScroll;
                cursorX = rectRight(entryRects, cursorIndex);
                cursorY = rectBottom(entryRects, cursorIndex);
                movePath = null;
                int index = 0;
                mainMenuItems = new int[8 - (2 - mainMenuMode)];
                for (int value = 2 - mainMenuMode; value < 8; value++) {
                    mainMenuItems[index] = value;
                    index++;
                }
                mainMenuItems = resizeIntArray(mainMenuItems, index);
                SoundManager.queueSound(7);
                break;
            case 2:
            case 15:
            case 16:
            case 22:
                SoundManager.queueSound(0);
                listScroll = 0;
                int i2 = 0 + (nextState == 15 ? 0 : nextState == 2 ? 1 : nextState == 16 ? 2 : 18);
                listEntries = copyByteRange(inventory, getSlotStart(i2), getSlotCount(i2), 2);
                if (nextState == 15) {
                    textLines = loadText(553, rectWidth(textBoxRects, 3));
                    break;
                } else if (nextState == 22) {
                    // Which spell each check offers is not known from the code: the spells 0-13 that group 18 lacks, lowest first.
                    if (findEntry(23, 2) != -1 || findEntry(24, 2) != -1 || findEntry(25, 2) != -1 || findEntry(27, 2) != -1) {
                        listEntries = spliceBytes(listEntries, new byte[]{0, 1}, listEntries.length, 0, 2);
                    }
                    if (findEntry(28, 2) != -1) {
                        listEntries = spliceBytes(listEntries, new byte[]{1, 1}, listEntries.length, 0, 2);
                    }
                    if (findEntry(28, 2) != -1 && findEntry(45, 1) != -1) {
                        listEntries = spliceBytes(listEntries, new byte[]{3, 1}, listEntries.length, 0, 2);
                    }
                    if (findEntry(34, 2) != -1 || findEntry(35, 2) != -1) {
                        listEntries = spliceBytes(listEntries, new byte[]{4, 1}, listEntries.length, 0, 2);
                    }
                    if (findEntry(35, 2) != -1) {
                        listEntries = spliceBytes(listEntries, new byte[]{5, 1}, listEntries.length, 0, 2);
                    }
                    if (findEntry(33, 2) != -1) {
                        listEntries = spliceBytes(listEntries, new byte[]{7, 1}, listEntries.length, 0, 2);
                    }
                    if (findEntry(32, 2) == -1 && findEntry(33, 2) == -1) {
                        break;
                    } else {
                        listEntries = spliceBytes(listEntries, new byte[]{8, 1}, listEntries.length, 0, 2);
                        break;
                    }
                }
                break;
            case 3:
            case 21:
            case 27:
                SoundManager.queueSound(0);
                startTime = 0;
                cursorIndex = 0;
                break;
            case 4:
                SoundManager.stopSound();
                SoundManager.clearQueue();
                centering = false;
                targetUnit = 100;
                lastX = (short) tileLeft(getUnitX(selectedIndex), getUnitY(selectedIndex));
                lastY = (short) tileTop(getUnitY(selectedIndex));
                if (savedTileX == 0 && savedTileY == 0) {
                    cursorTileX = getUnitX(selectedIndex);
                    cursorTileY = getUnitY(selectedIndex);
                } else {
                    cursorTileX = savedTileX;
                    cursorTileY = savedTileY;
                }
                computeMoveMap();
                struckUnit = -1;
                checkBattleEnd = true;
                canAct = true;
                break;
            case 5:
            case 9:
            case 20:
                if (!messageComposed && pendingMessageId != -1) {
                    textLines = splitLines(copyByteRange(textData, textOffsets[pendingMessageId], 1, textOffsets[pendingMessageId + 1] - textOffsets[pendingMessageId]), textOffsets[pendingMessageId], rectWidth(textBoxRects, 1));
                    pendingMessageId = -1;
                }
                if (nextState == 5 && textLines.length >= rectHeight(textBoxRects, 1) / getLineHeight() - 1) {
                    nextState = 9;
                    setupState(nextState);
                }
                textScroll = 0;
                cursorIndex = 0;
                drawOffsetX = (128 - contentWidth) / 2;
                drawOffsetY = (176 - contentHeight) / 2;
                break;
            case 6:
                textScroll = 0;
                textLines = loadText(557, rectWidth(textBoxRects, 1));
                break;
            case 7:
                textLines = loadText(556, rectWidth(textBoxRects, 1));
                break;
            case 8:
                menuIndex = 0;
                break;
            case 11:
            case 18:
                drawOffsetX = 128 - contentWidth;
            case 13:
            case 17:
                if (drawOffsetX == 0) {
                    drawOffsetX = 0;
                }
                drawOffsetY = 176 - contentHeight;
                cursorIndex = 0;
                break;
            case 12:
                textDirty = true;
                tabsDirty = false;
                menuScroll = 0;
                pageScroll = 0;
                pageMode = 0;
                break;
            case 14:
                textLines = loadText(detailTextId, rectWidth(textBoxRects, 3));
                textScroll = 0;
                break;
            case 19:
                SoundManager.queueSound(0);
                composedText = new byte[0];
                for (int index2 = 0; index2 < questFlags.length; index2++) {
                    if (questFlags[index2] != 0) {
                        byte[] segment = copyByteRange(textData, textOffsets[447 + index2], 1, textOffsets[447 + index2 + 1] - textOffsets[447 + index2]);
                        byte b = questFlags[index2] == 1 ? (byte) 118 : (byte) 116;
                        composedText = spliceBytes(composedText, new byte[]{b, -1}, composedText.length, 0, 2);
                        composedText = spliceBytes(composedText, segment, composedText.length, 0, segment.length);
                    }
                }
                detailLines = splitLines(composedText, 0, rectWidth(textBoxRects, 1));
                break;
            case 25:
                logoImage = null;
                break;
            case 28:
                SoundManager.queueSound(0);
                break;
        }
        gameState = nextState;
        nextState = -100;
        drawBackground();
    }


    private static void setupState(int newState) {
        if (newState == 0) {
            loadMap(newState, currentSector);
            return;
        }
        int index = screenFrames[newState];
        if (newState == 4) {
            loadMap(newState, terrainSet);
            return;
        }
        if (newState == 1 && mainMenuMode != 0) {
            index += mainMenuMode == 2 ? 2 : 1;
        }
        layoutSprite = index;
        int[] bounds;
        mapWidth = (short) (((bounds = computeBounds(layoutSprite))[2] - bounds[0]) / tileWidth);
        mapHeight = (short) ((bounds[3] - bounds[1]) / tileHeight);
        contentWidth = bounds[2] - bounds[0] < 128 ? bounds[2] - bounds[0] : 128;
        contentHeight = bounds[3] - bounds[1] < 176 ? bounds[3] - bounds[1] : 176;
        collectObjects(layoutSprite, true);
    }


    private static void loadMap(int mode, int mapNumber) {
        System.gc();
        if (mode == 0) {
            currentMap = loadTileData(new StringBuffer().append("g").append(mapNumber / 8).toString(), (byte) (mapNumber % 8), 0);
            if (!hasEntry(currentSector)) {
                currentMap = spliceBytes(currentMap, new byte[currentMap[0] * currentMap[1]], currentMap.length, 0, 1);
            } else {
                if (entities[53] >> 10 == currentSector) {
                    currentMap[3 + (7 * currentMap[0])] = 0;
                    currentMap[4 + (7 * currentMap[0])] = 0;
                }
                currentMap = spliceBytes(currentMap, getEntry(exploredData, mapNumber, currentMap[0] * currentMap[1]), currentMap.length, 0, 1);
            }
            terrainSet = currentMap[2];
        } else {
            currentMap = loadTileData("b", (byte) mapNumber, 4);
        }
        if (currentMap == null) {
            return;
        }
        if (mode == 0 || mode == 4) {
            tileWidth = 16;
            tileHeight = 16;
            tileCoords = getSection(tileCoordSets, terrainSet, true);
            terrainTypes = getSection(terrainTypeSets, terrainSet, false);
            if (terrainSet == 0) {
                releaseImage(4);
                tileImageId = 3;
            } else if (terrainSet == 1) {
                releaseImage(3);
                tileImageId = 4;
            } else if (terrainSet == 2) {
                tileImageId = 7;
            }
        }
        mapWidth = currentMap[0];
        mapHeight = currentMap[1];
        contentWidth = currentMap[0] * tileWidth;
        contentHeight = currentMap[1] * tileHeight;
        maxScrollX = contentWidth - 128;
        maxScrollY = contentHeight - (176 - tileHeight);
        boardCols = (128 + tileWidth - 1) / tileWidth + 1;
        boardRows = (176 - drawOffsetY + tileHeight - 1) / tileHeight + 1;
        if (mapWidth < boardCols) {
            boardCols = mapWidth;
        }
        if (mapHeight < boardRows) {
            boardRows = mapHeight;
        }
    }


    private static void scrollTiles() {
        int colTile = cameraX / tileWidth;
        int rowTile = cameraY / tileHeight;
        if (colTile != firstTileCol) {
            int tile;
            int slot;
            if (colTile < firstTileCol) {
                ringX--;
                if (ringX < 0) {
                    ringX = boardCols - 1;
                }
                tile = colTile;
                slot = ringX;
            } else {
                slot = ringX;
                ringX++;
                if (ringX >= boardCols) {
                    ringX = 0;
                }
                tile = colTile + boardCols - 1;
            }
            slotTileCols[slot] = tile;
            for (int row = 0; row < boardRows; row++) {
                drawCell(bufferGraphics, currentMap, tileImageId, slot * tileWidth, row * tileHeight, tile, slotTileRows[row], unitMoving ? 2 : 3, fogOfWar);
            }
        }
        if (rowTile != firstTileRow) {
            int tile;
            int rowSlot;
            if (rowTile < firstTileRow) {
                ringY--;
                if (ringY < 0) {
                    ringY = boardRows - 1;
                }
                tile = rowTile;
                rowSlot = ringY;
            } else {
                rowSlot = ringY;
                ringY++;
                if (ringY >= boardRows) {
                    ringY = 0;
                }
                tile = rowTile + boardRows - 1;
            }
            slotTileRows[rowSlot] = tile;
            for (int col = 0; col < boardCols; col++) {
                drawCell(bufferGraphics, currentMap, tileImageId, col * tileWidth, rowSlot * tileHeight, slotTileCols[col], tile, unitMoving ? 2 : 3, fogOfWar);
            }
        }
        firstTileCol = colTile;
        firstTileRow = rowTile;
    }


    private static void drawBackground() {
        paintTiles(new int[]{0, 0, boardCols * tileWidth, boardRows * tileHeight});
        if (gameState == 4) {
            for (int i = 0; i < blockedTiles.length / 2; i++) {
                if (blockedTiles[i * 2] > 0 || blockedTiles[(i * 2) + 1] > 0) {
                    drawSprites(bufferGraphics, 121, tileLeft(blockedTiles[i * 2], blockedTiles[(i * 2) + 1]) + (hexWidth / 2), tileTop(blockedTiles[(i * 2) + 1]) + hexHeight, false, screenLayout);
                }
            }
            if (showHints) {
                for (byte col = 0; col < moveCostMap[0]; col = (byte) (col + 1)) {
                    for (byte row = 0; row < moveCostMap[1]; row = (byte) (row + 1)) {
                        if ((blockedTiles.length != 2 || col != 3 || row != 2 && row != 3 && row != 4) && cellAt(moveCostMap, col, row) != -100) {
                            drawCellMarker(bufferGraphics, col, row, 0, 0, 0);
                        }
                    }
                }
            }
        }
    }


    private static void paintTiles(int[] bounds) {
        if (gameState != 0 && gameState != 4) {
            drawSprites(bufferGraphics, layoutSprite, 0, 0, false, bounds);
            return;
        }
        firstTileCol = cameraX / tileWidth;
        firstTileRow = cameraY / tileHeight;
        ringY = 0;
        ringX = 0;
        for (int col = 0; col < boardCols; col++) {
            slotTileCols[col] = firstTileCol + col;
            for (int row = 0; row < boardRows; row++) {
                slotTileRows[row] = firstTileRow + row;
                if (col >= bounds[0] / tileWidth && col <= bounds[2] / tileWidth && row >= bounds[1] / tileHeight && row <= bounds[3] / tileHeight) {
                    drawCell(bufferGraphics, currentMap, tileImageId, col * tileWidth, row * tileHeight, slotTileCols[col], slotTileRows[row]);
                }
            }
        }
    }


    private static void paintRegion(int[] cellCoords, int pass) {
        if (pass == 1) {
            sortEntitiesByRow();
        }
        for (int r = 0; r < cellCoords.length / 2; r++) {
            if (cellCoords[r * 2] < firstTileCol + boardCols && cellCoords[(r * 2) + 1] < firstTileRow + boardRows && cellCoords[r * 2] >= firstTileCol && cellCoords[(r * 2) + 1] >= firstTileRow) {
                int screenX = (cellCoords[r * 2] - firstTileCol + ringX) % boardCols * 16;
                int screenY = (cellCoords[(r * 2) + 1] - firstTileRow + ringY) % boardRows * 16;
                if (cellCoords[r * 2] >= firstTileCol && cellCoords[r * 2] <= firstTileCol + boardCols) {
                    drawCell(bufferGraphics, currentMap, tileImageId, screenX, screenY, cellCoords[r * 2], cellCoords[(r * 2) + 1], pass, fogOfWar);
                }
            }
        }
    }


    private static int cellAt(byte[] data, int x, int y) {
        return data[2 + x + (y * data[0])];
    }


    private static byte[] setCell(byte[] data, int x, int y, byte value) {
        data[2 + x + (y * data[0])] = value;
        return data;
    }


    private static short cellValueAt(byte[] data, int x, int y) {
        return unsignedByte(data[3 + (x - (x >= mapWidth ? 1 : 0)) + ((y - (y >= mapHeight ? 1 : 0)) * data[0])]);
    }


    private static void drawCell(Graphics graphics, byte[] data, short tileImage, int x, int y, int mapCol, int mapRow) {
        drawCell(graphics, data, tileImage, x, y, mapCol, mapRow, 1, fogOfWar);
    }

	
	
		/**
		 * Picks an overlay variant from the occupied (non-zero) range neighbours: 6, 3 or 0 when
		 * the right neighbour is occupied, 7, 5 or 2 when the left one is, 4 for above only, 1 for
		 * below only. Returns -1 when none is occupied. Right is checked before left, and below
		 * overrides above because it is tested last.
		 */
		private static int getExploredEdge( byte map[] , int x , int y )
		{
			int edge = -1;
			if( x < map[0] - 1 && !isUnexplored( map , x + 1 , y ) )
			{
				edge = 6;
				if( y > 0 && !isUnexplored( map , x , y - 1 ) )
				{
					edge = 3;
				}
				if( y < map[1] - 1 && !isUnexplored( map , x , y + 1 ) )
				{
					edge = 0;
				}
			}
			else if( x > 0 && !isUnexplored( map , x - 1 , y ) )
			{
				edge = 7;
				if( y > 0 && !isUnexplored( map , x , y - 1 ) )
				{
					edge = 5;
				}
				if( y < map[1] - 1 && !isUnexplored( map , x , y + 1 ) )
				{
					edge = 2;
				}
			}
			else if( y > 0 && !isUnexplored( map , x , y - 1 ) )
			{
				edge = 4;
			}
			else if( y < map[1] - 1 && !isUnexplored( map , x , y + 1 ) )
			{
				edge = 1;
			}
			return edge;
		}


		// the range layer follows the 3-byte header and the tile layer
		private static boolean isUnexplored( byte map[] , int x , int y )
		{
			// The map starts with a 3-byte header whose first two bytes are width and height, then
			// one tile layer of width*height bytes, then the range layer. For example, with a
			// width of 10 and a height of 8, cell (2,1) is at 3 + 80 + 2 + 10 = 95.
			if( map[3 + map[0] * map[1] + x + y * map[0]] == 0 )
			{
				return true;
			}
			return false;
		}


		private static byte[] setExploredValue( byte map[] , int x , int y , int value )
		{
			map[3 + map[0] * map[1] + x + y * map[0]] = (byte)value;
			return map;
		}


		private static void drawCell( Graphics graphics , byte map[] , short tileSet , int x , int y , int col , int row , int unitMode , boolean showFog )
		{
			if( gameState != 0 )
			{
				drawTile( graphics , cellValueAt( map , col , row ) , tileSet , x , y );
				return;
			}
			// Only the upper bound is clamped, so cells past the right or bottom edge reuse the
			// last column or row of the range layer.
			int fogCol = col >= mapWidth ? mapWidth - 1 : col;
			int fogRow = row >= mapHeight ? mapHeight - 1 : row;
			int edge = getExploredEdge( map , fogCol , fogRow );
			// Empty cells with no occupied neighbour are blacked out and get no tile or units.
			// Because of this, edge is never -1 at the overlay below.
			if( showFog && isUnexplored( map , fogCol , fogRow ) && edge == -1 )
			{
				graphics.setClip( x , y , 16 , 16 );
				graphics.setColor( 0 );
				graphics.fillRect( x , y , 16 , 16 );
				return;
			}
			drawTile( graphics , cellValueAt( map , col , row ) , tileSet , x , y );
			if( unitMode != 0 )
			{
				for( int n = 0; n < sectorEntities.length; n++ )
				{
					int unit = sectorEntities[n];
					short frame;
					if( (frame = entities[unit * 4 + 3]) >= 0 )
					{
						byte unitX = getEntityX( unit );
						byte unitY = getEntityY( unit );
						// Draws each unit into every cell inside a window from 2 columns left to 4
						// right and 5 rows up to 1 down. The per-cell clip keeps sprites larger
						// than a tile seamless. Mode 2 leaves out the active unit.
						if( row >= unitY - 5 && row <= unitY + 1 && col >= unitX - 2 && col <= unitX + 4
								&& (unitMode != 2 || unit != turnOrder[activeUnit]) )
						{
							// Anchors at the bottom centre of the unit's own cell. For example, a
							// unit at (3,5) drawn in cell (2,4) at x=32, y=64 anchors at 56, 96.
							drawSprites( graphics , frame , x + (unitX - col) * 16 + 8 , y + (unitY - row) * 16 + 16 , false , 
									new int[]{ x , y , x + 16 , y + 16 } );
						}
					}
				}
			}
			if( showFog && isUnexplored( map , fogCol , fogRow ) )
			{
				drawFrameAnchored( graphics , 69 + edge , x , y , 20 , null );
			}
		}


		private static void drawTile( Graphics graphics , short tile , short imageId , int x , int y )
		{
			graphics.setClip( x , y , tileWidth , tileHeight );
			graphics.drawRegion( getImage( imageId ) , byteAt( tile , tileCoords ) , byteAfterHeader( tile , tileCoords ) , tileWidth , tileHeight , 0 , x , y , 0 );
		}

		
		/**
		 * Only the top-level call clears and later sorts the tables. Recursive calls pass false,
		 * so nested children append into the same tables.
		 */
		private static void collectObjects( int index , boolean isTopLevel ) {
			int doors[] = { 82 , 83 , 84 , 86 , 87 , 96 , 99 , 100 , 105 , 107 };
			int buttons[] = { 91 , 92 , 93 , 94 , 95 };
			int cells1[] = { 81 , 98 , 85 };
			int cells2[] = { 102 , 103 };
			if( isTopLevel ) {
				buttonPositions = new int[0];
				textBoxRects = new int[0];
				listCellRects = new int[0];
				entryRects = new int[0];
			}
			short end = partStart[index + 1];
			short second;
			short first;
			int child;
			for( int a = partStart[index]; a < end; a++ ) {
				// Two consecutive 99 elements form one door rectangle, from the first's position
				// to the second's position plus its frame size.
				if( (first = partFrames[a]) == 99 && a < partFrames.length - 2 && (second = partFrames[a + 1]) == 99 ) {
					textBoxRects = spliceInts( textBoxRects , 
							new int[]{ partOffsetX[a] , 
							partOffsetY[a] , 
							partOffsetX[a + 1] + getFrameWidth( second ) , 
							partOffsetY[a + 1] + getFrameHeight( second ) } , 
							textBoxRects.length , 0 , 4 );
				}
				// Negative ids are references, and the low 15 bits give the child index.
				if( first < 0 ) {
					child = first & 32767;
					if( indexOf( child , doors ) != -1 ) {
						textBoxRects = appendRect( textBoxRects , child , partOffsetX[a] , partOffsetY[a] );
					} else if( indexOf( child , buttons ) != -1 ) {
						buttonPositions = appendRect( buttonPositions , child , partOffsetX[a] , partOffsetY[a] );
					} else if( indexOf( child , cells1 ) != -1 ) {
						entryRects = appendRect( entryRects , child , partOffsetX[a] , partOffsetY[a] );
					} else if( indexOf( child , cells2 ) != -1 ) {
						listCellRects = appendRect( listCellRects , child , partOffsetX[a] , partOffsetY[a] );
					} else {
						collectObjects( child , false );
					}
				}
			}
			if( isTopLevel ) {
				if( textBoxRects.length > 0 ) {
					textBoxRects = sortRows( textBoxRects , 1 , 4 );
				}
				if( entryRects.length > 0 ) {
					entryRects = sortRows( entryRects , 1 , 4 );
				}
				if( listCellRects.length > 0 ) {
					listCellRects = sortRows( listCellRects , 1 , 4 );
				}
			}
		}

		
		private static int[] appendRect( int table[] , int index , int x , int y ) {
			int bounds[] = computeBounds( index );
			// The index parameter is reused as the insertion offset, so the row of 4 is always
			// appended at the end.
			index = table.length;
			return table = spliceInts( table , new int[]{ x + bounds[0] , 
					y + bounds[1] , 
					x + bounds[2] - bounds[0] , 
					y + bounds[3] - bounds[1] } , 
					index , 0 , 4 );
		}


		private static int[] copyIntArray( int a[] )
		{
			return resizeIntArray( a , a.length );
		}


		private static byte[] resizeByteArray( byte a[] , int newLength )
		{
			// A negative length returns the same array unchanged. Otherwise the result is
			// truncated or zero-padded.
			if( newLength < 0 )
			{
				return a;
			}
			byte temp[] = new byte[newLength];
			System.arraycopy( a , 0 , temp , 0 , a.length > newLength ? newLength : a.length );
			return temp;
		}


		private static short[] resizeShortArray( short a[] , int newLength )
		{
			if( newLength < 0 )
			{
				return a;
			}
			short temp[] = new short[newLength];
			System.arraycopy( a , 0 , temp , 0 , a.length > newLength ? newLength : a.length );
			return temp;
		}


		private static int[] resizeIntArray( int a[] , int newLength ) {
			if( newLength < 0 )
			{
				return a;
			}
			int temp[] = new int[newLength];
			System.arraycopy( a , 0 , temp , 0 , a.length > newLength ? newLength : a.length );
			return temp;
		}


		private static byte[] copyByteRange( byte a[] , int offset , int width , int height )
		{
			byte temp[] = new byte[width * height];
			System.arraycopy( a , offset , temp , 0 , temp.length );
			return temp;
		}


		private static short[] copyShortRange( short a[] , int offset , int width , int height )
		{
			short temp[] = new short[width * height];
			System.arraycopy( a , offset , temp , 0 , temp.length );
			return temp;
		}


		private static int[] copyIntRange( int a[] , int offset , int width , int height )
		{
			int temp[] = new int[width * height];
			System.arraycopy( a , offset , temp , 0 , temp.length );
			return temp;
		}


		// replaces count entries of size elements at offset with the inserted elements
		private static byte[] spliceBytes( byte a[] , byte insert[] , int offset , int count , int size )
		{
			int length = insert.length;
			byte temp[] = resizeByteArray( a , a.length - size * count + length );
			System.arraycopy( insert , 0 , temp , offset , length );
			System.arraycopy( a , offset + count * size , temp , offset + length , a.length - (offset + count * size) );
			return temp;
		}


		private static short[] spliceShorts( short a[] , short insert[] , int offset , int count , int size )
		{
			int length = insert.length;
			short temp[] = resizeShortArray( a , a.length - size * count + length );
			System.arraycopy( insert , 0 , temp , offset , length );
			System.arraycopy( a , offset + count * size , temp , offset + length , a.length - (offset + count * size) );
			return temp;
		}


		private static int[] spliceInts( int a[] , int insert[] , int offset , int count , int size )
		{
			int length = insert.length;
			int temp[] = resizeIntArray( a , a.length - size * count + length );
			System.arraycopy( insert , 0 , temp , offset , length );
			System.arraycopy( a , offset + count * size , temp , offset + length , a.length - (offset + count * size) );
			return temp;
		}


		private static boolean giveGroup( int baseGroup , int sourceGroup , int targetGroup ) {
			short index = 0;
			// groupTable holds a (start, entry count) pair per slot. Each entry in inventory is
			// an (id, value) byte pair.
			index = unsignedByte( groupTable[sourceGroup * 2] );
			short range = 0;
			range = unsignedByte( groupTable[sourceGroup * 2 + 1] );
			return mergeEntries( baseGroup , copyByteRange( inventory , index , range , 2 ) , targetGroup );
		}


		private static boolean mergeEntries( int baseGroup , byte addedPairs[] , int targetGroup ) {
			if( addedPairs.length <= 0 ) {
				return false;
			}
			if( targetGroup == 3 ) {
				targetGroup = 18;
			}
			int index = 0;
			boolean match = false;
			boolean found = false;
			for( index = 0; index < addedPairs.length / 2; index++ ) {
				found = false;
				// Start and end are re-read each pass because an insert below shifts the slot.
				short start = unsignedByte( groupTable[(baseGroup + targetGroup) * 2] );
				byte end = groupTable[(baseGroup + targetGroup) * 2 + 1];
				for( int a = 0; a < end; a++ ) {
					// Adds the amount to an existing id and caps the value at 125. A value already
					// at 125 is skipped, so that id is appended again as a new pair.
					if( inventory[start + a * 2] == addedPairs[index * 2] && inventory[start + a * 2 + 1] < 125 ) {
						byte inc = addedPairs[index * 2 + 1];
						int add = minInt( inventory[(start + a * 2) + 1] + inc , 125 );
						inventory[(start + a * 2) + 1] = (byte)add;
						found = true;
						match = true;
						break;
					}
				}
				// In slot 0, new pairs are added only while getSlotCount(baseGroup) is below 6.
				if( !found && (targetGroup != 0 || getSlotCount( baseGroup ) < 6) ) {
					byte data[] = {addedPairs[index * 2], (byte)minInt( 125 , addedPairs[index * 2 + 1] )};
					inventory = spliceBytes( inventory , data , start + end * 2 , 0 , 2 );
					shiftOffsets( baseGroup + targetGroup , 1 , 2 );
					match = true;
				}
			}
			// Here found reflects only the last pair in addedPairs.
			if( targetGroup == 1 || (targetGroup == 18 && !found) ) {
				if( match ) {
					if( addedPairs != null ) {
						// Rebuilds composedText from frame 459's bytes. For each pair it then adds
						// a -2, -value, -2 marker and the bytes of the frame named by itemDefs.
						composedText = copyByteRange( textData , textOffsets[459] , 1 , textOffsets[460] - textOffsets[459] );
						for( index = 0; index < addedPairs.length / 2; index++ ) {
							short value = itemDefs[addedPairs[index * 2] * 4];
							byte data[] = {-2 , (byte)-value , -2};
							// Count 1 with size 0 removes nothing, so this appends at the end.
							composedText = spliceBytes( composedText , data , composedText.length , 1 , 0 );
							int inc = itemDefs[addedPairs[index * 2] * 4 + 1];
							value = unsignedByte( inc );
							inc = value;
							data = copyByteRange( textData , textOffsets[inc] , 1 , textOffsets[inc + 1] - textOffsets[inc] );
							composedText = spliceBytes( composedText , data , composedText.length , 1 , 0 );
						}
						showMessageBytes( composedText , 0 , 6 );
					} else {
						showMessage( 459 , 0 , 6 );
					}
				}
			}
			return match;
		}


		private static int findEntry( int id , int slot )
		{
			for( int n = 0; n < getSlotCount( slot ); n++ )
			{
				int pos = n * 2 + getSlotStart( slot );
				// Only entries whose value is exactly 1 match.
				if( inventory[pos] == id && inventory[pos + 1] == 1 )
				{
					return pos;
				}
			}
			return -1;
		}


		private static void removeEntry( int id , int slot )
		{
			int pos;
			if( (pos = findEntry( id , slot )) != -1 )
			{
				deleteEntry( slot , pos , 2 );
				if( slot == 2 )
				{
					// squad keeps 10 shorts per slot-2 entry, in the same order. For example,
					// an entry 6 bytes past the slot start is entry 3, at offset 30.
					squad = spliceShorts( squad , new short[0] , (pos - getSlotStart( slot )) / 2 * 10 , 1 , 10 );
				}
			}
		}


		private static void deleteEntry( int slot , int pos , int size )
		{
			inventory = spliceBytes( inventory , new byte[0] , pos , 1 , size );
			shiftOffsets( slot , -1 , size );
		}


		// moves the start of every later slot and adjusts the entry count of this slot
		private static void shiftOffsets( int slot , int delta , int size )
		{
			for( int n = 0; n < groupTable.length / 2; n++ )
			{
				if( n > slot )
				{
					groupTable[n * 2] += delta * size;
				}
			}
			groupTable[slot * 2 + 1] += delta;
		}


		private static int rectLeft( int rects[] , int index )
		{
			return rects[index * 4];
		}


		private static int rectTop( int rects[] , int index )
		{
			return rects[index * 4 + 1];
		}


		private static int rectRight( int rects[] , int index )
		{
			return rects[index * 4 + 2];
		}


		private static int rectBottom( int rects[] , int index )
		{
			return rects[index * 4 + 3];
		}


		private static int rectWidth( int rects[] , int index )
		{
			// The right and bottom edges are inclusive. For example, left 3 and right 5 give a
			// width of 3.
			return rects[index * 4 + 2] - rects[index * 4] + 1;
		}


		private static int rectHeight( int rects[] , int index )
		{
			return rects[index * 4 + 3] - rects[index * 4 + 1] + 1;
		}


		private static boolean moveCursor( int count , int rects[] )
		{
			// Input 1 steps back and input 6 steps forward, both wrapping. The input is consumed
			// on every call.
			boolean moved = false;
			if( pressedAction == 1 )
			{
				if( cursorIndex > 0 )
				{
					cursorIndex--;
				}
				else
				{
					cursorIndex = count - 1;
				}
				moved = true;
			}
			else if( pressedAction == 6 )
			{
				if( cursorIndex < count - 1 )
				{
					cursorIndex++;
				}
				else
				{
					cursorIndex = 0;
				}
				moved = true;
			}
			pressedAction = 0;
			if( rects != null )
			{
				cursorX = rectRight( rects , cursorIndex );
				cursorY = rectBottom( rects , cursorIndex );
			}
			return moved;
		}


		private static boolean isInBounds( byte map[] , int x , int y )
		{
			if( x <= map[0] - 1 && x >= 0 && y <= map[1] - 1 && y >= 0 )
			{
				return true;
			}
			return false;
		}


		/**
		 * Returns 2 at a cell holding 99, leaving it unchanged. Returns 1 when it lowers a cell's
		 * value to step+1. Otherwise it passes result through. In state 4, unvisited cells near
		 * the active unit are marked negative instead.
		 */
		private static byte expandRangeCell( byte map[] , int x , int y , int step , byte result )
		{
			if( isInBounds( map , x , y ) )
			{
				if( cellAt( map , x , y ) > step )
				{
					if( cellAt( map , x , y ) == 99 )
					{
						return 2;
					}
					setCell( map , x , y , (byte)(step + 1) );
					return 1;
				}
				if( cellAt( map , x , y ) == 0 && (gameState == 4 || nextState == 4) && findUnitAt( activeUnit , x , y ) < 100 )
				{
					setCell( map , x , y , (byte)-(step + 1) );
				}
			}
			return result;
		}


    // Maps a text id to the icon shown beside it, or -1 when there is none.
    private static int softKeyIcon(int labelText) {
        int index = -1;
        switch (labelText) {
            case 485:
            case 496:
                index = 80;
                break;
            case 494:
            case 501:
                index = 81;
                break;
            case 495:
                index = 84;
                break;
            case 497:
                index = 85;
                break;
            case 498:
            case 500:
            case 511:
                index = 82;
                break;
            case 499:
                index = 83;
                break;
            case 512:
                index = 86;
                break;
            default:
                break;
        }
        return index;
    }


    private static void drawMainMenu() {
        // Each rect takes four ints, so the number of rects is the number of visible lines.
        int linesPerPage = entryRects.length / 4;
        // The offset is captured before the key is applied, so a scroll also forces the title to
        // redraw.
        int listBase = scrollOffset;
        if (pressedAction == 1) {
            if (cursorIndex > 0) {
                cursorIndex--;
            } else if (scrollOffset > 0) {
                scrollOffset--;
            } else {
                cursorIndex = linesPerPage - 1;
                scrollOffset = mainMenuItems.length - linesPerPage;
            }
        } else if (pressedAction == 6) {
            if (cursorIndex < linesPerPage - 1) {
                cursorIndex++;
            } else if (scrollOffset < mainMenuItems.length - linesPerPage) {
                scrollOffset++;
            } else {
                cursorIndex = 0;
                scrollOffset = 0;
            }
        }
        pressedAction = 0;
        cursorY = rectBottom(entryRects, cursorIndex);
        if (needsRedraw || listBase != scrollOffset) {
            drawImage(bufferGraphics, 1, 64 - getImage(1).getWidth() / 2, 10, 0, activeLayout);
            needsRedraw = false;
        }
        clipToRect(screenGraphics, activeLayout);
        screenGraphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 0, 0, 0);
        drawMap();
        for (int i = 0; i < linesPerPage; i++) {
            drawTextInRect(screenGraphics, mainMenuItems[i + scrollOffset] + 478, entryRects, i, 5);
        }
        drawEntryCursor(screenGraphics, cursorIndex);
        // Arrows are drawn only when more entries lie above or below the visible page.
        if (scrollOffset > 0) {
            drawFrameAnchored(screenGraphics, 58, 59 - getFrameWidth(58), 176 - getFrameHeight(58), 0, activeLayout);
        }
        if (scrollOffset < mainMenuItems.length - linesPerPage) {
            drawFrameAnchored(screenGraphics, 57, 69, 176 - getFrameHeight(57), 0, activeLayout);
        }
    }


    private static void drawOptionsMenu() {
        // A value of 120 toggles or cycles the selected option rather than moving the cursor.
        if (pressedAction == 120) {
            switch (menuIndex) {
                case 0:
                    SoundManager.setSoundEnabled(!SoundManager.isSoundEnabled());
                    break;
                case 1:
                    SoundManager.setVibrationEnabled(!SoundManager.isVibrationEnabled());
                    break;
                case 2:
                    // Difficulty cycles downward 2, 1, 0 and then back to 2, while the AI level
                    // cycles upward 0, 1, 2 and then back to 0.
                    if (difficulty > 0) {
                        difficulty--;
                        break;
                    }
                    difficulty = 2;
                    break;
                case 3:
                    if (scrollSpeed < 2) {
                        scrollSpeed++;
                        break;
                    }
                    scrollSpeed = 0;
                    break;
                case 4:
                    showHints = !showHints;
                    break;
                case 5:
                    autoBattle = !autoBattle;
                    break;
                default:
                    break;
            }
            needsRedraw = true;
        }
        if (needsRedraw) {
            drawBackground();
            drawLabel(bufferGraphics, 481, 495, 496);
            drawTextInRect(bufferGraphics, 506, textBoxRects, 1, 0);
            drawTextInRect(bufferGraphics, SoundManager.isSoundEnabled() ? 511 : 512, textBoxRects, 2, 0);
            drawTextInRect(bufferGraphics, 507, textBoxRects, 3, 0);
            drawTextInRect(bufferGraphics, SoundManager.isVibrationEnabled() ? 511 : 512, textBoxRects, 4, 0);
            drawTextInRect(bufferGraphics, 508, textBoxRects, 5, 0);
            // 513 + difficulty and 516 + scrollSpeed select one of three consecutive text ids, so
            // both values must stay within 0 to 2.
            drawTextInRect(bufferGraphics, 513 + difficulty, textBoxRects, 6, 0);
            drawTextInRect(bufferGraphics, 509, textBoxRects, 7, 0);
            drawTextInRect(bufferGraphics, 516 + scrollSpeed, textBoxRects, 8, 0);
            drawTextInRect(bufferGraphics, 510, textBoxRects, 9, 0);
            drawTextInRect(bufferGraphics, showHints ? 511 : 512, textBoxRects, 10, 0);
            drawTextInRect(bufferGraphics, 519, textBoxRects, 11, 0);
            drawTextInRect(bufferGraphics, autoBattle ? 511 : 512, textBoxRects, 12, 0);
        }
        if (pressedAction != 0 || needsRedraw) {
            switch (pressedAction) {
                case 1:
                    menuIndex = menuIndex > 0 ? menuIndex - 1 : 5;
                    break;
                case 6:
                    menuIndex = menuIndex < 5 ? menuIndex + 1 : 0;
                    break;
                default:
                    break;
            }
            pressedAction = 0;
            needsRedraw = false;
            // Labels sit in the odd rects and values in the even ones, so the cursor tracks the
            // value rect of row menuIndex.
            cursorX = rectRight(textBoxRects, 2 + menuIndex * 2);
            cursorY = rectBottom(textBoxRects, 2 + menuIndex * 2);
        }
    }


    private static int[] getRect(int[] r, int i) {
        return buildRect(r, i, false);
    }


    private static int[] buildRect(int[] r, int i, boolean inBuffer) {
        // Rects are left, top, right, bottom; off-screen targets are shifted by drawOffsetX and
        // drawOffsetY.
        return inBuffer
                ? new int[]{rectLeft(r, i), rectTop(r, i), rectRight(r, i), rectBottom(r, i)}
                : new int[]{rectLeft(r, i) + drawOffsetX, rectTop(r, i) + drawOffsetY, rectRight(r, i) + drawOffsetX, rectBottom(r, i) + drawOffsetY};
    }


    private static void drawTextInRect(Graphics g, int stringId, int[] r, int i, int anchor) {
        // A text id covers textOffsets[id] up to textOffsets[id + 1] in textData, so the
        // table needs one entry past the last id.
        drawTextRangeInRect(g, textData, textOffsets[stringId], textOffsets[stringId + 1], r, i, anchor);
    }


    private static void drawBytesInRect(Graphics g, byte[] bytes, int[] r, int i, int anchor) {
        drawTextRangeInRect(g, bytes, (short) 0, (short) bytes.length, r, i, anchor);
    }


    private static void drawTextRangeInRect(Graphics g, byte[] bytes, short charPos, short charLimit, int[] r, int i, int anchor) {
        int[] rect = buildRect(r, i, g == bufferGraphics);
        int midY = (rect[1] + rect[3]) / 2;
        // Anchor 4 aligns left with a 2 pixel margin, anchor 6 aligns right with a 3 pixel margin,
        // and any other value centres; the text is always vertically centred.
        if (anchor == 4) {
            drawTextBytes(g, bytes, charPos, charLimit, rect[0] + 2, midY, 4, activeLayout);
        } else if (anchor == 6) {
            drawTextBytes(g, bytes, charPos, charLimit, rect[2] - 3, midY, 6, activeLayout);
        } else {
            drawTextBytes(g, bytes, charPos, charLimit, (rect[0] + rect[2]) / 2, midY, 5, activeLayout);
        }
    }


    private static void drawListCell(Graphics g, int iconID, int quantity, int cellIndex) {
        int[] r = getRect(listCellRects, cellIndex);
        if (iconID >= 0) {
            drawSprites(g, iconID, (r[0] + r[2]) / 2, r[3] - 1, false, screenLayout);
        }
        // A positive count is printed under the cell only in states 15 and 26; a negative one
        // marks the cell crossed out only in state 16.
        if (quantity > 0 && (gameState == 15 || gameState == 26)) {
            drawBytes(g, toDigits(quantity), (r[0] + r[2]) / 2, r[3] + 3, 5, activeLayout);
        } else if (quantity < 0 && gameState == 16) {
            // crossed-out cell
            g.setClip(r[0], r[1], r[2] - r[0], r[3] - r[1]);
            g.setColor(0xff0000);
            g.drawLine(r[0], r[1], r[2], r[3]);
            g.drawLine(r[2], r[1], r[0], r[3]);
        }
    }


    private static void drawNameEntry() {
        // More than 28 characters, or four rows of seven, needs a fifth row.
        int lines = textOffsets[556] - textOffsets[555] > 28 ? 5 : 4;
        if (pressedAction != 0) {
            switch (pressedAction) {
                case 1:
                    comboTimer--;
                    if (comboTimer < 0) {
                        comboTimer = lines - 1;
                    }
                    break;
                case 2:
                    previewStep--;
                    if (previewStep < 0) {
                        previewStep = 6;
                    }
                    break;
                case 5:
                    previewStep++;
                    if (previewStep > 6) {
                        previewStep = 0;
                    }
                    break;
                case 6:
                    comboTimer++;
                    if (comboTimer > lines - 1) {
                        comboTimer = 0;
                    }
                    break;
                default:
                    break;
            }
            pressedAction = 0;
        }
        int startY = rectTop(textBoxRects, 2);
        int startX = rectLeft(textBoxRects, 2);
        int width = rectWidth(textBoxRects, 2);
        int height = rectHeight(textBoxRects, 2);
        // Spare height is split evenly between rows; columns sit at eighths of the width, so a
        // width of 128 puts them at 16, 32 and so on up to 112.
        int pad = height / lines - getLineHeight();
        if (needsRedraw) {
            drawLabel(bufferGraphics, 486, 495, 0);
            int index = 0;
            for (int i = 0; i < lines; i++) {
                for (int j = 0; j < 7; j++) {
                    drawChar(bufferGraphics, textData[textOffsets[555] + index], startX + width * (j + 1) / 8, startY, 5, activeLayout);
                    index++;
                }
                startY += getLineHeight() + pad;
            }
            needsRedraw = false;
            drawMap();
        } else {
            drawMap();
            if (heroName != null) {
                drawTextRangeInRect(screenGraphics, heroName, (short) 0, (short) heroName.length, textBoxRects, 1, 5);
            }
            screenGraphics.setColor(0xffffff);
            clipToRect(screenGraphics, screenLayout);
            // blinking text caret
            if (blinkCount++ < 5 && heroName.length < 6) {
                // Text is drawn centred, so its right edge lies half the measured width to the
                // right of the centre.
                int col = 65 + measureText(heroName, 0, heroName.length) / 2;
                screenGraphics.drawLine(col, rectTop(textBoxRects, 1) + 3, col, rectBottom(textBoxRects, 1) - 3);
            }
            if (blinkCount > 10) {
                blinkCount = 0;
            }
            screenGraphics.drawRect(startX + width * (previewStep + 1) / 8 - 8, startY + (getLineHeight() + pad) * comboTimer - 7, 17, 14);
        }
        drawSoftKeys(screenGraphics, 0, heroName.length > 0 ? 497 : 0);
    }


    /**
     * Stable bubble sort of a by the parallel keys in b, ascending; both arrays are permuted
     * together, and b must be at least as long as a.
     */
    private static void sortByKey(int[] a, int[] b) {
        for (int outer = 0; outer <= a.length - 1; outer++) {
            for (int i = a.length - 1; i > outer; i--) {
                if (b[i - 1] > b[i]) {
                    int tempA = a[i - 1];
                    int tempB = b[i - 1];
                    a[i - 1] = a[i];
                    b[i - 1] = b[i];
                    a[i] = tempA;
                    b[i] = tempB;
                }
            }
        }
    }


    /**
     * Rows of cols ints are ordered by column col, ascending; the array is rebuilt through
     * spliceInts, so callers must use the returned array.
     */
    private static int[] sortRows(int[] matrix, int col, int cols) {
        for (int a = 0; a < matrix.length / cols; a++) {
            for (int b = matrix.length / cols - 1; b > a; b--) {
                if (matrix[(b - 1) * cols + col] > matrix[b * cols + col]) {
                    int[] upper = copyIntRange(matrix, (b - 1) * cols, 1, cols);
                    int[] temp = spliceInts(matrix, copyIntRange(matrix, b * cols, 1, cols), (b - 1) * cols, 1, cols);
                    matrix = spliceInts(temp, upper, b * cols, 1, cols);
                }
            }
        }
        return matrix;
    }


    /**
     * entryPairs holds (id, count) pairs, and defTable holds defStride shorts per id: icon, then a
     * byte value, then a text id, with a number fourth in state 22.
     */
    private static void drawEntryList(Graphics g, byte[] entryPairs, short[] defTable, byte defStride) {
        if (needsRedraw) {
            // visibleRows holds the number of visible rows here and is only recomputed when a
            // redraw is due.
            visibleRows = listCellRects.length / 4;
        }
        if (entryPairs.length > 0) {
            int total = entryPairs.length / 2;
            if (cursorBaseIndex > visibleRows - 1) {
                cursorBaseIndex = (byte) (visibleRows - 1);
            }
            if (pressedAction == 2) {
                if (cursorBaseIndex > 0) {
                    cursorBaseIndex--;
                } else if (listScroll > 0) {
                    listScroll--;
                }
            } else if (pressedAction == 5) {
                if (cursorBaseIndex < visibleRows - 1) {
                    cursorBaseIndex++;
                } else if (visibleRows + listScroll <= total - 1) {
                    listScroll++;
                }
            }
            // -1 means no entry is selected; onLeftSoftKey tests for it before acting.
            selectedUnit = -1;
            drawMap();
            // Draws at most one page, stopping early when the list is shorter than a page.
            for (int i = listScroll; i <= minInt(visibleRows, total) + listScroll - 1; i++) {
                drawListCell(g, (byte) (gameState == 15 ? getTypeSprite(entryPairs[i * 2]) : defTable[entryPairs[i * 2] * defStride]), entryPairs[i * 2 + 1], i - listScroll);
            }
            cursorX = rectRight(listCellRects, cursorBaseIndex);
            cursorY = rectBottom(listCellRects, cursorBaseIndex);
            drawCursor();
            if (listScroll > 0) {
                drawFrameAnchored(screenGraphics, 55, 1, 25, 0, activeLayout);
            }
            if (listScroll + visibleRows <= total - 1) {
                drawFrameAnchored(screenGraphics, 54, 128 - getFrameWidth(54) - 1, 25, 0, activeLayout);
            }
            byte count = (byte) (cursorBaseIndex + listScroll);
            if (count < entryPairs.length / 2) {
                // selectedUnit is the index of the selected pair within inventory, offset to the
                // section for the current state.
                selectedUnit = (short) (count * 2 + getSlotStart(gameState == 15 ? 0 : gameState == 2 ? 1 : 2));
                if (gameState == 15) {
                    buildStatSheet(selectedUnit, entryPairs[count * 2], entryPairs[count * 2 + 1], sumUnitDamage(), sumUnitDefense(), 0);
                    textScroll = drawTextLines(g, composedText, detailLines, textScroll, getRect(textBoxRects, 3), 2, true);
                    // Cleared so the second paged draw sees no pending key.
                    pressedAction = 0;
                    drawTextLines(g, textData, textLines, textScroll, getRect(textBoxRects, 3), 0, false);
                } else {
                    byte index = entryPairs[count << 1];
                    detailCount = entryPairs[(count << 1) + 1];
                    menuX = defTable[index * defStride];
                    detailNameId = unsignedByte(defTable[index * defStride + 1]);
                    // In state 16, a negative count replaces the description with text 476.
                    if (gameState == 16 && inventory[selectedUnit + 1] < 0) {
                        detailTextId = 476;
                    } else {
                        detailTextId = unsignedByte(defTable[index * defStride + 2]);
                    }
                    composedText = copyByteRange(textData, textOffsets[detailTextId], 1, textOffsets[detailTextId + 1] - textOffsets[detailTextId]);
                    if (gameState == 22) {
                        byte[] numbers = toDigits(unsignedByte(defTable[index * defStride + 3]));
                        composedText = spliceBytes(composedText, copyByteRange(textData, textOffsets[546], 1, textOffsets[547] - textOffsets[546]), composedText.length, 0, 1);
                        composedText = spliceBytes(composedText, numbers, composedText.length, 0, 1);
                    }
                    detailLines = splitLines(composedText, 0, 108);
                    textScroll = drawTextLines(g, composedText, detailLines, textScroll, getRect(textBoxRects, 3), 0, true);
                }
                if (count == 0 && gameState == 16) {
                    if (heroName != null) {
                        drawBytesInRect(g, heroName, textBoxRects, 2, 5);
                    }
                } else {
                    drawTextInRect(g, detailNameId, textBoxRects, 2, 5);
                }
            }
            pressedAction = 0;
            needsRedraw = false;
        }
    }


    /**
     * Builds the stat sheet for one unit type as -2 separated text in composedText, split into
     * 108-pixel pages in detailLines.
     */
    private static void buildStatSheet(int id, short type, short troopCount, int attackBonus, int defenseBonus, int moveBonus) {
        detailCount = troopCount;
        detailNameId = unsignedByte(getTypeName(type));
        menuX = getTypeSprite(type);
        detailTextId = 553;
        int[] sheetEntries = {
                -1,
                getTypeAttack(type, 0),
                getTypeDefense(type, 0),
                -1,
                -1,
                getTypeAttack(type, 1),
                getTypeDefense(type, 1),
                getTypeTier(type),
                -1,
                gameState == 15
                        ? getTypeHp(type)
                        : getActorValue(id),
                getTypeMoves(type),
                getTypeRange(type),
                -1,
                -1
        };
        int extraFlags;
        // extra text ids are packed five bits each, three per entry
        if ((extraFlags = unitTypes[type * typeStride + 5] & 31) > 0) {
            sheetEntries = resizeIntArray(sheetEntries, sheetEntries.length + extraFlags);
            // base is one below the first new slot, so base + 1 through base + extraFlags fill
            // exactly the added entries.
            int base = sheetEntries.length - extraFlags - 1;
            for (int i = 1; i <= extraFlags; i++) {
                // Worked example: for i = 1 the id is in bits 5 to 9 of word 5, for i = 2 in bits
                // 10 to 14, and for i = 3 in bits 0 to 4 of word 6; each is added to 428.
                sheetEntries[base + i] = 428 + (unitTypes[type * typeStride + 5 + i / 3] >> 5 * (i % 3) & 31);
            }
        }
        int offset = 0;
        // The assembled text must fit in 500 bytes; it is trimmed to its used length below.
        composedText = new byte[500];
        for (int i2 = 0; i2 < sheetEntries.length; i2++) {
            byte[] bytes = null;
            // A -1 entry becomes a lone -2 byte, and every non-empty piece is also terminated with
            // -2.
            if (sheetEntries[i2] == -1) {
                composedText[offset] = -2;
                offset++;
            } else if (i2 >= 13) {
                int textId = sheetEntries[i2];
                bytes = copyByteRange(textData, textOffsets[textId], 1, textOffsets[textId + 1] - textOffsets[textId]);
            } else {
                // Positions 1 and 5 show attackBonus as a change, positions 2 and 6 show defenseBonus,
                // position 3 shows moveBonus, and the rest show no change.
                int delta = i2 == 1 || i2 == 5 ? attackBonus : (i2 == 2 || i2 == 6 ? defenseBonus : (i2 == 3 ? moveBonus : 0));
                bytes = digitsWithChange(sheetEntries[i2], sheetEntries[i2] + delta);
            }
            if (bytes != null) {
                byte[] suffix = spliceBytes(bytes, new byte[]{-2}, bytes.length, 0, 1);
                System.arraycopy(suffix, 0, composedText, offset, suffix.length);
                offset += suffix.length;
            }
        }
        composedText = resizeByteArray(composedText, offset);
        detailLines = splitLines(composedText, 0, 108);
    }


    // The number, followed by the changed value between the glyphs 113 and 114 when it differs.
    private static byte[] digitsWithChange(int baseValue, int changedValue) {
        byte[] encoded = toDigits(baseValue);
        if (changedValue != baseValue) {
            byte[] opened = spliceBytes(encoded, new byte[]{113}, encoded.length, 0, 1);
            // A changed value below 1 is shown as 1, or as 0 when the base value is 0. Example:
            // baseValue 5 and changedValue 7 give the digits of 5, then 113, the digits of 7, then 114.
            byte[] costDigits = toDigits(changedValue < 1 ? (baseValue == 0 ? 0 : 1) : changedValue);
            byte[] joined = spliceBytes(opened, costDigits, opened.length, 0, costDigits.length);
            encoded = spliceBytes(joined, new byte[]{114}, joined.length, 0, 1);
        }
        return encoded;
    }


    private static void onLeftSoftKey() {
        switch (gameState) {
            case 0:
                if (!unitMoving && !centering && !mapPreview) {
                    nextState = 13;
                    return;
                }
                return;
            case 1:
                switch (mainMenuItems[cursorIndex + scrollOffset]) {
                    case 0:
                        loadGame(true);
                        // The upper bits of entities[1] above bit 10 give the cache size.
                        currentSector = (short) (entities[1] >> 10);
                        nextState = 0;
                        break;
                    case 1:
                        // Continuing needs the "G" record store; without it a message is shown
                        // instead.
                        if (!recordStoreExists("G")) {
                            showMessage(467, 1, 6);
                            break;
                        }
                        setPendingAction(1, -1);
                        break;
                    case 2:
                        unitMoving = false;
                        scrollOffset = 0;
                        loadDefinitions();
                        loadQuests();
                        movesUsed = 0;
                        aiThinking = true;
                        currentMap = null;
                        activeUnit = 0;
                        currentSector = (short) (entities[1] >> 10);
                        questFlags = new byte[10];
                        exploredData = new byte[48];
                        centering = true;
                        cursorSaveX = getEntityX(activeUnit) - cameraX / tileWidth;
                        cursorSaveY = getEntityY(activeUnit) - cameraY / tileHeight;
                        callTarget = 0;
                        callLength = 0;
                        callStep = 0;
                        turn = 0;
                        gold = 50;
                        questGiver = -1;
                        questItemHolder = -1;
                        seasonMarker = -1;
                        eventTurn = -1;
                        finalSide = -1;
                        squad = new short[0];
                        showMessage(457, 27, 6);
                        break;
                    case 3:
                        loadSettings();
                        loadGame(true);
                        nextState = 8;
                        break;
                    case 4:
                        nextState = 7;
                        break;
                    case 5:
                        nextState = 6;
                        break;
                    // Falls through to case 7 on purpose, so quitting shows the same prompt with
                    // quitRequested set.
                    case 6:
                        quitRequested = true;
                    case 7:
                        showMessage(464, 1, 6);
                        nextState = 20;
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                // The turn ends only when every unit is done and nothing is busy, pending, locked
                // or targeted; state 22 then returns to followState.
                if (allUnitsDone && !isBusy && struckUnit == -1 && !attackPending && !unitMoving && targetUnit == 100 && activeUnit == 0) {
                    canAct = false;
                    nextState = 22;
                    followState = 4;
                    return;
                }
                break;
            case 5:
            case 9:
                // Leaves only after the screen has been drawn once, so the message is not skipped
                // by the key that opened it.
                if (!needsRedraw) {
                    nextState = returnState;
                    setInputDelay(500);
                }
                break;
            case 8:
                // 120 is the value drawOptionsMenu treats as a toggle of the current option.
                pressedAction = 120;
                return;
            case 10:
                {
                    // The grid is seven columns wide, so the character index is column plus seven
                    // times row.
                    int ch = previewStep + comboTimer * 7;
                    if (heroName == null) {
                        heroName = new byte[0];
                    }
                    // the last key of the grid deletes a character
                    if (ch == 7 * (textOffsets[556] - textOffsets[555] > 28 ? 5 : 4) - 1) {
                        heroName = resizeByteArray(heroName, heroName.length - 1);
                        return;
                    }
                    // Names are capped at six characters, matching the caret test in
                    // drawNameEntry.
                    if (heroName.length < 6) {
                        heroName = resizeByteArray(heroName, heroName.length + 1);
                        heroName[heroName.length - 1] = textData[textOffsets[555] + ch];
                        return;
                    }
                    break;
                }
            case 11:
                nextState = 4;
                return;
            case 13:
            case 18:
                nextState = 0;
                return;
            case 15:
                if (selectedUnit != -1 && fromSlot == -1) {
                    returnState = gameState;
                    nextState = 17;
                    return;
                }
                break;
            case 16:
                if (selectedUnit != -1) {
                    // inventory holds (id, count) pairs; a positive count opens the item,
                    // otherwise it is unlocked for 30 energy with a count of 1.
                    if (inventory[selectedUnit + 1] > 0) {
                        activeMember = cursorBaseIndex + listScroll;
                        nextState = 3;
                        return;
                    }
                    if (gold >= 30) {
                        gold -= 30;
                        inventory[selectedUnit + 1] = 1;
                        needsRedraw = true;
                        return;
                    }
                }
                break;
            case 17:
                nextState = returnState;
                return;
            case 20:
                if (returnState == 15) {
                    listScroll = 0;
                    deleteEntry(0, selectedUnit, 2);
                    nextState = returnState;
                    return;
                }
                if (returnState == 1) {
                    MainMidlet.instance.destroyApp(true);
                    return;
                }
                break;
            case 21:
                // A non-zero startTime blocks further upgrades until it is cleared again, so one
                // press applies one step; it is zeroed when the cap message is shown.
                if (startTime != 0L) {
                    return;
                }
                startTime = System.currentTimeMillis();
                // squad holds ten shorts per item, and the upgraded stat sits at offset 3
                // plus the cursor row; each stat stops at 10.
                if (squad[activeMember * 10 + 3 + cursorIndex] >= 10) {
                    startTime = 0L;
                    showMessage(468, 21, 6);
                    return;
                }
                squad[activeMember * 10 + 3 + cursorIndex]++;
                setUnitLevel(activeMember, getUnitLevel(activeMember) + 1);
                // Adds one and a half times the value with integer division, so 4 becomes 10 and 3
                // becomes 7.
                setUnitNextLevelExp(activeMember, getUnitNextLevelExp(activeMember) + 3 * getUnitNextLevelExp(activeMember) / 2);
                return;
            case 22:
                savedTileX = -1;
                canAct = false;
                isBusy = false;
                itemMode = false;
                nextState = followState;
                return;
            case 25:
                {
                    SoundManager.setSoundEnabled(true);
                    saveSettings();
                    nextState = 1;
                    return;
                }
            case 26:
                // Moves transferCount units from the source pair to the target pair, and drops the
                // target pair when its count falls to zero or below.
                inventory[fromSlot * 2 + 1] -= transferCount;
                if (toSlot < getSlotCount(0)) {
                    inventory[toSlot * 2 + 1] += transferCount;
                    if (inventory[toSlot * 2 + 1] <= 0) {
                        deleteEntry(0, toSlot * 2, 2);
                    }
                } else if (transferCount > 0) {
                    inventory = spliceBytes(inventory, new byte[]{inventory[fromSlot * 2], (byte) transferCount}, getSlotStart(0) + getSlotCount(0) * 2, 0, 2);
                    shiftOffsets(0, 1, 2);
                }
                // The drag state is reset before returning to state 15, which checks fromSlot ==
                // -1 before allowing a selection.
                fromSlot = -1;
                toSlot = -1;
                transferCount = 0;
                nextState = 15;
                return;
            default:
                break;
        }
    }


    private static void onRightSoftKey() {
        switch(gameState) {
            case 0:
                // The menu opens only when no move, input lock, AI turn or animation is in
                // progress.
                if(!unitMoving && !centering && !mapPreview && turnState == 0) {
                    nextState = 18;
                    return;
                }
                break;
            case 2:
            case 13:
            case 15:
            case 16:
            case 18:
            case 19:
            case 28:
                // Leaving the swap list clears any half-made swap.
                if(gameState == 15) {
                    fromSlot = -1;
                    toSlot = -1;
                }
                composedText = null;
                detailLines = null;
                nextState = 0;
                return;
            case 3:
                nextState = 16;
                return;
            case 4:
                // The unit menu opens only when no attack target is set (100) and no item, attack
                // or confirmed move is under way.
                if(targetUnit == 100 && !itemMode && !isBusy && !attackPending && !unitMoving && getUnitSide(selectedIndex) != metEntity) {
                    computeMoveMap();
                    selectedUnit = findUnitAt(-1, cursorTileX, cursorTileY);
                    nextState = 11;
                    return;
                }
                return;
            case 6:
            case 7:
                nextState = 1;
                return;
            case 8:
                SoundManager.stopSound();
                // The toggled sound setting is written to the store before returning to state 1.
                SoundManager.toggleSound();
                saveSettings();
                nextState = 1;
                return;
            case 10:
                if(heroName.length > 0) {
                    SoundManager.stopSound();
                    showMessage(458, 0, 6);
                    pendingScript = 4;
                    return;
                }
                break;
            case 11:
                nextState = 4;
                return;
            case 14:
                composedText = null;
                detailLines = null;
                nextState = returnState;
                return;
            case 17:
                nextState = returnState;
                return;
            case 20:
                nextState = returnState;
                return;
            case 21:
                // Only types 30 and above are changed. Any other unit leaves the state at 21 with
                // nothing done.
                if(getUnitLevel(activeMember) >= 30) {
                    // Integer maths gives dy plus one and a half dy: 10 becomes 25 and 11 becomes
                    // 27. setUnitNextLevelExp casts to short and getUnitNextLevelExp reads it back unsigned, so
                    // results up to 65535 round-trip.
                    setUnitNextLevelExp(activeMember, getUnitNextLevelExp(activeMember) + 3 * getUnitNextLevelExp(activeMember) / 2);
                    activeMember = -1;
                    nextState = 0;
                }
                break;
            case 22:
                {
                    byte itemIndex;
                    // listEntries holds two bytes per entry, so an index at or past half its length
                    // is off the list and ignored.
                    if((itemIndex = (byte)(cursorBaseIndex + listScroll)) >= listEntries.length / 2) {
                        return;
                    }
                    selectedItem = listEntries[itemIndex * 2];
                    // itemDefs has four shorts per item, and the fourth is the price.
                    short cost = unsignedByte(itemDefs[selectedItem * 4 + 3]);
                    // Without enough gold a message is shown and nothing else happens. Gold is
                    // deducted only in onSelectKey, once the item is applied.
                    if(gold < cost) {
                        showMessage(472, 22, 6);
                        return;
                    }
                    itemMode = true;
                    areaSpell = selectedItem == 2;
                    actionStep = 0;
                    if(selectedItem == 10) {
                        showBlastArea = true;
                    }
                    // itemPower is the squad's total speed at the moment of purchase.
                    itemPower = sumUnitMagic();
                    nextState = followState;
                    return;
                }
            case 23:
            case 24:
                if(!needsRedraw) {
                    finalSide = -1;
                    nextState = returnState;
                    centering = true;
                    return;
                }
                break;
            case 25:
                // Sound is turned off and the choice is written to the store before returning to
                // state 1.
                SoundManager.setSoundEnabled(false);
                saveSettings();
                nextState = 1;
                return;
            case 26:
                fromSlot = -1;
                toSlot = -1;
                nextState = 15;
                return;
            case 27:
                // The event byte is 23 plus the chosen template index.
                mergeEntries(0, new byte[] {(byte)(23 + cursorIndex), 1}, 2);
                // append the chosen template (10 shorts) to the squad
                squad = spliceShorts(squad, copyShortRange(unitTemplates, cursorIndex * 10, 1, 10), squad.length, 0, 10);
                nextState = 10;
                return;
            default:
                break;
        }
    }


    private static void onSelectKey(boolean flag) {
        switch(gameState) {
            case 0:
                if(!centering && !unitMoving) {
                    // The cursor is in screen cells, and adding the camera offset in tiles gives
                    // the map cell. Tapping the last cell of the current path confirms it and
                    // locks input.
                    if(movePath != null && cursorSaveX == movePath[movePath.length - 2] - cameraX / tileWidth && cursorSaveY == movePath[movePath.length - 1] - cameraY / tileHeight) {
                        // The camera target is set only when the unit lies within two tiles of the
                        // 128 by 176 view area.
                        if(unitPixelX - cameraX + drawOffsetX >= -2 * tileWidth && unitPixelY - cameraY + drawOffsetY >= -2 * tileHeight && unitPixelX - cameraX + drawOffsetX <= 128 + 2 * tileWidth
                                && unitPixelY - cameraY + drawOffsetY <= 176 + 2 * tileHeight) {
                            repaintCells = new int[] {getEntityX(activeUnit), getEntityY(activeUnit), 2};
                        }
                        unitMoving = true;
                        centering = true;
                    }
                    // A new path is searched when the target cell is not empty, or on any cell
                    // when fogOfWar is false.
                    if(!unitMoving && (!isUnexplored(currentMap, cursorSaveX + cameraX / tileWidth, cursorSaveY + cameraY / tileHeight) || !fogOfWar)) {
                        passMapDirty = true;
                        movePath = findPath(currentMap, moveCostMap, getEntityX(activeUnit), getEntityY(activeUnit), (byte)(cursorSaveX + cameraX / tileWidth), (byte)(cursorSaveY + cameraY / tileHeight));
                        if(movePath != null) {
                            mapDirty = true;
                            return;
                        }
                    }
                    break;
                }
                return;
            case 1:
            case 5:
            case 8:
            case 9:
            case 10:
            case 21:
                onLeftSoftKey();
                return;
            case 4:
                {
                    // Another transition is already queued, and acting now would be overridden by
                    // it.
                    if(nextState != -100) {
                        return;
                    }
                    if(itemMode) {
                        short target = findUnitAt(activeUnit, cursorTileX, cursorTileY);
                        // Item 5 takes two taps. The first picks an anchor unit, and the second
                        // must land on a cell whose tileCost is 100. Gold is paid only then.
                        if(selectedItem == 5 && itemAnchor != -1) {
                            if(tileCost(cursorTileX, cursorTileY) == 100) {
                                itemMode = false;
                                allUnitsDone = false;
                                showBlastArea = false;
                                isBusy = true;
                                gold -= unsignedByte(itemDefs[selectedItem * 4 + 3]);
                                return;
                            }
                        } else if(target != 100) {
                            if(selectedItem == 5 && itemAnchor == -1) {
                                // The result is reduced modulo 110 before use as a unit index, as
                                // in the flag checks below.
                                itemAnchor = target % 110;
                                return;
                            }
                            // Units with flag 6 take no item. The combinations tested next are
                            // refused without cost.
                            if(!unitHasAttr(target % 110, 6)) {
                                if(unitHasEither(target % 110, 15, 16) && selectedItem == 6
                                        || unitHasAttr(target % 110, 15) && indexOf(selectedItem, new int[] {7, 4}) != -1
                                        || unitHasAttr(target % 110, 17) && selectedItem == 11
                                        || target < 100 && indexOf(selectedItem, new int[] {3, 8}) != -1
                                        || target > 100 && indexOf(selectedItem, new int[] {3, 8, 5}) == -1) {
                                    return;
                                }
                                itemMode = false;
                                allUnitsDone = false;
                                isBusy = true;
                                gold -= unsignedByte(itemDefs[selectedItem * 4 + 3]);
                            }
                        }
                        return;
                    }
                    short unitKind = getUnitKind(selectedIndex);
                    int cellValue = cellAt(moveCostMap, cursorTileX, cursorTileY);
                    if(!unitMoving && !attackPending && canAct) {
                        short target;
                        if((target = findUnitAt(activeUnit, cursorTileX, cursorTileY)) < 100 && isRanged(unitKind) && findAttackTarget(selectedIndex) == -1) {
                            targetUnit = target;
                            attackPending = true;
                            canAct = false;
                            movePath = null;
                            return;
                        }
                        // Moving is allowed onto a cell with a positive cost, or onto a non-zero
                        // cost cell when the unit found there is below 100.
                        if(cellValue != 0 && (cellValue > 0 || target < 100)) {
                            moveCostMap = buildMoveCostMap();
                            movePath = findPath(null, moveCostMap, getUnitX(selectedIndex), getUnitY(selectedIndex), (byte)cursorTileX, (byte)cursorTileY);
                            int moves;
                            // A unit with fewer than one move may still take one step. path holds
                            // x,y pairs, so length / 2 is the step count.
                            int maxSteps = (moves = getUnitMoves(selectedIndex)) < 1 ? 1 : moves;
                            if(movePath != null && movePath.length / 2 <= maxSteps) {
                                planMoveQueue();
                                return;
                            }
                        }
                    }
                    break;
                }
            case 11:
            case 13:
            case 17:
            case 18:
                handleMenuChoice(gameState, cursorIndex);
                return;
            case 12:
                {
                    int[] rects;
                    // This is the number of lines that fit in layout rect 2, less one. A height of
                    // 60 with 12-pixel lines gives 4.
                    int visibleLines = ((rects = getRect(textBoxRects, 2))[3] - rects[1]) / getLineHeight() - 1;
                    if(pageMode == 0) {
                        // scroll down by one page of menu lines
                        if(menuScroll + visibleLines >= textLines.length - visibleLines - 1) {
                            // Once the next page would reach the end of the list, pageMode is
                            // raised, so the next press acts on pageIndex instead.
                            pageMode++;
                        }
                        menuScroll += visibleLines;
                        textDirty = true;
                        return;
                    }
                    if(menuTargets[pageIndex] == -1) {
                        nextState = 4;
                        return;
                    }
                    pendingScript = menuTargets[pageIndex];
                    setInputDelay(100);
                    nextState = 0;
                    break;
                }
            case 15:
                {
                    byte picked = (byte)(cursorBaseIndex + listScroll);
                    // A second pick completes the swap when it lies past the list end, or when it
                    // is a different slot holding the same item id as the first.
                    if(!flag && fromSlot != -1 && (picked >= listEntries.length / 2 || fromSlot != picked && inventory[picked * 2] == inventory[fromSlot * 2])) {
                        toSlot = picked;
                        nextState = 26;
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }


    /**
     * Coming back to the screen drops transient states: 17 returns to returnState, 11 to 4, and
     * 13 or 18 to 0. An AI turn that was running is flagged to resume.
     */
    public final void showNotify()
    {
        if(gameState == 17){
            nextState = returnState;
        }
        if(gameState == 11){
            nextState = 4;
        }
        if(gameState == 13 || gameState == 18){
            nextState = 0;
        }
        if(mapPreview){
            closePreview = true;
        }
        needsRedraw = true;
        // Settings are reloaded every time the canvas is shown again.
        loadSettings();
    }


    private static int findActionIndex(int value)
    {
        // keyActionTable holds key/value byte pairs. The first matching key wins, and an unknown key
        // gives 0.
        for(int index = 0; index < keyActionTable.length / 2; index++)
            if(keyActionTable[index * 2] == value)
                return keyActionTable[index * 2 + 1];

        return 0;
    }


    public static void runCommand(int command)
    {
        // The new thread copies threadCommand and then sets it to 0, so this wait holds the caller
        // until the command has been taken. Without the wait, a second call could overwrite
        // threadCommand before the first thread read it.
        threadCommand = command;
        new Thread(instance).start();
        while(threadCommand != 0)
            Thread.yield();
    }


    public final void run()
    {
        // The command is read once, and the loop keeps acting on this copy. Any command other than
        // -1 only yields until the midlet is destroyed.
        int action = threadCommand;
        threadCommand = 0;
        // Priority 1 is the lowest thread priority, so the repaint loop runs behind the other
        // threads.
        Thread.currentThread().setPriority(1);
        while(!MainMidlet.destroyed)
        {
            switch(action)
            {
            case -1:
                // No lock is held here: paint is synchronized on this canvas, and serviceRepaints
                // waits for it, so holding the canvas lock would block both for good.
                {
                    quitCheck:
                    {
                        // On a quit request the platform is asked to open MainMidlet.siteUrl,
                        // given a second, and the app is destroyed. The finally block destroys it
                        // even when platformRequest throws.
                        if(quitRequested)
                        {
                            try
                            {
                                ((MIDlet)MainMidlet.instance).platformRequest(MainMidlet.siteUrl);
                                Thread.sleep(1000L);
                                MainMidlet.instance.destroyApp(true);
                            }
                            catch(Exception _ex)
                            {
                                break quitCheck;
                            }
                            finally
                            {
                                MainMidlet.instance.destroyApp(true);
                            }
                            return;
                        }
                    }
                    repaint();
                    // serviceRepaints blocks until the queued paint has run, so each pass draws at
                    // most one frame. The 1 ms sleep then gives other threads a turn.
                    serviceRepaints();
                    try
                    {
                        Thread.sleep(1L);
                    }
                    catch(Exception _ex) { }
                    break;
                }
            default:
                break;
            }
            Thread.yield();
        }
    }


    private static boolean saveSettings() {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // These six writes are in the order loadSettings reads them back, so changing one side
            // means changing the other.
            dataoutputstream.writeBoolean(SoundManager.isSoundEnabled());
            dataoutputstream.writeBoolean(SoundManager.isVibrationEnabled());
            dataoutputstream.writeByte(difficulty);
            dataoutputstream.writeByte(scrollSpeed);
            dataoutputstream.writeBoolean(showHints);
            dataoutputstream.writeBoolean(autoBattle);
            return writeRecord(bytearrayoutputstream, "S");
        }
        catch(Exception exception) {
            return false;
        }
    }


    private static void loadSettings() {
        try {
            // With false the store is not created, so a missing store throws and every setting
            // keeps its current value. Settings read before a failure stay applied.
            RecordStore recordstore = RecordStore.openRecordStore("S", false);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
            SoundManager.setSoundEnabled(datainputstream.readBoolean());
            SoundManager.setVibrationEnabled(datainputstream.readBoolean());
            difficulty = datainputstream.readByte();
            scrollSpeed = datainputstream.readByte();
            showHints = datainputstream.readBoolean();
            autoBattle = datainputstream.readBoolean();
            recordstore.closeRecordStore();
        }
        catch(Exception exception) { }
    }


    private static void loadResources()
    {
        try
        {
            DataInputStream datainputstream = openResource("r");
            int tileCount = datainputstream.readUnsignedByte();
            glyphX = readBytes(datainputstream, tileCount);
            glyphY = readBytes(datainputstream, tileCount);
            glyphWidths = readBytes(datainputstream, tileCount);
            fontHeight = datainputstream.readByte();
            defaultCharWidth = datainputstream.readByte();
            charSpacing = datainputstream.readByte();
            glyphPages = readBytes(datainputstream, datainputstream.readShort());
            textOffsets = readShortArray(datainputstream, datainputstream.readUnsignedShort());
            textData = readBytes(datainputstream, datainputstream.readUnsignedShort());
            readFrameTables(datainputstream);
            datainputstream.close();
        }
        catch(Exception _ex) { }
    }


    private static void loadGame(boolean headerOnly)
    {
        if(!headerOnly)
        {
            // Resource defaults load first, so the save record below overwrites inventory,
            // groupTable and entities. If the save is missing or unreadable, the defaults stay.
            loadDefinitions();
            loadQuests();
        }
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("G", false);
            DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(recordstore.getRecord(1)));
            // The read order must match the order the record was written in. A short or mismatched
            // record throws, and the fields already read keep their new values.
            difficulty = datainputstream.readByte();
            // The header read stops after difficulty and leaves all other state untouched.
            if(headerOnly)
            {
                recordstore.closeRecordStore();
                return;
            }
            heroName = readBytes(datainputstream, datainputstream.readByte());
            gold = datainputstream.readShort();
            movesUsed = datainputstream.readShort();
            questFlags = readBytes(datainputstream, datainputstream.readByte());
            int bitCount = datainputstream.readInt();
            exploredData = readBytes(datainputstream, 48);
            // the extra flags are stored packed, eight to a byte
            int packedLength = bitCount / 8;
            // The byte count rounds up. For example, 13 bits need 13 / 8 = 1 byte plus one for the
            // 5 bits left over, so 2 bytes.
            if(bitCount % 8 > 0)
                packedLength++;
            // The unpacked flags go in at index exploredData.length, after the 48 fixed flags
            // read above.
            exploredData = spliceBytes(exploredData, unpackBits(readBytes(datainputstream, packedLength), bitCount), exploredData.length, 0, 1);
            squad = readShortArray(datainputstream, datainputstream.readByte());
            entities = readShortArray(datainputstream, datainputstream.readShort());
            inventory = readBytes(datainputstream, datainputstream.readShort());
            groupTable = readBytes(datainputstream, datainputstream.readShort());
            turn = datainputstream.readInt();
            questGiver = datainputstream.readInt();
            questItemHolder = datainputstream.readInt();
            seasonMarker = datainputstream.readInt();
            eventTurn = datainputstream.readInt();
            datainputstream.close();
            recordstore.closeRecordStore();
            // Per-battle counters are reset only after the whole record was read without error.
            callTarget = 0;
            callLength = 0;
            callStep = 0;
            aiThinking = false;
        }
        catch(Exception _ex) { }
    }


    private static void loadDefinitions()
    {
        try
        {
            DataInputStream datainputstream = openResource("d");
            unitTypes = readShortArray(datainputstream, datainputstream.readShort());
            itemDefs = readShortArray(datainputstream, datainputstream.readShort());
            inventory = readBytes(datainputstream, datainputstream.readShort());
            groupTable = readBytes(datainputstream, datainputstream.readShort());
            datainputstream.close();
        }
        catch(Exception _ex) { }
    }


    private static void loadQuests()
    {
        try
        {
            DataInputStream datainputstream = openResource("q");
            scriptOffsets = readShortArray(datainputstream, datainputstream.readShort());
            scriptCode = readShortArray(datainputstream, datainputstream.readShort());
            entities = readShortArray(datainputstream, datainputstream.readShort());
            datainputstream.close();
        }
        catch(Exception _ex) { }
    }


    private static short getSlotStart(int index){    return unsignedByte(groupTable[index * 2]);}

    private static short getSlotCount(int index){    return groupTable[index * 2 + 1];}


    private static int getEntityLevel(int index) { return entities[index * 4] >> 5 & 7;}

    /**
     * The level sits in bits 5 to 7 of the first word, so values above 7 are clamped to 7. The low
     * 5 bits and the high byte are kept.
     */
    private static void setEntityLevel(int index, int newLevel){
    	if(newLevel > 7)
    		newLevel = 7;
    	entities[index * 4] = (short)(entities[index * 4] & 0x1f | newLevel << 5 | entities[index * 4] >> 8 << 8);
    }

    private static int getActorValue(int index){
        // For actor 0, groupTable[0] gives an inventory start offset and groupTable[1] an entry
        // count. The second byte of each two-byte entry is added up.
        if(index == 0) {
        	int total = 0;
        	for(int i1 = 0; i1 < getSlotCount(0); i1++)
                total += inventory[i1 * 2 + 1 + getSlotStart(0)];
        	return total;
        }
    	// Other actors keep their value in the high byte of the first word, and the shift keeps
    	// its sign.
    	return entities[index * 4] >> 8;
    }


    private static int findEntity(short x, short y)
    {
        // Slots holding -1 are empty and skipped. The method returns -100 when no occupied slot
        // matches.
        for(short slot = 0; slot <= sectorEntities.length - 1; slot++){
            if(sectorEntities[slot] != -1 && x == getEntityX(sectorEntities[slot]) && y == getEntityY(sectorEntities[slot]))
                return sectorEntities[slot];
        }
        return -100;
    }


    /**
     * X and Y are packed five bits each in the second word, so both range from 0 to 31. For
     * example, 323 gives x 3 and y 10.
     */
    private static byte getEntityX(int index){    return (byte)(entities[index * 4 + 1] & 0x1f);}

    private static byte getEntityY(int index){    return (byte)(entities[index * 4 + 1] >> 5 & 0x1f);}

    private static short getEntitySteps(int index){
        // Actor 0 uses the squad's armor total instead of a stored depth.
        if(index == 0) {
        	return (short)sumUnitMovement();
        }
    	return (short)(entities[index * 4 + 2] & 0x1f);
    }


    // each squad entry takes 10 shorts
    private static int getUnitDamage(int index) {
        return squad[index * 10 + 3];
    }

    private static int getUnitDefense(int index) {
        return squad[index * 10 + 4];
    }

    private static int getUnitMagic(int index) {
        return squad[index * 10 + 5];
    }


    // read back as an unsigned 16-bit value
    private static int getUnitExperience(int index) {
    	short v;
    	// A stored -1 comes back as 65535, so values from 0 to 65535 survive the short slot.
    	if((v = squad[index * 10 + 1]) >= 0)
            return v;
    	else
        	return 65536 + v;
    }

    private static int getUnitNextLevelExp(int index){
     	short v;
     	if((v = squad[index * 10 + 2]) >= 0)
            return v;
     	else
         	return 65536 + v;
    }


    private static int getUnitLevel(int index){            return squad[index * 10 + 0];}

    private static int getUnitLeadership(int index){        return Math.max(0, squad[index * 10 + 7]);}

    private static int getUnitHp(int index){            return squad[index * 10 + 6];}

    private static int getUnitMovement(int index){              return squad[index * 10 + 8];}

    private static int getUnitCost(int index){            return squad[index * 10 + 9];}


    private static void addUnitExperience(int index, int val) {
    	squad[index * 10 + 1] += val;
	}

    private static void setUnitNextLevelExp(int index, int val){
        squad[index * 10 + 2] = (short)val;
    }

    private static void setUnitLevel(int index, int val) {
    	squad[index * 10 + 0] = (short)val;
	}


    private static int sumUnitDamage(){
        int sum = 0;
        for(int i = 0; i < squad.length / 10; i++) {
            sum += getUnitDamage(i);
        }
        // One extra point is added when findEntry(43, 2) returns anything but -1.
        if(findEntry(43, 2) != -1) {
            sum++;
        }
    	return sum;
    }

    private static int sumUnitDefense(){
        int sum = 0;
        for(int i = 0; i < squad.length / 10; i++) {
            sum += getUnitDefense(i);
        }
    	return sum;
    }

    private static int sumUnitMagic(){
        int sum = 0;
        for(int i = 0; i < squad.length / 10; i++) {
            sum += getUnitMagic(i);
        }
        return sum;
    }

    private static int sumUnitLeadership() {
        int sum = 0;
        for(int i = 0; i < squad.length / 10; i++) {
            // Negative frame counts count as 0, and each count is weighted by type + 1, so 3
            // frames on a type 2 unit count as 9.
            sum += maxInt(0, getUnitLeadership(i) * (getUnitLevel(i) + 1));
        }
        return sum;
    }

    private static int sumUnitHp() {
        int sum = 0;
        for(int i = 0; i < squad.length / 10; i++) {
            sum += getUnitHp(i);
        }
        return sum;
    }

    private static int sumUnitMovement() {
        int sum = 0;
        for(int i = 0; i < squad.length / 10; i++) {
            sum += getUnitMovement(i);
        }
        return sum;
    }

    private static int sumUnitCost() {
        int sum = 0;
        for(int i = 0; i < squad.length / 10; i++) {
            sum += getUnitCost(i);
        }
        return sum;
    }


    private static void dispatchAction() {
        // A running call sequence feeds its next entry as the pending command
        if (callLength != 0) {

            pendingScript = unsignedByte(scriptCode[callTarget + 2 + callStep]);
            callStep++;

            if (callStep >= callLength) {
                callTarget = 0;
                callLength = 0;
                callStep = 0;
            }
        }

        if (pendingScript == -1) {
            return;
        }

        nextState = 0;
        unitMoving = false;

        short opc = scriptOffsets[unsignedByte(pendingScript)];
        pendingScript = -1;

        if (opc != -1) {
            // Opcode 13 starts a call sequence: length, then the entries to run
            if (scriptCode[opc] == 13) {
                callTarget = opc;
                callLength = scriptCode[callTarget + 1];
                opc = scriptOffsets[unsignedByte(scriptCode[callTarget + 2])];
                callStep = 1;
            }
        }
        // An id with no script (-1) does nothing.
        if (opc == -1) {
            return;
        }

        switch (scriptCode[opc]) {
            case 0: {
                mainMenuMode = (byte) (recordStoreExists("G") ? 1 : 0);
                showMessage(463, 1, 6);
            }
            break;

            case 1: {
                if (activeUnit != 0) {
                    advanceToNextEntity();
                }
            }
            break;

            case 2: {
                attackPending = false;
                isBusy = false;
                itemMode = false;
                canAct = true;
                stackSplit = false;
                redrawBoard = false;
                activeMember = activeUnit;
                if (finalSide > 0) {
                    byte[] firstHalf = new byte[0];
                    byte[] secondHalf = new byte[0];
                    int[] firstHalfTypes = new int[]{0x11, 0x14};

                    int pairIndex = getSlotStart(0);

                    while (pairIndex < getSlotCount(0) * 2) {
                        if (inventory[pairIndex] < 17) {
                            firstHalf = spliceBytes(firstHalf, new byte[]{inventory[pairIndex], (byte) ((inventory[pairIndex + 1] + 1) / 2)}, firstHalf.length, 0, 2);

                            secondHalf = spliceBytes(secondHalf, new byte[]{inventory[pairIndex], (byte) ((inventory[pairIndex + 1] + 1) / 2)}, secondHalf.length, 0, 2);
                        } else {

                            if (indexOf(inventory[pairIndex], firstHalfTypes) != -1) {
                                firstHalf = spliceBytes(firstHalf, new byte[]{inventory[pairIndex], inventory[pairIndex + 1]}, firstHalf.length, 0, 2);
                            } else {
                                secondHalf = spliceBytes(secondHalf, new byte[]{inventory[pairIndex], inventory[pairIndex + 1]}, secondHalf.length, 0, 2);
                            }
                        }
                        pairIndex += 2;
                    }

                    spawnUnits(0, sumUnitDamage() + sumUnitDefense(),
                            finalSide == 1 ? secondHalf : firstHalf,
                            finalSide == 1 ? firstHalf : secondHalf);
                } else {

                    buildEnemyArmy(0, minInt(20, maxInt(0, entities[metEntity * 4] & 0x1f)), (entities[metEntity * 4] >> 0x5 & 0x7) + sumUnitDamage() + sumUnitDefense() + 1, minInt(100, entities[metEntity * 4] >> 8));
                }

                sortUnitsByRow();

                if (activeUnit != 0) {
                    cycleUnits = true;
                    selectedIndex = getSlotCount(0);
                } else {
                    cycleUnits = false;
                    int value = 0; // L'IA mémorise ici la puissance de sa meilleure unité
                    for (int slot = 0; slot < unitSlots.length; slot++) {
                        int score = unitScore(slot); // On calcule le score de l'unité actuelle
                        if (value < score) {
                            value = score;
                            selectedIndex = (short) slot;
                        }
                    }
                }

                activeUnit = getUnitSide(selectedIndex);
                cursorTileX = 0;
                cursorTileY = 0;
                aiThinking = true;
                nextState = 4;

                if (autoBattle) {
                    setPendingAction(3, 0);
                    return;
                }
            }
            break;

            case 3: {
                if (scriptCode[opc + 2] == -1) {
                    setEntityScript(metEntity, scriptCode[opc + 1]);
                } else {
                    setEntityScript(scriptCode[opc + 2], scriptCode[opc + 1]);
                }
            }
            break;

            case 4: {
                short idxOrd;

                // A positive argument is an energy reward, a negative one selects a scripted action
                if ((idxOrd = scriptCode[opc + 1]) > 0) {
                    gold += unsignedByte(idxOrd);
                    hideEntity(metEntity);

                    return;
                }

                switch (-idxOrd) {

                    case 0x01: {
                        nextState = -100;
                        walkHeroTo(1);
                    }
                    break;

                    case 0x02: {
                        nextState = -100;
                        walkHeroTo(2);

                    }
                    break;

                    case 0x03: {
                        nextState = -100;
                        walkHeroTo(3);
                    }
                    break;

                    case 0x04: {
                        if (findEntry(0x1c, 2) != -1 && findEntry(0x1a, 2) == -1) {
                            pendingScript = 0x14;
                        } else {
                            pendingScript = 0x13;
                        }

                    }
                    break;

                    case 0x05: {
                        if (findEntry(0x1a, 2) == -1) {
                            inventory =
                                    spliceBytes(
                                            inventory, new byte[]{0x1a, 1}, getSlotStart(2), 1, 2);

                            int equipmentCountIter = 0;

                            while (equipmentCountIter < 10) {
                                squad[equipmentCountIter] +=
                                        unitTemplates[0x28 + equipmentCountIter];

                                equipmentCountIter++;
                            }
                        }

                        hideEntity(5);
                    }
                    break;

                    case 0x06: {
                        int[] spawnCoords = {5, 13, 11, 13}; // not known from the code: two free grass cells of the sectors in data/maps.txt
                        int side = randomUpTo(1);

                        entities[0x19] =
                                (short)
                                        (spawnCoords[side * 2] |
                                                spawnCoords[side * 2 + 1] << 5 |
                                                currentSector << 10);
                        entities[29] =
                                (short)
                                        (spawnCoords[(side + 1) % 2 * 2] |
                                                spawnCoords[(side + 1) % 2 * 2 + 1] << 5 |
                                                currentSector << 10);
                    }
                    break;

                    case 0x07: {
                        if (questFlags[0] == 1 &&
                                findEntry(0x28, 1) == -1 &&
                                metEntity == 8 + questItemHolder) {
                            pendingScript = 0x3b;
                        } else {
                            pendingScript = 0x3f;
                        }
                    }
                    break;

                    case 0x08: {
                        if (getEntityLevel(metEntity) != 0) {
                            boolean var34 =
                                    findEntry(0x19, 2) != -1 ||
                                            findEntry(0x22, 2) != -1 ||
                                            findEntry(0x23, 2) != -1;
                            boolean var35 = findEntry(29, 2) != -1;

                            if (var34 && var35) {
                                pendingScript = 0x43;
                            } else {

                                if (var35) {
                                    pendingScript = 0x42;
                                } else {
                                    if (var34) {
                                        pendingScript = 65;
                                    } else {
                                        pendingScript = 64;
                                    }
                                }
                            }
                        } else {
                            showMessage(0x1da, 0, 6);
                        }
                    }
                    break;

                    case 0x09: {
                        int actorLevel = getEntityLevel(metEntity);
                        int equipmentCountIterE = 7 - difficulty;

                        int equipmentCountIter = 1;

                        while (equipmentCountIter < actorLevel) {
                            equipmentCountIterE +=
                                    (equipmentCountIterE + 20 - 1) / 20;
                            equipmentCountIter++;
                        }

                        int i2 = minInt(125, equipmentCountIterE);

                        if (!mergeEntries(
                                0,
                                new byte[]{
                                        (byte) (15), (byte) (i2), (byte) (16), (byte) (i2)
                                },
                                0)) {
                            showMessage(465, 0, 6);
                        } else {
                            setEntityLevel(metEntity, 0);
                        }
                    }
                    break;

                    case 0x0a: {
                        int actorLevel = getEntityLevel(metEntity);
                        int equipmentCountIterE = 3 - difficulty;

                        int equipmentCountIter = 1;

                        while (equipmentCountIter < actorLevel) {
                            equipmentCountIterE +=
                                    (equipmentCountIterE + 20 - 1) / 20;
                            equipmentCountIter++;
                        }

                        int i2 = minInt(125, equipmentCountIterE);

                        if (!mergeEntries(
                                0, new byte[]{(byte) (17), (byte) (i2)}, 0)) {
                            showMessage(465, 0, 6);
                        } else {
                            setEntityLevel(metEntity, 0);
                        }
                    }
                    break;

                    case 0x0b: {
                        int actorLevel = getEntityLevel(metEntity);
                        int equipmentCountIterE = 4 - difficulty;

                        int equipmentCountIter = 1;

                        while (equipmentCountIter < actorLevel) {
                            equipmentCountIterE +=
                                    (equipmentCountIterE + 20 - 1) / 20;
                            equipmentCountIter++;
                        }

                        int i2 = minInt(125, equipmentCountIterE);

                        if (mergeEntries(
                                0, new byte[]{(byte) (18), (byte) (i2)}, 0)) {
                            setEntityLevel(metEntity, 0);
                        } else {
                            showMessage(465, 0, 6);
                        }
                    }
                    break;

                    case 0x0c: {
                        int actorLevel = getEntityLevel(metEntity);
                        gold += (actorLevel * (3 - difficulty));
                        setEntityLevel(metEntity, 0);
                    }
                    break;

                    case 0x0d: {
                        questGiver = (metEntity == 6 ? 0 : 1);
                        questItemHolder = randomUpTo(2);
                    }
                    break;

                    case 0x0e: {
                        if (findEntry(0x28, 1) == -1) {
                            pendingScript = (questGiver == 0 ? 0x35 : 0x2a);
                        } else if ((questGiver == 0 && metEntity == 6) ||
                                (questGiver == 1 && metEntity == 7)) {
                            pendingScript = 0x4c;
                            removeEntry(0x28, 1);
                            questItemHolder = randomUpTo(2);
                        } else {
                            pendingScript = 0x4e;
                        }
                    }
                    break;

                    case 0x0f: {
                        removeEntry(0x28, 1);
                        mergeEntries(0, new byte[]{0x1c, 1}, 2);
                        squad =
                                spliceShorts(
                                        squad,
                                        copyShortRange(unitTemplates, 0x32, 1, 10),
                                        squad.length,
                                        0,
                                        10);
                        questFlags[0] = 2;
                        hideEntity(6);
                        hideEntity(7);
                    }
                    break;

                    case 0x10: {
                        boolean hasFirst = findEntry(0x1c, 2) != -1;
                        boolean var36 =
                                findEntry(0x20, 2) != -1 ||
                                        findEntry(0x21, 2) != -1;
                        boolean var37 =
                                findEntry(0x22, 2) != -1 ||
                                        findEntry(0x23, 2) != -1;

                        if (!hasFirst && !var36 && !var37) {
                            pendingScript = 0x5a;
                        } else if (!hasFirst && !var36 || var37) {
                            if (var37 && !var36) {
                                pendingScript = 0x5c;
                            } else if (var37 && var36) {
                                pendingScript = 0x5d;
                            }
                        } else {
                            pendingScript = 0x5b;
                        }
                    }
                    break;

                    case 0x11: {
                        currentMap[3 + 7 * currentMap[0]] = 0;
                        currentMap[4 + 7 * currentMap[0]] = 0;
                    }
                    break;

                    case 0x12: {
                        if (findEntry(0x24, 1) == -1) {
                            pendingScript = 0x6f;
                        } else {
                            pendingScript = 0x71;
                        }
                    }
                    break;

                    case 0x13: {
                        mergeEntries(0, new byte[]{0x20, 1}, 2);
                        squad =
                                spliceShorts(
                                        squad,
                                        copyShortRange(unitTemplates, 90, 1, 10),
                                        squad.length,
                                        0,
                                        10);

                        if (questFlags[2] == 1) {
                            questFlags[2] = 2;
                        }

                        if (questFlags[8] == 1) {
                            questFlags[8] = 2;
                        }

                        questFlags[9] = 1;
                        hideEntity(15);
                    }
                    break;

                    case 0x14: {
                        if (findEntry(0x24, 1) == -1) {
                            pendingScript = 0x6a;
                        } else {
                            questFlags[2] = 2;
                            pendingScript = 0x78;
                        }
                    }
                    break;

                    case 0x15: {
                        if (findEntry(28, 2) != -1) {
                            pendingScript = 0x7b;
                        } else {
                            pendingScript = 0x7a;
                        }
                    }
                    break;

                    case 0x16: {
                        if (findEntry(0x20, 2) != -1 ||
                                findEntry(0x21, 2) != -1) {
                            pendingScript = 0x80;
                        } else {
                            pendingScript = 0x7f;
                        }
                    }
                    break;

                    case 0x17: {
                        if (findEntry(0x20, 2) == -1 &&
                                findEntry(0x21, 2) == -1) {
                            textLines =
                                    splitLines(
                                            copyByteRange(
                                                    textData,
                                                    textOffsets[0x1cf],
                                                    1,
                                                    textOffsets[0x1d0] - textOffsets[0x1cf]),
                                            textOffsets[0x1cf],
                                            88);
                            mainMenuMode = (byte) (recordStoreExists("G") ? 1 : 0);
                            nextState = 24;
                            returnState = 1;
                            SoundManager.play(2);
                        } else {
                            pendingScript = 0x80;
                        }
                    }
                    break;

                    case 0x18: {
                        if (findEntry(0x2c, 1) == -1) {
                            pendingScript = 147;
                        } else {
                            pendingScript = 149;
                        }
                    }
                    break;

                    case 0x19: {
                        if (findEntry(39, 1) == -1) {
                            pendingScript = 160;
                        } else {
                            pendingScript = 159;
                        }
                    }
                    break;

                    case 0x1a: {
                        removeEntry(0x2c, 1);

                        if (findEntry(39, 1) == -1) {
                            questFlags[3] = 1;
                        }

                        questFlags[4] = 1;
                        questFlags[5] = 1;
                        questFlags[9] = 2;
                    }
                    break;

                    case 0x1b: {
                        if (findEntry(0x1c, 2) != -1) {
                            pendingScript = 0xaa;
                        }
                    }
                    break;

                    case 0x1c: {
                        if (findEntry(30, 2) != -1) {
                            pendingScript = 186;
                        } else {
                            pendingScript = 185;
                        }
                    }
                    break;

                    case 0x1d: {
                        byte[] tab =
                                copyByteRange(
                                        inventory,
                                        getSlotStart(0),
                                        getSlotCount(0),
                                        2);
                        int idxE = 0;
                        int idxEE = 0;

                        int equipmentCountIterE = 0;

                        while (equipmentCountIterE < tab.length / 2) {
                            if (tab[equipmentCountIterE * 2] ==
                                    15) {
                                idxE += tab[equipmentCountIterE * 2 + 1];
                            }

                            if (tab[equipmentCountIterE * 2] ==
                                    16) {
                                idxEE += tab[equipmentCountIterE * 2 + 1];
                            }

                            equipmentCountIterE++;
                        }

                        if (gold < 30) {
                            pendingScript = 0xbe;
                        } else if (idxE < 10 || idxEE < 10) {
                            pendingScript = 0xbe;
                        } else {
                            gold -= 30;
                            int i2 = 0;
                            int count = 0;

                            int equipmentCountIter = 0;

                            // Take 10 of each kind; an emptied pair is removed and the same index is examined again
                            while (equipmentCountIter < tab.length / 2) {
                                if (i2 < 10 &&
                                        tab[equipmentCountIter * 2] ==
                                                15) {
                                    if (tab[equipmentCountIter * 2 + 1] >
                                            10 - i2) {
                                        tab[equipmentCountIter * 2 + 1] -=
                                                (10 - i2);
                                        i2 = 10;
                                    } else {
                                        i2 += tab[equipmentCountIter * 2 + 1];

                                        tab =
                                                spliceBytes(
                                                        tab,
                                                        new byte[0],
                                                        equipmentCountIter * 2,
                                                        1,
                                                        2);
                                        continue;
                                    }
                                }

                                if (count < 10 &&
                                        tab[equipmentCountIter * 2] ==
                                                16) {
                                    if (tab[equipmentCountIter * 2 + 1] >
                                            10 - count) {
                                        tab[equipmentCountIter * 2 + 1] -=
                                                (10 - count);
                                        count = 10;
                                    } else {
                                        count +=
                                                tab[equipmentCountIter * 2 + 1];

                                        tab =
                                                spliceBytes(
                                                        tab, new byte[0], equipmentCountIter * 2, 1, 2);

                                        continue;
                                    }
                                }

                                equipmentCountIter++;
                            }

                            inventory =
                                    spliceBytes(inventory, tab, getSlotStart(0), getSlotCount(0), 2);

                            shiftOffsets(0, tab.length / 2 - getSlotCount(0), 2);

                            mergeEntries(0, new byte[]{19, 10}, 0); // not known from the code: 10 of type 19 for the 10 of each kind taken

                            pendingScript = 189;
                        }
                    }
                    break;

                    case 0x1e: {
                        eventTurn = turn;
                        int equipmentCountIter = findEntry(0x1e, 2);

                        inventory = spliceBytes(inventory, new byte[]{0x1f, 1}, equipmentCountIter, 1, 2);

                        equipmentCountIter = 0;

                        while (equipmentCountIter < 10) {
                            squad[equipmentCountIter] +=
                                    unitTemplates[0x50 + equipmentCountIter];
                            equipmentCountIter++;
                        }

                        questFlags[6] = 2;
                    }
                    break;

                    case 0x1f: {
                        mergeEntries(0, new byte[]{0x1d, 1}, 2);
                        squad =
                                spliceShorts(
                                        squad,
                                        copyShortRange(unitTemplates, 60, 1, 10),
                                        squad.length,
                                        0,
                                        10);

                        hideEntity(21);
                    }
                    break;

                    case 0x20: {
                        if (findEntry(34, 2) != -1) {
                            pendingScript = 207;
                        } else {
                            pendingScript = 206;
                        }
                    }
                    break;

                    case 0x21: {
                        if (findEntry(28, 2) != -1) {
                            pendingScript = 213;
                        } else {
                            pendingScript = 212;
                        }
                    }
                    break;

                    case 0x22: {
                        mergeEntries(0, new byte[]{0x1e, 1}, 2);
                        squad =
                                spliceShorts(
                                        squad,
                                        copyShortRange(unitTemplates, 70, 1, 10),
                                        squad.length,
                                        0,
                                        10);

                        hideEntity(24);
                        questFlags[6] = 1;
                    }
                    break;

                    case 0x23: {
                        if (findEntry(0x1b, 2) == -1 &&
                                findEntry(0x29, 1) != -1) {
                            pendingScript = 226;
                        } else {
                            pendingScript = 225;
                        }
                    }
                    break;

                    case 0x24: {
                        inventory =
                                spliceBytes(
                                        inventory, new byte[]{0x1b, 1}, getSlotStart(2), 1, 2);
                        int i2 = 0;

                        while (i2 < 10) {
                            squad[i2] += unitTemplates[30 + i2];

                            i2++;
                        }

                        hideEntity(metEntity);
                        hideEntity(5);
                    }
                    break;

                    case 0x25: {
                        if (findEntry(31, 2) != -1 && findEntry(29, 2) != -1) {
                            pendingScript = 231;
                        } else {
                            pendingScript = 230;
                        }
                    }
                    break;

                    case 0x26: {
                        if (findEntry(0x20, 2) == -1 &&
                                findEntry(0x21, 2) == -1) {
                            pendingScript = 240;
                        } else {
                            pendingScript = 241;
                        }
                    }
                    break;

                    case 0x27: {
                        mergeEntries(0, new byte[]{0x22, 1}, 2);

                        if (questFlags[1] == 1) {
                            questFlags[1] = 2;
                        }

                        if (findEntry(0x20, 2) == -1) {
                            questFlags[8] = 1;
                        }

                        squad =
                                spliceShorts(
                                        squad,
                                        copyShortRange(unitTemplates, 0x6e, 1, 10),
                                        squad.length,
                                        0,
                                        10);

                        hideEntity(26);
                    }
                    break;

                    case 0x28: {
                        boolean var40 =
                                findEntry(0x22, 2) != -1 &&
                                        findEntry(0x29, 1) != -1 &&
                                        findEntry(0x2f, 1) != -1;
                        boolean var41 =
                                findEntry(0x20, 2) != -1 &&
                                        findEntry(0x26, 1) != -1 &&
                                        findEntry(0x27, 1) != -1;

                        if (var40 == false && var41 == false) {
                            pendingScript = 256;
                        } else

                        if (var40 == false && var41 != false) {
                            pendingScript = 257;
                        } else

                        if (var40 != false && var41 == false) {
                            pendingScript = 258;
                        } else

                        if (var40 != false && var41 != false) {
                            pendingScript = 259;
                        }
                    }
                    break;

                    case 0x29: {
                        int equipmentCountIter = findEntry(0x20, 2);

                        inventory =
                                spliceBytes(
                                        inventory, new byte[]{0x21, 1}, equipmentCountIter, 1, 2);
                        equipmentCountIter = 0;

                        while (equipmentCountIter < 10) {
                            squad[equipmentCountIter] +=
                                    unitTemplates[100 + equipmentCountIter];

                            equipmentCountIter++;
                        }

                        removeEntry(0x26, 1);
                        removeEntry(0x27, 1);

                        if ((equipmentCountIter =
                                findEntry(0x22, 2) != -1 &&
                                        findEntry(0x29, 1) != -1 &&
                                        findEntry(47, 1) != -1 ?
                                        1 :
                                        0) != 0) {
                            pendingScript = 263;
                        } else {
                            pendingScript = 262;
                        }
                    }
                    break;

                    case 0x2a: {
                        int equipmentCountIter = findEntry(0x22, 2);

                        inventory =
                                spliceBytes(
                                        inventory, new byte[]{0x23, 1}, equipmentCountIter, 1, 2);
                        equipmentCountIter = 0;

                        while (equipmentCountIter < 10) {
                            squad[equipmentCountIter] +=
                                    unitTemplates[120 + equipmentCountIter];

                            equipmentCountIter++;
                        }

                        removeEntry(0x29, 1);
                        removeEntry(47, 1);

                        if ((equipmentCountIter =
                                findEntry(0x20, 2) != -1 &&
                                        findEntry(0x26, 1) != -1 &&
                                        findEntry(0x27, 1) != -1 ?
                                        1 :
                                        0) != 0) {
                            pendingScript = 266;
                        } else {
                            pendingScript = 265;
                        }
                    }
                    break;

                    case 0x2b: {
                        if (findEntry(0x20, 2) != -1) {
                            pendingScript = 277;
                        } else if (findEntry(0x21, 2) != -1) {
                            byte[] tab =
                                    copyByteRange(
                                            inventory,
                                            getSlotStart(0),
                                            getSlotCount(0),
                                            2);
                            int idxE = 0;
                            int idxEE = 0;

                            int equipmentCountIterE = 0;

                            while (equipmentCountIterE < tab.length / 2) {
                                if (tab[equipmentCountIterE * 2] ==
                                        15) {
                                    idxE +=
                                            tab[equipmentCountIterE * 2 + 1];
                                }

                                if (tab[equipmentCountIterE * 2] ==
                                        16) {
                                    idxEE +=
                                            tab[equipmentCountIterE * 2 + 1];
                                }

                                equipmentCountIterE++;
                            }

                            if (idxE < 40 || idxEE < 40) {
                                pendingScript = 0x114;
                            } else {
                                int i2 = 0;
                                int count = 0;

                                int equipmentCountIter = 0;

                                // Take 40 of each kind; an emptied pair is removed and the same index is examined again
                                while (equipmentCountIter < tab.length / 2) {
                                    if (i2 < 40 &&
                                            tab[equipmentCountIter * 2] ==
                                                    15) {
                                        if (tab[equipmentCountIter * 2 + 1] >
                                                40 - i2) {
                                            tab[equipmentCountIter * 2 + 1] -=
                                                    (40 - i2);
                                            i2 = 40;
                                        } else {
                                            i2 +=
                                                    tab[equipmentCountIter * 2 + 1];

                                            tab =
                                                    spliceBytes(
                                                            tab,
                                                            new byte[0],
                                                            equipmentCountIter * 2,
                                                            1,
                                                            2);

                                            continue;
                                        }
                                    }

                                    if (count < 40 &&
                                            tab[equipmentCountIter * 2] ==
                                                    16) {
                                        if (tab[equipmentCountIter * 2 + 1] > 40 - count) {
                                            tab[equipmentCountIter * 2 + 1] -=
                                                    (40 - count);
                                            count = 40;
                                        } else {
                                            count +=
                                                    tab[equipmentCountIter * 2 + 1];

                                            tab =
                                                    spliceBytes(
                                                            tab,
                                                            new byte[0],
                                                            equipmentCountIter * 2,
                                                            1,
                                                            2);

                                            continue;
                                        }
                                    }

                                    equipmentCountIter++;
                                }

                                inventory = spliceBytes(inventory, tab, getSlotStart(0), getSlotCount(0), 2);
                                shiftOffsets(0, tab.length / 2 - getSlotCount(0), 2);
                                removeEntry(0x21, 2);
                                pendingScript = 275;
                            }
                        }
                    }
                    break;

                    case 0x2c:
                        nextState = -100;
                        walkHeroTo(32);
                        break;

                    case 0x2d: {
                        finalSide = 1;
                        removeEntry(34, 2);
                        removeEntry(35, 2);
                        removeEntry(28, 2);
                        mergeEntries(0, new byte[]{0x21, 1}, 2);
                        squad =
                                spliceShorts(
                                        squad,
                                        copyShortRange(unitTemplates, 0x64, 1, 10),
                                        squad.length,
                                        0,
                                        10);
                        pendingScript = 0;
                    }
                    break;

                    case 0x2e: {
                        finalSide = 2;
                        removeEntry(29, 2);
                        removeEntry(30, 2);
                        removeEntry(31, 2);
                        pendingScript = 0;
                    }
                    break;
                }

            }
            break;

            case 5: {

                short target = scriptCode[opc + 1];
                short mapId = scriptCode[opc + 2];
                short tileX = scriptCode[opc + 3];
                short tileY = scriptCode[opc + 4];

                // Position word: x in bits 0-4, y in bits 5-9, map in bits 10 and up
                if (target == -1) {
                    entities[metEntity * 4 + 1] =
                            (short) (getEntityX(metEntity) |
                                    getEntityY(metEntity) << 5 |
                                    currentSector << 10);
                } else {
                    entities[target * 4 + 1] =
                            (short) (tileX | tileY << 5 | mapId << 10);
                }

                if (target == 0) {
                    unitPixelX = (short) (tileX * tileWidth);
                    unitPixelY = (short) (tileY * tileHeight);
                    centering = true;
                    setPendingAction(2, scriptCode[opc + 2]);
                } else if (mapId != currentSector) {
                    rebuildVisibleList();

                    if (activeUnit != 0) {
                        advanceToNextEntity();
                    }
                }
            }
            break;

            case 6: {
                short l;

                if (scriptCode[opc + 1] != -1) {
                    menuX = unsignedByte(scriptCode[opc + 1]);
                } else {
                    menuX = -1;
                }

                pageIds = new short[l = scriptCode[opc + 3]];
                menuTargets = new short[l];

                for (int equipmentCountIterE = 0; equipmentCountIterE < l; equipmentCountIterE++) {

                    if (scriptCode[opc + 4 + equipmentCountIterE * 2] != -1) {
                        pageIds[equipmentCountIterE] =
                                unsignedByte(scriptCode[opc + 4 + equipmentCountIterE * 2]);
                    } else {
                        pageIds[equipmentCountIterE] = -1;
                    }

                    menuTargets[equipmentCountIterE] =
                            unsignedByte(
                                    scriptCode[opc + 4 + 1 + equipmentCountIterE * 2]);
                }

                if (menuX != -1) {
                    textLines = loadText(menuX, 108);
                } else {
                    textLines = null;
                }

                if (pageIds[0] != -1) {
                    detailLines = loadText(pageIds[0], 98);
                } else {
                    detailLines = null;
                }

                pageIndex = 0;

                nextState = 12;
            }
            break;

            case 8: {
                int cellY2 = scriptCode[opc + 1] >> 2;

                if (giveGroup(0, (short) (cellY2 + (cellY2 < 0 ? 64 : 0)), scriptCode[opc + 1] & 3) ||
                        metEntity < firstRespawnEntity) {
                    hideEntity(metEntity);
                } else {
                    if (activeUnit != 0) {
                        advanceToNextEntity();
                    }

                    showMessage(0x1d1, 0, 6);
                }

            }
            break;

            case 9: {
                hideEntity(scriptCode[opc + 1] == -1 ? metEntity : scriptCode[opc + 1]);
            }
            break;

            case 10: {
                questFlags[scriptCode[opc + 1]] = 1;
            }
            break;

            case 11: {
                questFlags[scriptCode[opc + 1]] = 2;

                int equipmentCountIterE = 40 * (2 + scriptCode[opc + 1]) / 2;

                int equipmentCountIter = 0;

                while (equipmentCountIter < squad.length / 10) {
                    squad[equipmentCountIter * 10 + 1] += equipmentCountIterE;
                    equipmentCountIter++;
                }
            }
            break;

            case 12: {
                showMessage(unsignedByte(scriptCode[opc + 1]), 0, 6);
            }
            break;

            case 14: {
                removeEntry(scriptCode[opc + 1], 1);
            }
            break;
        }

    }

	private static void setEntityScript(int entityIndex, short scriptId) {
		// Keeps the low 5 bits of slot 2 and puts the type from bit 5 up.
		entities[entityIndex * 4 + 2] = (short) ((entities[entityIndex * 4 + 2] & 0x1f) | (scriptId << 5));
	}


	private static void hideEntity(int entityIndex) {
		// Slot 1 of each 4-short record keeps x in bits 0-4 and y in bits 5-9, with a signed
		// counter from bit 10 up. A positive counter is negated, so 12 becomes -12; zero or
		// negative becomes 31. The low 10 bits stay as they are.
		int oldSector = entities[entityIndex * 4 + 1] >> 10;
		entities[entityIndex * 4 + 1] = (short) ((entities[entityIndex * 4 + 1] & 0x3ff)
				| ((oldSector > 0 ? -oldSector : 31) << 10));
		rebuildVisibleList();
		if (activeUnit >= sectorEntities.length)
			advanceToNextEntity();
	}


	private static void walkHeroTo(int targetEntity) {
		isDragging = true;
		// A count of -14 allows 14 extra steps before the depth limit at line 322 is reached.
		movesUsed = -14;
		activeUnit = 0;
		unitPixelX = getEntityX(activeUnit) * tileWidth;
		unitPixelY = getEntityY(activeUnit) * tileHeight;
		moveCostMap = buildPassMap(currentMap);
		passMapDirty = true;
		movePath = findPath(currentMap, moveCostMap, getEntityX(activeUnit), getEntityY(activeUnit),
				getEntityX(targetEntity), getEntityY(targetEntity));
		repaintCells = new int[] {
				getEntityX(activeUnit), getEntityY(activeUnit), 2 };
		unitMoving = true;
		centering = true;
	}


	/** Карта проходимости: 100 — свободная клетка, 0 — препятствие */
	private static byte[] buildPassMap(byte[] source) {
		// The first two bytes hold the width and height, stored as bytes. Cell (x,y) then follows.
		// 100 marks a free cell and 0 a blocked one.
		byte[] passMap = new byte[mapWidth * mapHeight + 2];
		passMap[0] = (byte) mapWidth;
		passMap[1] = (byte) mapHeight;

		for (byte y = 0; y < mapHeight; ++y) {
			for (byte x = 0; x < mapWidth; ++x) {
				passMap = setCell(passMap, (byte) x, (byte) y,
						terrainTypes[cellValueAt(source, x, y)] < 2 ? (byte) 100 : (byte) 0);

				// A free cell becomes blocked when an entity stands on it whose getActorValue is 0
				// or more.
				if ((cellAt(passMap, x, y) != 0)) {
					int targetIdx;
					if ((targetIdx = findEntity((short) x, (short) y)) == -100 || getActorValue(targetIdx) < 0)
						continue;
					passMap = setCell(passMap, (byte) x, (byte) y, (byte) 0);
				}
			}
		}

		return passMap;
	}


	/**
	 * Floods distances from the end cell, which is marked 1, toward the start, which is marked 99.
	 * Each pass grows the wave from cells holding waveStep. If expandRangeCell returns 2, the wave
	 * number at which the start was reached is returned. If no pass gets state 1, the result is 0,
	 * meaning no route.
	 */
	private static byte floodDistance(byte[] costMap, byte startX, byte startY, byte endX, byte endY, boolean diagonal) {
		byte[] waveMap = setCell(costMap, startX, startY, (byte) 99);
		waveMap = setCell(waveMap, endX, endY, (byte) 1);
		byte waveStep = 1, state = 0;

		for (byte step = 0; step < waveMap[0] * waveMap[1]; step++) {
			state = state != 2 ? 0 : state;

			for (byte y = 0; y < waveMap[1]; y++) {
				for (byte x = 0; x < waveMap[0]; x++) {
					if (cellAt(waveMap, x, y) == waveStep) {
						if ((state = expandRangeCell(waveMap, x + 1, y, waveStep, state)) != 2)
							state = expandRangeCell(waveMap, x - 1, y, waveStep, state);
						if (state != 2)
							state = expandRangeCell(waveMap, x, y + 1, waveStep, state);
						if (state != 2)
							state = expandRangeCell(waveMap, x, y - 1, waveStep, state);

						// In diagonal mode the rows are offset: even rows reach the diagonals at
						// x-1 and odd rows at x+1. findPath and findNextChainCell use the same
						// parity rule.
						if (diagonal) {
							if (y % 2 == 0) {
								if (state != 2) {
									state = expandRangeCell(waveMap, x - 1, y - 1, waveStep, state);
								}
								if (state != 2) {
									state = expandRangeCell(waveMap, x - 1, y + 1, waveStep, state);
								}
							} else {
								if (state != 2) {
									state = expandRangeCell(waveMap, x + 1, y - 1, waveStep, state);
								}
								if (state != 2) {
									state = expandRangeCell(waveMap, x + 1, y + 1, waveStep, state);
								}
							}
						}
					}
					if (state == 2)
						break;
				}
				if (state == 2)
					break;
			}

			if (state == 2)
				return waveStep;
			else if (state != 1)
				return 0;
			waveStep++;
		}

		return waveStep;
	}


	/**
	 * Steps from the current cell to a neighbour labelled dist2, checking up, down, left, right,
	 * then the offset-row diagonals. The cell is stored at pair index chain.length/2 - dist2, so
	 * with chainLength 5 (10 bytes), dist 5 fills pair 0 and dist 2 fills pair 3.
	 */
	private static byte[] findNextChainCell(byte[] chain, byte[] mapData2, byte curX, byte curY, int dist2) {
		byte nextX, nextY;

		if (isInBounds(mapData2, curX, curY - 1) && cellAt(mapData2, curX, curY - 1) == dist2) {
			nextX = curX;
			nextY = (byte) (curY - 1);
		} else if ((isInBounds(mapData2, curX, curY + 1) && cellAt(mapData2, curX, curY + 1) == dist2)) {
			nextX = curX;
			nextY = (byte) (curY + 1);
		} else if ((isInBounds(mapData2, curX - 1, curY) && cellAt(mapData2, curX - 1, curY) == dist2)) {
			nextX = (byte) (curX - 1);
			nextY = curY;
		} else if ((isInBounds(mapData2, curX + 1, curY)
				&& cellAt(mapData2, curX + 1, curY) == dist2)) {
			nextX = (byte) (curX + 1);
			nextY = curY;
		} else if ((curY % 2 == 0 && isInBounds(mapData2, curX - 1, curY - 1)
				&& cellAt(mapData2, curX - 1, curY - 1) == dist2)) {
			nextX = (byte) (curX - 1);
			nextY = (byte) (curY - 1);
		} else if ((curY % 2 == 0 && isInBounds(mapData2, curX - 1, curY + 1)
				&& cellAt(mapData2, curX - 1, curY + 1) == dist2)) {
			nextX = (byte) (curX - 1);
			nextY = (byte) (curY + 1);
		} else if ((curY % 2 != 0 && isInBounds(mapData2, curX + 1, curY - 1)
				&& cellAt(mapData2, curX + 1, curY - 1) == dist2)) {
			nextX = (byte) (curX + 1);
			nextY = (byte) (curY - 1);
		} else if ((curY % 2 != 0 && isInBounds(mapData2, curX + 1, curY + 1)
				&& cellAt(mapData2, curX + 1, curY + 1) == dist2)) {
			nextX = (byte) (curX + 1);
			nextY = (byte) (curY + 1);
		} else
			return null;

		chain[(chain.length / 2 - dist2) * 2] = nextX;
		chain[(chain.length / 2 - dist2) * 2 + 1] = nextY;

		return chain;
	}


	/** Путь до (endX, endY) парами координат; в режиме 4 учитываются и соседи по смещённым рядам */
	private static byte[] findPath(byte[] mapData, byte[] costMap, byte startX, byte startY, byte endX, byte endY) {
		try {
			if (gameState != 4 && (terrainTypes[cellValueAt(mapData, endX, endY)] > 3
					|| terrainTypes[cellValueAt(mapData, endX, endY)] == 2 || (endX == startX && endY == startY))) {
				if (gameState == 0 && activeUnit == 0 && (endX != startX || endY != startY))
					showMessage(470, 0, 6);
				return movePath;
			}
			if (gameState != 4
					&& ((absInt(startX - endX) == 1 && startY == endY)
							|| (absInt(startY - endY) == 1 && startX == endX))) {
				return new byte[] { endX, endY };
			}
			if (gameState == 4
					&& (((startX == endX && endY - startY == 1) || (startX == endX && startY - endY == 1)
							|| (startX - endX == 1 && (endY == startY)) || (endX - startX == 1 && (startY == endY))
							|| (startY % 2 == 0 && startX - endX == 1 && endY - startY == 1)
							|| (startY % 2 == 0 && startX - endX == 1 && startY - endY == 1)
							|| (startY % 2 == 1 && endX - startX == 1 && startY - endY == 1)
							|| (startY % 2 == 1 && endX - startX == 1 && endY - startY == 1))))
				return new byte[] { endX, endY };
			byte chainLength;
			// A chain of 0 means the cell is unreachable. Anything over 63 is refused as well.
			if ((chainLength = (floodDistance(costMap, startX, startY, endX, endY, gameState == 4))) == 0
					|| chainLength > 63) {
				if (activeUnit == 0 && gameState == 0)
					showMessage(469, gameState, 6);
				return null;
			}

			byte[] chain = new byte[chainLength * 2];
			byte[] path = findNextChainCell(chain, costMap, startX, startY, chainLength);
			// The post-decrement walks dist down to 2, each step continuing from the pair written
			// just before. The last pair is left for the end point.
			while ((chainLength--) > 2) {
				path = findNextChainCell(path, costMap, path[(path.length / 2 - (chainLength + 1)) * 2],
						path[(path.length / 2 - (chainLength + 1)) * 2 + 1], chainLength);
			}

			// Добавляем конечную точку, т.к. её с самого начала не было в цепочке
			path[path.length - 2] = endX;
			path[path.length - 1] = endY;

			return path;
		} catch (final Exception e) {
			return null;
		}
	}


	private static void advanceMove() {
		int unit = turnOrder[activeUnit];
		if (!unitMoving) {
			if (unit == 0 || centering)
				return;

			int pathCost;
			byte[] path;
			// Two path bytes make one step, so the budget is depth*2. The unit passes its turn
			// when it has no budget, its cell is empty, it has no path, or the path is longer than
			// the budget while that budget is 20 bytes or less.
			if ((pathCost = getEntitySteps(unit) * 2) == 0 || isUnexplored(currentMap, getEntityX(unit), getEntityY(unit))
					|| (path = findPath(currentMap, moveCostMap, getEntityX(unit), getEntityY(unit),
							getEntityX(0), getEntityY(0))) == null
					|| !(pathCost >= path.length || pathCost > 20)) {
				advanceToNextEntity();
				return;
			}
			repaintCells = new int[] {
					getEntityX(unit), getEntityY(unit), 2 };
			if (path.length > pathCost)
				movePath = resizeByteArray(path, pathCost);
			else
				movePath = copyByteRange(path, 0, 1, path.length);

			centering = true;
			unitMoving = true;
		} else if (unitPixelX - cameraX >= 0 && unitPixelX - cameraX <= 128
				&& unitPixelY - cameraY >= 0
				&& unitPixelY - cameraY <= 160) {
			//path is found
			if ((movePath != null)) {
				// The move ends when the path runs out or the step count reaches the unit's depth.
				// If the player stops early, the path to the same target is rebuilt from the
				// current tile.
				if ((pathIndex > movePath.length - 2) || (getEntitySteps(unit) <= movesUsed)) {
					if (pathIndex <= movePath.length - 2 && unit == 0) {
						movePath = findPath(currentMap, moveCostMap, (byte) (unitPixelX / 16),
								(byte) (unitPixelY / 16), movePath[movePath.length - 2],
								movePath[movePath.length - 1]);
						pathTargetX = movePath[movePath.length - 2] * 16;
						pathTargetY = movePath[movePath.length - 1] * 16;

						centering = true;
					} else {
						movePath = null;
					}

					pathIndex = 0;
					unitMoving = false;
					// Переход через край карты
					// X
					if ((unitPixelX + cameraX) / 16 <= 0) {
						unitPixelX = (short) ((currentMap[0] - 2) * 16);
						targetSector = (short) (currentSector - 1);
					} else if (cameraX == maxScrollX
							&& unitPixelX >= (currentMap[0] - 1) * 16) {
						unitPixelX = 16;
						targetSector = (short) (currentSector + 1);
					}
					// Y
					else if ((unitPixelY + cameraY) / 16 <= 0) {
						unitPixelY = (short) ((currentMap[1] - 2) * 16);
						targetSector = (short) (currentSector - 4);
					} else if (cameraY == maxScrollY
							&& unitPixelY >= (currentMap[1] - 1) * 16) {
						unitPixelY = 16;
						targetSector = (short) (currentSector + 4);
					}
					// Crossing toward index 2 or 8 is refused unless the listed conditions hold.
					// The unit then stays and a message is requested.
					if ((targetSector == 2) && ((findEntry(34, 2) == -1
							&& findEntry(35, 2) == -1) || (findEntry(32, 2) == -1
							&& findEntry(33, 2) == -1 && findEntry(42, 1) == -1))) {
						targetSector = -100;
						movePath = null;
						unitMoving = false;
						showMessage(475, 0, 6);
						return;
					} else if (targetSector == 8 && questFlags[9] != 2) {
						targetSector = -100;
						movePath = null;
						unitMoving = false;
						showMessage(477, 0, 6);
						return;
					}

					// -100 means no crossing happened.
					if (targetSector != -100) {
						movePath = null;
						unitMoving = false;
						setPendingAction(2, targetSector);
					}

					// Writes the new tile back into slot 1 and keeps the counter bits. For tile
					// (3,7) the low bits are 3 | 7<<5 = 227.
					entities[unit * 4 + 1] = (short) ((unitPixelX / 16) | (unitPixelY / 16 << 5)
							| ((entities[unit * 4 + 1] >> 10) << 10));
					if (targetSector == -100)
						repaintCells = new int[] { getEntityX(unit), getEntityY(unit), 1 };
					cursorSaveX = getEntityX(unit) - (cameraX / 16);
					cursorSaveY = getEntityY(unit) - (cameraY / 16);
					moveCostMap = buildPassMap(currentMap);
					sortEntitiesByRow();
					if (unit != 0)
						advanceToNextEntity();
					if (unit == 0 && getEntitySteps(unit) <= movesUsed) {
						turnState = 1;
					}
					return;
				}
				if (pathIndex >= movePath.length - 2) {
					int targetIdx, entity2 = 0;
					if ((targetIdx = findEntity(movePath[pathIndex], movePath[pathIndex + 1])) != -100) {
						entity2 = 1;
						metEntity = (unit == 0 ? targetIdx : unit);
					}

					// On the final step, terrain cost 3 or an occupant stops the unit in front of
					// the cell. metEntity is the occupant when the player moves, otherwise the
					// moving unit.
					if (terrainTypes[cellValueAt(currentMap, movePath[pathIndex],
							movePath[pathIndex + 1])] == 3 || entity2 != 0) {
						pathIndex = 0;
						movePath = null;
						entities[unit * 4 + 1] = (short) ((unitPixelX / 16) | (unitPixelY / 16 << 5)
								| (currentSector << 10));
						repaintCells = new int[] {
								getEntityX(unit), getEntityY(unit), 1 };
						unitMoving = false;
						movesUsed++;
						cursorSaveX = ((unitPixelX - cameraX) / 16);
						cursorSaveY = ((unitPixelY - cameraY) / 16);
						if (entity2 == 0) {
							showMessage(474, 0, 6);
							return;
						}
						if (getEntitySteps(metEntity) != 0 && (entities[metEntity * 4 + 3] == -1))
							showMessage(473, 0, 6);
						// pendingScript takes the type bits of the other party's slot 2.
						pendingScript = (short) (entities[metEntity * 4 + 2] >> 5);
						return;
					}
				}

				int prevX = unitPixelX,
						prevY = unitPixelY;

				unitPixelX = clampStep(unitPixelX, movePath[pathIndex] * 16);
				unitPixelY = clampStep(unitPixelY, movePath[pathIndex + 1] * 16);

				if ((unitPixelX == movePath[pathIndex] * 16)
						&& (unitPixelY == movePath[pathIndex + 1] * 16)) {

					if (prevY != (movePath[pathIndex + 1] * 16))
						sortEntitiesByRow();

					pathIndex += 2;
					movesUsed++;

					// Отмечаем клетки в радиусе вокруг игрока после шага
					if ((activeUnit != 0) || (repaintCells != null))
						return;

					try {
						int radius = sumUnitCost();
						short tileX = (short) (unitPixelX / 16),
								tileY = (short) (unitPixelY / 16);
						// The two checks below keep cells within Manhattan distance radius+1,
						// since max(|dx-dy|,|dx+dy|) = |dx|+|dy|. Only cells within radius are set
						// to 1, but the outer ring is still listed. On each axis where movement
						// happened, the scan starts at the new tile and covers only the side being
						// moved toward.
						int minX = ((prevX < unitPixelX) ? tileX : maxInt(0, tileX - radius - 1));
						int minY = ((prevY < unitPixelY) ? tileY : maxInt(0, tileY - radius - 1));
						int maxX = ((prevX > unitPixelX) ? tileX : minInt(currentMap[0] - 1, tileX + radius + 1));
						int maxY = ((prevY > unitPixelY) ? tileY : minInt(currentMap[1] - 1, tileY + radius + 1));

						int posCount = 0;
						int effect = 0;
						// Room for at most 100 cells. Going past that ends in the catch.
						repaintCells = new int[200];
						for (int px = minX; px <= maxX; px++) {
							for (int py = minY; py <= maxY; py++) {
								if (absInt(px - tileX - py + tileY) <= radius + 1
										&& absInt(px - tileX + py - tileY) <= radius + 1
										&& isUnexplored(currentMap, px, py)) {
									if (absInt(px - tileX - py + tileY) <= radius
											&& absInt(px - tileX + py - tileY) <= radius) {
										effect = 1;
										currentMap = setExploredValue(currentMap, px, py, 1);
									}
									repaintCells[posCount * 2] = px;
									repaintCells[posCount * 2 + 1] = py;
									posCount++;
								}
							}
						}

						if (posCount == 0 || effect == 0)
							repaintCells = null;
						else
							repaintCells = resizeIntArray(repaintCells, posCount * 2);
					} catch (Exception e) {
						return;
					}
				}

			}
		}
		
	}


	/**
	 * Each entry whose sector equals -currentSector is switched back to currentSector only when
	 * randomUpTo(4) returns 1. Its cell must not already hold an active entry, and it must lie
	 * more than one tile from every edge.
	 */
	private static void respawnEntities() {
		for (int dormantEntity = firstRespawnEntity; dormantEntity < entities.length / 4; dormantEntity++) {
			if (!(currentSector > 0 && (entities[dormantEntity * 4 + 1] >> 10) == -currentSector))
				continue;

			if (randomUpTo(4) != 1)
				continue;

			// Не активируем объект, если его клетку уже занимает активный
			boolean isLocked = false;
			for (int otherEntity = firstRespawnEntity; otherEntity < entities.length / 4; otherEntity++) {
				if (!((entities[otherEntity * 4 + 1] >> 10) == currentSector && getEntityX((short) dormantEntity) == getEntityX((short) otherEntity)
						&& getEntityY((short) dormantEntity) == getEntityY((short) otherEntity)))
					continue;
				isLocked = true;
				break;
			}
			if (!isLocked && getEntityX((short) dormantEntity) > 1 && getEntityX((short) dormantEntity) < currentMap[0] - 2
					&& getEntityY((short) dormantEntity) > 1
					&& getEntityY((short) dormantEntity) < currentMap[1] - 2)
				entities[dormantEntity * 4 + 1] = (short) ((entities[dormantEntity * 4 + 1] & 0x3ff)
						| (currentSector << 10));
		}
	}


	/**
	 * Index 0 is always listed first. Other entries are listed only when their counter equals
	 * currentSector. The list holds at most 100 entries.
	 */
	private static void rebuildVisibleList() {
		sectorEntities = new int[100];
		sectorEntities[0] = 0;
		int count2 = 1;
		for (int idx = 1; idx < entities.length / 4; idx++) {
			if (!((entities[idx * 4 + 1] >> 10) == currentSector))
				continue;
			sectorEntities[count2] = (short) idx;
			count2++;
		}
		sectorEntities = resizeIntArray(sectorEntities, count2);
		// turnOrder keeps the turn order, while sortEntitiesByRow later re-sorts sectorEntities by
		// row.
		turnOrder = copyIntArray(sectorEntities);
	}


	/**
	 * Moves at most scrollStep pixels per call. With scrollSpeed 2 that is 8, so one 16-pixel tile
	 * takes two calls.
	 */
	private static int clampStep(int current, int target) {
		if (absInt(current - target) > scrollStep) {
			return current + (current > target
					? -scrollStep
					: scrollStep);
		} else
			return target;
	}


	private static void drawUnitSprite(Graphics g, int spriteId, int x, int y, boolean faceLeft, int[] clipLayout) {
		if (spriteId != -1)
			drawSprites(g, spriteId, x, y, faceLeft, clipLayout);
	}


	/**
	 * At least one listed unit must have nonzero depth. Otherwise the recursion never stops.
	 */
	private static void advanceToNextEntity() {
		activeUnit++;
		if (activeUnit >= sectorEntities.length)
			activeUnit = 0;

		int unit = turnOrder[activeUnit];
		// Пропускаем неактивные объекты
		if (getEntitySteps(unit) == 0 || indexOf(unit, sectorEntities) == -1) 
			advanceToNextEntity();
		else {
			unitPixelX = (short) (getEntityX(unit) * tileWidth); 
			unitPixelY = (short) (getEntityY(unit) * tileHeight);
			movesUsed = 0;
			unitMoving = false;
			centering = false;

			// On the player's turn, the pass map is rebuilt and input is held back for 500.
			if (unit == 0 && (nextState == -100)) {
				moveCostMap = buildPassMap(currentMap);
				needsRedraw = true;
				centering = true;
				repaintCells = null;
				setInputDelay(500);
			}
		}
	}


	private static void drawPath(Graphics g) {
		if ((unitMoving || centering || activeUnit != 0))
			return;

		if (movePath != null)
			for (int i = 0; i <= (movePath.length / 2) - 1; i++)
				drawPathSegment(g, movePath, i, getEntitySteps(activeUnit) - movesUsed, getEntitySteps(activeUnit));

		if (passMapDirty) {
			passMapDirty = false;
			moveCostMap = buildPassMap(currentMap);
		}
	}


	private static void drawPathSegment(Graphics g, byte[] path, int i, int depth, int depth2) {
		final int posX = movePath[i * 2] * tileWidth - cameraX + drawOffsetX + (tileWidth / 2),
				posY = movePath[(i * 2) + 1] * tileHeight - cameraY + drawOffsetY + (tileHeight / 2);

		// Segments are skipped once they fall more than a tile outside the 128x176 screen.
		if (posX < -tileWidth || posY < -tileHeight || posX > 128 || posY > 176)
			return;

		// Steps past the current turn's remaining moves use frames 5 higher.
		int circleOffset = i < (depth) ? 0 : 0x5;
		if ((path.length / 2) - 1 == i) {
			drawFrameAnchored(g, 56 + circleOffset, posX, posY, Graphics.HCENTER | Graphics.VCENTER, activeLayout);
			// Rounds the turn count up. For example, 5 pairs, movesUsed 0 and depth 2 give
			// (5+0+1)/2 = 3.
			drawBytes(g, toDigits((movePath.length / 2 + movesUsed + depth2 - 1) / depth2), posX + tileWidth / 2,
					posY + 6, Graphics.HCENTER, activeLayout);
		} else {
			int frame = 0;
			int nextPosX = movePath[(i * 2) + 2] * tileWidth - cameraX + drawOffsetX + (tileWidth / 2),
					nextPosY = movePath[(i * 2) + 3] * tileHeight - cameraY + drawOffsetY + (tileHeight / 2);
			if (nextPosX == posX && nextPosY < posY)
				frame = 0x35 + circleOffset;
			else if (nextPosX == posX && nextPosY > posY)
				frame = 0x34 + circleOffset;
			else if (nextPosX < posX && nextPosY == posY)
				frame = 0x37 + circleOffset;
			else if (nextPosX > posX && nextPosY == posY)
				frame = 0x36 + circleOffset;

			drawFrameAnchored(g, frame, posX, posY, Graphics.HCENTER | Graphics.VCENTER, activeLayout);
		}
	}


	private static void sortEntitiesByRow() {
		int[] scores = new int[sectorEntities.length];

		for (int i = 0; i <= (sectorEntities.length) - 1; i++) {
            // While a unit is moving, its live pixel row is used instead of its stored tile, so
            // the order follows the animation.
            scores[i] = sectorEntities[i] != -1 ? ((unitMoving && sectorEntities[i] == (turnOrder[activeUnit]))
					? (unitPixelY / 16)
					: getEntityY(sectorEntities[i])) : 0;
		}

		sortByKey(sectorEntities, scores);
	}


	private static void beginSession() {
		mapDirty = true;
		mainMenuMode = 2;
		savedTileX = 0;
		savedTileY = 0;

		unitPixelX = (short) (getEntityX(turnOrder[activeUnit]) * tileWidth);
		unitPixelY = (short) (getEntityY(turnOrder[activeUnit]) * tileHeight);
		short tileX, tileY;
		tileX = (short) (unitPixelX / 16);
		tileY = (short) (unitPixelY / 16);

		if (activeUnit == 0) {
			// Отмечаем клетки в радиусе вокруг игрока
			int radius = sumUnitCost();
			for (int px = maxInt(0, tileX - radius); px <= minInt(currentMap[0] - 1, tileX + radius); px++) {
				for (int py = maxInt(0, tileY - radius); py <= minInt(currentMap[1] - 1, tileY + radius); py++) {
					if (absInt(px - tileX - py + tileY) <= radius && absInt(px - tileX + py - tileY) <= radius
							&& isUnexplored(currentMap, px, py)) {
						currentMap = setExploredValue(currentMap, px, py, 1);
					}
				}
			}
		}

		// 2 << scrollSpeed: 0 gives 2, 2 gives 8.
		scrollStep = 2 << scrollSpeed;

		// Камера: по текущему объекту или по сохранённой позиции
		if (targetCameraX == 0 && targetCameraY == 0 && resumeCursorX == 0 && resumeCursorY == 0) {
			cursorSaveX = (unitPixelX - cameraX) / tileWidth;
			cursorSaveY = (unitPixelY - cameraY) / tileHeight;
			cameraX = maxInt(unitPixelX - (boardCols) * 16, 0);
			cameraY = maxInt(unitPixelY - (boardRows) * 16, 0);
		} else {
			cursorSaveX = resumeCursorX;
			cursorSaveY = resumeCursorY;
			cameraX = targetCameraX;
			cameraY = targetCameraY;
		}

		moveCostMap = buildPassMap(currentMap);

		sortEntitiesByRow();
	}


    private static void paintScene(Graphics graphics) {
        // Turn end takes two frames. The player unit with no moves left sets state 1. Later in the
        // same frame, the block at the bottom draws the indicator and sets state 2. The turn only
        // advances on the following frame.
        if (needsRedraw && activeUnit == 0 && getEntitySteps(activeUnit) - movesUsed <= 0 && turnState == 0) {
            turnState = 1;
        }
        if (mapPreview) {
            drawPreview(graphics);
            return;
        }
        if (repaintCells != null) {
            int amount = 1;
            int count = 0;
            // Three values mean x, y and an amount. The cells reached are columns x-1..x+1 and
            // rows max(0,y-3)..min(height-1,y+1), which is at most 15 cells, or 30 ints, within
            // the 40 allocated. For example, (5,1,a) gives rows 0..2 and 9 cells. Any other length
            // is taken as ready-made x,y pairs revealed with amount 1.
            if (repaintCells.length == 3) {
                // a three-element request is expanded into the cells around the given point
                int centerX = repaintCells[0];
                int centerY = repaintCells[1];
                amount = repaintCells[2];
                repaintCells = new int[40];
                for (int x = centerX - 1; x <= centerX + 1; x++) {
                    for (int y = maxInt(0, centerY - 3); y <= minInt(currentMap[1] - 1, centerY + 1); y++) {
                        repaintCells[count * 2] = x;
                        repaintCells[count * 2 + 1] = y;
                        count++;
                    }
                }
                repaintCells = resizeIntArray(repaintCells, count * 2);
            }
            paintRegion(repaintCells, amount);
            // Cleared so the same request is revealed only once.
            repaintCells = null;
        }
        if (mapDirty || unitMoving || centering) {
            advanceMove();
            drawPath(graphics);
        }
        if (unitMoving) {
            short sprite = entities[turnOrder[activeUnit] * 4 + 3];
            boolean flipped = false;
            if (activeUnit != 0) {
                // movePath holds x,y pairs in tiles, compared here against pixel positions, one
                // tile being 16 pixels. The unit faces left when the next waypoint lies to its
                // left.
                if (pathIndex + 2 < movePath.length) {
                    if (unitPixelX > movePath[pathIndex + 2] * 16) {
                        flipped = true;
                    } else if (unitPixelX < movePath[pathIndex + 2] * 16) {
                        flipped = false;
                    }
                } else if (pathIndex < movePath.length) {
                    if (unitPixelX > movePath[pathIndex] * 16) {
                        flipped = true;
                    } else if (unitPixelX < movePath[pathIndex] * 16) {
                        flipped = false;
                    }
                }
                drawUnitSprite(graphics, sprite, -cameraX + tileWidth / 2 + unitPixelX + drawOffsetX,
                        -cameraY + tileHeight + unitPixelY + drawOffsetY, flipped, activeLayout);
            } else {
                // The player sprite follows the step direction: 124 when moving up, 122 left, 123
                // right. Otherwise it keeps the entity sprite.
                if (pathIndex > 0 && pathIndex < movePath.length - 1) {
                    if (movePath[pathIndex + 1] < movePath[pathIndex - 1]) {
                        sprite = 124;
                    } else if (movePath[pathIndex] < movePath[pathIndex - 2]) {
                        sprite = 122;
                    } else if (movePath[pathIndex] > movePath[pathIndex - 2]) {
                        sprite = 123;
                    }
                }
                drawSprites(graphics, sprite, -cameraX + tileWidth / 2 + unitPixelX + drawOffsetX,
                        -cameraY + tileHeight + unitPixelY + drawOffsetY, false, activeLayout);
            }
        }
        // The selector is drawn only while the player is idle on the map view. Any exception while
        // drawing it is ignored so the frame still completes.
        if (activeUnit == 0 && nextState == -100 && turnState == 0 && !unitMoving && !centering) {
            try {
                drawSelector(screenGraphics);
            } catch (Exception ignored) {}
        }
        if (turnState == 2) {
            turnState = 0;
            turn++;
            movesUsed = 0;
            advanceToNextEntity();
            if (turn == 1) {
                pendingScript = 12;
            } else if (turn == 7) {
                pendingScript = 27;
            }
            for (int slot = 0; slot < getSlotCount(2); slot++) {
                int upkeep;
                // Upkeep is the base upkeep times (rank + 1): base 3 at rank 2 costs 9. Only slots
                // whose state byte (the second of each two-byte pair) is positive are charged.
                if ((upkeep = getUnitCost(slot) * (getUnitLevel(slot) + 1)) > 0
                        && inventory[getSlotStart(2) + slot * 2 + 1] > 0) {
                    // The first slot that cannot be paid is disabled and the loop stops, so later
                    // slots are not charged this turn. If no slot stays positive, the end screen
                    // is shown instead of the dialog.
                    if (upkeep > gold) {
                        inventory[getSlotStart(2) + slot * 2 + 1] = -1;
                        int allGone = 1;
                        for (int other = 0; other < getSlotCount(2); other++) {
                            if (inventory[getSlotStart(2) + other * 2 + 1] > 0) {
                                allGone = 0;
                            }
                        }
                        if (allGone != 0) {
                            pendingScript = -1;
                            targetSector = -100;
                            textLines = splitLines(copyByteRange(textData, textOffsets[463], 1,
                                    textOffsets[464] - textOffsets[463]), textOffsets[463], 88);
                            mainMenuMode = (byte) (recordStoreExists("G") ? 1 : 0);
                            nextState = 24;
                            returnState = 1;
                            break;
                        }
                        showMessage(476, 0, 6);
                        break;
                    }
                    gold -= upkeep;
                }
            }
            // Ageing runs only on every 7th turn with no message pending. On turn 7 the message
            // set above blocks it, unless a game-over has reset the id to -1.
            if (pendingScript == -1 && turn % 7 == 0) {
                for (int index = 0; index < entities.length / 4; index++) {
                    if (entities[index * 4 + 2] >> 5 == 63 || entities[index * 4 + 2] >> 5 == 62) {
                        setEntitySteps(index, getEntitySteps(index) + 1);
                    }
                }
                if (questFlags[6] == 1) {
                    pendingScript = 222;
                }
            }
            // The event lapses once more than 7 turns have passed and findEntry(29, 2) finds
            // nothing. Setting eventTurn to -1 keeps it from firing again.
            if (eventTurn > 0 && turn - eventTurn > 7 && findEntry(29, 2) == -1) {
                eventTurn = -1;
                pendingScript = 203;
            }
        }
        // Moving state 1 to 2 here, after the turn block above has run, makes the indicator sprite
        // show for at least one frame before the next turn is processed.
        if (activeUnit != 0 || turnState == 1) {
            if (turnState == 1) {
                turnState = 2;
            }
            drawSprites(graphics, 120, 113, 40, false, activeLayout);
        }
        if (aiThinking) {
            aiThinking = false;
        }
        drawPanel(screenGraphics, -1, 494, 485);
    }


    private static void drawPreview(Graphics graphics) {
        // While the preview runs, currentMap holds whichever sector was drawn last, so it is dropped
        // here before the normal view resumes.
        if (closePreview) {
            currentMap = null;
            closePreview = false;
            mapPreview = false;
            setupState(0);
            nextState = 0;
            needsRedraw = true;
            mapDirty = true;
            return;
        }
        centering = false;
        if (!mapDirty) {
            return;
        }
        int width = 4 * currentMap[0];
        int height = 4 * currentMap[1];
        comboTimer = 4;
        int left = (128 - width) / 2;
        int top = (176 - height) / 2;
        if (needsRedraw) {
            graphics.setClip(0, 0, 128, 176);
            graphics.setColor(7237230);
            graphics.fillRect(0, 0, 128, 176);
            graphics.setColor(4866593);
            graphics.fillRect(left - 3, top - 3, width + 6, height + 6);
            graphics.setColor(0);
            graphics.fillRect(left, top, width, height);
            needsRedraw = false;
        }
        int quarter = previewStep / 1;
        int sector;
        // The preview draws one sector per frame into a 2x2 block of a 4-wide sector grid.
        // Clamping the column and row to 2 keeps the block inside the grid. For currentSector 12,
        // steps 0..3 give sectors 8, 9, 12 and 13.
        if (hasEntry(sector = minInt(2, currentSector % 4) + (minInt(2, currentSector / 4) + quarter / 2) * 4
                + quarter % 2)) {
            if (currentSector != sector) {
                currentMap = null;
            }
            // Eight sectors share one resource, named "g" plus sector / 8 and indexed by sector %
            // 8. The sector's explored bits are appended after the tile data.
            currentMap = loadTileData(new StringBuffer().append("g").append(sector / 8).toString(), (byte) (sector % 8), 0);
            currentMap = spliceBytes(currentMap, getEntry(exploredData, sector, currentMap[0] * currentMap[1]), currentMap.length, 0, 1);
            terrainTypes = getSection(terrainTypeSets, terrainSet, false);
            int[] colors = {terrainSet == 0 ? 9143136 : 9275774, terrainSet == 0 ? 10995649 : 9275774, 1300248,
                    14142227, terrainSet == 0 ? 1652003 : 4344131, 922895, 14142227};
            for (int x = 0; x < currentMap[0]; x++) {
                for (int y = previewStep % 1 * currentMap[1] / 1; y < previewStep % 1 * currentMap[1] / 1 + currentMap[1] / 1; y++) {
                    graphics.setColor(isUnexplored(currentMap, x, y) && fogOfWar ? 0
                            : colors[terrainTypes[cellValueAt(currentMap, x, y)]]);
                    // Each map cell becomes a 2x2 pixel block, and each quarter is shifted by a
                    // full sector width.
                    graphics.fillRect(left + x * 2 + quarter % 2 * currentMap[0] * 2,
                            top + y * 2 + quarter / 2 * currentMap[0] * 2, 2, 2);
                }
            }
        }
        previewStep++;
        if (sector == currentSector) {
            // marker for the unit's position
            graphics.setColor(16713993);
            // The 3x3 marker starts one pixel before the 2x2 cell so that it surrounds the cell.
            graphics.fillRect(left + unitPixelX / tileWidth * 2 - 1 + quarter % 2 * currentMap[0] * 2,
                    top + unitPixelY / tileHeight * 2 - 1 + quarter / 2 * currentMap[0] * 2, 3, 3);
        }
        if (previewStep >= comboTimer) {
            mapDirty = false;
        }
    }


    private static void drawSelector(Graphics graphics) {
        int cellX = cursorSaveX + cameraX / tileWidth;
        int cellY = cursorSaveY + cameraY / tileHeight;
        int frame = 62;
        // The cursor frame depends on the terrain class: 62 below 2, 65 for 2-3, and 63 for 4 and
        // up or for a hidden empty cell. Only frame 62 is offset by half a tile.
        if (terrainTypes[cellValueAt(currentMap, cellX, cellY)] >= 4) {
            frame = 63;
        } else if (terrainTypes[cellValueAt(currentMap, cellX, cellY)] >= 2) {
            frame = 65;
        }
        if (isUnexplored(currentMap, cellX, cellY) && fogOfWar) {
            frame = 63;
        }
        drawFrameAnchored(graphics, frame, cursorSaveX * tileWidth + (frame == 62 ? tileWidth / 2 : 0) + drawOffsetX,
                cursorSaveY * tileHeight + (frame == 62 ? tileHeight / 2 : 0) + drawOffsetY, 20, activeLayout);
    }


    private static void drawPanel(Graphics graphics, int labelId, int firstLabel, int secondLabel) {
        drawSprites(graphics, 115, 0, 0, false, screenLayout);
        if (!paused) {
            drawSoftKeys(graphics, firstLabel, secondLabel);
        }
        if (labelId != -1) {
            drawText(graphics, labelId, 2, 3, 0, screenLayout);
        } else {
            // There are 28 turns to a month and 7 to a week. Turn 30 shows day 3, week 1, month 2.
            int day = turn % 28 % 7 + 1;
            int week = turn % 28 / 7 + 1;
            int month = turn / 28 + 1;
            byte[] dateStart;
            byte[] withDay;
            byte[] withWeekSeparator;
            byte[] withWeek;
            byte[] withMonthSeparator;
            // The text is built as day, separator, week, separator, month. Each separator is a -1
            // byte followed by the glyph from the text table.
            drawBytes(graphics,
                    spliceBytes(withMonthSeparator = spliceBytes(withWeek = spliceBytes(withWeekSeparator = spliceBytes(
                    withDay = spliceBytes(dateStart = new byte[]{textData[textOffsets[521]]}, toDigits(day), dateStart.length, 0, 1),
                    new byte[]{-1, textData[textOffsets[522]]}, withDay.length, 0, 1), toDigits(week), withWeekSeparator.length, 0, 1),
                    new byte[]{-1, textData[textOffsets[523]]}, withWeek.length, 0, 1), toDigits(month), withMonthSeparator.length, 0, 1),
                    1, 3, 0, screenLayout);
        }
        drawBytes(graphics, toDigits(gold), 98, 3, 0, screenLayout);
    }


    private static void drawPagedText() {
        if (pageMode != 0) {
            if (pressedAction == 1 || pressedAction == 6) {
                tabsDirty = true;
            }
            if (pressedAction == 2 && pageIndex > 0) {
                pageIndex--;
                detailLines = loadText(pageIds[pageIndex], 98);
                tabsDirty = true;
            }
            if (pressedAction == 5 && pageIndex < pageIds.length - 1) {
                pageIndex++;
                detailLines = loadText(pageIds[pageIndex], 98);
                tabsDirty = true;
            }
        }
        if (needsRedraw) {
            drawSprites(screenGraphics, menuSelection, 0, 0, false, activeLayout);
            drawNumberedLabel(screenGraphics, 490, 0, 0, gold);
            int[] rect;
            // The list area holds its pixel height divided by the line height, minus one line.
            // Text that fits entirely switches on page mode straight away.
            int visibleLines = ((rect = getRect(textBoxRects, 2))[3] - rect[1]) / getLineHeight() - 1;
            if (textLines == null || textLines.length - 1 <= visibleLines) {
                pageMode = 1;
            }
        }
        if (textDirty || needsRedraw) {
            screenGraphics.setClip(0, rectTop(textBoxRects, 2), 128, rectHeight(textBoxRects, 2));
            screenGraphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, drawOffsetX, drawOffsetY, 0);
            drawTextLines(screenGraphics, textData, textLines, menuScroll, getRect(textBoxRects, 2), 5, false);
            textDirty = false;
            if (pageMode == 1) {
                tabsDirty = true;
            }
        }
        if (tabsDirty || needsRedraw) {
            tabsDirty = false;
            needsRedraw = false;
            screenGraphics.setClip(0, rectTop(textBoxRects, 3), 128, rectHeight(textBoxRects, 3));
            screenGraphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, drawOffsetX, drawOffsetY, 0);
            if (pageMode != 0 && detailLines != null) {
                drawPageTabs(pageIds.length);
                pageScroll = drawTextLines(screenGraphics, textData, detailLines, pageScroll, getRect(textBoxRects, 3), 5, true);
            } else {
                drawTextInRect(screenGraphics, 103, textBoxRects, 3, 5);
            }
            // The key is only consumed when the tabs are redrawn, so a key press with nothing to
            // redraw stays pending.
            pressedAction = 0;
        }
    }


    /**
     * pageIds must not be empty, because the tab width is 128 divided by the tab count. Each tab
     * is a left cap, (width/16 - 1) middle pieces and a right cap. The selected tab uses frames
     * 112..114 and the others 109..111.
     */
    private static void drawPageTabs(int tabCount) {
        int y = rectTop(textBoxRects, 3) - 15;
        int tabWidth = 128 / tabCount;
        for (int tab = 0; tab < pageIds.length; tab++) {
            int frame = tab == pageIndex ? 112 : 109;
            drawSprites(screenGraphics, frame, 0 + tab * tabWidth, y, false, activeLayout);
            int middleTiles = tabWidth / 16 - 1;
            for (int part = 0; part < middleTiles; part++) {
                drawSprites(screenGraphics, frame + 1, 0 + tab * tabWidth + (part + 1) * 16, y, false, activeLayout);
            }
            drawSprites(screenGraphics, frame + 2, 0 + (tab + 1) * tabWidth - 16, y, false, activeLayout);
        }
    }


    private static boolean writeSaveData() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeByte(difficulty);
            out.writeByte(heroName.length);
            out.write(heroName);
            out.writeShort(gold);
            out.writeShort(movesUsed);
            out.writeByte(questFlags.length);
            out.write(questFlags);
            // The save format is positional, so the reader must use the same field order. Explored
            // data is stored as an int holding the length of the tail, then the first 48 bytes
            // raw, then the tail bit-packed.
            out.writeInt(exploredData.length - 48);
            out.write(copyByteRange(exploredData, 0, 1, 48));
            out.write(packBits(copyByteRange(exploredData, 48, 1, exploredData.length - 48)));
            out.writeByte(squad.length);
            for (int index = 0; index < squad.length; index++) {
                out.writeShort(squad[index]);
            }
            // the current sector is stored in the upper bits of the second entity word
            entities[1] = (short) (entities[1] & 0x3ff | currentSector << 10);
            out.writeShort(entities.length);
            for (int index = 0; index < entities.length; index++) {
                out.writeShort(entities[index]);
            }
            out.writeShort(inventory.length);
            out.write(inventory);
            out.writeShort(groupTable.length);
            out.write(groupTable);
            out.writeInt(turn);
            out.writeInt(questGiver);
            out.writeInt(questItemHolder);
            if (seasonMarker > 0) {
                seasonMarker = turn % 28 / 7 + 1;
            }
            out.writeInt(seasonMarker);
            out.writeInt(eventTurn);
            return writeRecord(buffer, "G");
        } catch (Exception ignored) {
            return false;
        }
    }


    private static void moveCursor() {
        // Held keys repeat only every 500 ms unless repeatPending is set. The cursor moves within the
        // view first, and only scrolls one tile at the edge.
        if (pressedAction != 0 && (System.currentTimeMillis() - lastInputTime >= 500L || repeatPending)) {
            repeatPending = false;
            switch (pressedAction) {
                case 1:
                    if (cursorSaveY > 0) {
                        cursorSaveY--;
                        return;
                    }
                    if (cameraY > 0) {
                        scrollBy(0, -tileHeight);
                        mapDirty = true;
                        return;
                    }
                    break;
                case 2:
                    if (cursorSaveX > 0) {
                        cursorSaveX--;
                        return;
                    }
                    if (cameraX > 0) {
                        scrollBy(-tileWidth, 0);
                        mapDirty = true;
                        return;
                    }
                    break;
                case 5:
                    // The cursor stops two short of the column count, leaving the last column for
                    // scrolling.
                    if (cursorSaveX < boardCols - 2) {
                        cursorSaveX++;
                        return;
                    }
                    if (cameraX < maxScrollX) {
                        scrollBy(tileWidth, 0);
                        mapDirty = true;
                    }
                    break;
                case 6:
                    if (cursorSaveY < boardRows - 2) {
                        cursorSaveY++;
                        return;
                    }
                    if (cameraY < maxScrollY) {
                        scrollBy(0, tileHeight);
                        mapDirty = true;
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }


    private static void updateView() {
        if (!unitMoving && !centering) {
            moveCursor();
        }
        updateScroll();
        scrollTiles();
        sortEntitiesByRow();
    }


    private static void updateScroll() {
        if (!unitMoving && !centering) {
            return;
        }
        int followX = pathTargetX != -1 ? pathTargetX : unitPixelX;
        int followY = pathTargetY != -1 ? pathTargetY : unitPixelY;
        int previousScrollX = cameraX;
        int previousScrollY = cameraY;
        // The followed point is kept near the middle of the 128x176 view, rounded down to whole
        // tiles. With 16-pixel tiles that is 64 and 80 pixels in. The view moves scrollStep pixels
        // per frame.
        if (cameraX > 0 && followX - cameraX < 64 / tileWidth * tileWidth) {
            cameraX -= scrollStep;
        }
        if (cameraX < maxScrollX && followX - cameraX > 64 / tileWidth * tileWidth) {
            cameraX += scrollStep;
        }
        if (cameraY > 0 && followY - cameraY < 88 / tileHeight * tileHeight) {
            cameraY -= scrollStep;
        }
        if (cameraY < maxScrollY && followY - cameraY > 88 / tileHeight * tileHeight) {
            cameraY += scrollStep;
        }
        // Centering ends on the first frame in which neither axis could move. The cursor then
        // lands on the explicit target if one was set, otherwise on the active unit.
        if (previousScrollX == cameraX && previousScrollY == cameraY && centering) {
            centering = false;
            if (pathTargetX != -1) {
                cursorSaveX = (pathTargetX - cameraX) / tileWidth;
                cursorSaveY = (pathTargetY - cameraY) / tileHeight;
                pathTargetX = -1;
                pathTargetY = -1;
                return;
            }
            cursorSaveX = getEntityX(activeUnit) - cameraX / tileWidth;
            cursorSaveY = getEntityY(activeUnit) - cameraY / tileHeight;
        }
    }


    /**
     * A step that would pass 0 or the maximum is dropped entirely rather than clamped, so the
     * scroll limits must be multiples of the step sizes used.
     */
    private static void scrollBy(int dx, int dy) {
        if (cameraX + dx >= 0 && cameraX + dx <= maxScrollX) {
            cameraX += dx;
        }
        if (cameraY + dy >= 0 && cameraY + dy <= maxScrollY) {
            cameraY += dy;
        }
    }


    // unit type records: typeStride shorts per type in unitTypes
    private static short getTypeSprite(int type) {
        return (short) (unitTypes[type * typeStride] & 0x7f);
    }


    private static short getTypeName(int type) {
        return (short) (unitTypes[type * typeStride] >> 7);
    }


    private static short getTypeHp(short type) {
        return unitTypes[type * typeStride + 1];
    }


    private static short getFigureHp(int unit) {
        return (short) (unitTypes[getUnitKind(unit) * typeStride + 1] / (hasEffect(unit, 1) ? 2 : 1));
    }


    /**
     * Word 2 bits: 0 flag, 1-3 size, 4 active, 5-8 level, 9-12 group.
     */
    private static short getTypeRange(int type) {
        return (short) (unitTypes[type * typeStride + 2] >> 1 & 7);
    }


    private static byte getTypeMoves(int type) {
        return (byte) (unitTypes[type * typeStride + 2] >> 5 & 0xf);
    }


    private static byte getTypeTier(int type) {
        return (byte) (unitTypes[type * typeStride + 2] >> 9 & 0xf);
    }


    private static byte getTypeAttack(int type, int slot) {
        return (byte) (unitTypes[type * typeStride + 3 + slot] & 0x1f);
    }


    private static byte getTypeDefense(int type, int slot) {
        return (byte) (unitTypes[type * typeStride + 3 + slot] >> 5 & 0x1f);
    }


    private static boolean isRanged(int type) {
        if ((unitTypes[type * typeStride + 2] & 1) > 0) {
            return true;
        }
        return false;
    }


    private static boolean isImmobile(int type) {
        if ((unitTypes[type * typeStride + 2] >> 4 & 1) > 0) {
            return true;
        }
        return false;
    }


    // unit records: eight shorts per unit in unitData
    private static short getUnitKind(int unit) {
        return (short) (unitData[unit * 8] & 0x1f);
    }


    private static byte getUnitX(int unit) {
        if (unitData.length > unit * 8) {
            return (byte) (unitData[unit * 8] >> 5 & 0x1f);
        }
        return -1;
    }


    private static byte getUnitY(int unit) {
        if (unitData.length > unit * 8) {
            return (byte) (unitData[unit * 8] >> 10 & 0x1f);
        }
        return -1;
    }


    private static int getUnitHealth(int unit) {
        if (unitData.length > unit * 8 + 1) {
            return unitData[unit * 8 + 1];
        }
        return -1;
    }


    private static int getAttackBonus(int unit) {
        return unitData[unit * 8 + 2] & 0xf;
    }


    private static int getDefenseBonus(int unit) {
        return unitData[unit * 8 + 3];
    }


    private static int getUnitMoves(int unit) {
        return unitData[unit * 8 + 4];
    }


    /**
     * For units on side 4 the stored action is swapped: the default becomes 0, and any other value
     * becomes the default.
     */
    private static int getUnitSide(int unit) {
        int action = unitData[unit * 8 + 5] >> 4;
        if (hasEffect(unit, 4)) {
            if (action == metEntity) {
                return 0;
            }
            return metEntity;
        }
        return action;
    }


    private static boolean hasEffect(int unit, int effectId) {
        if (getUnitEffect(unit, 1) != effectId && getUnitEffect(unit, 2) != effectId) {
            return false;
        }
        return true;
    }


    private static boolean unitHasAttr(int unit, int attr) {
        return typeHasAttr(getUnitKind(unit), attr);
    }


    /**
     * The low 5 bits of word 5 hold the count. Attribute i sits in word 5 + i/3 at shift 5*(i%3),
     * so attributes 1 and 2 share word 5 with the count, and attribute 3 starts word 6.
     */
    private static boolean typeHasAttr(short type, int attr) {
        boolean found = false;
        int count;
        if ((count = unitTypes[type * typeStride + 5] & 0x1f) > 0) {
            // attributes are packed three per short, five bits each
            for (int index = 1; index <= count; index++) {
                if (attr == (unitTypes[type * typeStride + 5 + index / 3] >> 5 * (index % 3) & 0x1f)) {
                    found = true;
                }
            }
        }
        return found;
    }


    private static boolean unitHasEither(int unit, int firstAttr, int secondAttr) {
        if (!unitHasAttr(unit, firstAttr) && !unitHasAttr(unit, secondAttr)) {
            return false;
        }
        return true;
    }


    /**
     * Word 6 holds the first side in bits 0-3 and the second in bits 8-11.
     */
    private static int getUnitEffect(int unit, int which) {
        if (which == 1) {
            return unitData[unit * 8 + 6] & 0xf;
        }
        return unitData[unit * 8 + 6] >> 8 & 0xf;
    }


    private static int getUnitRetaliated(int unit) {
        return unitData[unit * 8 + 7];
    }


    /**
     * kind must be 0..31 and the unit must exist. A larger kind spills into the group bits, and a
     * -1 group or owner from a missing unit sets every high bit.
     */
    private static void setUnitKind(int unit, int kind) {
        unitData[unit * 8] = (short) (kind | getUnitX(unit) << 5 | getUnitY(unit) << 10);
    }


    /**
     * newX must be 0..31, or it overwrites the owner bits.
     */
    private static void setUnitX(int unit, int newX) {
        unitData[unit * 8] = (short) (getUnitKind(unit) | newX << 5 | getUnitY(unit) << 10);
    }


   private static void runSpell() {
      if (itemAnchor != -1) {
         byte cellX = getUnitX(itemAnchor);
         byte cellY = getUnitY(itemAnchor);
         short sprite = itemDefs[selectedItem * 4];
         drawSprites(screenGraphics, sprite, tileLeft(cellX, cellY) + hexWidth / 2, tileTop(cellY) + hexHeight, false, activeLayout);
      }

      if (isBusy && selectedItem != -1) {
         // actionStep 0 is only the entry state, so the sound plays once per action.
         if (actionStep == 0) {
            actionStep = 1;
            SoundManager.play(5);
            animFrame = 0;
         }

         if (actionStep != 2) {
            short sprite = itemDefs[selectedItem * 4];
            if (!areaSpell) {
               drawSprites(
                  screenGraphics,
                  sprite,
                  tileLeft(cursorTileX, cursorTileY) + hexWidth / 2,
                  tileTop(cursorTileY) + hexHeight,
                  false,
                  activeLayout
               );
               if (selectedItem == 14) {
                  byte cellX = getUnitX(selectedIndex);
                  byte cellY = getUnitY(selectedIndex);
                  drawSprites(screenGraphics, sprite, tileLeft(cellX, cellY) + hexWidth / 2, tileTop(cellY) + hexHeight, false, activeLayout);
               }
            } else {
               // Area actions draw the effect over every living unit not on the selected unit's
               // team, instead of over the cursor cell.
               for (int unitIndex = 0; unitIndex < unitSlots.length; unitIndex++) {
                  if (getUnitHealth(unitIndex) > 0 && getUnitSide(unitIndex) != getUnitSide(selectedIndex)) {
                     drawSprites(
                        screenGraphics,
                        sprite,
                        tileLeft(getUnitX(unitIndex), getUnitY(unitIndex)) + hexWidth / 2,
                        tileTop(getUnitY(unitIndex)) + hexHeight,
                        false,
                        activeLayout
                     );
                  }
               }
            }

            // Five frames are drawn, with animFrame 0 through 4, before actionStep becomes 2 and
            // the effect resolves on the next call.
            if (animFrame <= 3) {
               animFrame++;
            } else {
               animFrame = 0;
               actionStep = 2;
            }
         } else {
            isBusy = false;
            actionStep = 0;
            short unit = findUnitAt(-1, cursorTileX, cursorTileY);
            switch (selectedItem) {
               case 0:
                  addUnitEffect(unit, 1, 0);
                  setAttackBonus(unit, getAttackBonus(unit) - 1);
                  setDefenseBonus(unit, getDefenseBonus(unit) - 1);
                  setUnitHp(unit, getUnitHealth(unit) / 2);
                  break;
               case 1:
                  addUnitEffect(unit, 2, 0);
                  setUnitHp(unit, getUnitHealth(unit) - 10 * itemPower);
                  break;
               case 2:
                  for (int unitIndex = 0; unitIndex < unitSlots.length; unitIndex++) {
                     if (getUnitSide(unitIndex) != getUnitSide(selectedIndex)) {
                        setAttackBonus(unitIndex, getAttackBonus(unitIndex) - 1);
                        setDefenseBonus(unitIndex, getDefenseBonus(unitIndex) - 1);
                     } else if (getUnitSide(unitIndex) == getUnitSide(selectedIndex)) {
                        setAttackBonus(unitIndex, getAttackBonus(unitIndex) + 3);
                        setUnitMoves(unitIndex, getUnitMoves(unitIndex) + 1);
                     }
                  }
                  break;
               case 3:
                  addUnitEffect(unit, 3, 0);
                  break;
               case 4:
                  setUnitHp(unit, getUnitHealth(unit) - (randomUpTo(3) + 1) * getFigureHp(unit));
                  break;
               case 5:
                  setUnitX(itemAnchor, cursorTileX);
                  setUnitY(itemAnchor, cursorTileY);
                  if (itemAnchor == selectedIndex) {
                     lastX = tileLeft(cursorTileX, cursorTileY);
                     lastY = tileTop(cursorTileY);
                  }

                  itemAnchor = -1;
                  break;
               case 6:
                  addUnitEffect(unit, 4, 2 + itemPower);
                  if (unit == selectedIndex) {
                     activeUnit = activeUnit == 0 ? metEntity : 0;
                  }
                  break;
               case 7:
                  addUnitEffect(unit, 5, 0);
                  setUnitHp(unit, getUnitHealth(unit) - 15 * itemPower);
                  break;
               case 8:
                  addUnitEffect(unit, 6, 3);
                  break;
               case 9:
                  setUnitHp(unit, getUnitHealth(unit) - 20 * itemPower);
                  break;
               case 10:
                  showBlastArea = false;

                  // the cursor cell and its neighbours on the staggered grid
                  for (int row = maxInt(0, cursorTileY - 1); row <= minInt(6, cursorTileY + 1); row++) {
                     // Neighbours on the staggered grid. The cursor row spans col-1..col+1. The
                     // rows above and below span col-1..col when the cursor row is even, and
                     // col..col+1 when it is odd. Example: cursor (3,2) covers (2..4,2), (2..3,1)
                     // and (2..3,3). Everything is clamped to 0..6.
                     for (int col = (((row == cursorTileY) || cursorTileY % 2 == 0) ? maxInt(0, cursorTileX - 1) : cursorTileX);
                        col <= ((!(row == cursorTileY || cursorTileY % 2 == 1)) ? cursorTileX : minInt(6, cursorTileX + 1));
                        col++
                     ) {
                        short hit;
                        // 100 is what the code treats as no unit on a cell. Every unit in the area
                        // is hit, including the caster's own side.
                        if ((hit = findUnitAt(-1, col, row)) != 100) {
                           setUnitHp(hit, getUnitHealth(hit) - 20 * itemPower);
                        }
                     }
                  }
                  break;
               case 11:
                  setUnitHp(unit, getUnitHealth(unit) - 30 * itemPower);
                  break;
               case 12:
                  int remaining = getUnitHealth(unit);
                  short damage = getFigureHp(unit);
                  int parts;
                  // A unit whose health exceeds its damage splits into several parts, otherwise
                  // into just one. The parts count also fixes how many cells are rolled below.
                  int[] shares = new int[parts = remaining > damage ? randomUpTo(2) + 2 : 1];
                  int slot = 0;

                  // Health is dealt out round-robin in chunks of at most one damage unit, so the
                  // shares always add up to the old health. Example: health 25, damage 10, two
                  // parts gives 10 then 10 then 5, so shares are [15, 10].
                  while (remaining > 0) {
                     int share = minInt(damage, remaining);
                     shares[slot] += share;
                     remaining -= share;
                     slot = (slot + 1) % parts;
                  }

                  for (int part = 0; part < parts; part++) {
                     short cellX;
                     short cellY;
                     // Rerolls until a cell has nonzero tile cost, so this loop ends only if at
                     // least one such cell exists.
                     do {
                        cellX = (short)randomUpTo(6);
                        cellY = (short)randomUpTo(6);
                     } while (tileCost(cellX, cellY) == 0);

                     // The first share stays on the original unit, which moves to the rolled cell.
                     // Each other share becomes a new unit of the same team and class, appended
                     // after the current last slot.
                     if (part == 0) {
                        setUnitHp(unit, shares[part]);
                        setUnitX(unit, cellX);
                        setUnitY(unit, cellY);
                        if (unit == selectedIndex) {
                           lastX = tileLeft(getUnitX(unit), getUnitY(unit));
                           lastY = tileTop(getUnitY(unit));
                        }
                     } else {
                        addUnit(unitSlots.length, getUnitSide(unit), getUnitKind(unit), shares[part], cellX, cellY);
                     }
                  }

                  stackSplit = true;
                  break;
               case 13:
                  addUnitEffect(unit, 7, 2);
                  break;
               case 14:
                  if (movePath != null) {
                     // Paths are flat x,y byte pairs. The last two entries are the destination,
                     // and length-4 and length-3 are the cell before it.
                     short target = findUnitAt(-1, movePath[movePath.length - 2], movePath[movePath.length - 1]);
                     setUnitX(selectedIndex, cursorTileX);
                     setUnitY(selectedIndex, cursorTileY);
                     lastX = tileLeft(cursorTileX, cursorTileY);
                     lastY = tileTop(cursorTileY);
                     // The destination held no unit, so the move ends the turn. Otherwise
                     // pathIndex is set from the path length.
                     if (target == 100) {
                        unitMoving = false;
                        movePath = null;
                        selectNextUnit();
                     } else {
                        pathIndex = movePath.length - 4;
                     }
                  }
                  break;
               case 17:
                  for (int unitIndex = 0; unitIndex < unitSlots.length; unitIndex++) {
                     if (getUnitSide(unitIndex) != getUnitSide(selectedIndex) && !unitHasAttr(unitIndex, 6)) {
                        setUnitHp(unitIndex, getUnitHealth(unitIndex) - 200);
                     }
                  }
                  break;
               case 20:
                  for (int unitIndex = 0; unitIndex < unitSlots.length; unitIndex++) {
                     if (getUnitSide(unitIndex) != getUnitSide(selectedIndex) && !unitHasEither(unitIndex, 15, 6)) {
                        setUnitHp(unit, getUnitHealth(unit) - (randomUpTo(3) + 1) * getFigureHp(unit));
                     }
                  }
                  break;
               case 21:
                  for (int unitIndex = 0; unitIndex < unitSlots.length; unitIndex++) {
                     if (getUnitSide(unitIndex) != getUnitSide(selectedIndex) && !unitHasAttr(unitIndex, 6)) {
                        addUnitEffect(unitIndex, 2, 0);
                        setUnitHp(unitIndex, getUnitHealth(unitIndex) - 10 * itemPower);
                     }
                  }
                  break;
               case 22:
                  for (int unitIndex = 0; unitIndex < unitSlots.length; unitIndex++) {
                     if (getUnitSide(unitIndex) != getUnitSide(selectedIndex) && !unitHasAttr(unitIndex, 6)) {
                        addUnitEffect(unitIndex, 1, 0);
                        setAttackBonus(unitIndex, getAttackBonus(unitIndex) - 1);
                        setDefenseBonus(unitIndex, getDefenseBonus(unitIndex) - 1);
                        setUnitHp(unitIndex, getUnitHealth(unitIndex) / 2);
                     }
                  }
                  break;
               default:
                  break;
            }

            // && binds before ||, so action 14 always recomputes the move map. Otherwise that
            // happens only while the selected unit's health is at least 0, its team differs from
            // metEntity, and autoBattle is off.
            if (getUnitHealth(selectedIndex) >= 0 && (getUnitSide(selectedIndex) != metEntity && !autoBattle || selectedItem == 14)) {
               computeMoveMap();
            } else {
               selectNextUnit();
            }

            redrawBoard = true;
            // -1 marks that no action is pending, so the isBusy checks here and in the game loop
            // skip it on the next pass.
            selectedItem = -1;
         }
      }
   }


   private static short[] returnSurvivorsToArmy(int mode) {
      byte[] armyPairs = copyByteRange(inventory, getSlotStart(0), getSlotCount(0), 2);
      byte[] candidates = new byte[0];
      int[] counts = new int[0];

      for (int idx = 0; idx < unitSlots.length; idx++) {
         // Only team 0 units of class 15 or higher without status 4 are counted, as (class, hits
         // needed) pairs.
         if (getUnitSide(idx) == 0 && getUnitKind(idx) >= 15 && !hasEffect(idx, 4)) {
            candidates = spliceBytes(
               candidates,
               new byte[]{
                  (byte)getUnitKind(idx),
                  (byte)((getUnitHealth(idx) + getFigureHp(idx) - 1) / (getFigureHp(idx) * (mode == 2 ? 2 : 1)))
               },
               candidates.length,
               1,
               0
            );
            counts = spliceInts(
               counts,
               new int[]{
                  getUnitKind(idx), (getUnitHealth(idx) + getFigureHp(idx) - 1) / (getFigureHp(idx) * (mode == 2 ? 2 : 1))
               },
               counts.length,
               1,
               0
            );
         }
      }

      // Later pairs with the same class are added into the first one and removed. idx2 steps back
      // so the pair that moves into that slot is still checked.
      for (int idx = 0; idx < counts.length / 2 - 1; idx++) {
         for (int idx2 = idx + 1; idx2 < counts.length / 2; idx2++) {
            if (counts[idx2 * 2] == counts[idx * 2]) {
               counts[idx * 2 + 1] += counts[idx2 * 2 + 1];
               counts = spliceInts(counts, new int[0], idx2 * 2, 1, 2);
               idx2--;
            }
         }
      }

      short[] losses = new short[0];

      for (int idx = 0; idx < counts.length / 2; idx++) {
         int owned = 0;

         for (int idx3 = 0; idx3 < armyPairs.length / 2; idx3++) {
            if (armyPairs[idx3 * 2] == counts[idx * 2]) {
               owned += armyPairs[idx3 * 2 + 1];
            }
         }

         // A class is kept as a target only if the owned count from inventory is larger than the
         // hits needed. The surplus is stored with it.
         if (owned - counts[idx * 2 + 1] > 0) {
            losses = spliceShorts(losses, new short[]{(short)counts[idx * 2], (short)(owned - counts[idx * 2 + 1])}, losses.length, 1, 0);
         }
      }

      byte[] entries;
      // With more than six candidates, or after a split, the merged per-class counts are written
      // instead of the raw pairs.
      if (candidates.length / 2 > 6 || stackSplit) {
         entries = new byte[0];

         for (int idx = 0; idx < counts.length / 2; idx++) {
            // Each byte entry holds at most 125. The rest is appended to counts, and because the
            // loop bound reads counts.length every pass it is emitted later. Example: 300 becomes
            // 125, 125 and 50.
            if (counts[idx * 2 + 1] > 125) {
               counts = spliceInts(counts, new int[]{counts[idx * 2], counts[idx * 2 + 1] - 125}, counts.length, 1, 0);
               entries = spliceBytes(entries, new byte[]{(byte)counts[idx * 2], 125}, entries.length, 1, 0);
            } else if (counts[idx * 2 + 1] > 0) {
               entries = spliceBytes(entries, new byte[]{(byte)counts[idx * 2], (byte)counts[idx * 2 + 1]}, entries.length, 1, 0);
            }
         }
      } else {
         entries = new byte[0];

         for (int idx = 0; idx < candidates.length / 2; idx++) {
            if (candidates[idx * 2 + 1] > 0) {
               entries = spliceBytes(entries, new byte[]{candidates[idx * 2], candidates[idx * 2 + 1]}, entries.length, 1, 0);
            }
         }
      }

      // The shift amount is read from getSlotCount(0) before shiftOffsets runs, so the resize delta
      // uses the old entry count.
      inventory = spliceBytes(inventory, entries, getSlotStart(0), getSlotCount(0), 2);
      shiftOffsets(0, entries.length / 2 - getSlotCount(0), 2);
      return losses;
   }


   private static void tick() {
      // Raises unitTurnOver at most once every 5 seconds, and only while activeUnit is nonzero.
      if (System.currentTimeMillis() - unitTurnStartTime > 5000L && activeUnit != 0) {
         unitTurnStartTime = System.currentTimeMillis();
         unitTurnOver = true;
      }

      // Any exception in a frame is dropped, so one bad update does not stop the game.
      try {
         // Cursor input and movement are frozen while an action is animating.
         if (!isBusy) {
            moveCursorByKey();
            updateMovement();
         }

         updateState();
      } catch (Exception ignored) {
      }
   }


   private static void moveCursorByKey() {
      // Keys repeat every 500 ms unless repeatPending forces an immediate step. The cursor stays
      // within 0..6 on both axes, and codes 3 and 4 do nothing.
      if (pressedAction != 0 && (System.currentTimeMillis() - lastInputTime >= 500L || repeatPending)) {
         repeatPending = false;
         switch (pressedAction) {
            case 1:
               if (cursorTileY <= 0) {
                  return;
               }

               cursorTileY--;
               return;
            case 2:
               if (cursorTileX <= 0) {
                  return;
               }

               cursorTileX--;
               return;
            case 3:
            case 4:
            default:
               return;
            case 5:
               if (cursorTileX < 6) {
                  cursorTileX++;
               }

               return;
            case 6:
               if (cursorTileY >= 6) {
                  return;
               }

               cursorTileY++;
               return;
         }
      }
   }


   private static void runGameLoop() {
      // Runs whole turns without drawing until nextState leaves -100.
      while (nextState == -100) {
         try {
            if (System.currentTimeMillis() - unitTurnStartTime > 5000L && activeUnit != 0) {
               unitTurnStartTime = System.currentTimeMillis();
               unitTurnOver = true;
            }

            needsRedraw = false;
            redrawBoard = false;
            aiThinking = false;
            updateMovement();
            if (movePath != null) {
               short unit;
               // If the destination holds a unit of the activeUnit team, the mover stops on the
               // previous cell, provided the path has one. Otherwise it moves onto the
               // destination.
               if ((unit = findUnitAt(activeUnit, movePath[movePath.length - 2], movePath[movePath.length - 1])) != 100) {
                  if (movePath.length > 2) {
                     setUnitX(selectedIndex, movePath[movePath.length - 4]);
                     setUnitY(selectedIndex, movePath[movePath.length - 3]);
                  }
               } else {
                  setUnitX(selectedIndex, movePath[movePath.length - 2]);
                  setUnitY(selectedIndex, movePath[movePath.length - 1]);
               }

               unitMoving = false;
               pathIndex = 0;
               movePath = null;
               if (unit < 100 && unit != selectedIndex) {
                  if (hasEffect(selectedIndex, 6)) {
                     addUnitEffect(selectedIndex, 0, 0);
                  }

                  // The mover attacks first. A counterattack follows only if targetUnit names a
                  // unit.
                  attackUnit(selectedIndex, unit, 0);
                  if (targetUnit != 100) {
                     attackUnit(targetUnit, selectedIndex, 2);
                  }
               } else {
                  selectNextUnit();
               }
            }

            if (attackPending) {
               actionStep = 0;
               attackPending = false;
               attackUnit(selectedIndex, targetUnit, 1);
               movePath = null;
            }

            if (isBusy && selectedItem != -1) {
               // Jumps straight to the resolving step, so pending actions finish without their
               // animation frames.
               actionStep = 2;
               runSpell();
            }

            updateState();
         } catch (Exception ignored) {
         }
      }
   }


   private static void planMoveQueue() {
      int unit = selectedIndex;
      // Applies only to ranged units or units with effects 3..4, and only to paths longer than one
      // cell. Paths are cut so they end at or next to the target.
      if (movePath.length > 2 && (unitHasEither(unit, 3, 4) || isRanged(getUnitKind(unit)))) {
         byte cellX = movePath[movePath.length - 2];
         byte cellY = movePath[movePath.length - 1];
         // When the target cell costs 100, the path collapses to that cell alone. When neither the
         // target nor the cell before it costs 100, the first cost-100 neighbour on the staggered
         // grid becomes the stop cell.
         if (tileCost(cellX, cellY) == 100) {
            movePath = new byte[]{cellX, cellY};
         } else {
            byte prevX = movePath[movePath.length - 4];
            byte prevY = movePath[movePath.length - 3];
            if (tileCost(prevX, prevY) != 100) {
               // first free neighbour of the target cell on the staggered grid
               search:
               for (int row = maxInt(0, cellY - 1); row <= minInt(6, cellY + 1); row++) {
                  for (int col = (((row == cellY) || cellY % 2 == 0) ? maxInt(0, cellX - 1) : cellX);
                     col <= ((!(row == cellY || cellY % 2 == 1)) ? cellX : minInt(6, cellX + 1));
                     col++
                  ) {
                     if (tileCost(col, row) == 100) {
                        movePath = new byte[]{(byte)col, (byte)row, cellX, cellY};
                        break search;
                     }
                  }
               }
            } else {
               movePath = new byte[]{prevX, prevY, cellX, cellY};
            }
         }

         // Units with effect 3 skip walking. The cursor is put on the stop cell and resolved as
         // action 14, which relocates the unit.
         if (unitHasAttr(unit, 3)) {
            if (movePath.length > 2) {
               cursorTileX = movePath[movePath.length - 4];
               cursorTileY = movePath[movePath.length - 3];
            } else {
               cursorTileX = movePath[movePath.length - 2];
               cursorTileY = movePath[movePath.length - 1];
            }

            areaSpell = false;
            selectedItem = 14;
            unitMoving = false;
            isBusy = true;
         }
      }

      unitMoving = true;
      redrawBoard = false;
      setInputDelay(100);
   }


   private static boolean tryRandomMove() {
      int attempt = 0;

      // Up to eleven tries, with attempt 0 through 10. Rows are drawn from 1 upward rather than
      // from 0.
      do {
         short cellX = (short)randomUpTo(6);
         short cellY = (short)(1 + randomUpTo(4));
         if (cellAt(moveCostMap, cellX, cellY) > 0 && tileCost(cellX, cellY) != 0 && searchTarget(selectedIndex, cellX, cellY) == -1) {
            movePath = findPath(currentMap, moveCostMap, getUnitX(selectedIndex), getUnitY(selectedIndex), (byte)cellX, (byte)cellY);
            planMoveQueue();
            return true;
         }
      } while (++attempt <= 10);

      return false;
   }


   private static void startUnitAction() {
      cursorTileX = movePath[movePath.length - 2];
      cursorTileY = movePath[movePath.length - 1];
      short unit = findUnitAt(-1, cursorTileX, cursorTileY);
      // Team 0 uses sumUnitMagic. Other teams use 1 + health/damage, so health 25 and damage 10
      // give a bonus of 3.
      itemPower = getUnitSide(selectedIndex) == 0 ? sumUnitMagic() : 1 + getUnitHealth(selectedIndex) / getFigureHp(selectedIndex);
      areaSpell = false;
      int[] types;
      // Each class has its own list of action types, and one is picked at random. Classes 12 and
      // 19 set areaSpell, so their effect is drawn over all enemies.
      switch (getUnitKind(selectedIndex)) {
         case 2:
            types = new int[]{hasEffect(unit, 2) && !unitHasAttr(unit, 17) ? 11 : 1};
            break;
         case 8:
            types = new int[]{!unitHasAttr(unit, 17) ? 11 : 10, 10};
            break;
         case 12:
            areaSpell = true;
            types = new int[]{17};
            break;
         case 13:
            types = new int[]{hasEffect(unit, 2) && !unitHasAttr(unit, 17) ? 11 : 1, 12, 9};
            break;
         case 14:
            types = new int[]{!unitHasAttr(unit, 17) ? 18 : 9, 10, 9};
            break;
         case 19:
            areaSpell = true;
            types = new int[]{2, 21, 22, 20};
            break;
         default:
            types = new int[]{20, 21, 22, 2};
            break;
      }

      selectedItem = types[randomUpTo(types.length - 1)];
      isBusy = true;
      actionStep = 0;
      // The path is dropped and input unlocked, since the action itself now carries the turn.
      movePath = null;
      unitMoving = false;
      struckUnit = -1;
   }


   private static void chooseTarget() {
      int best = -1;
      // Units with effect 1 pick among living enemies without status 6 by effect and lowest
      // damage, not by distance.
      if (unitHasAttr(selectedIndex, 1)) {
         for (int index = 0; index < unitSlots.length; index++) {
            if (getUnitHealth(index) > 0 && getUnitSide(selectedIndex) != getUnitSide(index) && !hasEffect(index, 6)) {
               if (best == -1) {
                  best = index;
               }

               if (unitHasEither(best, 2, 5)) {
                  best = index;
               } else if (unitHasAttr(best, 18)) {
                  if (unitHasAttr(index, 18) && getFigureHp(best) > getFigureHp(index)) {
                     best = index;
                  }
               } else if (!unitHasEither(index, 2, 5)) {
                  if (unitHasAttr(index, 18)) {
                     best = index;
                  } else if (getFigureHp(best) > getFigureHp(index)) {
                     best = index;
                  }
               }
            }
         }
      } else if (unitHasAttr(selectedIndex, 18)) {
         for (int index = 0; index < unitSlots.length; index++) {
            if (getUnitHealth(index) > 0 && getUnitSide(selectedIndex) != getUnitSide(index) && !hasEffect(index, 6) && !unitHasAttr(index, 6)) {
               if (best == -1) {
                  best = index;
               }

               if (getUnitKind(best) == 17) {
                  break;
               }

               if (unitHasAttr(best, 18)) {
                  if (unitHasAttr(index, 18) && getFigureHp(best) > getFigureHp(index)) {
                     best = index;
                  }
               } else if (getUnitKind(index) == 17) {
                  best = index;
               } else if (unitHasAttr(index, 18)) {
                  best = index;
               } else if (getFigureHp(best) > getFigureHp(index)) {
                  best = index;
               }
            }
         }
      } else {
         // 127 is the starting best distance. Path length divided by two is the number of cells.
         short bestDist = 127;

         for (int index = 0; index < unitSlots.length; index++) {
            if (getUnitHealth(index) > 0 && getUnitSide(index) >= 0 && getUnitSide(selectedIndex) != getUnitSide(index) && !hasEffect(index, 6)) {
               int moves = getUnitMoves(selectedIndex);
               // The cost map is rebuilt for every candidate, because the cells zeroed around the
               // previous target would otherwise carry over.
               moveCostMap = buildMoveCostMap();
               if (isRanged(getUnitKind(selectedIndex)) || unitHasEither(selectedIndex, 3, 4)) {
                  byte cellX = getUnitX(index);
                  byte cellY = getUnitY(index);

                  for (int row = maxInt(0, cellY - 1); row <= minInt(6, cellY + 1); row++) {
                     for (int col = (((row == cellY) || cellY % 2 == 0) ? maxInt(0, cellX - 1) : cellX);
                        col <= ((!(row == cellY || cellY % 2 == 1)) ? cellX : minInt(6, cellX + 1));
                        col++
                     ) {
                        if (tileCost(col, row) != 100) {
                           moveCostMap = setCell(moveCostMap, col, row, (byte)0);
                        }
                     }
                  }
               }

               movePath = findPath(
                  null, moveCostMap, getUnitX(selectedIndex), getUnitY(selectedIndex), getUnitX(index), getUnitY(index)
               );
               if (movePath != null) {
                  // A candidate reachable within the unit's moves and having effects 1..18 is
                  // taken at once, ending the search.
                  if (moves >= movePath.length / 2 && unitHasEither(index, 1, 18)) {
                     best = (short)index;
                     break;
                  }

                  if (movePath.length / 2 < bestDist) {
                     bestDist = (short)(movePath.length / 2);
                     best = (short)index;
                  }
               }
            }
         }
      }

      if (best != -1) {
         // The map is rebuilt for the chosen target so the final path uses only that target's
         // zeroed neighbours.
         moveCostMap = buildMoveCostMap();
         if (isRanged(getUnitKind(selectedIndex)) || unitHasEither(selectedIndex, 3, 4)) {
            byte cellX = getUnitX(best);
            byte cellY = getUnitY(best);

            for (int row = maxInt(0, cellY - 1); row <= minInt(6, cellY + 1); row++) {
               for (int col = (((row == cellY) || cellY % 2 == 0) ? maxInt(0, cellX - 1) : cellX);
                  col <= ((!(row == cellY || cellY % 2 == 1)) ? cellX : minInt(6, cellX + 1));
                  col++
               ) {
                  if (tileCost(col, row) != 100) {
                     moveCostMap = setCell(moveCostMap, col, row, (byte)0);
                  }
               }
            }
         }

         movePath = findPath(null, moveCostMap, getUnitX(selectedIndex), getUnitY(selectedIndex), getUnitX(best), getUnitY(best));
      } else {
         movePath = null;
      }
   }


    private static void drawScreen() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(128, 0, 4, 176);
        if (gameState >= 0 && needsRedraw) {
            drawMap();
        }
        switch (gameState) {
            case -2:
                drawTitle();
                return;
            case -1:
                if (needsRedraw) {
                    drawWaitScreen(screenGraphics);
                    needsRedraw = false;
                    return;
                }
                break;
            case 0:
                paintScene(screenGraphics);
                return;
            case 1:
                drawMainMenu();
                drawCursor();
                return;
            case 2:
                if (needsRedraw) {
                    drawNumberedLabel(bufferGraphics, 527, 0, 496, gold);
                    drawMap();
                }
                drawEntryList(screenGraphics, listEntries, itemDefs, (byte) 4);
                return;
            case 3:
                {
                    if (needsRedraw) {
                        drawNumberedLabel(bufferGraphics, 525, 0, 496, gold);
                        drawTextInRect(bufferGraphics, 540, textBoxRects, 2, 0);
                        drawTextInRect(bufferGraphics, 541, textBoxRects, 4, 0);
                        byte slot = inventory[getSlotStart(2) + activeMember * 2];
                        if (activeMember == 0) {
                            if (heroName != null) {
                                drawBytesInRect(bufferGraphics, heroName, textBoxRects, 3, 0);
                            }
                        } else {
                            short nameId = unsignedByte(itemDefs[slot * 4 + 1]);
                            drawTextInRect(bufferGraphics, nameId, textBoxRects, 3, 0);
                        }
                        short imageId = itemDefs[slot * 4 + 3];
                        drawTextInRect(bufferGraphics, imageId, textBoxRects, 5, 0);
                        cursorIndex = 0;
                    }
                    if (moveCursor(4, null) || needsRedraw) {
                        drawMap();
                        int[] labels = {520, 536, 538, 533, 534, 535, 537, 539};
                        byte[][] values = {toDigits(getUnitLevel(activeMember)), toDigits(getUnitHp(activeMember)),
                                toDigits(getUnitMovement(activeMember)), toDigits(getUnitDamage(activeMember)),
                                toDigits(getUnitDefense(activeMember)), toDigits(getUnitMagic(activeMember)),
                                toDigits(getUnitLeadership(activeMember) * (getUnitLevel(activeMember) + 1)),
                                toDigits(getUnitCost(activeMember))};
                        for (int i = 0; i < 5; i++) {
                            drawTextInRect(screenGraphics, labels[i + cursorIndex], textBoxRects, 6 + i, 0);
                            drawBytesInRect(screenGraphics, values[i + cursorIndex], entryRects, i, 0);
                        }
                        drawBar(screenGraphics, 8, 5, cursorIndex);
                    }
                    needsRedraw = false;
                    return;
                }
            case 4:
                renderFrame(screenGraphics);
                return;
            case 5:
            case 9:
                if (!needsRedraw && pressedAction == 0) {
                    break;
                }
                drawMap();
                if (gameState != 9) {
                    drawSprites(screenGraphics, 96, drawOffsetX - 8, drawOffsetY - 1, false, screenLayout);
                }
                drawLabel(screenGraphics, 489, 498, 0);
                if (messageComposed) {
                    textScroll = drawTextLines(screenGraphics, composedText, textLines, textScroll, getRect(textBoxRects, 1), 5, true);
                } else {
                    textScroll = drawTextLines(screenGraphics, textData, textLines, textScroll, getRect(textBoxRects, 1), 5, true);
                }
                needsRedraw = false;
                return;
            case 6:
                drawLabel(screenGraphics, 483, 0, 496);
                textScroll = drawTextLines(screenGraphics, textData, textLines, textScroll, getRect(textBoxRects, 1), 5, true);
                return;
            case 7:
                if (needsRedraw) {
                    drawLabel(bufferGraphics, 482, 0, 496);
                }
                if (!needsRedraw && pressedAction == 0) {
                    break;
                }
                drawMap();
                textScroll = drawTextLines(screenGraphics, textData, textLines, textScroll, getRect(textBoxRects, 1), 0, true);
                needsRedraw = false;
                return;
            case 8:
                drawOptionsMenu();
                drawMap();
                drawCursor();
                return;
            case 10:
                drawNameEntry();
                return;
            case 11:
                if (needsRedraw || moveCursor(entryRects.length / 4, entryRects)) {
                    int[] labels = {501, 502, 503};
                    for (int i = 0; i < labels.length; i++) {
                        drawTextInRect(bufferGraphics, labels[i], entryRects, i, 4);
                        drawBytesInRect(bufferGraphics, new byte[]{(byte) (i + 1)}, entryRects, i, 6);
                    }
                    needsRedraw = false;
                }
                drawMap();
                drawEntryCursor(screenGraphics, cursorIndex);
                return;
            case 12:
                drawPagedText();
                return;
            case 13:
                if (needsRedraw || moveCursor(entryRects.length / 4, entryRects)) {
                    int[] labels = {524, 525, 526, 527, 528, 529, 530};
                    for (int i = 0; i < labels.length; i++) {
                        drawTextInRect(bufferGraphics, labels[i], entryRects, i, 4);
                        drawBytesInRect(bufferGraphics, new byte[]{(byte) (i + 1)}, entryRects, i, 6);
                    }
                    needsRedraw = false;
                }
                drawMap();
                drawEntryCursor(screenGraphics, cursorIndex);
                return;
            case 14:
                {
                    if (needsRedraw) {
                        drawNumberedLabel(bufferGraphics, 501, 0, 496, gold);
                        drawListCell(bufferGraphics, menuX, detailCount, 0);
                        drawTextInRect(bufferGraphics, detailNameId, textBoxRects, 2, 0);
                    }
                    drawMap();
                    if (needsRedraw) {
                        needsRedraw = false;
                        activeLayout = insetLayout;
                    }
                    int[] rect = getRect(textBoxRects, 3);
                    if (returnState != 15 && returnState != 4) {
                        textScroll = drawTextLines(screenGraphics, composedText, detailLines, textScroll, rect, 0, true);
                        return;
                    }
                    textScroll = drawTextLines(screenGraphics, composedText, detailLines, textScroll, rect, 2, true);
                    pressedAction = 0;
                    drawTextLines(screenGraphics, textData, textLines, textScroll, rect, 0, false);
                    return;
                }
            case 15:
                if (needsRedraw) {
                    drawNumberedLabel(bufferGraphics, 526, fromSlot == -1 ? 494 : 0, 496, gold);
                    drawMap();
                }
                drawEntryList(screenGraphics, listEntries, unitTypes, typeStride);
                if (fromSlot != -1) {
                    screenGraphics.setColor(0xFFFF00);
                    screenGraphics.setClip(rectLeft(listCellRects, fromSlot), rectTop(listCellRects, fromSlot), rectWidth(listCellRects, fromSlot), rectHeight(listCellRects, fromSlot));
                    screenGraphics.drawRect(rectLeft(listCellRects, fromSlot), rectTop(listCellRects, fromSlot),
                            rectWidth(listCellRects, fromSlot) - 1, rectHeight(listCellRects, fromSlot) - 1);
                    byte index;
                    if ((index = (byte) (cursorBaseIndex + listScroll)) < listEntries.length / 2 && (fromSlot == index || inventory[index * 2] != inventory[fromSlot * 2])) {
                        screenGraphics.setColor(0xFF0000);
                    }
                    screenGraphics.setClip(rectLeft(listCellRects, index), rectTop(listCellRects, index), rectWidth(listCellRects, index), rectHeight(listCellRects, index));
                    screenGraphics.drawRect(rectLeft(listCellRects, index), rectTop(listCellRects, index),
                            rectWidth(listCellRects, index) - 1, rectHeight(listCellRects, index) - 1);
                    return;
                }
                break;
            case 16:
                if (needsRedraw) {
                    drawNumberedLabel(bufferGraphics, 525, 0, 496, gold);
                    drawMap();
                }
                drawEntryList(screenGraphics, listEntries, itemDefs, (byte) 4);
                if (selectedUnit != -1) {
                    drawSoftKeys(screenGraphics, inventory[selectedUnit + 1] > 0 ? 501 : gold >= 30 ? 498 : 0, 0);
                    return;
                }
                break;
            case 17:
                if (needsRedraw || moveCursor(entryRects.length / 4, entryRects)) {
                    int[] labels = {504, 505};
                    for (int i = 0; i < labels.length; i++) {
                        drawTextInRect(bufferGraphics, labels[i], entryRects, i, 4);
                        drawBytesInRect(bufferGraphics, new byte[]{(byte) (i + 1)}, entryRects, i, 6);
                    }
                    needsRedraw = false;
                }
                drawMap();
                drawEntryCursor(screenGraphics, cursorIndex);
                return;
            case 18:
                if (needsRedraw || moveCursor(entryRects.length / 4, entryRects)) {
                    int[] labels = {531, 479, 532};
                    for (int i = 0; i < labels.length; i++) {
                        drawTextInRect(bufferGraphics, labels[i], entryRects, i, 4);
                        drawBytesInRect(bufferGraphics, new byte[]{(byte) (i + 1)}, entryRects, i, 6);
                    }
                    needsRedraw = false;
                }
                drawMap();
                drawEntryCursor(screenGraphics, cursorIndex);
                return;
            case 19:
                drawLabel(screenGraphics, 528, 0, 496);
                textScroll = drawTextLines(screenGraphics, composedText, detailLines, textScroll, getRect(textBoxRects, 1), 0, true);
                return;
            case 20:
                if (needsRedraw) {
                    clipToRect(screenGraphics, screenLayout);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 128, 176);
                    drawMap();
                    drawSprites(screenGraphics, 96, drawOffsetX - 8, drawOffsetY - 1, false, screenLayout);
                    drawLabel(screenGraphics, 489, 511, 512);
                }
                needsRedraw = false;
                textScroll = drawTextLines(screenGraphics, textData, textLines, textScroll, getRect(textBoxRects, 1), 5, true);
                pressedAction = 0;
                return;
            case 21:
                {
                    moveCursor(entryRects.length / 4, entryRects);
                    if (needsRedraw) {
                        drawNumberedLabel(bufferGraphics, 542, 500, 0, gold);
                        drawTextInRect(bufferGraphics, 540, textBoxRects, 2, 0);
                        drawTextInRect(bufferGraphics, 541, textBoxRects, 4, 0);
                        drawTextInRect(bufferGraphics, 533, textBoxRects, 6, 0);
                        drawTextInRect(bufferGraphics, 534, textBoxRects, 7, 0);
                        drawTextInRect(bufferGraphics, 535, textBoxRects, 8, 0);
                        byte slot = inventory[getSlotStart(2) + activeMember * 2];
                        if (activeMember == 0) {
                            if (heroName != null) {
                                drawBytesInRect(bufferGraphics, heroName, textBoxRects, 3, 0);
                            }
                        } else {
                            short name = itemDefs[slot * 4 + 1];
                            drawTextInRect(bufferGraphics, name, textBoxRects, 3, 0);
                        }
                        short image2 = itemDefs[slot * 4 + 3];
                        drawTextInRect(bufferGraphics, image2, textBoxRects, 5, 0);
                        needsRedraw = false;
                    }
                    drawMap();
                    drawBytesInRect(screenGraphics, digitsWithChange(getUnitDamage(activeMember), sumUnitDamage()), entryRects, 0, 0);
                    drawBytesInRect(screenGraphics, digitsWithChange(getUnitDefense(activeMember), sumUnitDefense()), entryRects, 1, 0);
                    drawBytesInRect(screenGraphics, digitsWithChange(getUnitMagic(activeMember), sumUnitMagic()), entryRects, 2, 0);
                    if (startTime != 0L && System.currentTimeMillis() - startTime > 500L) {
                        nextState = 0;
                    }
                    drawCursor();
                    return;
                }
            case 22:
                if (needsRedraw) {
                    drawNumberedLabel(bufferGraphics, 499, 496, 500, gold);
                    drawMap();
                }
                drawEntryList(screenGraphics, listEntries, itemDefs, (byte) 4);
                return;
            case 23:
            case 24:
                if (needsRedraw) {
                    drawLabel(bufferGraphics, gameState == 23 ? 492 : 493, 0, 498);
                    needsRedraw = false;
                }
                drawMap();
                textScroll = drawTextLines(screenGraphics, composedText != null ? composedText : textData, textLines, textScroll, getRect(textBoxRects, 1), 5, true);
                break;
            case 25:
                if (needsRedraw) {
                    needsRedraw = false;
                    drawLabel(bufferGraphics, 506, 511, 512);
                    drawTextInRect(bufferGraphics, 500, textBoxRects, 1, 5);
                    drawMap();
                    return;
                }
                break;
            case 26:
                {
                    if (needsRedraw) {
                        needsRedraw = false;
                        drawNumberedLabel(bufferGraphics, 526, 500, 496, gold);
                        if (fromSlot > toSlot) {
                            int swap = fromSlot;
                            fromSlot = toSlot;
                            toSlot = swap;
                        }
                        short labelId = getTypeSprite(inventory[fromSlot * 2]);
                        drawListCell(bufferGraphics, labelId, -1, 0);
                        drawListCell(bufferGraphics, labelId, -1, 1);
                        drawTextInRect(bufferGraphics, 491, textBoxRects, 2, 5);
                    }
                    drawMap();
                    byte first = inventory[fromSlot * 2 + 1];
                    byte second = toSlot < getSlotCount(0) ? inventory[toSlot * 2 + 1] : (byte) 0;
                    drawListCell(screenGraphics, -1, first - transferCount, 0);
                    drawListCell(screenGraphics, -1, second + transferCount, 1);
                    drawBar(screenGraphics, first + second, 1, second + transferCount);
                    return;
                }
            case 27:
                {
                    moveCursor(entryRects.length / 4, entryRects);
                    if (needsRedraw) {
                        drawLabel(bufferGraphics, 488, 0, 497);
                        drawTextInRect(bufferGraphics, 547, textBoxRects, 1, 0);
                        drawTextInRect(bufferGraphics, 548, textBoxRects, 2, 0);
                        drawTextInRect(bufferGraphics, 549, textBoxRects, 3, 0);
                        drawTextInRect(bufferGraphics, 39, entryRects, 0, 0);
                        drawTextInRect(bufferGraphics, 40, entryRects, 1, 0);
                        drawTextInRect(bufferGraphics, 41, entryRects, 2, 0);
                        needsRedraw = false;
                    }
                    drawMap();
                    drawCursor();
                    return;
                }
            case 28:
                {
                    if (needsRedraw) {
                        drawNumberedLabel(bufferGraphics, 524, 0, 496, gold);
                    }
                    if (moveCursor(1, null) || needsRedraw) {
                        drawMap();
                        int[] labels = {533, 534, 535, 536, 537, 538, 539};
                        byte[][] numbers = {toDigits(sumUnitDamage()),
                                toDigits(sumUnitDefense()),
                                toDigits(sumUnitMagic()),
                                toDigits(sumUnitHp()),
                                toDigits(sumUnitLeadership()),
                                toDigits(sumUnitMovement()),
                                toDigits(sumUnitCost())};
                        for (int i = 0; i < 7; i++) {
                            drawTextInRect(screenGraphics, labels[i + cursorIndex], textBoxRects, 2 + i, 0);
                            drawBytesInRect(screenGraphics, numbers[i + cursorIndex], entryRects, i, 0);
                        }
                        drawBar(screenGraphics, 7, 7, cursorIndex);
                    }
                    needsRedraw = false;
                    return;
                }
            default:
                break;
        }
    }


    // Decimal digits of a non-negative value, most significant first.
    private static byte[] toDigits(int value) {
        byte[] buffer = new byte[7]; // room for up to seven digits
        int index = 0;
        for (int place = 1; place <= value; place *= 10)
            buffer[index++] = (byte) (value % (place * 10) / place);
        byte[] result = new byte[value == 0 ? 1 : index];
        for (int i = 0; i < index; i++)
            result[i] = buffer[index - i - 1];
        return result;
    }


    private static void drawTitle() {
        if (introTicks >= 0) {
            screenGraphics.setColor(0x252525);
            screenGraphics.fillRect(0, 0, 128, 176);
        }
        int x = 64 - logoImage.getWidth() / 2;
        int y = 88 - logoImage.getHeight() / 2;

        screenGraphics.drawRegion(logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(),
                0, x, y, 0);
        if (introTicks >= 0) {
            // loading progress bar
            screenGraphics.setClip(0, 172, 132, 4);
            screenGraphics.setColor(0x4A4221);
            screenGraphics.fillRect(0, 172, 10 * introTicks, 4);
        }
    }


    // Runs one loading step per call; introTicks selects the step.
    private static void runLoadStep() {
        try {
            switch (introTicks) {
                case 0:
                    loadResources();
                    break;
                case 1:
                    for (int i = 0; i < 12; i++) {
                        getImage(i);
                    }
                    break;
                case 3:
                    loadTables();
                    break;
                case 7:
                    SoundManager.init();
                    break;
                case 8:
                    waitFrames(100 * 15);
                    loadSettings();
                    waitFrames(100 * 15);
                    break;
                case 9:
                    backBuffer = Image.createImage(boardCols * tileWidth,
                            boardRows * tileHeight);
                    bufferGraphics = backBuffer.getGraphics();
                    needsRedraw = true;
                    break;
                case 10:
                    waitFrames(100 * 15);
                    savedGameExists = recordStoreExists("G");
                    waitFrames(200 * 10);
                    break;
                default:
                    break;
            }
            introTicks++;
        } catch (Exception ex) {
            MainMidlet.instance.destroyApp(true);
        }
    }


    private static void drawWaitScreen(Graphics g) {
        clipToRect(g, activeLayout);
        g.setColor(0);
        g.fillRect(0, 0, 128, 176);
        g.setColor(-1);
        g.drawRect(1, 1, 126, 174);
        drawText(g, 461, 64, 88, 5, screenLayout);
    }


    private static void setPendingAction(int action, int newSector) {
        pendingAction = action;
        switch (action) {
            case 2:
                targetSector = newSector;
                break;
            default:
                break;
        }
        needsRedraw = true;
        nextState = -1;
    }


    private static void performPendingAction() {
        if (pendingAction == -1)
            return;
        int action = pendingAction;
        pendingAction = -1;
        switch (action) {
            case 0:
                entities[1] = (short) (entities[1] & 0x3ff | currentSector << 10);
                if (writeSaveData()) {
                    showMessage(466, 0, 6);
                    return;
                }
                showMessage(467, 0, 6);
                return;
            case 1:
                activeUnit = 0;
                scrollOffset = 0;
                loadGame(false);
                movePath = null;
                setPendingAction(2, entities[1] >> 10);
                return;
            case 2:
                if (targetSector != -100) {
                    if (currentMap != null)
                        respawnEntities();
                    currentMap = null;
                    currentSector = targetSector;
                    targetSector = -100;
                    targetCameraX = maxInt(unitPixelX - boardCols * 16, 0);
                    targetCameraY = maxInt(unitPixelY - boardRows * 16, 0);
                    if (!hasEntry(currentSector)) {
                        switch (currentSector) {
                            case 8:
                                pendingScript = 247;
                                seasonMarker = turn % 28 / 7 + 1;
                                break;
                            case 11:
                                pendingScript = 28;
                                break;
                            case 12:
                                if (findEntry(28, 2) != -1)
                                    pendingScript = 329;
                                break;
                            case 14:
                                if (findEntry(28, 2) != -1)
                                    pendingScript = 330;
                                break;
                            default:
                                break;
                        }
                    }
                    if (currentSector == 2) {
                        if (findEntry(42, 1) != -1)
                            pendingScript = 298;
                        else if (findEntry(32, 2) != -1 || findEntry(33, 2) != -1)
                            pendingScript = 273;
                    }
                }
                centering = true;
                nextState = 0;
                // The sectors that entity 31 never visits are not known from the code: the start sector.
                if (pendingScript == -1 && seasonMarker > 0 && seasonMarker != turn % 28 / 7 + 1 && questFlags[7] == 0
                        && indexOf(currentSector, new int[]{0}) == -1) {
                    entities[125] = (short) (entities[125] & 0x3ff | currentSector << 10);
                    rebuildVisibleList();
                    metEntity = 31;
                    seasonMarker = turn % 28 / 7 + 1;
                    pendingScript = (short) (entities[metEntity * 4 + 2] >> 5);
                    activeUnit = 0;
                    movesUsed = 0;
                    unitMoving = false;
                    centering = false;
                    movePath = null;
                }
                break;
            case 3:
                setupState(4);
                centering = false;
                targetUnit = 100;
                lastX = (short) tileLeft(getUnitX(selectedIndex), getUnitY(selectedIndex));
                lastY = (short) tileTop(getUnitY(selectedIndex));
                if (savedTileX == 0 && savedTileY == 0) {
                    cursorTileX = getUnitX(selectedIndex);
                    cursorTileY = getUnitY(selectedIndex);
                } else {
                    cursorTileX = savedTileX;
                    cursorTileY = savedTileY;
                }
                computeMoveMap();
                struckUnit = -1;
                checkBattleEnd = true;
                canAct = true;
                attackPending = false;
                itemMode = false;
                isBusy = false;
                centering = false;
                nextState = -100;
                gameState = 4;
                runGameLoop();
                gameState = -1;
                return;
            default:
                break;
        }
    }


    private static void drawMap() {
        clipToRect(screenGraphics, activeLayout);
        int w = cameraX % tileWidth + ringX * tileWidth - drawOffsetX;
        int h = cameraY % tileHeight + ringY * tileHeight - drawOffsetY;
        switch (gameState) {
            case 0:
                // the map wraps around, so extra copies cover the rest of the view
                screenGraphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(),
                        0, -w, -h, 0);
                if (contentWidth <= 128 && contentHeight <= 176) {
                    break;
                }
                screenGraphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(),
                        0, backBuffer.getWidth() - w, -h, 0);
                screenGraphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(),
                        0, -w, backBuffer.getHeight() - h, 0);
                screenGraphics.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(),
                        0, backBuffer.getWidth() - w, backBuffer.getHeight() - h, 0);
                return;
            default:
                screenGraphics.clipRect(drawOffsetX, drawOffsetY, contentWidth, contentHeight);
                screenGraphics.drawRegion(backBuffer, 0, 0, contentWidth, contentHeight,
                        0, drawOffsetX, drawOffsetY, 0);
                break;
        }
    }


    private static void drawCursor() {
        if (paused)
            return;
        int cX = cursorX;
        int cY = cursorY;
        cX -= 15;
        cY -= 5;
        if (gameState == 15 && fromSlot != -1) {
            drawFrameAnchored(screenGraphics, 67, cX + drawOffsetX, cY - 7 + drawOffsetY, 17, activeLayout);
            return;
        }
        drawFrameAnchored(screenGraphics, 62, cX + drawOffsetX, cY + drawOffsetY, 20, activeLayout);
    }


    private static void drawEntryCursor(Graphics g, int index) {
        drawFrameAnchored(g, 107, rectLeft(entryRects, index) + drawOffsetX - 11,
                rectTop(entryRects, index) + drawOffsetY + 3,
                20, activeLayout);
    }


    private static void drawLabel(Graphics g, int index, int leftKey, int rightKey) {
        drawNumberedLabel(g, index, leftKey, rightKey, -1);
    }


    private static void drawNumberedLabel(Graphics g, int index, int leftKey, int rightKey, int number) {
        if (index != -1)
            drawTextInRect(g, index, textBoxRects, 0, 0);
        if (number != -1) {
            byte[] numData = toDigits(number);
            drawBytesInRect(g, numData, textBoxRects, 1, 0);
        }
        drawSoftKeys(g, leftKey, rightKey);
    }


    private static void drawSoftKeys(Graphics g, int leftKey, int rightKey) {
        if (leftKey != 0)
            drawFrameAnchored(g, softKeyIcon(leftKey), 10, 168, 3, activeLayout);
        if (rightKey != 0)
            drawFrameAnchored(g, softKeyIcon(rightKey), 118, 168, 3, activeLayout);
    }


    private static void setUnitY(int id, int value) {
        // Rebuilds slot 0 from the current type and column, with value from bit 10 up;
        // updateMovement passes the row of a path pair here. Type and column each need to fit in 5
        // bits or they overlap.
        unitData[id * 8] = (short) (getUnitKind(id) | getUnitX(id) << 5 | value << 10);
    }


    /**
     * A unit whose hit points are already below zero is never changed, and new values are clamped
     * at 0. In gameState 4, a drop to 0 or below sets checkBattleEnd.
     */
    private static void setUnitHp(int id, int value) {
        short old = unitData[id * 8 + 1];
        if (getUnitHealth(id) < 0) {
            return;
        }
        unitData[id * 8 + 1] = (short) maxInt(0, value);
        if (gameState == 4 && old > value && value <= 0) {
            checkBattleEnd = true;
        }
    }


    private static void setAttackBonus(int id, int value) {
        unitData[id * 8 + 2] = (short) value;
    }


    private static void setDefenseBonus(int id, int value) {
        unitData[id * 8 + 3] = (short) value;
    }


    private static void setUnitMoves(int id, int value) {
        unitData[id * 8 + 4] = (short) value;
    }


    private static void setUnitSide(int id, int unitSide, int lowBits) {
        unitData[id * 8 + 5] = (short) (lowBits | unitSide << 4);
    }


    private static void addUnitEffect(int id, int effectId, int turnsLeft) {
        setUnitEffect(id, effectId, turnsLeft, -1);
    }


    /**
     * Slot 6 holds two effects, one per byte, each a 4-bit effect id with a 4-bit remaining
     * count above it; values above 15 are cut to 4 bits. effectSlot 1 writes the low byte and moves
     * the previous low byte into the high byte. Any other value except -1 writes the high byte and
     * keeps the low byte. With -1 the high byte is written only when getUnitEffect(id, 1) is
     * nonzero and getUnitEffect(id, 2) is zero; otherwise the low byte is written.
     */
    private static void setUnitEffect(int id, int effectId, int turnsLeft, int effectSlot) {
        int firstEffect = getUnitEffect(id, 1);
        int secondEffect = getUnitEffect(id, 2);
        if (effectSlot != 1 && (effectSlot != -1 || firstEffect != 0 && (firstEffect == 0 || secondEffect == 0))) {
            unitData[id * 8 + 6] = (short) ((unitData[id * 8 + 6] & 0xFF) | (effectId & 0xF) << 8 | (turnsLeft & 0xF) << 12);
        } else {
            unitData[id * 8 + 6] = (short) ((effectId & 0xF) | (turnsLeft & 0xF) << 4 | unitData[id * 8 + 6] << 8);
        }
    }


    private static void setUnitRetaliated(int id, int retaliated) {
        unitData[id * 8 + 7] = (short) retaliated;
    }


    /**
     * The first argument is the id. After newKind come hit points, column and row, in the order
     * spawnUnits passes them; spawnUnits passes 0 as the second argument for allies and metEntity
     * for enemies. When no record exists yet, only id 0 is accepted and other ids return
     * unchanged. unitSlots grows by one entry per call.
     */
    private static void addUnit(int newUnit, int unitSide, int newKind, int hitPoints, int placeX, int placeY) {
        if (unitData != null) {
            unitData = spliceShorts(unitData, new short[8], newUnit * 8, 0, 8);
            if (unitSlots.length <= newUnit) {
                unitSlots = spliceInts(unitSlots, new int[] { unitSlots.length }, unitSlots.length, 0, 1);
            }
        } else if (newUnit == 0) {
            unitData = new short[8];
            if (unitSlots.length <= newUnit) {
                unitSlots = new int[1];
            }
        } else {
            return;
        }
        setUnitKind(newUnit, newKind);
        setUnitHp(newUnit, hitPoints);
        setUnitX(newUnit, placeX);
        setUnitY(newUnit, placeY);
        setUnitSide(newUnit, unitSide, 0);
        setUnitMoves(newUnit, getTypeMoves(newKind));
    }


    private static int byteAt(int id, byte[] map) {
        return map[1 + id];
    }


    /**
     * The first byte gives the header length to skip: with map[0] = 3, id 0 reads map[4].
     */
    private static int byteAfterHeader(int id, byte[] map) {
        return map[1 + (map[0] + id)];
    }


    private static byte[] buildMoveCostMap() {
        // Two header bytes (width, height), then 7 * 7 = 49 cells.
        byte[] map = new byte[51];
        map[0] = BOARD_WIDTH;
        map[1] = BOARD_HEIGHT;
        for (int i = 0; i < BOARD_WIDTH; i++) {
            for (int j = 0; j < BOARD_HEIGHT; j++) {
                // An immobile selected unit makes every cell 100.
                map = setCell(map, i, j, isImmobile(getUnitKind(selectedIndex)) ? (byte)100 : tileCost(i, j));
            }
        }
        return map;
    }


    /**
     * 0 marks a cell held by a living unit, -100 a blocked tile and 100 a free cell.
     */
    private static byte tileCost(int x, int y) {
        byte cost = 100;
        for (int i = 0; i < unitSlots.length; i++) {
            if (x == getUnitX(unitSlots[i]) && y == getUnitY(unitSlots[i]) && getUnitHealth(unitSlots[i]) > 0) {
                return 0;
            }
        }
        if (blockedTiles.length > 0) {
            for (int i = 0; i < blockedTiles.length / 2; i++) {
                // Unused pairs stay 0,0, so (0,0) is never treated as blocked.
                if ((x != 0 || y != 0) && x == blockedTiles[i * 2] && y == blockedTiles[i * 2 + 1]) {
                    return -100;
                }
            }
        }
        return cost;
    }


    private static void updateMovement() {
        if (movePath != null) {
            short target;
            // The path holds x, y byte pairs, and pathIndex indexes the current pair. On the last
            // pair, if a unit stands there, the mover stops on the pair before it and strikes only
            // if that unit is an enemy. A one-pair path leaves the mover where it is.
            if (pathIndex == movePath.length - 2 && (target = findUnitAt(activeUnit, movePath[pathIndex], movePath[pathIndex + 1])) != 100) {
                unitMoving = false;
                redrawBoard = true;

                if (movePath.length > 2) {
                    setUnitX(selectedIndex, movePath[movePath.length - 4]);
                    setUnitY(selectedIndex, movePath[movePath.length - 3]);
                }
                pathIndex = 0;
                movePath = null;

                if (target < 100 && target != selectedIndex) {
                    if (hasEffect(selectedIndex, 6)) {
                        addUnitEffect(selectedIndex, 0, 0);
                    }
                    attackUnit(selectedIndex, target, 0);
                } else {
                    selectNextUnit();
                }
            } else if (pathIndex > movePath.length - 2) {
                unitMoving = false;
                setUnitX(selectedIndex, movePath[movePath.length - 2]);
                setUnitY(selectedIndex, movePath[movePath.length - 1]);
                pathIndex = 0;
                movePath = null;
                selectNextUnit();
            } else {
                // Steps the pixel position toward the next cell and advances to the next pair only
                // once both coordinates arrive.
                lastX = clampStep(lastX, tileLeft(movePath[pathIndex], movePath[pathIndex + 1]));
                lastY = clampStep(lastY, tileTop(movePath[pathIndex + 1]));

                if (lastX == tileLeft(movePath[pathIndex], movePath[pathIndex + 1]) && lastY == tileTop(movePath[pathIndex + 1])) {
                    pathIndex += 2;
                }
            }
        } else if (!attackPending && !itemMode && !isBusy && !redrawBoard && targetUnit == 100) {
            if (!aiThinking) {
                // attackUnit sets unitTurnOver when an exchange ends; it is consumed here to pass
                // to the next unit.
                if (unitTurnOver) {
                    unitTurnOver = false;
                    selectNextUnit();
                }
                // The computer drives units of side metEntity, and any unit when autoBattle is
                // set or it has status 5. Type 19 gets its random chance only while turnPhase is
                // 0, which selectNextUnit sets and the end of this block clears.
                if (getUnitHealth(selectedIndex) > 0 && (getUnitSide(selectedIndex) == metEntity || autoBattle || hasEffect(selectedIndex, 5) || (getUnitKind(selectedIndex) == 19 && turnPhase == 0 && randomUpTo(5) == 1))) {
                    int target = findAttackTarget(selectedIndex);
                    if (((hasEffect(selectedIndex, 5) || ((unitHasEither(selectedIndex, 1, 3) && target != -1) && getUnitHealth(selectedIndex) < 2 * getUnitHealth(target))) && tryRandomMove())) {
                        if (getUnitEffect(selectedIndex, 1) == 5) {
                            setUnitEffect(selectedIndex, 0, 0, 1);
                        }
                        if (getUnitEffect(selectedIndex, 2) == 5) {
                            setUnitEffect(selectedIndex, 0, 0, 2);
                        }
                        return;
                    }
                    short unit = getUnitKind(selectedIndex);
                    passMapDirty = true;
                    chooseTarget();

                    if (movePath != null) {
                        if (unitHasAttr(selectedIndex, 18) || (unitHasAttr(selectedIndex, 8) && randomUpTo(6) == 2)) {
                            startUnitAction();
                        } else {
                            // A ranged unit with no adjacent enemy fires at an enemy at the path
                            // end instead of moving.
                            if (movePath.length > 2 && (target = findUnitAt(activeUnit, movePath[movePath.length - 2], movePath[movePath.length - 1])) < 100 && isRanged(unit) && findAttackTarget(selectedIndex) == -1) {
                                targetUnit = target;
                                attackPending = true;
                                unitMoving = false;
                                movePath = null;
                            } else {
                                // Paths hold 2 bytes per cell, so 2 * move bytes is move cells; a
                                // move of 3 allows 6 bytes. Against a ranged target or one with
                                // fewer hit points, the unit advances the full range. Otherwise it
                                // stops short by the target's reach (backDistance bytes), plus one
                                // more cell unless randomUpTo(3) returns 1. All terms are even, so
                                // pairs stay whole.
                                int range = maxInt(2, 2 * getUnitMoves(selectedIndex));
                                int backDistance = maxInt(2, 2 * getUnitMoves(target = findUnitAt(activeUnit, movePath[movePath.length - 2], movePath[movePath.length - 1])));
                                if (range < movePath.length) {
                                    if (isRanged(getUnitKind(target)) || getUnitHealth(selectedIndex) > getUnitHealth(target)) {
                                        movePath = resizeByteArray(movePath, maxInt(0, range));
                                    } else {
                                        movePath = resizeByteArray(movePath, maxInt(0, minInt(range, movePath.length - backDistance - (randomUpTo(3) == 1 ? 0 : 2))));
                                    }
                                    // An empty cut path means no move, and the turn passes on.
                                    if (movePath.length == 0) {
                                        movePath = null;
                                        selectNextUnit();
                                        return;
                                    }
                                }
                                planMoveQueue();
                            }
                        }
                    } else {
                        selectNextUnit();
                    }
                }
                turnPhase = 1;
            }
            aiThinking = false;
        }
    }


    private static int findAttackTarget(int id) {
        return searchTarget(id, getUnitX(id), getUnitY(id));
    }


    /**
     * Neighbours on a grid with offset rows. The unit's own row checks x-1..x+1; the rows above
     * and below check x-1..x when the unit's row is even and x..x+1 when it is odd. For (3,2),
     * rows 1 and 3 check columns 2..3 and row 2 checks 2..4. The first enemy found top to bottom,
     * left to right wins. The unit's own cell never matches, since findUnitAt gives 110 + id for
     * its own side.
     */
    private static int searchTarget(int id, int x, int y) {
        int d;
        int startX;
        int endX;
        for (d = maxInt(0, y - 1); d <= minInt(6, y + 1); d++) {
            startX = d == y || y % 2 == 0 ? maxInt(0, x - 1) : x;
            endX = d == y || y % 2 == 1 ? minInt(6, x + 1) : x;
            for (int i = startX; i <= endX; i++) {
                short target;
                if ((target = findUnitAt(getUnitSide(id), i, d)) < 100) {
                    return target;
                }
            }
        }
        return -1;
    }


    /**
     * Returns the id of a living unit at the cell that is not on side (any side when side is -1),
     * 110 + id for a unit on side, and 100 for an empty cell. Callers test < 100 for an enemy and
     * != 100 for any unit, so ids must stay below 100.
     */
    private static short findUnitAt(int side, int x, int y) {
        for (short id = 0; id <= unitSlots.length - 1; id++) {
            if (x == getUnitX(id) && y == getUnitY(id) && getUnitHealth(id) > 0) {
                if (side == -1 || getUnitSide(id) != side) {
                    return id;
                }
                return (short)(110 + id);
            }
        }
        return 100;
    }


    /**
     * Resolves one strike of attacker on target. strikeKind 1 marks a shot: it uses the second
     * attack and defense values and can be halved by distance. A shot, or strikeKind 2 (the strike
     * back), always ends the exchange.
     * After a first strike on a survivor that is not waiting, targetUnit keeps the target so the
     * exchange can go on; 100 means nothing is pending.
     */
    private static void attackUnit(int attacker, int target, int strikeKind) {
        int attackerFigures;
        int hit;
        short attackerType = getUnitKind(attacker);
        short targetType = getUnitKind(target);
        if (getTypeAttack(attackerType, 0) == 0 || (getTypeAttack(attackerType, 0) + getAttackBonus(attacker) == 0)) {
            targetUnit = 100;
            unitTurnOver = true;
            return;
        }
        // A total attack of 1 or less is raised to 2. An attack whose base or total is 0 does no
        // damage but still ends the exchange.
        if ((hit = getTypeAttack(attackerType, strikeKind == 1 ? 1 : 0) + getAttackBonus(attacker)) <= 1) {
            hit = 2;
        }
        int defense = getTypeDefense(targetType, strikeKind == 1 ? 1 : 0) + (getDefenseBonus(target));
        // attackerFigures is hit points over step, rounded up, which is the figure count: 25 hit points
        // with a step of 10 give 3.
        int baseDamage = computeDamage((attackerFigures = (getUnitHealth(attacker) + (getFigureHp(attacker) - 1)) / getFigureHp(attacker)), hit, defense);
        if (unitHasEither(attacker, 7, 9) && randomUpTo(2) == 1) {
            baseDamage += 200;
        }
        if (unitHasAttr(attacker, 10)) {
            baseDamage += 50 * attackerFigures;
        }
        if (strikeKind == 1) {
            moveCostMap = buildMoveCostMap();
            byte[] backPathFind = findPath(currentMap, moveCostMap, getUnitX(attacker), getUnitY(attacker), getUnitX(target), getUnitY(target));
            // The path holds two bytes per cell, so this compares cells with the attack range. A
            // missing path also halves the shot.
            if (backPathFind == null || backPathFind.length / 2 > getTypeRange(attackerType)) {
                baseDamage /= 2;
            }
        }
        if (unitHasAttr(target, 5) || (strikeKind == 1 && unitHasAttr(target, 2))) {
            baseDamage /= 2;
        }
        if (unitHasAttr(attacker, 14)) {
            // Applied before the damage, so the halved hit points are then reduced by baseDamage.
            // Slot 2 is read back by getAttackBonus and slot 3 by getDefenseBonus.
            addUnitEffect(target, 1, 0);
            setUnitHp(target, getUnitHealth(target) / 2);
            setAttackBonus(target, getAttackBonus(target) - 1);
            setDefenseBonus(target, getDefenseBonus(target) - 1);
        }
        // Every strike that reaches here removes at least 1 point.
        setUnitHp(target, getUnitHealth(target) - (baseDamage < 1 ? 1 : baseDamage));
        if (hasEffect(attacker, 3) || unitHasAttr(attacker, 12)) {
            short step = getFigureHp(attacker);
            // Healing only refills the partly lost top figure and never adds one. At 23 hit points
            // with a step of 10 the overflow is 3, so at most 7 is restored; an exact multiple
            // restores nothing.
            int limitOverflow = getUnitHealth(attacker) % step;
            setUnitHp(attacker, getUnitHealth(attacker) + (limitOverflow > 0 ? minInt(step - limitOverflow, baseDamage / 2) : 0));
        }
        // Removes one or more extra whole figures, only from stacks holding more than 4 figures.
        if (unitHasAttr(attacker, 13) && randomUpTo(3) == 1 && getUnitHealth(target) / getFigureHp(target) > 4) {
            setUnitHp(target, getUnitHealth(target) - (1 + randomUpTo(2)) * getFigureHp(target));
        }
        if (unitHasAttr(attacker, 11)) {
            addUnitEffect(target, 2, 0);
        }
        if (strikeKind != 0 || getUnitHealth(target) <= 0 || getUnitRetaliated(target) != 0) {
            targetUnit = 100;
            unitTurnOver = true;
        } else {
            targetUnit = target;
        }
        struckUnit = target;
        SoundManager.play(3);
        setInputDelay(300);
    }


    /**
     * Works in 8-bit fixed point. The random draw is added to half the scaled attack, then
     * multiplied by 3 and the figure count, and each point of attack over defense adds a
     * twentieth. With figureCount 2, attack 6, defense 4 and a zero draw: 2*3*768 = 4608, plus 4608/20*2 =
     * 460, and 5068 >> 8 = 19. The shift applies after the addition.
     */
    private static int computeDamage(int figureCount, int attack, int defense) {
        int randomFactor;
        return (randomFactor = figureCount * (3 * ((attack << 8) / 2 + randomUpTo((attack << 8) / 2)))) + (randomFactor / 20 * (attack - defense)) >> 8;
    }


    /**
     * Builds nofUnits enemy pairs (type, count), sized against the player's pairs from inventory.
     * total is 20 plus each count times its getTypeHp.
     */
    private static void buildEnemyArmy(int spawnMode, int leaderType, int bonusLimit, int t2) {
        int nofUnits = 2 + randomUpTo(4);
        byte[] playerArmy = copyByteRange(inventory, getSlotStart(0), getSlotCount(0), 2);
        byte[] enemyArmy = new byte[nofUnits * 2];
        int total = 20;
        for (int i = 0; i < playerArmy.length / 2; i++) {
            total += playerArmy[i * 2 + 1] * getTypeHp(playerArmy[i * 2]);
        }
        enemyArmy[0] = (byte)leaderType;
        byte[] typeSpread = new byte[] {
            0,
            1,
            2,
            0,
            1,
            2,
            0,
            1,
            2,
            0,
            1,
            2,
            3,
            0,
            1,
            0,
            1,
            2,
            0,
            4,
            0,
        };
        for (int i = 1; i < nofUnits; i++) {
            enemyArmy[i * 2] = (byte)(i % 2 == 1 && leaderType == 0 ? 1 : leaderType - randomUpTo(typeSpread[leaderType]));
        }
        // currentSector indexes this 18-entry table and must stay within 0..17. For example, total 100
        // and a factor of 3 give 75; with 3 groups and getTypeHp 10, each gets (25 + 9) / 10 = 3.
        int divisor = new int[] {
            4,
            4,
            4,
            3,
            4,
            2,
            2,
            3,
            4,
            2,
            1,
            1,
            3,
            3,
            3,
            1,
            1,
            1,
        }[currentSector] * total / 4;
        for (int i = 0; i < nofUnits; i++) {
            // Types with flag 18 get a random count. Other counts are capped at 125 to fit a
            // signed byte, and type 6 gets half, at least 1.
            enemyArmy[i * 2 + 1] = (byte)(typeHasAttr(enemyArmy[i * 2], 18) ? 1 + randomUpTo(4 * new int[] {
                    4,
                    4,
                    4,
                    3,
                    4,
                    2,
                    2,
                    3,
                    4,
                    2,
                    1,
                    1,
                    3,
                    3,
                    3,
                    1,
                    1,
                    1,
                }[currentSector]) : minInt(125, (divisor / nofUnits + getTypeHp(enemyArmy[i * 2]) - 1) / getTypeHp(enemyArmy[i * 2])));
            if (enemyArmy[i * 2] == 6) {
                enemyArmy[i * 2 + 1] = (byte)minInt(125, maxInt(1, enemyArmy[i * 2 + 1] / 2));
            }
        }
        spawnUnits(spawnMode, bonusLimit, playerArmy, enemyArmy);
    }


    /**
     * Ids below bases are the player's units and the rest are enemies. An extra type-6 unit goes
     * last when findEntry(26, 2) is not -1. enemyTroops keeps a copy of the enemy pairs, and an
     * empty side sets checkBattleEnd.
     */
    private static void spawnUnits(int mode, int bonusLimit, byte[] ally, byte[] enemy) {
        int bases = ally.length / 2 + (findEntry(26, 2) != -1 ? 1 : 0);
        int enemies = enemy.length / 2;
        enemyTroops = new byte[enemy.length];
        System.arraycopy(enemy, 0, enemyTroops, 0, enemyTroops.length);
        // Cleared first so that tileCost during enemy placement ignores blocks from an earlier
        // fight.
        blockedTiles = new byte[0];

        if (bases == 0 || enemies == 0) {
            checkBattleEnd = true;
        }

        unitSlots = new int[bases + enemies];

        for (int i = 0; i < unitSlots.length; i++) {
            unitSlots[i] = (byte)i;
            if (i < bases) {
                int allyColumn;
                int allyRow;
                // In mode 0, allies line up in column 0 from row 1 and enemies in column 6.
                // Otherwise allies fill columns 2 and 3 from row 2, and enemies take column 0 or
                // 6, retried while the cell is occupied.
                if (mode == 0) {
                    allyColumn = 0;
                    allyRow = i + 1;
                } else {
                    allyColumn = 2 + i % 2;
                    allyRow = 2 + i / 2;
                }

                if (findEntry(26, 2) != -1 && i == bases - 1) {
                    addUnit(i, 0, 6, 3 * (sumUnitMagic() + 1) * getTypeHp((short)6), 0, 0);
                } else {
                    addUnit(i, 0, ally[i * 2], ally[i * 2 + 1] * getTypeHp(ally[i * 2]), allyColumn, allyRow);
                }
                setAttackBonus(i, sumUnitDamage());
                setDefenseBonus(i, sumUnitDefense());
            } else {
                short x;
                int y;
                if (mode == 0) {
                    x = 6;
                    y = i - bases + 1;
                } else {
                    do {
                        x = (short)(randomUpTo(1) == 0 ? 0 : 6);
                        y = (short)(1 + randomUpTo(4));
                    } while (tileCost(x, y) == 0);
                }
                addUnit(i, metEntity, enemy[(i - bases) * 2], enemy[(i - bases) * 2 + 1] * getTypeHp(enemy[(i - bases) * 2]), x, y);
                setAttackBonus(i, randomUpTo(bonusLimit / 2));
                setDefenseBonus(i, randomUpTo(bonusLimit / 2));
            }
        }

        // Pair 0 is never filled, and pairs landing on an occupied cell are skipped, so at most 3
        // tiles get blocked.
        blockedTiles = new byte[2 * AI_BLOCKED_TILE_COUNT];
        for (int i = 1; i < AI_BLOCKED_TILE_COUNT; i++) {
            int x;
            int y;
            if (tileCost(x = 1 + randomUpTo(4), y = 1 + randomUpTo(5)) != 0) {
                blockedTiles[i * 2] = (byte)x;
                blockedTiles[i * 2 + 1] = (byte)y;
            }
        }
    }


    /**
     * Cells within move are marked for moving: 100 where an enemy stands, else their tileCost. For
     * a ranged unit with no adjacent enemy, cells beyond that but within attack range become -1
     * for an enemy or free cell and 0 otherwise. All other cells become 0. Move is at least 1.
     */
    private static void computeMoveMap() {
        redrawBoard = true;
        moveCostMap = buildMoveCostMap();

        byte unitX = getUnitX(selectedIndex);
        byte unitY = getUnitY(selectedIndex);

        floodDistance(moveCostMap, unitX, unitY, unitX, unitY, true);
        int move = getUnitMoves(selectedIndex);
        if (move < 1) {
            move = 1;
        }
        short attackRange = isRanged(getUnitKind(selectedIndex)) && findAttackTarget(selectedIndex) == -1 ? getTypeRange(getUnitKind(selectedIndex)) : 0;

        for (byte j = 0; j < moveCostMap[1]; j++) {
            for (byte k = 0; k < moveCostMap[0]; k++) {
                int curCost;
                if (absInt(curCost = cellAt(moveCostMap, k, j)) - MIN_DISTANCE <= move) {
                    moveCostMap = setCell(moveCostMap, k, j, findUnitAt(activeUnit, k, j) < 100 ? (byte)100 : tileCost(k, j));
                } else if (absInt(curCost) - MIN_DISTANCE <= attackRange) {
                    moveCostMap = setCell(moveCostMap, k, j, findUnitAt(activeUnit, k, j) < 100 ? (byte)-1 : tileCost(k, j) == 100 ? (byte)-1 : 0);
                } else {
                    moveCostMap = setCell(moveCostMap, k, j, (byte)0);
                }
            }
        }

        unitTurnStartTime = System.currentTimeMillis();
    }


    /**
     * Units go in getUnitMoves order: first a later unit with the same move, then the highest move
     * below the current one. When none is left, a new round starts at the fastest unit (the lowest
     * index wins ties). It clears the strike-back flags, applies status-2 damage of
     * 5 * sumUnitMagic and counts down effects. Dead, unmoving and status-7 units are skipped by
     * calling again.
     */
    private static void selectNextUnit() {
        setInputDelay(500);
        if (!cycleUnits) {
            boolean found = false;
            int lastMove = getUnitMoves(selectedIndex);

            for (int i = selectedIndex + 1; i < unitSlots.length; i++) {
                if (getUnitMoves(i) == lastMove) {
                    selectedIndex = (short)i;
                    found = true;
                    break;
                }
            }

            if (!found) {
                int highest = 0;
                int next = 0;
                int tmp = -1;
                for (int i = 0; i < unitSlots.length; i++) {
                    int move;
                    if (highest < (move = getUnitMoves(i))) {
                        highest = move;
                        tmp = i;
                    }
                    if (move < lastMove && next < move) {
                        next = move;
                        selectedIndex = (short)i;
                    }
                }

                if (next == 0) {
                    selectedIndex = (short)tmp;
                    allUnitsDone = true;

                    for (int i = 0; i < unitSlots.length; i++) {
                        setUnitRetaliated(i, 0);

                        if (hasEffect(i, 2)) {
                            setUnitHp(i, getUnitHealth(i) - 5 * sumUnitMagic());
                        }

                        // Both counts, in bits 4-7 and 12-15, are read before either write,
                        // because writing the low byte also moves it into the high byte. A count
                        // of 1 clears the effect; larger counts drop by one and keep the effect
                        // id.
                        int firstTurns = unitData[i * 8 + 6] >> 4 & 0xF;
                        int secondTurns = unitData[i * 8 + 6] >> 12 & 0xF;
                        if (firstTurns != 0) {
                            if (firstTurns > 1) {
                                setUnitEffect(i, getUnitEffect(i, 1), firstTurns - 1, 1);
                            } else {
                                setUnitEffect(i, 0, 0, 1);
                            }
                        }
                        if (secondTurns != 0) {
                            if (secondTurns > 1) {
                                setUnitEffect(i, getUnitEffect(i, 2), secondTurns - 1, 2);
                            } else {
                                setUnitEffect(i, 0, 0, 2);
                            }
                        }
                    }
                }
            }
        } else {
            // With cycleUnits set, units go in plain index order, and wrapping to 0 ends the
            // cycle.
            selectedIndex++;
            if (selectedIndex >= unitSlots.length) {
                cycleUnits = false;
                selectedIndex = 0;
            }
        }

        if (getUnitHealth(selectedIndex) <= 0 || getUnitMoves(selectedIndex) <= 0 || hasEffect(selectedIndex, 7)) {
            selectNextUnit();
        } else {
            activeUnit = getUnitSide(selectedIndex);
            cursorTileX = getUnitX(selectedIndex);
            cursorTileY = getUnitY(selectedIndex);
            lastX = (short)tileLeft(cursorTileX, cursorTileY);
            lastY = (short)tileTop(cursorTileY);
            sortUnitsByRow();
            canAct = true;
            computeMoveMap();
            checkBattleEnd = true;
            turnPhase = 0;
            setInputDelay(200);
        }
    }


    /**
     * The selected unit is drawn at its animated pixel position, and only when drawSelected is
     * true; while moving, it faces the x direction of the next pair. The number passed is the figure
     * count, hit points over step rounded up.
     */
    private static void paintUnits(Graphics g, boolean drawSelected, int[] clipLayout) {
        for (int i = 0; i <= unitSlots.length - 1; i++) {
            int unit;
            if (getUnitHealth(unit = unitSlots[i]) > 0) {
                short unitType = getUnitKind(unit);
                short step = getFigureHp(unit);
                short unitSprite = getTypeSprite(unitType);
                boolean face = getUnitSide(unit) != 0;

                if (unit == selectedIndex) {
                    if (drawSelected) {
                        if (unitMoving) {
                            face = getUnitSide(selectedIndex) != 0;
                            if (pathIndex + 2 < movePath.length) {
                                if (lastX > tileLeft(movePath[pathIndex + 2], movePath[pathIndex + 2 + 1])) {
                                    face = true;
                                } else if (lastX < tileLeft(movePath[pathIndex + 2], movePath[pathIndex + 2 + 1])) {
                                    face = false;
                                }
                            } else if (pathIndex < movePath.length) {
                                if (lastX > tileLeft(movePath[pathIndex], movePath[pathIndex + 1])) {
                                    face = true;
                                } else if (lastX < tileLeft(movePath[pathIndex], movePath[pathIndex + 1])) {
                                    face = false;
                                }
                            }
                        }
                        drawCellIcon(g, unitSprite, lastX, lastY, (getUnitHealth(unit) + step - 1) / step, unit, face, true, clipLayout);
                    }
                } else {
                    drawCellIcon(g, unitSprite, tileLeft(getUnitX(unit), getUnitY(unit)), tileTop(getUnitY(unit)), (getUnitHealth(unit) + step - 1) / step, unit, face, false, clipLayout);
                }
            }
        }
    }


        private static void drawCellIcon(Graphics g, int iconIx, int cx, int cy, int figuresShown, int iconUnit, boolean faceLeft, boolean cursorHere, int[] layout) {
        int x = cx + (drawOffsetX + hexWidth / 2);
        int y = cy + (drawOffsetY + hexHeight);
        if (iconIx != -1) {
            try {
                drawSprites(g, iconIx, x, y - 6, faceLeft, layout);
            } catch (Exception ignored) { }
        }
        if (cursorHere) {
            clipToRect(g, layout);
            g.setColor(0xB7FF8B);
            g.drawArc(x - 10, y - 6 - 6, 21, 6, 120, 300);
        }
        if (!unitMoving && figuresShown > 0) {
            clipToRect(g, layout);
            byte[] digits = toDigits(figuresShown);
            int textWidth = measureText(digits, 0, digits.length);
            int textHeight = getLineHeight();
            int tag1 = getUnitEffect(iconUnit, 1);
            int tag2 = getUnitEffect(iconUnit, 2);
            int[] harmfulEffects = new int[]{1, 2, 4, 5, 7};
            int textColour = faceLeft ? 0x1C44D8 : 0x000000;
            // red when a tag is one of the listed types, green otherwise
            if (tag1 != 0) {
                textColour = indexOf(tag1, harmfulEffects) != -1 ? 0xFF0000 : 0x00FF00;
                if (tag2 != 0) {
                    textColour |= indexOf(tag2, harmfulEffects) != -1 ? 0xFF0000 : 0x00FF00;
                }
            } else if (tag2 != 0) {
                textColour = indexOf(tag2, harmfulEffects) != -1 ? 0xFF0000 : 0x00FF00;
            }
            x += 5;
            y -= 0x19;
            g.clipRect(x, y - textHeight + 1, textWidth, textHeight - 1);
            g.setColor(textColour);
            g.fillRect(x, y - textHeight, textWidth, textHeight);
            if (cursorHere) {
                g.setClip(x - 1, y - textHeight, textWidth + 2, textHeight + 1);
                g.setColor(0xB7FF8B);
                g.drawRect(x - 1, y - textHeight, textWidth + 1, textHeight);
            }
            drawBytes(g, digits, x, y, 8, layout);
        }
    }


        private static void updateState() {
        try {
            if (cheatWinFight) {
                mainMenuMode = recordStoreExists("G") ? ((byte) 0x01) : ((byte) 0x00);
                nextState = 0x17;
                returnState = 0x00;
                textLines = splitLines(copyByteRange(textData, textOffsets[462], 0x01, textOffsets[463] - textOffsets[462]), textOffsets[462], 0x58);
                cheatWinFight = false;
                hideEntity(metEntity);
                return;
            }
            if (getSlotCount(0) == 0x00) {
                mainMenuMode = recordStoreExists("G") ? ((byte) 0x01) : ((byte) 0x00);
                nextState = 0x18;
                returnState = 0x01;
                SoundManager.play(0x02);
                textLines = splitLines(copyByteRange(textData, textOffsets[463], 0x01, textOffsets[464] - textOffsets[463]), textOffsets[463], 0x58);
                return;
            }
            if (checkBattleEnd) {
                checkBattleEnd = false;
                boolean allAI = true;
                boolean allPlayer = true;
                int q = 0;
                while (q < unitSlots.length) {
                    if (allAI && getUnitHealth(q) > 0 && getUnitSide(q) == 0) {
                        allAI = false;
                    }
                    if (allPlayer && getUnitHealth(q) > 0 && getUnitSide(q) == metEntity) {
                        allPlayer = false;
                    }
                    if (!allAI && !allPlayer) {
                        q = unitSlots.length;
                    }
                    q++;
                }
                if (allAI) {
                    isBusy = false;
                    redrawBoard = true;
                    textLines = splitLines(copyByteRange(textData, textOffsets[463], 0x01, textOffsets[464] - textOffsets[463]), textOffsets[463], 0x58);
                    mainMenuMode = recordStoreExists("G") ? ((byte) 0x01) : ((byte) 0x00);
                    nextState = 24;
                    returnState = 1;
                    SoundManager.play(2);
                    return;
                } else if (allPlayer) {
                    if (isSpecialAvailable && metEntity == 0x02) {
                        checkBattleEnd = true;
                        isSpecialAvailable = false;
                        dialogTextId = (short) 0x6F;
                        pageIndex = 0;
                        pageIds = new short[] { 0x70 };
                        menuTargets = new short[] { -1 };
                        textLines = loadText(dialogTextId, 0x6C);
                        detailLines = loadText(pageIds[0], 0x62);
                        pageMode = 0;
                        nextState = 12;
                        return;
                    }
                    if (finalSide != -1 && metEntity == 0x20) {
                        mainMenuMode = recordStoreExists("G") ? ((byte) 0x01) : ((byte) 0x00);
                        nextState = 0x17;
                        returnState = 0x01;
                        SoundManager.play(0x01);
                        int textSetIx = finalSide == 0x01 ? 0x019F : 0x01A0;
                        composedText = copyByteRange(textData, textOffsets[textSetIx], 0x01, textOffsets[textSetIx + 1] - textOffsets[textSetIx]);
                        textLines = splitLines(composedText, 0, 0x0000006C);
                        return;
                    }
                    isBusy = false;
                    hideEntity(metEntity);
                    activeUnit = callTarget;
                    paused = true;
                    if (activeUnit != 0) {
                        advanceToNextEntity();
                    }
                    short losses[] = returnSurvivorsToArmy(0x01);
                    composedText = copyByteRange(textData, textOffsets[462], 0x01, textOffsets[463] - textOffsets[462]);
                    if (losses.length == 0x00) {
                        composedText = spliceBytes(composedText, new byte[] {-2}, composedText.length, 0x01, 0);
                    } else {
                        q = 0;
                        while (q < losses.length / 2) {
                            byte data[] = new byte[] {-2};
                            composedText = spliceBytes(composedText, data, composedText.length, 0x01, 0);
                            short index = getTypeName(losses[q * 2]);
                            byte typeName[] = copyByteRange(textData, textOffsets[index], 0x01, textOffsets[index + 1] - textOffsets[index]);
                            composedText = spliceBytes(composedText, typeName, composedText.length, 0x01, 0);
                            data = new byte[] {-1};
                            composedText = spliceBytes(composedText, data, composedText.length, 0x01, 0);
                            byte digits[] = toDigits(losses[q * 2 + 1]);
                            composedText = spliceBytes(composedText, digits, composedText.length, 0x01, 0);
                            q++;
                        }
                    }
                    composedText = spliceBytes(composedText, new byte[] {-2}, composedText.length, 0x01, 0);
                    byte caption[] = copyByteRange(textData, textOffsets[459], 0x01, textOffsets[460] - textOffsets[459]);
                    composedText = spliceBytes(composedText, caption, composedText.length, 0x01, 0);
                    int enemyHpTotal = 0;
                    int otherTypesHp = 0;
                    int goldGained = 0;
                    int middleTypesHp = 0;
                    int highTypesRecruits = 0;
                    q = 0;
                    while (q < enemyTroops.length / 2) {
                        int unitId = enemyTroops[q * 2];
                        int count2 = enemyTroops[q * 2 + 1];
                        int typeHp = getTypeHp((short) unitId);
                        enemyHpTotal += typeHp * count2;
                        goldGained += (count2 / 0x1E) + randomUpTo(count2 / (count2 > 20 ? 5 : 1));
                        if (unitId >= 6 && unitId <= 14) {
                            if (unitId < 0xC) {
                                middleTypesHp += (typeHp * count2);
                            } else if (unitId < 0xF) {
                                highTypesRecruits += (1 + (count2 / 2) + randomUpTo(count2 / 2));
                            }
                        } else {
                            otherTypesHp += (typeHp * count2);
                        }
                        q++;
                    }
                    gold += goldGained;
                    short remainingCount = getSlotCount(2);
                    int experienceGained = enemyHpTotal / (20 + (5 * (difficulty + 1)));
                    if (remainingCount > 0) {
                        int w = 0;
                        while (w < remainingCount) {
                            addUnitExperience(w, experienceGained / remainingCount);
                            w++;
                        }
                    }
                    byte goldCaption[] = copyByteRange(textData, textOffsets[545], 0x01, textOffsets[546] - textOffsets[545]);
                    composedText = spliceBytes(composedText, goldCaption, composedText.length, 0x01, 0);
                    byte separator[] = new byte[] {-1};
                    composedText = spliceBytes(composedText, separator, composedText.length, 0x01, 0);
                    byte goldDigits[] = toDigits(goldGained);
                    composedText = spliceBytes(composedText, goldDigits, composedText.length, 0x01, 0);
                    separator = new byte[] {-2};
                    composedText = spliceBytes(composedText, separator, composedText.length, 0x01, 0);
                    byte experienceCaption[] = copyByteRange(textData, textOffsets[543], 0x01, textOffsets[544] - textOffsets[543]);
                    composedText = spliceBytes(composedText, experienceCaption, composedText.length, 0x01, 0);
                    separator = new byte[] {-1};
                    composedText = spliceBytes(composedText, separator, composedText.length, 0x01, 0);
                    byte digits[] = toDigits(experienceGained);
                    composedText = spliceBytes(composedText, digits, composedText.length, 0x01, 0);
                    separator = new byte[] {-2};
                    composedText = spliceBytes(composedText, separator, composedText.length, 0x01, 0);
                    int recruitDivisor = findEntry(46, 0x01) != -1 ? 4 : 8;
                    int firstRecruitHp = otherTypesHp / (recruitDivisor + difficulty);
                    int secondRecruitHp = middleTypesHp / (recruitDivisor + difficulty);
                    byte[] recruitPairs = new byte[0];
                    if (firstRecruitHp > 0) {
                        byte newRecruits[] = new byte[] {0x0F, (byte) minInt(125, 1 + (firstRecruitHp / getTypeHp((short) 15))), 0x10, (byte) minInt(125, 1 + (firstRecruitHp / getTypeHp((short) 16)))};
                        recruitPairs = spliceBytes(recruitPairs, newRecruits, recruitPairs.length, 0, 1);
                    }
                    if (secondRecruitHp > 0) {
                        byte newRecruits[] = new byte[] {0x11, (byte) minInt(125, 1 + (secondRecruitHp / getTypeHp((short) 17))), 0x12, (byte) minInt(125, 1 + (secondRecruitHp / getTypeHp((short) 18)))};
                        recruitPairs = spliceBytes(recruitPairs, newRecruits, recruitPairs.length, 0, 1);
                    }
                    if (highTypesRecruits > 0) {
                        byte newRecruits[] = new byte[] {0x13, (byte) minInt(125, (highTypesRecruits % 2) + (highTypesRecruits / 2)), 0x14, (byte) minInt(125, highTypesRecruits / 2)};
                        recruitPairs = spliceBytes(recruitPairs, newRecruits, recruitPairs.length, 0, 1);
                    }
                    q = 0;
                    while (q < recruitPairs.length / 2) {
                        short index = getTypeName(recruitPairs[q * 2]);
                        byte typeName[] = copyByteRange(textData, textOffsets[index], 0x01, textOffsets[index + 1] - textOffsets[index]);
                        composedText = spliceBytes(composedText, typeName, composedText.length, 0x01, 0);
                        byte nl2[] = new byte[] {-1};
                        composedText = spliceBytes(composedText, nl2, composedText.length, 0x01, 0);
                        byte digits2[] = toDigits(recruitPairs[q * 2 + 1]);
                        composedText = spliceBytes(composedText, digits2, composedText.length, 0x01, 0);
                        nl2 = new byte[] {-2};
                        composedText = spliceBytes(composedText, nl2, composedText.length, 0x01, 0);
                        q++;
                    }
                    mergeEntries(0, recruitPairs, 0);
                    nextState = 23;
                    returnState = 0x00;
                    SoundManager.play(0x01);
                    textLines = splitLines(composedText, 0, 0x0000006C);
                    return;
                }
            }
            if (targetUnit != 100 && !attackPending && struckUnit == -1) {
                setUnitRetaliated(targetUnit, 0x01);
                attackUnit(targetUnit, selectedIndex, 0x02);
                targetUnit = 0x64;
            }
            return;
        } catch (Exception ignored) {
        }
    }

    
        private static void drawCellMarker(Graphics g, byte x, byte y, int xoffset, int yoffset, int markerKind) {
        int offset = 0x00;
        if (markerKind < 0x00) {
            offset = markerKind == -1 ? 0x77 : 0x76;
        } else {
            offset = 0x74 + markerKind;
        }
        drawSprites(g, offset, tileLeft(x, y) + xoffset, hexHeight + tileTop(y) + yoffset, false, screenLayout);
    }


    private static void drawMoveRange(Graphics g) {
        for (byte x = 0x00; x < moveCostMap[0x00]; x++) {
            for (byte y = 0x00; y < moveCostMap[0x01]; y++) {
                if (cellAt(moveCostMap, x, y) > 0x00) {
                    drawCellMarker(g, x, y, 0, 0, 1);
                } else if (cellAt(moveCostMap, x, y) == -1) {
                    drawCellMarker(g, x, y, 0, 0, -2);
                }
            }
        }
    }


    private static void sortUnitsByRow() {
        int[] unitRows = new int[unitSlots.length];
        for (int index = 0; index <= unitSlots.length - 1; index++) {
            unitRows[index] = unitSlots[index] != -1 ? getUnitY(unitSlots[index]) : 0;
        }
        sortByKey(unitSlots, unitRows);
    }


    private static int tileLeft(int col, int row) {
        return minInt(0x03 + (col * hexWidth) + (row % 2 != 0 ? hexWidth / 2 : 0), 128);
    }


    private static int tileTop(int row) {
        return minInt(0x10 + ((row + 1) * (hexHeight / 2 + hexHeight / 4)), 176);
    }


    private static void renderFrame(Graphics g) {
        if (paused) {
            redrawBoard = true;
        }
        if (redrawBoard || needsRedraw) {
            redrawBoard = false;
            needsRedraw = false;
            drawBackground();
            if (getUnitSide(selectedIndex) == 0x00 && targetUnit == 100 && !unitTurnOver) {
                drawMoveRange(bufferGraphics);
            }
            drawPanel(bufferGraphics, 487, allUnitsDone ? 499 : 0x00, 494);
        }
        drawMap();
        if (movePath != null && pathIndex > 0x00 && pathIndex < 0x04) {
            for (int i1 = 0x00; i1 < movePath.length / 2; i1++) {
                drawCellMarker(g, movePath[i1 * 0x02], movePath[i1 * 0x02 + 0x01], drawOffsetX, drawOffsetY, -1);
            }
        }
        paintUnits(g, true, screenLayout);
        if (!attackPending && !unitMoving && getUnitSide(selectedIndex) == 0) {
            drawCellMarker(g, (byte) cursorTileX, (byte) cursorTileY, drawOffsetX, drawOffsetY, -1);
            if (showBlastArea) {
                for (int yi = maxInt(0x00, cursorTileY - 0x01); yi <= minInt(0x06, cursorTileY + 0x01); yi++) {
                    for (int xi = yi != cursorTileY && cursorTileY % 2 != 0 ? cursorTileX : maxInt(0x00, cursorTileX - 0x01); xi <= (yi != cursorTileY && cursorTileY % 2 != 0x01 ? cursorTileX : minInt(0x06, cursorTileX + 0x01)); xi++) {
                        drawCellMarker(g, (byte) xi, (byte) yi, drawOffsetX, drawOffsetY, -1);
                    }
                }
            }
            drawBoardCursor(screenGraphics);
        }
        runSpell();
        if (attackPending) {
            if (actionStep == 0x00) {
                SoundManager.play(0x04);
            }
            if (actionStep < 0x05) {
                if (targetUnit != 100) {
                    int xBU = tileLeft(getUnitX(selectedIndex), getUnitY(selectedIndex)) + hexWidth / 2;
                    int yBU = tileTop(getUnitY(selectedIndex)) + hexHeight / 2;
                    int xE = tileLeft(getUnitX(targetUnit), getUnitY(targetUnit)) + hexWidth / 2;
                    int yE = tileTop(getUnitY(targetUnit)) + hexHeight / 2;
                    int dx = xBU + ((xE - xBU) / 5) * actionStep;
                    int dy = yBU + ((yE - yBU) / 5) * actionStep - tileHeight / 2;
                    int[] attackingUnitTypes = new int[]{7, 9, 13, 14, 19};
                    drawSprites(g, indexOf(getUnitKind(selectedIndex), attackingUnitTypes) == -1 ? 0x16 : 0x17, dx, dy, xBU >= xE, activeLayout);
                    actionStep++;
                }
            } else {
                actionStep = 0;
                attackPending = false;
                attackUnit(selectedIndex, targetUnit, 1);
                movePath = null;
            }
        }
        if (!paused) {
            if (struckUnit != -1) {
                drawSprites(g, 0x18 + (animFrame / 0x03), tileLeft(getUnitX(struckUnit), getUnitY(struckUnit)) + hexWidth / 2, tileTop(getUnitY(struckUnit)) - 0x06 + hexHeight, false, activeLayout);
                animFrame++;
                if (animFrame > 5) {
                    animFrame = 0;
                    struckUnit = -1;
                }
                setInputDelay(200);
            }
        }
        drawSoftKeys(screenGraphics, allUnitsDone ? 499 : 0x00, 494);
    }


    private static void drawBoardCursor(Graphics g) {
        int xC = tileLeft(cursorTileX, cursorTileY) + hexWidth / 2;
        int yC = tileTop(cursorTileY) + hexHeight / 2;
        if (itemMode) {
            drawFrameAnchored(g, 0x43, xC + drawOffsetX, yC + drawOffsetY, 0x11, activeLayout);
        } else if (cellAt(moveCostMap, cursorTileX, cursorTileY) == 100) {
            drawFrameAnchored(g, 0x3E, xC + tileWidth / 2 + drawOffsetX, yC + drawOffsetY, 0x11, activeLayout);
        } else if (isRanged(getUnitKind(selectedIndex))) {
            short idx = findUnitAt(getUnitSide(activeUnit), cursorTileX, cursorTileY);
            if (idx < 100) {
                drawFrameAnchored(g,
                        unitHasAttr(selectedIndex, 18) ? 0x43 : cellAt(moveCostMap, cursorTileX, cursorTileY) == -1 ? 0x42 : 0x44, xC + drawOffsetX,
                        yC + drawOffsetY, 0x11, activeLayout);
            }
        }
    }

    // Sizes are stored in screen pixels, so no scaling applies on this 128 by 176 screen.
    private static short scaleSize(short size) {
        return size;
    }

    // Keeps the kind from bit 5 up and puts the value into the low 5 bits of word 2.
    private static void setEntitySteps(int index, int value) {
        entities[index * 4 + 2] = (short) (entities[index * 4 + 2] & ~0x1f | value & 0x1f);
    }

    // A unit scores its moves, so the fastest unit of either side acts first.
    private static int unitScore(int unit) {
        return getUnitMoves(unit);
    }
}
