import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: unit records, movement, attack resolution and the computer side's turn.
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * searchTarget and spawnUnits use 6 directly as the last index, so both depend on this 7 by 7
     * size.
     */
    private static final int BOARD_WIDTH = 7;
    private static final int BOARD_HEIGHT = 7;

    private static final int AI_BLOCKED_TILE_COUNT = 4;

    public static final byte MIN_DISTANCE = 1;

    public static byte[] tileMap;
    public static byte[] spriteData;
    public static byte keyState;
    public static byte[] attackData;
    public static byte[] musicData;
    public static byte[] cursorImage;
    public static short[] tileMap2;
    public static byte charSpacing = 2;
    public static boolean showHints = true;
    public static boolean allyPassive = false;
    public static int gameState = -2;
    public static short[] attributes = null;
    public static short[] levelAttributes = null;
    public static int scrollOffset2 = 0;
    public static int cursorY2 = 0;
    public static int hitCount;
    public static int levelCount;
    public static int count;
    public static int cursorX5 = 0;
    public static int lives = 0;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int cellSize = 16;
    public static int drawOffsetX = 0;
    public static int boardCols = 9;
    public static int boardRows = 11;
    public static int[] columnBounds = new int[boardRows];
    public static int cacheSize = 12;
    public static byte inputMode = 0;
    public static byte[] saveData = null;
    public static byte[] levelMeta = null;
    public static int animPhase2 = 0;
    public static int cameraY2 = 0;
    public static int selectedIndex2 = -1;
    public static Graphics backBuffer2;
    public static int[] cellFlags = new int[0];
    public static int[] buttonPositions = new int[0];
    public static int animFrame3 = 0;
    public static boolean cheatWinFight;
    public static int focusIndex;
    public static int dragOffset;
    public static long lastFrameTime;
    public static boolean repeatPending;
    public static int activeItem;
    public static int callTarget;
    public static Image logoImage;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZoom;
    public static short lastCost;
    public static boolean aiThinking;
    public static int lastSelected;
    public static byte[] currentPath;
    public static boolean actionLocked;
    public static boolean aiPathRequested;
    public static byte[] cellColors;
    public static byte[] blockedTiles;
    public static int animState;
    public static int activeUnit;
    public static int actionType;
    public static int selectedIndex;
    public static int targetUnit;
    public static int camX;
    public static int armorPoints;
    public static int lastX;
    public static int lastY;
    public static int[] unitSlots;
    // Each unit takes 8 shorts here.
    public static short[] animFrameIds;
    public static boolean cycleUnits;
    public static byte[] moveCosts;
    public static boolean attackPending;
    public static boolean isBusy;
    public static boolean busy;
    public static boolean allUnitsDone;
    public static boolean drawPath;
    public static boolean isTitleScreen;
    public static int turnPhase;
    public static boolean dirtyFlag;
    public static boolean autoSaveDue;
    public static long lastFrameTime2;

    private static void setUnitFlags(int id, int value) {
        // Rebuilds slot 0 from the current type and column, with value from bit 10 up;
        // updateMovement passes the row of a path pair here. Type and column each need to fit in 5
        // bits or they overlap.
        animFrameIds[id * 8] = (short) (getUnitType(id) | getUnitX(id) << 5 | value << 10);
    }

    /**
     * A unit whose hit points are already below zero is never changed, and new values are clamped
     * at 0. In gameState 4, a drop to 0 or below sets dirtyFlag.
     */
    private static void setUnitHp(int id, int value) {
        short old = animFrameIds[id * 8 + 1];
        if (getUnitHp(id) < 0) {
            return;
        }
        animFrameIds[id * 8 + 1] = (short) maxInt(0, value);
        if (gameState == 4 && old > value && value <= 0) {
            dirtyFlag = true;
        }
    }

    private static void setUnitSlot2(int id, int value) {
        animFrameIds[id * 8 + 2] = (short) value;
    }

    private static void setUnitSlot3(int id, int value) {
        animFrameIds[id * 8 + 3] = (short) value;
    }

    private static void setUnitSlot4(int id, int value) {
        animFrameIds[id * 8 + 4] = (short) value;
    }

    private static void setUnitAction(int id, int sprite, int type) {
        animFrameIds[id * 8 + 5] = (short) (type | sprite << 4);
    }

    private static void setUnitTile(int id, int weapon, int range) {
        setUnitWeaponFlags(id, weapon, range, -1);
    }

    /**
     * Slot 6 holds two effects, one per byte, each a 4-bit weapon value with a 4-bit remaining
     * count above it; values above 15 are cut to 4 bits. Bitmap 1 writes the low byte and moves
     * the previous low byte into the high byte. Any other value except -1 writes the high byte and
     * keeps the low byte. With -1 the high byte is written only when getUnitWeapon(id, 1) is
     * nonzero and getUnitWeapon(id, 2) is zero; otherwise the low byte is written.
     */
    private static void setUnitWeaponFlags(int id, int weapon, int range, int bitmap) {
        int hasWeapon0 = getUnitWeapon(id, 1);
        int hasWeapon1 = getUnitWeapon(id, 2);
        if (bitmap != 1 && (bitmap != -1 || hasWeapon0 != 0 && (hasWeapon0 == 0 || hasWeapon1 == 0))) {
            animFrameIds[id * 8 + 6] = (short) ((animFrameIds[id * 8 + 6] & 0xFF) | (weapon & 0xF) << 8 | (range & 0xF) << 12);
        } else {
            animFrameIds[id * 8 + 6] = (short) ((weapon & 0xF) | (range & 0xF) << 4 | animFrameIds[id * 8 + 6] << 8);
        }
    }

    private static void setUnitMoved(int id, int hasMoved) {
        animFrameIds[id * 8 + 7] = (short) hasMoved;
    }

    /**
     * The first argument is the id. After slot come hit points, column and row, in the order
     * spawnUnits passes them; spawnUnits passes 0 as the second argument for allies and actionType
     * for enemies. When no record exists yet, only id 0 is accepted and other ids return
     * unchanged. unitSlots grows by one entry per call.
     */
    private static void addUnit(int type, int sprite, int slot, int x, int y, int allied) {
        if (animFrameIds != null) {
            animFrameIds = copyShortRange(animFrameIds, new short[8], type * 8, 0, 8);
            if (unitSlots.length <= type) {
                unitSlots = spliceInts(unitSlots, new int[] { unitSlots.length }, unitSlots.length, 0, 1);
            }
        } else if (type == 0) {
            animFrameIds = new short[8];
            if (unitSlots.length <= type) {
                unitSlots = new int[1];
            }
        } else {
            return;
        }
        setUnitSlot(type, slot);
        setUnitHp(type, x);
        setUnitX(type, y);
        setUnitFlags(type, allied);
        setUnitAction(type, sprite, 0);
        setUnitSlot4(type, columnBound(slot));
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
                map = setCell(map, i, j, isImmobile(getUnitType(selectedIndex)) ? (byte)100 : tileCost(i, j));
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
            if (x == getUnitX(unitSlots[i]) && y == getUnitY(unitSlots[i]) && getUnitHp(unitSlots[i]) > 0) {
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
        if (currentPath != null) {
            short target;
            // The path holds x, y byte pairs, and animState indexes the current pair. On the last
            // pair, if a unit stands there, the mover stops on the pair before it and strikes only
            // if that unit is an enemy. A one-pair path leaves the mover where it is.
            if (animState == currentPath.length - 2 && (target = findUnitAt(activeUnit, currentPath[animState], currentPath[animState + 1])) != 100) {
                actionLocked = false;
                isTitleScreen = true;

                if (currentPath.length > 2) {
                    setUnitX(selectedIndex, currentPath[currentPath.length - 4]);
                    setUnitFlags(selectedIndex, currentPath[currentPath.length - 3]);
                }
                animState = 0;
                currentPath = null;

                if (target < 100 && target != selectedIndex) {
                    if (hasStatus(selectedIndex, 6)) {
                        setUnitTile(selectedIndex, 0, 0);
                    }
                    attackUnit(selectedIndex, target, 0);
                } else {
                    selectNextUnit();
                }
            } else if (animState > currentPath.length - 2) {
                actionLocked = false;
                setUnitX(selectedIndex, currentPath[currentPath.length - 2]);
                setUnitFlags(selectedIndex, currentPath[currentPath.length - 1]);
                animState = 0;
                currentPath = null;
                selectNextUnit();
            } else {
                // Steps the pixel position toward the next cell and advances to the next pair only
                // once both coordinates arrive.
                lastX = clampStep(lastX, tileLeft(currentPath[animState], currentPath[animState + 1]));
                lastY = clampStep(lastY, tileTop(currentPath[animState + 1]));

                if (lastX == tileLeft(currentPath[animState], currentPath[animState + 1]) && lastY == tileTop(currentPath[animState + 1])) {
                    animState += 2;
                }
            }
        } else if (!attackPending && !busy && !isBusy && !isTitleScreen && targetUnit == 100) {
            if (!aiThinking) {
                // attackUnit sets autoSaveDue when an exchange ends; it is consumed here to pass
                // to the next unit.
                if (autoSaveDue) {
                    autoSaveDue = false;
                    selectNextUnit();
                }
                // The computer drives units of side actionType, and any unit when allyPassive is
                // set or it has status 5. Type 19 gets its random chance only while turnPhase is
                // 0, which selectNextUnit sets and the end of this block clears.
                if (getUnitHp(selectedIndex) > 0 && (getUnitSide(selectedIndex) == actionType || allyPassive || hasStatus(selectedIndex, 5) || (getUnitType(selectedIndex) == 19 && turnPhase == 0 && randomUpTo(5) == 1))) {
                    int target = findAttackTarget(selectedIndex);
                    if (((hasStatus(selectedIndex, 5) || ((hasSkill(selectedIndex, 1, 3) && target != -1) && getUnitHp(selectedIndex) < 2 * getUnitHp(target))) && tryRandomAttack())) {
                        if (getUnitWeapon(selectedIndex, 1) == 5) {
                            setUnitWeaponFlags(selectedIndex, 0, 0, 1);
                        }
                        if (getUnitWeapon(selectedIndex, 2) == 5) {
                            setUnitWeaponFlags(selectedIndex, 0, 0, 2);
                        }
                        return;
                    }
                    short unit = getUnitType(selectedIndex);
                    aiPathRequested = true;
                    chooseTarget();

                    if (currentPath != null) {
                        if (hasFlag(selectedIndex, 18) || (hasFlag(selectedIndex, 8) && randomUpTo(6) == 2)) {
                            startUnitAction();
                        } else {
                            // A ranged unit with no adjacent enemy fires at an enemy at the path
                            // end instead of moving.
                            if (currentPath.length > 2 && (target = findUnitAt(activeUnit, currentPath[currentPath.length - 2], currentPath[currentPath.length - 1])) < 100 && isRanged(unit) && findAttackTarget(selectedIndex) == -1) {
                                targetUnit = target;
                                attackPending = true;
                                actionLocked = false;
                                currentPath = null;
                            } else {
                                // Paths hold 2 bytes per cell, so 2 * move bytes is move cells; a
                                // move of 3 allows 6 bytes. Against a ranged target or one with
                                // fewer hit points, the unit advances the full range. Otherwise it
                                // stops short by the target's reach (backDistance bytes), plus one
                                // more cell unless randomUpTo(3) returns 1. All terms are even, so
                                // pairs stay whole.
                                int range = maxInt(2, 2 * getUnitMove(selectedIndex));
                                int backDistance = maxInt(2, 2 * getUnitMove(target = findUnitAt(activeUnit, currentPath[currentPath.length - 2], currentPath[currentPath.length - 1])));
                                if (range < currentPath.length) {
                                    if (isRanged(getUnitType(target)) || getUnitHp(selectedIndex) > getUnitHp(target)) {
                                        currentPath = resizeByteArray(currentPath, maxInt(0, range));
                                    } else {
                                        currentPath = resizeByteArray(currentPath, maxInt(0, minInt(range, currentPath.length - backDistance - (randomUpTo(3) == 1 ? 0 : 2))));
                                    }
                                    // An empty cut path means no move, and the turn passes on.
                                    if (currentPath.length == 0) {
                                        currentPath = null;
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
            if (x == getUnitX(id) && y == getUnitY(id) && getUnitHp(id) > 0) {
                if (side == -1 || getUnitSide(id) != side) {
                    return id;
                }
                return (short)(110 + id);
            }
        }
        return 100;
    }

    /**
     * Resolves one strike of attacker on target. defend == 1 marks the return strike: it uses the
     * second attack and defense values, can be halved by distance, and always ends the exchange.
     * After a first strike on a survivor that is not waiting, targetUnit keeps the target so the
     * exchange can go on; 100 means nothing is pending.
     */
    private static void attackUnit(int attacker, int target, int defend) {
        int rounds;
        int hit;
        short attackObject = getUnitType(attacker);
        short targetObject = getUnitType(target);
        if (getUnitAttack(attackObject, 0) == 0 || (getUnitAttack(attackObject, 0) + getUnitBonus(attacker) == 0)) {
            targetUnit = 100;
            autoSaveDue = true;
            return;
        }
        // A total attack of 1 or less is raised to 2. An attack whose base or total is 0 does no
        // damage but still ends the exchange.
        if ((hit = getUnitAttack(attackObject, defend == 1 ? 1 : 0) + getUnitBonus(attacker)) <= 1) {
            hit = 2;
        }
        int defense = getUnitDefense(targetObject, defend == 1 ? 1 : 0) + (getTerrainDefense(target));
        // rounds is hit points over step, rounded up, which is the figure count: 25 hit points
        // with a step of 10 give 3.
        int baseDamage = computeDamage((rounds = (getUnitHp(attacker) + (getUnitStep(attacker) - 1)) / getUnitStep(attacker)), hit, defense);
        if (hasSkill(attacker, 7, 9) && randomUpTo(2) == 1) {
            baseDamage += 200;
        }
        if (hasFlag(attacker, 10)) {
            baseDamage += 50 * rounds;
        }
        if (defend == 1) {
            levelMeta = buildMoveCostMap();
            byte[] backPathFind = findPath(saveData, levelMeta, getUnitX(attacker), getUnitY(attacker), getUnitX(target), getUnitY(target));
            // The path holds two bytes per cell, so this compares cells with the attack range. A
            // missing path also halves the return strike.
            if (backPathFind == null || backPathFind.length / 2 > getAttackRange(attackObject)) {
                baseDamage /= 2;
            }
        }
        if (hasFlag(target, 5) || (defend == 1 && hasFlag(target, 2))) {
            baseDamage /= 2;
        }
        if (hasFlag(attacker, 14)) {
            // Applied before the damage, so the halved hit points are then reduced by baseDamage.
            // Slot 2 is read back by getUnitBonus and slot 3 by getTerrainDefense.
            setUnitTile(target, 1, 0);
            setUnitHp(target, getUnitHp(target) / 2);
            setUnitSlot2(target, getUnitBonus(target) - 1);
            setUnitSlot3(target, getTerrainDefense(target) - 1);
        }
        // Every strike that reaches here removes at least 1 point.
        setUnitHp(target, getUnitHp(target) - (baseDamage < 1 ? 1 : baseDamage));
        if (hasStatus(attacker, 3) || hasFlag(attacker, 12)) {
            short step = getUnitStep(attacker);
            // Healing only refills the partly lost top figure and never adds one. At 23 hit points
            // with a step of 10 the overflow is 3, so at most 7 is restored; an exact multiple
            // restores nothing.
            int limitOverflow = getUnitHp(attacker) % step;
            setUnitHp(attacker, getUnitHp(attacker) + (limitOverflow > 0 ? minInt(step - limitOverflow, baseDamage / 2) : 0));
        }
        // Removes one or more extra whole figures, only from stacks holding more than 4 figures.
        if (hasFlag(attacker, 13) && randomUpTo(3) == 1 && getUnitHp(target) / getUnitStep(target) > 4) {
            setUnitHp(target, getUnitHp(target) - (1 + randomUpTo(2)) * ((int)getUnitStep(target)));
        }
        if (hasFlag(attacker, 11)) {
            setUnitTile(target, 2, 0);
        }
        if (defend != 0 || getUnitHp(target) <= 0 || isUnitWaiting(target) != 0) {
            targetUnit = 100;
            autoSaveDue = true;
        } else {
            targetUnit = target;
        }
        lastSelected = target;
        SoundManager.play(3);
        setInputDelay(300);
    }

    /**
     * Works in 8-bit fixed point. The random draw is added to half the scaled attack, then
     * multiplied by 3 and the figure count, and each point of attack over defense adds a
     * twentieth. With nod 2, attack 6, defense 4 and a zero draw: 2*3*768 = 4608, plus 4608/20*2 =
     * 460, and 5068 >> 8 = 19. The shift applies after the addition.
     */
    private static int computeDamage(int nod, int attack, int defense) {
        int randomFactor;
        return (randomFactor = nod * (3 * ((attack << 8) / 2 + randomUpTo((attack << 8) / 2)))) + (randomFactor / 20 * (attack - defense)) >> 8;
    }

    /**
     * Builds nofUnits enemy pairs (type, count), sized against the player's pairs from cellColors.
     * total is 20 plus each count times its charWidth.
     */
    private static void planPath(int r, int bType, int direction, int t2) {
        int nofUnits = 2 + randomUpTo(4);
        byte[] level = copyByteRange(cellColors, getTileA(0), getTileB(0), 2);
        byte[] tmp = new byte[nofUnits * 2];
        int total = 20;
        for (int i = 0; i < level.length / 2; i++) {
            total += level[i * 2 + 1] * charWidth((short)level[i * 2]);
        }
        tmp[0] = (byte)bType;
        byte[] tileTop = new byte[] {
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
            tmp[i * 2] = (byte)(i % 2 == 1 && bType == 0 ? 1 : bType - randomUpTo(tileTop[bType]));
        }
        // cacheSize indexes this 18-entry table and must stay within 0..17. For example, total 100
        // and a factor of 3 give 75; with 3 groups and charWidth 10, each gets (25 + 9) / 10 = 3.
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
        }[cacheSize] * total / 4;
        for (int i = 0; i < nofUnits; i++) {
            // Types with flag 18 get a random count. Other counts are capped at 125 to fit a
            // signed byte, and type 6 gets half, at least 1.
            tmp[i * 2 + 1] = (byte)(hasTypeFlag((short)tmp[i * 2], 18) ? 1 + randomUpTo(4 * new int[] {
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
                }[cacheSize]) : minInt(125, (divisor / nofUnits + charWidth(tmp[i * 2]) - 1) / charWidth(tmp[i * 2])));
            if (tmp[i * 2] == 6) {
                tmp[i * 2 + 1] = (byte)minInt(125, maxInt(1, tmp[i * 2 + 1] / 2));
            }
        }
        spawnUnits(r, direction, level, tmp);
    }

    /**
     * Ids below bases are the player's units and the rest are enemies. An extra type-6 unit goes
     * last when waitFrames(26, 2) is not -1. moveCosts keeps a copy of the enemy pairs, and an
     * empty side sets dirtyFlag.
     */
    private static void spawnUnits(int mode, int bestScore, byte[] ally, byte[] enemy) {
        int bases = ally.length / 2 + (waitFrames(26, 2) != -1 ? 1 : 0);
        int enemies = enemy.length / 2;
        moveCosts = new byte[enemy.length];
        System.arraycopy(enemy, 0, moveCosts, 0, moveCosts.length);
        // Cleared first so that tileCost during enemy placement ignores blocks from an earlier
        // fight.
        blockedTiles = new byte[0];

        if (bases == 0 || enemies == 0) {
            dirtyFlag = true;
        }

        unitSlots = new int[bases + enemies];

        for (int i = 0; i < unitSlots.length; i++) {
            unitSlots[i] = (byte)i;
            if (i < bases) {
                int team;
                int x;
                // In mode 0, allies line up in column 0 from row 1 and enemies in column 6.
                // Otherwise allies fill columns 2 and 3 from row 2, and enemies take column 0 or
                // 6, retried while the cell is occupied.
                if (mode == 0) {
                    team = 0;
                    x = i + 1;
                } else {
                    team = 2 + i % 2;
                    x = 2 + i / 2;
                }

                if (waitFrames(26, 2) != -1 && i == bases - 1) {
                    addUnit(i, 0, 6, 3 * (sumUnitSpeed() + 1) * charWidth((short)6), 0, 0);
                } else {
                    addUnit(i, 0, ally[i * 2], ally[i * 2 + 1] * charWidth((short)ally[i * 2]), team, x);
                }
                setUnitSlot2(i, sumUnitDamage());
                setUnitSlot3(i, sumUnitRange());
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
                addUnit(i, actionType, enemy[(i - bases) * 2], enemy[(i - bases) * 2 + 1] * charWidth((short)enemy[(i - bases) * 2]), x, y);
                setUnitSlot2(i, randomUpTo(bestScore / 2));
                setUnitSlot3(i, randomUpTo(bestScore / 2));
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
        isTitleScreen = true;
        levelMeta = buildMoveCostMap();

        byte unitX = getUnitX(selectedIndex);
        byte unitY = getUnitY(selectedIndex);

        countLiberties(levelMeta, unitX, unitY, unitX, unitY, true);
        int move = getUnitMove(selectedIndex);
        if (move < 1) {
            move = 1;
        }
        short attackRange = isRanged(getUnitType(selectedIndex)) && findAttackTarget(selectedIndex) == -1 ? getAttackRange(getUnitType(selectedIndex)) : 0;

        for (byte j = 0; j < levelMeta[1]; j++) {
            for (byte k = 0; k < levelMeta[0]; k++) {
                int curCost;
                if (absInt(curCost = cellAt(levelMeta, k, j)) - MIN_DISTANCE <= move) {
                    levelMeta = setCell(levelMeta, k, j, findUnitAt(activeUnit, k, j) < 100 ? (byte)100 : tileCost(k, j));
                } else if (absInt(curCost) - MIN_DISTANCE <= attackRange) {
                    levelMeta = setCell(levelMeta, k, j, findUnitAt(activeUnit, k, j) < 100 ? (byte)-1 : tileCost(k, j) == 100 ? (byte)-1 : 0);
                } else {
                    levelMeta = setCell(levelMeta, k, j, (byte)0);
                }
            }
        }

        lastFrameTime2 = System.currentTimeMillis();
    }

    /**
     * Units go in getUnitMove order: first a later unit with the same move, then the highest move
     * below the current one. When none is left, a new round starts at the fastest unit (the lowest
     * index wins ties). It clears moved flags, applies status-2 damage of 5 * sumUnitSpeed and
     * counts down effects. Dead, unmoving and status-7 units are skipped by calling again.
     */
    private static void selectNextUnit() {
        setInputDelay(500);
        if (!cycleUnits) {
            boolean found = false;
            int lastMove = getUnitMove(selectedIndex);

            for (int i = selectedIndex + 1; i < unitSlots.length; i++) {
                if (getUnitMove(i) == lastMove) {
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
                    if (highest < (move = getUnitMove(i))) {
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
                        setUnitMoved(i, 0);

                        if (hasStatus(i, 2)) {
                            setUnitHp(i, getUnitHp(i) - 5 * sumUnitSpeed());
                        }

                        // Both counts, in bits 4-7 and 12-15, are read before either write,
                        // because writing the low byte also moves it into the high byte. A count
                        // of 1 clears the effect; larger counts drop by one and keep the weapon
                        // value.
                        int subTile1 = animFrameIds[i * 8 + 6] >> 4 & 0xF;
                        int subTile2 = animFrameIds[i * 8 + 6] >> 12 & 0xF;
                        if (subTile1 != 0) {
                            if (subTile1 > 1) {
                                setUnitWeaponFlags(i, getUnitWeapon(i, 1), subTile1 - 1, 1);
                            } else {
                                setUnitWeaponFlags(i, 0, 0, 1);
                            }
                        }
                        if (subTile2 != 0) {
                            if (subTile2 > 1) {
                                setUnitWeaponFlags(i, getUnitWeapon(i, 2), subTile2 - 1, 2);
                            } else {
                                setUnitWeaponFlags(i, 0, 0, 2);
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

        if (getUnitHp(selectedIndex) <= 0 || getUnitMove(selectedIndex) <= 0 || hasStatus(selectedIndex, 7)) {
            selectNextUnit();
        } else {
            activeUnit = getUnitSide(selectedIndex);
            camX = getUnitX(selectedIndex);
            armorPoints = getUnitY(selectedIndex);
            lastX = (short)tileLeft(camX, armorPoints);
            lastY = (short)tileTop(armorPoints);
            refreshUnitStats();
            drawPath = true;
            computeMoveMap();
            dirtyFlag = true;
            turnPhase = 0;
            setInputDelay(200);
        }
    }

    /**
     * The selected unit is drawn at its animated pixel position, and only when cursor is true;
     * while moving, it faces the x direction of the next pair. The number passed is the figure
     * count, hit points over step rounded up.
     */
    private static void paintUnits(Graphics g, boolean cursor, int[] recHolder) {
        for (int i = 0; i <= unitSlots.length - 1; i++) {
            int unit;
            if (getUnitHp(unit = unitSlots[i]) > 0) {
                short tile = getUnitType(unit);
                short step = getUnitStep(unit);
                short type = getSpriteIndex(tile);
                boolean face = getUnitSide(unit) != 0;

                if (unit == selectedIndex) {
                    if (cursor) {
                        if (actionLocked) {
                            face = getUnitSide(selectedIndex) != 0;
                            if (animState + 2 < currentPath.length) {
                                if (lastX > tileLeft(currentPath[animState + 2], currentPath[animState + 2 + 1])) {
                                    face = true;
                                } else if (lastX < tileLeft(currentPath[animState + 2], currentPath[animState + 2 + 1])) {
                                    face = false;
                                }
                            } else if (animState < currentPath.length) {
                                if (lastX > tileLeft(currentPath[animState], currentPath[animState + 1])) {
                                    face = true;
                                } else if (lastX < tileLeft(currentPath[animState], currentPath[animState + 1])) {
                                    face = false;
                                }
                            }
                        }
                        drawCellIcon(g, type, lastX, lastY, (getUnitHp(unit) + step - 1) / step, unit, face, true, recHolder);
                    }
                } else {
                    drawCellIcon(g, type, tileLeft(getUnitX(unit), getUnitY(unit)), tileTop(getUnitY(unit)), (getUnitHp(unit) + step - 1) / step, unit, face, false, recHolder);
                }
            }
        }
    }
}
