import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas
        extends FullCanvas implements Runnable {

    public static short[] shortTable = null;
    public static int globalCounter = 0;
    public static int globalState = 0;
    public static boolean globalFlag;
    public byte phase = 0;
    public Image offscreenImage = null;
    public int bottomBarHeight;
    public Image frameImage;
    public Image menuImage;
    public Image backgroundImage5;
    public Image uiImage;
    public Image explosionImage;
    // Terrain bitmap, 296 columns wide, eight rows per byte; a set bit is cleared terrain
    public byte[] mapData;
    public SaveData gameState;
    public Slot[] cannons;
    public Grid[] players;
    public ImageAssets imageLoader;
    public boolean running = false;
    public boolean allSunk = false;
    public int frameTimer;
    public int previousScreen;
    public int turnCount = 0;
    private Tally[] cards;
    public int mapVariant;
    public int levelIndex;
    public int roundIndex;
    public boolean anyHit;
    public boolean messageShown = false;
    public boolean needsRedraw = false;
    public boolean[] cellShown = new boolean[2];
    public int bonusCard;
    public int activePlayer2;
    public int gameMode;
    public int effectState;
    public int[][] trailX;
    public int[][] trailY;
    public int[] damage;
    public int pieceSprite;
    public int pieceY;
    public int pieceX;
    public int pieceHeight;
    public static int cameraX;
    public static int cameraY;
    public static int currentPlayer;
    public static int[] health = new int[2];
    public static int aimAngle;
    public static int[] posX = new int[2];
    public static int[] posY = new int[2];
    public static int targetX;
    public static int targetY;
    public static int startX;
    public static int startY;
    public static int chosenX;
    public static int chosenY;
    public static int animFrame;
    public static boolean cancelled;
    public static boolean pendingUpdate;
    public static boolean flying;
    public static int damageDealt;
    public static int fightingPlayer;
    public static int[] missileX;
    public static int[] missileY;
    public static boolean[] missileActive;
    public static int blastRadius;
    public static int blastStyle;
    public static final int[] weaponDamage;
    public int mapHeightShort;
    public int boardTop;
    public int boardBottom;
    public static final int[] cosTable;
    public static final int[] angleTable;
    public static final int[] anglePieces;
    public byte[] baseData;
    public byte[] patchedData;
    public Image backgroundImage;
    public static char[] charTable;
    public static char[] bitMasks;

    /**
     * Maps a direction (dx, dy) to one of 16 bands, 0 straight up (dy < 0), 4 level to the right,
     * 8 straight down, 12 level to the left; a zero vector also gives 0.
     */
    public final int rangeBand(int dx, int dy) {
        if (dx > 0) {
            if (dy < 0) {
                // dx > 0 and dy < 0: negated so the ratio is non-negative, as the band limits
                // assume.
                long ratio = -1000 * dy / dx;
                // Ratio is 1000*|dy|/dx, compared against anglePieces entries 0, 11, 34, 56 and
                // 79; steeper than entry 79 (or below entry 0) falls to the vertical band.
                if (ratio >= anglePieces[0] && ratio < anglePieces[11]) {
                    return 4;
                } else if (ratio >= anglePieces[11] && ratio < anglePieces[34]) {
                    return 3;
                } else if (ratio >= anglePieces[34] && ratio < anglePieces[56]) {
                    return 2;
                } else if (ratio >= anglePieces[56] && ratio < anglePieces[79]) {
                    return 1;
                } else {
                    return 0;
                }
            } else if (dy == 0) {
                return 4;
            } else {
                long ratio = 1000 * dy / dx;
                if (ratio >= anglePieces[0] && ratio < anglePieces[11]) {
                    return 4;
                } else if (ratio >= anglePieces[11] && ratio < anglePieces[34]) {
                    return 5;
                } else if (ratio >= anglePieces[34] && ratio < anglePieces[56]) {
                    return 6;
                } else if (ratio >= anglePieces[56] && ratio < anglePieces[79]) {
                    return 7;
                } else {
                    return 8;
                }
            }
        } else if (dx == 0) {
            if (dy < 0) {
                return 0;
            } else if (dy == 0) {
                return 0;
            } else {
                return 8;
            }
        } else if (dy < 0) {
            // Here dx < 0 and dy < 0, so dy/dx is already positive and needs no negation.
            long ratio = 1000 * dy / dx;
            if (ratio >= anglePieces[0] && ratio < anglePieces[11]) {
                return 12;
            } else if (ratio >= anglePieces[11] && ratio < anglePieces[34]) {
                return 13;
            } else if (ratio >= anglePieces[34] && ratio < anglePieces[56]) {
                return 14;
            } else if (ratio >= anglePieces[56] && ratio < anglePieces[79]) {
                return 15;
            } else {
                return 0;
            }
        } else if (dy == 0) {
            return 12;
        } else {
            // dx < 0 and dy > 0: negating keeps the ratio positive for the band lookup.
            long ratio = -1000 * dy / dx;
            if (ratio >= anglePieces[0] && ratio < anglePieces[11]) {
                return 12;
            } else if (ratio >= anglePieces[11] && ratio < anglePieces[34]) {
                return 11;
            } else if (ratio >= anglePieces[34] && ratio < anglePieces[56]) {
                return 10;
            } else if (ratio >= anglePieces[56] && ratio < anglePieces[79]) {
                return 9;
            } else {
                return 8;
            }
        }
    }

    /**
     * Hit test against a player's 15x13 box at (posX, posY), shrunk by an inset that depends on
     * hitboxMode; mode 2 leaves only the bottom row, row 12.
     */
    public final boolean isInsideBoard(int x, int y, int player) {
        boolean result = false;
        int left;
        int right;
        int top;
        int bottom;
        if (gameState.hitboxMode == 0) {
            left = posX[player] + 1;
            right = posX[player] + 15 - 2;
            top = posY[player] + 1;
            bottom = posY[player] + 13 - 1;
        } else if (gameState.hitboxMode == 1) {
            left = posX[player] + 3;
            right = posX[player] + 15 - 4;
            top = posY[player] + 3;
            bottom = posY[player] + 13 - 3;
        } else {
            left = posX[player] + 1;
            right = posX[player] + 15 - 2;
            // top equals bottom here, so only y == posY + 12 can match.
            top = posY[player] + 13 - 1;
            bottom = posY[player] + 13 - 1;
        }
        if (x >= left && x <= right && y >= top && y <= bottom) {
            result = true;
        }
        return result;
    }

    /**
     * Succeeds only for a target-free step (playerType 0) on board rows and for weapons 0, 1 and
     * 3; records the point where solid terrain is met.
     */
    public final boolean tryShot(int x, int y, int charIndex, int playerType) {
        char data;
        // Rows above boardTop have no terrain bits, so the shot passes through them.
        if (playerType == 0 && y >= boardTop) {
            if (charIndex == 0 || charIndex == 1 || charIndex == 3) {
                data = 0;
                data = (char) (data
                        | mapData[296 * ((y - boardTop) / 8) + x]);
                // A clear bit is solid terrain, which stops the shot.
                if ((data & 1 << (y - boardTop) % 8) == 0) {
                    chosenX = x;
                    chosenY = y;
                    return true;
                }
            }
        }
        return false;
    }

    // Traces the line from (startX, startY) to (targetX, targetY).
    // Returns 1 when terrain stops it, 2 when a player was crossed, 0 otherwise.
    public final int findPath(int charIndex)
    {
        // Nothing is traced for weapon 0 while flying.
        if (flying && charIndex == 0) return 0;
        int hits = 0;

        // Closest-to-centre distance found so far, squared; it starts at 15^2, so only steps
        // nearer than 15 pixels to a player's centre are recorded.
        int minDist = 15 * 15;

        int x0 = startX;
        int y0 = startY;
        int x1 = targetX;
        int y1 = targetY;
        // Bresenham error term: k is added when stepping along the major axis only, m when the
        // minor axis also steps.
        int F;
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x1 - x0;
        int sy = y1 - y0;
        int k;
        int m;

        if (dx >= dy) {
            F = 2 * dy - dx;
            k = 2 * dy;
            m = 2 * (dy - dx);
        } else {
            F = 2 * dx - dy;
            k = 2 * dx;
            m = 2 * (dx - dy);
        }

        do {
            // Reaching the target without hitting terrain returns whatever player contact was seen
            // on the way.
            if (x0 == x1 && y0 == y1) return hits;

            if (dx >= dy) {
                if (F < 0) {
                    F += k;

                    if (sx > 0) x0++;
                    else x0--;
                } else {
                    F += m;

                    if (sx > 0) x0++;
                    else x0--;

                    if (sy > 0) y0++;
                    else y0--;
                }
            } else {
                if (F < 0) {
                    F += k;

                    if (sy > 0) y0++;
                    else y0--;
                } else {
                    F += m;

                    if (sy > 0) y0++;
                    else y0--;

                    if (sx > 0) x0++;
                    else x0--;
                }
            }

            // Leaving the board downward or sideways ends the trace with the result so far;
            // boardBottom and the 296-column width also keep mapData reads in range.
            if (y0 >= boardBottom) {
                return hits;
            }
            if (x0 < 0 || x0 >= 296) {
                return hits;
            }
            // Weapon 0 never checks for players. The loop visits the opponent first, then the
            // shooter; weapons 3 and above skip the shooter.
            if (charIndex != 0) {
                for (int t = currentPlayer + 1; t < currentPlayer + 3; t++) {
                    int target = t % 2;

                    if (charIndex < 3 || currentPlayer != target) {
                        if (isInsideBoard(x0, y0, target)) {

                            hits = 2;

                            // Squared distance to the box centre (posX + 7, posY + 6); the nearest
                            // contact point becomes the chosen impact.
                            int dist2 = (x0 - posX[target] - 7)
                                    * (x0 - posX[target] - 7)
                                    + (y0 - posY[target] - 6)
                                    * (y0 - posY[target] - 6);

                            if (minDist > dist2) {
                                minDist = dist2;
                                chosenX = x0;
                                chosenY = y0;
                            }

                        }
                    }
                }
            }

            // Once a player has been crossed, hits is 2 and tryShot rejects it, so terrain can no
            // longer stop the trace.
            if (tryShot(x0, y0, charIndex, hits))
                return 1;

        } while (true);
    }

    /**
     * Fills damage[] from every active missile in [fromMissile, toMissile) against both players.
     * Earlier values are cleared first, so the totals cover this shot only.
     */
    public final void scoreTargets(int fromMissile, int toMissile) {

        int targetDamage = 0;

        damage[0] = 0;
        damage[1] = 0;

        for (int missile = fromMissile; missile < toMissile; ++missile) {
            if (missileActive[missile]) {
                for (int player = 0; player < 2; ++player) {
                    int distSq = (missileX[missile] - (posX[player] + 7))
                            * (missileX[missile] - (posX[player] + 7));
                    // Hitbox mode 2 measures to the bottom row of the box instead of its centre.
                    if (gameState.hitboxMode == 2) {
                        distSq += (missileY[missile] - (posY[player] + 13 - 1))
                                * (missileY[missile] - (posY[player] + 13 - 1));
                    } else {
                        distSq += (missileY[missile] - (posY[player] + 6))
                                * (missileY[missile] - (posY[player] + 6));
                    }

                    int falloff = 0;
                    targetDamage = 0;
                    if (cellShown[player]) {
                        // A shown cell adds a flat 10. This is added even when the blast misses,
                        // but it is only counted below when falloff > 0.
                        targetDamage = 10;
                    }

                    // Distance step size grows with blast size: radius 10 gives 21/5 + 1 = 5,
                    // radius 7 gives 15/5 + 1 = 4.
                    int squaresPerWedge = (blastRadius * 2 + 1) / 5 + 1;

                    if (distSq < 5 * 10 * squaresPerWedge) {
                        // Falloff runs 100 down to 10 in steps of 10. With radius 10, distSq 0..24
                        // gives 100, 25..49 gives 90, and distSq 250 or more gives none.
                        falloff = 10 * (10 - distSq / (5 * squaresPerWedge));
                    }

                    if (falloff > 0) {
                        if (players[currentPlayer].count == 4) {
                            // Weapon 4 loses 10 per effectState, which is raised on its retry
                            // after a clean miss.
                            targetDamage += (weaponDamage[players[currentPlayer].count]
                                    - effectState * 10) * falloff / 90;
                        } else {
                            targetDamage += weaponDamage[players[currentPlayer].count]
                                    * falloff / 90;
                        }
                        if (cards[currentPlayer].count == bonusCard) {
                            targetDamage *= 2;
                        }

                        damage[player] += targetDamage;
                    }
                }
            }
        }

        if (gameMode == 0) {
            // damageDealt counts player 0's shots that damaged player 1, in gameMode 0 only.
            if (currentPlayer == 0 && damage[1] > 0) {
                ++damageDealt;
            }
        }

    }

    private void drawScore(Graphics g) {
        int player = activePlayer2;
        int top = posY[player] - cameraY - 12;
        // Clip and text sit just above the player's box, in screen coordinates after the camera
        // offset.
        g.setClip(posX[player] - cameraX - 1, top - 5, 18, 12);
        int left = posX[player] - cameraX - 1;
        g.setColor(0, 183, 0);
        g.drawString(damage[player] + "", left, top - 5, 0x14);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Builds four debris pieces, one per quadrant, each with a random power of 16..30 and an angle
     * within that quadrant, then five trail points per piece.
     */
    public final void buildTrajectoryTables() {
        pendingUpdate = false;
        int[] power = new int[4];
        int[] angles = new int[4];

        int piece;
        for (piece = 0; piece < 4; ++piece) {
            if (piece < 2) {
                power[piece] = 30 - randomBelow(15);
            } else {
                power[piece] = 30 - randomBelow(15);
            }

            if (piece == 0) {
                angles[piece] = 70 - randomBelow(50);
            } else if (piece == 1) {
                angles[piece] = 110 + randomBelow(50);
            } else if (piece == 2) {
                angles[piece] = 200 + randomBelow(50);
            } else {
                angles[piece] = 340 - randomBelow(50);
            }
        }

        trailX = new int[4][5];
        trailY = new int[4][5];

        for (piece = 0; piece < 4; ++piece) {
            for (int t = 0; t < 5; ++t) {
                if (angles[piece] <= 90) {
                    // Fixed-point math: angleTable looks scaled by about 1000 per unit (fireShot
                    // divides it by 100 for 10-pixel offsets). Adding 1250 before dividing by 2500
                    // rounds to nearest. cosTable[t] is subtracted from y at each step.
                    trailX[piece][t] = (power[piece] * angleTable[90 - angles[piece]] * t + 1250) / 2500;
                    trailY[piece][t] = (power[piece] * angleTable[angles[piece]] * t + 1250) / 2500 - cosTable[t];
                } else if (angles[piece] <= 180) {
                    trailX[piece][t] = -((power[piece] * angleTable[90 - (180 - angles[piece])] * t + 1250) / 2500);
                    trailY[piece][t] = (power[piece] * angleTable[180 - angles[piece]] * t + 1250) / 2500 - cosTable[t];
                } else if (angles[piece] <= 270) {
                    trailX[piece][t] = -((power[piece] * angleTable[90 - (angles[piece] - 180)] * t + 1250) / 2500);
                    trailY[piece][t] = -((power[piece] * angleTable[angles[piece] - 180] * t + 1250) / 2500) - cosTable[t];
                } else {
                    trailX[piece][t] = (power[piece] * angleTable[90 - (360 - angles[piece])] * t + 1250) / 2500;
                    trailY[piece][t] = -((power[piece] * angleTable[360 - angles[piece]] * t + 1250) / 2500) - cosTable[t];
                }
            }
        }

        System.gc();
    }

    /**
     * Plays the death sequence: frames 0..2, then debris frames 3..12. The delay halves in mode 1
     * and is skipped from mode 2 on, except the final 500 ms. Trail tables are freed before the
     * round ends.
     */
    public final void runExplosionSequence() {
        releaseBombImages();
        running = true;

        animFrame = 0;
        repaintRegion(0, 0, 128, 128 - bottomBarHeight);
        if (gameState.mode < 2) {
            sleepMillis(150 - 75 * gameState.mode);
        }

        animFrame = 1;
        repaintRegion(0, 0, 128, 128 - bottomBarHeight);
        if (gameState.mode < 2) {
            sleepMillis(150 - 75 * gameState.mode);
        }

        animFrame = 2;
        repaintRegion(0, 0, 128, 128 - bottomBarHeight);
        if (gameState.mode < 2) {
            sleepMillis(150 - 75 * gameState.mode);
        }

        for (int step = 0; step < 10; ++step) {
            animFrame = 3 + step;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            if (gameState.mode < 2) {
                sleepMillis(80 - 40 * gameState.mode);
            }
        }

        sleepMillis(500L);
        trailX = null;
        trailY = null;
        System.gc();
        finishRound();
    }

    /**
     * Variant 0 (mapVariant a multiple of 5) leaves patchedData as it was. Otherwise a 780-byte
     * copy of baseData is patched per variant and resealed.
     */
    private void buildPatchedData() {
        if (gameMode == 0) {
            mapVariant = gameState.maps[gameState.currentMap].variant;
        }
        int variant;
        if ((variant = mapVariant % 5) == 0) {
            return;
        }
        if (patchedData != null) {
            patchedData = null;
        }
        patchedData = new byte[780];
        System.arraycopy(baseData, 0, patchedData, 0, 780);
        if (variant == 1) {
            imageLoader.patch(patchedData, 0, 64);
        } else if (variant == 2) {
            imageLoader.patch(patchedData, 0, 175);
        } else if (variant == 3) {
            imageLoader.patch(patchedData, 0, 65);
        } else if (variant == 4) {
            imageLoader.patch(patchedData, 0, 2);
        }
        // The last four bytes hold the value computed over bytes 4..775
        int checksum = ImageAssets.checksum(patchedData, 4, 772);
        byte[] checksumBytes = ImageAssets.toBytes(checksum);
        System.arraycopy(checksumBytes, 0, patchedData, 776, 4);
        System.gc();
    }

    public final void clearScreen(Graphics g) {
        g.setColor(0, 0, 0);
    }

    private void drawBackground(Graphics g) {
        // The camera is pinned so the bottom of the map lines up with the bottom of the view.
        cameraY = boardBottom - mapHeightShort;
        clearScreen(g);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0, 0, 0);
        g.fillRect(0, 128 - bottomBarHeight, 128, bottomBarHeight);
        g.setColor(255, 216, 0);
        // The terrain image is drawn at world boardTop shifted by the camera; anchor 20 is
        // TOP|LEFT.
        drawImageSafe(g, backgroundImage5, -cameraX, boardTop - cameraY, 20);
        if (gameMode == 1 && gameState.detailLevel == 0) {
            drawWorld(g);
        }
    }

    private void drawShotLayer(Graphics g) {
        clipToBoard(g);

        // Pieces drawn wholly below the bottom bar are skipped; ones that straddle it are cut off
        // at the bar.
        if (pieceY < 128 - bottomBarHeight) {
            if (pieceY + pieceHeight > 128 - bottomBarHeight) {
                drawRegion(g, pieceSprite, pieceY, pieceX, 128 - bottomBarHeight - pieceY);
            } else {
                drawRegion(g, pieceSprite, pieceY, pieceX, pieceHeight);
            }
        }

        g.setClip(0, 0, 128, 128);
    }

    /**
     * Restores background behind a rectangle; the clip keeps the repaint out of the bottom bar.
     */
    public final void drawRegion(Graphics g, int x, int y, int width, int height) {
        clipToBoard(g);

        if (y < 128 - bottomBarHeight) {
            if (y + height > 128 - bottomBarHeight) {
                g.setClip(x, y, width, 128 - bottomBarHeight - y);
            } else {
                g.setClip(x, y, width, height);
            }

            clearScreen(g);
            g.fillRect(x, y, width, height);
            drawImageSafe(g, backgroundImage5, -cameraX, boardTop - cameraY, 20);
        }

        restoreClip(g);
    }

    private void drawExplosion(Graphics g) {
        int centerX = posX[fightingPlayer] + 7 - cameraX;
        int centerY = posY[fightingPlayer] + 6 - cameraY;

        g.setClip(0, 0, 128, 128 - bottomBarHeight);
        if (explosionImage == null) {
            explosionImage = imageLoader.loadImage("/explosion_s.png ");
        }

        // Frames 3..12 become steps 0..9. The trail window covers step-5..step-1, so at most five
        // points are drawn and indices above 4 are never read.
        int step = animFrame - 3;
        int trailStart = step - 5;
        int trailEnd = trailStart + 5;

        // For the first four steps the area where the player stood is also redrawn, raised 4 and
        // then 10 pixels.
        if (step <= 3) {
            int lift;
            if (step <= 1) {
                lift = 4;
            } else {
                lift = 10;
            }
            drawRegion(g, centerX - 13, centerY - 13 - lift, 27, 27);
        }

        for (int t = trailStart; t < trailEnd && t < 5; ++t) {
            if (t >= 0) {
                for (int piece = 0; piece < 4; ++piece) {
                    drawRegion(g, centerX + trailX[piece][t] - 9, centerY - trailY[piece][t] - 9, 18, 18);
                }
            }
        }

        drawWorld(g);
        int frame = 4;

        // Newer trail points use lower sprite frames, counting down from 4 but never below 2.
        for (int t = trailEnd - 4; t <= trailEnd && t < 5; ++t) {
            if (t >= 0) {
                for (int piece = 0; piece < 4; ++piece) {
                    drawCulledImage(g, explosionImage, centerX + trailX[piece][t] - 9, centerY - trailY[piece][t] - 9, 18, 18, 18 * frame, 0);
                }

                if (frame > 2) {
                    --frame;
                }
            } else if (frame > 2) {
                --frame;
            }
        }

    }

    /**
     * Uses blast masks of (2r+1) columns by eight-row bytes, centred on the missile. Weapons 0, 1
     * and 3 read bitMasks, and 2 and 4 read charTable. A set mask bit sets the map bit, which
     * marks cleared terrain.
     */
    private void markHitArea(int index) {
        // Clear the terrain bits covered by the weapon's blast mask
        for (int column = missileX[index] - blastRadius; column < missileX[index] + blastRadius + 1; ++column) {
            // Rows outside the board are skipped. Columns are only checked for >= 0, so blasts
            // near the right edge depend on callers keeping x below 296 - r.
            if (column >= 0) {
                for (int row = missileY[index] - blastRadius; row < missileY[index] + blastRadius + 1; ++row) {
                    if (row >= boardTop && row <= boardBottom - 1) {
                        int bit = 0;
                        switch (players[currentPlayer].count) {
                            case 0:
                            case 1:
                            case 3:
                                bit = bitMasks[(blastRadius * 2 + 1) * ((row - missileY[index] + blastRadius) / 8) + column - missileX[index] + blastRadius] & 1 << (row - missileY[index] + blastRadius) % 8;
                                break;
                            case 2:
                            case 4:
                                bit = charTable[(blastRadius * 2 + 1) * ((row - missileY[index] + blastRadius) / 8) + column - missileX[index] + blastRadius] & 1 << (row - missileY[index] + blastRadius) % 8;
                                break;
                            default:
                                break;
                        }

                        if (bit > 0) {
                            mapData[296 * ((row - boardTop) / 8) + column] |= 1 << (row - boardTop) % 8;
                        }
                    }
                }
            }
        }

        // The crater graphic is stamped into the terrain image, centred at anchor 3
        // (HCENTER|VCENTER).
        Graphics terrainGraphics = backgroundImage5.getGraphics();
        if (blastRadius == 7 || blastRadius == 10) {
            drawImageSafe(terrainGraphics, backgroundImage, missileX[index], missileY[index] - boardTop, 3);
        }
    }

    public final void drawTargets(Graphics g) {
        drawShotLayer(g);
        drawWorld(g);

        for (int index = 0; index < 7; ++index) {
            if (missileActive[index]) {
                // Style 0 shows explosion frames 0..4, and style 1 adds frame 5.
                if (blastStyle == 0 && animFrame < 5) {
                    drawCulledImage(g, explosionImage, missileX[index] - cameraX - 9, missileY[index] - cameraY - 9, 18, 18, 18 * animFrame, 0);
                } else if (blastStyle == 1 && animFrame < 6) {
                    drawCulledImage(g, explosionImage, missileX[index] - cameraX - 9, missileY[index] - cameraY - 9, 18, 18, 18 * animFrame, 0);
                }
            }
        }

        g.setClip(0, 0, 128, 128);
    }

    /**
     * Resolves one shot. It sets up missiles per weapon, scores damage first and then animates. It
     * carves terrain, drops players onto what remains and applies hits. It either retries weapon 4
     * after a clean miss or passes the turn.
     */
    private void fireShot() {
        int index;
        for (index = 0; index < 7; ++index) {
            missileActive[index] = false;
        }

        try {
            missileX[0] = chosenX;
            missileY[0] = chosenY;
            missileActive[0] = true;
            shotSetup:
            switch (players[currentPlayer].count) {
                case 0:
                case 3:
                    blastRadius = 10;
                    blastStyle = 1;
                    break;
                case 1:
                case 2:
                    if (players[currentPlayer].count == 1) {
                        blastRadius = 10;
                    } else {
                        blastRadius = 7;
                    }

                    if (players[currentPlayer].count == 1) {
                        blastStyle = 1;
                    } else {
                        blastStyle = 0;
                    }

                    // A second impact 10 pixels from the hit along aimAngle; the boundaries at 90,
                    // 180 and 270 go to the first branch that matches.
                    if (aimAngle >= 0 && aimAngle <= 90) {
                        missileX[1] = chosenX + angleTable[90 - aimAngle] / 100;
                        missileY[1] = chosenY - angleTable[aimAngle] / 100;
                    } else if (aimAngle >= 90 && aimAngle <= 180) {
                        missileX[1] = chosenX - angleTable[90 - (180 - aimAngle)] / 100;
                        missileY[1] = chosenY - angleTable[180 - aimAngle] / 100;
                    } else if (aimAngle >= 180 && aimAngle <= 270) {
                        missileX[1] = chosenX - angleTable[90 - (aimAngle - 180)] / 100;
                        missileY[1] = chosenY + angleTable[aimAngle - 180] / 100;
                    } else {
                        missileX[1] = chosenX + angleTable[90 - (360 - aimAngle)] / 100;
                        missileY[1] = chosenY + angleTable[360 - aimAngle] / 100;
                    }

                    // Only x is checked against the left edge here; y is compared to the map width
                    // as it stands.
                    if (missileX[1] >= 0 && missileY[1] < 296) {
                        missileActive[1] = true;
                    }

                    if (players[currentPlayer].count == 2) {
                        index = 2;
                        while (true) {
                            if (index >= 4) {
                                break shotSetup;
                            }

                            // Weapon 2 continues the same step, so missiles 0..3 are evenly spaced
                            // along the aim line, each one kept only if its column is on the map.
                            missileX[index] = chosenX + index * (missileX[1] - missileX[0]);
                            missileY[index] = chosenY + index * (missileY[1] - missileY[0]);
                            if (missileX[index] >= 0 && missileX[index] < 296) {
                                missileActive[index] = true;
                            }

                            ++index;
                        }
                    }
                    break;
                case 4:
                    blastRadius = 7;
                    blastStyle = 1;
                    break;
                default:
                    break;
            }

            // Damage is scored before terrain is carved, so it reflects the players' positions at
            // impact.
            scoreTargets(0, 7);
            animFrame = 0;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            if (gameState.mode < 2) {
                sleepMillis(150 - 75 * gameState.mode);
            }

            animFrame = 1;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            if (gameState.mode < 2) {
                sleepMillis(150 - 75 * gameState.mode);
            }

            animFrame = 2;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            if (gameState.mode < 2) {
                sleepMillis(150 - 75 * gameState.mode);
            }

            for (index = 0; index < 7; ++index) {
                if (missileActive[index]) {
                    markHitArea(index);
                }
            }

            // Damaged players shake 2 pixels right, left and right again. Each shift is undone,
            // with the last undo after the catch so a thrown exception cannot leave a player
            // offset.
            if (damage[0] > 0) {
                posX[0] += 2;
            }

            if (damage[1] > 0) {
                posX[1] += 2;
            }

            animFrame = 3;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            if (damage[0] > 0) {
                posX[0] += -2;
            }

            if (damage[1] > 0) {
                posX[1] += -2;
            }

            animFrame = 4;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            sleepMillis(200L);
            if (damage[0] > 0) {
                posX[0] += 2;
            }

            if (damage[1] > 0) {
                posX[1] += 2;
            }

            animFrame = 5;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            if (gameState.mode < 2) {
                sleepMillis(150 - 75 * gameState.mode);
            }
        } catch (Exception ignored) {
        }

        if (damage[0] > 0) {
            posX[0] += -2;
        }

        if (damage[1] > 0) {
            posX[1] += -2;
        }

        if (blastStyle >= 1) {
            animFrame = 6;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            if (gameState.mode < 2) {
                sleepMillis(150 - 75 * gameState.mode);
            }
        }

        int player;
        int dy;
        int t;
        // Opponent first, then the shooter: each falls onto the new ground, then takes its damage.
        // A kill or a cancel ends the shot here.
        for (t = currentPlayer + 1; t < currentPlayer + 3; ++t) {
            player = t % 2;
            dy = scanLedgeHeight(posX[player], posY[player]);
            if (cancelled) {
                fallIntoPlace(player);
                return;
            }

            // Drops of more than 8 pixels are animated; shorter ones snap into place.
            if (dy > 8) {
                animateMove(player, dy);
            }

            posY[player] += dy;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            if (gameState.mode < 2) {
                sleepMillis(150 - 75 * gameState.mode);
            }

            if (applyHit(player)) {
                return;
            }
        }

        anyHit = false;
        if (damage[0] > 0 || damage[1] > 0) {
            anyHit = true;
        }

        // Weapon 4 gets one free retry when its first shot hits nobody; effectState then reduces
        // its damage.
        if (players[currentPlayer].count == 4) {
            if (effectState == 0) {
                if (!anyHit) {
                    ++effectState;
                    startShot();
                    return;
                }
            }
        }

        switchPlayer();
    }

    /**
     * Applies the scored damage, clamped at zero, and shows it briefly with frameTimer 62 before
     * restoring the previous screen. At zero health it runs the explosion and returns true so the
     * caller stops.
     */
    public final boolean applyHit(int player) {
        if (damage[player] > 0) {
            previousScreen = frameTimer;
            frameTimer = 62;
            activePlayer2 = player;
            health[player] -= damage[player];
            if (health[player] < 0) {
                health[player] = 0;
            }

            if (health[player] == 0) {
                allSunk = true;
            }

            repaintRegion(0, 0, 128, 128);
            sleepMillis(500L);
            frameTimer = previousScreen;
            if (health[player] == 0) {
                sleepMillis(500L);
                allSunk = false;
                buildTrajectoryTables();
                fightingPlayer = player;
                frameTimer = 63;
                runExplosionSequence();
                return true;
            }
        }

        return false;
    }

}
