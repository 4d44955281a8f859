/*
 * Plays battles of the running MIDlet through key presses and checks the game by reading the
 * current canvas's fields with reflection. Each test first reaches a known point with humanTurn,
 * freshRound or freshTurn, because all tests share one game session and pick it up wherever the
 * previous test left it. The test then presses or holds keys and reads fields through get, num and
 * ints, or calls private methods through call. Checks that need a consistent state run on the
 * device's event thread, between steps of the run loop, through onEventThread or callSerially;
 * releaseWhen and Recorder keep re-queuing themselves there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battle jobs, driven by key codes through the running MIDlet: a story mission on the
 * game's own maps, player 0 human, player 1 the computer. Fields are read by reflection; they are
 * set only to pick a shot that hits (the angle and power the computer's own planner finds), to
 * stock or empty the cards, to lower a life, to dig a pit, to choose the bottom-row hit zone for
 * one shot, and to turn the speed setting to fast.
 */
public class BattleTest
{
  /**
   * Negative key codes for the arrows, fire and back, passed to Phone as they are; the digit, star
   * and hash keys are passed as their characters, such as '0' or '#'.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

  @BeforeClass
  public static void startPhone() throws Exception
  {
    // start reaches the human's first turn, so every test begins inside a battle.
    start();
  }

  // ---------------------------------------------------------------- jobs

  @Test
  public void aimingMovesTheAngleWithinItsRangeAndTheMarksFollowIt() throws Exception
  {
    // Aims at the enemy's side, counted from x 148, the middle of the 296-pixel-wide map.
    humanTurn();
    faceTowards(ints("posX")[0] < 148 ? RIGHT : LEFT);
    boolean left = ints("facingLeft")[0] == 1;
    // With the angle more than 5 from 90, a single UP press has room to change it and is not held
    // at the cap of 90.
    if (Math.abs(angle(0) - 90) < 5) holdUntil(DOWN, () -> Math.abs(angle(0) - 90) >= 10);
    int before = angle(0);
    Phone.press(UP);
    // A tank facing left aims between 90 and 180, so raising its shot lowers the number towards
    // 90.
    assertTrue("up raises the shot", left ? angle(0) < before : angle(0) > before);
    holdUntil(UP, () -> angle(0) == 90);
    // The pause lets more loop steps run while the angle sits at its limit, showing that it stays
    // clamped there.
    Thread.sleep(100);
    assertEquals("straight up at most", 90, angle(0));
    holdUntil(DOWN, () -> angle(0) == (left ? 180 : 0));
    Thread.sleep(100);
    assertEquals("level at least", left ? 180 : 0, angle(0));
    steer(30);
    int[][] markX = (int[][]) get("aimMarkXTable"), markY = (int[][]) get("aimMarkYTable");
    int[][] offX = (int[][]) get("offsetX"), offY = (int[][]) get("offsetY");
    Phone.display().repaint();
    Phone.sync();
    int seen = 0;
    for (int mark = 0; mark < 5; mark++)
    {
      // The tables are indexed [mark][elevation]. Player 0's offsets mirror the x offset when
      // facing left and negate the y offset, because screen rows grow downward.
      assertEquals("mark " + mark, left ? -markX[mark][30] : markX[mark][30], offX[0][mark]);
      assertEquals(-markY[mark][30], offY[0][mark]);
      // Screen position is the world position minus the camera, plus (7, 6) for the tank's centre,
      // plus the mark's offset.
      int x = ints("posX")[0] - num("cameraX") + 7 + offX[0][mark], y = ints("posY")[0] - num("cameraY") + 6 + offY[0][mark];
      // Marks outside the 128 x 95 view are skipped. The same view bounds are used when Recorder
      // checks that the shell is drawn.
      if (x < 0 || x >= 128 || y < 0 || y >= 95) continue;
      assertEquals("aim mark " + mark + " drawn", 0xffff00, Phone.pixel(x, y));
      seen++;
    }
    // At elevation 30 at least three of the five marks must fall inside the view and be drawn in
    // yellow.
    assertTrue(seen >= 3);
  }

  @Test
  public void walkingTurnsFirstThenWalksUpToTheAllowanceOverTheGround() throws Exception
  {
    // freshRound gives a round that has just begun, so the full allowance of 25 moves is checked.
    freshRound();
    int toEnemy = ints("posX")[0] < ints("posX")[1] ? RIGHT : LEFT, away = toEnemy == RIGHT ? LEFT : RIGHT;
    int step = toEnemy == RIGHT ? 1 : -1;
    int x0 = ints("posX")[0], a = angle(0), allowance = ints("movesLeft")[0];
    assertEquals(25, allowance);
    // releaseWhen stops one step after its condition, so three moves are used here: 25 to 22. The
    // first move turns the tank and the next two walk it two pixels away from the enemy.
    releaseWhen(away, () -> ints("movesLeft")[0] == allowance - 2);
    assertTrue(Phone.waitUntil(() -> screen() == 52, 5000));
    assertEquals("the first step turns the tank", toEnemy == RIGHT ? 1 : 0, ints("facingLeft")[0]);
    assertEquals("and mirrors the angle", 180 - a, angle(0));
    // x moves by -2 when walking left and by +2 when walking right.
    assertEquals("the next ones walk", x0 - 2 * step, ints("posX")[0]);
    assertTrue("on the ground", standsOnGround(0));
    int x1 = ints("posX")[0], left = ints("movesLeft")[0];
    // Walking back first turns the tank again, which costs one of the 22 moves left. That is why
    // only left - 1 steps of walking are expected at 418.
    holdUntil(toEnemy, () -> ints("movesLeft")[0] <= 0 || screen() == 52);
    assertEquals(a, angle(0));
    assertEquals("walks up to the allowance of 25 steps a turn", x1 + (left - 1) * step, ints("posX")[0]);
    assertTrue("over the ground", standsOnGround(0));
    int x = ints("posX")[0];
    // With movesLeft at 0, another press must leave x unchanged.
    Phone.press(toEnemy);
    assertEquals("no step once the allowance is used", x, ints("posX")[0]);
  }

  @Test
  public void lookingAroundPansWhileHeldAndZeroSwitchesTheViewBetweenTheTanks() throws Exception
  {
    humanTurn();
    int own = num("cameraX");
    // 84 is half of 168, the largest camera x (296 map width minus 128 view width). The test pans
    // towards the side with more room.
    boolean right = own < 84;
    int dir = right ? '6' : '4';
    Phone.hold(dir);
    // The camera must move at least 16 pixels while '6' or '4' is held.
    assertTrue("pans while held", Phone.waitUntil(() -> right ? num("cameraX") >= own + 16 : num("cameraX") <= own - 16, 3000));
    Phone.release(dir);
    assertTrue(Phone.waitUntil(() -> screen() == 52, 3000));
    int stopped = num("cameraX");
    // After the pan has stopped, the camera x must not change over 200 ms of loop steps.
    Thread.sleep(200);
    assertEquals("stops when released", stopped, num("cameraX"));
    int cy = num("cameraY");
    boolean up = cy > 40;
    Phone.hold(up ? '2' : '8');
    assertTrue("2/8 pan up/down", Phone.waitUntil(() -> up ? num("cameraY") < cy : num("cameraY") > cy, 3000));
    Phone.release(up ? '2' : '8');
    assertTrue(Phone.waitUntil(() -> screen() == 52, 3000));
    Phone.press('0');
    assertTrue(Phone.waitUntil(() -> screen() == 52, 5000));
    // goalX is where the camera centres a tank. A tolerance of 4 pixels is allowed for where the
    // glide stops.
    assertEquals("0 glides the view to the other tank", goalX(1), num("cameraX"), 4);
    Phone.press('0');
    assertTrue(Phone.waitUntil(() -> screen() == 52, 5000));
    assertEquals("0 again brings it back to the own tank", goalX(0), num("cameraX"), 4);
    assertEquals("still the human's turn", 0, num("currentPlayer"));
  }

  @Test
  public void shellPanelListsTheStockAndTheChoiceIsShotWithItsAmmoSpent() throws Exception
  {
    humanTurn();
    Phone.press('#');
    assertEquals(36, screen());
    Object grid = ((Object[]) get("shellStocks"))[0];
    // values is the live stock array, indexed by shell type. availableShells lists, in order, the
    // shell types with non-zero stock; that is what the loop below checks against listed.
    int[] values = (int[]) Phone.get(grid, "values"), weights = (int[]) Phone.get(grid, "availableShells");
    int total = (Integer) Phone.get(grid, "availableCount");
    // -1 in values marks unlimited stock.
    assertEquals("shell 0 is unlimited", -1, values[0]);
    int listed = 0;
    for (int i = 0; i < values.length; i++)
      if (values[i] != 0) assertEquals("shell " + i + " in stock is listed", i, weights[listed++]);
    assertEquals(listed, total);
    Phone.press(RIGHT);
    Phone.press(BACK);
    // The cursor moved right, but BACK left without choosing, so the test expects selectedShell at
    // 0.
    assertEquals("back cancels", 0, (int) (Integer) Phone.get(grid, "selectedShell"));
    assertEquals(52, screen());
    Phone.press('#');
    // The panel is reopened and the cursor moved one place, so FIRE picks the second listed shell,
    // weights[1].
    Phone.press(RIGHT);
    Phone.press(FIRE);
    assertEquals(52, screen());
    int shell = weights[1];
    assertEquals("the shell is set for the shot", shell, (int) (Integer) Phone.get(grid, "selectedShell"));
    int stock = values[shell];
    turnAway();
    fire(40);
    // values is the same array the game updates, so reading it after the shot shows the ammo
    // spent.
    assertEquals("its ammo is spent", stock - 1, values[shell]);
  }

  @Test
  public void cardsDoubleDamageIsPickedRepairHealsOncePerTurnAndWithoutCardsTheNoItemsMessageShows() throws Exception
  {
    humanTurn();
    Object tally = ((Object[]) get("cards"))[0];
    int[] stock = (int[]) Phone.get(tally, "values");
    // The stock is set directly: one of card 1 and two of card 2. availableCards then lists them
    // and the RIGHT presses walk the cursor to each by its list position.
    stock[1] = 1;
    stock[2] = 2;
    ints("health")[0] = 100;
    Phone.press('*');
    int[] listed = (int[]) Phone.get(tally, "availableCards");
    for (int i = 0; i < indexOf(listed, 1); i++) Phone.press(RIGHT);
    Phone.press(FIRE);
    assertEquals("the double-damage card is the one the damage rule doubles", num("cardDoubleDamage"), (int) (Integer) Phone.get(tally, "selectedCard"));
    Phone.press('*');
    Phone.press(BACK);
    assertEquals("back puts the card away", num("cardNone"), (int) (Integer) Phone.get(tally, "selectedCard"));
    int max = ints("healthMax")[0];
    Phone.press('*');
    assertEquals(37, screen());
    int index = indexOf(listed, 2);
    assertTrue("repair is listed", index >= 0);
    for (int i = 0; i < index; i++) Phone.press(RIGHT);
    // Recorder notes every screen passed during the press, so the short repair animation on screen
    // 38 is caught even though the battle screen is back before FIRE returns.
    Recorder r = Recorder.start();
    Phone.press(FIRE);
    r.stop();
    assertTrue("the repair animation shows", r.seen(38));
    assertEquals(52, screen());
    // The life was set to 100 beforehand, so the repair adds healthMax / 5. For example, a
    // healthMax of 150 gives 130.
    assertEquals("repair heals 20%", 100 + max / 5, ints("health")[0]);
    assertEquals(1, stock[2]);
    Phone.press('*');
    for (int i = 0; i < indexOf(listed, 2); i++) Phone.press(RIGHT);
    Phone.press(FIRE);
    // A second repair in the same turn is refused. Message 10 shows instead and the life stays
    // unchanged.
    assertEquals("only once a turn", 31, screen());
    assertEquals(10, num("messageIndex"));
    assertEquals(100 + max / 5, ints("health")[0]);
    // FIRE on the message returns to the card panel, screen 37, and BACK from there returns to the
    // battle.
    Phone.press(FIRE);
    assertEquals(37, screen());
    Phone.press(BACK);
    assertEquals(52, screen());
    int[] kept = stock.clone();
    // With all three card stocks empty, opening the panel shows message 5 instead. The stock is
    // restored afterwards for later tests.
    stock[0] = stock[1] = stock[2] = 0;
    Phone.press('*');
    assertEquals("no cards: message", 31, screen());
    assertEquals(5, num("messageIndex"));
    Phone.press(FIRE);
    assertEquals(52, screen());
    System.arraycopy(kept, 0, stock, 0, 3);
  }

  @Test
  public void cardAttackTwiceGivesTheSamePlayerAnotherShot() throws Exception
  {
    humanTurn();
    Object tally = ((Object[]) get("cards"))[0];
    int[] stock = (int[]) Phone.get(tally, "values");
    // With only card 0 in stock, FIRE on the freshly opened panel picks the first listed card.
    stock[0] = 1;
    Phone.press('*');
    Phone.press(FIRE);
    assertEquals("attack twice picked", num("cardDoubleShot"), (int) (Integer) Phone.get(tally, "selectedCard"));
    turnAway();
    int shots = num("shotsFired");
    Recorder r = Recorder.start();
    // Two flights by player 0 must happen before currentPlayer changes: one per shot, each counted
    // when it starts.
    fire(45);
    awaitTurnOf(1);
    r.stop();
    assertEquals("two shots by player 0 before the turn passed", shots + 2, num("shotsFired"));
    assertEquals(2, r.flightsBy(0));
    assertEquals("the card is used", 0, stock[0]);
  }

  @Test
  public void theHomingShellTurnsToTheTargetWhenNearItWithoutWind() throws Exception
  {
    humanTurn();
    // aim gives a power that reaches the computer's tank, so the homing shell comes near enough to
    // lock on.
    chooseShell(3);
    int power = aim(), a = angle(0);
    int[] reaimed = new int[5];
    Recorder r = Recorder.start();
    // Runs on the event thread for each flying step of player 0. It takes one snapshot at the
    // first step where homingLocked is set.
    r.onFrame = () -> {
      if ((Boolean) get("homingLocked") && reaimed[0] == 0)
      {
        reaimed[0] = 1;
        reaimed[1] = angle(0);
        // The shell's origin minus the target tank's centre (box plus 7, 6). A negative x means
        // the target is to the right.
        reaimed[2] = num("originX") - ints("posX")[1] - 7;
        reaimed[3] = num("originY") - ints("posY")[1] - 6;
        reaimed[4] = ints("chargeLevel")[0];
      }
    };
    fire(power);
    awaitTurnOf(1);
    r.stop();
    assertEquals("near the target it re-aimed", 1, reaimed[0]);
    // The lock happens within 35 pixels sideways, and from at most 35 below to 7 above the
    // target's centre in reaimed[3], the origin-minus-target row.
    assertTrue("from within 35 px", Math.abs(reaimed[2]) <= 35 && reaimed[3] >= -35 && reaimed[3] <= 7);
    // The flight angle runs from 0 to the right, counter-clockwise, with y upward. atan2(originY -
    // targetY, targetX - originX) gives it. A target 20 pixels to the right at the same height
    // gives 0 degrees.
    double toTarget = Math.toDegrees(Math.atan2(reaimed[3], -reaimed[2]));
    assertEquals("straight at the target", (toTarget + 360) % 360, reaimed[1], 1.5);
    assertEquals("at power 30", 30, reaimed[4]);
    // The homing turn changes aimAngles only during the flight; afterwards the angle set before
    // the shot is back.
    assertEquals("the angle is the player's again", a, angle(0));
  }

  @Test
  public void theJumpingShellHopsOnceTowardTheTargetAfterAMiss() throws Exception
  {
    humanTurn();
    chooseShell(4);
    faceTowards(ints("posX")[0] < ints("posX")[1] ? RIGHT : LEFT);
    steer(45);
    int wind = num("windForce");
    boolean right = ints("posX")[0] < ints("posX")[1];
    int[] hop = new int[5];
    Recorder r = Recorder.start();
    // The watcher thread samples hopCount on each pass, so a hop is seen even if it lasts too
    // short for a flight step.
    r.sample = () -> hop[4] = Math.max(hop[4], num("hopCount"));
    r.onFrame = () -> {
      if (num("hopCount") == 1 && hop[0]++ == 0)
      {
        hop[1] = angle(0);
        hop[2] = ints("chargeLevel")[0];
        hop[3] = num("windForce");
      }
    };
    // Power 15 at 45 degrees is weak. The test relies on it missing, so that the hop follows.
    fire(15);
    awaitTurnOf(1);
    assertTrue(Phone.waitUntil(() -> r.allowanceAtTurn >= 0, 5000));
    r.stop();
    assertEquals("after the miss it hopped, once", 1, hop[4]);
    // hop[0] stays 0 when the hop ended before any flight step ran, so the details are checked
    // only when it flew.
    if (hop[0] > 0)
    {
      // (unless ground right in front stopped the hop at once)
      assertEquals("toward the target", right ? 45 : 135, hop[1]);
      assertEquals(18, hop[2]);
      assertEquals("without wind", 0, hop[3]);
    }
    // windAtTurn is read at the moment currentPlayer first changes. The wind set aside for the hop
    // must be restored by then.
    assertEquals("the wind is back after the turn", wind, r.windAtTurn);
  }

  @Test
  public void chargingRaisesThePowerBarAndReleaseLaunchesFromTheMuzzle() throws Exception
  {
    humanTurn();
    turnAway();
    steer(60);
    Phone.hold(FIRE);
    // Holding FIRE switches to the charging screen 55.
    assertEquals(55, screen());
    assertTrue(Phone.waitUntil(() -> ints("chargeLevel")[0] >= 20, 5000));
    int[] seen = new int[3];
    // Read on the event thread so that the charge and the drawn bar come from the same step. The
    // bar starts at x 39, one pixel per unit of power, on row 122.
    onEventThread(() -> { seen[0] = ints("chargeLevel")[0]; seen[1] = Phone.pixel(39 + seen[0] - 1, 122); seen[2] = Phone.pixel(39 + seen[0] + 1, 122); return null; });
    assertEquals("the power bar is as long as the power", 0x00ff00, seen[1]);
    assertNotEquals(0x00ff00, seen[2]);
    int shots = num("shotsFired");
    int[] launch = { -1, -1 };
    Recorder r = Recorder.start();
    r.onFrame = () -> {
      if (launch[0] < 0) { launch[0] = num("originX"); launch[1] = num("originY"); }
    };
    // Released when the charge reaches 29, the loop takes one more step, so the shot leaves at
    // power 30.
    releaseWhen(FIRE, () -> ints("chargeLevel")[0] >= 29);
    awaitTurnOf(1);
    r.stop();
    assertEquals("the shot is counted", shots + 1, num("shotsFired"));
    assertEquals("with the power at release", 30, ints("basePowers")[0]);
    // The launch point is the tank's centre plus offset mark 1 of player 0.
    assertEquals("the shell flies from the muzzle", ints("posX")[0] + 7 + ((int[][]) get("offsetX"))[0][1], launch[0]);
    assertEquals(ints("posY")[0] + 6 + ((int[][]) get("offsetY"))[0][1], launch[1]);
  }

  @Test
  public void theShellFliesByAngleAndPowerWithGravityAndWindAndLeavingTheMapEndsTheTurn() throws Exception
  {
    humanTurn();
    // Shell 0 is used for the flight check. turnAway and elevation 65 make a power-60 shot leave
    // the map instead of hitting the computer.
    chooseShell(0);
    turnAway();
    steer(65);
    int wind = num("windForce"), a = angle(0);
    Recorder r = Recorder.start();
    fire(60);
    awaitTurnOf(1);
    assertTrue(Phone.waitUntil(() -> r.allowanceAtTurn >= 0, 5000));
    r.stop();
    assertTrue(r.frames > 0);
    assertEquals("drawn in view while flying", r.frames, r.shellDrawn);
    // v = 65 * 0.4 = 26 pixels a frame. At angle 65 that splits into vx of about 10.99 and vy of
    // about 23.56.
    double v = (60 + 5) * 0.4, vx = v * Math.cos(Math.toRadians(a)), vy = v * Math.sin(Math.toRadians(a));
    for (int i = 0; i < r.frames; i++)
    {
      // t is flightStep - 1, recorded for each sample in Recorder.poll.
      int t = r.t[i];
      // launchShot places the first frame without the wind; updateProjectile adds it from the second on
      if (t == 1) continue;
      // 0.4 px per frame per unit of power (plus 5), gravity 2 px per frame squared, a quarter of the wind per frame
      assertEquals("x at frame " + t, r.originX + vx * t + wind * t / 4.0, r.x[i], 2);
      // Screen y grows downward, so the rise is subtracted. Gravity adds t squared, which is 2
      // pixels a frame squared halved over a frame. At t = 2: originY - 47.1 + 4.
      assertEquals("y at frame " + t, r.originY - vy * t + t * t, r.y[i], 2);
    }
    // exitX and exitY are the shell's last position when the turn passed. At least one must be
    // beyond the 296 x 176 map.
    assertTrue("it left the map at " + r.exitX + "," + r.exitY + ":" + r.screens, r.exitX < 0 || r.exitX >= 296 || r.exitY > 176);
    // Screen 61 must not appear during this turn; the shell only leaves the map.
    assertFalse("and hit nothing", r.seen(61));
  }

  @Test
  public void anAimedShotLandsCarvesTheTerrainAndCostsTheTargetLife() throws Exception
  {
    freshRound();
    chooseShell(0);
    // the bottom-row hit zone, so that the shell bursts on the ground under the tank's feet
    Object save = get("gameState");
    // hitZone is private to the save object, so it is opened with setAccessible and reset to 0 in
    // the finally block.
    Field hint = save.getClass().getDeclaredField("hitZone");
    hint.setAccessible(true);
    hint.setInt(save, 2);
    try
    {
      int power = aim();
      int life = ints("health")[1], top = ints("posY")[1], left = ints("posX")[1];
      // The terrain image and the map bits are copied before the shot. The crater checks compare
      // against them later.
      Image before = Image.of(get("canvasImage"));
      byte[] map = ((byte[]) get("mapData")).clone();
      int[] at = new int[5];
      boolean[] carved = { true };
      Image[] after = new Image[1];
      // The hook runs on the watcher thread when the damage number shows (screen 62, cursor 1).
      // That is after the blast and before the next turn changes anything.
      Recorder r = Recorder.start(s -> {
        if (s == 62 && num("screenCursor") == 1)
        {
          at[0] = num("hitX"); at[1] = num("hitY"); at[2] = ints("damage")[1]; at[3] = ints("posY")[1];
          // Every map pixel within radius 10 of the burst (distance squared up to 100), in rows 70
          // to 175 of the map, must now be empty.
          for (int x = at[0] - 10; x <= at[0] + 10; x++)
            for (int y = Math.max(70, at[1] - 10); y <= Math.min(175, at[1] + 10); y++)
              if ((x - at[0]) * (x - at[0]) + (y - at[1]) * (y - at[1]) <= 100) carved[0] &= isEmpty(x, y);
          at[4] = standsOnGround(1) ? 1 : 0;
          after[0] = Image.of(get("canvasImage"));
        }
      });
      fire(power);
      awaitTurnOf(1);
      r.stop();
      assertTrue("the damage number showed", r.seen(62));
      // The tank box is 13 rows high, so its bottom row is top + 12. That row is where the
      // bottom-row hit zone sets the burst.
      assertEquals("it lands on the target's bottom row", top + 12, at[1]);
      assertTrue(at[0] > left && at[0] < left + 14);
      assertTrue("it costs life", at[2] > 0);
      assertEquals(life - at[2], ints("health")[1]);
      assertTrue("the blast cleared the terrain bits", carved[0]);
      // posY at least top means the tank stayed or fell into the crater, and standsOnGround checks
      // it rests on ground.
      assertTrue("the tank stands on the new ground", at[3] >= top && at[4] == 1);
      // the crater image, centred on the burst, is stamped on the terrain image that is drawn,
      // over the ground there (a burst on a steep slope may leave the ground outside the image)
      Image hole = Image.of(get("holeImage"));
      for (int i = 0; i < 15; i++)
        for (int j = 0; j < 15; j++)
        {
          // The hole image is 15 x 15 and centred on the burst. The terrain image starts at map
          // row 70, so rows are shifted by 70, and it has 106 rows (70 to 175).
          int x = at[0] - 7 + i, y = at[1] - 70 - 7 + j;
          if (hole.alpha(i, j) != 0xff || y < 0 || y >= 106) continue;
          assertEquals(hole.rgb(i, j), after[0].rgb(x, y));
          // A clear bit in the map means ground, so where ground existed before, the drawn pixel
          // must have changed to the hole's colour.
          if ((map[296 * (y / 8) + x] & 1 << y % 8) == 0) assertNotEquals("ground drawn there before", hole.rgb(i, j), before.rgb(x, y));
        }
    }
    finally { hint.setInt(save, 0); }
  }

  @Test
  public void turnsAlternateWithTheWindWithinItsLimitsAndEachPlayersAngleAndPowerKept() throws Exception
  {
    humanTurn();
    int power = aim();
    int a = angle(0);
    Recorder r = Recorder.start();
    fire(power);
    awaitTurnOf(1);
    assertTrue(Phone.waitUntil(() -> r.allowanceAtTurn >= 0, 5000));
    r.stop();
    // r.allowanceAtTurn is player 1's movesLeft read when its turn began, so it must be the full
    // 25.
    assertEquals("the computer moves next, with a new allowance", 25, r.allowanceAtTurn);
    humanTurn();
    assertEquals("the angle carries over", a, angle(0));
    assertEquals("the power is kept", power, ints("basePowers")[0]);
    int wind = num("windForce");
    assertTrue(Math.abs(wind) <= 12);
    Phone.display().repaint();
    Phone.sync();
    // The wind bar sits on row 100: 5 below the top of the 33-pixel panel at the bottom of the
    // 128-pixel screen.
    int barY = 128 - 33 + 5;
    if (wind != 0)
      assertEquals("the wind bar shows the wind", 0x00d8ff, Phone.pixel(64 + wind - Integer.signum(wind), barY));
    // With no wind, x 65 must be unlit.
    assertNotEquals(0x00d8ff, Phone.pixel(64 + wind + Integer.signum(wind == 0 ? 1 : wind), barY));
  }

  @Test
  public void theComputerPlansWalksAimsAndFiresAtThePlayer() throws Exception
  {
    humanTurn();
    turnAway();
    fire(60);
    awaitTurnOf(1);
    // The computer's x is read before its turn, so the walk is measured against its allowance of
    // 25.
    int x = ints("posX")[1];
    Recorder r = Recorder.start();
    humanTurn();
    r.stop();
    assertTrue("it walked within its allowance", Math.abs(ints("posX")[1] - x) <= 25);
    assertTrue("it fired", r.flightsBy(1) >= 1);
    // prevHeading is the computer's last shot angle. Below 90 means it shot to the right, towards
    // a player on its right.
    boolean towards = ints("posX")[1] < ints("posX")[0] ? ints("prevHeading")[1] < 90 : ints("prevHeading")[1] > 90;
    assertTrue("toward the player", towards);
    assertTrue("with a power", ints("basePowers")[1] > 0);
  }

  @Test
  public void aRoundPlayedToItsEndReachesTheResult() throws Exception
  {
    humanTurn();
    chooseShell(0);
    int power = aim();
    // Life 1 makes the aimed hit end the round. Screen 45 is the round result, and 63 is the
    // explosion shown on the way to it.
    ints("health")[1] = 1;
    Recorder r = Recorder.start();
    fire(power);
    assertTrue(Phone.waitUntil(() -> screen() == 45, 20000));
    r.stop();
    assertTrue("the tank exploded", r.seen(63));
    assertEquals(0, ints("health")[1]);
  }

  @Test
  public void aTankThatWalksOffTheMapLoses() throws Exception
  {
    freshTurn();
    int x = ints("posX")[0];
    byte[] map = (byte[]) get("mapData");
    // 0xff in a byte marks all 8 rows of that column as empty. Columns from x - 20 to x + 35, in
    // all 14 bands, are cleared, so the tank walks into a pit with no ground.
    for (int column = Math.max(0, x - 20); column < Math.min(296, x + 36); column++)
      for (int band = 0; band < 14; band++) map[296 * band + column] = (byte) 0xff;
    // The tank walks towards the map's middle, into the cleared columns.
    Phone.hold(x < 150 ? RIGHT : LEFT);
    assertTrue(Phone.waitUntil(() -> screen() == 45, 10000));
    Phone.release(x < 150 ? RIGHT : LEFT);
    assertEquals("it fell and lost", 0, ints("health")[0]);
  }

  // ---------------------------------------------------------------- helpers

  static Object canvas() { return Phone.current(); }

  static Object get(String name) { return Phone.get(canvas(), name); }

  /**
   * Any boxed number is accepted, so fields of any integer type can be read as int.
   */
  static int num(String name) { return ((Number) get(name)).intValue(); }

