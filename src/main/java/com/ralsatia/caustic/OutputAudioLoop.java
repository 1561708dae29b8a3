/*
 * Plays native-generated audio on its own thread through a 44.1 kHz stereo 16-bit streaming
 * AudioTrack. While m_bProcess is set, each pass has native code fill the buffer and then writes
 * it to the track; otherwise the loop sleeps 10 ms. Clearing m_bRun stops and releases the track,
 * and m_bFinished is set only after a further 100 ms pause.
 */
package com.ralsatia.caustic;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

class OutputAudioLoop extends Thread
{
    OutputAudioLoop()
    {
        m_mixingBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        m_AudioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                44100, // initialize hardware sample rate
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                m_mixingBufferSize,
                AudioTrack.MODE_STREAM
                );
        // The block starts at the track's minimum buffer size until SetNumProcessSamples shrinks
        // it.
        m_nProcessBufferSize = m_mixingBufferSize;
        m_audioData = new byte[m_nProcessBufferSize];
        // Set before the thread starts, so a stop that comes first ends the loop at once.
        m_bRun = true;
        m_bProcess = false;
        m_bFinished = false;
    }

    public void run()
    {
        if (m_AudioTrack == null)
            return;
        m_AudioTrack.play();
        while (m_bRun)
        {
            if (m_bProcess)
            {
                CausticNative.ProcessAudioTrack(m_audioData);
                // In streaming mode the write blocks until the data is queued, which paces the
                // loop to playback speed.
                m_AudioTrack.write(m_audioData, 0, m_nProcessBufferSize);
            }
            else
            {
                try
                {
                    sleep(10);
                }
                catch (Exception e)
                {
                }
            }
        }
        m_AudioTrack.stop();
        m_AudioTrack.release();
        m_AudioTrack = null;
        System.gc();
        try
        {
            sleep(100);
        }
        catch (Exception e)
        {
        }
        m_bFinished = true;
    }

    public void SetNumProcessSamples(int numSamples)
    {
        // each sample is 4 bytes
        m_nProcessBufferSize = Math.min(numSamples * 4, m_mixingBufferSize);
        m_audioData = new byte[m_nProcessBufferSize];
        CausticNative.SetProcessBufferSize(m_nProcessBufferSize/4);
    }

    private AudioTrack m_AudioTrack;
    private int m_nProcessBufferSize;
    private int m_mixingBufferSize;
    public volatile boolean m_bRun;
    private byte[] m_audioData;
    public volatile boolean m_bProcess;
    public volatile boolean m_bFinished;
}
