import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas; all state lives in static fields that the key, paint and update code read and
 * write.
 */
public final class GameMain extends Canvas implements Runnable {
    /**
     * Toggled by the WARFOG cheat code.
     */
    public static boolean fogOfWar = true;
    public static byte[] packedData;
    public static byte[] packedExtra;
    public static byte statusByte;
    public static byte modeByte;
    public static short[] textOffsets;
    public static byte[] textData;
    public static byte[] frameBytes;
    public static byte[] frameImageIds;
    public static short[] frameSrcX;
    public static short[] frameSrcY;
    public static short[] frameInfo;
    public static short[] frameExtra;
    public static short[] frameTransforms;
    public static short[] partStart;
    public static short[] partOffsetX;
    public static short[] partOffsetY;
    public static short[] partFrames;
    public static byte optionByte = 2;
    public static boolean initialFlag = true;
    public static boolean inputLocked = false;
    public static int gameState = -2;
    public static int nextState = -100;
    public static short[] textLines = null;
    public static int menuIndex = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int auxCounter;
    public static int auxValue;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int viewOffsetY = 16;
    public static int viewOffsetX = 0;
    public static byte[] wideTables = null;
    public static int baseSlots = 9;
    public static int slotCount = 11;
    public static int[] slotValues = new int[slotCount];
    public static int currentSlot = 12;
    public static byte mapParam = 0;
    public static byte[] mapData = null;
    public static short auxShort = 0;
    /**
     * Three bytes per slot, 16 slots; see setEntry for the encoding.
     */
    public static byte[] slotTable = new byte[48];
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Graphics screenGraphics;
    public static int[] layoutRects = new int[0];
    public static int[] listBox = new int[0];
    /**
     * Set on key press and cleared on release; drawList reads it every frame.
     */
    public static int pressedAction = 0;
    public static long startTime = 0L;
    public static int[] scrollClip;
    public static byte[] terrainTypes;
    public static byte[] narrowTables;
    /**
     * Time in milliseconds before which keyPressed ignores keys, after the cheat check.
     */
    public static long inputBlockedUntil;
    private static final int[] cheatCodes;
    public static int cheatBuffer;
    public static boolean forceWin;
    public static int selectedArmy;
    public static long lastFrameTime;
    public static long keyPressTime;
    public static boolean keyRepeat;
    public static int statusValue;
    public static int queuedUnit;
    public static int blockingCount;
    public static int viewIndex;
    public static int selectedUnit;
    public static int returnState;
    public static short messageId;
    public static int mana;
    public static boolean mapModeFlag;
    public static int cursorX;
    public static int cursorY;
    public static byte[] pathData;
    public static boolean overlayActive;
    public static boolean overlayPending;
    public static short[] progress;
    public static byte[] armyData;
    public static int[] focusTarget;
    public static int activeUnit;
    public static boolean skipRequested;
    public static int requiredCount;
    public static int mapOriginX;
    public static int mapOriginY;
    public static boolean turnFlag;
    public static int menuRequest;
    public static int extraLines;
    public static int armyCount;
    public static int focusUnit;
    public static int cursorTileX;
    public static int cursorTileY;
    public static boolean animating;
    public static boolean busy;
    public static boolean dialogOpen;
    public static int hoverIndex;
    public static int focusX;
    public static int focusY;
    public static boolean controlsEnabled;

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
                g.drawRegion(getImage(frameImageIds[code]), frameSrcX[code], frameSrcY[code], getFrameWidth((int) code), getFrameHeight((int) code), frameTransforms[code], x, y, 20);
            }
        } else {
            short end = partStart[id + 1];
            for (int index = partStart[id]; index < end; ++index) {
                g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
                short code;
                if ((code = partFrames[index]) < 0) {
                    drawSprites(g, code & 0xFFF, xOffset + partOffsetX[index], yOffset + partOffsetY[index], true, clip);
                    continue;
                }
                int width = 0xFF & getFrameWidth((int) code);
                int rx = 0;
                int ry = 0;
                Image img = getImage(frameImageIds[code]);
                if ((g.getClipWidth() | g.getClipWidth()) <= 0) continue;
                // Mirrored drawing places the part at xOffset minus its offset and width, and XOR
                // 2 toggles the mirror bit of the transform.
                g.drawRegion(img, frameSrcX[code] & 0xFF, frameSrcY[code] & 0xFF, width, getFrameHeight((int) code), frameTransforms[code] ^ 2, xOffset - partOffsetX[index] - width, yOffset + partOffsetY[index], 20);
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
        input.read(data);
        output.writeInt(length);
        output.writeInt(chunkType);
        output.write(data);
    }

    /**
     * Keys are ignored until delay milliseconds from now.
     */
    private static void blockInput(int delay) {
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
                                forceWin = true;
                                break;
                            case 1:
                                System.out.println("CHEAT : ADDMANA");
                                mana += 100;
                                break;
                            case 2:
                                System.out.println("CHEAT : INCARMY");
                                for (int army = 0; army < getArmyCount(0); army++) {
                                    armyData[army * 2 + getArmyOffset(0) + 1] = 125;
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
            // In states 0 and 4, keys are dropped while a unit is active or the game is busy;
            // state 4 also drops them while inputLocked is set.
            if ((gameState == 4 || gameState == 0) && (activeUnit != 0 || busy || gameState == 4 && inputLocked)) {
                return;
            }
            if (gameState == 0 && mapModeFlag) {
                skipRequested = true;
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
                        keyPressTime = System.currentTimeMillis();
                        keyRepeat = true;
                    }
                    pressedAction = action;
                    break;
                case 8:
                    stepState(false);
                    break;
                case 120:
                    handleAction();
                    break;
                case 121:
                    advanceState();
                    break;
                default:
                    switch (gameState) {
                        case 0:
                            blockInput(200);
                            if (!overlayActive && !overlayPending) {
                                // Key codes 35, 42 and 48 are the '#', '*' and '0' keys.
                                switch (keyCode) {
                                    case 35:
                                        if (pathData != null) {
                                            // The camera target is set only when the cursor is
                                            // within two tiles of the 128 by 176 view; the overlay
                                            // opens either way.
                                            if (cursorX - scrollX + viewOffsetX >= -2 * tileWidth && cursorY - scrollY + viewOffsetY >= -2 * tileHeight
                                                    && cursorX - scrollX + viewOffsetX <= 128 + 2 * tileWidth && cursorY - scrollY + viewOffsetY <= 176 + 2 * tileHeight) {
                                                focusTarget = new int[]{getUnitX(activeUnit), getUnitY(activeUnit), 2};
                                            }
                                            overlayActive = true;
                                            overlayPending = true;
                                        }
                                        break;
                                    case 42:
                                        if (!overlayActive && !overlayPending) {
                                            menuRequest = 1;
                                        }
                                        break;
                                    case 48:
                                        {
                                            // Uses the tile at the top-left of the scrolled view,
                                            // offset by the map origin.
                                            int tileX = mapOriginX + scrollX / tileWidth;
                                            int tileY = mapOriginY + scrollY / tileHeight;
                                            int entity;
                                            int value;
                                            // Needs a terrain type below 2, an unblocked tile and
                                            // an entity with a positive value. The message is
                                            // picked by value: under 30 gives 550, 30 to 49 gives
                                            // 551, and 50 and up gives 552.
                                            if (terrainTypes[findCellAt(mapData, tileX, tileY)] < 2 && !isTileBlocked(mapData, tileX, tileY)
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
                            if (activeUnit == 0 && !overlayActive && !dialogOpen && !busy && !animating && controlsEnabled) {
                                switch (keyCode) {
                                    case 42:
                                        refreshView();
                                        break;
                                    case 48:
                                        selectedUnit = findUnitAt(-1, cursorTileX, cursorTileY);
                                        // 100 means no unit is at the cursor.
                                        if (selectedUnit != 100) {
                                            short slotSize = getUnitSlotSize(selectedUnit);
                                            // The count is a rounded-up division: 7 with a slot
                                            // size of 3 gives 3.
                                            addUnit(selectedUnit, getUnitType(selectedUnit), (short) ((getUnitCount(selectedUnit) + slotSize - 1) / slotSize), getUnitLeft(selectedUnit), getUnitTop(selectedUnit),
                                                    getUnitRight(selectedUnit) - getColumnBound(getUnitType(selectedUnit)));
                                            messageId = 553;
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
                            short slotSize = getUnitSlotSize(selectedUnit);
                            addUnit(selectedUnit, getUnitType(selectedUnit), (short) ((getUnitCount(selectedUnit) + slotSize - 1) / slotSize), getUnitLeft(selectedUnit), getUnitTop(selectedUnit),
                                    getUnitRight(selectedUnit) - getColumnBound(getUnitType(selectedUnit)));
                            returnState = 4;
                            nextState = 14;
                            return;
                        }
                        return;
                    case 1:
                        // Allowed only with more armies than required and nothing blocking;
                        // otherwise message 460 is shown.
                        if (armyCount > requiredCount && blockingCount == 0) {
                            calculatePieceScores(2);
                            activeUnit = queuedUnit;
                            if (activeUnit != 0) {
                                startUnitTurn();
                            }
                            hoverIndex = -1;
                            nextState = 0;
                            return;
                        }
                        showMessage(460, 4, 6);
                        return;
                    case 2:
                        nextState = 4;
                        refreshView();
                        focusX = getFocusX(focusUnit);
                        focusY = getFocusY(focusUnit);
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
                        hoverIndex = -1;
                        nextState = 15;
                        break;
                    case 3:
                        nextState = 2;
                        break;
                    case 4:
                        nextState = 19;
                        break;
                    case 5:
                        mapModeFlag = true;
                        viewIndex = 0;
                        turnFlag = true;
                        nextState = 0;
                        break;
                    case 6:
                        menuRequest = 1;
                        nextState = 0;
                        break;
                    default:
                        break;
                }
                // Every choice in this menu resets the highlighted entry.
                menuIndex = 0;
                return;
            case 17:
                // -1 means no unit is selected.
                if (selectedUnit == -1) {
                    return;
                }
                switch (choice) {
                    case 0:
                        {
                            selectedArmy = -1;
                            short count;
                            // With fewer than 6 armies any choice is accepted; otherwise another
                            // army must share the first byte of the selected one. armyData holds
                            // two bytes per army, so selectedUnit / 2 is the army index.
                            if ((count = getArmyCount(0)) < 6) {
                                selectedArmy = selectedUnit / 2;
                                nextState = 15;
                            } else {
                                for (int army = 0; army < count; army++) {
                                    if (armyData[army * 2] == armyData[selectedUnit] && army != selectedUnit / 2) {
                                        selectedArmy = selectedUnit / 2;
                                        nextState = 15;
                                    }
                                }
                            }
                            if (selectedArmy == -1) {
                                showMessage(465, 15, 6);
                            }
                            break;
                        }
                    case 1:
                        if (getArmyCount(0) > 1) {
                            textLines = loadShortArray(464, 108);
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
                        // Keeps the low 10 bits and stores currentSlot above them. Slots up to 31
                        // keep the short non-negative. Example: slot 12 adds 12288.
                        progress[1] = (short) (progress[1] & 0x3ff | currentSlot << 10);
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
            updateState();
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
    private static byte[] loadMap(String name, byte mapIndex, int mode) {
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
            // Only mode 0 reads a map parameter; other modes put the current mapParam in the
            // header.
            if (mode == 0) {
                mapParam = (byte) input.readShort();
            }
            short width = input.readShort();
            short height = input.readShort();
            byte[] header;
            // The result is a three-byte header of width, height and mapParam, then width * height
            // cell bytes. Width and height are cut to one byte each.
            byte[] result = spliceBytes(header = new byte[]{(byte) width, (byte) height, mapParam}, readBytes(input, width * height),
                    header.length, 0, 1);
            // Extra 4-short records are appended to progress only while the current slot holds no
            // entry, so a slot that already has one does not add them twice.
            if (mode == 0 && !hasEntry(currentSlot)) {
                short extraCount = input.readShort();
                for (int index = 0; index < extraCount; index++) {
                    progress = spliceShorts(progress, readShorts(input, 4), progress.length, 0, 4);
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
        // three bytes, so it is never 0. A zero first group therefore means the slot has no entry
        // yet.
        if (table[slot * 3] == 0) {
            int size = table.length;
            // Example: a length of 300 is stored as 44, 2, 0 (300 = 2 * 128 + 44). The top group
            // is not masked, so positions must stay below 2^21 for it to read back as a
            // non-negative byte.
            table[slot * 3] = (byte) (size & 0x7F);
            table[slot * 3 + 1] = (byte) (size >> 7 & 0x7F);
            table[slot * 3 + 2] = (byte) (size >> 14);
            byte[] extendedTable = spliceBytes(table, value, size, 0, 1);
            return extendedTable;
        }
        int writePosition = table[slot * 3] | table[slot * 3 + 1] << 7 | table[slot * 3 + 2] << 14;
        byte[] modifiedTable = spliceBytes(table, value, writePosition, 1, value.length);
        return modifiedTable;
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
     * Same decoding over slotTable, whose 48 bytes hold positions for 16 slots.
     */
    private static boolean hasEntry(int slot) {
        int position;
        if ((position = slotTable[slot * 3] | slotTable[slot * 3 + 1] << 7 | slotTable[slot * 3 + 2] << 14) != 0) {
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
        wideTables = new byte[(count = (input = openResource("t")).readByte()) * 2 + 1];
        wideTables[0] = count;
        narrowTables = new byte[count * 2 + 1];
        narrowTables[0] = count;
        for (int index = 0; index < count; ++index) {
            byte size = input.readByte();
            wideTables[1 + index * 2] = size;
            wideTables[1 + index * 2 + 1] = 2;
            narrowTables[1 + index * 2] = size;
            narrowTables[1 + index * 2 + 1] = 1;
            wideTables = spliceBytes(wideTables, readBytes(input, 2 * size), wideTables.length, 0, 1);
            narrowTables = spliceBytes(narrowTables, readBytes(input, size), narrowTables.length, 0, 1);
        }
        input.close();
    }

    /**
     * Section sizes are entry count times element width, read unsigned. Example: wide tables of 3
     * and 5 entries have a 5-byte header, and section 1 starts at 5 + 6 = 11 and holds 10 bytes.
     */
    private static byte[] getSection(byte[] table, int sectionIndex, boolean storeId) {
        if (table[0] < sectionIndex) {
            return null;
        }
        int size;
        byte[] result = new byte[(size = unsignedByte(table[1 + sectionIndex * 2]) * unsignedByte(table[1 + sectionIndex * 2 + 1])) + (storeId ? 1 : 0)];
        int offset = 1 + table[0] * 2;
        for (int index = 0; index < sectionIndex; ++index) {
            offset += unsignedByte(table[1 + index * 2]) * unsignedByte(table[1 + index * 2 + 1]);
        }
        // With storeId, the entry count is placed in front of the data.
        if (storeId) {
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
    private static short drawList(Graphics g, byte[] text, short[] lineOffsets, short start, int[] box, int align, boolean showBar) {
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
            // State 23 with extra lines may scroll past the last page; elsewhere start stops where
            // the last page is full.
            if (gameState == 23 && extraLines > 0 && start < visibleLines + lineOffsets.length - 2) {
                ++start;
            } else if (start < lineOffsets.length - 1 - 1) {
                ++start;
            }
            if (visibleLines > lineOffsets.length) {
                start = 0;
                visibleLines = lineOffsets.length - 1;
            }
        }
        if (gameState != 23 || extraLines <= 0) {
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
                drawListEntry(g, text, lineOffsets[index], lineOffsets[index + 1], box[0] + 2, box[1] + getLineHeight() * (index - start), align, box);
                continue;
            }
            if (align == 2) {
                drawListEntry(g, text, lineOffsets[index], lineOffsets[index + 1], box[2] - 3, box[1] + getLineHeight() * (index - start), align, box);
                continue;
            }
            drawListEntry(g, text, lineOffsets[index], lineOffsets[index + 1], (box[2] + box[0]) / 2, yOffset + box[1] + getLineHeight() * (index - start), align, box);
        }
        return start;
    }

    /**
     * Nothing is drawn when everything fits or there is no list box. Positions use 7-bit fixed
     * point, and 26 pixels of the long side are kept for the end pieces, 13 at each end. Example:
     * track 100, total 20, visible 5, first 10 gives step 640, a bar 25 long, starting at 50.
     */
    private static void drawBar(Graphics g, int total, int visible, int first) {
        if (total <= visible || listBox.length <= 0) {
            return;
        }
        int boxWidth = getBoxWidth(listBox, 0);
        int boxHeight = getBoxHeight(listBox, 0);
        int step = (maxInt(boxWidth, boxHeight) - 26 << 7) / total;
        int barLength = step * visible >> 7;
        int barStart = step * first >> 7;
        int left = getBoxLeft(listBox, 0);
        int top = getBoxTop(listBox, 0);
        // Keeps the bar inside the track when rounding pushes it past the end.
        if (barStart + barLength > maxInt(boxWidth, boxHeight) - 26) {
            barStart = maxInt(boxWidth, boxHeight) - barLength - 26;
        }
        short unit = getFrameWidth(102);
        // A box wider than tall gets a horizontal bar.
        if (boxWidth > boxHeight) {
            left += 13 + barStart;
            top += 2;
            drawFrameAnchored(g, 101, left, top, 0, scrollClip);
            // Middle pieces fill the bar between the end pieces: ceil(barLength / unit) - 2 of
            // them.
            for (int index = 1; index < (barLength + unit - 1) / unit - 1; ++index) {
                drawFrameAnchored(g, 102, left + unit * index, top, 0, scrollClip);
            }
            drawFrameAnchored(g, 103, left + barLength - getFrameWidth(103), top, 0, null);
        } else {
            left += 2;
            top += 13 + barStart;
            drawFrameAnchored(g, 104, left, top, 0, null);
            for (int index = 1; index < (barLength + unit - 1) / unit - 1; ++index) {
                drawFrameAnchored(g, 105, left, top + unit * index, 0, scrollClip);
            }
            drawFrameAnchored(g, 106, left, top + barLength - getFrameHeight(106), 0, null);
        }
    }

    /**
     * Returns null for id -1. The text for id runs from textOffsets[id] to textOffsets[id + 1], so
     * the offsets need one entry past the last id.
     */
    private static short[] loadShortArray(int resourceId, int x) {
        if (resourceId == -1) {
            return null;
        }
        short offset1 = textOffsets[resourceId];
        byte[] compressed = copyByteRange(textData, offset1, 1, textOffsets[resourceId + 1] - offset1);
        return splitPages(compressed, offset1, x);
    }
}
