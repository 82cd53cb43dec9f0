import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameMain extends Canvas implements Runnable {
   public static byte[] rawData;
   public static byte[] auxData;
   public static byte modeCode;
   public static byte[] tileData;
   public static byte[] spriteData;
   public static byte[] tableData;
   public static boolean needsRedraw = true;
   public static byte settingValue = 2;
   public static boolean enabledFlag = true;
   public static boolean allyPassive = false;
   public static int nextState = -100;
   public static short[] primaryTable = null;
   public static short[] secondaryTable = null;
   public static int counter = 0;
   public static int currentValue;
   public static int currentIndex;
   public static int offsetX = 0;
   public static int offsetY = 0;
   public static int tileWidth = 16;
   public static int tileHeight = 16;
   public static int scrollOffset = 0;
   public static int spacingSmall = 9;
   public static int spacingMedium = 11;
   public static int spacingLarge = 12;
   public static byte[] saveData = null;
   public static byte[] levelMeta = null;
   public static int frameCount = 0;
   public static Graphics backBuffer2;
   public static int[] valueList = new int[0];
   public static int ammo = 0;
   public static int[] activeLayout;
   public static boolean paused;
   public static int screenWidth;
   public static int screenHeight;
   public static long startTime;
   public static long lastInputTime;
   public static boolean repeatPending;
   public static int statusX;
   public static int statusY;
   public static int menuIndex;
   public static int menuCount;
   public static int menuTop;
   public static int scrollPos;
   public static int levelIndex;
   public static int turnCount;
   public static short currentLevel;
   public static boolean aiThinking;
   public static int lastSelected;
   public static byte[] currentPath;
   public static boolean actionLocked;
   public static short[] actionTable;
   public static byte[] cellColors;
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
   public static boolean attackPending;
   public static boolean isBusy;
   public static boolean isFlyer;
   public static int actionStep;
   public static int actionType2;
   public static int bannerX;
   public static int bannerY;
   public static boolean isTitleScreen;
   public static boolean autoSaveDue;
   public static int animFrame;
   public static int damageTaken;
   public static boolean cycleFlag;
   public static boolean hasLoot;
   public static int attackBonus;
   public static long lastFrameTime2;

   private static void runPendingAction() {
      if (damageTaken != -1) {
         byte cellX = getUnitCellX(damageTaken);
         byte cellY = getUnitCellY(damageTaken);
         short sprite = actionTable[actionType2 * 4];
         drawSprites(backBuffer2, sprite, tileLeft(cellX, cellY) + bannerX / 2, tileTop(cellY) + bannerY, false, activeLayout);
      }

      if (isBusy && actionType2 != -1) {
         // actionStep 0 is only the entry state, so the sound plays once per action.
         if (actionStep == 0) {
            actionStep = 1;
            SoundManager.play(5);
            animFrame = 0;
         }

         if (actionStep != 2) {
            short sprite = actionTable[actionType2 * 4];
            if (!isFlyer) {
               drawSprites(
                  backBuffer2,
                  sprite,
                  tileLeft(camX, armorPoints) + bannerX / 2,
                  tileTop(armorPoints) + bannerY,
                  false,
                  activeLayout
               );
               if (actionType2 == 14) {
                  byte cellX = getUnitCellX(selectedIndex);
                  byte cellY = getUnitCellY(selectedIndex);
                  drawSprites(backBuffer2, sprite, tileLeft(cellX, cellY) + bannerX / 2, tileTop(cellY) + bannerY, false, activeLayout);
               }
            } else {
               // Area actions draw the effect over every living unit not on the selected unit's
               // team, instead of over the cursor cell.
               for (int unitIndex = 0; unitIndex < unitSlots.length; unitIndex++) {
                  if (getUnitHealth(unitIndex) > 0 && getUnitTeam(unitIndex) != getUnitTeam(selectedIndex)) {
                     drawSprites(
                        backBuffer2,
                        sprite,
                        tileLeft(getUnitCellX(unitIndex), getUnitCellY(unitIndex)) + bannerX / 2,
                        tileTop(getUnitCellY(unitIndex)) + bannerY,
                        false,
                        activeLayout
                     );
                  }
               }
            }

            // Five frames are drawn, with animFrame 0 through 4, before actionStep becomes 2 and
            // the effect resolves on the next call.
            if (animFrame <= 3) {
               animFrame++;
            } else {
               animFrame = 0;
               actionStep = 2;
            }
         } else {
            isBusy = false;
            actionStep = 0;
            short unit = findUnitAt(-1, camX, armorPoints);
            switch (actionType2) {
               case 0:
                  setUnitTile(unit, 1, 0);
                  setUnitSlot2(unit, getUnitLeft(unit) - 1);
                  setUnitSlot3(unit, getUnitTop(unit) - 1);
                  setUnitHp(unit, getUnitHealth(unit) / 2);
                  break;
               case 1:
                  setUnitTile(unit, 2, 0);
                  setUnitHp(unit, getUnitHealth(unit) - 10 * attackBonus);
                  break;
               case 2:
                  for (int unitIndex = 0; unitIndex < unitSlots.length; unitIndex++) {
                     if (getUnitTeam(unitIndex) != getUnitTeam(selectedIndex)) {
                        setUnitSlot2(unitIndex, getUnitLeft(unitIndex) - 1);
                        setUnitSlot3(unitIndex, getUnitTop(unitIndex) - 1);
                     } else if (getUnitTeam(unitIndex) == getUnitTeam(selectedIndex)) {
                        setUnitSlot2(unitIndex, getUnitLeft(unitIndex) + 3);
                        setUnitSlot4(unitIndex, getUnitMoves(unitIndex) + 1);
                     }
                  }
                  break;
               case 3:
                  setUnitTile(unit, 3, 0);
                  break;
               case 4:
                  setUnitHp(unit, getUnitHealth(unit) - (randomUpTo(3) + 1) * getUnitDamage(unit));
                  break;
               case 5:
                  setUnitSlot1(damageTaken, camX);
                  setUnitFlags(damageTaken, armorPoints);
                  if (damageTaken == selectedIndex) {
                     lastX = tileLeft(camX, armorPoints);
                     lastY = tileTop(armorPoints);
                  }

                  damageTaken = -1;
                  break;
               case 6:
                  setUnitTile(unit, 4, 2 + attackBonus);
                  if (unit == selectedIndex) {
                     activeUnit = activeUnit == 0 ? actionType : 0;
                  }
                  break;
               case 7:
                  setUnitTile(unit, 5, 0);
                  setUnitHp(unit, getUnitHealth(unit) - 15 * attackBonus);
                  break;
               case 8:
                  setUnitTile(unit, 6, 3);
                  break;
               case 9:
                  setUnitHp(unit, getUnitHealth(unit) - 20 * attackBonus);
                  break;
               case 10:
                  cycleFlag = false;

                  // the cursor cell and its neighbours on the staggered grid
                  for (int row = maxInt(0, armorPoints - 1); row <= minInt(6, armorPoints + 1); row++) {
                     // Neighbours on the staggered grid. The cursor row spans col-1..col+1. The
                     // rows above and below span col-1..col when the cursor row is even, and
                     // col..col+1 when it is odd. Example: cursor (3,2) covers (2..4,2), (2..3,1)
                     // and (2..3,3). Everything is clamped to 0..6.
                     for (int col = (((row == armorPoints) || armorPoints % 2 == 0) ? maxInt(0, camX - 1) : camX);
                        col <= ((!(row == armorPoints || armorPoints % 2 == 1)) ? camX : minInt(6, camX + 1));
                        col++
                     ) {
                        short hit;
                        // 100 is what the code treats as no unit on a cell. Every unit in the area
                        // is hit, including the caster's own side.
                        if ((hit = findUnitAt(-1, col, row)) != 100) {
                           setUnitHp(hit, getUnitHealth(hit) - 20 * attackBonus);
                        }
                     }
                  }
                  break;
               case 11:
                  setUnitHp(unit, getUnitHealth(unit) - 30 * attackBonus);
                  break;
               case 12:
                  int remaining = getUnitHealth(unit);
                  short damage = getUnitDamage(unit);
                  int parts;
                  // A unit whose health exceeds its damage splits into several parts, otherwise
                  // into just one. The parts count also fixes how many cells are rolled below.
                  int[] shares = new int[parts = remaining > damage ? randomUpTo(2) + 2 : 1];
                  int slot = 0;

                  // Health is dealt out round-robin in chunks of at most one damage unit, so the
                  // shares always add up to the old health. Example: health 25, damage 10, two
                  // parts gives 10 then 10 then 5, so shares are [15, 10].
                  while (remaining > 0) {
                     int share = minInt(damage, remaining);
                     shares[slot] += share;
                     remaining -= share;
                     slot = (slot + 1) % parts;
                  }

                  for (int part = 0; part < parts; part++) {
                     short cellX;
                     short cellY;
                     // Rerolls until a cell has nonzero tile cost, so this loop ends only if at
                     // least one such cell exists.
                     do {
                        cellX = (short)randomUpTo(6);
                        cellY = (short)randomUpTo(6);
                     } while (tileCost(cellX, cellY) == 0);

                     // The first share stays on the original unit, which moves to the rolled cell.
                     // Each other share becomes a new unit of the same team and class, appended
                     // after the current last slot.
                     if (part == 0) {
                        setUnitHp(unit, shares[part]);
                        setUnitSlot1(unit, cellX);
                        setUnitFlags(unit, cellY);
                        if (unit == selectedIndex) {
                           lastX = tileLeft(getUnitCellX(unit), getUnitCellY(unit));
                           lastY = tileTop(getUnitCellY(unit));
                        }
                     } else {
                        addUnit(unitSlots.length, getUnitTeam(unit), getUnitClass(unit), shares[part], cellX, cellY);
                     }
                  }

                  hasLoot = true;
                  break;
               case 13:
                  setUnitTile(unit, 7, 2);
                  break;
               case 14:
                  if (currentPath != null) {
                     // Paths are flat x,y byte pairs. The last two entries are the destination,
                     // and length-4 and length-3 are the cell before it.
                     short target = findUnitAt(-1, currentPath[currentPath.length - 2], currentPath[currentPath.length - 1]);
                     setUnitSlot1(selectedIndex, camX);
                     setUnitFlags(selectedIndex, armorPoints);
                     lastX = tileLeft(camX, armorPoints);
                     lastY = tileTop(armorPoints);
                     // The destination held no unit, so the move ends the turn. Otherwise
                     // animState is set from the path length.
                     if (target == 100) {
                        actionLocked = false;
                        currentPath = null;
                        selectNextUnit();
                     } else {
                        animState = currentPath.length - 4;
                     }
                  }
                  break;
               case 17:
                  for (int unitIndex = 0; unitIndex < unitSlots.length; unitIndex++) {
                     if (getUnitTeam(unitIndex) != getUnitTeam(selectedIndex) && !hasEffect(unitIndex, 6)) {
                        setUnitHp(unitIndex, getUnitHealth(unitIndex) - 200);
                     }
                  }
                  break;
               case 20:
                  for (int unitIndex = 0; unitIndex < unitSlots.length; unitIndex++) {
                     if (getUnitTeam(unitIndex) != getUnitTeam(selectedIndex) && !hasEffectRange(unitIndex, 15, 6)) {
                        setUnitHp(unit, getUnitHealth(unit) - (randomUpTo(3) + 1) * getUnitDamage(unit));
                     }
                  }
                  break;
               case 21:
                  for (int unitIndex = 0; unitIndex < unitSlots.length; unitIndex++) {
                     if (getUnitTeam(unitIndex) != getUnitTeam(selectedIndex) && !hasEffect(unitIndex, 6)) {
                        setUnitTile(unitIndex, 2, 0);
                        setUnitHp(unitIndex, getUnitHealth(unitIndex) - 10 * attackBonus);
                     }
                  }
                  break;
               case 22:
                  for (int unitIndex = 0; unitIndex < unitSlots.length; unitIndex++) {
                     if (getUnitTeam(unitIndex) != getUnitTeam(selectedIndex) && !hasEffect(unitIndex, 6)) {
                        setUnitTile(unitIndex, 1, 0);
                        setUnitSlot2(unitIndex, getUnitLeft(unitIndex) - 1);
                        setUnitSlot3(unitIndex, getUnitTop(unitIndex) - 1);
                        setUnitHp(unitIndex, getUnitHealth(unitIndex) / 2);
                     }
                  }
                  break;
               default:
                  break;
            }

            // && binds before ||, so action 14 always recomputes the move map. Otherwise that
            // happens only while the selected unit's health is at least 0, its team differs from
            // actionType, and allyPassive is off.
            if (getUnitHealth(selectedIndex) >= 0 && (getUnitTeam(selectedIndex) != actionType && !allyPassive || actionType2 == 14)) {
               computeMoveMap();
            } else {
               selectNextUnit();
            }

            isTitleScreen = true;
            // -1 marks that no action is pending, so the isBusy checks here and in the game loop
            // skip it on the next pass.
            actionType2 = -1;
         }
      }
   }

   private static short[] collectAttackTargets(int mode) {
      byte[] ownCells = copyByteRange(cellColors, getTileA(0), getTileB(0), 2);
      byte[] candidates = new byte[0];
      int[] counts = new int[0];

      for (int idx = 0; idx < unitSlots.length; idx++) {
         // Only team 0 units of class 15 or higher without status 4 are counted, as (class, hits
         // needed) pairs.
         if (getUnitTeam(idx) == 0 && getUnitClass(idx) >= 15 && !hasStatus(idx, 4)) {
            candidates = spliceBytes(
               candidates,
               new byte[]{
                  (byte)getUnitClass(idx),
                  (byte)((getUnitHealth(idx) + getUnitDamage(idx) - 1) / (getUnitDamage(idx) * (mode == 2 ? 2 : 1)))
               },
               candidates.length,
               1,
               0
            );
            counts = spliceInts(
               counts,
               new int[]{
                  getUnitClass(idx), (getUnitHealth(idx) + getUnitDamage(idx) - 1) / (getUnitDamage(idx) * (mode == 2 ? 2 : 1))
               },
               counts.length,
               1,
               0
            );
         }
      }

      // Later pairs with the same class are added into the first one and removed. idx2 steps back
      // so the pair that moves into that slot is still checked.
      for (int idx = 0; idx < counts.length / 2 - 1; idx++) {
         for (int idx2 = idx + 1; idx2 < counts.length / 2; idx2++) {
            if (counts[idx2 * 2] == counts[idx * 2]) {
               counts[idx * 2 + 1] += counts[idx2 * 2 + 1];
               counts = spliceInts(counts, new int[0], idx2 * 2, 1, 2);
               idx2--;
            }
         }
      }

      short[] targets = new short[0];

      for (int idx = 0; idx < counts.length / 2; idx++) {
         int owned = 0;

         for (int idx3 = 0; idx3 < ownCells.length / 2; idx3++) {
            if (ownCells[idx3 * 2] == counts[idx * 2]) {
               owned += ownCells[idx3 * 2 + 1];
            }
         }

         // A class is kept as a target only if the owned count from cellColors is larger than the
         // hits needed. The surplus is stored with it.
         if (owned - counts[idx * 2 + 1] > 0) {
            targets = spliceShorts(targets, new short[]{(short)counts[idx * 2], (short)(owned - counts[idx * 2 + 1])}, targets.length, 1, 0);
         }
      }

      byte[] entries;
      // With more than six candidates, or after a split, the merged per-class counts are written
      // instead of the raw pairs.
      if (candidates.length / 2 > 6 || hasLoot) {
         entries = new byte[0];

         for (int idx = 0; idx < counts.length / 2; idx++) {
            // Each byte entry holds at most 125. The rest is appended to counts, and because the
            // loop bound reads counts.length every pass it is emitted later. Example: 300 becomes
            // 125, 125 and 50.
            if (counts[idx * 2 + 1] > 125) {
               counts = spliceInts(counts, new int[]{counts[idx * 2], counts[idx * 2 + 1] - 125}, counts.length, 1, 0);
               entries = spliceBytes(entries, new byte[]{(byte)counts[idx * 2], 125}, entries.length, 1, 0);
            } else if (counts[idx * 2 + 1] > 0) {
               entries = spliceBytes(entries, new byte[]{(byte)counts[idx * 2], (byte)counts[idx * 2 + 1]}, entries.length, 1, 0);
            }
         }
      } else {
         entries = new byte[0];

         for (int idx = 0; idx < candidates.length / 2; idx++) {
            if (candidates[idx * 2 + 1] > 0) {
               entries = spliceBytes(entries, new byte[]{candidates[idx * 2], candidates[idx * 2 + 1]}, entries.length, 1, 0);
            }
         }
      }

      // The shift amount is read from getTileB(0) before shiftOffsets runs, so the resize delta
      // uses the old entry count.
      cellColors = spliceBytes(cellColors, entries, getTileA(0), getTileB(0), 2);
      shiftOffsets(0, entries.length / 2 - getTileB(0), 2);
      return targets;
   }

   private static void tick() {
      // Raises autoSaveDue at most once every 5 seconds, and only while activeUnit is nonzero.
      if (System.currentTimeMillis() - lastFrameTime2 > 5000L && activeUnit != 0) {
         lastFrameTime2 = System.currentTimeMillis();
         autoSaveDue = true;
      }

      // Any exception in a frame is dropped, so one bad update does not stop the game.
      try {
         // Cursor input and movement are frozen while an action is animating.
         if (!isBusy) {
            moveCursorByKey();
            updateMovement();
         }

         updateState();
      } catch (Exception ignored) {
      }
   }

   private static void moveCursorByKey() {
      // Keys repeat every 500 ms unless repeatPending forces an immediate step. The cursor stays
      // within 0..6 on both axes, and codes 3 and 4 do nothing.
      if (ammo != 0 && (System.currentTimeMillis() - lastInputTime >= 500L || repeatPending)) {
         repeatPending = false;
         switch (ammo) {
            case 1:
               if (armorPoints <= 0) {
                  return;
               }

               armorPoints--;
               return;
            case 2:
               if (camX <= 0) {
                  return;
               }

               camX--;
               return;
            case 3:
            case 4:
            default:
               return;
            case 5:
               if (camX < 6) {
                  camX++;
               }

               return;
            case 6:
               if (armorPoints >= 6) {
                  return;
               }

               armorPoints++;
               return;
         }
      }
   }

   private static void runGameLoop() {
      // Runs whole turns without drawing until nextState leaves -100.
      while (nextState == -100) {
         try {
            if (System.currentTimeMillis() - lastFrameTime2 > 5000L && activeUnit != 0) {
               lastFrameTime2 = System.currentTimeMillis();
               autoSaveDue = true;
            }

            needsRedraw = false;
            isTitleScreen = false;
            aiThinking = false;
            updateMovement();
            if (currentPath != null) {
               short unit;
               // If the destination holds a unit of the activeUnit team, the mover stops on the
               // previous cell, provided the path has one. Otherwise it moves onto the
               // destination.
               if ((unit = findUnitAt(activeUnit, currentPath[currentPath.length - 2], currentPath[currentPath.length - 1])) != 100) {
                  if (currentPath.length > 2) {
                     setUnitSlot1(selectedIndex, currentPath[currentPath.length - 4]);
                     setUnitFlags(selectedIndex, currentPath[currentPath.length - 3]);
                  }
               } else {
                  setUnitSlot1(selectedIndex, currentPath[currentPath.length - 2]);
                  setUnitFlags(selectedIndex, currentPath[currentPath.length - 1]);
               }

               actionLocked = false;
               animState = 0;
               currentPath = null;
               if (unit < 100 && unit != selectedIndex) {
                  if (hasStatus(selectedIndex, 6)) {
                     setUnitTile(selectedIndex, 0, 0);
                  }

                  // The mover attacks first. A counterattack follows only if targetUnit names a
                  // unit.
                  attackUnit(selectedIndex, unit, 0);
                  if (targetUnit != 100) {
                     attackUnit(targetUnit, selectedIndex, 2);
                  }
               } else {
                  selectNextUnit();
               }
            }

            if (attackPending) {
               actionStep = 0;
               attackPending = false;
               attackUnit(selectedIndex, targetUnit, 1);
               currentPath = null;
            }

            if (isBusy && actionType2 != -1) {
               // Jumps straight to the resolving step, so pending actions finish without their
               // animation frames.
               actionStep = 2;
               runPendingAction();
            }

            updateState();
         } catch (Exception ignored) {
         }
      }
   }

   private static void planMoveQueue() {
      int unit = selectedIndex;
      // Applies only to ranged units or units with effects 3..4, and only to paths longer than one
      // cell. Paths are cut so they end at or next to the target.
      if (currentPath.length > 2 && (hasEffectRange(unit, 3, 4) || isRanged(getUnitClass(unit)))) {
         byte cellX = currentPath[currentPath.length - 2];
         byte cellY = currentPath[currentPath.length - 1];
         // When the target cell costs 100, the path collapses to that cell alone. When neither the
         // target nor the cell before it costs 100, the first cost-100 neighbour on the staggered
         // grid becomes the stop cell.
         if (tileCost(cellX, cellY) == 100) {
            currentPath = new byte[]{cellX, cellY};
         } else {
            byte prevX = currentPath[currentPath.length - 4];
            byte prevY = currentPath[currentPath.length - 3];
            if (tileCost(prevX, prevY) != 100) {
               // first free neighbour of the target cell on the staggered grid
               search:
               for (int row = maxInt(0, cellY - 1); row <= minInt(6, cellY + 1); row++) {
                  for (int col = (((row == cellY) || cellY % 2 == 0) ? maxInt(0, cellX - 1) : cellX);
                     col <= ((!(row == cellY || cellY % 2 == 1)) ? cellX : minInt(6, cellX + 1));
                     col++
                  ) {
                     if (tileCost(col, row) == 100) {
                        currentPath = new byte[]{(byte)col, (byte)row, cellX, cellY};
                        break search;
                     }
                  }
               }
            } else {
               currentPath = new byte[]{prevX, prevY, cellX, cellY};
            }
         }

         // Units with effect 3 skip walking. The cursor is put on the stop cell and resolved as
         // action 14, which relocates the unit.
         if (hasEffect(unit, 3)) {
            if (currentPath.length > 2) {
               camX = currentPath[currentPath.length - 4];
               armorPoints = currentPath[currentPath.length - 3];
            } else {
               camX = currentPath[currentPath.length - 2];
               armorPoints = currentPath[currentPath.length - 1];
            }

            isFlyer = false;
            actionType2 = 14;
            actionLocked = false;
            isBusy = true;
         }
      }

      actionLocked = true;
      isTitleScreen = false;
      setInputDelay(100);
   }

   private static boolean tryRandomAttack() {
      int attempt = 0;

      // Up to eleven tries, with attempt 0 through 10. Rows are drawn from 1 upward rather than
      // from 0.
      do {
         short cellX = (short)randomUpTo(6);
         short cellY = (short)(1 + randomUpTo(4));
         if (cellAt(levelMeta, cellX, cellY) > 0 && tileCost(cellX, cellY) != 0 && searchTarget(selectedIndex, cellX, cellY) == -1) {
            currentPath = findPath(saveData, levelMeta, getUnitCellX(selectedIndex), getUnitCellY(selectedIndex), (byte)cellX, (byte)cellY);
            planMoveQueue();
            return true;
         }
      } while (++attempt <= 10);

      return false;
   }

   private static void startUnitAction() {
      camX = currentPath[currentPath.length - 2];
      armorPoints = currentPath[currentPath.length - 1];
      short unit = findUnitAt(-1, camX, armorPoints);
      // Team 0 uses sumUnitSpeed. Other teams use 1 + health/damage, so health 25 and damage 10
      // give a bonus of 3.
      attackBonus = getUnitTeam(selectedIndex) == 0 ? sumUnitSpeed() : 1 + getUnitHealth(selectedIndex) / getUnitDamage(selectedIndex);
      isFlyer = false;
      int[] types;
      // Each class has its own list of action types, and one is picked at random. Classes 12 and
      // 19 set isFlyer, so their effect is drawn over all enemies.
      switch (getUnitClass(selectedIndex)) {
         case 2:
            types = new int[]{hasStatus(unit, 2) && !hasEffect(unit, 17) ? 11 : 1};
            break;
         case 8:
            types = new int[]{!hasEffect(unit, 17) ? 11 : 10, 10};
            break;
         case 12:
            isFlyer = true;
            types = new int[]{17};
            break;
         case 13:
            types = new int[]{hasStatus(unit, 2) && !hasEffect(unit, 17) ? 11 : 1, 12, 9};
            break;
         case 14:
            types = new int[]{!hasEffect(unit, 17) ? 18 : 9, 10, 9};
            break;
         case 19:
            isFlyer = true;
            types = new int[]{2, 21, 22, 20};
            break;
         default:
            types = new int[]{20, 21, 22, 2};
            break;
      }

      actionType2 = types[randomUpTo(types.length - 1)];
      isBusy = true;
      actionStep = 0;
      // The path is dropped and input unlocked, since the action itself now carries the turn.
      currentPath = null;
      actionLocked = false;
      lastSelected = -1;
   }

   private static void chooseTarget() {
      int best = -1;
      // Units with effect 1 pick among living enemies without status 6 by effect and lowest
      // damage, not by distance.
      if (hasEffect(selectedIndex, 1)) {
         for (int index = 0; index < unitSlots.length; index++) {
            if (getUnitHealth(index) > 0 && getUnitTeam(selectedIndex) != getUnitTeam(index) && !hasStatus(index, 6)) {
               if (best == -1) {
                  best = index;
               }

               if (hasEffectRange(best, 2, 5)) {
                  best = index;
               } else if (hasEffect(best, 18)) {
                  if (hasEffect(index, 18) && getUnitDamage(best) > getUnitDamage(index)) {
                     best = index;
                  }
               } else if (!hasEffectRange(index, 2, 5)) {
                  if (hasEffect(index, 18)) {
                     best = index;
                  } else if (getUnitDamage(best) > getUnitDamage(index)) {
                     best = index;
                  }
               }
            }
         }
      } else if (hasEffect(selectedIndex, 18)) {
         for (int index = 0; index < unitSlots.length; index++) {
            if (getUnitHealth(index) > 0 && getUnitTeam(selectedIndex) != getUnitTeam(index) && !hasStatus(index, 6) && !hasEffect(index, 6)) {
               if (best == -1) {
                  best = index;
               }

               if (getUnitClass(best) == 17) {
                  break;
               }

               if (hasEffect(best, 18)) {
                  if (hasEffect(index, 18) && getUnitDamage(best) > getUnitDamage(index)) {
                     best = index;
                  }
               } else if (getUnitClass(index) == 17) {
                  best = index;
               } else if (hasEffect(index, 18)) {
                  best = index;
               } else if (getUnitDamage(best) > getUnitDamage(index)) {
                  best = index;
               }
            }
         }
      } else {
         // 127 is the starting best distance. Path length divided by two is the number of cells.
         short bestDist = 127;

         for (int index = 0; index < unitSlots.length; index++) {
            if (getUnitHealth(index) > 0 && getUnitTeam(index) >= 0 && getUnitTeam(selectedIndex) != getUnitTeam(index) && !hasStatus(index, 6)) {
               int moves = getUnitMoves(selectedIndex);
               // The cost map is rebuilt for every candidate, because the cells zeroed around the
               // previous target would otherwise carry over.
               levelMeta = buildMoveCostMap();
               if (isRanged(getUnitClass(selectedIndex)) || hasEffectRange(selectedIndex, 3, 4)) {
                  byte cellX = getUnitCellX(index);
                  byte cellY = getUnitCellY(index);

                  for (int row = maxInt(0, cellY - 1); row <= minInt(6, cellY + 1); row++) {
                     for (int col = (((row == cellY) || cellY % 2 == 0) ? maxInt(0, cellX - 1) : cellX);
                        col <= ((!(row == cellY || cellY % 2 == 1)) ? cellX : minInt(6, cellX + 1));
                        col++
                     ) {
                        if (tileCost(col, row) != 100) {
                           levelMeta = setCell(levelMeta, col, row, (byte)0);
                        }
                     }
                  }
               }

               currentPath = findPath(
                  null, levelMeta, getUnitCellX(selectedIndex), getUnitCellY(selectedIndex), getUnitCellX(index), getUnitCellY(index)
               );
               if (currentPath != null) {
                  // A candidate reachable within the unit's moves and having effects 1..18 is
                  // taken at once, ending the search.
                  if (moves >= currentPath.length / 2 && hasEffectRange(index, 1, 18)) {
                     best = (short)index;
                     break;
                  }

                  if (currentPath.length / 2 < bestDist) {
                     bestDist = (short)(currentPath.length / 2);
                     best = (short)index;
                  }
               }
            }
         }
      }

      if (best != -1) {
         // The map is rebuilt for the chosen target so the final path uses only that target's
         // zeroed neighbours.
         levelMeta = buildMoveCostMap();
         if (isRanged(getUnitClass(selectedIndex)) || hasEffectRange(selectedIndex, 3, 4)) {
            byte cellX = getUnitCellX(best);
            byte cellY = getUnitCellY(best);

            for (int row = maxInt(0, cellY - 1); row <= minInt(6, cellY + 1); row++) {
               for (int col = (((row == cellY) || cellY % 2 == 0) ? maxInt(0, cellX - 1) : cellX);
                  col <= ((!(row == cellY || cellY % 2 == 1)) ? cellX : minInt(6, cellX + 1));
                  col++
               ) {
                  if (tileCost(col, row) != 100) {
                     levelMeta = setCell(levelMeta, col, row, (byte)0);
                  }
               }
            }
         }

         currentPath = findPath(null, levelMeta, getUnitCellX(selectedIndex), getUnitCellY(selectedIndex), getUnitCellX(best), getUnitCellY(best));
      } else {
         currentPath = null;
      }
   }

}
