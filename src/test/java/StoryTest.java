/*
 * Plays the story campaign through key presses and uses reflection on the canvas to read state and
 * to shorten play. It forces a tank's health to 1 so that one shot settles a round, and it sets a
 * slot's stage or scores directly. A fresh SaveData stands for what the in-memory RMS holds, so
 * comparing it with the canvas's gameState shows what was saved. winByAShot predicts where a shot
 * lands by replaying an integer flight formula over the canvas's own position, gravity, sine and
 * map data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story campaign through the running MIDlet. The tests share one MIDlet and one in-memory RMS
 * and run in name order, each starting on the screen the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{
  /**
   * These are the key codes the device sends. Digit keys are passed as their chars.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

  @BeforeClass
  public static void toModeMenu() throws Exception
  {
    // The left soft key on the sound prompt turns sound on. Two fires then reach screen 18, where
    // the first test starts.
    Phone.start();
    Phone.at(2, 20000);
    Phone.press(LSK);
    Phone.at(5, 5000);
    Phone.press(FIRE);
    Phone.at(6, 5000);
    Phone.press(FIRE);
    Phone.at(18, 5000);
  }

  @Test
  public void a_newGameInASlotRunsUpToTheBattleScreen() throws Exception
  {
    Phone.press(FIRE);
    Phone.at(19, 5000);
    // Index 0 is preselected while no slot holds a game. d expects 1 once slot 1 has one.
    assertEquals("new game is preselected with no slot in use", 0, Phone.field("gameMenuIndex"));
    Phone.press(DOWN);
    assertEquals(1, Phone.field("gameMenuIndex"));
    Phone.press(UP);
    Phone.press(FIRE);
    Phone.at(20, 5000);
    // An unused slot 1 leads straight to 30 and resets profile 0. Its serial becomes 1 both on the
    // canvas and in the store.
    Phone.press('1');
    Phone.at(30, 5000);
    assertEquals(1, profile(0).serial);
    assertEquals("the reset slot is saved", 1, new SaveData().profiles[0].serial);

    Phone.press('2');
    Phone.at(33, 5000);
    assertEquals(1, profile(0).difficulty);
    assertEquals(1, new SaveData().profiles[0].difficulty);
    painted();

    // Loading is given 20 seconds. screenCursor then counts the six finished loading steps.
    Phone.press(FIRE);
    Phone.at(41, 20000);
    assertEquals("six loading steps", 6, Phone.field("screenCursor"));
    assertEquals("mission 1 is on map_01", 8878, ((byte[]) Phone.get(Phone.current(), "mapFileBytes")).length);
    Phone.press(FIRE);
    Phone.at(39, 5000);
    // Hint pages turn without leaving 39, so after two fires the screen is still 39 and
    // tutorialPage is 2. The third fire moves on to cannon choice, 35.
    Phone.press(FIRE);
    Phone.press(FIRE);
    assertEquals("two hint pages", 39, id());
    assertEquals(2, Phone.field("tutorialPage"));
    Phone.press(FIRE);
    Phone.at(35, 5000);

    // The cursor goes 0, 1, 2 and back to 1. Fire stores that value as player 1's selectedCannon
    // and enters the battle, 52.
    Slot[] cannons = (Slot[]) Phone.get(Phone.current(), "cannons");
    assertEquals("mission 1 offers three cannons", 3, cannons[0].availableCount);
    Phone.press(RIGHT);
    Phone.press(RIGHT);
    Phone.press(LEFT);
    assertEquals(1, Phone.field("screenCursor"));
    painted();
    Phone.press(FIRE);
    Phone.at(52, 5000);
    assertEquals(1, cannons[0].selectedCannon);
    assertNotNull("the chosen cannon's sheet", ((Object[]) Phone.get(Phone.current(), "cannonImages"))[0]);
  }

  @Test
  public void b_aLostMissionShowsTheResultAndOffersARetry() throws Exception
  {
    // Player 1 aims at 90 degrees with 1 health and fires. The round must end on result screen 45
    // with one saved shot, no hit and stage still 0.
    aimStraightUp();
    health()[0] = 1;
    Phone.press(FIRE);
    Phone.at(45, 30000);
    painted();
    Profile saved = new SaveData().profiles[0];
    assertEquals("shots", 1, saved.shotsFired);
    assertEquals("hits", 0, saved.shotsHit);
    assertEquals("no mission won", 0, saved.stage);
    assertArrayEquals("cards carried", new int[] {1, 1, 1}, saved.cardCounts);
    assertTrue("play time", saved.playTimeSeconds > 0);

    // Fire leads to 46, where digit 1 retries the same stage from 33.
    Phone.press(FIRE);
    Phone.at(46, 5000);
    Phone.press('1');
    Phone.at(33, 5000);
    assertEquals("the same mission again", 0, profile(0).stage);
  }

  @Test
  public void c_aWonMissionLevelsUpAndLeadsToTheNextMission() throws Exception
  {
    Phone.press(FIRE);
    Phone.at(35, 30000);
    Phone.press(FIRE);
    Phone.at(52, 5000);
    winByAShot();
    painted();
    // The score must be positive and level must equal score / pointsPerLevel. For example, a score
    // of 250 at 100 points per level gives level 2. Saved shots are the lost round's 1 plus this
    // battle's shotsFired on the canvas, and only the winning shot hit.
    Profile saved = new SaveData().profiles[0];
    assertEquals("one mission won", 1, saved.stage);
    assertTrue("score " + saved.score, saved.score > 0);
    assertEquals(saved.score / portriss.pointsPerLevel, saved.level);
    assertEquals("shots", 1 + num("shotsFired"), saved.shotsFired);
    assertEquals("hits", 1, saved.shotsHit);

    // Fire leads to 43 and fire again to 33 for stage 1. The right soft key then backs out to 19.
    Phone.press(FIRE);
    Phone.at(43, 5000);
    painted();
    Phone.press(FIRE);
    Phone.at(33, 5000);
    assertEquals(1, profile(0).stage);
    Phone.press(RSK);
    Phone.at(19, 5000);
  }

  @Test
  public void d_continueASlotThatAFreshSaveDataLoads() throws Exception
  {
    // Swapping in a fresh SaveData makes the steps below act on what the store holds, not on the
    // canvas's earlier in-memory copy.
    Phone.set(Phone.current(), "gameState", new SaveData());
    Phone.press(RSK);
    Phone.at(18, 5000);
    Phone.press(FIRE);
    Phone.at(19, 5000);
    assertEquals("continue is preselected", 1, Phone.field("gameMenuIndex"));
    Phone.press(FIRE);
    Phone.at(20, 5000);
    painted();
    Phone.press(FIRE);
    Phone.at(33, 5000);
    assertEquals("mission 2", 1, profile(0).stage);
    assertEquals(1, profile(0).difficulty);

    Phone.press(FIRE);
    Phone.at(41, 20000);
    assertEquals("mission 2 is on map_5", 5912, ((byte[]) Phone.get(Phone.current(), "mapFileBytes")).length);
    Phone.press(FIRE);
    Phone.at(35, 5000);
    Phone.press(FIRE);
    Phone.at(52, 5000);
    // The mission is lost as in b, then digit 2 on 46 leaves for 19 instead of retrying.
    aimStraightUp();
    health()[0] = 1;
    Phone.press(FIRE);
    Phone.at(45, 30000);
    Phone.press(FIRE);
    Phone.at(46, 5000);
    Phone.press('2');
    Phone.at(19, 5000);
  }

  @Test
  public void e_aNewGameOnAUsedSlotAsksBeforeErasingIt() throws Exception
  {
    // The used slot asks on 21 first. Digit 2 keeps it and returns to 20, while digit 1 erases it
    // to 30 with serial 2 and zeroed stage, score and shots.
    Phone.press('1');
    Phone.at(20, 5000);
    Phone.press(FIRE);
    Phone.at(21, 5000);
    Phone.press('2');
    Phone.at(20, 5000);
    assertEquals("kept", 1, profile(0).stage);
    Phone.press(FIRE);
    Phone.at(21, 5000);
    Phone.press('1');
    Phone.at(30, 5000);
    Profile saved = new SaveData().profiles[0];
    assertEquals("a new serial", 2, saved.serial);
    assertEquals(0, saved.stage);
    assertEquals(0, saved.score);
    assertEquals(0, saved.shotsFired);
    Phone.press(RSK);
    Phone.at(20, 5000);
    Phone.press(RSK);
    Phone.at(19, 5000);
  }

  @Test
  public void f_continueOnAnEmptySlotSaysNoSavedGame() throws Exception
  {
    // Slot 3 is empty, so continue shows message 0 on 31 and fire returns to 20.
    Phone.press('2');
    Phone.at(20, 5000);
    Phone.press('3');
    Phone.at(31, 5000);
    assertEquals(0, Phone.field("messageIndex"));
    Phone.press(FIRE);
    Phone.at(20, 5000);
    Phone.press(RSK);
    Phone.at(19, 5000);
  }

  @Test
  public void g_missionTwentyEndsInTheFinalStats() throws Exception
  {
    // Only the canvas's copy is changed, so the continued mission is the twentieth. Winning it
    // must save stage 20.
    profile(0).stage = 19;
    Phone.press('2');
    Phone.at(20, 5000);
    Phone.press('1');
    Phone.at(33, 5000);
    Phone.press(FIRE);
    Phone.at(35, 30000);
    Phone.press(FIRE);
    Phone.at(52, 5000);
    winByAShot();
    assertEquals("the campaign is saved complete", 20, new SaveData().profiles[0].stage);
    // A finished campaign goes from 43 to 47 instead of 33, then to message 3 on 31, and back to
    // 20.
    Phone.press(FIRE);
    Phone.at(43, 5000);
    Phone.press(FIRE);
    Phone.at(47, 5000);
    painted();
    Phone.press(FIRE);
    Phone.at(31, 5000);
    assertEquals("congratulations", 3, Phone.field("messageIndex"));
    Phone.press(FIRE);
    Phone.at(20, 5000);
    painted();

    // Continuing the finished slot 1 is refused with message 3. With no other slot in use,
    // continue on 19 gives message 1, and fire returns to 19, not 20.
    Phone.press('1');
    Phone.at(31, 5000);
    assertEquals("a finished slot cannot be continued", 3, Phone.field("messageIndex"));
    Phone.press(FIRE);
    Phone.at(20, 5000);
    Phone.press(RSK);
    Phone.at(19, 5000);
    Phone.press('2');
    Phone.at(31, 5000);
    assertEquals("nothing left to continue: no record", 1, Phone.field("messageIndex"));
    Phone.press(FIRE);
    Phone.at(19, 5000);
  }

  @Test
  public void h_rankingShowsTheThreeScoresHighestFirst() throws Exception
  {
    // The scores are set unsorted on the canvas. The ranking screen 25 must order them 300, 120,
    // 50.
    profile(0).score = 120;
    profile(1).score = 300;
    profile(2).score = 50;
    Phone.press(RSK);
    Phone.at(18, 5000);
    Phone.press(RSK);
    Phone.at(6, 5000);
    Phone.press('4');
    Phone.at(25, 5000);
    painted();
    int[] scores = (int[]) Phone.get(Phone.current(), "scores");
    assertArrayEquals(new int[] {300, 120, 50}, new int[] {scores[0], scores[1], scores[2]});
    Phone.press(FIRE);
    Phone.at(6, 5000);
  }

  // ---------------------------------------------------------------------------------------------

  static int id() { return Phone.field("currentScreen"); }

  /** The current screen paints to the end (a throw in paint would leave painting set). */
  static void painted() throws Exception
  {
    // A fresh paint is requested, then the test waits until it is counted and the canvas's
    // painting flag is false again.
    int before = Phone.paints();
    Phone.display().repaint();
    assertTrue("screen " + id() + " did not paint",
        Phone.waitUntil(() -> Phone.paints() > before && !(Boolean) Phone.get(Phone.current(), "painting"), 5000));
  }

  /**
   * This is the canvas's in-memory profile, as opposed to new SaveData().profiles, which is the
   * stored one.
   */
  static Profile profile(int slot) { return ((SaveData) Phone.get(Phone.current(), "gameState")).profiles[slot]; }

  static int[] health() { return ints("health"); }

  static int[] ints(String name) { return (int[]) Phone.get(Phone.current(), name); }

  static int num(String name) { return Phone.field(name); }

  /** Holds up until player 1's barrel points straight up (the angle stops there). */
  static void aimStraightUp() throws Exception
  {
    // The angle changes only while up is held and stops at 90. Waiting for 52 after the release
    // makes the next step act on the battle.
    Phone.hold(UP);
    assertTrue(Phone.waitUntil(() -> ints("aimAngles")[0] == 90, 10000));
    Phone.release(UP);
    Phone.at(52, 5000);
  }

  /**
   * On each of player 1's turns the computer's tank is left 1 health and player 1 fires at the
   * power that the flight formula lands on it, until the round ends in the result screen.
   */
  static void winByAShot() throws Exception
  {
    // Allows at most four of player 1's turns. Each waits for the result screen or for the battle
    // to return to player 0, since the computer's turn comes in between.
    for (int turn = 0; turn < 4 && id() != 45; turn++)
    {
      assertTrue(Phone.waitUntil(() -> id() == 45 || id() == 52 && num("currentPlayer") == 0, 60000));
      if (id() == 45) break;
      health()[1] = 1;
      int power = bestPower(ints("aimAngles")[0]);
      // A power of -1 means that no power from 0 to 60 lands on tank 2 at this angle.
      if (power < 0)
      {
        // Nothing lands on it from here: raise the barrel a little and look again.
        int from = ints("aimAngles")[0];
        Phone.hold(UP);
        Phone.waitUntil(() -> Math.abs(ints("aimAngles")[0] - from) >= 10 || ints("aimAngles")[0] == 90, 5000);
        Phone.release(UP);
        Phone.at(52, 5000);
        // If still nothing lands, power 20 is used so that a shot is fired anyway.
        power = Math.max(bestPower(ints("aimAngles")[0]), 20);
      }
      int target = power;
      // Holding fire raises chargeLevel[0]. The key is released once it is at most one short of
      // the chosen power.
      Phone.hold(FIRE);
      Phone.waitUntil(() -> ints("chargeLevel")[0] >= target - 1, 10000);
      Phone.release(FIRE);
      assertTrue(Phone.waitUntil(() -> id() == 45 || num("currentPlayer") == 1, 30000));
    }
    Phone.at(45, 30000);
  }

  /** The middle of the longest run of powers whose shell stops within the blast of tank 2. */
  static int bestPower(int angle)
  {
    // p 61 acts as a sentinel that closes a run still open at 60. For landing powers 30 to 34, the
    // run of 5 closes at p 35, giving best = 35 - 1 - 2 = 32. A run of 4 at 30 to 33 gives 32, the
    // upper of its two middles.
    int best = -1, bestRun = 0, run = 0;
    for (int p = 0; p <= 61; p++)
    {
      if (p <= 60 && landsOnEnemy(angle, p)) run++;
      else
      {
        if (run > bestRun) { bestRun = run; best = p - 1 - (run - 1) / 2; }
        run = 0;
      }
    }
    return best;
  }

  static boolean landsOnEnemy(int angle, int power)
  {
    int[] px = ints("posX"), py = ints("posY"), gravity = ints("gravityTable"), sin = ints("degreeSinTable");
    int offset = num("powerOffset"), wind = num("windForce"), top = num("boardTop"), bottom = num("boardBottom");
    byte[] map = (byte[]) Phone.get(Phone.current(), "mapData");
    int[][] ox = (int[][]) Phone.get(Phone.current(), "offsetX"), oy = (int[][]) Phone.get(Phone.current(), "offsetY");
    // The shell starts at tank 1's centre, 7 and 6 in from the corner of the 14 by 12 box tested
    // below, plus offset entry [0][1].
    int x0 = px[0] + 7 + ox[0][1], y0 = py[0] + 6 + oy[0][1];
    // Angles above 90 fire to the left, mirrored. For example, 120 gives side -1 and a = 60, and
    // sin[90 - a] then serves as the cosine.
    int side = angle <= 90 ? 1 : -1, a = angle <= 90 ? angle : 180 - angle;
    int lastX = x0, lastY = y0;
    for (int t = 1; t < gravity.length; t++)
    {
      // Adding 1250 before dividing by 2500 rounds the scaled products to the nearest pixel. Wind
      // shifts x by t / 4 per unit, gravity[t] lowers y, and the flight ends when gravityTable
      // runs out.
      int x1 = x0 + side * (((power + offset) * sin[90 - a] * t + 1250) / 2500) + wind * t / 4;
      int y1 = y0 - (((power + offset) * sin[a] * t + 1250) / 2500 - gravity[t]);
      // Every pixel between successive positions is stepped through, so a fast shell cannot jump
      // past a tank or a thin wall. A zero step count skips the inner loop.
      int steps = Math.max(Math.abs(x1 - lastX), Math.abs(y1 - lastY));
      for (int s = 1; s <= steps; s++)
      {
        int x = lastX + (x1 - lastX) * s / steps, y = lastY + (y1 - lastY) * s / steps;
        if (y >= bottom || x < 0 || x >= 296) return false;
        boolean inTank = false;
        for (int q = 0; q < 2; q++) inTank |= x > px[q] && x < px[q] + 14 && y > py[q] && y < py[q] + 12;
        // The map stores one bit per pixel, 8 rows per byte in bands of 296 bytes. For example, y
        // - top = 19 reads byte 592 + x, bit 3. A clear bit, or being inside either tank, stops
        // the shell.
        if (inTank || y >= top && (map[296 * ((y - top) / 8) + x] & 1 << (y - top) % 8) == 0)
        {
          int dx = px[1] + 7 - x, dy = py[1] + 6 - y;
          // The shot is a hit when the squared distance from tank 2's centre is under 200, which
          // is about 14.1 pixels.
          return dx * dx + dy * dy < 200;
        }
      }
      lastX = x1;
      lastY = y1;
    }
    return false;
  }
}
