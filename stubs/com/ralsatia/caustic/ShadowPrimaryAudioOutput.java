package com.ralsatia.caustic;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * The device's part that Robolectric lacks: the primary output's sample rate and frames per
 * buffer, which AudioManager.getProperty reports and CausticActivity.onCreate parses.
 */
@Implements(AudioSystem.class)
@DoNotInstrument
public class ShadowPrimaryAudioOutput extends ShadowAudioSystem
{
	@Implementation protected static int getPrimaryOutputSamplingRate() { return 48000; }
	@Implementation protected static int getPrimaryOutputFrameCount() { return 192; }
}
