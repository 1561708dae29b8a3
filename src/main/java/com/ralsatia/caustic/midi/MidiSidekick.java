package com.ralsatia.caustic.midi;

import android.app.Activity;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Owns the scanner thread and the detach receiver, and holds at most one open MIDI device and
 * connection at a time.
 */
public class MidiSidekick implements OnMidiDeviceDetachedListener{

	private Activity m_Activity;
	private UsbMidiBroadcastReceiver usbReceiver = null;
	private UsbDeviceConnection deviceConnection = null;
	private MidiDevice midiDevice = null;
	private USBConnectionScanner m_MIDIScanner = null;
	public UsbDevice m_testDevice = null;
	
	public MidiSidekick( Activity in_Activity )
	{
		m_Activity = in_Activity;
	}
	
	public Activity GetActivity() { return m_Activity; }
	
	public boolean IsStarted() { return ( m_MIDIScanner != null && m_MIDIScanner.isAlive() ); }
	
	/**
	 * Each call creates a new scanner; both receivers registered here must be unregistered by Stop
	 * on the same Activity.
	 */
	public void Start()
	{
		m_MIDIScanner = new USBConnectionScanner(this);
		m_MIDIScanner.start();
		
		// Dynamic registration of the detach BroadcastReceiver
		usbReceiver = new UsbMidiBroadcastReceiver(this);
		final IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		m_Activity.registerReceiver(usbReceiver, filter);
	}
	
	/**
	 * Must follow Start, since m_MIDIScanner is null before that and after Stop. The scanner ends
	 * after its current sleep. An open device is let go as on detach; the next Start finds it again.
	 */
	public void Stop()
	{
		m_MIDIScanner.m_bRun = false;
		m_MIDIScanner.unregister();
		m_MIDIScanner = null;
		m_Activity.unregisterReceiver(usbReceiver);
		if( midiDevice != null )
			onDeviceDetached(m_testDevice);
	}
	
	/**
	 * Uses m_testDevice, which the scanner sets on the UI thread just before calling this.
	 */
	public void onHandleDeviceFound()
    {
		// USB device might be anything from Keyboard to external audio to a MIDI controller.
		UsbInterface midiInterface = UsbDeviceUtils.findMidiInterface(m_testDevice);
		
		if (midiInterface == null) {
			// this device does not have any hardware MIDI interfaces
			return;
		}
		
		onDeviceAttached(m_testDevice, midiInterface);
    }
	
	private final void onDeviceAttached(UsbDevice device, UsbInterface midiInterface)
	{
		UsbManager usbManager = (UsbManager) m_Activity.getSystemService(m_Activity.USB_SERVICE);
		try
		{
			// A null result or an exception from openDevice skips the setup below.
			deviceConnection = usbManager.openDevice(device);
		}
		catch( Exception ex )
		{
		}
		
		if( deviceConnection != null )
		{
			try
			{
				// Throws when the interface has no input endpoint, in which case nothing is
				// started and native code is not notified.
				midiDevice = new MidiDevice(deviceConnection, midiInterface);
				midiDevice.start();

				// Notify native code of device connection
				MidiSidekick.nativeSetMIDIDeviceConnected(true);
			}
			catch( IllegalArgumentException ex )
			{
			}
		}
	}
	
	@Override
	public final void onDeviceDetached(UsbDevice device)
	{
		if( midiDevice != null )
		{
			midiDevice.stop();
			
			// Notify native code of MIDI device disconnection
			MidiSidekick.nativeSetMIDIDeviceConnected(false);
		}
		
		if( deviceConnection != null )
		{
			// The interface is found again from the device so the one MidiDevice claimed can be
			// released.
			UsbInterface midiInterface = UsbDeviceUtils.findMidiInterface(device);
			
			if( midiInterface != null )
				deviceConnection.releaseInterface(midiInterface);
			
			deviceConnection.close();
		}
		
		midiDevice = null;
	}
    
	private static native void nativeSetMIDIDeviceConnected( boolean in_bConnected );
}
