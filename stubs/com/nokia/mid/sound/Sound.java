// Stand-in for the Nokia UI API (com.nokia.mid.sound), which no registry serves.
// The phone's tone player: keeps the tone bytes, the type and the state; plays no audio.
package com.nokia.mid.sound;

public class Sound
{
  public static final int STOPPED = 0, PLAYING = 1, RELEASED = 2;

  public final byte[] data;
  public final int type;
  public int state = STOPPED;

  public Sound(byte[] data, int type)
  {
    this.data = data;
    this.type = type;
  }

  /**
   * The loop count is ignored, and the state stays PLAYING until stop or release, unlike Nokia's
   * Sound, whose tone ends.
   */
  public void play(int loop) { if (state != RELEASED) state = PLAYING; }

  public void stop() { if (state != RELEASED) state = STOPPED; }

  public void release() { state = RELEASED; }
}