  static int[] ints(String name) { return (int[]) get(name); }

  static int screen() { return num("currentScreen"); }

  static int angle(int player) { return ints("aimAngles")[player]; }

  static void set(String name, Object value) throws Exception { Phone.set(canvas(), name, value); }

  /**
   * The method is found by name and argument count only. invoke unboxes the boxed arguments to
   * match its parameters.
   */
  static Object call(String name, Object... args) throws Exception
  {
    for (Method m : canvas().getClass().getDeclaredMethods())
      if (m.getName().equals(name) && m.getParameterCount() == args.length)
      {
        m.setAccessible(true);
        return m.invoke(canvas(), args);
      }
    // No method with that name and argument count was found.
    throw new IllegalArgumentException(name);
  }

  /** Runs on the device's event thread, between two steps of the run loop, and waits for it. */
  static <T> T onEventThread(Callable<T> job) throws Exception
  {
    Object[] result = new Object[2];
    CountDownLatch done = new CountDownLatch(1);
    // callSerially queues the job behind the step already due. The latch lets the test thread wait
    // up to 30 s for it.
    Phone.display().getDisplay().callSerially(() -> {
      try { result[0] = job.call(); } catch (Throwable t) { result[1] = t; }
      done.countDown();
    });
    assertTrue("event thread busy", done.await(30, TimeUnit.SECONDS));
    // A failure inside the job is rethrown on the test thread, so JUnit reports it.
    if (result[1] != null) throw new AssertionError(result[1]);
    @SuppressWarnings("unchecked") T t = (T) result[0];
    return t;
  }

