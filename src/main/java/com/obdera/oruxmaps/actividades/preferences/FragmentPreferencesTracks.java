/*
 * Sets up the tracks settings screen through two PreferenceFragmentBase overrides:
 * getPreferenceXml names the XML and initPreferences attaches listeners. Both directory fields
 * share the inherited directoryClickListener. When the inherited preferenceKey shows that the
 * routing-profile directory was being picked, onActivityResult reads that folder on the app
 * executor and saves a GraphHopper routing profile from it. A "gh" intent extra makes the screen
 * open the GraphHopper entry immediately.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityMapsforgeDown;

import unnamed.PreferenceFragmentBase;
import unnamed.GraphHopperRouter;
import unnamed.PreferenceProfiles;

public class FragmentPreferencesTracks extends PreferenceFragmentBase {
    @Override
    public int getPreferenceXml() {
        return R.xml.preferences_tracks;
    }
    @Override
    public void initPreferences(){
        EditTextPreference dirRoutes = (EditTextPreference) getPreferenceScreen().findPreference("dir_routes");
        dirRoutes.setOnPreferenceClickListener(directoryClickListener);
        EditTextPreference autoDist = (EditTextPreference) getPreferenceScreen().findPreference("app_autodist");
        // The dialog title carries the current distance unit, so the value is entered in that
        // unit.
        autoDist.setDialogTitle(getString(R.string.dist) + " (" + Aplicacion.instance.settings.distanceUnitLabel + ")");
        EditTextPreference rpath = (EditTextPreference) getPreferenceScreen().findPreference("dir_r_pa");
        if (rpath!=null) rpath.setOnPreferenceClickListener(directoryClickListener);
        PreferenceScreen ghid = (PreferenceScreen) getPreferenceScreen().findPreference("op_graphh");
        if (ghid!=null) ghid.setOnPreferenceClickListener(this::onGraphHopperClick);
        // When the hosting activity was started with the boolean extra "gh" set to true, the
        // GraphHopper entry is opened without a tap.
        if (getActivity().getIntent().getBooleanExtra("gh", false)) openGraphHopperItem();
    }

    //----------------------------------------------------------------
    private boolean onGraphHopperClick(Preference preference){
        Intent intent = new Intent(getActivity(), ActivityMapsforgeDown.class);
        intent.putExtra("url", "https://www.mapsapp.example/graphhopper/");
        startActivity(intent);
        return true;
    }
    //---------------------------------------------------------------------------

    public void openGraphHopperItem(){
        // Simulates a tap inside pref_tracks at the position given by op_graphh2's order, which
        // opens that item as a user click would. This relies on the order value matching the
        // item's list position.
        final PreferenceScreen prefSc = (PreferenceScreen) findPreference("pref_tracks");
        Preference pref = findPreference("op_graphh2");
        prefSc.onItemClick(null, null, pref.getOrder(), 0);
    }
    //---------------------------------------------------------------------

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing happens unless the last directory picked was dir_r_pa. The profile is read and
        // saved on the app executor, which keeps the file access off the UI thread.
        if ("dir_r_pa".equals(preferenceKey)){
            EditTextPreference rpath = (EditTextPreference) getPreferenceScreen().findPreference("dir_r_pa");
            String dir = rpath.getText();
            if (dir!=null){
                Aplicacion.instance.getExecutor().execute(()->loadGraphHopperRoute(dir));
            }
        }
    }
    //------------------------------------------------------------------
    private void loadGraphHopperRoute(String dir){
        // A missing profile, or one without weighting or vehicle, clears the path field on the UI
        // thread, shows err_gh and saves a freshly constructed RoutingProfile in its place. A
        // complete profile is saved as read.
        GraphHopperRouter.RoutingProfile rp = GraphHopperRouter.readProfileFromDir(dir);
        if (rp==null || rp.weighting==null || rp.vehicle==null) {
            Aplicacion.instance.runOnUiThread(this::clearRoutePath);
            Aplicacion.instance.showResourceMessage(R.string.err_gh, Toast.LENGTH_LONG);
            rp = new GraphHopperRouter.RoutingProfile();
            GraphHopperRouter.saveRoutingProfile(rp);
        }
        else GraphHopperRouter.saveRoutingProfile(rp);
    }
    //------------------------------------------------------------------
    private void clearRoutePath(){
        // The field is touched only while the activity is alive and not finishing. The stored path
        // in the current profile is set to null in every case.
        if (getActivity()!=null && !getActivity().isFinishing()){
            EditTextPreference rf = (EditTextPreference) getPreferenceScreen().findPreference("dir_r_pa");
            rf.setText("");
        }
        PreferenceProfiles.getProfileEditor(Aplicacion.instance.settings.currentProfile).putString("dir_r_pa", null).apply();
    }

}
