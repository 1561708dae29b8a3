package com.ralsatia.caustic.midi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for libcaustic's custom MIDI vendor setting, which it leaves unset: -1, no vendor.
 */
@Implements(UsbDeviceUtils.class)
@DoNotInstrument
public class ShadowUsbDeviceUtils
{
	@Implementation protected static int nativeGetCustomVendorId() { return -1; }
}
