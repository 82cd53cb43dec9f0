import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain extends Canvas implements Runnable {
    public static GameMain instance = new GameMain();
    public static boolean running = true;
    public static byte[] resourceData;
    public static byte[] levelData;
    public static byte selectedMode;
    public static byte selectedLevel;
    public static byte selectedSlot;
    public static short[] frameOffsets;
    public static byte[] spriteData2;
    public static byte[] tileData;
    public static byte[] mapData;
    public static short[] unitTable;
    public static short[] itemTable;
    public static short[] levelTable;
    public static short[] enemyTable;
    public static short[] waveTable;
    public static short[] shopTable;
    public static boolean needsRedraw = true;
    public static byte difficulty2 = 1;
    public static byte aiLevel = 2;
    public static boolean showHints = true;
    public static boolean allyPassive = false;
    public static int gameState = -2;
    public static int nextState = -100;
    public static short[] tileMap2 = null;
    public static short[] attributes = null;
    public static int scrollOffset2 = 0;
    public static int cursorX4 = 0;
    public static int cursorY3 = 0;
    public static int mapOriginX;
    public static int mapOriginY;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int cellSize = 16;
    public static int drawOffsetX = 0;
    public static int primarySlotCount = 9;
    public static int secondarySlotCount = 11;
    /**
     * The arrays are sized once from the counts at class load; changing the counts later does not
     * resize them.
     */
    public static int[] primarySlots = new int[primarySlotCount];
    public static int[] secondarySlots = new int[secondarySlotCount];
    public static int cacheSize = 12;
    public static byte[] saveData = null;
    public static short selectedId = 0;
    public static byte[] buffer = new byte[48];
    public static Image backBuffer;
    public static Graphics screenGraphics;
    public static Graphics backBuffer2;
    public static int[] doorIndices = new int[0];
    public static int[] cellFlags = new int[0];
    public static int[] cellIds = new int[0];
    public static int[] extraRects = new int[0];
    public static int animFrame3 = 0;
    public static long startTime = 0L;
    public static int cursorIndex = 0;
    public static int scrollOffset = 0;
    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * Used as a rect: left 0, top 0, right 128, bottom 176.
     */
    public static final int[] emptyInts = {0, 0, 128, 176};
    public static int[] activeLayout;
    public static int fromSlot;
    public static int focusIndex;
    public static int dragOffset;
    public static boolean quitRequested;
    public static int activeItem;
    public static int callTarget;
    public static int turnCount;
    public static int ammo;
    public static Image titleImage;
    public static int[] levelIds;
    public static short lastCost;
    public static int menuIndex;
    public static byte[] buffer2;
    public static int comboCount;
    public static int comboTimer;
    public static int blinkCount;
    public static boolean aiThinking;
    public static int pendingUnit;
    public static int soundVolume;
    public static int cursorBaseIndex;
    public static short followState;
    public static int anchorX;
    public static short menuX;
    public static short jumpHeight;
    public static short gravity;
    public static int defaultState;
    public static byte[] altTileData;
    public static short mapWidthTiles;
    public static int energy;
    public static boolean inMenu;
    public static boolean actionLocked;
    public static boolean actionPending;
    public static short[] boardOwners;
    public static byte rowStride;
    public static short[] rowLengths;
    public static byte[] cellColors;
    public static byte[] slotFlags;
    public static short[] cellValues;
    public static int cursorX2;
    public static int cellX;
    public static int activeUnit;
    public static int cursorSaveX;
    public static int cursorSaveY;
    public static int hoverX;
    public static int deaths;
    public static int currentPage;
    public static int dragSource;
    public static int battleMode;
    public static int targetUnit;
    public static boolean attackPending;
    public static boolean isBusy;
    public static boolean moveLocked;
    public static boolean allUnitsDone;
    public static int selectedTarget;
    public static boolean cycleFlag;

    // Maps a text id to the icon shown beside it, or -1 when there is none.
    private static int mapKeyToIndex(int key) {
        int index = -1;
        switch (key) {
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

    private static void drawLevelSelect() {
        // Each rect takes four ints, so the number of rects is the number of visible lines.
        int linesPerPage = cellFlags.length / 4;
        // The offset is captured before the key is applied, so a scroll also forces the title to
        // redraw.
        int listBase = scrollOffset;
        if (animFrame3 == 1) {
            if (cursorIndex > 0) {
                cursorIndex--;
            } else if (scrollOffset > 0) {
                scrollOffset--;
            } else {
                cursorIndex = linesPerPage - 1;
                scrollOffset = levelIds.length - linesPerPage;
            }
        } else if (animFrame3 == 6) {
            if (cursorIndex < linesPerPage - 1) {
                cursorIndex++;
            } else if (scrollOffset < levelIds.length - linesPerPage) {
                scrollOffset++;
            } else {
                cursorIndex = 0;
                scrollOffset = 0;
            }
        }
        animFrame3 = 0;
        cursorY = getBottom(cellFlags, cursorIndex);
        if (needsRedraw || listBase != scrollOffset) {
            drawImageAligned(screenGraphics, 1, 64 - getImage(1).getWidth() / 2, 10, 0, activeLayout);
            needsRedraw = false;
        }
        clipToRect(backBuffer2, activeLayout);
        backBuffer2.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 0, 0, 0);
        drawMap();
        for (int i = 0; i < linesPerPage; i++) {
            drawItem(backBuffer2, levelIds[i + scrollOffset] + 478, cellFlags, i, 5);
        }
        drawEntryCursor(backBuffer2, cursorIndex);
        // Arrows are drawn only when more entries lie above or below the visible page.
        if (scrollOffset > 0) {
            drawFrameAnchored(backBuffer2, 58, 59 - getFrameWidth(58), 176 - getFrameHeight(58), 0, activeLayout);
        }
        if (scrollOffset < levelIds.length - linesPerPage) {
            drawFrameAnchored(backBuffer2, 57, 69, 176 - getFrameHeight(57), 0, activeLayout);
        }
    }

    private static void drawMenu() {
        // A value of 120 toggles or cycles the selected option rather than moving the cursor.
        if (animFrame3 == 120) {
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
                    if (difficulty2 > 0) {
                        difficulty2--;
                        break;
                    }
                    difficulty2 = 2;
                    break;
                case 3:
                    if (aiLevel < 2) {
                        aiLevel++;
                        break;
                    }
                    aiLevel = 0;
                    break;
                case 4:
                    showHints = !showHints;
                    break;
                case 5:
                    allyPassive = !allyPassive;
                    break;
                default:
                    break;
            }
            needsRedraw = true;
        }
        if (needsRedraw) {
            drawOverlay();
            drawLabel(screenGraphics, 481, 495, 496);
            drawItem(screenGraphics, 506, doorIndices, 1, 0);
            drawItem(screenGraphics, SoundManager.isSoundEnabled() ? 511 : 512, doorIndices, 2, 0);
            drawItem(screenGraphics, 507, doorIndices, 3, 0);
            drawItem(screenGraphics, SoundManager.isVibrationEnabled() ? 511 : 512, doorIndices, 4, 0);
            drawItem(screenGraphics, 508, doorIndices, 5, 0);
            // 513 + difficulty2 and 516 + aiLevel select one of three consecutive text ids, so
            // both values must stay within 0 to 2.
            drawItem(screenGraphics, 513 + difficulty2, doorIndices, 6, 0);
            drawItem(screenGraphics, 509, doorIndices, 7, 0);
            drawItem(screenGraphics, 516 + aiLevel, doorIndices, 8, 0);
            drawItem(screenGraphics, 510, doorIndices, 9, 0);
            drawItem(screenGraphics, showHints ? 511 : 512, doorIndices, 10, 0);
            drawItem(screenGraphics, 519, doorIndices, 11, 0);
            drawItem(screenGraphics, allyPassive ? 511 : 512, doorIndices, 12, 0);
        }
        if (animFrame3 != 0 || needsRedraw) {
            switch (animFrame3) {
                case 1:
                    menuIndex = menuIndex > 0 ? menuIndex - 1 : 5;
                    break;
                case 6:
                    menuIndex = menuIndex < 5 ? menuIndex + 1 : 0;
                    break;
                default:
                    break;
            }
            animFrame3 = 0;
            needsRedraw = false;
            // Labels sit in the odd rects and values in the even ones, so the cursor tracks the
            // value rect of row menuIndex.
            cursorX = getRight(doorIndices, 2 + menuIndex * 2);
            cursorY = getBottom(doorIndices, 2 + menuIndex * 2);
        }
    }

    private static int[] getRects(int[] r, int i) {
        return buildRect(r, i, false);
    }

    private static int[] buildRect(int[] r, int i, boolean screen) {
        // Rects are left, top, right, bottom; off-screen targets are shifted by drawOffsetX and
        // cellSize.
        return screen
                ? new int[]{getLeft(r, i), getTop(r, i), getRight(r, i), getBottom(r, i)}
                : new int[]{getLeft(r, i) + drawOffsetX, getTop(r, i) + cellSize, getRight(r, i) + drawOffsetX, getBottom(r, i) + cellSize};
    }

    private static void drawItem(Graphics g, int sprite, int[] r, int i, int anchor) {
        // A text id covers frameOffsets[id] up to frameOffsets[id + 1] in spriteData2, so the
        // table needs one entry past the last id.
        drawSprite(g, spriteData2, frameOffsets[sprite], frameOffsets[sprite + 1], r, i, anchor);
    }

    private static void drawItemBytes(Graphics g, byte[] bytes, int[] r, int i, int anchor) {
        drawSprite(g, bytes, (short) 0, (short) bytes.length, r, i, anchor);
    }

    private static void drawSprite(Graphics g, byte[] bytes, short charPos, short charLimit, int[] r, int i, int anchor) {
        int[] rect = buildRect(r, i, g == screenGraphics);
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

    private static void drawHighlight(Graphics g, int iconID, int startFrame, int selection) {
        int[] r = getRects(cellIds, selection);
        if (iconID >= 0) {
            drawSprites(g, iconID, (r[0] + r[2]) / 2, r[3] - 1, false, emptyInts);
        }
        // A positive count is printed under the cell only in states 15 and 26; a negative one
        // marks the cell crossed out only in state 16.
        if (startFrame > 0 && (gameState == 15 || gameState == 26)) {
            drawBytes(g, toDigits(startFrame), (r[0] + r[2]) / 2, r[3] + 3, 5, activeLayout);
        } else if (startFrame < 0 && gameState == 16) {
            // crossed-out cell
            g.setClip(r[0], r[1], r[2] - r[0], r[3] - r[1]);
            g.setColor(0xff0000);
            g.drawLine(r[0], r[1], r[2], r[3]);
            g.drawLine(r[2], r[1], r[0], r[3]);
        }
    }

    private static void drawNameEntry() {
        // More than 28 characters, or four rows of seven, needs a fifth row.
        int lines = frameOffsets[556] - frameOffsets[555] > 28 ? 5 : 4;
        if (animFrame3 != 0) {
            switch (animFrame3) {
                case 1:
                    comboTimer--;
                    if (comboTimer < 0) {
                        comboTimer = lines - 1;
                    }
                    break;
                case 2:
                    comboCount--;
                    if (comboCount < 0) {
                        comboCount = 6;
                    }
                    break;
                case 5:
                    comboCount++;
                    if (comboCount > 6) {
                        comboCount = 0;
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
            animFrame3 = 0;
        }
        int startY = getTop(doorIndices, 2);
        int startX = getLeft(doorIndices, 2);
        int width = getWidth2(doorIndices, 2);
        int height = getHeight(doorIndices, 2);
        // Spare height is split evenly between rows; columns sit at eighths of the width, so a
        // width of 128 puts them at 16, 32 and so on up to 112.
        int pad = height / lines - getLineHeight();
        if (needsRedraw) {
            drawLabel(screenGraphics, 486, 495, 0);
            int index = 0;
            for (int i = 0; i < lines; i++) {
                for (int j = 0; j < 7; j++) {
                    drawChar(screenGraphics, spriteData2[frameOffsets[555] + index], startX + width * (j + 1) / 8, startY, 5, activeLayout);
                    index++;
                }
                startY += getLineHeight() + pad;
            }
            needsRedraw = false;
            drawMap();
        } else {
            drawMap();
            if (buffer2 != null) {
                drawSprite(backBuffer2, buffer2, (short) 0, (short) buffer2.length, doorIndices, 1, 5);
            }
            backBuffer2.setColor(0xffffff);
            clipToRect(backBuffer2, emptyInts);
            // blinking text caret
            if (blinkCount++ < 5 && buffer2.length < 6) {
                // Text is drawn centred, so its right edge lies half the measured width to the
                // right of the centre.
                int col = 65 + measureText(buffer2, 0, buffer2.length) / 2;
                backBuffer2.drawLine(col, getTop(doorIndices, 1) + 3, col, getBottom(doorIndices, 1) - 3);
            }
            if (blinkCount > 10) {
                blinkCount = 0;
            }
            backBuffer2.drawRect(startX + width * (comboCount + 1) / 8 - 8, startY + (getLineHeight() + pad) * comboTimer - 7, 17, 14);
        }
        drawCounters(backBuffer2, 0, buffer2.length > 0 ? 497 : 0);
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
     * indices holds (id, count) pairs, and values holds width shorts per id: icon, then a byte
     * value, then a text id, with a number fourth in state 22.
     */
    private static void drawList(Graphics g, byte[] indices, short[] values, byte width) {
        if (needsRedraw) {
            // soundVolume holds the number of visible rows here and is only recomputed when a
            // redraw is due.
            soundVolume = cellIds.length / 4;
        }
        if (indices.length > 0) {
            int total = indices.length / 2;
            if (cursorBaseIndex > soundVolume - 1) {
                cursorBaseIndex = (byte) (soundVolume - 1);
            }
            if (animFrame3 == 2) {
                if (cursorBaseIndex > 0) {
                    cursorBaseIndex--;
                } else if (scrollOffset2 > 0) {
                    scrollOffset2--;
                }
            } else if (animFrame3 == 5) {
                if (cursorBaseIndex < soundVolume - 1) {
                    cursorBaseIndex++;
                } else if (soundVolume + scrollOffset2 <= total - 1) {
                    scrollOffset2++;
                }
            }
            // -1 means no entry is selected; handleAction tests for it before acting.
            anchorX = -1;
            drawMap();
            // Draws at most one page, stopping early when the list is shorter than a page.
            for (int i = scrollOffset2; i <= minInt(soundVolume, total) + scrollOffset2 - 1; i++) {
                drawHighlight(g, (byte) (gameState == 15 ? getCellSprite(indices[i * 2]) : values[indices[i * 2] * width]), indices[i * 2 + 1], i - scrollOffset2);
            }
            cursorX = getRight(cellIds, cursorBaseIndex);
            cursorY = getBottom(cellIds, cursorBaseIndex);
            drawCursor();
            if (scrollOffset2 > 0) {
                drawFrameAnchored(backBuffer2, 55, 1, 25, 0, activeLayout);
            }
            if (scrollOffset2 + soundVolume <= total - 1) {
                drawFrameAnchored(backBuffer2, 54, 128 - getFrameWidth(54) - 1, 25, 0, activeLayout);
            }
            byte count = (byte) (cursorBaseIndex + scrollOffset2);
            if (count < indices.length / 2) {
                // anchorX is the index of the selected pair within cellColors, offset to the
                // section for the current state.
                anchorX = (short) (count * 2 + getTileA(gameState == 15 ? 0 : gameState == 2 ? 1 : 2));
                if (gameState == 15) {
                    loadSprite(anchorX, (short) indices[count * 2], (short) indices[count * 2 + 1], sumUnitDamage(), sumUnitRange(), 0);
                    lastCost = drawPagedText(g, altTileData, attributes, lastCost, getRects(doorIndices, 3), 2, true);
                    // Cleared so the second paged draw sees no pending key.
                    animFrame3 = 0;
                    drawPagedText(g, spriteData2, tileMap2, lastCost, getRects(doorIndices, 3), 0, false);
                } else {
                    byte index = indices[count << 1];
                    jumpHeight = (short) indices[(count << 1) + 1];
                    menuX = values[index * width];
                    gravity = unsignedByte(values[index * width + 1]);
                    // In state 16, a negative count replaces the description with text 476.
                    if (gameState == 16 && cellColors[anchorX + 1] < 0) {
                        mapWidthTiles = 476;
                    } else {
                        mapWidthTiles = unsignedByte(values[index * width + 2]);
                    }
                    altTileData = copyByteRange(spriteData2, frameOffsets[mapWidthTiles], 1, frameOffsets[mapWidthTiles + 1] - frameOffsets[mapWidthTiles]);
                    if (gameState == 22) {
                        byte[] numbers = toDigits(unsignedByte(values[index * width + 3]));
                        altTileData = spliceBytes(altTileData, copyByteRange(spriteData2, frameOffsets[546], 1, frameOffsets[547] - frameOffsets[546]), altTileData.length, 0, 1);
                        altTileData = spliceBytes(altTileData, numbers, altTileData.length, 0, 1);
                    }
                    attributes = splitPages(altTileData, 0, 108);
                    lastCost = drawPagedText(g, altTileData, attributes, lastCost, getRects(doorIndices, 3), 0, true);
                }
                if (count == 0 && gameState == 16) {
                    if (buffer2 != null) {
                        drawItemBytes(g, buffer2, doorIndices, 2, 5);
                    }
                } else {
                    drawItem(g, gravity, doorIndices, 2, 5);
                }
            }
            animFrame3 = 0;
            needsRedraw = false;
        }
    }

    /**
     * Builds the stat sheet for one unit type as -2 separated text in altTileData, split into
     * 108-pixel pages in attributes.
     */
    private static void loadSprite(int id, short type, short source, int shema, int classification, int subclassification) {
        jumpHeight = source;
        gravity = unsignedByte(getItemIcon(type));
        menuX = getCellSprite(type);
        mapWidthTiles = 553;
        int[] frames = {
                -1,
                getStatValue(type, 0),
                getStatBonus(type, 0),
                -1,
                -1,
                getStatValue(type, 1),
                getStatBonus(type, 1),
                getItemTier(type),
                -1,
                gameState == 15
                        ? (int) getUnitPower(type)
                        : (int) getActorCost(id),
                getItemCount(type),
                getItemRange(type),
                -1,
                -1
        };
        int extraFlags;
        // extra text ids are packed five bits each, three per entry
        if ((extraFlags = rowLengths[type * rowStride + 5] & 31) > 0) {
            frames = resizeIntArray(frames, frames.length + extraFlags);
            // base is one below the first new slot, so base + 1 through base + extraFlags fill
            // exactly the added entries.
            int base = frames.length - extraFlags - 1;
            for (int i = 1; i <= extraFlags; i++) {
                // Worked example: for i = 1 the id is in bits 5 to 9 of word 5, for i = 2 in bits
                // 10 to 14, and for i = 3 in bits 0 to 4 of word 6; each is added to 428.
                frames[base + i] = 428 + (rowLengths[type * rowStride + 5 + i / 3] >> 5 * (i % 3) & 31);
            }
        }
        int offset = 0;
        // The assembled text must fit in 500 bytes; it is trimmed to its used length below.
        altTileData = new byte[500];
        for (int i2 = 0; i2 < frames.length; i2++) {
            byte[] bytes = null;
            // A -1 entry becomes a lone -2 byte, and every non-empty piece is also terminated with
            // -2.
            if (frames[i2] == -1) {
                altTileData[offset] = -2;
                offset++;
            } else if (i2 >= 13) {
                int textId = frames[i2];
                bytes = copyByteRange(spriteData2, frameOffsets[textId], 1, frameOffsets[textId + 1] - frameOffsets[textId]);
            } else {
                // Positions 1 and 5 show shema as a change, positions 2 and 6 show classification,
                // position 3 shows subclassification, and the rest show no change.
                int delta = i2 == 1 || i2 == 5 ? shema : (i2 == 2 || i2 == 6 ? classification : (i2 == 3 ? subclassification : 0));
                bytes = getSprite(frames[i2], frames[i2] + delta);
            }
            if (bytes != null) {
                byte[] suffix = spliceBytes(bytes, new byte[]{-2}, bytes.length, 0, 1);
                System.arraycopy(suffix, 0, altTileData, offset, suffix.length);
                offset += suffix.length;
            }
        }
        altTileData = resizeByteArray(altTileData, offset);
        attributes = splitPages(altTileData, 0, 108);
    }

    // The number, followed by the changed value between the glyphs 113 and 114 when it differs.
    private static byte[] getSprite(int number, int cost) {
        byte[] encoded = toDigits(number);
        if (cost != number) {
            byte[] opened = spliceBytes(encoded, new byte[]{113}, encoded.length, 0, 1);
            // A changed value below 1 is shown as 1, or as 0 when the base number is 0. Example:
            // number 5 and cost 7 give the digits of 5, then 113, the digits of 7, then 114.
            byte[] costDigits = toDigits(cost < 1 ? (number == 0 ? 0 : 1) : cost);
            byte[] joined = spliceBytes(opened, costDigits, opened.length, 0, costDigits.length);
            encoded = spliceBytes(joined, new byte[]{114}, joined.length, 0, 1);
        }
        return encoded;
    }

    private static void handleAction() {
        switch (gameState) {
            case 0:
                if (!actionLocked && !actionPending && !inMenu) {
                    nextState = 13;
                    return;
                }
                return;
            case 1:
                switch (levelIds[cursorIndex + scrollOffset]) {
                    case 0:
                        loadGame(true);
                        // The upper bits of boardOwners[1] above bit 10 give the cache size.
                        cacheSize = (short) (boardOwners[1] >> 10);
                        nextState = 0;
                        break;
                    case 1:
                        // Continuing needs the "G" record store; without it a message is shown
                        // instead.
                        if (!recordStoreExists("G")) {
                            requestMap(467, 1, 6);
                            break;
                        }
                        setPendingAction(1, -1);
                        break;
                    case 2:
                        actionLocked = false;
                        scrollOffset = 0;
                        loadDataTables();
                        loadAuxTables();
                        cursorX2 = 0;
                        aiThinking = true;
                        saveData = null;
                        activeUnit = 0;
                        cacheSize = (short) (boardOwners[1] >> 10);
                        slotFlags = new byte[10];
                        buffer = new byte[48];
                        actionPending = true;
                        cursorSaveX = getEntityX(activeUnit) - cursorX4 / tileWidth;
                        cursorSaveY = getEntityY(activeUnit) - cursorY3 / tileHeight;
                        callTarget = 0;
                        turnCount = 0;
                        ammo = 0;
                        cellX = 0;
                        energy = 50;
                        hoverX = -1;
                        deaths = -1;
                        currentPage = -1;
                        dragSource = -1;
                        battleMode = -1;
                        cellValues = new short[0];
                        requestMap(457, 27, 6);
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
                        requestMap(464, 1, 6);
                        nextState = 20;
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                // The turn ends only when every unit is done and nothing is busy, pending, locked
                // or targeted; state 22 then returns to followState.
                if (allUnitsDone && !isBusy && pendingUnit == -1 && !attackPending && !actionLocked && targetUnit == 100 && activeUnit == 0) {
                    cycleFlag = false;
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
                    nextState = defaultState;
                    setInputDelay(500);
                }
                break;
            case 8:
                // 120 is the value drawMenu treats as a toggle of the current option.
                animFrame3 = 120;
                return;
            case 10:
                {
                    // The grid is seven columns wide, so the character index is column plus seven
                    // times row.
                    int ch = comboCount + comboTimer * 7;
                    if (buffer2 == null) {
                        buffer2 = new byte[0];
                    }
                    // the last key of the grid deletes a character
                    if (ch == 7 * (frameOffsets[556] - frameOffsets[555] > 28 ? 5 : 4) - 1) {
                        buffer2 = resizeByteArray(buffer2, buffer2.length - 1);
                        return;
                    }
                    // Names are capped at six characters, matching the caret test in
                    // drawNameEntry.
                    if (buffer2.length < 6) {
                        buffer2 = resizeByteArray(buffer2, buffer2.length + 1);
                        buffer2[buffer2.length - 1] = spriteData2[frameOffsets[555] + ch];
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
                if (anchorX != -1 && fromSlot == -1) {
                    defaultState = gameState;
                    nextState = 17;
                    return;
                }
                break;
            case 16:
                if (anchorX != -1) {
                    // cellColors holds (id, count) pairs; a positive count opens the item,
                    // otherwise it is unlocked for 30 energy with a count of 1.
                    if (cellColors[anchorX + 1] > 0) {
                        activeItem = cursorBaseIndex + scrollOffset2;
                        nextState = 3;
                        return;
                    }
                    if (energy >= 30) {
                        energy -= 30;
                        cellColors[anchorX + 1] = 1;
                        needsRedraw = true;
                        return;
                    }
                }
                break;
            case 17:
                nextState = defaultState;
                return;
            case 20:
                if (defaultState == 15) {
                    scrollOffset2 = 0;
                    removeRange(0, anchorX, 2);
                    nextState = defaultState;
                    return;
                }
                if (defaultState == 1) {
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
                // cellValues holds ten shorts per item, and the upgraded stat sits at offset 3
                // plus the cursor row; each stat stops at 10.
                if (cellValues[activeItem * 10 + 3 + cursorIndex] >= 10) {
                    startTime = 0L;
                    requestMap(468, 21, 6);
                    return;
                }
                cellValues[activeItem * 10 + 3 + cursorIndex]++;
                setUnitType(activeItem, getUnitType(activeItem) + 1);
                // Adds one and a half times the value with integer division, so 4 becomes 10 and 3
                // becomes 7.
                setUnitDy(activeItem, getUnitDy(activeItem) + 3 * getUnitDy(activeItem) / 2);
                return;
            case 22:
                selectedTarget = -1;
                cycleFlag = false;
                isBusy = false;
                moveLocked = false;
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
                // Moves dragOffset units from the source pair to the target pair, and drops the
                // target pair when its count falls to zero or below.
                cellColors[fromSlot * 2 + 1] -= dragOffset;
                if (focusIndex < getTileB(0)) {
                    cellColors[focusIndex * 2 + 1] += dragOffset;
                    if (cellColors[focusIndex * 2 + 1] <= 0) {
                        removeRange(0, focusIndex * 2, 2);
                    }
                } else if (dragOffset > 0) {
                    cellColors = spliceBytes(cellColors, new byte[]{cellColors[fromSlot * 2], (byte) dragOffset}, getTileA(0) + getTileB(0) * 2, 0, 2);
                    shiftOffsets(0, 1, 2);
                }
                // The drag state is reset before returning to state 15, which checks fromSlot ==
                // -1 before allowing a selection.
                fromSlot = -1;
                focusIndex = -1;
                dragOffset = 0;
                nextState = 15;
                return;
            default:
                break;
        }
    }
}
