package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's sound device, which no package registry serves: it keeps the
 * tone data it is given and whether it is playing, and plays nothing.
 */
public class Sound
{
    public static final int FORMAT_TONE = 1;

    public byte[] data;
    public boolean playing;

    public Sound(byte[] data, int type)
    {
        this.data = data;
    }

    /**
     * Ignores loop and plays nothing, unlike Nokia's Sound.
     */
    public void play(int loop)
    {
        playing = true;
    }

    public void stop()
    {
        playing = false;
    }
}
