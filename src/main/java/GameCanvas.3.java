import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static byte[] rawData;
    public static byte[] auxData;
    public static byte menuState;
    public static byte charSpacing;
    public static short[] frameOffsets;
    public static byte[] spriteData;
    public static byte[] spriteData2;
    public static byte[] attackData;
    public static short[] frameOffsets2;
    public static short[] loadedTileData;
    public static short[] unitLevels2;
    public static boolean fullRedraw = true;
    public static boolean cycleFlag = false;
    public static byte difficulty = 1;
    public static byte aiLevel = 2;
    public static byte inputMode = 0;
    public static int nextState = -100;
    public static short[] tileMap2 = null;
    public static short[] attributes = null;
    public static int turnCount;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int cellSize = 16;
    public static int drawOffsetX = 0;
    public static byte[] levelMeta2 = null;
    public static byte[] levelMeta = null;
    public static int progress = 0;
    public static Graphics screenGraphics;
    public static Graphics backBuffer2;
    public static int[] cellIds = new int[0];
    public static int[] cellFlags = new int[0];
    public static int animFrame2 = 0;
    public static final int[] emptyInts = {};
    public static int[] activeLayout;
    public static boolean needsRedraw;
    public static boolean repeatPending;
    public static int currentPlayer;
    public static int callTarget;
    public static int animPhase;
    public static int lastSelected;
    public static short[] highScores;
    public static short[] highScoreNames;
    public static int animStep;
    public static int lastInput;
    public static short bestTime;
    public static int defaultState;
    public static byte[] altTileData;
    public static int energy;
    public static byte[] currentPath;
    public static boolean actionLocked;
    public static int animState;
    public static int activeUnit;
    public static int battleMode;
    public static int actionType;
    public static int selectedIndex;
    public static int targetUnit;
    public static int camX;
    public static int armorPoints;
    public static int[] unitSlotColors;
    public static byte[] moveCosts;
    public static boolean attackPending;
    public static boolean isBusy;
    public static boolean cursorLocked;
    public static boolean allUnitsDone;
    public static int actionStep;
    public static int bannerX;
    public static int bannerY;
    public static boolean isTitleScreen;
    public static boolean dirtyFlag;
    public static boolean autoSaveDue;
    public static boolean isSpecialAvailable;
    public static int animFrame;
    public static boolean highlightNeighbours;

        private static void drawCellIcon(Graphics g, int iconIx, int cx, int cy, int baseColour, int count, boolean selected, boolean cursorHere, int[] layout) {
        int x = cx + (drawOffsetX + bannerX / 2);
        int y = cy + (cellSize + bannerY);
        if (iconIx != -1) {
            try {
                drawSprites(g, iconIx, x, y - 6, selected, layout);
            } catch (Exception ignored) { }
        }
        if (cursorHere) {
            clipToRect(g, layout);
            g.setColor(0xB7FF8B);
            g.drawArc(x - 10, y - 6 - 6, 21, 6, 120, 300);
        }
        if (!actionLocked && baseColour > 0) {
            clipToRect(g, layout);
            byte[] digits = toDigits(baseColour);
            int textWidth = measureText(digits, 0, digits.length);
            int textHeight = getLineHeight();
            int tag1 = getSlotValue(count, 1);
            int tag2 = getSlotValue(count, 2);
            int[] attackingUnits = new int[]{1, 2, 4, 5, 7};
            int textColour = selected ? 0x1C44D8 : 0x000000;
            // red when a tag is one of the listed types, green otherwise
            if (tag1 != 0) {
                textColour = indexOf(tag1, attackingUnits) != -1 ? 0xFF0000 : 0x00FF00;
                if (tag2 != 0) {
                    textColour |= indexOf(tag2, attackingUnits) != -1 ? 0xFF0000 : 0x00FF00;
                }
            } else if (tag2 != 0) {
                textColour = indexOf(tag2, attackingUnits) != -1 ? 0xFF0000 : 0x00FF00;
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
            if (needsRedraw) {
                inputMode = recordStoreExists("") ? ((byte) 0x01) : ((byte) 0x00);
                nextState = 0x17;
                defaultState = 0x00;
                byte scratch[] = copyByteRange(spriteData, frameOffsets[462], 0x01, frameOffsets[463] - frameOffsets[462]);
                tileMap2 = splitPages(scratch, frameOffsets[462], 0x58);
                needsRedraw = false;
                advanceCellTimer(actionType);
                return;
            }
            if (getTileB(0) == 0x00) {
                inputMode = recordStoreExists("") ? ((byte) 0x01) : ((byte) 0x00);
                nextState = 0x18;
                defaultState = 0x01;
                Sound.play(0x02);
                byte scratch[] = copyByteRange(spriteData, frameOffsets[463], 0x01, frameOffsets[464] - frameOffsets[463]);
                tileMap2 = splitPages(scratch, frameOffsets[463], 0x58);
                return;
            }
            if (dirtyFlag) {
                dirtyFlag = false;
                boolean allAI = true;
                boolean allPlayer = true;
                int q = 0;
                while (q < unitSlotColors.length) {
                    if (allAI && getUnitLevel(q) > 0 && getUnitOwner(q) == 0) {
                        allAI = false;
                    }
                    if (allPlayer && getUnitLevel(q) > 0 && getUnitOwner(q) == actionType) {
                        allPlayer = false;
                    }
                    if (!allAI && !allPlayer) {
                        q = unitSlotColors.length;
                    }
                    q++;
                }
                if (allAI) {
                    isBusy = false;
                    isTitleScreen = true;
                    tileMap2 = splitPages(copyByteRange(spriteData, frameOffsets[463], 0x01, frameOffsets[464] - frameOffsets[463]), frameOffsets[463], 0x58);
                    inputMode = recordStoreExists("") ? ((byte) 0x01) : ((byte) 0x00);
                    nextState = 24;
                    defaultState = 1;
                    Sound.play(2);
                    return;
                } else if (allPlayer) {
                    if (isSpecialAvailable && actionType == 0x02) {
                        dirtyFlag = true;
                        isSpecialAvailable = false;
                        bestTime = (short) 0x6F;
                        lastInput = 0;
                        highScores = new short[] { 0x70 };
                        highScoreNames = new short[] { -1 };
                        tileMap2 = loadShortArray(bestTime, 0x6C);
                        attributes = loadShortArray(highScores[0], 0x62);
                        animStep = 0;
                        nextState = 12;
                        return;
                    }
                    if (battleMode != -1 && actionType == 0x20) {
                        inputMode = recordStoreExists("") ? ((byte) 0x01) : ((byte) 0x00);
                        nextState = 0x17;
                        defaultState = 0x01;
                        Sound.play(0x01);
                        int textSetIx = battleMode == 0x01 ? 0x019F : 0x01A0;
                        altTileData = copyByteRange(spriteData, frameOffsets[textSetIx], 0x01, frameOffsets[textSetIx + 1] - frameOffsets[textSetIx]);
                        tileMap2 = splitPages(altTileData, 0, 0x0000006C);
                        return;
                    }
                    isBusy = false;
                    advanceCellTimer(actionType);
                    activeUnit = currentPlayer;
                    cycleFlag = true;
                    if (activeUnit != 0) {
                        advanceToNextCell();
                    }
                    short itemsDef[] = collectAttackTargets(0x01);
                    altTileData = copyByteRange(spriteData, frameOffsets[462], 0x01, frameOffsets[463] - frameOffsets[462]);
                    if (itemsDef.length == 0x00) {
                        byte data[] = new byte[] {};
                        altTileData = spliceBytes(altTileData, data, altTileData.length, 0x01, 0);
                    } else {
                        q = 0;
                        while (q < itemsDef.length / 2) {
                            byte data[] = new byte[] {};
                            altTileData = spliceBytes(altTileData, data, altTileData.length, 0x01, 0);
                            short index = getItemRecord(itemsDef[q * 2]);
                            byte itemImage[] = copyByteRange(spriteData, frameOffsets[index], 0x01, frameOffsets[index + 1] - frameOffsets[index]);
                            altTileData = spliceBytes(altTileData, itemImage, altTileData.length, 0x01, 0);
                            data = new byte[] {};
                            altTileData = spliceBytes(altTileData, data, altTileData.length, 0x01, 0);
                            byte digits[] = toDigits(itemsDef[q * 2 + 1]);
                            altTileData = spliceBytes(altTileData, digits, altTileData.length, 0x01, 0);
                            q++;
                        }
                    }
                    byte nl[] = new byte[] {};
                    altTileData = spliceBytes(altTileData, nl, altTileData.length, 0x01, 0);
                    byte caption[] = copyByteRange(spriteData, frameOffsets[459], 0x01, frameOffsets[460] - frameOffsets[459]);
                    altTileData = spliceBytes(altTileData, caption, altTileData.length, 0x01, 0);
                    int foodSpent = 0;
                    int closestRange = 0;
                    int energyGained = 0;
                    int rangedPower = 0;
                    int villageFound = 0;
                    q = 0;
                    while (q < moveCosts.length / 2) {
                        int unitId = moveCosts[q * 2];
                        int count2 = moveCosts[q * 2 + 1];
                        int foodPerUnit = charWidth((short) unitId);
                        foodSpent += foodPerUnit * count2;
                        energyGained += (count2 / 0x1E) + randomUpTo(count2 / (count2 > 20 ? 5 : 1));
                        if (unitId >= 6 && unitId <= 14) {
                            if (unitId < 0xC) {
                                rangedPower += (foodPerUnit * count2);
                            } else if (unitId < 0xF) {
                                villageFound += (1 + (count2 / 2) + randomUpTo(count2 / 2));
                            }
                        } else {
                            closestRange += (foodPerUnit * count2);
                        }
                        q++;
                    }
                    energy += energyGained;
                    short remainingCount = getTileB(2);
                    int villageBonus = foodSpent / (20 + (5 * (difficulty + 1)));
                    if (remainingCount > 0) {
                        int w = 0;
                        while (w < remainingCount) {
                            addUnitDx(w, villageBonus / remainingCount);
                            w++;
                        }
                    }
                    byte energyCaption[] = copyByteRange(spriteData, frameOffsets[545], 0x01, frameOffsets[546] - frameOffsets[545]);
                    altTileData = spliceBytes(altTileData, energyCaption, altTileData.length, 0x01, 0);
                    byte photo[] = new byte[] {};
                    altTileData = spliceBytes(altTileData, photo, altTileData.length, 0x01, 0);
                    byte capturedEnergy[] = toDigits(energyGained);
                    altTileData = spliceBytes(altTileData, capturedEnergy, altTileData.length, 0x01, 0);
                    photo = new byte[] {};
                    altTileData = spliceBytes(altTileData, photo, altTileData.length, 0x01, 0);
                    byte capturedUnit[] = copyByteRange(spriteData, frameOffsets[543], 0x01, frameOffsets[544] - frameOffsets[543]);
                    altTileData = spliceBytes(altTileData, capturedUnit, altTileData.length, 0x01, 0);
                    photo = new byte[] {};
                    altTileData = spliceBytes(altTileData, photo, altTileData.length, 0x01, 0);
                    byte digits[] = toDigits(villageBonus);
                    altTileData = spliceBytes(altTileData, digits, altTileData.length, 0x01, 0);
                    photo = new byte[] {};
                    altTileData = spliceBytes(altTileData, photo, altTileData.length, 0x01, 0);
                    int bonusVillages = findEntry(46, 0x01) != -1 ? 4 : 8;
                    int villageBonus2 = closestRange / (bonusVillages + difficulty);
                    int meleeBonus = rangedPower / (bonusVillages + difficulty);
                    byte[] xps = new byte[0];
                    if (villageBonus2 > 0) {
                        byte xpAdjust[] = new byte[] {0x0F, (byte) minInt(125, 1 + (villageBonus2 / charWidth((short) 15))), 0x10, (byte) minInt(125, 1 + (villageBonus2 / charWidth((short) 16)))};
                        xps = spliceBytes(xps, xpAdjust, xps.length, 0, 1);
                    }
                    if (meleeBonus > 0) {
                        byte xpAdjust[] = new byte[] {0x11, (byte) minInt(125, 1 + (meleeBonus / charWidth((short) 17))), 0x12, (byte) minInt(125, 1 + (meleeBonus / charWidth((short) 18)))};
                        xps = spliceBytes(xps, xpAdjust, xps.length, 0, 1);
                    }
                    if (villageFound > 0) {
                        byte xpAdjust[] = new byte[] {0x13, (byte) minInt(125, (villageFound % 2) + (villageFound / 2)), 0x14, (byte) minInt(125, villageFound / 2)};
                        xps = spliceBytes(xps, xpAdjust, xps.length, 0, 1);
                    }
                    q = 0;
                    while (q < xps.length / 2) {
                        short index = getItemRecord(xps[q * 2]);
                        byte itemImage[] = copyByteRange(spriteData, frameOffsets[index], 0x01, frameOffsets[index + 1] - frameOffsets[index]);
                        altTileData = spliceBytes(altTileData, itemImage, altTileData.length, 0x01, 0);
                        byte nl2[] = new byte[] {};
                        altTileData = spliceBytes(altTileData, nl2, altTileData.length, 0x01, 0);
                        byte digits2[] = toDigits(xps[q * 2 + 1]);
                        altTileData = spliceBytes(altTileData, digits2, altTileData.length, 0x01, 0);
                        nl2 = new byte[] {};
                        altTileData = spliceBytes(altTileData, nl2, altTileData.length, 0x01, 0);
                        q++;
                    }
                    mergeEntries(0, xps, 0);
                    nextState = 23;
                    defaultState = 0x00;
                    Sound.play(0x01);
                    tileMap2 = splitPages(altTileData, 0, 0x0000006C);
                    return;
                }
            }
            if (targetUnit != 100 && !attackPending && lastSelected == -1) {
                setUnitMoved(targetUnit, 0x01);
                attackUnit(targetUnit, selectedIndex, 0x02);
                targetUnit = 0x64;
            }
            return;
        } catch (Exception ignored) {
        }
    }
    
        private static void drawUnitAt(Graphics g, byte x, byte y, int xoffset, int yoffset, int playerIndex) {
        int offset = 0x00;
        if (playerIndex < 0x00) {
            offset = playerIndex == -1 ? 0x77 : 0x76;
        } else {
            offset = 0x74 + playerIndex;
        }
        drawSprites(g, offset, tileLeft(x, y) + xoffset, bannerY + tileTop(y) + yoffset, false, emptyInts);
    }

    private static void drawBoard(Graphics g) {
        for (byte x = 0x00; x < levelMeta[0x00]; x++) {
            for (byte y = 0x00; y < levelMeta[0x01]; y++) {
                if (cellAt(levelMeta, x, y) > 0x00) {
                    drawUnitAt(g, x, y, 0, 0, 1);
                } else if (cellAt(levelMeta, x, y) == -1) {
                    drawUnitAt(g, x, y, 0, 0, -2);
                }
            }
        }
    }

    private static void refreshUnitStats() {
        int[] unitRows = new int[unitSlotColors.length];
        for (int index = 0; index <= unitSlotColors.length - 1; index++) {
            unitRows[index] = unitSlotColors[index] != -1 ? getUnitRow(unitSlotColors[index]) : 0;
        }
        sortByKey(unitSlotColors, unitRows);
    }

    private static int tileLeft(int col, int row) {
        return minInt(0x03 + (col * bannerX) + (row % 2 != 0 ? bannerX / 2 : 0), 128);
    }

    private static int tileTop(int row) {
        return minInt(0x10 + ((row + 1) * (bannerY / 2 + bannerY / 4)), 176);
    }

    private static void renderFrame(Graphics g) {
        if (cycleFlag) {
            isTitleScreen = true;
        }
        if (isTitleScreen || fullRedraw) {
            isTitleScreen = false;
            fullRedraw = false;
            drawOverlay();
            if (getUnitOwner(selectedIndex) == 0x00 && targetUnit == 100 && !autoSaveDue) {
                drawBoard(screenGraphics);
            }
            drawBanner(screenGraphics, 487, allUnitsDone ? 499 : 0x00, 494);
        }
        drawMap();
        if (currentPath != null && animState > 0x00 && animState < 0x04) {
            for (int i1 = 0x00; i1 < currentPath.length / 2; i1++) {
                drawUnitAt(g, currentPath[i1 * 0x02], currentPath[i1 * 0x02 + 0x01], drawOffsetX, cellSize, -1);
            }
        }
        paintUnits(g, true, emptyInts);
        if (!attackPending && !actionLocked && getUnitOwner(selectedIndex) == 0) {
            drawUnitAt(g, (byte) camX, (byte) armorPoints, drawOffsetX, cellSize, -1);
            if (highlightNeighbours) {
                for (int yi = maxInt(0x00, armorPoints - 0x01); yi <= minInt(0x06, armorPoints + 0x01); yi++) {
                    for (int xi = yi != armorPoints && armorPoints % 2 != 0 ? camX : maxInt(0x00, camX - 0x01); xi <= (yi != armorPoints && armorPoints % 2 != 0x01 ? camX : minInt(0x06, camX + 0x01)); xi++) {
                        drawUnitAt(g, (byte) xi, (byte) yi, drawOffsetX, cellSize, -1);
                    }
                }
            }
            drawCursor(backBuffer2);
        }
        runPendingAction();
        if (attackPending) {
            if (actionStep == 0x00) {
                Sound.play(0x04);
            }
            if (actionStep < 0x05) {
                if (targetUnit != 100) {
                    int xBU = tileLeft(getUnitCol(selectedIndex), getUnitRow(selectedIndex)) + bannerX / 2;
                    int yBU = tileTop(getUnitRow(selectedIndex)) + bannerY / 2;
                    int xE = tileLeft(getUnitCol(targetUnit), getUnitRow(targetUnit)) + bannerX / 2;
                    int yE = tileTop(getUnitRow(targetUnit)) + bannerY / 2;
                    int dx = xBU + ((xE - xBU) / 5) * actionStep;
                    int dy = yBU + ((yE - yBU) / 5) * actionStep - tileHeight / 2;
                    int[] attackingUnitTypes = new int[]{7, 9, 13, 14, 19};
                    drawSprites(g, indexOf(getUnitType(selectedIndex), attackingUnitTypes) == -1 ? 0x16 : 0x17, dx, dy, xBU >= xE, activeLayout);
                    actionStep++;
                }
            } else {
                actionStep = 0;
                attackPending = false;
                attackUnit(selectedIndex, targetUnit, 1);
                currentPath = null;
            }
        }
        if (!cycleFlag) {
            if (lastSelected != -1) {
                drawSprites(g, 0x18 + (animFrame / 0x03), tileLeft(getUnitCol(lastSelected), getUnitRow(lastSelected)) + bannerX / 2, tileTop(getUnitRow(lastSelected)) - 0x06 + bannerY, false, activeLayout);
                animFrame++;
                if (animFrame > 5) {
                    animFrame = 0;
                    lastSelected = -1;
                }
                setInputDelay(200);
            }
        }
        drawCounters(backBuffer2, allUnitsDone ? 499 : 0x00, 494);
    }

    private static void drawCursor(Graphics g) {
        int xC = tileLeft(camX, armorPoints) + bannerX / 2;
        int yC = tileTop(armorPoints) + bannerY / 2;
        if (cursorLocked) {
            drawFrameAnchored(g, 0x43, xC + drawOffsetX, yC + cellSize, 0x11, activeLayout);
        } else if (cellAt(levelMeta, camX, armorPoints) == 100) {
            drawFrameAnchored(g, 0x3E, xC + tileWidth / 2 + drawOffsetX, yC + cellSize, 0x11, activeLayout);
        } else if (isCombatType(getUnitType(selectedIndex))) {
            short idx = findUnitAt(getUnitOwner(activeUnit), camX, armorPoints);
            if (idx < 100) {
                drawFrameAnchored(g,
                        hasUnitFlag(selectedIndex, 18) ? 0x43 : cellAt(levelMeta, camX, armorPoints) == -1 ? 0x42 : 0x44, xC + drawOffsetX,
                        yC + cellSize, 0x11, activeLayout);
            }
        }
    }
}
