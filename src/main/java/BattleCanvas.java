import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// Battle canvas fields: images, sound, game state, lookup tables and counters.
public final class BattleCanvas extends FullCanvas implements Runnable {

    /**
     * Static fields are shared by every BattleCanvas instance and outlive any single canvas, so
     * values left from one game carry into the next unless they are reset.
     */
    public static short[] sinTable = null;
    public static int angleCount = 360;
    public static int cameraX2 = 0;
    public static int cameraY2 = 0;
    public static boolean paused2;
    public byte phase = 0;
    public Image backgroundImage2 = null;
    public Image titleImage = null;
    public Image backgroundImage3 = null;
    public int bottomBarHeight;
    public Image cursorImage;
    public Image buttonImage;
    public Image bombImage;
    public Image tileImage;
    public Image itemImage;
    public Image buttonImage2;
    public Image powerupImage;
    public Image explosionImage;
    public Image backgroundImage4;
    public Image backgroundImage5;
    public Image canvasImage;
    public Image cannonImage;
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
    public int previousScreen;
    public int column;
    public int attackMode = 0;
    private Tally[] cards;
    public int frameTimer;
    public int angleIndex;
    public int battleMenuIndex;
    public int activePlayer;
    public int levelIndex;
    public boolean anyHit;
    public boolean paused = false;
    public boolean inputLocked = false;
    /**
     * Like the static two-element arrays, these instance arrays hold one slot per side.
     */
    public int[] aimAngles = new int[2];
    public int[] hitCounts = new int[2];
    public boolean[] cellShown = new boolean[2];
    public long pvpTimeMs;
    public long frameTimeMs;
    public byte[] levelData = null;
    public byte[] zipData;
    public int[] scores;
    /**
     * The five shell names pair by index with the five entries in shellDescriptions, so the two
     * arrays must be edited together and stay the same length.
     */
    public static String[] shellNames = { "普通弹", "钻孔弹", "燃料弹", "导火弹", "跳跃弹" };
    /**
     * There are three cannon names, so any index chosen into this array, such as
     * selectedCannonType, must lie between 0 and 2.
     */
    public static String[] cannonNames = { "卡瑞特", "公爵", "蒂格达" };
    /**
     * There are three card descriptions, so any index chosen into this array must lie between 0
     * and 2.
     */
    public static String[] cardDescriptions = { "发射两次被选中的炮弹", "炮弹的摧毁力升高两倍", "角色的生命值恢复20%" };
    public static String[] shellDescriptions = {
                "可以无限制地使用的标准炮弹",
                "在落地点，顺着炮弹方向，穿进地面",
                "比钻孔弹更能深入地穿过地面进入",
                "角色进入范围内，飞往角色的方向",
                "如果没有攻破敌人，向敌人方向跳跃一次",
            };
    public int cardSkip;
    public int activeState;
    public int cardBlock;
    public int cardWild;
    public int spawnX;
    public int spawnY;
    public int angleOffset;
    public int aimAdjust;
    public int moveDelay;
    public int moveStep;
    public int iconOffset;
    public int xOffset;
    public int backX;
    public int panelOffsetY;
    public int tipIndex;
    public int mainMenuIndex;
    public int helpPage;
    public int menuSelection;
    public int animStep;
    public int menuRow;
    public int gameMode;
    public int difficulty;
    public int gameMenuIndex;
    public int[][] trailX;
    public int[][] trailY;
    public boolean hideTarget;
    public boolean needsRedraw;
    public int[] bombCount;
    public int barrelCount;
    public int menuStep;
    public int selectedLevelIndex;
    public int selectedCannonType;
    public static int cameraX;
    public static int cameraY;
    public static int currentPlayer;
    public static int windForce;
    public static int savedWind;
    public static int cursorShift;
    public static int selectedWeapon;
    /**
     * Each two-element int array is sized for exactly two sides, so any index kept for them, such
     * as currentPlayer or activeSide, must stay at 0 or 1.
     */
    public static int[] health = new int[2];
    public static int[] healthMax = new int[2];
    public static int[] reloadTime = new int[2];
    public static int[] playerWins = new int[2];
    public static int activeSide;
    public static int lastChoice;
    public static int facingDirection;
    public static int lastAxisY;
    public static int aimAngle;
    public static int[] tankFacing = new int[2];
    public static int[] aimAngles2 = new int[2];
    public static int[] prevHeading = new int[2];
    public static int[] chargeLevel = new int[2];
    public static int[] basePowers = new int[2];
    public static int[] cooldown = new int[2];
    public static int[] posX = new int[2];
    public static int[] posY = new int[2];
    /**
     * These start at -1 rather than the default 0, so code can tell "no value yet" apart from a
     * real coordinate of 0.
     */
    public static int lastTargetX = -1;
    public static int lastTargetY = -1;
    public static int[] facingLeft = new int[2];
    public static int effectFrame;
    public static int targetX;
    public static int targetY;
    public static int startX;
    public static int startY;
    public static int shotX;
    public static int shotY;
    public static int powerLevel;
    public static int shotAngle;
    public static int originX;
    public static int originY;
    public static int chosenX;
    public static int chosenY;
    public static int animFrame;
    public static int impactX;
    public static int impactY;
    public static Random random;
    public static boolean blocked;
    public static boolean cancelled;
    public static boolean pendingUpdate;
    public static boolean aiming;
    public static boolean flying;
    public static boolean confirmFlag;
    public static boolean menuLocked;
    public static boolean lockAngle;
    public static boolean aiDirectSolution;
    public static int shotOffsetX;
    public static int shotOffsetY;
    public static int damageDealt;
    public static int savedPower;
    public static int savedAngle;
    public static int fightingPlayer;
    public static int delayFrames;
    public static int[] missileX;
    public static int[] missileY;
    public static boolean[] missileActive;
    public static int blastRadius;
    public static int blastStyle;
    public static long roundStartMillis;
    public static long currentTime;
    public static boolean debugMode = false;
    /**
     * These static final tables have no initializer here, so Java requires each to be assigned
     * exactly once in a static initializer of this class before it is first used.
     */
    public static final int[] colorTable;
    public static final int[] rightOffsets;
    public static final int[] angleTable;
    public static final int[][] cannonNeighbors;
    public Font font;
    public int mapHeightShort;
    public int boardTop;
    public int boardBottom;
    public int lineHeight;
    public int lineGap;
    public static int[][] offsetX;
    public static int[][] offsetY;
    public static final int[] cosTable;
    public static final int[] cosTable2;
    public static final int[] angleBounds;
    public static final int[][] bandWidths;
    public static final int[][] bandOffsets;
    public byte[] cacheBytes;
    public byte[] data;
    public Image badgeImage;
    public static char[] charTable;
    public static char[] bitMasks;
    public boolean sound_state2;
    public Sound sound;
    public int turntimer;
    public int iLastTime;
    public int lastTimes;
    public boolean hideRequested;
    public int soundtip;
    public int key;
    public int windCount;
    public int money;
    public boolean effectActive;
    public int hitCount;
}
