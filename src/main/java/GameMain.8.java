import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameMain extends Canvas implements Runnable {

	public static byte[] tileMap = null;

	public static byte[] spriteData = null;
	public static byte charSpacing = 0;

	public static byte[] spriteData2 = null;
	public static byte[] attackData = null;
	public static byte[] mapFlags = null;
	public static short[] frameSourceW = null;

	public static short[] frameFlags = null;

	public static short[] frameOffsets2 = null;

	public static boolean needsRedraw = true;
	public static byte aiLevel = 2;
	public static byte inputMode = 0;
	public static int gameState = -2;
	public static int nextState = -100;

	public static int cursorY2 = 0;
	public static int cursorX3 = 0;
	public static int cursorX4 = 0;
	public static int cursorY3 = 0;
	public static int cellRadius = 8;
	public static int cursorX5 = 0;
	public static int lives = 0;
	public static int tileWidth = 16;
	public static int tileHeight = 16;
	public static int cellSize = 16;
	public static int drawOffsetX = 0;
	public static byte[] bgBitmap = null;

	public static int boardCols = 9, boardRows = 11;

	public static int cacheSize = 12;

	public static byte keyState = 0;

	public static byte[] saveData = null;
	public static byte[] levelMeta = null;
	public static short mapWidth = 0, mapHeight = 0;

	public static int animPhase2 = 0;

	public static int cameraY2 = 0;

	public static int selectedIndex2 = -1;

	public static int[] cellIds = new int[0];

	public static int animFrame3 = 0;
	public static int cursorIndex = 0;
	public static int scrollOffset = 0;
	public static int[] activeLayout = null;
	public static byte[] terrainCost = null;
	public static int lastDirection = 0;

	public static int checkpointIndex = 0, cursorPixelY = 0;
	public static byte[] currentPath = null;
	public static int hintCount = 0;
	public static int savedScrollY = 0;
	public static boolean actionLocked = false;

	public static boolean actionPending = false;

	public static boolean isOnline = false;
	public static int cmdArg = 0;
	public static int[] monsterIndices;
	public static int[] cellOrder;
	private static void setCellSprite(int cellIdx, short newType) {
		// Keeps the low 5 bits of slot 2 and puts the type from bit 5 up.
		boardOwners[cellIdx * 4 + 2] = (short) ((boardOwners[cellIdx * 4 + 2] & 0x1f) | (newType << 5));
	}

	public static short[] boardOwners;
	public static byte[] cellFlags2;

	public static int animState = 0;

	private static void advanceCellTimer(int cellIdx) {
		// Slot 1 of each 4-short record keeps x in bits 0-4 and y in bits 5-9, with a signed
		// counter from bit 10 up. A positive counter is negated, so 12 becomes -12; zero or
		// negative becomes 31. The low 10 bits stay as they are.
		int ticksRemaining = boardOwners[cellIdx * 4 + 1] >> 10;
		boardOwners[cellIdx * 4 + 1] = (short) ((boardOwners[cellIdx * 4 + 1] & 0x3ff)
				| ((ticksRemaining > 0 ? -ticksRemaining : 31) << 10));
		rebuildVisibleList();
		if (activeUnit >= monsterIndices.length)
			advanceToNextCell();
	}

	public static int cursorX2 = 0;
	public static int[] bonusTable = null;

	public static int activeUnit = 0;
	public static int fadeDuration;

	public static int cursorSaveX = 0;
	public static int cursorSaveY = 0;

	public static boolean endTurnFlag = false;
	public static int explosionCount = 0;
	public static boolean isDragging = false;

	private static void resetLevel(int arg) {
		isDragging = true;
		// A count of -14 allows 14 extra steps before the depth limit at line 322 is reached.
		cursorX2 = -14;
		activeUnit = 0;
		checkpointIndex = getEntityX(activeUnit) * tileWidth;
		cursorPixelY = getEntityY(activeUnit) * tileHeight;
		levelMeta = buildPassMap(saveData);
		isOnline = true;
		currentPath = findPath(saveData, levelMeta, getEntityX(activeUnit), getEntityY(activeUnit),
				getEntityX(arg), getEntityY(arg));
		bonusTable = new int[] {
				getEntityX(activeUnit), getEntityY(activeUnit), 2 };
		actionLocked = true;
		actionPending = true;
	}
	public static int pathTargetX;

	public static int pathTargetY;

	public static int actionType;

	/** Карта проходимости: 100 — свободная клетка, 0 — препятствие */
	private static byte[] buildPassMap(byte[] source) {
		// The first two bytes hold the width and height, stored as bytes. Cell (x,y) then follows.
		// 100 marks a free cell and 0 a blocked one.
		byte[] passMap = new byte[mapWidth * mapHeight + 2];
		passMap[0] = (byte) mapWidth;
		passMap[1] = (byte) mapHeight;

		for (byte y = 0; y < mapHeight; ++y) {
			for (byte x = 0; x < mapWidth; ++x) {
				passMap = setCell(passMap, (byte) x, (byte) y,
						terrainCost[cellValueAt(source, x, y)] < 2 ? (byte) 100 : (byte) 0);

				// A free cell becomes blocked when an entity stands on it whose getActorValue is 0
				// or more.
				if ((cellAt(passMap, x, y) != 0)) {
					int targetIdx;
					if ((targetIdx = findEntity((short) x, (short) y)) == -100 || getActorValue(targetIdx) < 0)
						continue;
					passMap = setCell(passMap, (byte) x, (byte) y, (byte) 0);
				}
			}
		}

		return passMap;
	}

	/**
	 * Floods distances from the end cell, which is marked 1, toward the start, which is marked 99.
	 * Each pass grows the wave from cells holding groupSize. If visitCell returns 2, the wave
	 * number at which the start was reached is returned. If no pass gets state 1, the result is 0,
	 * meaning no route.
	 */
	private static byte countLiberties(byte[] cells2, byte startX, byte startY, byte endX, byte endY, boolean diagonal) {
		byte[] chainMap = setCell(cells2, (byte) startX, (byte) startY, (byte) 99);
		chainMap = setCell(chainMap, (byte) endX, (byte) endY, (byte) 1);
		byte groupSize = 1, state = 0;

		for (byte step = 0; step < chainMap[0] * chainMap[1]; step++) {
			state = state != 2 ? 0 : state;

			for (byte y = 0; y < chainMap[1]; y++) {
				for (byte x = 0; x < chainMap[0]; x++) {
					if (cellAt(chainMap, (byte) x, (byte) y) == groupSize) {
						if ((state = visitCell(chainMap, x + 1, y, groupSize, state)) != 2)
							state = visitCell(chainMap, x - 1, y, groupSize, state);
						if (state != 2)
							state = visitCell(chainMap, x, y + 1, groupSize, state);
						if (state != 2)
							state = visitCell(chainMap, x, y - 1, groupSize, state);

						// In diagonal mode the rows are offset: even rows reach the diagonals at
						// x-1 and odd rows at x+1. findPath and findNextChainCell use the same
						// parity rule.
						if (diagonal) {
							if (y % 2 == 0) {
								if (state != 2) {
									state = visitCell(chainMap, x - 1, y - 1, groupSize, state);
								}
								if (state != 2) {
									state = visitCell(chainMap, x - 1, y + 1, groupSize, state);
								}
							} else {
								if (state != 2) {
									state = visitCell(chainMap, x + 1, y - 1, groupSize, state);
								}
								if (state != 2) {
									state = visitCell(chainMap, x + 1, y + 1, groupSize, state);
								}
							}
						}
					}
					if (state == 2)
						break;
				}
				if (state == 2)
					break;
			}

			if (state == 2)
				return groupSize;
			else if (state != 1)
				return 0;
			groupSize++;
		}

		return groupSize;
	}

	/**
	 * Steps from the current cell to a neighbour labelled dist2, checking up, down, left, right,
	 * then the offset-row diagonals. The cell is stored at pair index chain.length/2 - dist2, so
	 * with chainLength 5 (10 bytes), dist 5 fills pair 0 and dist 2 fills pair 3.
	 */
	private static byte[] findNextChainCell(byte[] chain, byte[] mapData2, byte curX, byte curY, int dist2) {
		byte nextX, nextY;

		if (isInBounds(mapData2, curX, curY - 1) && cellAt(mapData2, curX, curY - 1) == dist2) {
			nextX = (byte) curX;
			nextY = (byte) (curY - 1);
		} else if ((isInBounds(mapData2, curX, curY + 1) && cellAt(mapData2, curX, curY + 1) == dist2)) {
			nextX = (byte) curX;
			nextY = (byte) (curY + 1);
		} else if ((isInBounds(mapData2, curX - 1, curY) && cellAt(mapData2, curX - 1, curY) == dist2)) {
			nextX = (byte) (curX - 1);
			nextY = curY;
		} else if ((isInBounds(mapData2, curX + 1, curY)
				&& cellAt(mapData2, curX + 1, curY) == dist2)) {
			nextX = (byte) (curX + 1);
			nextY = curY;
		} else if ((curY % 2 == 0 && isInBounds(mapData2, curX - 1, curY - 1)
				&& cellAt(mapData2, curX - 1, curY - 1) == dist2)) {
			nextX = (byte) (curX - 1);
			nextY = (byte) (curY - 1);
		} else if ((curY % 2 == 0 && isInBounds(mapData2, curX - 1, curY + 1)
				&& cellAt(mapData2, curX - 1, curY + 1) == dist2)) {
			nextX = (byte) (curX - 1);
			nextY = (byte) (curY + 1);
		} else if ((curY % 2 != 0 && isInBounds(mapData2, curX + 1, curY - 1)
				&& cellAt(mapData2, curX + 1, curY - 1) == dist2)) {
			nextX = (byte) (curX + 1);
			nextY = (byte) (curY - 1);
		} else if ((curY % 2 != 0 && isInBounds(mapData2, curX + 1, curY + 1)
				&& cellAt(mapData2, curX + 1, curY + 1) == dist2)) {
			nextX = (byte) (curX + 1);
			nextY = (byte) (curY + 1);
		} else
			return null;

		chain[(chain.length / 2 - dist2) * 2] = nextX;
		chain[(chain.length / 2 - dist2) * 2 + 1] = nextY;

		return chain;
	}

	/** Путь до (endX, endY) парами координат; в режиме 4 учитываются и соседи по смещённым рядам */
	private static byte[] findPath(byte[] mapData, byte[] metaData, byte startX, byte startY, byte endX, byte endY) {
		try {
			if (gameState != 4 && (terrainCost[cellValueAt(mapData, endX, endY)] > 3
					|| terrainCost[cellValueAt(mapData, endX, endY)] == 2 || (endX == startX && endY == startY))) {
				if (gameState == 0 && activeUnit == 0 && (endX != startX || endY != startY))
					requestMap(470, 0, 6);
				return currentPath;
			}
			if (gameState != 4
					&& ((absInt(startX - endX) == 1 && startY == endY)
							|| (absInt(startY - endY) == 1 && startX == endX))) {
				return new byte[] { endX, endY };
			}
			if (gameState == 4
					&& (((startX == endX && endY - startY == 1) || (startX == endX && startY - endY == 1)
							|| (startX - endX == 1 && (endY == startY)) || (endX - startX == 1 && (startY == endY))
							|| (startY % 2 == 0 && startX - endX == 1 && endY - startY == 1)
							|| (startY % 2 == 0 && startX - endX == 1 && startY - endY == 1)
							|| (startY % 2 == 1 && endX - startX == 1 && startY - endY == 1)
							|| (startY % 2 == 1 && endX - startX == 1 && endY - startY == 1))))
				return new byte[] { endX, endY };
			byte chainLength;
			// A chain of 0 means the cell is unreachable. Anything over 63 is refused as well.
			if ((chainLength = (countLiberties(metaData, startX, startY, endX, endY, gameState == 4))) == 0
					|| chainLength > 63) {
				if (activeUnit == 0 && gameState == 0)
					requestMap(469, gameState, 6);
				return null;
			}

			byte[] chain = new byte[chainLength * 2];
			byte[] path = findNextChainCell(chain, metaData, startX, startY, chainLength);
			// The post-decrement walks dist down to 2, each step continuing from the pair written
			// just before. The last pair is left for the end point.
			while ((chainLength--) > 2) {
				path = findNextChainCell(path, metaData, (byte) path[(path.length / 2 - (chainLength + 1)) * 2],
						(byte) path[(path.length / 2 - (chainLength + 1)) * 2 + 1], chainLength);
			}

			// Добавляем конечную точку, т.к. её с самого начала не было в цепочке
			path[path.length - 2] = endX;
			path[path.length - 1] = endY;

			return path;
		} catch (final Exception e) {
			return null;
		}
	}

	private static void updateMovement2() {
		int unit = cellOrder[activeUnit];
		if (!actionLocked) {
			if (unit == 0 || actionPending)
				return;

			int pathCost;
			byte[] path;
			// Two path bytes make one step, so the budget is depth*2. The unit passes its turn
			// when it has no budget, its cell is empty, it has no path, or the path is longer than
			// the budget while that budget is 20 bytes or less.
			if ((pathCost = getEntityDepth(unit) * 2) == 0 || isCellEmpty(saveData, getEntityX(unit), getEntityY(unit))
					|| (path = findPath(saveData, levelMeta, getEntityX(unit), getEntityY(unit),
							getEntityX(0), getEntityY(0))) == null
					|| !(pathCost >= path.length || pathCost > 20)) {
				advanceToNextCell();
				return;
			}
			bonusTable = new int[] {
					getEntityX(unit), getEntityY(unit), 2 };
			if (path.length > pathCost)
				currentPath = resizeByteArray(path, pathCost);
			else
				currentPath = copyByteRange(path, 0, 1, path.length);

			actionPending = true;
			actionLocked = true;
		} else if (checkpointIndex - cursorX4 >= 0 && checkpointIndex - cursorX4 <= 128
				&& cursorPixelY - cursorY3 >= 0
				&& cursorPixelY - cursorY3 <= 160) {
			//path is found
			if ((currentPath != null)) {
				// The move ends when the path runs out or the step count reaches the unit's depth.
				// If the player stops early, the path to the same target is rebuilt from the
				// current tile.
				if ((animState > currentPath.length - 2) || (getEntityDepth(unit) <= cursorX2)) {
					if (animState <= currentPath.length - 2 && unit == 0) {
						currentPath = findPath(saveData, levelMeta, (byte) (checkpointIndex / 16),
								(byte) (cursorPixelY / 16), currentPath[currentPath.length - 2],
								currentPath[currentPath.length - 1]);
						pathTargetX = currentPath[currentPath.length - 2] * 16;
						pathTargetY = currentPath[currentPath.length - 1] * 16;

						actionPending = true;
					} else {
						currentPath = null;
					}

					animState = 0;
					actionLocked = false;
					// Переход через край карты
					// X
					if ((checkpointIndex + cursorX4) / 16 <= 0) {
						checkpointIndex = (short) ((saveData[0] - 2) * 16);
						lastDirection = (short) (cacheSize - 1);
					} else if (cursorX4 == cursorX5
							&& checkpointIndex >= (saveData[0] - 1) * 16) {
						checkpointIndex = 16;
						lastDirection = (short) (cacheSize + 1);
					}
					// Y
					else if ((cursorPixelY + cursorY3) / 16 <= 0) {
						cursorPixelY = (short) ((saveData[1] - 2) * 16);
						lastDirection = (short) (cacheSize - 4);
					} else if (cursorY3 == lives
							&& cursorPixelY >= (saveData[1] - 1) * 16) {
						cursorPixelY = 16;
						lastDirection = (short) (cacheSize + 4);
					}
					// Crossing toward index 2 or 8 is refused unless the listed conditions hold.
					// The unit then stays and a message is requested.
					if ((lastDirection == 2) && ((findEntry(34, 2) == -1
							&& findEntry(35, 2) == -1) || (findEntry(32, 2) == -1
							&& findEntry(33, 2) == -1 && findEntry(42, 1) == -1))) {
						lastDirection = -100;
						currentPath = null;
						actionLocked = false;
						requestMap(475, 0, 6);
						return;
					} else if (lastDirection == 8 && cellFlags2[9] != 2) {
						lastDirection = -100;
						currentPath = null;
						actionLocked = false;
						requestMap(477, 0, 6);
						return;
					}

					// -100 means no crossing happened.
					if (lastDirection != -100) {
						currentPath = null;
						actionLocked = false;
						setPendingAction(2, lastDirection);
					}

					// Writes the new tile back into slot 1 and keeps the counter bits. For tile
					// (3,7) the low bits are 3 | 7<<5 = 227.
					boardOwners[unit * 4 + 1] = (short) ((checkpointIndex / 16) | (cursorPixelY / 16 << 5)
							| ((boardOwners[unit * 4 + 1] >> 10) << 10));
					if (lastDirection == -100)
						bonusTable = new int[] { getEntityX(unit), getEntityY(unit), 1 };
					cursorSaveX = getEntityX(unit) - (cursorX4 / 16);
					cursorSaveY = getEntityY(unit) - (cursorY3 / 16);
					levelMeta = buildPassMap(saveData);
					updateCellScores();
					if (unit != 0)
						advanceToNextCell();
					if (unit == 0 && getEntityDepth(unit) <= cursorX2) {
						explosionCount = 1;
					}
					return;
				}
				if (animState >= currentPath.length - 2) {
					int targetIdx, entity2 = 0;
					if ((targetIdx = findEntity((short) currentPath[animState], (short) currentPath[animState + 1])) != -100) {
						entity2 = 1;
						actionType = (unit == 0 ? targetIdx : unit);
					}

					// On the final step, terrain cost 3 or an occupant stops the unit in front of
					// the cell. actionType is the occupant when the player moves, otherwise the
					// moving unit.
					if (terrainCost[cellValueAt(saveData, currentPath[animState],
							currentPath[animState + 1])] == 3 || entity2 != 0) {
						animState = 0;
						currentPath = null;
						boardOwners[unit * 4 + 1] = (short) ((checkpointIndex / 16) | (cursorPixelY / 16 << 5)
								| (cacheSize << 10));
						bonusTable = new int[] {
								getEntityX(unit), getEntityY(unit), 1 };
						actionLocked = false;
						cursorX2++;
						cursorSaveX = ((checkpointIndex - cursorX4) / 16);
						cursorSaveY = ((cursorPixelY - cursorY3) / 16);
						if (entity2 == 0) {
							requestMap(474, 0, 6);
							return;
						}
						if (getEntityDepth(actionType) != 0 && (boardOwners[actionType * 4 + 3] == -1))
							requestMap(473, 0, 6);
						// cmdArg takes the type bits of the other party's slot 2.
						cmdArg = (short) (boardOwners[actionType * 4 + 2] >> 5);
						return;
					}
				}

				int prevX = checkpointIndex,
						prevY = cursorPixelY;

				checkpointIndex = clampStep(checkpointIndex, currentPath[animState] * 16);
				cursorPixelY = clampStep(cursorPixelY, currentPath[animState + 1] * 16);

				if ((checkpointIndex == currentPath[animState] * 16)
						&& (cursorPixelY == currentPath[animState + 1] * 16)) {

					if (prevY != (currentPath[animState + 1] * 16))
						updateCellScores();

					animState += 2;
					cursorX2++;

					// Отмечаем клетки в радиусе вокруг игрока после шага
					if ((activeUnit != 0) || (bonusTable != null))
						return;

					try {
						int radius = sumUnitCost();
						short tileX = (short) (checkpointIndex / 16),
								tileY = (short) (cursorPixelY / 16);
						// The two checks below keep cells within Manhattan distance radius+1,
						// since max(|dx-dy|,|dx+dy|) = |dx|+|dy|. Only cells within radius are set
						// to 1, but the outer ring is still listed. On each axis where movement
						// happened, the scan starts at the new tile and covers only the side being
						// moved toward.
						int minX = ((prevX < checkpointIndex) ? tileX : maxInt(0, tileX - radius - 1));
						int minY = ((prevY < cursorPixelY) ? tileY : maxInt(0, tileY - radius - 1));
						int maxX = ((prevX > checkpointIndex) ? tileX : minInt(saveData[0] - 1, tileX + radius + 1));
						int maxY = ((prevY > cursorPixelY) ? tileY : minInt(saveData[1] - 1, tileY + radius + 1));

						int posCount = 0;
						int effect = 0;
						// Room for at most 100 cells. Going past that ends in the catch.
						bonusTable = new int[200];
						for (int px = minX; px <= maxX; px++) {
							for (int py = minY; py <= maxY; py++) {
								if (absInt(px - tileX - py + tileY) <= radius + 1
										&& absInt(px - tileX + py - tileY) <= radius + 1
										&& isCellEmpty(saveData, px, py)) {
									if (absInt(px - tileX - py + tileY) <= radius
											&& absInt(px - tileX + py - tileY) <= radius) {
										effect = 1;
										saveData = setCell(saveData, px, py, (byte) 1);
									}
									bonusTable[posCount * 2] = px;
									bonusTable[posCount * 2 + 1] = py;
									posCount++;
								}
							}
						}

						if (posCount == 0 || effect == 0)
							bonusTable = null;
						else
							bonusTable = resizeIntArray(bonusTable, posCount * 2);
					} catch (Exception e) {
						return;
					}
				}

			}
		}
		
	}

	/**
	 * Each entry whose counter equals -cacheSize is switched back to cacheSize only when
	 * randomUpTo(4) returns 1. Its cell must not already hold an active entry, and it must lie
	 * more than one tile from every edge.
	 */
	private static void markIsolatedCells() {
		for (int posCount = fadeDuration; posCount < boardOwners.length / 4; posCount++) {
			if (!(cacheSize > 0 && (boardOwners[posCount * 4 + 1] >> 10) == -cacheSize))
				continue;

			if (randomUpTo(4) != 1)
				continue;

			// Не активируем объект, если его клетку уже занимает активный
			boolean isLocked = false;
			for (int px = fadeDuration; px < boardOwners.length / 4; px++) {
				if (!((boardOwners[px * 4 + 1] >> 10) == cacheSize && getEntityX((short) posCount) == getEntityX((short) px)
						&& getEntityY((short) posCount) == getEntityY((short) px)))
					continue;
				isLocked = true;
				break;
			}
			if (!isLocked && getEntityX((short) posCount) > 1 && getEntityX((short) posCount) < saveData[0] - 2
					&& getEntityY((short) posCount) > 1
					&& getEntityY((short) posCount) < saveData[1] - 2)
				boardOwners[posCount * 4 + 1] = (short) ((boardOwners[posCount * 4 + 1] & 0x3ff)
						| (cacheSize << 10));
		}
	}

	/**
	 * Index 0 is always listed first. Other entries are listed only when their counter equals
	 * cacheSize. The list holds at most 100 entries.
	 */
	private static void rebuildVisibleList() {
		monsterIndices = new int[100];
		monsterIndices[0] = 0;
		int count2 = 1;
		for (int idx = 1; idx < boardOwners.length / 4; idx++) {
			if (!((boardOwners[idx * 4 + 1] >> 10) == cacheSize))
				continue;
			monsterIndices[count2] = (short) idx;
			count2++;
		}
		monsterIndices = resizeIntArray(monsterIndices, count2);
		// cellOrder keeps the turn order, while updateCellScores later re-sorts monsterIndices by
		// row.
		cellOrder = copyIntArray(monsterIndices);
	}

	/**
	 * Moves at most cellRadius pixels per call. With aiLevel 2 that is 8, so one 16-pixel tile
	 * takes two calls.
	 */
	private static int clampStep(int current, int target) {
		if (absInt(current - target) > cellRadius) {
			return current + (current > target
					? -cellRadius
					: cellRadius);
		} else
			return target;
	}

	private static void drawSpriteIfValid(Graphics g, int spriteId, int x, int y, boolean isTree, int[] tiles) {
		if (spriteId != -1)
			drawSprites(g, spriteId, x, y, isTree, tiles);
	}

	public static int attackResult = 0, defenseResult = 0;

	/**
	 * At least one listed unit must have nonzero depth. Otherwise the recursion never stops.
	 */
	private static void advanceToNextCell() {
		activeUnit++;
		if (activeUnit >= monsterIndices.length)
			activeUnit = 0;

		int unit = cellOrder[activeUnit];
		// Пропускаем неактивные объекты
		if (getEntityDepth(unit) == 0 || indexOf(unit, monsterIndices) == -1) 
			advanceToNextCell();
		else {
			checkpointIndex = (short) (getEntityX(unit) * tileWidth); 
			cursorPixelY = (short) (getEntityY(unit) * tileHeight);
			cursorX2 = 0;
			actionLocked = false;
			actionPending = false;

			// On the player's turn, the pass map is rebuilt and input is held back for 500.
			if (unit == 0 && (nextState == -100)) {
				levelMeta = buildPassMap(saveData);
				needsRedraw = true;
				actionPending = true;
				bonusTable = null;
				setInputDelay(500);
			}
		}
	}

	private static void drawPath(Graphics g) {
		if ((actionLocked || actionPending || activeUnit != 0))
			return;

		if (currentPath != null)
			for (int i = 0; i <= (currentPath.length / 2) - 1; i++)
				drawPathSegment(g, currentPath, i, getEntityDepth(activeUnit) - cursorX2, getEntityDepth(activeUnit));

		if (isOnline) {
			isOnline = false;
			levelMeta = buildPassMap(saveData);
		}
	}

	private static void drawPathSegment(Graphics g, byte[] path, int i, int depth, int depth2) {
		final int posX = currentPath[i * 2] * tileWidth - cursorX4 + drawOffsetX + (tileWidth / 2),
				posY = currentPath[(i * 2) + 1] * tileHeight - cursorY3 + cellSize + (tileHeight / 2);

		// Segments are skipped once they fall more than a tile outside the 128x176 screen.
		if (posX < -tileWidth || posY < -tileHeight || posX > 128 || posY > 176)
			return;

		// Steps past the current turn's remaining moves use frames 5 higher.
		int circleOffset = i < (depth) ? 0 : 0x5;
		if ((path.length / 2) - 1 == i) {
			drawFrameAnchored(g, 56 + circleOffset, posX, posY, Graphics.HCENTER | Graphics.VCENTER, activeLayout);
			// Rounds the turn count up. For example, 5 pairs, cursorX2 0 and depth 2 give
			// (5+0+1)/2 = 3.
			drawBytes(g, toDigits((currentPath.length / 2 + cursorX2 + depth2 - 1) / depth2), posX + tileWidth / 2,
					posY + 6, Graphics.HCENTER, activeLayout);
		} else {
			int frame = 0;
			int nextEntity2 = currentPath[(i * 2) + 2] * tileWidth - cursorX4 + drawOffsetX + (tileWidth / 2),
					nextY2 = currentPath[(i * 2) + 3] * tileHeight - cursorY3 + cellSize + (tileHeight / 2);
			if (nextEntity2 == posX && nextY2 < posY)
				frame = 0x35 + circleOffset;
			else if (nextEntity2 == posX && nextY2 > posY)
				frame = 0x34 + circleOffset;
			else if (nextEntity2 < posX && nextY2 == posY)
				frame = 0x37 + circleOffset;
			else if (nextEntity2 > posX && nextY2 == posY)
				frame = 0x36 + circleOffset;

			drawFrameAnchored(g, frame, posX, posY, Graphics.HCENTER | Graphics.VCENTER, activeLayout);
		}
	}

	private static void updateCellScores() {
		int[] scores = new int[monsterIndices.length];

		for (int i = 0; i <= (monsterIndices.length) - 1; i++) {
            // While a unit is moving, its live pixel row is used instead of its stored tile, so
            // the order follows the animation.
            scores[i] = monsterIndices[i] != -1 ? ((actionLocked && monsterIndices[i] == (cellOrder[activeUnit]))
					? (cursorPixelY / 16)
					: getEntityY(monsterIndices[i])) : 0;
		}

		sortByKey(monsterIndices, scores);
	}

	private static void beginSession() {
		endTurnFlag = true;
		inputMode = 2;
		attackResult = 0;
		defenseResult = 0;

		checkpointIndex = (short) (getEntityX(cellOrder[activeUnit]) * tileWidth);
		cursorPixelY = (short) (getEntityY(cellOrder[activeUnit]) * tileHeight);
		short tileX, tileY;
		tileX = (short) (checkpointIndex / 16);
		tileY = (short) (cursorPixelY / 16);

		if (activeUnit == 0) {
			// Отмечаем клетки в радиусе вокруг игрока
			int radius = sumUnitCost();
			for (int px = maxInt(0, tileX - radius); px <= minInt(saveData[0] - 1, tileX + radius); px++) {
				for (int py = maxInt(0, tileY - radius); py <= minInt(saveData[1] - 1, tileY + radius); py++) {
					if (absInt(px - tileX - py + tileY) <= radius && absInt(px - tileX + py - tileY) <= radius
							&& isCellEmpty(saveData, px, py)) {
						saveData = setCell(saveData, px, py, (byte) 1);
					}
				}
			}
		}

		// 2 << aiLevel: 0 gives 2, 2 gives 8.
		cellRadius = 2 << aiLevel;

		// Камера: по текущему объекту или по сохранённой позиции
		if (cursorY2 == 0 && cursorX3 == 0 && hintCount == 0 && savedScrollY == 0) {
			cursorSaveX = (checkpointIndex - cursorX4) / tileWidth;
			cursorSaveY = (cursorPixelY - cursorY3) / tileHeight;
			cursorX4 = maxInt(checkpointIndex - (boardCols) * 16, 0);
			cursorY3 = maxInt(cursorPixelY - (boardRows) * 16, 0);
		} else {
			cursorSaveX = hintCount;
			cursorSaveY = savedScrollY;
			cursorX4 = cursorY2;
			cursorY3 = cursorX3;
		}

		levelMeta = buildPassMap(saveData);

		updateCellScores();
	}

}
