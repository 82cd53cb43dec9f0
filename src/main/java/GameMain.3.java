import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain extends Canvas implements Runnable {
    public static boolean active = true;
    public static byte[] loadedBytes;
    public static byte[] tileMap;
    public static byte[] spriteData;
    public static byte bodyStyle;
    public static byte charSpacing;
    public static short[] frameOffsets;
    public static byte[] spriteData2;
    public static byte[] attackData;
    public static Image[] frameImages = new Image[12];
    public static byte[] mapFlags;
    public static short[] charTable;
    public static short[] elementX;
    public static short[] cellRects;
    public static boolean needsRedraw = true;
    public static boolean paused = false;
    public static byte aiLevel = 2;
    public static byte inputMode = 0;
    public static boolean showHints = true;
    public static int gameState = -2;
    public static int nextState = -100;
    public static short[] tileMap2 = null;
    public static short[] attributes = null;
    public static int scrollOffset2 = 0;
    public static int cursorY2 = 0;
    public static int cursorX3 = 0;
    public static int cursorX4 = 0;
    public static int cursorY3 = 0;
    public static int hitCount;
    public static int levelCount;
    public static int count;
    public static int ringY;
    public static int cursorX5 = 0;
    public static int lives = 0;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int cellSize = 16;
    public static int drawOffsetX = 0;
    public static byte[] bgBitmap = null;
    public static byte[] bgMask = null;
    public static int boardCols = 9;
    public static int boardRows = 11;
    public static int[] colIndex = new int[boardCols];
    public static int[] columnBounds = new int[boardRows];
    public static int cacheSize = 12;
    public static byte keyState = 0;
    public static byte[] saveData = null;
    public static byte[] levelMeta = null;
    public static short mapWidth = 0;
    public static short mapHeight = 0;
    public static int animPhase2 = 0;
    public static int cameraY2 = 0;
    public static int selectedIndex2 = -1;
    public static byte[] buffer = new byte[48];
    private static short fadeLevel = 0;
    public static Graphics screenGraphics;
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
    public static int[] activeLayout;
    public static short[] spawnTable;
    public static byte[] terrainCost;
    public static byte[] altMask;
    public static int selectedItem;
    public static boolean cheatWinFight;
    public static int fromSlot;
    public static int focusIndex;
    public static int dragOffset;
    public static long lastInputTime;
    public static boolean repeatPending;
    public static int activeItem;
    public static int turnCount;
    public static int ammo;
    public static int maxTurns;
    public static boolean isGameOver;
    public static Image logoImage;
    public static int imageCounter;
    public static boolean isWon;
    public static int cameraY;
    public static int cameraZoom;
    public static int[] levelIds;
    public static short lastCost;
    public static int resetCounter;
    public static byte[] buffer2;
    public static int lastSelected;
    public static short animFrame2;
    public static short animStep2;
    public static int animPhase;
    public static boolean firstFrame;
    public static boolean isDirty;
    public static int defaultState;
    public static byte[] altTileData;
    public static short mapWidthTiles;
    public static int introTicks;
    public static final boolean demoMode;
    public static byte[] currentPath;
    public static int hintCount;
    public static int savedScrollY;
    public static boolean actionLocked;
    public static boolean actionPending;
    public static int cmdArg;
    public static short[] eventFlags;
    public static byte[] cellColors;
    public static byte[] cellData;
    public static byte[] blockedTiles;
    public static byte[] cellFlags2;
    public static short[] cellValues;
    public static int cursorX2;
    public static int[] bonusTable;
    public static int cursorSaveX;
    public static int cursorSaveY;
    public static boolean isDragging;
    public static int selectedIndex;
    public static int targetUnit;
    public static int camX;
    public static int armorPoints;
    public static int lastX;
    public static int lastY;
    public static int attackResult;
    public static int defenseResult;
    public static int bannerX;
    public static int bannerY;
    public static boolean pathReady;
    public static boolean dirtyFlag;

    /*
     * Splits text into line start offsets. Marker bytes: -3 inserts the version text,
     * -4 inserts the centered contents of buffer2, -2 forces a line break, -1 is a space.
     */
    private static short[] splitPages(byte[] data, int offset, int maxWidth) {
        if (data == null || maxWidth == 0) {
            return null;
        }
        short[] bounds = new short[100];
        short count = 0;
        short start = 0;
        short lastSpace = 0;
        short pos = 0;
        while (pos < data.length) {
            if (data[pos] == (byte) -3) {
                byte[] fill;
                if ((fill = encodeString(MainMidlet.version)).length > 0) {
                    spriteData2 = spliceBytes(spriteData2, fill, pos + offset, 1, 1);
                    data = spliceBytes(data, fill, pos, 1, 1);
                    frameOffsets[frameOffsets.length - 1] = (short) (frameOffsets[frameOffsets.length - 1] + fill.length - 1);
                }
            } else if (data[pos] == (byte) -4) {
                if (buffer2.length > 0) {
                    byte[] pad = new byte[6];
                    for (int j = 0; j < pad.length; j++) {
                        pad[j] = (byte) -1;
                    }
                    byte[] padded = spliceBytes(pad, buffer2, (pad.length - buffer2.length) / 2, 1, buffer2.length);
                    spriteData2 = spliceBytes(spriteData2, padded, pos + offset, 1, 6);
                    data = spliceBytes(data, padded, pos, 1, 6);
                }
            } else if (data[pos] == (byte) -2) {
                if (measureText(data, start, pos) > maxWidth) {
                    short next = (short) (count + 1);
                    bounds[count] = start;
                    count = (short) (next + 1);
                    bounds[next] = (short) (lastSpace + 1);
                } else {
                    short next = count;
                    count = (short) (next + 1);
                    bounds[next] = start;
                }
                start = (short) (pos + 1);
                lastSpace = (short) (pos + 1);
            } else if (data[pos] == (byte) -1) {
                if (measureText(data, start, pos) > maxWidth) {
                    short next = count;
                    count = (short) (next + 1);
                    bounds[next] = start;
                    start = (short) (lastSpace + 1);
                }
                lastSpace = pos;
            }
            pos = (short) (pos + 1);
        }
        if (measureText(data, start, pos) > maxWidth) {
            short next = (short) (count + 1);
            bounds[count] = start;
            short next2 = (short) (next + 1);
            bounds[next] = (short) (lastSpace + 1);
            count = next2;
        } else {
            short next = (short) (count + 1);
            bounds[count] = start;
            count = next;
        }
        short[] result = new short[count + 1];
        for (byte i = 0; i < count; i = (byte) (i + 1)) {
            result[i] = (short) (bounds[i] + offset);
        }
        result[count] = (short) (data.length + offset);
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

    private static void updateState2() {
        SoundManager.playPending();
        if ((gameState == 0 || gameState == 12) && nextState != 5) {
            refreshView();
        }
        if (gameState == 0 && turnCount == 0 && nextState == -100 && cmdArg == -1) {
            for (int i = 0; i < cellValues.length / 10; i++) {
                if (getUnitDx(i) >= getUnitDy(i)) {
                    activeItem = i;
                    requestMap(471, 21, 6);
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
                    if ((logoImage = loadImage(new StringBuffer().append("").append(imageCounter).toString())) != null) {
                        imageCounter++;
                    } else {
                        logoImage = getImage(1);
                        introTicks = 0;
                    }
                    startTime = System.currentTimeMillis();
                }
                if (introTicks >= 12) {
                    startTime = 0;
                    if (demoMode) {
                        nextState = 1;
                        return;
                    }
                    nextState = 25;
                    return;
                }
                return;
            case -1:
                if (!needsRedraw) {
                    runPendingAction2();
                    return;
                }
                return;
            case 0:
                runTitleStep();
                return;
            case 4:
                tick();
                return;
            case 26:
                if (animFrame3 != 0 && (System.currentTimeMillis() - lastInputTime >= 500 || repeatPending)) {
                    repeatPending = false;
                    byte slotA = cellColors[(fromSlot * 2) + 1];
                    byte slotB = focusIndex < getTileB(0) ? cellColors[(focusIndex * 2) + 1] : (byte) 0;
                    switch (animFrame3) {
                        case 2:
                            if (slotB + dragOffset > 0 && slotA - dragOffset < 125) {
                                dragOffset--;
                                return;
                            }
                            return;
                        case 5:
                            if (slotA - dragOffset > 1 && slotB + dragOffset < 125) {
                                dragOffset++;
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

    private static void requestMap(int mode, int index, int id) {
        if (mode != -1) {
            maxTurns = mode;
            isGameOver = false;
            nextState = 5;
            defaultState = index;
            if (id != -1) {
                SoundManager.play(id);
            }
        }
    }

    private static void loadMapData(byte[] data, int index, int id) {
        tileMap2 = splitPages(data, 0, 108);
        isGameOver = true;
        nextState = 5;
        defaultState = index;
        if (id != -1) {
            SoundManager.play(id);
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
                hintCount = cursorSaveX;
                savedScrollY = cursorSaveY;
                cursorY2 = cursorX4;
                cursorX3 = cursorY3;
                buffer = setEntry(buffer, copyByteRange(saveData, 3 + (saveData[0] * saveData[1]), 1, saveData[0] * saveData[1]), cacheSize);
                break;
            case 1:
                cameraY = cursorIndex;
                cameraZoom = scrollOffset;
                break;
            case 4:
                attackResult = camX;
                defenseResult = armorPoints;
                break;
        }
        cursorX4 = 0;
        cursorY3 = 0;
        cellSize = 0;
        drawOffsetX = 0;
        needsRedraw = true;
        activeLayout = emptyInts;
        lastCost = 0;
        if (nextState == 0 || nextState == 4) {
            tileMap2 = null;
            attributes = null;
            altTileData = null;
            doorIndices = null;
            cellFlags = null;
            cellIds = null;
            buttonPositions = null;
            actionLocked = false;
            if (nextState == 0) {
                drawOffsetX = 0;
                cellSize = 16;
                activeLayout = new int[]{0, cellSize, 128, 176};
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
                    cursorX2 = 0;
                }
                rebuildVisibleList();
                beginSession();
                bonusTable = null;
                setInputDelay(100);
                break;
            case 1:
                if (gameState == -2) {
                    setInputDelay(3000);
                }
                if (inputMode == 0) {
                    inputMode = (byte) (isWon ? 1 : 0);
                }
                cursorIndex = cameraY;
                scrollOffset = cameraZoom;
                cursorX = getRight(cellFlags, cursorIndex);
                cursorY = getBottom(cellFlags, cursorIndex);
                currentPath = null;
                int index = 0;
                levelIds = new int[8 - (2 - inputMode)];
                for (int value = 2 - inputMode; value < 8; value++) {
                    levelIds[index] = value;
                    index++;
                }
                levelIds = resizeIntArray(levelIds, index);
                SoundManager.queueSound(7);
                break;
            case 2:
            case 15:
            case 16:
            case 22:
                SoundManager.queueSound(0);
                scrollOffset2 = 0;
                int i2 = 0 + (nextState == 15 ? 0 : nextState == 2 ? 1 : nextState == 16 ? 2 : 18);
                cellData = copyByteRange(cellColors, getTileA(i2), getTileB(i2), 2);
                if (nextState == 15) {
                    tileMap2 = loadShortArray(553, getWidth2(doorIndices, 3));
                    break;
                } else if (nextState == 22) {
                    if (findEntry(23, 2) != -1 || findEntry(24, 2) != -1 || findEntry(25, 2) != -1 || findEntry(27, 2) != -1) {
                        cellData = spliceBytes(cellData, new byte[]{}, cellData.length, 0, 2);
                    }
                    if (findEntry(28, 2) != -1) {
                        cellData = spliceBytes(cellData, new byte[]{}, cellData.length, 0, 2);
                    }
                    if (findEntry(28, 2) != -1 && findEntry(45, 1) != -1) {
                        cellData = spliceBytes(cellData, new byte[]{}, cellData.length, 0, 2);
                    }
                    if (findEntry(34, 2) != -1 || findEntry(35, 2) != -1) {
                        cellData = spliceBytes(cellData, new byte[]{}, cellData.length, 0, 2);
                    }
                    if (findEntry(35, 2) != -1) {
                        cellData = spliceBytes(cellData, new byte[]{}, cellData.length, 0, 2);
                    }
                    if (findEntry(33, 2) != -1) {
                        cellData = spliceBytes(cellData, new byte[]{}, cellData.length, 0, 2);
                    }
                    if (findEntry(32, 2) == -1 && findEntry(33, 2) == -1) {
                        break;
                    } else {
                        cellData = spliceBytes(cellData, new byte[]{}, cellData.length, 0, 2);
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
                actionPending = false;
                targetUnit = 100;
                lastX = (short) tileLeft(getUnitX(selectedIndex), getUnitY(selectedIndex));
                lastY = (short) tileTop(getUnitY(selectedIndex));
                if (attackResult == 0 && defenseResult == 0) {
                    camX = getUnitX(selectedIndex);
                    armorPoints = getUnitY(selectedIndex);
                } else {
                    camX = attackResult;
                    armorPoints = defenseResult;
                }
                computeMoveMap();
                lastSelected = -1;
                dirtyFlag = true;
                pathReady = true;
                break;
            case 5:
            case 9:
            case 20:
                if (!isGameOver && maxTurns != -1) {
                    tileMap2 = splitPages(copyByteRange(spriteData2, frameOffsets[maxTurns], 1, frameOffsets[maxTurns + 1] - frameOffsets[maxTurns]), frameOffsets[maxTurns], getWidth2(doorIndices, 1));
                    maxTurns = -1;
                }
                if (nextState == 5 && tileMap2.length >= getHeight(doorIndices, 1) / getLineHeight() - 1) {
                    nextState = 9;
                    setupState(nextState);
                }
                lastCost = 0;
                cursorIndex = 0;
                drawOffsetX = (128 - animPhase2) / 2;
                cellSize = (176 - cameraY2) / 2;
                break;
            case 6:
                lastCost = 0;
                tileMap2 = loadShortArray(557, getWidth2(doorIndices, 1));
                break;
            case 7:
                tileMap2 = loadShortArray(556, getWidth2(doorIndices, 1));
                break;
            case 8:
                resetCounter = 0;
                break;
            case 11:
            case 18:
                drawOffsetX = 128 - animPhase2;
            case 13:
            case 17:
                if (drawOffsetX == 0) {
                    drawOffsetX = 0;
                }
                cellSize = 176 - cameraY2;
                cursorIndex = 0;
                break;
            case 12:
                firstFrame = true;
                isDirty = false;
                animFrame2 = 0;
                animStep2 = 0;
                animPhase = 0;
                break;
            case 14:
                tileMap2 = loadShortArray(mapWidthTiles, getWidth2(doorIndices, 3));
                lastCost = 0;
                break;
            case 19:
                SoundManager.queueSound(0);
                altTileData = new byte[0];
                for (int index2 = 0; index2 < cellFlags2.length; index2++) {
                    if (cellFlags2[index2] != 0) {
                        byte[] segment = copyByteRange(spriteData2, frameOffsets[447 + index2], 1, frameOffsets[447 + index2 + 1] - frameOffsets[447 + index2]);
                        byte b = cellFlags2[index2] == 1 ? (byte) 118 : (byte) 116;
                        altTileData = spliceBytes(altTileData, new byte[]{b, -1}, altTileData.length, 0, 2);
                        altTileData = spliceBytes(altTileData, segment, altTileData.length, 0, segment.length);
                    }
                }
                attributes = splitPages(altTileData, 0, getWidth2(doorIndices, 1));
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
        drawOverlay();
    }

    private static void setupState(int i) {
        if (i == 0) {
            loadCellImage(i, cacheSize);
            return;
        }
        int index = spawnTable[i];
        if (i == 4) {
            loadCellImage(i, keyState);
            return;
        }
        if (i == 1 && inputMode != 0) {
            index += inputMode == 2 ? 2 : 1;
        }
        selectedIndex2 = index;
        int[] bounds;
        mapWidth = (short) (((bounds = computeBounds(selectedIndex2))[2] - bounds[0]) / tileWidth);
        mapHeight = (short) ((bounds[3] - bounds[1]) / tileHeight);
        animPhase2 = bounds[2] - bounds[0] < 128 ? bounds[2] - bounds[0] : 128;
        cameraY2 = bounds[3] - bounds[1] < 176 ? bounds[3] - bounds[1] : 176;
        collectObjects(selectedIndex2, true);
    }

    private static void loadCellImage(int mode, int value) {
        System.gc();
        if (mode == 0) {
            saveData = loadTileData(new StringBuffer().append("").append(value / 8).toString(), (byte) (value % 8), 0);
            if (!hasEntry(cacheSize)) {
                saveData = spliceBytes(saveData, new byte[saveData[0] * saveData[1]], saveData.length, 0, 1);
            } else {
                if (eventFlags[53] >> 10 == cacheSize) {
                    saveData[3 + (7 * saveData[0])] = 0;
                    saveData[4 + (7 * saveData[0])] = 0;
                }
                saveData = spliceBytes(saveData, getEntry(buffer, value, saveData[0] * saveData[1]), saveData.length, 0, 1);
            }
            keyState = saveData[2];
        } else {
            saveData = loadTileData("", (byte) value, 4);
        }
        if (saveData == null) {
            return;
        }
        if (mode == 0 || mode == 4) {
            tileWidth = 16;
            tileHeight = 16;
            bgMask = getBlock(bgBitmap, keyState, true);
            terrainCost = getBlock(altMask, keyState, false);
            if (keyState == 0) {
                releaseImage(4);
                fadeLevel = 3;
            } else if (keyState == 1) {
                releaseImage(3);
                fadeLevel = 4;
            } else if (keyState == 2) {
                fadeLevel = 7;
            }
        }
        mapWidth = (short) saveData[0];
        mapHeight = (short) saveData[1];
        animPhase2 = saveData[0] * tileWidth;
        cameraY2 = saveData[1] * tileHeight;
        cursorX5 = animPhase2 - 128;
        lives = cameraY2 - (176 - tileHeight);
        boardCols = (128 + tileWidth - 1) / tileWidth + 1;
        boardRows = (176 - cellSize + tileHeight - 1) / tileHeight + 1;
        if (mapWidth < boardCols) {
            boardCols = mapWidth;
        }
        if (mapHeight < boardRows) {
            boardRows = mapHeight;
        }
    }

    private static void scrollTiles() {
        int colTile = cursorX4 / tileWidth;
        int rowTile = cursorY3 / tileHeight;
        if (colTile != hitCount) {
            int tile;
            int slot;
            if (colTile < hitCount) {
                count--;
                if (count < 0) {
                    count = boardCols - 1;
                }
                tile = colTile;
                slot = count;
            } else {
                slot = count;
                count++;
                if (count >= boardCols) {
                    count = 0;
                }
                tile = colTile + boardCols - 1;
            }
            colIndex[slot] = tile;
            for (int row = 0; row < boardRows; row++) {
                drawCell(screenGraphics, saveData, fadeLevel, slot * tileWidth, row * tileHeight, tile, columnBounds[row], actionLocked ? 2 : 3, active);
            }
        }
        if (rowTile != levelCount) {
            int tile;
            int rowSlot;
            if (rowTile < levelCount) {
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
            columnBounds[rowSlot] = tile;
            for (int col = 0; col < boardCols; col++) {
                drawCell(screenGraphics, saveData, fadeLevel, col * tileWidth, rowSlot * tileHeight, colIndex[col], tile, actionLocked ? 2 : 3, active);
            }
        }
        hitCount = colTile;
        levelCount = rowTile;
    }

    private static void drawOverlay() {
        paintTiles(new int[]{0, 0, boardCols * tileWidth, boardRows * tileHeight});
        if (gameState == 4) {
            for (int i = 0; i < blockedTiles.length / 2; i++) {
                if (blockedTiles[i * 2] > 0 || blockedTiles[(i * 2) + 1] > 0) {
                    drawSprites(screenGraphics, 121, tileLeft(blockedTiles[i * 2], blockedTiles[(i * 2) + 1]) + (bannerX / 2), tileTop(blockedTiles[(i * 2) + 1]) + bannerY, false, emptyInts);
                }
            }
            if (showHints) {
                for (byte col = 0; col < levelMeta[0]; col = (byte) (col + 1)) {
                    for (byte row = 0; row < levelMeta[1]; row = (byte) (row + 1)) {
                        if ((blockedTiles.length != 2 || col != 3 || row != 2 && row != 3 && row != 4) && cellAt(levelMeta, col, row) != -100) {
                            drawUnitAt(screenGraphics, col, row, 0, 0, 0);
                        }
                    }
                }
            }
        }
    }

    private static void paintTiles(int[] bounds) {
        if (gameState != 0 && gameState != 4) {
            drawSprites(screenGraphics, selectedIndex2, 0, 0, false, bounds);
            return;
        }
        hitCount = cursorX4 / tileWidth;
        levelCount = cursorY3 / tileHeight;
        ringY = 0;
        count = 0;
        for (int col = 0; col < boardCols; col++) {
            colIndex[col] = hitCount + col;
            for (int row = 0; row < boardRows; row++) {
                columnBounds[row] = levelCount + row;
                if (col >= bounds[0] / tileWidth && col <= bounds[2] / tileWidth && row >= bounds[1] / tileHeight && row <= bounds[3] / tileHeight) {
                    drawCell(screenGraphics, saveData, fadeLevel, col * tileWidth, row * tileHeight, colIndex[col], columnBounds[row]);
                }
            }
        }
    }

    private static void paintRegion(int[] rects, int pass) {
        if (pass == 1) {
            updateCellScores();
        }
        for (int r = 0; r < rects.length / 2; r++) {
            if (rects[r * 2] < hitCount + boardCols && rects[(r * 2) + 1] < levelCount + boardRows && rects[r * 2] >= hitCount && rects[(r * 2) + 1] >= levelCount) {
                int screenX = (rects[r * 2] - hitCount + count) % boardCols * 16;
                int screenY = (rects[(r * 2) + 1] - levelCount + ringY) % boardRows * 16;
                if (rects[r * 2] >= hitCount && rects[r * 2] <= hitCount + boardCols) {
                    drawCell(screenGraphics, saveData, fadeLevel, screenX, screenY, rects[r * 2], rects[(r * 2) + 1], pass, active);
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

    private static void drawCell(Graphics graphics, byte[] data, short fade, int x, int y, int tile, int column) {
        drawCell(graphics, data, fade, x, y, tile, column, 1, active);
    }
}
