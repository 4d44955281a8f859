public final class Grid
{
  public int[] values;
  public int[] weights;
  public int count;
  public int total;

  public Grid()
  {
    // Sized from portriss.gridSize, which is read at construction time.
    this.values = new int[portriss.gridSize];
    this.weights = new int[portriss.gridSize];
  }
}
