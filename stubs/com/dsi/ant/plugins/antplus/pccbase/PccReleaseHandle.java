package com.dsi.ant.plugins.antplus.pccbase;

/** Stand-in (the ANT+ plugin library is not served): closes an access request or the channel it opened. */
public class PccReleaseHandle<T extends AntPluginPcc> {

    private final AntRadio.Device device;
    private final T pcc;
    private boolean closed;

    PccReleaseHandle(AntRadio.Device device, T pcc) {
        this.device = device;
        this.pcc = pcc;
    }

    public void close() {
        if (!closed) {
            closed = true;
            pcc.releaseAccess();
        }
    }
}