  /**
   * Holds a key and releases it as a thumb would when the condition shows. The check is queued on
   * the event thread before the key, so it runs after each step of the loop the key starts (which
   * queues its next step as it ends); the release is queued behind the step already due, so that
   * step is the last one: the condition tests the value one step before the wanted one. The key
   * is also let go when the loop stops by itself.
   */
  static void releaseWhen(int key, BooleanSupplier almost) throws Exception
  {
    CountDownLatch released = new CountDownLatch(1);
    boolean[] started = { false };
    Runnable[] poll = new Runnable[1];
    // Each poll re-queues itself, so it runs once after every loop step. started turns true once
    // the screen leaves 52, showing that the key's loop has begun.
    poll[0] = () -> {
      started[0] |= screen() != 52;
      if (started[0] && (almost.getAsBoolean() || screen() == 52))
      {
        // keyReleased is called here on the event thread, so the release is queued behind the loop
        // step that is already due.
        Phone.display().keyReleased(key);
        released.countDown();
      }
      else Phone.display().getDisplay().callSerially(poll[0]);
    };
    Phone.display().getDisplay().callSerially(poll[0]);
    Phone.hold(key);
    if (!released.await(20, TimeUnit.SECONDS))
    {
      // On timeout the key is still released, so later tests do not start with it held.
      Phone.release(key);
      fail("never released: screen " + screen() + " allowance " + ints("movesLeft")[0] + " x " + ints("posX")[0] + " facing " + ints("facingLeft")[0] + " player " + num("currentPlayer"));
    }
    Phone.sync();
  }

