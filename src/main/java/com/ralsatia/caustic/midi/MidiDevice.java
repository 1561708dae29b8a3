package com.ralsatia.caustic.midi;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 *
 * Claims a USB MIDI interface and reads its input endpoint on a background thread,
 * passing the received data to native code.
 * 
 * Call {@link #start()} to begin reading and {@link #stop()} to end it.
 * 
 */
public class MidiDevice {

	private native static void nativeInitMIDIOut();
	private native static void nativeOnMIDIMessage(byte[] buffer, int length);
	private native static int nativeGetMIDIMessages(byte[] buffer, int length);
    	
	// objects held while reading/writing a MIDI device.
	final UsbDeviceConnection deviceConnection;
	UsbEndpoint inputEndpoint;
	UsbEndpoint outputEndpoint;
	
	private final InputReaderThread m_readThread;
	private OutputWriterThread m_writeThread;
	
	public MidiDevice(UsbDeviceConnection connection, UsbInterface midiInterface) throws IllegalArgumentException {
		// gather input/output endpoints for given device.
		deviceConnection = connection;
		// Passing true forces any kernel driver off the interface so this connection can run
		// transfers on it.
		deviceConnection.claimInterface(midiInterface, true);
		
		m_readThread = new InputReaderThread();
		m_writeThread = null;

		inputEndpoint = null;
		outputEndpoint = null;
		
		// find input/output endpoints
		for (int i = 0; i < midiInterface.getEndpointCount(); i++) {
			UsbEndpoint ep = midiInterface.getEndpoint(i);
						
			// If several endpoints share a direction, the last one listed wins.
			if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
				inputEndpoint = ep;
			}
			if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
				outputEndpoint = ep;
			}
		}
		
		// Only input is required; outputEndpoint may stay null.
		if (inputEndpoint == null) {
			throw new IllegalArgumentException("Input endpoint was not found.");
		}

		// The engine's outgoing MIDI goes to the output endpoint where there is one.
		if (outputEndpoint != null) {
			m_writeThread = new OutputWriterThread(deviceConnection, outputEndpoint);
			nativeInitMIDIOut();
		}
	}


	/**
	 * A Thread can be started only once, so after stop() a new MidiDevice is needed to read again.
	 */
	public void start() {
		m_readThread.start();
		if( m_writeThread != null )
			m_writeThread.start();
	}

	public void stop() {
		// This only raises the flag. With a timeout of 0 the read blocks until data arrives, so
		// the reader sees the flag after its next transfer returns.
		synchronized( m_readThread )
		{
			m_readThread.stopFlag = true;
		}
		if( m_writeThread != null )
		{
			synchronized( m_writeThread )
			{
				m_writeThread.stopFlag = true;
			}
		}
	}

	private class InputReaderThread extends Thread {

		private byte[] readBuffer;
		public boolean stopFlag;
		
		public InputReaderThread() {
			// One read takes at most 64 bytes; native code receives only the count actually
			// transferred.
			readBuffer = new byte[64];
			stopFlag = false;
		}

		@Override
		public void run() {		
			while( true )
			{
				synchronized( this )
				{
					if( stopFlag )
						break;
				}
				
				
				if( inputEndpoint == null )
					continue;
				
				
				// read pending data from the input pipe
				int transferredBytes = deviceConnection.bulkTransfer(inputEndpoint, readBuffer, readBuffer.length, 0);

				// Zero or negative results carry no data and are dropped, and the loop reads
				// again.
				if (transferredBytes > 0) {
					 nativeOnMIDIMessage(readBuffer, transferredBytes);
				}
			}
		}	
	}
	private class OutputWriterThread extends Thread {
		
		UsbDeviceConnection m_UsbConn;
		UsbEndpoint m_outEP;
		private byte[] writeBuffer;
		public boolean stopFlag;

		public OutputWriterThread(UsbDeviceConnection conn, UsbEndpoint ep) {
			m_UsbConn = conn;
			m_outEP = ep;
			// The buffer is sized to one packet, so each batch from native code fits in one bulk
			// transfer.
			writeBuffer = new byte[m_outEP.getMaxPacketSize()];
			stopFlag = false;
		}

		@Override
		public void run() {	
			while( true )
			{
				synchronized( this )
				{
					if( stopFlag )
						break;
				}
				
				if( inputEndpoint == null )
					continue;
				
				
				// fetch pending outgoing messages from native code and send them
			    int msgSize = nativeGetMIDIMessages(writeBuffer, writeBuffer.length);
			    
			    if (msgSize > 0)
			    {
			        m_UsbConn.bulkTransfer(m_outEP, writeBuffer, msgSize, 0);
			    }
			}
		}
	}
}
