/*
 * Drives the multitracking account flow (choosing to register or sign in, registration form, body
 * data, sign-in with password recovery, and the final confirmation screens) by swapping fragments
 * in one container. The fragments write the user's entries into this activity's public fields
 * through the static accessors, set the LoginState in now, show a progress dialog and call
 * MultitrackingClient. The client replies through mHandler, and onHandleMessage parses the
 * response and branches on now: it saves a new profile, finishes after a password-recovery
 * request, or merges the shared and desired lists and opens ActivityMiPerfil. The parser, the
 * client and both lists must exist before any reply arrives, so onCreate builds them.
 */
package com.obdera.oruxmaps.actividades;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.BuildFlags;
import unnamed.ConfirmDialog;
import unnamed.DonateDialog;
import android.support.v4.app.FragmentTransaction;
import unnamed.LoginResponseParser;
import unnamed.MultitrackUser;
import unnamed.MultitrackUserEntry;
import unnamed.NameSanitizer;
import unnamed.NumberFormatHelper;
import unnamed.MultitrackingClient;
import unnamed.PermissionHelper;
import unnamed.PreferenceProfiles;

public class ActivityLogin extends MiSherlockFragmentActivity {

    /**
     * Shared accounts (tmpAccounts) and desired groups (tmpGroups), loaded from storage in
     * onCreate; on a successful login the remote entries are merged in by id and saved again.
     */
    public ArrayList<MultitrackUserEntry> tmpAccounts;
    public ArrayList<MultitrackUserEntry> tmpGroups;
    /**
     * Draft of the user's data. onCreate fills it from the current profile, the form fragments
     * overwrite it, and onHandleMessage builds the new MultitrackUser from it.
     */
    public boolean isMale;
    public String email;
    public String password;
    /**
     * Birth date in epoch milliseconds; RegisterFragment treats 0 as unset and replaces it with
     * the current time.
     */
    public long birthDate;
    public float height;
    public float weight;
    public String userName;
    /**
     * Number of the fragment on screen, written only by showFragment; onKeyDown reads it to decide
     * where back leads.
     */
    public int screen;
    /**
     * Screen that was opened first, taken from the "pantalla" extra (default 1); it decides
     * whether back from a later screen returns to screen 3 or closes the activity.
     */
    public int startScreen;
    /**
     * Request codes: PEDIR_PERM_CUENTAS for the accounts permission, LOGIN_ACCOUNT_CODE for the
     * account chooser started by the fragments.
     */
    private static final int PEDIR_PERM_CUENTAS = 13;
    private static final int LOGIN_ACCOUNT_CODE = 424;
    /**
     * Network client; it is given mHandler so that every server reply comes back to
     * onHandleMessage.
     */
    public MultitrackingClient client;
    public final Handler mHandler = new ActivityHandler(this);
    public LoginResponseParser parser;

    /**
     * Which request is in flight. onHandleMessage branches on it and resets it to NONE after a
     * server error or a handled reply.
     */
    public LoginState now;

