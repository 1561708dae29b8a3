/*
 * Declares static native entry points that configure, start, pause and stop a native OpenSL ES
 * playback loop.
 */
package com.ralsatia;

public class OpenSLIO
{
	public static native void SetNumBuffers(int NumBuffers);
	public static native void SetWantResample(boolean WantResample, int FramesPerBuffer);
	public static native void StartLoop();
	public static native void PauseLoop(int Pause);
	public static native void StopLoop();
}
