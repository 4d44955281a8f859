/*
 * Runs a two-tank artillery game on a 128x128 full-screen canvas as a state machine keyed by
 * currentScreen. keyPressed routes each key to the handler for the current screen, paint draws
 * that screen, and run, queued through Display.callSerially, advances one animation frame and
 * queues itself again. Battles take place on a 296x106 terrain bitmap that blasts carve away, and
 * shell paths are computed in fixed point from degree tables, wind and a squared gravity term.
 * Most battle state is static, with index 0 or 1 for each side. The computer plans by simulating
 * shots, then goes through the same charge, flight and impact steps as a human.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Battle canvas fields: images, sound, game state, lookup tables and counters.
public final class BattleCanvas extends FullCanvas implements Runnable {

    /**
     * Sine values scaled by 1024, one entry per step of a turn split into angleCount steps.
     * initSineTable fills it once, and it is read only through sin().
     */
    public static short[] sinTable = null;
    /**
     * Number of steps in a full turn for sinTable. initSineTable derives halfAngleCount and
     * quarterAngleCount from it, so a new value needs the table rebuilt.
     */
    public static int angleCount = 360;
    public static int halfAngleCount = 0;
    public static int quarterAngleCount = 0;
    /**
     * initSineTable sets this to true. drawWaveImage compares its horizontal argument with it to
     * choose between wiping rows and wiping columns, so passing true wipes rows.
     */
    public static boolean rowWaveFlag;
    // ==========================================================
    // --- 状态 ---
    // ==========================================================
    /** 开机动画帧计数 */
    public byte phase = 0;
    /** 开机画面图片 */
    public Image splashImage = null;
    /** 开机画面标题图 */
    public Image titleImage = null;
    /** 开机画面以波形显示的图片 */
    public Image waveLogoImage = null;
    /** 底部操作栏的高度 */
    public int bottomBarHeight;
    /**
     * Drill-shell sprite with 13-pixel frames. loadBombImage loads it lazily when shell 2 is
     * selected, and releaseBombImages drops it at each impact and player switch.
     */
    public Image drillBombImage;
    /** 炮弹图标图片 */
    public Image shellIconImage;
    /**
     * Frog-shell sprite (shell 4) with 11-pixel frames. Like the other bomb images, it is loaded
     * on demand and released after each shot.
     */
    public Image frogBombImage;
    /**
     * Homing-shell sprite (shell 3) with 11-pixel frames. drawProjectile plays them backward when
     * the shooter faces left.
     */
    public Image missileBombImage;
    /**
     * Card icon sheet. Each card kind takes 26 pixels, one 13-pixel frame per facing, and the
     * repair frame starts at x 52.
     */
    public Image itemImage;
    /**
     * Health gauge strip. drawTank copies a 2-pixel-high slice starting at source row 2, as wide
     * as the remaining share of 20 pixels.
     */
    public Image hpGaugeImage;
    /**
     * Two 22-pixel aura frames drawn around a double-damage shell, alternating with flightStep.
     */
    public Image powerupImage;
    /**
     * Strip of 18-pixel explosion frames, shared by impact blasts (frame = animFrame), launch
     * smoke and tank debris.
     */
    public Image explosionImage;
    /**
     * Small marker used for the five aim dots and for the wind and power markers in the status
     * bar.
     */
    public Image directionDotImage;
    public Image backgroundImage5;
    // --- 图片资源 ---
    /** 标题画面图片 */
    public Image canvasImage;
    public Image cannonImage;
    /**
     * One sprite sheet per player, split into six equal frames. The left half faces right and the
     * right half faces left, with three walk frames in each half.
     */
    public Image[] cannonImages;
    // Terrain bitmap, 296 columns wide, eight rows per byte; a set bit is cleared terrain
    public byte[] mapData;
    // --- 数据容器 ---
    /** 存档与设置 */
    public SaveData gameState;
    /**
     * Per-player cannon lists. availableCannons holds the usable cannon types packed from the
     * front, availableCount counts them, and selectedCannon is the type in play.
     */
    public Slot[] cannons;
    /**
     * Per-player shell stock. values holds the count for each shell type (-1 for the unlimited
     * shell 0), availableShells holds the stocked types packed from the front, and selectedShell
     * is the type to fire.
     */
    public Grid[] shellStocks;
    /**
     * Image loader created at the end of the intro from the palette chunk and two other data
     * resources. loadNextAsset swaps its palette chunk while the crater image loads.
     */
    public ImageAssets imageLoader;
    // --- 系统引用 ---
    /** 设备显示对象 */
    public Display display;
    /** MIDlet 对象 */
    public portriss midlet;
    /**
     * Set while a battle animation, a computer turn or an overlay is under way. It is cleared
     * where the idle battle screen or a menu takes over again.
     */
    public boolean running = false;
    /**
     * Keeps a tank drawn after its health reaches zero, during applyHit's half-second pause before
     * the debris explosion.
     */
    public boolean deadTankVisible = false;
    /**
     * During the computer's turn, drawHud shows the status bar only while this is set.
     */
    public boolean hudVisible = false;
    /**
     * Screen to return to after a message, the pause screen or the in-game menu. Overlay painters
     * also read it to decide what to draw underneath.
     */
    public int previousScreen;
    /**
     * Sideways nudge of the menu cursor arrows, 2 pixels per unit. List screens draw their
     * highlight boxes only while it is 0.
     */
    public int column;
    public int attackMode = 0;
    /**
     * Per-player card stock. values counts each of the three card kinds, availableCards holds the
     * stocked kinds packed from the front, and selectedCard holds the chosen kind plus one, so 0
     * means none.
     */
    private Tally[] cards;
    // ==========================================================
    // --- 游戏控制变量 ---
    // ==========================================================
    /** 画面状态编号 */
    public int currentScreen;
    /**
     * Mission index used to pick the map and palette: an odd value loads the smaller map resource,
     * and stageIndex % 5 picks the palette variant. Versus matches pick it at random from 0 to 19.
     */
    public int stageIndex;
    // --- 菜单状态 ---
    /** 对战菜单位置 */
    public int battleMenuIndex;
    /**
     * The player choosing a cannon on screen 35. In versus mode it goes from 0 to 1 before the
     * round starts.
     */
    public int activePlayer;
    /** 选中的存档位置 */
    public int profileIndex;
    /**
     * Set by resolveImpact when the latest blasts damaged either tank. A frog shell that hit
     * nobody gets its hop based on this.
     */
    public boolean anyHit;
    /**
     * While set, run() returns at once, so queued animation frames stop until showNotify clears
     * it.
     */
    public boolean paused = false;
    /**
     * Guards paint against re-entry: a paint that arrives while another is running draws nothing.
     */
    public boolean painting = false;
    /**
     * Shots fired by each player while statusActive is set. scrollCamera clears the status once
     * this reaches 2.
     */
    public int[] statusShots = new int[2];
    public int[] hitCounts = new int[2];
    /**
     * While this is set for a player, scrollCamera deals 10 damage at the start of that player's
     * turn, and scoreTargets adds 10 to every blast that reaches the player.
     */
    public boolean[] statusActive = new boolean[2];
    public long pvpTimeMs;
    public long frameTimeMs;
    /**
     * Tune data handed to the Nokia Sound constructor in createSound.
     */
    public byte[] titleTune = null;
    public byte[] zipData;
    /** 排行榜排序用 */
    public int[] scores;
    /** 炮弹名称 */
    public static String[] shellNames = { "普通弹", "钻孔弹", "燃料弹", "导火弹", "跳跃弹" };
    /**
     * There are three cannon names, so any index chosen into this array, such as
     * Slot.selectedCannon, must lie between 0 and 2.
     */
    public static String[] cannonNames = { "卡瑞特", "公爵", "蒂格达" };
    /**
     * Card descriptions indexed by card kind 0 to 2, which is selectedCard minus one.
     */
    public static String[] cardDescriptions = { "发射两次被选中的炮弹", "炮弹的摧毁力升高两倍", "角色的生命值恢复20%" };
    /**
     * Shell descriptions indexed by shell type 0 to 4, in the same order as shellNames.
     */
    public static String[] shellDescriptions = {
                "可以无限制地使用的标准炮弹",
                "在落地点，顺着炮弹方向，穿进地面",
                "比钻孔弹更能深入地穿过地面进入",
                "角色进入范围内，飞往角色的方向",
                "如果没有攻破敌人，向敌人方向跳跃一次",
            };
    // 普通弹,钻孔弹,燃料弹,导火弹,跳跃弹
    public int cardNone;
    // --- 绘图临时变量 ---
    public int cardDoubleShot;
    /**
     * The constructor assigns the card ids: 0 none, 1 double shot, 2 double damage, 3 repair.
     * Using any id other than none counts down values[id - 1].
     */
    public int cardDoubleDamage;
    public int cardRepair;
    public int spawnX;
    public int spawnY;
    /**
     * Added to the charge in every trajectory formula. The constructor sets it to 5, so a zero
     * charge still launches at speed 5.
     */
    public int powerOffset;
    /**
     * Spread of the random error added to the computer's chosen power. initRound sets it from
     * difficulty and opponent level, and tryShot adds more when the target has moved.
     */
    public int aiHandicap;
    public int moveDelay;
    public int moveStep;
    public int iconOffset;
    /**
     * Left margin that centres a panelWidth-wide panel: (128 - 120) / 2 = 4. The difficulty
     * options use it as their x base.
     */
    public int xOffset;
    public int backX;
    /** 面板纵向偏移 */
    public int panelOffsetY;
    public int tipIndex;
    /** 主菜单位置 */
    public int mainMenuIndex;
    /**
     * Help page 0 to 2. drawHelp shows lines helpPage * 4 to helpPage * 4 + 3.
     */
    public int helpPage;
    /**
     * Row of the in-game menu, 0 to 4, wrapping in both directions.
     */
    public int menuSelection;
    /**
     * Number of segments in the loading bar, 10 pixels each. useRepairCard also uses it to count
     * its four animation frames.
     */
    public int loadingSteps;
    /**
     * Settings row 0 to 3: sound, speed, aim accuracy and hit zone.
     */
    public int settingsMenuIndex;
    /** 游戏模式: 0:任务模式, 1:对战模式 */
    public int gameMode;
    /** 难度选择位置: 0:简单, 1:一般, 2:困难 */
    public int difficulty;
    /** 任务模式菜单位置 */
    public int gameMenuIndex;
    /**
     * Debris offsets for the tank explosion: four pieces by five steps, in pixels from the dying
     * tank's centre, with y growing upward. buildTrajectoryTables fills them and
     * runExplosionSequence frees them.
     */
    public int[][] trailX;
    public int[][] trailY;
    /**
     * Set once the homing shell has re-aimed at the opponent. For the rest of that flight there is
     * no second re-aim, no wind and no launch smoke.
     */
    public boolean homingLocked;
    public boolean needsRedraw;
    public int[] bombCount;
    public int barrelCount;
    public int menuStep;
    public int selectedLevelIndex;
    public int selectedCannonType;
    /**
     * Left edge of the view in map pixels, kept between 0 and 168 because the map is 296 wide and
     * the screen is 128.
     */
    public static int cameraX;
    /**
     * Top edge of the view in board coordinates, between 0 and boardBottom - viewHeight. With the
     * constructor's layout that is 176 - 95 = 81.
     */
    public static int cameraY;
    // --- 战斗变量 ---
    /** 当前回合的玩家 */
    public static int currentPlayer;
    /** 风力, 范围 -12~12 */
    public static int windForce;
    /** 暂存的风力 */
    public static int savedWind;
    /**
     * Wind value before the latest change. The status bar draws a marker at 64 + previousWind next
     * to the current wind bar.
     */
    public static int previousWind;
    public static int selectedWeapon;
    /**
     * Each two-element int array is sized for exactly two sides, so any index kept for them, such
     * as currentPlayer or cameraSide, must stay at 0 or 1.
     */
    public static int[] health = new int[2];
    /**
     * Maximum health, 400 plus 4 per level. Repair heals a fifth of it, and the health bar is
     * scaled against it.
     */
    public static int[] healthMax = new int[2];
    public static int[] reloadTime = new int[2];
    /**
     * Rounds won by each side in versus play. Equal health counts as a win for the second player.
     */
    public static int[] playerWins = new int[2];
    /**
     * The tank scrollCamera glides toward. switchPlayer sets it to the new player, and key 0
     * toggles it.
     */
    public static int cameraSide;
    public static int lastChoice;
    /**
     * Walk direction for stepTank: 0 right, 1 left, 4 stop. Releasing a key sets 4.
     */
    public static int moveDirection;
    public static int lastAxisY;
    /**
     * Heading of the last flight segment, counterclockwise from the positive x axis. endFlight
     * sets it for drill shells so resolveImpact can place extra blasts further along it.
     */
    public static int impactAngle;
    /**
     * Walk animation frame, 0 to 2, advanced on each successful step.
     */
    public static int[] walkFrame = new int[2];
    /** 发射角度 */
    public static int[] aimAngles = new int[2];
    /** 保存的角度 */
    public static int[] prevHeading = new int[2];
    /** 发射力度 */
    public static int[] chargeLevel = new int[2];
    /** 初始力度 */
    public static int[] basePowers = new int[2];
    /**
     * Pixels the player may still walk this turn. switchPlayer grants 25, and the red status bar
     * is this many pixels wide.
     */
    public static int[] movesLeft = new int[2];
    /**
     * Left edge of each tank's 15x13 box in map columns. The tank centre used for aiming and
     * blasts is posX + 7.
     */
    public static int[] posX = new int[2];
    /**
     * Top edge of each tank's box in board coordinates, where boardTop is map row 0. The centre is
     * posY + 6 and the feet row is posY + 12.
     */
    public static int[] posY = new int[2];
    /**
     * Opponent position when the computer last found a hit, or -1 before the first one. tryShot
     * compares it with the current position to widen the aim error.
     */
    public static int lastTargetX = -1;
    public static int lastTargetY = -1;
    /**
     * 1 when the tank faces left. It picks the sprite half, mirrors aim angles above 90 and
     * reverses the missile frames.
     */
    public static int[] facingLeft = new int[2];
    // --- 动画变量 ---
    /** 弹道步数 */
    public static int flightStep;
    /** 炮弹当前位置 */
    public static int shellX;
    public static int shellY;
    /**
     * Start of the segment traceSegment walks. Each flight frame moves it to the previous shell
     * position.
     */
    public static int startX;
    public static int startY;
    /** 炮弹下一步位置 */
    public static int nextShellX;
    /**
     * nextShellX and nextShellY hold the following point, computed one frame ahead so the heading
     * frame can be taken from the step.
     */
    public static int nextShellY;
    /**
     * Heading frame 0 to 15 of the shell: 0 is up, 4 right, 8 down and 12 left, stepping clockwise
     * by 22.5 degrees.
     */
    public static int projectileFrame;
    public static int nextProjectileFrame;
    /** 发射起点 */
    public static int originX;
    /**
     * originX and originY are the point from which the current path is computed. A homing re-aim
     * or a frog hop moves them.
     */
    public static int originY;
    /** 命中位置 */
    public static int hitX;
    /**
     * hitX and hitY are the impact point, set by traceSegment (the tank pixel nearest the centre)
     * or by isTerrainHit (the first solid pixel). resolveImpact centres blast 0 there.
     */
    public static int hitY;
    /**
     * Frame of the running explosion: drawBlasts uses 0 to 6 and drawExplosion uses 3 to 12.
     */
    public static int animFrame;
    /**
     * Launch smoke position, 3 pixels from the muzzle along the launch heading.
     */
    public static int launchSmokeX;
    public static int launchSmokeY;
    /**
     * Created in the constructor; randomBelow draws from it.
     */
    public static Random random;
    /**
     * Set by scanLedgeHeight when a step would climb more than five pixels or push the tank's top
     * row into terrain.
     */
    public static boolean blocked;
    // --- 标志位 ---
    public static boolean reachedBottom;
    /**
     * Aim dots are drawn only while this is set. Camera pans, falls and the map preview clear it.
     */
    public static boolean aimMarksEnabled;
    /**
     * While set, chargeShot raises the charge every frame. Releasing the key clears it, and the
     * next frame fires.
     */
    public static boolean charging;
    /**
     * True during an animated flight. While it is set, traceSegment in mode 0 returns at once.
     */
    public static boolean flying;
    public static boolean confirmFlag;
    /**
     * Set by key 0. scrollCamera then only recentres on the other tank and returns to idle without
     * running any turn-start steps.
     */
    public static boolean switchingView;
    /**
     * Set by scanLedgeHeight when the feet row touches terrain, and by endFlight on impact.
     */
    public static boolean groundContact;
    /**
     * True when the computer has found a hit that ignores terrain but not yet one that respects
     * terrain. That fallback is used if nothing better turns up.
     */
    public static boolean aiDirectSolution;
    /**
     * Player 0's shots in mission mode. Together with shotsHit it gives the hit percentage and the
     * score penalty.
     */
    public static int shotsFired;
    public static int shotOffsetY;
    public static int shotsHit;
    /**
     * savedPower and savedAngle keep the computer's terrain-ignoring solution, used when no
     * terrain-respecting one is found.
     */
    public static int savedPower;
    public static int savedAngle;
    /**
     * The tank that drawExplosion centres on.
     */
    public static int dyingPlayer;
    public static int delayFrames;
    /**
     * Blast centres for one impact. resolveImpact fills up to four of the seven slots, and
     * missileActive marks which of them count.
     */
    public static int[] missileX;
    public static int[] missileY;
    public static boolean[] missileActive;
    /**
     * Blast radius, 7 or 10. It must match the mask markHitArea picks for the shell, since it also
     * sizes the mask indexing.
     */
    public static int blastRadius;
    /**
     * 0 shows explosion frames 0 to 4. 1 shows frames 0 to 5 and adds frame 6 at the end of
     * resolveImpact.
     */
    public static int blastStyle;
    /**
     * roundStartMillis and roundEndMillis bracket a round; the score and the result time come from
     * their difference.
     */
    public static long roundStartMillis;
    public static long roundEndMillis;
    /**
     * Limits the repair card to one use per turn; switchPlayer clears it.
     */
    public static boolean repairUsed = false;
    public static final int[] frameOffsetX;
    public static final int[] frameOffsetY;
    /**
     * Base damage per shell type at full falloff; scoreTargets scales it by distance.
     */
    public static final int[] weaponDamage;
    /**
     * Indexed [row][cannon type], giving the two shell types each cannon favours: type 0 favours 1
     * and 3, type 1 favours 2 and 4, and type 2 favours 1 and 4.
     */
    public static final int[][] cannonShells;
    public Font font;
    /**
     * Map rows visible above the status bar: 128 - 33 = 95.
     */
    public int viewHeight;
    /**
     * Board row where map row 0 lies: boardBottom - 106, which is 70.
     */
    public int boardTop;
    /**
     * Bottom of the board. The constructor forces it to 176 whenever 128 - bottomBarHeight is
     * smaller, so the map spans board rows 70 to 175.
     */
    public int boardBottom;
    public int lineHeight;
    /**
     * Extra pixels between text lines in menus and wrapped text.
     */
    public int lineSpacing;
    /**
     * Per player, five aim-dot offsets from the tank centre, filled by updateAimVectors. Entry 1
     * is the muzzle, where shots start.
     */
    public static int[][] offsetX;
    public static int[][] offsetY;
    // --- 物理数据表 ---
    /** 弹道下落量表 */
    public static final int[] gravityTable;
    /** 角度系数表 */
    public static final int[] degreeSinTable;
    /**
     * Tangent per degree in thousandths, with MAX_VALUE at 90. Step slopes are bucketed against it
     * into heading frames and angles.
     */
    public static final int[] degreeTanTable;
    /**
     * aimMarkXTable and aimMarkYTable give, for each of five marks and each angle from 0 to 90,
     * the horizontal and upward pixel offsets of that mark from the tank centre.
     */
    public static final int[][] aimMarkXTable;
    public static final int[][] aimMarkYTable;
    /**
     * Raw map resource read in loadNextAsset. drawImagesFromBytes takes the terrain bits and the
     * tile images from it.
     */
    public byte[] mapFileBytes;
    public byte[] data;
    public Image badgeImage;
    /**
     * Disc masks for radius 7 (small) and radius 10 (large) blasts, in mapData's layout.
     * markHitArea ORs their set bits into the terrain.
     */
    public static char[] smallBlastMask;
    public static char[] largeBlastMask;
    public boolean sound_state2;
    /**
     * Nokia Sound built from titleTune; it is null after stopSound.
     */
    public Sound sound;
    public int turntimer;
    public int iLastTime;
    public int lastTimes;
    /**
     * Set by hideNotify. While it is set, startGame's loading loop spins without loading.
     */
    public boolean hideRequested;
    public int soundtip;
    public int key;
    public int windCount;
    public int money;
    public boolean effectActive;
    public int hitCount;
    public long startTime;
    public long lastTime;
    /**
     * scanX and scanY are the spot the computer is evaluating, reached by walking along the
     * terrain from the tank's position.
     */
    public int scanX;
    public int scanY;
    /**
     * 0 when the computer aims right (angles 0 to 85), 1 when it aims left (angles 180 down to
     * 95).
     */
    public int aimDirection;
    /**
     * Shared cursor: the loading step, the list position on selection screens and, on screen 62,
     * the player whose damage is shown.
     */
    public int screenCursor;
    /**
     * Damage each tank takes from the current impact, summed over all active blasts by
     * scoreTargets.
     */
    public int[] damage;
    public Image cannonSelectImage;
    /**
     * Crater picture stamped into the terrain image at each blast. It is loaded while the stage's
     * patched palette is installed.
     */
    public Image holeImage;
    public int panelWidth;
    public int panelHeight;
    /**
     * 780-byte palette chunk read at the end of the intro. buildPatchedData copies it for stage
     * variants.
     */
    public byte[] baseData;
    public byte[] patchedData;
    /**
     * 30 means the first-mission help is pending. handleDifficultyKey sets it, and handleHelpKey
     * clears it after the second page.
     */
    public int tutorialStage;
    public boolean helpVisible;
    public int helpX;
    public int helpY;
    /**
     * Screen that state 100 switches to after its short delay.
     */
    public int pendingScreen;
    public int delayCounter;
    /**
     * Set by hideNotify. showNotify restores state only while it is set.
     */
    public boolean restoreOnShow;
    /**
     * When 52, overlay panels (help, shell choice and card choice) draw the battle frame
     * underneath. hideNotify sets it for those screens.
     */
    public int backdropScreen;
    /**
     * Pan direction for panCamera: 0 right, 1 left, 2 up, 3 down, 4 stop.
     */
    public static int scrollDirection;
    /**
     * Angle key for adjustAngle: 2 raises the barrel, 3 lowers it, 4 stops.
     */
    public static int angleDirection;
    /**
     * Map preview phase: 0 slides right to 168, 1 slides back to 0.
     */
    public static int slideStage;
    public int tutorialPage;
    /**
     * Frog-shell hops taken on this shot, 0 or 1. scoreTargets takes 10 off its damage for each
     * hop.
     */
    public int hopCount;
    /**
     * The savedClip fields form a single clip rectangle shared by saveClip and restoreClip, so a
     * nested save replaces the outer one.
     */
    public int savedClipX;
    public int savedClipY;
    public int savedClipWidth;
    public int savedClipHeight;
    /**
     * Profile level before the last mission win. handleResultKey shows the level-up screen when it
     * differs from the new level.
     */
    public int previousLevel;
    /** 风力变化方向 */
    public static int windDirection;
    /**
     * levels[0] is player 0's level and levels[1] the opponent's. In mission mode they come from
     * the profile's level and mission; in versus mode both are versusLevel.
     */
    public int[] levels = new int[2];
    public static int messageIndex;
    public int lastScreen;

    static {
        // Sine and tangent tables in thousandths, one entry per degree.
        degreeSinTable = new int[91];
        degreeTanTable = new int[91];
        for (int a = 0; a <= 90; a++) {
            // Adding 0.5 before flooring rounds to the nearest value: sin 30 gives 500 and sin 45
            // gives 707.
            degreeSinTable[a] = (int) Math.floor(Math.sin(Math.toRadians(a)) * 1000 + 0.5);
            // tan 45 becomes 1000 and tan 89 about 57290. MAX_VALUE at 90 keeps every ratio at or
            // below the last bucket edge.
            degreeTanTable[a] = a == 90 ? Integer.MAX_VALUE : (int) Math.floor(Math.tan(Math.toRadians(a)) * 1000 + 0.5);
        }
        // Gravity drop in pixels after t steps of flight: 2 px per step squared, so that full power
        // (60) at 45 degrees reaches about the map's width and every flight the computer tries
        // lands within its 30 simulated steps.
        gravityTable = new int[256];
        for (int t = 0; t < gravityTable.length; t++) {
            // Example: after 5 steps the drop is 25 pixels, and after 10 steps it is 100.
            gravityTable[t] = t * t;
        }
        // The five aim marks lie along the barrel from the tank's centre; mark 1 is the muzzle.
        aimMarkXTable = new int[5][91];
        aimMarkYTable = new int[5][91];
        for (int i = 0; i < 5; i++) {
            for (int a = 0; a <= 90; a++) {
                // Mark i lies 6 + 5i pixels from the centre: 6, 11, 16, 21 and 26. At 45 degrees,
                // mark 1 is (11 * 707 + 500) / 1000 = 8 pixels right and 8 up.
                aimMarkXTable[i][a] = ((6 + 5 * i) * degreeSinTable[90 - a] + 500) / 1000;
                aimMarkYTable[i][a] = ((6 + 5 * i) * degreeSinTable[a] + 500) / 1000;
            }
        }
        // Heading frame f points 90 - 22.5 * f degrees; the smoke sits 3 pixels along it.
        frameOffsetX = new int[16];
        frameOffsetY = new int[16];
        for (int f = 0; f < 16; f++) {
            double heading = Math.toRadians(90 - 22.5 * f);
            // Frame 4 gives (3, 0) and frame 0 gives (0, -3); y is negated because screen rows
            // grow downward.
            frameOffsetX[f] = (int) Math.floor(3 * Math.cos(heading) + 0.5);
            frameOffsetY[f] = -(int) Math.floor(3 * Math.sin(heading) + 0.5);
        }
        // The two favoured shells of each cannon type, and the base damage of each shell.
        cannonShells = new int[][] { { 1, 2, 1 }, { 3, 4, 4 } };
        // Damage follows shellNames order: 60, 80, 90, 70, 80.
        weaponDamage = new int[] { 60, 80, 90, 70, 80 };
        offsetX = new int[2][5];
        offsetY = new int[2][5];
        // Round blast masks, (2r + 1) columns of eight-row bytes: radius 10 and radius 7.
        largeBlastMask = blastMask(10);
        // Radius 7 gives a 15-column mask two byte rows deep, 30 chars in all. Radius 10 gives 21
        // columns by three byte rows, 63 chars.
        smallBlastMask = blastMask(7);
    }

    /**
     * Sets bit y % 8 of char size * (y / 8) + x for every (x, y) within radius of the centre,
     * which is the same column and byte-row layout mapData uses.
     */
    private static char[] blastMask(int radius) {
        int size = radius * 2 + 1;
        char[] mask = new char[size * ((size + 7) / 8)];
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                if ((x - radius) * (x - radius) + (y - radius) * (y - radius) <= radius * radius) {
                    mask[size * (y / 8) + x] |= 1 << y % 8;
                }
            }
        }
        return mask;
    }


    /**
     * 差分計算で1024倍の正弦テーブルを作る
     */
    public static final void initSineTable() {
        // Steps a discrete oscillator: value grows by velocity / scale and velocity shrinks by the
        // sample, so sample = value / scale traces 1024 sin. scale is 360 * 10000 / 2 / 31415 =
        // 57, about steps per radian, and velocity starts at 1024 * scale to give amplitude 1024.
        rowWaveFlag = true;
        // With 360 steps, halfAngleCount is 180 and quarterAngleCount is 90, the entries pinned
        // after the loop.
        halfAngleCount = angleCount >> 1;
        quarterAngleCount = halfAngleCount >> 1;
        sinTable = new short[angleCount];
        int scale = angleCount * 10000 / 2 / 31415;
        int velocity = 1024 * scale;
        int value = 0;
        for (int angle = 0; angle < angleCount; angle++) {
            int sample = value / scale;
            sinTable[angle] = (short) sample;
            velocity -= sample;
            value += velocity / scale;
        }
        // Pins the half-turn and three-quarter-turn entries to their exact values to cancel drift.
        sinTable[halfAngleCount] = 0;
        sinTable[halfAngleCount + quarterAngleCount] = -1024;
    }


    /**
     * 画像を1ラインずつ正弦波でずらしながら描画する
     */
    public static final void drawWaveImage(Graphics graphics, int step, int steps, boolean horizontal, Image image, int x, int y, int waves) {
        // Each pass clips to a single line and draws the whole image offset, so one row (or
        // column) shows, shifted by amplitude * sin(angle) / 1024. As step rises to steps, the
        // visible width grows from 0 to full and the amplitude falls from a quarter width to 0.
        // Example: width 100 at step 5 of 25 shows 20 pixels with amplitude 20. angle advances 360
        // * waves / lines per line, giving waves periods over the image.
        int width;
        int height;
        if (horizontal == rowWaveFlag) {
            width = image.getWidth();
            height = image.getHeight();
        } else {
            width = image.getHeight();
            height = image.getWidth();
        }
        int halfWidth = width / 2;
        int lineCount = height;
        int visibleWidth = width * step / steps;
        int amplitude = width * (steps - step) / (steps * 4);
        int angle = 360 * step / steps;
        int angleStep = 360 * waves / lineCount;
        for (int line = 0; line < lineCount; line++) {
            int shift = amplitude * sin(angle) >> 10;
            if (horizontal == rowWaveFlag) {
                graphics.setClip(x + halfWidth - visibleWidth / 2 + shift, y + line - shift, visibleWidth, 1);
                graphics.drawImage(image, x + shift, y - shift, 0);
            } else {
                graphics.setClip(x + line - shift, y + halfWidth - visibleWidth / 2 + shift, 1, visibleWidth);
                graphics.drawImage(image, x - shift, y + shift, 0);
            }
            angle += angleStep;
        }
    }


    /**
     * Wraps with %, which keeps a negative sign in Java, so angle must not be negative.
     */
    public static final short sin(int angle) {
        return sinTable[angle % angleCount];
    }


    /**
     * Order matters here: the sine table must exist before the intro's wave wipe, and the layout
     * values derived from bottomBarHeight feed the camera limits. The intro images load here, but
     * the profiles, the palette data and the image loader appear only at intro phase 69.
     */
    public BattleCanvas(portriss m) {
        byte[] tune = new byte[]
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
        this.titleTune = tune;
        this.scores = new int[4];
        this.cardNone = 0;
        this.cardDoubleShot = 1;
        this.cardDoubleDamage = 2;
        this.cardRepair = 3;
        this.powerOffset = 5;
        this.settingsMenuIndex = 0;
        this.gameMenuIndex = 0;
        this.damage = new int[2];
        this.baseData = null;
        this.patchedData = null;
        this.hideRequested = false;
        this.tutorialStage = 1;
        this.helpVisible = false;
        this.helpX = 0;
        this.helpY = 0;
        this.pendingScreen = 0;
        this.delayCounter = 0;
        this.restoreOnShow = false;
        this.backdropScreen = -1;
        initSineTable();
        this.midlet = m;
        this.display = m.display;
        try {
            // Any load failure is ignored and leaves that field null.
            this.splashImage = Image.createImage("/logo0.png");
            this.titleImage = Image.createImage("/logo1.png");
            this.waveLogoImage = Image.createImage("/logo2.png");
        } catch (Exception ignored) {
        }

        // Seven blast slots; every loop over the blasts runs to 7.
        missileX = new int[7];
        missileY = new int[7];
        missileActive = new boolean[7];
        this.createSound();
        random = new Random();
        this.bottomBarHeight = 26;
        // The bar height becomes 26 + 7 = 33, so viewHeight is 95.
        this.bottomBarHeight += 1 + 6;
        this.boardBottom = 128 - this.bottomBarHeight;
        // 128 - 33 = 95 is below 176, so boardBottom always ends at 176 here and boardTop at 70.
        if (128 - this.bottomBarHeight < 176) {
            this.boardBottom = 176;
        }

        this.boardTop = this.boardBottom - 106;
        this.viewHeight = 128 - this.bottomBarHeight;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.lineSpacing = 3;
        this.panelWidth = 120;
        this.panelHeight = 150;
        this.lineHeight = this.font.getHeight();
        // Both are centring offsets: (128 - 120) / 2 = 4 across and (128 - 150) / 2 = -11 down,
        // which lifts panels by 11 pixels.
        this.xOffset = (128 - this.panelWidth) / 2;
        this.panelOffsetY = (128 - this.panelHeight) / 2;
        // Screen 1 is the intro; paint advances phase on each frame.
        this.currentScreen = 1;
    }


    /**
     * Drops the cannon selection sheet once a round starts or a menu replaces the screen, then
     * asks for collection.
     */
    private void releaseCannonSelectImage() {
        this.cannonSelectImage = null;
        System.gc();
    }


    /**
     * Frees the terrain bits, the terrain image (which also holds the title picture on the title
     * screens) and the crater stamp.
     */
    private void releaseTerrain() {
        this.mapData = null;
        this.canvasImage = null;
        this.holeImage = null;
        System.gc();
    }


    private void releaseImages() {
        this.releaseBombImages();
        this.releaseCannonImages();
        this.hpGaugeImage = null;
        this.directionDotImage = null;
        this.powerupImage = null;
        this.explosionImage = null;
        this.holeImage = null;
        this.powerupImage = null;
        this.shellIconImage = null;
        this.itemImage = null;
        System.gc();
    }


    /**
     * Called when a round ends or the player leaves the battle; the next startGame reloads
     * everything through loadNextAsset.
     */
    public final void releaseAll() {
        this.releaseTerrain();
        this.releaseImages();
    }


    private void releaseCannonImages() {
        if (this.cannonImages != null) {
            for (int i = 0; i < 2; ++i) {
                this.cannonImages[i] = null;
            }
            this.cannonImages = null;
        }
        System.gc();
    }


    /**
     * Bomb sprites last one shot: they are released at each impact sequence and player switch, and
     * loadBombImage reloads the one for the chosen shell.
     */
    private void releaseBombImages() {
        this.missileBombImage = null;
        this.drillBombImage = null;
        this.frogBombImage = null;
        System.gc();
    }


    /**
     * Shells 0 and 1 are drawn as discs, so only shells 2, 3 and 4 load a sprite, and only when it
     * is not already held.
     */
    public final void loadBombImage() {
        switch (this.shellStocks[currentPlayer].selectedShell) {
            case 2:
                if (this.drillBombImage == null) {
                    this.drillBombImage = this.imageLoader.loadImage("/bomb_drill2.png");
                }
                break;
            case 3:
                if (this.missileBombImage == null) {
                    this.missileBombImage = this.imageLoader.loadImage("/bomb_missile.png");
                }
                break;
            case 4:
                if (this.frogBombImage == null) {
                    this.frogBombImage = this.imageLoader.loadImage("/bomb_frog.png");
                }
        }
        System.gc();
    }


    /**
     * Runs on the caller's thread. Six loadNextAsset steps each get a full repaint so the loading
     * bar (screen 34) advances. initRound then places the tanks, and screen 100 leads into the map
     * preview (41) through the serial queue.
     */
    public final void startGame() {
        this.stopSound();
        this.releaseCannonSelectImage();
        this.currentScreen = 34;
        this.screenCursor = 0;
        this.loadingSteps = 6;

        // 非表示中は読み込みを進めずに待つ
        int loaded = 0;
        // Busy-waits while hidden; each asset step loads one of six groups, matching the
        // screenCursor cases 0 to 5.
        while (loaded < 6) {
            if (!this.hideRequested) {
                ++loaded;
                this.loadNextAsset();
                this.repaintRegion(0, 0, 128, 128);
            }
        }

        // initRound needs mapData from loading step 0 to drop the tanks onto the ground.
        this.initRound();
        this.currentScreen = 100;
        this.pendingScreen = 41;
        this.display.callSerially(this);
    }


    /**
     * Performs the step named by screenCursor and always advances the cursor, even after an
     * exception, so the caller's count of six stays in step with the cases.
     */
    private void loadNextAsset() {
        try {
            if (this.screenCursor == 0 && this.canvasImage == null) {
                // The terrain image is the whole 296x106 map, drawn from four tiles 74 pixels
                // wide.
                this.canvasImage = Image.createImage(296, 106);
                Graphics graphics = this.canvasImage.getGraphics();
                if (this.gameMode == 0) {
                    // In a mission the stage comes from the selected profile; versus play has
                    // already set stageIndex.
                    this.stageIndex = this.gameState.profiles[this.gameState.selected].stage;
                }
                this.repaintRegion(0, 0, 128, 128);
                // Odd levels use the smaller map resource; the buffer sizes must match each
                // resource's byte length, which is read in full.
                if (this.stageIndex % 2 == 1) {
                    InputStream inputStream = this.getClass().getResourceAsStream("/map_5.sz");
                    this.mapFileBytes = new byte[5912];
                    new DataInputStream(inputStream).readFully(this.mapFileBytes);
                    inputStream.close();
                } else {
                    InputStream inputStream = this.getClass().getResourceAsStream("/map_01.sz");
                    this.mapFileBytes = new byte[8878];
                    new DataInputStream(inputStream).readFully(this.mapFileBytes);
                    inputStream.close();
                }

                // Fills mapData from byte 16 onward and paints the four tiles into canvasImage.
                this.drawImagesFromBytes(graphics, this.mapFileBytes);
            } else if (this.screenCursor == 1) {
                if (this.hpGaugeImage == null) {
                    this.hpGaugeImage = this.imageLoader.loadImage("/hp_gauge.png");
                }

                if (this.directionDotImage == null) {
                    this.directionDotImage = this.imageLoader.loadImage("/direction_dot.png");
                }
            } else if (this.screenCursor == 2) {
                // The patched palette is installed only while the crater image loads, and baseData
                // goes back in afterward, so the other images load with the base palette.
                this.buildPatchedData();
                if (this.patchedData != null) {
                    this.imageLoader.setPaletteChunk(this.patchedData);
                }

                if (this.holeImage == null) {
                    this.holeImage = this.imageLoader.loadImage("/hole_15.png");
                }

                this.patchedData = null;
                this.imageLoader.setPaletteChunk(this.baseData);
            } else if (this.screenCursor == 3) {
                if (this.explosionImage == null) {
                    this.explosionImage = this.imageLoader.loadImage("/explosion_s.png");
                }
            } else if (this.screenCursor == 4) {
                if (this.shellIconImage == null) {
                    // The shell icons are created directly, not through the image loader.
                    this.shellIconImage = Image.createImage("/select_bomb.png");
                }

                if (this.itemImage == null) {
                    this.itemImage = this.imageLoader.loadImage("/item.png");
                }
            } else if (this.screenCursor == 5 && this.powerupImage == null) {
                this.powerupImage = this.imageLoader.loadImage("/powerup.png");
            }
        } catch (Exception ignored) {
        }

        ++this.screenCursor;
    }


    /**
     * Clamps to the scrollable range: x 0 to 168 and y 0 to boardBottom - viewHeight. Example:
     * setCamera(-10, 200) gives (0, 81).
     */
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
        } else if (cameraY > this.boardBottom - this.viewHeight) {
            cameraY = this.boardBottom - this.viewHeight;
        }
    }


    /**
     * Puts the tank centre (posX + 7, posY + 6) at screen x 64 and halfway down the map view,
     * before clamping. Example: posX 200 and posY 120 give (143, 79).
     */
    public final void centerCameraOn(int player) {
        setCamera(posX[player] + 7 - 64, posY[player] + 6 - this.viewHeight / 2);
    }


    private void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ignored) {
        }
    }


    /**
     * Turns the current tank toward the opponent and mirrors the angle across 90 when needed, so
     * 30 becomes 150 when turning left. A tank already facing the right way keeps its angle. The
     * screen is repainted in both cases.
     */
    private void updateFacing() {
        int other = currentPlayer == 0 ? 1 : 0;
        if (posX[currentPlayer] < posX[other] && facingLeft[currentPlayer] == 1) {
            facingLeft[currentPlayer] = 0;
            if (aimAngles[currentPlayer] > 90) {
                aimAngles[currentPlayer] = 180 - aimAngles[currentPlayer];
            }
            updateAimVectors();
        } else if (posX[currentPlayer] > posX[other] && facingLeft[currentPlayer] == 0) {
            facingLeft[currentPlayer] = 1;
            if (aimAngles[currentPlayer] < 90) {
                aimAngles[currentPlayer] = 180 - aimAngles[currentPlayer];
            }
            updateAimVectors();
        }

        this.repaintRegion(0, 0, 128, 128);
    }


    /**
     * 指定角度で出力を上げながら弾道を試し、相手に届く出力を探す
     */
    public final boolean tryShot(int angle, int ignoreTerrain, int x, int y) {
        // Aims at angle from a tank at (x, y). It first traces the barrel from centre to muzzle in
        // mode 3: a muzzle already overlapping the opponent succeeds with charge 20, and terrain
        // there fails. It then simulates speeds 11, 14, ..., 59 from the muzzle for up to 30 steps
        // each. The first speed whose path reaches the opponent is returned in chargeLevel with a
        // random error. The search gives up 10 seconds after planAiShot's startTime.
        int dx = 0;
        int dy = 0;
        aimAngles[currentPlayer] = angle;
        updateAimVectors();
        startX = x + 7;
        startY = y + 6;
        shellX = startX + offsetX[currentPlayer][1];
        shellY = startY + offsetY[currentPlayer][1];
        int result = traceSegment(3);

        int step;
        if (result == 2) {
            chargeLevel[currentPlayer] = 20;
            return true;
        }

        if (result == 1) {
            return false;
        }

        // The flights start from the muzzle, which is also the origin of the computed path.
        shellX = x + 7 + offsetX[currentPlayer][1];
        shellY = y + 6 + offsetY[currentPlayer][1];
        startX = originX = shellX;
        startY = originY = shellY;

        int speed = 11;
        while (true) {
            // The last speed tried is 59, since 62 would exceed the full charge of 60.
            if (speed > 60) {
                return false;
            }

            // Each speed restarts the path from the muzzle.
            shellX = startX = originX;
            shellY = startY = originY;

            for (step = 1; step <= 30; ++step) {
                if (angle <= 90) {
                    // Cosine table scaled so the /2500 gives pixels, with +1250 for rounding; wind
                    // adds drift linearly per step and gravityTable holds the gravity drop.
                    dx = ((speed + this.powerOffset) * degreeSinTable[90 - angle] * step + 1250) / 2500 + windForce * step / 4;
                    dy = ((speed + this.powerOffset) * degreeSinTable[angle] * step + 1250) / 2500 - gravityTable[step];
                } else {
                    dx = -((speed + this.powerOffset) * degreeSinTable[90 - (180 - angle)] * step + 1250) / 2500 + windForce * step / 4;
                    dy = ((speed + this.powerOffset) * degreeSinTable[180 - angle] * step + 1250) / 2500 - gravityTable[step];
                }

                shellX = originX + dx;
                shellY = originY - dy;
                // Leaving the board at the bottom or either side ends this speed; rising above the
                // top is allowed.
                if (shellY >= this.boardBottom || shellX < 0 || shellX >= 296) {
                    break;
                }

                // fallY is positive while the shell is descending, since startY holds the previous
                // point.
                int fallY = shellY - startY;
                int other = currentPlayer == 0 ? 1 : 0;
                //落下中に相手の位置より30以上下へ出た場合は次の出力へ
                if (fallY > 0 && shellY > posY[other] + 30) {
                    break;
                }

                int hit;
                // Each step checks the segment from the previous point; with ignoreTerrain 1 the
                // trace (mode 4) passes through terrain.
                if ((hit = traceSegment(ignoreTerrain + 3)) == 2) {
                    // adjust starts from the difficulty handicap and grows with how far the
                    // opponent moved since the computer last found a hit, measured as a squared
                    // distance. Example: a move of 20 across and 15 down is 625, which adds 5.
                    int adjust = this.aiHandicap;
                    if (lastTargetX != -1 && lastTargetY != -1) {
                        int missX = lastTargetX - posX[1 - currentPlayer];
                        int missY = lastTargetY - posY[1 - currentPlayer];
                        int missDistance;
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
                        // The result lies between speed + adjust / 2 - (adjust - 1) and speed +
                        // adjust / 2. Example: speed 29 with adjust 10 gives 25 to 34.
                        chargeLevel[currentPlayer] = speed - randomBelow(adjust) + adjust / 2;
                    } else {
                        chargeLevel[currentPlayer] = speed;
                    }
                    return true;
                }

                if (hit == 1) {
                    break;
                }

                startX = shellX;
                startY = shellY;
            }

            // The timer is checked once per speed, so a long search ends between speeds.
            lastTime = System.currentTimeMillis();
            if (lastTime - startTime >= 10000L) {
                return false;
            }

            speed += 3;
        }
    }


    /**
     * Walks the current tank steps pixels on the calling thread, to the left when steps is
     * negative, pausing 100, 50 or 25 ms per step by game speed. stepTank(false) repaints only
     * around the tank. A tank facing away spends its first step turning round. The walk stops
     * early if the tank falls off the board.
     */
    private void walkTank(int steps) {
        if (steps != 0) {
            if (steps < 0) {
                steps = -steps;
                moveDirection = 1;
            } else if (steps > 0) {
                moveDirection = 0;
            }

            for (int i = 0; i < steps; ++i) {
                //キャラ移動動作
                if (!this.stepTank(false)) {
                    return;
                }

                if (this.gameState.gameSpeed == 0) {
                    this.sleepMillis(100L);
                } else if (this.gameState.gameSpeed == 1) {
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
        // Picks three walk offsets, works out where each would leave the tank on the terrain, then
        // sweeps aim angles from each spot with tryShot. Offsets are 14 to 25 pixels. Either there
        // is one on each side plus staying put, or staying put plus one side, with the unused slot
        // left at 0.
        int[] targets = new int[3];
        int[] landingX = new int[3];
        int[] landingY = new int[3];
        int chosen = 0;
        // A hit saved on an earlier turn is not reused.
        aiDirectSolution = false;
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
            // Each candidate is walked pixel by pixel with scanLedgeHeight, as stepTank would walk
            // it. At the x limits (5 and 276), on a blocked step or at a fall off the board, the
            // offset is cut back to the last good pixel so walkTank later stops there too.
            scanX = posX[currentPlayer];
            scanY = posY[currentPlayer];
            if (targets[n] < 0) {
                for (int moved = -1; moved >= targets[n]; --moved) {
                    --scanX;
                    if (scanX < 5) {
                        ++scanX;
                        ++moved;
                        targets[n] = moved;
                        break;
                    }

                    int rise = this.scanLedgeHeight(scanX, scanY);
                    if (reachedBottom || blocked) {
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
                    if (reachedBottom || blocked) {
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

        // firstPass 1 makes tryShot ignore terrain (mode 4). After the first such hit it drops to
        // 0 and the same angle is tried again with terrain; all later angles and spots then use
        // terrain too.
        int firstPass = 1;
        // All three landing spots are tried in order.
        for (int pass = 0; pass < 1; ++pass) {
            for (int i = 0; i < 3; ++i) {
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
                    // Right-facing sweep from flat toward steep: 0, 5, ..., 85. Subtracting 5
                    // before the loop's own +5 retries the same angle.
                    for (int angle = startAngle; angle < 90; angle += 5) {
                        if (this.tryShot(angle, firstPass, scanX, scanY)) {
                            if (firstPass == 1) {
                                // 同じ角度を厳しい判定でもう一度試す
                                aiDirectSolution = true;
                                firstPass = 0;
                                savedPower = chargeLevel[currentPlayer];
                                savedAngle = aimAngles[currentPlayer];
                                chosen = i;
                                angle -= 5;
                            } else {
                                aiDirectSolution = false;
                                // A shallow hit below 45 degrees is replaced, where possible, by a
                                // higher arc: angle + 15, then + 10, then + 5. If none of them
                                // hits, the loop ends back at the original angle, and the charge
                                // tryShot found there still holds.
                                if (angle < 45) {
                                    int highAngle;
                                    for (highAngle = angle + 15; highAngle >= angle + 5 && !this.tryShot(highAngle, 0, scanX, scanY); highAngle -= 5) {
                                    }
                                    aimAngles[currentPlayer] = highAngle;
                                }

                                // The tank walks to the chosen spot only after the shot is
                                // planned; runComputerTurn then faces it toward the opponent
                                // again.
                                this.walkTank(targets[i]);
                                return;
                            }
                        }
                    }
                } else {
                    // Left-facing sweep, mirrored: 180, 175, ..., 95. A hit above 135 tries angle
                    // - 15, then - 10, then - 5.
                    for (int angle = startAngle; angle > 90; angle -= 5) {
                        if (this.tryShot(angle, firstPass, scanX, scanY)) {
                            if (firstPass == 1) {
                                // 同じ角度を厳しい判定でもう一度試す
                                aiDirectSolution = true;
                                firstPass = 0;
                                savedPower = chargeLevel[currentPlayer];
                                savedAngle = aimAngles[currentPlayer];
                                chosen = i;
                                angle += 5;
                            } else {
                                aiDirectSolution = false;
                                if (angle > 135) {
                                    int highAngle;
                                    for (highAngle = angle - 15; highAngle <= angle - 5 && !this.tryShot(highAngle, 0, scanX, scanY); highAngle += 5) {
                                    }
                                    aimAngles[currentPlayer] = highAngle;
                                }

                                this.walkTank(targets[i]);
                                return;
                            }
                        }
                    }
                }

                // startTime is reset for each spot, so this cut-off applies only to the spot just
                // searched.
                this.lastTime = System.currentTimeMillis();
                if (this.lastTime - this.startTime > 10000L) {
                    break;
                }
            }
        }

        // No terrain-respecting solution was found, so the terrain-ignoring one is used, with the
        // walk offset of its spot.
        if (aiDirectSolution) {
            chargeLevel[currentPlayer] = savedPower;
            aimAngles[currentPlayer] = savedAngle;
            this.walkTank(targets[chosen]);
            return;
        }

        // Nothing found: a random charge of 30 to 59 and a random angle of 30 to 59, or 121 to 150
        // when facing left.
        chargeLevel[currentPlayer] = 30 + randomBelow(30);
        if (facingLeft[currentPlayer] == 0) {
            aimAngles[currentPlayer] = 30 + randomBelow(30);
            return;
        }

        aimAngles[currentPlayer] = 121 + randomBelow(30);
    }


    /**
     * Example: values {-1, 4, 0, 1, 0} give availableShells {0, 1, 3, -1, -1} and availableCount
     * 3. Shell 0 holds -1, which is non-zero, so it always comes first.
     */
    private void collectAvailableShells() {
        int total = 0;

        // Packs the indices of non-zero values to the front of availableShells and marks the rest -1;
        // availableCount is the packed count.
        for (int i = 0; i < portriss.shellTypeCount; ++i) {
            this.shellStocks[currentPlayer].availableShells[i] = -1;
            if (this.shellStocks[currentPlayer].values[i] != 0) {
                this.shellStocks[currentPlayer].availableShells[total++] = i;
            }
        }

        this.shellStocks[currentPlayer].availableCount = total;
    }


    /**
     * Same packing for the three card kinds. Example: values {0, 2, 1} give availableCards {1, 2,
     * -1} and availableCount 2.
     */
    private void collectAvailableCards() {
        int total = 0;

        for (int i = 0; i < 3; ++i) {
            this.cards[currentPlayer].availableCards[i] = -1;
            if (this.cards[currentPlayer].values[i] != 0) {
                this.cards[currentPlayer].availableCards[total++] = i;
            }
        }

        this.cards[currentPlayer].availableCount = total;
    }


    /**
     * Chooses the computer's weapon and card. selectedShell 0 is the default shot. Otherwise it prefers
     * the weapons listed in cannonShells for the current cannon index, and falls back to a
     * random non-first weapon from availableShells.
     */
    private void planComputerTurn() {
        // aiDirectSolution still holds the previous plan's value here, because planAiShot runs
        // last. A special shell is considered only when that value is false, on a 4-in-5 roll, and
        // when at least two shell types are stocked.
        shellStocks[currentPlayer].selectedShell = 0;
        cards[currentPlayer].selectedCard = cardNone;
        collectAvailableShells();
        collectAvailableCards();
        if (!aiDirectSolution && randomBelow(5) != 0 && shellStocks[currentPlayer].availableCount >= 2) {
            // On 4 in 5 of those turns, the cannon's favoured shells are preferred when either one
            // is stocked. The first favoured shell is taken 4 in 5 times when stocked, and
            // otherwise the second.
            if (randomBelow(5) != 0 && (shellStocks[currentPlayer].values[cannonShells[0][cannons[currentPlayer].selectedCannon]] != 0 || shellStocks[currentPlayer].values[cannonShells[1][cannons[currentPlayer].selectedCannon]] != 0)) {
                if (randomBelow(5) != 0 && shellStocks[currentPlayer].values[cannonShells[0][cannons[currentPlayer].selectedCannon]] != 0) {
                    shellStocks[currentPlayer].selectedShell = cannonShells[0][cannons[currentPlayer].selectedCannon];
                } else {
                    shellStocks[currentPlayer].selectedShell = cannonShells[1][cannons[currentPlayer].selectedCannon];
                }
            } else {
                // randomBelow(availableCount-1) plus 1 skips availableShells[0], so the default shot is never
                // chosen on this path.
                int pick = randomBelow(shellStocks[currentPlayer].availableCount - 1);
                shellStocks[currentPlayer].selectedShell = shellStocks[currentPlayer].availableShells[pick + 1];
            }
        }
        // when behind on health, sometimes pick one of the available cards
        if (shellStocks[currentPlayer].selectedShell != 0 && health[currentPlayer] < health[1 - currentPlayer] && randomBelow(2) == 1) {
            // values[0] is the double-shot card (id 1) and values[1] is double damage (id 2). With
            // both stocked, one is picked at random.
            if (cards[currentPlayer].values[0] == 0 && cards[currentPlayer].values[1] > 0) {
                cards[currentPlayer].selectedCard = cardDoubleDamage;
            } else if (cards[currentPlayer].values[0] > 0 && cards[currentPlayer].values[1] == 0) {
                cards[currentPlayer].selectedCard = cardDoubleShot;
            } else if (cards[currentPlayer].values[0] > 0 && cards[currentPlayer].values[1] > 0) {
                cards[currentPlayer].selectedCard = cardDoubleShot + randomBelow(2);
            }
        }
        // Facing is set before planning; planAiShot then chooses angles for the side the opponent
        // is on.
        updateFacing();
        planAiShot();
    }


    /**
     * Runs the whole computer turn on the calling thread: maybe repair, centre the camera, choose
     * the shell and card, plan and walk, face the opponent, wait, then hand off to screen 55.
     */
    public final void runComputerTurn() {
        running = true;
        repaintFullScreen();
        // the lower the health, the more likely the healing card is used
        if (cards[currentPlayer].values[2] > 0) {
            if (health[currentPlayer] < healthMax[currentPlayer] / 8) {
                cards[currentPlayer].selectedCard = cardRepair;
                useRepairCard();
            } else if (health[currentPlayer] < healthMax[currentPlayer] / 4 && randomBelow(2) == 0) {
                cards[currentPlayer].selectedCard = cardRepair;
                useRepairCard();
            } else if (health[currentPlayer] < healthMax[currentPlayer] / 2 && randomBelow(3) == 0) {
                cards[currentPlayer].selectedCard = cardRepair;
                useRepairCard();
            }
        }
        centerCameraOnCurrentPlayer();
        updateAimVectors();
        repaintFullScreen();
        planComputerTurn();
        // Walking to the planned spot may have turned the tank away; face the enemy again, which
        // mirrors the angle back to the one planned.
        updateFacing();
        // The pause is 500 to 999 ms at slow speed, 250 to 499 ms at normal speed, and none at
        // fast speed.
        if (gameState.gameSpeed == 0) {
            sleepMillis(500 + randomBelow(500));
        } else if (gameState.gameSpeed == 1) {
            sleepMillis(250 + randomBelow(250));
        }
        running = true;
        // With charging false, chargeShot fires at once with the charge the planner set, instead
        // of counting up.
        charging = false;
        // Screen 55 runs chargeShot, which charges the shot while charging is set.
        currentScreen = 55;
        display.callSerially(this);
    }


    /**
     * One frame of screen 57: glides the camera toward cameraSide's tank, up to 12 pixels across
     * per frame, and queues itself again. When the camera is within 4 pixels on both axes, the
     * glide ends and the turn start runs: status damage first, then the computer's turn if it is
     * the computer's side.
     */
    private void scrollCamera() {
        int moved = 0;
        long startTime = System.currentTimeMillis();
        if (charging && switchingView) {
            return;
        }
        int goalX;
        // The goal x puts the tank's left edge at screen x 57, so its centre lands near 64,
        // clamped to 0 and 168. Example: posX 150 gives a goal of 93.
        if (posX[cameraSide] < 57) {
            goalX = 0;
        } else if (posX[cameraSide] > 239) {
            goalX = 168;
        } else {
            goalX = posX[cameraSide] - 57;
        }
        int goalY;
        // The goal centres the tank's middle (posY+6) vertically, clamped to
        // 0..boardBottom-viewHeight.
        if (posY[cameraSide] + 6 < viewHeight / 2) {
            goalY = 0;
        } else if (posY[cameraSide] + 6 > boardBottom - viewHeight / 2) {
            goalY = boardBottom - viewHeight;
        } else {
            goalY = posY[cameraSide] + 6 - viewHeight / 2;
        }
        int dx = goalX - cameraX;
        int dy = goalY - cameraY;
        int oldCameraX = cameraX;
        // The horizontal step depends on the distance: more than 12 moves 12, more than 8 moves 8,
        // otherwise 4, and within 4 there is no move. Example: 20 to go moves 12, the remaining 8
        // moves 4, and the last 4 stays.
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
        // If the camera did not move across, the vertical step is 8 or 4. If it did, the step is
        // proportional, |dy * stepX / dx|, so the glide follows a straight line. Example: dx 20,
        // dy 10 and stepX 12 give 6 rows.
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
                if ((stepY = dy * stepX / dx) < 0) {
                    stepY = -stepY;
                }
                cameraY -= stepY;
            }
            if (cameraY < 0) {
                cameraY = 0;
            }
            moved = 1;
        } else if (dy >= 4 && cameraY != boardBottom - viewHeight) {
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
            if (cameraY > boardBottom - viewHeight) {
                cameraY = boardBottom - viewHeight;
            }
            moved = 1;
        }
        if (moved != 0) {
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            long elapsed;
            // Frame pacing: 40 ms at slow speed, 20 ms at normal and none at fast, minus the time
            // this frame already took.
            if ((elapsed = System.currentTimeMillis() - startTime) < 40 - gameState.gameSpeed * 20) {
                sleepMillis(40 - gameState.gameSpeed * 20 - elapsed);
            }
            display.callSerially(this);
            return;
        }
        // Glide done: back to the idle battle screen with the aim dots shown.
        confirmFlag = false;
        aimMarksEnabled = true;
        currentScreen = 52;
        // A view switch (key 0) only looks at the other tank and ends here without starting a
        // turn.
        if (switchingView) {
            running = false;
            switchingView = false;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            return;
        }
        if (statusActive[currentPlayer]) {
            damage[currentPlayer] = 10;
            // True from applyHit ends the step here, so no further turn setup runs after
            // it.
            if (applyHit(currentPlayer)) {
                return;
            }
            // After the second shot under the status, the status ends and its counter is cleared.
            if (statusShots[currentPlayer] >= 2) {
                statusActive[currentPlayer] = false;
                endEffect(currentPlayer);
            }
        }
        repaintRegion(0, 0, 128, 128);
        // Player 1 is computer-controlled in gameMode 0, and in gameMode 1 when gameState.versusComputer
        // is 1.
        if (gameMode == 0 && currentPlayer == 1 || gameMode == 1 && gameState.versusComputer == 1 && currentPlayer == 1) {
            runComputerTurn();
            return;
        }
        running = false;
    }


    /**
     * Angles 0 to 90 read the tables directly, and 91 to 180 read the mirrored angle 180 - a with
     * x negated. y is always negated because screen rows grow downward. Other angles leave the
     * offsets as they were.
     */
    public void updateAimVectors() {
        for (int i = 0; i < 5; i++) {
            if (aimAngles[currentPlayer] >= 0 && aimAngles[currentPlayer] <= 90) {
                offsetX[currentPlayer][i] = aimMarkXTable[i][aimAngles[currentPlayer]];
                offsetY[currentPlayer][i] = -aimMarkYTable[i][aimAngles[currentPlayer]];
            } else if (aimAngles[currentPlayer] > 90 && aimAngles[currentPlayer] <= 180) {
                offsetX[currentPlayer][i] = -aimMarkXTable[i][180 - aimAngles[currentPlayer]];
                offsetY[currentPlayer][i] = -aimMarkYTable[i][180 - aimAngles[currentPlayer]];
            }
        }
    }


    /**
     * One frame of screen 59, moving one degree per frame while the key is held. Up moves the
     * barrel toward vertical: right-facing up to 90, left-facing down to 90. Down moves it toward
     * horizontal, at 0 or 180. Releasing the key sets angleDirection 4, which returns to screen
     * 52.
     */
    public final void adjustAngle() {
        long startTime = System.currentTimeMillis();
        if (angleDirection == 4) {
            running = false;
            currentScreen = 52;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            return;
        }
        if (angleDirection == 2) {
            if (facingLeft[currentPlayer] == 0) {
                aimAngles[currentPlayer]++;
                if (aimAngles[currentPlayer] == 91) {
                    aimAngles[currentPlayer] = 90;
                }
            } else {
                aimAngles[currentPlayer]--;
                if (aimAngles[currentPlayer] == 89) {
                    aimAngles[currentPlayer] = 90;
                }
            }
        } else if (facingLeft[currentPlayer] == 0) {
            aimAngles[currentPlayer]--;
            if (aimAngles[currentPlayer] == -1) {
                aimAngles[currentPlayer] = 0;
            }
        } else {
            aimAngles[currentPlayer]++;
            if (aimAngles[currentPlayer] == 181) {
                aimAngles[currentPlayer] = 180;
            }
        }
        updateAimVectors();
        repaintRegion(0, 0, 128, 128);
        long elapsed;
        // Paced like the other loops: 40, 20 or 0 ms per frame by game speed.
        if ((elapsed = System.currentTimeMillis() - startTime) < 40 - gameState.gameSpeed * 20) {
            sleepMillis(40 - gameState.gameSpeed * 20 - elapsed);
        }
        display.callSerially(this);
    }


    /**
     * One frame of screen 56: moves the view 8 pixels in scrollDirection and queues itself again.
     * Reaching the map edge or releasing the key ends the pan. Frames are paced at 50, 30 or 10 ms
     * by game speed.
     */
    private void panCamera() {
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
            if (cameraY <= boardBottom - viewHeight - 8) {
                cameraY += 8;
            } else {
                done = 1;
            }
        }
        if (done != 0) {
            running = false;
            currentScreen = 52;
            aimMarksEnabled = true;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            return;
        }
        repaintRegion(0, 0, 128, 128 - bottomBarHeight);
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - startTime) < 50 - gameState.gameSpeed * 20) {
            sleepMillis(50 - gameState.gameSpeed * 20 - elapsed);
        }
        display.callSerially(this);
    }


    /**
     * Walks the tank one pixel per frame while movesLeft lasts. The first press in a new direction
     * only turns the tank and mirrors the aim angle (e.g. 30 becomes 150).
     */
    private boolean stepTank(boolean redrawAll) {
        // Returns false only when the tank walked off into a fall off the board, which ends the
        // round. redrawAll is true in the key-driven case from run(), which repaints fully and
        // queues itself again. walkTank passes false and does the looping itself.
        int drop = 0;
        int stepped = 0;
        long startTime = System.currentTimeMillis();
        reachedBottom = false;
        if (moveDirection == 4) {
            running = false;
            currentScreen = 52;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            return true;
        }
        if (moveDirection == 1) {
            // Walking needs both the matching facing and moves left; otherwise the press turns the
            // tank instead, and the turn also counts as a step.
            if (facingLeft[currentPlayer] == 1 && movesLeft[currentPlayer] > 0) {
                // Walking is limited to x 5..276. A blocked step is undone by moving back.
                if (posX[currentPlayer] > 5) {
                    posX[currentPlayer]--;
                    // drop is the vertical change for the new column: negative to climb, positive
                    // to fall.
                    drop = scanLedgeHeight(posX[currentPlayer], posY[currentPlayer]);
                    if (blocked) {
                        posX[currentPlayer]++;
                    } else {
                        stepped = 1;
                    }
                }
            } else {
                // first press only turns the tank around
                facingLeft[currentPlayer] = 1;
                if (aimAngles[currentPlayer] < 90) {
                    aimAngles[currentPlayer] = 180 - aimAngles[currentPlayer];
                }
                updateAimVectors();
                stepped = 1;
            }
        } else if (facingLeft[currentPlayer] == 0 && movesLeft[currentPlayer] > 0) {
            if (posX[currentPlayer] < 276) {
                posX[currentPlayer]++;
                drop = scanLedgeHeight(posX[currentPlayer], posY[currentPlayer]);
                if (blocked) {
                    posX[currentPlayer]--;
                } else {
                    stepped = 1;
                }
            }
        } else {
            facingLeft[currentPlayer] = 0;
            if (aimAngles[currentPlayer] > 90) {
                aimAngles[currentPlayer] = 180 - aimAngles[currentPlayer];
            }
            updateAimVectors();
            stepped = 1;
        }
        if (stepped != 0) {
            // walkFrame cycles 0,1,2 as the walk animation frame.
            if (++walkFrame[currentPlayer] % 3 == 0) {
                walkFrame[currentPlayer] = 0;
            }
            // reachedBottom set by scanLedgeHeight means the tank walked off into a fall: it drops
            // off the board and loses the round.
            if (reachedBottom) {
                fallOffBoard(currentPlayer);
                return false;
            }
            // Drops of more than 8 px are animated. animateFall restores posY itself, so the drop
            // is added only once, here.
            if (drop > 8) {
                animateFall(currentPlayer, drop);
            }
            posY[currentPlayer] = posY[currentPlayer] + drop;
            movesLeft[currentPlayer]--;
            if (redrawAll) {
                repaintRegion(0, 0, 128, 128);
                long elapsed;
                if ((elapsed = System.currentTimeMillis() - startTime) < 40 - gameState.gameSpeed * 20) {
                    sleepMillis(40 - gameState.gameSpeed * 20 - elapsed);
                }
                display.callSerially(this);
            } else {
                // Steps taken through walkTank repaint only a 35x55 box around the tank.
                repaintRegion(posX[currentPlayer] - cameraX - 10, posY[currentPlayer] - cameraY - 20, 35, 55);
            }
        } else {
            currentScreen = 52;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
        }
        return true;
    }


    /**
     * Raises the charge by one per frame up to 60 while charging, then launches the shot. The computer's
     * turn pauses 500 ms so a used card stays visible.
     */
    public final void chargeShot() {
        // A full charge of 60 fires even while the key is still held, because the counting branch
        // stops at 60.
        long startTime = System.currentTimeMillis();
        if (charging && chargeLevel[currentPlayer] != 60) {
            chargeLevel[currentPlayer]++;
            repaintRegion(0, 0, 128, 128);
            long elapsed;
            if ((elapsed = System.currentTimeMillis() - startTime) < 40 - gameState.gameSpeed * 15) {
                sleepMillis(50 - gameState.gameSpeed * 15 - elapsed);
            }
            display.callSerially(this);
            return;
        }
        charging = false;
        // The 500 ms pause happens only on the computer's side with a card chosen, so the card
        // preview drawn by paint stays up.
        if (cards[currentPlayer].selectedCard > 0 && currentPlayer == 1 && (gameMode == 0 || gameMode == 1 && gameState.versusComputer == 1)) {
            repaintRegion(0, 0, 128, 128);
            sleepMillis(500L);
        }
        launchShot();
    }


    /**
     * Builds one Sound from titleTune; any failure leaves sound null.
     */
    private void createSound() {
        try {
            sound = new Sound(titleTune, 1);
            return;
        } catch (Exception e) {
            return;
        }
    }


    /**
     * Muted while soundLevel is 0. Any failure, including a null sound after stopSound, is
     * ignored.
     */
    private void playSound(byte[] data) {
        try {
            if (gameState.soundLevel == 0) {
                return;
            }
            sound.play(0);
            return;
        } catch (Exception e) {
            return;
        }
    }


    /**
     * Stops and releases the Sound and drops the reference. It is called when leaving the title
     * screens, when a game starts and when the app is hidden.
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
     * Screen 39. In the tutorial, each confirm shows the next page, and past page 2 it moves on to
     * cannon selection. Outside the tutorial, one confirm goes straight there. Both paths rebuild
     * the cannon lists first.
     */
    private void handleHelpKey(int keyCode) {
        if (keyCode == -5 || keyCode == -6) {
            if (tutorialStage == 30) {
                if (helpVisible) {
                    tutorialPage++;
                    if (tutorialPage <= 2) {
                        // Repaints only the help box area for the next page.
                        repaintRegion(helpX + 2, helpY + 7 + 2 - 10 - 12, 111, 42 + helpY - 3);
                    }
                    if (tutorialPage > 2) {
                        helpVisible = false;
                        tutorialStage = 0;
                        currentScreen = 35;
                        buildCannonLists();
                        screenCursor = 0;
                        activePlayer = 0;
                        running = false;
                        repaintRegion(0, 0, 128, 128);
                        return;
                    }
                }
            } else {
                currentScreen = 35;
                buildCannonLists();
                screenCursor = 0;
                activePlayer = 0;
                running = false;
                repaintRegion(0, 0, 128, 128);
            }
        }
    }


    /**
     * The box spans (7, 23) to (121, 77). Page 1 covers the moving and aiming keys, and page 2 the
     * item, shell and fire keys.
     */
    private void paintHelp(Graphics graphics) {
        if (backdropScreen == 52) {
            drawGameFrame(graphics);
        }
        helpX = 7;
        helpY = 38;
        graphics.setColor(0, 255, 255);
        graphics.drawRect(8, 24, 112, 52);
        graphics.setColor(0, 104, 255);
        graphics.drawRect(7, 23, 114, 54);
        if (helpVisible) {
            switch (tutorialPage) {
                case 1:
                    graphics.setColor(0, 71, 80);
                    graphics.fillRect(9, 25, 111, 51);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("\u5de6\u53f3\u952e\u79fb\u52a8\u89d2\u8272", 64, 29, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("\u4e0a\u4e0b\u952e\u8c03\u6574\u89d2\u5ea6", 64, 44, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("0,4,6\u952e\u79fb\u52a8\u753b\u9762", 64, 59, Graphics.TOP | Graphics.HCENTER);
                    return;
                case 2:
                    graphics.setColor(0, 71, 80);
                    graphics.fillRect(9, 25, 111, 51);
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("*\u952e\u9053\u5177", 64, 29, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("#\u952e\u70ae\u5f39", 64, 44, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString("5\u952e\u5c04\u51fb", 64, 59, Graphics.TOP | Graphics.HCENTER);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Shared panel for the result, level-up and dialog screens: a 98-pixel square at (15, 15) with
     * two nested pairs of border lines.
     */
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
     * Ends the map preview (screen 41). A mission shows help in the tutorial (tutorialStage 30) and
     * the cannon list (35) otherwise; a versus match with versusChooseCannons 1 shows the cannon
     * list, and any other match starts the round.
     */
    public final void endMapPreview() {
        // Mission mode rebuilds the cannon lists before selection; versus mode uses the lists
        // built when the match began.
        if (gameMode == 0) {
            currentScreen = 39;
            if (tutorialStage == 30) {
                helpVisible = true;
            } else {
                currentScreen = 35;
                buildCannonLists();
                screenCursor = 0;
                activePlayer = 0;
                running = false;
            }
            repaintRegion(0, 0, 128, 128);
            return;
        }
        if (gameState.versusChooseCannons == 1) {
            currentScreen = 35;
            screenCursor = 0;
            activePlayer = 0;
            running = false;
            repaintRegion(0, 0, 128, 128);
            return;
        }
        startRound();
    }


    /**
     * Work queued through callSerially lands here. Looping screens (41, 55 to 60 and 100) do one
     * frame and queue themselves again, so a loop ends only when its state stops queuing. While
     * paused, the frame is skipped, which stops the loop until something queues run again.
     */
    public final void run() {
        System.gc();
        if (paused) {
            return;
        }
        switch (currentScreen) {
            case 0:
                repaintRegion(0, 0, 128, 128);
                return;
            case 1:
                // The intro repaints every 100 ms plus drawing time; paint advances phase and
                // drawIntro queues the next call.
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
                        endMapPreview();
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
                chargeShot();
                return;
            case 56:
                panCamera();
                return;
            case 57:
                scrollCamera();
                return;
            case 58:
                {
                    stepTank(true);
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
                    currentScreen = pendingScreen;
                    delayCounter = 0;
                    switch (currentScreen) {
                        case 41:
                            cameraX = 0;
                            aimMarksEnabled = false;
                            slideStage = 0;
                            repaintRegion(0, 0, 128, 128);
                            sleepMillis(400L);
                            display.callSerially(this);
                            return;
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
     * Slides the tank down 4 pixels every 50 ms until its top is within 4 of boardBottom, with the
     * camera following while it can. It then sets health to 0 and ends the round. Runs on the
     * calling thread.
     */
    public final void fallOffBoard(int player) {
        running = true;
        while (posY[player] + 4 < boardBottom) {
            posY[player] += 4;
            if (cameraY + 4 < boardBottom - viewHeight) {
                cameraY += 4;
            }
            repaintRegion(0, 0, 128, viewHeight);
            sleepMillis(50L);
        }
        health[player] = 0;
        repaintRegion(0, 0, 128, viewHeight);
        sleepMillis(250L);
        finishRound();
    }


    /**
     * Purely visual: moves the tank down 4 pixels per 50 ms frame until distance is used up, then
     * restores posY, and the caller adds the real drop. Example: distance 10 takes three frames of
     * 4.
     */
    public final void animateFall(int player, int distance) {
        int savedY = posY[player];
        aimMarksEnabled = false;
        while (distance > 0) {
            distance -= 4;
            posY[player] += 4;
            if (cameraY + 4 < boardBottom - viewHeight) {
                cameraY += 4;
                repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            } else {
                repaintRegion(posX[player] + 7 - cameraX - 55, posY[player] + 6 - cameraY - 55, 125, 81);
            }
            sleepMillis(50L);
        }
        aimMarksEnabled = true;
        posY[player] = savedY;
    }


    private boolean isNearOpponent() {
        int opponent;
        if (currentPlayer == 0) {
            opponent = 1;
        } else {
            opponent = 0;
        }
        if (shellX >= posX[opponent] + 7 - 35 && shellX <= posX[opponent] + 7 + 35 && shellY >= posY[opponent] + 6 - 35 && shellY <= posY[opponent] + 13) {
            return true;
        }
        return false;
    }


    public final void updateProjectile() {
        long startTime = System.currentTimeMillis();
        startX = shellX;
        startY = shellY;
        shellX = nextShellX;
        shellY = nextShellY;
        projectileFrame = nextProjectileFrame;
        // a homing shell re-aims once it is close to the opponent
        if (shellStocks[currentPlayer].selectedShell == 3 && !homingLocked && isNearOpponent()) {
            homingLocked = true;
            int opponent;
            if (currentPlayer == 0) {
                opponent = 1;
            } else {
                opponent = 0;
            }
            // After re-aiming, startX/startY, the charge and flightStep are all reset so the new
            // path starts fresh from the current shell position.
            aimAngles[currentPlayer] = computeAimAngle(posX[opponent] + 7 - shellX, posY[opponent] + 6 - shellY);
            originX = shellX;
            originY = shellY;
            chargeLevel[currentPlayer] = 30;
            flightStep = 0;
        }
        int wind;
        if (homingLocked) {
            wind = 0;
        } else {
            wind = windForce;
        }
        flightStep++;
        int dx;
        int dy;
        if (aimAngles[currentPlayer] <= 90) {
            // Trajectory step: the velocity term is charge plus powerOffset times the degreeSinTable
            // entry times the frame count, divided by 2500 with +1250 added to round to nearest.
            // The gravity term is gravityTable[flightStep] and wind adds a quarter of windForce per
            // frame. Each 90-degree quadrant reflects the angle back into 0..90 so the tables are
            // only indexed in that range.
            dx = ((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[90 - aimAngles[currentPlayer]] * flightStep + 1250) / 2500 + wind * flightStep / 4;
            dy = ((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[aimAngles[currentPlayer]] * flightStep + 1250) / 2500 - gravityTable[flightStep];
        } else if (aimAngles[currentPlayer] <= 180) {
            dx = -((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[90 - (180 - aimAngles[currentPlayer])] * flightStep + 1250) / 2500 + wind * flightStep / 4;
            dy = ((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[180 - aimAngles[currentPlayer]] * flightStep + 1250) / 2500 - gravityTable[flightStep];
        } else if (aimAngles[currentPlayer] <= 270) {
            dx = -((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[90 - (aimAngles[currentPlayer] - 180)] * flightStep + 1250) / 2500 + wind * flightStep / 4;
            dy = -((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[aimAngles[currentPlayer] - 180] * flightStep + 1250) / 2500 - gravityTable[flightStep];
        } else {
            dx = ((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[90 - (360 - aimAngles[currentPlayer])] * flightStep + 1250) / 2500 + wind * flightStep / 4;
            dy = -((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[360 - aimAngles[currentPlayer]] * flightStep + 1250) / 2500 - gravityTable[flightStep];
        }
        nextShellX = originX + dx;
        nextShellY = originY - dy;
        int stepX = nextShellX - shellX;
        int stepY = nextShellY - shellY;
        // projectileFrame is clamped against the new band depending on horizontal direction. A
        // rightward step keeps the smaller value and a leftward step keeps the larger.
        nextProjectileFrame = directionBand(stepX, stepY);
        if (stepX > 0) {
            if (projectileFrame > nextProjectileFrame) {
                projectileFrame = nextProjectileFrame;
            }
        } else if (stepX < 0 && projectileFrame < nextProjectileFrame) {
            projectileFrame = nextProjectileFrame;
        }
        // keep the shell inside the visible area
        int screenX = shellX - cameraX;
        int screenY = shellY - cameraY;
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
        // view. With viewHeight 95, rising shells pull the camera when above y 31 and falling
        // shells when below y 63.
        if (stepY < 0) {
            if (screenY < viewHeight / 3 && cameraY > 0) {
                int shift = viewHeight / 3 - screenY;
                if (cameraY - shift >= 0) {
                    cameraY -= shift;
                } else {
                    cameraY = 0;
                }
            }
        } else if (stepY > 0) {
            int maxCameraY = boardBottom - viewHeight;
            if (screenY > viewHeight * 2 / 3 && cameraY < maxCameraY) {
                int shift = screenY - viewHeight * 2 / 3;
                if (cameraY + shift <= maxCameraY) {
                    cameraY += shift;
                } else {
                    cameraY = maxCameraY;
                }
            }
        }
        // A non-zero result from traceSegment(1) ends the flight here, before any bounds test.
        if (traceSegment(1) != 0) {
            endFlight();
            return;
        }
        if (shellY <= boardBottom && shellX >= 0 && shellX < 296) {
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            long elapsed;
            if ((elapsed = System.currentTimeMillis() - startTime) < 100 - gameState.gameSpeed * 50) {
                sleepMillis(100 - gameState.gameSpeed * 50 - elapsed);
            }
            display.callSerially(this);
            return;
        }
        repaintRegion(0, 0, 128, 128 - bottomBarHeight);
        switchPlayer();
    }


    public final int directionBand(int dx, int dy) {
        if (dx > 0) {
            if (dy < 0) {
                long ratio = -1000 * dy / dx;
                // Ratio is 1000*|dy|/dx, compared against degreeTanTable entries 0, 11, 34, 56 and
                // 79; steeper than entry 79 (or below entry 0) falls to the vertical band.
                if (ratio >= degreeTanTable[0] && ratio < degreeTanTable[11]) {
                    return 4;
                } else if (ratio >= degreeTanTable[11] && ratio < degreeTanTable[34]) {
                    return 3;
                } else if (ratio >= degreeTanTable[34] && ratio < degreeTanTable[56]) {
                    return 2;
                } else if (ratio >= degreeTanTable[56] && ratio < degreeTanTable[79]) {
                    return 1;
                } else {
                    return 0;
                }
            } else if (dy == 0) {
                return 4;
            } else {
                long ratio = 1000 * dy / dx;
                if (ratio >= degreeTanTable[0] && ratio < degreeTanTable[11]) {
                    return 4;
                } else if (ratio >= degreeTanTable[11] && ratio < degreeTanTable[34]) {
                    return 5;
                } else if (ratio >= degreeTanTable[34] && ratio < degreeTanTable[56]) {
                    return 6;
                } else if (ratio >= degreeTanTable[56] && ratio < degreeTanTable[79]) {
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
            long ratio = 1000 * dy / dx;
            if (ratio >= degreeTanTable[0] && ratio < degreeTanTable[11]) {
                return 12;
            } else if (ratio >= degreeTanTable[11] && ratio < degreeTanTable[34]) {
                return 13;
            } else if (ratio >= degreeTanTable[34] && ratio < degreeTanTable[56]) {
                return 14;
            } else if (ratio >= degreeTanTable[56] && ratio < degreeTanTable[79]) {
                return 15;
            } else {
                return 0;
            }
        } else if (dy == 0) {
            return 12;
        } else {
            long ratio = -1000 * dy / dx;
            if (ratio >= degreeTanTable[0] && ratio < degreeTanTable[11]) {
                return 12;
            } else if (ratio >= degreeTanTable[11] && ratio < degreeTanTable[34]) {
                return 11;
            } else if (ratio >= degreeTanTable[34] && ratio < degreeTanTable[56]) {
                return 10;
            } else if (ratio >= degreeTanTable[56] && ratio < degreeTanTable[79]) {
                return 9;
            } else {
                return 8;
            }
        }
    }


    /**
     * Hit test against a player's 15x13 box at (posX, posY), shrunk by an inset that depends on
     * gameState.hitZone; mode 2 leaves only the bottom row, row 12.
     */
    public final boolean isInPlayerBox(int x, int y, int player) {
        int left;
        int right;
        int top;
        int bottom;
        if (gameState.hitZone == 0) {
            left = posX[player] + 1;
            right = posX[player] + 15 - 2;
            top = posY[player] + 1;
            bottom = posY[player] + 13 - 1;
        } else if (gameState.hitZone == 1) {
            left = posX[player] + 3;
            right = posX[player] + 15 - 4;
            top = posY[player] + 3;
            bottom = posY[player] + 13 - 3;
        } else {
            left = posX[player] + 1;
            right = posX[player] + 15 - 2;
            top = posY[player] + 13 - 1;
            bottom = posY[player] + 13 - 1;
        }
        return x >= left && x <= right && y >= top && y <= bottom;
    }


    /**
     * Succeeds only while no player was crossed (hits 0), on board rows, and for trace modes 0, 1
     * and 3; records the point where solid terrain is met.
     */
    public final boolean isTerrainHit(int x, int y, int traceMode, int hits) {
        if (hits == 0 && y >= boardTop) {
            if (traceMode == 0 || traceMode == 1 || traceMode == 3) {
                int data = mapData[296 * ((y - boardTop) / 8) + x];
                if ((data & 1 << (y - boardTop) % 8) == 0) {
                    hitX = x;
                    hitY = y;
                    return true;
                }
            }
        }
        return false;
    }


    // Traces the line from (startX, startY) to (shellX, shellY).
    // Returns 1 when terrain stops it, 2 when a player was crossed, 0 otherwise.
    public final int traceSegment(int traceMode)
    {
        // Nothing is traced in mode 0 while flying.
        if (flying && traceMode == 0) return 0;
        int hits = 0;

        int minDist = 15 * 15;

        int x0 = startX;
        int y0 = startY;
        int x1 = shellX;
        int y1 = shellY;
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

            if (y0 >= boardBottom) {
                return hits;
            }
            if (x0 < 0 || x0 >= 296) {
                return hits;
            }
            // Mode 0 never checks for players. The loop visits the opponent first, then the
            // shooter; modes 3 and above skip the shooter.
            if (traceMode != 0) {
                for (int t = currentPlayer + 1; t < currentPlayer + 3; t++) {
                    int target = t % 2;

                    if (traceMode < 3 || currentPlayer != target) {
                        if (isInPlayerBox(x0, y0, target)) {

                            hits = 2;

                            int dist2 = (x0 - posX[target] - 7)
                                    * (x0 - posX[target] - 7)
                                    + (y0 - posY[target] - 6)
                                    * (y0 - posY[target] - 6);

                            if (minDist > dist2) {
                                minDist = dist2;
                                hitX = x0;
                                hitY = y0;
                            }

                        }
                    }
                }
            }

            // Once a player has been crossed, hits is 2 and isTerrainHit ignores terrain, so it can no
            // longer stop the trace.
            if (isTerrainHit(x0, y0, traceMode, hits))
                return 1;

        } while (true);
    }


    public final void scoreTargets(int fromMissile, int toMissile) {

        int targetDamage = 0;

        damage[0] = 0;
        damage[1] = 0;

        for (int missile = fromMissile; missile < toMissile; ++missile) {
            if (missileActive[missile]) {
                for (int player = 0; player < 2; ++player) {
                    int distSq = (missileX[missile] - (posX[player] + 7))
                            * (missileX[missile] - (posX[player] + 7));
                    if (gameState.hitZone == 2) {
                        distSq += (missileY[missile] - (posY[player] + 13 - 1))
                                * (missileY[missile] - (posY[player] + 13 - 1));
                    } else {
                        distSq += (missileY[missile] - (posY[player] + 6))
                                * (missileY[missile] - (posY[player] + 6));
                    }

                    int falloff = 0;
                    targetDamage = 0;
                    if (statusActive[player]) {
                        targetDamage = 10;
                    }

                    int squaresPerWedge = (blastRadius * 2 + 1) / 5 + 1;

                    if (distSq < 5 * 10 * squaresPerWedge) {
                        falloff = 10 * (10 - distSq / (5 * squaresPerWedge));
                    }

                    if (falloff > 0) {
                        if (shellStocks[currentPlayer].selectedShell == 4) {
                            // Weapon 4 loses 10 per hopCount, which is raised on its retry
                            // after a clean miss.
                            targetDamage += (weaponDamage[shellStocks[currentPlayer].selectedShell]
                                    - hopCount * 10) * falloff / 90;
                        } else {
                            targetDamage += weaponDamage[shellStocks[currentPlayer].selectedShell]
                                    * falloff / 90;
                        }
                        if (cards[currentPlayer].selectedCard == cardDoubleDamage) {
                            targetDamage *= 2;
                        }

                        damage[player] += targetDamage;
                    }
                }
            }
        }

        if (gameMode == 0) {
            // shotsHit counts player 0's shots that damaged player 1, in gameMode 0 only.
            if (currentPlayer == 0 && damage[1] > 0) {
                ++shotsHit;
            }
        }

    }


    private void drawDamage(Graphics g) {
        int player = screenCursor;
        int top = posY[player] - cameraY - 12;
        g.setClip(posX[player] - cameraX - 1, top - 5, 18, 12);
        int left = posX[player] - cameraX - 1;
        g.setColor(0, 183, 0);
        g.drawString(damage[player] + "", left, top - 5, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
    }


    public final void buildTrajectoryTables() {
        aimMarksEnabled = false;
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
                    // Fixed-point math: degreeSinTable holds thousandths (resolveImpact
                    // divides it by 100 for 10-pixel offsets). Adding 1250 before dividing by 2500
                    // rounds to nearest. gravityTable[t] is subtracted from y at each step.
                    trailX[piece][t] = (power[piece] * degreeSinTable[90 - angles[piece]] * t + 1250) / 2500;
                    trailY[piece][t] = (power[piece] * degreeSinTable[angles[piece]] * t + 1250) / 2500 - gravityTable[t];
                } else if (angles[piece] <= 180) {
                    trailX[piece][t] = -((power[piece] * degreeSinTable[90 - (180 - angles[piece])] * t + 1250) / 2500);
                    trailY[piece][t] = (power[piece] * degreeSinTable[180 - angles[piece]] * t + 1250) / 2500 - gravityTable[t];
                } else if (angles[piece] <= 270) {
                    trailX[piece][t] = -((power[piece] * degreeSinTable[90 - (angles[piece] - 180)] * t + 1250) / 2500);
                    trailY[piece][t] = -((power[piece] * degreeSinTable[angles[piece] - 180] * t + 1250) / 2500) - gravityTable[t];
                } else {
                    trailX[piece][t] = (power[piece] * degreeSinTable[90 - (360 - angles[piece])] * t + 1250) / 2500;
                    trailY[piece][t] = -((power[piece] * degreeSinTable[360 - angles[piece]] * t + 1250) / 2500) - gravityTable[t];
                }
            }
        }

        System.gc();
    }


    public final void runExplosionSequence() {
        releaseBombImages();
        running = true;

        animFrame = 0;
        repaintRegion(0, 0, 128, 128 - bottomBarHeight);
        if (gameState.gameSpeed < 2) {
            sleepMillis(150 - 75 * gameState.gameSpeed);
        }

        animFrame = 1;
        repaintRegion(0, 0, 128, 128 - bottomBarHeight);
        if (gameState.gameSpeed < 2) {
            sleepMillis(150 - 75 * gameState.gameSpeed);
        }

        animFrame = 2;
        repaintRegion(0, 0, 128, 128 - bottomBarHeight);
        if (gameState.gameSpeed < 2) {
            sleepMillis(150 - 75 * gameState.gameSpeed);
        }

        for (int step = 0; step < 10; ++step) {
            animFrame = 3 + step;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            if (gameState.gameSpeed < 2) {
                sleepMillis(80 - 40 * gameState.gameSpeed);
            }
        }

        sleepMillis(500L);
        trailX = null;
        trailY = null;
        System.gc();
        finishRound();
    }


    /**
     * Variant 0 (stageIndex a multiple of 5) leaves patchedData as it was. Otherwise a 780-byte
     * copy of baseData is patched per variant and resealed.
     */
    private void buildPatchedData() {
        if (gameMode == 0) {
            stageIndex = gameState.profiles[gameState.selected].stage;
        }
        int variant;
        if ((variant = stageIndex % 5) == 0) {
            return;
        }
        if (patchedData != null) {
            patchedData = null;
        }
        patchedData = new byte[780];
        System.arraycopy(baseData, 0, patchedData, 0, 780);
        if (variant == 1) {
            imageLoader.copyPaletteEntry(patchedData, 0, 64);
        } else if (variant == 2) {
            imageLoader.copyPaletteEntry(patchedData, 0, 175);
        } else if (variant == 3) {
            imageLoader.copyPaletteEntry(patchedData, 0, 65);
        } else if (variant == 4) {
            imageLoader.copyPaletteEntry(patchedData, 0, 2);
        }
        // The last four bytes hold the value computed over bytes 4..775
        int checksum = ImageAssets.computeCrc(patchedData, 4, 772);
        byte[] checksumBytes = ImageAssets.intToBytes(checksum);
        System.arraycopy(checksumBytes, 0, patchedData, 776, 4);
        System.gc();
    }


    public final void setColorBlack(Graphics g) {
        g.setColor(0, 0, 0);
    }


    private void drawBackground(Graphics g) {
        cameraY = boardBottom - viewHeight;
        setColorBlack(g);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0, 0, 0);
        g.fillRect(0, 128 - bottomBarHeight, 128, bottomBarHeight);
        g.setColor(255, 216, 0);
        drawImageSafe(g, canvasImage, -cameraX, boardTop - cameraY, Graphics.TOP | Graphics.LEFT);
        if (gameMode == 1 && gameState.versusChooseCannons == 0) {
            drawWorld(g);
        }
    }


    private void drawTerrainInClip(Graphics g) {
        saveClip(g);

        if (savedClipY < 128 - bottomBarHeight) {
            if (savedClipY + savedClipHeight > 128 - bottomBarHeight) {
                drawRegion(g, savedClipX, savedClipY, savedClipWidth, 128 - bottomBarHeight - savedClipY);
            } else {
                drawRegion(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            }
        }

        g.setClip(0, 0, 128, 128);
    }


    public final void drawRegion(Graphics g, int x, int y, int width, int height) {
        saveClip(g);

        if (y < 128 - bottomBarHeight) {
            if (y + height > 128 - bottomBarHeight) {
                g.setClip(x, y, width, 128 - bottomBarHeight - y);
            } else {
                g.setClip(x, y, width, height);
            }

            setColorBlack(g);
            g.fillRect(x, y, width, height);
            drawImageSafe(g, canvasImage, -cameraX, boardTop - cameraY, Graphics.TOP | Graphics.LEFT);
        }

        restoreClip(g);
    }


    private void drawExplosion(Graphics g) {
        int centerX = posX[dyingPlayer] + 7 - cameraX;
        int centerY = posY[dyingPlayer] + 6 - cameraY;

        g.setClip(0, 0, 128, 128 - bottomBarHeight);
        if (explosionImage == null) {
            explosionImage = imageLoader.loadImage("/explosion_s.png");
        }

        int step = animFrame - 3;
        int trailStart = step - 5;
        int trailEnd = trailStart + 5;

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
     * and 3 read largeBlastMask, and 2 and 4 read smallBlastMask. A set mask bit sets the map bit, which
     * marks cleared terrain.
     */
    private void markHitArea(int index) {
        // Clear the terrain bits covered by the weapon's blast mask
        for (int column = missileX[index] - blastRadius; column < missileX[index] + blastRadius + 1; ++column) {
            // Rows and columns outside the board are skipped.
            if (column >= 0 && column < 296) {
                for (int row = missileY[index] - blastRadius; row < missileY[index] + blastRadius + 1; ++row) {
                    if (row >= boardTop && row <= boardBottom - 1) {
                        int bit = 0;
                        switch (shellStocks[currentPlayer].selectedShell) {
                            case 0:
                            case 1:
                            case 3:
                                bit = largeBlastMask[(blastRadius * 2 + 1) * ((row - missileY[index] + blastRadius) / 8) + column - missileX[index] + blastRadius] & 1 << (row - missileY[index] + blastRadius) % 8;
                                break;
                            case 2:
                            case 4:
                                bit = smallBlastMask[(blastRadius * 2 + 1) * ((row - missileY[index] + blastRadius) / 8) + column - missileX[index] + blastRadius] & 1 << (row - missileY[index] + blastRadius) % 8;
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

        Graphics terrainGraphics = canvasImage.getGraphics();
        if (blastRadius == 7 || blastRadius == 10) {
            drawImageSafe(terrainGraphics, holeImage, missileX[index], missileY[index] - boardTop, Graphics.VCENTER | Graphics.HCENTER);
        }
    }


    public final void drawBlasts(Graphics g) {
        drawTerrainInClip(g);
        drawWorld(g);

        for (int index = 0; index < 7; ++index) {
            if (missileActive[index]) {
                if (blastStyle == 0 && animFrame < 5) {
                    drawCulledImage(g, explosionImage, missileX[index] - cameraX - 9, missileY[index] - cameraY - 9, 18, 18, 18 * animFrame, 0);
                } else if (blastStyle == 1 && animFrame < 6) {
                    drawCulledImage(g, explosionImage, missileX[index] - cameraX - 9, missileY[index] - cameraY - 9, 18, 18, 18 * animFrame, 0);
                }
            }
        }

        g.setClip(0, 0, 128, 128);
    }


    private void resolveImpact() {
        int index;
        for (index = 0; index < 7; ++index) {
            missileActive[index] = false;
        }

        try {
            missileX[0] = hitX;
            missileY[0] = hitY;
            missileActive[0] = true;
            shotSetup:
            switch (shellStocks[currentPlayer].selectedShell) {
                case 0:
                case 3:
                    blastRadius = 10;
                    blastStyle = 1;
                    break;
                case 1:
                case 2:
                    if (shellStocks[currentPlayer].selectedShell == 1) {
                        blastRadius = 10;
                    } else {
                        blastRadius = 7;
                    }

                    if (shellStocks[currentPlayer].selectedShell == 1) {
                        blastStyle = 1;
                    } else {
                        blastStyle = 0;
                    }

                    // A second impact 10 pixels from the hit along impactAngle; the boundaries at 90,
                    // 180 and 270 go to the first branch that matches.
                    if (impactAngle >= 0 && impactAngle <= 90) {
                        missileX[1] = hitX + degreeSinTable[90 - impactAngle] / 100;
                        missileY[1] = hitY - degreeSinTable[impactAngle] / 100;
                    } else if (impactAngle >= 90 && impactAngle <= 180) {
                        missileX[1] = hitX - degreeSinTable[90 - (180 - impactAngle)] / 100;
                        missileY[1] = hitY - degreeSinTable[180 - impactAngle] / 100;
                    } else if (impactAngle >= 180 && impactAngle <= 270) {
                        missileX[1] = hitX - degreeSinTable[90 - (impactAngle - 180)] / 100;
                        missileY[1] = hitY + degreeSinTable[impactAngle - 180] / 100;
                    } else {
                        missileX[1] = hitX + degreeSinTable[90 - (360 - impactAngle)] / 100;
                        missileY[1] = hitY + degreeSinTable[360 - impactAngle] / 100;
                    }

                    // Kept only if its column is on the map.
                    if (missileX[1] >= 0 && missileX[1] < 296) {
                        missileActive[1] = true;
                    }

                    if (shellStocks[currentPlayer].selectedShell == 2) {
                        index = 2;
                        while (true) {
                            if (index >= 4) {
                                break shotSetup;
                            }

                            missileX[index] = hitX + index * (missileX[1] - missileX[0]);
                            missileY[index] = hitY + index * (missileY[1] - missileY[0]);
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

            scoreTargets(0, 7);
            animFrame = 0;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            if (gameState.gameSpeed < 2) {
                sleepMillis(150 - 75 * gameState.gameSpeed);
            }

            animFrame = 1;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            if (gameState.gameSpeed < 2) {
                sleepMillis(150 - 75 * gameState.gameSpeed);
            }

            animFrame = 2;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            if (gameState.gameSpeed < 2) {
                sleepMillis(150 - 75 * gameState.gameSpeed);
            }

            for (index = 0; index < 7; ++index) {
                if (missileActive[index]) {
                    markHitArea(index);
                }
            }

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
            if (gameState.gameSpeed < 2) {
                sleepMillis(150 - 75 * gameState.gameSpeed);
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
            if (gameState.gameSpeed < 2) {
                sleepMillis(150 - 75 * gameState.gameSpeed);
            }
        }

        int player;
        int dy;
        int t;
        for (t = currentPlayer + 1; t < currentPlayer + 3; ++t) {
            player = t % 2;
            dy = scanLedgeHeight(posX[player], posY[player]);
            if (reachedBottom) {
                fallOffBoard(player);
                return;
            }

            if (dy > 8) {
                animateFall(player, dy);
            }

            posY[player] += dy;
            repaintRegion(0, 0, 128, 128 - bottomBarHeight);
            if (gameState.gameSpeed < 2) {
                sleepMillis(150 - 75 * gameState.gameSpeed);
            }

            if (applyHit(player)) {
                return;
            }
        }

        anyHit = false;
        if (damage[0] > 0 || damage[1] > 0) {
            anyHit = true;
        }

        // Weapon 4 gets one free retry when its first shot hits nobody; hopCount then reduces
        // its damage.
        if (shellStocks[currentPlayer].selectedShell == 4) {
            if (hopCount == 0) {
                if (!anyHit) {
                    ++hopCount;
                    startJump();
                    return;
                }
            }
        }

        switchPlayer();
    }


    /**
     * Applies the scored damage, clamped at zero, and shows it briefly with currentScreen 62 before
     * restoring the previous screen. At zero health it runs the explosion and returns true so the
     * caller stops.
     */
    public final boolean applyHit(int player) {
        if (damage[player] > 0) {
            previousScreen = currentScreen;
            currentScreen = 62;
            screenCursor = player;
            health[player] -= damage[player];
            if (health[player] < 0) {
                health[player] = 0;
            }

            if (health[player] == 0) {
                deadTankVisible = true;
            }

            repaintRegion(0, 0, 128, 128);
            sleepMillis(500L);
            currentScreen = previousScreen;
            if (health[player] == 0) {
                sleepMillis(500L);
                deadTankVisible = false;
                buildTrajectoryTables();
                dyingPlayer = player;
                currentScreen = 63;
                runExplosionSequence();
                return true;
            }
        }

        return false;
    }



    /**
     * 发射炮弹
     */
    private void startJump() {
        originX = startX = shellX = hitX;
        originY = startY = shellY = hitY - 1;

        flightStep = 0;

        flying = true;
        currentScreen = 60;

        repaintRegion(0, 0, 128, 128 - bottomBarHeight);

        // When selectedShell is 4, the angle is set by which side of the opponent's position plus 7 the
        // launch point lies on, and the power is fixed at 18. Otherwise the angle comes from where
        // nextShellX lies relative to the launch point, and the power is 24.
        if (shellStocks[currentPlayer].selectedShell == 4) {
            if (shellX > posX[1 - currentPlayer] + 7) {
                aimAngles[currentPlayer] = 135;
            } else {
                aimAngles[currentPlayer] = 45;
            }
            chargeLevel[currentPlayer] = 18;
        } else {
            if (nextShellX > shellX) {
                aimAngles[currentPlayer] = 45;
            } else if (nextShellX < shellX) {
                aimAngles[currentPlayer] = 135;
            } else {
                aimAngles[currentPlayer] = 90;
            }
            chargeLevel[currentPlayer] = 24;
        }

        // Wind is set to zero for this shot and the old value is kept in savedWind. switchPlayer
        // restores it only when selectedShell is 4 and hopCount is nonzero.
        savedWind = windForce;
        windForce = 0;
        int dx = 0;
        int dy = 0;
        flightStep++;
        // 求炮弹轨道上的位置(x,y)
        if (aimAngles[currentPlayer] <= 90) {
            dx = ((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[90 - aimAngles[currentPlayer]] * flightStep + 1250)
                    / 2500;
            // The gravityTable value for this step is subtracted from the rise. It grows with
            // flightStep, so the path bends downward over time.
            dy = ((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[aimAngles[currentPlayer]] * flightStep + 1250) / 2500
                    - gravityTable[flightStep];
        } else {
            dx = -((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[90 - (180 - aimAngles[currentPlayer])] * flightStep + 1250)
                    / 2500;
            dy = ((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[180 - aimAngles[currentPlayer]] * flightStep + 1250)
                    / 2500 - gravityTable[flightStep];
        }

        shellX = originX + dx;
        shellY = originY - dy;

        // 检测结果为 0 时再求下一步位置并继续
        if (traceSegment(1) == 0) {
            repaintRegion(0, 0, 128, 128);
            int nextDx = 0;
            int nextDy = 0;
            flightStep++;
            // 求炮弹轨道上的位置(x,y)
            if (aimAngles[currentPlayer] <= 90) {
                nextDx = ((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[90 - aimAngles[currentPlayer]] * flightStep + 1250)
                        / 2500;
                nextDy = ((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[aimAngles[currentPlayer]] * flightStep + 1250) / 2500
                        - gravityTable[flightStep];
            } else {
                nextDx = -((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[90 - (180 - aimAngles[currentPlayer])] * flightStep + 1250)
                        / 2500;
                nextDy = ((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[180 - aimAngles[currentPlayer]] * flightStep + 1250) / 2500
                        - gravityTable[flightStep];
            }

            nextShellX = originX + nextDx;
            nextShellY = originY - nextDy;

            display.callSerially(this);
        } else {
            endFlight();
        }
    }


    /**
     * 更新风力
     */
    private void updateWind() {
        if (currentPlayer == 1)
            return;

        int change = 0;
        int step = 0;
        step = randomBelow(7) + 1; // 随机步长
        change = windDirection * step;
        // previousWind holds the wind value from before this change.
        previousWind = windForce;
        windForce = windForce + change;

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
    private void repeatTurn() {
        needsRedraw = true;
        hopCount = 0;
        // The turn is restarted without switching players, so the selected card is reset the
        // same way switchPlayer resets it.
        cards[currentPlayer].selectedCard = cardNone;

        charging = false;
        groundContact = false;
        centerCameraOn(currentPlayer);

        // 刷图
        repaintRegion(0, 0, 128, 128 - bottomBarHeight);
        loadBombImage();
        sleepMillis(500L);
        currentScreen = 55;

        chargeLevel[currentPlayer] = basePowers[currentPlayer];

        display.callSerially(this);
    }


    /** 换人 */
    private void switchPlayer() {
        // 恢复暂存的风力
        if (hopCount != 0 && shellStocks[currentPlayer].selectedShell == 4)
            windForce = savedWind;

        // 返回原来的角度
        aimAngles[currentPlayer] = prevHeading[currentPlayer];
        homingLocked = false;
        // When the selected card is cardDoubleShot, the same player goes again and none of
        // the switch steps below run.
        if (cards[currentPlayer].selectedCard == cardDoubleShot) {
            repeatTurn();
            return;
        }

        flying = false;
        reachedBottom = false;
        confirmFlag = false;
        switchingView = false;
        running = false;

        chargeLevel[currentPlayer] = 0;
        hopCount = 0;

        cards[currentPlayer].selectedCard = cardNone;

        // 切换到下一位玩家
        currentPlayer = 1 - currentPlayer;

        // 当前选中的炮弹已用完时取消选择
        for (int i = 0; i < portriss.shellTypeCount; i++) {
            if (shellStocks[currentPlayer].selectedShell != 0
                    && shellStocks[currentPlayer].availableShells[i] == shellStocks[currentPlayer].selectedShell
                    && shellStocks[currentPlayer].values[shellStocks[currentPlayer].availableShells[i]] == 0) {
                shellStocks[currentPlayer].selectedShell = 0;
                break;
            }
        }

        cameraSide = currentPlayer;

        movesLeft[currentPlayer] = 25;

        updateWind();

        // The computer's cards are collected only when player 1 is the computer: in mission mode, or in
        // battle mode with versusComputer set to 1.
        if (gameMode == 0 && currentPlayer == 1 || gameMode == 1 && gameState.versusComputer == 1 && currentPlayer == 1) {
            collectAvailableCards();
        }

        releaseBombImages();

        // A bomb image is loaded only for a human player. That is player 0, or either player in
        // battle mode with versusComputer set to 0.
        if (currentPlayer == 0 || gameMode == 1 && gameState.versusComputer == 0) {
            loadBombImage();
        }

        currentScreen = 57;
        repairUsed = false;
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
        // draw the logo through a sine-wave wipe of three waves, step 0 to 25. After that it is drawn
        // still.
        if (phase > 1 && phase < 20) {
            g.drawImage(splashImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
        }

        // 显示游戏标题
        if (phase >= 20 && phase < 70) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 128, 128);
            g.drawImage(titleImage, 10, 5, Graphics.TOP | Graphics.LEFT);
            if (phase <= 45) {
                drawWaveImage(g, phase - 20, 25, true, waveLogoImage, (128 - waveLogoImage.getWidth()) >> 1,
                        (128 - waveLogoImage.getHeight()) >> 1, 3);
            } else {
                g.drawImage(waveLogoImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        if (phase > 0 && phase < 70) {
            display.callSerially(this);
        }

        // 加载一部分数据
        if (phase == 69) {
            phase = 0;

            // 释放开机画面的图片
            waveLogoImage = null;
            titleImage = null;
            splashImage = null;
            System.gc();

            InputStream is = null;
            byte[] rns = null;
            byte[] crc = null;
            try {
                is = getClass().getResourceAsStream("/palette_1.dat");
                baseData = new byte[780];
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
            currentScreen = 2;
        }
    }


    /** 首次调用时加载标题图片 */
    public final void loadTitle() {
        if (screenCursor == 0 && canvasImage == null) {
            try {
                canvasImage = Image.createImage("/portriss_title.png");
            } catch (Exception ex) {
            }
        }
        screenCursor++;
    }


    // 前进一位
    private void advanceLoadStep() {
        screenCursor++;
    }


    // 显示 Press any key
    private void drawPressKey(Graphics g) {
        playSound(titleTune);

        // 平底色
        g.setColor(0x202050);
        g.fillRect(0, 0, 128, 128);

        // 标题图
        drawImageSafe(g, canvasImage, 64, 83, Graphics.BOTTOM | Graphics.HCENTER);

        /** Press any key */
        g.setColor(0xffffff);
        g.drawString("按任意键继续", 64, 123, Graphics.BOTTOM | Graphics.HCENTER);
    }


    // 主菜单
    public final void drawMainMenu(Graphics g) {
        String[] menuItems = {"1开始游戏", "2游戏帮助", "3游戏设置", "4排行榜", "5关于", "6游戏退出"};
        fillMenuBackground(g);
        // 画选择箭头
        g.setColor(0xffffff);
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
        fillMenuBackground(g);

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
        if (i < 10) {
            s = new StringBuffer().append("0").append(String.valueOf(i)).toString();
        } else {
            s = String.valueOf(i);
        }
        return s;
    }


    // 根据按键设置声音选项后切换画面
    public final void handleSoundPromptKey(int i) {
        if (i == -5 || i == -6) {
            gameState.soundLevel = 1;
            currentScreen = 3;

            screenCursor = 0;
            loadingSteps = 6;
            for (int i1 = 0; i1 < loadingSteps; i1++) {
                loadTitle();
                repaintRegion(0, 0, 128, 128);
            }

            currentScreen = 5;
            repaintRegion(0, 0, 128, 128);
        } else if (i == -7)
        {
            gameState.soundLevel = 0;
            currentScreen = 3;

            screenCursor = 0;
            loadingSteps = 6;
            for (int i1 = 0; i1 < loadingSteps; i1++) {
                loadTitle();
                repaintRegion(0, 0, 128, 128);
            }

            currentScreen = 5;
            repaintRegion(0, 0, 128, 128);
        }
    }


    // 确认键处理
    private void handleFireKey(int i) {
        if (i == -5) {
            endMapPreview();
        }
    }


    // 画存档记录的画面
    private void drawRecords(Graphics g) {
        fillMenuBackground(g);

        // 底色
        for (int i = 0; i < 3; i++) {
            // 选中项高亮
            if (i == profileIndex && column == 0) {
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
            if (gameState.profiles[i].serial == 0) {
                g.drawString("记录为空", 42, 3 + 36 * i + 5, Graphics.TOP | Graphics.LEFT);
            } else {
                // 已通关
                if (gameState.profiles[i].stage == 20) {
                    g.drawString("完成", 62, 3 + 36 * i + 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString("关卡", 62, 3 + 36 * i + 0 + 2, Graphics.TOP | Graphics.LEFT);
                }

                // 未通关时显示关卡号
                if (gameState.profiles[i].stage != 20) {
                    g.drawString((new StringBuffer()).append(gameState.profiles[i].stage + 1).toString(), 87, 3 + 36
                            * i + 2, Graphics.TOP | Graphics.LEFT);
                }

                // 难度(0:容易, 1:一般, 2:困难)
                String difficultyLabel;

                if (gameState.profiles[i].difficulty == 0) {
                    difficultyLabel = "容易";
                } else if (gameState.profiles[i].difficulty == 1) {
                    difficultyLabel = "一般";
                } else {
                    difficultyLabel = "困难";
                }
                g.drawString(difficultyLabel, 20, 3 + 36 * i + 2, Graphics.TOP | Graphics.LEFT);

                // 时:分:秒
                String timeText = (new StringBuffer(String
                        .valueOf(padTwoDigits(gameState.profiles[i].playTimeSeconds / 3600)))).append(":")
                        .append(padTwoDigits((gameState.profiles[i].playTimeSeconds % 3600) / 60)).append(":")
                        .append(padTwoDigits(gameState.profiles[i].playTimeSeconds % 60)).toString();

                g.drawString((new StringBuffer("时间")).append(timeText).toString(), 62, 3 + 36 * i + 20,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }


    /** 排行榜画面 */
    private void drawRanking(Graphics g) {
        fillMenuBackground(g);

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
            for (int j = i + 1; j < 3 + 1; j++) {
                // 如果排在后面的不小于现在的排名则交换
                if (scores[i] <= scores[j]) {
                    int temp = scores[i];
                    scores[i] = scores[j];
                    scores[j] = temp;
                }
            }

            g.setColor(0xffffff);
            g.drawString((new StringBuffer("第 ")).append(i + 1).append(" 名  ").append(scores[i]).toString(),
                    32 + 2, 30 + 1 + 25 * i, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString((new StringBuffer("第 ")).append(i + 1).append(" 名  ").append(scores[i]).toString(),
                    32 + 3, 30 + 1 + 25 * i, Graphics.TOP | Graphics.LEFT);
        }

        // The player's score comes from the profile chosen by profileIndex. Other values show no
        // line.
        if (profileIndex == 0) {
            g.setColor(0xffffff);
            g.drawString((new StringBuffer("你的分数是：")).append(gameState.profiles[0].score).append(" 分").toString(),
                    64, 98, Graphics.TOP | Graphics.HCENTER);
        } else if (profileIndex == 1) {
            g.setColor(0xffffff);
            g.drawString((new StringBuffer("你的分数是：")).append(gameState.profiles[1].score).append(" 分").toString(),
                    64, 98, Graphics.TOP | Graphics.HCENTER);
        } else if (profileIndex == 2) {
            g.setColor(0xffffff);
            g.drawString((new StringBuffer("你的分数是：")).append(gameState.profiles[2].score).append(" 分").toString(),
                    64, 98, Graphics.TOP | Graphics.HCENTER);
        }
    }


    /** 任务模式菜单 */
    public final void drawMissionMenu(Graphics g) {
        String[] menuItems = {"1新游戏", "2继续游戏", "任务模式"};
        fillMenuBackground(g);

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
        fillMenuBackground(g);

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
    private void drawVersusSettings(Graphics g) {
        String[] rowLabels = {"1人物", "2等级", "3模式"};
        String[] cannonChoiceLabels = {"随机", "自选"};
        String[] opponentLabels = {"人对人", "人对机"};
        fillMenuBackground(g);

        if (column == 0) {
            g.setColor(0x6f9000);
            g.fillRect(4 + 12, 32 + 20 * screenCursor, 37, 14);
            g.fillRect(65, 32 + 20 * screenCursor, 53, 14);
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
            g.drawString(rowLabels[i1], 24, 30 + 3 + 20 * i1, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(cannonChoiceLabels[gameState.versusChooseCannons], 65, 32, Graphics.TOP | Graphics.LEFT);
        g.drawString((new StringBuffer()).append(gameState.versusLevel + 1).append("级").toString(), 65, 52,
                Graphics.TOP | Graphics.LEFT);
        g.drawString(opponentLabels[gameState.versusComputer], 65, 72, Graphics.TOP | Graphics.LEFT);
    }


    /** 难度选择 */
    public final void drawDifficulty(Graphics g) {
        String[] menuItems = {"1简单", "2一般", "3困难", "难度"};
        fillMenuBackground(g);

        // 画选择箭头
        g.setColor(0xffffff);
        g.drawString(">>", column * 2 + 10 + 9, 46 + 20 * difficulty, Graphics.TOP | Graphics.LEFT);

        // 标题背景
        g.setColor(0x20d8ff);
        g.fillRect(39, 12, 50, 12);

        // 标题
        g.setColor(0xffffff);
        g.drawString(menuItems[3], 64, 12, Graphics.TOP | Graphics.HCENTER);

        // 3个选项
        for (int i = 0; i < 3; i++) {
            g.drawString(menuItems[i], xOffset + 22 + 21, 46 + 20 * i, Graphics.TOP | Graphics.LEFT);
        }
    }


    /** 炮弹选择面板 */
    private void drawShellSelect(Graphics g) {
        if (backdropScreen == 52) {
            drawGameFrame(g);
        }

        g.setColor(0x0);
        g.fillRect(4, 12 + panelOffsetY, 119, 115);
        g.setColor(0xffd600);
        g.drawRect(4, 12 + panelOffsetY, 119, 115);
        g.drawLine(4, 12 + panelOffsetY + 30, 123, 12 + panelOffsetY + 30);
        g.drawLine(4, 12 + panelOffsetY + 47, 123, 12 + panelOffsetY + 47);
        // 还有上一页时画向上的箭头
        if (screenCursor >= 4) {
            g.setColor(0x00d8ff);
            g.drawLine(109, 20 + panelOffsetY + 7, 118, 20 + panelOffsetY + 7);
            g.drawLine(109, 20 + panelOffsetY + 7, 114, 20 + panelOffsetY);
            g.drawLine(114, 20 + panelOffsetY, 118, 20 + panelOffsetY + 7);
        }
        // 还有下一页时画向下的箭头
        if (screenCursor / 4 < (shellStocks[currentPlayer].availableCount - 1) / 4) {
            g.setColor(0x00d8ff);
            g.drawLine(109, 28 + panelOffsetY, 118, 28 + panelOffsetY);
            g.drawLine(109, 28 + panelOffsetY, 113, 28 + panelOffsetY + 7);
            g.drawLine(118, 28 + panelOffsetY, 113, 28 + panelOffsetY + 7);
        }

        if (column == 0) {
            g.setColor(0x6f9000);
            g.fillRect(12 + 24 * (screenCursor % 4), 18 + panelOffsetY, 21, 19);
        }
        // availableShells maps a slot index to a shell type, and the type selects the name, the
        // description and the 13-pixel-wide icon column.
        int shellType = shellStocks[currentPlayer].availableShells[screenCursor];
        g.setColor(0xffffff);
        g.drawString(shellNames[shellType], 64, 45 + panelOffsetY, Graphics.TOP | Graphics.HCENTER);
        drawWrappedText(g, shellDescriptions[shellType], 11, 64 + panelOffsetY, 104);

        // The loop draws at most four slots on the current page and stops at availableCount.
        for (int i = 0; i < 4 && screenCursor / 4 * 4 + i < shellStocks[currentPlayer].availableCount; i++) {
            int shownType = shellStocks[currentPlayer].availableShells[screenCursor / 4 * 4 + i];
            drawClippedImage(g, shellIconImage, 15 + 24 * i, 21 + panelOffsetY, 13, 13, shownType * 13, 0);
            if (shellStocks[currentPlayer].values[shownType] != -1) {
                g.setColor(0x00b700);
                g.drawString((new StringBuffer()).append(shellStocks[currentPlayer].values[shownType]).toString(),
                        15 + 12 + 24 * i, 30 + panelOffsetY - 3, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(0xffd600);
            g.drawRect(12 + 24 * (i % 4), 18 + panelOffsetY, 21, 19);
        }
    }


	    private void drawItemSelect(Graphics graphics) {
		// The battle frame is drawn first, so the item panel paints over it.
		if (backdropScreen == 52) {
			drawGameFrame(graphics);
		}
		if (itemImage == null) {
			itemImage = imageLoader.loadImage("/item.png");
		}
		graphics.setColor(0, 0, 0);
		graphics.fillRect(4, panelOffsetY + 12, 119, 105);
		graphics.setColor(255, 214, 0);
		graphics.drawRect(4, panelOffsetY + 12, 119, 105);
		graphics.drawLine(4, panelOffsetY + 42, 123, panelOffsetY + 42);
		graphics.drawLine(4, panelOffsetY + 59, 123, panelOffsetY + 59);
		if (column == 0) {
			graphics.setColor(111, 144, 0);
			graphics.fillRect(12 + 24 * (screenCursor % 4), panelOffsetY + 18, 21, 19);
		}
		int itemId = cards[currentPlayer].availableCards[screenCursor];
		graphics.setColor(255, 255, 255);
		if (itemId == 0) {
			graphics.drawString("攻击两次", 64, panelOffsetY + 45, Graphics.TOP | Graphics.HCENTER);
		} else if (itemId == 1) {
			graphics.drawString("加倍攻击", 64, panelOffsetY + 45, Graphics.TOP | Graphics.HCENTER);
		} else {
			graphics.drawString("维修", 64, panelOffsetY + 45, Graphics.TOP | Graphics.HCENTER);
		}
		// itemId indexes cardDescriptions and also picks the 26-pixel-wide frame in item.png, so
		// ids must stay within both.
		drawWrappedText(graphics, cardDescriptions[itemId], 11, panelOffsetY + 64, 104);
		// four items are shown per page
		for (int slot = 0; slot < 4; slot++) {
			// The page starts at cursor / 4 * 4; for example, cursor 6 shows entries 4 to 7.
			// Drawing stops at the first index past availableCount, so a short last page shows fewer
			// boxes.
			if (screenCursor / 4 * 4 + slot >= cards[currentPlayer].availableCount) {
				return;
			}
			int shownId = cards[currentPlayer].availableCards[screenCursor / 4 * 4 + slot];
			drawClippedImage(graphics, itemImage, 15 + 24 * slot, panelOffsetY + 21, 13, 13, shownId * 26, 0);
			graphics.setColor(0, 183, 0);
			graphics.drawString(new StringBuffer().append(cards[currentPlayer].values[shownId]).toString(),
					27 + 24 * slot, panelOffsetY + 30 - 3, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(255, 214, 0);
			graphics.drawRect(12 + 24 * (slot % 4), panelOffsetY + 18, 21, 19);
		}
	}


	    private void drawCannonSelect(Graphics graphics) {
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
			graphics.fillRect(9 + 24 * (screenCursor % 3), panelOffsetY + 18, 21, 19);
		}
		if (cannonSelectImage == null) {
			try {
				cannonSelectImage = Image.createImage("/select_cannon.png");
			} catch (Exception e) {}
		}
		// three cannons are shown per page
		for (int slot = 0; slot < 3; slot++) {
			int cannonType = cannons[currentPlayer].availableCannons[screenCursor / 3 * 3 + slot];
			if (screenCursor / 3 * 3 + slot >= cannons[currentPlayer].availableCount || cannonType == -1) {
				break;
			}
			graphics.setColor(255, 214, 0);
			graphics.drawRect(9 + 24 * (slot % 3), panelOffsetY + 18, 21, 19);
			drawClippedImage(graphics, cannonSelectImage, 12 + 24 * slot, panelOffsetY + 21, 15, 13, cannonType * 15, 0);
		}
		graphics.setColor(255, 255, 255);
		int selected = cannons[activePlayer].availableCannons[screenCursor];
		graphics.drawString(cannonNames[selected], 64, panelOffsetY + 43, Graphics.TOP | Graphics.HCENTER);
		for (int row = 0; row < 2; row++) {
			int shell = cannonShells[row][selected];
			drawClippedImage(graphics, shellIconImage, 25, panelOffsetY + 67 + 31 * row, 13, 13, shell * 13, 0);
			graphics.drawString(shellNames[shell], 54, panelOffsetY + 60 + 31 * row + 8, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setColor(25, 216, 0);
		graphics.drawRect(24, panelOffsetY + 65, 17, 17);
		graphics.drawRect(24, panelOffsetY + 65 + 31, 17, 17);
		if (gameMode == 1) {
			if (activePlayer == 0) {
				graphics.setColor(255, 0, 0);
				graphics.drawString("1P", 22 + 24 * (cannons[0].selectedCannon % 3) + 8, panelOffsetY + 14, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(255, 255, 255);
				graphics.drawString("1P", 22 + 24 * (cannons[0].selectedCannon % 3) + 8 + 1, panelOffsetY + 14, Graphics.TOP | Graphics.LEFT);
				return;
			}
			// Player 1's pick is marked only when it sits on the same page of three as player 2's
			// cursor.
			if (cannons[0].selectedCannon / 3 == screenCursor / 3) {
				graphics.setColor(255, 0, 0);
				graphics.drawString("1P", 22 + 24 * (cannons[0].selectedCannon % 3) + 8, panelOffsetY + 14, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(255, 255, 255);
				graphics.drawString("1P", 22 + 24 * (cannons[0].selectedCannon % 3) + 8 + 1, panelOffsetY + 14, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setColor(0, 216, 255);
			graphics.drawString("2P", 22 + 24 * (screenCursor % 3) + 8, panelOffsetY + 32 - 2, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(255, 255, 255);
			graphics.drawString("2P", 22 + 24 * (screenCursor % 3) + 8 + 1, panelOffsetY + 32 - 2, Graphics.TOP | Graphics.LEFT);
		}
	}


	/**
	 * Ends a round: in mode 0 it updates and saves the selected profile, otherwise it scores the
	 * versus match. Both paths set currentScreen to 45 and repaint the full 128x128 screen.
	 */
	    private void finishRound() {
		roundEndMillis = System.currentTimeMillis();
		int elapsedSeconds = (int) ((roundEndMillis - roundStartMillis) / 1000L);
		if (gameMode == 0) {
			stopRound();
			for (int i = 0; i < 3; i++) {
				gameState.profiles[profileIndex].cardCounts[i] = cards[0].values[i];
			}
			gameState.profiles[profileIndex].playTimeSeconds += elapsedSeconds;
			gameState.profiles[profileIndex].shotsFired += shotsFired;
			gameState.profiles[profileIndex].shotsHit += shotsHit;

			if (health[0] > 0) {
				gameState.profiles[profileIndex].stage++;
				gameState.profiles[profileIndex].score += computeScore();
				previousLevel = gameState.profiles[profileIndex].level;
				// Level is total score divided by portriss.pointsPerLevel, so it can only rise while
				// score rises.
				gameState.profiles[profileIndex].level = gameState.profiles[profileIndex].score / portriss.pointsPerLevel;
				// On reaching 20 missions, each leftover item adds 100 points. For example, items 2,
				// 1 and 0 add 300.
				if (gameState.profiles[profileIndex].stage == 20) {
					gameState.profiles[profileIndex].score += 100
									* (gameState.profiles[profileIndex].cardCounts[0]
											+ gameState.profiles[profileIndex].cardCounts[1] + gameState.profiles[profileIndex].cardCounts[2]);
				}
			}

			// The save stores missions with the increment, then the in-memory count is put back
			// afterwards. Keep this order, or the saved or the shown mission number moves by one.
			gameState.saveData();
			if (health[0] > 0) {
				gameState.profiles[profileIndex].stage--;
			}
			releaseAll();
			currentScreen = 45;
		} else {
			releaseAll();
			if (health[0] > health[1]) {
				playerWins[0]++;
			} else {
				playerWins[1]++;
			}
			currentScreen = 45;
		}

		repaintRegion(0, 0, 128, 128);
	}


	/**
	 * Score is player 1's remaining health, minus 1 per 4000 ms of round time, minus 10 per unit
	 * of shotsFired - shotsHit. It is clamped at 0, then 100 * (difficulty + 1) is added. For
	 * example, health 80, 60000 ms and a gap of 3 gives 80 - 15 - 30 = 35, and difficulty 1 makes
	 * it 235.
	 */
	    public final int computeScore() {
		int p1Hp = health[0];
		int score;
		int elapsedMillis;
		int missedShots;

		score = p1Hp;
		elapsedMillis = (int) (roundEndMillis - roundStartMillis);

		score -= elapsedMillis / 4000;

		missedShots = shotsFired - shotsHit;

		score -= 10 * missedShots;
		if (score < 0) {
			score = 0;
		}

		return score + 100 * (gameState.profiles[profileIndex].difficulty + 1);
	}


	    private void drawLevelUpScreen(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 128, 128);
		drawPanelFrame(graphics);
		graphics.setColor(255, 255, 255);
		int mod = gameState.profiles[profileIndex].level % 10;
		String info;
		if (mod != 9 && mod != 2 && mod != 5) {
			info = new StringBuffer(String.valueOf(previousLevel + 1)).append("级升为").append(gameState.profiles[profileIndex].level + 1).append("级").toString();
		} else {
			info = new StringBuffer(String.valueOf(previousLevel + 1)).append("级升为").append(gameState.profiles[profileIndex].level + 1).append("级").toString();
		}
		graphics.drawString(info, 64, 26, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString("攻击,体力增加", 64, 26 + (lineHeight + 5) * 1, Graphics.TOP | Graphics.HCENTER);
		info = new StringBuffer().append(previousLevel).append("% -> ").append(gameState.profiles[profileIndex].level).append("%").toString();
		graphics.drawString(info, 64, 26 + (lineHeight + 5) * 2, Graphics.TOP | Graphics.HCENTER);
	}


	    public final void drawResultScreen(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 128, 128);
		drawPanelFrame(graphics);
		graphics.setColor(255, 255, 255);

		int elapsedSeconds = (int) ((roundEndMillis - roundStartMillis) / 1000L);
		String timeInfo = elapsedSeconds / 60 > 0 ? new StringBuffer("时间: ").append(elapsedSeconds / 60).append("分")
				.append(elapsedSeconds % 60).append("秒").toString()
				: new StringBuffer("时间: ").append(elapsedSeconds % 60).toString();
		if (gameMode == 0) {
			if (health[0] > 0) {
				int score = computeScore();
				graphics.drawString(timeInfo, 64, 26, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(new StringBuffer("剩余生命: ").append(health[0]).toString(), 64,
						26 + lineHeight + 5, Graphics.TOP | Graphics.HCENTER);
				// Damage percent divides by shotsFired, so that value must be nonzero when this
				// screen is drawn.
				String dmg = new StringBuffer("损伤度:").append(shotsHit * 100 / shotsFired).append("%").toString();
				graphics.drawString(dmg, 64, 26 + (lineHeight + 5) * 2, Graphics.TOP | Graphics.HCENTER);
				String scoreInfo = new StringBuffer("分数 : ").append(score).append("分").toString();
				graphics.drawString(scoreInfo, 64, 26 + (lineHeight + 5) * 3, Graphics.TOP | Graphics.HCENTER);
			} else {
				graphics.drawString(timeInfo, 64, 26, Graphics.TOP | Graphics.HCENTER);
				String dmg = new StringBuffer("损伤度:").append(shotsHit * 100 / shotsFired).append("%").toString();
				graphics.drawString(dmg, 64, 26 + (lineHeight + 5), Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("分数 : 0分", 64, 26 + (lineHeight + 5) * 2, Graphics.TOP | Graphics.HCENTER);
			}
		} else {
			if (health[0] > health[1]) {
				String p1Win = "'选手1赢'";
				graphics.drawString(p1Win, 64, 31, Graphics.TOP | Graphics.HCENTER);
			} else {
				String p2Win = "'选手2赢'";
				graphics.drawString(p2Win, 64, 31, Graphics.TOP | Graphics.HCENTER);
			}
			String cmp = new StringBuffer("1选手").append(playerWins[0]).append("比").append(playerWins[1]).append("选手2").toString();
			graphics.drawString(cmp, 64, 31 + (lineHeight + 5), Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(timeInfo, 64, 31 + (lineHeight + 5) * 2, Graphics.TOP | Graphics.HCENTER);
		}
	}


	    private void handleProgressStatsKey(int softKeyCode) {
		if (softKeyCode == -5 || softKeyCode == -6) {
			previousScreen = 20;
			showMessage(3);
		}
	}


	    private void drawProgressStats(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 128, 128);
		drawPanelFrame(graphics);
		graphics.setColor(255, 255, 255);
		int totalSeconds = gameState.profiles[profileIndex].playTimeSeconds;
		graphics.drawString(new StringBuffer("总时间:").append(padTwoDigits(totalSeconds / 3600)).append(":")
				.append(padTwoDigits(totalSeconds % 3600 / 60)).append(":").append(padTwoDigits(totalSeconds % 60))
				.toString(), 64, 26, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(new StringBuffer("剩余的道具:")
				.append(gameState.profiles[profileIndex].cardCounts[0]
						+ gameState.profiles[profileIndex].cardCounts[1] + gameState.profiles[profileIndex].cardCounts[2])
				.toString(), 64, 26 + lineHeight + 5, Graphics.TOP | Graphics.HCENTER);
		// Divides by the profile's shotsFired, which must be nonzero here.
		graphics.drawString(
				new StringBuffer("损伤度:")
						.append(gameState.profiles[profileIndex].shotsHit * 100
								/ gameState.profiles[profileIndex].shotsFired)
						.append("%").toString(),
				64, 26 + (lineHeight + 5) * 2, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(
				new StringBuffer("分数:").append(gameState.profiles[profileIndex].score).append("分").toString(), 64,
				26 + (lineHeight + 5) * 3, Graphics.TOP | Graphics.HCENTER);
	}


	    public final void drawMissionStart(Graphics graphics) {
		fillMenuBackground(graphics);
		releaseCannonSelectImage();

		graphics.setColor(255, 255, 255);
		// The mission is shown 1-based, and stageIndex below takes the 0-based mission count.
		String taskLabel = new StringBuffer("任务 ").append(gameState.profiles[profileIndex].stage + 1).append(" 开始").toString();
		graphics.drawString(taskLabel, 64, 32, Graphics.TOP | Graphics.HCENTER);
		graphics.setColor(255, 255, 255);
		String diffLabel = "";
		if (gameState.profiles[profileIndex].difficulty == 0) {
			diffLabel = "容易";
		} else if (gameState.profiles[profileIndex].difficulty == 1) {
			diffLabel = "一般";
		} else {
			diffLabel = "困难";
		}

		String diffStr = new StringBuffer("难度:").append(diffLabel).toString();
		graphics.drawString(diffStr, 64, 64, Graphics.TOP | Graphics.HCENTER);
		stageIndex = gameState.profiles[profileIndex].stage;
	}


	/**
	 * Fills both players' cannon lists. Each list holds slot indices packed from the front, its
	 * length goes in availableCount, and unused entries are -1.
	 */
	    private void buildCannonLists() {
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
		cannons[0].availableCount = 0;
		cannons[1].availableCount = 0;
		for (int j = 0; j < portriss.cannonTypeCount; j++) {
			// The -1 fill lets drawCannonSelect stop at the end of a list that is shorter than
			// cannonTypeCount.
			cannons[0].availableCannons[j] = (cannons[1].availableCannons[j] = -1);
		}

		if (gameMode == 0) {
			int n = gameState.profiles[gameState.selected].stage;
			if (n >= 9) {
				n = 8;
			}
			int k = gameState.profiles[gameState.selected].campaignKind;
			for (int c = 0; c < 2; c++) {
				int count = 0;
				for (int slot = 0; slot < portriss.cannonTypeCount; slot++) {
					// The row is packed from the front. For example, 1,1,1,1,0,... gives values
					// 0,1,2,3 and availableCount 4.
					if (maps[k][c][n][slot] == 1) {
						cannons[c].availableCannons[count++] = slot;
					}
				}
				cannons[c].availableCount = count;
			}
			// The opponent's cannon is indexed by the unclamped mission count, so mapPattern rows
			// need an entry for every mission, 20 here.
			cannons[1].selectedCannon = mapPattern[k][gameState.profiles[gameState.selected].stage];
		} else {
			// In versus mode, cannonTypeCount - 1 entries are filled, but availableCount is
			// cannonTypeCount - 2, so the last filled index lies beyond availableCount.
			for (int j = 0; j < portriss.cannonTypeCount - 1; j++) {
				cannons[0].availableCannons[j] = (cannons[1].availableCannons[j] = j);
			}
			cannons[0].availableCount = (cannons[1].availableCount = portriss.cannonTypeCount - 2);
		}
	}


    private void initRound() {
    if (gameMode == 0) {
      levels[0] = gameState.profiles[gameState.selected].level;
      levels[1] = gameState.profiles[gameState.selected].stage;
      difficulty = gameState.profiles[gameState.selected].difficulty;
      if (gameState.profiles[gameState.selected].stage == 9
          && gameState.profiles[gameState.selected].campaignKind == 0) {
        levels[1] = 19;
      }

      if (difficulty == 0) {
        aiHandicap = 27 - levels[1];
      } else if (difficulty == 1) {
        aiHandicap = 19 - levels[1];
      } else {
        aiHandicap = 13 - levels[1];
        if (aiHandicap < 2) {
          if (levels[1] >= 18) {
            aiHandicap = 0;
          } else if (levels[1] >= 15) {
            aiHandicap = 1;
          } else {
            aiHandicap = 2;
          }
        }
      }
    } else {
      levels[0] = levels[1] = gameState.versusLevel;
      // In versus mode the handicap is only set when versusComputer is 1. Otherwise it keeps whatever
      // value it had before.
      if (gameState.versusComputer == 1) {
        aiHandicap = 19 - levels[1];
      }
    }

    // Pick random spots until the first tank stands on open ground.
    int groundOffset;
    do {
      posX[0] = 273 - randomBelow(263);
      posY[0] = boardTop - 13;
      // The probe starts at the tank's centre column (x + 7) and its bottom row (y + 13 - 1). A
      // spot is retried for as long as the probe leaves reachedBottom set.
      groundOffset = findGroundOffset(posX[0] + 7, posY[0] + 13 - 1, 5);
    } while (reachedBottom);

    posY[0] += groundOffset;

    // The second tank has to stand more than 120 pixels away from the first.
    while (true) {
      posX[1] = 273 - randomBelow(263);
      posY[1] = boardTop - 13;
      if (posX[0] - posX[1] >= -120 && posX[0] - posX[1] <= 120) {
        continue;
      }
      groundOffset = findGroundOffset(posX[1] + 7, posY[1] + 13 - 1, 5);
      if (!reachedBottom) {
        break;
      }
    }
    posY[1] += groundOffset;

    if (posX[0] > posX[1]) {
      facingLeft[0] = 1;
      aimAngles[0] = 135;
      facingLeft[1] = 0;
      aimAngles[1] = 45;
    } else {
      facingLeft[0] = 0;
      aimAngles[0] = 45;
      facingLeft[1] = 1;
      aimAngles[1] = 135;
    }

    resetView();

    if (gameMode == 1 && gameState.versusChooseCannons == 0) {
      // With versusChooseCannons 0 both tank types are chosen at random, so the cannon sprites have to be
      // reloaded to match.
      cannons[0].selectedCannon = randomBelow(portriss.cannonTypeCount);
      cannons[1].selectedCannon = randomBelow(portriss.cannonTypeCount);
      loadCannonImages();
    }

    for (int i = 0; i < 2; i++) {
      currentPlayer = i;
      updateAimVectors();

      chargeLevel[i] = basePowers[i] = 0;

      health[i] = healthMax[i] = 400 + levels[i] * 4;
      reloadTime[i] = 100 + levels[i];

      // In versus games with a versusChooseCannons other than 0, the movesLeft carries over from the previous
      // round.
      if (gameMode == 0 || gameState.versusChooseCannons == 0) {
        movesLeft[i] = 25;
      }
      statusActive[i] = false;

      if (cards != null) {
        // A count equal to cardNone means no item is held. drawStatusBar skips the item icon in
        // that case.
        cards[i].selectedCard = cardNone;
      }
    }

    flying = false;
    reachedBottom = false;
    confirmFlag = false;
    aimMarksEnabled = true;
    groundContact = false;

    currentPlayer = 0;
    cameraSide = 0;
    switchingView = false;
    charging = false;
    flightStep = 0;
    hopCount = 0;
    windForce = 0;
    previousWind = 0;

    windDirection = randomBelow(2) == 1 ? 1 : -1;

    shotsFired = 0;
    shotsHit = 0;
  }


    public final void drawLoading(Graphics graphics) {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 128, 128);
    graphics.setColor(255, 255, 255);

    graphics.drawString("游戏载入中", 64, 44, Graphics.TOP | Graphics.HCENTER);

    graphics.drawRect(64 - (loadingSteps * 10 + 4) / 2, 69, loadingSteps * 10 + 4 - 1, 12);

    graphics.setColor(64, 216, 0);
    graphics.fillRect(64 - loadingSteps * 10 / 2, 71, 10 * screenCursor, 9);
  }


    public final void drawAimMarks(Graphics graphics) {
    if (currentScreen == 55 || currentScreen == 60 || currentScreen == 61) {
      return;
    }
    if (!aimMarksEnabled || reachedBottom || confirmFlag || flying) {
      return;
    }
    // No aim marks while the computer is aiming.
    if (gameMode == 0 && currentPlayer == 1) {
      return;
    }
    if (gameMode == 1 && gameState.versusComputer == 1 && currentPlayer == 1) {
      return;
    }

    for (int mark = 0; mark < 5; mark++) {
      int markX = posX[currentPlayer] - cameraX + 7 + offsetX[currentPlayer][mark] - 1;
      int markY = posY[currentPlayer] - cameraY + 6 + offsetY[currentPlayer][mark] - 1;

      drawImageSafe(graphics, directionDotImage, markX, markY, Graphics.TOP | Graphics.LEFT);
    }
  }


    private void drawTank(Graphics graphics, int player) {
    try {
      drawCulledImage(graphics, cannonImages[player],
          posX[player] - cameraX, posY[player] - cameraY,
          cannonImages[player].getWidth() / 6, cannonImages[player].getHeight(),
          facingLeft[player] * cannonImages[player].getWidth() / 2
              + walkFrame[player] * cannonImages[player].getWidth() / 6,
          0);

      int barX = posX[player] - cameraX - 3;
      int barY = posY[player] - cameraY + 13 + 2;
      barY++;

      int barWidth = health[player] * 20 / healthMax[player];
      if (barWidth == 0) {
        barWidth = 1;
      }

      barX++;

      drawCulledImage(graphics, hpGaugeImage, barX, barY, barWidth, 2, 0, 2);
    } catch (Exception e) {
      // A tank that cannot be drawn is skipped for this frame.
    }
  }


    private void drawWorld(Graphics graphics) {
    saveClip(graphics);
    // The world is clipped so it never draws over the status bar, which takes the bottom
    // bottomBarHeight rows.
    graphics.setClip(0, 0, 128, 128 - bottomBarHeight);
    for (int player = 0; player < 2; player++) {
      if (health[player] != 0 || deadTankVisible) {
        drawTank(graphics, player);
      }
    }
    drawAimMarks(graphics);
    restoreClip(graphics);
  }


    public final void drawPause(Graphics graphics) {
    drawGameFrame(graphics);
    if (previousScreen == 60) {
      drawBattle(graphics);
    } else if (previousScreen == 61) {
      drawBlasts(graphics);
    }

    graphics.setClip(0, 0, 128, 128);
    int textWidth = font.stringWidth("暂   停");

    graphics.setColor(255, 214, 0);
    graphics.drawRect((128 - textWidth - 20) / 2, (128 - lineHeight - 18) / 2,
        textWidth + 20, lineHeight + 18);
    graphics.setColor(0, 0, 0);
    graphics.fillRect((128 - textWidth - 18) / 2, (128 - lineHeight - 16) / 2,
        textWidth + 19, lineHeight + 17);

    graphics.setColor(255, 255, 255);
    graphics.drawString("暂 停", 64, (128 - lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);

    graphics.setColor(0);
    graphics.fillRect(0, 128 - bottomBarHeight, 128, 128);

    drawStatusBar(graphics);
  }


    public final void drawGameMenu(Graphics graphics) {
    String[] entries = { "1. 继续游戏", "2. 游戏帮助", "3. 游戏设置", "4. 游戏菜单", "5. 游戏退出" };

    if (previousScreen == 52) {
      drawGameFrame(graphics);
    } else if (previousScreen == 60) {
      drawBattle(graphics);
    }

    graphics.setClip(0, 0, 128, 128);

    graphics.setColor(255, 214, 0);
    // The menu box holds five rows and its bottom edge sits at viewHeight.
    graphics.drawRect(0, viewHeight - (lineHeight + lineSpacing) * 5, 80,
        (lineHeight + lineSpacing) * 5);

    graphics.setColor(0, 0, 0);
    graphics.fillRect(1, viewHeight - (lineHeight + lineSpacing) * 5 + 1, 79,
        (lineHeight + lineSpacing) * 5 - 1);

    for (int entry = 0; entry < 5; entry++) {
      if (entry == menuSelection) {
        graphics.setColor(255, 214, 0);
      } else {
        graphics.setColor(255, 255, 255);
      }
      graphics.drawString(entries[entry], 5,
          viewHeight - (lineHeight + lineSpacing) * 5 + 3 + (lineHeight + lineSpacing) * entry,
          Graphics.TOP | Graphics.LEFT);
    }
  }


    private void drawGameFrame(Graphics graphics) {
    drawTerrainInClip(graphics);
    drawHud(graphics);
    if (currentScreen == 52 || currentScreen == 58) {
      drawHud(graphics);
    }
    drawWorld(graphics);
  }


    public final void drawHud(Graphics graphics) {
    if ((gameMode == 0 && currentPlayer == 1
        || gameMode == 1 && gameState.versusComputer == 1 && currentPlayer == 1) && !hudVisible) {
      return;
    }

    drawStatusBar(graphics);
  }


    private void drawStatusBar(Graphics graphics) {
    int player;
    if (gameMode == 1) {
      player = currentPlayer;
    } else {
      player = 0;
    }
    int barTop = 128 - bottomBarHeight;

    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 128 - bottomBarHeight, 128, bottomBarHeight);

    graphics.setColor(16, 16, 16);
    graphics.fillRect(24, 128 - bottomBarHeight, 80, bottomBarHeight);
    graphics.setColor(0, 0, 0);
    graphics.drawRect(24, 128 - bottomBarHeight, 80, bottomBarHeight);

    graphics.drawLine(24, 128 - bottomBarHeight + bottomBarHeight / 3, 104, 128 - bottomBarHeight + bottomBarHeight / 3);
    graphics.drawLine(24, 128 - bottomBarHeight + bottomBarHeight / 3 * 2, 104, 128 - bottomBarHeight + bottomBarHeight / 3 * 2);
    graphics.drawLine(24, 128, 104, 128);

    graphics.setColor(168, 168, 168);
    graphics.drawRect(24, 128 - bottomBarHeight, 80, bottomBarHeight);

    graphics.setColor(111, 104, 80);
    graphics.fillRect(39, 128 - bottomBarHeight + 4, 50, 4);
    graphics.fillRect(39, 128 - bottomBarHeight + 4 + bottomBarHeight / 3, 60, 4);
    graphics.fillRect(39, 128 - bottomBarHeight + 4 + bottomBarHeight / 3 * 2, 60, 4);

    graphics.setColor(0, 0, 0);
    graphics.drawLine(64, 128 - bottomBarHeight + 4, 64, 128 - bottomBarHeight + 8);

    graphics.setColor(255, 0, 0);
    graphics.drawString("移", 25, 128 - bottomBarHeight + bottomBarHeight / 3, Graphics.TOP | Graphics.LEFT);
    if (movesLeft[player] >= 0) {
      graphics.fillRect(39, 128 - bottomBarHeight + 4 + bottomBarHeight / 3, movesLeft[player], 4);
    }

    graphics.drawImage(directionDotImage, 64 + previousWind, barTop + 8, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(0, 216, 255);

    graphics.drawString("风", 25, 128 - bottomBarHeight, Graphics.TOP | Graphics.LEFT);

    if (windForce > 0) {
      graphics.fillRect(64, 128 - bottomBarHeight + 4, windForce, 4);
    } else if (windForce < 0) {
      graphics.fillRect(64 + windForce, 128 - bottomBarHeight + 4, -1 * windForce, 4);
    }

    graphics.setColor(0, 255, 0);
    graphics.drawString("力", 25, 128 - bottomBarHeight + bottomBarHeight / 3 * 2, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(directionDotImage, 35 + basePowers[player], 128 - bottomBarHeight + 8 + bottomBarHeight / 3 * 2,
        Graphics.TOP | Graphics.LEFT);

    graphics.setColor(0, 32, 160);
    graphics.fillRect(0, 128 - bottomBarHeight, 24, bottomBarHeight / 3 * 2);
    graphics.fillRect(105, 128 - bottomBarHeight, 24, bottomBarHeight / 3 * 2);

    int shellType = shellStocks[player].selectedShell;
    drawClippedImage(graphics, shellIconImage, 110, barTop + 4, 13, 13, shellType * 13, 0);

    if (cards[player].selectedCard != cardNone) {
      if (itemImage == null) {
        itemImage = imageLoader.loadImage("/item.png");
      }

      // Each item takes 26 pixels of the sheet: a left-facing frame and a right-facing frame. Item
      // selectedCard 1 starts at x = 0.
      drawClippedImage(graphics, itemImage, 5, barTop + 4, 13, 13, (cards[player].selectedCard - 1) * 26, 0);
    }
  }


    private void drawItemPreview(Graphics graphics) {
    int previewX = posX[currentPlayer] - cameraX + 1;
    int previewY = posY[currentPlayer] - cameraY - 15;

    graphics.setClip(previewX, previewY - 50, 15, 65);
    drawTerrainInClip(graphics);
    drawWorld(graphics);

    if (itemImage == null) {
      itemImage = imageLoader.loadImage("/item.png");
    }

    if (cards[currentPlayer].selectedCard == cardDoubleShot) {
      drawCulledImage(graphics, itemImage, previewX, previewY, 13, 13, facingLeft[currentPlayer] * 13, 0);
    } else if (cards[currentPlayer].selectedCard == cardDoubleDamage) {
      // The cardDoubleDamage item uses the second pair of frames on the item sheet.
      drawCulledImage(graphics, itemImage, previewX, previewY, 13, 13, 26 + facingLeft[currentPlayer] * 13, 0);
    }

    graphics.setClip(0, 0, 128, 128);
  }


    private void drawCharge(Graphics graphics) {
    int player = 0;

    if (cards[currentPlayer].selectedCard > 0 && chargeLevel[currentPlayer] == 1) {
      drawItemPreview(graphics);
    }

    if (gameMode == 1 && gameState.versusComputer == 0) {
      player = currentPlayer;
    }
    if (charging) {
      graphics.setColor(0, 255, 0);
      if (chargeLevel[player] <= 60) {
        graphics.fillRect(39, 128 - bottomBarHeight + 4 + bottomBarHeight / 3 * 2, chargeLevel[player], 4);
      }
    } else {
      drawHud(graphics);
    }
  }


    public final void fillMenuBackground(Graphics graphics) {
    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(2105424);
    graphics.fillRect(0, 0, 128, 128);
  }


    private void drawPageIndicator(Graphics graphics, int currentPage, int lastPage) {
    if (lastPage > 0) {
      // Left and right arrow heads beside the page number.
      for (int step = 1; step <= 6; step++) {
        graphics.drawLine(27 + step + 5, 116, 27 + step + 5, 116 - step + 1);
        graphics.drawLine(27 + step + 5, 116, 27 + step + 5, 116 + step - 1);
        graphics.drawLine(91 + step - 5, 116, 91 + step - 5, 110 + step);
        graphics.drawLine(91 + step - 5, 116, 91 + step - 5, 122 - step);
      }

      graphics.drawString(new StringBuffer().append(currentPage + 1).append("/")
          .append(lastPage + 1)
          .toString(), 64, 125, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }


    public final void drawHelp(Graphics graphics) {
    String[] lines = { "左右键:角色移动", "上下键:角度调整", "*键:选择道具框", "#键:选择炮弹框",

    "确定,5键：发射", "2,8:角度调整", "4,6:移动地图", "0键:看地图",

    "在道具框中", "确定：选择道具", "返回：取消道具", "" };

    int top = (128 - (lineHeight + lineSpacing) * 4) / 2;

    fillMenuBackground(graphics);

    graphics.setColor(32, 216, 255);
    graphics.fillRect(36, 12, 55, 12);

    graphics.setColor(255, 255, 255);

    graphics.drawString("操作方法", 64, 12, Graphics.TOP | Graphics.HCENTER);

    for (int line = 0; line < 4; line++) {
      graphics.drawString(lines[helpPage * 4 + line], 69,
          top + (lineHeight + lineSpacing) * line, Graphics.TOP | Graphics.HCENTER);
    }

    drawPageIndicator(graphics, helpPage, 2);
  }


    public final void drawAbout(Graphics graphics) {
    String[] lines = { "网址", "www.studio.example", "电话号码", "(000)55501000", "邮箱", "game@studio.example",
        "关于" };

    fillMenuBackground(graphics);

    graphics.setColor(16777215);

    graphics.drawString("示例工作室", 64, 8, Graphics.TOP | Graphics.HCENTER);

    for (int line = 0; line < 6; line++) {
      graphics.drawString(lines[line], 64, 25 + 14 * line + 2, Graphics.TOP | Graphics.HCENTER);
    }
  }


    public final void drawGameSettings(Graphics graphics) {
    String[] speeds = { "2速度  慢", "2速度  中", "2速度  快" };
    String[] accuracies = { "3瞄准度 粗略", "3瞄准度 普通", "3瞄准度 精确" };

    fillMenuBackground(graphics);

    graphics.setColor(16777215);
    // The cursor row follows settingsMenuIndex, and column nudges it sideways by 2 pixels per
    // step.
    graphics.drawString(">>", 6 + 2 * column, 14 + 20 * settingsMenuIndex + 20, Graphics.TOP | Graphics.LEFT);

    graphics.setColor(32, 216, 255);
    graphics.fillRect(39, 12, 50, 12);
    graphics.setColor(255, 255, 255);
    graphics.drawString("游戏设置", 64, 12, Graphics.TOP | Graphics.HCENTER);

    if (gameState.soundLevel == 0) {
      graphics.drawString("1声音 关", 40, 35, Graphics.TOP | Graphics.LEFT);
    } else if (gameState.soundLevel == 1) {
      graphics.drawString("1声音 开", 40, 35, Graphics.TOP | Graphics.LEFT);
    }

    // gameState.gameSpeed and aimAccuracy index three-entry arrays, so they must stay between 0 and 2.
    graphics.drawString(speeds[gameState.gameSpeed], 40, 55, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(accuracies[gameState.aimAccuracy], 40, 75, Graphics.TOP | Graphics.LEFT);
    graphics.drawString("4落弹点", 40, 94, Graphics.TOP | Graphics.LEFT);

    if (cannonImages != null && cannonImages[0] != null) {
      drawClippedImage(graphics, cannonImages[0], 91, 94, 15, 15, 30, 0);
    } else if (cannonImages != null && cannonImages[1] != null) {
      drawClippedImage(graphics, cannonImages[1], 91, 94, 15, 15, 30, 0);
    } else {
      graphics.setColor(0);
      graphics.fillRect(91, 94, 15, 15);
      graphics.setColor(16777215);
    }

    if (gameState.hitZone == 0) {
      graphics.drawRect(92, 95, 13, 12);
    } else if (gameState.hitZone == 1) {
      graphics.drawRect(94, 97, 9, 8);
    } else {
      graphics.drawRect(92, 106, 13, 1);
    }
  }


    private void drawProjectile(Graphics graphics) {
    if (cards[currentPlayer].selectedCard == cardDoubleDamage) {
      if (powerupImage == null) {
        powerupImage = imageLoader.loadImage("/powerup.png");
      }

      drawCulledImage(graphics, powerupImage, shellX - cameraX - 11, shellY - cameraY - 11,
          22, 22, flightStep % 2 * 22, 0);
    }

    switch (shellStocks[currentPlayer].selectedShell) {
      case 0:
      case 1:
        graphics.setColor(0, 216, 255);
        graphics.fillArc(shellX - cameraX - 3, shellY - cameraY - 3, 7, 7, 0, 360);
        break;
      case 2:
        drawCulledImage(graphics, drillBombImage, shellX - cameraX - 7, shellY - cameraY - 6,
            13, 11, flightStep % 4 * 13, 0);
        break;
      case 3: {
        int frame = flightStep % 4;
        // Facing left plays the frames in reverse.
        if (facingLeft[currentPlayer] == 1) {
          frame = 3 - frame;
        }
        drawCulledImage(graphics, missileBombImage, shellX - cameraX - 5, shellY - cameraY - 4,
            11, 11, frame * 11, 0);
        break;
      }
      case 4:
        drawCulledImage(graphics, frogBombImage, shellX - cameraX - 5, shellY - cameraY - 5,
            11, 10, flightStep % 4 * 11, 0);
        break;
      default:
        break;
    }
  }


    public final void drawBattle(Graphics graphics) {
    drawTerrainInClip(graphics);
    drawWorld(graphics);

    if (flying) {
      drawProjectile(graphics);
    }

    if (hopCount == 0 && flightStep <= 6 && !homingLocked) {
      int lift = 0;
      if (flightStep == 5) {
        lift = 3;
      } else if (flightStep == 6) {
        lift = 4;
      }
      drawCulledImage(graphics, explosionImage, launchSmokeX - 8 - cameraX,
          launchSmokeY - 8 - lift - cameraY,
          18, 18,
          (flightStep - 2) * 18, 0);
    }

    graphics.setClip(0, 0, 128, 128);
  }


    private void saveClip(Graphics graphics) {
    savedClipX = graphics.getClipX();
    savedClipY = graphics.getClipY();
    savedClipWidth = graphics.getClipWidth();
    savedClipHeight = graphics.getClipHeight();
  }


    public final void restoreClip(Graphics graphics) {
    graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
  }


    public final void drawClippedImage(Graphics graphics, Image image, int dstX, int dstY,
      int width, int height, int srcX, int srcY) {
    if (image == null)
      return;
    saveClip(graphics);

    graphics.setClip(dstX, dstY, width, height);
    drawImageSafe(graphics, image, dstX - srcX, dstY - srcY,
        Graphics.TOP | Graphics.LEFT);
    restoreClip(graphics);
  }


    public final void drawCulledImage(Graphics graphics, Image image, int dstX, int dstY,
      int width, int height, int srcX, int srcY) {
    if (image == null)
      return;

    if ((dstX + width < 0) || (dstX >= 128))
      return;

    saveClip(graphics);

    // Never draw over the status bar at the bottom.
    if (dstY + height > 128 - bottomBarHeight) {
      graphics.setClip(dstX, dstY, width, 128 - bottomBarHeight - dstY);
    } else {
      graphics.setClip(dstX, dstY, width, height);
    }

    drawImageSafe(graphics, image, dstX - srcX, dstY - srcY,
        Graphics.TOP | Graphics.LEFT);
    restoreClip(graphics);
  }


    public final void showMessage(int index) {
    currentScreen = 31;
    messageIndex = index;
    repaintRegion(0, 0, 128, 128);
  }


    private void drawMessage(Graphics graphics) {
    String[] lines = { "游戏没有", "被保存", "没有", "记录", "没有完成", "的任务", "恭喜你已经", "通过所有的关卡", "必须成功一个关卡",
        "", "没有", "道具", "排行榜", "没有记录", "稍后请", "重试", "读取中，", "请稍侯", "下载中，", "  请稍侯",
    "一个回合，", "只能使用一次" };

    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 128, 128);

    if (previousScreen != 52 && previousScreen != 37) {
      drawPanelFrame(graphics);
    } else {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(4, 18, 119, 92);
      graphics.setColor(255, 214, 0);
      graphics.drawRect(4, 18, 119, 92);
    }

    graphics.setColor(255, 255, 255);

    // Each message takes two lines.
    graphics.drawString(lines[messageIndex * 2], 64, 44, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(lines[messageIndex * 2 + 1], 64, 64, Graphics.TOP | Graphics.HCENTER);
  }


    public final void showNotify() {
      if(this.restoreOnShow) {
         this.previousScreen = this.currentScreen;
         switch(this.currentScreen) {
         case 52:
         case 55:
         case 56:
         case 57:
         case 58:
         case 59:
         case 60:
         case 61:
            this.currentScreen = 51;
            this.running = true;
            break;
         case 100:
            this.display.callSerially(this);
            break;
         default:
         }

         this.paused = false;
         this.restoreOnShow = false;
         this.hideRequested = false;
         this.repaint();
         this.serviceRepaints();
      }

   }


    public final void hideNotify() {
      if(this.currentScreen == 51) {
         return;
      }

      if(this.currentScreen == 31) {
         return;
      }

      if(this.currentScreen == 17) {
         return;
      }

      if(this.currentScreen == 7) {
         return;
      }

      if(this.currentScreen == 39) {
         this.backdropScreen = 52;
      }

      if(this.currentScreen == 37) {
         this.backdropScreen = 52;
      }

      if(this.currentScreen == 36) {
         this.backdropScreen = 52;
      }

      if(this.currentScreen == 50) {
         return;
      }

      this.hideRequested = true;
      this.paused = true;
      this.running = true;
      this.restoreOnShow = true;
      this.stopSound();
   }


   /**
    * Screen dispatcher. currentScreen holds the current screen id; ids with no case paint nothing, so
    * the previous frame stays on screen.
    */
    public final void paint(Graphics graphics) {
      if(!this.painting) {
         this.painting = true;
         graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         switch(this.currentScreen) {
         case 0:
            this.drawThanksScreen(graphics);
            break;
         case 1:
        	++this.phase;
        	this.drawIntro(graphics);
        	break;
         case 2:
            this.drawSoundPrompt(graphics);
            break;
         case 3:
         case 4:
         case 34:
        	this.drawLoading(graphics);
            break;
         case 5:
            this.drawPressKey(graphics);
            break;
         case 6:
            this.drawMainMenu(graphics);
            break;
         case 7:
            this.drawGameSettings(graphics);
            break;
         case 8:
            this.drawAbout(graphics);
            break;
         case 17:
            this.drawHelp(graphics);
            break;
         case 18:
            this.drawModeMenu(graphics);
            break;
         case 19:
            this.drawMissionMenu(graphics);
            break;
         case 20:
            this.drawRecords(graphics);
            break;
         case 21:
            this.drawEraseRecordConfirm(graphics);
            break;
         case 23:
            this.drawBattleMenu(graphics);
            break;
         case 24:
            this.drawVersusSettings(graphics);
            break;
         case 25:
            this.drawRanking(graphics);
            break;
         case 30:
            this.drawDifficulty(graphics);
            break;
         case 31:
            this.drawMessage(graphics);
            break;
         case 33:
            this.drawMissionStart(graphics);
            break;
         case 35:
            this.drawCannonSelect(graphics);
            break;
         case 36:
            this.drawShellSelect(graphics);
            break;
         case 37:
            this.drawItemSelect(graphics);
            break;
         case 38:
            this.drawRepairEffect(graphics);
            break;
         case 39:
            this.paintHelp(graphics);
            break;
         case 41:
            this.drawBackground(graphics);
            break;
         case 43:
            this.drawLevelUpScreen(graphics);
            break;
         case 45:
            this.drawResultScreen(graphics);
            break;
         case 46:
            this.drawRestartConfirm(graphics);
            break;
         case 47:
            this.drawProgressStats(graphics);
            break;
         case 50:
            this.drawGameMenu(graphics);
            break;
         case 51:
            this.drawPause(graphics);
            break;
         case 52:
         case 56:
         case 57:
         case 58:
         case 59:
            this.drawGameFrame(graphics);
            break;
         case 55:
            if(this.cards[currentPlayer].selectedCard > 0 && currentPlayer == 1 && (this.gameMode == 0 || this.gameMode == 1 && this.gameState.versusComputer == 1)) {
               this.drawItemPreview(graphics);
            } else {
               this.drawCharge(graphics);
            }
            break;
         case 60:
            this.drawBattle(graphics);
            break;
         case 61:
            this.drawBlasts(graphics);
            break;
         case 62:
            this.drawDamage(graphics);
            break;
         case 63:
            this.drawExplosion(graphics);
         }

         this.painting = false;
      }

   }


    public final void drawThanksScreen(Graphics graphics) {
      graphics.setColor(1187904);
      graphics.fillRect(0, 0, 128, 128);
      graphics.setColor(6583743);
      graphics.drawString("\u611f\u8c22\u60a8\u4f7f\u7528\u6211\u4eec\u7684", 11, 9, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("\u6e38\u620f\uff0c\u5982\u679c\u60a8\u6709\u4efb", 11, 22, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("\u4f55\u597d\u7684\u5efa\u8bae\uff0c\u8bf7\u8054", 11, 35, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("\u7cfb\u6211\u4eec\uff1a", 11, 48, Graphics.TOP | Graphics.LEFT);
      graphics.drawString("\u84dd\u6d77\u5de5\u4f5c\u5ba4", 64, 61, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("000-12345678", 64, 74, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("\u8c22\u8c22\uff01", 64, 87, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(16777215);
      graphics.drawLine(0, 108, 128, 108);
      graphics.drawString("\u9000\u51fa", 125, 125, Graphics.BOTTOM | Graphics.RIGHT);
   }


    private void drawSoundPrompt(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, 128, 128);
      graphics.setColor(255, 255, 255);
      graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 64, 64, Graphics.TOP | Graphics.HCENTER);
      graphics.drawString("\u662f", 3, 125, Graphics.BOTTOM | Graphics.LEFT);
      graphics.drawString("\u5426", 125, 125, Graphics.BOTTOM | Graphics.RIGHT);
   }


    public final void exitGame() {
      try {
         this.midlet.notifyDestroyed();
      } catch (Exception e) {
         ;
      }

   }


    private void returnToMainMenu(int event) {
      this.currentScreen = 6;
      this.releaseTitleImage();
      this.repaintRegion(0, 0, 128, 128);
   }


    public final void handleMenuKey(int event) {
      switch(event) {
      case -6:
      case -5:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
         if(event != -5 && event != -6) {
            this.mainMenuIndex = event - 49;
         }

         if(this.mainMenuIndex == 0) {
            this.stopSound();
            this.currentScreen = 18;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }

         if(this.mainMenuIndex == 1) {
            this.stopSound();
            this.currentScreen = 17;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }

         if(this.mainMenuIndex == 2) {
            this.stopSound();
            this.currentScreen = 7;
            this.settingsMenuIndex = 0;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }

         if(this.mainMenuIndex == 3) {
            this.stopSound();
            this.currentScreen = 25;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }

         if(this.mainMenuIndex == 4) {
            this.stopSound();
            this.currentScreen = 8;
            this.screenCursor = 0;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }

         this.currentScreen = 0;
         this.display.callSerially(this);
         return;
      case -2:
         this.stopSound();
         ++this.mainMenuIndex;
         if(this.mainMenuIndex == 6) {
            this.mainMenuIndex = 0;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      case -1:
         this.stopSound();
         --this.mainMenuIndex;
         if(this.mainMenuIndex == -1) {
            this.mainMenuIndex = 5;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      default:
      }
   }


    private int drawImagesFromBytes(Graphics graphics, byte[] data) {
      int[] imageSizes = new int[4];
      int loaded = 1;
      if(data == null) {
         return 0;
      }

      if(this.mapData == null) {
         this.mapData = new byte[4144];
      }

      // 16-byte header of four little-endian image sizes, then the map data, then the images
      System.arraycopy(data, 16, this.mapData, 0, 4144);

      for(int i = 0; i < 4; ++i) {
         imageSizes[i] = (data[i * 4 + 3] & 255) << 24 | (data[i * 4 + 2] & 255) << 16 | (data[i * 4 + 1] & 255) << 8 | data[i * 4] & 255;
      }

      int offset = 4160;

      for(int i = 0; i < 4; ++i) {
         Image image;
         if((image = Image.createImage(data, offset, imageSizes[i])) == null) {
            loaded = 0;
            break;
         }

         offset += imageSizes[i];
         this.drawImageSafe(graphics, image, 74 * i, 0, Graphics.TOP | Graphics.LEFT);
      }

      System.gc();
      return loaded;
   }


   /**
    * Difficulty runs from 0 to 2 and wraps. Confirming writes it as the selected profile's difficulty
    * and resets that profile's progress.
    */
    public final void handleDifficultyKey(int event) {
      switch(event) {
      case -7:
         this.currentScreen = 20;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case -6:
      case -5:
      case 49:
      case 50:
      case 51:
         if(event != -5 && event != -6) {
            this.difficulty = event - 49;
         }
         this.tutorialStage = 30;
         this.gameState.profiles[this.gameState.selected].difficulty = this.difficulty;
         this.gameState.profiles[this.gameState.selected].stage = 0;
         if(this.difficulty == 2) {
            this.gameState.profiles[this.gameState.selected].cardCounts[0] = 2;
            this.gameState.profiles[this.gameState.selected].cardCounts[1] = 2;
            this.gameState.profiles[this.gameState.selected].cardCounts[2] = 2;
         }

         // The profile is saved before the mission-start screen (33) so a quit there keeps the new
         // difficulty.
         this.gameState.saveData();
         this.running = true;
         this.currentScreen = 33;
         this.screenCursor = 0;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case -2:
         ++this.difficulty;
         if(this.difficulty == 3) {
            this.difficulty = 0;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      case -1:
         --this.difficulty;
         if(this.difficulty == -1) {
            this.difficulty = 2;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      default:
         return;
      }
   }


    private void drawDialog(Graphics graphics, int dialogIndex) {
      String[][] texts = new String[][]{{"\u4f60\u60f3", "\u91cd\u65b0\u5f00\u59cb\u5417?", "1.\u662f    2.\u5426", ""}, {"\u91cd\u65b0\u5f00\u59cb", "\u8bb0\u5f55\u5c06\u88ab\u5220\u9664", "1.\u662f    2.\u5426", ""}};
      int counter = 0;
      this.drawPanelFrame(graphics);
      graphics.setColor(255, 255, 255);

      for(int i = 0; i < 4; ++i) {
         if(i == 3) {
            counter = 5;
         }

         graphics.drawString(texts[dialogIndex][i], 64, 21 + (this.lineHeight + 5) * i + counter, Graphics.TOP | Graphics.HCENTER);
      }

   }


    private void drawEraseRecordConfirm(Graphics graphics) {
      this.drawDialog(graphics, 1);
   }


    private void drawRestartConfirm(Graphics graphics) {
      this.drawDialog(graphics, 0);
   }


    public final void handleRestartConfirmKey(int event) {
      switch(event) {
      case 49:
         this.currentScreen = 33;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case 50:
         this.running = false;
         this.currentScreen = 19;
         this.repaintRegion(0, 0, 128, 128);
         return;
      default:
         return;
      }
   }


    private void handleLevelUpKey(int event) {
      switch(event) {
      case -6:
      case -5:
         if(this.gameState.profiles[this.profileIndex].stage == 20) {
            this.currentScreen = 47;
         } else {
            this.currentScreen = 33;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      default:
         return;
      }
   }


    public final void handleResultKey(int event) {
      if(event == -5 || event == -6) {
         if(this.gameMode == 0) {
            if(health[0] > 0) {
               this.gameState.profiles[this.profileIndex].stage++;
               // A previousLevel different from the stored level goes to the level-up screen (43)
               // first.
               if(this.previousLevel != this.gameState.profiles[this.profileIndex].level) {
                  this.currentScreen = 43;
               } else if(this.gameState.profiles[this.profileIndex].stage == 20) {
                  this.currentScreen = 47;
               } else {
                  this.currentScreen = 33;
               }

               this.repaintRegion(0, 0, 128, 128);
               return;
            }

            this.currentScreen = 46;
            this.screenCursor = 0;
            this.running = false;
         } else {
            this.currentScreen = 23;
            this.screenCursor = 0;
            this.running = false;
         }

         this.repaintRegion(0, 0, 128, 128);
      }

   }


   /**
    * Builds each player's plan list from its cannon slots. Entry 0 is a fixed -1 and availableCount starts
    * at 1 for it. Each filled slot adds 2 to availableCount and raises the values of its two neighbours in
    * cannonShells.
    */
    private void initShellStocks() {
      if(this.shellStocks != null) {
         if(this.shellStocks[0] != null) {
            this.shellStocks[0] = null;
         }

         if(this.shellStocks[1] != null) {
            this.shellStocks[1] = null;
         }

         this.shellStocks = null;
      }

      this.shellStocks = new Grid[2];

      int p;
      int i;
      for(p = 0; p < 2; ++p) {
         this.shellStocks[p] = new Grid();
      }

      for(p = 0; p < 2; ++p) {
         for(i = 0; i < portriss.shellTypeCount; ++i) {
            this.shellStocks[p].values[i] = 0;
            this.shellStocks[p].availableShells[i] = -1;
         }

         this.shellStocks[p].availableCount = 1;
         this.shellStocks[p].values[0] = -1;
         this.shellStocks[p].selectedShell = 0;
      }

      for(p = 0; p < 2; ++p) {
         for(i = 0; i < portriss.cannonTypeCount; ++i) {
            int cannonType;
            if((cannonType = this.cannons[p].availableCannons[i]) != -1) {
               if(cannonType == this.cannons[p].selectedCannon) {
                  this.shellStocks[p].values[cannonShells[0][cannonType]] += 4;
                  this.shellStocks[p].values[cannonShells[1][cannonType]] += 4;
               } else {
                  this.shellStocks[p].values[cannonShells[0][cannonType]]++;
                  this.shellStocks[p].values[cannonShells[1][cannonType]]++;
               }

               this.shellStocks[p].availableCount += 2;
            }
         }
      }

   }


    private void initCardStocks() {
      if(this.cards != null) {
         if(this.cards[0] != null) {
            this.cards[0] = null;
         }

         if(this.cards[1] != null) {
            this.cards[1] = null;
         }

         this.cards = null;
      }

      this.cards = new Tally[2];

      int i;
      for(i = 0; i < 2; ++i) {
         this.cards[i] = new Tally();
      }

      // In single-player mode the human takes the profile's three powers and the opponent gets
      // difficulty/2+1 of each. Difficulty 0 or 1 gives 1, and difficulty 2 gives 2. In two-player mode both sides
      // get 1 of each.
      if(this.gameMode == 0) {
         for(i = 0; i < 3; ++i) {
            this.cards[0].values[i] = this.gameState.profiles[this.gameState.selected].cardCounts[i];
            this.cards[1].values[i] = this.gameState.profiles[this.gameState.selected].difficulty / 2 + 1;
         }

      } else {
         for(i = 0; i < 2; ++i) {
            for(int j = 0; j < 3; ++j) {
               this.cards[i].values[j] = 1;
            }
         }

      }
   }


    private void loadCannonImage(int cannonIndex) {
      int cannonType;
      if((cannonType = this.cannons[cannonIndex].selectedCannon) > 3) {
         cannonType = 2;
      }

      String path = (new StringBuffer("/cannon_0")).append(cannonType + 1).append(".png").toString();
      this.cannonImages[cannonIndex] = this.imageLoader.loadImage(path);
   }


    private void loadCannonImages() {
      if(this.cannonImages == null) {
         this.cannonImages = new Image[2];
      }

      int p;
      for(p = 0; p < 2; ++p) {
         this.cannonImages[p] = null;
      }

      for(p = 0; p < 2; ++p) {
         this.loadCannonImage(p);
      }

   }


    private void startRound() {
      this.centerCameraOn(0);
      this.initShellStocks();
      this.initCardStocks();
      roundStartMillis = System.currentTimeMillis();
      this.currentScreen = 52;
      this.running = false;
      aimMarksEnabled = true;
      this.repaintRegion(0, 0, 128, 128);
   }


    private void handleShellSelectKey(int event) {
      switch(event) {
      case -7:
      case 35:
         this.currentScreen = 52;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case -6:
      case -5:
         // Bomb images are reloaded only when the chosen shell really changes.
         if(this.shellStocks[currentPlayer].selectedShell != this.shellStocks[currentPlayer].availableShells[this.screenCursor]) {
            this.shellStocks[currentPlayer].selectedShell = this.shellStocks[currentPlayer].availableShells[this.screenCursor];
            this.releaseBombImages();
            this.loadBombImage();
         }

         this.currentScreen = 52;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case -4:
         if(this.screenCursor < this.shellStocks[currentPlayer].availableCount - 1) {
            ++this.screenCursor;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }
         break;
      case -3:
         if(this.screenCursor != 0) {
            --this.screenCursor;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }
         break;
      case -2:
         // Down moves only when a lower row exists and is then clamped to the last entry. With
         // availableCount 7 and index 2, 2+4=6 is kept. With index 3, 7 is clamped to 6.
         if(this.screenCursor / 4 < (this.shellStocks[currentPlayer].availableCount - 1) / 4) {
            this.screenCursor += 4;
            if(this.screenCursor > this.shellStocks[currentPlayer].availableCount - 1) {
               this.screenCursor = this.shellStocks[currentPlayer].availableCount - 1;
            }

            this.repaintRegion(0, 0, 128, 128);
            return;
         }
         break;
      case -1:
         if(this.screenCursor / 4 != 0) {
            this.screenCursor -= 4;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }
      }

   }


    private void drawRepairEffect(Graphics graphics) {
	  this.drawTerrainInClip(graphics);
      this.drawWorld(graphics);
      int x = posX[currentPlayer] + 7 - cameraX;
      int y = posY[currentPlayer] + 6 - cameraY;
      if(this.itemImage == null) {
         this.itemImage = this.imageLoader.loadImage("/item.png");
      }

      this.drawClippedImage(graphics, this.itemImage, x - 5, y, 13, 13, 52, 0);
   }


    private void useRepairCard() {
      this.currentScreen = 52;
      this.repaintRegion(0, 0, 128, 128);
      this.sleepMillis(300 - this.gameState.gameSpeed * 100);
      this.currentScreen = 38;
      repairUsed = true;
      this.loadingSteps = 0;

      while(this.loadingSteps < 4) {
         this.repaintRegion(posX[currentPlayer] + 7 - cameraX - 12, posY[currentPlayer] + 6 - cameraY - 12, 24, 24);
         this.sleepMillis(500 - this.gameState.gameSpeed * 200);
         ++this.loadingSteps;
      }

      // Uses up one of the chosen card. This needs selectedCard to be at least 1, since it is stored
      // as index + 1.
      this.cards[currentPlayer].values[this.cards[currentPlayer].selectedCard - 1]--;
      health[currentPlayer] += healthMax[currentPlayer] / 5;
      if(health[currentPlayer] > healthMax[currentPlayer]) {
         health[currentPlayer] = healthMax[currentPlayer];
      }

      this.cards[currentPlayer].selectedCard = this.cardNone;
      this.currentScreen = 52;
      this.repaintRegion(0, 0, 128, 128);
   }


    private void handleItemSelectKey(int keyCode) {
      switch(keyCode) {
      case -7:
      case 42:
         this.cards[currentPlayer].selectedCard = this.cardNone;
         this.currentScreen = 52;
         this.repaintRegion(0, 0, 128, 128);
         break;
      case -6:
      case -5:
         // selectedCard is stored as the list entry + 1, the same value compared with cardRepair and used above
         // as index + 1.
         this.cards[currentPlayer].selectedCard = this.cards[currentPlayer].availableCards[this.screenCursor] + 1;
         if(this.cards[currentPlayer].selectedCard == this.cardRepair) {
            // With repairUsed on, a message screen is shown instead of the animation, and
            // useRepairCard sets repairUsed on.
            if(repairUsed) {
               this.previousScreen = this.currentScreen;
               this.showMessage(10);
            } else {
               this.useRepairCard();
            }
         } else {
            this.currentScreen = 52;
            this.repaintRegion(0, 0, 128, 128);
         }
         break;
      case -4:
         if(this.screenCursor < this.cards[currentPlayer].availableCount - 1) {
            ++this.screenCursor;
            this.repaintRegion(0, 0, 128, 128);
         }
         break;
      case -3:
         if(this.screenCursor != 0) {
            --this.screenCursor;
            this.repaintRegion(0, 0, 128, 128);
         }
      }

   }


    private void handleCannonSelectKey(int event) {
      switch(event) {
      case -6:
      case -5:
      case 53:
         if(this.gameMode == 1) {
            this.cannons[this.activePlayer].selectedCannon = this.cannons[this.activePlayer].availableCannons[this.screenCursor];

            int p;
            for(p = 0; p < 2; ++p) {
               movesLeft[p] = 25;
            }

            if(this.activePlayer == 1) {
               this.releaseCannonSelectImage();
               this.loadCannonImages();
               this.startRound();
            } else {
               ++this.activePlayer;
               this.repaintRegion(0, 0, 128, 128);
            }

            return;
         }

         this.cannons[0].selectedCannon = this.cannons[this.activePlayer].availableCannons[this.screenCursor];
         this.releaseCannonSelectImage();
         this.loadCannonImages();
         this.startRound();
         return;
      case -4:
         if(this.screenCursor < this.cannons[currentPlayer].availableCount - 1) {
            ++this.screenCursor;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }
         break;
      case -3:
         if(this.screenCursor != 0) {
            --this.screenCursor;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }
      }

   }


    private void handleMissionStartKey(int event) {
      if(event == -5 || event == -6) {
         this.startGame();
      } else if(event == -7) {
         this.currentScreen = 19;
         this.repaintRegion(0, 0, 128, 128);
      }

   }


    public final void handleHelpPageKey(int event) {
      if(event != -5 && event != -7 && event != -6) {
         if(event == -3) {
            --this.helpPage;
            if(this.helpPage < 0) {
               this.helpPage = 2;
            }

            this.repaintRegion(0, 0, 128, 128);
            return;
         }

         if(event == -4) {
            ++this.helpPage;
            if(this.helpPage > 2) {
               this.helpPage = 0;
            }

            this.repaintRegion(0, 0, 128, 128);
            return;
         }
      } else {
         if(this.previousScreen == 52 || this.previousScreen == 60 || this.lastScreen == 50) {
            this.releaseCannonSelectImage();
            this.currentScreen = 50;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }

         this.currentScreen = 6;
         this.repaintRegion(0, 0, 128, 128);
      }

   }


    public final void handleGameModeKey(int event) {
      switch(event) {
      case -7:
         this.currentScreen = 6;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case -6:
      case -5:
      case 49:
      case 50:
         if(event != -5 && event != -6) {
            this.gameMode = event - 49;
         }

         if(this.gameMode == 0) {
            if(this.gameState.profiles[0].serial != 0 && this.gameState.profiles[0].stage != 20 || this.gameState.profiles[1].serial != 0 && this.gameState.profiles[1].stage != 20 || this.gameState.profiles[2].serial != 0 && this.gameState.profiles[2].stage != 20) {
               this.gameMenuIndex = 1;
            } else {
               this.gameMenuIndex = 0;
            }

            this.currentScreen = 19;
         } else {
            this.screenCursor = 0;
            this.currentScreen = 23;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      case -2:
      case -1:
         if(this.gameMode == 1) {
            this.gameMode = 0;
         } else {
            this.gameMode = 1;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      default:
      }
   }


    private void handleEraseRecordConfirmKey(int event) {
      switch(event) {
      case 49:
         this.gameState.resetProfile(this.profileIndex);
         this.initCardStocks();
         this.gameState.saveData();
         this.currentScreen = 30;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case 50:
         this.currentScreen = 20;
         this.repaintRegion(0, 0, 128, 128);
      default:
         return;
      }
   }


    private void handleRecordsKey(int event) {
      switch(event) {
      case -7:
         this.currentScreen = 19;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case -6:
      case -5:
      case 49:
      case 50:
      case 51:
         if(event != -5 && event != -6) {
            this.profileIndex = event - 49;
         }

         if(this.gameMenuIndex == 0) {
            if(this.gameState.profiles[this.profileIndex].serial != 0) {
               this.currentScreen = 21;
               this.repaintRegion(0, 0, 128, 128);
               return;
            }

            this.running = true;
            this.gameState.resetProfile(this.profileIndex);
            this.initCardStocks();
            this.gameState.saveData();
            this.currentScreen = 30;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }

         if(this.gameMenuIndex == 1) {
            if(this.gameState.profiles[this.profileIndex].stage == 20) {
               this.previousScreen = this.currentScreen;
               this.showMessage(3);
            } else if(this.gameState.profiles[this.profileIndex].serial == 0) {
               this.previousScreen = this.currentScreen;
               this.showMessage(0);
            } else {
               this.running = true;
               this.gameState.selected = this.profileIndex;
               this.gameState.saveData();
               this.initCardStocks();
               this.currentScreen = 33;
               this.repaintRegion(0, 0, 128, 128);
            }

            return;
         }
         break;
      case -2:
         ++this.profileIndex;
         if(this.profileIndex == 3) {
            this.profileIndex = 0;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      case -1:
         --this.profileIndex;
         if(this.profileIndex == -1) {
            this.profileIndex = 2;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      default:
         return;
      }

   }


    public final void handleRankingKey(int event) {
      switch(event) {
      case -7:
      case -6:
      case -5:
         this.currentScreen = 6;
         this.repaintRegion(0, 0, 128, 128);
      default:
      }
   }


    public final void handleMissionMenuKey(int event) {
      switch(event) {
      case -7:
         this.currentScreen = 18;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case -6:
      case -5:
      case 49:
      case 50:
         this.stopSound();
         if(event != -5 && event != -6) {
            this.gameMenuIndex = event - 49;
         }

         if(this.gameMenuIndex == 0) {
            this.profileIndex = this.gameState.selected;
            this.currentScreen = 20;
         } else if(this.gameMenuIndex == 1) {
            if(this.gameState.profiles[0].serial != 0 && this.gameState.profiles[0].stage != 20 || this.gameState.profiles[1].serial != 0 && this.gameState.profiles[1].stage != 20 || this.gameState.profiles[2].serial != 0 && this.gameState.profiles[2].stage != 20) {
               this.profileIndex = this.gameState.selected;
               this.currentScreen = 20;
            } else {
               // With nothing to continue, message 1 ("no record") is shown (31), and
               // previousScreen records where to return.
               this.previousScreen = this.currentScreen;
               this.currentScreen = 31;
               messageIndex = 1;
            }
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      case -2:
         ++this.gameMenuIndex;
         if(this.gameMenuIndex == 2) {
            this.gameMenuIndex = 0;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      case -1:
         --this.gameMenuIndex;
         if(this.gameMenuIndex == -1) {
            this.gameMenuIndex = 1;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      default:
      }
   }


    private void handleVersusSettingsKey(int keyCode) {
      switch(keyCode) {
      case -7:
         this.gameState.saveData();
         this.currentScreen = 23;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case -6:
      case -5:
      case 49:
      case 50:
      case 51:
         if(keyCode != -5 && keyCode != -6) {
            this.screenCursor = keyCode - 49;
         }

         if(this.screenCursor == 0) {
            this.gameState.versusChooseCannons = 1 - this.gameState.versusChooseCannons;
         } else if(this.screenCursor == 1) {
            ++this.gameState.versusLevel;
            if(this.gameState.versusLevel == 20) {
               this.gameState.versusLevel = 0;
            }
         } else {
            this.gameState.versusComputer = 1 - this.gameState.versusComputer;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      case -2:
         ++this.screenCursor;
         if(this.screenCursor == 3) {
            this.screenCursor = 0;
         }

         this.repaintRegion(0, 0, 128, 128);
         break;
      case -1:
         --this.screenCursor;
         if(this.screenCursor == -1) {
            this.screenCursor = 2;
         }

         this.repaintRegion(0, 0, 128, 128);
      }

   }


	    public final void handleBattleMenuKey(int keyCode)
	{
		switch(keyCode)
		{
		default:
			break;

		case -7:
            currentScreen = 18;
            repaintRegion(0, 0, 128, 128);
            break;

        case -6:
        case -5:
        case 49:
        case 50:
        	stopSound();
            if(keyCode != -5 && keyCode != -6)
                battleMenuIndex = keyCode - 49;
            if(battleMenuIndex == 0)
            {
            	stageIndex = randomBelow(20);
                buildCannonLists();
                startGame();
            } else
            {
            	screenCursor = 0;
                currentScreen = 24;
            }
            repaintRegion(0, 0, 128, 128);
            break;

        case -2:
        case -1:
            if(battleMenuIndex == 0)
            	battleMenuIndex = 1;
            else
            	battleMenuIndex = 0;
            repaintRegion(0, 0, 128, 128);
            break;
		}
	}


	    public final void handleGameSettingsKey(int keyCode)
	{
		switch(keyCode)
		{
		default:
			break;

		case -7:
            if(previousScreen == 52 || previousScreen == 60)
            {
            	releaseCannonSelectImage();
                currentScreen = 50;
                repaintRegion(0, 0, 128, 128);
            } else
            {
            	currentScreen = 6;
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
            	settingsMenuIndex = keyCode - 49;
            if(settingsMenuIndex == 0)
            {
                // Sound has two values and wraps at 2; gameSpeed, aimAccuracy and hitZone have three and wrap at
                // 3. Every change is saved at once.
                gameState.soundLevel++;
                if(gameState.soundLevel == 2)
                	gameState.soundLevel = 0;
            } else
            if(settingsMenuIndex == 1)
            {
            	gameState.gameSpeed++;
                if(gameState.gameSpeed == 3)
                	gameState.gameSpeed = 0;
            } else
            if(settingsMenuIndex == 2)
            {
            	gameState.aimAccuracy++;
                if(gameState.aimAccuracy == 3)
                	gameState.aimAccuracy = 0;
            } else
            if(settingsMenuIndex == 3)
            {
            	gameState.hitZone++;
                if(gameState.hitZone == 3)
                	gameState.hitZone = 0;
            }
            gameState.saveConfig();
            repaintRegion(0, 0, 128, 128);
            break;

        case -4:
            switch(settingsMenuIndex)
            {
            case 0:
            	gameState.soundLevel++;
                if(gameState.soundLevel == 2)
                	gameState.soundLevel = 0;
                break;

            case 1:
            	gameState.gameSpeed++;
                if(gameState.gameSpeed == 3)
                	gameState.gameSpeed = 0;
                break;

            case 2:
            	gameState.aimAccuracy++;
                if(gameState.aimAccuracy == 3)
                	gameState.aimAccuracy = 0;
                break;

            case 3:
            	gameState.hitZone++;
                if(gameState.hitZone == 3)
                	gameState.hitZone = 0;
                break;
            }
            gameState.saveConfig();
            repaintRegion(0, 0, 128, 128);
            break;

        case -3:
            switch(settingsMenuIndex)
            {
            case 0:
            	gameState.soundLevel++;
                if(gameState.soundLevel == 2)
                	gameState.soundLevel = 0;
                break;

            case 1:
            	gameState.gameSpeed--;
                if(gameState.gameSpeed < 0)
                	gameState.gameSpeed = 2;
                break;

            case 2:
            	gameState.aimAccuracy--;
                if(gameState.aimAccuracy < 0)
                	gameState.aimAccuracy = 2;
                break;

            case 3:
            	gameState.hitZone--;
                if(gameState.hitZone < 0)
                	gameState.hitZone = 2;
                break;
            }
            gameState.saveConfig();
            repaintRegion(0, 0, 128, 128);
            break;

        case -2:
        	settingsMenuIndex++;
            if(settingsMenuIndex == 4)
            	settingsMenuIndex = 0;
            repaintRegion(0, 0, 128, 128);
            break;

        case -1:
        	settingsMenuIndex--;
            if(settingsMenuIndex == -1)
            	settingsMenuIndex = 3;
            repaintRegion(0, 0, 128, 128);
            break;
		}
	}


	    public final void handleAboutKey(int keyCode)
	{
		if(keyCode == -5 || keyCode == -7)
		{
			currentScreen = 6;
			repaintRegion(0, 0, 128, 128);
		}
	}


	    public final void handlePauseKey(int keyCode)
	{
		if(keyCode == -7)
			returnToPreviousScreen();
	}


	// pause menu
	    private void handleGameMenuKey(int keyCode)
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
            	currentScreen = 17;
	            running = false;
	            repaintRegion(0, 0, 128, 128);
            } else
            if(menuSelection == 2)
            {
            	currentScreen = 7;
                settingsMenuIndex = 0;
                running = false;
                repaintRegion(0, 0, 128, 128);
            } else
            if(menuSelection == 3)
            {
            	releaseAll();
            	running = false;
                currentScreen = 4;
                screenCursor = 0;
	            loadingSteps = 6;
	            // Runs advanceLoadStep and a repaint loadingSteps times to step through loading before
	            // the menu is shown.
	            for(int index = 0; index < loadingSteps; index++)
	            {
	            	advanceLoadStep();
	            	repaintRegion(0, 0, 128, 128);
	            }

	            previousScreen = 6;
	            currentScreen = 6;
	            repaintRegion(0, 0, 128, 128);
            } else
            {
            	currentScreen = 0;
            	canvasImage = null;
            	display.callSerially(this);
            }
            break;

        case -2:
        	menuSelection++;
            if(menuSelection >= 5)
            	menuSelection = 0;
            // Only the five-line menu above viewHeight is redrawn; each line is lineHeight plus
            // twice lineSpacing high.
            repaintRegion(0, viewHeight - (lineHeight + lineSpacing + lineSpacing) * 5, 80, (lineHeight + lineSpacing + lineSpacing) * 5);
            break;

        case -1:
            menuSelection--;
            if(menuSelection <= -1)
            	menuSelection = 4;
            repaintRegion(0, viewHeight - (lineHeight + lineSpacing + lineSpacing) * 5, 80, (lineHeight + lineSpacing + lineSpacing) * 5);
            break;
		}
	}


	/**
	 * Paints the bottom bar with screen 52 first, then restores the screen saved in
	 * previousScreen and resumes the run loop.
	 */
	    private void returnToPreviousScreen()
	{
		currentScreen = 52;
		repaintRegion(0, 128 - bottomBarHeight, 128, bottomBarHeight);
		running = false;
		currentScreen = previousScreen;
		repaintRegion(0, 0, 128, 128);
		display.callSerially(this);
	}


	    private void openPauseMenu(int keyCode)
	{
		if(keyCode == -6)
		{
			previousScreen = currentScreen;
			running = true;
			menuSelection = 0;
			currentScreen = 50;

		} else
		{
			previousScreen = currentScreen;
			running = true;
			currentScreen = 51;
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
		if((gameMode != 0 || currentPlayer != 1) && (gameMode != 1 || gameState.versusComputer != 1 || currentPlayer != 1))
		{
			if(keyCode == -5 || keyCode == 53)
			{
				currentScreen = 55;
				charging = true;
				chargeLevel[currentPlayer] = 0;
				running = true;
				display.callSerially(this);
			} else
			if(keyCode == 52)
			{
				scrollDirection = 1;
				currentScreen = 56;
				aimMarksEnabled = false;
				running = true;
				display.callSerially(this);
			} else
			if(keyCode == 48)
			{
				switchingView = true;
				aimMarksEnabled = false;
				running = true;
				currentScreen = 57;
				if(cameraSide == 0)
					cameraSide = 1;
				else
					cameraSide = 0;
				display.callSerially(this);
			} else
			if(keyCode == 54)
			{
				scrollDirection = 0;
				currentScreen = 56;
				running = true;
				aimMarksEnabled = false;
				display.callSerially(this);
			} else
			if(keyCode == 50)
			{
				scrollDirection = 2;
				currentScreen = 56;
				aimMarksEnabled = false;
				running = true;
				display.callSerially(this);
			} else
			if(keyCode == 56)
			{
				scrollDirection = 3;
				currentScreen = 56;
				aimMarksEnabled = false;
				running = true;
				display.callSerially(this);
			} else
			if(keyCode == -3)
			{
				moveDirection = 1;
				currentScreen = 58;
				running = true;
				display.callSerially(this);
			} else
			if(keyCode == -4)
			{
				moveDirection = 0;
				currentScreen = 58;
				running = true;
				display.callSerially(this);
			} else
			if(keyCode == -1)
			{
				angleDirection = 2;
				currentScreen = 59;
				running = true;
				display.callSerially(this);
			} else
			if(keyCode == -2)
			{
				angleDirection = 3;
				currentScreen = 59;
				running = true;
				display.callSerially(this);
			} else
			if(keyCode == 35)
			{
				confirmFlag = false;
				switchingView = false;
				collectAvailableShells();
				for(int index = 0; index < portriss.shellTypeCount; index++)
				{
					if(shellStocks[currentPlayer].availableShells[index] == shellStocks[currentPlayer].selectedShell)
					{
						screenCursor = index;
						break;
					}
				}
				currentScreen = 36;
				repaintRegion(0, 0, 128, 128);
			} else
			if(keyCode == 42)
			{
				confirmFlag = false;
				switchingView = false;
				screenCursor = 0;
				collectAvailableCards();
				if(cards[currentPlayer].availableCount != 0)
				{
					if(cards[currentPlayer].selectedCard == cardDoubleDamage)
					{
						screenCursor = 0;
						if(cards[currentPlayer].values[0] != 0)
							screenCursor++;
					} else
					if(cards[currentPlayer].selectedCard == cardRepair)
					{
						screenCursor = 0;
						if(cards[currentPlayer].values[0] != 0)
							screenCursor++;
						if(cards[currentPlayer].values[1] != 0)
							screenCursor++;
					}
					currentScreen = 37;
					repaintRegion(0, 0, 128, 128);
				} else
				{
					previousScreen = currentScreen;
					currentScreen = 31;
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
			currentScreen = previousScreen;
			if(currentScreen == 37)
			{
				currentScreen = 52;
				repaintRegion(0, 0, 128, 128);
				currentScreen = 37;
			}
			repaintRegion(0, 0, 128, 128);
		}
	}


	    private void resetAxisState()
	{
		scrollDirection = 4;
		moveDirection = 4;
		angleDirection = 4;
		if(charging)
			charging = false;
	}


	    public final void keyReleased(int key)
	{
		resetAxisState();
	}


	// dispatches the key to the handler of the current screen
	    public final void keyPressed(int key)
	{
		switch(currentScreen)
		{
		default:
			break;

		case 0:
			if(key == -7)
				exitGame();
			break;

		case 2:
			handleSoundPromptKey(key);
			break;

		case 5:
			returnToMainMenu(key);
			break;

		case 6:
			handleMenuKey(key);
			break;

		case 7:
			handleGameSettingsKey(key);
			break;

		case 8:
			handleAboutKey(key);
			break;

		case 17:
			handleHelpPageKey(key);
			break;

		case 18:
			handleGameModeKey(key);
			break;

		case 19:
			handleMissionMenuKey(key);
			break;

		case 20:
			handleRecordsKey(key);
			break;

		case 21:
			handleEraseRecordConfirmKey(key);
			break;

		case 23:
			handleBattleMenuKey(key);
			break;

		case 24:
			handleVersusSettingsKey(key);
			break;

		case 25:
			handleRankingKey(key);
			break;

		case 30:
			handleDifficultyKey(key);
			break;

		case 31:
			restoreScreen(key);
			break;

		case 33:
			handleMissionStartKey(key);
			break;

		case 35:
			handleCannonSelectKey(key);
			break;

		case 36:
			handleShellSelectKey(key);
			break;

		case 37:
			handleItemSelectKey(key);
			break;

		case 39:
			handleHelpKey(key);
			break;

		case 41:
			handleFireKey(key);
			break;

		case 43:
			handleLevelUpKey(key);
			break;

		case 45:
			handleResultKey(key);
			break;

		case 46:
			handleRestartConfirmKey(key);
			break;

		case 47:
			handleProgressStatsKey(key);
			break;

		case 50:
			handleGameMenuKey(key);
			break;

		case 51:
			handlePauseKey(key);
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
			if(j >= degreeTanTable[k] && j <= degreeTanTable[k + 1])
				return k;

		return 90;
	}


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
				angle = aimAngles[currentPlayer];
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


	    public final void endFlight()
	{
		flying = false;
        groundContact = true;
        if(shellStocks[currentPlayer].selectedShell == 1 || shellStocks[currentPlayer].selectedShell == 2)
        	impactAngle = computeAimAngle(shellX - startX, shellY - startY);
        currentScreen = 61;
        resolveImpact();
	}


	    public final void launchShot()
	{
		if(homingLocked)
			homingLocked = false;
		if(shellStocks[currentPlayer].selectedShell != 0 && cards[currentPlayer].selectedCard != cardDoubleShot)
			shellStocks[currentPlayer].values[shellStocks[currentPlayer].selectedShell]--;
		if(gameMode == 0 && currentPlayer == 0)
			shotsFired++;
		if(statusActive[currentPlayer] && cards[currentPlayer].selectedCard != cardDoubleShot)
			statusShots[currentPlayer]++;
		// Card ids are one-based, so card n is counted in values[n - 1]; cardNone consumes
		// nothing.
		if(cards[currentPlayer].selectedCard != cardNone)
			cards[currentPlayer].values[cards[currentPlayer].selectedCard - 1]--;
		startX = posX[currentPlayer] + 7;
		startY = posY[currentPlayer] + 6;
		shellX = startX + offsetX[currentPlayer][1];
	 	shellY = startY + offsetY[currentPlayer][1];
	 	flightStep = 0;
	 	basePowers[currentPlayer] = chargeLevel[currentPlayer];
	 	prevHeading[currentPlayer] = aimAngles[currentPlayer];
	 	// Only player 0, or player 1 in mode 1 with versusComputer 0, gets repaints here, so shots the
	 	// device plays are not redrawn per step.
	 	if(currentPlayer == 0 || gameMode == 1 && gameState.versusComputer == 0)
	 		repaintRegion(0, 0, 128, 128);
	 	// traceSegment(3) returning 0 starts the animated flight from the muzzle; any other result
	 	// skips straight to endFlight.
	 	if(traceSegment(3) == 0)
	 	{
            if(currentPlayer == 0 || gameMode == 1 && gameState.versusComputer == 0)
            	repaintRegion(0, 128 - bottomBarHeight, 128, bottomBarHeight);
            startX = originX = shellX;
            startY = originY = shellY;
            // projectile sprite frame for the launch angle
            if(aimAngles[currentPlayer] >= 0 && aimAngles[currentPlayer] < 11)
            	projectileFrame = 4;
            else
            if(aimAngles[currentPlayer] >= 11 && aimAngles[currentPlayer] < 34)
            	projectileFrame = 3;
            else
            if(aimAngles[currentPlayer] >= 34 && aimAngles[currentPlayer] < 56)
            	projectileFrame = 2;
            else
            if(aimAngles[currentPlayer] >= 56 && aimAngles[currentPlayer] < 79)
            	projectileFrame = 1;
            else
            if(aimAngles[currentPlayer] >= 79 && aimAngles[currentPlayer] < 101)
            	projectileFrame = 0;
            else
            if(aimAngles[currentPlayer] >= 101 && aimAngles[currentPlayer] < 124)
            	projectileFrame = 15;
            else
            if(aimAngles[currentPlayer] >= 124 && aimAngles[currentPlayer] < 146)
            	projectileFrame = 14;
            else
            if(aimAngles[currentPlayer] >= 146 && aimAngles[currentPlayer] < 169)
            	projectileFrame = 13;
            else
            if(aimAngles[currentPlayer] >= 169 && aimAngles[currentPlayer] < 191)
            	projectileFrame = 12;
            else
            if(aimAngles[currentPlayer] >= 191 && aimAngles[currentPlayer] < 214)
            	projectileFrame = 11;
            else
            if(aimAngles[currentPlayer] >= 214 && aimAngles[currentPlayer] < 236)
            	projectileFrame = 10;
            else
            if(aimAngles[currentPlayer] >= 236 && aimAngles[currentPlayer] < 259)
            	projectileFrame = 9;
            else
            if(aimAngles[currentPlayer] >= 259 && aimAngles[currentPlayer] < 281)
            	projectileFrame = 8;
            else
            if(aimAngles[currentPlayer] >= 281 && aimAngles[currentPlayer] < 304)
            	projectileFrame = 7;
            else
            if(aimAngles[currentPlayer] >= 304 && aimAngles[currentPlayer] < 326)
            	projectileFrame = 6;
            else
            if(aimAngles[currentPlayer] >= 326 && aimAngles[currentPlayer] < 349)
            	projectileFrame = 5;
            else
            	projectileFrame = 4;
            flying = true;
            currentScreen = 60;
            repaintRegion(0, 0, 128, 128);
            flightStep++;
            int travelX;
            int travelY;
            if(aimAngles[currentPlayer] <= 90)
            {
            	// Angle is degrees from the positive x axis, 0..90 here, so cos comes from
            	// degreeSinTable[90 - angle]; the power product is scaled by flightStep and rounded by
            	// adding 1250 before dividing by 2500, then gravityTable[flightStep] is
            	// subtracted from the vertical part.
            	travelX = ((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[90 - aimAngles[currentPlayer]] * flightStep + 1250) / 2500;
            	travelY = ((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[aimAngles[currentPlayer]] * flightStep + 1250) / 2500 - gravityTable[flightStep];
            } else
            {
            	// For angles above 90 the mirrored angle 180 - angle is used and the horizontal
            	// part is negated, so the shot travels left; angles above 180 would index
            	// degreeSinTable with a negative value.
            	travelX = -((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[90 - (180 - aimAngles[currentPlayer])] * flightStep + 1250) / 2500;
            	travelY = ((chargeLevel[currentPlayer] + powerOffset) * degreeSinTable[180 - aimAngles[currentPlayer]] * flightStep + 1250) / 2500 - gravityTable[flightStep];
            }
            nextShellX = originX + travelX;
            nextShellY = originY - travelY;
            nextProjectileFrame = directionBand(nextShellX - shellX, nextShellY - shellY);
            launchSmokeX = originX + frameOffsetX[projectileFrame];
            launchSmokeY = originY + frameOffsetY[projectileFrame];
            display.callSerially(this);
            return;
	 	}
	 	endFlight();
	}


	    private int findGroundOffset(int dx, int dy, int limit)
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
		// A start above boardTop skips the first test and is treated as clear.
		if((row = dy - boardTop) >= 0)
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


	// vertical step for a 13 pixel high unit standing at x, climbing at most five pixels
	    private int scanLedgeHeight(int x, int y)
	{
		int j = 0;
		int lastMove = 0;
		int climbsLeft = 5;
		reachedBottom = false;
		blocked = false;
		while(true)
		{
			groundContact = false;
			// Reaching boardBottom - 1 with the unit's feet counts as falling off the map:
			// reachedBottom is set and 0 returned.
			if(y + 13 + j >= boardBottom - 1)
			{
				reachedBottom = true;
				return 0;
			}
			for(int i1 = 2; i1 < 12 && y - boardTop + 13 - 1 + j >= 0; i1++)
			{
				int k;
				if((k = 296 * ((y - boardTop + 13 - 1 + j) / 8) + x + i1) >= 0 && k < 3848)
				{
					if((mapData[k] & 1 << (y - boardTop + 13 - 1 + j) % 8) == 0)
					{
						groundContact = true;
						if(lastMove == 1)
						{
							if(y - boardTop + j > 0)
							{
								for(int j1 = 3; j1 < 12; j1++)
								{
									if((mapData[296 * ((y - boardTop + j) / 8) + x + j1] & 1 << (y - boardTop + j) % 8) == 0)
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
					if(y - boardTop + j > 0)
					{
						for(int k1 = 2; k1 < 12; k1++)
						{
							if((mapData[296 * ((y - boardTop + j) / 8) + x + k1] & 1 << (y - boardTop + j) % 8) == 0)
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


	    public static final int randomBelow(int n)
	{
		return Math.abs(random.nextInt()) % n;
	}


	    public final void drawWrappedText(Graphics g, String str, int leftX, int y, int width)
	{
		drawWrappedTextAligned(g, str, leftX, y, width, Graphics.TOP | Graphics.LEFT);
	}


	    public final void drawWrappedTextAligned(Graphics g, String str, int leftX, int y, int width, int anchor)
	{
		int j = 0;
		int k = 1;
		g.setColor(255, 255, 255);
		String s = str;
		try
		{
			while(s != null)
			{
				if(font.stringWidth(s) <= width)
				{
					// The line pitch is lineHeight plus lineSpacing plus 2 pixels, in the same
					// units as the other text layout.
					g.drawString(s, leftX, y + (lineHeight + lineSpacing + 2) * j, anchor);
					return;
				}
				do
					k++;
				while(k != s.length() && font.substringWidth(s, 0, k) <= width);
				g.drawString(s.substring(0, k - 1), leftX, y + (lineHeight + lineSpacing + 2) * j, anchor);
				// A space at a line break is dropped so the next line starts flush. Exceptions,
				// such as a lone last character wider than width, end the
				// drawing silently.
				if((s = s.substring(k - 1)).charAt(0) == ' ')
					s = s.substring(1);
				// From 1, so each line holds at least one character, even one wider than width.
				k = 1;
				j++;
			}
			return;
		}
		catch(Exception ex)
		{
		}
	}


	    public final void repaintRegion(int x, int y, int width, int height)
	{
		// Regions lying wholly outside the 128x128 screen, or with no area, are ignored. Others
		// are repainted and flushed synchronously, so currentScreen changes between calls take effect
		// in order.
		if(x >= 128 || y >= 128 || x + width <= 0 || y + height <= 0)
		{
			return;
		} else
		{
			if(width > 0 && height > 0)
			{
				repaint(x, y, width, height);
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

    // Redraws the whole screen while the computer takes its turn.
    private void repaintFullScreen() {
        repaintRegion(0, 0, 128, 128);
    }


    // Brings the computer's tank into view before it prepares its shot.
    private void centerCameraOnCurrentPlayer() {
        centerCameraOn(currentPlayer);
    }


    // Clears the status counter of a player whose effect has run out.
    private void endEffect(int player) {
        statusShots[player] = 0;
    }


    // A mission round is over: the battle stops running.
    private void stopRound() {
        running = false;
    }


    // A new round starts with the view at the left end of the map.
    private void resetView() {
        setCamera(0, boardBottom - viewHeight);
    }

}

