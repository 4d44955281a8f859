/**
 * Holds two three-element arrays plus a selected index and an available count.
 */
public final class Tally
{
  public int[] values;
  public int[] availableCards;
  public int selectedCard;
  public int availableCount;

  public Tally()
  {
    this.values = new int[3];
    this.availableCards = new int[3];
  }
}
