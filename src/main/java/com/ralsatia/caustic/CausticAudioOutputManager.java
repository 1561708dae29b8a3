/*
 * Chooses between two output paths: a native OpenSL engine and a Java thread that writes natively
 * rendered PCM to an AudioTrack. Every public method branches on useOpenSL. On the AudioTrack
 * path, start must come before setPaused and stop, because both use outputLoop. Latency levels 0–3
 * map to buffer counts for OpenSL or to frame sizes for the loop. setUseOpenSL restarts a running
 * engine when the choice changes.
 */
package com.ralsatia.caustic;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;

class CausticAudioOutputManager {
    private boolean useOpenSL = false;
    private CausticAudioOutputLoop outputLoop = null;
    private boolean started = false;
    private int bufferSize = 256;

    private static native void nativeSetProcessBufferSize(int size);
    private static native void startSL();
    private static native void shutdownSL();
    private static native void setNumBuffersSL(int numBuffers);
    private static native void setPlayStateSL(boolean play);
    private static native void nativeSetLatency(int latency);
    private static native void nativeCanUseOpenSL(boolean canUseOpenSL);
    public static native void wantResample(boolean want);

    public CausticAudioOutputManager() {
        // Latency is given in frames, which is the minimum byte size divided by 4 bytes per stereo
        // 16-bit frame; for example, 7056 bytes gives 1764 frames.
        nativeSetLatency(AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) / 4);
        nativeCanUseOpenSL(isOpenSLSupported());
    }

    /**
     * The output loop calls this with its write size converted to frames.
     */
    public static void setProcessBufferSize(int size) {
        nativeSetProcessBufferSize(size);
    }

    public final void start() {
        if (useOpenSL) {
            // The OpenSL path always uses 256-frame blocks and reports 256 as its latency,
            // whatever latency level was set.
            nativeSetProcessBufferSize(256);
            nativeSetLatency(256);
            startSL();
        } else {
            nativeSetLatency(AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) / 4);
            outputLoop = new CausticAudioOutputLoop();
            // The size is set before the thread starts, so setBufferSize skips its idle wait and
            // leaves output enabled.
            outputLoop.setBufferSize(bufferSize);
            outputLoop.start();
        }
        started = true;
    }

    /**
     * A level outside 0–3 leaves numBuffers at 6 on OpenSL and leaves bufferSize unchanged on the
     * loop path.
     */
    public final void setLatencyLevel(int level) {
        if (useOpenSL) {
            bufferSize = 256;
            int numBuffers = 6;
            switch (level) {
                case 0:
                    numBuffers = 4;
                    break;
                case 1:
                    numBuffers = 8;
                    break;
                case 2:
                    numBuffers = 16;
                    break;
                case 3:
                    numBuffers = 32;
                    break;
            }
            setNumBuffersSL(numBuffers);
        } else {
            // Sizes are in frames; the loop multiplies them by 4 and caps the result at the
            // track's minimum byte size, so level 3 (16384 bytes) is clipped to that minimum.
            switch (level) {
                case 0:
                    bufferSize = 64;
                    break;
                case 1:
                    bufferSize = 256;
                    break;
                case 2:
                    bufferSize = 1024;
                    break;
                case 3:
                    bufferSize = 4096;
                    break;
            }
            // Before start, the size is only stored and then applied at the next start.
            if (outputLoop != null) outputLoop.setBufferSize(bufferSize);
        }
    }

    public final void setPaused(boolean paused) {
        if (useOpenSL) {
            setPlayStateSL(!paused);
        } else {
            // The thread keeps running but stops writing while paused; it gets maximum priority
            // only while it plays.
            outputLoop.enabled = !paused;
            outputLoop.setPriority(paused ? Thread.NORM_PRIORITY : Thread.MAX_PRIORITY);
        }
    }

    public final void stop() {
        if (useOpenSL) shutdownSL();
        else outputLoop.running = false;
        started = false;
    }

    public final void setUseOpenSL(boolean use) {
        if (isOpenSLSupported()) {
            // A restart happens only if the engine is running and the choice changes; otherwise
            // only the flag is updated for the next start.
            if (useOpenSL != use && started) {
                stop();
                useOpenSL = use;
                start();
                setPaused(false);
            }
            useOpenSL = use;
        }
    }

    private static boolean isOpenSLSupported() {
        // OpenSL ES on Android requires API level 9 (Gingerbread) or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
}
