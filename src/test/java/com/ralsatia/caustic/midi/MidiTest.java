/*
 * Builds USB devices by hand, adds them to the shadow UsbManager and turns MIDI on with a return
 * code, so the activity's scanner thread finds them and asks for permission. The test then answers
 * as the system would, through the scanner's own permission intent. It moves bytes both ways over
 * the shadow connection, then detaches the device by broadcast or turns MIDI off.
 */
package com.ralsatia.caustic.midi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.ralsatia.caustic.AppTest;
import com.ralsatia.caustic.ShadowCausticNative;

import java.io.DataInputStream;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** USB MIDI, with the test in the system's part: devices, permission answers, detaching. */
public class MidiTest extends AppTest
{
	private static UsbDevice device(int interfaceClass, int subclass)
	{
		return device(interfaceClass, subclass, "/dev/bus/usb/001/002");
	}

	private static UsbDevice device(int interfaceClass, int subclass, String name)
	{
		// Audio class with subclass 3 is USB MIDI streaming; the one interface has 64-byte bulk
		// endpoints, IN 0x81 and OUT 0x02.
		UsbInterface itf = new UsbInterface(0, 0, "midi", interfaceClass, subclass, 0);
		itf.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(0, "config", 0, 0);
		config.setInterfaces(new UsbInterface[] { itf });
		return new UsbDevice.Builder(name, 0x1234, 1, 0, 0, 0, "maker", "keys", "1", new UsbConfiguration[] { config }, "1", false, false, true, false, false)
				.build(new IUsbSerialReader.Stub() { public String getSerial(String pkg) { return "1"; } });
	}

	private MidiSidekick sidekick()
	{
		return ReflectionHelpers.getField(activity, "m_MIDISidekick");
	}

	private USBConnectionScanner scanOn(UsbDevice... devices)
	{
		launch(null);
		for (UsbDevice device : devices)
			shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, false);
		// 1 << 11 with bit 0 set turns MIDI on; 1 << 11 alone turns it off.
		code(1 << 11 | 1);
		return ReflectionHelpers.getField(sidekick(), "m_MIDIScanner");
	}

	/** The user grants the permission asked for, and the system answers through the app's intent. */
	private ShadowMidiUsbConnection connect(UsbDevice device) throws Exception
	{
		USBConnectionScanner scanner = scanOn(device);
		// Answers only once the scanner is waiting, in the order the system would.
		until(() -> scanner.m_bWaitingForAnswer);
		// Sends the scanner's own permission PendingIntent with the device and a granted flag, in
		// the shape of the system's answer.
		ReflectionHelpers.<PendingIntent>getField(scanner, "m_PermissionIntent").send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		until(() -> told.contains("nativeSetMIDIDeviceConnected true"));
		return Shadow.extract(ReflectionHelpers.getField(sidekick(), "deviceConnection"));
	}

	@Test
	public void aGrantedMidiDeviceCarriesBytesBothWaysUntilDetached() throws Exception
	{
		UsbDevice device = device(UsbConstants.USB_CLASS_AUDIO, 3);
		ShadowMidiUsbConnection wire = connect(device);
		assertTrue(told.contains("nativeInitMIDIOut"));

		// A four-byte USB MIDI event packet: cable 0 note on, then 0x90 60 100. The engine gets
		// each byte unsigned, so 0x90 arrives as 144, not -112.
		wire.deviceSends(new byte[] { 0x09, (byte)0x90, 60, 100 });
		until(() -> told.contains("nativeOnMIDIMessage 9 144 60 100"));
		// Bytes queued on the shadow MIDI device come out of the connection's outgoing stream in
		// the same order.
		ShadowMidiDevice.outgoing.addAll(List.of((byte)0x08, (byte)0x80, (byte)60, (byte)0));
		byte[] out = new byte[4];
		new DataInputStream(wire.getOutgoingDataStream()).readFully(out);
		assertArrayEquals(new byte[] { 0x08, (byte)0x80, 60, 0 }, out);

		// Detaching disconnects the engine and closes the connection; turning MIDI off then clears
		// the scanner's run flag, and its thread ends.
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		idle();
		assertTrue(told.contains("nativeSetMIDIDeviceConnected false"));
		assertTrue(wire.closed);
		USBConnectionScanner scanner = ReflectionHelpers.getField(sidekick(), "m_MIDIScanner");
		code(1 << 11);
		assertFalse(scanner.m_bRun);
		until(() -> !scanner.isAlive());
	}

	@Test
	public void midiOffLetsTheDeviceGoAndMidiOnFindsItAgain() throws Exception
	{
		ShadowMidiUsbConnection wire = connect(device(UsbConstants.USB_CLASS_AUDIO, 3));
		code(1 << 11);
		assertTrue(told.contains("nativeSetMIDIDeviceConnected false"));
		assertTrue(wire.closed);
		code(1 << 11 | 1);
		USBConnectionScanner scanner = ReflectionHelpers.getField(sidekick(), "m_MIDIScanner");
		until(() -> scanner.m_bWaitingForAnswer);
	}

	@Test
	public void twoMidiDevicesAreAskedForOneAtATime() throws Exception
	{
		// Of two MIDI devices only one is asked for: the first the UsbManager lists.
		USBConnectionScanner scanner = scanOn(device(UsbConstants.USB_CLASS_AUDIO, 3, "/dev/bus/usb/001/002"), device(UsbConstants.USB_CLASS_AUDIO, 3, "/dev/bus/usb/001/003"));
		until(() -> scanner.m_bWaitingForAnswer);
		assertSame(context.getSystemService(UsbManager.class).getDeviceList().values().iterator().next(), sidekick().m_testDevice);
	}

	@Test
	public void aDeviceWithoutMidiIsNotAskedFor() throws Exception
	{
		UsbDevice keyboard = device(UsbConstants.USB_CLASS_HID, 1);
		USBConnectionScanner scanner = scanOn(keyboard);
		// Waits until the scanner has seen the keyboard, then runs the looper to check that it
		// still did not ask.
		until(() -> ReflectionHelpers.<Set<UsbDevice>>getField(scanner, "m_connectedDevices").contains(keyboard));
		idle();
		assertFalse(scanner.m_bWaitingForAnswer);
	}
}
