/*
 * Base activity that holds back subclass setup until the shared Aplicacion instance has left its
 * INICIANDO state, and that keeps the two dialogs a screen may show. waitForInit either calls
 * onInitialized at once and sets ready, or shows a cancelable startup alert and starts a WaitTimer
 * built with the given delay. showProgressDialog and the private showAlertDialog store the dialog
 * they open in progressDialog and alertDialog. onDestroy dismisses both through runOnUiThread and
 * then clears them.
 */
package com.obdera.oruxmaps.actividades;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import unnamed.AlertDismissListener;
import unnamed.AppState;
import unnamed.AppUtils;
import unnamed.PreferenceProfiles;
import unnamed.BusyDialog;
import unnamed.BusyDismissListener;
import unnamed.CountDownTimer;
import unnamed.ScreenOrientationHelper;
import unnamed.ShowAlertTask;
import unnamed.StartupWaitTask;
import unnamed.WaitTimer;

public abstract class ActivityBase extends SherlockFragmentActivity {

   /**
    * Held so onDestroy can dismiss it; code outside the class reads and replaces it only through
    * the static accessors at the end.
    */
   private Dialog alertDialog;
   public Dialog progressDialog;
   /**
    * Read once from the static Aplicacion.instance when the activity object is constructed, so a
    * later change to that static is not seen here.
    */
   public final Aplicacion app = Aplicacion.instance;
   /**
    * In this class it is set true only in waitForInit, on the path where onInitialized runs
    * directly; onCreate resets it to false on each creation.
    */
   public boolean ready;
   /**
    * Set at the very start of onDestroy, before the dialogs are dismissed, and reset by onCreate.
    */
   public boolean destroyed;

   protected abstract void onAppSetup();

   public abstract void onInitialized();

   /**
    * paramLong is handed only to the WaitTimer. When the app is not starting up it is ignored, and
    * onInitialized runs synchronously on the caller's thread.
    */
   void waitForInit(long paramLong) {
      if (this.app.getState() == AppState.INICIANDO) {
         // still starting up: show a waiting dialog while the timer runs
         CountDownTimer localCountDownTimer = new WaitTimer(this, paramLong);
         // The StartupWaitTask, built with the same timer, becomes the alert's cancel listener;
         // the timer starts only after the dialog is shown.
         showAlertDialog(new StartupWaitTask(this, localCountDownTimer));
         localCountDownTimer.start();
         return;
      }
      this.ready = true;
      onInitialized();
   }

   @Override
   public void onCreate(Bundle paramBundle) {
      this.ready = false;
      this.destroyed = false;
      super.onCreate(null);
      AppUtils.init();
   }

   @Override
   protected void onDestroy() {
      this.destroyed = true;
      // The UI-thread task receives the dialog as an argument, so setting the field to null right
      // afterwards does not stop the pending dismissal.
      dismissDialog(this.progressDialog);
      this.progressDialog = null;
      dismissDialog(this.alertDialog);
      this.alertDialog = null;
      super.onDestroy();
   }

   /**
    * paramString1 becomes the message and paramString2 the title. paramBoolean both locks the
    * orientation before showing and is passed to the BusyDismissListener. The new dialog replaces
    * whatever progressDialog held.
    */
   public void showProgressDialog(String paramString1, String paramString2, DialogInterface.OnCancelListener paramOnCancelListener, boolean paramBoolean) {
      ProgressDialog localProgressDialog = new BusyDialog(this, this);
      localProgressDialog.setMessage(paramString1);
      localProgressDialog.setTitle(paramString2);
      localProgressDialog.setIndeterminate(true);
      // A null listener makes the dialog non-cancelable; any listener makes it cancelable by the
      // back key, while a touch outside never cancels it.
      if (paramOnCancelListener == null) {
         localProgressDialog.setCancelable(false);
      } else {
            localProgressDialog.setCancelable(true);
      }
      localProgressDialog.setOnCancelListener(paramOnCancelListener);
      localProgressDialog.setCanceledOnTouchOutside(false);
      this.progressDialog = localProgressDialog;
      this.progressDialog.setOnDismissListener(new BusyDismissListener(this, paramBoolean));
      if (paramBoolean) {
         ScreenOrientationHelper.lockOrientation(this);
      }
      localProgressDialog.show();
   }

   private void showAlertDialog(DialogInterface.OnCancelListener paramOnCancelListener) {
      boolean boolean1;
      View localView;
      Rect localRect;
      AlertDialog.Builder builder;

      Dialog localAlertDialog;
      // The current profile's app_autorotation flag, true when unset, decides both the orientation
      // lock and what the dismiss listener receives.
      boolean1 = PreferenceProfiles.getProfilePrefs(this.app.settings.currentProfile).getBoolean("app_autorotation", true);
      LayoutInflater inflater= getLayoutInflater();
      localView = inflater.inflate(R.layout.alerta, null);
      localRect = new Rect();
      // The minimum size is 75% of the visible window frame, truncated by the int cast: a
      // 1080x1920 frame gives a view of at least 810x1440.
      getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
      localView.setMinimumWidth((int)(0.75F * localRect.width()));
      localView.setMinimumHeight((int)(0.75F * localRect.height()));
      builder = new AlertDialog.Builder(this);
      builder.setView(localView);
      localAlertDialog = builder.create();
      localAlertDialog.setTitle(null);
      // Cancelable, so the back key runs the passed listener; from waitForInit that listener is
      // the StartupWaitTask.
      localAlertDialog.setCancelable(true);
      localAlertDialog.setOnCancelListener(paramOnCancelListener);
      localAlertDialog.setOnDismissListener(new AlertDismissListener(this, boolean1));
      this.alertDialog = localAlertDialog;
      if (boolean1) {
         ScreenOrientationHelper.lockOrientation(this);
      }
      localAlertDialog.show();
   }

   /**
    * Posts a ShowAlertTask with the given dialog to the UI thread, so it may be called from any
    * thread.
    */
   public void dismissDialog(Dialog paramDialog) {
      runOnUiThread(new ShowAlertTask(this, paramDialog));
   }

   /**
    * A negative paramInt opens the preferences screen without a "to" extra; zero or more is passed
    * as that extra. The result comes back under request code 0.
    */
   public void openPreferences(int paramInt) {
      Intent localIntent = new Intent(this, com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2.class);
      if (paramInt >= 0)
         localIntent.putExtra("to", paramInt);
      startActivityForResult(localIntent, 0);
   }
   
   public static Dialog getAlertDialog(ActivityBase paramActivityBase)
   {
      return paramActivityBase.alertDialog;
   }
   
   /**
    * Returns the dialog it stored, so a caller can assign it and use it in one expression.
    */
   public static Dialog setAlertDialog(ActivityBase paramActivityBase, Dialog paramDialog)
   {
      paramActivityBase.alertDialog = paramDialog;
      return paramDialog;
   }
   
}
