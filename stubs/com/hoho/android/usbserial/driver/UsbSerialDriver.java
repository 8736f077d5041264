package com.hoho.android.usbserial.driver;

import java.io.IOException;

/**
 * Stand-in for usb-serial-for-android's UsbSerialDriver (not served): a serial port on a USB
 * device. Only the members the app calls. The host has no USB serial chips, so a driver here is a
 * pipe: data a test feeds with {@link #feed} is what {@link #read} returns.
 */
public abstract class UsbSerialDriver {

    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final java.util.concurrent.LinkedBlockingQueue<byte[]> incoming = new java.util.concurrent.LinkedBlockingQueue<>();
    private boolean open;
    private int baudRate;

    public void open() throws IOException {
        open = true;
    }

    public void close() throws IOException {
        open = false;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (!open) {
            throw new IOException("port not open");
        }
        this.baudRate = baudRate;
    }

    public int getBaudRate() {
        return baudRate;
    }

    /** Reads what has arrived into dest, waiting up to timeoutMillis; 0 when nothing came. */
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        if (!open) {
            throw new IOException("port closed");
        }
        try {
            byte[] chunk = incoming.poll(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (chunk == null) {
                return 0;
            }
            int n = Math.min(chunk.length, dest.length);
            System.arraycopy(chunk, 0, dest, 0, n);
            return n;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public int write(byte[] src, int timeoutMillis) throws IOException {
        if (!open) {
            throw new IOException("port closed");
        }
        return src.length;
    }

    /** What the device at the other end sends (for tests). */
    public void feed(byte[] data) {
        incoming.add(data.clone());
    }
}
