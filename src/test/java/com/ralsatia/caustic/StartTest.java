/*
 * Launches the activity on the device from Launch and checks start, pause, stop and relaunch
 * through what the engine was told and what the activity started. Other cases take away the card
 * or all-files access, install the key app, or open songs by intent. One builds a small APK zip to
 * see which native library the fallback loader copies out.
 */
package com.ralsatia.caustic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class StartTest extends AppTest
{
	@Test
	public void startTellsTheEngineAndStreamsItsAudio() throws Exception
	{
		// Keeps the last buffer the AudioTrack was given; the wait below ends once one holds a
		// nonzero byte.
		AtomicReference<byte[]> played = new AtomicReference<byte[]>();
		ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.set(audio));
		launch(null);
		CRC32 crc = new CRC32();
		crc.update(Launch.ANDROID_ID.getBytes());
		assertTrue(told.contains("SetRootPath " + Environment.getExternalStorageDirectory().getPath() + "/"));
		// The engine gets the CRC32 of ANDROID_ID cast to int, that is its low 32 bits as a signed
		// value, which may be negative.
		assertTrue(told.contains("SetPrefs 2 " + (int)crc.getValue()));
		assertTrue(told.contains("SetPrefs 3 0"));
		// Storage is granted by Launch.device; the record permission is not.
		assertTrue(told.containsAll(List.of("CreateMachines", "OnStart", "HasStoragePermission true", "HasRecordPermission false")));
		assertTrue(view() instanceof CausticGLSurfaceView);
		until(() -> played.get() != null && !Arrays.equals(new byte[played.get().length], played.get()));
	}

	@Test
	public void withoutSdCardADialogOffersExit()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		launch(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.nosdcard), shadowOf(dialog).getTitle());
		// The positive button of the no-card dialog finishes the activity once the main looper has
		// run.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutAllFilesAccessItsSettingsAreAskedFor()
	{
		// MODE_ERRORED on the all-files op makes the activity report no storage permission and
		// open the settings page for its own package.
		shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_ERRORED);
		launch(null);
		assertTrue(told.contains("HasStoragePermission false"));
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
		assertEquals("package:com.ralsatia.caustic", settings.getDataString());
		// A pause and resume afterwards must not open the settings page again.
		app.pause().resume();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theFallbackLoadTakesTheLibraryBuiltForThisCpu() throws Exception
	{
		launch(null);
		File apk = new File(context.getCacheDir(), "app.apk");
		// Each entry's content is its ABI name, so the copied file shows which entry was taken.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
		{
			for (String abi : new String[] { "arm64-v8a", "armeabi-v7a", "x86_64" })
			{
				zip.putNextEntry(new ZipEntry("lib/" + abi + "/libcaustic.so"));
				zip.write(abi.getBytes());
			}
		}
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("com.ralsatia.caustic").applicationInfo.sourceDir = apk.getPath();
		// armeabi-v7a comes first among the supported ABIs and is in the zip. arm64-v8a and x86_64
		// are present but unsupported, and armeabi is supported but absent.
		ShadowBuild.setSupportedAbis(new String[] { "armeabi-v7a", "armeabi" });
		// The copied file holds only text, so loading it fails with UnsatisfiedLinkError, yet the
		// copy is left in place.
		assertThrows(UnsatisfiedLinkError.class, () -> ReflectionHelpers.callInstanceMethod(activity, "AltLoadNativeLib"));
		assertEquals("armeabi-v7a", new String(Files.readAllBytes(new File(activity.getFilesDir(), "libcaustic_alt.so").toPath())));
	}

	@Test
	public void pauseAndStopHoldAudioAndTheNextLaunchQuickLoads() throws InterruptedException
	{
		launch(null);
		assertFalse(told.contains("OnQuickLoad"));
		app.pause();
		// Two samples 50 ms apart must match, which shows pause stopped frame production.
		Thread.sleep(50);
		long frames = ShadowCausticNative.framesMade.get();
		Thread.sleep(50);
		assertEquals(frames, ShadowCausticNative.framesMade.get());
		app.stop();
		// Stop saves for a quick load and clears the output loop. The told log is not reset
		// between the two launches, so the first launch's absence of OnQuickLoad means it can only
		// come from the second.
		assertTrue(told.containsAll(List.of("OnQuickSave", "ResetNagScreen")));
		assertNull(ReflectionHelpers.getField(activity.m_AudioEngine, "m_OutputLoop"));
		app.destroy();
		launch(null);
		assertTrue(told.contains("OnQuickLoad"));
	}

	@Test
	public void backgroundAudioKeepsPlayingThroughPauseAndStop()
	{
		ShadowCausticNative.bgAudio = true;
		launch(null);
		app.pause().stop();
		// With background audio on, the output loop still runs after stop. It is stopped by hand,
		// and app is nulled so closeApp does not stop or destroy again.
		assertNotNull(ReflectionHelpers.getField(activity.m_AudioEngine, "m_OutputLoop"));
		assertTrue((Boolean)ReflectionHelpers.getField(ReflectionHelpers.getField(activity.m_AudioEngine, "m_OutputLoop"), "m_bProcess"));
		activity.m_AudioEngine.Stop();
		app.destroy();
		app = null;
	}

	@Test
	public void aSongFileOpensAtLaunchAndWhileRunning()
	{
		launch(null);
		// The first launch is closed so the second starts with a file; that launch is told the
		// path and does not quick-load.
		app.pause().stop().destroy();
		launch(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/caustic/songs/a.caustic")));
		assertTrue(told.contains("SetLaunchFile /sdcard/caustic/songs/a.caustic"));
		assertFalse(told.contains("OnQuickLoad"));
		// A new intent to the running activity passes its file path the same way.
		app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/caustic/songs/b.caustic")));
		assertTrue(told.contains("SetLaunchFile /sdcard/caustic/songs/b.caustic"));
	}

	@Test
	public void theFileProviderOpensAFileUnderCaustic() throws Exception
	{
		File file = new File(Environment.getExternalStorageDirectory(), "caustic/songs/a.caustic");
		file.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(file)) { w.write("song"); }
		// The provider maps a file under caustic on the card to a content URI that reads back the
		// same text.
		Uri uri = FileProvider.getUriForFile(context, "com.ralsatia.caustic.fileprovider", file);
		try (InputStream in = context.getContentResolver().openInputStream(uri))
		{
			assertEquals("song", new Scanner(in).nextLine());
		}
	}

	@Test
	public void theKeyAppIsToldToTheEngineWhichStaysLocked()
	{
		launch(null);
		assertFalse(told.contains("SetPrefs 6 1"));
		PackageInfo key = new PackageInfo();
		key.packageName = "com.ralsatia.caustickey";
		shadowOf(context.getPackageManager()).installPackage(key);
		// Restarting after the key package is installed tells the engine pref 6 is 1, yet
		// m_bUnlocked stays false.
		app.pause().stop().restart();
		assertTrue(told.contains("SetPrefs 6 1"));
		assertFalse((Boolean)ReflectionHelpers.getField(activity, "m_bUnlocked"));
		// Resume so that closeApp's pause starts from a resumed activity.
		app.resume();
	}
}
