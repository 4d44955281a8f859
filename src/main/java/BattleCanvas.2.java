import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 
 * ゲーム画面を管理するキャンバス
 *   ・マップ・各種画像の読み込みと解放
 *   ・カメラ位置の調整
 *   ・AIの射撃角度と出力の計算
 *   
 */
public final class BattleCanvas extends FullCanvas implements Runnable {
    public static short[] sinTable = null;
    public static int angleCount = 360;

    public static int cameraX2 = 0;
    public static int cameraY2 = 0;
    public static boolean paused2;

    public byte phase = 0;

    public Image backgroundImage2 = null;
    public Image titleImage = null;
    public Image backgroundImage3 = null;

    public Display display;

    public portriss midlet;

    public int frameTimer;
    public int subState = 0;

    public int[] aimAngles = new int[2];
    public long startTime;
    public long lastTime;

    public byte[] cacheBytes = null;
    public byte[] levelData;

    public int angleIndex;

    public int[] scores;
    public Image[] cannonImages;

    public int cardSkip;
    public int activeState;

    public int cardBlock;
    public int cardWild;

    public int angleOffset;
    public int animStep;

    public int aimAdjust;
    public int scanX;
    public int scanY;
    public int aimDirection;
    public int xOffset;
    public int activePlayer2;
    public int menuRow;

    public GameState gameState;

    public int[] damage;

    public Image buttonImage2;
    public Image backgroundImage4;
    public Image powerupImage;

    public Image backgroundImage5;
    public Image explosionImage;

    public Image buttonImage;
    public Image itemImage;

    public Image tileImage;
    public Image cursorImage;

    public Image bombImage;

    public Image canvasImage;
    public Image backgroundImage;

    public Cannon[] cannons;

    public static int cameraX, cameraY;
    public static int currentPlayer, windForce, facingDirection;
    public static int[] aimAngles2 = new int[2];
    public static int[] chargeLevel = new int[2];
    public static int[] posX = new int[2];
    public static int[] posY = new int[2];
    public static int lastTargetX = -1;
    public static int lastTargetY = -1;
    public static int[] facingLeft = new int[2];


    public static int[][] offsetX;
    public static int[][] offsetY;

    public static final int[] cosTable;
    public static final int[] cosTable2;

    public ImageLoader imageLoader;

    public Font font;

    public int boardBottom, boardTop;

    public static int targetX, targetY;

    public int bottomBarHeight, mapHeightShort;
    public int panelWidth, panelHeight, panelOffsetY;
    public int lineHeight, lineGap;
    public Player[] players;
    public byte[] mapData;

    public static int startX, startY;
    public static int originX, originY;

    public static Random random;
    public static boolean blocked, cancelled, aiDirectSolution;
    public static int savedPower, savedAngle;

    public static int[] missileX;
    public static int[] missileY;
    public static boolean[] missileActive;

    private Card[] cards;
    public int gameMode, gameMenuIndex;

    public byte[] baseData;
    public byte[] data;

    public boolean hideRequested;
    public int hitCount;
    public boolean helpVisible;
    public int frameCounter;
    public int helpY;
    public int savedState;
    public int delayCounter;
    public boolean busy;
    public int helpState;

    /**
     * 差分計算で1024倍の正弦テーブルを作る
     */
    public static final void initSineTable() {
        // Wave drawing compares its horizontal flag with this value, so true here means
        // horizontal=true draws rows.
        paused2 = true;
        // Half and quarter of the angle count; with 360 these are 180 and 90.
        cameraX2 = angleCount >> 1;
        cameraY2 = cameraX2 >> 1;
        sinTable = new short[angleCount];
        // Divisor for the difference recurrence: with 360 angles, 360*10000/2/31415 gives 57,
        // about the number of table steps per radian.
        int scale = angleCount * 10000 / 2 / 31415;
        // Starts the derivative at 1024 times the scale, so the first step rises by about 1024/57
        // per degree and the curve peaks near 1024 at 90.
        int velocity = 1024 * scale;
        int value = 0;
        // Each step subtracts the current sample from the velocity and integrates it, a discrete
        // harmonic oscillator; the error builds up with the index.
        for (int angle = 0; angle < angleCount; angle++) {
            int sample = value / scale;
            sinTable[angle] = (short) sample;
            velocity -= sample;
            value += velocity / scale;
        }
        // Pins the half-turn and three-quarter-turn entries to their exact values to cancel drift;
        // this needs angleCount of at least 271.
        sinTable[180] = 0;
        sinTable[270] = -1024;
    }

