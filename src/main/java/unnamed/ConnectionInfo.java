/*
 * Holds the parts of one route string: a source host, a destination address, a digipeater path and
 * an optional payload, plus a connection flag, label and listener. The constructor upper-cases
 * both addresses and supplies a default path. toString joins the parts as
 * host>address,path:payload.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;

public class ConnectionInfo implements Serializable {
    public String label;
    public DeviceListener handler;
    public boolean connected;
    public String address;
    public String host;
    public ArrayList<AprsDigipeater> devices;
    public BinaryEntity profile;
    public char kind;

    /**
     * host and address must be non-null, since both are upper-cased. A null devices list becomes a
     * single "TCPIP*" entry, and a null profile leaves kind as a space.
     */
    public ConnectionInfo(String host, String address, ArrayList<AprsDigipeater> devices, BinaryEntity profile) {
        this.host = host.toUpperCase();
        this.address = address.toUpperCase();
        if (devices == null) {
            AprsDigipeater path = new AprsDigipeater("TCPIP*");
            this.devices = new ArrayList<>();
            this.devices.add(path);
        } else
            this.devices = devices;
        this.profile = profile;
        if (profile != null)
            this.kind = profile.getTypeChar();
        else
            this.kind = ' ';
    }

    /**
     * Each entry gets a leading comma, so entries A and B give ",A,B" and an empty list gives "".
     */
    public String joinDevices() {
        StringBuilder buf = new StringBuilder();
        for (AprsDigipeater d : this.devices)
            buf.append("," + d.toString());
        return buf.toString();
    }

    public BinaryEntity getProfile() {
        return this.profile;
    }

    public String getHost() {
        return this.host;
    }

    public void setConnected(boolean enabled) {
        this.connected = enabled;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public void setHandler(DeviceListener handler) {
        this.handler = handler;
    }

    @Override
    public String toString() {
        // With host AB1, address CD2 and the default path, this gives "AB1>CD2,TCPIP*:", followed
        // by the profile text if there is one.
        return this.host + ">" + this.address + joinDevices() + ":" + (this.profile != null ? this.profile.toString() : "");
    }
}
