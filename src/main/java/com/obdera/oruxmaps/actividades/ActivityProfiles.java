/*
 * Lists the stored preference profiles and lets the user load, delete or create one, or restore
 * them through the refresh menu entry. ProfileAdapter draws each name from the profiles field and
 * turns a row tap into a numbered dialog request that showProfileDialog dispatches: 999 and 1999
 * are row option lists, 99 is the create form and 54 the delete confirmation. The tapped row is
 * kept in selectedPosition so the later dialog callbacks know which profile to act on. Loading a
 * profile, or deleting the current one, sets profileChanged, and the next back press then reloads
 * the config and restarts the app's launch activity.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import unnamed.ConfirmDialog;
import unnamed.DialogHelper;
import unnamed.LayoutDialogFragment;
import unnamed.PreferenceProfiles;

/**
 * Manage profiles
 */
public class ActivityProfiles extends MiSherlockFragmentActivity {

    /**
     * Set whenever a profile is loaded or deleted. Leaving the screen by back then reloads the
     * config and relaunches the app.
     */
    public boolean profileChanged;
    /**
     * Filled from PreferenceProfiles in onCreate; the adapter, the create check and the delete and
     * load actions all read this same list, and onDestroy empties it.
     */
    public ArrayList<String> profiles;
    public ProfileAdapter adapter;
    /**
     * Row index of the last tapped profile, written by the row click listener before any option
     * dialog opens and read later by the load and delete callbacks.
     */
    public int selectedPosition;
    /**
     * Static text colour for ordinary rows, resolved from the theme in onCreate; rows only read it
     * through getItemTextColor, so it must be set before the list is first drawn.
     */
    public static int itemTextColor;

