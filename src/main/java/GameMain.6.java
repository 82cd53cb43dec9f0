import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMain extends Canvas implements Runnable
{
    /**
     * Created at class load. runCommand starts each new thread on this one canvas.
     */
    public static GameMain instance = new GameMain();
    public static boolean checkTargetCell = true;
    public static byte[] blackTiles;
    public static byte[] greyTiles;
    public static byte[] lightTiles;
    public static byte animOffsetLightOrDark;
    public static byte imageHeight;
    public static byte imageWidth;
    public static short[] fontWidths;
    public static byte[] fontMap;
    public static byte[] font;
    public static byte[] spriteData;
    public static short[] frameOffsets;
    public static short[] frameWidths;
    public static short[] frameHeights;
    public static short[] animFrames;
    public static short[] animDelays;
    public static short[] animStarts;
    public static short[] animLengths;
    public static boolean syncScreenFrame = true;
    public static byte difficulty = 1;
    public static byte gameSpeed = 2;
    public static byte colorScheme = 0;
    public static boolean showHints = true;
    public static boolean autoEndTurn = false;
    public static int gameState = -2;
    /**
     * -100 means no transition is pending. stepState's state 4 handling does nothing while any
     * other value is set.
     */
    public static int nextState = -100;
    public static short[] menuItems = null;
    public static short[] dialogLines = null;
    public static int listScroll = 0;
    public static int targetCameraX = 0;
    public static int targetCameraY = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int scrollStep = 8;
    public static int frameCounter;
    public static int viewColumn = 0;
    public static int viewRow = 0;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int mapOffsetY = 16;
    public static int mapOffsetX = 0;
    public static int slotCount = 9;
    public static int fontHeight = 11;
    /**
     * The array is sized from slotCount once at class load, so changing slotCount later does not
     * resize it.
     */
    public static int[] slotValues = new int[slotCount];
    public static int lineSpacing = 12;
    public static byte[] terrainMap = null;
    public static byte[] moveCostMap = null;
    public static short messageId = 0;
    public static int tickCount = 0;
    public static int pendingSound = -1;
    public static byte[] progressFlags = new byte[48];
    public static Graphics screenGraphics;
    public static Graphics bufferGraphics;
    public static int[] layoutRects = new int[0];
    public static int[] clipRects = new int[0];
    public static int selection = 0;
    public static boolean paused;
    public static int swapFirst;
    public static int swapSecond;
    public static int swapTimer;
    public static boolean quitRequested;
    public static int levelingUnit;
    public static int turnNumber;
    public static int enemiesDefeated;
    public static int unitsLost;
    public static int scoreTotal;
    public static short dialogSpeaker;
    public static byte[] pendingUnlocks;
    public static boolean gameOver;
    public static short[] menuTargets;
    public static short menuScroll;
    public static int menuPage;
    public static boolean menuDirty;
    public static int menuCursor;
    public static int listCursor;
    public static short returnState;
    public static int targetUnit;
    public static int previousState;
    public static byte[] dialogText;
    private static final byte[] valueTable;
    private static int initStage;
    public static int gold;
    public static boolean aiTurn;
    public static int unitPixelX;
    public static int unitPixelY;
    public static byte[] path;
    public static boolean pathConfirmed;
    public static boolean inputLocked;
    public static boolean pathRequested;
    public static int requestedScreen;
    public static int[] unitSlots;
    public static short[] questRewards;
    public static short[] questDefs;
    public static short[] actorData;
    public static short[] itemDefs;
    public static short[] terrainDefs;
    public static byte[] inventory;
    public static byte[] shopItems;
    public static byte[] groupTable;
    public static byte[] unlockedMaps;
    public static short[] squad;
    public static final short[] unitTemplates;
    public static int campaignStage;
    public static int mapIndex;
    public static int[] cameraTarget;
    public static int selectedActor;
    public static boolean resumeAi;
    public static int cursorX;
    public static int cursorY;
    public static boolean pathFound;
    public static int animationCount;
    public static int statBattles;
    public static int statWins;
    public static int statLosses;
    public static int statPlayTime;
    public static int updateProgress;
    public static int currentTurnActor;
    public static int activeUnit;
    public static int attackTarget;
    public static int targetX;
    public static int targetY;
    public static boolean attacking;
    public static boolean usingItem;
    public static boolean healing;
    public static boolean itemMode;
    public static boolean itemAnimating;
    public static int itemTimer;
    public static int selectedItem;
    public static boolean canAct;
    public static int itemAnchor;
    public static boolean teleporting;
    public static int itemPower;

    private static void advanceState() {
        switch(gameState) {
            case 0:
                // The menu opens only when no move, input lock, AI turn or animation is in
                // progress.
                if(!pathConfirmed && !inputLocked && !aiTurn && animationCount == 0) {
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
                    swapFirst = -1;
                    swapSecond = -1;
                }
                dialogText = null;
                dialogLines = null;
                nextState = 0;
                return;
            case 3:
                nextState = 16;
                return;
            case 4:
                // The unit menu opens only when no attack target is set (100) and no item, attack
                // or confirmed move is under way.
                if(attackTarget == 100 && !itemMode && !usingItem && !attacking && !pathConfirmed && getUnitAction(activeUnit) != currentTurnActor) {
                    computeMoveMap();
                    targetUnit = findUnitAt(-1, targetX, targetY);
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
                if(pendingUnlocks.length > 0) {
                    SoundManager.stopSound();
                    showMessage(458, 0, 6);
                    requestedScreen = 4;
                    return;
                }
                break;
            case 11:
                nextState = 4;
                return;
            case 14:
                dialogText = null;
                dialogLines = null;
                nextState = previousState;
                return;
            case 17:
                nextState = previousState;
                return;
            case 20:
                nextState = previousState;
                return;
            case 21:
                // Only types 30 and above are changed. Any other unit leaves the state at 21 with
                // nothing done.
                if(getUnitType(levelingUnit) >= 30) {
                    // Integer maths gives dy plus one and a half dy: 10 becomes 25 and 11 becomes
                    // 27. setUnitDy casts to short and getUnitDy reads it back unsigned, so
                    // results up to 65535 round-trip.
                    setUnitDy(levelingUnit, getUnitDy(levelingUnit) + 3 * getUnitDy(levelingUnit) / 2);
                    levelingUnit = -1;
                    nextState = 0;
                }
                break;
            case 22:
                {
                    byte itemIndex;
                    // shopItems holds two bytes per entry, so an index at or past half its length
                    // is off the list and ignored.
                    if((itemIndex = (byte)(listCursor + listScroll)) >= shopItems.length / 2) {
                        return;
                    }
                    selectedItem = shopItems[itemIndex * 2];
                    // itemDefs has four shorts per item, and the fourth is the price.
                    short cost = unsignedByte(itemDefs[selectedItem * 4 + 3]);
                    // Without enough gold a message is shown and nothing else happens. Gold is
                    // deducted only in stepState, once the item is applied.
                    if(gold < cost) {
                        showMessage(472, 22, 6);
                        return;
                    }
                    itemMode = true;
                    healing = selectedItem == 2;
                    itemTimer = 0;
                    if(selectedItem == 10) {
                        teleporting = true;
                    }
                    // itemPower is the squad's total speed at the moment of purchase.
                    itemPower = sumUnitSpeed();
                    nextState = returnState;
                    return;
                }
            case 23:
            case 24:
                if(!syncScreenFrame) {
                    updateProgress = -1;
                    nextState = previousState;
                    inputLocked = true;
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
                swapFirst = -1;
                swapSecond = -1;
                nextState = 15;
                return;
            case 27:
                // The event byte is 23 plus the chosen template index.
                recordEvent(0, new byte[] {(byte)(23 + selection), 1}, 2);
                // append the chosen template (10 shorts) to the squad
                squad = insertRecords(squad, copyRecords(unitTemplates, selection * 10, 1, 10), squad.length, 0, 10);
                nextState = 10;
                return;
            default:
                break;
        }
    }

    private static void stepState(boolean flag) {
        switch(gameState) {
            case 0:
                if(!inputLocked && !pathConfirmed) {
                    // The cursor is in screen cells, and adding the camera offset in tiles gives
                    // the map cell. Tapping the last cell of the current path confirms it and
                    // locks input.
                    if(path != null && cursorX == path[path.length - 2] - cameraX / tileWidth && cursorY == path[path.length - 1] - cameraY / tileHeight) {
                        // The camera target is set only when the unit lies within two tiles of the
                        // 128 by 176 view area.
                        if(unitPixelX - cameraX + mapOffsetX >= -2 * tileWidth && unitPixelY - cameraY + mapOffsetY >= -2 * tileHeight && unitPixelX - cameraX + mapOffsetX <= 128 + 2 * tileWidth
                                && unitPixelY - cameraY + mapOffsetY <= 176 + 2 * tileHeight) {
                            cameraTarget = new int[] {getEntityX(selectedActor), getEntityY(selectedActor), 2};
                        }
                        pathConfirmed = true;
                        inputLocked = true;
                    }
                    // A new path is searched when the target cell is not empty, or on any cell
                    // when checkTargetCell is false.
                    if(!pathConfirmed && (!isCellEmpty(terrainMap, cursorX + cameraX / tileWidth, cursorY + cameraY / tileHeight) || !checkTargetCell)) {
                        pathRequested = true;
                        path = findPath(terrainMap, moveCostMap, getEntityX(selectedActor), getEntityY(selectedActor), (byte)(cursorX + cameraX / tileWidth), (byte)(cursorY + cameraY / tileHeight));
                        if(path != null) {
                            pathFound = true;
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
                handleAction();
                return;
            case 4:
                {
                    // Another transition is already queued, and acting now would be overridden by
                    // it.
                    if(nextState != -100) {
                        return;
                    }
                    if(itemMode) {
                        short target = findUnitAt(selectedActor, targetX, targetY);
                        // Item 5 takes two taps. The first picks an anchor unit, and the second
                        // must land on a cell whose tileCost is 100. Gold is paid only then.
                        if(selectedItem == 5 && itemAnchor != -1) {
                            if(tileCost(targetX, targetY) == 100) {
                                itemMode = false;
                                itemAnimating = false;
                                teleporting = false;
                                usingItem = true;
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
                            if(!hasUnitFlag(target % 110, 6)) {
                                if(hasAnyUnitFlag(target % 110, 15, 16) && selectedItem == 6
                                        || hasUnitFlag(target % 110, 15) && indexOf(selectedItem, new int[] {7, 4}) != -1
                                        || hasUnitFlag(target % 110, 17) && selectedItem == 11
                                        || target < 100 && indexOf(selectedItem, new int[] {3, 8}) != -1
                                        || target > 100 && indexOf(selectedItem, new int[] {3, 8, 5}) == -1) {
                                    return;
                                }
                                itemMode = false;
                                itemAnimating = false;
                                usingItem = true;
                                gold -= unsignedByte(itemDefs[selectedItem * 4 + 3]);
                            }
                        }
                        return;
                    }
                    short unitKind = getUnitKind(activeUnit);
                    int cellValue = cellAt(moveCostMap, targetX, targetY);
                    if(!pathConfirmed && !attacking && canAct) {
                        short target;
                        if((target = findUnitAt(selectedActor, targetX, targetY)) < 100 && isAttackable(unitKind) && findAttackTarget(activeUnit) == -1) {
                            attackTarget = target;
                            attacking = true;
                            canAct = false;
                            path = null;
                            return;
                        }
                        // Moving is allowed onto a cell with a positive cost, or onto a non-zero
                        // cost cell when the unit found there is below 100.
                        if(cellValue != 0 && (cellValue > 0 || target < 100)) {
                            moveCostMap = buildMoveCostMap();
                            path = findPath(null, moveCostMap, getUnitX(activeUnit), getUnitY(activeUnit), (byte)targetX, (byte)targetY);
                            int moves;
                            // A unit with fewer than one move may still take one step. path holds
                            // x,y pairs, so length / 2 is the step count.
                            int maxSteps = (moves = getUnitMoves(activeUnit)) < 1 ? 1 : moves;
                            if(path != null && path.length / 2 <= maxSteps) {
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
                handleMenuAction(gameState, selection);
                return;
            case 12:
                {
                    int[] rects;
                    // This is the number of lines that fit in layout rect 2, less one. A height of
                    // 60 with 12-pixel lines gives 4.
                    int visibleLines = ((rects = getRects(layoutRects, 2))[3] - rects[1]) / getLineHeight() - 1;
                    if(menuPage == 0) {
                        // scroll down by one page of menu lines
                        if(menuScroll + visibleLines >= menuItems.length - visibleLines - 1) {
                            // Once the next page would reach the end of the list, menuPage is
                            // raised, so the next press acts on menuCursor instead.
                            menuPage++;
                        }
                        menuScroll += visibleLines;
                        menuDirty = true;
                        return;
                    }
                    if(menuTargets[menuCursor] == -1) {
                        nextState = 4;
                        return;
                    }
                    requestedScreen = menuTargets[menuCursor];
                    setInputDelay(100);
                    break;
                }
            case 15:
                {
                    byte picked = (byte)(listCursor + listScroll);
                    // A second pick completes the swap when it lies past the list end, or when it
                    // is a different slot holding the same item id as the first.
                    if(!flag && swapFirst != -1 && (picked >= shopItems.length / 2 || swapFirst != picked && inventory[picked * 2] == inventory[swapFirst * 2])) {
                        swapSecond = picked;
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
     * Coming back to the screen drops transient states: 17 returns to previousState, 11 to 4, and
     * 13 or 18 to 0. An AI turn that was running is flagged to resume.
     */
    public final void showNotify()
    {
        if(gameState == 17){
            nextState = previousState;
        }
        if(gameState == 11){
            nextState = 4;
        }
        if(gameState == 13 || gameState == 18){
            nextState = 0;
        }
        if(aiTurn){
            resumeAi = true;
        }
        syncScreenFrame = true;
        // Settings are reloaded every time the canvas is shown again.
        loadSettings();
    }

    private static int lookupValue(int value)
    {
        // valueTable holds key/value byte pairs. The first matching key wins, and an unknown key
        // gives 0.
        for(int index = 0; index < valueTable.length / 2; index++)
            if(valueTable[index * 2] == value)
                return valueTable[index * 2 + 1];

        return 0;
    }

    public static void runCommand(int command)
    {
        // The new thread copies initStage and then sets it to 0, so this wait holds the caller
        // until the command has been taken. Without the wait, a second call could overwrite
        // initStage before the first thread read it.
        initStage = command;
        new Thread(instance).start();
        while(initStage != 0)
            Thread.yield();
    }

    public final void run()
    {
        // The command is read once, and the loop keeps acting on this copy. Any command other than
        // -1 only yields until the midlet is destroyed.
        int action = initStage;
        initStage = 0;
        // Priority 1 is the lowest thread priority, so the repaint loop runs behind the other
        // threads.
        Thread.currentThread().setPriority(1);
        while(!MainMidlet.destroyed)
        {
            switch(action)
            {
            case -1:
                synchronized(this)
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
            dataoutputstream.writeByte(gameSpeed);
            dataoutputstream.writeBoolean(showHints);
            dataoutputstream.writeBoolean(autoEndTurn);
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
            gameSpeed = datainputstream.readByte();
            showHints = datainputstream.readBoolean();
            autoEndTurn = datainputstream.readBoolean();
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
            blackTiles = readBytes(datainputstream, tileCount);
            greyTiles = readBytes(datainputstream, tileCount);
            lightTiles = readBytes(datainputstream, tileCount);
            animOffsetLightOrDark = datainputstream.readByte();
            imageHeight = datainputstream.readByte();
            imageWidth = datainputstream.readByte();
            font = readBytes(datainputstream, datainputstream.readShort());
            fontWidths = readShortArray(datainputstream, datainputstream.readUnsignedShort());
            fontMap = readBytes(datainputstream, datainputstream.readUnsignedShort());
            readPalette(datainputstream);
            datainputstream.close();
        }
        catch(Exception _ex) { }
    }

    private static void loadGame(boolean headerOnly)
    {
        if(!headerOnly)
        {
            // Resource defaults load first, so the save record below overwrites inventory,
            // groupTable and actorData. If the save is missing or unreadable, the defaults stay.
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
            pendingUnlocks = readBytes(datainputstream, datainputstream.readByte());
            gold = datainputstream.readShort();
            campaignStage = datainputstream.readShort();
            unlockedMaps = readBytes(datainputstream, datainputstream.readByte());
            int bitCount = datainputstream.readInt();
            progressFlags = readBytes(datainputstream, 48);
            // the extra flags are stored packed, eight to a byte
            int packedLength = bitCount / 8;
            // The byte count rounds up. For example, 13 bits need 13 / 8 = 1 byte plus one for the
            // 5 bits left over, so 2 bytes.
            if(bitCount % 8 > 0)
                packedLength++;
            // The unpacked flags go in at index progressFlags.length, after the 48 fixed flags
            // read above.
            progressFlags = insertBytes(progressFlags, unpackBits(readBytes(datainputstream, packedLength), bitCount), progressFlags.length, 0, 1);
            squad = readShortArray(datainputstream, datainputstream.readByte());
            actorData = readShortArray(datainputstream, datainputstream.readShort());
            inventory = readBytes(datainputstream, datainputstream.readShort());
            groupTable = readBytes(datainputstream, datainputstream.readShort());
            mapIndex = datainputstream.readInt();
            statBattles = datainputstream.readInt();
            statWins = datainputstream.readInt();
            statLosses = datainputstream.readInt();
            statPlayTime = datainputstream.readInt();
            datainputstream.close();
            recordstore.closeRecordStore();
            // Per-battle counters are reset only after the whole record was read without error.
            turnNumber = 0;
            enemiesDefeated = 0;
            unitsLost = 0;
            gameOver = false;
        }
        catch(Exception _ex) { }
    }

    private static void loadDefinitions()
    {
        try
        {
            DataInputStream datainputstream = openResource("d");
            terrainDefs = readShortArray(datainputstream, datainputstream.readShort());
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
            questDefs = readShortArray(datainputstream, datainputstream.readShort());
            questRewards = readShortArray(datainputstream, datainputstream.readShort());
            actorData = readShortArray(datainputstream, datainputstream.readShort());
            datainputstream.close();
        }
        catch(Exception _ex) { }
    }

    private static short getTileA(int index){    return (short)groupTable[index * 2];}
    private static short getTileB(int index){    return (short)groupTable[index * 2 + 1];}

    private static int getActorType(int index) { return actorData[index * 4] >> 5 & 7;}
    /**
     * The type sits in bits 5 to 7 of the first word, so values above 7 are clamped to 7. The low
     * 5 bits and the high byte are kept.
     */
    private static void setActorType(int index, int type){
    	if(type > 7)
    		type = 7;
    	actorData[index * 4] = (short)(actorData[index * 4] & 0x1f | type << 5 | actorData[index * 4] >> 8 << 8);
    }
    private static int getActorValue(int index){
        // For actor 0, groupTable[0] gives an inventory start offset and groupTable[1] an entry
        // count. The second byte of each two-byte entry is added up.
        if(index == 0) {
        	int total = 0;
        	for(int i1 = 0; i1 < getTileB(0); i1++)
                total += inventory[i1 * 2 + 1 + getTileA(0)];
        	return total;
        }
    	// Other actors keep their value in the high byte of the first word, and the shift keeps
    	// its sign.
    	return actorData[index * 4] >> 8;
    }

    private static int findEntity(short x, short y)
    {
        // Slots holding -1 are empty and skipped. The method returns -100 when no occupied slot
        // matches.
        for(short slot = 0; slot <= unitSlots.length - 1; slot++){
            if(unitSlots[slot] != -1 && x == getEntityX(unitSlots[slot]) && y == getEntityY(unitSlots[slot]))
                return unitSlots[slot];
        }
        return -100;
    }

    /**
     * X and Y are packed five bits each in the second word, so both range from 0 to 31. For
     * example, 323 gives x 3 and y 10.
     */
    private static byte getEntityX(int index){    return (byte)(actorData[index * 4 + 1] & 0x1f);}
    private static byte getEntityY(int index){    return (byte)(actorData[index * 4 + 1] >> 5 & 0x1f);}
    private static short getEntityDepth(int index){
        // Actor 0 uses the squad's armor total instead of a stored depth.
        if(index == 0) {
        	return (short)sumUnitArmor();
        }
    	return (short)(actorData[index * 4 + 2] & 0x1f);
    }

    // each squad entry takes 10 shorts
    private static int getUnitDamage(int index) {
        return squad[index * 10 + 3];
    }
    private static int getUnitRange(int index) {
        return squad[index * 10 + 4];
    }
    private static int getUnitSpeed(int index) {
        return squad[index * 10 + 5];
    }

    // read back as an unsigned 16-bit value
    private static int getUnitDx(int index) {
    	short v;
    	// A stored -1 comes back as 65535, so values from 0 to 65535 survive the short slot.
    	if((v = squad[index * 10 + 1]) >= 0)
            return v;
    	else
        	return 65536 + v;
    }
    private static int getUnitDy(int index){
     	short v;
     	if((v = squad[index * 10 + 2]) >= 0)
            return v;
     	else
         	return 65536 + v;
    }

    private static int getUnitType(int index){            return squad[index * 10 + 0];}
    private static int getUnitFrames(int index){        return Math.max(0, squad[index * 10 + 7]);}
    private static int getUnitHp(int index){            return squad[index * 10 + 6];}
    private static int getUnitArmor(int index){              return squad[index * 10 + 8];}
    private static int getUnitCost(int index){            return squad[index * 10 + 9];}

    private static void addUnitDx(int index, int val) {
    	squad[index * 10 + 1] += val;
	}
    private static void setUnitDy(int index, int val){
        squad[index * 10 + 2] = (short)val;
    }
    private static void setUnitType(int index, int val) {
    	squad[index * 10 + 0] = (short)val;
	}

    private static int sumUnitDamage(){
        int yada = 0;
        for(int i = 0; i < squad.length / 10; i++) {
            yada += getUnitDamage(i);
        }
        // One extra point is added when findEntry(43, 2) returns anything but -1.
        if(findEntry(43, 2) != -1) {
            yada++;
        }
    	return yada;
    }
    private static int sumUnitRange(){
        int yada = 0;
        for(int i = 0; i < squad.length / 10; i++) {
            yada += getUnitRange(i);
        }
    	return yada;
    }
    private static int sumUnitSpeed(){
        int yada = 0;
        for(int i = 0; i < squad.length / 10; i++) {
            yada += getUnitSpeed(i);
        }
        return yada;
    }
    private static int sumUnitTotalFrames() {
        int yada = 0;
        for(int i = 0; i < squad.length / 10; i++) {
            // Negative frame counts count as 0, and each count is weighted by type + 1, so 3
            // frames on a type 2 unit count as 9.
            yada += maxInt(0, getUnitFrames(i) * (getUnitType(i) + 1));
        }
        return yada;
    }
    private static int sumUnitHp() {
        int yada = 0;
        for(int i = 0; i < squad.length / 10; i++) {
            yada += getUnitHp(i);
        }
        return yada;
    }
    private static int sumUnitArmor() {
        int yada = 0;
        for(int i = 0; i < squad.length / 10; i++) {
            yada += getUnitArmor(i);
        }
        return yada;
    }
    private static int sumUnitCost() {
        int yada = 0;
        for(int i = 0; i < squad.length / 10; i++) {
            yada += getUnitCost(i);
        }
        return yada;
    }
}