  /** Sets the angle's elevation (0 to 90) exactly. */
  static void steer(int elevation) throws Exception
  {
    // Facing left mirrors the angle, so elevation 30 becomes angle 150.
    int target = ints("facingLeft")[0] == 1 ? 180 - elevation : elevation;
    if (angle(0) == target) return;
    // When the angle is already within 2 of the target, releaseWhen could not stop in time,
    // because it releases one step late. The angle is first moved at least 5 away.
    if (Math.abs(angle(0) - target) < 3)
      holdUntil(elevation > 45 ? DOWN : UP, () -> Math.abs(angle(0) - target) >= 5);
    int key = Math.min(angle(0), 180 - angle(0)) < elevation ? UP : DOWN, step = target > angle(0) ? 1 : -1;
    // Released one step short of the target, the last step lands on it. Facing right from 20 to
    // 30: UP, step 1, release at 29, stop at 30.
    releaseWhen(key, () -> angle(0) == target - step);
    assertTrue(Phone.waitUntil(() -> screen() == 52, 5000));
    assertEquals(target, angle(0));
  }

  static int indexOf(int[] values, int value)
  {
    for (int i = 0; i < values.length; i++)
      if (values[i] == value) return i;
    // -1 means the value is not in the array; chooseShell asserts against it.
    return -1;
  }

