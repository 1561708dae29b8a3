package com.ralsatia.caustic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for libcaustic, the absent native engine (synth, GL UI and renderer, song files,
 * licence logic), as a Robolectric shadow of CausticNative. It is not the engine: it keeps what
 * the app tells it so a run can show it, hands out the return codes queued on it as its UI would
 * after a tap, makes a test tone for the AudioTrack, and answers the licence check with locked,
 * always. The other shadows in stubs/ stand in for the rest of the library and tell it here.
 */
@Implements(CausticNative.class)
@DoNotInstrument
public class ShadowCausticNative
{
	/** What reached the engine, one "Name arg arg" line a call, in order. */
	public static final List<String> told = Collections.synchronizedList(new ArrayList<String>());
	/** Return codes, as the engine's UI would queue them. */
	public static final Queue<Integer> returnCodes = new ConcurrentLinkedQueue<Integer>();
	/** Paths of the tracks the engine has exported. */
	public static final List<String> exportedTracks = new ArrayList<String>();
	public static String songURL = "";
	public static boolean bgAudio;
	/** Stereo frames made for the AudioTrack, and mic blocks taken. */
	public static final AtomicLong framesMade = new AtomicLong();
	public static final AtomicLong micBlocks = new AtomicLong();
	private static long s_toneFrame;

	public static void tell(String name, Object... args)
	{
		StringBuilder line = new StringBuilder(name);
		for (Object arg : args)
			line.append(' ').append(arg);
		told.add(line.toString());
	}

	/** Robolectric calls no resetter of a custom shadow: tests call this one. */
	public static void reset()
	{
		told.clear();
		returnCodes.clear();
		exportedTracks.clear();
		songURL = "";
		bgAudio = false;
		framesMade.set(0);
		micBlocks.set(0);
		s_toneFrame = 0;
	}

	static int nextReturnCode()
	{
		Integer code = returnCodes.poll();
		return code == null ? 0 : code;
	}

	@Implementation protected static void SetRootPath(String path) { tell("SetRootPath", path); }
	@Implementation protected static void SetScreenSize(int ss) { tell("SetScreenSize", ss); }
	@Implementation protected static void SetLaunchFile(String path) { tell("SetLaunchFile", path); }
	@Implementation protected static void SetGetMoreSupported(boolean supported) { tell("SetGetMoreSupported", supported); }
	@Implementation protected static void OnQuickSave() { tell("OnQuickSave"); }
	@Implementation protected static void OnQuickLoad() { tell("OnQuickLoad"); }
	@Implementation protected static void SetAPKPath(String path) { tell("SetAPKPath", path); }
	@Implementation protected static void SetOSVersion(int ver) { tell("SetOSVersion", ver); }
	@Implementation protected static void OnStart() { tell("OnStart"); }
	@Implementation protected static void ResetNagScreen() { tell("ResetNagScreen"); }
	@Implementation protected static void LoadWAV(String file) { tell("LoadWAV", file); }
	@Implementation protected static void CreateMachines() { tell("CreateMachines"); }
	@Implementation protected static void CanUseOpenSL(boolean canUse) { tell("CanUseOpenSL", canUse); }
	@Implementation protected static void SetMIDISupported(boolean supported) { tell("SetMIDISupported", supported); }
	@Implementation protected static boolean IsUnlocked() { return false; }
	@Implementation protected static boolean BGAudio() { return bgAudio; }
	@Implementation protected static void HasStoragePermission(boolean has) { tell("HasStoragePermission", has); }
	@Implementation protected static void HasRecordPermission(boolean has) { tell("HasRecordPermission", has); }
	@Implementation protected static void HasMicrophone(boolean has) { tell("HasMicrophone", has); }
	@Implementation protected static boolean OnSystemKey(int type) { tell("OnSystemKey", type); return true; }
	@Implementation protected static void SetProcessBufferSize(int size) { tell("SetProcessBufferSize", size); }
	@Implementation protected static int SetPrefs(int type, int value) { tell("SetPrefs", type, value); return 0; }
	@Implementation protected static void SetIPAddress(String addr) { tell("SetIPAddress", addr); }
	@Implementation protected static void SetLatency(int lat) { tell("SetLatency", lat); }
	@Implementation protected static int ConsumeReturnCode() { return nextReturnCode(); }
	@Implementation protected static int GetNumExportedTracks() { return exportedTracks.size(); }
	/** The share menu lists the methods in their own order. */
	@Implementation protected static int GetShareIdx(int type) { return type; }

	/** A 440 Hz sine at 44100 Hz, 16-bit little-endian, the same on both channels. */
	@Implementation
	protected static void ProcessAudioTrack(byte[] frames)
	{
		for (int i = 0; i + 3 < frames.length; i += 4)
		{
			short s = (short)(8000 * Math.sin(2 * Math.PI * 440 * s_toneFrame++ / 44100));
			frames[i] = frames[i + 2] = (byte)s;
			frames[i + 1] = frames[i + 3] = (byte)(s >> 8);
		}
		framesMade.addAndGet(frames.length / 4);
	}

	@Implementation protected static void ProcessAudioRecordMono(byte[] frames) { micBlocks.incrementAndGet(); }
	@Implementation protected static void ProcessAudioRecordStereo(byte[] frames) { micBlocks.incrementAndGet(); }

	/** Zero-terminated, as native code writes strings. */
	@Implementation
	protected static void GetSongURL(byte[] buffer)
	{
		byte[] url = songURL.getBytes();
		int n = Math.min(url.length, buffer.length - 1);
		System.arraycopy(url, 0, buffer, 0, n);
		buffer[n] = 0;
	}

	@Implementation
	protected static int GetExportedTrackPath(int track, byte[] buffer)
	{
		byte[] path = exportedTracks.get(track).getBytes();
		int n = Math.min(path.length, buffer.length);
		System.arraycopy(path, 0, buffer, 0, n);
		return n;
	}
}
