package com.ralsatia.caustic;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

class CausticAudioOutputLoop extends Thread {

    private int minBufferSize;
    private byte[] buffer;
    private int writeSize;
    private AudioTrack track;
    private volatile boolean idle = false;

    private static native void nativeProcess(byte[] buffer);

    CausticAudioOutputLoop() {
        int sampleRate = 44100;
        int channels = AudioFormat.CHANNEL_OUT_STEREO;
        int encodingFormat = AudioFormat.ENCODING_PCM_16BIT;
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channels, encodingFormat);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels, encodingFormat, minBufferSize, AudioTrack.MODE_STREAM);
    }

    /**
     * While the thread runs, this disables output and spins until the loop reports idle, so the
     * buffer is not replaced during a write, then restores the enabled state it found. Before the
     * thread runs, output is enabled.
     */
    public final void setBufferSize(int bufSize) {
        boolean wasEnabled = true;
        if (isAlive()) {
            wasEnabled = enabled;
            idle = false;
            enabled = false;
            // wait until the audio thread has stopped writing
            while (!idle) {}
        }
        // bufSize is in stereo 16-bit frames, 4 bytes each, capped at the track's minimum buffer.
        // For example, 256 frames gives 1024 bytes unless the minimum is smaller.
        writeSize = Math.min(bufSize * 4, minBufferSize);
        buffer = new byte[writeSize];
        CausticAudioOutputManager.setProcessBufferSize(writeSize / 4);
        enabled = wasEnabled;
    }

    public volatile boolean running = false;
    public volatile boolean enabled = false;

    public void run() {
        idle = false;

        if (track == null) return;

        track.play();
        running = true;
        while (running) {
            if (enabled) {
                // Native code fills the whole buffer, then exactly writeSize bytes are written to
                // the track.
                nativeProcess(buffer);
                track.write(buffer, 0, writeSize);
            }
            else {
                idle = true;
                try {
                    sleep(10);
                } catch (Exception e) {

                }
            }
        }
        track.stop();
        track.release();
    }
}
