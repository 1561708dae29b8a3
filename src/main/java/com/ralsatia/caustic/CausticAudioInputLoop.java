/*
 * Captures 16-bit mono microphone audio at 44100 Hz on its own thread and passes each 512-byte
 * block to native code. A static probe checks whether a recorder can be initialized and reports
 * the result to native code. The thread reads only while both enabled and active are set;
 * otherwise it marks itself idle and sleeps 10 ms. Clearing running ends the loop, and the
 * recorder is then stopped and released.
 */
package com.ralsatia.caustic;

import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

class CausticAudioInputLoop extends Thread {

    private AudioRecord recorder;
    private int bufferSize;
    byte[] buffer;
    public volatile boolean idle = true;
    public volatile boolean active = false;
    public volatile boolean running = true;
    public volatile boolean enabled = false;

    private static native void nativeWriteInput(byte[] src);

    private static native void nativeHasMicrophone(boolean hasMicrophone);

    /**
     * Builds a throwaway recorder with the same settings the loop uses and returns true only if it
     * reaches STATE_INITIALIZED; the recorder is released in both cases.
     */
    private static boolean isMicrophoneUsable() {
        try {
            int sampleRate = 44100;
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns ERROR_BAD_VALUE for an unsupported rate or format, in which
            // case no recorder is built and the result is false.
            if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                AudioRecord audioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.release();
                    return true;
                }
                audioRecord.release();
            }
        } catch(IllegalArgumentException e) {}
        return false;
	}

	/**
	 * Pushes the result to native code before returning, so native code learns about the
	 * microphone only once this has been called.
	 */
	public static boolean hasMicrophone(CausticActivity activity) {
		boolean has = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE) &&
				isMicrophoneUsable();
		nativeHasMicrophone(has);
		return has;
	}

    CausticAudioInputLoop() {

        int sampleRate = 44100;
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        // Each read uses a fixed 512 bytes, which is 256 mono 16-bit samples, separate from the
        // recorder's minimum buffer size.
        this.bufferSize = 512;
        buffer = new byte[this.bufferSize];

        idle = true;
        active = false;
        running = true;
        enabled = false;

        idle = false;
    }

    public void run() {
        // If the recorder failed to initialize, the thread exits at once without ever checking
        // running.
        if (recorder == null || recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            return;
        }
        recorder.startRecording();

        while (running) {
            if (enabled && active) {
                recorder.read(buffer, 0, bufferSize);
                nativeWriteInput(buffer);
            } else {
             	// Tells other threads that no read is in progress while input is off.
             	idle = true;
            	try {
                    sleep(10);
            	} catch (Exception e) {}
            }
        }

        // This cleanup runs only after running is cleared; the field is then nulled, so running
        // the thread again returns immediately.
        recorder.stop();
        recorder.release();
        recorder = null;
    }
}
