/*
 * Callback for a detached USB device; MidiSidekick implements it to stop MIDI reading and close
 * the connection.
 */
package com.ralsatia.caustic.midi;

import android.hardware.usb.UsbDevice;

public interface OnMidiDeviceDetachedListener
{
	/**
	 * MidiSidekick's Stop also calls this directly with its current device.
	 */
	void onDeviceDetached( UsbDevice in_device );
}
