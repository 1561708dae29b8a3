package com.ralsatia;

import com.ralsatia.caustic.ShadowCausticNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for libcaustic's OpenSL ES output loop: tells the engine stand-in what it was asked.
 */
@Implements(OpenSLIO.class)
@DoNotInstrument
public class ShadowOpenSLIO
{
	/**
	 * Each method only records its name and arguments; unlike libcaustic, no OpenSL ES loop or
	 * sound is produced.
	 */
	@Implementation protected static void SetNumBuffers(int numBuffers) { ShadowCausticNative.tell("OpenSL.SetNumBuffers", numBuffers); }
	@Implementation protected static void SetWantResample(boolean wantResample, int framesPerBuffer) { ShadowCausticNative.tell("OpenSL.SetWantResample", wantResample, framesPerBuffer); }
	@Implementation protected static void StartLoop() { ShadowCausticNative.tell("OpenSL.StartLoop"); }
	@Implementation protected static void PauseLoop(int pause) { ShadowCausticNative.tell("OpenSL.PauseLoop", pause); }
	@Implementation protected static void StopLoop() { ShadowCausticNative.tell("OpenSL.StopLoop"); }
}