    //region handler
    @Override
    public void onHandleMessage(android.os.Message msg, MiSherlockFragmentActivity activity) {
        // Replies arrive as a Bundle whose "RESPONSE" string holds the raw server XML.
        ActivityLogin act = (ActivityLogin) activity;
        Bundle b = msg.getData();
        String xml = b.getString("RESPONSE");
        LoginResponseParser.ParsedLoginResponse parsed = null;
        boolean doError = false;
        try {
            // Any parse exception is folded into doError, so a malformed reply and a null result
            // take the same error path below.
            parsed = act.parser.parse(xml);
        } catch (Exception e) {
            doError = true;
        }
        //remove progress dialog
        act.dismissDialogSafely();

        // On a parse failure the client is cancelled and showLoginDialog(0) shows the generic
        // login error; now is left unchanged on this path.
        if (doError || parsed == null) {
            act.client.cancel();
            act.showLoginDialog(0);
            return;
        }

        // A positive errorCode indexes the R.array.mt_errors string array. For example, code 2
        // shows errors[2] if the array has at least three entries; an index out of range shows
        // nothing.
        if (parsed.errorCode > 0) {
            act.now = LoginState.NONE;
            String[] errors = act.getResources().getStringArray(R.array.mt_errors);
            if (parsed.errorCode < errors.length) {
                showToastTextAsync(errors[parsed.errorCode]);
            }
            return;
        }


        // Registration reply: a new local profile is built from the draft fields with id -1, and
        // the URL is taken from the current profile.
        if (act.now == LoginState.REGISTRANDO) {
            MultitrackUser tmp = Aplicacion.instance.getProfile();
            MultitrackUser tmp2 = new MultitrackUser(
                    -1L,  //id
                    act.email,
                    act.password,
                    act.userName,
                    tmp.url,
                    new Date(act.birthDate),
                    act.isMale,
                    act.weight,
                    act.height,
                    false,
                    System.currentTimeMillis()
            );
            // The fitness values (coefficient, pulse range, VO2max) are not part of the
            // registration form, so they are copied over from the previous profile.
            tmp2.setCoef(tmp.getCoef());
            tmp2.setMaxPulse(tmp.getMaxPulse());
            tmp2.setMinPulse(tmp.getMinPulse());
            tmp2.setVo2max(tmp.getVo2max());
            Aplicacion.instance.setProfile(tmp2);
            // Screen 7 is ProfileUpdateFragment, which leads on to ActivityMiPerfil in update
            // mode.
            act.showFragment(7);
        } else if (act.now == LoginState.REMEMBERPASS) {
            showToastResIdAsync(R.string.remember_pass);
            act.finish();
        } else if (act.now == LoginState.LOGIN) {
            //check accounts are stored, if not add them
            for (MultitrackUserEntry remote : parsed.lists.get(0)) {
                boolean isl = false;
                for (MultitrackUserEntry local : act.tmpAccounts) {
                    if (remote.id.equals(local.id)) {
                        isl = true;
                        break;
                    }
                }
                if (!isl) {
                    act.tmpAccounts.add(remote);
                }
            }
            for (MultitrackUserEntry remote : parsed.lists.get(1)) {
                boolean isl = false;
                for (MultitrackUserEntry local : act.tmpGroups) {
                    if (remote.id.equals(local.id)) {
                        isl = true;
                        break;
                    }
                }
                if (!isl) {
                    act.tmpGroups.add(remote);
                }
            }

            // Both merged lists are written back with the same false flag they were loaded with in
            // onCreate.
            MultitrackUser.saveSharedList(act.tmpAccounts, false);
            MultitrackUser.saveDesiredList(act.tmpGroups, false);

            // The profile comes from the server reply, but the password comes from what the user
            // typed, and the flag is true here, unlike the false used in registration.
            MultitrackUser tmp = new MultitrackUser(
                    parsed.profile.userId,
                    parsed.profile.user,
                    act.password,
                    parsed.profile.nick,
                    parsed.profile.url,
                    parsed.profile.birthDate,
                    parsed.profile.male,
                    parsed.profile.weight,
                    parsed.profile.height,
                    true,
                    parsed.profile.registrationDate);
            MultitrackUser old = app.getProfile();
            // The server coefficient is used only if it is positive and not exactly 0.049F;
            // otherwise the old local value is kept. For example, 0.049 keeps the old coefficient,
            // while 0.05 replaces it.
            float coef = parsed.profile.getCoef();
            // 0.049 is treated as an unset coefficient
            if (coef > 0 && coef != 0.049F)
                tmp.setCoef(coef);
            else tmp.setCoef(old.getCoef());

            // For the pulse and VO2max values, zero or negative server values fall back to the
            // existing local ones.
            float minPulse = parsed.profile.getMinPulse();
            tmp.setMinPulse(minPulse > 0 ? minPulse : old.getMinPulse());

            float maxPulse = parsed.profile.getMaxPulse();
            tmp.setMaxPulse(maxPulse > 0 ? maxPulse : old.getMaxPulse());

            float vo2max = parsed.profile.getVo2max();
            tmp.setVo2max(vo2max > 0 ? vo2max : old.getVo2max());

            // The merged profile replaces the current one, then the profile screen is opened and
            // this activity closes.
            Aplicacion.instance.setProfile(tmp);
            act.startActivity(new Intent(act, ActivityMiPerfil.class));
            act.finish();
        }
        // Reached after the registration, recovery and login branches; it clears the state so that
        // a late reply is not handled as the same request again.
        act.now = LoginState.NONE;
    }

