import javax.microedition.lcdui.Image;

public final class ImageAssets
{
  public byte[] paletteChunk;
  public static byte[] transparencyChunk;
  public static int[] crcTable;
  // PNG file signature
  private static final byte[] signature = { -119, 80, 78, 71, 13, 10, 26, 10 };
  // empty IEND chunk with its CRC
  private static final byte[] trailer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66 , 96, -126};

  // CRC-32 update over data[offset..offset+length) using the loaded table
  public static final int updateCrc(int value,byte[] data,int offset,int length)
  {
    // A length of zero returns value unchanged.
    for (int i = 0; i<length; i++)
      value = crcTable[(value^data[offset+i])&0xff] ^ (value >>> 8);
    return value;
  }

  public ImageAssets(byte[] paletteBytes, byte[] transparencyBytes, byte[] crcData)
  { this.paletteChunk = new byte[780];
    
    // Copies exactly 780 bytes, so paletteBytes shorter than that throws and longer data is cut off.
    System.arraycopy(paletteBytes, 0, this.paletteChunk, 0, 780);
    
    transparencyChunk = new byte[268];
    // Writes into the static transparencyChunk, so each new instance replaces it for every other
    // instance.
    System.arraycopy(transparencyBytes,0,transparencyChunk,0,268);
    
    crcTable = new int[256];
			for (int i = 0; i < 256; i++) {
				// Each table entry is read as four little-endian bytes, so crcData must hold at
				// least 1024 bytes.
				crcTable[i] = (((crcData[i*4+3] & 0xff) << 24) | ((crcData[i*4+2] & 0xff ) << 16) |
			     	 ((crcData[i*4+1] & 0xff) << 8 ) | (crcData[i*4]& 0xff));
    	    }
  }

  public final void setPaletteChunk(byte[] data)
  {
    System.arraycopy(data, 0, this.paletteChunk, 0, 780);
  }

  public static final int computeCrc(byte[] data, int offset, int length)
  {
    // Starts from all ones and inverts the result, the standard CRC-32 framing used by PNG chunks.
    return ~updateCrc(-1, data, offset, length);
  }

  // Copies one RGB entry (after an 8-byte header) onto another within the same array
  public final void copyPaletteEntry(byte[] dest, int destIndex, int srcIndex)
  {
    // Entry n starts at byte 8 + 3n, so entry 2 occupies bytes 14 to 16.
    dest[(8 + destIndex * 3)]     = dest[(8 + srcIndex * 3)];
    dest[(8 + destIndex * 3 + 1)] = dest[(8 + srcIndex * 3 + 1)];
    dest[(8 + destIndex * 3 + 2)] = dest[(8 + srcIndex * 3 + 2)];
  }

  /**
   * Big-endian: 0x01020304 gives bytes 1, 2, 3, 4.
   */
  public static final byte[] intToBytes(int value)
  {
    byte[] bytes = new byte[4];

    bytes[0] = ((byte)((value & 0xFF000000) >>> 24));
    bytes[1] = ((byte)((value & 0xFF0000) >>> 16));
    bytes[2] = ((byte)((value & 0xFF00) >>> 8));
    bytes[3] = ((byte)(value & 0xFF));

    return bytes;
  }

  /**
   * Returns null if the image cannot be created, because every exception is swallowed.
   */
  public final Image loadImage(String path)
  {
    Image image = null;
    try {
      image = Image.createImage(path);
    }
    catch (Exception e)
    {
    }
    return image;
  }
}
