/*
 * Base activity that wraps its context with Aplicacion.applyLocale, sets a theme before creation
 * and offers shared UI helpers: one progress dialog at a time, toasts, action bar presets and
 * orientation modes. The progressDialog field is the shared state. showProgressDialog dismisses
 * any current dialog before building a new one, and the dismiss and cancel listeners,
 * dismissDialogSafely and onDestroy all clear it. themeId must be set by one of the onCreate
 * variants before a dialog is shown, because the dialog is built with it. ActivityHandler passes
 * messages to the overridable onHandleMessage only while the activity is still reachable and not
 * finishing.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.lang.ref.WeakReference;

import unnamed.AppSettings;
import unnamed.ActionBarHelper;
import unnamed.BuildFlags;
import unnamed.ViewUnbinder;
import unnamed.Toast2;

public class MiSherlockFragmentActivity extends AppCompatActivity {
    public Aplicacion app = Aplicacion.instance;
    /**
     * True after onPause on API 23 and below, or after onStop on newer APIs. It is cleared by the
     * matching onResume or onStart.
     */
    public boolean pausedOnOldApi;
    /**
     * Holds the one dialog currently owned by this activity. It is set to null on dismissal or
     * cancel, so null means none is being tracked.
     */
    public Dialog progressDialog;
    /**
     * Theme for the progress dialog; each onCreate variant sets it before super.onCreate.
     */
    public int themeId;

    public interface UiPoster {
        void dismissDialogAndRun(Runnable r);
    }

    /**
     * Holds the activity only weakly, so pending messages don't keep a destroyed activity strongly
     * reachable.
     */
    public static class ActivityHandler extends Handler {
        public final WeakReference<MiSherlockFragmentActivity> activityRef;

        public ActivityHandler(MiSherlockFragmentActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            MiSherlockFragmentActivity activity = this.activityRef.get();
            if (!(activity == null || activity.isFinishing())) {
                activity.onHandleMessage(msg, activity);
            }
            // Cleared even when dispatch was skipped, so the handled message no longer references
            // its payload.
            msg.obj = null;
        }
    }

    /**
     * Empty by default; subclasses override it to handle messages sent through ActivityHandler.
     */
    public void onHandleMessage(Message msg, final MiSherlockFragmentActivity context) {
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(Aplicacion.applyLocale(newBase));
    }

    /**
     * Finishes and returns true unless the app state is INICIADA, so callers should stop their
     * setup when it returns true.
     */
    public boolean finishIfNotStarted() {
        if (this.app.getState() == Aplicacion.InitState.INICIADA) {
            return false;
        }
        finish();
        return true;
    }

    /**
     * Exceptions while dismissing are swallowed, and the field is cleared whether or not the
     * dialog was showing.
     */
    private void dismissDialog() {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            this.progressDialog = null;
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs immediately on the main thread, otherwise posts to the UI thread, so it can be called
     * from any thread.
     */
    public void dismissDialogSafely() {
        Runnable r = () -> MiSherlockFragmentActivity.this.dismissDialog();
        if (this.app.isMainThread()) {
            r.run();
        } else {
            runOnUiThread(r);
        }
    }

    public void showProgressDialog(String msg, final DialogInterface.OnCancelListener cancelListener, final boolean lockOrientation) {
        dismissDialogSafely();
        // Overriding onSearchRequested to return false keeps the search key from acting while the
        // dialog is up.
        this.progressDialog = new Dialog(this, themeId) {

            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };
        // Orientation is released only if this call locked it, so a caller-chosen orientation
        // survives dismissal.
        this.progressDialog.setOnDismissListener(dialog -> MiSherlockFragmentActivity.this.restoreOrientationOnDismiss(lockOrientation, dialog));
        if (cancelListener != null) {
            // The field is cleared before the listener runs, so the listener may show a new dialog
            // without it being nulled afterwards.
            this.progressDialog.setOnCancelListener(dialog -> MiSherlockFragmentActivity.this.clearDialogAndCancel(cancelListener, dialog));
        }
        View v = View.inflate(this, R.layout.mi_progress_dialog, null);
        ((TextView) v.findViewById(R.id.msg)).setText(msg);
        this.progressDialog.setContentView(v);
        // Back can cancel only when a cancel listener was given; touching outside never cancels.
        this.progressDialog.setCancelable(cancelListener != null);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();
        if (lockOrientation) {
            ActionBarHelper.lockOrientation(this);
        }
    }

    private void restoreOrientationOnDismiss(boolean lockOrientation, final DialogInterface dialog) {
        if (lockOrientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    private void clearDialogAndCancel(final DialogInterface.OnCancelListener cancelListener, final DialogInterface dialog) {
        this.progressDialog = null;
        cancelListener.onCancel(dialog);
    }

    public void resetActionBar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.hide();
        }
    }

    /**
     * Modes: 0 leaves orientation unspecified, 1 locks the current one, 2 forces portrait, 3
     * forces landscape; any other value is ignored.
     */
    public void setOrientationMode(final int op) {
        switch (op) {
            case 0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            case 1:
                ActionBarHelper.lockOrientation(this);
                return;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return;
            case 3:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return;
            default:
                return;
        }
    }

    public void setActionBarTitle(final String title) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
            bar.setTitle(title);
        }
    }

    public void setActionBarAppName() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // The app name appears only in debug builds; release builds show an empty title next
            // to the logo.
            bar.setDisplayShowTitleEnabled(BuildFlags.debug);
            bar.setTitle(BuildFlags.debug ? getString(R.string.app_name) : "");
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayUseLogoEnabled(true);
        }
    }

    private void showToastResId(final int resId) {
        Toast2.makeText(this.app, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * Always posts to the UI thread, so it is callable from worker threads; the toast uses the
     * application context, not the activity.
     */
    public void showToastResIdAsync(final int resId) {
        runOnUiThread(() -> MiSherlockFragmentActivity.this.showToastResId(resId));
    }

    private void showToastText(final String resText) {
        Toast2.makeText(this.app, resText, Toast.LENGTH_LONG).show();
    }

    public void showToastTextAsync(final String text) {
        runOnUiThread(() -> MiSherlockFragmentActivity.this.showToastText(text));
    }

    public void setActionBarHome() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(BuildFlags.debug);
            String str = "";
            if (BuildFlags.debug) {
                str = getString(R.string.app_name).toUpperCase();
            }
            bar.setTitle(str);
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayUseLogoEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }
    }

    /**
     * setTheme must come before super.onCreate for the theme to apply. Here the dialog theme comes
     * from the third argument and not from settings.
     */
    public void onCreateWithThemeId(Bundle savedInstanceState, int themeResId, int outsideThemeId) {
        this.themeId = outsideThemeId;
        setTheme(themeResId);
        super.onCreate(savedInstanceState);
    }

    public void onCreateWithStoredTheme(Bundle savedInstanceState, int themeResId) {
        this.themeId = Aplicacion.instance.settings.activityTheme;
        setTheme(themeResId);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppSettings settings = Aplicacion.instance.settings;
        this.themeId = settings.activityTheme;
        setTheme(settings.activityTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Drops any saved dialog bundle after restoration, if one is present.
        if (state.getBundle("android:savedDialogs") != null) {
            state.remove("android:savedDialogs");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Older APIs count the activity as paused from onPause, while newer ones count it only
        // from onStop.
        if (Build.VERSION.SDK_INT <= 23) {
            this.pausedOnOldApi = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT <= 23) {
            this.pausedOnOldApi = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT > 23) {
            this.pausedOnOldApi = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Build.VERSION.SDK_INT > 23) {
            this.pausedOnOldApi = true;
        }
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before destruction, so it is not left attached to a finished
        // activity.
        dismissDialogSafely();
        ViewUnbinder.unbind(findViewById(16908290));
        super.onDestroy();
    }

    public void showProgressDialogWithLock(String msg, DialogInterface.OnCancelListener cancelListener, int orientationOp) {
        // Locks orientation only when orientationOp is 0. For example, passing 0 locks it, while
        // passing 2 shows the dialog without locking.
        showProgressDialog(msg, cancelListener, orientationOp == 0);
    }
}
