import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet portriss in MicroEmulator's Headless device (no window, RMS in memory, a 128x128
 * screen like the Nokia's), once per JVM, and drives it by key codes as the device would:
 * UP -1, DOWN -2, LEFT -3, RIGHT -4, FIRE -5, soft keys -6/-7, digits '0'..'9' (48..57).
 */
public final class Phone
{
  private static final AtomicInteger paints = new AtomicInteger();
  private static volatile MutableImage screen;
  /**
   * Only touched inside the synchronized start(), so later calls from any test class return at
   * once and the MIDlet, RMS and screen carry over.
   */
  private static boolean started;

  private Phone() {}

  /** Starts the MIDlet (once) and waits until it shows a Displayable. */
  public static synchronized void start() throws Exception
  {
    if (started) return;
    started = true;
    // No window, record stores in memory, a 128x128 device; the system class loader lets tests
    // cast to the MIDlet's classes and read their fields.
    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "128", "128", "portriss"});
    if (!waitUntil(() -> MIDletBridge.getMIDletAccess() != null && current() != null, 10000))
      throw new IllegalStateException("the MIDlet showed no Displayable");
    EmulatorContext context = (EmulatorContext) get(MIDletBridge.getMicroEmulator(), "emulatorContext");
    // Every device paint passes through here, giving paints() its count and pixel() its image.
    context.getDisplayComponent().addDisplayRepaintListener(
        new DisplayRepaintListener() { public void repaintInvoked(MutableImage image) { screen = image; paints.incrementAndGet(); } });
    // Forces a paint so pixel() has an image even if the MIDlet has not repainted since the
    // listener was added.
    display().repaint();
  }

  public static DisplayAccess display() { return MIDletBridge.getMIDletAccess().getDisplayAccess(); }

  public static Displayable current() { return display().getCurrent(); }

  /** Number of times the device has painted the current Displayable since start(). */
  public static int paints() { return paints.get(); }

  /**
   * The last painted screen pixel as 0xRRGGBB, or -1 before the first paint. Read from the screen's
   * BufferedImage each time (MutableImage.getData keeps the pixels of its first call).
   */
  public static int pixel(int x, int y)
  {
    MutableImage s = screen;
    // Alpha is masked off so results compare with 0xRRGGBB constants.
    return s == null ? -1 : ((BufferedImage) ((J2SEMutableImage) s).getImage()).getRGB(x, y) & 0xffffff;
  }

  /** The current screen's id (the canvas's currentScreen). */
  public static int screen() { return field("currentScreen"); }

  /** Waits until the current screen is the given one. */
  public static void at(int expected, long timeoutMillis) throws Exception
  {
    assertTrue("expected screen " + expected + " but is on " + screen(), waitUntil(() -> screen() == expected, timeoutMillis));
  }

  /**
   * Each key event is followed by sync(), so the MIDlet has handled it before the test reads its
   * state.
   */
  public static void hold(int keyCode) { display().keyPressed(keyCode); sync(); }

  public static void release(int keyCode) { display().keyReleased(keyCode); sync(); }

  public static void press(int keyCode) { hold(keyCode); release(keyCode); }

  /** Presses a key and waits until the screen it leads to is shown. */
  public static void press(int key, int expected) throws Exception
  {
    press(key);
    assertTrue("key " + key + " left screen " + screen() + ", not " + expected, waitUntil(() -> screen() == expected, 5000));
  }

  /** Waits until the device's event queue has handled everything sent so far. */
  public static void sync()
  {
    CountDownLatch done = new CountDownLatch(1);
    // callSerially runs after every event queued before it, so the countdown marks the queue as
    // drained.
    display().getDisplay().callSerially(done::countDown);
    // A timeout is not reported; the caller goes on after 5 s.
    try { done.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

  public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException
  {
    // The condition is checked before the deadline, so one already true passes even with a zero
    // timeout; it is polled every 10 ms.
    long end = System.currentTimeMillis() + timeoutMillis;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end) return false;
      Thread.sleep(10);
    }
    return true;
  }

  /** Reads a field (any access, declared in the class or a superclass) of an object by reflection. */
  public static Object get(Object target, String name)
  {
    // Searches from the runtime class upward, so a subclass field hides a same-named one in a
    // superclass.
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
    {
      try
      {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
      }
      catch (NoSuchFieldException e) { continue; }
      catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }
    throw new IllegalArgumentException("no field " + name + " in " + target.getClass());
  }

  /** Writes a field (any access, declared in the class or a superclass) of an object by reflection. */
  public static void set(Object target, String name, Object value)
  {
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
    {
      try
      {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // A value of the wrong type makes Field.set throw IllegalArgumentException.
        f.set(target, value);
        return;
      }
      catch (NoSuchFieldException e) { continue; }
      catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    }
    throw new IllegalArgumentException("no field " + name + " in " + target.getClass());
  }

  /** Reads a numeric field of the current Displayable. */
  public static int field(String name) { return ((Number) get(current(), name)).intValue(); }
}
