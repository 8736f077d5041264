/*
 * Reads NMEA and AIS sentences from one source, TCP, Bluetooth or USB serial, and routes them: RMC
 * positions become Locations for a listener, AIS messages are posted on the event bus, and depth,
 * heading and wind sentences fill dashboard cells that are pushed to the dashboard on the UI
 * thread. A single instance from getInstance is driven by start and stop; connect records which
 * source it opened so disconnect closes that one. Bluetooth and USB deliver lines through a
 * main-looper handler, TCP through its own reader thread. On connection loss an alarm and a
 * message are shown and, given a handler, a reconnect is tried 20 seconds later.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;

public class NmeaTracker {

    /**
     * Set by start after connecting and cleared by stop after disconnecting; it gates TCP line
     * parsing, reconnection attempts and which message the handler shows on a lost link.
     */
    public boolean                 running;
    public BluetoothConnection     btConnection;
    public LocationListener        locationListener;
    public Handler                 handler;
    /**
     * Written by connect to mark the opened source and read by disconnect to pick what to close;
     * disconnect resets all three.
     */
    public boolean tcpActive, usbActive, btActive;
    public StoppableThread tcpThread;
    /**
     * Volatile because connectTcp and closeTcpSocket swap it from the calling thread while a
     * reader thread runs; the reader keeps its own reference to the socket it connected.
     */
    private volatile Socket tcpSocket;
    public static NmeaTracker instance;

    public final EventBus    eventBus;
    public final Aplicacion app;

    public DashboardModel dataFields;
    public AisParser parser;

    /**
     * Pads wind angles to three digits, e.g. 45 becomes 045.
     */
    public final DecimalFormat threeDigitFormat;

    /**
     * The cells are created once and then mutated by parseSentence on whichever thread reads data,
     * and handed to the dashboard on the UI thread.
     */
    public DashboardModel.DashboardCell dbsField;
    public DashboardModel.DashboardCell dbtField;
    public DashboardModel.DashboardCell awsField;
    public DashboardModel.DashboardCell awaField;
    public DashboardModel.DashboardCell twaField;
    public DashboardModel.DashboardCell twsField;
    public DashboardModel.DashboardCell hdmField;

    /**
     * Creates the instance lazily under the class lock, checking again inside so that concurrent
     * first calls build only one.
     */
    public static NmeaTracker getInstance() {
        if (instance == null) {
            synchronized (NmeaTracker.class) {
                if (instance == null) {
                    instance = new NmeaTracker();
                }
            }
        }
        return instance;
    }

    /**
     * Reads Aplicacion.instance and its helpers, so the application object must exist before the
     * first getInstance call.
     */
    public NmeaTracker() {

        app = Aplicacion.instance;
        dataFields = app.prefsHelper;
        eventBus = app.initNotifier;

        parser         = new AisParser();
        threeDigitFormat = new DecimalFormat("000");

        dbsField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.DBS);
        dbtField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.DBT);
        awsField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.AWS);
        awaField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.AWA);
        twaField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.TWA);
        twsField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.TWS);
        hdmField = new DashboardModel.DashboardCell(DashboardModel.DashboardFieldType.HDM);
    }

    /**
     * Runs only while running; an IP or USB source always retries, a Bluetooth source only when
     * its connection is not already connected. connect then chooses the source by its own
     * priority, not by which condition matched here.
     */
    private void reconnectIfNeeded() {
        if (running && (app.settings.nmeaSourceIp || app.settings.nmeaSourceUsb ||
                (app.settings.nmeaSourceBt && btConnection != null && btConnection.getState() != ConnectionMode.STATE_CONNECTED))) {
            this.connect();
        }
    }

    /**
     * Expects ddmm.mmmm: two digits of degrees, the rest minutes divided by 60. Example: 4807.038
     * with N gives 48 + 7.038/60 = 48.1173; S negates.
     */
    public final double parseLatitude(String lat, String NS) {

        String deg = lat.substring(0, 2);
        String min = lat.substring(2, lat.length());

        double pos = Double.parseDouble(deg) + Double.parseDouble(min) / 60d;

        return NS.equals("S") ? (-pos) : pos;
    }

    /**
     * Same as latitude but with three degree digits: 01131.000 with W gives -(11 + 31/60) =
     * -11.5167.
     */
    public final double parseLongitude(String lon, String OE) {

        String deg = lon.substring(0, 3);
        String min = lon.substring(3, lon.length());

        double pos = Double.parseDouble(deg) + Double.parseDouble(min) / 60d;

        return OE.equals("W") ? (-pos) : pos;
    }

    /**
     * Disconnects before clearing running, so messages that still reach the handler afterwards
     * show the closed text instead of starting a reconnect.
     */
    public void stop() {

        this.disconnect();
        running = false;
    }

    /**
     * Ignored while already running; units are refreshed before connecting so the first values
     * carry current labels. Because running is set only after connect, a reconnect scheduled by a
     * failed connect sees it true 20 seconds later.
     */
    public void start() {
        if (running) {
            return;
        }

        updateUnits();
        connect();
        running = true;
    }

    /**
     * Depths take the altitude unit label, wind speeds the speed label, and all angles a degree
     * sign.
     */
    public final void updateUnits() {
        dbsField.unit = app.settings.altitudeUnitLabel;
        dbtField.unit = app.settings.altitudeUnitLabel;
        awsField.unit = app.settings.speedUnitLabel;
        twsField.unit = app.settings.speedUnitLabel;
        awaField.unit = "\u00b0";
        twaField.unit = "\u00b0";
        hdmField.unit = awaField.unit;
    }

    /**
     * The reconnect is posted on the handler 20000 ms later and rechecks running then; without a
     * handler, as on the TCP path which never creates one, nothing is scheduled.
     */
    public final void onConnectionLost() {

        AlarmHelper.play(app.settings.ringtoneExcl);

        app.showResourceMessage(R.string.con_lost_plus,Toast.LENGTH_LONG);

        if (handler != null) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                   reconnectIfNeeded();
                }
            }, 20000);
        }
    }

    /**
     * Sentences of 6 characters or fewer are ignored. RMC and AIS are matched by prefix, the rest
     * by a tag anywhere in the line, so a talker other than GP still matches; the first branch
     * that matches wins. Depth, heading and wind values are only computed while the dashboard
     * shows the matching cell, and AIS parse errors are dropped.
     */
    public final void parseSentence(String data, int len) {
        AisParser.AisMessage msg;

        if (len > 6) {
            if (data.startsWith("$GPRMC")) {
                if (app.settings.externalGpsEnabled)
                    parseRmc(data.trim());
            } else if (data.startsWith("!AIVDM")) {
                try {
                    msg = parser.parseSentence(data.trim());
                    if (msg != null)
                       eventBus.post(new Event3(msg, false));
                } catch (Exception e) {
                }
            } else if (data.indexOf("DBS,") > -1) {
                if (dataFields.isVisible(dbsField.type)) {
                    float fl = NmeaParser.parseDbs(data.trim(), (short) 1);
                    // Value and decimals split the converted depth with truncation, not rounding:
                    // 12.349 shows as 12 and .34.
                    double depth = fl * app.settings.altitudeFactor;
                    dbsField.value = String.valueOf((int) depth);
                    dbsField.decimals = String.format(".%02d", ((int) ((depth - (int) depth) * 100)));
                    app.runOnUiThread(this::refreshDbs);
                }
            } else if (data.indexOf("DBT,") > -1) {
                if (dataFields.isVisible(dbtField.type)) {
                    float fl = NmeaParser.parseDbt(data.trim(), (short) 1);
                    double depth = fl * app.settings.altitudeFactor;
                    dbtField.value = String.valueOf((int) depth);
                    dbtField.decimals = String.format(".%02d", ((int) ((depth - (int) depth) * 100)));
                    app.runOnUiThread(this::refreshDbt);
                }
            } else if (data.indexOf("HDM,") > -1) {
                if (dataFields.isVisible(hdmField.type)) {
                    float fl = NmeaParser.parseHdm(data.trim());
                    hdmField.value = String.valueOf((int) (fl));
                    hdmField.decimals = String.format(".%02d", ((int) ((fl - (int) fl) * 100f)));
                    app.runOnUiThread(this::refreshHdm);
                }
            } else if (data.indexOf("VWR,") > -1) {
                NmeaParser.Sentence sentence = NmeaParser.parseVwr(data);
                if (sentence != null && (dataFields.isVisible(awaField.type) || dataFields.isVisible(awsField.type))) {
                    awaField.value = threeDigitFormat.format(sentence.angle);
                    // 0.51444444444 turns knots into metres per second before the speed converter,
                    // e.g. 10 knots becomes 5.144 m/s.
                    double speed = app.settings.speedConverter.convert(sentence.speed * 0.51444444444);
                    awsField.value = String.valueOf((int) speed);
                    // A converter factor above 10 shows the fraction in sixtieths with a colon,
                    // otherwise in hundredths: 5.5 gives :30 or .50.
                    if (app.settings.speedConverter.getFactor() > 10d) {
                        awsField.decimals = String.format(":%02d", (int) (((speed - (int) speed) * 60)));
                    } else {
                        awsField.decimals = String.format(".%02d", (int) (((speed - (int) speed) * 100)));
                    }
                    app.runOnUiThread(this::refreshVwrWind);
                }
            } else if (data.indexOf("MWV,") > -1) {
                NmeaParser.Sentence sentence = NmeaParser.parseMwv(data);
                if (sentence != null) {
                    double speed = app.settings.speedConverter.convert(sentence.speed * 0.51444444444);
                    // Whether the wind is apparent or true comes from the sentence subclass the
                    // parser returned.
                    if (sentence instanceof NmeaParser.RelativeWindSentence) {
                        if (dataFields.isVisible(awaField.type) || dataFields.isVisible(awsField.type)) {
                            awsField.value = String.valueOf((int) speed);
                            if (app.settings.speedConverter.getFactor() > 10d) {
                                awsField.decimals = String.format(":%02d", (int) (((speed - (int) speed) * 60d)));
                            } else {
                                awsField.decimals = String.format(".%02d", (int) (((speed - (int) speed) * 100d)));
                            }
                            awaField.value = threeDigitFormat.format(sentence.angle);
                            app.runOnUiThread(this::refreshMwvWind);
                        }
                    } else if (sentence instanceof NmeaParser.TrueWindSentence) {
                        if (dataFields.isVisible(twsField.type) || dataFields.isVisible(twaField.type)) {
                            twsField.value = String.valueOf((int) speed);
                            if (app.settings.speedConverter.getFactor() > 10d) {
                                twsField.decimals = String.format(":%02d", (int) (((speed - (int) speed) * 60d)));
                            } else {
                                twsField.decimals = String.format(".%02d", (int) (((speed - (int) speed) * 100d)));
                            }
                            twaField.value = threeDigitFormat.format(sentence.angle);
                            app.runOnUiThread(this::refreshTrueWind);
                        }
                    }
                }
            }
        }
    }

    /**
     * A sentence must pass validation and have at least 12 comma fields with non-empty speed and
     * course. Speed is converted from knots to m/s, the time stamp is the device clock rather than
     * the sentence, and any parse error drops the sentence; the listener is called on the UI
     * thread.
     */
    public final void parseRmc(String data) {
        Location myLocation;
        float spd, brg;
        double latitude = 0d, longitude = 0d;

        if (NmeaValidator.isValid(data)) {
            String[] parts = data.split(",");
            if (parts.length >= 12 && parts[7].length() > 0 && parts[8].length() > 0) {
                try {
                    spd = Float.parseFloat(parts[7]) * 0.514444f;
                    brg = Float.parseFloat(parts[8]);
                    latitude = parseLatitude(parts[3], parts[4]);
                    longitude = parseLongitude(parts[5], parts[6]);

                    myLocation = new Location(LocationManager.GPS_PROVIDER);
                    myLocation.setLatitude(latitude);
                    myLocation.setLongitude(longitude);
                    myLocation.setBearing(brg);
                    myLocation.setSpeed(spd);
                    myLocation.setTime(System.currentTimeMillis());

                    if (locationListener != null)
                        app.runOnUiThread(() -> notifyLocation(myLocation));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Exactly one source is opened, in this priority: the Bluetooth GPS chosen in the settings while
     * the GPS takes its positions from here, TCP, then Bluetooth, otherwise USB. USB is chosen even
     * when nmeaUsb is off. The flag set here tells disconnect() which source to close.
     */
    public final void connect() {

        if (locationListener != null) {
            connectBluetooth();
            btActive = true;
        } else if (app.settings.nmeaSourceIp) {
            connectTcp();
            tcpActive = true;
        } else if (app.settings.nmeaSourceBt) {
            connectBluetooth();
            btActive = true;
        } else {
            connectUsb();
            usbActive = true;
        }
    }

    /**
     * The handler is created first because the Bluetooth connection reports through it; an
     * existing connection is reused. With a location listener set it connects to the GPS address,
     * otherwise to the AIS address.
     */
    public final void connectBluetooth() {
        if (handler == null) {
            createHandler();
        }
        if (btConnection == null) {
            btConnection = new BluetoothConnection(handler, ConnectionMode.Mode.STRING);
        }
        btConnection.connect(locationListener != null ? app.settings.externalGpsAddress : app.settings.externalAisAddress);
    }

    /**
     * Stops any earlier reader and closes its socket before opening a new one. The new thread
     * connects with a 10 second timeout and reads lines until stopped or the stream fails; closing
     * the socket from another thread is what unblocks a pending readLine.
     */
    public final void connectTcp() {
        if (tcpThread != null)
            tcpThread.requestStop();
        closeTcpSocket();
        final Socket socket = new Socket();
        tcpSocket = socket;
        tcpThread = new StoppableThread() {
            public void run() {
                BufferedReader br = null;
                String line;

                try {
                    // address is stored as "host:port"
                    String[] addr = Aplicacion.instance.settings.aisIp.split(":");
                    // Both host and port must be present; a missing or non-numeric port throws
                    // into the catch below, giving the error message and the connection-lost path.
                    socket.connect(new InetSocketAddress(addr[0],
                            Integer.valueOf(addr[1])), 10000);

                    br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                } catch (Exception ex) {
                    // stopRequested is set when the reader was stopped on purpose, so no error
                    // message or reconnect follows a deliberate close.
                    if (!stopRequested)
                        Aplicacion.instance.showResourceMessage(R.string.error_ais,Toast.LENGTH_LONG);
                    try {
                        br.close();
                    } catch (Exception ex2) {
                    }
                    try {
                        socket.close();
                    } catch (Exception ex2) {
                    }
                    if (!stopRequested)
                        onConnectionLost();
                    return;
                }

                while (!stopRequested) {

                    try {
                        line = br.readLine();
                        // End of stream is turned into an exception so it takes the same path as a
                        // broken connection: error message, then onConnectionLost.
                        if (line == null)
                            throw new IOException();

                        // Lines that arrive while not running are read and discarded.
                        if (running && line != null)
                            parseSentence(line, line.length());
                    } catch (Exception e) {
                        if (!stopRequested) {
                            Aplicacion.instance.showResourceMessage(R.string.error_ais,Toast.LENGTH_LONG);
                            onConnectionLost();
                        }
                        break;
                    }
                }

                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        tcpThread.start();
    }

    /**
     * Clears the field before closing so later calls find nothing to close; errors from close are
     * ignored.
     */
    private void closeTcpSocket() {
        Socket socket = tcpSocket;
        tcpSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The serial connector posts its data and errors to the handler, so it is created first; a
     * failed open shows a message and enters the reconnect path.
     */
    public final void connectUsb() {
        if (handler == null) {
            createHandler();
        }

        if (!UsbSerialConnector.getInstance().open(handler)) {
            app.showResourceMessage(R.string.usb_not_found,Toast.LENGTH_LONG);
            onConnectionLost();
        }
    }

    /**
     * Only the flagged source is closed, TCP before Bluetooth; with no flag set the USB connector
     * is closed.
     */
    public final void disconnect() {

        if (tcpActive) {
            if (tcpThread != null) {
                tcpThread.requestStop();
                tcpThread = null;
            }
            closeTcpSocket();
        } else if (btActive) {
            if (btConnection != null) {
                btConnection.stop();
            }
        } else {
            UsbSerialConnector.getInstance().close();
        }

        usbActive = btActive = tcpActive = false;
    }

    private void notifyLocation(Location location) {
        locationListener.onLocationChanged(location);
    }

    public final void createHandler() {
        // Bound to the main looper, so Bluetooth and USB sentences are parsed and their cells
        // updated on the UI thread.
        handler = new Handler(Aplicacion.instance.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ConnectionMode.MESSAGE_READ:
                        // a received sentence and its length
                        parseSentence((String) msg.obj, msg.arg1);
                        break;
                    case ConnectionMode.MESSAGE_CONNECTION_LOST:
                    case ConnectionMode.MESSAGE_CONNECTION_FAILED:
                        if (running) {
                            onConnectionLost();
                        } else {
                            app.showResourceMessage(R.string.bt_closed,Toast.LENGTH_LONG);
                        }
                        break;
                    case ConnectionMode.MESSAGE_STATE_CHANGE:
                        if (msg.arg1 == ConnectionMode.STATE_CONNECTED) {
                            app.showResourceMessage(R.string.ais_tracking,Toast.LENGTH_LONG);
                        }
                        break;
                    // Each numeric code below is treated like a lost link: while running, its own
                    // message and the reconnect path; otherwise a USB-closed message.
                    case 14893875:
                        if (running) {
                            app.showResourceMessage(R.string.usb_not_permission,Toast.LENGTH_LONG);
                            onConnectionLost();
                        } else {
                            app.showResourceMessage(R.string.usb_closed,Toast.LENGTH_LONG);
                        }
                        break;
                    case 14935011:
                        if (running) {
                            app.showResourceMessage(R.string.usb_con_lost_plus,Toast.LENGTH_LONG);
                            onConnectionLost();
                        } else {
                            app.showResourceMessage(R.string.usb_closed,Toast.LENGTH_LONG);
                        }
                        break;
                    case 14935027:
                        if (running) {
                            app.showResourceMessage(R.string.usb_not_found,Toast.LENGTH_LONG);
                            onConnectionLost();
                        } else {
                            app.showResourceMessage(R.string.usb_closed,Toast.LENGTH_LONG);
                        }
                        break;
                    default:
                }
            }
        };
    }

    /**
     * These run on the UI thread through runOnUiThread and push the cells filled by parseSentence.
     */
    private void refreshDbs() {
        dataFields.update(dbsField);
    }
    private void refreshDbt() {
        dataFields.update(dbtField);
    }
    private void refreshHdm() {
        dataFields.update(hdmField);
    }
    private void refreshVwrWind() {
        dataFields.update(awsField, awaField);
    }
    private void refreshMwvWind() {
        dataFields.update(awsField, awaField);
    }
    private void refreshTrueWind() {
        dataFields.update(twsField, twaField);
    }

    /**
     * With no listener, the next connect no longer picks the Bluetooth GPS path and RMC positions
     * are not delivered.
     */
    public void clearListener() {
        locationListener = null;
    }

    /**
     * Must be set before start for connect to open the GPS Bluetooth source and for RMC positions
     * to reach the listener.
     */
    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }
}
