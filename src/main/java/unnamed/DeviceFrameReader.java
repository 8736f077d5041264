/*
 * Turns bytes from a USB serial device into text frames that start with '$' or '!' and end with
 * '*' plus two bytes, and posts each frame to an Android Handler. connect opens and configures the
 * device and calls start, which puts a new SerialInputOutputManager on a single-thread executor.
 * Its listener feeds each chunk to processBytes, which gathers bytes in a 1024-byte buffer and
 * cuts out complete frames. disconnect stops the manager, shuts the executor down and closes the
 * device.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@TargetApi(9)
public class DeviceFrameReader {

    public final String logTag = DeviceFrameReader.class.getSimpleName();
    public Handler handler;

    /**
     * Static, so the opened device is shared by all instances and is cleared by any instance's
     * disconnect.
     */
    public static UsbSerialDriver device;

    public int bufferSize;
    public final int bufferCapacity = 1024;
    public byte[] buffer = new byte[bufferCapacity];

    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public SerialInputOutputManager ioManager;

    public final SerialInputOutputManager.Listener listener = new SerialInputOutputManager.Listener() {

        @Override
        public void onNewData(final byte[] data) {
            // Called from the manager's read loop on the executor thread.
            processBytes(data, data.length);


        }

        @Override
        public void onRunError(final Exception e) {
            Log.d(logTag, "Runner stopped.");
        }
    };


    public final void processBytes(byte[] data, int len) {
        // On overflow the held bytes and this chunk are both dropped, so the next chunk starts
        // again with the start-char search.
        if (bufferSize + len >= bufferCapacity) {
            // too much for buffer
            bufferSize = 0;
            return;
        }

        int offset = 0;
        // ignore everything before first start char '$' or '!'
        if (bufferSize == 0) {
            // Skipping happens only when no frame is in progress, so "xx$AB" is stored as "$AB".
            while (offset < len && data[offset] != (byte)'$' && data[offset] != (byte)'!')
                offset++;
        }

        // copy all data to buffer
        int bytesToCopy = len - offset;
        System.arraycopy(data, offset, buffer, bufferSize, bytesToCopy);
        bufferSize += bytesToCopy;


        // test and extract frames
        int start = 0;
        do  {
            // find ending '*'
            start = 0;
            int max = bufferSize-2; // leaves room for the '*' plus two following digits
            while (start < max && buffer[start] != (byte)'*')
                start++;
            if (start >= max) {
                // no ending '*' found
                start = 0;
            }
            // continue jumps to the while test, where start is 0, so the loop ends until more data
            // arrives.
            if (start <= 0) {
                // else not enough data received in one packet
                // waiting for more data
                continue;
            }

            // found ending '*'
            final String received = new String(Arrays.copyOfRange(buffer, 0, start+3), Charset.forName("US-ASCII")).trim();
            // Example: "$AB,1*7F" (8 bytes) gives max 6 and '*' at 5, so bytes 0 to 7 form the
            // frame and bufferSize becomes 0.
            postFrame(received);

            // move all remaining data in buffer to begin (if any)
            System.arraycopy(buffer, start+3, buffer, 0, bufferSize-(start+3));
            // Bytes after the two trailing bytes stay at the front for the next pass, which may
            // cut another frame from the same chunk.
            bufferSize -= start+3;

        } while(start > 0);

    }


    public final void start() {
        stopIoManager();
        startIoManager();
    }

    public boolean connect(UsbSerialDriver device, Handler handler,
                           int baudRate, int dataBits, int stopBits, int parity) {
        this.handler = handler;
        // Assigned before the null check, so passing null also clears a previously set device.
        DeviceFrameReader.device = device;
        if (DeviceFrameReader.device == null) {

            return false;
        }

        try {
            DeviceFrameReader.device.open();
            DeviceFrameReader.device.setParameters(baudRate, dataBits, stopBits, parity);

        } catch (IOException e) {
            Log.e(logTag, "Error setting up device: " + e.getMessage(), e);

            try {
                DeviceFrameReader.device.close();
            } catch (IOException e1) {
                // ignore
            }
            // Cleared so that startIoManager does nothing until a later connect succeeds.
            DeviceFrameReader.device = null;
            return false;
        }
        start();

        return true;
    }



    public final void startIoManager() {
        if (device != null) {
            Log.i(logTag, "Starting io manager ..");

            ioManager = new SerialInputOutputManager(device, listener);
            // disconnect shuts the executor down, and a shut-down executor rejects submissions, so
            // a new one is made on reconnect.
            if (executor.isShutdown()) {
                executor = Executors.newSingleThreadExecutor();
            }
            executor.submit(ioManager);
        }
    }

    public void disconnect() {
        stopIoManager();
        executor.shutdown();
        if (DeviceFrameReader.device != null) {
            try {
                DeviceFrameReader.device.close();
            } catch (IOException e) {
                // ignore
            }
            DeviceFrameReader.device = null;
        }
    }

    public final void stopIoManager() {
        if (ioManager != null) {
            Log.i(logTag, "Stopping io manager ..");


            ioManager.stop();
            // Nulling the field makes a second stop a no-op.
            ioManager = null;
        }
    }

    public final void postFrame(String frame) {
        if (handler != null) {
            // message code for a received frame
            Message m = handler.obtainMessage(8882);
            m.obj = frame;
            m.arg1 = frame.length();
            m.sendToTarget();
        }
    }
}