  /** Picks a shell on the shell panel. */
  static void chooseShell(int shell) throws Exception
  {
    Phone.press('#');
    assertEquals(36, screen());
    Object grid = ((Object[]) get("shellStocks"))[0];
    // The cursor starts where the panel opens it and moves one list place per press.
    int at = num("screenCursor"), want = indexOf((int[]) Phone.get(grid, "availableShells"), shell);
    assertTrue("shell " + shell + " in stock", want >= 0);
    for (; at < want; at++) Phone.press(RIGHT);
    for (; at > want; at--) Phone.press(LEFT);
    Phone.press(FIRE);
    assertEquals(shell, (int) (Integer) Phone.get(grid, "selectedShell"));
  }

  static void faceTowards(int key) throws Exception
  {
    // A single press towards the other side only turns the tank. Nothing happens when it already
    // faces that way.
    if ((key == LEFT) != (ints("facingLeft")[0] == 1))
    {
      Phone.press(key);
      assertTrue(Phone.waitUntil(() -> screen() == 52, 5000));
    }
  }

  /** Holds a key until the condition holds (checked between loop steps), then lets it go. */
  static void holdUntil(int key, BooleanSupplier done) throws Exception
  {
    Phone.hold(key);
    assertTrue("held too long", Phone.waitUntil(done, 10000));
    Phone.release(key);
    // Every helper ends with the battle screen 52 back, so the next key press is not lost to an
    // ending loop.
    assertTrue(Phone.waitUntil(() -> screen() == 52, 5000));
  }

