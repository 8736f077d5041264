/*
 * Shows the app's preference screens inside a PreferenceActivity, using an AppCompatDelegate for
 * the support action bar, content views, menus and lifecycle forwarding. A launch action from
 * PREFS_5 to PREFS_8 opens one settings fragment directly, and no action shows the header list
 * from preferences2. Static flags shared by all instances decide what happens when the user
 * leaves: markRestartPending requests a restart, a header tap suppresses it, and activeInstances
 * counts live screens. finishWithRestart, called on the back key or home, reloads the
 * configuration and relaunches the app only when the request stands, at most one instance is alive
 * and no header was tapped.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.PreferenceProfiles;
import unnamed.ViewUnbinder;

public class ActivityPreferencesXML2 extends PreferenceActivity {

    /**
     * Incremented in onCreate and decremented in onDestroy, so nested preference screens raise it
     * above 1.
     */
    public static int activeInstances = 0;
    public static boolean restartPending = false;
    /**
     * Set by onHeaderClick and reset by every finishWithRestart call.
     */
    public static boolean headerClicked = false;

    public AppCompatDelegate delegate;

    /* ================= LIFECYCLE ================= */

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(Aplicacion.applyLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activeInstances++;
        // The delegate's view factory and onCreate must run before super.onCreate so that inflated
        // views get the compat versions.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);

        setTheme(Aplicacion.instance.settings.appTheme);
        super.onCreate(savedInstanceState);

        getActionBarCompat().setDisplayShowTitleEnabled(true);
        getActionBarCompat().setDisplayUseLogoEnabled(true);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setHomeButtonEnabled(true);

        // A known action shows its fragment and clears any pending restart, and no action also
        // clears it. An unknown action shows no fragment and, because onBuildHeaders loads headers
        // only without an action, leaves the screen empty.
        String action = getIntent().getAction();
        if (action != null) {
            Fragment fragment = null;
            switch (action) {
                case "com.oruxmaps.prefs.PREFS_5":
                    fragment = new FragmentPreferencesMaps();
                    break;
                case "com.oruxmaps.prefs.PREFS_6":
                    fragment = new FragmentPreferencesTracks();
                    break;
                case "com.oruxmaps.prefs.PREFS_7":
                    fragment = new FragmentPreferencesWpts();
                    break;
                case "com.oruxmaps.prefs.PREFS_8":
                    fragment = new FragmentPreferencesSensors();
                    break;
            }

            if (fragment != null) {
                getFragmentManager().beginTransaction()
                        .replace(android.R.id.content, fragment)
                        .commit();
                restartPending = false;
            }
        } else {
            restartPending = false;
        }
    }

    @Override
    public void onDestroy() {
        activeInstances--;
        super.onDestroy();
        getDelegate().onDestroy();
        // Unbinds the content view tree after the delegate has been destroyed.
        ViewUnbinder.unbind(findViewById(android.R.id.content));
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Once the default restore is done, the saved-dialog state is dropped from the bundle.
        if (savedInstanceState.getBundle("android:savedDialogs") != null) {
            savedInstanceState.remove("android:savedDialogs");
        }
    }

    /* ================= INPUT HANDLING ================= */

    public final void finishWithRestart() {
        // Example: restartPending true, activeInstances 1 and headerClicked false leads to a
        // restart. With a header tapped or two live screens, the result is RESULT_CANCELED
        // instead. The restart branch sets no result.
        if (!(restartPending && activeInstances <= 1 && !headerClicked)) {
            setResult(RESULT_CANCELED);
        } else {
            Aplicacion.instance.reloadConfig(true);
            Intent i = getBaseContext()
                    .getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());

            // The launch intent clears the existing task, so the app restarts from its launcher
            // activity with the reloaded configuration.
            if (i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }

            // The profile backup runs on the app executor, off the UI thread.
            Aplicacion.instance.getExecutor().submit((Runnable) PreferenceProfiles::backupProfiles);
        }
        // Cleared in both branches, so one header tap suppresses only the next exit.
        headerClicked = false;
    }

    @Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        // finishWithRestart runs before the default key handling finishes the activity.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            finishWithRestart();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation is handled like Back: the restart check first, then onBackPressed, and the
        // event is reported as consumed.
        if (item.getItemId() == android.R.id.home) {
            finishWithRestart();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /* ================= PREFERENCES ================= */

    @Override
    public void onBuildHeaders(List<Header> target) {
        Intent intent = getIntent();
        String action = intent.getAction();

        if (action == null) {
            loadHeadersFromResource(R.xml.preferences2, target);
        }
    }

    @Override
    public boolean isValidFragment(String fragmentName) {
        // Accepts only fragment classes named by a header in preferences2, re-reading the XML on
        // every call. A null name is rejected.
        if (fragmentName == null) {
            return false;
        }
        List<Header> headers = new ArrayList<>();
        loadHeadersFromResource(R.xml.preferences2, headers);
        for (Header header : headers) {
            if (fragmentName.equals(header.fragment)) {
                return true;
            }
        }
        return false;
    }

    public void markRestartPending() {
        restartPending = true;
    }

    @Override
    public void onHeaderClick(Header header, int position) {
        headerClicked = true;
        super.onHeaderClick(header, position);
    }

    /* ================= DELEGATE ================= */

    public final AppCompatDelegate getDelegate() {
        // Created lazily on first use with no callback. onCreate calls this first, so later
        // lifecycle forwards find it set.
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    public ActionBar getActionBarCompat() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, android.view.ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void invalidateOptionsMenu() {
        // Menu invalidation goes only to the delegate, which owns the support action bar's menu.
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }
}
