import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: keeps the shared game state in static fields and draws every screen.
public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] defaultPalette = {31, 1, 0};
    public static byte[] tileMap;
    public static byte[] mapFlags;
    public static byte menuState;
    public static short[] elementIds;
    public static byte[] spriteData;
    public static byte[] spriteData2;
    public static byte[] attackData;
    public static short[] elementX;
    public static short[] tileMap2;
    public static short[] charTable;
    public static short[] frameOffsets;
    public static short[] frameSourceW;
    public static short[] frameOffsets2;
    public static boolean needsRedraw = true;
    public static boolean cheatWinFight = false;
    public static byte difficulty2 = 1;
    public static byte aiLevel = 2;
    public static boolean showHints = true;
    public static int gameState = -2;
    public static int nextState = -100;
    public static short[] cellRects = null;
    public static short[] attributes = null;
    public static int scrollOffset2 = 0;
    public static int scrollX = 0;
    public static int cursorY2 = 0;
    public static int viewX = 0;
    public static int cursorX4 = 0;
    public static int cellRadius = 8;
    public static int count;
    public static int ringY;
    public static int cursorX3 = 0;
    public static int cursorY3 = 0;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int cellSize = 16;
    public static int drawOffsetX = 0;
    public static int boardCols = 9;
    public static int boardRows = 11;
    public static int[] colIndex = new int[boardCols];
    public static int cacheSize = 12;
    public static byte[] saveData = null;
    public static int animPhase2 = 0;
    public static int cameraY2 = 0;
    public static int selectedIndex3 = -1;
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static Graphics backBuffer2;
    public static int[] doorIndices = new int[0];
    public static int[] cellFlags = new int[0];
    public static int[] cellIds = new int[0];
    public static int[] buttonPositions = new int[0];
    public static int animFrame3 = 0;
    public static long startTime = 0L;
    public static int cursorIndex = 0;
    public static int scrollOffset = 0;
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static final int[] emptyInts = {};
    public static final int[] blinkColors = {0, 8, 128, 168};
    public static int[] activeLayout;
    public static long lastSaveTime;
    public static boolean paused;
    public static int fromSlot;
    public static int focusIndex;
    public static int dragOffset;
    public static int activeItem;
    public static boolean isGameOver;
    public static Image logoImage;
    public static int imageCounter;
    public static boolean isWon;
    public static int cameraX;
    public static short lastCost;
    public static byte[] buffer2;
    public static int lastSelected;
    public static int cursorBaseIndex;
    public static int selectedIndex2;
    public static short menuX;
    public static short jumpHeight;
    public static short gravity;
    public static int defaultState;
    public static byte[] altTileData;
    public static int introTicks;
    public static int energy;
    public static int lastDirection;
    public static int checkpointIndex;
    public static int cursorPixelY;
    public static byte[] currentPath;
    public static boolean actionLocked;
    public static boolean actionPending;
    public static int cmdArg;
    public static short[] boardOwners;
    public static short[] actionTable;
    public static byte defaultVolume;
    public static short[] rowLengths;
    public static byte[] cellColors;
    public static byte[] cellData;
    public static byte[] cellFlags2;
    public static int cursorX2;
    public static int cellX;
    public static int activeUnit;
    public static int currentPage;
    public static int actionType;
    public static int selectedIndex;
    public static int targetUnit;
    public static int camX;
    public static int armorPoints;
    public static int lastX;
    public static int lastY;
    public static boolean busy;
    public static boolean isBusy;
    public static boolean attackPending;
    public static int attackResult;
    public static int defenseResult;
    public static boolean drawPath;
    public static boolean dirtyFlag;

    private static void drawScreen() {
        backBuffer2.setColor(0);
        backBuffer2.fillRect(128, 0, 4, 176);
        if (gameState >= 0 && needsRedraw) {
            drawMap();
        }
        switch (gameState) {
            case -2:
                drawTitle();
                return;
            case -1:
                if (needsRedraw) {
                    drawFrame(backBuffer2);
                    needsRedraw = false;
                    return;
                }
                break;
            case 0:
                renderFrame(backBuffer2);
                return;
            case 1:
                drawLevelSelect();
                drawCursor();
                return;
            case 2:
                if (needsRedraw) {
                    drawNumberedLabel(screenGraphics, 527, 0, 496, energy);
                    drawMap();
                }
                drawList(backBuffer2, cellData, actionTable, (byte) 4);
                return;
            case 3:
                {
                    if (needsRedraw) {
                        drawNumberedLabel(screenGraphics, 525, 0, 496, energy);
                        drawItem(screenGraphics, 540, doorIndices, 2, 0);
                        drawItem(screenGraphics, 541, doorIndices, 4, 0);
                        byte slot = cellColors[getListOffset(2) + activeItem * 2];
                        if (activeItem == 0) {
                            if (buffer2 != null) {
                                drawItemBytes(screenGraphics, buffer2, doorIndices, 3, 0);
                            }
                        } else {
                            short nameId = getTextId(actionTable[slot * 4 + 1]);
                            drawItem(screenGraphics, nameId, doorIndices, 3, 0);
                        }
                        short imageId = actionTable[slot * 4 + 3];
                        drawItem(screenGraphics, imageId, doorIndices, 5, 0);
                        cursorIndex = 0;
                    }
                    int row = 0;
                    int column = 0;
                    if (moveCursor(4, null) || needsRedraw) {
                        drawMap();
                        int[] labels = {};
                        byte[][] values = {toDigits(getUnitLevel(activeItem)), toDigits(getUnitHp(activeItem)),
                                toDigits(getUnitArmor(activeItem)), toDigits(getUnitDamage(activeItem)),
                                toDigits(getUnitRange(activeItem)), toDigits(getUnitSpeed(activeItem)),
                                toDigits(getUnitGrowth(activeItem) * (getUnitLevel(activeItem) + 1)),
                                toDigits(getUnitCost(activeItem))};
                        for (int i = 0; i < 5; i++) {
                            drawItem(backBuffer2, labels[i + cursorIndex], doorIndices, 6 + i, 0);
                            drawItemBytes(backBuffer2, values[i + cursorIndex], cellFlags, i, 0);
                        }
                        drawBar(backBuffer2, 8, 5, cursorIndex);
                    }
                    needsRedraw = false;
                    return;
                }
            case 4:
                drawSplash(backBuffer2);
                return;
            case 5:
            case 9:
                if (!needsRedraw && animFrame3 == 0) {
                    break;
                }
                drawMap();
                if (gameState != 9) {
                    drawSprites(backBuffer2, 96, drawOffsetX - 8, cellSize - 1, false, emptyInts);
                }
                drawLabel(backBuffer2, 489, 498, 0);
                if (isGameOver) {
                    lastCost = drawList(backBuffer2, altTileData, cellRects, lastCost, getRect(doorIndices, 1), 5, true);
                } else {
                    lastCost = drawList(backBuffer2, spriteData, cellRects, lastCost, getRect(doorIndices, 1), 5, true);
                }
                needsRedraw = false;
                return;
            case 6:
                drawLabel(backBuffer2, 483, 0, 496);
                lastCost = drawList(backBuffer2, spriteData, cellRects, lastCost, getRect(doorIndices, 1), 5, true);
                return;
            case 7:
                if (needsRedraw) {
                    drawLabel(screenGraphics, 482, 0, 496);
                }
                if (!needsRedraw && animFrame3 == 0) {
                    break;
                }
                drawMap();
                lastCost = drawList(backBuffer2, spriteData, cellRects, lastCost, getRect(doorIndices, 1), 0, true);
                needsRedraw = false;
                return;
            case 8:
                drawMenu();
                drawMap();
                drawCursor();
                return;
            case 10:
                drawNameEntry();
                return;
            case 11:
                if (needsRedraw || moveCursor(cellFlags.length / 4, cellFlags)) {
                    int[] labels = {501, 502, 503};
                    for (int i = 0; i < labels.length; i++) {
                        drawItem(screenGraphics, labels[i], cellFlags, i, 4);
                        drawItemBytes(screenGraphics, new byte[]{}, cellFlags, i, 6);
                    }
                    needsRedraw = false;
                }
                drawMap();
                drawEntryCursor(backBuffer2, cursorIndex);
                return;
            case 12:
                drawOptions();
                return;
            case 13:
                if (needsRedraw || moveCursor(cellFlags.length / 4, cellFlags)) {
                    int[] labels = {524, 525, 526, 527, 528, 529, 530};
                    for (int i = 0; i < labels.length; i++) {
                        drawItem(screenGraphics, labels[i], cellFlags, i, 4);
                        drawItemBytes(screenGraphics, new byte[]{}, cellFlags, i, 6);
                    }
                    needsRedraw = false;
                }
                drawMap();
                drawEntryCursor(backBuffer2, cursorIndex);
                return;
            case 14:
                {
                    if (needsRedraw) {
                        drawNumberedLabel(screenGraphics, 501, 0, 496, energy);
                        drawHighlight(screenGraphics, menuX, jumpHeight, 0);
                        drawItem(screenGraphics, gravity, doorIndices, 2, 0);
                    }
                    drawMap();
                    if (needsRedraw) {
                        needsRedraw = false;
                        activeLayout = blinkColors;
                    }
                    int[] rect = getRect(doorIndices, 3);
                    if (defaultState != 15 && defaultState != 4) {
                        lastCost = drawList(backBuffer2, altTileData, attributes, lastCost, rect, 0, true);
                        return;
                    }
                    lastCost = drawList(backBuffer2, altTileData, attributes, lastCost, rect, 2, true);
                    animFrame3 = 0;
                    drawList(backBuffer2, spriteData, cellRects, lastCost, rect, 0, false);
                    return;
                }
            case 15:
                if (needsRedraw) {
                    drawNumberedLabel(screenGraphics, 526, fromSlot == -1 ? 494 : 0, 496, energy);
                    drawMap();
                }
                drawList(backBuffer2, cellData, rowLengths, defaultVolume);
                if (fromSlot != -1) {
                    backBuffer2.setColor(0xFFFF00);
                    backBuffer2.setClip(getLeft(cellIds, fromSlot), getTop(cellIds, fromSlot), getWidth2(cellIds, fromSlot), getHeight(cellIds, fromSlot));
                    backBuffer2.drawRect(getLeft(cellIds, fromSlot), getTop(cellIds, fromSlot),
                            getWidth2(cellIds, fromSlot) - 1, getHeight(cellIds, fromSlot) - 1);
                    byte index;
                    if ((index = (byte) (cursorBaseIndex + scrollOffset2)) < cellData.length / 2 && (fromSlot == index || cellColors[index * 2] != cellColors[fromSlot * 2])) {
                        backBuffer2.setColor(0xFF0000);
                    }
                    backBuffer2.setClip(getLeft(cellIds, index), getTop(cellIds, index), getWidth2(cellIds, index), getHeight(cellIds, index));
                    backBuffer2.drawRect(getLeft(cellIds, index), getTop(cellIds, index),
                            getWidth2(cellIds, index) - 1, getHeight(cellIds, index) - 1);
                    return;
                }
                break;
            case 16:
                if (needsRedraw) {
                    drawNumberedLabel(screenGraphics, 525, 0, 496, energy);
                    drawMap();
                }
                drawList(backBuffer2, cellData, actionTable, (byte) 4);
                if (selectedIndex2 != -1) {
                    drawCounters(backBuffer2, cellColors[selectedIndex2 + 1] > 0 ? 501 : energy >= 30 ? 498 : 0, 0);
                    return;
                }
                break;
            case 17:
                if (needsRedraw || moveCursor(cellFlags.length / 4, cellFlags)) {
                    int[] labels = {504, 505};
                    for (int i = 0; i < labels.length; i++) {
                        drawItem(screenGraphics, labels[i], cellFlags, i, 4);
                        drawItemBytes(screenGraphics, new byte[]{}, cellFlags, i, 6);
                    }
                    needsRedraw = false;
                }
                drawMap();
                drawEntryCursor(backBuffer2, cursorIndex);
                return;
            case 18:
                if (needsRedraw || moveCursor(cellFlags.length / 4, cellFlags)) {
                    int[] labels = {531, 479, 532};
                    for (int i = 0; i < labels.length; i++) {
                        drawItem(screenGraphics, labels[i], cellFlags, i, 4);
                        drawItemBytes(screenGraphics, new byte[]{}, cellFlags, i, 6);
                    }
                    needsRedraw = false;
                }
                drawMap();
                drawEntryCursor(backBuffer2, cursorIndex);
                return;
            case 19:
                drawLabel(backBuffer2, 528, 0, 496);
                lastCost = drawList(backBuffer2, altTileData, attributes, lastCost, getRect(doorIndices, 1), 0, true);
                return;
            case 20:
                if (needsRedraw) {
                    clipToRect(backBuffer2, emptyInts);
                    backBuffer2.setColor(0);
                    backBuffer2.fillRect(0, 0, 128, 176);
                    drawMap();
                    drawSprites(backBuffer2, 96, drawOffsetX - 8, cellSize - 1, false, emptyInts);
                    drawLabel(backBuffer2, 489, 511, 512);
                }
                needsRedraw = false;
                lastCost = drawList(backBuffer2, spriteData, cellRects, lastCost, getRect(doorIndices, 1), 5, true);
                animFrame3 = 0;
                return;
            case 21:
                {
                    moveCursor(cellFlags.length / 4, cellFlags);
                    if (needsRedraw) {
                        drawNumberedLabel(screenGraphics, 542, 500, 0, energy);
                        drawItem(screenGraphics, 540, doorIndices, 2, 0);
                        drawItem(screenGraphics, 541, doorIndices, 4, 0);
                        drawItem(screenGraphics, 533, doorIndices, 6, 0);
                        drawItem(screenGraphics, 534, doorIndices, 7, 0);
                        drawItem(screenGraphics, 535, doorIndices, 8, 0);
                        byte slot = cellColors[getListOffset(2) + activeItem * 2];
                        if (activeItem == 0) {
                            if (buffer2 != null) {
                                drawItemBytes(screenGraphics, buffer2, doorIndices, 3, 0);
                            }
                        } else {
                            short name = actionTable[slot * 4 + 1];
                            drawItem(screenGraphics, name, doorIndices, 3, 0);
                        }
                        short image2 = actionTable[slot * 4 + 3];
                        drawItem(screenGraphics, image2, doorIndices, 5, 0);
                        needsRedraw = false;
                    }
                    drawMap();
                    drawItemBytes(backBuffer2, getSprite(getUnitDamage(activeItem), sumUnitDamage()), cellFlags, 0, 0);
                    drawItemBytes(backBuffer2, getSprite(getUnitRange(activeItem), sumUnitRange()), cellFlags, 1, 0);
                    drawItemBytes(backBuffer2, getSprite(getUnitSpeed(activeItem), sumUnitSpeed()), cellFlags, 2, 0);
                    if (startTime != 0L && System.currentTimeMillis() - startTime > 500L) {
                        nextState = 0;
                    }
                    drawCursor();
                    return;
                }
            case 22:
                if (needsRedraw) {
                    drawNumberedLabel(screenGraphics, 499, 496, 500, energy);
                    drawMap();
                }
                drawList(backBuffer2, cellData, actionTable, (byte) 4);
                return;
            case 23:
            case 24:
                if (needsRedraw) {
                    drawLabel(screenGraphics, gameState == 23 ? 492 : 493, 0, 498);
                    needsRedraw = false;
                }
                drawMap();
                lastCost = drawList(backBuffer2, altTileData != null ? altTileData : spriteData, cellRects, lastCost, getRect(doorIndices, 1), 5, true);
                break;
            case 25:
                if (needsRedraw) {
                    needsRedraw = false;
                    drawLabel(screenGraphics, 506, 511, 512);
                    drawItem(screenGraphics, 500, doorIndices, 1, 5);
                    drawMap();
                    return;
                }
                break;
            case 26:
                {
                    if (needsRedraw) {
                        needsRedraw = false;
                        drawNumberedLabel(screenGraphics, 526, 500, 496, energy);
                        if (fromSlot > focusIndex) {
                            int swap = fromSlot;
                            fromSlot = focusIndex;
                            focusIndex = swap;
                        }
                        short labelId = lookupLabel(cellColors[fromSlot * 2]);
                        drawHighlight(screenGraphics, labelId, -1, 0);
                        drawHighlight(screenGraphics, labelId, -1, 1);
                        drawItem(screenGraphics, 491, doorIndices, 2, 5);
                    }
                    drawMap();
                    byte first = cellColors[fromSlot * 2 + 1];
                    byte second = focusIndex < getItemCount(0) ? cellColors[focusIndex * 2 + 1] : (byte) 0;
                    drawHighlight(backBuffer2, -1, first - dragOffset, 0);
                    drawHighlight(backBuffer2, -1, second + dragOffset, 1);
                    drawBar(backBuffer2, first + second, 1, second + dragOffset);
                    return;
                }
            case 27:
                {
                    moveCursor(cellFlags.length / 4, cellFlags);
                    if (needsRedraw) {
                        drawLabel(screenGraphics, 488, 0, 497);
                        drawItem(screenGraphics, 547, doorIndices, 1, 0);
                        drawItem(screenGraphics, 548, doorIndices, 2, 0);
                        drawItem(screenGraphics, 549, doorIndices, 3, 0);
                        drawItem(screenGraphics, 39, cellFlags, 0, 0);
                        drawItem(screenGraphics, 40, cellFlags, 1, 0);
                        drawItem(screenGraphics, 41, cellFlags, 2, 0);
                        needsRedraw = false;
                    }
                    drawMap();
                    drawCursor();
                    return;
                }
            case 28:
                {
                    if (needsRedraw) {
                        drawNumberedLabel(screenGraphics, 524, 0, 496, energy);
                    }
                    int row = 0;
                    int column = 0;
                    if (moveCursor(1, null) || needsRedraw) {
                        drawMap();
                        int[] labels = {533, 534, 535, 536, 537, 538, 539};
                        byte[][] numbers = {toDigits(sumUnitDamage()),
                                toDigits(sumUnitRange()),
                                toDigits(sumUnitSpeed()),
                                toDigits(sumUnitHp()),
                                toDigits(sumUnitTotalFrames()),
                                toDigits(sumUnitArmor()),
                                toDigits(sumUnitCost())};
                        for (int i = 0; i < 7; i++) {
                            drawItem(backBuffer2, labels[i + cursorIndex], doorIndices, 2 + i, 0);
                            drawItemBytes(backBuffer2, numbers[i + cursorIndex], cellFlags, i, 0);
                        }
                        drawBar(backBuffer2, 7, 7, cursorIndex);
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
            backBuffer2.setColor(0x252525);
            backBuffer2.fillRect(0, 0, 128, 176);
        }
        int x = 64 - logoImage.getWidth() / 2;
        int y = 88 - logoImage.getHeight() / 2;

        backBuffer2.drawRegion(logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(),
                0, x, y, 0);
        if (introTicks >= 0) {
            // loading progress bar
            backBuffer2.setClip(0, 172, 132, 4);
            backBuffer2.setColor(0x4A4221);
            backBuffer2.fillRect(0, 172, 10 * introTicks, 4);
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
                    screenGraphics = backBuffer.getGraphics();
                    needsRedraw = true;
                    break;
                case 10:
                    waitFrames(100 * 15);
                    isWon = recordStoreExists("");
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

    private static void drawFrame(Graphics g) {
        clipToRect(g, activeLayout);
        g.setColor(0);
        g.fillRect(0, 0, 128, 176);
        g.setColor(-1);
        g.drawRect(1, 1, 126, 174);
        drawFrame(g, 461, 64, 88, 5, emptyInts);
    }

    private static void setPendingAction(int action, int direction) {
        cameraX = action;
        switch (action) {
            case 2:
                lastDirection = direction;
                break;
            default:
                break;
        }
        needsRedraw = true;
        nextState = -1;
    }

    private static void runPendingAction2() {
        if (cameraX == -1)
            return;
        int action = cameraX;
        cameraX = -1;
        switch (action) {
            case 0:
                boardOwners[1] = (short) (boardOwners[1] & 0x3ff | cacheSize << 10);
                if (isSaveTimeSet()) {
                    showMessage(466, 0, 6);
                    return;
                }
                showMessage(467, 0, 6);
                return;
            case 1:
                activeUnit = 0;
                scrollOffset = 0;
                loadGame(false);
                currentPath = null;
                setPendingAction(2, boardOwners[1] >> 10);
                return;
            case 2:
                if (lastDirection != -100) {
                    if (saveData != null)
                        markIsolatedCells();
                    saveData = null;
                    cacheSize = lastDirection;
                    lastDirection = -100;
                    scrollX = maxInt(checkpointIndex - boardCols * 16, 0);
                    cursorY2 = maxInt(cursorPixelY - boardRows * 16, 0);
                    if (!hasEntry(cacheSize)) {
                        switch (cacheSize) {
                            case 8:
                                cmdArg = 247;
                                currentPage = cellX % 28 / 7 + 1;
                                break;
                            case 11:
                                cmdArg = 28;
                                break;
                            case 12:
                                if (findEntry(28, 2) != -1)
                                    cmdArg = 329;
                                break;
                            case 14:
                                if (findEntry(28, 2) != -1)
                                    cmdArg = 330;
                                break;
                            default:
                                break;
                        }
                    }
                    if (cacheSize == 2) {
                        if (findEntry(42, 1) != -1)
                            cmdArg = 298;
                        else if (findEntry(32, 2) != -1 || findEntry(33, 2) != -1)
                            cmdArg = 273;
                    }
                }
                actionPending = true;
                nextState = 0;
                if (cmdArg == -1 && currentPage > 0 && currentPage != cellX % 28 / 7 + 1 && cellFlags2[7] == 0
                        && indexOf(cacheSize, new int[]{}) == -1) {
                    boardOwners[125] = (short) (boardOwners[125] & 0x3ff | cacheSize << 10);
                    rebuildVisibleList();
                    actionType = 31;
                    currentPage = cellX % 28 / 7 + 1;
                    cmdArg = (short) (boardOwners[actionType * 4 + 2] >> 5);
                    activeUnit = 0;
                    cursorX2 = 0;
                    actionLocked = false;
                    actionPending = false;
                    currentPath = null;
                }
                break;
            case 3:
                setupState(4);
                actionPending = false;
                targetUnit = 100;
                lastX = (short) getTileA(getCellX(selectedIndex), getCellY(selectedIndex));
                lastY = (short) getTileB(getCellY(selectedIndex));
                if (attackResult == 0 && defenseResult == 0) {
                    camX = getCellX(selectedIndex);
                    armorPoints = getCellY(selectedIndex);
                } else {
                    camX = attackResult;
                    armorPoints = defenseResult;
                }
                computeMoveMap();
                lastSelected = -1;
                dirtyFlag = true;
                drawPath = true;
                busy = false;
                attackPending = false;
                isBusy = false;
                actionPending = false;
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
        clipToRect(backBuffer2, activeLayout);
        int w = viewX % tileWidth + count * tileWidth - drawOffsetX;
        int h = cursorX4 % tileHeight + ringY * tileHeight - cellSize;
        switch (gameState) {
            case 0:
                // the map wraps around, so extra copies cover the rest of the view
                backBuffer2.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(),
                        0, -w, -h, 0);
                if (animPhase2 <= 128 && cameraY2 <= 176) {
                    break;
                }
                backBuffer2.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(),
                        0, backBuffer.getWidth() - w, -h, 0);
                backBuffer2.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(),
                        0, -w, backBuffer.getHeight() - h, 0);
                backBuffer2.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(),
                        0, backBuffer.getWidth() - w, backBuffer.getHeight() - h, 0);
                return;
            default:
                backBuffer2.clipRect(drawOffsetX, cellSize, animPhase2, cameraY2);
                backBuffer2.drawRegion(backBuffer, 0, 0, animPhase2, cameraY2,
                        0, drawOffsetX, cellSize, 0);
                break;
        }
    }

    private static void drawCursor() {
        if (cheatWinFight)
            return;
        int cX = cursorX;
        int cY = cursorY;
        cX -= 15;
        cY -= 5;
        if (gameState == 15 && fromSlot != -1) {
            drawFrameAnchored(backBuffer2, 67, cX + drawOffsetX, cY - 7 + cellSize, 17, activeLayout);
            return;
        }
        drawFrameAnchored(backBuffer2, 62, cX + drawOffsetX, cY + cellSize, 20, activeLayout);
    }

    private static void drawEntryCursor(Graphics g, int index) {
        drawFrameAnchored(g, 107, getLeft(cellFlags, index) + drawOffsetX - 11,
                getTop(cellFlags, index) + cellSize + 3,
                20, activeLayout);
    }

    private static void drawLabel(Graphics g, int index, int top, int right) {
        drawNumberedLabel(g, index, top, right, -1);
    }

    private static void drawNumberedLabel(Graphics g, int index, int top, int right, int number) {
        if (index != -1)
            drawItem(g, index, doorIndices, 0, 0);
        if (number != -1) {
            byte[] numData = toDigits(number);
            drawItemBytes(g, numData, doorIndices, 1, 0);
        }
        drawCounters(g, top, right);
    }

    private static void drawCounters(Graphics g, int top, int right) {
        if (top != 0)
            drawFrameAnchored(g, mapKeyToIndex(top), 10, 168, 3, activeLayout);
        if (right != 0)
            drawFrameAnchored(g, mapKeyToIndex(right), 118, 168, 3, activeLayout);
    }
}
