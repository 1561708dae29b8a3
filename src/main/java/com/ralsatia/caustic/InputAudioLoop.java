/*
 * Captures microphone audio on its own thread and passes it to native code in fixed blocks. The
 * constructor picks stereo if the device reports a stereo buffer size, else mono, and sets the
 * flags. run records only while both m_bProcess and m_bRecord are set, and otherwise polls every
 * 10 ms. Clearing m_bRun ends the loop, after which the recorder is stopped and released and
 * m_bFinished is set.
 */
package com.ralsatia.caustic;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

class InputAudioLoop extends Thread
{
    InputAudioLoop()
    {
        int minRecord = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO | AudioFormat.CHANNEL_IN_LEFT, AudioFormat.ENCODING_PCM_16BIT);
        if (minRecord == AudioRecord.ERROR_BAD_VALUE) // mono is all we can do
        {
            minRecord = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            m_Microphone = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minRecord);
            m_nChannels = 1;
        }
        else
        {
            // Create a stereo audio recorder
            m_Microphone = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 44100, AudioFormat.CHANNEL_IN_STEREO | AudioFormat.CHANNEL_IN_LEFT, AudioFormat.ENCODING_PCM_16BIT, minRecord);
            m_nChannels = 2;
        }
        // Each block holds 512 bytes per channel of 16-bit samples, which is 256 frames: 512 bytes
        // in mono, 1024 in stereo.
        m_nProcessBufferSize = 512 * m_nChannels;
        m_audioData = new byte[m_nProcessBufferSize];
        m_bRecord = false;
        m_bRun = true;
        m_bProcess = false;
        m_bSleeping = false;
        // m_bFinished stays true until run has started recording, and stays true for good if the
        // recorder failed to initialise.
        m_bFinished = true;
    }

    public void run()
    {
        if ((m_Microphone != null) && (m_Microphone.getState() != AudioRecord.STATE_UNINITIALIZED))
        {
            m_Microphone.startRecording();
            m_bFinished = false;
            while (m_bRun)
            {
                if (m_bProcess && m_bRecord)
                {
                    m_Microphone.read(m_audioData, 0, m_nProcessBufferSize);
                    if (m_nChannels == 2)
                        CausticNative.ProcessAudioRecordStereo(m_audioData);
                    else
                        CausticNative.ProcessAudioRecordMono(m_audioData);
                }
                else
                {
                    m_bSleeping = true;
                    try
                    {
                        sleep(10);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            m_Microphone.stop();
            m_Microphone.release();
            m_Microphone = null;
            m_bFinished = true;
        }
    }

    /**
     * The control flags are set from other threads, hence volatile.
     */
    public volatile boolean m_bRecord;
    public volatile boolean m_bRun;
    public boolean m_bStereoIn;
    public boolean m_bSleeping;
    public volatile boolean m_bFinished;
    public volatile boolean m_bProcess;
    private int m_nChannels;

    private AudioRecord m_Microphone;
    private int m_nProcessBufferSize;
    byte[] m_audioData;
}
