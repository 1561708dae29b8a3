/*
 * Feeds synthetic touches, wheel motion and keys straight into the GL view and compares the engine
 * calls they produce, in order. The key test also sends Back through the window's root and expects
 * the activity to finish. The last test toggles window focus to check that the fake key thread
 * starts on focus and falls silent without it.
 */
package com.ralsatia.caustic;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewRootImpl;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

/** Touches, the wheel and keys reach the engine through the GL view. */
public class InputTest extends AppTest
{
	/** Pointers with ids 10, 11, ... at the given x, y pairs, wheel one step down. */
	private static MotionEvent event(int action, float... xy)
	{
		// Each x, y pair gives one pointer, so an odd trailing value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = 10 + i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
			at[i].setAxisValue(MotionEvent.AXIS_VSCROLL, 1f);
		}
		// The arguments after the coordinates are meta state 0, button state 0, x and y precision
		// 1, device 0, edge flags 0, source 0 and flags 0; down and event times are both 0.
		return MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private boolean key(int action, int keyCode, int repeat)
	{
		// Returns whether the view consumed the key before the input method; the KeyEvent
		// arguments are down time, event time, action, key code and repeat count.
		return view().dispatchKeyEventPreIme(new KeyEvent(0, 0, action, keyCode, repeat));
	}

	@Test
	public void touchesAndTheWheelReachTheEngine()
	{
		launch(null);
		told.clear();
		view().dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 20));
		// 1 << 8 puts pointer index 1 into the action, so pointer id 11 at (30, 40) begins while
		// id 10 is already down.
		view().dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 10, 20, 30, 40));
		view().dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 12, 22, 32, 42));
		// Only pointer 11 ends here; the engine gets each touch id with its coordinates, not the
		// pointer index.
		view().dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP | 1 << 8, 12, 22, 32, 42));
		view().dispatchTouchEvent(event(MotionEvent.ACTION_UP, 12, 22));
		// A cancel after the last pointer is up still resets all touches in the engine.
		view().dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, 12, 22));
		// A wheel value of +1 reaches the engine as -1 at (50, 60) and the view reports it
		// handled; hover motion is left unhandled and tells the engine nothing.
		assertTrue(view().onGenericMotionEvent(event(MotionEvent.ACTION_SCROLL, 50, 60)));
		assertFalse(view().onGenericMotionEvent(event(MotionEvent.ACTION_HOVER_MOVE, 50, 60)));
		assertEquals(List.of("nativeTouchBegin 10 10 20", "nativeTouchBegin 11 30 40",
				"nativeTouchWhile 10 12 22", "nativeTouchWhile 11 32 42", "nativeTouchEnd 11 32 42",
				"nativeTouchEnd 10 12 22", "nativeResetTouches", "nativeMouseWheel -1 50 60"), told);
	}

	@Test
	public void keysReachTheEngineAndSystemKeysTheSystemToo()
	{
		launch(null);
		told.clear();
		// Back, Menu and Search are told to the engine as system keys 0, 1 and 3 yet return false,
		// so the system handles them too; volume up down tells nothing.
		assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0));
		assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH, 0));
		assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0));
		// A repeated down, with repeat count 1, is neither told nor consumed.
		assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 1));
		assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C, 0));
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5, 0));
		assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0));
		// Releasing volume up reaches the engine as key up 0 but still returns false.
		assertFalse(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));
		assertEquals(List.of("OnSystemKey 0", "OnSystemKey 1", "OnSystemKey 3", "nativeOnKeyDown 67",
				"nativeOnKeyUp 67", "nativeOnKeyDown 53", "nativeOnKeyDown 13", "nativeOnKeyUp 0"), told);
		// With focus, Back dispatched through the window root tells the engine key up 27 and
		// finishes the activity; focus is dropped afterwards so the fake key thread it started
		// stops.
		ViewRootImpl window = activity.getWindow().getDecorView().getViewRootImpl();
		((ShadowViewRootImpl)Shadow.extract(window)).callWindowFocusChanged(true);
		window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		((ShadowViewRootImpl)Shadow.extract(window)).callWindowFocusChanged(false);
		assertTrue(told.contains("nativeOnKeyUp 27"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fakeKeysArriveWhileTheWindowHasFocus() throws Exception
	{
		launch(null);
		ShadowViewRootImpl window = Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl());
		// Two rounds check that focus can start the key thread again after it was stopped. Each
		// round waits for a fake down and up of key 0, then drops focus. It lets 50 ms pass so a
		// key in flight lands, clears the log, and expects 1.5 s, longer than the 1 s press
		// interval, to bring nothing.
		for (int focus = 0; focus < 2; focus++)
		{
			window.callWindowFocusChanged(true);
			until(() -> told.containsAll(List.of("nativeOnKeyDown 0", "nativeOnKeyUp 0")));
			window.callWindowFocusChanged(false);
			Thread.sleep(50);
			idle();
			told.clear();
			Thread.sleep(1500);
			idle();
			assertEquals(List.of(), told);
		}
	}
}