    /**
     * 画像を1ラインずつ正弦波でずらしながら描画する
     */
    public static final void drawWaveImage(Graphics graphics, int step, int steps, boolean horizontal, Image image, int x, int y, int waves) {
        int width;
        int height;
        if (horizontal == paused2) {
            width = image.getWidth();
            height = image.getHeight();
        } else {
            width = image.getHeight();
            height = image.getWidth();
        }
        int halfWidth = width / 2;
        int lineCount = height;
        // Visible width grows from 0 to the full width over the steps; steps must be nonzero.
        int visibleWidth = width * step / steps;
        // Amplitude shrinks linearly to zero as step reaches steps; at step 0 it is a quarter of
        // the width.
        int amplitude = width * (steps - step) / (steps * 4);
        int angle = 360 * step / steps;
        // Phase advance per line so that waves full periods span the image; integer division
        // floors it, e.g. 360*2/100 gives 7.
        int angleStep = 360 * waves / lineCount;
        for (int line = 0; line < lineCount; line++) {
            // sin is scaled by 1024, so the shift back into pixels is >>10.
            int shift = amplitude * sin(angle) >> 10;
            if (horizontal == paused2) {
                // A one-pixel clip strip per line lets each drawImage show only its own shifted
                // row.
                graphics.setClip(x + halfWidth - visibleWidth / 2 + shift, y + line - shift, visibleWidth, 1);
                graphics.drawImage(image, x + shift, y - shift, 0);
            } else {
                graphics.setClip(x + line - shift, y + halfWidth - visibleWidth / 2 + shift, 1, visibleWidth);
                graphics.drawImage(image, x - shift, y + shift, 0);
            }
            angle += angleStep;
        }
    }

    public static final short sin(int angle) {
        // Negative angles keep their sign under %, so callers must pass a non-negative angle or
        // the table read is out of range.
        int index = angle % 360;
        return sinTable[index];
    }

