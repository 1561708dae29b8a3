package com.ralsatia.caustic.midi;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The device's part that Robolectric lacks: bulk reads from a device's IN endpoint, which wait for
 * what the device sends (deviceSends) and fail once the connection is closed. Writes go to
 * Robolectric's outgoing data stream as before.
 */
@Implements(UsbDeviceConnection.class)
@DoNotInstrument
public class ShadowMidiUsbConnection extends ShadowUsbDeviceConnection
{
	private final BlockingQueue<byte[]> m_incoming = new LinkedBlockingQueue<byte[]>();
	public volatile boolean closed;

	public void deviceSends(byte[] data) { m_incoming.add(data); }

	@Implementation
	protected void close() { closed = true; }

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
	{
		if (endpoint.getDirection() != UsbConstants.USB_DIR_IN)
			return super.bulkTransfer(endpoint, buffer, length, timeout);
		try
		{
			while (!closed)
			{
				byte[] data = m_incoming.poll(10, TimeUnit.MILLISECONDS);
				if (data != null)
				{
					int n = Math.min(data.length, length);
					System.arraycopy(data, 0, buffer, 0, n);
					return n;
				}
			}
		}
		catch (InterruptedException e)
		{
		}
		return -1;
	}
}
