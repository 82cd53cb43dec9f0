import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameMain extends Canvas implements Runnable {
    public static GameMain instance = new GameMain();
    public static boolean active = true;
    // Right shifts applied to a size for left, centre and right/bottom alignment.
    public static final int[] defaultPalette = {31, 1, 0};
    public static byte[] loadedBytes;
    public static byte[] tileMap;
    public static byte[] glyphWidths;
    public static byte menuState;
    public static byte bodyStyle;
    public static byte charSpacing;
    public static short[] frameOffsets;
    public static byte[] spriteData2;
    public static byte[] cellData;
    public static Image[] frameImages = new Image[12];
    public static byte[] mapFlags;
    public static short[] frameSourceX;
    public static short[] charTable;
    public static short[] frameSourceW;
    public static short[] frameSourceH;
    public static short[] frameFlags;
    public static short[] frameOffsets2;
    public static short[] elementX;
    public static short[] cellRects;
    public static short[] elementIds;
    public static boolean needsRedraw = true;
    public static boolean paused = false;
    public static byte gameSpeed = 1;
    public static byte difficulty = 2;
    public static byte language = 0;
    public static boolean soundOn = true;
    public static boolean vibrationOn = false;
    public static int pendingScreen = -2;
    public static int lastKeyCode = -100;
    public static short[] scriptData = null;
    public static short[] scriptOffsets = null;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static int tickCount = 0;
    public static int moveSpeed = 8;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int cursorCol = 0;
    public static int cursorRow = 0;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int gridSize = 16;
    public static int mapLayer = 0;
    public static byte[] mapTiles = null;
    public static byte[] mapObjects = null;
    public static int itemCount = 9;
    public static int skillCount = 11;
    public static int[] items = new int[itemCount];
    public static int[] skills = new int[skillCount];
    public static int slotCount = 12;
    public static byte saveSlot = 0;
    public static byte[] saveData = null;
    public static byte[] optionsData = null;
    public static short bestTime = 0;
    public static short bestScore = 0;
    public static int score = 0;
    public static int highScore = 0;
    public static int selectedSlot = -1;
    public static byte[] keyBuffer = new byte[48];
    private static short fadeStep = 0;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static Graphics backBuffer2;
    public static int[] doorIndices = new int[0];
    public static int[] doorX = new int[0];
    public static int[] doorY = new int[0];
    public static int[] doorStates = new int[0];
    public static int frameCount = 0;
    public static long startTime = 0L;
    public static int elapsedSeconds = 0;
    public static int touchX = 0;
    public static int touchY = 0;
    public static int touchState = 0;
    /**
     * These are {left, top, right, bottom} of the 128 by 176 area that rectIntersectsView tests
     * against.
     */
    public static final int[] screenLayout = {0, 0, 128, 176};
    public static final int[] blinkColors = {0, 8, 128, 168};
    public static int[] activeLayout;
    public static short[] textIdTable;
    public static byte[] highScoreNames;
    public static byte[] terrainCost;
    public static long lastSaveTime;
    private static final int[] cheatCodes;
    public static int selectedItem;
    public static boolean cheatWinFight;
    public static int fromSlot;
    public static int focusIndex;
    public static int dragOffset;
    public static long lastFrameTime;
    public static boolean followState;
    public static long lastInputTime;
    public static boolean repeatPending;
    public static int targetIndex;
    public static int targetX;
    public static int targetY;
    public static int moveStep;
    public static int moveTimer;
    public static int pathEnd;
    public static boolean pathActive;
    public static Image titleImage;
    public static int titleTimer;
    public static boolean titleShown;
    public static int hoverIndex;
    public static int hoverTimer;
    public static int hoverFrame;
    public static int[] hoverPath;
    public static short eventId;
    public static int eventStep;
    public static byte[] buffer2;
    public static int messageX;
    public static int messageY;
    public static int messageWidth;
    public static int messageHeight;
    public static int messagePage;
    public static boolean messageVisible;
    public static int messageId;
    public static short[] messageLines;
    public static short[] messageOffsets;
    public static short messageStart;
    public static short messageEnd;
    public static int messageTimer;
    public static boolean waitingForKey;
    public static boolean keyConsumed;
    public static int menuTop;
    public static int menuSelection;
    public static short menuId;
    public static int menuScroll;
    public static int menuCount;
    public static short menuFlags;
    public static int menuWidth;
    public static short dialogX;
    public static short dialogY;
    public static short dialogWidth;
    public static int dialogHeight;
    public static byte[] dialogText;
    public static short dialogSpeaker;
    private static final byte[] fontMetricTable;
    public static int cheatProgress;
    private static int cheatIndex;
    public static final boolean demoMode;
    public static int demoTimer;
    public static boolean demoRunning;
    public static int heldKey;
    public static int keyRepeat;
    public static int keyDelay;
    public static byte[] inputBuffer;
    public static int inputLength;
    public static int inputCursor;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean firePressed;
    public static int activeUnit;
    public static int[] unitX;
    public static int[] unitY;
    public static short[] unitHp;
    public static short[] unitMaxHp;
    public static short[] unitAttack;
    public static short[] unitDefense;
    public static byte defaultVolume;
    public static short[] unitExp;
    public static byte[] unitType;
    public static byte[] unitTeam;
    public static byte[] unitState;
    public static byte[] unitDir;
    public static byte[] unitLevel;
    public static short[] unitFlags;
    public static final short[] levelConfig;
    public static int turnCount;
    public static int turnPhase;
    public static int currentPlayer;
    public static int[] turnOrder;
    public static int turnIndex;
    public static boolean aiActive;
    public static int fadeDuration;
    public static int fadeTimer;
    public static int fadeLevel;
    public static boolean fading;
    public static int shakeTimer;
    public static int attackerIndex;
    public static int defenderIndex;
    public static int targetCellX;
    public static int targetCellY;
    public static int effectId;
    public static boolean effectActive;
    public static int effectX;
    public static int effectY;
    public static int effectFrame;
    public static int effectTimer;
    public static int effectDuration;
    public static int damageValue;
    public static int damageX;
    public static int damageY;
    public static int damageTimer;
    public static int[] rangeCells;
    public static short[] pathSteps;
    public static boolean pathFound;
    public static byte[] visited;
    public static boolean moveMode;
    public static boolean attackMode;
    public static boolean itemMode;
    public static boolean skillMode;
    public static boolean infoMode;
    public static int infoPage;
    public static int infoTarget;
    public static int infoScroll;
    public static int bannerTimer;
    public static int bannerX;
    public static int bannerY;
    public static boolean showGrid;
    public static boolean showCursor;
    public static int cursorBlink;
    public static boolean endTurnPending;
    public static boolean gameWon;
    public static boolean firstRun;
    public static int stageIndex;
    public static int nextStage;
    public static boolean stageCleared;
    public static boolean stageFailed;
    public static int stageTimer;
    public static long stageStartTime;

    static {
        int[] wideLayout = {0, 0, 144, 176};
        // Visibility checks use this layout, so replacing it changes what clipToRect treats as on
        // screen.
        activeLayout = screenLayout;
        textIdTable = new short[]{-1, 60, 65, 68, 0, 70, 64, 64, 63, 64, 75, 77, 69, 76, 79, 66, 66, 78, 77, 64, 70, 71,
                65, 72, 73, 64, 67, 74, 80};
        highScoreNames = null;
        terrainCost = null;
        lastSaveTime = 0L;
        cheatCodes = new int[]{6505544, 3367522, 6432617, 9597796};
        selectedItem = -1;
        cheatWinFight = false;
        fromSlot = -1;
        focusIndex = -1;
        dragOffset = 0;
        lastFrameTime = 0L;
        followState = false;
        lastInputTime = 0L;
        repeatPending = true;
        targetIndex = -1;
        targetX = 0;
        targetY = 0;
        moveStep = 0;
        moveTimer = 0;
        pathEnd = -1;
        pathActive = false;
        titleTimer = 0;
        titleShown = false;
        hoverIndex = -1;
        hoverTimer = 0;
        hoverFrame = 0;
        eventId = 0;
        eventStep = 0;
        buffer2 = new byte[0];
        messageX = 0;
        messageY = 0;
        messageWidth = 0;
        messageHeight = 0;
        messagePage = 1;
        messageVisible = true;
        messageId = -1;
        messageLines = null;
        messageOffsets = null;
        messageStart = 0;
        messageEnd = 0;
        messageTimer = 0;
        waitingForKey = false;
        keyConsumed = false;
        menuTop = 0;
        menuSelection = -1;
        menuId = -1;
        menuScroll = 0;
        menuCount = 0;
        menuFlags = 0;
        fontMetricTable = new byte[]{-61, 2, -62, 5, -59, 1, -60, 6, -1, 120, -4, 121, -26, 8, 52, 2, 54, 5, 50, 1, 56, 6,
                53, 8};
        cheatProgress = -1;
        cheatIndex = 0;
        // This is checked once at class load, so creating or deleting store "S" later does not
        // change demoMode.
        demoMode = recordStoreExists("S");
        demoTimer = 0;
        demoRunning = false;
        heldKey = -100;
        keyRepeat = 0;
        keyDelay = 0;
        inputBuffer = null;
        inputCursor = 0;
        upPressed = false;
        downPressed = false;
        firePressed = false;
        activeUnit = -1;
        defaultVolume = 8;
        levelConfig = new short[]{0, 0, 100, 1, 1, 0, 1, 1, 7, 3, 0, 0, 100, 0, 0, 0, 1, 1, 8, 4, 0, 0, 100, 0, 0, 1, 2,
                1, 6, 3, 0, 0, 0, 1, 1, 2, 1, 1, 1, 1, 0, 0, 0, 1, 2, 0, 1, 1, 1, 1, 1, 0, 200, 0, 0, 2, 1, 0, 1, 1, 0, 0,
                200, 0, 0, 2, 2, 1, 1, 1, 0, 0, 300, 0, 2, 0, 1, 1, 1, 1, 0, 0, 300, 1, 4, 0, 0, 0, 1, 0, 0, 0, 400, 1,
                1, 1, 1, 1, 0, 1, 0, 0, 400, 1, 1, 4, 2, 0, 0, 1, 0, 0, 500, 0, 0, 3, 1, 1, 1, 0, 0, 0, 500, 0, 2, 4, 2,
                1, 1, 1};
        turnCount = 0;
        turnPhase = 0;
        currentPlayer = 0;
        turnOrder = null;
        turnIndex = 0;
        aiActive = false;
        fadeDuration = 50;
        fadeTimer = 0;
        fadeLevel = 0;
        fading = false;
        shakeTimer = 0;
        attackerIndex = -1;
        defenderIndex = -1;
        targetCellX = -1;
        targetCellY = -1;
        effectId = -1;
        effectActive = false;
        effectX = -1;
        effectY = -1;
        effectFrame = 1;
        effectTimer = 0;
        effectDuration = 100;
        damageValue = 0;
        damageX = 0;
        damageY = 0;
        damageTimer = 0;
        pathFound = false;
        moveMode = false;
        attackMode = false;
        itemMode = false;
        skillMode = false;
        infoMode = false;
        infoPage = 0;
        infoTarget = -1;
        bannerTimer = 0;
        bannerX = 16;
        bannerY = 19;
        showGrid = true;
        showCursor = true;
        cursorBlink = 0;
        endTurnPending = false;
        gameWon = false;
        firstRun = true;
        stageIndex = 0;
        nextStage = -1;
        stageCleared = false;
        stageFailed = false;
        stageTimer = 0;
        stageStartTime = 0L;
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
        in.read(data);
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
        // The mode indexes defaultPalette, so only modes 0, 1 and 2 are valid, and a mode of 3
        // throws. For a size of 10 the offsets are 0, -5 and -10. A shift by 31 gives 0 for any
        // non-negative size.
        return -(size >>> defaultPalette[mode]);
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
    private static int drawSprite(Graphics g, int id, int x, int y, int align, int[] rect) {
        // All negative ids take bodyStyle as their width, so -1 and -2 only advance the pen.
        int width = charWidth(id);
        if (id >= 0) {
            byte height = menuState;
            // Bits 0-1 of align set the x mode and the higher bits set the y mode, each as an
            // index into defaultPalette.
            int drawX = x + shiftOffset(align & 0x03, width);
            int drawY = y + shiftOffset(align >>> 2, height);
            if (clipRegion(g, rect, drawX, drawY, width, height)) {
                g.drawRegion(getImage(0), loadedBytes[id], tileMap[id], width, height, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (id < -2) {
            // The inline sprite is placed one line height below y.
            drawSprites(g, -id, x, y + menuState, false, rect);
        }
        return width;
    }

    private static int charWidth(int id) {
        if (id < 0) {
            return bodyStyle;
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
                width += charWidth((int) text[i]) + spacing;
            }
            width -= spacing;
        }
        return width;
    }

    private static int fontHeight() {
        return menuState;
    }

    private static void drawFrame(Graphics g, int frame, int x, int y, int align, int[] rect) {
        // A frame of -1 means there is no text.
        if (frame != -1) {
            // Text for frame f runs from frameOffsets[f] up to, but not including, frameOffsets[f
            // + 1], so frameOffsets must hold one entry more than there are frames.
            drawTextBytes(g, spriteData2, frameOffsets[frame], frameOffsets[frame + 1],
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
            y += shiftOffset(align >>> 2, menuState);
        }
        for (int i = start; i < end; i++) {
            x += 0 - charSpacing + drawSprite(g, text[i], x, y, 0, rect);
        }
    }

    // Maps a character to a glyph index through a table of 128-character pages.
    private static byte lookupGlyph(char c) {
        // Characters are grouped into pages of 128. The first two bytes hold the page count, there
        // is one page-table byte per page from index 2, and the glyph pages follow at 3 + pages.
        // For 'A' (65) the page is 0 and the glyph is read at 3 + pages + cellData[2] * 128 + 65.
        int page = c >>> 7;
        int pages = (cellData[0] << 8) + cellData[1];
        if (page <= pages) {
            return cellData[3 + pages + (cellData[2 + page] << 7) + (c & 0x7f)];
        }
        // Characters beyond the last page map to -1. drawSprite draws nothing for -1 but still
        // advances by bodyStyle.
        return (byte) -1;
    }

    private static byte[] encodeString(String text) {
        byte[] encoded = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            // Characters without a glyph become -1 and render as blank space of width bodyStyle.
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

    private static boolean saveRecord(ByteArrayOutputStream output, String name) {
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
            }
            store.closeRecordStore();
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

    private static void loadData(DataInputStream in) throws Exception {
        // The reads must follow the resource layout in exactly this order: a count, six parallel
        // per-frame arrays, the part offsets with their own length, then a second count and three
        // parallel per-part arrays.
        short count = in.readShort();
        mapFlags = readBytes(in, count);
        frameSourceX = readShortArray(in, count);
        charTable = readShortArray(in, count);
        frameSourceW = readShortArray(in, count);
        frameSourceH = readShortArray(in, count);
        frameFlags = readShortArray(in, count);
        // Parts of compound frame f run from frameOffsets2[f] up to, but not including,
        // frameOffsets2[f + 1], so it holds one entry more than the frames it describes.
        frameOffsets2 = readShortArray(in, in.readShort());
        short count2 = in.readShort();
        elementIds = readShortArray(in, count2);
        elementX = readShortArray(in, count2);
        cellRects = readShortArray(in, count2);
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

    private static void unloadImage(int id) {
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

    private static short frameWidth(int frame) {
        return scaleSize(frameSourceW[frame]);
    }

    private static short frameHeight(int frame) {
        return scaleSize(frameSourceH[frame]);
    }

    private static void drawTile(Graphics g, int frame, int x, int y, int anchor, int[] rect) {
        if (frame == -1) {
            return;
        }
        short width = frameWidth(frame);
        short height = frameHeight(frame);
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
            g.drawRegion(getImage(mapFlags[frame]), frameSourceX[frame], charTable[frame], frameSourceW[frame],
                frameSourceH[frame], frameFlags[frame], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Bounding box {left, top, right, bottom} of a compound frame.
    private static int[] frameBounds(int frame) {
        // A frame with no parts returns {0, 0, 0, 0}. The first part seeds the box, and later
        // parts can only widen it.
        int[] bounds = new int[4];
        short end = frameOffsets2[frame + 1];
        for (int part = frameOffsets2[frame]; part < end; part++) {
            short element = elementIds[part];
            short partX = elementX[part];
            short partY = cellRects[part];
            int width;
            int height;
            if (element < 0) {
                // Negative ids refer to nested compound frames.
                int[] nested = frameBounds(element & 0x7fff);
                width = nested[2] - nested[0];
                height = nested[3] - nested[1];
            } else {
                width = frameWidth(element);
                height = frameHeight(element);
            }
            if (part == frameOffsets2[frame]) {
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
}
