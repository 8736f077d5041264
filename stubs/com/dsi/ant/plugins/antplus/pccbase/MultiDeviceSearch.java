package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.EnumSet;

/**
 * Stand-in (the ANT+ plugin library is not served) for the search for several device types at
 * once: it reports the devices of the wanted types that {@link AntRadio} holds, then their signal
 * strength, on the main thread; without the plugin service it stops with DEPENDENCY_NOT_INSTALLED.
 */
public class MultiDeviceSearch {

    public interface SearchCallbacks {
        void onDeviceFound(MultiDeviceSearchResult deviceFound);

        void onSearchStopped(RequestAccessResult reason);
    }

    public interface RssiCallback {
        void onRssiUpdate(int resultId, int rssi);
    }

    public static class MultiDeviceSearchResult implements Parcelable {
        public final int resultID;
        private final int deviceNumber;
        private final DeviceType deviceType;
        private final String displayName;

        public MultiDeviceSearchResult(int resultID, int deviceNumber, DeviceType deviceType, String displayName) {
            this.resultID = resultID;
            this.deviceNumber = deviceNumber;
            this.deviceType = deviceType;
            this.displayName = displayName;
        }

        public int getAntDeviceNumber() {
            return deviceNumber;
        }

        public DeviceType getAntDeviceType() {
            return deviceType;
        }

        public String getDeviceDisplayName() {
            return displayName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(resultID);
            dest.writeInt(deviceNumber);
            dest.writeInt(deviceType.ordinal());
            dest.writeString(displayName);
        }

        public static final Creator<MultiDeviceSearchResult> CREATOR = new Creator<MultiDeviceSearchResult>() {
            @Override
            public MultiDeviceSearchResult createFromParcel(Parcel in) {
                return new MultiDeviceSearchResult(in.readInt(), in.readInt(), DeviceType.values()[in.readInt()], in.readString());
            }

            @Override
            public MultiDeviceSearchResult[] newArray(int size) {
                return new MultiDeviceSearchResult[size];
            }
        };
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean closed;

    public MultiDeviceSearch(Context context, final EnumSet<DeviceType> types, final SearchCallbacks callbacks,
            final RssiCallback rssiCallback) {
        // The search runs only once, on the main thread's next turn: each matching device is found
        // once with a single RSSI reading, and a pass that finds devices never ends with
        // onSearchStopped. The library's search keeps running and reporting until it is closed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    return;
                }
                if (!AntRadio.pluginInstalled) {
                    callbacks.onSearchStopped(RequestAccessResult.DEPENDENCY_NOT_INSTALLED);
                    return;
                }
                int id = 0;
                for (AntRadio.Device d : AntRadio.all()) {
                    if (types.contains(d.type)) {
                        callbacks.onDeviceFound(new MultiDeviceSearchResult(id, d.number, d.type, d.name));
                        if (rssiCallback != null) {
                            rssiCallback.onRssiUpdate(id, d.rssi);
                        }
                        id++;
                    }
                }
            }
        });
    }

    public void close() {
        // This only cancels a pass that has not run yet; after that pass, closing changes nothing
        // here.
        closed = true;
    }
}
