import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * BattleCanvas
 *
 * 说明: Portriss 对战游戏核心屏幕
 */
public final class BattleCanvas extends FullCanvas implements Runnable {

    public static short[] shortTable = null;
    public static int sharedCounter = 0;
    public static int sharedIndex = 0;
    public static boolean sharedFlag;

    // ==========================================================
    // --- 状态 ---
    // ==========================================================

    /** 开机动画帧计数 */
    public byte phase = 0;

    /** 开机画面图片 */
    public Image backgroundImage2 = null;

    /** 开机画面标题图 */
    public Image titleImage = null;

    /** 开机画面旋转显示的图片 */
    public Image backgroundImage3 = null;

    /** 底部操作栏的高度 */
    public int bottomBarHeight;

    // --- 图片资源 ---

    /** 标题画面图片 */
    public Image canvasImage;

    /** 炮弹图标图片 */
    public Image buttonImage;

    public Image badgeImage;

    public Image backgroundImage4;

    public Image tileImage;

    public Image cursorImage;

    public Image buttonImage2;

    public Image backgroundImage5;

    // --- 数据容器 ---

    /** 存档与设置 */
    public SaveData gameState;

    public Slot[] cannons;

    public Grid[] players;

    public ImageAssets imageLoader;

    // --- 系统引用 ---

    /** 设备显示对象 */
    public Display display;

    /** MIDlet 对象 */
    public portriss midlet;

    public boolean running = false;

    public boolean allSunk = false;

    public boolean gameOver = false;

    // ==========================================================
    // --- 游戏控制变量 ---
    // ==========================================================

    /** 画面状态编号 */
    public int frameTimer;

    public int column = 0;

    private Card[] cards;

    // --- 菜单状态 ---
    /** 对战菜单位置 */
    public int battleMenuIndex;

    public int activePlayer;

    /** 选中的存档位置 */
    public int levelIndex;

    public int hintIndex;

    public boolean anyHit;

    public byte[] levelData;

    /** 排行榜排序用 */
    public int[] scores;

    /** 炮弹名称 */
    public static String[] shellNames = {"\u666e\u901a\u5f39", "\u94bb\u5b54\u5f39", "\u71c3\u6599\u5f39", "\u5bfc\u706b\u5f39", "\u8df3\u8dc3\u5f39"}; // 普通弹,钻孔弹,燃料弹,导火弹,跳跃弹

    public int cardSkip;

    // --- 绘图临时变量 ---
    public int activeState;

    public int angleOffset;

    public int xOffset;

    /** 面板纵向偏移 */
    public int panelOffsetY;

    /** 主菜单位置 */
    public int mainMenuIndex;

    public int activePlayer2;

    public int animStep;

    /** 游戏模式: 0:任务模式, 1:对战模式 */
    public int gameMode;

    /** 难度选择位置: 0:简单, 1:一般, 2:困难 */
    public int difficulty;

    /** 任务模式菜单位置 */
    public int gameMenuIndex;

    public int effectState;

    public boolean hideTarget;

    public boolean needsRedraw;

    // --- 战斗变量 ---
    /** 当前回合的玩家 */
    public static int currentPlayer;
    /** 风力, 范围 -12~12 */
    public static int windForce;
    /** 暂存的风力 */
    public static int savedWind;
    public static int cursorShift;
    /** 风力变化方向 */
    public static int windDirection;
    public static int activeSide;
    /** 发射角度 */
    public static int[] aimAngles2 = new int[2];
    /** 保存的角度 */
    public static int[] prevHeading = new int[2];
    /** 发射力度 */
    public static int[] chargeLevel = new int[2];
    /** 初始力度 */
    public static int[] basePowers = new int[2];
    public static int[] cooldown = new int[2];
    public static int[] posX = new int[2];

    // --- 动画变量 ---
    /** 弹道步数 */
    public static int effectFrame;

    /** 炮弹当前位置 */
    public static int targetX;
    public static int targetY;
    public static int startX;
    public static int startY;
    /** 炮弹下一步位置 */
    public static int shotX;
    public static int shotY;
    /** 发射起点 */
    public static int originX;
    public static int originY;
    /** 发射位置 */
    public static int chosenX;
    public static int chosenY;

    // --- 标志位 ---
    public static boolean cancelled;
    public static boolean aiming;
    public static boolean flying;
    public static boolean confirmFlag;
    public static boolean menuLocked;
    public static boolean lockAngle;
    public static boolean debugMode = false;

