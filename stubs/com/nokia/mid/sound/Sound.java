/*
 * Stand-in for the Nokia UI API class com.nokia.mid.sound.Sound; this is not the real one.
 * It lets the game compile and run on a plain MIDP 2 host such as MicroEmulator.
 */
package com.nokia.mid.sound;

/**
 * A silent sound: it plays nothing but keeps the state that the game polls.
 * <p>
 * getState() answers SOUND_PLAYING from play(loop) until stop() or release(), or, for a
 * finite loop count, until that many plays of the clip have passed. The clip's length is read
 * from the WAV header (data chunk size / byte rate of the fmt chunk). Tone data and WAV data
 * without a usable header count as clips of length 0, so a finite play of them ends at once.
 */
public class Sound
{
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final long clipMillis;
    private boolean playing;
    private boolean endless;
    private long endTime;

    public Sound(byte[] data, int type)
    {
        // The type argument is ignored: the length comes from a WAV header alone, while the Nokia
        // class plays data by its declared type.
        clipMillis = wavMillis(data);
    }

    /**
     * @param loop how many times to play the clip; 0 plays it until stop() or release()
     */
    public void play(int loop)
    {
        if (loop < 0)
        {
            throw new IllegalArgumentException("loop " + loop);
        }
        playing = true;
        endless = loop == 0;
        endTime = System.currentTimeMillis() + loop * clipMillis;
    }

    public void stop()
    {
        playing = false;
    }

    public void release()
    {
        playing = false;
    }

    public int getState()
    {
        if (playing && (endless || System.currentTimeMillis() < endTime))
        {
            return SOUND_PLAYING;
        }
        playing = false;
        return SOUND_STOPPED;
    }

    /**
     * Length of one play of a RIFF/WAVE clip in milliseconds, or 0 for anything else.
     */
    private static long wavMillis(byte[] data)
    {
        if (data == null || data.length < 12 || !tag(data, 0, "RIFF") || !tag(data, 8, "WAVE"))
        {
            return 0;
        }
        long byteRate = 0;
        long dataSize = -1;
        long pos = 12;
        while (pos + 8 <= data.length)
        {
            int chunk = (int) pos;
            long size = le32(data, chunk + 4);
            if (tag(data, chunk, "fmt ") && chunk + 20 <= data.length)
            {
                byteRate = le32(data, chunk + 16);
            }
            else if (tag(data, chunk, "data"))
            {
                dataSize = size;
            }
            pos += 8 + size + (size & 1);
        }
        if (byteRate <= 0 || dataSize < 0)
        {
            return 0;
        }
        return dataSize * 1000 / byteRate;
    }

    private static boolean tag(byte[] data, int pos, String name)
    {
        for (int i = 0; i < 4; i++)
        {
            if (data[pos + i] != name.charAt(i))
            {
                return false;
            }
        }
        return true;
    }

    private static long le32(byte[] data, int pos)
    {
        long value = 0;
        for (int i = 3; i >= 0; i--)
        {
            value = (value << 8) | (data[pos + i] & 0xff);
        }
        return value;
    }
}