    /**
     * NONE means no request pending. REGISTRANDO, REMEMBERPASS and LOGIN match the newAccount,
     * forgotPassword and login calls made by the fragments.
     */
    public enum LoginState {
        NONE, REGISTRANDO, REMEMBERPASS, LOGIN
    }
    //endregion

    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle _bundle) {
        super.onCreateWithThemeId(null, R.style.ThemeAndroidDevelopers, R.style.MyThemeDialogCustomD);

        // If the application has not been started, the activity finishes and none of the fields
        // below are set.
        if (finishIfNotStarted())
            return;
        this.getWindow().setBackgroundDrawable(null);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.main_login);
        resetActionBar();
        // The draft fields are seeded from the stored profile before the first fragment is shown,
        // so the forms open pre-filled.
        MultitrackUser tmp = app.getProfile();
        userName = tmp.nick;
        isMale = tmp.male;
        weight = tmp.weight;
        height = tmp.height;
        birthDate = tmp.birthDate.getTime();
        Intent in = getIntent();
        // The "pantalla" extra picks the first fragment; without it the menu (1) is shown.
        startScreen = in.getIntExtra("pantalla", 1);
        showFragment(startScreen);

        // The client, the lists and the parser are built here and then used by the fragments'
        // submit handlers and by onHandleMessage.
        client = new MultitrackingClient(mHandler);
        tmpGroups = MultitrackUser.loadDesired(false);
        tmpAccounts = MultitrackUser.loadShared(false);
        parser = new LoginResponseParser();

        now = LoginState.NONE;

        // In the donate build, a donate dialog is shown whose callback finishes the activity, and
        // the permission request and data-policy dialog are skipped.
        if (BuildFlags.donateVersion) {
            DonateDialog.show(this, this::finish, false, getString(R.string.only_donate2));
            return;
        }

        // The GET_ACCOUNTS permission is requested under PEDIR_PERM_CUENTAS;
        // onRequestPermissionsResult handles a refusal.
        PermissionHelper.requestPermission(this,
                true, "android.permission.GET_ACCOUNTS",
                R.string.perm_accounts, PEDIR_PERM_CUENTAS);

        // Type 1 shows the data-policy notice on every start.
        showLoginDialog(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null checks allow for onCreate having returned before the lists were assigned.
        if (tmpAccounts != null)
            tmpAccounts.clear();
        if (tmpGroups != null)
            tmpGroups.clear();
    }

    /**
     * The dialog's cancel callback treats cancelling the wait as a lost connection.
     */
    public final void showConnectingDialog() {
        showProgressDialog(
                getString(R.string.conectando_), this::onNoConnection, false
        );
    }

    /**
     * Cancelling the wait cancels the pending request and closes the activity, so no reply reaches
     * a half-finished flow.
     */
    private void onNoConnection(DialogInterface dialog) {
        showToastResIdAsync(R.string.noconectando_);
        client.cancel();
        finish();
    }

    /**
     * Opens the system details page for this package so the user can grant the permission by hand.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        this.startActivity(intent);
    }

    /**
     * tipo 0 shows the login error in a ConfirmDialog. tipo 1 shows the non-cancelable data-policy
     * dialog, where accept just dismisses it and cancel finishes the activity. Other values show
     * nothing.
     */
    public final void showLoginDialog(int tipo) {
        if (tipo == 0) {
            ConfirmDialog d = ConfirmDialog.newInstance(getString(R.string.om_error_login), false);
            d.show(getSupportFragmentManager().beginTransaction(), "", true);
            return;
        } else if (tipo == 1) {
            AlertDialog diag = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme)
                    .setMessage(getString(R.string.data_policy))
                    .setCancelable(false)
                    .setPositiveButton(R.string.aceptar, null)
                    .setNegativeButton(R.string.cancel, this::onDialogCancel)
                    .create();
            diag.setCanceledOnTouchOutside(false);
            diag.show();
        }
    }

    private void onDialogDismissed(DialogInterface dialog) {
        finish();
    }

    private void onDialogCancel(DialogInterface dialog, int which) {
        finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back on screens 3, 5 and 7 finishes, unless the screen is 6 or higher and the flow
            // began at the menu. For example, screen 7 with startScreen 1 goes back to body data
            // (3), while screens 1, 2 and 4 always finish.
            if (screen >= 3 && screen != 4) {
                if (screen >= 6 && startScreen == 1) {
                    showFragment(3);
                    return true;
                }
                finish();
                return true;
            }
            finish();
            return true;
        }
        // Every other key goes to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {

            // If request is cancelled, the result arrays are empty.
            case PEDIR_PERM_CUENTAS: {
                // An empty grantResults array means the request was interrupted and is treated
                // like a refusal. The positive button, labelled cancel, only dismisses the dialog,
                // and the negative one opens the app settings.
                if (grantResults.length == 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog diag = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme)
                            .setMessage(getString(R.string.err_acc_acc))
                            .setCancelable(false)
                            .setPositiveButton(R.string.cancel, null)
                            .setNegativeButton(R.string.go_sett, this::openAppSettings)
                            .setOnCancelListener(this::onDialogDismissed)
                            .create();
                    diag.setCanceledOnTouchOutside(false);
                    diag.show();
                }
            }
        }
    }

    /**
     * Maps screen numbers to fragments: 1 menu, 2 registration form, 3 body data, 4 email/password
     * sign-in with recovery, 5 exit notice, 7 profile update. The number is recorded in screen for
     * onKeyDown.
     */
    public final void showFragment(int pantalla) {
        Fragment f = null;
        switch (pantalla) {
            case 1:
                this.screen = 1;
                f = new MenuFragment();
                break;
            case 2:
                this.screen = 2;
                f = new RegisterFragment();
                break;
            case 3:
                this.screen = 3;
                f = new BodyDataFragment();
                break;
            case 4:
                this.screen = 4;
                f = new RecoverPasswordFragment();
                break;
            case 5:
                this.screen = 5;
                f = new ExitFragment();
                break;
            case 7:
                this.screen = 7;
                f = new ProfileUpdateFragment();
                break;
        }

        // Commit allowing state loss lets the swap happen even when the activity state has already
        // been saved, for example when it is triggered from a server reply.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.contentFragment, f);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Last registration step. It collects weight and height in the user's units, converts them
     * back to the stored units and sends the newAccount request.
     */
    public static class BodyDataFragment extends Fragment {

        public float unitFactor;
        public String weightUnit;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            ActivityLogin act = (ActivityLogin) this.getActivity();
            View v = inflater.inflate(R.layout.aw_fragment_login3, container, false);
            // A space is put in front of the unit so the text can be compared with " kg" and shown
            // in the hint.
            weightUnit = " " + PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile)
                    .getString("peso_units", "kg");
            // Weight is stored in kilograms. Any unit other than kg uses the pound factor, so 70
            // kg is shown as 154.3, and 154.3 typed in is stored as 154.3 / 2.2046227 ≈ 70.0.
            unitFactor = " kg".equals(weightUnit) ? 1.0f : 2.2046227f;
            EditText et_peso = v.findViewById(R.id.et_peso);
            et_peso.setHint(
                    getString(R.string.om_peso)
                            + "  (" + weightUnit + " )");
            EditText et_altura = v.findViewById(R.id.et_altura);
            et_altura.setHint(getString(R.string.om_altura)
                    + "  ( " + Aplicacion.instance.settings.unitsPersonHeight + " )");
            // Only positive stored values are put in the fields; zero leaves the hint visible.
            if (getWeight(act) > 0)
                et_peso.setText(String.valueOf(
                        NumberFormatHelper.format(getWeight(act) * unitFactor, 1)
                ));
            // Height uses the settings' personHeightFactor in both directions: it is multiplied
            // for display here and divided on submit.
            if (getHeight(act) > 0)
                et_altura.setText(String.valueOf(
                        NumberFormatHelper.format(getHeight(act) * Aplicacion.instance.settings.personHeightFactor, 1)
                ));

            v.findViewById(R.id.bt_cont).setOnClickListener((ignored) -> onSubmitBodyData(et_peso, et_altura, ignored));
            v.findViewById(R.id.bt_volver).setOnClickListener((ignored) -> onBackClick(ignored));
            return v;
        }

        private void onSubmitBodyData(EditText et_peso, EditText et_altura, View ignored) {
            ActivityLogin act = (ActivityLogin) getActivity();
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try {
                // Text that does not parse is skipped, so the earlier draft value (from the
                // profile or a previous edit) is sent instead.
                setWeight(act, Float.parseFloat(et_peso.getText().toString()) / unitFactor);
            } catch (NumberFormatException nfe) {
            }
            try {
                float f = (float) (Float.parseFloat(et_altura.getText().toString()) / Aplicacion.instance.settings.personHeightFactor);
                setHeight(act, f);
            } catch (NumberFormatException nfe) {
            }
            // The state must be REGISTRANDO before the request, because onHandleMessage picks its
            // branch from it when the reply arrives.
            setState(act, LoginState.REGISTRANDO);
            showConnecting(act);
            // The birth date is sent as yyyy-MM-dd in Locale.US, weight and height in stored
            // units, and sex as "0" for male and "1" otherwise, together with the device language.
            getClient(act).newAccount(getEmail(act), getPassword(act), getUserName(act), dateFormat.format(new Date(getBirthDate(act))), String.valueOf(getWeight(act)), String.valueOf(getHeight(act)), isMale(act) ? "0" : "1",
                    Locale.getDefault().getLanguage());
        }

        private void onBackClick(View ignored) {
            switchFragment((ActivityLogin) getActivity(), 2);
        }
    }

    /**
     * The static helpers below let the nested fragments read and write the activity's draft fields
     * and call its methods. Each setter returns the value it assigned.
     */
    private static void switchFragment(ActivityLogin act, final int i) {
        act.showFragment(i);
    }

    private static void showConnecting(ActivityLogin act) {
        act.showConnectingDialog();
    }

    private static float getHeight(ActivityLogin act) {
        return act.height;
    }

    private static float setHeight(ActivityLogin act, float height) {
        return act.height = height;
    }

    private static float getWeight(ActivityLogin act) {
        return act.weight;
    }

    private static float setWeight(ActivityLogin act, float weight) {
        return act.weight = weight;
    }

    private static boolean isMale(ActivityLogin act) {
        return act.isMale;
    }

    private static LoginState setState(ActivityLogin act, LoginState loginState) {
        return act.now = loginState;
    }

    private static MultitrackingClient getClient(ActivityLogin act) {
        return act.client;
    }

    private static String getUserName(ActivityLogin act) {
        return act.userName;
    }

    private static String setUserName(ActivityLogin act, String userName) {
        return act.userName = userName;
    }

    private static long getBirthDate(ActivityLogin act) {
        return act.birthDate;
    }

    private static long setBirthDate(ActivityLogin act, long birthDate) {
        return act.birthDate = birthDate;
    }

    private static boolean setMale(ActivityLogin act, boolean male) {
        return act.isMale = male;
    }

    private static String getEmail(ActivityLogin act) {
        return act.email;
    }

    private static String setEmail(ActivityLogin act, String email) {
        return act.email = email;
    }

    private static String getPassword(ActivityLogin act) {
        return act.password;
    }

    private static String setPassword(ActivityLogin act, String password) {
        return act.password = password;
    }

    public static class RegisterFragment extends Fragment {

        /**
         * The same long, locale-dependent format is used to write the birth date onto the button
         * and to parse it back in onSubmitRegister, so the two must stay the same.
         */
        public final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        public Button bt_email;

        /**
         * Calendar.set changes only the date fields, so the stored time keeps the current time of
         * day.
         */
        private void onDateSet(ActivityLogin act, Button bt_dob, DatePicker view, int year, int monthOfYear,
                               int dayOfMonth) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, monthOfYear, dayOfMonth);

            //update birthdate
            setBirthDate(act, calendar.getTimeInMillis());

            bt_dob.setText(dateFormat.format(new Date(getBirthDate(act))));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            ActivityLogin act = (ActivityLogin) this.getActivity();
            View v = inflater.inflate(R.layout.aw_fragment_login2, container, false);
            EditText et_nombre = v.findViewById(R.id.et_nombre);
            //update user name if previously defined
            if (getUserName(act) != null)
                et_nombre.setText(getUserName(act));
            EditText et_pass = v.findViewById(R.id.et_passw);
            EditText et_conf = v.findViewById(R.id.et_confirmar);
            Button et_nacim = v.findViewById(R.id.et_nacimiento);
            // An unset (0) birth date becomes the current time, so the button always shows a
            // parseable date.
            if (getBirthDate(act) == 0) {
                setBirthDate(act, System.currentTimeMillis());
            }
            et_nacim.setText(dateFormat.format(new Date(getBirthDate(act))));
            // The picker opens on the stored birth date, or on today if none is set.
            et_nacim.setOnClickListener((ignored) -> onBirthDateClick(act, et_nacim, ignored));
            RadioButton rb_man = v.findViewById(R.id.rb_hombre);
            RadioButton rb_woman = v.findViewById(R.id.rb_mujer);
            if (isMale(act))
                rb_man.setChecked(true);
            else rb_woman.setChecked(true);
            bt_email = v.findViewById(R.id.bt_email);
            // A previously entered email is shown on the button; otherwise the button keeps its
            // layout text.
            if (getEmail(act) != null && getEmail(act).length() > 0)
                bt_email.setText(getEmail(act));
            bt_email.setOnClickListener((ignored) -> onChooseAccount(ignored));
            v.findViewById(R.id.bt_aceptar).setOnClickListener((ignored) -> onSubmitRegister(et_pass, et_conf, et_nombre, rb_man, et_nacim, ignored));
            v.findViewById(R.id.bt_volver).setOnClickListener((ignored) -> onBackClick(ignored));
            return v;
        }

        private void onBirthDateClick(ActivityLogin act, Button et_nacim, View ignored) {
            Calendar c = Calendar.getInstance();
            if (getBirthDate(act) != 0) {
                c.setTimeInMillis(getBirthDate(act));
            }
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            new DatePickerDialog(getActivity(),
                    (view,
                     year1,
                     monthOfYear,
                     dayOfMonth) -> onDateSet(act, et_nacim, view, year1, monthOfYear, dayOfMonth), year, month, day).show();

        }

        private void onChooseAccount(View ignored) {
            // Starts the system account chooser for any account type; if it cannot be started, a
            // toast is shown instead.
            Intent intent = AccountManager.newChooseAccountIntent(null, null, null, false, null, null, null, null);
            try {
                startActivityForResult(intent, LOGIN_ACCOUNT_CODE);
            } catch (Exception e) {
                ActivityLogin act = (ActivityLogin) getActivity();
                act.showToastResIdAsync(R.string.om_cuenta_google);
            }
        }

        private void onSubmitRegister(EditText et_pass, EditText et_conf, EditText et_nombre, RadioButton rb_man,
                                      Button et_nacim, View ignored) {
            ActivityLogin act = (ActivityLogin) getActivity();

            // The email is read from the button label, so if no account was chosen the label text
            // itself is checked below.
            setEmail(act, bt_email.getText().toString());

            setPassword(act, et_pass.getText().toString());
            String confir = et_conf.getText().toString();

            setUserName(act, et_nombre.getText().toString());
            setMale(act, rb_man.isChecked());

            // The birth date is parsed from the button text. If parsing fails, an error toast is
            // shown and none of the checks below run.
            String sNac = et_nacim.getText().toString();
            try {
                long dob;
                dob = dateFormat.parse(sNac).getTime();
                setBirthDate(act, dob);
            } catch (ParseException e) {
                act.showToastResIdAsync(R.string.om_error_nac);
                return;
            }

            // Checks run in order and only the first failure is shown: email contains "@", no
            // field is empty, no field contains "|", and the two passwords match.
            if (!getEmail(act).contains("@")) {
                act.showToastResIdAsync(R.string.om_error_email);
            } else if (getUserName(act).length() == 0 || getPassword(act).length() == 0 || confir.length() == 0) {
                act.showToastResIdAsync(R.string.error_noempty);
            } else if (getUserName(act).contains("|") || getPassword(act).contains("|") || confir.contains("|")) {
                act.showToastResIdAsync(R.string.error_invalid_char);
            } else if (!getPassword(act).equals(confir)) {
                act.showToastResIdAsync(R.string.error_pass);
            } else {
                // Screen 2 is not in the server flow yet; a valid form only moves on to body data,
                // which sends the request.
                switchFragment((ActivityLogin) getActivity(), 3);
            }
        }

        private void onBackClick(View ignored) {
            ActivityLogin act = (ActivityLogin) this.getActivity();
            // Back is routed through the activity's key handling with a null event, so screen 2
            // closes the activity.
            act.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // -1 is RESULT_OK. "authAccount" is the account-name extra of the chooser result, and
            // it is shown only if NameSanitizer accepts it as an email; otherwise an error dialog
            // appears.
            if (requestCode == LOGIN_ACCOUNT_CODE && resultCode == -1) {
                String emailString = data.getStringExtra("authAccount");
                if (NameSanitizer.isValidEmail(emailString))
                    bt_email.setText(emailString);
                else {
                    ConfirmDialog d = ConfirmDialog.newInstance(
                            getString(R.string.err_email), false
                    );
                    d.show(this.getActivity().getSupportFragmentManager().beginTransaction(), "", true);
                }
            }
        }
    }

    public static class MenuFragment extends Fragment {
        public final View.OnClickListener clickListener;

        public MenuFragment() {
            // One listener is built per fragment and shared by all four buttons; onMenuClick tells
            // them apart by view id.
            clickListener = (ignored) -> onMenuClick(ignored);
        }

        private void onMenuClick(View v) {
            final int id = v.getId();

            switch (id) {
                case R.id.bt_registrarse:
                    switchFragment((ActivityLogin) getActivity(), 2);
                    break;
                // bt_entrar opens screen 4, the email and password form that also offers password
                // recovery.
                case R.id.bt_entrar:
                    switchFragment((ActivityLogin) getActivity(), 4);
                    break;
                case R.id.bt_recordar:
                    ((ActivityLogin) getActivity()).finish();
                    break;
                // bt_norecordar stores false under "recuerda_ligon" in the current profile's
                // preferences before closing.
                case R.id.bt_norecordar:
                    PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).edit()
                            .putBoolean("recuerda_ligon", false).apply();
                    ((ActivityLogin) getActivity()).finish();
                    switchFragment((ActivityLogin) getActivity(), 5);
                    break;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.aw_fragment_login1, container, false);
            Button bt_entrar = v.findViewById(R.id.bt_entrar);
            Button bt_registrar = v.findViewById(R.id.bt_registrarse);
            Button bt_recordar = v.findViewById(R.id.bt_recordar);
            Button bt_norecordar = v.findViewById(R.id.bt_norecordar);
            bt_entrar.setOnClickListener(clickListener);
            bt_registrar.setOnClickListener(clickListener);
            bt_recordar.setOnClickListener(clickListener);
            bt_norecordar.setOnClickListener(clickListener);
            return v;
        }
    }

    /**
     * Sign-in screen: email from the account chooser plus a password, with a button that requests
     * password recovery for the chosen email.
     */
    public static class RecoverPasswordFragment extends Fragment {


        public Button bt_email;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.aw_fragment_login4, container, false);
            EditText et_pass = v.findViewById(R.id.et_passw);
            bt_email = v.findViewById(R.id.bt_email);
            bt_email.setOnClickListener((ignored) -> onChooseAccount(ignored));
            v.findViewById(R.id.bt_aceptar).setOnClickListener((ignored) -> onSubmitLogin(et_pass, ignored));
            v.findViewById(R.id.bt_volver).setOnClickListener((ignored) -> onBackClick(ignored));
            v.findViewById(R.id.bt_rec_passw).setOnClickListener((ignored) -> onRecoverPassword(ignored));

            return v;
        }

        private void onBackClick(View ignored) {
            ActivityLogin act = (ActivityLogin) getActivity();
            act.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        }

        private void onChooseAccount(View ignored) {
            Intent intent = AccountManager.newChooseAccountIntent(null, null, null, false, null, null, null, null);
            try {
                startActivityForResult(intent, LOGIN_ACCOUNT_CODE);
            } catch (Exception e) {
                ActivityLogin act = (ActivityLogin) getActivity();
                act.showToastResIdAsync(R.string.om_cuenta_google);
            }
        }

        /**
         * The recovery request sends only the email with an empty second argument; on success
         * onHandleMessage shows a toast and finishes the activity.
         */
        private void onRecoverPassword(View ignored) {
            ActivityLogin act = (ActivityLogin) getActivity();

            setEmail(act, bt_email.getText().toString());

            setState(act, LoginState.REMEMBERPASS);
            showConnecting(act);
            getClient(act).forgotPassword(getEmail(act), "", Locale.getDefault().getLanguage());
        }

        /**
         * Validation runs in order (email has "@", password not empty, no "|"), and each failure
         * shows an application message instead of sending a request.
         */
        private void onSubmitLogin(EditText et_pass, View ignored) {
            ActivityLogin act = (ActivityLogin) getActivity();

            setEmail(act, bt_email.getText().toString());
            setPassword(act, et_pass.getText().toString());

            // test for valid email and password and request to server

            if (!getEmail(act).contains("@"))
                Aplicacion.instance.showResourceMessage(R.string.om_error_email, Toast.LENGTH_LONG);
            else if (getPassword(act).length() == 0)
                Aplicacion.instance.showResourceMessage(R.string.error_noempty, Toast.LENGTH_LONG);
            else if (getPassword(act).contains("|"))
                Aplicacion.instance.showResourceMessage(R.string.error_invalid_char, Toast.LENGTH_LONG);
            else {
                // The password field is cleared before the request, while the password stays in
                // the activity, where the LOGIN branch stores it in the new profile.
                et_pass.setText("");
                setState(act, LoginState.LOGIN);
                showConnecting(act);
                getClient(act).login(getEmail(act), getPassword(act), Locale.getDefault().getLanguage());

            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Handled the same way as in RegisterFragment: only a result accepted by NameSanitizer
            // replaces the email label.
            if (requestCode == LOGIN_ACCOUNT_CODE && resultCode == Activity.RESULT_OK) {
                String emailString = data.getStringExtra("authAccount");
                if (NameSanitizer.isValidEmail(emailString))
                    bt_email.setText(emailString);
                else {
                    ConfirmDialog d = ConfirmDialog.newInstance(
                            getString(R.string.err_email), false
                    );
                    d.show(this.getActivity().getSupportFragmentManager().beginTransaction(), "", true);
                }
            }
        }
    }

    /**
     * Shown after a successful registration; its button opens the profile screen with the "update"
     * extra set to true and closes this activity.
     */
    public static class ProfileUpdateFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.aw_fragment_login7, container, false);
            Button bt_aceptar = v.findViewById(R.id.bt_aceptar);
            bt_aceptar.setOnClickListener((ignored) -> onProfileClick(ignored));
            return v;
        }

        private void onProfileClick(View ignored) {
            ActivityLogin act = (ActivityLogin) getActivity();

            Intent i = new Intent(act, ActivityMiPerfil.class);
            i.putExtra("update", true);
            act.startActivity(i);
            act.finish();
        }
    }

    /**
     * Screen 5 is a notice whose accept button only finishes the activity.
     */
    public static class ExitFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.aw_fragment_login5, container, false);
            Button bt_aceptar = v.findViewById(R.id.bt_aceptar);
            bt_aceptar.setOnClickListener((ignored) -> onAcceptClick(ignored));
            return v;
        }

        private void onAcceptClick(View ignored) {
            ActivityLogin act = (ActivityLogin) getActivity();
            act.finish();
        }

    }

}
