import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;
import org.junit.BeforeClass;
import org.junit.Test;

/** From the MIDlet's start through the intro, the sound prompt and the title to the main menu. */
public class StartTest
{
  @BeforeClass
  public static void startPhone() throws Exception
  {
    Phone.start();
  }

  @Test
  public void soundOnThroughTheTitleTuneToTheMainMenu() throws Exception
  {
    BattleCanvas canvas = (BattleCanvas) Phone.current();
    assertTrue("the intro never reached the sound prompt", Phone.waitUntil(() -> Phone.screen() == 2, 30000));
    // The intro's end read the palette (a PLTE chunk), tRNS and CRC files and loaded SaveData.
    assertEquals("PLTE", new String(canvas.imageLoader.paletteChunk, 4, 4));
    // As with PLTE above, bytes 4 to 7 of a PNG chunk hold its type, after the 4-byte length.
    assertEquals("tRNS", new String(ImageAssets.transparencyChunk, 4, 4));
    // 0x77073096 is entry 1 of the standard CRC-32 table.
    assertEquals(0x77073096, ImageAssets.crcTable[1]);
    assertNotNull(canvas.gameState);

    Phone.press(-6, 5);
    assertEquals(1, canvas.gameState.soundLevel);
    assertNotNull("title image", canvas.canvasImage);
    Sound tune = canvas.sound;
    // The Sound must hold the title tune array itself.
    assertSame(canvas.titleTune, tune.data);
    assertTrue("title tune not played", Phone.waitUntil(() -> tune.state == Sound.PLAYING, 5000));

    // Leaving the title for the main menu (6) must drop the title image but keep the sound level.
    Phone.press('7', 6);
    assertNull("title image kept after the title", canvas.canvasImage);
    assertEquals(1, canvas.gameState.soundLevel);
    Phone.press(-2, 6);
    assertEquals("the menu's first key stops the tune", Sound.RELEASED, tune.state);
  }
}
