package com.ralsatia.caustic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for libcaustic's GL renderer and UI: draws nothing, tells the engine stand-in the
 * surface and touches it gets, and hands out a queued return code each frame.
 */
@Implements(CausticRenderer.class)
@DoNotInstrument
public class ShadowCausticRenderer
{
	@Implementation protected static void nativeInitGraphics() { ShadowCausticNative.tell("nativeInitGraphics"); }
	@Implementation protected static void nativeResize(int w, int h) { ShadowCausticNative.tell("nativeResize", w, h); }
	@Implementation protected static int nativeRender() { return ShadowCausticNative.nextReturnCode(); }
	@Implementation protected static void nativeTouchBegin(int id, int x, int y) { ShadowCausticNative.tell("nativeTouchBegin", id, x, y); }
	@Implementation protected static void nativeTouchWhile(int id, int x, int y) { ShadowCausticNative.tell("nativeTouchWhile", id, x, y); }
	@Implementation protected static void nativeTouchEnd(int id, int x, int y) { ShadowCausticNative.tell("nativeTouchEnd", id, x, y); }
	@Implementation protected static void nativeMouseWheel(int delta, int x, int y) { ShadowCausticNative.tell("nativeMouseWheel", delta, x, y); }
	@Implementation protected static void nativeResetTouches() { ShadowCausticNative.tell("nativeResetTouches"); }
}