  /** Charges and fires with exactly this power. */
  static void fire(int power) throws Exception
  {
    int shots = num("shotsFired");
    // The charge rises one unit per loop step. Releasing at power - 1 gives exactly power:
    // fire(40) releases at 39 and shoots at 40.
    releaseWhen(FIRE, () -> ints("chargeLevel")[0] >= power - 1);
    // basePowers keeps the shot's power, so it confirms the release charge as well as the shot
    // count.
    assertTrue("fired", Phone.waitUntil(() -> num("shotsFired") > shots && ints("basePowers")[0] == power, 5000));
  }

  /**
   * Picks an angle and a power that hit the computer's tank, by the computer's own shot planner
   * (tryShot, here without its handicap), and sets the angle; returns the power to fire with.
   */
  static int aim() throws Exception
  {
    faceTowards(ints("posX")[0] < ints("posX")[1] ? RIGHT : LEFT);
    return onEventThread(() -> {
      // The handicap is zeroed for the search and put back in the finally block, even when fail is
      // reached.
      int handicap = num("aiHandicap");
      set("aiHandicap", 0);
      boolean right = ints("posX")[0] < ints("posX")[1];
      try
      {
        // Elevations from 45 down to 6 are tried, and only the side facing the enemy. With the
        // enemy on the right, d = 45 tries 45 and skips 135.
        for (int d = 45; d > 5; d -= 1)
          for (int a : new int[] { 90 - d, 90 + d })
          {
            if (a < 90 != right) continue;
            set("lastTargetX", -1);
            set("startTime", System.currentTimeMillis());
            // The result is the power that tryShot leaves in chargeLevel[0].
            if ((Boolean) call("tryShot", a, 0, ints("posX")[0], ints("posY")[0])) return ints("chargeLevel")[0];
          }
      }
      finally { set("aiHandicap", handicap); }
      fail("no shot reaches the computer from here");
      return 0;
    });
  }

