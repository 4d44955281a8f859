/*
 * Stores the game settings and three profile slots in two MIDP record stores, one record each. The
 * constructor builds the three Profile objects, then calls loadConfig and loadSaves. Each of these
 * reads record 1 back into the fields, or on an empty store sets defaults and adds that record.
 * Later saves go through packConfig or packSaves, which flatten the fields into configBytes or
 * saveBytes before setRecord overwrites record 1. Every open and close uses the one store field,
 * so closeStore acts on whichever store was opened last.
 */
import javax.microedition.rms.RecordStore;

public final class SaveData
{
  /**
   * The five fields from here to selected are written one byte each to saveBytes[0..4], so values
   * outside -128..127 wrap when saved.
   */
  public int versusChooseCannons;
  public int credits;
  public int versusLevel;
  public int versusComputer;
  public int selected;
  public Profile[] profiles;
  /**
   * These five settings make up configBytes in this order, one byte each.
   */
  public int soundLevel;
  public int speed;
  public int gameSpeed;
  public int aimAccuracy;
  public int hitZone;
  /**
   * 86 bytes: a 5-byte header plus three profiles of 27 bytes each (5 + 81).
   */
  public byte[] saveBytes = new byte[86];
  public byte[] configBytes = new byte[5];
  public RecordStore store = null;

  public SaveData()
  {
    // The profiles must exist before loadSaves runs, because it writes into each slot instead of
    // creating objects.
    this.profiles = new Profile[3];

    for (int slotIndex = 0; slotIndex < 3; slotIndex++)
    {
      this.profiles[slotIndex] = new Profile();
    }
    loadConfig();
    loadSaves();
  }

