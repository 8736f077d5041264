/*
 * Builds a route from waypoints and computes it with one of three engines chosen by the mode
 * spinner: position 0 online GraphHopper, 1 offline GraphHopper, 2 BRouter. attach restores six
 * spinner positions from the profile's preferences and fills the offline spinners from the
 * GraphHopper routing profile. A spinner listener pushes forbidden choices back to BRouter and
 * shows only the spinners for the active mode. OK saves spinner state, checks the point count and
 * starts a GraphHopperTask or BRouterTask. Points come from addPoint, through the add button's
 * current location or the PointListener callback, and the delete button removes the last one.
 * Tracker handling matches the all-terrain builder: the current route is swapped and the pending
 * flag suspended until exit.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.BRouterTask;
import unnamed.BuildFlags;
import unnamed.GraphHopperRouter;
import unnamed.GraphHopperTask;
import unnamed.LinkMovementHelper;
import unnamed.MapController;
import unnamed.MapLayer2;
import unnamed.PreferenceProfiles;
import unnamed.PointListener;
import unnamed.RouteTracker;
import unnamed.RoutingTask;
import unnamed.Track;
import unnamed.Waypoint3;
import unnamed.TrackPoint2;

public class RouteBuilderPanel extends ViewPanel implements PointListener {
    public final Track route = new Track();
    public Spinner modeSpinner;
    public ActivityMap2 map;
    public ToggleListener listener;

    public RouteBuilderPanel(ActivityMap2 map, MapController mapController, MapLayer2 overlay, ToggleListener listener) {
        super(mapController, overlay);
        this.map = map;
        this.listener = listener;
    }

    /**
     * Returns BRouter's launch intent, or null when the package is not installed or the lookup
     * throws; callers use it only as a presence check.
     */
    public static Intent getBRouterLaunchIntent() {
        try {
            PackageManager pm = Aplicacion.instance.getPackageManager();
            String appPackage = "btools.routingapp";
            return pm.getLaunchIntentForPackage(appPackage);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public void attach(ViewGroup viewGroup, int width, int height) {
        super.attach(viewGroup, R.layout.route_builder, height);

        boolean rcb;
        final SharedPreferences sharedPref = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);

        RouteTracker.getInstance().setCurrentRoute(route);
        rcb = RouteTracker.getInstance().isPendingEnabled();
        RouteTracker.getInstance().setPendingEnabled(false);

        final ImageButton okButton = (ImageButton) view.findViewById(R.id.Bt_ok);
        modeSpinner = (Spinner) view.findViewById(R.id.spinner3);
        // Restores the mode; "_sp3_val" holds the mode spinner position.
        modeSpinner.setSelection(sharedPref.getInt("_sp3_val", 0));

        final Spinner spOnlVeh = (Spinner) view.findViewById(R.id.sp_veh_grapphoper_on);
        final Spinner spBrVeh = (Spinner) view.findViewById(R.id.sp_veh_brouter);
        final Spinner spBrType = (Spinner) view.findViewById(R.id.sp_tipo_brouter);
        final Spinner spOffVeh = (Spinner) view.findViewById(R.id.sp_veh_grapphoper_off);
        final Spinner spOffType = (Spinner) view.findViewById(R.id.sp_tipo_grapphoper_off);

        boolean ghAvailable = false;
        GraphHopperRouter.RoutingProfile profile = GraphHopperRouter.loadRoutingProfile();
        // Offline GraphHopper counts as available only when the profile names both vehicles and
        // weightings.
        if (profile.vehicle != null && profile.weighting != null) {
            ghAvailable = true;
        }
        if (ghAvailable) {
            // Both lists are comma-separated; "a,b" becomes two spinner entries.
            String[] supportedWeight = profile.weighting.split(",");


            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(map, android.R.layout.simple_spinner_item, supportedWeight);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spOffType.setAdapter(dataAdapter);
            int cTypes = dataAdapter.getCount();

            String[] supportedVeh = profile.vehicle.split(",");


            dataAdapter = new ArrayAdapter<String>(map, android.R.layout.simple_spinner_item, supportedVeh);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spOffVeh.setAdapter(dataAdapter);
            int cVeh = dataAdapter.getCount();

            // A saved index past the end of the profile-driven list falls back to 0; e.g. a saved
            // 3 with two vehicles becomes 0.
            int vehIndex = sharedPref.getInt("_sp14_val", 0);
            if (vehIndex >= cVeh) vehIndex = 0;
            spOffVeh.setSelection(vehIndex);

            vehIndex = sharedPref.getInt("_sp24_val", 0);
            if (vehIndex >= cTypes) vehIndex = 0;
            spOffType.setSelection(vehIndex);
        }
        // These spinners come from fixed layouts and are restored without a range check.
        spOnlVeh.setSelection(sharedPref.getInt("_sp1_val", 0));
        spBrVeh.setSelection(sharedPref.getInt("_sp11_val", 0));
        spBrType.setSelection(sharedPref.getInt("_sp22_val", 0));

        final String[] rInternet = this.map.getResources().getStringArray(R.array.entries_route_mq3_nt);
        final String[] modOnVeh = this.map.getResources().getStringArray(R.array.entries_route_mod_no_broute);
        final String[] modOnType = this.map.getResources().getStringArray(R.array.entries_route_mod2_no_broute);

        // Builds without a donation are put into BRouter mode, are prompted to install BRouter
        // when it is missing, and may have the mode spinner hidden.
        if (!BuildFlags.donated) {
            modeSpinner.setSelection(2);
            if (getBRouterLaunchIntent() == null)
                buildInstallBRouterDialog(map).show();
            if (BuildFlags.hideSpinner)
                modeSpinner.setVisibility(View.GONE);
        }

        // Captures the flag as a final copy so the listener can use it.
        final boolean finalGhAvailable = ghAvailable;
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Online mode without a donation, or offline mode without a GraphHopper profile,
                // snaps back to BRouter. A donated build can pick online even when no profile
                // exists.
                if (position == 0) {
                    if (!BuildFlags.donated) {
                        map.showToastResIdAsync(R.string.only_donate2);
                        modeSpinner.setSelection(2);
                    }
                } else if (position != 2 && !finalGhAvailable) {
                    buildEnableGhDialog(map).show();
                    modeSpinner.setSelection(2);
                }

                // The position is read again because setSelection above may have changed it; only
                // the active mode's spinners are then shown.
                position = modeSpinner.getSelectedItemPosition();
                spOffVeh.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                spOffType.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
                spOnlVeh.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                spBrVeh.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
                spBrType.setVisibility(position == 2 ? View.VISIBLE : View.GONE);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        okButton.setOnClickListener(v -> {
            // Spinner state is saved before validation, so it persists even when OK is refused.
            saveSpinnerState(spOnlVeh, modeSpinner, spBrVeh, spBrType, spOffVeh, spOffType);
            //si salimos y no hay un mínimo de puntos, No podemos calcular nada
            if (route.getWaypoints().size() > 1) {
                int mode = 0; // 0=brouter 1=graphhopper
                if (modeSpinner.getSelectedItemPosition() == 0) // internet
                {
                    // Online mode refuses more than five segment points here too, catching points
                    // that were added while another mode was selected.
                    if (route.getLastSegment().size() > 5) {
                        map.showToastResIdAsync(R.string.max_10_p);
                        return;
                    }
                }
                // Positions 0 and 1 select GraphHopper (mode 1), and position 2 selects BRouter
                // (mode 0).
                int brouterType = modeSpinner.getSelectedItemPosition();
                if (brouterType < 2)
                    mode = 1;

                final RoutingTask task;
                if (mode != 0) {
                    task = new GraphHopperTask();
                } else {
                    task = new BRouterTask();
                }
                map.showProgressDialog(map.getString(R.string.calculando_ruta),
                        dialog -> cancelCalculation(task, dialog), true);
                if (mode != 0) {
                    // The locale is cut to five characters; e.g. "en_US_POSIX" becomes "en_US".
                    String locale = Locale.getDefault().toString();
                    if (locale.length() > 5) locale = locale.substring(0, 5);
                    if (modeSpinner.getSelectedItemPosition() == 0) {
                        // Online routing passes true, the profile string picked by the online
                        // vehicle position, and the locale.
                        task.route(
                                route.getWaypoints(),
                                ActivityMap2.handlerOf(map),
                                true,
                                rInternet[spOnlVeh.getSelectedItemPosition()], locale);
                    } else {
                        // Offline routing passes the chosen weighting and vehicle names taken
                        // straight from the profile-filled spinners.
                        task.route(
                                route.getWaypoints(),
                                ActivityMap2.handlerOf(map),
                                false,
                                spOffType.getSelectedItem().toString(),
                                spOffVeh.getSelectedItem().toString());
                    }
                } else {
                    // Only the BRouter call is guarded. On failure route modes are cleared, the
                    // install dialog appears and the panel stays open.
                    try {
                        task.route(route.getWaypoints(), ActivityMap2.handlerOf(map), false, modOnType[spBrType.getSelectedItemPosition()], modOnVeh[spBrVeh.getSelectedItemPosition()]);
                    } catch (Exception ex) {
                        map.clearRouteModes();
                        // mostrar aviso de que no hay brouter instalado
                        buildInstallBRouterDialog(map).show();
                        return;
                    }
                }

                // After a successful start the tracker is restored, the panel closes and the
                // listener receives true.
                RouteTracker.getInstance().setPendingEnabled(rcb);
                RouteTracker.getInstance().setCurrentRoute(route);
                detach();
                map.resetModeFlags();
                listener.onToggle(true);
            } else {
                map.showToastResIdAsync(R.string.error_puntos);
            }

        });

        final ImageButton delButton = (ImageButton) view.findViewById(R.id.Bt_del);
        delButton.setOnClickListener(v -> {
            // Removes the last waypoint and, if the segment is not empty, its last point; with no
            // waypoints nothing happens.
            int sz = route.getWaypoints().size();
            int sz2 = route.getLastSegment().size();
            if (sz > 0) {
                ArrayList<Waypoint3> pst = (ArrayList<Waypoint3>) route.getWaypoints().clone();
                pst.remove(sz - 1);
                route.setWaypoints(pst);
                if (sz2 > 0) route.getLastSegment().removePoint(sz2 - 1);
                RouteTracker.getInstance().getOverlay().onTileLoaded(host.getCurrentMap(), host.getLevelIndex());
                host.refreshView();
            }
            //delete last point
        });

        final ImageButton closeButton = (ImageButton) view.findViewById(R.id.Bt_cancel);
        closeButton.setOnClickListener(v -> {
            saveSpinnerState(spOnlVeh, modeSpinner, spBrVeh, spBrType, spOffVeh, spOffType);
            // Close restores the tracker the same way as OK but reports false.
            RouteTracker.getInstance().setPendingEnabled(rcb);
            RouteTracker.getInstance().setCurrentRoute(route);
            detach();
            map.resetModeFlags();
            listener.onToggle(false);
        });

        final ImageButton addPositionButton = (ImageButton) view.findViewById(R.id.Bt_add);
        addPositionButton.setOnClickListener(v -> {
            // Adds the host's current location; any altitude below -1000 is stored as 0.
            Location loc = host.getLastLocation();
            float alt = (float) host.getAltitude();
            if (alt < -1000) alt = 0;
            addPoint(loc.getLatitude(), loc.getLongitude(), alt, host.getMapOffset(null));
        });
    }

    private void cancelCalculation(RoutingTask task, DialogInterface dialog) {
        task.cancel();
        map.clearRouteModes();
    }

    public static void openBRouterMarket(Context context, DialogInterface dialog, int whichButton) {
        try {
            Intent driveIntent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://search?q=pname:btools.routingapp"));
            context.startActivity(driveIntent);

        } catch (Exception e) {
        }
    }

    /**
     * Opens the preferences screen for result with the action and the "to" and "gh" extras;
     * context must be an Activity for the cast.
     */
    public static void openPreferences(Context context, DialogInterface dialog, int whichButton) {
        Intent conf = new Intent(context, ActivityPreferencesXML2.class);
        conf.setAction("com.oruxmaps.prefs.PREFS_6");
        conf.putExtra("to", 1);
        conf.putExtra("gh", true);
        // call it to have results when exiting
        ((Activity) context).startActivityForResult(conf, 0);
    }


    /**
     * Padding is 4 scaled by screen density, so a density of 2.0 gives 8 pixels. The message is
     * linkified so links in it can be tapped.
     */
    public static Dialog buildInstallBRouterDialog(Context context) {
        SpannableString s = new SpannableString(context.getString(R.string.install_broute));
        TextView tw = new TextView(context);
        int padding = (int) (4 * Aplicacion.instance.settings.screenDensity);
        tw.setPadding(padding, padding, padding, padding);
        tw.setText(s);
        tw.setAutoLinkMask(-1);
        tw.setMovementMethod(LinkMovementHelper.getInstance());
        Linkify.addLinks(s, Linkify.ALL);

        return new AlertDialog.Builder(context, Aplicacion.instance.settings.dialogTheme)
                .setView(tw)
                .setTitle(R.string.info)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.go_market, (dialog, whichButton) -> {
                    RouteBuilderPanel.openBRouterMarket(context, dialog, whichButton);
                })
                .create();
    }

    /**
     * Shown when an offline GraphHopper mode is picked but no routing profile is available; its
     * positive button opens the preferences.
     */
    public static Dialog buildEnableGhDialog(Context context) {
        return new AlertDialog.Builder(context, Aplicacion.instance.settings.dialogTheme)
                .setMessage(R.string.no_gh_off)
                .setPositiveButton(R.string.go_sett, (dialog, whichButton) -> openPreferences(context, dialog, whichButton))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void addPoint(double x, double y, float z, int[] layerTileXY) {
        // Add waypoint
        if (modeSpinner.getSelectedItemPosition() == 0) //internet
        {
            // In online mode the last segment is capped at five points, so a sixth add only shows
            // a toast; other modes have no cap here.
            if (route.getLastSegment().size() >= 5) {
                map.showToastResIdAsync(R.string.max_10_p);
                return;
            }
        }

        TrackPoint2 tp = new TrackPoint2(y, x, z, 0L);

        // The waypoint takes its coordinates back from the track point, so both describe the same
        // position.
        Waypoint3 wp = new Waypoint3(
                route,
                layerTileXY[0],
                layerTileXY[1],
                tp.longitude,
                tp.latitude,
                z,
                new Date(),
                1,
                "",
                ""
        );
        // The waypoint list and the last segment grow together, which the delete button relies on
        // when removing from both.
        route.addWaypoint(wp);
        route.getLastSegment().appendPoint(tp, true);
        // Center view on the route
        RouteTracker.getInstance().getOverlay().onTileLoaded(host.getCurrentMap(), host.getLevelIndex());
        host.refreshView();
    }

    /**
     * Writes the six keys that attach reads back; apply() saves asynchronously.
     */
    public final void saveSpinnerState(Spinner spOnlVeh, Spinner spMode, Spinner spBr, Spinner spBrType, Spinner spOffVeh, Spinner spOffType) {
        SharedPreferences sharedPref =
                PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("_sp1_val", spOnlVeh.getSelectedItemPosition());
        editor.putInt("_sp3_val", spMode.getSelectedItemPosition());
        editor.putInt("_sp11_val", spBr.getSelectedItemPosition());
        editor.putInt("_sp22_val", spBrType.getSelectedItemPosition());
        editor.putInt("_sp14_val", spOffVeh.getSelectedItemPosition());
        editor.putInt("_sp24_val", spOffType.getSelectedItemPosition());
        editor.apply();
    }
}