  /** Turns the human tank away from the computer's, so that a strong shot leaves the map. */
  static void turnAway() throws Exception
  {
    boolean enemyRight = ints("posX")[0] < ints("posX")[1];
    faceTowards(enemyRight ? LEFT : RIGHT);
    // An angle more than 40 from straight up is raised, so the shot leaves at 50 to 130 degrees.
    if (Math.abs(angle(0) - 90) > 40) holdUntil(UP, () -> Math.abs(angle(0) - 90) <= 40);
  }


  static int goalX(int player)
  {
    // A tank's centre is at posX + 7. Centring it in the 128-wide view gives posX + 7 - 64,
    // clamped to the camera range of 0 to 168.
    return Math.max(0, Math.min(168, ints("posX")[player] - 57));
  }

  static boolean isEmpty(int x, int y)
  {
    byte[] map = (byte[]) get("mapData");
    // The map starts at row 70, so anything above it is empty. Rows are packed 8 to a byte in
    // 296-column bands, and a set bit is empty.
    return y < 70 || (map[296 * ((y - 70) / 8) + x] & 1 << (y - 70) % 8) != 0;
  }

  static boolean standsOnGround(int player)
  {
    // feet is the tank box's bottom row (posY + 12).
    int x = ints("posX")[player], feet = ints("posY")[player] + 12;
    boolean solidBelow = false;
    for (int i = 2; i < 12; i++)
    {
      // Columns 2 to 11 of the 15-wide box must be clear on the feet row, and at least one must
      // have ground directly below.
      if (!isEmpty(x + i, feet)) return false;
      solidBelow |= !isEmpty(x + i, feet + 1);
    }
    return solidBelow;
  }

  static void awaitTurnOf(int player) throws Exception
  {
    // Screen 45 also ends the wait, because a round can end before the turn passes.
    assertTrue("turn of " + player, Phone.waitUntil(() -> num("currentPlayer") == player || screen() == 45, 20000));
  }

  /**
   * Starts the phone once and reaches a battle, or waits for the computer's turn to end, so that
   * it is the human's turn on the battle screen; after a round end, the next mission starts.
   */
  static void humanTurn() throws Exception
  {
    long end = System.currentTimeMillis() + 60000;
    // Loops until it is the human's turn on the battle screen with no shell flying, for at most 60
    // s.
    while (!(screen() == 52 && num("currentPlayer") == 0 && !(Boolean) get("flying")))
    {
      assertTrue("no battle", System.currentTimeMillis() < end);
      int s = screen();
      // Screen 46 takes '1' and other screens below 50 take FIRE, except 0, 1, 3, 34 and 38, which
      // are left to pass by themselves.
      if (s == 46) Phone.press('1');
      else if (s < 50 && s != 34 && s != 38 && s != 0 && s != 1 && s != 3) Phone.press(FIRE);
      Thread.sleep(50);
    }
    Phone.sync();
  }

  /** The human's first turn of a round: the round is played to its end if it has begun. */
  static void freshRound() throws Exception
  {
    humanTurn();
    // No shot counted yet means the round has just begun.
    if (num("shotsFired") == 0) return;
    chooseShell(0);
    int power = aim();
    // Winning the round with life 1 leads to the result. humanTurn then starts the next mission.
    ints("health")[1] = 1;
    fire(power);
    assertTrue(Phone.waitUntil(() -> screen() == 45, 20000));
    humanTurn();
    assertEquals(0, num("shotsFired"));
  }

