// Stand-in for the handset's Nokia UI API: no Maven artifact serves it.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * Plays WAV bytes through javax.sound.sampled where the machine has an audio line, and stays
 * silent otherwise. getState() answers 0 while playing and 1 otherwise.
 */
public class Sound
{
    private final byte[] data;
    private Clip clip;

    /**
     * The type argument is ignored, so data is always read as audio file bytes, unlike Nokia's
     * class, which also plays tone sequences.
     */
    public Sound(byte[] data, int type)
    {
        this.data = data;
    }

    public void play(int loop)
    {
        try
        {
            if (clip == null)
            {
                clip = AudioSystem.getClip();
                clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
            }
            clip.setFramePosition(0);
            clip.loop(loop - 1);
        }
        catch (Exception noAudioLine)
        {
            clip = null;
        }
    }

    public void stop()
    {
        if (clip != null)
            clip.stop();
    }

    public int getState()
    {
        return clip != null && clip.isActive() ? 0 : 1;
    }
}
