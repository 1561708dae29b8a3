package com.ralsatia.caustic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Launches CausticActivity on the device that Launch sets up, and plays the engine's UI. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	/** What the engine was told. */
	protected static final List<String> told = ShadowCausticNative.told;
	protected Application context;
	protected ActivityController<CausticActivity> app;
	protected CausticActivity activity;

	@Before
	public void setUpDevice()
	{
		ShadowCausticNative.reset();
		context = Launch.device();
		// FileProvider keeps the card's path from the first test, and each test has its own card
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	@After
	public void closeApp()
	{
		if (app != null)
			app.pause().stop().destroy();
	}

	protected CausticActivity launch(Intent intent)
	{
		app = Robolectric.buildActivity(CausticActivity.class, intent).setup();
		return activity = app.get();
	}

	protected CausticGLSurfaceView view()
	{
		return (CausticGLSurfaceView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** A return code queued on the engine, handed out by the next frame, as after a tap. */
	protected void code(int returnCode)
	{
		ShadowCausticNative.returnCodes.add(returnCode);
		view().m_Renderer.onDrawFrame(null);
		idle();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 5 s for what other threads do, running the main looper meanwhile. */
	protected static void until(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 50 && !condition.call(); i++)
		{
			Thread.sleep(100);
			idle();
		}
		assertTrue(condition.call());
	}
}
