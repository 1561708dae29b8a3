package com.ralsatia.caustic.midi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for libcaustic's custom MIDI vendor setting: -1, no vendor, unless set.
 */
@Implements(UsbDeviceUtils.class)
@DoNotInstrument
public class ShadowUsbDeviceUtils
{
	public static int customVendorId = -1;

	@Resetter
	public static void reset() { customVendorId = -1; }

	@Implementation protected static int nativeGetCustomVendorId() { return customVendorId; }
}