  /** The human's turn with its whole move allowance, and a shot already counted this round. */
  static void freshTurn() throws Exception
  {
    humanTurn();
    // A turn is fresh when no move is used and a shot is already counted. Otherwise a harmless
    // shot away passes the turn, and humanTurn waits for the computer's turn to end.
    if (ints("movesLeft")[0] != 25 || num("shotsFired") == 0)
    {
      turnAway();
      fire(60);
      humanTurn();
    }
  }

  static void start() throws Exception
  {
    Phone.start();
    assertTrue(Phone.waitUntil(() -> screen() == 2, 30000));
    // Key -6 is pressed on screen 2 to move on to screen 5.
    Phone.press(-6);
    assertTrue(Phone.waitUntil(() -> screen() == 5, 10000));
    // the speed setting at fast, so that animations take no time
    Object save = get("gameState");
    Field mode = save.getClass().getDeclaredField("gameSpeed");
    mode.setAccessible(true);
    // gameSpeed 2 is the fast setting, so animations take no time.
    mode.setInt(save, 2);
    humanTurn();
  }

  /** A MIDP image's pixels. */
  static final class Image
  {
    final int[] argb;
    final int width;

    Image(javax.microedition.lcdui.Image image)
    {
      width = image.getWidth();
      argb = new int[width * image.getHeight()];
      // Pixels are copied row by row, width pixels per row, each as ARGB in one int.
      image.getRGB(argb, 0, width, 0, 0, width, image.getHeight());
    }

    static Image of(Object image) { return new Image((javax.microedition.lcdui.Image) image); }

    /**
     * The alpha byte is masked off, leaving RGB.
     */
    int rgb(int x, int y) { return argb[y * width + x] & 0xffffff; }

    int alpha(int x, int y) { return argb[y * width + x] >>> 24; }
  }

  /**
   * Follows a turn: a thread notes the screens passed and runs a hook on each new one (while the
   * event thread sleeps inside that screen's step); a check on the event thread, between loop
   * steps, counts the launches and who made them, notes the new player's move allowance when the
   * turn passes, and samples each frame of the human's flight (frame, position, drawn there).
   */
  static final class Recorder
  {
    /**
     * The leading space plus the spaces around each entry let seen match whole numbers: seen(6)
     * does not match " 62 ".
     */
    final StringBuffer screens = new StringBuffer(" ");
    /**
     * volatile because the watcher thread reads it while the test thread sets it in stop.
     */
    volatile boolean running = true;
    java.util.function.IntConsumer hook = s -> {};
    int frames, shellDrawn, originX, originY, allowanceAtTurn = -1, exitX, exitY, windAtTurn;
    Runnable onFrame = () -> {}, sample = () -> {};
    /**
     * Up to 400 flight frames are kept, and frames stops growing there.
     */
    int[] t = new int[400], x = new int[400], y = new int[400];
    int[] flights = new int[2];
    boolean wasFlying;
    int lastFrame;

    static Recorder start() { return start(s -> {}); }

    static Recorder start(java.util.function.IntConsumer hook)
    {
      Recorder r = new Recorder();
      r.hook = hook;
      int player = num("currentPlayer");
      Thread watch = new Thread(() -> {
        int last = -1;
        while (r.running)
        {
          int s = screen();
          // The hook runs once per new screen, on the watcher thread, while the event thread is
          // still inside that screen's step.
          if (s != last) { r.screens.append(s).append(' '); last = s; r.hook.accept(s); }
          r.sample.run();
          try { Thread.sleep(1); } catch (InterruptedException e) { return; }
        }
      });
      watch.setDaemon(true);
      watch.start();
      // The first poll is queued on the event thread. Each poll then queues the next, until stop.
      Phone.display().getDisplay().callSerially(() -> r.poll(player));
      return r;
    }

    void poll(int player)
    {
      if (!running) return;
      int now = num("currentPlayer");
      // Only the first change of player is noted, so a second turn change does not overwrite the
      // values.
      if (now != player && allowanceAtTurn < 0)
      {
        allowanceAtTurn = ints("movesLeft")[now];
        windAtTurn = num("windForce");
        exitX = num("shellX");
        exitY = num("shellY");
      }
      boolean flying = (Boolean) get("flying");
      int frame = num("flightStep");
      // A new flight counts when flying starts, or when flightStep drops while still flying. This
      // catches a second shot that starts before a poll sees flying end.
      if (flying && (!wasFlying || frame < lastFrame)) flights[now]++;
      wasFlying = flying;
      lastFrame = frame;
      if (flying && now == player) onFrame.run();
      // Frames are sampled only on the flight screen 60, and only for player 0's shell.
      if (flying && screen() == 60 && now == 0 && frames < t.length)
      {
        int sx = num("shellX") - num("cameraX"), sy = num("shellY") - num("cameraY");
        originX = num("originX");
        originY = num("originY");
        t[frames] = num("flightStep") - 1;
        x[frames] = num("shellX");
        y[frames] = num("shellY");
        // A frame counts as drawn if the shell is above the view, or if the pixel at its screen
        // position has the shell's colour. A frame off the view's sides or bottom does not count.
        if (sx >= 0 && sx < 128 && sy < 95 && (sy < 0 || Phone.pixel(sx, sy) == 0x00d8ff)) shellDrawn++;
        frames++;
      }
      Phone.display().getDisplay().callSerially(() -> poll(player));
    }

    void stop() throws InterruptedException
    {
      running = false;
      // The short sleep lets the watcher thread finish its loop. The next poll sees running false
      // and stops re-queuing itself.
      Thread.sleep(5);
      Phone.sync();
    }

    boolean seen(int screen) { return screens.indexOf(" " + screen + " ") >= 0; }

    int flightsBy(int player) { return flights[player]; }
  }
}
