/*
 * Shows one of several alert dialogs, chosen by the integer "dialogo" extra, and finishes itself
 * when that dialog is dismissed or its flow ends, so the activity only hosts the dialog. The
 * buttons do different things: open external pages, send SOS test texts, delete or enqueue
 * downloads for a list of resources, or start a document-tree folder picker. The picker is
 * launched with request code 42. Its result comes back to onActivityResult, which keeps the
 * persistable folder grant and then finishes.
 */
package com.obdera.oruxmaps.actividades;

import android.support.v7.app.AlertDialog;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.PreferenceProfiles;
import unnamed.BuildFlags;
import unnamed.StorageFiles;

public class ActivityDialog extends MiSherlockFragmentActivity {

    /**
     * Only the folder picker result (request code 42) does any work here, and every result ends in
     * finish(), including a cancelled pick.
     */
    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 42) {
                Uri uri = data.getData();
                // Every persisted grant is released before the new one is taken, so after a
                // successful pick the app holds at most one persisted folder grant.
                final List<UriPermission> perms = Aplicacion.instance.getContentResolver().getPersistedUriPermissions();
                for (UriPermission p : perms)
                    Aplicacion.instance.getContentResolver().releasePersistableUriPermission(p.getUri(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // If taking the grant throws, a message is shown, but the storage check below
                    // is still scheduled.
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    app.showResourceMessage(R.string.err_permission, Toast.LENGTH_LONG);
                }
                StorageFiles.scheduleStorageCheck();
            }
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // A non-null saved state means the activity is being recreated, so it finishes at once
        // instead of showing the dialog a second time.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        final int dialog;
        // A missing or unknown value falls through to the default branch and finishes without
        // showing anything.
        dialog = getIntent().getIntExtra("dialogo", 0);
        AlertDialog.Builder builder = null;
        switch (dialog) {
            // Each "url" entry is a pipe-separated record. Field 0 is the name, field 1 the type,
            // and a field 2 of "no" marks a withdrawn resource; handleResourceList also reads
            // field 4 as the download address. For example, an entry "roads|OVERLAY|no|..." is
            // listed as "roads" followed by the deprecated label.
            case 8:
                String[] allResources = getIntent().getStringArrayExtra("url");
                StringBuilder resourceList = new StringBuilder();
                for (String res : allResources) {
                    final String[] parts = res.split("\\|");
                    resourceList.append(parts[0]).append("no".equalsIgnoreCase(parts[2]) ? getString(R.string.deprecated) : "").append(("\n"));
                }
                builder = new AlertDialog.Builder(this, app.settings.dialogTheme);
                builder.setMessage(BuildFlags.useAlternateText ? getString(R.string.new_resources2, resourceList.toString()) : getString(R.string.new_resources, resourceList.toString()));
                // OK applies the whole list, deleting withdrawn entries and downloading the rest.
                // Cancel only dismisses, and the dismiss listener then finishes the activity.
                builder.setPositiveButton(R.string.ok, (d, id) -> handleResourceList(allResources, d, id));
                if (BuildFlags.showWebLink)
                    builder.setNeutralButton(R.string.go_web, (d, id) -> openDataWebsite(d, id));
                builder.setOnDismissListener(d -> finishOnNewResourcesDismiss(d));
                builder.setNegativeButton(R.string.cancel, null).setCancelable(false);
                // The dialog is not cancelable and ignores outside taps, so only one of its
                // buttons can close it.
                final AlertDialog resourcesDialog = builder.create();
                resourcesDialog.setCanceledOnTouchOutside(false);
                app.runOnUiThread(()-> resourcesDialog.show());
                break;
            // A plain message dialog; the "More info" button is added only when a "url" extra is
            // present.
            case 3:
                String text = getIntent().getStringExtra("texto");
                final String url = getIntent().getStringExtra("url");
                builder = new AlertDialog.Builder(this, app.settings.dialogTheme);
                builder.setMessage(text);
                builder.setPositiveButton(R.string.ok, null);
                if (url != null) {
                    builder.setNegativeButton(R.string.more_info, (d, id) -> openMoreInfo(url,d, id));
                }
                builder.setOnDismissListener(d -> finishOnInfoDismiss(d));
                final AlertDialog infoDialog = builder.create();
                app.runOnUiThread(()-> infoDialog.show());
                break;
            // Prompts the user to install the missing service named in the extras; the "package"
            // extra becomes the id of the store page that is opened.
            case 0:
                final String serviceName = getIntent().getStringExtra("servicio");
                final String servicePackage = getIntent().getStringExtra("package");
                AlertDialog.Builder dependencyBuilder = new AlertDialog.Builder(this, app.settings.dialogTheme);
                dependencyBuilder.setTitle("Missing Dependency");
                dependencyBuilder.setMessage("The required service\n\"" + serviceName + "\"\n was not found. You need to install the ANT+ Plugins service or you may need to update your existing version if you already have it. Do you want to launch the Play Store to get it?");
                dependencyBuilder.setPositiveButton("Go to Store", (d, id) -> openMarketPage(servicePackage,d, id));
                dependencyBuilder.setNegativeButton(R.string.cancel, null).setCancelable(false);
                dependencyBuilder.setOnDismissListener(d -> finishOnMissingDependencyDismiss(d));
                final AlertDialog dependencyDialog = dependencyBuilder.create();
                dependencyDialog.setCanceledOnTouchOutside(false);
                app.runOnUiThread(()-> dependencyDialog.show());
                break;
            // Confirming sends the test SOS text to the numbers configured in the current profile.
            case 2:
                builder = new AlertDialog.Builder(this, app.settings.dialogTheme);
                builder.setMessage(getString(R.string.sos_msg_warning) + "\n\n" + getString(R.string.sos_msg_test));
                builder.setPositiveButton(R.string.ok, (d, id) -> sendSosMessages(d, id));
                builder.setNegativeButton(R.string.cancel, null);
                builder.setOnDismissListener(d -> finishOnSosDismiss(d));
                final AlertDialog sosDialog = builder.create();
                sosDialog.setCanceledOnTouchOutside(false);
                app.runOnUiThread(()-> sosDialog.show());
                break;
            case 1:
                builder = new AlertDialog.Builder(this, app.settings.dialogTheme);
                builder.setMessage(getString(R.string.error_airplane));
                builder.setPositiveButton(R.string.ok, null);
                builder.setOnDismissListener(d -> finishOnAirplaneDismiss(d));
                final AlertDialog airplaneDialog = builder.create();
                app.runOnUiThread(()-> airplaneDialog.show());
                break;
            // This dialog has no dismiss listener. Cancel finishes through its own button, and
            // Authorize launches the picker, whose result finishes the activity in
            // onActivityResult. It is not cancelable, so Back does not close it.
            case 4:
                final AlertDialog folderDialog = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme)
                        .setMessage(getString(R.string.auth_sd2) + (getIntent().getStringExtra("folders")) + " " + getString(R.string.auth_sd3))
                        .setPositiveButton(getString(R.string.auth), (d, i) -> requestFolderAccess(d,i))
                        .setNegativeButton(getString(R.string.cancel),(d, i) -> finishOnCancel(d,i)).setCancelable(false).create();
                app.runOnUiThread(()-> folderDialog.show());
                break;
            case 69:
                builder = new AlertDialog.Builder(this, app.settings.dialogTheme);
                builder.setMessage(getString(R.string.error_expired));
                builder.setPositiveButton(R.string.ok, null);
                builder.setOnDismissListener(d -> finishOnExpiredDismiss(d));
                final AlertDialog dialog6 = builder.create();
                app.runOnUiThread(()-> dialog6.show());
                break;
            // Offers the store page or the app website; any dismissal finishes the activity.
            case 34:
                builder = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme);
                builder.setMessage(R.string.new_ver_om);
                builder.setPositiveButton(R.string.go_market, (d, id) -> openDonateApp(d, id));
                builder.setNeutralButton(R.string.go_web, (d, id) -> openAppWebsite(d, id));
                builder.setNegativeButton(R.string.cancel, null);
                builder.setOnDismissListener(d -> finishOnNewVersionDismiss(d));
                runOnUiThread(builder.create()::show);
                break;
            default:
                finish();
                break;
        }
    }

    private void finishOnNewVersionDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * The intent is started in a new task, and if no app can open the URL the error is ignored.
     */
    private void openMoreInfo(final String url, DialogInterface dialogInterface, int i) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception ignored) {
            // ignored
        }
    }

    private void openAppWebsite(DialogInterface dialogInterface, int i) {
        final Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://www.mapsapp.example"));
        try {
            startActivity(intent);
        } catch (Exception ignored) {
            // ignored
        }
    }

    private void openDataWebsite(DialogInterface dialogInterface, int i) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://data.mapsapp.example/data.html"));
        try {
            startActivity(intent);
        } catch (Exception ignored) {
            // ignored
        }
    }

    /**
     * Tries the store app's market scheme first. Only when no activity handles it does it fall
     * back to the store's web page, and a failure there is ignored.
     */
    private void openDonateApp(DialogInterface sdialog, int id) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obdera.oruxmapsDonate")));
        } catch (ActivityNotFoundException anfe) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.obdera.oruxmapsDonate")));
            } catch (Exception ignored) {
                // ignored
            }
        }
    }

    private void finishOnExpiredDismiss(DialogInterface dialog) {
        finish();
    }

    private void finishOnAirplaneDismiss(DialogInterface dialog) {
        finish();
    }

    private void finishOnNewResourcesDismiss(DialogInterface sdialog) {
        finish();
    }

    private void finishOnCancel(DialogInterface sdialog, int id) {
        finish();
    }

    private void finishOnInfoDismiss(DialogInterface sdialog) {
        finish();
    }

    /**
     * The text is split into SMS-sized parts once by divideMessage, and the same parts are sent to
     * every configured number.
     */
    private void sendSosMessages(DialogInterface d, int i) {
        SmsManager smsManager = SmsManager.getDefault();
        String phones = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).getString("sos_phones", "");
        final String message = getString(R.string.sos_msg_test);
        ArrayList<String> parts = smsManager.divideMessage(message);
        // The numbers come from one comma-separated preference, and each is trimmed; for example "
        // 123, ,456" sends to "123" and "456". An empty preference gives one empty string, so
        // nothing is sent, but the toast below still appears.
        for (String phone : phones.split(",")) {
            phone = phone.trim();
            if (phone.length() > 0) {
                smsManager.sendMultipartTextMessage(phone, null, parts, null, null);
            }
        }
        showToastResIdAsync(R.string.sos_warning_alarm22);
    }

    private void finishOnSosDismiss(DialogInterface sdialog) {
        finish();
    }

    /**
     * Walks the same pipe-separated records shown in the dialog. Withdrawn entries ("no" in field
     * 2) are deleted from local storage, and every other entry is queued for download.
     */
    private void handleResourceList(String[] allResources, DialogInterface sdialog, int id) {
        Intent in;
        // The type flags are reassigned for every record, so each download request carries the
        // flags of its own record only.
        boolean isKMZ = false, isCur = false, isHelp = false;
        boolean isInternal = getIntent().getBooleanExtra("int", false);
        for (String res : allResources) {
            final String[] parts = res.split("\\|");
            boolean isMap = "MAP".equals(parts[1]);
            isKMZ = "OVERLAY".equals(parts[1]);
            isCur = "CURSORS".equals(parts[1]);
            isHelp = "HELP".equals(parts[1]);
            // The folder to delete from depends on the type. An unknown type is skipped, so
            // nothing outside the four known folders is touched.
            if ("no".equalsIgnoreCase(parts[2])) {
                //delete resource
                File target = null;
                File base = null;
                if (isMap) {
                    base = new File(Aplicacion.instance.settings.dirCalibration, ".");
                    target = new File(Aplicacion.instance.settings.dirCalibration, parts[0]);
                } else if (isKMZ) {
                    // When the "int" extra is true, overlays are taken from the app's private
                    // ".tracks" directory instead of the overlays folder.
                    if (isInternal) {
                        base = new File(Aplicacion.instance.getFilesDir(), ".tracks");
                        target = new File(base, parts[0]);
                    } else {
                        base = new File(Aplicacion.instance.settings.dirOverlays, ".");
                        target = new File(Aplicacion.instance.settings.dirOverlays, parts[0]);
                    }
                } else if (isCur) {
                    base = new File(Aplicacion.instance.settings.dirCursor, ".");
                    target = new File(Aplicacion.instance.settings.dirCursor, parts[0]);
                } else if (isHelp) {
                    base = new File(Aplicacion.instance.getFilesDir(), ".help");
                    target = new File(base, parts[0]);
                } else
                    continue;
                // Skips any name that resolves outside its base folder, for example one containing
                // "..".
                if (!isInsideFolder(base, target))
                    continue;
                // A directory is deleted recursively and a file on its own; a target that does not
                // exist is left alone.
                if (target.exists())
                    if (target.isDirectory()) StorageFiles.deleteRecursive(target, true);
                    else StorageFiles.deleteFile(target);
            } else {
                // On Android 8.0 (API 26) and later the request is queued to a job intent service;
                // earlier versions broadcast it to a wakeful receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    in = new Intent(Aplicacion.instance, SimpleJobIntentServiceDownload.class);
                } else {
                    in = new Intent(Aplicacion.instance, MyWakefulReceiver.class);
                }
                in.putExtra("notification", 33);
                // Download records need at least five pipe-separated fields, and the fifth one is
                // the URL.
                in.putExtra("url", parts[4]);
                in.putExtra("iskmz", isKMZ);
                in.putExtra("incursor", isCur);
                in.putExtra("ishelp", isHelp);
                in.putExtra("internal", isInternal);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    SimpleJobIntentServiceDownload.enqueue(in);
                } else {
                    Aplicacion.instance.sendBroadcast(in);
                }

            }
        }
    }

    /**
     * Compares canonical paths, with a separator appended to the base. For base /d/maps: target
     * "../x" resolves to /d/x and gives false, a sibling such as /d/maps2 also gives false, and a
     * target equal to the base itself gives false. Any IOException also counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) basePath += File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Asks for a document tree with a persistable read and write grant under request code 42. If
     * no picker activity exists, a message is shown instead.
     */
    private void requestFolderAccess(DialogInterface sdialog, int id) {
        final Intent intent;
        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, 42);
        } catch (Exception ex) {
            Aplicacion.instance.showResourceMessage(R.string.no_activity, Toast.LENGTH_LONG);
        }
    }

    /**
     * Opens the store page for the given package through the market scheme; if no app handles that
     * scheme, nothing happens.
     */
    private void openMarketPage(String packageUri,DialogInterface sdialog, int id) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageUri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // ignored
        }
    }

    private void finishOnMissingDependencyDismiss(DialogInterface dialog) {
        finish();
    }
}
