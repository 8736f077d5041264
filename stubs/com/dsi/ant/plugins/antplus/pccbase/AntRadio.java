package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the ANT+ plugin stand-in, not of the library: the simulated radio neighbourhood. A test
 * adds the sensors in range and makes them send; the plugin clients and the multi-device search
 * see only these devices.
 */
public final class AntRadio {

    /** False plays a phone without the ANT+ plugin service installed. */
    public static boolean pluginInstalled = true;

    static final List<Device> devices = new ArrayList<>();

    private AntRadio() {
    }

    /** A sensor in range. */
    public static final class Device {
        public final DeviceType type;
        public final int number;
        public final String name;
        public int rssi = -60;
        final List<AntPluginPcc> open = new ArrayList<>();

        Device(DeviceType type, int number, String name) {
            this.type = type;
            this.number = number;
            this.name = name;
        }

        /** The clients that have this device open. */
        public List<AntPluginPcc> clients() {
            return new ArrayList<>(open);
        }

        /** The device goes out of range: its open clients turn DEAD. */
        public void lose() {
            for (AntPluginPcc pcc : clients()) {
                pcc.setState(DeviceState.DEAD);
                open.remove(pcc);
            }
        }
    }

    public static synchronized Device add(DeviceType type, int number, String name) {
        Device d = new Device(type, number, name);
        devices.add(d);
        return d;
    }

    public static synchronized void clear() {
        devices.clear();
        pluginInstalled = true;
    }

    static synchronized List<Device> all() {
        return new ArrayList<>(devices);
    }

    static synchronized Device find(DeviceType type, int number) {
        for (Device d : devices) {
            if (d.type == type && (number == 0 || d.number == number)) {
                return d;
            }
        }
        return null;
    }
}
