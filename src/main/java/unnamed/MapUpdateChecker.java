/*
 * Checks for newer or removed maps and overlays against a downloaded pipe-separated list and asks
 * the user about updates. checkForUpdates throttles the check with a timestamp kept in the current
 * profile's preferences, then runs processMetadata on the application's executor. processMetadata
 * gets its connection from openConnection, which follows at most one 301–303 redirect. It deletes
 * local entries the list marks "no", collects lines for outdated files and for missing "yes"
 * entries, and opens a dialog activity with them. Every failure inside processMetadata is
 * swallowed, so a failed check simply waits for the next interval.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Chequea si hay que actualizar mapas
 */
public class MapUpdateChecker
{
    /**
     * Two days in milliseconds: 2*24*60*60 = 172800, then times 1000 as a long gives 172,800,000.
     */
    public static long CHECK_INTERVAL_MS =    2*24*60*60*1000l;
    public static String PREF_KEY_LAST_CHECK = "ATPC2";
    public static String METADATA_URL = "https://trugis.sci.waikato.ac.nz/oruxmap/metadata.dat";

    public static void checkForUpdates()
    {
        // comprobar si toca
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SharedPreferences settings = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        // Defaults to 0 when no check was ever stored, so the first call always passes the
        // interval test.
        long lastDownload = settings.getLong(PREF_KEY_LAST_CHECK, 0);
        if( System.currentTimeMillis() - lastDownload < CHECK_INTERVAL_MS ) return;

        // The timestamp is saved before the background fetch runs, so a failed or empty download
        // still suppresses further checks for the whole interval.
        settings.edit().putLong(PREF_KEY_LAST_CHECK, System.currentTimeMillis()).apply(); //guardar fecha
        Aplicacion.instance.getExecutor().execute( () -> {processMetadata(sdf);});
    }

    /**
     * Opens the URL with 12-second connect and read timeouts and returns the connected
     * HttpURLConnection; the caller owns it and must disconnect it.
     */
    public static HttpURLConnection openConnection(String url) throws Exception
    {
        URL url2 = new URL(url);
        NetworkConfig.configure();
        HttpURLConnection con =(HttpURLConnection) url2.openConnection();
        con.setConnectTimeout(12000);
        con.setReadTimeout(12000);
        con.connect();

        int status = con.getResponseCode();
        // The range covers 301, 302 and 303; any other status, including 307, is returned
        // unchanged.
        if( status >= HttpURLConnection.HTTP_MOVED_PERM && status <= HttpURLConnection.HTTP_SEE_OTHER )
        {
            // The new target comes from RedirectResolver using the original URL string; when it
            // yields null the redirect response itself is returned, and processMetadata then does
            // nothing because its status is not 200.
            String redir = RedirectResolver.resolve(url);
            if(redir != null)
            {
                con.disconnect();
                url2 = new URL(redir);
                NetworkConfig.configure();
                con = (HttpURLConnection) url2.openConnection();
                con.setConnectTimeout(12000);
                con.setReadTimeout(12000);
                con.connect();
            }
        }
        return con;
    }

    /**
     * Each usable line has at least five '|'-separated fields: relative path, kind (MAP or
     * OVERLAY), a yes/no flag, and a yyyy-MM-dd date; lines with four or fewer fields are skipped.
     */
    public static void processMetadata(SimpleDateFormat sdf)
    {
        ArrayList<String> url = new ArrayList<>();
        HttpURLConnection con = null;
        InputStream is = null;
        try
        {
            con = openConnection(METADATA_URL);
            if( con.getResponseCode() == HttpURLConnection.HTTP_OK )
            {
                is = con.getInputStream();
                BufferedReader br = new BufferedReader( new InputStreamReader(is));
                String line;
                while ( (line = br.readLine()) != null )
                {
                    if(line.startsWith("#")) continue;
                    String []line_split = line.trim().split("\\|");
                    if(line_split.length > 4)
                    {
                        // Rejects names that could leave the target folder before any file is
                        // built or deleted.
                        if(!staysInsideBase(line_split[0]))
                            continue;
                        File map = null;
                        // The kind picks the base folder; any kind other than MAP or OVERLAY
                        // leaves map null and the line is skipped.
                        if("MAP".equals(line_split[1]))
                            map = new File(Aplicacion.instance.settings.dirCalibration, line_split[0]);
                        else
                        if("OVERLAY".equals(line_split[1]))
                            map = new File(Aplicacion.instance.settings.dirOverlays, line_split[0]);

                        if(map == null)
                            continue;

                        if( map.exists() )
                        {
                            // A "no" entry removes an existing local copy, recursively for
                            // directories, and is never offered for download.
                            if( "no".equalsIgnoreCase(line_split[2]) )
                            {
                                if(map.isDirectory())
                                    StorageFiles.deleteRecursive(map, true);
                                else
                                    map.delete();
                                continue;
                            }

                            long lastMod = map.lastModified();
                            long serverDate = 0;
                            // An unparsable date leaves serverDate at 0, which never exceeds a
                            // normal modification time, so no update is offered.
                            try {serverDate = sdf.parse(line_split[3]).getTime(); }
                            catch (ParseException ok) { }

                            // The parsed date is midnight of that day in the default time zone, so
                            // a file modified later that same day counts as current.
                            if( serverDate > lastMod )
                                url.add(line.trim());
                        }
                        else
                        {
                            // A missing entry is offered only when flagged "yes"; a missing "no"
                            // entry is ignored.
                            if( "yes".equalsIgnoreCase(line_split[2]) )
                                url.add(line.trim());
                        }
                    }
                }
                if(url.size() > 0)
                {
                    Intent intent = new Intent(Aplicacion.instance, ActivityDialog.class);
                    intent.putExtra("dialogo", 8);
                    // The whole trimmed lines are passed on, not just the paths.
                    intent.putExtra("url", url.toArray(new String[url.size()]));
                    // Required because the activity is started from the application context rather
                    // than from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Aplicacion.instance.startActivity(intent);
                }
            }
        }
        catch (Exception ignored)
        { }
        finally
        {
            // Runs on success and on any swallowed exception, releasing the connection and stream.
            if(con != null)
                con.disconnect();
            if( is != null )
                try{ is.close(); }
                catch (IOException ok){ }
        }
    }

    /**
     * Splits on both '/' and '\\'; any ".." segment fails, and at least one segment other than
     * empty or "." is needed. Examples: "maps/../x" gives false, "./" gives false, "a/b" gives
     * true.
     */
    private static boolean staysInsideBase(String name)
    {
        boolean hasEntry = false;
        for(String part : name.split("[/\\\\]"))
        {
            if("..".equals(part))
                return false;
            if(!part.isEmpty() && !".".equals(part))
                hasEntry = true;
        }
        return hasEntry;
    }
}
