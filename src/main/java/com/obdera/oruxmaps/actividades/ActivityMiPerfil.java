/*
 * Shows and edits the user's multitracking profile. loadProfile copies the stored MultitrackUser
 * into the model fields and their TextViews. Each row opens a LayoutDialogFragment: its bind
 * callback prefills the dialog, and its OK callback writes the value back to the model field, sets
 * dirty and refreshes the row. Leaving with dirty set goes through saveProfile. Without a valid
 * profile it stores the edits locally and finishes; otherwise it sends them to the server through
 * MultitrackingClient. Every server request (profile change, password change, account deletion,
 * confirmation resend) first sets pendingAction. onHandleMessage parses the RESPONSE string, lets
 * pendingAction decide how to rewrite the stored profile, and then resets pendingAction to NONE.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import unnamed.AlarmHelper;
import unnamed.LayoutDialogFragment;
import unnamed.ConfirmDialog;
import unnamed.BuildFlags;
import unnamed.PreferenceProfiles;
import unnamed.MultitrackUser;
import unnamed.MultitrackUserEntry;
import unnamed.DialogHelper;
import unnamed.StringCodec;
import unnamed.MultitrackingClient;
import unnamed.LoginResponseParser;
import unnamed.FileUtils2;
import unnamed.DonateDialog;
import unnamed.BitmapUtils;

public class ActivityMiPerfil extends MiSherlockFragmentActivity {

    // view part
    public TextView sexoView;
    /**
     * Displays the weight multiplied by pesoFactor and rounded to whole units, followed by
     * pesoUnits.
     */
    public TextView pesoView;
    public TextView fechaView;
    public TextView alturaView;
    public TextView maxBpmView;
    public TextView minBpmView;
    public TextView vo2View;
    public TextView mailView;
    public TextView actividadView;
    public ImageView fotoView;
    public TextView nickView;

    // model part
    public String photoPath;
    public String nick;
    /**
     * Index into entries_list_sexo: 0 is written back as male, and any other value as not male.
     */
    public int sexo;
    /**
     * Weight in the unit where pesoFactor is 1 (kg); every conversion to or from the display
     * multiplies or divides by pesoFactor.
     */
    public float peso;
    /**
     * Birth date in epoch milliseconds; 0 leaves the date row text and the date picker at their
     * current state.
     */
    public long fechaMillis;
    public float altura;
    public float maxBpm;
    public float minBpm;
    public float vo2;
    /**
     * Encodes two things: the hundreds digit is the position chosen in entries_list_hr_coef, and
     * the remainder is the parsed entries_list_hr_coef_val value (see applyHrCoef).
     */
    public float hrCoef;
    public String password;

    /**
     * Set by any apply* that changes a value, by picking a photo, or by the "update" intent extra.
     * It is cleared only after a successful MODIFICANDO reply, so back and home keep triggering
     * saveProfile until the server accepts the edits.
     */
    public boolean dirty;


    public String email;
    /**
     * Held until a CHANGEPASS reply succeeds, then copied into password and the stored profile.
     */
    public String newPass;

    public String pesoUnits;
    /**
     * 1 when the unit is kg, otherwise the kilograms-to-pounds factor. For example, 70 kg displays
     * as (int)(70 * 2.2046 + 0.5) = 154.
     */
    public double pesoFactor;

    public MultitrackingClient api;
    public LoginResponseParser parser;

    /**
     * Dialog ids understood by openDialog, which also uses 0 for the connection-error notice. They
     * only need to differ from each other and from 0.
     */
    public final int codeConfirm = 111;
    public final int codeRegister = 111111;
    public final int codeOptions = 10101;
    /**
     * Fixed US-locale ISO day format used for the birth date sent to the server, independent of
     * the user's locale.
     */
    public final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public final Handler handler = new MiSherlockFragmentActivity.ActivityHandler(this);
    /**
     * Locale-dependent long format used only for showing the birth date; it is created in
     * onCreate.
     */
    public DateFormat dateFormat;


    /**
     * Kept from onCreateOptionsMenu so onHandleMessage can show or hide the options group after a
     * reply.
     */
    public Menu menu;

    /**
     * Records which request is in flight, so that onHandleMessage can interpret the reply. It is
     * set just before each api call and reset to NONE once the reply has been handled.
     */
    public ProfileAction pendingAction;

    public enum ProfileAction {
        NONE,
        BORRANDO,
        CHANGEPASS,
        RESENDCONFIRM,
        MODIFICANDO;


        /**
         * Returns a fresh array of the five constants in declaration order.
         */
        public static ProfileAction[] all(){
            return new ProfileAction[]{NONE,BORRANDO,CHANGEPASS,RESENDCONFIRM,MODIFICANDO};
        }
    }

    /**
     * Runs once per server reply. It closes the progress dialog, classifies the reply as a parse
     * failure, a server error code or a success, and acts on pendingAction. Every path ends with
     * pendingAction set back to NONE.
     */
    @Override
    public void onHandleMessage(Message msg, MiSherlockFragmentActivity activity) {
        ActivityMiPerfil perfil = (ActivityMiPerfil) activity;
        String response = msg.getData().getString("RESPONSE");
        LoginResponseParser.ParsedLoginResponse parsed = null;
        boolean error = false;
        // Any exception from the parser is treated the same as a null result: the request is
        // cancelled and the connection-error dialog is shown.
        try {
            parsed = perfil.parser.parse(response);
        } catch (Exception e) {
            error = true;
        }

        perfil.dismissDialogSafely();
        if (error || parsed == null) {
            perfil.api.cancel();
            perfil.openDialog(0);
            perfil.pendingAction = ProfileAction.NONE;
            return;
        } else if (parsed.errorCode > 0) {
            // For a deletion request, error codes 22 and 23 are handled like a successful
            // deletion: local fields are wiped, an empty profile with id -1 is stored, and both
            // user lists are saved empty. This branch has no return, so the reset and the menu
            // update below still run after finish().
            if (perfil.pendingAction == ProfileAction.BORRANDO
                    && (parsed.errorCode == 23 || parsed.errorCode == 22)) {
                perfil.photoPath = null;
                perfil.nick = null;
                perfil.email = null;
                perfil.password = null;
                perfil.peso = 0;
                perfil.altura = 0;
                perfil.fechaMillis = 0;
                MultitrackUser profile = new MultitrackUser(-1, "", "", "", "", new Date(), true, 0, 0, false, 0);
                Aplicacion.instance.setProfile(profile);
                MultitrackUser.saveSharedList(new ArrayList<MultitrackUserEntry>(0), false);
                MultitrackUser.saveDesiredList(new ArrayList<MultitrackUserEntry>(0), false);
                Aplicacion.instance.showResourceMessage(R.string.delete_user, Toast.LENGTH_LONG);
                perfil.finish();
            } else {
                // Error codes index the mt_errors string array; a code beyond the array length
                // shows no message.
                String[] err_array = perfil.getResources().getStringArray(R.array.mt_errors);
                if (parsed.errorCode < err_array.length)
                    Aplicacion.instance.showMessage(err_array[parsed.errorCode], Toast.LENGTH_LONG);
            }
            perfil.pendingAction = ProfileAction.NONE;
        } else {

            MultitrackUser profile;
            // Successful deletion repeats the wipe from the error branch, then returns before the
            // menu update.
            if (perfil.pendingAction == ProfileAction.BORRANDO) {
                perfil.photoPath = null;
                perfil.nick = null;
                perfil.email = null;
                perfil.password = null;
                perfil.peso = 0;
                perfil.altura = 0;
                perfil.fechaMillis = 0;
                profile = new MultitrackUser(-1, "", "", "", "", new Date(), true, 0, 0, false, 0);
                Aplicacion.instance.setProfile(profile);
                MultitrackUser.saveSharedList(new ArrayList<MultitrackUserEntry>(0), false);
                MultitrackUser.saveDesiredList(new ArrayList<MultitrackUserEntry>(0), false);
                Aplicacion.instance.showResourceMessage(R.string.delete_user, Toast.LENGTH_LONG);
                perfil.finish();
                return;
            } else if (perfil.pendingAction == ProfileAction.CHANGEPASS) {
                perfil.password = perfil.newPass;
                MultitrackUser current = Aplicacion.instance.getProfile();
                profile = new MultitrackUser(current.userId, current.user, perfil.newPass, current.nick, current.url,
                        current.birthDate, current.male, current.weight, current.height, false, current.registrationDate);
                profile.setCoef(current.getCoef());
                profile.setMaxPulse(current.getMaxPulse());
                profile.setMinPulse(current.getMinPulse());
                profile.setVo2max(current.getVo2max());
                Aplicacion.instance.setProfile(profile);
                Aplicacion.instance.showResourceMessage(R.string.changed_pass, Toast.LENGTH_LONG);
                // Reloads the fields so that password, and through it the menu visibility below,
                // reflect the stored profile.
                perfil.loadProfile();
            } else if (perfil.pendingAction == ProfileAction.RESENDCONFIRM) {

                Aplicacion.instance.showResourceMessage(R.string.resend_confirm, Toast.LENGTH_LONG);

            } else if (perfil.pendingAction == ProfileAction.MODIFICANDO) {

                profile = Aplicacion.instance.getProfile();
                // Keeps id, user, password and registration date from the stored profile and takes
                // every other value from the edited fields; sexo 0 becomes male.
                MultitrackUser np = new MultitrackUser(profile.userId, profile.user, profile.password, perfil.nick, perfil.photoPath,
                        new Date(perfil.fechaMillis), (perfil.sexo == 0), perfil.peso, perfil.altura, false, profile.registrationDate);
                np.setCoef(perfil.hrCoef);
                np.setMaxPulse(perfil.maxBpm);
                np.setMinPulse(perfil.minBpm);
                np.setVo2max(perfil.vo2);
                Aplicacion.instance.setProfile(np);
                // Clearing dirty here is what lets the next back or home press close the activity
                // instead of saving again.
                perfil.dirty = false;
                Aplicacion.instance.showResourceMessage(R.string.om_aviso_user_updated_ok, Toast.LENGTH_LONG);
                perfil.loadProfile();
            }
            perfil.pendingAction = ProfileAction.NONE;
        }
        // The options submenu is in group Menu.FIRST, so delete, change-password and resend
        // options appear only while a non-empty password is known.
        perfil.menu.setGroupVisible(Menu.FIRST, (perfil.password != null && perfil.password.length() > 0));
    }


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops setup when finishIfNotStarted reports true; the layout and fields are left unset
        // in that case.
        if (finishIfNotStarted()) return;
        setContentView(R.layout.main_perfil);

        setActionBarHome();
        dateFormat = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        // An "update" extra of true makes back and home save even if nothing was edited.
        dirty = getIntent().getBooleanExtra("update", false);

        // The client is given this activity's handler, and onHandleMessage reads its replies from
        // a RESPONSE string in the message data.
        api = new MultitrackingClient(handler);
        parser = new LoginResponseParser();

        pendingAction = ProfileAction.NONE;

        // Views must be bound first, because loadProfile writes into them.
        bindViews();

        loadProfile();

        // In donate-only builds, a donate dialog is shown and finishing the activity is passed as
        // its callback; the login check is skipped.
        if (BuildFlags.donateOnly) {
            DonateDialog.show(this, this::finish, false, getString(R.string.only_donate2));
        } else {
            if (!Aplicacion.instance.hasValidProfile()) {
                showLoginError();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // A single submenu with an empty title is added in group and id Menu.FIRST.
        // onOptionsItemSelected maps that id to the delete/password/resend options dialog.
        SubMenu sm = menu.addSubMenu(Menu.FIRST, Menu.FIRST, 0, "");
        MenuItem mi = sm.getItem();

        mi.setIcon(Aplicacion.instance.settings.altIcons ? R.drawable.botones_ajustesx
                : R.drawable.botones_ajustes);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


        return true;
    }

    /**
     * Back with unsaved edits runs saveProfile and consumes the key. The activity then finishes at
     * once (local save) or stays open until the server reply clears dirty.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle the back button
        if (keyCode == KeyEvent.KEYCODE_BACK && dirty) {
            saveProfile();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Home behaves like back: it saves when dirty and finishes otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (Aplicacion.instance.settings.clickFeedback) AlarmHelper.clickFeedback();
        if (itemId == android.R.id.home) {
            if (dirty) saveProfile();
            else finish();
            return true;
        } else if (itemId == Menu.FIRST) {
            openDialog(codeOptions);
            return true;
        }
        return false;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Request code 2 comes from pickPhoto.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data.getData() != null) {

                Uri _uri = data.getData();
                String path;

                // Content URIs are resolved to a file path through FileUtils2, file URIs give
                // their path directly, and any other scheme yields null.
                if ("content".equals(_uri.getScheme())) {
                    path = FileUtils2.getPath(this, _uri);
                } else if ("file".equals(_uri.getScheme())) {
                    path = _uri.getPath();
                } else {
                    path = null;
                }
                // photoPath is overwritten even when resolution failed, so an unresolved pick
                // drops the previous path; dirty is set only for a non-null path.
                photoPath = path;

                if (photoPath != null) {
                    dirty = true;
                    File f = new File(photoPath);
                    if (f.exists()) {
                        // The preview is decoded to a square of 82 density-scaled pixels; at
                        // density 2 that is 164 by 164.
                        float w = Aplicacion.instance.settings.screenDensity * 82;
                        fotoView.setImageBitmap(BitmapUtils.decodeScaled(photoPath, w, w));
                    }
                }
            }
        }
    }


    /**
     * Each row's click handler opens that field's dialog, seeded with the current model value.
     */
    private void onNickClick(View view) {
        showNickDialog(nick);
    }

    private void onPhotoClick(View view) {
        pickPhoto();
    }

    private void onSexoClick(View view) {
        showSexoDialog(sexo);
    }

    private void onPesoClick(View view) {
        showPesoDialog(peso);
    }

    private void onFechaClick(View view) {
        showFechaDialog(fechaMillis);
    }

    private void onAlturaClick(View view) {
        showAlturaDialog(altura);
    }

    private void onMaxBpmClick(View view) {
        showMaxBpmDialog(maxBpm);
    }

    private void onMinBpmClick(View view) {
        showMinBpmDialog(minBpm);
    }

    private void onVo2Click(View view) {
        showVo2Dialog(vo2);
    }

    private void onActividadClick(View view) {
        showHrCoefDialog();
    }

    /**
     * Cancelling the progress dialog abandons the request and closes the whole activity.
     */
    private void onConnectCancel(DialogInterface d) {
        Aplicacion.instance.showResourceMessage(R.string.noconectando_, Toast.LENGTH_LONG);
        api.cancel();
        finish();
    }

    /**
     * Opens the login screen and closes this one; it is wired to the login button of
     * showLoginError.
     */
    private void onLoginConfirm(DialogInterface d, int v) {
        Intent iS = new Intent(this, ActivityLogin.class);
        startActivity(iS);
        finish();
    }

    private void onLoginCancel(DialogInterface d, int v) {
        finish();
    }

    /**
     * Positions follow the opts_delete array: 0 asks to confirm account deletion, 1 opens the
     * password-change dialog, and 2 resends the confirmation using the stored email and password.
     */
    private void onDeleteOption(DialogInterface d, int v) {
        switch (v) {
            case 0:
                openDialog(codeConfirm);
                break;
            case 1:
                openDialog(codeRegister);
                break;
            case 2:
                pendingAction = ProfileAction.RESENDCONFIRM;
                showConnecting();
                api.resendConfirmation(email, password, Locale.getDefault().getLanguage());
                break;
        }
    }


    /**
     * The progress dialog passes onConnectCancel as its cancel callback, so cancelling it aborts
     * the request and finishes the activity.
     */
    public final void showConnecting() {
        showProgressDialog(getString(R.string.conectando_), this::onConnectCancel, false);
    }

    /**
     * Each value row is a container whose click opens an editor dialog, while its TextView shows
     * the value. Nick and photo react to clicks on the views themselves.
     */
    public final void bindViews() {
        // init fields
        mailView = (TextView) findViewById(R.id.Tv_mail);


        sexoView = (TextView) findViewById(R.id.Tv_sexo);
        findViewById(R.id.ll_sexo).setOnClickListener(this::onSexoClick);

        pesoView = (TextView) findViewById(R.id.Tv_peso);
        findViewById(R.id.ll_peso).setOnClickListener(this::onPesoClick);

        fechaView = (TextView) findViewById(R.id.Tv_fecha);
        findViewById(R.id.ll_fecha).setOnClickListener(this::onFechaClick);

        alturaView = (TextView) findViewById(R.id.Tv_altura);
        findViewById(R.id.ll_altura).setOnClickListener(this::onAlturaClick);

        maxBpmView = (TextView) findViewById(R.id.Tv_max_bpm);
        findViewById(R.id.ll_max_bpm).setOnClickListener(this::onMaxBpmClick);


        minBpmView = (TextView) findViewById(R.id.Tv_min_bpm);
        findViewById(R.id.ll_min_bpm).setOnClickListener(this::onMinBpmClick);

        vo2View = (TextView) findViewById(R.id.Tv_vo2);
        findViewById(R.id.ll_vo2).setOnClickListener(this::onVo2Click);

        actividadView = (TextView) findViewById(R.id.Tv_actividad);
        findViewById(R.id.ll_actividad).setOnClickListener(this::onActividadClick);


        nickView = (TextView) findViewById(R.id.nick);
        nickView.setOnClickListener(this::onNickClick);

        fotoView = (ImageView) findViewById(R.id.Foto);
        fotoView.setOnClickListener(this::onPhotoClick);
    }

    /**
     * Copies the stored profile into the model fields and fills every row. Called from onCreate
     * and after successful password or profile replies, so unsaved edits are overwritten.
     */
    public final void loadProfile() {
        // init with user profile
        MultitrackUser profile = Aplicacion.instance.getProfile();
        email = profile.user;
        // view
        mailView.setText(email);

        nick = profile.nick;
        // An empty nick shows the om_nombre placeholder text instead.
        nickView.setText(nick.length() > 0 ? nick : getString(R.string.om_nombre));

        // view
        sexo = profile.male ? 0 : 1;
        sexoView.setText(getResources().getStringArray(R.array.entries_list_sexo)[sexo]);

        // view
        String weightUnits = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).getString("peso_units", "kg");
        // The leading space lets the units string be appended straight after the number; it is
        // also why the kg test compares against " kg".
        pesoUnits = " " + weightUnits;
        pesoFactor = " kg".equals(pesoUnits) ? 1 : 2.2046226703567156;
        peso = profile.weight;
        // Rounds to the nearest whole unit: 70.6 kg with factor 1 shows "71 kg".
        pesoView.setText(String.valueOf((int) (peso * pesoFactor + 0.5)) + pesoUnits);

        password = profile.password;

        // Stored height is in the unit where personHeightFactor is 1; the row shows it multiplied
        // by that factor and rounded.
        altura = profile.height;
        // view
        alturaView.setText(String.valueOf((int) (altura * Aplicacion.instance.settings.personHeightFactor + 0.5)) + " " + Aplicacion.instance.settings.unitsPersonHeight);

        fechaMillis = profile.birthDate.getTime();
        // view
        if (fechaMillis != 0) {

            fechaView.setText(dateFormat.format(new Date(fechaMillis)));
        }

        // A missing or nonexistent file leaves the ImageView as it was.
        photoPath = profile.url;
        if (photoPath != null) {
            File f = new File(photoPath);
            if (f.exists()) {
                float w = Aplicacion.instance.settings.screenDensity * 82;
                fotoView.setImageBitmap(BitmapUtils.decodeScaled(photoPath, w, w));
            }
        }

        // Pulse and VO2 rows show the values truncated to whole numbers, while the dialogs round
        // them.
        maxBpm = profile.getMaxPulse();
        minBpm = profile.getMinPulse();
        maxBpmView.setText(String.valueOf((int) maxBpm));
        minBpmView.setText(String.valueOf((int) minBpm));
        vo2 = profile.getVo2max();
        vo2View.setText(String.valueOf((int) vo2));
        hrCoef = profile.getCoef();
        // The integer part of hrCoef divided by 100 selects the activity label; for example, 200.5
        // gives index 2.
        actividadView.setText(getResources().getStringArray(R.array.entries_list_hr_coef)[(int) (hrCoef) / 100]);
    }

    /**
     * With a valid profile, the edits are sent to the server and the activity stays open until the
     * reply arrives. Otherwise they are stored locally as a profile with id -1 and the activity
     * finishes without contacting the server.
     */
    public final void saveProfile() {
        if (Aplicacion.instance.hasValidProfile()) {
            pendingAction = ProfileAction.MODIFICANDO;
            showConnecting();


            String photoStr = null;
            if (photoPath != null) {
                File f = new File(photoPath);
                if (f.exists()) {
                    // The photo is sent only if the file still exists. What is sent is the
                    // ImageView redrawn onto an 82-density-pixel square bitmap, not the file
                    // itself.
                    float w = Aplicacion.instance.settings.screenDensity * 82;
                    Bitmap bmp = Bitmap.createBitmap((int) w, (int) w, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bmp);
                    fotoView.draw(c);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Compressed as JPEG at quality 75, and the bytes are turned into a string by
                    // StringCodec for the request.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                    byte[] byte_arr = stream.toByteArray();
                    photoStr = StringCodec.encode(byte_arr);
                }
            }
            MultitrackUser profile = Aplicacion.instance.getProfile();
            // Credentials come from the stored profile rather than the fields. Numbers go as their
            // String.valueOf form, sexo as "0" or "1", and the birth date through the yyyy-MM-dd
            // formatter.
            api.changeProfile(profile.user, profile.password, nick, String.valueOf(sexo), dateFormatter.format(new Date(fechaMillis)),
                    String.valueOf(peso), String.valueOf(altura), String.valueOf(minBpm), String.valueOf(maxBpm), String.valueOf(hrCoef), String.valueOf(vo2), photoStr,
                    Locale.getDefault().getLanguage());


        } else {
            MultitrackUser profile = new MultitrackUser(-1, "", "", nick, photoPath,
                    new Date(fechaMillis), sexo == 0, peso, altura, false, 0);
            profile.setCoef(hrCoef);
            profile.setMaxPulse(maxBpm);
            profile.setMinPulse(minBpm);
            profile.setVo2max(vo2);
            Aplicacion.instance.setProfile(profile);
            finish();
        }

    }


    /**
     * Uses email and password as loaded by loadProfile; the reply is handled under BORRANDO.
     */
    private void requestDelete() {
        pendingAction = ProfileAction.BORRANDO;
        showConnecting();
        api.deleteAccount(email, password, Locale.getDefault().getLanguage());
    }


    /**
     * Ids other than 0, codeOptions, codeRegister and codeConfirm do nothing.
     */
    public final void openDialog(int id) {

        if (id == 0) {
            ConfirmDialog.newInstance(getString(R.string.error_conecting), false).show(getSupportFragmentManager().beginTransaction(), "", true);
        } else if (id == codeOptions) {
            new DialogHelper()
                    .createDialogFromResource(this, this::onDeleteOption, R.array.opts_delete)
                    .show();
        } else if (id == codeRegister) {
            // The registration layout is reused for changing the password; bindPassword adapts it
            // and applyPassword validates it.
            LayoutDialogFragment dfh = LayoutDialogFragment.newInstance(R.layout.dialog_multitrack_register, true, true, true);
            dfh.setOkListener(() -> applyPassword(dfh));
            dfh.setContentInflatedListener(this::bindPassword);
            dfh.requestWithFlag(getSupportFragmentManager().beginTransaction(), "", true);
        } else if (id == codeConfirm) {
            // Deletion is only requested after the user accepts this confirmation.
            ConfirmDialog d = ConfirmDialog.newInstance(getString(R.string.confirma_borrado_user_multi), true);
            d.setOkListener(this::requestDelete);
            d.show(getSupportFragmentManager().beginTransaction(), "", true);
        }
    }

    /**
     * Uses the activity-level layout, whose spinner has the id sexo; bindHrCoef and applyHrCoef
     * use it.
     */
    public final void showHrCoefDialog() {
        LayoutDialogFragment dfh = LayoutDialogFragment
                .newInstance(R.layout.wpt_tipos_creator_actividad, true, true, true);
        dfh.setOkListener(() -> applyHrCoef(dfh));
        dfh.setContentInflatedListener(this::bindHrCoef);
        dfh.requestWithFlag(getSupportFragmentManager().beginTransaction(), "", true);
    }

    /**
     * The max pulse, min pulse and VO2 dialogs all reuse the weight layout and its peso field.
     */
    public final void showMaxBpmDialog(float value) {
        LayoutDialogFragment dfh = LayoutDialogFragment
                .newInstance(R.layout.wpt_tipos_creator_peso, true, true, true);
        dfh.setOkListener(() -> applyMaxBpm(dfh));
        dfh.setContentInflatedListener(v -> bindMaxBpm(value, v));
        dfh.requestWithFlag(getSupportFragmentManager().beginTransaction(), "", true);
    }

    public final void showMinBpmDialog(float value) {
        LayoutDialogFragment dfh = LayoutDialogFragment
                .newInstance(R.layout.wpt_tipos_creator_peso, true, true, true);
        dfh.setOkListener(() -> applyMinBpm(dfh));
        dfh.setContentInflatedListener(v -> bindMinBpm(value, v));
        dfh.requestWithFlag(getSupportFragmentManager().beginTransaction(), "", true);
    }

    public final void showVo2Dialog(float value) {
        LayoutDialogFragment dfh = LayoutDialogFragment
                .newInstance(R.layout.wpt_tipos_creator_peso, true, true, true);
        dfh.setOkListener(() -> applyVo2(dfh));
        dfh.setContentInflatedListener(v -> bindVo2(value, v));
        dfh.requestWithFlag(getSupportFragmentManager().beginTransaction(), "", true);
    }


    /**
     * The dialog works in display units; bindAltura multiplies by personHeightFactor and
     * applyAltura divides by it.
     */
    public final void showAlturaDialog(float value) {
        LayoutDialogFragment dfh = LayoutDialogFragment
                .newInstance(R.layout.wpt_tipos_creator_altura, true, true, true);
        dfh.setOkListener(() -> applyAltura(dfh));
        dfh.setContentInflatedListener(v -> bindAltura(value, v));
        dfh.requestWithFlag(getSupportFragmentManager().beginTransaction(), "", true);
    }

    public final void showFechaDialog(long value) {
        LayoutDialogFragment dfh = LayoutDialogFragment
                .newInstance(R.layout.wpt_tipos_creator_fecha, true, true, true);
        dfh.setOkListener(() -> applyFecha(dfh));
        dfh.setContentInflatedListener(v -> bindFecha(value, v));
        dfh.requestWithFlag(getSupportFragmentManager().beginTransaction(), "", true);
    }

    /**
     * The picked image comes back in onActivityResult with request code 2. EXTRA_LOCAL_ONLY asks
     * for images already on the device.
     */
    public final void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        try {
            // If no app can handle the pick intent, a no_activity message is shown instead of
            // crashing.
            startActivityForResult(intent, 2);
        } catch (Exception e) {
            Aplicacion.instance.showResourceMessage(R.string.no_activity, Toast.LENGTH_LONG);
        }
    }

    public final void showLoginError() {

        // Only login and cancel have handlers; no_login has a null listener, so it just dismisses
        // and leaves the activity open. Back and outside touches cannot dismiss the dialog.
        Dialog dialog = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme)
                .setMessage(R.string.err_login)
                .setPositiveButton(R.string.login, this::onLoginConfirm)
                .setNegativeButton(R.string.cancel, this::onLoginCancel)
                .setNeutralButton(R.string.no_login, null)
                .setCancelable(false)
                .setTitle(R.string.no_user_found)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();


    }

    public final void showNickDialog(String nick) {
        LayoutDialogFragment dfh = LayoutDialogFragment
                .newInstance(R.layout.wpt_tipos_creator_nick, true, true, true);
        dfh.setOkListener(() -> applyNick(dfh));
        dfh.setContentInflatedListener(v -> bindNick(nick, v));
        dfh.requestWithFlag(getSupportFragmentManager().beginTransaction(), "", true);
    }

    public final void showPesoDialog(float value) {
        LayoutDialogFragment dfh = LayoutDialogFragment
                .newInstance(R.layout.wpt_tipos_creator_peso, true, true, true);
        dfh.setOkListener(() -> applyPeso(dfh));
        dfh.setContentInflatedListener(v -> bindPeso(value, v));
        dfh.requestWithFlag(getSupportFragmentManager().beginTransaction(), "", true);
    }

    public final void showSexoDialog(int value) {
        LayoutDialogFragment dfh = LayoutDialogFragment
                .newInstance(R.layout.wpt_tipos_creator_sexo, true, true, true);
        dfh.setOkListener(() -> applySexo(dfh));
        dfh.setContentInflatedListener(v -> bindSexo(value, v));
        dfh.requestWithFlag(getSupportFragmentManager().beginTransaction(), "", true);
    }


    /**
     * Changes hrCoef only when the chosen position differs from the one encoded in its hundreds
     * digit, so reselecting the same level keeps the old value.
     */
    private void applyHrCoef(LayoutDialogFragment dfh) {

        Spinner sexoSpinner = (Spinner) dfh.getContentViewById(R.id.sexo);
        int selectedItemPosition = sexoSpinner.getSelectedItemPosition();
        if ((int) (hrCoef) / 100 != selectedItemPosition) {
            // If the entry at position 2 parses to 0.5, hrCoef becomes 200.5, and (int)200.5 / 100
            // recovers position 2 as long as the entry is below 100.
            hrCoef = Float.parseFloat(getResources().getStringArray(R.array.entries_list_hr_coef_val)[selectedItemPosition]) + 100 * selectedItemPosition;
            dirty = true;
            actividadView.setText(getResources().getStringArray(R.array.entries_list_hr_coef)[selectedItemPosition]);
        }
    }

    private void bindHrCoef(View root) {
        Spinner sexo = (Spinner) root.findViewById(R.id.sexo);
        // the hundreds of the coefficient hold the selected activity level
        sexo.setSelection((int) (hrCoef) / 100);
    }

    /**
     * Non-numeric input is swallowed by the catch, and zero or negative values are ignored, so the
     * field stays unchanged in both cases.
     */
    private void applyMaxBpm(LayoutDialogFragment dfh) {

        try {
            EditText peso = (EditText) dfh.getContentViewById(R.id.peso);
            float f = Float.parseFloat(peso.getText().toString());
            if (f > 0 && maxBpm != f) {
                maxBpm = f;
                dirty = true;

                if (f > 0) {
                    maxBpmView.setText(String.valueOf((int) (maxBpm + 0.5)));
                }
            }
        } catch (NumberFormatException e) {
        }

    }

    /**
     * When a value exists the field shows it rounded; otherwise it stays empty with a max-pulse
     * hint.
     */
    private void bindMaxBpm(float value, View root) {
        EditText peso = (EditText) root.findViewById(R.id.peso);
        if (value > 0) {

            peso.setText(String.valueOf((int) (maxBpm + 0.5)));
        } else
            peso.setHint(getString(R.string.om_max_bpm));
    }

    /**
     * Same rules as applyMaxBpm: only a positive, different number is accepted.
     */
    private void applyMinBpm(LayoutDialogFragment dfh) {

        try {
            EditText peso = (EditText) dfh.getContentViewById(R.id.peso);
            float f = Float.parseFloat(peso.getText().toString());
            if (f > 0 && minBpm != f) {
                dirty = true;
                minBpm = f;

                if (f > 0) {
                    minBpmView.setText(String.valueOf((int) (minBpm + 0.5)));
                }
            }
        } catch (NumberFormatException e) {
        }

    }

    private void bindMinBpm(float value, View root) {
        EditText peso = (EditText) root.findViewById(R.id.peso);
        if (value > 0) {

            peso.setText(String.valueOf((int) (minBpm + 0.5)));
        } else
            peso.setHint(getString(R.string.om_min_bpm));
    }

    /**
     * Same rules as applyMaxBpm, applied to VO2.
     */
    private void applyVo2(LayoutDialogFragment dfh) {

        try {
            EditText peso = (EditText) dfh.getContentViewById(R.id.peso);
            float f = Float.parseFloat(peso.getText().toString());
            if (f > 0 && vo2 != f) {
                dirty = true;
                vo2 = f;

                if (f > 0) {
                    vo2View.setText(String.valueOf((int) (vo2 + 0.5)));
                }
            }
        } catch (NumberFormatException e) {
        }

    }

    private void bindVo2(float value, View root) {
        EditText peso = (EditText) root.findViewById(R.id.peso);
        if (value > 0) {

            peso.setText(String.valueOf((int) (vo2 + 0.5)));
        } else
            peso.setHint(getString(R.string.om_vo2));
    }

    /**
     * Input is in display units and is stored after dividing by personHeightFactor; the row is
     * then redrawn from the stored value.
     */
    private void applyAltura(LayoutDialogFragment dfh) {

        try {
            EditText altura = (EditText) dfh.getContentViewById(R.id.altura);
            float f = (float) (Float.parseFloat(altura.getText().toString()) / Aplicacion.instance.settings.personHeightFactor);
            if (f > 0 && this.altura != f) {
                dirty = true;
                this.altura = f;

                if (f > 0) {
                    alturaView.setText(String.valueOf((int) (this.altura * Aplicacion.instance.settings.personHeightFactor + 0.5)) + " " + Aplicacion.instance.settings.unitsPersonHeight);
                }
            }
        } catch (NumberFormatException e) {
        }

    }

    /**
     * A height of 0 or less leaves the field empty and puts the units in the hint.
     */
    private void bindAltura(float value, View root) {
        EditText altura = (EditText) root.findViewById(R.id.altura);
        if (value > 0) {

            altura.setText(String.valueOf((int) (value * Aplicacion.instance.settings.personHeightFactor + 0.5)));
        } else
            altura.setHint(getString(R.string.om_altura) + "  (" + Aplicacion.instance.settings.unitsPersonHeight + " )");
    }

    /**
     * Only the day, month and year come from the picker.
     */
    private void applyFecha(LayoutDialogFragment dfh) {

        try {
            DatePicker fecha = (DatePicker) dfh.getContentViewById(R.id.fecha);
            // Calendar.getInstance starts at the current moment, so the stored time of day is the
            // time OK was pressed.
            Calendar c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH,  fecha.getDayOfMonth());
            c.set(Calendar.MONTH, fecha.getMonth());
            c.set(Calendar.YEAR, fecha.getYear());
            long f = c.getTimeInMillis();
            if (fechaMillis != f) {
                dirty = true;
                fechaMillis = f;
                if (fechaMillis != 0)
                    fechaView.setText(dateFormat.format(new Date(fechaMillis)));
            }
        } catch (Exception e) {
        }

    }

    /**
     * A 0 date leaves the picker at its own default.
     */
    public static void bindFecha(long value, View root) {
        DatePicker fecha = (DatePicker) root.findViewById(R.id.fecha);
        if (value != 0) {

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(value);
            fecha.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
        }
        // Hides the calendar view so only the spinner-style date fields are shown.
        fecha.setCalendarViewShown(false);
    }

    /**
     * Prefills nick and email as fixed values and reveals the new-password field, which the
     * registration layout otherwise keeps hidden.
     */
    private void bindPassword(View view) {
        EditText userField = (EditText) view.findViewById(R.id.Et_nick);
        userField.setText(nick);
        userField.setFocusable(false);
        EditText emailField = (EditText) view.findViewById(R.id.Et_email);
        emailField.setText(email);
        emailField.setFocusable(false);
        emailField.setEnabled(false);
        EditText passFieldNew = (EditText) view.findViewById(R.id.Et_new_pass);
        passFieldNew.setVisibility(View.VISIBLE);
    }

    /**
     * Validates the password-change form locally before any request. The old password is sent as
     * typed and is checked only by the server.
     */
    private void applyPassword(LayoutDialogFragment dfh){
        EditText passField = (EditText) dfh.getContentViewById(R.id.Et_pass);
        EditText passFieldNew = (EditText) dfh.getContentViewById(R.id.Et_new_pass);
        EditText repeat_pass = (EditText) dfh.getContentViewById(R.id.Et_pass_retry);
        String rpass = repeat_pass.getText().toString();
        String pass = passField.getText().toString();
        String newPass = passFieldNew.getText().toString();

        // Checks run in order: both passwords must be non-empty, neither may contain "|", and the
        // new password must equal the repeated one. Only the first failure is reported.
        if (newPass.length() == 0 || pass.length() == 0) {
            Aplicacion.instance.showResourceMessage(R.string.error_noempty, Toast.LENGTH_LONG);
        } else if (newPass.contains("|") || pass.contains("|")) {
            Aplicacion.instance.showResourceMessage(R.string.error_invalid_char, Toast.LENGTH_LONG);
        } else if (!newPass.equals(rpass)) {
            Aplicacion.instance.showResourceMessage(R.string.error_pass, Toast.LENGTH_LONG);
        } else {

            // Held until the reply, because the stored profile changes only when the server
            // confirms.
            this.newPass = newPass;

            pendingAction = ProfileAction.CHANGEPASS;

            showConnecting();
            api.changePassword(email, pass, this.newPass, Locale.getDefault().getLanguage());

        }
    }

    /**
     * Any text, including an empty one, is accepted, and dirty is set only when it differs from
     * the current nick.
     */
    private void applyNick(LayoutDialogFragment dfh) {

        EditText nick = (EditText) dfh.getContentViewById(R.id.nick);
        String n = nick.getText().toString();
        if (!this.nick.equals(n)) {
            dirty = true;
            this.nick = n;
            nickView.setText(this.nick.length() > 0 ? this.nick : getString(R.string.om_nombre));
        }
    }

    /**
     * Static so that it depends only on its arguments; it writes the nick into the dialog's nick
     * field.
     */
    public static void bindNick( String nick, View root) {
        EditText nickEdt = (EditText) root.findViewById(R.id.nick);
        nickEdt.setText(nick);

    }

    /**
     * Input is in display units and is divided by pesoFactor. For example, 154 lb becomes 154 /
     * 2.2046 ≈ 69.85 kg.
     */
    private void applyPeso(LayoutDialogFragment dfh) {

        try {
            EditText peso = (EditText) dfh.getContentViewById(R.id.peso);
            float f = (float) (Float.parseFloat(peso.getText().toString()) / pesoFactor);
            if (f > 0 && this.peso != f) {
                this.peso = f;
                dirty = true;

                if (f > 0) {
                    pesoView.setText(String.valueOf((int) (this.peso * pesoFactor + 0.5)) + pesoUnits);
                }
            }
        } catch (NumberFormatException e) {
        }

    }

    /**
     * A weight of 0 or less leaves the field empty, with the units shown in the hint.
     */
    private void bindPeso(float value, View root) {
        EditText peso = (EditText) root.findViewById(R.id.peso);
        if (value > 0) {

            peso.setText(String.valueOf(String.valueOf((int) (value * pesoFactor + 0.5))));
        } else
            peso.setHint(getString(R.string.om_peso) + "  (" + pesoUnits + " )");
    }

    /**
     * The spinner position is stored directly as sexo, so the spinner entries must follow the
     * order of entries_list_sexo.
     */
    private void applySexo(LayoutDialogFragment dfh) {

        Spinner sexoSpinner = (Spinner) dfh.getContentViewById(R.id.sexo);
        int selectedItemPosition = sexoSpinner.getSelectedItemPosition();
        if (sexo != selectedItemPosition) {
            this.sexo = selectedItemPosition;
            dirty = true;
            sexoView.setText(getResources().getStringArray(R.array.entries_list_sexo)[this.sexo]);
        }
    }

    /**
     * Preselects the spinner at the index passed in.
     */
    public static void bindSexo( int sexo, View root) {
        Spinner sexoSpinner = (Spinner) root.findViewById(R.id.sexo);
        sexoSpinner.setSelection(sexo);

    }


}
