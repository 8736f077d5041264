package standins;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a GpsGate server's HTTP command interface (http://gpsgate.example/GpsGate/, the
 * address a test puts in the gpsgate_url setting): {@code ?cmd=$FRCMD,<imei>,_SendMessage,,
 * <lat>,<N|S>,<lon>,<E|W>,<alt>,<knots>,<course>,<ddMMyy>,<HHmmss.SSS>,1} stores the position of
 * a known device and answers {@code $FRRET,<imei>,_SendMessage}; an unknown device gets
 * {@code $FRERR,<imei>,_SendMessage,unknown device}.
 */
public final class GpsGateService implements ServiceHost.Service {
    private final Set<String> devices = ConcurrentHashMap.newKeySet();
    /** The positions received: device, NMEA latitude with hemisphere, NMEA longitude with hemisphere. */
    public final List<String[]> positions = new CopyOnWriteArrayList<>();
    public final List<String> refused = new CopyOnWriteArrayList<>();

    public GpsGateService start() throws Exception {
        ServiceHost.register(this, "gpsgate.example");
        return this;
    }

    public void addDevice(String imei) {
        devices.add(imei);
    }

    @Override
    public Reply handle(Request r) {
        String cmd = r.param("cmd");
        if (cmd == null || !cmd.startsWith("$FRCMD,")) return Reply.status(400, "no command");
        String[] f = cmd.split(",", -1);
        if (f.length < 8 || !"_SendMessage".equals(f[2])) return Reply.status(400, "bad command");
        if (!devices.contains(f[1])) {
            refused.add(f[1]);
            return Reply.text("$FRERR," + f[1] + ",_SendMessage,unknown device");
        }
        positions.add(new String[]{f[1], f[4] + f[5], f[6] + f[7]});
        return Reply.text("$FRRET," + f[1] + ",_SendMessage");
    }
}
