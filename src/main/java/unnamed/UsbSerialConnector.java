/*
 * Manages one shared USB serial connection through a lazily created singleton. open scans the
 * attached devices. For a device without permission it requests permission and returns at once,
 * and on a grant permissionReceiver calls open again with the same handler. For a permitted device
 * it probes drivers, keeps the first DeviceFrameReader that connects, and starts listening for
 * detach broadcasts. Failures and detach are reported to the handler as empty messages, and open,
 * close and permissionReceiver change shared state under the instance's monitor.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.obdera.oruxmaps.Aplicacion;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@TargetApi(12)
public class UsbSerialConnector {
    public UsbManager usbManager;
    public UsbDevice device;
    public DeviceFrameReader port;
    /**
     * connected is true once a port is open and also while a permission request is outstanding.
     * permissionPending marks that request so open does not send a second one.
     */
    public boolean connected, permissionPending;
    public Handler handler;
    public static final String TAG = "mapapp--" + UsbSerialConnector.class.getSimpleName() + "->";
    public Aplicacion app = Aplicacion.instance;

    public static UsbSerialConnector instance;

    // Singleton class implementation
    public static UsbSerialConnector getInstance() {
        if (instance == null)
            instance = new UsbSerialConnector();
        return instance;
    }

    /**
     * Handles the answer to requestUsbPermission and unregisters itself first, since it is
     * registered anew for each request. If close ran meanwhile, connected is false and the answer
     * is ignored. On a grant it calls open again, which now has permission and probes the device.
     */
    public final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.android.example.USB_PERMISSION".equals(action)) {
                synchronized (UsbSerialConnector.this) {
                    app.unregisterReceiver(permissionReceiver);
                    permissionPending = false;
                    if (!connected) return;
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (!open(handler)) {
                            connected=false;
                            // open failed
                            if (handler!=null) handler.sendEmptyMessage(14935027);
                        }
                    } else {
                        Log.d(TAG, "permission denied for device " + device);
                        connected=false;
                        // permission denied
                        if (handler!=null) handler.sendEmptyMessage(14893875);
                    }
                }
            }
        }
    };

    // Detach events receiver
    public BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                String deviceName = ((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)).getDeviceName();
                // The port is disconnected only if the detached device is ours, and only then are
                // port and device cleared.
                if (device!=null && port!=null && device.getDeviceName().equals(deviceName)) {
                    port.disconnect();
                    port = null;
                    device = null;
                    // device detached
                    if (handler!=null) handler.sendEmptyMessage(14935011);
                    AlarmHelper.setSource(null);
                }
            }
        }
    };

    /**
     * The receiver is registered before requestPermission so the answering broadcast, which
     * carries the same action string the filter matches, is caught.
     */
    public final void requestUsbPermission(Context context, UsbManager usbManager, UsbDevice device) {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                new Intent("com.android.example.USB_PERMISSION"), 0);
        final IntentFilter intentFilter = new IntentFilter(
                "com.android.example.USB_PERMISSION");
        context.registerReceiver(permissionReceiver, intentFilter);
        usbManager.requestPermission(device, pi);
    }

    // Read serial port settings
    public final int[] readSerialSettings() {
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile);
        // The order is baud rate, data bits, stop bits, parity, matching the arguments open passes
        // to connect. Missing keys get 4800, 8, 1 and 0, and a stored non-numeric string makes
        // parseInt throw NumberFormatException.
        int[] res = new int[4];
        res[0] = Integer.parseInt(prefs.getString("usb_bauds", "4800"));
        res[1] = Integer.parseInt(prefs.getString("usb_nbits", "8"));
        res[2] = Integer.parseInt(prefs.getString("usb_stop", "1"));
        res[3] = Integer.parseInt(prefs.getString("usb_parity", "0"));
        return res;
    }

    /**
     * Returns true when a port is open or a permission request is outstanding. Returns false when
     * no attached device connects, including when none is attached. While a request is pending, it
     * only stores the new handler and returns true.
     */
    public synchronized boolean open(Handler sHandler) {
        this.handler=sHandler;
        if (!permissionPending) {
            if (isPortOpen()) {
                this.close();
                // close() clears the handler
                this.handler=sHandler;
            }
            // Get profile params
            int[] serial_cfg = readSerialSettings();
            connected=false;

            usbManager= (UsbManager) app.getSystemService(Context.USB_SERVICE);

            // Find all available drivers from attached devices.
            HashMap<String, UsbDevice> usbDeviceList = usbManager.getDeviceList();

            Iterator<UsbDevice> usbDeviceIterator = usbDeviceList.values().iterator();
            // The scan stops at the first device lacking permission. The request is sent and true
            // is returned with no port yet, and the answer arrives through permissionReceiver.
            while (!connected && usbDeviceIterator.hasNext()) {
                UsbDevice device= usbDeviceIterator.next();
                if (!usbManager.hasPermission(device)) {
                    permissionPending=true;
                    requestUsbPermission(app, usbManager,device);
                    connected=true;
                    break;
                } else {
                    try {
                        List<UsbSerialDriver> drivers = UsbSerialProber.probeSingleDevice(usbManager,device);

                        if (drivers.isEmpty()) {
                            Log.d(TAG, "  - No UsbSerialDriver available.");
                        } else {
                            for (UsbSerialDriver driver : drivers) {
                                DeviceFrameReader p = new DeviceFrameReader();
                                // Each driver is tried in turn with the profile settings. The
                                // first that connects is kept: break leaves the driver loop, and
                                // connected ends the device loop.
                                if (p.connect(driver, this.handler, serial_cfg[0], serial_cfg[1], serial_cfg[2], serial_cfg[3])) {
                                    this.device=device;
                                    this.port=p;
                                    // Register detach listener
                                    IntentFilter mUsbFilter= new IntentFilter();
                                    mUsbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                                    app.registerReceiver(detachReceiver, mUsbFilter);
                                    connected=true;
                                    break;
                                }

                            }
                        }
                    } catch (Exception e) {
                        // A probe or connect exception is only logged, and the scan continues with
                        // the next device.
                        Log.e(TAG,"error setting usb interface");
                    }
                }
            }

        } else {
            connected=true;
        }
        return connected;
    }

    /**
     * Setting connected to false here also makes a later permission answer be ignored by
     * permissionReceiver.
     */
    public synchronized void close() {
        try {if (connected) app.unregisterReceiver(detachReceiver);} catch (Exception ex) {
            // the receiver may not have been registered
        }
        connected=false;
        if (port!=null) port.disconnect();
        port = null;
        device = null;
        handler=null;
    }

    public boolean isPortOpen() {
        return port!=null;
    }
}
