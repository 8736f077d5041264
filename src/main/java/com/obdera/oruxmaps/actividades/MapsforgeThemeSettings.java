/*
 * Shows the style options of a Mapsforge render theme, received in the intent as a serialized
 * XmlRenderThemeStyleMenu, as persistent preferences. A list picks one visible layer, and its key
 * joins the current style file name with the menu id, so each theme file keeps its own choice.
 * Changing that choice fires onSharedPreferenceChanged, which rebuilds the screen with one
 * checkbox per overlay of the chosen layer. A check-all box is added when there are two or more
 * overlays. Back or home returns RESULT_OK only if something changed, and an AppCompatDelegate
 * supplies the action bar and content views to this PreferenceActivity.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.misviews.MyListPreference;

import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import unnamed.AppSettings;
import unnamed.PreferenceProfiles;
import unnamed.ViewUnbinder;

@SuppressWarnings("deprecation")
public class MapsforgeThemeSettings extends PreferenceActivity implements OnSharedPreferenceChangeListener {

    private SharedPreferences prefs;
    private XmlRenderThemeStyleMenu themeMenu;

    /**
     * File name of the profile's mapstyle path when that file exists, otherwise empty; it is the
     * prefix of the style list key.
     */
    private String currentStyleName;
    private PreferenceScreen screen;
    /**
     * Set by any style, overlay or check-all change; it decides the activity result.
     */
    private boolean changed;
    private AppCompatDelegate delegate;

    /**
     * Sets every other checkbox on the screen to the new value and returns true so the check-all
     * box keeps the value too. The style list is skipped because it is not a CheckBoxPreference.
     */
    private boolean onCheckAllChanged(CheckBoxPreference checkbox, Preference preference, Object newValue) {
        final int count = screen.getPreferenceCount();
        for (int i = 0; i < count; i++) {
            Preference pref = screen.getPreference(i);
            if (!(pref instanceof CheckBoxPreference) || pref == checkbox) {
                continue;
            }
            CheckBoxPreference member = (CheckBoxPreference) pref;
            member.setChecked((Boolean) newValue);
        }
        changed = true;
        return true;
    }

    @SuppressWarnings("deprecation")
    private void populateStyles() {
        screen.removeAll();
        MyListPreference renderMenu = new MyListPreference(this);
        renderMenu.setLayoutResource(R.layout.mi_preference);
        renderMenu.setKey(currentStyleName + themeMenu.getId());
        renderMenu.setTitle(R.string.mf_map_style);
        renderMenu.setSummary("");
        // Keeps only the part before any - or _, e.g. pt-BR or pt_BR gives pt.
        final String language = Locale.getDefault().getLanguage().split("[-_]+")[0]; // language code
        final Map<String, XmlRenderThemeStyleLayer> entries = themeMenu.getLayers();
        int activeCount = 0;
        // The first pass counts visible layers to size the arrays; the second fills names and ids
        // in the same map order, so index i matches in both.
        for (final XmlRenderThemeStyleLayer group : entries.values()) {
            if (group.isVisible()) {
                ++activeCount;
            }
        }
        if (activeCount == 0) {
            // configuration has no layers -> no use to show it
            Aplicacion.instance.showResourceMessage(R.string.mf_no_styles, Toast.LENGTH_LONG);
            finish();
            return;
        }
        CharSequence[] entryNames = new CharSequence[activeCount];
        CharSequence[] entryValues = new CharSequence[activeCount];
        int i = 0;
        for (final XmlRenderThemeStyleLayer group : entries.values()) {
            if (group.isVisible()) {
                entryNames[i] = group.getTitle(language);
                entryValues[i] = group.getId();
                ++i;
            }
        }
        renderMenu.setEntries(entryNames);
        renderMenu.setEntryValues(entryValues);
        renderMenu.setEnabled(true);
        renderMenu.setPersistent(true);
        renderMenu.setDefaultValue(themeMenu.getDefaultValue());

        screen.addPreference(renderMenu);
        String value = renderMenu.getValue();
        // A missing or stale stored id falls back to the default layer. If that lookup throws,
        // e.g. because getLayer returns null, the id of the first visible layer is used instead.
        if (value == null || !(themeMenu.getLayers().containsKey(value))) {
            try {
                value = themeMenu.getLayer(themeMenu.getDefaultValue()).getId();
            } catch (Exception e) {
                value = entryValues[0].toString();
            }
        }
        renderMenu.setValue(value);
        // Check-all appears only with at least two overlays, since a single checkbox needs no
        // group toggle.
        if (themeMenu.getLayer(value).getOverlays().size() > 1) {
            CheckBoxPreference chkAllCategory = new CheckBoxPreference(this);
            chkAllCategory.setLayoutResource(R.layout.mi_cb_preference);
            chkAllCategory.setPersistent(true);
            chkAllCategory.setTitle(getString(R.string.check_all));
            chkAllCategory.setOnPreferenceChangeListener((preference, o) -> onCheckAllChanged(chkAllCategory, preference, o));
            screen.addPreference(chkAllCategory);
        }
        for (final XmlRenderThemeStyleLayer overlay : themeMenu.getLayer(value).getOverlays()) {
            CheckBoxPreference checkBoxPreference = new CheckBoxPreference(this);
            checkBoxPreference.setKey(overlay.getId());
            checkBoxPreference.setPersistent(true);
            checkBoxPreference.setTitle(overlay.getTitle(language));
            // The overlay's own enabled flag sets the initial check only when no preference with
            // this key is already on the screen.
            if (findPreference(overlay.getId()) == null) {
                checkBoxPreference.setChecked(overlay.isEnabled());
            }
            checkBoxPreference.setOnPreferenceChangeListener((preference, o) -> onStyleItemChanged(preference, o));
            screen.addPreference(checkBoxPreference);
        }
    }

    /**
     * Marks the screen as changed and returns true so the checkbox accepts the new value.
     */
    private boolean onStyleItemChanged(Preference preference, Object o) {
        changed = true;

        return true;
    }

    @Override
    public void addContentView(View view, LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Aplicacion.applyLocale(newBase));
    }


    /**
     * Created on the first call, so installViewFactory in onCreate and every later call share one
     * delegate.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    public ActionBar getSupportActionBar(){
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // set the theme for this class before it creates any views!
        final AppSettings settings = Aplicacion.instance.settings;
        // The theme is set and the delegate's view factory installed before super.onCreate, so
        // inflated views use them.
        setTheme(settings.activityTheme);
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        addPreferencesFromResource(R.xml.preferences_mapsforge);
        currentStyleName = "";

        themeMenu = (XmlRenderThemeStyleMenu) getIntent().getSerializableExtra("renderthememenu");
        if (themeMenu != null) {
            // Reads the preferences of the current profile, not the default ones held in the prefs
            // field.
            SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(settings.currentProfile);
            String mf = prefs.getString("mapstyle", null);
            if (mf != null) {
                File f = new File(mf);
                if (f.exists()) {
                    currentStyleName = f.getName();
                }
            }
            screen = (PreferenceScreen) findPreference("renderthememenu");
            populateStyles();
        } else {
            // Without a menu in the intent there is nothing to show, so a message appears and the
            // activity closes.
            Aplicacion.instance.showResourceMessage(R.string.mf_no_styles, Toast.LENGTH_LONG);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Views are unbound before super.onDestroy, and the delegate is torn down last.
        View rootView = findViewById(android.R.id.content);
        ViewUnbinder.unbind(rootView);
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back reports RESULT_OK only when some preference changed on this screen, otherwise
            // RESULT_CANCELED.
            setResult(changed ? RESULT_OK : RESULT_CANCELED);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is active only between onResume and onPause, so a style change made while
        // paused does not rebuild the screen.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the key of the style list rebuilds the screen; overlay changes are tracked by their
        // own listeners. The null check covers an onCreate that finished early.
        if (themeMenu != null && (currentStyleName + themeMenu.getId()).equals(key)) {
            this.populateStyles();
            changed = true;
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                // Home gives the same result as back.
                setResult(changed ? RESULT_OK : RESULT_CANCELED);
                finish();
                return true;

            default:
                return false;
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void setContentView(int layout) {
        getDelegate().setContentView(layout);
    }

}
