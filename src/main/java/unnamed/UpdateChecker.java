/*
 * Runs a throttled background version check against a remote check.php endpoint, plus a separate
 * install-source check. checkUpdate returns early unless four days (345600000 ms) have passed
 * since the stored ATPC time, then hands fetchVersionInfo to the application executor.
 * fetchVersionInfo builds the URL, opens it through openConnection, which can follow one 301–303
 * redirect via RedirectResolver, and reads the body line by line. A line equal to ATPC finishes
 * the activity after five seconds; any other line supplies a version code that is stored and, if
 * newer, can open a dialog at most every ten days.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateChecker {
    public static void checkUpdate(Activity actividad, final String parametros) {
        // Without a query suffix no check is made; the suffix is appended verbatim after
        // check.php.
        if (null == parametros) return;
        final SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(null);
        // ATPC holds the time of the last HTTP 200 answer; an unset value reads as 0, so the first
        // call always passes the throttle.
        long atpc = prefs.getLong("ATPC", 0);
        // .. solo 1vez cada 4 días
        if (System.currentTimeMillis() - atpc < 345600000L) return;
        // The network work runs off the calling thread; prefs and the activity are captured for
        // use there.
        Aplicacion.instance.getExecutor()
                .execute(() -> fetchVersionInfo(parametros, prefs, actividad));
    }

    public static void checkInstallSource(Activity actividad) {
        // Runs only when verifyInstaller is set and skipVerification is not.
        if (!(BuildFlags.verifyInstaller && !BuildFlags.skipVerification)) return;
        PackageManager pm = Aplicacion.instance.getPackageManager();
        String installer = pm.getInstallerPackageName(Aplicacion.instance.getPackageName());
        // A null installer, or any installer other than the two listed package names, schedules
        // the activity's finish after 2345 ms.
        if (null == installer || !installer.equals("com.android.vending") &&
                !installer.equals("com.google.android.feedback"))
            Aplicacion.instance.runDelayed(actividad::finish, 2345);
    }

    public static HttpURLConnection openConnection(String url) throws Exception {
        URL obj = new URL(url);
        ConnectionSetup.prepare();
        HttpURLConnection conexion = (HttpURLConnection) obj.openConnection();
        conexion.setConnectTimeout(12000);
        conexion.setReadTimeout(12000);
        // connect() followed by getResponseCode() performs the request so its status can be
        // inspected before returning.
        conexion.connect();
        int responseCode = conexion.getResponseCode();
        // For 301, 302 or 303 the connection is replaced by one to the resolved URL; a null result
        // keeps the redirect response, and only one hop is taken.
        if (responseCode >= 301 && responseCode <= 303) {
            String ru = RedirectResolver.resolve(url);
            if (ru != null) {
                conexion.disconnect();
                obj = new URL(ru);
                ConnectionSetup.prepare();
                conexion = (HttpURLConnection) obj.openConnection();
                conexion.setConnectTimeout(12000);
                conexion.setReadTimeout(12000);
                conexion.connect();
            }
        }
        return conexion;
    }

    public static void fetchVersionInfo(String parametros, SharedPreferences prefs, Activity actividad) {
        // parametros follows check.php directly, so any '?' must already be part of it.
        String url = new StringBuilder()
                .append("https://www.vendor.example/proyectos/")
                .append(Aplicacion.instance.getPackageName())
                .append("/check.php")
                .append(parametros)
                .toString();

        HttpURLConnection conn = null;
        InputStream in = null;
        BufferedReader reader;

        try {
            conn = openConnection(url);
            if (conn.getResponseCode() == 200) {
                // The throttle time is saved before the body is parsed, so even a malformed body
                // delays the next check by four days.
                prefs.edit().putLong("ATPC", System.currentTimeMillis()).apply();
                in = conn.getInputStream();
                reader = new BufferedReader(new InputStreamReader(in));

                String line;
                while ((line = reader.readLine()) != null) {
                    // The literal line ATPC finishes the given activity after 5 s and stops
                    // reading; with a null activity nothing is finished.
                    if (line.equals("ATPC")) {
                        if (null != actividad)
                            Aplicacion.instance.runDelayed(actividad::finish, 5000);
                        break;
                    } else {
                        // Only the first '|'-separated field is used, e.g. "412|x" yields 412; a
                        // non-numeric field throws, is caught below and ends the read.
                        String[] parts = line.trim().split("\\|");
                        Aplicacion.instance.settings.latestVersionCode = Integer.parseInt(parts[0]);
                        prefs.edit().putInt("lv_ck", Aplicacion.instance.settings.latestVersionCode).apply();

                        // A newer remote code starts dialog 34 from the application context, which
                        // needs FLAG_ACTIVITY_NEW_TASK; ATPC2 limits this to once per ten days
                        // (864000000 ms), and a throttled case stops reading.
                        if (Aplicacion.instance.settings.latestVersionCode > Aplicacion.instance.settings.versionCode) {
                            long atpc2 = prefs.getLong("ATPC2", 0);
                            // at most once every 10 days
                            if (System.currentTimeMillis() - atpc2 < 864000000L) break;
                            prefs.edit().putLong("ATPC2", System.currentTimeMillis()).apply();
                            Intent intent = new Intent(Aplicacion.instance, ActivityDialog.class);
                            intent.putExtra("dialogo", 34);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Aplicacion.instance.startActivity(intent);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ignore errors - best effort to check new version
        } finally {
            // Disconnect and stream close run whether or not the check failed; close errors are
            // swallowed.
            if (conn != null) conn.disconnect();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
