/*
 * Runs the shared MIDlet with sound declined and exits from the main menu. The right soft key on
 * the sound prompt must leave soundLevel at 0 and the title tune stopped. The exit path must then
 * replace the current MIDlet within five seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** "No" on the sound prompt keeps the title silent; the main menu's exit ends the MIDlet. */
public class ExitTest
{
  @Test
  public void silentStartThenExitFromTheMainMenuEndsTheMidlet() throws Exception
  {
    Phone.start();
    BattleCanvas canvas = (BattleCanvas) Phone.current();
    assertTrue("no sound prompt", Phone.waitUntil(() -> Phone.screen() == 2, 30000));
    Phone.press(-7, 5);
    assertEquals(0, canvas.gameState.soundLevel);
    assertEquals("title tune played with sound off", Sound.STOPPED, canvas.sound.state);
    Phone.press(-5, 6);

    // Digit 6 on the main menu leads to screen 0. There the right soft key is sent without the
    // sync that Phone.press does, and the MIDlet's end is polled instead.
    Phone.press('6', 0);
    Phone.display().keyPressed(-7);
    assertTrue("MIDlet not destroyed", Phone.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof portriss), 5000));
  }
}
