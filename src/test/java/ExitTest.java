import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issues 3 and 4: "no" on the sound prompt keeps the title silent; the main menu's exit ends the MIDlet. */
public class ExitTest
{
  private static int screen() { return Phone.field("frameTimer"); }

  private static void press(int key, int expected) throws Exception
  {
    Phone.press(key);
    assertTrue("key " + key + " left screen " + screen() + ", not " + expected, Phone.waitUntil(() -> screen() == expected, 5000));
  }

  @Test
  public void silentStartThenExitFromTheMainMenuEndsTheMidlet() throws Exception
  {
    Phone.start();
    BattleCanvas canvas = (BattleCanvas) Phone.current();
    assertTrue("no sound prompt", Phone.waitUntil(() -> screen() == 2, 30000));
    press(-7, 5);
    assertEquals(0, canvas.gameState.soundLevel);
    assertEquals("title tune played with sound off", Sound.STOPPED, canvas.sound.state);
    press(-5, 6);

    press('6', 0);
    Phone.display().keyPressed(-7);
    assertTrue("MIDlet not destroyed", Phone.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof portriss), 5000));
  }
}
