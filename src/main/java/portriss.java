import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class portriss extends MIDlet
{
  public Display display;
  public BattleCanvas screen;
  public static int slotCount;
  public static int gridSize;
  public static int maxPoints;

  static
  {
    // These static sizes must be set before Slot or Grid instances are created.
    slotCount = 3;
    gridSize  = 5;
    maxPoints = 200;
  }

  public portriss()
  {
    this.display = Display.getDisplay(this);
    this.screen  = new BattleCanvas(this);
  }

  public final void startApp()
  {
    // Rebuilds the canvas only when it is null and keeps it otherwise, so state is preserved
    // across a pause and resume.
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
