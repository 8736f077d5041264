package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.io.IOException;

/**
 * Stand-in for usb-serial-for-android's SerialInputOutputManager (not served): a Runnable that
 * reads the driver until stopped and hands each chunk to the listener.
 */
public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialDriver driver;
    private final Listener listener;
    private volatile boolean running;

    public SerialInputOutputManager(UsbSerialDriver driver, Listener listener) {
        this.driver = driver;
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    /**
     * Unlike the library's run, starting a second run while one is going does not throw
     * IllegalStateException. Only an IOException from the driver reaches onRunError, and other
     * exceptions escape run.
     */
    @Override
    public void run() {
        running = true;
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int n = driver.read(buffer, 200);
                if (n > 0 && running) {
                    byte[] data = new byte[n];
                    System.arraycopy(buffer, 0, data, 0, n);
                    listener.onNewData(data);
                }
            }
        } catch (IOException e) {
            running = false;
            listener.onRunError(e);
        }
    }
}
