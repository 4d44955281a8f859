public final class Profile
{
  // One save slot; SaveData packs it into 27 bytes. serial 0 marks an empty slot.
  public int serial;
  public int score;
  public int level;
  public int stage;
  public int campaignKind;
  public int difficulty;
  public int playTimeSeconds;
  public int[] cardCounts;
  public int shotsFired;
  public int shotsHit;

  public Profile()
  {
    // Sized here, so a new slot never starts with a null counter array.
    this.cardCounts = new int[3];
  }
}