    // --- 物理数据表 ---
    /** 弹道下落量表 */
    public static final int[] cosTable;
    /** 角度系数表 */
    public static final int[] cosTable2;

    /** 调色板数据 */
    public byte[] baseData;

    public int helpState;


    /**
     * 发射炮弹
     */
    private void startShot() {
        originX = startX = targetX = chosenX;
        // The shot starts one pixel above the chosen point. All three position pairs begin at the
        // same spot, so the first path step is measured from the launch point.
        originY = startY = targetY = chosenY - 1;

        effectFrame = 0;

        flying = true;
        frameTimer = 60;

        repaintRegion(0, 0, 128, 128 - bottomBarHeight);

        // When count is 4, the angle is set by which side of the opponent's position plus 7 the
        // launch point lies on, and the power is fixed at 18. Otherwise the angle comes from where
        // shotX lies relative to the launch point, and the power is 24.
        if (players[currentPlayer].count == 4) {
            if (targetX > posX[1 - currentPlayer] + 7) {
                aimAngles2[currentPlayer] = 135;
            } else {
                aimAngles2[currentPlayer] = 45;
            }
            chargeLevel[currentPlayer] = 18;
        } else {
            if (shotX > targetX) {
                aimAngles2[currentPlayer] = 45;
            } else if (shotX < targetX) {
                aimAngles2[currentPlayer] = 135;
            } else {
                aimAngles2[currentPlayer] = 90;
            }
            chargeLevel[currentPlayer] = 24;
        }

        // Wind is set to zero for this shot and the old value is kept in savedWind. switchPlayer
        // restores it only when count is 4 and effectState is nonzero.
        savedWind = windForce;
        windForce = 0;
        int x = 0;
        int y = 0;
        effectFrame++;
        // 求炮弹轨道上的位置(x,y)
        if (aimAngles2[currentPlayer] <= 90) {
            // The bracketed sum times a table entry times the step count, divided by 2500 with
            // 1250 added first, rounds the product to the nearest pixel instead of truncating. For
            // example, 24 * 100 * 1 = 2400, and (2400 + 1250) / 2500 = 1.
            x = ((chargeLevel[currentPlayer] + angleOffset) * cosTable2[90 - aimAngles2[currentPlayer]] * effectFrame + 1250)
                    / 2500;
            // The cosTable value for this step is subtracted from the rise. It grows with
            // effectFrame, so the path bends downward over time.
            y = ((chargeLevel[currentPlayer] + angleOffset) * cosTable2[aimAngles2[currentPlayer]] * effectFrame + 1250) / 2500
                    - cosTable[effectFrame];
        } else {
            // Angles above 90 aim left, so the angle is mirrored with 180 - angle, the same tables
            // are reused, and the horizontal step is negated.
            x = -((chargeLevel[currentPlayer] + angleOffset) * cosTable2[90 - (180 - aimAngles2[currentPlayer])] * effectFrame + 1250)
                    / 2500;
            y = ((chargeLevel[currentPlayer] + angleOffset) * cosTable2[180 - aimAngles2[currentPlayer]] * effectFrame + 1250)
                    / 2500 - cosTable[effectFrame];
        }

        targetX = originX + x;
        // Screen y grows downward, so the upward rise is subtracted from the launch point.
        targetY = originY - y;

        // 检测结果为 0 时再求下一步位置并继续
        if (findPath(1) == 0) {
            repaintRegion(0, 0, 128, 128);
            int result = 0;
            int b = 0;
            effectFrame++;
            // 求炮弹轨道上的位置(x,y)
            if (aimAngles2[currentPlayer] <= 90) {
                result = ((chargeLevel[currentPlayer] + angleOffset) * cosTable2[90 - aimAngles2[currentPlayer]] * effectFrame + 1250)
                        / 2500;
                b = ((chargeLevel[currentPlayer] + angleOffset) * cosTable2[aimAngles2[currentPlayer]] * effectFrame + 1250) / 2500
                        - cosTable[effectFrame];
            } else {
                result = -((chargeLevel[currentPlayer] + angleOffset) * cosTable2[90 - (180 - aimAngles2[currentPlayer])] * effectFrame + 1250)
                        / 2500;
                b = ((chargeLevel[currentPlayer] + angleOffset) * cosTable2[180 - aimAngles2[currentPlayer]] * effectFrame + 1250) / 2500
                        - cosTable[effectFrame];
            }

            shotX = originX + result;
            shotY = originY - b;

            display.callSerially(this);
        } else {
            beginFlight();
        }
    }

