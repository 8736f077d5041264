/*
 * Opens an RFCOMM socket to the serial-port service on a worker thread, then reads from it on that
 * same thread, posting state changes, the device name, each read and any failure or loss to the
 * Handler. The object's monitor guards state and worker. socket is volatile so stop() on another
 * thread can close it and unblock a pending connect or read. Each connect first calls stop(), and
 * a worker reports an error only while it is still the current worker, so an old thread stays
 * silent.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * Classic Bluetooth serial (SPP/RFCOMM) link: connects on a thread of its own, then reads until
 * the link breaks, reporting to the Handler as ConnectionMode says.
 */
public class BluetoothConnection implements ConnectionMode {

    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler handler;
    private final Mode mode;
    private volatile int state = STATE_NONE;
    private volatile BluetoothSocket socket;
    private Thread worker;

    public BluetoothConnection(Handler handler, Mode mode) {
        this.handler = handler;
        this.mode = mode;
    }

    @Override
    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState) {
        state = newState;
        // Each state change is posted with the new state as arg1.
        handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }

    @Override
    public synchronized void connect(final String address) {
        // Ends any earlier link first; its worker then sees that it is no longer the current
        // worker and reports nothing.
        stop();
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter or a malformed address fails at once, before the state ever becomes
        // CONNECTING.
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            handler.obtainMessage(MESSAGE_CONNECTION_FAILED).sendToTarget();
            return;
        }
        setState(STATE_CONNECTING);
        worker = new Thread("bt-serial") {
            @Override
            public void run() {
                BluetoothDevice device = adapter.getRemoteDevice(address);
                try {
                    BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Published before the blocking connect so that stop() can close it meanwhile,
                    // which makes connect throw.
                    socket = s;
                    s.connect();
                    // If stop() or a newer connect cleared or replaced the socket during connect,
                    // this link is unwanted and is closed without any message.
                    if (socket != s) {
                        s.close();
                        return;
                    }
                    setState(STATE_CONNECTED);
                    handler.obtainMessage(MESSAGE_DEVICE_NAME, device.getName()).sendToTarget();
                    // read returns only by throwing, so both a broken and an ended stream arrive
                    // in the catch below.
                    read(s.getInputStream());
                } catch (IOException | SecurityException e) {
                    synchronized (BluetoothConnection.this) {
                        // Tells a lost link (it had connected) from a failed attempt.
                        boolean wasConnected = BluetoothConnection.this.getState() == STATE_CONNECTED;
                        if (worker == this) {
                            // not stopped by stop() or replaced by connect()
                            closeSocket();
                            // Set directly rather than through setState, so no state-change
                            // message is posted; only the lost or failed message goes out.
                            state = STATE_NONE;
                            handler.obtainMessage(wasConnected ? MESSAGE_CONNECTION_LOST : MESSAGE_CONNECTION_FAILED).sendToTarget();
                        }
                    }
                }
            }
        };
        worker.start();
    }

    private void read(InputStream in) throws IOException {
        // STRING mode posts each line without its terminator, with its length as arg1; otherwise
        // raw chunks are posted.
        if (mode == Mode.STRING) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
            String line;
            while ((line = reader.readLine()) != null) {
                handler.obtainMessage(MESSAGE_READ, line.length(), -1, line).sendToTarget();
            }
        } else {
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                // Copied because the next read reuses the buffer while the handler may still be
                // processing the earlier message.
                byte[] chunk = new byte[n];
                System.arraycopy(buffer, 0, chunk, 0, n);
                handler.obtainMessage(MESSAGE_READ, n, -1, chunk).sendToTarget();
            }
        }
        // A normal end of stream is turned into an error so the caller reports the link as lost.
        throw new IOException("end of stream");
    }

    private void closeSocket() {
        BluetoothSocket s = socket;
        // Cleared before closing so a worker still in connect sees that its socket is no longer
        // current.
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    public synchronized void stop() {
        closeSocket();
        worker = null;
        // A state change is posted only when the state actually changes.
        if (state != STATE_NONE) {
            setState(STATE_NONE);
        }
    }
}
