package com.ralsatia.caustic;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: launches CausticActivity under Robolectric, the host here, with the engine
 * stand-in of stubs/ in place of libcaustic, plays the device's part, lets audio run a moment,
 * prints what the engine was told, then pauses, stops and destroys the activity.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	public static final String ANDROID_ID = "5f2b9c1e7a3d4e60";

	/** The device: external storage mounted and granted, an ANDROID_ID, a microphone. */
	public static Application device()
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.addExternalDir("sdcard");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		return app;
	}

	@Test
	public void launch() throws InterruptedException
	{
		device();
		final AtomicLong streamed = new AtomicLong();
		ShadowAudioTrack.addAudioDataListener((track, audio, format) -> streamed.addAndGet(audio.length / 4));
		ActivityController<CausticActivity> app = Robolectric.buildActivity(CausticActivity.class).setup();
		Thread.sleep(300);
		app.pause();
		System.out.println("CausticActivity started; the engine was told:");
		synchronized (ShadowCausticNative.told)
		{
			for (String line : ShadowCausticNative.told)
				System.out.println("  " + line);
		}
		System.out.println("Frames streamed to the AudioTrack: " + streamed.get());
		System.out.println("Mic blocks to the engine: " + ShadowCausticNative.micBlocks.get());
		app.stop().destroy();
		System.out.println("Stopped; quick save: " + ShadowCausticNative.told.contains("OnQuickSave"));
	}
}
