/*
 * Drives the activity's audio engine through return codes and reads its private loop fields by
 * reflection. Codes with bit 8 set choose a buffer level in their low bits, and bit 18 switches
 * between the AudioTrack output and the OpenSL loop. Bit 19 forces the mic on a model flagged as
 * buggy, and bit 14 asks to record. Each case is checked against the calls the engine received, in
 * order.
 */
package com.ralsatia.caustic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** The audio settings that the engine asks for, and the mic loop that feeds it. */
public class AudioTest extends AppTest
{
	/**
	 * Returns the named private field of the activity's audio engine, which is null while that
	 * loop is not running; m_OutputLoop and m_InputLoop are the names read here.
	 */
	private Object loop(String name)
	{
		return ReflectionHelpers.getField(activity.m_AudioEngine, name);
	}

	@Test
	public void latencyAndTheSoundEngineSwitch() throws InterruptedException
	{
		// With a 16384-byte minimum AudioTrack buffer, every level reports latency 4096 while the
		// process buffer grows fourfold per level: 64, 256, 1024, 4096.
		ShadowAudioTrack.setMinBufferSize(16384);
		launch(null);
		told.clear();
		for (int level = 0; level < 4; level++)
			code(1 << 8 | level);
		assertEquals(List.of("SetLatency 4096", "SetProcessBufferSize 64", "SetLatency 4096", "SetProcessBufferSize 256",
				"SetLatency 4096", "SetProcessBufferSize 1024", "SetLatency 4096", "SetProcessBufferSize 4096"), told);
		told.clear();
		// Switching to OpenSL drops the AudioTrack output loop. From here each level change pauses
		// and stops the OpenSL loop, sets level + 1 buffers (level 0 gives 1) and starts it again.
		// Switching back with 1 << 18 stops it and restores latency 4096 with a process buffer of
		// 192.
		code(1 << 18 | 1);
		assertNull(loop("m_OutputLoop"));
		for (int level = 0; level < 4; level++)
			code(1 << 8 | level);
		code(1 << 18);
		assertEquals(List.of("SetLatency 192", "OpenSL.StartLoop", "OpenSL.PauseLoop 0",
				"OpenSL.PauseLoop 1", "OpenSL.StopLoop", "OpenSL.SetNumBuffers 1", "SetLatency 192", "OpenSL.StartLoop", "OpenSL.PauseLoop 0",
				"OpenSL.PauseLoop 1", "OpenSL.StopLoop", "OpenSL.SetNumBuffers 2", "SetLatency 192", "OpenSL.StartLoop", "OpenSL.PauseLoop 0",
				"OpenSL.PauseLoop 1", "OpenSL.StopLoop", "OpenSL.SetNumBuffers 3", "SetLatency 192", "OpenSL.StartLoop", "OpenSL.PauseLoop 0",
				"OpenSL.PauseLoop 1", "OpenSL.StopLoop", "OpenSL.SetNumBuffers 4", "SetLatency 192", "OpenSL.StartLoop", "OpenSL.PauseLoop 0",
				"OpenSL.PauseLoop 1", "OpenSL.StopLoop", "SetLatency 4096", "SetProcessBufferSize 192"), told);
		assertTrue((Boolean)ReflectionHelpers.getField(loop("m_OutputLoop"), "m_bProcess"));
		// Destroying here and nulling app keeps closeApp from tearing down twice; after 300 ms no
		// OutputAudioLoop thread may remain.
		app.pause().stop().destroy();
		app = null;
		Thread.sleep(300);
		assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof OutputAudioLoop));
	}

	@Test
	public void aBuggyMicModelUsesTheMicOnlyWhenForced()
	{
		ShadowBuild.setModel("A700");
		launch(null);
		assertTrue(told.contains("SetPrefs 7 1"));
		assertNull(loop("m_InputLoop"));
		code(1 << 19 | 1);
		assertNotNull(loop("m_InputLoop"));
		code(1 << 19);
		assertNull(loop("m_InputLoop"));
	}

	@Test
	public void recordingAsksForTheMicThenFeedsItToTheEngine() throws Exception
	{
		launch(null);
		code(1 << 14 | 1);
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// Without RECORD_AUDIO the input loop exists but does not record, and the permission is
		// requested instead.
		assertFalse((Boolean)ReflectionHelpers.getField(loop("m_InputLoop"), "m_bRecord"));
		shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
		code(1 << 14 | 1);
		until(() -> ShadowCausticNative.micBlocks.get() > 0);
		Object output = loop("m_OutputLoop");
		// A granted result for request code 100 replaces the output loop with a new object.
		activity.onRequestPermissionsResult(100, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertNotSame(output, loop("m_OutputLoop"));
	}
}