    /**
     * 更新风力
     */
    private void updateWind() {
        // Wind changes only on player 0's turn. This gives one change per full round, because
        // switchPlayer calls this right after the turn passes.
        if (currentPlayer == 1)
            return;

        int i = 0;
        int j = 0;
        // The step is 1 to 7 in the current direction. For example, wind 10 with a step of +5
        // gives 15, which is clamped to 12, and the direction turns to -1.
        j = randomBelow(7) + 1; // 随机步长
        i = windDirection * j;
        // cursorShift holds the wind value from before this change.
        cursorShift = windForce;
        windForce = windForce + i;

        // 风力到达上下限时反转变化方向
        if (windForce >= 12) {
            windForce = 12;
            windDirection = -1;
        } else if (windForce <= -12) {
            windForce = -12;
            windDirection = 1;
        }
    }

    // 同一玩家重新开始一回合
    private void beginRound() {
        needsRedraw = true;
        effectState = 0;
        // The turn is restarted without switching players, so the card's skip timer is reset the
        // same way switchPlayer resets it.
        cards[currentPlayer].skipTimer = cardSkip;

        aiming = false;
        lockAngle = false;
        centerCameraOn(currentPlayer);

        // 刷图
        repaintRegion(0, 0, 128, 128 - bottomBarHeight);
        loadBombImage();
        sleepMillis(500L);
        frameTimer = 55;

        // Power goes back to this player's base value at the start of each repeated turn.
        chargeLevel[currentPlayer] = basePowers[currentPlayer];

        display.callSerially(this);
    }

    /** 换人 */
    private void switchPlayer() {
        // 恢复暂存的风力
        if (effectState != 0 && players[currentPlayer].count == 4)
            windForce = savedWind;

        // 返回原来的角度
        aimAngles2[currentPlayer] = prevHeading[currentPlayer];
        hideTarget = false;
        // When the card's skip timer equals activeState, the same player goes again and none of
        // the switch steps below run.
        if (cards[currentPlayer].skipTimer == activeState) {
            beginRound();
            return;
        }

        flying = false;
        cancelled = false;
        confirmFlag = false;
        menuLocked = false;
        running = false;

        chargeLevel[currentPlayer] = 0;
        effectState = 0;

        cards[currentPlayer].skipTimer = cardSkip;

        // 切换到下一位玩家
        currentPlayer = 1 - currentPlayer;

        // 当前选中的炮弹已用完时取消选择
        for (int i = 0; i < portriss.gridSize; i++) {
            if (players[currentPlayer].count != 0
                    && players[currentPlayer].weights[i] == players[currentPlayer].count
                    && players[currentPlayer].values[players[currentPlayer].weights[i]] == 0) {
                players[currentPlayer].count = 0;
                break;
            }
        }

        activeSide = currentPlayer;

        cooldown[currentPlayer] = 25;

        updateWind();

        // Enemy units are collected only when player 1 is the computer: in mission mode, or in
        // battle mode with volume set to 1.
        if (gameMode == 0 && currentPlayer == 1 || gameMode == 1 && gameState.volume == 1 && currentPlayer == 1) {
            collectEnemyUnits();
        }

        releaseBombImages();

        // A bomb image is loaded only for a human player. That is player 0, or either player in
        // battle mode with volume set to 0.
        if (currentPlayer == 0 || gameMode == 1 && gameState.volume == 0) {
            loadBombImage();
        }

        frameTimer = 57;
        debugMode = false;
        display.callSerially(this);
    }

    // ===== （1）显示部分 =====

    /**
     * 释放标题画面的图片
     */
    public final void releaseTitleImage() {
        canvasImage = null;
        System.gc();
    }

    /** 开机画面 */
    public final void drawIntro(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 128, 128);

