public final class Grid
{
  public int[] values;
  public int[] availableShells;
  public int selectedShell;
  public int availableCount;

  public Grid()
  {
    // Sized from portriss.shellTypeCount, which is read at construction time.
    this.values = new int[portriss.shellTypeCount];
    this.availableShells = new int[portriss.shellTypeCount];
  }
}
