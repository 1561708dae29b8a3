package com.ralsatia.caustic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for libcaustic's key input: tells the engine stand-in the keys the view sends.
 */
@Implements(CausticGLSurfaceView.class)
@DoNotInstrument
public class ShadowCausticGLSurfaceView extends ShadowGLSurfaceView
{
	@Implementation protected static void nativeOnKeyDown(int key) { ShadowCausticNative.tell("nativeOnKeyDown", key); }
	@Implementation protected static void nativeOnKeyUp(int key) { ShadowCausticNative.tell("nativeOnKeyUp", key); }
}
