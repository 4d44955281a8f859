/*
 * Drives the running game through the Phone helper, from launch to the versus menu, and checks the
 * menu, its settings and whole matches. Phone reads game objects' fields by name and presses,
 * holds and releases keys. Tests run in name order because each one starts on screen 23 and must
 * leave the game there for the next. Checks read the painted pixels as well as the values the
 * settings hold, so both the drawing and the state are tested.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The versus menu (23), its settings (24), a match against a human or the computer, and the result (45). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VersusTest
{
  @BeforeClass
  public static void toVersusMenu() throws Exception
  {
    // Runs once for all tests: after each key, Phone.at waits for the expected screen before the
    // next key is pressed.
    Phone.start();
    Phone.at(2, 20000);
    Phone.press(-6);
    Phone.at(5, 5000);
    Phone.press(-5);
    Phone.at(6, 5000);
    Phone.press(-5);
    Phone.at(18, 5000);
    Phone.press(50);
    Phone.at(23, 5000);
  }

  private static Object settings() { return Phone.get(Phone.current(), "gameState"); }

  private static int setting(String name) { return ((Number) Phone.get(settings(), name)).intValue(); }

  private static int[] ints(String name) { return (int[]) Phone.get(Phone.current(), name); }

  /** On 24: presses the row's digit until the row holds the value. */
  private static void set(int row, String name, int value)
  {
    // The loop stops after 20 presses, so a value the row never reaches ends in the assert below
    // rather than a hang. Row 0 presses key 49, and row 2 presses 51.
    for (int i = 0; i < 20 && setting(name) != value; i++) Phone.press(49 + row);
    assertEquals(name, value, setting(name));
  }

  /** From 23: sets the three rows on 24 and goes back to 23. */
  private static void configure(int characters, int level, int player2) throws Exception
  {
    // Screen 23 opens its settings with key 50, and key -7 below returns to 23.
    Phone.press(50);
    Phone.at(24, 5000);
    set(0, "versusChooseCannons", characters);
    set(1, "versusLevel", level);
    set(2, "versusComputer", player2);
    Phone.press(-7);
    Phone.at(23, 5000);
  }

  /** Presses a key and waits until the screen has been painted after it. */
  private static void pressAndPaint(int key) throws Exception
  {
    // The count is taken before the press, so only a paint that happens after it ends the wait.
    // The wait's result is ignored, so a missing paint fails nothing here.
    int paints = Phone.paints();
    Phone.press(key);
    Phone.waitUntil(() -> Phone.paints() > paints, 2000);
  }

  /** Sums the painted pixels of a box. */
  private static long box(int x, int y, int w, int h) throws Exception
  {
    long sum = 0;
    for (int j = y; j < y + h; j++)
      for (int i = x; i < x + w; i++) sum = sum * 31 + Phone.pixel(i, j);
    return sum;
  }

  /** Whether the white ">>" of the versus menu is painted beside the row. */
  private static boolean arrowAt(int row) throws Exception
  {
    // Row 0 scans y 46–57 and row 1 scans y 66–77, always over x 10–23.
    for (int j = 46 + 20 * row; j < 58 + 20 * row; j++)
      for (int i = 10; i < 24; i++)
        if (Phone.pixel(i, j) == 0xffffff) return true;
    return false;
  }

  /** Waits for the game screen with the given player (0 or 1) to move. */
  private static void awaitTurn(int player, long millis) throws Exception
  {
    // The message shows the screen and player actually reached, so a timeout can be diagnosed.
    assertTrue("screen " + Phone.field("currentScreen") + " player " + Phone.field("currentPlayer"),
        Phone.waitUntil(() -> Phone.field("currentScreen") == 52 && Phone.field("currentPlayer") == player, millis));
  }

  private static void fire() throws Exception
  {
    Phone.hold(-5);
    Thread.sleep(200);
    Phone.release(-5);
  }

  private static void assertMatchSetUp(int level)
  {
    Object[] sheets = (Object[]) Phone.get(Phone.current(), "cannonImages");
    assertNotNull("player 1's cannon sheet", sheets[0]);
    assertNotNull("player 2's cannon sheet", sheets[1]);
    assertArrayEquals("tank levels", new int[] {level, level}, ints("levels"));
    // The expected health is 400 + 4 × level, so level 19 gives 476 and level 7 gives 428.
    assertArrayEquals("health", new int[] {400 + 4 * level, 400 + 4 * level}, ints("health"));
  }

  @Test
  public void a_versusMenuMovesTheDrawnCursorAndLeadsToSettingsAndBack() throws Exception
  {
    // The setup never waits for a paint, so the first pixel check waits here.
    Phone.waitUntil(() -> Phone.paints() > 0, 2000);
    assertTrue("cursor on row 1", arrowAt(0));
    pressAndPaint(-2);
    assertEquals(1, Phone.field("battleMenuIndex"));
    assertTrue("cursor moved down", arrowAt(1) && !arrowAt(0));
    pressAndPaint(-1);
    assertTrue("cursor moved up", arrowAt(0) && !arrowAt(1));
    // Goes out to 24 and back, then back to 18 and in again, and ends on 23 as the later tests
    // expect.
    Phone.press(50);
    Phone.at(24, 5000);
    Phone.press(-7);
    Phone.at(23, 5000);
    Phone.press(-7);
    Phone.at(18, 5000);
    Phone.press(50);
    Phone.at(23, 5000);
  }

  @Test
  public void b_settingsRowsAreShownChangedAndKeptInAFreshSaveData() throws Exception
  {
    pressAndPaint(50);
    Phone.at(24, 5000);
    // The starting values are read first, so the test holds whatever earlier runs saved.
    int characters = setting("versusChooseCannons"), level = setting("versusLevel"), player2 = setting("versusComputer");
    for (int row = 0; row < 3; row++)
    {
      if (row > 0) pressAndPaint(-2);
      long shown = box(65, 32 + 20 * row, 53, 14);
      pressAndPaint(-5);
      // Key -5 changes the selected row. The box's hash must differ, showing the new value is
      // drawn.
      assertTrue("row " + (row + 1) + " shows its new value", box(65, 32 + 20 * row, 53, 14) != shown);
    }
    assertEquals(1 - characters, setting("versusChooseCannons"));
    assertEquals(level + 1, setting("versusLevel"));
    assertEquals(1 - player2, setting("versusComputer"));
    Phone.press(-7);
    Phone.at(23, 5000);
    // A newly built SaveData must hold the changed values, which shows that leaving 24 stored
    // them.
    SaveData kept = new SaveData();
    assertEquals(1 - characters, kept.versusChooseCannons);
    assertEquals(level + 1, kept.versusLevel);
    assertEquals(1 - player2, kept.versusComputer);
  }

  @Test
  public void c_levelTwentyWrapsToLevelOne() throws Exception
  {
    configure(setting("versusChooseCannons"), 18, setting("versusComputer"));
    Phone.press(50);
    Phone.at(24, 5000);
    // Entering 24 selects row 0, so one key -2 reaches the level row. From 18, two presses give 19
    // (shown as level 20) and then 0 (level 1).
    Phone.press(-2);
    Phone.press(-5);
    assertEquals("level 20", 19, setting("versusLevel"));
    Phone.press(-5);
    assertEquals("level 1", 0, setting("versusLevel"));
    Phone.press(-7);
    Phone.at(23, 5000);
  }

  @Test
  public void d_randomTanksAgainstTheComputerReachTheResultWithTheTally() throws Exception
  {
    configure(0, 19, 1);
    int[] wins = ints("playerWins").clone();
    boolean[] picked = {false};
    Phone.press(49);
    // The flag is OR-ed on every poll, so a brief visit to 35 is remembered even though the wait
    // ends on 52. It is an array because a lambda can only capture locals that are effectively
    // final.
    Phone.waitUntil(() -> (picked[0] |= Phone.field("currentScreen") == 35) || Phone.field("currentScreen") == 52, 20000);
    assertFalse("no cannon select with random characters", picked[0]);
    awaitTurn(0, 1000);
    assertMatchSetUp(19);
    fire();
    assertTrue("computer's turn", Phone.waitUntil(() -> Phone.field("currentPlayer") == 1, 30000));
    int[] health = ints("health");
    // Writes into the array read from the game, so player 1 is left with 1 health and the match
    // can end soon.
    health[0] = 1;
    assertTrue("the computer played its turn", Phone.waitUntil(
        () -> Phone.field("currentScreen") == 45 || Phone.field("currentScreen") == 52 && Phone.field("currentPlayer") == 0, 30000));
    // Fires on each of player 1's turns until the result screen appears or 60 s pass.
    for (long end = System.currentTimeMillis() + 60000; Phone.field("currentScreen") != 45 && System.currentTimeMillis() < end; )
    {
      fire();
      Phone.waitUntil(() -> Phone.field("currentScreen") == 45 || Phone.field("currentScreen") == 52 && Phone.field("currentPlayer") == 0, 60000);
    }
    Phone.at(45, 1000);
    // The side with more health left wins, and a tie counts for player 2.
    wins[health[0] > health[1] ? 0 : 1]++;
    assertArrayEquals("tally", wins, ints("playerWins"));
    Phone.press(-5);
    Phone.at(23, 5000);
  }

  @Test
  public void e_chosenTanksArePickedInTurnAndTwoHumansAlternate() throws Exception
  {
    // Settings 1, 7 and 0 mean chosen tanks, level 7 and a human player 2; the chosen-tanks case
    // goes through screen 35 to pick.
    configure(1, 7, 0);
    Phone.press(49);
    Phone.at(35, 20000);
    assertEquals("player 1 picks", 0, Phone.field("activePlayer"));
    // Confirming player 1's pick hands screen 35 to player 2. The match starts only after the
    // second pick.
    Phone.press(-5);
    assertEquals("player 2 picks", 1, Phone.field("activePlayer"));
    assertEquals(35, Phone.field("currentScreen"));
    Phone.press(-5);
    awaitTurn(0, 5000);
    assertMatchSetUp(7);
    fire();
    awaitTurn(1, 30000);
    fire();
    awaitTurn(0, 30000);
  }
}
