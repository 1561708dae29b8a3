/*
 * Declares the static native entry points that the Java side uses to pass settings, permissions,
 * input and audio buffers to the native engine and to read results back. None has a Java body;
 * each call goes straight to native code. Among the callers shown, the GL view sends system keys
 * and the two audio loop threads pass their sample buffers.
 */
package com.ralsatia.caustic;

public class CausticNative
{
    public static native void SetRootPath(String path);
    public static native void SetScreenSize(int ss);
    public static native void SetLaunchFile(String path);
    public static native void SetGetMoreSupported(boolean supported);
    public static native void SetBillingSupported(boolean supported);
    public static native void OnQuickSave();
    public static native void OnQuickLoad();
    public static native void SetAPKPath(String path);
    public static native void SetOSVersion(int ver);
    public static native void OnMIDIMessage(int cmd, int c1, int c2, int buss);
    public static native void OnStart();
    public static native void ResetNagScreen();
    public static native void LoadWAV(String file);
    public static native void CreateMachines();
    public static native void CanUseOpenSL(boolean canUse);
    public static native void SetMIDISupported(boolean supported);
    public static native boolean IsUnlocked();
    public static native boolean BGAudio();

    public static native void HasStoragePermission(boolean has);
    public static native void HasRecordPermission(boolean has);
    public static native void HasMicrophone(boolean has);

    public static native boolean OnSystemKey(int type);

    /**
     * Called from the output thread once per pass, and the same array is written to the AudioTrack
     * right after, using the byte count that the loop holds.
     */
    public static native void ProcessAudioTrack(byte[] frames);

    /**
     * Receives the size in 16-bit stereo frames, that is the byte count divided by 4.
     */
    public static native void SetProcessBufferSize(int size);

    public static native void ProcessAudioRecordMono(byte[] frames);

    public static native void ProcessAudioRecordStereo(byte[] frames);

    public static native int SetPrefs(int type, int value);

    public static native void SetIPAddress(String addr);
    public static native void SetLatency(int lat);

    public static native void GetSongURL(byte[] buffer);
    public static native int GetNumExportedTracks();
    public static native int GetExportedTrackPath(int track, byte[] buffer);
    public static native int GetShareIdx(int type);
    public static native int ConsumeReturnCode();
    public static native void OSCMessage(String msg);
}
