import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain extends Canvas implements Runnable {
    public static boolean hideEmptyCells = true;
    public static final int[] initialValues = {31, 1, 0};
    public static byte[] resourceData;
    public static byte[] resourceIndex;
    public static byte modeByte;
    public static short[] frameOffsets;
    public static byte[] textData;
    public static byte[] levelData;
    public static byte[] tileData;
    public static short[] entityTable;
    public static short[] spriteTable;
    public static short[] animTable;
    public static boolean needRedraw = true;
    public static boolean countersHidden = false;
    public static byte saveVersion = 1;
    public static byte sideCount = 2;
    public static byte hasSavedGame = 0;
    public static boolean soundEnabled = true;
    public static boolean paused = false;
    public static int menuState = -100;
    public static short[] textLines = null;
    public static short[] pageLines = null;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int scrollStep = 8;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int mapOffset;
    public static int maxScrollX = 0;
    public static int maxScrollY = 0;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int offsetY = 16;
    public static int offsetX = 0;
    public static byte[] scratchBytes = null;
    public static int viewCols = 9;
    public static int viewRows = 11;
    /**
     * These buffers are sized once from the initial view size and do not follow later changes to
     * viewCols or viewRows.
     */
    public static int[] columnBuffer = new int[viewCols];
    public static int[] rowBuffer = new int[viewRows];
    public static int currentSector = 12;
    public static byte terrainStyle = 0;
    public static byte[] mapData = null;
    public static short selectedIndex = 0;
    public static int frameCount = 0;
    public static int tickCount = 0;
    public static byte[] exploredData = new byte[48];
    public static Image backBuffer;
    public static Graphics backBuffer2;
    public static int[] layoutRects = new int[0];
    public static int[] touchRects = new int[0];
    public static int[] menuRects = new int[0];
    public static int pressedKey = 0;
    public static long startTime = 0L;
    public static int timerValue = 0;
    public static int timerLimit = 0;
    public static final int[] screenRect = {0, 0, 128, 176};
    public static int[] viewRect;
    public static byte[] terrainTypes;
    public static byte[] terrainSource;
    public static long lastTick;
    public static int frameDelay;
    public static boolean running;
    public static int fps;
    public static long frameStart;
    public static long lastMoveTime;
    public static boolean moveRepeat;
    public static Image spriteImage;
    public static byte[] saveName;
    public static int previewStep;
    public static int previewSteps;
    public static boolean refreshFlag;
    public static short[] pageIds;
    public static short textScroll;
    public static short pageScroll;
    public static int pageMode;
    public static boolean textDirty;
    public static boolean tabsDirty;
    public static int pageIndex;
    public static int backgroundSprite;
    public static int endFlag;
    public static int money;
    public static boolean mapPreview;
    public static int menuSelection;
    public static int unitPixelX;
    public static int unitPixelY;
    public static byte[] movePath;
    public static boolean unitMoving;
    public static boolean centering;
    public static int messageId;
    public static int[] unitEntities;
    public static short[] entities;
    public static byte typeStride;
    public static short[] typeTable;
    public static byte[] playerStates;
    public static byte[] questFlags;
    public static byte[] gameFlags;
    public static short[] inventory;
    public static int pathIndex;
    public static int movesUsed;
    public static int turn;
    public static int[] pendingCells;
    public static int activeUnit;
    public static boolean closePreview;
    public static int cursorX;
    public static int cursorY;
    public static boolean mapDirty;
    public static int turnState;
    public static int totalEarned;
    public static int totalSpent;
    public static int seasonMarker;
    public static int eventTurn;
    public static int targetX;
    public static int targetY;
    public static int defaultAction;
    public static short[] unitData;

    private static void paintScene(Graphics graphics) {
        // Turn end takes two frames. The player unit with no moves left sets state 1. Later in the
        // same frame, the block at the bottom draws the indicator and sets state 2. The turn only
        // advances on the following frame.
        if (needRedraw && activeUnit == 0 && getUnitMoves(activeUnit) - movesUsed <= 0 && turnState == 0) {
            turnState = 1;
        }
        if (mapPreview) {
            drawPreview(graphics);
            return;
        }
        if (pendingCells != null) {
            int amount = 1;
            int count = 0;
            // Three values mean x, y and an amount. The cells reached are columns x-1..x+1 and
            // rows max(0,y-3)..min(height-1,y+1), which is at most 15 cells, or 30 ints, within
            // the 40 allocated. For example, (5,1,a) gives rows 0..2 and 9 cells. Any other length
            // is taken as ready-made x,y pairs revealed with amount 1.
            if (pendingCells.length == 3) {
                // a three-element request is expanded into the cells around the given point
                int centerX = pendingCells[0];
                int centerY = pendingCells[1];
                amount = pendingCells[2];
                pendingCells = new int[40];
                for (int x = centerX - 1; x <= centerX + 1; x++) {
                    for (int y = maxInt(0, centerY - 3); y <= minInt(mapData[1] - 1, centerY + 1); y++) {
                        pendingCells[count * 2] = x;
                        pendingCells[count * 2 + 1] = y;
                        count++;
                    }
                }
                pendingCells = resizeIntArray(pendingCells, count * 2);
            }
            revealCells(pendingCells, amount);
            // Cleared so the same request is revealed only once.
            pendingCells = null;
        }
        if (mapDirty || unitMoving || centering) {
            advanceMove();
            drawMap(graphics);
        }
        if (unitMoving) {
            short sprite = entities[unitEntities[activeUnit] * 4 + 3];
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
                drawUnitSprite(graphics, sprite, -scrollX + tileWidth / 2 + unitPixelX + offsetX,
                        -scrollY + tileHeight + unitPixelY + offsetY, flipped, viewRect);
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
                drawSprite(graphics, sprite, -scrollX + tileWidth / 2 + unitPixelX + offsetX,
                        -scrollY + tileHeight + unitPixelY + offsetY, false, viewRect);
            }
        }
        // The selector is drawn only while the player is idle on the map view. Any exception while
        // drawing it is ignored so the frame still completes.
        if (activeUnit == 0 && menuState == -100 && turnState == 0 && !unitMoving && !centering) {
            try {
                drawSelector(backBuffer2);
            } catch (Exception ignored) {}
        }
        if (turnState == 2) {
            turnState = 0;
            turn++;
            movesUsed = 0;
            onNewTurn();
            if (turn == 1) {
                messageId = 12;
            } else if (turn == 7) {
                messageId = 27;
            }
            for (int slot = 0; slot < getSlotCount(2); slot++) {
                int upkeep;
                // Upkeep is the base upkeep times (rank + 1): base 3 at rank 2 costs 9. Only slots
                // whose state byte (the second of each two-byte pair) is positive are charged.
                if ((upkeep = getUnitUpkeep(slot) * (getUnitRank(slot) + 1)) > 0
                        && playerStates[getSlotBase(2) + slot * 2 + 1] > 0) {
                    // The first slot that cannot be paid is disabled and the loop stops, so later
                    // slots are not charged this turn. If no slot stays positive, the end screen
                    // is shown instead of the dialog.
                    if (upkeep > money) {
                        playerStates[getSlotBase(2) + slot * 2 + 1] = -1;
                        int allGone = 1;
                        for (int other = 0; other < getSlotCount(2); other++) {
                            if (playerStates[getSlotBase(2) + other * 2 + 1] > 0) {
                                allGone = 0;
                            }
                        }
                        if (allGone != 0) {
                            messageId = -1;
                            menuSelection = -100;
                            textLines = splitLines(copyByteRange(textData, frameOffsets[463], 1,
                                    frameOffsets[464] - frameOffsets[463]), frameOffsets[463], 88);
                            hasSavedGame = (byte) (recordStoreExists("G") ? 1 : 0);
                            menuState = 24;
                            endFlag = 1;
                            break;
                        }
                        showDialog(476, 0, 6);
                        break;
                    }
                    money -= upkeep;
                }
            }
            // Ageing runs only on every 7th turn with no message pending. On turn 7 the message
            // set above blocks it, unless a game-over has reset the id to -1.
            if (messageId == -1 && turn % 7 == 0) {
                for (int index = 0; index < entities.length / 4; index++) {
                    if (entities[index * 4 + 2] >> 5 == 63 || entities[index * 4 + 2] >> 5 == 62) {
                        setEntityAge(index, getEntityAge(index) + 1);
                    }
                }
                if (gameFlags[6] == 1) {
                    messageId = 222;
                }
            }
            // The event lapses once more than 7 turns have passed and findEntity(29, 2) finds
            // nothing. Setting eventTurn to -1 keeps it from firing again.
            if (eventTurn > 0 && turn - eventTurn > 7 && findEntity(29, 2) == -1) {
                eventTurn = -1;
                messageId = 203;
            }
        }
        // Moving state 1 to 2 here, after the turn block above has run, makes the indicator sprite
        // show for at least one frame before the next turn is processed.
        if (activeUnit != 0 || turnState == 1) {
            if (turnState == 1) {
                turnState = 2;
            }
            drawSprite(graphics, 120, 113, 40, false, viewRect);
        }
        if (refreshFlag) {
            refreshFlag = false;
        }
        drawPanel(backBuffer2, -1, 494, 485);
    }

    private static void drawPreview(Graphics graphics) {
        // While the preview runs, mapData holds whichever sector was drawn last, so it is dropped
        // here before the normal view resumes.
        if (closePreview) {
            mapData = null;
            closePreview = false;
            mapPreview = false;
            changeState(0);
            menuState = 0;
            needRedraw = true;
            mapDirty = true;
            return;
        }
        centering = false;
        if (!mapDirty) {
            return;
        }
        int width = 4 * mapData[0];
        int height = 4 * mapData[1];
        previewSteps = 4;
        int left = (128 - width) / 2;
        int top = (176 - height) / 2;
        if (needRedraw) {
            graphics.setClip(0, 0, 128, 176);
            graphics.setColor(7237230);
            graphics.fillRect(0, 0, 128, 176);
            graphics.setColor(4866593);
            graphics.fillRect(left - 3, top - 3, width + 6, height + 6);
            graphics.setColor(0);
            graphics.fillRect(left, top, width, height);
            needRedraw = false;
        }
        int quarter = previewStep / 1;
        int sector;
        // The preview draws one sector per frame into a 2x2 block of a 4-wide sector grid.
        // Clamping the column and row to 2 keeps the block inside the grid. For currentSector 12,
        // steps 0..3 give sectors 8, 9, 12 and 13.
        if (isSectorAvailable(sector = minInt(2, currentSector % 4) + (minInt(2, currentSector / 4) + quarter / 2) * 4
                + quarter % 2)) {
            if (currentSector != sector) {
                mapData = null;
            }
            // Eight sectors share one resource, named "g" plus sector / 8 and indexed by sector %
            // 8. The sector's explored bits are appended after the tile data.
            mapData = loadTileData(new StringBuffer().append("g").append(sector / 8).toString(), (byte) (sector % 8), 0);
            mapData = spliceBytes(mapData, readSectorBits(exploredData, sector, mapData[0] * mapData[1]), mapData.length, 0, 1);
            terrainTypes = buildTerrainTable(terrainSource, terrainStyle, false);
            int[] colors = {terrainStyle == 0 ? 9143136 : 9275774, terrainStyle == 0 ? 10995649 : 9275774, 1300248,
                    14142227, terrainStyle == 0 ? 1652003 : 4344131, 922895, 14142227};
            for (int x = 0; x < mapData[0]; x++) {
                for (int y = previewStep % 1 * mapData[1] / 1; y < previewStep % 1 * mapData[1] / 1 + mapData[1] / 1; y++) {
                    graphics.setColor(isCellEmpty(mapData, x, y) && hideEmptyCells ? 0
                            : colors[terrainTypes[cellValueAt(mapData, x, y)]]);
                    // Each map cell becomes a 2x2 pixel block, and each quarter is shifted by a
                    // full sector width.
                    graphics.fillRect(left + x * 2 + quarter % 2 * mapData[0] * 2,
                            top + y * 2 + quarter / 2 * mapData[0] * 2, 2, 2);
                }
            }
        }
        previewStep++;
        if (sector == currentSector) {
            // marker for the unit's position
            graphics.setColor(16713993);
            // The 3x3 marker starts one pixel before the 2x2 cell so that it surrounds the cell.
            graphics.fillRect(left + unitPixelX / tileWidth * 2 - 1 + quarter % 2 * mapData[0] * 2,
                    top + unitPixelY / tileHeight * 2 - 1 + quarter / 2 * mapData[0] * 2, 3, 3);
        }
        if (previewStep >= previewSteps) {
            mapDirty = false;
        }
    }

    private static void drawSelector(Graphics graphics) {
        int cellX = cursorX + scrollX / tileWidth;
        int cellY = cursorY + scrollY / tileHeight;
        int frame = 62;
        // The cursor frame depends on the terrain class: 62 below 2, 65 for 2-3, and 63 for 4 and
        // up or for a hidden empty cell. Only frame 62 is offset by half a tile.
        if (terrainTypes[cellValueAt(mapData, cellX, cellY)] >= 4) {
            frame = 63;
        } else if (terrainTypes[cellValueAt(mapData, cellX, cellY)] >= 2) {
            frame = 65;
        }
        if (isCellEmpty(mapData, cellX, cellY) && hideEmptyCells) {
            frame = 63;
        }
        drawFrameAnchored(graphics, frame, cursorX * tileWidth + (frame == 62 ? tileWidth / 2 : 0) + offsetX,
                cursorY * tileHeight + (frame == 62 ? tileHeight / 2 : 0) + offsetY, 20, viewRect);
    }

    private static void drawPanel(Graphics graphics, int labelId, int firstLabel, int secondLabel) {
        drawSprite(graphics, 115, 0, 0, false, screenRect);
        if (!countersHidden) {
            drawCounters(graphics, firstLabel, secondLabel);
        }
        if (labelId != -1) {
            drawText(graphics, labelId, 2, 3, 0, screenRect);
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
                    withDay = spliceBytes(dateStart = new byte[]{textData[frameOffsets[521]]}, toDigits(day), dateStart.length, 0, 1),
                    new byte[]{-1, textData[frameOffsets[522]]}, withDay.length, 0, 1), toDigits(week), withWeekSeparator.length, 0, 1),
                    new byte[]{-1, textData[frameOffsets[523]]}, withWeek.length, 0, 1), toDigits(month), withMonthSeparator.length, 0, 1),
                    1, 3, 0, screenRect);
        }
        drawBytes(graphics, toDigits(money), 98, 3, 0, screenRect);
    }

    private static void drawPagedText() {
        if (pageMode != 0) {
            if (pressedKey == 1 || pressedKey == 6) {
                tabsDirty = true;
            }
            if (pressedKey == 2 && pageIndex > 0) {
                pageIndex--;
                pageLines = loadText(pageIds[pageIndex], 98);
                tabsDirty = true;
            }
            if (pressedKey == 5 && pageIndex < pageIds.length - 1) {
                pageIndex++;
                pageLines = loadText(pageIds[pageIndex], 98);
                tabsDirty = true;
            }
        }
        if (needRedraw) {
            drawSprite(backBuffer2, backgroundSprite, 0, 0, false, viewRect);
            drawNumberedLabel(backBuffer2, 490, 0, 0, money);
            int[] rect;
            // The list area holds its pixel height divided by the line height, minus one line.
            // Text that fits entirely switches on page mode straight away.
            int visibleLines = ((rect = getRect(layoutRects, 2))[3] - rect[1]) / getLineHeight() - 1;
            if (textLines == null || textLines.length - 1 <= visibleLines) {
                pageMode = 1;
            }
        }
        if (textDirty || needRedraw) {
            backBuffer2.setClip(0, getTop(layoutRects, 2), 128, getHeight(layoutRects, 2));
            backBuffer2.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, offsetX, offsetY, 0);
            drawList(backBuffer2, textData, textLines, textScroll, getRect(layoutRects, 2), 5, false);
            textDirty = false;
            if (pageMode == 1) {
                tabsDirty = true;
            }
        }
        if (tabsDirty || needRedraw) {
            tabsDirty = false;
            needRedraw = false;
            backBuffer2.setClip(0, getTop(layoutRects, 3), 128, getHeight(layoutRects, 3));
            backBuffer2.drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, offsetX, offsetY, 0);
            if (pageMode != 0 && pageLines != null) {
                drawPageTabs(pageIds.length);
                pageScroll = drawList(backBuffer2, textData, pageLines, pageScroll, getRect(layoutRects, 3), 5, true);
            } else {
                drawItem(backBuffer2, 103, layoutRects, 3, 5);
            }
            // The key is only consumed when the tabs are redrawn, so a key press with nothing to
            // redraw stays pending.
            pressedKey = 0;
        }
    }

    /**
     * pageIds must not be empty, because the tab width is 128 divided by the tab count. Each tab
     * is a left cap, (width/16 - 1) middle pieces and a right cap. The selected tab uses frames
     * 112..114 and the others 109..111.
     */
    private static void drawPageTabs(int tabCount) {
        int y = getTop(layoutRects, 3) - 15;
        int tabWidth = 128 / tabCount;
        for (int tab = 0; tab < pageIds.length; tab++) {
            int frame = tab == pageIndex ? 112 : 109;
            drawSprite(backBuffer2, frame, 0 + tab * tabWidth, y, false, viewRect);
            int middleTiles = tabWidth / 16 - 1;
            for (int part = 0; part < middleTiles; part++) {
                drawSprite(backBuffer2, frame + 1, 0 + tab * tabWidth + (part + 1) * 16, y, false, viewRect);
            }
            drawSprite(backBuffer2, frame + 2, 0 + (tab + 1) * tabWidth - 16, y, false, viewRect);
        }
    }

    private static boolean writeSaveData() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeByte(saveVersion);
            out.writeByte(saveName.length);
            out.write(saveName);
            out.writeShort(money);
            out.writeShort(movesUsed);
            out.writeByte(gameFlags.length);
            out.write(gameFlags);
            // The save format is positional, so the reader must use the same field order. Explored
            // data is stored as an int holding the length of the tail, then the first 48 bytes
            // raw, then the tail bit-packed.
            out.writeInt(exploredData.length - 48);
            out.write(copyByteRange(exploredData, 0, 1, 48));
            out.write(packBits(copyByteRange(exploredData, 48, 1, exploredData.length - 48)));
            out.writeByte(inventory.length);
            for (int index = 0; index < inventory.length; index++) {
                out.writeShort(inventory[index]);
            }
            // the current sector is stored in the upper bits of the second entity word
            entities[1] = (short) (entities[1] & 0x3ff | currentSector << 10);
            out.writeShort(entities.length);
            for (int index = 0; index < entities.length; index++) {
                out.writeShort(entities[index]);
            }
            out.writeShort(playerStates.length);
            out.write(playerStates);
            out.writeShort(questFlags.length);
            out.write(questFlags);
            out.writeInt(turn);
            out.writeInt(totalEarned);
            out.writeInt(totalSpent);
            if (seasonMarker > 0) {
                seasonMarker = turn % 28 / 7 + 1;
            }
            out.writeInt(seasonMarker);
            out.writeInt(eventTurn);
            return saveRecord(buffer, "G");
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void moveCursor() {
        // Held keys repeat only every 500 ms unless moveRepeat is set. The cursor moves within the
        // view first, and only scrolls one tile at the edge.
        if (pressedKey != 0 && (System.currentTimeMillis() - lastMoveTime >= 500L || moveRepeat)) {
            moveRepeat = false;
            switch (pressedKey) {
                case 1:
                    if (cursorY > 0) {
                        cursorY--;
                        return;
                    }
                    if (scrollY > 0) {
                        scrollBy(0, -tileHeight);
                        mapDirty = true;
                        return;
                    }
                    break;
                case 2:
                    if (cursorX > 0) {
                        cursorX--;
                        return;
                    }
                    if (scrollX > 0) {
                        scrollBy(-tileWidth, 0);
                        mapDirty = true;
                        return;
                    }
                    break;
                case 5:
                    // The cursor stops two short of the column count, leaving the last column for
                    // scrolling.
                    if (cursorX < viewCols - 2) {
                        cursorX++;
                        return;
                    }
                    if (scrollX < maxScrollX) {
                        scrollBy(tileWidth, 0);
                        mapDirty = true;
                    }
                    break;
                case 6:
                    if (cursorY < viewRows - 2) {
                        cursorY++;
                        return;
                    }
                    if (scrollY < maxScrollY) {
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
        updateTiles();
        updateAnimations();
    }

    private static void updateScroll() {
        if (!unitMoving && !centering) {
            return;
        }
        int followX = targetX != -1 ? targetX : unitPixelX;
        int followY = targetY != -1 ? targetY : unitPixelY;
        int previousScrollX = scrollX;
        int previousScrollY = scrollY;
        // The followed point is kept near the middle of the 128x176 view, rounded down to whole
        // tiles. With 16-pixel tiles that is 64 and 80 pixels in. The view moves scrollStep pixels
        // per frame.
        if (scrollX > 0 && followX - scrollX < 64 / tileWidth * tileWidth) {
            scrollX -= scrollStep;
        }
        if (scrollX < maxScrollX && followX - scrollX > 64 / tileWidth * tileWidth) {
            scrollX += scrollStep;
        }
        if (scrollY > 0 && followY - scrollY < 88 / tileHeight * tileHeight) {
            scrollY -= scrollStep;
        }
        if (scrollY < maxScrollY && followY - scrollY > 88 / tileHeight * tileHeight) {
            scrollY += scrollStep;
        }
        // Centering ends on the first frame in which neither axis could move. The cursor then
        // lands on the explicit target if one was set, otherwise on the active unit.
        if (previousScrollX == scrollX && previousScrollY == scrollY && centering) {
            centering = false;
            if (targetX != -1) {
                cursorX = (targetX - scrollX) / tileWidth;
                cursorY = (targetY - scrollY) / tileHeight;
                targetX = -1;
                targetY = -1;
                return;
            }
            cursorX = getEntityX(activeUnit) - scrollX / tileWidth;
            cursorY = getEntityY(activeUnit) - scrollY / tileHeight;
        }
    }

    /**
     * A step that would pass 0 or the maximum is dropped entirely rather than clamped, so the
     * scroll limits must be multiples of the step sizes used.
     */
    private static void scrollBy(int dx, int dy) {
        if (scrollX + dx >= 0 && scrollX + dx <= maxScrollX) {
            scrollX += dx;
        }
        if (scrollY + dy >= 0 && scrollY + dy <= maxScrollY) {
            scrollY += dy;
        }
    }

    // unit type records: typeStride shorts per type in typeTable
    private static short getTypeId(int type) {
        return (short) (typeTable[type * typeStride] & 0x7f);
    }

    private static short getTypeClass(int type) {
        return (short) (typeTable[type * typeStride] >> 7);
    }

    private static short getTypeValue(short type) {
        return typeTable[type * typeStride + 1];
    }

    private static short getUnitCost(int unit) {
        return (short) (typeTable[getUnitKind(unit) * typeStride + 1] / (hasSide(unit, 1) ? 2 : 1));
    }

    /**
     * Word 2 bits: 0 flag, 1-3 size, 4 active, 5-8 level, 9-12 group.
     */
    private static short getTypeSize(int type) {
        return (short) (typeTable[type * typeStride + 2] >> 1 & 7);
    }

    private static byte getTypeLevel(int type) {
        return (byte) (typeTable[type * typeStride + 2] >> 5 & 0xf);
    }

    private static byte getTypeGroup(int type) {
        return (byte) (typeTable[type * typeStride + 2] >> 9 & 0xf);
    }

    private static byte getTypeSlot(int type, int slot) {
        return (byte) (typeTable[type * typeStride + 3 + slot] & 0x1f);
    }

    private static byte getTypeSlotHigh(int type, int slot) {
        return (byte) (typeTable[type * typeStride + 3 + slot] >> 5 & 0x1f);
    }

    private static boolean isTypeFlagged(int type) {
        if ((typeTable[type * typeStride + 2] & 1) > 0) {
            return true;
        }
        return false;
    }

    private static boolean isTypeActive(int type) {
        if ((typeTable[type * typeStride + 2] >> 4 & 1) > 0) {
            return true;
        }
        return false;
    }

    // unit records: eight shorts per unit in unitData
    private static short getUnitKind(int unit) {
        return (short) (unitData[unit * 8] & 0x1f);
    }

    private static byte getUnitGroup(int unit) {
        if (unitData.length > unit * 8) {
            return (byte) (unitData[unit * 8] >> 5 & 0x1f);
        }
        return -1;
    }

    private static byte getUnitOwner(int unit) {
        if (unitData.length > unit * 8) {
            return (byte) (unitData[unit * 8] >> 10 & 0x1f);
        }
        return -1;
    }

    private static int getUnitValue(int unit) {
        if (unitData.length > unit * 8 + 1) {
            return unitData[unit * 8 + 1];
        }
        return -1;
    }

    private static int getUnitState(int unit) {
        return unitData[unit * 8 + 2] & 0xf;
    }

    private static int getUnitHealth(int unit) {
        return unitData[unit * 8 + 3];
    }

    private static int getUnitAge(int unit) {
        return unitData[unit * 8 + 4];
    }

    /**
     * For units on side 4 the stored action is swapped: the default becomes 0, and any other value
     * becomes the default.
     */
    private static int getUnitAction(int unit) {
        int action = unitData[unit * 8 + 5] >> 4;
        if (hasSide(unit, 4)) {
            if (action == defaultAction) {
                return 0;
            }
            return defaultAction;
        }
        return action;
    }

    private static boolean hasSide(int unit, int side) {
        if (getUnitSide(unit, 1) != side && getUnitSide(unit, 2) != side) {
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
        if ((count = typeTable[type * typeStride + 5] & 0x1f) > 0) {
            // attributes are packed three per short, five bits each
            for (int index = 1; index <= count; index++) {
                if (attr == (typeTable[type * typeStride + 5 + index / 3] >> 5 * (index % 3) & 0x1f)) {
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
    private static int getUnitSide(int unit, int which) {
        if (which == 1) {
            return unitData[unit * 8 + 6] & 0xf;
        }
        return unitData[unit * 8 + 6] >> 8 & 0xf;
    }

    private static int getUnitExtra(int unit) {
        return unitData[unit * 8 + 7];
    }

    /**
     * kind must be 0..31 and the unit must exist. A larger kind spills into the group bits, and a
     * -1 group or owner from a missing unit sets every high bit.
     */
    private static void setUnitKind(int unit, int kind) {
        unitData[unit * 8] = (short) (kind | getUnitGroup(unit) << 5 | getUnitOwner(unit) << 10);
    }

    /**
     * group must be 0..31, or it overwrites the owner bits.
     */
    private static void setUnitGroup(int unit, int group) {
        unitData[unit * 8] = (short) (getUnitKind(unit) | group << 5 | getUnitOwner(unit) << 10);
    }
}
