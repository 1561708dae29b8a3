package com.ralsatia.caustic.midi;

import com.ralsatia.caustic.ShadowCausticNative;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for libcaustic's MIDI in and out: tells the engine stand-in the bytes a device sends,
 * and hands out the bytes queued on it as the engine's outgoing MIDI.
 */
@Implements(MidiDevice.class)
@DoNotInstrument
public class ShadowMidiDevice
{
	public static final BlockingQueue<Byte> outgoing = new LinkedBlockingQueue<Byte>();

	@Implementation protected static void nativeInitMIDIOut() { ShadowCausticNative.tell("nativeInitMIDIOut"); }

	@Implementation
	protected static void nativeOnMIDIMessage(byte[] buffer, int length)
	{
		Object[] bytes = new Object[length];
		for (int i = 0; i < length; i++)
			bytes[i] = buffer[i] & 0xff;
		ShadowCausticNative.tell("nativeOnMIDIMessage", bytes);
	}

	/** Waits a moment for outgoing bytes, as the engine's queue would; 0 when none came. */
	@Implementation
	protected static int nativeGetMIDIMessages(byte[] buffer, int length) throws InterruptedException
	{
		Byte b = outgoing.poll(10, TimeUnit.MILLISECONDS);
		int n = 0;
		while (b != null)
		{
			buffer[n++] = b;
			b = n < length ? outgoing.poll() : null;
		}
		return n;
	}
}
