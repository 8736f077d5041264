/*
 * Sends track points to a TCP listener, opening a new connection for each point and writing one
 * semicolon-separated line. As a LiveTrackOverlay point filter, accept converts each TrackPoint2
 * into a PuntoTrack and returns whether send succeeded. Times are written in UTC.
 */
package com.obdera.oruxmaps.utilidades;

import com.obdera.oruxmaps.mapas.PuntoTrack;

import unnamed.LiveTrackOverlay;
import unnamed.TrackPoint2;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class OkMapConnector implements LiveTrackOverlay.PointFilter
{


    private final String url;
    private final String nombre;
    private int puerto, ancho;
    private int color;
    SimpleDateFormat sdf;

    public OkMapConnector(String url, String nombre, int puerto, int color, int ancho)
    {
        super();
        this.url = url;
        this.puerto = puerto;
        this.ancho = ancho;
        this.color = color;
        this.nombre = nombre;
        // Month/day/year with 24-hour time, in UTC whatever the device time zone.
        sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

    }

    public boolean send(PuntoTrack pt)
    {
        boolean result = true;
        Socket echoSocket = null;
        PrintWriter out;

        // A null point returns false without opening a connection.
        if (pt != null)
        {
            try
            {
                echoSocket = new Socket();
                // Waits at most 10 seconds to connect; any failure here closes the socket and
                // reports false.
                echoSocket.connect(new InetSocketAddress(url, puerto), 10 * 1000);
                out = new PrintWriter(echoSocket.getOutputStream(), true);
            } catch (Exception e)
            {
                if (echoSocket != null)
                {
                    try
                    {
                        echoSocket.close();
                    } catch (IOException ignored)
                    {
                    }
                }
                return false;
            }

            StringBuffer sb = new StringBuffer();
            // Field order is name, longitude, latitude, altitude, time, heading, speed, width and
            // color, each followed by a semicolon. Heading and speed are always sent as 0, so a
            // line reads like "name;-3.7;40.4;650.0;<time>;0;0;3;-65536;".
            sb.append(nombre).append(";").
                    append(pt.lon).append(";").
                    append(pt.lat).append(";").
                    append(pt.alt).append(";").
                    append(sdf.format(pt.time)).append(";").
                    append("0").append(";").//heading
                    append("0").append(";").//speed
                    append(ancho).append(";").
                    append(color).append(";");
            String res = sb.toString(); //nom,lon,lat,alt,time,heading,velocidad,ancho,color
            // println appends the line terminator, so the receiver can read one point per line
            // before the socket closes.
            out.println(res);
            out.close();
            try
            {
                echoSocket.close();
            } catch (IOException e)
            {
            }
        } else
            result = false;
        return result;
    }

    /** The live tracker's point, sent as a track point. */
    @Override
    public boolean accept(TrackPoint2 point)
    {
        return send(new PuntoTrack(point.longitude, point.latitude, point.elevation, point.time));
    }
}
