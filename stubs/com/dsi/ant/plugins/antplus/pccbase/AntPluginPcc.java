package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

/**
 * Stand-in (the ANT+ plugin library is not served) for the base of the plugin's device clients.
 * The host has no ANT radio or plugin service: access requests are answered by {@link AntRadio},
 * the simulated radio whose devices a test adds; the answer comes on the main thread.
 */
public abstract class AntPluginPcc {

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    AntRadio.Device device;
    IDeviceStateChangeReceiver stateReceiver;
    DeviceState state = DeviceState.SEARCHING;

    /** Name of the missing plugin service the app should offer to install. */
    public static String getMissingDependencyName() {
        return "ANT+ Plugins Service";
    }

    public static String getMissingDependencyPackageName() {
        return "com.dsi.ant.plugins.antplus";
    }

    public int getAntDeviceNumber() {
        return device.number;
    }

    public String getDeviceName() {
        return device.name;
    }

    public DeviceState getCurrentDeviceState() {
        return state;
    }

    public void releaseAccess() {
        if (device != null) {
            device.open.remove(this);
        }
        setState(DeviceState.DEAD);
    }

    void setState(DeviceState newState) {
        if (state != newState) {
            state = newState;
            if (stateReceiver != null) {
                stateReceiver.onDeviceStateChange(newState);
            }
        }
    }

    /**
     * Finds the device of the type (number 0: the first found) and answers the receiver on the main
     * thread: SUCCESS with the client, else SEARCH_TIMEOUT, or DEPENDENCY_NOT_INSTALLED without the
     * plugin service.
     */
    protected static <T extends AntPluginPcc> PccReleaseHandle<T> requestAccess(Context context, DeviceType type,
            int deviceNumber, final T pcc, final IPluginAccessResultReceiver<T> receiver,
            IDeviceStateChangeReceiver stateReceiver) {
        final AntRadio.Device found = AntRadio.find(type, deviceNumber);
        pcc.device = found;
        pcc.stateReceiver = stateReceiver;
        final RequestAccessResult result = !AntRadio.pluginInstalled ? RequestAccessResult.DEPENDENCY_NOT_INSTALLED
                : found == null ? RequestAccessResult.SEARCH_TIMEOUT : RequestAccessResult.SUCCESS;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result == RequestAccessResult.SUCCESS) {
                    pcc.state = DeviceState.TRACKING;
                    found.open.add(pcc);
                    receiver.onResultReceived(pcc, result, pcc.state);
                } else {
                    receiver.onResultReceived(null, result, DeviceState.DEAD);
                }
            }
        });
        return new PccReleaseHandle<>(found, pcc);
    }
}
