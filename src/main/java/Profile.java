public final class Profile
{
  // One save slot; SaveData packs it into 27 bytes. serial 0 marks an empty slot.
  public int serial;
  public int score;
  public int level;
  public int stage;
  public int round;
  public int rank;
  public int gold;
  public int[] unlocks;
  public int wins;
  public int losses;

  public Profile()
  {
    this.unlocks = new int[3];
  }
}
