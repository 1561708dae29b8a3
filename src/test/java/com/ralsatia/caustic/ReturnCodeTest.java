/*
 * Queues one return code at a time and draws a frame so the activity acts on it. It then checks
 * what the activity started: pages opened by URI, share and tool intents, media scans, screen
 * flags and orientation. Apps it hands off to are made present by registering a launcher activity
 * for their package; until then the same code opens that app's store page instead.
 */
package com.ralsatia.caustic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** What the engine asks for through return codes, handed out by a drawn frame. */
public class ReturnCodeTest extends AppTest
{
	/**
	 * Low bits pick the target: 0 the mastering app, 1 another app's share action, 4 a generic
	 * chooser.
	 */
	private static final int SHARE = 1 << 26;

	/**
	 * Registers a MAIN/LAUNCHER activity named pkg.Main, which is how the package manager here
	 * reports pkg as installed and launchable.
	 */
	private void install(String pkg)
	{
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	private String opened()
	{
		// Takes the next started activity off the shadow's queue, so each call sees a new one;
		// when none was started this throws rather than returning null.
		return shadowOf(activity).getNextStartedActivity().getDataString();
	}

	/** An exported track on the card, as the engine writes it, and the file provider's URI for it. */
	private Uri exported(String name) throws Exception
	{
		File track = new File(Environment.getExternalStorageDirectory(), "caustic/exported/" + name);
		track.getParentFile().mkdirs();
		// The file must exist on the card, since assertShared opens it through the provider.
		track.createNewFile();
		ShadowCausticNative.exportedTracks.add(track.getPath());
		// This is the URI the provider is expected to give: its authority, then the file's path
		// below the card root.
		return Uri.parse("content://com.ralsatia.caustic.fileprovider/caustic/exported/" + name);
	}

	/** The track is readable through the URI, as the app that it is granted to reads it. */
	private void assertShared(Uri track, Intent share) throws Exception
	{
		assertEquals(track, share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Opening the stream throws if the provider cannot map the URI back to the file, so
		// closing it unread is enough.
		context.getContentResolver().openInputStream(track).close();
	}

	@Test
	public void theSurfaceAndEachFrameReachTheEngine()
	{
		launch(null);
		CausticRenderer renderer = view().m_Renderer;
		// The surface callbacks are called by hand because no GL thread draws here.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		assertTrue(told.containsAll(List.of("nativeInitGraphics", "nativeResize 800 480")));
		code(1 << 25);	// exit
		assertTrue(activity.isFinishing());
	}

	@Test
	public void eachPageCodeOpensItsPage()
	{
		launch(null);
		List<String> pages = new ArrayList<String>();
		// Each code is a single bit, and the order here matches the order of the expected URIs
		// below.
		for (int code : new int[] { 1 << 4, 1 << 7, 1 << 5, 1 << 6, 1 << 23, 1 << 2, 1 << 12 })
		{
			code(code);
			pages.add(opened());
		}
		assertEquals(List.of("http://www.youtube.com/user/ExampleChannel/videos",
				"http://vendor.example/docs/caustic/v3_1_0/index.html",
				"http://purchase.example/CausticPurchaseHelp.html",
				"market://search?q=\"caustic content pack\"",
				"http://www.vendor.example/caustic/skins",
				"market://details?id=com.ralsatia.caustickey",
				"http://www.vendor.example"), pages);
		ShadowCausticNative.songURL = "songs.example/a";
		code(1 << 20);
		assertEquals("http://songs.example/a", opened());
		ShadowCausticNative.songURL = "http://songs.example/b";
		code(1 << 20);
		assertEquals("http://songs.example/b", opened());
		ShadowCausticNative.songURL = "https://songs.example/c";
		code(1 << 20);
		assertEquals("https://songs.example/c", opened());
	}

	@Test
	public void anExportedTrackIsSharedToTheMasteringAppOrItsStorePage()
	{
		launch(null);
		// The mastering app receives the raw card path as its data, not a provider URI, and it is
		// started for a result.
		ShadowCausticNative.exportedTracks.add("/sdcard/caustic/exported/a.wav");
		code(SHARE);
		assertEquals("market://details?id=com.ralsatia.mastering", opened());
		install("com.ralsatia.mastering");
		code(SHARE);
		Intent mastering = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.ralsatia.mastering", mastering.getComponent().getPackageName());
		assertEquals("/sdcard/caustic/exported/a.wav", mastering.getData().getPath());
	}

	@Test
	public void anExportedTrackIsSharedToSoundCloudOrItsStorePage() throws Exception
	{
		launch(null);
		Uri track = exported("a.ogg");
		code(SHARE | 1);
		// While missing, this target opens an https store page rather than a market: URI.
		assertEquals("https://play.google.com/store/apps/details?id=com.soundcloud.android", opened());
		install("com.soundcloud.android");
		code(SHARE | 1);
		Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.soundcloud.android.SHARE", share.getAction());
		assertShared(track, share);
	}

	@Test
	public void theGenericShareIsTypedByExtension() throws Exception
	{
		launch(null);
		Uri track = exported("a.wav");
		code(SHARE | 4);
		// The generic share goes through a chooser whose EXTRA_INTENT is the send intent, typed
		// from the extension: .wav gives audio/wav.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("audio/wav", send.getType());
		assertShared(track, send);
		ShadowCausticNative.exportedTracks.set(0, "/sdcard/caustic/exported/a.mp3");
		code(SHARE | 4);
		ShadowCausticNative.exportedTracks.set(0, "/sdcard/caustic/exported/a");
		code(SHARE | 4);
		// Neither a .mp3 path whose file was never created nor a path without an extension starts
		// anything.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void exportedTracksAreScanned()
	{
		launch(null);
		ShadowCausticNative.exportedTracks.addAll(List.of("/sdcard/caustic/exported/a.wav", "/sdcard/caustic/exported/b.mid"));
		code(1 << 13);
		// The scanned paths are compared as a set, so order and duplicates do not count.
		assertEquals(new java.util.HashSet<String>(ShadowCausticNative.exportedTracks), ShadowMediaScannerConnection.getSavedPaths());
	}

	@Test
	public void screenModes()
	{
		launch(null);
		int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		code(1 << 24);
		// 1 << 24 alone keeps only fullscreen; with bit 0 set, navigation is hidden too, with
		// sticky immersion.
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, view().getSystemUiVisibility());
		code(1 << 24 | 1);
		assertEquals(immersive, view().getSystemUiVisibility());
		// Immersive mode is put back both when the system UI visibility changes and when focus
		// returns.
		view().setSystemUiVisibility(0);
		activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(0);
		assertEquals(immersive, view().getSystemUiVisibility());
		view().setSystemUiVisibility(0);
		activity.onWindowFocusChanged(true);
		assertEquals(immersive, view().getSystemUiVisibility());
		// Dropping focus stops the fake key thread that focus started.
		activity.onWindowFocusChanged(false);

		code(1 << 10);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		code(1 << 10 | 1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		// Code 3 sets the keep-screen-on flag and code 2 clears it.
		code(3);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		code(2);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void theVoiceToolWritesIntoTheEditorFolderOnly()
	{
		launch(null);
		code(1 << 21);
		assertEquals("market://details?id=com.polynomialc.vocality.tts", opened());
		install("com.polynomialc.vocality.tts");
		code(1 << 21);
		Intent tool = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.ralsatia.THIRDPARTYTOOL", tool.getAction());
		String editor = Environment.getExternalStorageDirectory().getPath() + "/caustic/samples/editor/";
		assertEquals(editor, tool.getStringExtra("output_folder"));
		// A returned file name that climbs out with .. is not loaded; a plain name is loaded from
		// the editor folder.
		shadowOf(activity).receiveResult(tool, Activity.RESULT_OK, new Intent().putExtra("output_file", "../x.wav"));
		shadowOf(activity).receiveResult(tool, Activity.RESULT_OK, new Intent().putExtra("output_file", "voice.wav"));
		assertFalse(told.contains("LoadWAV " + editor + "../x.wav"));
		assertTrue(told.contains("LoadWAV " + editor + "voice.wav"));
	}
}
