package unnamed;

/**
 * A link to an external Bluetooth device (classic serial or BLE GATT). It reports to the owner's
 * Handler: 8881 state changed (arg1 the state), 8882 data read (arg1 the length, obj the bytes, or
 * the text line in STRING mode), 8884 device name (obj), 8885 connection failed, 8886 connection
 * lost, 8887 signal or battery level (arg1).
 */
public interface ConnectionMode {

    /** How read data is handed on: raw byte chunks or text lines. */
    enum Mode { ARRAYBYTE, STRING }

    int STATE_NONE = 9990;
    int STATE_CONNECTING = 9992;
    int STATE_CONNECTED = 9993;

    int MESSAGE_STATE_CHANGE = 8881;
    int MESSAGE_READ = 8882;
    int MESSAGE_DEVICE_NAME = 8884;
    int MESSAGE_CONNECTION_FAILED = 8885;
    int MESSAGE_CONNECTION_LOST = 8886;
    int MESSAGE_LEVEL = 8887;

    /** Connects to the device with the given address (a previous link is closed). */
    void connect(String address);

    /** Closes the link; no lost message follows. */
    void stop();

    /** STATE_NONE, STATE_CONNECTING or STATE_CONNECTED. */
    int getState();
}
