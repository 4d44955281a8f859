public final class Slot
{
  public int[] availableCannons;
  public int selectedCannon;
  public int availableCount;

  public Slot()
  {
    // Sized from portriss.cannonTypeCount, so that static must be set before any Slot is built.
    this.availableCannons = new int[portriss.cannonTypeCount];
  }
}
