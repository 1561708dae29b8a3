package com.ralsatia.caustic;

import android.hardware.input.InputManagerGlobal;
import android.view.InputEvent;
import android.view.ViewRootImpl;
import android.view.WindowManagerGlobal;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part that Robolectric lacks: the system's input dispatcher. An injected event
 * goes to the focused window's view root, as if it came in through its input channel.
 */
@Implements(InputManagerGlobal.class)
@DoNotInstrument
public class ShadowInputDispatcher extends ShadowInputManagerGlobal
{
	@Implementation
	protected boolean injectInputEvent(InputEvent event, int mode)
	{
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		synchronized (ReflectionHelpers.getField(windows, "mLock"))
		{
			List<ViewRootImpl> roots = ReflectionHelpers.getField(windows, "mRoots");
			for (ViewRootImpl root : roots)
			{
				if (root.getView().hasWindowFocus())
				{
					root.dispatchInputEvent(event);
					return true;
				}
			}
		}
		return false;
	}
}
