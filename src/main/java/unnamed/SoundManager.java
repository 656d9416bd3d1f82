package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public final class SoundManager
{
  /**
   * Ten slots indexed by sound id, so each id passed to these methods must be from 0 to 9.
   */
  public Sound[] sounds;
  private byte[] priorities;
  private TextRenderer loader;
  public int volume = 50;
  public boolean ready = true;
  /**
   * Zero here means no sound is current, which is why isPlaying() and play() test for current > 0.
   */
  public int current = 0;

  public SoundManager(TextRenderer loader)
  {
    this.priorities = new byte[10];
    this.sounds = new Sound[10];
    this.loader = loader;
    System.out.println("Init Sound....");
  }

  public final void load(int id, String path, int priority)
  {
    if (this.sounds[id] != null)
      release(id);
    // Format 1 is the fallback; it becomes 5 only when the first four bytes spell RIFF.
    int format = 1;
    // If loading throws, the method returns early, so ready stays false and the old priority is
    // kept.
    this.ready = false;
    int[] header = new int[6];
    try
    {
      // This stream supplies only the six header bytes; the full data is read again through the
      // loader.
      InputStream stream = getClass().getResourceAsStream(path.toLowerCase());
      for (int j = 0; j < 6; j++)
        header[j] = stream.read();
      stream.close();
      // a "RIFF" header marks WAV data
      if ((header[0] == 82) && (header[1] == 73) && (header[2] == 70) && (header[3] == 70))
        format = 5;
      byte[] data = this.loader.readFully(path);
      this.sounds[id] = new Sound(data, format);
      System.out.println("Load Successful - " + id);
    }
    catch (Exception e)
    {
      System.out.println("NoSound " + path + " " + e.toString() + " >> " + this.sounds[id]);
      return;
    }
    // Narrowing to byte wraps any priority outside -128 to 127, so 200 is stored as -56.
    this.priorities[id] = ((byte)priority);
    this.ready = true;
  }

  public final boolean isPlaying(int id)
  {
    if (this.sounds[id] == null)
      return false;
    // Only the current id counts as playing.
    if ((id == this.current) && (this.sounds[id].getState() == Sound.SOUND_PLAYING))
      return true;
    return false;
  }

  public final boolean isPlaying()
  {
    if (this.current != 0)
      return isPlaying(this.current);
    return false;
  }

  public final void release(int id)
  {
    Sound sound;
    if ((sound = this.sounds[id]) != null)
    {
      stop(id);
      sound.release();
      this.sounds[id] = null;
    }
  }

  public final void stop(int id)
  {
    Sound sound;
    if ((sound = this.sounds[id]) != null)
      sound.stop();
  }

  public final boolean play(int id, int type, int loops)
  {
    Sound sound;
    sound = this.sounds[id];
    if (sound == null)
      return false;
    // Volume zero silences the current sound and refuses every play request.
    if (this.volume == 0)
    {
      if (isPlaying())
        stop(this.current);
      this.current = 0;
      return false;
    }
    // a higher-priority sound that is still playing is not interrupted
    if ((this.current > 0) && (this.current != id) && (isPlaying(this.current)))
    {
      // Only a strictly higher priority blocks the request; with equal priorities, for example 3
      // and 3, the current sound is stopped and replaced.
      if (this.priorities[this.current] > this.priorities[id])
      {
        return false;
      }
      stop(this.current);
      this.current = 0;
    }
    // Replaying the current id stops it first so that it restarts.
    if (id == this.current)
      stop(id);
    try
    {
      if (loops < 0)
        loops = 0;
      sound.play(loops);
      this.current = id;
      System.out.println("Play Successful - " + id);
      return true;
    }
    catch (Exception e)
    {
      // After a failed play, no sound is recorded as current.
      this.current = 0;
    }
    return false;
  }
}