    /**
     * Adapts the profiles list to the list view; positions double as ids and items, and each row's
     * tag holds its position so a single shared click listener can tell rows apart.
     */
    public class ProfileAdapter extends BaseAdapter {
        public final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row 0 gets its own option list (1999); every other row gets the edit list (999),
                // whose second entry leads to deletion.
                selectedPosition = (Integer) v.getTag();
                if (selectedPosition == 0)
                    showDialogFor(ActivityProfiles.this, 1999);
                else
                    showDialogFor(ActivityProfiles.this, 999);
            }
        };

        /**
         * Reads the activity's list on every call, so notifyDataSetChanged shows whatever that
         * list holds at the time.
         */
        @Override
        public int getCount() {
            return getProfiles(ActivityProfiles.this).size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the list supplies one, so every property set below is reapplied
         * on each call rather than left over from another row.
         */
        public View getView(int pos, View convertView, ViewGroup parent) {
            View vi = convertView;
            if (convertView == null)
                vi = View.inflate(ActivityProfiles.this, R.layout.pref_item, null);

            String perfil = (String) getProfiles(ActivityProfiles.this).get(pos);
            // The stored name "default" is shown under a localized label instead of its raw name.
            if ("default".equals(perfil))
                perfil = Aplicacion.instance.getString(R.string.deff_prof);
            TextView textView = vi.findViewById(R.id.tv);
            // Colour priority: the first row is always red, then a name equal to the current
            // profile is green, and all others use the themed colour.
            if (pos == 0)
                textView.setTextColor(Color.RED);
            else if (perfil.equals(Aplicacion.instance.settings.currentProfile))
                textView.setTextColor(Color.GREEN);
            else
                textView.setTextColor(getItemTextColor());
            textView.setText(perfil);
            // The position tag is what clickListener reads back as selectedPosition.
            vi.setTag(pos);
            vi.setOnClickListener(clickListener);
            return vi;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Loading or deleting may have switched the active preferences, so the config is reloaded
        // and the launch activity restarted with CLEAR_TASK and NEW_TASK, dropping the old
        // activity stack that still holds the previous settings.
        if (profileChanged) {
            Aplicacion.instance.reloadConfig(true);
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        } else {
            setResult(RESULT_CANCELED);
        }
    }


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Stops setup when finishIfNotStarted reports true, leaving every field unset.
        if (finishIfNotStarted())
            return;
        if (icicle != null)
            profileChanged = icicle.getBoolean("profileChanged");

        // Resolves the theme's myTextColor attribute to a colour resource, so the row colour
        // follows a light or dark theme.
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.myTextColor, tv, true);
        itemTextColor = getResources().getColor(tv.resourceId);

        setContentView(R.layout.music_picker);
        setActionBarHome();
        TextView tvTitle = findViewById(R.id.Tv_nombre);
        tvTitle.setText(R.string.perfiles);

        View viewProgress = findViewById(R.id.progressContainer);
        ListView lv = findViewById(android.R.id.list);
        lv.setFastScrollEnabled(true);
        lv.setItemsCanFocus(false);
        lv.setTextFilterEnabled(false);
        lv.setSaveEnabled(false);
        // The adapter is created only after the list is filled, since getCount reads it straight
        // away.
        profiles = PreferenceProfiles.getProfileList();
        lv.setAdapter(adapter = new ProfileAdapter());

        // The progress view is faded out and the list faded in at once, because the profiles are
        // read synchronously above.
        viewProgress.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        viewProgress.setVisibility(View.GONE);
        lv.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        lv.setVisibility(View.VISIBLE);

        ((ProfileAdapter) lv.getAdapter()).notifyDataSetChanged();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;
        inflater = getMenuInflater();
        // The dark and light themes inflate different menu resources; both must define the ids
        // handled in onOptionsItemSelected.
        inflater.inflate(Aplicacion.instance.settings.darkTheme ? R.menu.perfiles : R.menu.perfiles_l, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void onDestroy() {
        super.onDestroy();
        profiles.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_help:
                showHelp();
                break;
            case R.id.menu_new_prof:
                showProfileDialog(99);
                break;
            case R.id.menu_refresh_prof:
                // Restores profiles through PreferenceProfiles, then reports the boolean outcome
                // as a success or failure toast and redraws the list either way.
                if (PreferenceProfiles.restoreProfiles(false))
                    showToastResIdAsync(R.string.pref_restored_ok);
                else
                    showToastResIdAsync(R.string.pref_restored_ko);
                adapter.notifyDataSetChanged();
                break;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A rotation keeps a pending profile change for the back press that applies it.
        outState.putBoolean("profileChanged", profileChanged);
    }

    /**
     * Acts only when isOtherProfile accepts the name; in that case the profile becomes current,
     * the green highlight moves and the back press will restart the app.
     */
    public final void loadProfile(String perfil) {
        if (PreferenceProfiles.isOtherProfile(perfil)) {
            PreferenceProfiles.setCurrentProfile(perfil);
            showToastResIdAsync(R.string.perfil_cargado);
            adapter.notifyDataSetChanged();
            profileChanged = true;
        }
    }

    /**
     * The toast reports the delete result, but the current-profile check below runs whatever that
     * result was.
     */
    public final void deleteProfile(String perfil) {
        if (PreferenceProfiles.deleteProfile(perfil))
            showToastResIdAsync(R.string.perfil_borrado);
        else
            showToastResIdAsync(R.string.perfil_borrado_ko);
        // Deleting the active profile clears the current profile with null and marks the change,
        // so leaving the screen reloads settings.
        if (perfil.equals(Aplicacion.instance.settings.currentProfile)) {
            PreferenceProfiles.setCurrentProfile(null);
            profileChanged = true;
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Creamos perfil cargando Valores por defecto o de otro perfil
     */
    public final void createProfile(String name, boolean loadCurrent, boolean loadDefault) {
        // An empty or null name and a name already in the list each stop with a toast before
        // anything is stored; for example, entering an existing name shows the "exists" message
        // and creates nothing.
        if (name == null || name.length() == 0) {
            showToastResIdAsync(R.string.error_falta_titulo);
            return;
        }

        if (profiles.contains(name)) {
            showToastResIdAsync(R.string.perfil_existe);
            return;
        }

        // The source profile depends on the radio choice: the current profile when loadCurrent is
        // set, null when loadDefault is set, otherwise the profile named "default"; loadCurrent
        // wins if both flags are true.
        boolean creado = loadCurrent
                ? PreferenceProfiles.createProfile(Aplicacion.instance.settings.currentProfile, name)
                :
                loadDefault ? PreferenceProfiles.createProfile(null, name) : PreferenceProfiles.createProfile("default", name);
        if (creado) adapter.notifyDataSetChanged();
        else showToastResIdAsync(R.string.perfil_creado_err);
    }

    /**
     * Builds a four-step guided tour: two rectangle highlights on the new-profile button with the
     * general profile help texts, then one step each for the new-profile and refresh buttons.
     */
    public final void showHelp() {
        ShowcaseConfig config = new ShowcaseConfig();
        // Config values apply to the items added through the short addSequenceItem form; the two
        // builder items set their own mask and text colours.
        config.setDelay(100);
        config.setMaskColor(Color.argb(200, 20, 20, 20));
        config.setContentTextColor(getResources().getColor(R.color.gray_r));
        config.setDismissTextColor(Color.WHITE);

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
        sequence.setConfig(config);

        String next = getString(R.string.next);
        String exit = getString(R.string.exit2);

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(findViewById(R.id.menu_new_prof))
                .withRectangleShape()
                .setMaskColour(Color.argb(200, 20, 20, 20))
                .setContentTextColor(getResources().getColor(R.color.gray_r))
                .setDismissTextColor(Color.WHITE)
                .setDismissText(next)
                .setSkipText(exit)
                .setDismissStyle(Typeface.DEFAULT_BOLD)
                .setSkipStyle(Typeface.DEFAULT_BOLD)
                .setContentText(getString(R.string.h_profiles))
                .build());

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(findViewById(R.id.menu_new_prof))
                .withRectangleShape()
                .setMaskColour(Color.argb(200, 20, 20, 20))
                .setContentTextColor(getResources().getColor(R.color.gray_r))
                .setDismissTextColor(Color.WHITE)
                .setDismissText(next)
                .setSkipText(exit)
                .setDismissStyle(Typeface.DEFAULT_BOLD)
                .setSkipStyle(Typeface.DEFAULT_BOLD)
                .setContentText(getString(R.string.h_profiles2))
                .build());

        sequence.addSequenceItem(
                findViewById(R.id.menu_new_prof),
                getString(R.string.h_new_prof),
                next,
                exit);
        sequence.addSequenceItem(
                findViewById(R.id.menu_refresh_prof),
                getString(R.string.h_refresh_prof),
                next,
                exit);

        sequence.start();
    }

    /**
     * Static entry point used by the adapter's click listener to reach showProfileDialog.
     */
    public static void showDialogFor(ActivityProfiles activityProfiles, int i) {
        activityProfiles.showProfileDialog(i);
    }

    /**
     * Dispatches on a dialog number: 999 edit options, 1999 options for the first row, 99 the
     * create form, 54 the delete confirmation; any other number shows nothing.
     */
    public final void showProfileDialog(int id) {
        if (id == 999) {
            ActivityProfiles activityProfiles = this;
            new DialogHelper().createDialogFromResource(this, (d, w) -> activityProfiles.onEditOptionClicked(d,w), R.array.entries_list_perfil_opt).show();
        } else if (id == 1999) {
            ActivityProfiles activityProfiles = this;
            new DialogHelper().createDialogFromResource(this, (d, w) -> activityProfiles.onLoadOptionClicked(d,w), R.array.entries_list_perfil_opt2).show();
        } else if (id == 99) {
            // The create form's OK listener reads the name field and radio buttons from this same
            // fragment, so they are queried only after the user confirms.
            LayoutDialogFragment dialogCrear = LayoutDialogFragment.newInstanceWithTitle(getString(R.string.new_profile), R.layout.dialog_crear_perfil, true, true, true);
            ActivityProfiles activityProfiles = this;
            dialogCrear.setOkListener(() -> activityProfiles.onNewProfileDialogShown(dialogCrear));
            dialogCrear.setContentInflatedListener(ActivityProfiles::onCreateDialogInflated);
            dialogCrear.requestWithFlag(getSupportFragmentManager().beginTransaction(), "creator", true);
        } else if (id == 54) {
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.confirma_borrado), true);
            confirmDialog.setOkListener(this::deleteSelectedProfile);
            confirmDialog.show(getSupportFragmentManager().beginTransaction(), "creator", true);
        }
    }

    /**
     * Checks selectedPosition against the current list size, because the list may have shrunk
     * between the tap and the confirmation.
     */
    private void deleteSelectedProfile() {
        // borramos perfil
        if (selectedPosition > -1 && profiles.size() > selectedPosition)
            deleteProfile(profiles.get(selectedPosition));
    }

    private void onNewProfileDialogShown(LayoutDialogFragment dialog) {
        EditText et = (EditText) dialog.getContentViewById(R.id.editText1);
        RadioButton btn_current = (RadioButton) dialog.getContentViewById(R.id.radio2);
        RadioButton btn1 = (RadioButton) dialog.getContentViewById(R.id.radio1);
        // radio2 maps to loadCurrent and radio1 to loadDefault; with neither checked,
        // createProfile copies the "default" profile.
        createProfile(et.getText().toString(), btn_current.isChecked(),btn1.isChecked());
    }

    /**
     * Entry 0 loads the tapped profile; any other entry opens the delete confirmation, which acts
     * later on selectedPosition.
     */
    private void onEditOptionClicked(DialogInterface dialog, int which) {
        if (which == 0)
            loadProfile(profiles.get(selectedPosition));
        else
            showProfileDialog(54);
    }

    private void onLoadOptionClicked(DialogInterface dialog, int which) {
        loadProfile(null);
    }

    /**
     * Passed to the create dialog as its content-inflated callback; it does nothing with the view.
     */
    public static void onCreateDialogInflated(View view) {}

    public static int setSelectedPosition(ActivityProfiles activityProfiles, int intValue) {
        return activityProfiles.selectedPosition = intValue;
    }

    public static int getSelectedPosition(ActivityProfiles activityProfiles) {
        return activityProfiles.selectedPosition;
    }

    public static ArrayList getProfiles(ActivityProfiles activityProfiles) {
        return activityProfiles.profiles;
    }

    public static int getItemTextColor() {
        return itemTextColor;
    }
}
