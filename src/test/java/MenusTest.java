/*
 * Every test drives one shared canvas, so each must end on the screen the next one expects.
 * Phone.press(key, screen) both sends a key and asserts the screen it reaches, so each call also
 * checks a menu transition. toBattle reaches a battle by pressing through whatever screens come
 * up. t5 to t8 act on that battle and t9 starts a fresh one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus, run in one MIDlet in name order (t1 ... t9): the menus off the main menu,
 * then a new game's battle for the in-game menu, pause, hide/show, and leaving the battle.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
  private static BattleCanvas canvas;

  @BeforeClass
  public static void toMainMenu() throws Exception
  {
    Phone.start();
    canvas = (BattleCanvas) Phone.current();
    assertTrue("no sound prompt", Phone.waitUntil(() -> Phone.screen() == 2, 30000));
    Phone.press(-6, 5);
    Phone.press(-5, 6);
  }

  /** Goes from the main menu into a battle the game's own way: start, story, slot, difficulty, mission, hints, cannon. */
  private static void toBattle() throws Exception
  {
    Phone.press('1', 18);
    for (int i = 0; i < 20 && Phone.screen() != 52; i++)
    {
      // from is copied for the lambda, which waits for a screen other than from, 34 and 100. The
      // wait's result is ignored, so a timeout only lets the loop try the next press.
      int from = Phone.screen();
      Phone.press(from == 21 ? '1' : -5);
      // the tutorial hints (39) turn pages on the same screen
      if (from != 39) Phone.waitUntil(() -> Phone.screen() != from && Phone.screen() != 34 && Phone.screen() != 100, 10000);
    }
    assertEquals(52, Phone.screen());
  }

  @Test
  public void t1_mainMenuLeadsToEachEntry() throws Exception
  {
    Phone.press(-1, 6);
    assertEquals("up wraps to the last entry", 5, canvas.mainMenuIndex);
    // From index 5, two downs wrap to 0 and then 1. Fire on index 1 opens 17, the same screen that
    // digit 2 opens in t2.
    Phone.press(-2, 6);
    Phone.press(-2, 6);
    Phone.press(-5, 17);
    Phone.press(-7, 6);
    // Each pair is a digit key and the screen it must open. The right soft key must then bring
    // back the main menu, 6.
    int[][] digitToScreen = { { '1', 18 }, { '3', 7 }, { '4', 25 }, { '5', 8 } };
    for (int[] entry : digitToScreen)
    {
      Phone.press(entry[0], entry[1]);
      Phone.press(-7, 6);
    }
  }

  @Test
  public void t2_helpTurnsThreePagesAndBackReturnsToTheMainMenu() throws Exception
  {
    // Help starts on page 0, and two rights reach page 2. A third right wraps to 0, and left wraps
    // 0 back to 2, all without leaving screen 17.
    Phone.press('2', 17);
    Phone.press(-4, 17);
    Phone.press(-4, 17);
    assertEquals(2, canvas.helpPage);
    Phone.press(-4, 17);
    assertEquals(0, canvas.helpPage);
    Phone.press(-3, 17);
    assertEquals(2, canvas.helpPage);
    Phone.press(-5, 6);
  }

  @Test
  public void t3_settingsChangesAreKeptInPortrissCfg() throws Exception
  {
    Phone.press('3', 7);
    Phone.press(-2, 7);
    Phone.press(-4, 7);
    Phone.press('4', 7);
    assertEquals("cursor", 3, canvas.settingsMenuIndex);
    Phone.press(-7, 6);
    // A fresh SaveData is used the same way StoryTest uses it, as the stored copy. These values
    // therefore show that the settings were written to the in-memory RMS and not only changed on
    // the canvas.
    SaveData nextStart = new SaveData();
    assertEquals("speed", 2, nextStart.gameSpeed);
    assertEquals("hit zone", 1, nextStart.hitZone);
    assertEquals("aim accuracy", 1, nextStart.aimAccuracy);
  }

  @Test
  public void t4_continueWithNothingSavedShowsNoRecordAndReturns() throws Exception
  {
    // No slot holds a game at this point. So digit 2 on 19 leads to message screen 31 with
    // messageIndex 1, and fire goes back to 19 before two right soft keys back out to the main
    // menu.
    Phone.press('1', 18);
    Phone.press(-5, 19);
    Phone.press('2', 31);
    assertEquals("no record", 1, BattleCanvas.messageIndex);
    Phone.press(-5, 19);
    Phone.press(-7, 18);
    Phone.press(-7, 6);
  }

  @Test
  public void t5_inGameMenuInsideTheMapLeadsToHelpSettingsAndBack() throws Exception
  {
    toBattle();
    Phone.press(-6, 50);
    // The menu is five rows of lineHeight plus lineSpacing, counted up from viewHeight. For
    // example, a view 100 high with rows of 10 plus 2 gives a top of 40.
    int top = canvas.viewHeight - (canvas.lineHeight + canvas.lineSpacing) * 5;
    assertTrue("menu top " + top, top >= 0);
    // Both the row under the menu's top and the view's last row must show the menu colour at x 0.
    // This is polled because the paint can come after the key has been handled.
    assertTrue("menu not drawn", Phone.waitUntil(() -> Phone.pixel(0, top + 1) == 0xFFD600 && Phone.pixel(0, canvas.viewHeight - 1) == 0xFFD600, 5000));
    Phone.press('2', 17);
    Phone.press(-7, 50);
    Phone.press('3', 7);
    Phone.press(-7, 50);
    Phone.press('1', 52);
  }

  @Test
  public void t6_pauseIgnoresFireAndRightSoftKeyResumes() throws Exception
  {
    // The right soft key in battle opens the pause screen 51. Fire there must not set charging,
    // and the right soft key again resumes the battle, 52.
    Phone.press(-7, 51);
    Phone.press(-5, 51);
    assertFalse("fire charged while paused", BattleCanvas.charging);
    Phone.press(-7, 52);
  }

  @Test
  public void t7_hidingTheBattlePausesAndShowingBringsThePauseScreen() throws Exception
  {
    canvas.hideNotify();
    assertTrue(canvas.paused);
    canvas.showNotify();
    assertEquals(51, Phone.screen());
    Phone.press(-7, 52);
    // If the held up key changes the current player's aim angle, the run loop is running again
    // after the hide and show.
    int angle = BattleCanvas.aimAngles[BattleCanvas.currentPlayer];
    Phone.hold(-1);
    boolean aimed = Phone.waitUntil(() -> BattleCanvas.aimAngles[BattleCanvas.currentPlayer] != angle, 5000);
    Phone.release(-1);
    assertTrue("the run loop did not run after the pause", aimed);
    assertTrue(Phone.waitUntil(() -> Phone.screen() == 52, 5000));
  }

  @Test
  public void t8_gameMenuReleasesTheBattleForTheMainMenu() throws Exception
  {
    Phone.press(-6, 50);
    Phone.press('4', 6);
    assertNull("terrain image", canvas.canvasImage);
    assertNull("terrain bitmap", canvas.mapData);
    Phone.press('2', 17);
    Phone.press(-7, 6);
  }

  @Test
  public void t9_inGameExitShowsTheThanksScreen() throws Exception
  {
    // t8 released the battle, so a new one is started. The in-game menu's up and fire then lead to
    // screen 0, whose corner pixel is polled for the thanks screen's colour.
    toBattle();
    Phone.press(-6, 50);
    Phone.press(-1, 50);
    Phone.press(-5, 0);
    assertTrue("thanks screen not drawn", Phone.waitUntil(() -> Phone.pixel(0, 0) == 1187904, 5000));
  }
}