        // Intro phases 2–19 show the splash image, and phases 20–69 show the title. Phases 20–45
        // draw the strip rotating, with the angle step going from 0 to 25. After that it is drawn
        // still.
        if (phase > 1 && phase < 20) {
            g.drawImage(backgroundImage2, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
        }

        // 显示游戏标题
        if (phase >= 20 && phase < 70) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(titleImage, 10, 5, Graphics.TOP | Graphics.LEFT);
            if (phase <= 45) {
                drawRotatedStrip(g, phase - 20, 25, true, backgroundImage3, (128 - backgroundImage3.getWidth()) >> 1,
                        (128 - backgroundImage3.getHeight()) >> 1, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                g.drawImage(backgroundImage3, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        // While phase is between 1 and 69, the next frame is queued. Phase 0 stops the animation.
        if (phase > 0 && phase < 70) {
            display.callSerially(this);
        }

        // 加载一部分数据
        if (phase == 69) {
            phase = 0;

            // 释放开机画面的图片
            backgroundImage3 = null;
            titleImage = null;
            backgroundImage2 = null;
            System.gc();

            InputStream is = null;
            byte[] rns = (byte[]) null;
            byte[] crc = (byte[]) null;
            try {
                is = getClass().getResourceAsStream("/palette_1.dat");
                baseData = new byte[780];
                // Each file is read with one read call into a fixed-size buffer. Any exception is
                // swallowed, so a buffer that failed to fill stays null or partly filled, and
                // ImageAssets still receives it.
                is.read(baseData, 0, 780);
                is.close();

                is = getClass().getResourceAsStream("/rns.dat");
                rns = new byte[268];
                is.read(rns, 0, 268);
                is.close();

                is = getClass().getResourceAsStream("/crc.dat");
                crc = new byte[1024];
                is.read(crc, 0, 1024);
                is.close();
            } catch (Exception ex) {
            }
            imageLoader = new ImageAssets(baseData, rns, crc);
            gameState = new SaveData();
            frameTimer = 2;
        }
    }

    /** 首次调用时加载标题图片 */
    public final void loadTitle() {
        // The title image is loaded only on the first call, when the counter is 0. Every call
        // still moves the counter forward.
        if (activePlayer2 == 0 && canvasImage == null) {
            try {
                canvasImage = Image.createImage("/portriss_title.png");
            } catch (Exception ex) {
            }
        }
        activePlayer2++;
    }

    // 前进一位
    private void advanceFrame() {
        activePlayer2++;
    }

    // 显示 Press any key
    private void drawPressKey(Graphics g) {
        playSound(levelData);

        // 平底色
        g.setColor(0x202050);
        g.fillRect(0, 0, 128, 128);

        // 标题图
        drawImageSafe(g, canvasImage, 64, 83, 33);

        /** Press any key */
        g.setColor(0xffffff);
        g.drawString("按任意键继续", 64, 123, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // 主菜单
    public final void drawMainMenu(Graphics g) {
        String[] menuItems = {"1开始游戏", "2游戏帮助", "3游戏设置", "4排行榜", "5关于", "6游戏退出"};
        clearScreen2(g);
        // 画选择箭头
        g.setColor(0xffffff);
        // The arrow's x position moves with column, which gives the cursor a small shift per
        // column. Each menu row is 20 pixels tall.
        g.drawString(">>", column * 2 + 4 + 5, mainMenuIndex * 20 + 7, Graphics.TOP | Graphics.LEFT);

        // 画选项
        for (int i = 0; i < 6; i++) {
            // 选中项高亮
            if (mainMenuIndex == i) {
                g.setColor(0x20d8ff);
                g.fillRect(41, 4 + 20 * i, 57, 14);
            } else {
                g.setColor(0xffB700);
                g.fillRect(41, 4 + 20 * i, 57, 14);
            }
            g.setColor(0xffffff);
            g.drawString(menuItems[i], 43 + 1, 5 + 20 * i + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** 游戏模式菜单 */
    public final void drawModeMenu(Graphics g) {
        String[] menuItems = {"1任务模式", "2对战模式", "开始游戏"};
        clearScreen2(g);

        // 画选择箭头
        g.setColor(0xffffff);
        g.drawString(">>", column * 2 + 10, 46 + 20 * gameMode, Graphics.TOP | Graphics.LEFT);

        // 标题背景
        g.setColor(0x20d8ff);
        g.fillRect(39, 12, 50, 12);

        // 画标题
        g.setColor(0xffffff);
        g.drawString(menuItems[2], 64, 12, Graphics.TOP | Graphics.HCENTER);

        // 菜单
        for (int i = 0; i < 2; i++) {
            g.drawString(menuItems[i], 64, 46 + 20 * i, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // 格式化两位数
    private String padTwoDigits(int i) {
        String s = "";
        // Values under 10 get a leading zero, for example 7 becomes "07". Negative values would
        // pass through unpadded.
        if (i < 10) {
            s = new StringBuffer().append("0").append(String.valueOf(i)).toString();
        } else {
            s = String.valueOf(i);
        }
        return s;
    }

    // 根据按键设置声音选项后切换画面
    public final void handleSoftKey(int i) {
        // Keys -5 and -6 turn sound on and -7 turns it off. Both paths then run the same six-step
        // title load and go to screen 5. Any other key is ignored.
        if (i == -5 || i == -6) {
            gameState.soundLevel = 1;
            frameTimer = 3;

            activePlayer2 = 0;
            animStep = 6;
            for (int i1 = 0; i1 < animStep; i1++) {
                loadTitle();
                repaintRegion(0, 0, 128, 128);
            }

            frameTimer = 5;
            repaintRegion(0, 0, 128, 128);
        } else if (i == -7)
        {
            gameState.soundLevel = 0;
            frameTimer = 3;

            activePlayer2 = 0;
            animStep = 6;
            for (int i1 = 0; i1 < animStep; i1++) {
                loadTitle();
                repaintRegion(0, 0, 128, 128);
            }

            frameTimer = 5;
            repaintRegion(0, 0, 128, 128);
        }
    }

    // 确认键处理
    private void handleFireKey(int i) {
        if (i == -5) {
            handleBack();
        }
    }

    // 画存档记录的画面
    private void drawRecords(Graphics g) {
        clearScreen2(g);

        // 底色
        for (int i = 0; i < 3; i++) {
            // 选中项高亮
            if (i == levelIndex && column == 0) {
                g.setColor(0x6f9000);
                g.fillRect(9, 3 + 36 * i, 114, 36);
            } else {
                g.setColor(0x8f6800);
                g.fillRect(9, 3 + 36 * i, 114, 36);
            }
        }
        g.setColor(0xffb700);
        g.drawRect(7, 2, 114, 108);
        for (int i = 0; i < 3; i++) {
            g.setColor(0xffb700);
            g.drawRect(8, 3 + 36 * i, 114, 36);

            // 空记录
            if (gameState.profiles[i].state == 0) {
                g.drawString("记录为空", 42, 3 + 36 * i + 5, Graphics.TOP | Graphics.LEFT);
            } else {
                // 已通关
                if (gameState.profiles[i].level == 20) {
                    g.drawString("完成", 62, 3 + 36 * i + 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("关卡", 62, 3 + 36 * i + 0 + 2, Graphics.TOP | Graphics.LEFT);
                }

                // 未通关时显示关卡号
                if (gameState.profiles[i].level != 20) {
                    g.drawString((new StringBuffer()).append(gameState.profiles[i].level + 1).toString(), 87, 3 + 36
                            * i + 2, Graphics.TOP | Graphics.LEFT);
                }

                // 难度(0:容易, 1:一般, 2:困难)
                String s4;

                if (gameState.profiles[i].difficulty == 0) {
                    s4 = "容易";
                } else if (gameState.profiles[i].difficulty == 1) {
                    s4 = "一般";
                } else {
                    s4 = "困难";
                }
                g.drawString(s4, 20, 3 + 36 * i + 2, Graphics.TOP | Graphics.LEFT);

                // 时:分:秒
                String s3 = (new StringBuffer(String
                        .valueOf(padTwoDigits(gameState.profiles[i].playTime / 3600)))).append(":")
                        .append(padTwoDigits((gameState.profiles[i].playTime % 3600) / 60)).append(":")
                        .append(padTwoDigits(gameState.profiles[i].playTime % 60)).toString();

                g.drawString((new StringBuffer("时间")).append(s3).toString(), 62, 3 + 36 * i + 20,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /** 排行榜画面 */
    private void drawRanking(Graphics g) {
        clearScreen2(g);

        // 标题背景
        g.setColor(0x20d8ff);
        g.fillRect(39, 12, 50, 12);

        g.setColor(0xffffff);
        g.drawString("排行榜", 64, 12, Graphics.TOP | Graphics.HCENTER); // 标题文字

        g.setColor(0xffffff);
        scores[0] = gameState.profiles[0].score;
        scores[1] = gameState.profiles[1].score;
        scores[2] = gameState.profiles[2].score;

        for (int i = 0; i < 3; i++) {
            // The inner loop runs j up to 3, so scores needs at least 4 entries. This selection
            // pass sorts from high to low. Equal scores are swapped too.
            for (int j = i + 1; j < 3 + 1; j++) {
                // 如果排在后面的不小于现在的排名则交换
                if (scores[i] <= scores[j]) {
                    int temp = scores[i];
                    scores[i] = scores[j];
                    scores[j] = temp;
                }
            }

            g.setColor(0xffffff);
            // The same string is drawn twice, one pixel apart, to make the text bold.
            g.drawString((new StringBuffer("第 ")).append(i + 1).append(" 名  ").append(scores[i]).toString(),
                    32 + 2, 30 + 1 + 25 * i, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString((new StringBuffer("第 ")).append(i + 1).append(" 名  ").append(scores[i]).toString(),
                    32 + 3, 30 + 1 + 25 * i, Graphics.TOP | Graphics.LEFT);
        }

        // The player's score comes from the profile chosen by levelIndex. Other values show no
        // line.
        if (levelIndex == 0) {
            g.setColor(0xffffff);
            g.drawString((new StringBuffer("你的分数是：")).append(gameState.profiles[0].score).append(" 分").toString(),
                    64, 98, Graphics.TOP | Graphics.HCENTER);
        } else if (levelIndex == 1) {
            g.setColor(0xffffff);
            g.drawString((new StringBuffer("你的分数是：")).append(gameState.profiles[1].score).append(" 分").toString(),
                    64, 98, Graphics.TOP | Graphics.HCENTER);
        } else if (levelIndex == 2) {
            g.setColor(0xffffff);
            g.drawString((new StringBuffer("你的分数是：")).append(gameState.profiles[2].score).append(" 分").toString(),
                    64, 98, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** 任务模式菜单 */
    public final void drawContinueMenu(Graphics g) {
        String[] menuItems = {"1新游戏", "2继续游戏", "任务模式"};
        clearScreen2(g);

        // 画选择箭头 ">>"
        g.setColor(0xffffff);
        g.drawString(">>", column * 2 + 10, 46 + 20 * gameMenuIndex, Graphics.TOP | Graphics.LEFT);

        // 标题背景
        g.setColor(0x20d8ff);
        g.fillRect(39, 12, 50, 12);

        // 画标题
        g.setColor(0xffffff);
        g.drawString(menuItems[2], 64, 12, Graphics.TOP | Graphics.HCENTER);


        // 菜单
        for (int i = 0; i < 2; i++) {
            g.drawString(menuItems[i], 64, 46 + 20 * i, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** 对战模式菜单 */
    public final void drawBattleMenu(Graphics g) {
        String[] menuItems = {"1对战开始", "2对战设置", "对战模式"};
        clearScreen2(g);

        // 画选择箭头
        g.setColor(0xffffff);
        g.drawString(">>", column * 2 + 10, 46 + 20 * battleMenuIndex, Graphics.TOP | Graphics.LEFT);

        // 标题背景
        g.setColor(0x20d8ff);
        g.fillRect(39, 12, 50, 12);

        // 画标题
        g.setColor(0xffffff);
        g.drawString(menuItems[2], 64, 12, Graphics.TOP | Graphics.HCENTER);

        // 菜单
        for (int i = 0; i < 2; i++) {
            g.drawString(menuItems[i], 64, 46 + 20 * i, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // 对战设置
    private void drawSettings(Graphics g) {
        String[] menuItems3 = {"1人物", "2等级", "3模式"};
        String[] menuItems4 = {"随机", "自选"};
        String[] menuItems5 = {"人对人", "人对机"};
        clearScreen2(g);

        if (column == 0) {
            g.setColor(0x6f9000);
            g.fillRect(4 + 12, 32 + 20 * activePlayer2, 37, 14);
            g.fillRect(65, 32 + 20 * activePlayer2, 53, 14);
        }

        g.setColor(0xffb700);
        g.drawRect(4, 11, 118, 81);
        g.drawString("开始设置", 64, 13, Graphics.TOP | Graphics.HCENTER);
        g.drawRect(4, 92, 118, 14);

        for (int i1 = 0; i1 < 3; i1++) {
            g.setColor(0xffb700);
            g.drawRect(4 + 11, 30 + 20 * i1, 39, 17);
            g.drawRect(63, 30 + 20 * i1, 56, 17);

            g.setColor(0xffffff);
            g.drawString(menuItems3[i1], 24, 30 + 3 + 20 * i1, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(menuItems4[gameState.unlocked], 65, 32, Graphics.TOP | Graphics.LEFT);
        g.drawString((new StringBuffer()).append(gameState.difficulty + 1).append("级").toString(), 65, 52,
                Graphics.TOP | Graphics.LEFT);
        g.drawString(menuItems5[gameState.volume], 65, 72, Graphics.TOP | Graphics.LEFT);
    }

    /** 难度选择 */
    public final void drawDifficulty(Graphics g) {
        String[] menuItems5 = {"1简单", "2一般", "3困难", "难度"};
        clearScreen2(g);

        // 画选择箭头
        g.setColor(0xffffff);
        g.drawString(">>", column * 2 + 10 + 9, 46 + 20 * difficulty, Graphics.TOP | Graphics.LEFT);

        // 标题背景
        g.setColor(0x20d8ff);
        g.fillRect(39, 12, 50, 12);

        // 标题
        g.setColor(0xffffff);
        g.drawString(menuItems5[3], 64, 12, Graphics.TOP | Graphics.HCENTER);

        // 3个选项
        for (int i = 0; i < 3; i++) {
            g.drawString(menuItems5[i], xOffset + 22 + 21, 46 + 20 * i, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** 炮弹选择面板 */
    private void drawBattlePanel(Graphics g) {
        if (helpState == 52) {
            drawGameFrame(g);
        }

        g.setColor(0x0);
        g.fillRect(4, 12 + panelOffsetY, 119, 115);
        g.setColor(0xffd600);
        g.drawRect(4, 12 + panelOffsetY, 119, 115);
        g.drawLine(4, 12 + panelOffsetY + 30, 123, 12 + panelOffsetY + 30);
        g.drawLine(4, 12 + panelOffsetY + 47, 123, 12 + panelOffsetY + 47);
        // 还有上一页时画向上的箭头
        if (activePlayer2 >= 4) {
            g.setColor(0x00d8ff);
            g.drawLine(109, 20 + panelOffsetY + 7, 118, 20 + panelOffsetY + 7);
            g.drawLine(109, 20 + panelOffsetY + 7, 114, 20 + panelOffsetY);
            g.drawLine(114, 20 + panelOffsetY, 118, 20 + panelOffsetY + 7);
        }
        // 还有下一页时画向下的箭头
        if (activePlayer2 / 4 < (players[currentPlayer].total - 1) / 4) {
            g.setColor(0x00d8ff);
            g.drawLine(109, 28 + panelOffsetY, 118, 28 + panelOffsetY);
            g.drawLine(109, 28 + panelOffsetY, 113, 28 + panelOffsetY + 7);
            g.drawLine(118, 28 + panelOffsetY, 113, 28 + panelOffsetY + 7);
        }

        if (column == 0) {
            g.setColor(0x6f9000);
            g.fillRect(12 + 24 * (activePlayer2 % 4), 18 + panelOffsetY, 21, 19);
        }
        // weights maps a slot index to a shell type, and the type selects the name, the
        // description and the 13-pixel-wide icon column.
        int k1 = players[currentPlayer].weights[activePlayer2];
        g.setColor(0xffffff);
        g.drawString(shellNames[k1], 64, 45 + panelOffsetY, Graphics.TOP | Graphics.HCENTER);
        drawWrappedText(g, shellDescriptions[k1], 11, 64 + panelOffsetY, 104);

        // The loop draws at most four slots on the current page and stops at total.
        for (int i = 0; i < 4 && activePlayer2 / 4 * 4 + i < players[currentPlayer].total; i++) {
            int i1 = players[currentPlayer].weights[activePlayer2 / 4 * 4 + i];
            drawClippedImage(g, buttonImage, 15 + 24 * i, 21 + panelOffsetY, 13, 13, i1 * 13, 0);
            // A count of -1 means unlimited, so no number is drawn.
            if (players[currentPlayer].values[i1] != -1) {
                g.setColor(0x00b700);
                g.drawString((new StringBuffer()).append(players[currentPlayer].values[i1]).toString(),
                        15 + 12 + 24 * i, 30 + panelOffsetY - 3, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(0xffd600);
            g.drawRect(12 + 24 * (i % 4), 18 + panelOffsetY, 21, 19);
        }
    }
}
