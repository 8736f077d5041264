/*
 * Configures and runs the PiracyChecker library for the app's licence check. A shared builder
 * turns on Google Play licensing with a decoded key, requires Google Play as the installer and
 * checks for unauthorised apps. Callers then attach their own callback. A passing check stores the
 * boolean "l_v_l_c" in the preferences of the null profile, and both entry points read that flag.
 * check() runs a check silently and reports the stored flag. createChecker() adds an
 * activity-style display and a blocking dialog for a map activity, and it only starts a check when
 * one is required or no pass is stored yet.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.github.javiersantos.piracychecker.callbacks.PiracyCheckerCallback;
import com.github.javiersantos.piracychecker.enums.Display;
import com.github.javiersantos.piracychecker.enums.InstallerID;
import com.github.javiersantos.piracychecker.enums.PiracyCheckerError;
import com.github.javiersantos.piracychecker.enums.PirateApp;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityMap2;

public class LicenseChecker {

    /**
     * Runs the application's licence check. True only when a check has passed on this device
     * (allow() stored "l_v_l_c"); a refusal leaves it false.
     */
    public static boolean check(Aplicacion app) {
        // The return value reads the flag once start() has returned, so a pass reported by a later
        // callback is seen only on the next call.
        newChecker(app)
                .callback(new PiracyCheckerCallback() {
                    @Override
                    public void doNotAllow(PiracyCheckerError error, PirateApp pirateApp) {
                    }

                    @Override
                    public void allow() {
                        storeLicensed();
                    }
                })
                .start();
        return PreferenceProfiles.getProfilePrefs(null).getBoolean("l_v_l_c", false);
    }

    /**
     * Writes to the same null-profile preferences that check() and createChecker() read. apply()
     * updates the in-memory value at once and writes to disk in the background.
     */
    private static void storeLicensed() {
        PreferenceProfiles.getProfilePrefs(null)
                .edit()
                .putBoolean("l_v_l_c", true)
                .apply();
    }

    /**
     * The first licensing argument goes through StringDecoder.decode before use, and the second
     * string is passed as given. The returned checker has no callback and is not started, so each
     * caller adds its own callback and calls start().
     */
    private static PiracyChecker newChecker(Context context) {
        return new PiracyChecker(context)
                .enableGooglePlayLicensing(
                        StringDecoder.decode("JiMvMSIOJyQpDgJJUSMjMkwiWAUYKHBwdCYoGgYoDXd4IyMqFhIjKyM2PCoHBToxKFM/HiozCW5w\nAzkkAAAQawAabHkRFG9xTgxQfgQgHyYxHRENNytdJzcEGQ4wAQkMIFx6B3pFLG0aNjEgXlxsNxYa\nBCh4ZXEpJQ8gOkMbKS0VIEUtJhsdFz4ECwhOdzoOERE3MX8fMGAHUwgNCw8ve3wBMz8PMzgOWlIX\nTj0rVSYiVBAaWwwDTGBxPi0ZEw0FFDFeQF4APjAMUkR3VwMkKTcBPkcYME0/OA0GMxMLXzM/KHRW\nOX0vRBANFgNPXGJCLlIYDj0aQEEOLjxtAl0LLlA9GRkOFw4VDDMlChxrVC8zASYEHXY6MmwdByAt\ndiI1fXVMAx5RLSQhMSdXSgIYLD0bFjdSGUIwYn08fCQcGSIzFwpEW3oEAWAEM3lvfwNSLSEeR0NT\nDAAoRVAlEVwLWx8tPmFqDR0kLAcEMBIzdF19Xj0zLzVCDnQ4BQ4WAxhZDxAwLys3Mik=\n",
                        "kjfskdfjkii89HJuuUhGYy565ggYGy565jjhUuhhbgy")
                )
                .enableInstallerId(InstallerID.GOOGLE_PLAY)
                .enableUnauthorizedAppsCheck(true);
    }

    /**
     * The checker is returned whether or not it was started, so the caller can keep a reference to
     * it.
     */
    public static PiracyChecker createChecker(ActivityMap2 activity) {
        PiracyChecker checker = newChecker(activity)
                .display(Display.ACTIVITY)
                .callback(new PiracyCheckerCallback() {
                    @Override
                    public void doNotAllow(PiracyCheckerError error, PirateApp pirateApp) {
                        // A refusal that arrives while the activity is finishing is ignored, so no
                        // dialog opens on a closing activity.
                        if (activity.isFinishing()) return;

                        boolean blocked;
                        // Only the error values listed here block the app with the dialog. Any
                        // other error value falls to default and returns without effect.
                        switch (error) {
                            case NOT_LICENSED:
                            case SIGNATURE_NOT_VALID:
                            case INVALID_INSTALLER_ID:
                            case USING_DEBUG_APP:
                            case USING_APP_IN_EMULATOR:
                            case PIRATE_APP_INSTALLED:
                            case BLOCK_PIRATE_APP:
                            case THIRD_PARTY_STORE_INSTALLED:
                            case INVALID_PACKAGE_NAME:
                            case NON_MATCHING_UID:
                            case NOT_MARKET_MANAGED:
                            case INVALID_PUBLIC_KEY:
                            case MISSING_PERMISSION:
                                blocked = true;
                                break;
                            default:
                                blocked = false;
                                break;
                        }

                        if (!blocked) return;

                        // The dialog cannot be dismissed with back. Its positive button opens the
                        // market URL through the activity.
                        AlertDialog.Builder b = new AlertDialog.Builder(activity, Aplicacion.instance.settings.dialogTheme)
                                .setMessage(activity.getString(R.string.err_licencia))
                                .setCancelable(false)
                                .setPositiveButton(R.string.aceptar, (dialog, which) -> activity.openUrl("market://details?id=com.example.donate"));
                        // Finishes the activity only if the dialog is cancelled. Back and outside
                        // touches are turned off here and on the next lines.
                        b.setOnCancelListener(dialog -> activity.finish());
                        Dialog dialog = b.create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }

                    @Override
                    public void allow() {
                        // A pass stores the flag, so later calls to createChecker skip the check
                        // unless LicenseCheck.isRequired() says otherwise.
                        storeLicensed();
                    }
                })
                .withActivityColors(R.color.gray_r, R.color.gray_d, false);

        // skipCheck is true when the check must run: either LicenseCheck.isRequired() returns
        // true, or no pass is stored yet.
        boolean skipCheck = LicenseCheck.isRequired()
                || !PreferenceProfiles.getProfilePrefs(null)
                .getBoolean("l_v_l_c", false);

        if (skipCheck) {
            checker.start();
        }
        return checker;
    }
}
