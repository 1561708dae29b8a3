/*
 * Records each connection change as a "nativeSetMIDIDeviceConnected true" or "false" line in
 * ShadowCausticNative.told.
 */
package com.ralsatia.caustic.midi;

import com.ralsatia.caustic.ShadowCausticNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for libcaustic's MIDI connection state: tells the engine stand-in.
 */
@Implements(MidiSidekick.class)
@DoNotInstrument
public class ShadowMidiSidekick
{
	@Implementation protected static void nativeSetMIDIDeviceConnected(boolean connected) { ShadowCausticNative.tell("nativeSetMIDIDeviceConnected", connected); }
}
