import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the battle jobs rest on, run on the canvas of a running battle (on the device's event
 * thread, while it waits for the human's keys): the shells a round starts with, damage by
 * distance, the wind's limits, the hit box of each hit-zone setting, the ground a walking tank
 * follows, the computer's repair and facing before its shot, and a double blast at the map's
 * right edge.
 */
public class BattleRulesTest
{
  /**
   * Positions as the battle first placed the tanks; the computer-turn test replans each turn from
   * here.
   */
  static int[] startX, startY;

  @BeforeClass
  public static void startPhone() throws Exception
  {
    BattleTest.start();
    // Copied, since the tests overwrite the game's own position arrays.
    startX = BattleTest.ints("posX").clone();
    startY = BattleTest.ints("posY").clone();
  }

  /** The damage a blast at (x, y) does to the tank whose box is at (100, 100) (centre 107, 106). */
  static int damage(int shell, int card, int x, int y) throws Exception
  {
    // The shooter sits at x 10, far out of the blast's reach, so any damage it takes fails the
    // check below.
    BattleTest.ints("posX")[0] = 10;
    BattleTest.ints("posY")[0] = 100;
    BattleTest.ints("posX")[1] = 100;
    BattleTest.ints("posY")[1] = 100;
    BattleTest.set("currentPlayer", 0);
    Object grid = ((Object[]) BattleTest.get("shellStocks"))[0], tally = ((Object[]) BattleTest.get("cards"))[0];
    Phone.set(grid, "selectedShell", shell);
    Phone.set(tally, "selectedCard", card);
    // Shells 2 and 4 blast with radius 7, the others with 10, to match the falloff steps checked
    // below.
    BattleTest.set("blastRadius", shell == 2 || shell == 4 ? 7 : 10);
    // Only missile 0 is live, so scoreTargets counts this one blast and nothing left over from an
    // earlier shot.
    boolean[] active = (boolean[]) BattleTest.get("missileActive");
    java.util.Arrays.fill(active, false);
    active[0] = true;
    BattleTest.ints("missileX")[0] = x;
    BattleTest.ints("missileY")[0] = y;
    BattleTest.call("scoreTargets", 0, 7);
    assertEquals("the shooter is out of reach", 0, BattleTest.ints("damage")[0]);
    return BattleTest.ints("damage")[1];
  }

  static void setting(int hint) throws Exception
  {
    // The hit-zone setting is kept on the game state, not on the canvas.
    Phone.set(BattleTest.get("gameState"), "hitZone", hint);
  }

  @Test
  public void damageFallsOffWithTheSquaredDistanceByShellAndDoublesWithTheDoubleDamageCard() throws Exception
  {
    BattleTest.onEventThread(() -> {
      setting(0);
      // With no hop, the jumping shell's reduction stays off until it is set below.
      BattleTest.set("hopCount", 0);
      int none = BattleTest.num("cardNone"), twice = BattleTest.num("cardDoubleShot"), doubled = BattleTest.num("cardDoubleDamage");
      // standard shell, 60, radius 10: falloff 100 for distance squared 0..24, down 10 per 25, none from 250
      assertEquals(66, damage(0, none, 107, 106));
      assertEquals(66, damage(0, none, 111, 106));
      assertEquals(60, damage(0, none, 112, 106));
      // x 122 is 15 from the centre, and 225 lies in the last step, falloff 10, so 60 * 10 / 100 =
      // 6. x 123 gives 256, past 250.
      assertEquals(6, damage(0, none, 122, 106));
      assertEquals(0, damage(0, none, 123, 106));
      assertEquals(0, damage(0, none, 107, 122));
      // fuel shell, 90, radius 7: down 10 per 20, none from 200
      assertEquals(100, damage(2, none, 107, 106));
      // x 121 is 14 off, and 196 is still under 200. x 122 gives 225.
      assertEquals(10, damage(2, none, 121, 106));
      assertEquals(0, damage(2, none, 122, 106));
      // the double-damage card doubles, the attack-twice card does not
      assertEquals(132, damage(0, doubled, 107, 106));
      assertEquals(66, damage(0, twice, 107, 106));
      // the jumping shell's hop does 10 less
      assertEquals(88, damage(4, none, 107, 106));
      BattleTest.set("hopCount", 1);
      assertEquals(77, damage(4, none, 107, 106));
      BattleTest.set("hopCount", 0);
      // on the bottom-row hit zone the distance is taken from the bottom row
      assertEquals(60, damage(0, none, 107, 112));
      setting(2);
      // Row 112 is 6 below the centre (36, one step down) but is the bottom row itself, so this
      // setting gives full damage.
      assertEquals(66, damage(0, none, 107, 112));
      setting(0);
      return null;
    });
  }

  @Test
  public void aRoundStartsWithShellZeroUnlimitedAndTheOwnedCannonsShellsStockedTheChosenOnesFourMore() throws Exception
  {
    BattleTest.onEventThread(() -> {
      int[][] neighbours = (int[][]) BattleTest.get("cannonShells");
      for (int player = 0; player < 2; player++)
      {
        Object slot = ((Object[]) BattleTest.get("cannons"))[player], grid = ((Object[]) BattleTest.get("shellStocks"))[player];
        int used = slot.getClass().getField("selectedCannon").getInt(slot);
        int[] owned = (int[]) slot.getClass().getField("availableCannons").get(slot), stock = (int[]) grid.getClass().getField("values").get(grid);
        int[] expected = new int[stock.length];
        // Shell 0 is expected to be unlimited, marked -1.
        expected[0] = -1;
        // Each owned cannon stocks the two shells cannonShells gives it: four each for the chosen
        // cannon, one each for the others. A -1 is an empty cannon slot, and two cannons sharing a
        // shell add up.
        for (int cannon : owned)
          if (cannon != -1)
            for (int k = 0; k < 2; k++) expected[neighbours[k][cannon]] += cannon == used ? 4 : 1;
        // Compared as strings, so a failure prints both whole stocks.
        assertEquals("player " + player, java.util.Arrays.toString(expected), java.util.Arrays.toString(stock));
      }
      return null;
    });
  }

  @Test
  public void windChangesOnlyOnPlayerZerosTurnBySevenAtMostAndTurnsBackAtTwelve() throws Exception
  {
    BattleTest.onEventThread(() -> {
      BattleTest.set("windForce", 0);
      BattleTest.set("windDirection", 1);
      BattleTest.set("currentPlayer", 1);
      // On player 1's turn the wind must stay at 0.
      BattleTest.call("updateWind");
      assertEquals("no change on the computer's turn", 0, BattleTest.num("windForce"));
      BattleTest.set("currentPlayer", 0);
      boolean reachedTop = false, reachedBottom = false;
      for (int turn = 0; turn < 300; turn++)
      {
        int before = BattleTest.num("windForce"), direction = BattleTest.num("windDirection");
        BattleTest.call("updateWind");
        int wind = BattleTest.num("windForce"), change = wind - before;
        assertEquals("the bar's marker keeps the last wind", before, BattleTest.num("previousWind"));
        assertTrue("within the limits: " + wind, wind >= -12 && wind <= 12);
        // At a limit the change may be cut short, so only the turned-back direction is checked
        // there.
        if (Math.abs(wind) == 12)
        {
          assertEquals(-Integer.signum(wind), BattleTest.num("windDirection"));
          reachedTop |= wind == 12;
          reachedBottom |= wind == -12;
        }
        else
          assertTrue("1 to 7 the way it blows: " + change, change * direction >= 1 && change * direction <= 7);
      }
      // Within 300 turns both limits must have been reached at least once.
      assertTrue(reachedTop && reachedBottom);
      return null;
    });
  }

  @Test
  public void theHitBoxOfEachHitZoneSetting() throws Exception
  {
    // tank box 15 x 13 at (100, 100); per setting: corners inside, and the pixels just outside them
    int[][] inside = { { 101, 101, 113, 112 }, { 103, 103, 111, 110 }, { 101, 112, 113, 112 } };
    // The box spans columns 100 to 114 and rows 100 to 112. Setting 0 leaves out the outer columns
    // and the top row, setting 1 is a smaller inner box, and setting 2 keeps only row 112.
    BattleTest.onEventThread(() -> {
      BattleTest.ints("posX")[1] = 100;
      BattleTest.ints("posY")[1] = 100;
      for (int hint = 0; hint < 3; hint++)
      {
        setting(hint);
        int[] box = inside[hint];
        String zone = "hit zone " + hint;
        assertTrue(zone, hit(box[0], box[1]));
        assertTrue(zone, hit(box[2], box[3]));
        assertTrue(zone, hit(box[0], box[3]));
        assertTrue(zone, hit(box[2], box[1]));
        // Each miss steps one pixel past an edge of the box.
        assertFalse(zone, hit(box[0] - 1, box[1]));
        assertFalse(zone, hit(box[0], box[1] - 1));
        assertFalse(zone, hit(box[2] + 1, box[3]));
        assertFalse(zone, hit(box[2], box[3] + 1));
      }
      setting(0);
      return null;
    });
  }

  static boolean hit(int x, int y) throws Exception
  {
    return (Boolean) BattleTest.call("isInPlayerBox", x, y, 1);
  }

  @Test
  public void aWalkingTankClimbsFivePixelsIsStoppedByHigherStepsFallsDownAndOffTheMap() throws Exception
  {
    BattleTest.onEventThread(() -> {
      // mapData is replaced, so the game's own map is put back in finally.
      byte[] kept = (byte[]) BattleTest.get("mapData");
      try
      {
        // ground tops by column: 150 below x 100, 145 to 139, 139 to 179, 155 to 219, none from 220
        BattleTest.set("mapData", ground(x -> x < 100 ? 150 : x < 140 ? 145 : x < 180 ? 139 : x < 220 ? 155 : 176));
        // a tank 13 high standing on ground at row g has its top at g - 13
        assertEquals("flat ground", 0, ledge(50, 150 - 13));
        // From x 90 the 15-wide tank reaches columns 100 to 104, where the ground at 145 is five
        // rows up.
        assertEquals("a step of 5 is climbed", -5, ledge(90, 150 - 13));
        assertFalse(flag("blocked"));
        // From x 130 it reaches column 140, where the ground at 139 is six rows up.
        assertEquals("a step of 6 is not", 0, ledge(130, 145 - 13));
        assertTrue(flag("blocked"));
        assertEquals("it falls down a drop of 16", 16, ledge(180, 139 - 13));
        assertFalse(flag("blocked") || flag("reachedBottom"));
        // From column 220 on there is no ground at all.
        assertEquals(0, ledge(220, 155 - 13));
        assertTrue("no ground below: it falls off the map", flag("reachedBottom"));
      }
      finally { BattleTest.set("mapData", kept); }
      return null;
    });
  }

  /** A map whose ground starts at row top(x) in each column (176: none) and is solid below it. */
  static byte[] ground(java.util.function.IntUnaryOperator top)
  {
    // 296 columns times 14 bands of 8 rows covers rows 70 to 181. A set bit is empty, so 0xff
    // starts every pixel empty.
    byte[] map = new byte[4144];
    java.util.Arrays.fill(map, (byte) 0xff);
    // Row y is bit (y - 70) % 8 of band (y - 70) / 8. For example, row 150 is bit 0 of band 10. A
    // top of 176 clears nothing.
    for (int x = 0; x < 296; x++)
      for (int y = top.applyAsInt(x); y < 176; y++) map[296 * ((y - 70) / 8) + x] &= ~(1 << (y - 70) % 8);
    return map;
  }

  static int ledge(int x, int y) throws Exception
  {
    return (Integer) BattleTest.call("scanLedgeHeight", x, y);
  }

  // Plans one computer turn with the run loop held, then hands the turn back to player 0.
  static void computerTurn() throws Exception
  {
    BattleTest.set("currentPlayer", 1);
    // While paused, the run loop does not carry the planned turn on into its shot.
    BattleTest.set("paused", true);
    try { BattleTest.call("runComputerTurn"); }
    finally
    {
      BattleTest.set("currentPlayer", 0);
      // Back on battle screen 52, for the next job and for humanTurn's wait.
      BattleTest.set("currentScreen", 52);
    }
  }

  static boolean flag(String name) throws Exception
  {
    return (Boolean) BattleTest.get(name);
  }

  @Test
  public void theComputerRepairsWhenLowAndAfterItsWalkFacesThePlayerWithTheAngleItPlanned() throws Exception
  {
    int[] repaired = BattleTest.onEventThread(() -> {
      Object tally = ((Object[]) BattleTest.get("cards"))[1];
      int[] stock = (int[]) tally.getClass().getField("values").get(tally);
      // One repair card in the computer's stock.
      stock[2] = 1;
      int max = BattleTest.ints("healthMax")[1];
      // A tenth of its life is below an eighth. For example, a max of 200 gives 20, and a 20%
      // repair brings it to 60.
      BattleTest.ints("health")[1] = max / 10;
      computerTurn();
      return new int[] { max / 10 + max / 5, BattleTest.ints("health")[1], stock[2] };
    });
    // Unpaused in a job of its own, after the values were taken.
    BattleTest.onEventThread(() -> { BattleTest.set("paused", false); return null; });
    assertEquals("below an eighth of its life it always repairs", repaired[0], repaired[1]);
    assertEquals(0, repaired[2]);
    // The plan picks a random spot to walk to, on either side; walking away turns the tank, so
    // several turns are planned, each from the same place and stopped before the shot.
    for (int turn = 0; turn < 8; turn++)
    {
      int[] planned = BattleTest.onEventThread(() -> {
        // Both tanks go back to their first places with a full 25 steps, so every turn plans from
        // the same state.
        System.arraycopy(startX, 0, BattleTest.ints("posX"), 0, 2);
        System.arraycopy(startY, 0, BattleTest.ints("posY"), 0, 2);
        BattleTest.ints("movesLeft")[1] = 25;
        computerTurn();
        return new int[] { BattleTest.ints("posX")[1], BattleTest.ints("facingLeft")[1], BattleTest.ints("aimAngles")[1] };
      });
      BattleTest.onEventThread(() -> { BattleTest.set("paused", false); return null; });
      // Angles above 90 point left, so a player on the left needs facing 1 and an angle of at
      // least 90.
      boolean playerLeft = BattleTest.ints("posX")[0] < planned[0];
      assertEquals("turn " + turn + ": faces the player", playerLeft ? 1 : 0, planned[1]);
      assertTrue("turn " + turn + ": aims at the player's side: " + planned[2], playerLeft ? planned[2] >= 90 : planned[2] <= 90);
    }
  }

  @Test
  public void aDoubleShotAtTheRightEdgeCarvesOnlyTheMapAndDropsItsSecondImpactOffTheMap() throws Exception
  {
    BattleTest.onEventThread(() -> {
      byte[] kept = (byte[]) BattleTest.get("mapData");
      int[] x = BattleTest.ints("posX").clone(), y = BattleTest.ints("posY").clone();
      Object grid = ((Object[]) BattleTest.get("shellStocks"))[0];
      int shell = (Integer) Phone.get(grid, "selectedShell");
      try
      {
        // flat ground from row 150 on; the tanks stand on it far from the blast
        byte[] map = ground(column -> 150);
        // Kept to compare the left columns after the blast.
        byte[] before = map.clone();
        BattleTest.set("mapData", map);
        int[] posX = BattleTest.ints("posX"), posY = BattleTest.ints("posY");
        posX[0] = 20;
        posX[1] = 80;
        // A tank 13 high with its top at row 137 stands on the ground at row 150.
        posY[0] = posY[1] = 150 - 13;
        // shell 1 hits at x 291 and sets a second impact 10 pixels on along the angle, at x 301
        BattleTest.set("currentPlayer", 0);
        Phone.set(grid, "selectedShell", 1);
        BattleTest.set("hitX", 291);
        BattleTest.set("hitY", 150);
        BattleTest.set("impactAngle", 0);
        // Paused, so the loop does not play the impact on while it is checked.
        BattleTest.set("paused", true);
        BattleTest.call("resolveImpact");
        // The second impact at x 301 is past column 295, so missile 1 must not start.
        assertFalse("the impact beyond the map", ((boolean[]) BattleTest.get("missileActive"))[1]);
        // Band 10, bit 0 is row 150 of the last column.
        assertTrue("the blast cleared the ground at the edge", (map[296 * 10 + 295] & 1) != 0);
        // A column past 295 would index the first columns of the next band in the flat array, so
        // those must still match the copy.
        for (int band = 0; band < 14; band++)
          for (int column = 0; column < 12; column++)
            assertEquals("band " + band + " column " + column, before[296 * band + column], map[296 * band + column]);
      }
      finally
      {
        BattleTest.set("mapData", kept);
        System.arraycopy(x, 0, BattleTest.ints("posX"), 0, 2);
        System.arraycopy(y, 0, BattleTest.ints("posY"), 0, 2);
        Phone.set(grid, "selectedShell", shell);
        BattleTest.set("currentPlayer", 0);
        // resolveImpact may leave the battle screen, so 52 is set back for the next tests.
        BattleTest.set("currentScreen", 52);
      }
      return null;
    });
    BattleTest.onEventThread(() -> { BattleTest.set("paused", false); return null; });
  }
}
