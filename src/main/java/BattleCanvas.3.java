import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends FullCanvas implements Runnable {
    public static short[] sinTable = null;
    public static int cameraX2 = 0;
    public static int cameraY2 = 0;
    public static boolean paused3;
    public byte phase3 = 0;
    public Image backgroundImage2 = null;
    public Image titleImage = null;
    public Image backgroundImage3 = null;
    public int bottomBarHeight;
    public Image badgeImage;
    public Image buttonImage;
    public Image cursorImage;
    public Image buttonImage2;
    public Image backgroundImage5;
    public Image[] cannonImages;
    public byte[] mapData;
    public SaveData gameState;
    public Slot[] cannons;
    public Grid[] players;
    public ImageAssets imageLoader;
    public Display display;
    public portriss midlet;
    public boolean running = false;
    public boolean allSunk = false;
    public boolean gameOver = false;
    public int phase;
    public int previousScreen;
    private Tally[] cards;
    public int menuStep;
    public int frameTimer;
    public boolean paused = false;
    public boolean roundDone = false;
    public int[] aimAngles = new int[2];
    public boolean[] cellShown = new boolean[2];
    public long lastTime;
    public byte[] cacheBytes = null;
    public byte[] soundData;
    public int cardWild;
    public int cardBlock;
    public int cardSkip;
    public int healCard;
    public int angleOffset;
    public int menuCursor;
    public int gameMode;
    public boolean hideTarget;
    public int[] damage;
    public static int cameraX;
    public static int cameraY;
    public static int currentPlayer;
    public static int windForce;
    public static int[] health = new int[2];
    public static int[] healthMax = new int[2];
    public static int activeSide;
    public static int scrollDirection;
    public static int walkDirection;
    public static int angleDirection;
    public static int[] tankFacing = new int[2];
    public static int[] aimAngles2 = new int[2];
    public static int[] chargeLevel = new int[2];
    public static int[] cooldown = new int[2];
    public static int[] posX = new int[2];
    public static int[] posY = new int[2];
    public static int[] facingLeft = new int[2];
    public static int effectFrame;
    public static int targetX;
    public static int targetY;
    public static int originX;
    public static int originY;
    public static int shotX;
    public static int shotY;
    public static int powerLevel;
    public static int shotAngle;
    public static int startX;
    public static int startY;
    public static boolean blocked;
    public static boolean cancelled;
    public static boolean pendingUpdate;
    public static boolean aiming;
    public static boolean confirmFlag;
    public static boolean menuLocked;
    public static boolean aiDirectSolution;
    public static int slideStage;
    public static final int[][] cannonNeighbors;
    public int mapHeightShort;
    public int boardBottom;
    public static int[][] offsetX;
    public static int[][] offsetY;
    public static final int[] cosTable;
    public static final int[] cosTable2;
    public static final int[][] bandWidths;
    public static final int[][] bandOffsets;
    public Sound sound;
    public int hintIndex;
    public int tutorialStage;
    public boolean helpVisible;
    public int helpX;
    public int helpY;
    public int savedState;
    public int delayCounter;
    public int lastPhase;

    /**
     * Chooses the computer's weapon and card. count 0 is the default shot. Otherwise it prefers
     * the weapons listed in cannonNeighbors for the current cannon index, and falls back to a
     * random non-first weapon from weights.
     */
    private void planComputerTurn() {
        players[currentPlayer].count = 0;
        cards[currentPlayer].count = cardWild;
        collectPlayerUnits();
        collectEnemyUnits();
        // About 4 in 5 turns pick a special weapon, and only when at least two weapons are
        // available.
        if (!aiDirectSolution && randomBelow(5) != 0 && players[currentPlayer].total >= 2) {
            if (randomBelow(5) != 0 && (players[currentPlayer].values[cannonNeighbors[0][cannons[currentPlayer].index]] != 0 || players[currentPlayer].values[cannonNeighbors[1][cannons[currentPlayer].index]] != 0)) {
                if (randomBelow(5) != 0 && players[currentPlayer].values[cannonNeighbors[0][cannons[currentPlayer].index]] != 0) {
                    players[currentPlayer].count = cannonNeighbors[0][cannons[currentPlayer].index];
                } else {
                    players[currentPlayer].count = cannonNeighbors[1][cannons[currentPlayer].index];
                }
            } else {
                // randomBelow(total-1) plus 1 skips weights[0], so the default shot is never
                // chosen on this path.
                int pick = randomBelow(players[currentPlayer].total - 1);
                players[currentPlayer].count = players[currentPlayer].weights[pick + 1];
            }
        }
        // when behind on health, sometimes pick one of the available cards
        if (players[currentPlayer].count != 0 && health[currentPlayer] < health[1 - currentPlayer] && randomBelow(2) == 1) {
            if (cards[currentPlayer].stock[0] == 0 && cards[currentPlayer].stock[1] > 0) {
                cards[currentPlayer].count = cardSkip;
            } else if (cards[currentPlayer].stock[0] > 0 && cards[currentPlayer].stock[1] == 0) {
                cards[currentPlayer].count = cardBlock;
            } else if (cards[currentPlayer].stock[0] > 0 && cards[currentPlayer].stock[1] > 0) {
                cards[currentPlayer].count = cardBlock + randomBelow(2);
            }
        }
        updateFacing();
        computeAiShot();
    }

    public final void runComputerTurn() {
        running = true;
        refreshStatus();
        // the lower the health, the more likely the healing card is used
        if (cards[currentPlayer].stock[2] > 0) {
            // Heal chances: always below 1/8 of max health, 1 in 2 below 1/4, and 1 in 3 below
            // 1/2. Example: with max 400 the tiers are 50, 100 and 200.
            if (health[currentPlayer] < healthMax[currentPlayer] / 8) {
                cards[currentPlayer].count = healCard;
                useSelectedCard();
            } else if (health[currentPlayer] < healthMax[currentPlayer] / 4 && randomBelow(2) == 0) {
                cards[currentPlayer].count = healCard;
                useSelectedCard();
            } else if (health[currentPlayer] < healthMax[currentPlayer] / 2 && randomBelow(3) == 0) {
                cards[currentPlayer].count = healCard;
                useSelectedCard();
            }
        }
        aiMove();
        updateAimVectors();
        refreshStatus();
        planComputerTurn();
        // A think delay makes the computer's move visible: 500..999 ms in mode 0 and 250..499 ms
        // in mode 1.
        if (gameState.mode == 0) {
            sleepMillis((long) (500 + randomBelow(500)));
        } else if (gameState.mode == 1) {
            sleepMillis((long) (250 + randomBelow(250)));
        }
        running = true;
        aiming = false;
        // Phase 55 runs endTurnDelay, which charges the shot while aiming is set.
        phase = 55;
        display.callSerially(this);
    }

    /**
     * Eases the camera toward the active tank, then hands control back. Steps are 12, 8 or 4 px
     * horizontally depending on the remaining distance. Gaps of 4 px or less count as arrived,
     * which stops it oscillating.
     */
    private void scrollCamera() {
        int moved = 0;
        long startTime = System.currentTimeMillis();
        if (aiming && menuLocked) {
            return;
        }
        int goalX;
        // The goal keeps the tank 57 px from the left edge, clamped to camera x 0..168. Example: a
        // tank at x 100 gives goalX 43.
        if (posX[activeSide] < 57) {
            goalX = 0;
        } else if (posX[activeSide] > 239) {
            goalX = 168;
        } else {
            goalX = posX[activeSide] - 57;
        }
        int goalY;
        // The goal centres the tank's middle (posY+6) vertically, clamped to
        // 0..boardBottom-mapHeightShort.
        if (posY[activeSide] + 6 < mapHeightShort / 2) {
            goalY = 0;
        } else if (posY[activeSide] + 6 > boardBottom - mapHeightShort / 2) {
            goalY = boardBottom - mapHeightShort;
        } else {
            goalY = posY[activeSide] + 6 - mapHeightShort / 2;
        }
        int dx = goalX - cameraX;
        int dy = goalY - cameraY;
        int oldCameraX = cameraX;
        if (dx < -4 && cameraX != 0) {
            if (dx < -12) {
                cameraX -= 12;
            } else if (dx < -8) {
                cameraX -= 8;
            } else {
                cameraX -= 4;
            }
            if (cameraX < 0) {
                cameraX = 0;
            }
            moved = 1;
        } else if (dx > 4 && cameraX != 168) {
            if (dx > 12) {
                cameraX += 12;
            } else if (dx > 8) {
                cameraX += 8;
            } else {
                cameraX += 4;
            }
            if (cameraX > 168) {
                cameraX = 168;
            }
            moved = 1;
        }
        int stepX;
        if ((stepX = oldCameraX - cameraX) < 0) {
            stepX = -stepX;
        }
        if (dy <= -4 && cameraY != 0) {
            if (stepX == 0) {
                if (dy <= -8) {
                    cameraY -= 8;
                } else {
                    cameraY -= 4;
                }
            } else if (cameraX != goalX) {
                // move vertically in proportion to the horizontal step
                int stepY;
                // Vertical step = dy*stepX/dx, so both axes arrive together. Example: dx 40, dy
                // -20, stepX 12 gives stepY 6. dx cannot be zero here because stepX being non-zero
                // means a horizontal move happened.
                if ((stepY = dy * stepX / dx) < 0) {
                    stepY = -stepY;
                }
                cameraY -= stepY;
            }
            if (cameraY < 0) {
                cameraY = 0;
            }
            moved = 1;
        } else if (dy >= 4 && cameraY != boardBottom - mapHeightShort) {
            if (stepX == 0) {
                if (dy >= 8) {
                    cameraY += 8;
                } else {
                    cameraY += 4;
                }
            } else if (cameraX != goalX) {
                int stepY;
                if ((stepY = dy * stepX / dx) < 0) {
                    stepY = -stepY;
                }
                cameraY += stepY;
            }
            if (cameraY > boardBottom - mapHeightShort) {
                cameraY = boardBottom - mapHeightShort;
            }
            moved = 1;
        }
        // While still moving, the method reschedules itself. Once settled it falls through and
        // starts the turn: damage effects first, then the computer's move if player 1 is not
        // human.
        if (moved != 0) {
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            long elapsed;
            if ((elapsed = (int) (System.currentTimeMillis() - startTime)) < 40 - gameState.mode * 20) {
                sleepMillis(40 - gameState.mode * 20 - elapsed);
            }
            display.callSerially(this);
            return;
        }
        confirmFlag = false;
        pendingUpdate = true;
        phase = 52;
        if (menuLocked) {
            running = false;
            menuLocked = false;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            return;
        }
        if (cellShown[currentPlayer]) {
            damage[currentPlayer] = 10;
            // True from applyTurnDamage ends the step here, so no further turn setup runs after
            // it.
            if (applyTurnDamage(currentPlayer)) {
                return;
            }
            if (aimAngles[currentPlayer] >= 2) {
                cellShown[currentPlayer] = false;
                endEffect(currentPlayer);
            }
        }
        repaintRegion(0, 0, 128, 128);
        // Player 1 is computer-controlled in gameMode 0, and in gameMode 1 when gameState.volume
        // is 1.
        if (gameMode == 0 && currentPlayer == 1 || gameMode == 1 && gameState.volume == 1 && currentPlayer == 1) {
            runComputerTurn();
            return;
        }
        running = false;
    }

    /**
     * Angles 0..90 read the band tables directly. Angles 91..180 mirror through 180-angle and
     * negate x, so the tables only need 91 columns.
     */
    public void updateAimVectors() {
        for (int i = 0; i < 5; i++) {
            if (aimAngles2[currentPlayer] >= 0 && aimAngles2[currentPlayer] <= 90) {
                offsetX[currentPlayer][i] = bandWidths[i][aimAngles2[currentPlayer]];
                offsetY[currentPlayer][i] = -bandOffsets[i][aimAngles2[currentPlayer]];
            } else if (aimAngles2[currentPlayer] > 90 && aimAngles2[currentPlayer] <= 180) {
                offsetX[currentPlayer][i] = -bandWidths[i][180 - aimAngles2[currentPlayer]];
                offsetY[currentPlayer][i] = -bandOffsets[i][180 - aimAngles2[currentPlayer]];
            }
        }
    }

    /**
     * Up/down changes the angle relative to facing. Facing right, it is clamped to 0..90; facing
     * left, to 90..180. Direction 4 means the key was released and ends the adjustment.
     */
    public final void adjustAngle() {
        long startTime = System.currentTimeMillis();
        if (angleDirection == 4) {
            running = false;
            phase = 52;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            return;
        }
        if (angleDirection == 2) {
            if (facingLeft[currentPlayer] == 0) {
                aimAngles2[currentPlayer]++;
                if (aimAngles2[currentPlayer] == 91) {
                    aimAngles2[currentPlayer] = 90;
                }
            } else {
                aimAngles2[currentPlayer]--;
                if (aimAngles2[currentPlayer] == 89) {
                    aimAngles2[currentPlayer] = 90;
                }
            }
        } else if (facingLeft[currentPlayer] == 0) {
            aimAngles2[currentPlayer]--;
            if (aimAngles2[currentPlayer] == -1) {
                aimAngles2[currentPlayer] = 0;
            }
        } else {
            aimAngles2[currentPlayer]++;
            if (aimAngles2[currentPlayer] == 181) {
                aimAngles2[currentPlayer] = 180;
            }
        }
        updateAimVectors();
        repaintRegion(0, 0, 128, 128);
        long elapsed;
        if ((elapsed = (int) (System.currentTimeMillis() - startTime)) < 40 - gameState.mode * 20) {
            sleepMillis(40 - gameState.mode * 20 - elapsed);
        }
        display.callSerially(this);
    }

    /**
     * Free camera pan in 8 px steps. The right limit test of <=160 lets x reach exactly 168.
     * Direction 4 or hitting an edge ends the pan.
     */
    private void moveTank() {
        int done = 0;
        long startTime = System.currentTimeMillis();
        if (scrollDirection == 4) {
            done = 1;
        } else if (scrollDirection == 1) {
            if (cameraX >= 8) {
                cameraX -= 8;
            } else {
                done = 1;
            }
        } else if (scrollDirection == 0) {
            if (cameraX <= 160) {
                cameraX += 8;
            } else {
                done = 1;
            }
        } else if (scrollDirection == 2) {
            if (cameraY >= 8) {
                cameraY -= 8;
            } else {
                done = 1;
            }
        } else if (scrollDirection == 3) {
            if (cameraY <= boardBottom - mapHeightShort - 8) {
                cameraY += 8;
            } else {
                done = 1;
            }
        }
        if (done != 0) {
            running = false;
            phase = 52;
            pendingUpdate = true;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            return;
        }
        repaintRegion(0, 0, 128, 128 - bottomBarHeight);
        long elapsed;
        if ((elapsed = (int) (System.currentTimeMillis() - startTime)) < 50 - gameState.mode * 20) {
            sleepMillis(50 - gameState.mode * 20 - elapsed);
        }
        display.callSerially(this);
    }

    /**
     * Walks the tank one pixel per frame while cooldown lasts. The first press in a new direction
     * only turns the tank and mirrors the aim angle (e.g. 30 becomes 150).
     */
    private boolean fireShot(boolean redrawAll) {
        int drop = 0;
        int stepped = 0;
        long startTime = System.currentTimeMillis();
        cancelled = false;
        if (walkDirection == 4) {
            running = false;
            phase = 52;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            return true;
        }
        if (walkDirection == 1) {
            if (facingLeft[currentPlayer] == 1 && cooldown[currentPlayer] > 0) {
                // Walking is limited to x 6..276. A blocked step is undone by moving back.
                if (posX[currentPlayer] > 5) {
                    posX[currentPlayer]--;
                    drop = groundDrop(posX[currentPlayer], posY[currentPlayer]);
                    if (blocked) {
                        posX[currentPlayer]++;
                    } else {
                        stepped = 1;
                    }
                }
            } else {
                // first press only turns the tank around
                facingLeft[currentPlayer] = 1;
                if (aimAngles2[currentPlayer] < 90) {
                    aimAngles2[currentPlayer] = 180 - aimAngles2[currentPlayer];
                }
                updateAimVectors();
                stepped = 1;
            }
        } else if (facingLeft[currentPlayer] == 0 && cooldown[currentPlayer] > 0) {
            if (posX[currentPlayer] < 276) {
                posX[currentPlayer]++;
                drop = groundDrop(posX[currentPlayer], posY[currentPlayer]);
                if (blocked) {
                    posX[currentPlayer]--;
                } else {
                    stepped = 1;
                }
            }
        } else {
            facingLeft[currentPlayer] = 0;
            if (aimAngles2[currentPlayer] > 90) {
                aimAngles2[currentPlayer] = 180 - aimAngles2[currentPlayer];
            }
            updateAimVectors();
            stepped = 1;
        }
        if (stepped != 0) {
            // tankFacing cycles 0,1,2 as the walk animation frame.
            if (++tankFacing[currentPlayer] % 3 == 0) {
                tankFacing[currentPlayer] = 0;
            }
            // cancelled set during groundDrop means the tank walked off into a fall: it drops off
            // the board and loses the round.
            if (cancelled) {
                fallIntoPlace(currentPlayer);
                return false;
            }
            // Drops of more than 8 px are animated. animateMove restores posY itself, so the drop
            // is added only once, here.
            if (drop > 8) {
                animateMove(currentPlayer, drop);
            }
            posY[currentPlayer] = posY[currentPlayer] + drop;
            cooldown[currentPlayer]--;
            if (redrawAll) {
                repaintRegion(0, 0, 128, 128);
                long elapsed;
                if ((elapsed = (int) (System.currentTimeMillis() - startTime)) < 40 - gameState.mode * 20) {
                    sleepMillis(40 - gameState.mode * 20 - elapsed);
                }
                display.callSerially(this);
            } else {
                repaintRegion(posX[currentPlayer] - cameraX - 10, posY[currentPlayer] - cameraY - 20, 35, 55);
            }
        } else {
            phase = 52;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
        }
        return true;
    }

    /**
     * Raises the charge by one per frame up to 60 while aiming, then ends the turn. The computer's
     * turn pauses 500 ms so a used card stays visible.
     */
    public final void endTurnDelay() {
        long startTime = System.currentTimeMillis();
        if (aiming && chargeLevel[currentPlayer] != 60) {
            chargeLevel[currentPlayer]++;
            repaintRegion(0, 0, 128, 128);
            long elapsed;
            // The test uses 40 but the sleep uses 50, so in mode 0 the sleep only happens when the
            // frame took under 40 ms.
            if ((elapsed = (int) (System.currentTimeMillis() - startTime)) < 40 - gameState.mode * 15) {
                sleepMillis(50 - gameState.mode * 15 - elapsed);
            }
            display.callSerially(this);
            return;
        }
        aiming = false;
        if (cards[currentPlayer].count > 0 && currentPlayer == 1 && (gameMode == 0 || gameMode == 1 && gameState.volume == 1)) {
            repaintRegion(0, 0, 128, 128);
            sleepMillis(500L);
        }
        endTurn();
    }

    private void createSound() {
        try {
            sound = new Sound(soundData, 1);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The data argument is not used; the single Sound built in createSound is always the one
     * played. Sound errors are swallowed so audio failures never stop the game.
     */
    private void playSound(byte[] data) {
        try {
            if (gameState.soundSetting == 0) {
                return;
            }
            sound.play(0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Releases the Sound and clears the reference, so calling this twice is harmless.
     */
    public final void stopSound() {
        try {
            if (sound == null) {
                return;
            }
            sound.stop();
            sound.release();
            sound = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Soft keys -5/-6 either page through the tutorial hints, leaving after hint 2, or go straight
     * back to the menu.
     */
    private void handleHelpKey(int keyCode) {
        if (keyCode == -5 || keyCode == -6) {
            if (tutorialStage == 30) {
                if (helpVisible) {
                    hintIndex++;
                    if (hintIndex <= 2) {
                        repaintRegion(helpX + 2, helpY + 7 + 2 - 10 - 12, 111, 42 + helpY - 3);
                    }
                    if (hintIndex > 2) {
                        helpVisible = false;
                        tutorialStage = 0;
                        phase = 35;
                        resetMenu();
                        menuCursor = 0;
                        menuStep = 0;
                        running = false;
                        repaintRegion(0, 0, 128, 128);
                        return;
                    }
                }
            } else {
                phase = 35;
                resetMenu();
                menuCursor = 0;
                menuStep = 0;
                running = false;
                repaintRegion(0, 0, 128, 128);
            }
        }
    }

    private void drawHelp(Graphics graphics) {
        if (lastPhase == 52) {
            drawBattlefield(graphics);
        }
        helpX = 7;
        helpY = 38;
        graphics.setColor(0, 255, 255);
        graphics.drawRect(8, 24, 112, 52);
        graphics.setColor(0, 104, 255);
        graphics.drawRect(7, 23, 114, 54);
        if (helpVisible) {
            switch (hintIndex) {
                case 1:
                    graphics.setColor(0, 71, 80);
                    graphics.fillRect(9, 25, 111, 51);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("\u5de6\u53f3\u952e\u79fb\u52a8\u89d2\u8272", 64, 29, 17);
                    graphics.drawString("\u4e0a\u4e0b\u952e\u8c03\u6574\u89d2\u5ea6", 64, 44, 17);
                    graphics.drawString("0,4,6\u952e\u79fb\u52a8\u753b\u9762", 64, 59, 17);
                    return;
                case 2:
                    graphics.setColor(0, 71, 80);
                    graphics.fillRect(9, 25, 111, 51);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("*\u952e\u9053\u5177", 64, 29, 17);
                    graphics.drawString("#\u952e\u70ae\u5f39", 64, 44, 17);
                    graphics.drawString("5\u952e\u5c04\u51fb", 64, 59, 17);
                    break;
                default:
                    break;
            }
        }
    }

    public final void drawPanelFrame(Graphics graphics) {
        graphics.setColor(0, 71, 80);
        graphics.fillRect(15, 15, 98, 98);
        graphics.setColor(0, 255, 255);
        graphics.drawRect(16, 16, 96, 96);
        graphics.drawRect(17, 17, 94, 94);
        graphics.setColor(0, 104, 255);
        graphics.drawRect(15, 15, 98, 98);
        graphics.drawRect(18, 18, 92, 92);
    }

    /**
     * In the tutorial (tutorialStage 30) Back shows help; otherwise it returns to the menu.
     * matchType 1 returns to the menu directly, and any other match leaves the battle.
     */
    public final void handleBack() {
        if (gameMode == 0) {
            phase = 39;
            if (tutorialStage == 30) {
                helpVisible = true;
            } else {
                phase = 35;
                resetMenu();
                menuCursor = 0;
                menuStep = 0;
                running = false;
            }
            repaintRegion(0, 0, 128, 128);
            return;
        }
        if (gameState.matchType == 1) {
            phase = 35;
            menuCursor = 0;
            menuStep = 0;
            running = false;
            repaintRegion(0, 0, 128, 128);
            return;
        }
        leaveBattle();
    }

    /**
     * Dispatches one step of the current phase on the UI thread. Animated phases reschedule
     * themselves through callSerially; paused stops the loop.
     */
    public final void run() {
        System.gc();
        if (paused) {
            return;
        }
        switch (phase) {
            case 0:
                repaintRegion(0, 0, 128, 128);
                return;
            case 1:
                sleepMillis(100L);
                repaintRegion(0, 0, 128, 128);
                return;
            case 2:
                repaintRegion(0, 0, 128, 128);
                return;
            case 3:
                repaintRegion(0, 0, 128, 128);
                return;
            case 5:
                repaintRegion(0, 0, 128, 128);
                return;
            case 41:
                // slide the view to the right edge, pause, then slide back
                if (slideStage == 0) {
                    if (cameraX == 168) {
                        slideStage = 1;
                        sleepMillis(400L);
                    } else if (cameraX + 8 <= 168) {
                        cameraX += 8;
                    } else {
                        cameraX = 168;
                    }
                } else {
                    if (cameraX == 0) {
                        handleBack();
                        return;
                    }
                    if (cameraX - 8 >= 0) {
                        cameraX -= 8;
                    } else {
                        cameraX = 0;
                    }
                }
                repaintRegion(0, 0, 128, 128);
                display.callSerially(this);
                return;
            case 55:
                endTurnDelay();
                return;
            case 56:
                moveTank();
                return;
            case 57:
                scrollCamera();
                return;
            case 58:
                {
                    fireShot(true);
                    return;
                }
            case 59:
                adjustAngle();
                return;
            case 60:
                updateProjectile();
                break;
            case 100:
                // short wait before switching to the saved phase
                if (delayCounter++ >= 3) {
                    phase = savedState;
                    delayCounter = 0;
                    switch (phase) {
                        case 41:
                            cameraX = 0;
                            pendingUpdate = false;
                            slideStage = 0;
                            repaintRegion(0, 0, 128, 128);
                            sleepMillis(400L);
                            display.callSerially(this);
                            break;
                        default:
                            break;
                    }
                }
                display.callSerially(this);
                return;
            default:
                break;
        }
    }

    /**
     * Drops the tank off the bottom 4 px per frame, then sets its health to 0 and ends the round.
     */
    public final void fallIntoPlace(int player) {
        running = true;
        while (posY[player] + 4 < boardBottom) {
            posY[player] += 4;
            if (cameraY + 4 < boardBottom - mapHeightShort) {
                cameraY += 4;
            }
            repaintRegion(0, 0, 128, mapHeightShort);
            sleepMillis(50L);
        }
        health[player] = 0;
        repaintRegion(0, 0, 128, mapHeightShort);
        sleepMillis(250L);
        finishRound();
    }

    /**
     * Animates a fall of `distance` px in 4 px steps, following with the camera where possible.
     * posY is restored at the end so the caller applies the real drop.
     */
    public final void animateMove(int player, int distance) {
        int savedY = posY[player];
        pendingUpdate = false;
        while (distance > 0) {
            distance -= 4;
            posY[player] += 4;
            if (cameraY + 4 < boardBottom - mapHeightShort) {
                cameraY += 4;
                repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            } else {
                repaintRegion(posX[player] + 7 - cameraX - 55, posY[player] + 6 - cameraY - 55, 125, 81);
            }
            sleepMillis(50L);
        }
        pendingUpdate = true;
        posY[player] = savedY;
    }

    private boolean isOpponentHit() {
        int opponent;
        if (currentPlayer == 0) {
            opponent = 1;
        } else {
            opponent = 0;
        }
        // Hit box around the opponent's centre (posX+7, posY+6): 35 px either side horizontally,
        // from 35 px above down to 7 px below the centre.
        if (targetX >= posX[opponent] + 7 - 35 && targetX <= posX[opponent] + 7 + 35 && targetY >= posY[opponent] + 6 - 35 && targetY <= posY[opponent] + 13) {
            return true;
        }
        return false;
    }

    public final void updateProjectile() {
        long startTime = System.currentTimeMillis();
        originX = targetX;
        originY = targetY;
        targetX = shotX;
        targetY = shotY;
        powerLevel = shotAngle;
        // a homing shell re-aims once it is close to the opponent
        if (players[currentPlayer].count == 3 && !hideTarget && isOpponentHit()) {
            hideTarget = true;
            int opponent;
            if (currentPlayer == 0) {
                opponent = 1;
            } else {
                opponent = 0;
            }
            // After re-aiming, startX/startY, the charge and effectFrame are all reset so the new
            // path starts fresh from the current shell position.
            aimAngles2[currentPlayer] = computeAimAngle(posX[opponent] + 7 - targetX, posY[opponent] + 6 - targetY);
            startX = targetX;
            startY = targetY;
            chargeLevel[currentPlayer] = 30;
            effectFrame = 0;
        }
        int wind;
        // Wind is ignored once the shell has re-aimed, so a homing shell flies straight at the
        // computed angle.
        if (hideTarget) {
            wind = 0;
        } else {
            wind = windForce;
        }
        effectFrame++;
        int dx;
        int dy;
        if (aimAngles2[currentPlayer] <= 90) {
            // Trajectory step: the velocity term is charge plus angleOffset times the cosTable2
            // entry times the frame count, divided by 2500 with +1250 added to round to nearest.
            // The gravity term is cosTable[effectFrame] and wind adds a quarter of windForce per
            // frame. Each 90-degree quadrant reflects the angle back into 0..90 so the tables are
            // only indexed in that range.
            dx = ((chargeLevel[currentPlayer] + angleOffset) * cosTable2[90 - aimAngles2[currentPlayer]] * effectFrame + 1250) / 2500 + wind * effectFrame / 4;
            dy = ((chargeLevel[currentPlayer] + angleOffset) * cosTable2[aimAngles2[currentPlayer]] * effectFrame + 1250) / 2500 - cosTable[effectFrame];
        } else if (aimAngles2[currentPlayer] <= 180) {
            dx = -((chargeLevel[currentPlayer] + angleOffset) * cosTable2[90 - (180 - aimAngles2[currentPlayer])] * effectFrame + 1250) / 2500 + wind * effectFrame / 4;
            dy = ((chargeLevel[currentPlayer] + angleOffset) * cosTable2[180 - aimAngles2[currentPlayer]] * effectFrame + 1250) / 2500 - cosTable[effectFrame];
        } else if (aimAngles2[currentPlayer] <= 270) {
            dx = -((chargeLevel[currentPlayer] + angleOffset) * cosTable2[90 - (aimAngles2[currentPlayer] - 180)] * effectFrame + 1250) / 2500 + wind * effectFrame / 4;
            dy = -((chargeLevel[currentPlayer] + angleOffset) * cosTable2[aimAngles2[currentPlayer] - 180] * effectFrame + 1250) / 2500 - cosTable[effectFrame];
        } else {
            dx = ((chargeLevel[currentPlayer] + angleOffset) * cosTable2[90 - (360 - aimAngles2[currentPlayer])] * effectFrame + 1250) / 2500 + wind * effectFrame / 4;
            dy = -((chargeLevel[currentPlayer] + angleOffset) * cosTable2[360 - aimAngles2[currentPlayer]] * effectFrame + 1250) / 2500 - cosTable[effectFrame];
        }
        // The shell position is always recomputed from the fixed launch point, never accumulated,
        // so rounding error does not build up over frames.
        shotX = startX + dx;
        shotY = startY - dy;
        int stepX = shotX - targetX;
        int stepY = shotY - targetY;
        // powerLevel is clamped against the new band depending on horizontal direction. A
        // rightward step keeps the smaller value and a leftward step keeps the larger.
        shotAngle = rangeBand(stepX, stepY);
        if (stepX > 0) {
            if (powerLevel > shotAngle) {
                powerLevel = shotAngle;
            }
        } else if (stepX < 0 && powerLevel < shotAngle) {
            powerLevel = shotAngle;
        }
        // keep the shell inside the visible area
        int screenX = targetX - cameraX;
        int screenY = targetY - cameraY;
        if (stepX > 0) {
            if (screenX >= 85 && cameraX < 168) {
                int shift = screenX - 85;
                if (cameraX + shift < 168) {
                    cameraX += shift;
                } else {
                    cameraX = 168;
                }
            }
        } else if (screenX <= 42 && cameraX > 0) {
            int shift = 42 - screenX;
            if (cameraX - shift > 0) {
                cameraX -= shift;
            } else {
                cameraX = 0;
            }
        }
        // Vertically the shell is kept between the top third and the bottom two thirds of the map
        // view. With mapHeightShort 96, rising shells pull the camera when above y 32 and falling
        // shells when below y 64.
        if (stepY < 0) {
            if (screenY < mapHeightShort / 3 && cameraY > 0) {
                int shift = mapHeightShort / 3 - screenY;
                if (cameraY - shift >= 0) {
                    cameraY -= shift;
                } else {
                    cameraY = 0;
                }
            }
        } else if (stepY > 0) {
            int maxCameraY = boardBottom - mapHeightShort;
            if (screenY > mapHeightShort * 2 / 3 && cameraY < maxCameraY) {
                int shift = screenY - mapHeightShort * 2 / 3;
                if (cameraY + shift <= maxCameraY) {
                    cameraY += shift;
                } else {
                    cameraY = maxCameraY;
                }
            }
        }
        // A non-zero result from findPath(1) ends the flight here, before any bounds test.
        if (findPath(1) != 0) {
            beginFlight();
            return;
        }
        // The flight continues while the shell is above boardBottom and inside x 0..295. Otherwise
        // the turn passes to the other player.
        if (targetY <= boardBottom && targetX >= 0 && targetX < 296) {
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            long elapsed;
            // Frame pacing: each frame targets 100 ms in mode 0 and 50 ms in mode 1. Only the
            // remainder is slept, so slow frames are not delayed further.
            if ((elapsed = (int) (System.currentTimeMillis() - startTime)) < 100 - gameState.mode * 50) {
                sleepMillis(100 - gameState.mode * 50 - elapsed);
            }
            display.callSerially(this);
            return;
        }
        repaintRegion(0, 0, 128, 128 - bottomBarHeight);
        switchPlayer();
    }
}