  // After a failed write or read the store is still closed, so its open count does not leak.
  private void closeStore()
  {
    try
    {
      this.store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Returns one more than the largest serial, starting the search from 0, so negative serials are
   * ignored. Serials 3, 7 and 5 give 8, and all zeros give 1.
   */
  private int nextSerial()
  {
    int maxSerial = 0;

    for (int slotIndex = 0; slotIndex < 3; slotIndex++)
    {
      if (this.profiles[slotIndex].serial > maxSerial)
      {
        maxSerial = this.profiles[slotIndex].serial;
      }

    }

    return maxSerial + 1;
  }

  public final void resetProfile(int slotIndex)
  {
    // Also makes the reset slot the selected one; nothing reaches the store until saveData runs.
    this.selected = slotIndex;

    // The new serial comes from all three serials, this slot's old one included.
    this.profiles[slotIndex].serial = nextSerial();
    this.profiles[slotIndex].score = 0;
    this.profiles[slotIndex].level = 0;
    this.profiles[slotIndex].stage = 0;
    this.profiles[slotIndex].campaignKind = 0;
    this.profiles[slotIndex].difficulty = 0;
    this.profiles[slotIndex].playTimeSeconds = 0;
    this.profiles[slotIndex].shotsFired = 0;
    this.profiles[slotIndex].shotsHit = 0;

    // A reset profile starts with a count of 1 in each of the three card entries.
    this.profiles[slotIndex].cardCounts[0] = 1; this.profiles[slotIndex].cardCounts[1] = 1; this.profiles[slotIndex].cardCounts[2] = 1;
  }

  public final void packConfig()
  {
    // Each cast keeps only the low 8 bits, so a setting of 256 would be stored as 0.
    this.configBytes[0] = ((byte)this.soundLevel);
    this.configBytes[1] = ((byte)this.speed);
    this.configBytes[2] = ((byte)this.gameSpeed);
    this.configBytes[3] = ((byte)this.aimAccuracy);
    this.configBytes[4] = ((byte)this.hitZone);
  }

  public final void saveConfig()
  {
    packConfig();
    try
    {
      // setRecord(1) needs record 1 to exist. loadConfig adds it as the first record of an empty
      // store, and the first record gets ID 1. If the write fails, the catch closes the store.
      this.store = RecordStore.openRecordStore("portriss.cfg", true);
      this.store.setRecord(1, this.configBytes, 0, 5);
      this.store.closeRecordStore();
    }
    catch (Exception e)
    {
      closeStore();
    }
  }

  public final void loadConfig()
  {
    try
    {
      this.store = RecordStore.openRecordStore("portriss.cfg", true);

      // An empty store means first run: the defaults are packed and added as the record that later
      // reads and saveConfig use.
      if (this.store.getNumRecords() == 0)
      {
        this.soundLevel = 1;
        this.speed = 1;
        this.gameSpeed = 1;
        this.aimAccuracy = 1;
        this.hitZone = 0;
        packConfig();
        this.store.addRecord(this.configBytes, 0, 5);
      }
      else
      {
        // getRecord returns a new array that replaces configBytes. A record shorter than 5 bytes
        // throws inside the try, after the earlier fields are already assigned.
        this.configBytes = this.store.getRecord(1);
        this.soundLevel = this.configBytes[0];
        this.speed = this.configBytes[1];
        this.gameSpeed = this.configBytes[2];
        this.aimAccuracy = this.configBytes[3];
        this.hitZone = this.configBytes[4];

        // Stored values of 3 or more are replaced: gameSpeed by 2, aimAccuracy by 1, hitZone by 0.
        // Negative values pass through unchanged.
        if (this.gameSpeed >= 3) this.gameSpeed = 2;
        if (this.aimAccuracy >= 3) this.aimAccuracy = 1;
        if (this.hitZone >= 3) this.hitZone = 0;
      }

      this.store.closeRecordStore();
    }
    catch (Exception e)
    {
      closeStore();
    }
  }

  /**
   * Splits big-endian, matching the shift-and-mask decoding in loadSaves: 300 becomes {0, 0, 1,
   * 44}.
   */
  private byte[] toBytes(int value)
  {
    byte[] bytes = new byte[4];

    bytes[0] = ((byte)((value & 0xFF000000) >>> 24));
    bytes[1] = ((byte)((value & 0xFF0000) >>> 16));
    bytes[2] = ((byte)((value & 0xFF00) >>> 8));
    bytes[3] = ((byte)(value & 0xFF));

    return bytes;
  }

  public final void packSaves()
  {
    this.saveBytes[0] = ((byte)this.versusChooseCannons);
    this.saveBytes[1] = ((byte)this.credits);
    this.saveBytes[2] = ((byte)this.versusLevel);
    this.saveBytes[3] = ((byte)this.versusComputer);
    this.saveBytes[4] = ((byte)this.selected);

    // each profile occupies 27 bytes after the 5-byte header
    for (int slotIndex = 0; slotIndex < 3; slotIndex++)
    {
      // Profile offsets are 0 serial, 4 score, 8 to 11 level, stage, campaignKind and difficulty,
      // 12 playTimeSeconds, 16 to 18 cardCounts, 19 shotsFired, 23 shotsHit. Slot 1 starts at byte 32.
      int baseIndex = 5 + 27 * slotIndex;
      byte[] tmpBytes = toBytes(this.profiles[slotIndex].serial);
      System.arraycopy(tmpBytes, 0, this.saveBytes, baseIndex, 4);

      tmpBytes = toBytes(this.profiles[slotIndex].score);
      System.arraycopy(tmpBytes, 0, this.saveBytes, baseIndex + 4, 4);

      this.saveBytes[(baseIndex + 8)]  = ((byte)this.profiles[slotIndex].level);
      this.saveBytes[(baseIndex + 9)]  = ((byte)this.profiles[slotIndex].stage);
      this.saveBytes[(baseIndex + 10)] = ((byte)this.profiles[slotIndex].campaignKind);
      this.saveBytes[(baseIndex + 11)] = ((byte)this.profiles[slotIndex].difficulty);

      tmpBytes = toBytes(this.profiles[slotIndex].playTimeSeconds);
      System.arraycopy(tmpBytes, 0, this.saveBytes, baseIndex + 12, 4);

      this.saveBytes[(baseIndex + 16)] = ((byte)this.profiles[slotIndex].cardCounts[0]);
      this.saveBytes[(baseIndex + 17)] = ((byte)this.profiles[slotIndex].cardCounts[1]);
      this.saveBytes[(baseIndex + 18)] = ((byte)this.profiles[slotIndex].cardCounts[2]);

      tmpBytes = toBytes(this.profiles[slotIndex].shotsFired);
      System.arraycopy(tmpBytes, 0, this.saveBytes, baseIndex + 19, 4);

      // For slot 2 the base is 59, so shotsHit fills bytes 82 to 85, the last four of the 86-byte
      // array.
      tmpBytes = toBytes(this.profiles[slotIndex].shotsHit);
      System.arraycopy(tmpBytes, 0, this.saveBytes, baseIndex + 23, 4);
    }
  }

  public final void saveData()
  {
    packSaves();
    try
    {
      this.store = RecordStore.openRecordStore("portriss.dat", true);
      // Overwrites record 1 with all 86 bytes. Any failure is swallowed, and the in-memory fields
      // stay as they were.
      this.store.setRecord(1, this.saveBytes, 0, 86);
      this.store.closeRecordStore();
    }
    catch (Exception e)
    {
      closeStore();
    }
  }

  public final void loadSaves()
  {
    try
    {
      this.store = RecordStore.openRecordStore("portriss.dat", true);

      // No record means first run: the header defaults are set, and the packed bytes, profiles
      // included, are added as the first record.
      if (this.store.getNumRecords() == 0)
      {
        this.versusChooseCannons = 1;
        this.credits = 1;
        this.versusLevel = 9;
        this.versusComputer = 1;
        this.selected = 0;

        for (int slotIndex = 0; slotIndex < 3; slotIndex++)
        {
          this.profiles[slotIndex].serial = 0;
          this.profiles[this.selected].score = 0;
          this.profiles[this.selected].level = 0;
          this.profiles[this.selected].stage = 0;
          this.profiles[this.selected].campaignKind = 0;
          this.profiles[this.selected].difficulty = 0;
          this.profiles[this.selected].playTimeSeconds = 0;
          this.profiles[this.selected].shotsFired = 0;
          this.profiles[this.selected].shotsHit = 0;

          this.profiles[this.selected].cardCounts[0] = 0; this.profiles[this.selected].cardCounts[1] = 0; this.profiles[this.selected].cardCounts[2] = 0;
        }

        packSaves();
        this.store.addRecord(this.saveBytes, 0, 86);
      }
      else
      {
        // Each fixed offset below is packSaves' baseIndex plus the field offset; for slot 1,
        // serial comes from bytes 32 to 35.
        this.saveBytes = this.store.getRecord(1);
        this.versusChooseCannons = this.saveBytes[0];
        this.credits = this.saveBytes[1];
        this.versusLevel = this.saveBytes[2];
        this.versusComputer = this.saveBytes[3];
        this.selected = this.saveBytes[4];

        for (int slotIndex = 0; slotIndex < 3; slotIndex++)
        {
          // Each byte is masked with 0xFF before shifting, so a negative byte does not
          // sign-extend. Bytes 0, 0, 1, 44 rebuild 300.
          this.profiles[slotIndex].serial = (((this.saveBytes[(5 + slotIndex * 27)] & 0xFF) << 24) | ((this.saveBytes[(6 + slotIndex * 27)] & 0xFF) << 16) | ((this.saveBytes[(7 + slotIndex * 27)] & 0xFF) << 8) | (this.saveBytes[(8 + slotIndex * 27)] & 0xFF));
          this.profiles[slotIndex].score = (((this.saveBytes[(9 + slotIndex * 27)] & 0xFF) << 24) | ((this.saveBytes[(10 + slotIndex * 27)] & 0xFF) << 16) | ((this.saveBytes[(11 + slotIndex * 27)] & 0xFF) << 8) | (this.saveBytes[(12 + slotIndex * 27)] & 0xFF));
          // Single-byte fields are not masked, so they come back signed: a level stored as 200
          // reloads as -56.
          this.profiles[slotIndex].level = this.saveBytes[(13 + slotIndex * 27)];
          this.profiles[slotIndex].stage = this.saveBytes[(14 + slotIndex * 27)];
          this.profiles[slotIndex].campaignKind = this.saveBytes[(15 + slotIndex * 27)];
          this.profiles[slotIndex].difficulty = this.saveBytes[(16 + slotIndex * 27)];
          this.profiles[slotIndex].playTimeSeconds = (((this.saveBytes[(17 + slotIndex * 27)] & 0xFF) << 24) | ((this.saveBytes[(18 + slotIndex * 27)] & 0xFF) << 16) | ((this.saveBytes[(19 + slotIndex * 27)] & 0xFF) << 8) | (this.saveBytes[(20 + slotIndex * 27)] & 0xFF));

          this.profiles[slotIndex].cardCounts[0] = this.saveBytes[(21 + slotIndex * 27)]; this.profiles[slotIndex].cardCounts[1] = this.saveBytes[(22 + slotIndex * 27)]; this.profiles[slotIndex].cardCounts[2] = this.saveBytes[(23 + slotIndex * 27)];

          this.profiles[slotIndex].shotsFired = (((this.saveBytes[(24 + slotIndex * 27)] & 0xFF) << 24) | ((this.saveBytes[(25 + slotIndex * 27)] & 0xFF) << 16) | ((this.saveBytes[(26 + slotIndex * 27)] & 0xFF) << 8) | (this.saveBytes[(27 + slotIndex * 27)] & 0xFF));
          this.profiles[slotIndex].shotsHit = (((this.saveBytes[(28 + slotIndex * 27)] & 0xFF) << 24) | ((this.saveBytes[(29 + slotIndex * 27)] & 0xFF) << 16) | ((this.saveBytes[(30 + slotIndex * 27)] & 0xFF) << 8) | (this.saveBytes[(31 + slotIndex * 27)] & 0xFF));
        }
      }

      this.store.closeRecordStore();
    }
    catch (Exception e)
    {
      closeStore();
    }
  }
}
