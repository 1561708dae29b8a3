/*
 * Passes the UsbDevice from each received intent's EXTRA_DEVICE extra to the listener given at
 * construction. onReceive does not look at the intent's action, so the filter it is registered
 * with decides which broadcasts reach it.
 */
package com.ralsatia.caustic.midi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

/**
 * Registered for UsbManager.ACTION_USB_DEVICE_DETACHED; hands the detached device to the listener.
 */
public class UsbMidiBroadcastReceiver extends BroadcastReceiver
{
	private final OnMidiDeviceDetachedListener m_Listener;

	public UsbMidiBroadcastReceiver( OnMidiDeviceDetachedListener in_Listener )
	{
		m_Listener = in_Listener;
	}

	@Override
	public void onReceive( Context context, Intent intent )
	{
		// An intent without EXTRA_DEVICE hands the listener null.
		m_Listener.onDeviceDetached( intent.getParcelableExtra(UsbManager.EXTRA_DEVICE) );
	}
}
