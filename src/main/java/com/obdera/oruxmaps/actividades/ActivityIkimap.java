/*
 * Uploads a stored track, given by the "track_id" extra, to a remote service after logging in with
 * the user name and password saved in the current profile. With no saved credentials it warns and
 * closes. Otherwise it wires the form fields, creates the login client and the uploader, starts
 * IkimapLoginThread and shows a cancelable progress dialog. Login results come back through
 * IkimapHandler, loadUserInfo copies the name and description from userInfo into the form, and the
 * submit button checks the form before IkimapUploadThread starts. A wake lock is taken and
 * released through helpers that check isHeld, and it is released again in onDestroy.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;

import unnamed.IkimapHandler;
import unnamed.IkimapLoginClient;
import unnamed.IkimapLoginThread;
import unnamed.IkimapProgressCancelListener;
import unnamed.IkimapSubmitClickListener;
import unnamed.IkimapTrackData;
import unnamed.IkimapUploadCancelListener;
import unnamed.IkimapUploadThread;
import unnamed.IkimapUploader;
import unnamed.OruxUtils;

public class ActivityIkimap extends Activity
{
    /**
     * Created in onCreate; acquireWakeLock and releaseWakeLock check isHeld first, so calling
     * either of them twice is harmless.
     */
    private PowerManager.WakeLock wakeLock;
    private IkimapLoginClient loginClient;
    private ProgressDialog progressDialog;
    private Handler handler = new IkimapHandler(this);
    /**
     * Holds -1 when the intent has no "track_id" extra.
     */
    private long trackId;
    private File exportFile;
    private String userName;
    private String password;
    private String remoteMessage;
    /**
     * Must be set through setUserInfo before loadUserInfo runs, because that method reads its
     * fields without a null check; onDestroy clears it.
     */
    private IkimapTrackData userInfo;
    private Button submitButton;
    private EditText nameField;
    private EditText descriptionField;
    private EditText tagsField;
    private Spinner typeSpinner;
    private IkimapUploader uploader;
    private SharedPreferences preferences;

    /**
     * Each static method from here to dismissProgressDialog takes the activity as its argument and
     * reads, sets or calls one private member.
     */
    public static void setRemoteMessage(ActivityIkimap activity, String remoteMessage) {
        activity.remoteMessage = remoteMessage;
    }

    public static String getRemoteMessage(ActivityIkimap activity) {
        return activity.remoteMessage;
    }

    public static void setUserInfo(ActivityIkimap activity, IkimapTrackData userInfo) {
        activity.userInfo = userInfo;
    }

    public static IkimapTrackData getUserInfo(ActivityIkimap activity) {
        return activity.userInfo;
    }

    public static long getTrackId(ActivityIkimap activity) {
        return activity.trackId;
    }

    public static EditText getNameField(ActivityIkimap activity) {
        return activity.nameField;
    }

    public static EditText getDescriptionField(ActivityIkimap activity) {
        return activity.descriptionField;
    }

    public static EditText getTagsField(ActivityIkimap activity) {
        return activity.tagsField;
    }

    public static Spinner getTypeSpinner(ActivityIkimap activity) {
        return activity.typeSpinner;
    }

    public static IkimapLoginClient getLoginClient(ActivityIkimap activity) {
        return activity.loginClient;
    }

    public static IkimapUploader getUploader(ActivityIkimap activity) {
        return activity.uploader;
    }

    public static void setExportFile(ActivityIkimap activity, File exportFile) {
        activity.exportFile = exportFile;
    }

    public static File getExportFile(ActivityIkimap activity) {
        return activity.exportFile;
    }

    public static void applyUserInfo(ActivityIkimap activity) {
        activity.loadUserInfo();
    }

    public static void submit(ActivityIkimap activity) {
        activity.validateAndUpload();
    }

    public static void holdWakeLock(ActivityIkimap activity) {
        activity.acquireWakeLock();
    }

    public static void freeWakeLock(ActivityIkimap activity) {
        activity.releaseWakeLock();
    }

    public static void dismissProgressDialog(ActivityIkimap activity) {
        activity.dismissProgress();
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setTheme(Aplicacion.instance.settings.activityTheme);
        super.onCreate(savedInstanceState);
        OruxUtils.initialize();
        requestWindowFeature(1);
        setContentView(R.layout.activity_ikimap);
        getWindow().setLayout(-1, -2);
        this.wakeLock = ((PowerManager)getSystemService("power")).newWakeLock(1, this.toString());
        this.preferences = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        this.loadCredentials(this.preferences);
        // Without credentials the activity closes at once, and none of the views, the client or
        // the uploader is set up.
        if (this.userName.equals("") || this.password.equals("")) {
            Toast.makeText(this.getApplicationContext(), 2131231517, Toast.LENGTH_LONG).show();
            Toast.makeText(this.getApplicationContext(), 2131231517, Toast.LENGTH_LONG).show();
            this.finish();
        }
        else {
            // Defaults to -1 when no track id is passed.
            this.trackId = this.getIntent().getLongExtra("track_id", -1L);
            this.submitButton = (Button)this.findViewById(R.id.button_submit);
            this.findViewById(R.id.button_ikimap_cancel).setVisibility(8);
            this.submitButton.setOnClickListener(new IkimapSubmitClickListener(this));
            this.typeSpinner = (Spinner)this.findViewById(R.id.ikimap_type_spinner);
            this.findViewById(R.id.label_password).setVisibility(8);
            this.nameField = (EditText)this.findViewById(R.id.ikimap_name);
            this.descriptionField = (EditText)this.findViewById(R.id.ikimap_description);
            this.tagsField = (EditText)this.findViewById(R.id.edit_tags);
            ((TextView)this.findViewById(R.id.label_email)).setText(this.getString(2131232649));
            this.loginClient = new IkimapLoginClient(this.handler);
            try {
                // If the uploader cannot be built, the activity closes before the login thread
                // starts.
                this.uploader = new IkimapUploader();
            }
            catch (Exception e) {
                this.finish();
                return;
            }
            // The login thread is started before the progress dialog is shown; cancelling that
            // dialog goes to IkimapProgressCancelListener.
            this.startLoginTask();
            this.progressDialog = ProgressDialog.show(this, null, this.getText(2131231518), true, true);
            this.progressDialog.setOnCancelListener(new IkimapProgressCancelListener(this));
        }
    }
    
    private void startLoginTask() {
        new IkimapLoginThread(this).start();
    }
    
    private void loadUserInfo() {
        // Does nothing once the activity is finishing, so a late login result cannot write into a
        // closing form.
        if (!this.isFinishing()) {
            this.loginClient.login(this.userName, this.password);
            this.nameField.setText(this.userInfo.name);
            this.descriptionField.setText(this.userInfo.description);
        }
    }
    
    private void loadCredentials(final SharedPreferences preferences) {
        this.userName = preferences.getString("ikimap_user", "");
        this.password = preferences.getString("ikimap_pass", "");
    }
    
    private void validateAndUpload() {
        if (this.nameField.getText().toString().equals("")) {
            Toast.makeText(this.getApplicationContext(), R.string.no_message_name, 1).show();
        }
        // at least three comma separated tags are needed
        else if (this.tagsField.getText().toString().split(",").length >= 3) {
            // A new progress dialog replaces the login one, and cancelling it goes to
            // IkimapUploadCancelListener.
            this.progressDialog = ProgressDialog.show(this, null, this.getText(2131231518), true, true);
            this.progressDialog.setOnCancelListener(new IkimapUploadCancelListener(this));
            new IkimapUploadThread(this).start();
        }
        else {
            Toast.makeText(this.getApplicationContext(), R.string.no_ikimap_tags, 1).show();
        }
    }
    
    private void acquireWakeLock() {
        if (!this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }
    }
    
    private void releaseWakeLock() {
        // The isHeld check matters because releasing a lock that is not held throws a
        // RuntimeException.
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        AlertDialog.Builder builder = null;
        // Dialog 0 is a warning with an accept button that only closes it; any other id returns
        // null.
        if (id == 0) {
            builder = new AlertDialog.Builder(this).setMessage(R.string.no_ikimap_geolocation).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(this.getString(R.string.accept), null);
        }
        return (builder != null) ? builder.create() : null;
    }
    
    @Override
    protected void onDestroy() {
        // Drops the user data and makes sure the wake lock is not left held after the activity is
        // gone.
        this.userInfo = null;
        this.releaseWakeLock();
        super.onDestroy();
    }
    
    private void dismissProgress() {
        // Any exception is swallowed, for example when no progress dialog has been created yet.
        try {
            this.progressDialog.dismiss();
        }
        catch (Exception ex) {}
    }
}