    public BattleCanvas(portriss m) {
        byte[] levelData = new byte[]
                {
                        2, 74, 58, 64, 4, 0, -47, 28, -78, -79,
                        57, 66, -75, 33, 66, 20, 57, 83, -107, 42,
                        -43, 28, -118, -51, 68, -44, 73, -44, -43, 73,
                        -48, -99, 73, -60, -116, 78, 68, -27, 9, -60,
                        -43, 20, 106, 39, 34, -78, 113, 39, 2, 20,
                        53, 66, 20, 33, 66, 113, 53, 66, 20, 33,
                        67, 17, 49, 19, 84, 57, 19, -108, 43, 18,
                        -76, 57, 83, -108, 33, 66, 20, 43, 21, 28,
                        -118, -55, -60, -84, 73, -44, -99, 74, -60, -27,
                        10, -44, -123, 8, 80, -27, 14, 84, -85, 84,
                        114, 43, 53, 19, 84, 39, 18, 116, 53, 82,
                        116, 39, 82, 116, 35, 18, 49, 57, 19, -111,
                        53, 66, -79, 39, 18, -79, 57, 66, 20, 33,
                        66, -76, 57, 82, -83, 81, -56, -84, -83, 8,
                        80, -123, 10, -60, -83, 74, -92, -85, 12, 84,
                        -44, 74, 68, 0
                };
        this.levelData = levelData;
        this.scores = new int[4];
        this.cardSkip = 0;
        this.activeState = 1;
        this.cardBlock = 2;
        this.cardWild = 3;
        this.angleOffset = 5;
        this.menuRow = 0;
        this.gameMenuIndex = 0;
        this.damage = new int[2];
        this.baseData = null;
        this.data = null;
        this.hideRequested = false;
        this.hitCount = 1;
        this.helpVisible = false;
        this.frameCounter = 0;
        this.helpY = 0;
        this.savedState = 0;
        this.delayCounter = 0;
        this.busy = false;
        this.helpState = -1;
        initSineTable();
        this.midlet = m;
        this.display = m.display;
        try {
            this.backgroundImage2 = Image.createImage("/logo0.png");
            this.titleImage = Image.createImage("/logo1.png");
            this.backgroundImage3 = Image.createImage("/logo2.png");
        } catch (Exception ignored) {
        }

        missileX = new int[7];
        missileY = new int[7];
        missileActive = new boolean[7];
        this.loadSound();
        random = new Random();
        this.bottomBarHeight = 26;
        this.bottomBarHeight += 1 + 6;
        this.boardBottom = 128 - this.bottomBarHeight;
        if (128 - this.bottomBarHeight < 176) {
            this.boardBottom = 176;
        }

        this.boardTop = this.boardBottom - 106;
        this.mapHeightShort = 128 - this.bottomBarHeight;
        this.font = Font.getFont(0, 0, 8);
        this.lineGap = 3;
        this.panelWidth = 120;
        this.panelHeight = 150;
        this.lineHeight = this.font.getHeight();
        this.xOffset = (128 - this.panelWidth) / 2;
        this.panelOffsetY = (128 - this.panelHeight) / 2;
        this.frameTimer = 1;
    }

    private void releaseMapImage() {
        this.backgroundImage5 = null;
        System.gc();
    }

    private void releaseTiles() {
        this.mapData = null;
        this.canvasImage = null;
        this.backgroundImage = null;
        System.gc();
    }

    private void releaseImages() {
        this.releaseBombImages();
        this.releaseTileArray();
        this.buttonImage2 = null;
        this.backgroundImage4 = null;
        this.powerupImage = null;
        this.explosionImage = null;
        this.backgroundImage = null;
        this.powerupImage = null;
        this.buttonImage = null;
        this.itemImage = null;
        System.gc();
    }

    public final void releaseAll() {
        this.releaseTiles();
        this.releaseImages();
    }

    private void releaseTileArray() {
        if (this.cannonImages != null) {
            for (int i = 0; i < 2; ++i) {
                this.cannonImages[i] = null;
            }
            this.cannonImages = null;
        }
        System.gc();
    }

    private void releaseHoleImage() {
        this.backgroundImage5 = null;
        System.gc();
    }

    private void releaseBombImages() {
        this.tileImage = null;
        this.cursorImage = null;
        this.bombImage = null;
        System.gc();
    }

    public final void loadBombImage() {
        switch (this.players[currentPlayer].count) {
            case 2:
                if (this.cursorImage == null) {
                    this.cursorImage = this.imageLoader.loadImage("/bomb_drill2.png");
                }
                break;
            case 3:
                if (this.tileImage == null) {
                    this.tileImage = this.imageLoader.loadImage("/bomb_missile.png");
                }
                break;
            case 4:
                if (this.bombImage == null) {
                    this.bombImage = this.imageLoader.loadImage("/bomb_frog.png");
                }
        }
        System.gc();
    }

    public final void startGame() {
        this.stopSound();
        this.releaseMapImage();
        this.frameTimer = 34;
        this.activePlayer2 = 0;
        this.animStep = 6;

        // 非表示中は読み込みを進めずに待つ
        int loaded = 0;
        // Busy-waits while hidden; each asset step loads one of six groups, matching the
        // activePlayer2 cases 0 to 5.
        while (loaded < 6) {
            if (!this.hideRequested) {
                ++loaded;
                this.loadNextAsset();
                this.repaintRegion(0, 0, 128, 128);
            }
        }

        this.initRound();
        this.frameTimer = 100;
        // The run loop is handed back through callSerially only after all assets and the round are
        // ready.
        this.savedState = 41;
        this.display.callSerially(this);
    }

