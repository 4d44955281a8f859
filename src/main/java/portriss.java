/*
 * MIDlet entry point that sets the shared type counts and shows a BattleCanvas, reusing the canvas
 * across startApp calls.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class portriss extends MIDlet
{
  public Display display;
  public BattleCanvas screen;
  public static int cannonTypeCount;
  public static int shellTypeCount;
  public static int pointsPerLevel;

  /**
   * Runs when the class loads, so Slot and Grid can size their arrays from these counts.
   */
  static
  {
    cannonTypeCount = 3;
    shellTypeCount  = 5;
    pointsPerLevel = 200;
  }

  public portriss()
  {
    this.display = Display.getDisplay(this);
    this.screen  = new BattleCanvas(this);
  }

  public final void startApp()
  {
    if (this.screen == null) this.screen = new BattleCanvas(this);
    this.display.setCurrent(this.screen);
  }

  public final void pauseApp()
  {
  }

  public final void destroyApp(boolean unconditional)
  {
  }
}
