/*
 * Keeps the overlay track database, reached through TrackDBAdapter2.getTrackDBAdapter(),
 * consistent with the track files in the overlay folder. getAllTracks and updateTracks each do
 * their work on a new background thread and report to a Handler. They hold the Handler only
 * through a WeakReference, so a discarded handler is not kept alive and simply gets no message.
 * quickCheckConform runs on the caller's thread and only compares counts.
 */
package com.obdera.oruxmaps.utilidades;

import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.Track;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Keeps the overlay track database in sync with the track files of the overlay folder.
 */
public class OverlayLayerManager
{
    private String path;

    public OverlayLayerManager()
    {
        // The trailing slash matters because this string is used directly as the folder to list.
        path = AppStatus.getInstance().sdcard + "/oruxmaps/overlay/";
    }

    public void getAllTracks(Handler handler)
    {
        final WeakReference<Handler> ref = new WeakReference<Handler>(handler);
        new Thread()
        {
            @Override
            public void run()
            {
                TrackDBAdapter db = TrackDBAdapter2.getTrackDBAdapter();
                ArrayList<Track> res = new ArrayList<Track>();
                db.getAllTracks(res, 0, false, true, false);
                Handler h = ref.get();
                if (h != null)
                {
                    // The receiving handler gets the ArrayList of tracks as msg.obj.
                    Message msgres = h.obtainMessage(MensajesConstantes.MSG_OVERLAY_TRACKS);
                    msgres.obj = res;
                    h.sendMessage(msgres);
                }
            }
        }.start();
    }

    /**
     * Chequea los tracks de la lista y los ficheros del directorio para insertar
     * o eliminar aquello que no esta correcto
     * Devuelve un mensaje al handler al terminar
     *
     * @param handler
     */
    public void updateTracks(Handler handler)
    {
        final WeakReference<Handler> ref = new WeakReference<Handler>(handler);
        new Thread()
        {
            @Override
            public void run()
            {
                //existing tracks
                TrackDBAdapter db = TrackDBAdapter2.getTrackDBAdapter();
                ArrayList<Track> res = new ArrayList<Track>();
                db.getAllTracks(res, 0, false, true, false);
                //files
                File dir = new File(path);
                // If the folder is missing, the database is left untouched, but
                // MSG_OVERLAY_UPDATED is still sent.
                if (dir != null && dir.exists())
                {
                    File[] tracks = dir.listFiles(FileUtils.filterTracks);
                    if (tracks != null)
                    {
                        // First pass: every file whose absolute path matches no stored track's
                        // filePath is parsed and inserted.
                        for (File f : tracks)
                        {
                            boolean ok = false;
                            String nombre = f.getAbsolutePath();
                            for (Track tk : res)
                            {
                                // Matching is plain string equality, so the same file reached
                                // through a differently written path counts as new.
                                if (nombre.equals(tk.filePath))
                                {
                                    ok = true;
                                    break;
                                }
                            }
                            if (!ok)
                            {
                                Track tk = RutaTracker.leeRuta(nombre, null, false);
                                // Thins the track before storing it: about 100 points are shared
                                // evenly across segments. For example, 3 segments cap each at 33,
                                // and reducePor2TrackLog is called repeatedly until the segment is
                                // at or below that cap.
                                if (tk.segmentos.size() > 0)
                                {
                                    int maxP = (100 / tk.segmentos.size());
                                    for (Track.TrackSeg seg : tk.segmentos)
                                        while (seg.trackPoints.size() > maxP)
                                            tk.reducePor2TrackLog(seg, maxP);
                                }
                                // Tracks with no segments are inserted as parsed.
                                db.insertTrack(tk);
                            }
                        }//for tracks
                        // Second pass: stored tracks whose file no longer exists are removed. res
                        // was loaded before the inserts, so new tracks are not rechecked.
                        for (Track t : res)
                        {
                            boolean ok = false;
                            for (File f : tracks)
                            {
                                if (f.getAbsolutePath().equals(t.filePath))
                                {
                                    ok = true;
                                    break;
                                }
                            }
                            if (!ok)
                                db.removeTrack(t, true);
                        }//for res
                    }
                }
                // Sent whether or not anything changed, so callers can always refresh on this
                // message.
                Handler h = ref.get();
                if (h != null)
                    h.sendEmptyMessage(MensajesConstantes.MSG_OVERLAY_UPDATED);

            }
        }.start();
    }

    /**
     * Chequeo rápido de tracks de la BBDD  con ficheros para indicar
     * si están sincronizados
     */
    public boolean quickCheckConform()
    {
        // Returns false only when the folder exists, can be listed and its file count differs from
        // the stored track count. Equal counts with different files, or a missing folder, give
        // true.
        boolean result = false;
        //existing tracks
        TrackDBAdapter db = TrackDBAdapter2.getTrackDBAdapter();
        ArrayList<Track> res = new ArrayList<Track>();
        db.getAllTracks(res, 0, false, true, false);
        File dir = new File(path);
        if (dir != null && dir.exists())
        {
            File[] tracks = dir.listFiles(FileUtils.filterTracks);
            if (tracks != null && tracks.length != res.size())
                return result;
        }
        return true;
    }


}
