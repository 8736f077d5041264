package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for usb-serial-for-android's UsbSerialProber (not served): finds the serial drivers of
 * an attached USB device. The host has no USB chips to recognise, so the drivers of a device are
 * the ones a test attached with {@link #attach}.
 */
public final class UsbSerialProber {

    private static final HashMap<String, List<UsbSerialDriver>> drivers = new HashMap<>();

    private UsbSerialProber() {
    }

    /** The serial drivers for the device (by its device name); empty when none is known. */
    public static synchronized List<UsbSerialDriver> probeSingleDevice(UsbManager manager, UsbDevice device) {
        List<UsbSerialDriver> list = drivers.get(device.getDeviceName());
        return list == null ? new ArrayList<UsbSerialDriver>() : new ArrayList<>(list);
    }

    /** Makes the device offer the driver (for tests). */
    public static synchronized void attach(String deviceName, UsbSerialDriver driver) {
        List<UsbSerialDriver> list = drivers.get(deviceName);
        if (list == null) {
            drivers.put(deviceName, list = new ArrayList<>());
        }
        list.add(driver);
    }

    public static synchronized void detachAll() {
        drivers.clear();
    }
}
