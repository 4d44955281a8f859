public final class Slot
{
  public int[] values;
  public int used;
  public int capacity;

  public Slot()
  {
    // Sized from portriss.slotCount, so that static must be set before any Slot is built.
    this.values = new int[portriss.slotCount];
  }
}