    private void loadNextAsset() {
        try {
            if (this.activePlayer2 == 0 && this.canvasImage == null) {
                this.canvasImage = Image.createImage(296, 106);
                Graphics graphics = this.canvasImage.getGraphics();
                if (this.gameMode == 0) {
                    this.angleIndex = this.gameState.profiles[this.gameState.selected].level;
                }
                this.repaintRegion(0, 0, 128, 128);
                // Odd levels use the smaller map resource; the buffer sizes must match each
                // resource's byte length, as only one read call is made.
                if (this.angleIndex % 2 == 1) {
                    InputStream inputStream = this.getClass().getResourceAsStream("/map_5.sz");
                    this.cacheBytes = new byte[5912];
                    inputStream.read(this.cacheBytes, 0, 5912);
                    inputStream.close();
                } else {
                    InputStream inputStream = this.getClass().getResourceAsStream("/map_01.sz");
                    this.cacheBytes = new byte[8878];
                    inputStream.read(this.cacheBytes, 0, 8878);
                    inputStream.close();
                }

                this.drawImagesFromBytes(graphics, this.cacheBytes);
            } else if (this.activePlayer2 == 1) {
                if (this.buttonImage2 == null) {
                    this.buttonImage2 = this.imageLoader.loadImage("/hp_gauge.png");
                }

                if (this.backgroundImage4 == null) {
                    this.backgroundImage4 = this.imageLoader.loadImage("/direction_dot.png");
                }
            } else if (this.activePlayer2 == 2) {
                // Case 2 loads the hole image from a temporary work buffer, then restores baseData
                // so later loads use the normal buffer.
                this.prepareWorkData();
                if (this.data != null) {
                    this.imageLoader.setBuffer(this.data);
                }

                if (this.backgroundImage == null) {
                    this.backgroundImage = this.imageLoader.loadImage("/hole_15.png");
                }

                this.data = null;
                this.imageLoader.setBuffer(this.baseData);
            } else if (this.activePlayer2 == 3) {
                if (this.explosionImage == null) {
                    this.explosionImage = this.imageLoader.loadImage("/explosion_s.png");
                }
            } else if (this.activePlayer2 == 4) {
                if (this.buttonImage == null) {
                    this.buttonImage = Image.createImage("/select_bomb.png");
                }

                if (this.itemImage == null) {
                    this.itemImage = this.imageLoader.loadImage("/item.png");
                }
            } else if (this.activePlayer2 == 5 && this.powerupImage == null) {
                this.powerupImage = this.imageLoader.loadImage("/powerup.png");
            }
        } catch (Exception ignored) {
        }

        // Advances even when loading throws, so a failed asset never stalls the six-step loop.
        ++this.activePlayer2;
    }

    private void setCamera(int newX, int newY) {
        cameraX = newX;
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > 168) {
            cameraX = 168;
        }

