/*
 * Checks the MIDlet's first Displayable and its intro, assuming Phone.start has run. The canvas
 * must be a BattleCanvas that keeps painting, and its phase field must change within five seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest
{
  @BeforeClass
  public static void startPhone() throws Exception
  {
    Phone.start();
  }

  @Test
  public void startsOnTheBattleCanvasAndAnimatesTheIntro() throws Exception
  {
    assertEquals("BattleCanvas", Phone.current().getClass().getName());
    assertTrue("screen id " + Phone.field("currentScreen"), Phone.field("currentScreen") >= 1);
    int paints = Phone.paints();
    int phase = Phone.field("phase");
    // More than two new paints are required, so the single repaint that Phone.start requests
    // cannot satisfy this on its own.
    assertTrue("no paint", Phone.waitUntil(() -> Phone.paints() > paints + 2, 5000));
    assertTrue("intro did not advance", Phone.waitUntil(() -> Phone.field("phase") != phase, 5000));
    System.out.println("canvas " + Phone.current().getWidth() + "x" + Phone.current().getHeight());
  }
}
