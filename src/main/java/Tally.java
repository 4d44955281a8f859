public final class Tally
{
  public int[] values;
  public int[] weights;
  public int count;
  public int total;

  public Tally()
  {
    // Both arrays have a fixed length of 3, independent of any configured size.
    this.values = new int[3];
    this.weights = new int[3];
  }
}
