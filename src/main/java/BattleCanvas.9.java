import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends FullCanvas implements Runnable
{
	public static short sinTable[] = (short [])null;
	public static int cameraX2 = 0;
	public static int cameraY2 = 0;
	public static boolean impact2;
	public byte phase = (byte)0;
	public Image backgroundImage = null;
	public int fontHeightWithPaddingAndLine;
	public Image badgeImage;
	public Image buttonImage;
	public Image backgroundImage4;
	public Image canvasImage;
	public Image bombImage;
	public Image titleImage;
	public Image powerupImage;
	public Image buttonImage2;
	public Image cursorImage;
	public Image tileImage;
	public Image backgroundImage5;
	public Image cannonImages[];
	public byte mapData[];
	public GameSettings gameState;
	public Unit units[];
	public Arsenal arsenals[];
	public Board board;
	public Display display;
	public portriss portriss;
	public boolean running = false;
	public boolean busy = false;
	public boolean finished = false;
	public int frameTimer;
	public int submenuSelection;
	public int tick = 0;
	private Inventory inventories[];
	public int levelNumber;
	public int newGameChoice;
	public int hintLevel;
	public int roundNumber;
	public int score;
	public boolean loaded;
	public int bonusShots[] = new int[2];
	public boolean bonusActive[] = new boolean[2];
	public byte levelBytes[];
	public int levelData[];
	public int itemNone;
	public int itemFreeShot;
	public int itemSingle;
	public int itemDouble;
	public int powerBonus;
	public int listIndex;
	public int menuSelection;
	public int loadSteps;
	public int lastSelected;
	public int gameMode;
	public boolean pendingShot;
	public static int currentPlayer;
	public static int viewToggle;
	public static int range;
	public static int side;
	public static int direction;
	public static int aimAngle;
	public static int angles[] = new int[2];
	public static int lastAngles[] = new int[2];
	public static int powers[] = new int[2];
	public static int lastPowers[] = new int[2];
	public static int playerX[] = new int[2];
	public static int playerY[] = new int[2];
	public static int effectFrame;
	public static int muzzleX;
	public static int muzzleY;
	public static int cannonX;
	public static int cannonY;
	public static int projectileX;
	public static int projectileY;
	public static int projectileFrame;
	public static int projectileHeading;
	public static int launchX;
	public static int launchY;
	public static int trailX;
	public static int trailY;
	public static Random random;
	public static boolean blocked;
	public static boolean reachedBottom;
	public static boolean impact;
	public static boolean fireHeld;
	public static boolean inFlight;
	public static boolean cursorVisible;
	public static boolean viewChanged;
	public static boolean groundContact;
	public static int shotCount;
	public static int messageIndex;
	public static final int frameOffsetX[];
	public static final int frameOffsetY[];
	public Font font;
	public int menuBottom;
	public int terrainTop;
	public int terrainBottom;
	public int fontSize;
	public int lineSpacing;
	public static int barrelOffsetX[][];
	public static int barrelOffsetY[][];
	public static final int gravityTable[];
	public static final int sinTable2[];
	public static final int tanTable[];

	public final void handleMainMenuKey(int keyCode)
	{
		switch(keyCode)
		{
		default:
			break;

		case -7:
            frameTimer = 18;
            repaintRegion(0, 0, 128, 128);
            break;

        case -6:
        case -5:
        case 49:
        case 50:
        	stopSound();
            // Keys 1 and 2 choose an entry directly, while the select keys (-5, -6) act on the
            // highlighted choice. The same pattern is used in the other menus.
            if(keyCode != -5 && keyCode != -6)
                newGameChoice = keyCode - 49;
            if(newGameChoice == 0)
            {
            	// Choice 0 starts a game on a random level from 0 to 19.
            	levelNumber = randomBelow(20);
                startGame();
            } else
            {
            	listIndex = 0;
                frameTimer = 24;
            }
            repaintRegion(0, 0, 128, 128);
            break;

        case -2:
        case -1:
            if(newGameChoice == 0)
            	newGameChoice = 1;
            else
            	newGameChoice = 0;
            repaintRegion(0, 0, 128, 128);
            break;
		}
	}

	public final void handleOptionsKey(int keyCode)
	{
		switch(keyCode)
		{
		default:
			break;

		case -7:
            // Opened from in-game screens 52 or 60, this closes the map image and goes back to the
            // pause menu, not the main menu.
            if(submenuSelection == 52 || submenuSelection == 60)
            {
            	releaseMapImage();
                frameTimer = 50;
                repaintRegion(0, 0, 128, 128);
            } else
            {
            	frameTimer = 6;
                repaintRegion(0, 0, 128, 128);
            }
            break;

        case -6:
        case -5:
        case 49:
        case 50:
        case 51:
        case 52:
            if(keyCode != -5 && keyCode != -6)
            	lastSelected = keyCode - 49;
            if(lastSelected == 0)
            {
                // Sound has two values and wraps at 2; mode, theme and hint have three and wrap at
                // 3. Every change is saved at once.
                gameState.soundLevel++;
                if(gameState.soundLevel == 2)
                	gameState.soundLevel = 0;
            } else
            if(lastSelected == 1)
            {
            	gameState.mode++;
                if(gameState.mode == 3)
                	gameState.mode = 0;
            } else
            if(lastSelected == 2)
            {
            	gameState.theme++;
                if(gameState.theme == 3)
                	gameState.theme = 0;
            } else
            if(lastSelected == 3)
            {
            	gameState.hint++;
                if(gameState.hint == 3)
                	gameState.hint = 0;
            }
            gameState.saveConfig();
            repaintRegion(0, 0, 128, 128);
            break;

        case -4:
            switch(lastSelected)
            {
            case 0:
            	gameState.soundLevel++;
                if(gameState.soundLevel == 2)
                	gameState.soundLevel = 0;
                break;

            case 1:
            	gameState.mode++;
                if(gameState.mode == 3)
                	gameState.mode = 0;
                break;

            case 2:
            	gameState.theme++;
                if(gameState.theme == 3)
                	gameState.theme = 0;
                break;

            case 3:
            	gameState.hint++;
                if(gameState.hint == 3)
                	gameState.hint = 0;
                break;
            }
            gameState.saveConfig();
            repaintRegion(0, 0, 128, 128);
            break;

        case -3:
            switch(lastSelected)
            {
            case 0:
            	gameState.soundLevel++;
                if(gameState.soundLevel == 2)
                	gameState.soundLevel = 0;
                break;

            case 1:
            	gameState.mode--;
                if(gameState.mode < 0)
                	gameState.mode = 2;
                break;

            case 2:
            	gameState.theme--;
                if(gameState.theme < 0)
                	gameState.theme = 2;
                break;

            case 3:
            	gameState.hint--;
                if(gameState.hint < 0)
                	gameState.hint = 2;
                break;
            }
            gameState.saveConfig();
            repaintRegion(0, 0, 128, 128);
            break;

        case -2:
        	lastSelected++;
            if(lastSelected == 4)
            	lastSelected = 0;
            repaintRegion(0, 0, 128, 128);
            break;

        case -1:
        	lastSelected--;
            if(lastSelected == -1)
            	lastSelected = 3;
            repaintRegion(0, 0, 128, 128);
            break;
		}
	}

	public final void handleExitKey(int keyCode)
	{
		if(keyCode == -5 || keyCode == -7)
		{
			frameTimer = 6;
			repaintRegion(0, 0, 128, 128);
		}
	}

	public final void handleConfirmKey2(int keyCode)
	{
		if(keyCode == -7)
			returnToPreviousScreen();
	}

	// pause menu
	private void handleSettingsKey2(int keyCode)
	{
		switch(keyCode)
		{
		default:
			break;

		case -7:
			returnToPreviousScreen();
			break;

		case -6:
		case -5:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
            if(keyCode != -5 && keyCode != -6)
            	menuSelection = keyCode - 49;
            if(menuSelection == 0)
            {
            	returnToPreviousScreen();
            } else
            if(menuSelection == 1)
            {
            	frameTimer = 17;
	            running = false;
	            repaintRegion(0, 0, 128, 128);
            } else
            if(menuSelection == 2)
            {
            	frameTimer = 7;
                lastSelected = 0;
                running = false;
                repaintRegion(0, 0, 128, 128);
            } else
            if(menuSelection == 3)
            {
            	releaseAll();
            	running = false;
                frameTimer = 4;
                listIndex = 0;
	            loadSteps = 6;
	            // Runs advanceFrame and a repaint loadSteps times to step through loading before
	            // the menu is shown.
	            for(int index = 0; index < loadSteps; index++)
	            {
	            	advanceFrame();
	            	repaintRegion(0, 0, 128, 128);
	            }

	            submenuSelection = 6;
	            frameTimer = 6;
	            repaintRegion(0, 0, 128, 128);
            } else
            {
            	frameTimer = 0;
            	canvasImage = null;
            	display.callSerially(this);
            }
            break;

        case -2:
        	menuSelection++;
            if(menuSelection >= 5)
            	menuSelection = 0;
            // Only the five-line menu above menuBottom is redrawn; each line is fontSize plus
            // twice lineSpacing high.
            repaintRegion(0, menuBottom - (fontSize + lineSpacing + lineSpacing) * 5, 80, (fontSize + lineSpacing + lineSpacing) * 5);
            break;

        case -1:
            menuSelection--;
            if(menuSelection <= -1)
            	menuSelection = 4;
            repaintRegion(0, menuBottom - (fontSize + lineSpacing + lineSpacing) * 5, 80, (fontSize + lineSpacing + lineSpacing) * 5);
            break;
		}
	}

	/**
	 * Paints the bottom bar with screen 52 first, then restores the screen saved in
	 * submenuSelection and resumes the run loop.
	 */
	private void returnToPreviousScreen()
	{
		frameTimer = 52;
		repaintRegion(0, 128 - fontHeightWithPaddingAndLine, 128, fontHeightWithPaddingAndLine);
		running = false;
		frameTimer = submenuSelection;
		repaintRegion(0, 0, 128, 128);
		display.callSerially(this);
	}

	private void openPauseMenu(int keyCode)
	{
		if(keyCode == -6)
		{
			// The current screen is saved so returnToPreviousScreen and restoreScreen can come
			// back to it. Left soft key opens menu 50, right opens screen 51.
			submenuSelection = frameTimer;
			running = true;
			menuSelection = 0;
			frameTimer = 50;

		} else
		{
			submenuSelection = frameTimer;
			running = true;
			frameTimer = 51;
		}
		repaintRegion(0, 0, 128, 128);
	}

	public final void handleGameKey(int keyCode)
	{
		if(keyCode == -6 || keyCode == -7)
		{
			openPauseMenu(keyCode);
			return;
		}
		// the second player ignores keys while the device plays it
		if((gameMode != 0 || currentPlayer != 1) && (gameMode != 1 || gameState.volume != 1 || currentPlayer != 1))
		{
			if(keyCode == -5 || keyCode == 53)
			{
				frameTimer = 55;
				fireHeld = true;
				// Holding fire restarts charging from zero power.
				powers[currentPlayer] = 0;
				running = true;
				display.callSerially(this);
			} else
			if(keyCode == 52)
			{
				range = 1;
				frameTimer = 56;
				impact = false;
				running = true;
				display.callSerially(this);
			} else
			if(keyCode == 48)
			{
				viewChanged = true;
				impact = false;
				running = true;
				frameTimer = 57;
				if(viewToggle == 0)
					viewToggle = 1;
				else
					viewToggle = 0;
				display.callSerially(this);
			} else
			if(keyCode == 54)
			{
				range = 0;
				frameTimer = 56;
				running = true;
				impact = false;
				display.callSerially(this);
			} else
			if(keyCode == 50)
			{
				range = 2;
				frameTimer = 56;
				impact = false;
				running = true;
				display.callSerially(this);
			} else
			if(keyCode == 56)
			{
				range = 3;
				frameTimer = 56;
				impact = false;
				running = true;
				display.callSerially(this);
			} else
			if(keyCode == -3)
			{
				side = 1;
				frameTimer = 58;
				running = true;
				display.callSerially(this);
			} else
			if(keyCode == -4)
			{
				side = 0;
				frameTimer = 58;
				running = true;
				display.callSerially(this);
			} else
			if(keyCode == -1)
			{
				direction = 2;
				frameTimer = 59;
				running = true;
				display.callSerially(this);
			} else
			if(keyCode == -2)
			{
				direction = 3;
				frameTimer = 59;
				running = true;
				display.callSerially(this);
			} else
			if(keyCode == 35)
			{
				cursorVisible = false;
				viewChanged = false;
				prepareWeaponList();
				for(int index = 0; index < portriss.weaponCount; index++)
				{
					if(arsenals[currentPlayer].weapons[index] == arsenals[currentPlayer].selected)
					{
						listIndex = index;
						break;
					}
				}
				frameTimer = 36;
				repaintRegion(0, 0, 128, 128);
			} else
			if(keyCode == 42)
			{
				cursorVisible = false;
				viewChanged = false;
				listIndex = 0;
				prepareItemList();
				// With no items a message screen (31) is shown, and the key that dismisses it
				// returns to the saved screen.
				if(inventories[currentPlayer].total != 0)
				{
					// The list shows only item kinds with a nonzero count, so the cursor index
					// skips empty kinds listed before the selected one.
					if(inventories[currentPlayer].selected == itemSingle)
					{
						listIndex = 0;
						if(inventories[currentPlayer].counts[0] != 0)
							listIndex++;
					} else
					if(inventories[currentPlayer].selected == itemDouble)
					{
						listIndex = 0;
						if(inventories[currentPlayer].counts[0] != 0)
							listIndex++;
						if(inventories[currentPlayer].counts[1] != 0)
							listIndex++;
					}
					frameTimer = 37;
					repaintRegion(0, 0, 128, 128);
				} else
				{
					submenuSelection = frameTimer;
					frameTimer = 31;
					messageIndex = 5;
					repaintRegion(0, 0, 128, 128);
				}
			}
		}
	}

	private void restoreScreen(int keyCode)
	{
		if(keyCode == -5 || keyCode == -6)
		{
			frameTimer = submenuSelection;
			// Returning to the item list first paints the game screen underneath, then paints the
			// list over it.
			if(frameTimer == 37)
			{
				frameTimer = 52;
				repaintRegion(0, 0, 128, 128);
				frameTimer = 37;
			}
			repaintRegion(0, 0, 128, 128);
		}
	}

	private void resetAxisState()
	{
		range = 4;
		side = 4;
		direction = 4;
		if(fireHeld)
			fireHeld = false;
	}

	public final void keyReleased(int key)
	{
		resetAxisState();
	}

	// dispatches the key to the handler of the current screen
	public final void keyPressed(int key)
	{
		switch(frameTimer)
		{
		default:
			break;

		case 0:
			if(key == -7)
				exitGame();
			break;

		case 2:
			handleSoftKey(key);
			break;

		case 5:
			returnToMainMenu(key);
			break;

		case 6:
			handleMenuKey(key);
			break;

		case 7:
			handleOptionsKey(key);
			break;

		case 8:
			handleExitKey(key);
			break;

		case 17:
			handleOptionKey(key);
			break;

		case 18:
			handleGameModeKey(key);
			break;

		case 19:
			handlePlayerCountKey(key);
			break;

		case 20:
			handleSlotSelectKey(key);
			break;

		case 21:
			handleLoadKey(key);
			break;

		case 23:
			handleMainMenuKey(key);
			break;

		case 24:
			handleSettingsKey(key);
			break;

		case 25:
			handleBackToMenuKey(key);
			break;

		case 30:
			handleDifficultyKey(key);
			break;

		case 31:
			restoreScreen(key);
			break;

		case 33:
			handleCancelKey(key);
			break;

		case 35:
			handleCannonSelectKey(key);
			break;

		case 36:
			handlePlanKey(key);
			break;

		case 37:
			handleShotKey(key);
			break;

		case 39:
			handleSelectKey(key);
			break;

		case 41:
			handleFireKey(key);
			break;

		case 43:
			handleFinishedLevel(key);
			break;

		case 45:
			handleModeKey(key);
			break;

		case 46:
			handleConfirmKey(key);
			break;

		case 47:
			onSoftKey(key);
			break;

		case 50:
			handleSettingsKey2(key);
			break;

		case 51:
			handleConfirmKey2(key);
			break;

		case 52:
			handleGameKey(key);
			break;

		case 60:
			if(key == -6 || key == -7)
				openPauseMenu(key);
			break;
		}
	}

	// degrees whose tangent (times 1000) brackets the given ratio
	private int findAngleBucket(int i)
	{
		int j = i;
		if(i < 0)
			j = -i;
		for(int k = 0; k < 89; k++)
			if(j >= tanTable[k] && j <= tanTable[k + 1])
				return k;

		return 90;
	}

	/**
	 * Returns 0..360 degrees, counter-clockwise from the positive x axis with y pointing down the
	 * screen, so a negative dy means up. With no offset at all the player's current angle is kept.
	 */
	private int computeAimAngle(int dx, int dy)
	{
		int angle;
		if(dx > 0)
		{
			if(dy < 0)
				angle = findAngleBucket((-1000 * dy) / dx);
			else
			if(dy == 0)
				angle = 0;
			else
				angle = 360 - findAngleBucket((1000 * dy) / dx);
		} else
		if(dx == 0)
		{
			if(dy < 0)
				angle = 90;
			else
			if(dy > 0)
				angle = 270;
			else
				angle = angles[currentPlayer];
		} else
		if(dy < 0)
			angle = 180 - findAngleBucket((1000 * dy) / dx);
		else
		if(dy == 0)
			angle = 180;
		else
			angle = 180 + findAngleBucket((1000 * dy) / dx);
		return angle;
	}

	public final void beginFlight()
	{
		inFlight = false;
        groundContact = true;
        // Weapons 1 and 2 aim along the barrel: the angle from cannon to muzzle replaces the
        // stored aim.
        if(arsenals[currentPlayer].selected == 1 || arsenals[currentPlayer].selected == 2)
        	aimAngle = computeAimAngle(muzzleX - cannonX, muzzleY - cannonY);
        frameTimer = 61;
        fireShot();
	}

	public final void stepFlight()
	{
		if(pendingShot)
			pendingShot = false;
		// Weapon 0 and the free-shot item use no ammo; every other weapon loses one round per
		// shot.
		if(arsenals[currentPlayer].selected != 0 && inventories[currentPlayer].selected != itemFreeShot)
			arsenals[currentPlayer].ammo[arsenals[currentPlayer].selected]--;
		if(gameMode == 0 && currentPlayer == 0)
			shotCount++;
		if(bonusActive[currentPlayer] && inventories[currentPlayer].selected != itemFreeShot)
			bonusShots[currentPlayer]++;
		// Item ids are one-based, so item n is counted in counts[n - 1]; itemNone consumes
		// nothing.
		if(inventories[currentPlayer].selected != itemNone)
			inventories[currentPlayer].counts[inventories[currentPlayer].selected - 1]--;
		cannonX = playerX[currentPlayer] + 7;
		cannonY = playerY[currentPlayer] + 6;
		muzzleX = cannonX + barrelOffsetX[currentPlayer][1];
	 	muzzleY = cannonY + barrelOffsetY[currentPlayer][1];
	 	effectFrame = 0;
	 	// The power and angle of this shot are kept as the values last used by this player.
	 	lastPowers[currentPlayer] = powers[currentPlayer];
	 	lastAngles[currentPlayer] = angles[currentPlayer];
	 	// Only player 0, or player 1 in mode 1 with volume 0, gets repaints here, so shots the
	 	// device plays are not redrawn per step.
	 	if(currentPlayer == 0 || gameMode == 1 && gameState.volume == 0)
	 		repaintRegion(0, 0, 128, 128);
	 	// findPath(3) returning 0 starts the animated flight from the muzzle; any other result
	 	// skips straight to beginFlight.
	 	if(findPath(3) == 0)
	 	{
            if(currentPlayer == 0 || gameMode == 1 && gameState.volume == 0)
            	repaintRegion(0, 128 - fontHeightWithPaddingAndLine, 128, fontHeightWithPaddingAndLine);
            cannonX = launchX = muzzleX;
            cannonY = launchY = muzzleY;
            // projectile sprite frame for the launch angle
            if(angles[currentPlayer] >= 0 && angles[currentPlayer] < 11)
            	projectileFrame = 4;
            else
            if(angles[currentPlayer] >= 11 && angles[currentPlayer] < 34)
            	projectileFrame = 3;
            else
            if(angles[currentPlayer] >= 34 && angles[currentPlayer] < 56)
            	projectileFrame = 2;
            else
            if(angles[currentPlayer] >= 56 && angles[currentPlayer] < 79)
            	projectileFrame = 1;
            else
            if(angles[currentPlayer] >= 79 && angles[currentPlayer] < 101)
            	projectileFrame = 0;
            else
            if(angles[currentPlayer] >= 101 && angles[currentPlayer] < 124)
            	projectileFrame = 15;
            else
            if(angles[currentPlayer] >= 124 && angles[currentPlayer] < 146)
            	projectileFrame = 14;
            else
            if(angles[currentPlayer] >= 146 && angles[currentPlayer] < 169)
            	projectileFrame = 13;
            else
            if(angles[currentPlayer] >= 169 && angles[currentPlayer] < 191)
            	projectileFrame = 12;
            else
            if(angles[currentPlayer] >= 191 && angles[currentPlayer] < 214)
            	projectileFrame = 11;
            else
            if(angles[currentPlayer] >= 214 && angles[currentPlayer] < 236)
            	projectileFrame = 10;
            else
            if(angles[currentPlayer] >= 236 && angles[currentPlayer] < 259)
            	projectileFrame = 9;
            else
            if(angles[currentPlayer] >= 259 && angles[currentPlayer] < 281)
            	projectileFrame = 8;
            else
            if(angles[currentPlayer] >= 281 && angles[currentPlayer] < 304)
            	projectileFrame = 7;
            else
            if(angles[currentPlayer] >= 304 && angles[currentPlayer] < 326)
            	projectileFrame = 6;
            else
            if(angles[currentPlayer] >= 326 && angles[currentPlayer] < 349)
            	projectileFrame = 5;
            else
            	projectileFrame = 4;
            inFlight = true;
            frameTimer = 60;
            repaintRegion(0, 0, 128, 128);
            effectFrame++;
            int velocityX;
            int velocityY;
            if(angles[currentPlayer] <= 90)
            {
            	// Angle is degrees from the positive x axis, 0..90 here, so cos comes from
            	// sinTable2[90 - angle]; the power product is scaled by effectFrame and rounded by
            	// adding 1250 before dividing by 2500, then gravityTable[effectFrame] is
            	// subtracted from the vertical part.
            	velocityX = ((powers[currentPlayer] + powerBonus) * sinTable2[90 - angles[currentPlayer]] * effectFrame + 1250) / 2500;
            	velocityY = ((powers[currentPlayer] + powerBonus) * sinTable2[angles[currentPlayer]] * effectFrame + 1250) / 2500 - gravityTable[effectFrame];
            } else
            {
            	// For angles above 90 the mirrored angle 180 - angle is used and the horizontal
            	// part is negated, so the shot travels left; angles above 180 would index
            	// sinTable2 with a negative value.
            	velocityX = -((powers[currentPlayer] + powerBonus) * sinTable2[90 - (180 - angles[currentPlayer])] * effectFrame + 1250) / 2500;
            	velocityY = ((powers[currentPlayer] + powerBonus) * sinTable2[180 - angles[currentPlayer]] * effectFrame + 1250) / 2500 - gravityTable[effectFrame];
            }
            projectileX = launchX + velocityX;
            // Screen y grows downward, so upward displacement is subtracted from the launch y.
            projectileY = launchY - velocityY;
            projectileHeading = headingFrame(projectileX - muzzleX, projectileY - muzzleY);
            trailX = launchX + frameOffsetX[projectileFrame];
            trailY = launchY + frameOffsetY[projectileFrame];
            display.callSerially(this);
            return;
	 	}
	 	beginFlight();
	}

	private int rangeBand(int dx, int dy, int limit)
	{
		return scanClearanceDown(dx, dy, -limit, limit);
	}

	// terrain bitmap is 296 columns wide, one bit per pixel, eight rows per byte; a cleared bit is solid ground
	private int scanClearanceDown(int dx, int dy, int from, int to)
	{
		int j = 0;
		reachedBottom = false;
		boolean clear = true;
		int row;
		// A start above terrainTop skips the first test and is treated as clear.
		if((row = dy - terrainTop) >= 0)
		{
			for(int l = from; l < to; l++)
			{
				int k;
				if(dx + l >= 0 && dx + l < 296 && (k = 296 * (row / 8) + dx + l) >= 0 && k < 3848)
					if((mapData[k] & 1 << row % 8) == 0)
					{
						clear = false;
						break;
					}
			}
		}
		if(clear)
		{
			// fall until ground is found or the bottom is reached
			while(true)
			{
				if(row + j == 106)
				{
					reachedBottom = true;
					return 0;
				}
				// Rows above the map top are skipped, so falling continues until the row becomes
				// valid.
				for(int i1 = from; i1 < to && row + j >= 0; i1++)
				{
					int k;
					if(dx + i1 >= 0 && dx + i1 < 296 && (k = 296 * ((row + j) / 8) + dx + i1) >= 0 && k < 3848)
						if((mapData[k] & 1 << (row + j) % 8) == 0)
							return j - 1;
				}
				j++;
			}
		}
		// inside ground: rise until a free row is found
		for(; row + j != 0; j--)
		{
			boolean hit = false;
			for(int j1 = from; j1 < to; j1++)
			{
				int k;
				if(dx + j1 >= 0 && dx + j1 < 296 && (k = 296 * ((row + j) / 8) + dx + j1) >= 0 && k < 3848 && (mapData[k] & 1 << (row + j) % 8) == 0)
				{
					hit = true;
					break;
				}
			}
			if(!hit)
				return j;
		}
		return j;
	}

	// vertical step for a 13 pixel high unit standing at anchorX, climbing at most five pixels
	private int scanLedgeHeight(int anchorX, int startY)
	{
		int j = 0;
		int lastMove = 0;
		int climbsLeft = 5;
		reachedBottom = false;
		blocked = false;
		while(true)
		{
			groundContact = false;
			// Reaching terrainBottom - 1 with the unit's feet counts as falling off the map:
			// reachedBottom is set and 0 returned.
			if(startY + 13 + j >= terrainBottom - 1)
			{
				reachedBottom = true;
				return 0;
			}
			for(int i1 = 2; i1 < 12 && startY - terrainTop + 13 - 1 + j >= 0; i1++)
			{
				int k;
				if((k = 296 * ((startY - terrainTop + 13 - 1 + j) / 8) + anchorX + i1) >= 0 && k < 3848)
				{
					if((mapData[k] & 1 << (startY - terrainTop + 13 - 1 + j) % 8) == 0)
					{
						groundContact = true;
						if(lastMove == 1)
						{
							if(startY - terrainTop + j > 0)
							{
								for(int j1 = 3; j1 < 12; j1++)
								{
									if((mapData[296 * ((startY - terrainTop + j) / 8) + anchorX + j1] & 1 << (startY - terrainTop + j) % 8) == 0)
									{
										blocked = true;
										return 0;
									}
								}
							}
							j--;
							return j;
						}
						lastMove = -1;
						j--;
						if(climbsLeft-- == 0)
						{
							blocked = true;
							return 0;
						}
						break;
					}
				}
			}
			if(!groundContact)
			{
				if(lastMove == -1)
				{
					if(startY - terrainTop + j > 0)
					{
						for(int k1 = 2; k1 < 12; k1++)
						{
							if((mapData[296 * ((startY - terrainTop + j) / 8) + anchorX + k1] & 1 << (startY - terrainTop + j) % 8) == 0)
							{
								blocked = true;
								return 0;
							}
						}
						return j;
					}
					return j;
				}
				lastMove = 1;
				j++;
			}
		}
	}

	/**
	 * Math.abs of Integer.MIN_VALUE stays negative, so this can return a negative value on that
	 * one draw; n must be above zero.
	 */
	public static final int randomBelow(int n)
	{
		int k = 0;
		k = Math.abs(random.nextInt()) % n;
		return k;
	}

	public final void drawWrappedText(Graphics g, String str, int leftX, int y, int width)
	{
		drawWrappedTextAligned(g, str, leftX, y, width, 20);
	}

	public final void drawWrappedTextAligned(Graphics g, String str, int leftX, int y, int width, int anchor)
	{
		int j = 0;
		int k = 0;
		g.setColor(255, 255, 255);
		String s = new String(str);
		try
		{
			while(s != null)
			{
				if(font.stringWidth(s) <= width)
				{
					// The line pitch is fontSize plus twice lineSpacing plus 2 pixels, in the same
					// units as the other text layout.
					g.drawString(s, leftX, y + (fontSize + lineSpacing + 2) * j, anchor);
					return;
				}
				// k grows until the prefix is too wide or covers the whole string; the prefix of k
				// - 1 characters is drawn, which is the widest one that fits.
				do
					k++;
				while(k != s.length() && font.substringWidth(s, 0, k) <= width);
				g.drawString(s.substring(0, k - 1), leftX, y + (fontSize + lineSpacing + 2) * j, anchor);
				// A space at a line break is dropped so the next line starts flush. Exceptions,
				// such as a single character wider than width giving an empty substring, end the
				// drawing silently.
				if((s = s.substring(k - 1)).charAt(0) == ' ')
					s = s.substring(1);
				k = 0;
				j++;
			}
			return;
		}
		catch(Exception ex)
		{
		}
	}

	public final void repaintRegion(int anchorX, int startY, int width, int height)
	{
		// Regions lying wholly outside the 128x128 screen, or with no area, are ignored. Others
		// are repainted and flushed synchronously, so frameTimer changes between calls take effect
		// in order.
		if(anchorX >= 128 || startY >= 128 || anchorX + width <= 0 || startY + height <= 0)
		{
			return;
		} else
		{
			if(width > 0 && height > 0)
			{
				repaint(anchorX, startY, width, height);
				serviceRepaints();
			}
			return;
		}
	}

	public final void drawImageSafe(Graphics g, Image img, int x, int y, int anchor)
	{
		try
		{
			if(img == null)
				return;
			g.drawImage(img, x, y, anchor);
			return;
		}
		catch(Exception ex)
		{
		}
	}
}
