package com.ralsatia.caustic.midi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Polls the USB device list once a second and asks permission for each new MIDI-capable device,
 * one request at a time. Granted devices go to the sidekick.
 */
class USBConnectionScanner extends Thread
{
	private final BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver()
	{
	    public void onReceive( Context context, Intent intent )
	    {
	        // An answer is recorded whether granted or not. Clearing the waiting flag lets the
	        // next scan reach the same device again, and the UI runnable then consumes the answer.
	        if( ACTION_USB_PERMISSION.equals(intent.getAction()) )
	        {
	            synchronized (this)
	            {
	                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	                
	                if( intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) )
	                {
	                    if( device != null )
	                    {
	                    	m_bPermissionGranted = true;
	                    }
	                    
	                }
	            	m_bGotAnswer = true;
	            }
	            m_bWaitingForAnswer = false;
	        }
	        
	    }

	};
	
	public boolean m_bRun;
	public boolean m_bGotAnswer;
	public boolean m_bPermissionGranted;
	public boolean m_bWaitingForAnswer;

	private UsbManager m_USBMan;
	private Collection<UsbDevice> m_connectedDevices;
	private UsbDevice m_deviceUnderTest;
	private MidiSidekick m_Sidekick;
	private PendingIntent m_PermissionIntent;
	
	private static final String ACTION_USB_PERMISSION = "com.ralsatia.caustic.USB_PERMISSION";
	
	USBConnectionScanner( MidiSidekick in_Sidekick )
	{
		m_Sidekick = in_Sidekick;
		m_bRun = true;
		m_bGotAnswer = false;
		m_bPermissionGranted = false;
		m_bWaitingForAnswer = false;
		
		m_connectedDevices = Collections.synchronizedSet(new HashSet<UsbDevice>());
		m_USBMan = (UsbManager) in_Sidekick.GetActivity().getSystemService(in_Sidekick.GetActivity().USB_SERVICE);
	}

	@Override
	public void run()
	{
		m_PermissionIntent = PendingIntent.getBroadcast( m_Sidekick.GetActivity(), 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		m_Sidekick.GetActivity().registerReceiver(mUsbPermissionReceiver, filter);
		
		// Stop clears m_bRun; the loop exits after its current sleep.
		while(m_bRun)
		{
			// Keep looping if there are no devices yet
			HashMap<String, UsbDevice> deviceList = m_USBMan.getDeviceList();
			
			if( !deviceList.isEmpty() )
			{
				// keep scanning if we're not waiting on permission for a MIDI device
				if( !m_bWaitingForAnswer )
				{
					for( UsbDevice device : deviceList.values() )
					{
						// If we've seen this one before, check next one
						if( m_connectedDevices.contains(device) )
							continue;
							
						// Check to see if this is a MIDI device. We use this value determine whether
						//  or not to request permission from the user on this USB device.
						//  Rather than retaining references to 'UsbInterface's or not.
						if( UsbDeviceUtils.findMidiInterface(device) == null )
						{
							// Non-MIDI devices are marked seen so each is inspected only once.
							m_connectedDevices.add( device );
							continue;
						}
						else
						{
							// This device produces MIDI. On the UI thread, either handle the
							//  answer already received or request permission for it.
							m_deviceUnderTest = device;
							
							// The first pass for a device requests permission and sets the waiting
							// flag. Once the answer arrives, the next pass records the device and
							// hands it over only if permission was granted.
							m_Sidekick.GetActivity().runOnUiThread(new Runnable()
							{
								public void run()
								{									
									m_Sidekick.m_testDevice = m_deviceUnderTest;
									if( m_bGotAnswer )
									{
										m_connectedDevices.add( m_deviceUnderTest );
										
										if( m_bPermissionGranted )
										{
											m_Sidekick.onHandleDeviceFound();
										}
										
										// Reset so the next device starts with no stored answer.
										m_bPermissionGranted = false;
										m_bGotAnswer = false;
									}
									else
									{
										m_bWaitingForAnswer = true;
										m_USBMan.requestPermission(m_deviceUnderTest, m_PermissionIntent);
									}
								}
							} );
							// One device at a time: the runnable reads m_deviceUnderTest later
							break;
						}
					}
					
				}
			}
			
			try
			{
				// An interrupt only ends the sleep early.
				this.sleep( 1000 );
			}
			catch( InterruptedException ex )
			{
			}
		}
	}
	
	public void unregister()
	{
		m_Sidekick.GetActivity().unregisterReceiver(mUsbPermissionReceiver);
	}
}
