import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameMain extends Canvas
        implements Runnable {

    public static byte[] tileMap;

    public static byte[] spriteData;

    public static byte menuState;

    public static short[] frameOffsets;

    public static byte[] spriteData2;

    public static byte[] attackData;

    public static byte[] mapFlags;

    public static short[] charTable;

    public static short[] frameSourceW;

    public static boolean touchMoveActive = false;

    public static byte difficulty = 1;

    public static byte aiLevel = 2;

    public static byte inputMode = 0;

    public static boolean showHints = true;

    public static boolean allyPassive = false;

    public static int nextState = -100;

    public static short[] tileMap2 = null;

    public static short[] attributes = null;

    public static int scrollOffset2 = 0;

    public static int tileWidth = 16;

    public static int tileHeight = 16;

    public static byte[] bgBitmap = null;

    public static int cacheSize = 12;

    public static byte[] saveData = null;

    public static short mapHeight = 0;

    public static int animPhase2 = 0;

    public static int selectedIndex2 = -1;

    public static Graphics backBuffer2;

    public static int[] cellIds = new int[0];

    public static int animFrame3 = 0;

    public static int currentPlayer;

    public static int callTarget;

    public static int turnCount;

    public static int ammo;

    public static boolean aiThinking;

    public static short[] highScores;

    public static short[] highScoreNames;

    public static int animStep;

    public static short bestTime;

    public static int defaultState;

    public static int energy;

    public static int cursorPixelX;

    public static int cursorPixelY;

    public static boolean actionLocked;

    public static boolean actionPending;

    public static int cmdArg;

    public static short[] boardCells;

    public static short[] boardFlags;

    public static short[] boardOwners;

    public static byte[] cellColors;

    public static byte[] cellFlags2;

    public static short[] cellValues;

    public static final short[] levelConfig;

    public static int cellX;

    public static int activeUnit;

    public static int fadeDuration;

    public static int hoverX;

    public static int deaths;

    public static int dragSource;

    public static int battleMode;

    public static int actionType;

    public static int selectedIndex;

    public static int camX;

    public static int armorPoints;

    public static int[] unitSlots;

    public static boolean cycleUnits;

    public static boolean isBusy;

    public static boolean busy;

    public static boolean attackPending;

    public static boolean allUnitsDone;

    public static boolean autoSaveDue;

    public static boolean hasLoot;

    private static void dispatchAction() {
        // A running call sequence feeds its next entry as the pending command
        if (turnCount != 0) {

            cmdArg = unsignedByte(boardCells[callTarget + 2 + ammo]);
            ammo++;

            if (ammo >= turnCount) {
                callTarget = 0;
                turnCount = 0;
                ammo = 0;
            }
        }

        if (cmdArg == -1) {
            return;
        }

        nextState = 0;
        actionLocked = false;

        short opc = boardFlags[unsignedByte(cmdArg)];
        cmdArg = -1;

        if (opc != -1) {
            // Opcode 13 starts a call sequence: length, then the entries to run
            if (boardCells[opc] == 13) {
                callTarget = opc;
                turnCount = boardCells[callTarget + 1];
                opc = boardFlags[unsignedByte(boardCells[callTarget + 2])];
                ammo = 1;
            }
        }

        switch (boardCells[opc]) {
            case 0: {
                inputMode = (byte) (recordStoreExists("") ? 1 : 0);
                requestMap(463, 1, 6);
            }
            break;

            case 1: {
                if (activeUnit != 0) {
                    advanceToNextCell();
                }
            }
            break;

            case 2: {
                isBusy = false;
                busy = false;
                attackPending = false;
                allUnitsDone = true;
                hasLoot = false;
                autoSaveDue = false;
                currentPlayer = activeUnit;
                if (battleMode > 0) {
                    byte[] totalLevel = new byte[0];
                    byte[] programLevel = new byte[0];
                    int[] cyberOrdinals = new int[]{0x11, 0x14};

                    int colorIdxIter = getTileA(0);

                    while (colorIdxIter < getTileB(0) * 2) {
                        if (cellColors[colorIdxIter] < 17) {
                            totalLevel = spliceBytes(totalLevel, new byte[]{(byte) (cellColors[colorIdxIter]), (byte) ((cellColors[colorIdxIter + 1] + 1) / 2)}, totalLevel.length, 0, 2);

                            programLevel = spliceBytes(programLevel, new byte[]{(byte) (cellColors[colorIdxIter]), (byte) ((cellColors[colorIdxIter + 1] + 1) / 2)}, programLevel.length, 0, 2);
                        } else {

                            if (indexOf(cellColors[colorIdxIter], cyberOrdinals) != -1) {
                                totalLevel = spliceBytes(totalLevel, new byte[]{(byte) (cellColors[colorIdxIter]), (byte) (cellColors[colorIdxIter + 1])}, totalLevel.length, 0, 2);
                            } else {
                                programLevel = spliceBytes(programLevel, new byte[]{(byte) (cellColors[colorIdxIter]), (byte) (cellColors[colorIdxIter + 1])}, programLevel.length, 0, 2);
                            }
                        }
                        colorIdxIter += 2;
                    }

                    spawnUnits(0, getCyberRechargeRate() + getCyberTransferRate(),
                            battleMode == 1 ? programLevel : totalLevel,
                            battleMode == 1 ? totalLevel : programLevel);
                } else {

                    planPath(0, minInt(20, maxInt(0, boardOwners[actionType * 4] & 0x1f)), (boardOwners[actionType * 4] >> 0x5 & 0x7) + getCyberRechargeRate() + getCyberTransferRate() + 1, minInt(100, boardOwners[actionType * 4] >> 8));
                }

                refreshUnitStats();

                if (activeUnit != 0) {
                    cycleUnits = true;
                    selectedIndex = getTileB(0);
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

                activeUnit = unitSlotFor(selectedIndex);
                camX = 0;
                armorPoints = 0;
                aiThinking = true;
                nextState = 4;

                if (allyPassive) {
                    setPendingAction(3, 0);
                    return;
                }
            }
            break;

            case 3: {
                if (boardCells[opc + 2] == -1) {
                    setCellSprite(actionType, boardCells[opc + 1]);
                } else {
                    setCellSprite((int) boardCells[opc + 2], boardCells[opc + 1]);
                }
            }
            break;

            case 4: {
                short idxOrd;

                // A positive argument is an energy reward, a negative one selects a scripted action
                if ((idxOrd = boardCells[opc + 1]) > 0) {
                    energy += unsignedByte(idxOrd);
                    advanceCellTimer(actionType);

                    return;
                }

                switch (-idxOrd) {

                    case 0x01: {
                        nextState = -100;
                        resetLevel(1);
                    }
                    break;

                    case 0x02: {
                        nextState = -100;
                        resetLevel(2);

                    }
                    break;

                    case 0x03: {
                        nextState = -100;
                        resetLevel(3);
                    }
                    break;

                    case 0x04: {
                        if (findEntry(0x1c, 2) != -1 && findEntry(0x1a, 2) == -1) {
                            cmdArg = 0x14;
                        } else {
                            cmdArg = 0x13;
                        }

                    }
                    break;

                    case 0x05: {
                        if (findEntry(0x1a, 2) == -1) {
                            cellColors =
                                    spliceBytes(
                                            cellColors, new byte[]{}, getTileA(2), 1, 2);

                            int equipmentCountIter = 0;

                            while (equipmentCountIter < 10) {
                                cellValues[equipmentCountIter] +=
                                        levelConfig[0x28 + equipmentCountIter];

                                equipmentCountIter++;
                            }
                        }

                        advanceCellTimer(5);
                    }
                    break;

                    case 0x06: {
                        int[] spawnCoords = {};
                        int side = randomUpTo(1);

                        boardOwners[0x19] =
                                (short)
                                        (spawnCoords[side * 2] |
                                                spawnCoords[side * 2 + 1] << 5 |
                                                cacheSize << 10);
                        boardOwners[29] =
                                (short)
                                        (spawnCoords[(side + 1) % 2 * 2] |
                                                spawnCoords[(side + 1) % 2 * 2 + 1] << 5 |
                                                cacheSize << 10);
                    }
                    break;

                    case 0x07: {
                        if (cellFlags2[0] == 1 &&
                                findEntry(0x28, 1) == -1 &&
                                actionType == 8 + deaths) {
                            cmdArg = 0x3b;
                        } else {
                            cmdArg = 0x3f;
                        }
                    }
                    break;

                    case 0x08: {
                        if (getActorType(actionType) != 0) {
                            boolean var34 =
                                    findEntry(0x19, 2) != -1 ||
                                            findEntry(0x22, 2) != -1 ||
                                            findEntry(0x23, 2) != -1;
                            boolean var35 = findEntry(29, 2) != -1;

                            if (var34 && var35) {
                                cmdArg = 0x43;
                            } else {

                                if (var35) {
                                    cmdArg = 0x42;
                                } else {
                                    if (var34) {
                                        cmdArg = 65;
                                    } else {
                                        cmdArg = 64;
                                    }
                                }
                            }
                        } else {
                            requestMap(0x1da, 0, 6);
                        }
                    }
                    break;

                    case 0x09: {
                        int actorLevel = getActorType(actionType);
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
                            requestMap(465, 0, 6);
                        } else {
                            setActorType(actionType, 0);
                        }
                    }
                    break;

                    case 0x0a: {
                        int actorLevel = getActorType(actionType);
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
                            requestMap(465, 0, 6);
                        } else {
                            setActorType(actionType, 0);
                        }
                    }
                    break;

                    case 0x0b: {
                        int actorLevel = getActorType(actionType);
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
                            setActorType(actionType, 0);
                        } else {
                            requestMap(465, 0, 6);
                        }
                    }
                    break;

                    case 0x0c: {
                        int actorLevel = getActorType(actionType);
                        energy += (actorLevel * (3 - difficulty));
                        setActorType(actionType, 0);
                    }
                    break;

                    case 0x0d: {
                        hoverX = (actionType == 6 ? 0 : 1);
                        deaths = randomUpTo(2);
                    }
                    break;

                    case 0x0e: {
                        if (findEntry(0x28, 1) == -1) {
                            cmdArg = (hoverX == 0 ? 0x35 : 0x2a);
                        } else if ((hoverX == 0 && actionType == 6) ||
                                (hoverX == 1 && actionType == 7)) {
                            cmdArg = 0x4c;
                            removeEntry(0x28, 1);
                            deaths = randomUpTo(2);
                        } else {
                            cmdArg = 0x4e;
                        }
                    }
                    break;

                    case 0x0f: {
                        removeEntry(0x28, 1);
                        mergeEntries(0, new byte[]{}, 2);
                        cellValues =
                                spliceShorts(
                                        cellValues,
                                        copyShortRange(levelConfig, 0x32, 1, 10),
                                        cellValues.length,
                                        0,
                                        10);
                        cellFlags2[0] = 2;
                        advanceCellTimer(6);
                        advanceCellTimer(7);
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
                            cmdArg = 0x5a;
                        } else if (!hasFirst && !var36 || var37) {
                            if (var37 && !var36) {
                                cmdArg = 0x5c;
                            } else if (var37 && var36) {
                                cmdArg = 0x5d;
                            }
                        } else {
                            cmdArg = 0x5b;
                        }
                    }
                    break;

                    case 0x11: {
                        saveData[3 + 7 * saveData[0]] = 0;
                        saveData[4 + 7 * saveData[0]] = 0;
                    }
                    break;

                    case 0x12: {
                        if (findEntry(0x24, 1) == -1) {
                            cmdArg = 0x6f;
                        } else {
                            cmdArg = 0x71;
                        }
                    }
                    break;

                    case 0x13: {
                        mergeEntries(0, new byte[]{}, 2);
                        cellValues =
                                spliceShorts(
                                        cellValues,
                                        copyShortRange(levelConfig, 90, 1, 10),
                                        cellValues.length,
                                        0,
                                        10);

                        if (cellFlags2[2] == 1) {
                            cellFlags2[2] = 2;
                        }

                        if (cellFlags2[8] == 1) {
                            cellFlags2[8] = 2;
                        }

                        cellFlags2[9] = 1;
                        advanceCellTimer(15);
                    }
                    break;

                    case 0x14: {
                        if (findEntry(0x24, 1) == -1) {
                            cmdArg = 0x6a;
                        } else {
                            cellFlags2[2] = 2;
                            cmdArg = 0x78;
                        }
                    }
                    break;

                    case 0x15: {
                        if (findEntry(28, 2) != -1) {
                            cmdArg = 0x7b;
                        } else {
                            cmdArg = 0x7a;
                        }
                    }
                    break;

                    case 0x16: {
                        if (findEntry(0x20, 2) != -1 ||
                                findEntry(0x21, 2) != -1) {
                            cmdArg = 0x80;
                        } else {
                            cmdArg = 0x7f;
                        }
                    }
                    break;

                    case 0x17: {
                        if (findEntry(0x20, 2) == -1 &&
                                findEntry(0x21, 2) == -1) {
                            tileMap2 =
                                    splitPages(
                                            copyByteRange(
                                                    spriteData2,
                                                    frameOffsets[0x1cf],
                                                    1,
                                                    frameOffsets[0x1d0] - frameOffsets[0x1cf]),
                                            frameOffsets[0x1cf],
                                            88);
                            inputMode = (byte) (recordStoreExists("") ? 1 : 0);
                            nextState = 24;
                            defaultState = 1;
                            SoundPlayer.play(2);
                        } else {
                            cmdArg = 0x80;
                        }
                    }
                    break;

                    case 0x18: {
                        if (findEntry(0x2c, 1) == -1) {
                            cmdArg = 147;
                        } else {
                            cmdArg = 149;
                        }
                    }
                    break;

                    case 0x19: {
                        if (findEntry(39, 1) == -1) {
                            cmdArg = 160;
                        } else {
                            cmdArg = 159;
                        }
                    }
                    break;

                    case 0x1a: {
                        removeEntry(0x2c, 1);

                        if (findEntry(39, 1) == -1) {
                            cellFlags2[3] = 1;
                        }

                        cellFlags2[4] = 1;
                        cellFlags2[5] = 1;
                        cellFlags2[9] = 2;
                    }
                    break;

                    case 0x1b: {
                        if (findEntry(0x1c, 2) != -1) {
                            cmdArg = 0xaa;
                        }
                    }
                    break;

                    case 0x1c: {
                        if (findEntry(30, 2) != -1) {
                            cmdArg = 186;
                        } else {
                            cmdArg = 185;
                        }
                    }
                    break;

                    case 0x1d: {
                        byte[] tab =
                                copyByteRange(
                                        cellColors,
                                        getTileA(0),
                                        getTileB(0),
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

                        if (energy < 30) {
                            cmdArg = 0xbe;
                        } else if (idxE < 10 || idxEE < 10) {
                            cmdArg = 0xbe;
                        } else {
                            energy -= 30;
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
                                                        new byte[]{},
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
                                                        tab, new byte[]{}, equipmentCountIter * 2, 1, 2);

                                        continue;
                                    }
                                }

                                equipmentCountIter++;
                            }

                            cellColors =
                                    spliceBytes(cellColors, tab, getTileA(0), getTileB(0), 2);

                            shiftOffsets(0, tab.length / 2 - getTileB(0), 2);

                            mergeEntries(0, new byte[]{}, 0);

                            cmdArg = 189;
                        }
                    }
                    break;

                    case 0x1e: {
                        dragSource = cellX;
                        int equipmentCountIter = findEntry(0x1e, 2);

                        cellColors = spliceBytes(cellColors, new byte[]{}, equipmentCountIter, 1, 2);

                        equipmentCountIter = 0;

                        while (equipmentCountIter < 10) {
                            cellValues[equipmentCountIter] +=
                                    levelConfig[0x50 + equipmentCountIter];
                            equipmentCountIter++;
                        }

                        cellFlags2[6] = 2;
                    }
                    break;

                    case 0x1f: {
                        mergeEntries(0, new byte[]{}, 2);
                        cellValues =
                                spliceShorts(
                                        cellValues,
                                        copyShortRange(levelConfig, 60, 1, 10),
                                        cellValues.length,
                                        0,
                                        10);

                        advanceCellTimer(21);
                    }
                    break;

                    case 0x20: {
                        if (findEntry(34, 2) != -1) {
                            cmdArg = 207;
                        } else {
                            cmdArg = 206;
                        }
                    }
                    break;

                    case 0x21: {
                        if (findEntry(28, 2) != -1) {
                            cmdArg = 213;
                        } else {
                            cmdArg = 212;
                        }
                    }
                    break;

                    case 0x22: {
                        mergeEntries(0, new byte[]{}, 2);
                        cellValues =
                                spliceShorts(
                                        cellValues,
                                        copyShortRange(levelConfig, 70, 1, 10),
                                        cellValues.length,
                                        0,
                                        10);

                        advanceCellTimer(24);
                        cellFlags2[6] = 1;
                    }
                    break;

                    case 0x23: {
                        if (findEntry(0x1b, 2) == -1 &&
                                findEntry(0x29, 1) != -1) {
                            cmdArg = 226;
                        } else {
                            cmdArg = 225;
                        }
                    }
                    break;

                    case 0x24: {
                        cellColors =
                                spliceBytes(
                                        cellColors, new byte[]{}, getTileA(2), 1, 2);
                        int i2 = 0;

                        while (i2 < 10) {
                            cellValues[i2] += levelConfig[30 + i2];

                            i2++;
                        }

                        advanceCellTimer(actionType);
                        advanceCellTimer(5);
                    }
                    break;

                    case 0x25: {
                        if (findEntry(31, 2) != -1 && findEntry(29, 2) != -1) {
                            cmdArg = 231;
                        } else {
                            cmdArg = 230;
                        }
                    }
                    break;

                    case 0x26: {
                        if (findEntry(0x20, 2) == -1 &&
                                findEntry(0x21, 2) == -1) {
                            cmdArg = 240;
                        } else {
                            cmdArg = 241;
                        }
                    }
                    break;

                    case 0x27: {
                        mergeEntries(0, new byte[]{}, 2);

                        if (cellFlags2[1] == 1) {
                            cellFlags2[1] = 2;
                        }

                        if (findEntry(0x20, 2) == -1) {
                            cellFlags2[8] = 1;
                        }

                        cellValues =
                                spliceShorts(
                                        cellValues,
                                        copyShortRange(levelConfig, 0x6e, 1, 10),
                                        cellValues.length,
                                        0,
                                        10);

                        advanceCellTimer(26);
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
                            cmdArg = 256;
                        } else

                        if (var40 == false && var41 != false) {
                            cmdArg = 257;
                        } else

                        if (var40 != false && var41 == false) {
                            cmdArg = 258;
                        } else

                        if (var40 != false && var41 != false) {
                            cmdArg = 259;
                        }
                    }
                    break;

                    case 0x29: {
                        int equipmentCountIter = findEntry(0x20, 2);

                        cellColors =
                                spliceBytes(
                                        cellColors, new byte[]{}, equipmentCountIter, 1, 2);
                        equipmentCountIter = 0;

                        while (equipmentCountIter < 10) {
                            cellValues[equipmentCountIter] +=
                                    levelConfig[100 + equipmentCountIter];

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
                            cmdArg = 263;
                        } else {
                            cmdArg = 262;
                        }
                    }
                    break;

                    case 0x2a: {
                        int equipmentCountIter = findEntry(0x22, 2);

                        cellColors =
                                spliceBytes(
                                        cellColors, new byte[]{}, equipmentCountIter, 1, 2);
                        equipmentCountIter = 0;

                        while (equipmentCountIter < 10) {
                            cellValues[equipmentCountIter] +=
                                    levelConfig[120 + equipmentCountIter];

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
                            cmdArg = 266;
                        } else {
                            cmdArg = 265;
                        }
                    }
                    break;

                    case 0x2b: {
                        if (findEntry(0x20, 2) != -1) {
                            cmdArg = 277;
                        } else if (findEntry(0x21, 2) != -1) {
                            byte[] tab =
                                    copyByteRange(
                                            cellColors,
                                            getTileA(0),
                                            getTileB(0),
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
                                cmdArg = 0x114;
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
                                                            new byte[]{},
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
                                                            new byte[]{},
                                                            equipmentCountIter * 2,
                                                            1,
                                                            2);

                                            continue;
                                        }
                                    }

                                    equipmentCountIter++;
                                }

                                removeEntry(0x21, 2);
                                cmdArg = 275;
                            }
                        }
                    }
                    break;

                    case 0x2c:
                        nextState = -100;
                        resetLevel(32);
                        break;

                    case 0x2d: {
                        battleMode = 1;
                        removeEntry(34, 2);
                        removeEntry(35, 2);
                        removeEntry(28, 2);
                        mergeEntries(0, new byte[]{}, 2);
                        cellValues =
                                spliceShorts(
                                        cellValues,
                                        copyShortRange(levelConfig, 0x64, 1, 10),
                                        cellValues.length,
                                        0,
                                        10);
                        cmdArg = 0;
                    }
                    break;

                    case 0x2e: {
                        battleMode = 2;
                        removeEntry(29, 2);
                        removeEntry(30, 2);
                        removeEntry(31, 2);
                        cmdArg = 0;
                    }
                    break;
                }

            }
            break;

            case 5: {

                short target = boardCells[opc + 1];
                short mapId = boardCells[opc + 2];
                short tileX = boardCells[opc + 3];
                short tileY = boardCells[opc + 4];

                // Position word: x in bits 0-4, y in bits 5-9, map in bits 10 and up
                if (target == -1) {
                    boardOwners[actionType * 4 + 1] =
                            (short) (getEntityX(actionType) |
                                    getEntityY(actionType) << 5 |
                                    cacheSize << 10);
                } else {
                    boardOwners[target * 4 + 1] =
                            (short) (tileX | tileY << 5 | mapId << 10);
                }

                if (target == 0) {
                    cursorPixelX = (short) (tileX * tileWidth);
                    cursorPixelY = (short) (tileY * tileHeight);
                    actionPending = true;
                    setPendingAction(2, boardCells[opc + 2]);
                } else if (mapId != cacheSize) {
                    rebuildVisibleList();

                    if (activeUnit != 0) {
                        advanceToNextCell();
                    }
                }
            }
            break;

            case 6: {
                short l;

                if (boardCells[opc + 1] != -1) {
                    bestTime = unsignedByte(boardCells[opc + 1]);
                } else {
                    bestTime = -1;
                }

                highScores = new short[l = boardCells[opc + 3]];
                highScoreNames = new short[l];

                for (int equipmentCountIterE = 0; equipmentCountIterE < l; equipmentCountIterE++) {

                    if (boardCells[opc + 4 + equipmentCountIterE * 2] != -1) {
                        highScores[equipmentCountIterE] =
                                unsignedByte(boardCells[opc + 4 + equipmentCountIterE * 2]);
                    } else {
                        highScores[equipmentCountIterE] = -1;
                    }

                    highScoreNames[equipmentCountIterE] =
                            unsignedByte(
                                    boardCells[opc + 4 + 1 + equipmentCountIterE * 2]);
                }

                if (bestTime != -1) {
                    tileMap2 = loadShortArray(bestTime, 108);
                } else {
                    tileMap2 = null;
                }

                if (highScores[0] != -1) {
                    attributes = loadShortArray(highScores[0], 98);
                } else {
                    attributes = null;
                }

                animStep = 0;

                nextState = 12;
            }
            break;

            case 8: {
                int cellY2 = boardCells[opc + 1] >> 2;

                if (matchCell(0, (short) (cellY2 + (cellY2 < 0 ? 64 : 0)), boardCells[opc + 1] & 3) ||
                        actionType < fadeDuration) {
                    advanceCellTimer(actionType);
                } else {
                    if (activeUnit != 0) {
                        advanceToNextCell();
                    }

                    requestMap(0x1d1, 0, 6);
                }

            }
            break;

            case 9: {
                advanceCellTimer(boardCells[opc + 1] == -1 ? actionType : (int) boardCells[opc + 1]);
            }
            break;

            case 10: {
                cellFlags2[boardCells[opc + 1]] = 1;
            }
            break;

            case 11: {
                cellFlags2[boardCells[opc + 1]] = 2;

                int equipmentCountIterE = 40 * (2 + boardCells[opc + 1]) / 2;

                int equipmentCountIter = 0;

                while (equipmentCountIter < cellValues.length / 10) {
                    cellValues[equipmentCountIter * 10 + 1] += equipmentCountIterE;
                    equipmentCountIter++;
                }
            }
            break;

            case 12: {
                requestMap(unsignedByte(boardCells[opc + 1]), 0, 6);
            }
            break;

            case 14: {
                removeEntry(boardCells[opc + 1], 1);
            }
            break;
        }

    }

}
