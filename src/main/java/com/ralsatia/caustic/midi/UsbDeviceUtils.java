package com.ralsatia.caustic.midi;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class UsbDeviceUtils {

	/**
	 * 
	 * @param device a USB device
	 * @return the streaming interface for MIDI input if the given USB device supports MIDI, otherwise null is returned.
	 */
	public static UsbInterface findMidiInterface(UsbDevice device) {
		// USB device might be anything from Keyboard to external audio to a MIDI controller.
		// We are looking for devices with 'midiInterface' of USB class 1 and subclass 3.
		UsbInterface midiInterface = null;
		int interfaceCount = device.getInterfaceCount();

		// look through all interfaces to determine if this USB device supports MIDI
		for (int i = 0; i < interfaceCount; i++) {
			UsbInterface itf = device.getInterface(i);

			if (itf.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO && itf.getInterfaceSubclass() == 3) {
				// we have a MIDI interface
				return itf;
			}
		}
		
		// For known vendors, accept the first interface with a bulk or interrupt input endpoint
		final int iVendorID = device.getVendorId();
		
		if( iVendorID == 0x582 ||
		    iVendorID == nativeGetCustomVendorId() )
		{
			for( int i = 0; i < interfaceCount; i++ )
			{
				UsbInterface itf = device.getInterface(i);
				
				final int endpointCount = itf.getEndpointCount();
				for( int j = 0; j < endpointCount; j++ )
				{
					UsbEndpoint ep = itf.getEndpoint(j);
					
					// Picks the first interface with a bulk or interrupt IN endpoint.
					if( ( ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK || ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT ) &&
						ep.getDirection() == UsbConstants.USB_DIR_IN )
					{	
						midiInterface = itf;
						// This leaves only the endpoint loop; the check below stops the interface
						// loop.
						break;
					}
				}
				
				if( midiInterface != null )
					break;
			}
		}
		
		
		// Null when neither rule matches.
		return midiInterface;
	}
	private static native int nativeGetCustomVendorId();
}
