/*
 * Shows the installed map provider add-ons as collapsible groups and opens a provider's info page
 * on tap. loadProviders reads the add-on metadata on the app executor behind a progress dialog,
 * installing the default add-ons first when none are found, sorts the groups by name and posts
 * them back to the UI thread. populateProviders then builds one expandable row per group with a
 * child row per provider. loadTask is non-null only while loading runs, so onPause and onDestroy
 * use it to cancel work that is still pending.
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.BackgroundTask;
import unnamed.AddonMetadataLoader;
import unnamed.ConfirmDialog;
import unnamed.FileUtils;
import unnamed.ProviderGroup;

public class ActivityProveedoresMapas extends MiSherlockFragmentActivity {
    /**
     * Written only on the UI thread once loading finishes; populateProviders reads it.
     */
    public ArrayList<ProviderGroup> providers;
    public LinearLayout container;
    /**
     * Set when loading starts and cleared when results are applied or the activity is destroyed.
     */
    public BackgroundTask loadTask;


    /**
     * Any RESULT_OK from the provider info screen is passed up and closes this screen too; other
     * results leave it open.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfNotStarted())
            return;

        setContentView(R.layout.activity_main);
        setActionBarHome();
        container = findViewById(R.id.linear_listview);

        loadProviders();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (Aplicacion.instance.settings.darkTheme) {
            // Both theme branches add the same ids, 600 for the more-maps prompt and 500 for help,
            // differing only in icon.
            menu.add(0, 600, 0, null).setIcon(R.drawable.botones_masx).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.add(0, 500, 0, null).setIcon(R.drawable.botones_ayudax)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(0, 600, 0, null).setIcon(R.drawable.botones_mas).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.add(0, 500, 0, null).setIcon(R.drawable.botones_ayuda).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    public void onDestroy() {
        if (loadTask != null)
            loadTask.cancel();
        loadTask = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 500:
                showHelp();
                return true;
            case 600:
                DialogInterface.OnClickListener dialogClickListener = this::openMapsWebsite;

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme);
                builder.setMessage(R.string.map_more).setPositiveButton(R.string.go_web, dialogClickListener);
                builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();

                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
        // While loading is still running, pausing dismisses the progress dialog, cancels the task
        // and closes the screen, so the user returns to a fresh load rather than a half-built
        // list.
        if (loadTask != null) {
            dismissDialogSafely();
            loadTask.cancel();
            finish();
        }
    }

    private void showHelp() {
        ConfirmDialog.newInstance(getString(R.string.map_provider), false).show(getSupportFragmentManager().beginTransaction(), "creator", true);
    }

    public final void loadProviders() {
        showProgressDialog(getString(R.string.conectando_), null, false);

        loadTask = new BackgroundTask() {
            // Checks cancelled again on the UI thread, since the task can be cancelled between
            // posting and running, and then dismisses the dialog and builds the rows.
            private void updateProviders(final ArrayList providersc) {
                if (cancelled)
                    return;
                dismissDialogSafely();
                providers = providersc;
                populateProviders();
                loadTask = null;
            }

            public void run() {
                ArrayList<ProviderGroup> providers = AddonMetadataLoader.loadAddons();
                // An empty result triggers installing the default add-ons and one more read; if
                // that read is also empty the list stays empty.
                if (providers.size() == 0) {
                    FileUtils.installDefaultAddons();
                    providers = AddonMetadataLoader.loadAddons();
                }
                // Sorts by group name with String.compareTo, so ordering is case-sensitive, with
                // uppercase before lowercase.
                Collections.sort(providers, (object, object2) -> compareProvidersByName(object, object2));
                final ArrayList<ProviderGroup> loadedProviders = providers;
                if (!cancelled)
                    runOnUiThread(() -> updateProviders(loadedProviders));

            }

            private static int compareProvidersByName(ProviderGroup group, ProviderGroup other) {
                return group.getName().compareTo(other.getName());
            }
        };
        Aplicacion.instance.getExecutor().submit(loadTask);
    }

    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    public final void populateProviders() {
        for (ProviderGroup provider : providers) {
            View row = View.inflate(this, R.layout.row_first, null);

            ((TextView) row.findViewById(R.id.textViewName))
                    .setText(provider.getName());

            ImageView icono = row.findViewById(R.id.imageFirstArrow);
            LinearLayout linear_scroll = row
                    .findViewById(R.id.linear_scroll);
            linear_scroll.setVisibility(View.GONE);
            icono.setBackgroundResource(R.drawable.arw_lt);

            // Name text and arrow share one listener, so touching either toggles the provider list
            // below the group.
            View.OnTouchListener toggleListener = (v, event) -> toggleSection(linear_scroll, icono, v, event);

            icono.setOnTouchListener(toggleListener);
            row.findViewById(R.id.textViewName).setOnTouchListener(toggleListener);

            List<ProviderGroup.Provider> subproviders = provider.getProviders();
            for (ProviderGroup.Provider subprovider : subproviders) {
                View rowChild = View.inflate(this, R.layout.row_third, null);
                rowChild.setOnClickListener(view -> this.openProvider(subprovider, view));
                ((TextView) rowChild.findViewById(R.id.textViewItemName)).setText(subprovider.getName());
                ((TextView) rowChild.findViewById(R.id.textViewItemPrice)).setText(subprovider.getPrice());
                // A provider icon is shown only when icon.png exists in its directory; otherwise
                // the layout's own image stays.
                File icon = new File(subprovider.getDirectory(), "icon.png");
                if (icon.exists()) {
                    BitmapDrawable d = new BitmapDrawable(getResources(), icon.getAbsolutePath());
                    ((ImageView) rowChild.findViewById(R.id.imageView1)).setImageDrawable(d);
                }
                linear_scroll.addView(rowChild);
            }
            container.addView(row);
        }
    }

    /**
     * Flips the child list between GONE and VISIBLE and switches the arrow to match; it returns
     * false so the touch is not consumed.
     */
    public static boolean toggleSection(LinearLayout linear_scroll, ImageView icono, View v, MotionEvent event) {
        if (linear_scroll.getVisibility() == View.VISIBLE) {
            icono.setBackgroundResource(R.drawable.arw_lt);
            linear_scroll.setVisibility(View.GONE);
        } else {
            icono.setBackgroundResource(R.drawable.arw_down);
            linear_scroll.setVisibility(View.VISIBLE);
        }
        return false;
    }

    private void openProvider(ProviderGroup.Provider provider, final View v) {

        Intent i = new Intent(this, ActivityMapProviderInfo.class);
        // Uses the first two letters of the locale setting to choose the page, e.g. "es_ES" gives
        // index_es.html; a null or one-letter value becomes "--", and a missing language file
        // falls back to index.html.
        String lang = Aplicacion.instance.settings.mapsforgeLocale;
        if (lang == null || lang.length() < 2) lang = "--";
        else lang = lang.substring(0, 2);
        File htmlFile = new File(provider.getDirectory(), String.format(Locale.US, "index_%s.html", lang));
        if (htmlFile.exists()) i.putExtra("url", "file://" + htmlFile.getAbsolutePath());
        else i.putExtra("url", "file://" + provider.getDirectory() + "/index.html");
        startActivityForResult(i, 99);

    }

    /**
     * Opens the maps web page in an external viewer; any exception from startActivity, such as no
     * app handling the link, is ignored and nothing else happens.
     */
    private void openMapsWebsite(DialogInterface dialog, int which) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("https://www.mapviewer.example/cs/en/maps"));
        try {
            startActivity(myIntent);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Static helpers that assign or call into the activity's fields from outside an instance
     * method.
     */
    public static ArrayList setProviders(ActivityProveedoresMapas mapas, ArrayList providers) {
        mapas.providers = providers;
        return providers;
    }

    public static void callPopulateProviders(ActivityProveedoresMapas mapas) {
        mapas.populateProviders();
    }

    public static BackgroundTask setLoadTask(ActivityProveedoresMapas mapas, BackgroundTask task) {
        mapas.loadTask = task;
        return task;
    }

}
