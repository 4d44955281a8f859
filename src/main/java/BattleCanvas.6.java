import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends FullCanvas implements Runnable {
	public static short[] sinTable = null;
	public static int cameraX2 = 0;
	public static int cameraY2 = 0;
	public Image backgroundImage2 = null;
	public Image backgroundImage3 = null;
	public int maxLevel;
	public Image buttonImage;
	public Image bombImage;
	public Image itemImage;
	public Image tileImage;
	public Image powerupImage;
	public Image backgroundImage5;
	public Image cannonSelectImage;
	public Image explosionImage;
	public SaveData gameState;
	public Slot[] cannons;
	public Actor[] actors;
	public ImageAssets imageLoader;
	public int frameTimer;
	public int previousScreen;
	public int column = 0;
	private Tally[] cards;
	public int angleIndex;
	public int activePlayer;
	public int levelIndex;
	public int hintIndex;
	public boolean paused = false;
	public boolean roundOver = false;
	public static String[] shellNames = { "普通弹", "钻孔弹", "燃料弹", "导火弹", "跳跃弹" };
	public static String[] cannonNames = { "卡瑞特", "公爵", "蒂格达" };
	public int panelOffsetY;
	public int cursor;
	public int gameMode;
	public static int currentPlayer;
	public static int[] health = new int[2];
	public static int[] playerWins = new int[2];
	public static int shotOffsetX;
	public static int damageDealt;
	public static long roundStartMillis;
	public static long currentTime;
	public static final int[][] cannonNeighbors;
	public int lineHeight;
	public int helpState;

	private void drawItemSelect(Graphics graphics) {
		// The help screen is drawn first, so the item panel paints over it.
		if (helpState == 52) {
			drawHelpScreen(graphics);
		}
		if (itemImage == null) {
			itemImage = imageLoader.loadImage("/item.png");
		}
		int index = 0;
		graphics.setColor(0, 0, 0);
		graphics.fillRect(4, panelOffsetY + 12, 119, 105);
		graphics.setColor(255, 214, 0);
		graphics.drawRect(4, panelOffsetY + 12, 119, 105);
		graphics.drawLine(4, panelOffsetY + 42, 123, panelOffsetY + 42);
		graphics.drawLine(4, panelOffsetY + 59, 123, panelOffsetY + 59);
		if (column == 0) {
			graphics.setColor(111, 144, 0);
			graphics.fillRect(12 + 24 * (cursor % 4), panelOffsetY + 18, 21, 19);
		}
		int itemId = cards[currentPlayer].itemIds[cursor];
		graphics.setColor(255, 255, 255);
		if (itemId == 0) {
			graphics.drawString("攻击两次", 64, panelOffsetY + 45, 17);
		} else if (itemId == 1) {
			graphics.drawString("加倍攻击", 64, panelOffsetY + 45, 17);
		} else {
			graphics.drawString("维修", 64, panelOffsetY + 45, 17);
		}
		// itemId indexes itemDescriptions and also picks the 26-pixel-wide frame in item.png, so
		// ids must stay within both.
		drawWrappedText(graphics, itemDescriptions[itemId], 11, panelOffsetY + 64, 104);
		// four items are shown per page
		for (int slot = 0; slot < 4; slot++) {
			// The page starts at cursor / 4 * 4; for example, cursor 6 shows entries 4 to 7.
			// Drawing stops at the first index past itemCount, so a short last page shows fewer
			// boxes.
			if (cursor / 4 * 4 + slot >= cards[currentPlayer].itemCount) {
				return;
			}
			int shownId = cards[currentPlayer].itemIds[cursor / 4 * 4 + slot];
			drawRegion(graphics, itemImage, 15 + 24 * slot, panelOffsetY + 21, 13, 13, shownId * 26, 0);
			graphics.setColor(0, 183, 0);
			graphics.drawString(new StringBuffer().append(cards[currentPlayer].values[shownId]).toString(),
					27 + 24 * slot, panelOffsetY + 30 - 3, 20);
			graphics.setColor(255, 214, 0);
			graphics.drawRect(12 + 24 * (slot % 4), panelOffsetY + 18, 21, 19);
		}
	}

	private void drawCannonSelect(Graphics graphics) {
		int index = 0;
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 128, 128);
		drawBackground(graphics);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(4, panelOffsetY + 15, 119, 106);
		graphics.setColor(255, 214, 0);
		graphics.drawRect(4, panelOffsetY + 15, 119, 106);
		graphics.drawLine(4, panelOffsetY + 40, 123, panelOffsetY + 40);
		graphics.drawLine(4, panelOffsetY + 57, 123, panelOffsetY + 57);
		if (column == 0) {
			graphics.setColor(111, 144, 0);
			graphics.fillRect(9 + 24 * (cursor % 4), panelOffsetY + 18, 21, 19);
		}
		if (cannonSelectImage == null) {
			try {
				cannonSelectImage = Image.createImage("/select_cannon.png");
			} catch (Exception e) {}
		}
		// three cannons are shown per page
		for (int slot = 0; slot < 3; slot++) {
			// The value is read before the bounds test, so values must be at least as long as the
			// highest page index. A -1 entry marks the end of the list.
			int cannonType = cannons[currentPlayer].values[cursor / 3 * 3 + slot];
			if (cursor / 3 * 3 + slot >= cannons[currentPlayer].capacity || cannonType == -1) {
				break;
			}
			graphics.setColor(255, 214, 0);
			graphics.drawRect(9 + 24 * (slot % 3), panelOffsetY + 18, 21, 19);
			drawRegion(graphics, cannonSelectImage, 12 + 24 * slot, panelOffsetY + 21, 15, 13, cannonType * 15, 0);
		}
		graphics.setColor(255, 255, 255);
		// This indexes with activePlayer, while the slots above use currentPlayer.
		int selected = cannons[activePlayer].values[cursor];
		graphics.drawString(cannonNames[selected], 64, panelOffsetY + 43, 17);
		for (int row = 0; row < 2; row++) {
			int shell = cannonNeighbors[row][selected];
			drawRegion(graphics, bombImage, 25, panelOffsetY + 67 + 31 * row, 13, 13, shell * 13, 0);
			graphics.drawString(shellNames[shell], 54, panelOffsetY + 60 + 31 * row + 8, 20);
		}
		graphics.setColor(25, 216, 0);
		graphics.drawRect(24, panelOffsetY + 65, 17, 17);
		graphics.drawRect(24, panelOffsetY + 65 + 31, 17, 17);
		if (gameMode == 1) {
			// The label is drawn in red, then in white one pixel right, which gives a shadow. With
			// activePlayer 0 only the 1P marker is shown.
			if (activePlayer == 0) {
				graphics.setColor(255, 0, 0);
				graphics.drawString("1P", 22 + 24 * (cannons[0].used % 4) + 8, panelOffsetY + 14, 20);
				graphics.setColor(255, 255, 255);
				graphics.drawString("1P", 22 + 24 * (cannons[0].used % 4) + 8 + 1, panelOffsetY + 14, 20);
				return;
			}
			// Player 1's pick is marked only when it sits on the same page of four as player 2's
			// cursor.
			if (cannons[0].used / 4 == cursor / 4) {
				graphics.setColor(255, 0, 0);
				graphics.drawString("1P", 22 + 24 * (cannons[0].used % 4) + 8, panelOffsetY + 14, 20);
				graphics.setColor(255, 255, 255);
				graphics.drawString("1P", 22 + 24 * (cannons[0].used % 4) + 8 + 1, panelOffsetY + 14, 20);
			}
			graphics.setColor(0, 216, 255);
			graphics.drawString("2P", 22 + 24 * (cursor % 4) + 8, panelOffsetY + 32 - 2, 20);
			graphics.setColor(255, 255, 255);
			graphics.drawString("2P", 22 + 24 * (cursor % 4) + 8 + 1, panelOffsetY + 32 - 2, 20);
		}
	}

	/**
	 * Ends a round: in mode 0 it updates and saves the selected profile, otherwise it scores the
	 * versus match. Both paths set frameTimer to 45 and repaint the full 128x128 screen.
	 */
	private void finishRound() {
		currentTime = System.currentTimeMillis();
		// Whole seconds only. For example, 61999 ms gives 61.
		int elapsedSeconds = (int) ((currentTime - roundStartMillis) / 1000L);
		if (gameMode == 0) {
			stopRound();
			for (int i = 0; i < 3; i++) {
				// Copies player 1's three item counts into the profile so that leftovers carry
				// into the next mission.
				gameState.profiles[levelIndex].items[i] = cards[0].values[i];
			}
			gameState.profiles[levelIndex].playTime += elapsedSeconds;
			gameState.profiles[levelIndex].totalHealth += shotOffsetX;
			gameState.profiles[levelIndex].totalDamage += damageDealt;

			if (health[0] > 0) {
				gameState.profiles[levelIndex].turns++;
				gameState.profiles[levelIndex].score += computeScore();
				// Keeps the level from before the update so the level-up screen can show old and
				// new values.
				hintIndex = gameState.profiles[levelIndex].level;
				// Level is total score divided by portriss.maxPoints, so it can only rise while
				// score rises.
				gameState.profiles[levelIndex].level = gameState.profiles[levelIndex].score / portriss.maxPoints;
				// On reaching 20 turns, each leftover item adds 100 points. For example, items 2,
				// 1 and 0 add 300.
				if (gameState.profiles[levelIndex].turns == 20) {
					gameState.profiles[levelIndex].score += 100
									* (gameState.profiles[levelIndex].items[0]
											+ gameState.profiles[levelIndex].items[1] + gameState.profiles[levelIndex].items[2]);
				}
			}

			// The save stores turns with the increment, then the in-memory count is put back
			// afterwards. Keep this order, or the saved or the shown mission number moves by one.
			gameState.saveData();
			if (health[0] > 0) {
				gameState.profiles[levelIndex].turns--;
			}
			releaseAll();
			frameTimer = 45;
		} else {
			releaseAll();
			if (health[0] > health[1]) {
				playerWins[0]++;
			} else {
				playerWins[1]++;
			}
			frameTimer = 45;
		}

		repaintRegion(0, 0, 128, 128);
	}

	/**
	 * Score is player 1's remaining health, minus 1 per 4000 ms of round time, minus 10 per unit
	 * of shotOffsetX - damageDealt. It is clamped at 0, then 100 * (difficulty + 1) is added. For
	 * example, health 80, 60000 ms and a gap of 3 gives 80 - 15 - 30 = 35, and difficulty 1 makes
	 * it 235.
	 */
	public final int computeScore() {
		int p1Hp = health[0];
		int score;
		int secondsSurvived;
		int totalDamage;
		int usedDamage;

		score = p1Hp;
		// This value is in milliseconds, not seconds, so the divisor below is 4000.
		secondsSurvived = (int) (currentTime - roundStartMillis);

		score -= secondsSurvived / 4000;

		totalDamage = shotOffsetX - damageDealt;
		usedDamage = totalDamage;

		score -= 10 * usedDamage;
		// The clamp comes before the difficulty bonus, so even a round that ends with 0 health
		// still earns at least 100.
		if (score < 0) {
			score = 0;
		}

		return score + 100 * (gameState.profiles[levelIndex].difficulty + 1);
	}

	private void drawLevelUpScreen(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 128, 128);
		int slotHeight = 0;
		int slotWidth = 0;
		paintFrame(graphics);
		graphics.setColor(255, 255, 255);
		int mod = gameState.profiles[levelIndex].level % 10;
		String info;
		if (mod != 9 && mod != 2 && mod != 5) {
			info = new StringBuffer(String.valueOf(hintIndex + 1)).append("级升为").append(gameState.profiles[levelIndex].level + 1).append("级").toString();
		} else {
			info = new StringBuffer(String.valueOf(hintIndex + 1)).append("级升为").append(gameState.profiles[levelIndex].level + 1).append("级").toString();
		}
		graphics.drawString(info, 64, 26, 17);
		graphics.drawString("攻击,体力增加", 64, 26 + (lineHeight + 5) * 1, 17);
		info = new StringBuffer().append(hintIndex).append("% -> ").append(gameState.profiles[levelIndex].level).append("%").toString();
		graphics.drawString(info, 64, 26 + (lineHeight + 5) * 2, 17);
	}

	public final void drawResultScreen(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 128, 128);
		int slotHeight = 0;
		int slotWidth = 0;
		paintFrame(graphics);
		graphics.setColor(255, 255, 255);

		int elapsedSeconds = (int) ((currentTime - roundStartMillis) / 1000L);
		// Under one minute, only the seconds number is shown, with no unit. From 60 s up, minutes
		// and seconds are shown, e.g. 125 s as 2 and 5.
		String timeInfo = elapsedSeconds / 60 > 0 ? new StringBuffer("时间: ").append(elapsedSeconds / 60).append("分")
				.append(elapsedSeconds % 60).append("秒").toString()
				: new StringBuffer("时间: ").append(elapsedSeconds % 60).toString();
		if (gameMode == 0) {
			if (health[0] > 0) {
				int score = computeScore();
				graphics.drawString(timeInfo, 64, 26, 17);
				graphics.drawString(new StringBuffer("剩余生命: ").append(health[0]).toString(), 64,
						26 + lineHeight + 5, 17);
				// Damage percent divides by shotOffsetX, so that value must be nonzero when this
				// screen is drawn.
				String dmg = new StringBuffer("损伤度:").append(damageDealt * 100 / shotOffsetX).append("%").toString();
				graphics.drawString(dmg, 64, 26 + (lineHeight + 5) * 2, 17);
				String scoreInfo = new StringBuffer("分数 : ").append(score).append("分").toString();
				graphics.drawString(scoreInfo, 64, 26 + (lineHeight + 5) * 3, 17);
			} else {
				graphics.drawString(timeInfo, 64, 26, 17);
				String dmg = new StringBuffer("损伤度:").append(damageDealt * 100 / shotOffsetX).append("%").toString();
				graphics.drawString(dmg, 64, 26 + (lineHeight + 5), 17);
				graphics.drawString("分数 : 0分", 64, 26 + (lineHeight + 5) * 2, 17);
			}
		} else {
			if (health[0] > health[1]) {
				String p1Win = "'选手1赢'";
				graphics.drawString(p1Win, 64, 31, 17);
			} else {
				String p2Win = "'选手2赢'";
				graphics.drawString(p2Win, 64, 31, 17);
			}
			String cmp = new StringBuffer("1选手").append(playerWins[0]).append("比").append(playerWins[1]).append("选手2").toString();
			graphics.drawString(cmp, 64, 31 + (lineHeight + 5), 17);
			graphics.drawString(timeInfo, 64, 31 + (lineHeight + 5) * 2, 17);
		}
	}

	private void onSoftKey(int softKeyCode) {
		if (softKeyCode == -5 || softKeyCode == -6) {
			previousScreen = 20;
			showLevelMessage(3);
		}
	}

	private void drawProgressStats(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 128, 128);
		int slotHeight = 0;
		int slotWidth = 0;
		paintFrame(graphics);
		graphics.setColor(255, 255, 255);
		int totalSeconds = gameState.profiles[levelIndex].playTime;
		// Formats the total as hh:mm:ss. For example, 3725 s becomes 01:02:05.
		graphics.drawString(new StringBuffer("总时间:").append(padTwoDigits(totalSeconds / 3600)).append(":")
				.append(padTwoDigits(totalSeconds % 3600 / 60)).append(":").append(padTwoDigits(totalSeconds % 60))
				.toString(), 64, 26, 17);
		graphics.drawString(new StringBuffer("剩余的道具:")
				.append(gameState.profiles[levelIndex].items[0]
						+ gameState.profiles[levelIndex].items[1] + gameState.profiles[levelIndex].items[2])
				.toString(), 64, 26 + lineHeight + 5, 17);
		// Divides by the profile's totalHealth, which must be nonzero here.
		graphics.drawString(
				new StringBuffer("损伤度:")
						.append(gameState.profiles[levelIndex].totalDamage * 100
								/ gameState.profiles[levelIndex].totalHealth)
						.append("%").toString(),
				64, 26 + (lineHeight + 5) * 2, 17);
		graphics.drawString(
				new StringBuffer("分数:").append(gameState.profiles[levelIndex].score).append("分").toString(), 64,
				26 + (lineHeight + 5) * 3, 17);
	}

	public final void drawMissionStart(Graphics graphics) {
		int slotHeight = 0;
		clearScreen2(graphics);
		releaseMapImage();
		int slotWidth = 0;

		graphics.setColor(255, 255, 255);
		// The mission is shown 1-based, and angleIndex below takes the 0-based turn count.
		String taskLabel = new StringBuffer("任务 ").append(gameState.profiles[levelIndex].turns + 1).append(" 开始").toString();
		graphics.drawString(taskLabel, 64, 32, 17);
		graphics.setColor(255, 255, 255);
		String diffLabel = "";
		if (gameState.profiles[levelIndex].difficulty == 0) {
			diffLabel = "容易";
		} else if (gameState.profiles[levelIndex].difficulty == 1) {
			diffLabel = "一般";
		} else {
			diffLabel = "困难";
		}

		String diffStr = new StringBuffer("难度:").append(diffLabel).toString();
		graphics.drawString(diffStr, 64, 64, 17);
		angleIndex = gameState.profiles[levelIndex].turns;
	}

	/**
	 * Fills both players' cannon lists. Each list holds slot indices packed from the front, its
	 * length goes in capacity, and unused entries are -1.
	 */
	private void buildLevelTables() {
		// opponent's cannon per kind and mission
		int[][] mapPattern = new int[][] { new int[] {2, 0, 1, 0, 1, 1, 1, 2, 2, 2, 1, 1, 2, 0, 1, 1, 2, 0, 1, 2},
			new int[] {0, 1, 2, 0, 1, 1, 0, 2, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, }};
		// cannon availability per kind, side, mission and slot
		int[][][][] maps = new int[][][][] { new int[][][] { 
			new int[][] { 
				new int[] { 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, }, new int[] { 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
				new int[] { 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0 } },
			new int[][] { 
				new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0 }, new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0 }, new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0 }, new int[] { 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 0, 0 },
				new int[] { 0, 0, 0, 0, 1, 0, 0, 1, 1, 1, 1, 0, 0 }, new int[] { 0, 0, 0, 0, 0, 1, 0, 1, 1, 1, 1, 0, 0 }, new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0 }, new int[] { 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0 }, new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0 } } }, new int[][][] { 
				new int[][] { 
					new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0 }, new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0 }, new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0 }, new int[] { 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0 },
					new int[] { 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 1, 0, 0 }, new int[] { 0, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 0, 0 }, new int[] { 0, 0, 0, 1, 1, 1, 0, 1, 1, 1, 1, 0, 0 }, new int[] { 0, 0, 0, 1, 1, 1, 0, 1, 1, 1, 1, 0, 0 }, new int[] { 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0 } },
				new int[][] { 
					new int[] { 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
					new int[] { 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 1, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, new int[] { 1, 1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0 }, new int[] { 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } } } };


		if (cannons == null) {
			cannons = new Slot[2];
			for (int i = 0; i < 2; i++) {
				cannons[i] = new Slot();
			}
		}
		cannons[0].capacity = 0;
		cannons[1].capacity = 0;
		for (int j = 0; j < portriss.slotCount; j++) {
			// The -1 fill lets drawCannonSelect stop at the end of a list that is shorter than
			// slotCount.
			cannons[0].values[j] = (cannons[1].values[j] = -1);
		}

		if (gameMode == 0) {
			int n = gameState.profiles[gameState.selected].turns;
			// The maps tables have 9 mission rows, so later missions reuse the last row.
			if (n >= 9) {
				n = 8;
			}
			int k = gameState.profiles[gameState.selected].kind;
			for (int c = 0; c < 2; c++) {
				int count = 0;
				for (int slot = 0; slot < portriss.slotCount; slot++) {
					// The row is packed from the front. For example, 1,1,1,1,0,... gives values
					// 0,1,2,3 and capacity 4.
					if (maps[k][c][n][slot] == 1) {
						cannons[c].values[count++] = slot;
					}
				}
				cannons[c].capacity = count;
			}
			// The opponent's cannon is indexed by the unclamped turn count, so mapPattern rows
			// need an entry for every mission, 20 here.
			cannons[1].used = mapPattern[k][gameState.profiles[gameState.selected].turns];
		} else {
			// In versus mode, slotCount - 1 entries are filled, but capacity is slotCount - 2, so
			// the last filled index lies beyond capacity.
			for (int j = 0; j < portriss.slotCount - 1; j++) {
				cannons[0].values[j] = (cannons[1].values[j] = j);
			}
			cannons[0].capacity = (cannons[1].capacity = portriss.slotCount - 2);
		}
	}

}