        cameraY = newY;
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > this.boardBottom - this.mapHeightShort) {
            cameraY = this.boardBottom - this.mapHeightShort;
        }
    }

    public final void centerCameraOn(int player) {
        // The +7 and +6 offsets point at the unit's centre, matching the shot origin used in
        // tryShot.
        setCamera(posX[player] + 7 - 64, posY[player] + 6 - this.mapHeightShort / 2);
    }

    private void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ignored) {
        }
    }

    private void updateFacing() {
        int other = currentPlayer == 0 ? 1 : 0;
        if (posX[currentPlayer] < posX[other] && facingLeft[currentPlayer] == 1) {
            facingLeft[currentPlayer] = 0;
            // Mirrors the angle across vertical when the facing flips, so the aim keeps the same
            // elevation.
            if (aimAngles2[currentPlayer] > 90) {
                aimAngles2[currentPlayer] = 180 - aimAngles2[currentPlayer];
            }
            updateAimVectors();
        } else if (posX[currentPlayer] > posX[other] && facingLeft[currentPlayer] == 0) {
            facingLeft[currentPlayer] = 1;
            if (aimAngles2[currentPlayer] < 90) {
                aimAngles2[currentPlayer] = 180 - aimAngles2[currentPlayer];
            }
            updateAimVectors();
        }

        this.repaintRegion(0, 0, 128, 128);
    }

    /**
     * 指定角度で出力を上げながら弾道を試し、相手に届く出力を探す
     */
    public final boolean tryShot(int angle, int power, int x, int y) {
        int startX2 = 0;
        int startY2 = 0;
        aimAngles2[currentPlayer] = angle;
        updateAimVectors();
        startX = x + 7;
        startY = y + 6;
        targetX = startX + offsetX[currentPlayer][1];
        targetY = startY + offsetY[currentPlayer][1];
        // First checks a short straight probe along the barrel; 2 means a hit, which fires at
        // fixed power 20, and 1 means blocked.
        int result = findPath(3);

        int step;
        if (result == 2) {
            chargeLevel[currentPlayer] = 20;
            return true;
        }

        if (result == 1) {
            return false;
        }

        targetX = x + 7 + offsetX[currentPlayer][1];
        targetY = y + 6 + offsetY[currentPlayer][1];
        startX = originX = targetX;
        startY = originY = targetY;

        // Raises the speed by 3 from 11 up to 60 and simulates up to 30 steps each; the first
        // trajectory reaching the opponent wins.
        int speed = 11;
        while (true) {
            if (speed > 60) {
                return false;
            }

            targetX = startX = originX;
            targetY = startY = originY;

            for (step = 1; step <= 30; ++step) {
                if (angle <= 90) {
                    // Cosine table scaled so the /2500 gives pixels, with +1250 for rounding; wind
                    // adds drift linearly per step and cosTable holds the gravity drop.
                    startX2 = ((speed + this.angleOffset) * cosTable2[90 - angle] * step + 1250) / 2500 + windForce * step / 4;
                    startY2 = ((speed + this.angleOffset) * cosTable2[angle] * step + 1250) / 2500 - cosTable[step];
                } else {
                    // Angles past 90 are mirrored to the left by negating the horizontal term.
                    startX2 = -((speed + this.angleOffset) * cosTable2[90 - (180 - angle)] * step + 1250) / 2500 + windForce * step / 4;
                    startY2 = ((speed + this.angleOffset) * cosTable2[180 - angle] * step + 1250) / 2500 - cosTable[step];
                }

                targetX = originX + startX2;
                targetY = originY - startY2;
                if (targetY >= this.boardBottom || targetX < 0 || targetX >= 296) {
                    break;
                }

                int fallY = targetY - startY;
                int other = currentPlayer == 0 ? 1 : 0;
                //落下中に相手の位置より30以上下へ出た場合は次の出力へ
                if (fallY > 0 && targetY > posY[other] + 30) {
                    break;
                }

                int hit;
                // Each step checks the segment from the previous point; power+3 widens or narrows
                // the hit test.
                if ((hit = findPath(power + 3)) == 2) {
                    int adjust = this.aimAdjust;
                    if (lastTargetX != -1 && lastTargetY != -1) {
                        int missX = lastTargetX - posX[1 - currentPlayer];
                        int missY = lastTargetY - posY[1 - currentPlayer];
                        int missDistance;
                        // The further the last shot's target moved away, the larger the random
                        // spread added to the chosen power, e.g. 250 squared pixels adds 3.
                        if ((missDistance = missX * missX + missY * missY) > 1000) {
                            adjust += 7;
                        } else if (missDistance > 800) {
                            adjust += 5;
                        } else if (missDistance > 600) {
                            adjust += 5;
                        } else if (missDistance > 400) {
                            adjust += 4;
                        } else if (missDistance > 200) {
                            adjust += 3;
                        } else if (missDistance > 100) {
                            adjust += 2;
                        }
                    }

                    lastTargetX = posX[1 - currentPlayer];
                    lastTargetY = posY[1 - currentPlayer];
                    if (adjust > 0) {
                        // Spread centred on speed: subtracts 0..adjust-1 and adds adjust/2.
                        chargeLevel[currentPlayer] = speed - randomBelow(adjust) + adjust / 2;
                    } else {
                        chargeLevel[currentPlayer] = speed;
                    }
                    return true;
                }

                if (hit == 1) {
                    break;
                }

                startX = targetX;
                startY = targetY;
            }

            lastTime = System.currentTimeMillis();
            // Gives up once ten seconds have passed since planAiShot set startTime.
            if (lastTime - startTime >= 10000L) {
                return false;
            }

            speed += 3;
        }
    }

    private void moveCursor(int steps) {
        if (steps != 0) {
            if (steps < 0) {
                steps = -steps;
                facingDirection = 1;
            } else if (steps > 0) {
                facingDirection = 0;
            }

            for (int i = 0; i < steps; ++i) {
                //キャラ移動動作
                if (!this.fireShot(false)) {
                    return;
                }

                if (this.gameState.mode == 0) {
                    this.sleepMillis(100L);
                } else if (this.gameState.mode == 1) {
                    this.sleepMillis(50L);
                } else {
                    this.sleepMillis(25L);
                }
            }
        }
    }

    /**
     * AIの移動先と射撃角度・出力を決める
     */
    private void planAiShot() {
        int[] targets = new int[3];
        int[] landingX = new int[3];
        int[] landingY = new int[3];
        int chosen = 0;
        // Picks candidate moves: either both directions plus staying, or staying plus one
        // direction in slot 1 or 2; unused slots stay 0.
        int bothSides = randomBelow(2);
        int sign;
        if ((sign = randomBelow(2)) == 0) {
            sign = -1;
        }

        int distance = 25 - randomBelow(12);
        if (bothSides == 1) {
            if (randomBelow(2) == 1) {
                targets[0] = sign * distance;
                targets[1] = -sign * distance;
                targets[2] = 0;
            } else {
                targets[0] = -sign * distance;
                targets[1] = sign * distance;
                targets[2] = 0;
            }
        } else {
            targets[0] = 0;

            if (randomBelow(2) == 1) {
                targets[1] = -sign * distance;
            } else {
                targets[2] = sign * distance;
            }
        }

        // 各候補の移動先を地形に沿って求める
        for (int n = 0; n < 3; ++n) {
            scanX = posX[currentPlayer];
            scanY = posY[currentPlayer];
            if (targets[n] < 0) {
                // Walks one pixel at a time over terrain and trims the target to the distance
                // actually reachable.
                for (int moved = -1; moved >= targets[n]; --moved) {
                    --scanX;
                    // Keeps units inside x 5 to 276.
                    if (scanX < 5) {
                        ++scanX;
                        ++moved;
                        targets[n] = moved;
                        break;
                    }

                    int rise = this.scanLedgeHeight(scanX, scanY);
                    if (cancelled || blocked) {
                        ++scanX;
                        ++moved;
                        targets[n] = moved;
                        break;
                    }

                    scanY += rise;
                }
            } else if (targets[n] > 0) {
                for (int moved = 1; moved <= targets[n]; ++moved) {
                    ++scanX;
                    if (scanX > 276) {
                        --scanX;
                        --moved;
                        targets[n] = moved;
                        break;
                    }

                    int rise = this.scanLedgeHeight(scanX, scanY);
                    if (cancelled || blocked) {
                        --scanX;
                        --moved;
                        targets[n] = moved;
                        break;
                    }

                    scanY += rise;
                }
            }

            landingX[n] = scanX;
            landingY[n] = scanY;
        }

        // The first hit uses power 1 and is saved; the loop then retries the same angle with power
        // 0 and fires at once if that also hits.
        int firstPass = 1;
        // Only landing spots 0 and 1 are tried; slot 2 is used only through a saved result.
        for (int pass = 0; pass < 1; ++pass) {
            for (int i = 0; i < 2; ++i) {
                this.startTime = System.currentTimeMillis();
                scanX = landingX[i];
                scanY = landingY[i];
                int other = currentPlayer == 0 ? 1 : 0;
                int startAngle;
                if (scanX < posX[other]) {
                    this.aimDirection = 0;
                    startAngle = 0;
                } else {
                    this.aimDirection = 1;
                    startAngle = 180;
                }

                if (this.aimDirection == 0) {
                    for (int angle = startAngle; angle < 90; angle += 5) {
                        if (this.tryShot(angle, firstPass, scanX, scanY)) {
                            if (firstPass == 1) {
                                // 同じ角度を厳しい判定でもう一度試す
                                aiDirectSolution = true;
                                firstPass = 0;
                                savedPower = chargeLevel[currentPlayer];
                                savedAngle = aimAngles2[currentPlayer];
                                chosen = i;
                                angle -= 5;
                            } else {
                                aiDirectSolution = false;
                                if (angle < 45) {
                                    int highAngle;
                                    // For low hits, searches 15 down to 5 degrees steeper for a
                                    // higher arc that also hits; if none does, it keeps angle+0
                                    // after the loop ends one step past.
                                    for (highAngle = angle + 15; highAngle >= angle + 5 && !this.tryShot(highAngle, 0, scanX, scanY); highAngle -= 5) {
                                    }
                                    aimAngles2[currentPlayer] = highAngle;
                                }

                                this.moveCursor(targets[i]);
                                return;
                            }
                        }
                    }
                } else {
                    for (int angle = startAngle; angle > 90; angle -= 5) {
                        if (this.tryShot(angle, firstPass, scanX, scanY)) {
                            if (firstPass == 1) {
                                // 同じ角度を厳しい判定でもう一度試す
                                aiDirectSolution = true;
                                firstPass = 0;
                                savedPower = chargeLevel[currentPlayer];
                                savedAngle = aimAngles2[currentPlayer];
                                chosen = i;
                                angle += 5;
                            } else {
                                aiDirectSolution = false;
                                if (angle > 135) {
                                    int highAngle;
                                    for (highAngle = angle - 15; highAngle <= angle - 5 && !this.tryShot(highAngle, 0, scanX, scanY); highAngle += 5) {
                                    }
                                    aimAngles2[currentPlayer] = highAngle;
                                }

                                this.moveCursor(targets[i]);
                                return;
                            }
                        }
                    }
                }

                this.lastTime = System.currentTimeMillis();
                if (this.lastTime - this.startTime > 10000L) {
                    break;
                }
            }
        }

        // Falls back to the first saved hit if the stricter retry never matched.
        if (aiDirectSolution) {
            chargeLevel[currentPlayer] = savedPower;
            aimAngles2[currentPlayer] = savedAngle;
            this.moveCursor(targets[chosen]);
            return;
        }

        // With no solution, fires a random 30 to 59 power at 30 to 59 degrees, mirrored when
        // facing left.
        chargeLevel[currentPlayer] = 30 + randomBelow(30);
        if (facingLeft[currentPlayer] == 0) {
            aimAngles2[currentPlayer] = 30 + randomBelow(30);
            return;
        }

        aimAngles2[currentPlayer] = 150 + randomBelow(30);
    }

    private void collectPlayerUnits() {
        int total = 0;

        // Packs the indices of non-zero values to the front of weights and marks the rest -1;
        // total is the packed count.
        for (int i = 0; i < portriss.gridSize; ++i) {
            this.players[currentPlayer].weights[i] = -1;
            if (this.players[currentPlayer].values[i] != 0) {
                this.players[currentPlayer].weights[total++] = i;
            }
        }

        this.players[currentPlayer].total = total;
    }

    private void collectEnemyUnits() {
        int total = 0;

        for (int i = 0; i < 3; ++i) {
            this.cards[currentPlayer].weights[i] = -1;
            if (this.cards[currentPlayer].values[i] != 0) {
                this.cards[currentPlayer].weights[total++] = i;
            }
        }

        this.cards[currentPlayer].total = total;
    }
}
