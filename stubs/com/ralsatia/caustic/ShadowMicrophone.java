package com.ralsatia.caustic;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * The device's part that Robolectric lacks: a microphone whose minimum buffer holds whole
 * frames for the channel count asked (Robolectric's gives 22050 bytes, half a stereo frame
 * short), and whose reads take as long as the 16-bit block they fill with silence.
 */
@Implements(AudioRecord.class)
@DoNotInstrument
public class ShadowMicrophone
{
	@RealObject private AudioRecord m_Record;

	/** 50 ms of 16-bit samples. */
	@Implementation
	protected static int native_get_min_buff_size(int sampleRate, int channelCount, int format)
	{
		return sampleRate / 20 * channelCount * 2;
	}

	@Implementation
	protected int native_start(int event, int sessionId)
	{
		return 0;
	}

	@Implementation
	protected int native_read_in_byte_array(byte[] audioData, int offset, int size, boolean blocking) throws InterruptedException
	{
		java.util.Arrays.fill(audioData, offset, offset + size, (byte)0);
		Thread.sleep(size * 1000L / (2 * m_Record.getChannelCount() * m_Record.getSampleRate()));
		return size;
	}
}
