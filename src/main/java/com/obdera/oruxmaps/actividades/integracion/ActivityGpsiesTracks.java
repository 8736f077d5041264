/*
 * Searches GPSies tracks around the latitude and longitude passed in the intent, lists them, and
 * downloads the one the user picks. onCreate opens the search form (dialog 2244), and startSearch
 * calls searchTracks. The RESPONSE text handled in onHandleMessage is parsed by GpsiesTrackParser
 * into the list that TrackAdapter shows. Tapping a row opens dialog 99, whose first option runs
 * TrackDownloader on a background thread; it saves the file in the routes folder and then, on the
 * UI thread, opens the import dialog (322). That dialog either shares the file or finishes, using
 * the choice as the result code and the file Uri as data.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;

import unnamed.DialogHelper;
import unnamed.FileDownloader;
import unnamed.FileUtils;
import unnamed.GeoMath;
import com.obdera.oruxmaps.gpsies.ServidorGpsies;
import unnamed.GpsiesTrackList;
import unnamed.GpsiesTrackParser;
import unnamed.PreferenceProfiles;

/** This shows a list of tracks and selects one of them to download.
 * The downloaded track is returned to the caller as the activity result.
 */
public class ActivityGpsiesTracks extends MiSherlockFragmentActivity implements AdapterView.OnItemClickListener {

    /**
     * Up to two decimals with no trailing zeros: 3.14159 prints "3.14" and 2.0 prints "2".
     */
    private final DecimalFormat distanceFormat = new DecimalFormat("#.##");

    private ListView listView;

    /**
     * Comma-joined activity filter for searches. It is null until the activities dialog is
     * confirmed once, and empty if it is confirmed with nothing checked.
     */
    private String selectedActivities;
    /**
     * Fixed list shown by dialog 3322. These same strings are joined into selectedActivities.
     */
    private final String [] activityTypes= new String [] {"trekking","walking","jogging","skating","crossskating","biking","racingbike","mountainbiking","motorbiking","car","riding","canoeing","boating","climbing","flying","train","skiingAlpine","skiingNordic","wintersports","geocaching","miscellaneous"};

    private ServidorGpsies gpsiesApi;
    private GpsiesTrackParser trackParser;

    /**
     * Search centre taken from the intent extras "lat" and "lon", 0 when absent. It is also the
     * origin for each row's distance from here.
     */
    private double latitude;
    private double longitude;

    private GpsiesTrackList tracks = new GpsiesTrackList();
    /**
     * Row tapped last. onItemClick sets it before dialog 99 so the download option knows which
     * track to fetch.
     */
    private int selectedIndex=-1;

    /**
     * Last downloaded file. TrackDownloader's thread writes it and the import choice reads it.
     */
    private File gpxFile;

    private final Handler handler = new ActivityHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A recreated instance closes at once instead of rebuilding, because the track list and
        // download state are not saved.
        if (savedInstanceState != null)
        {
            finish();
            return;
        }

        listView = new ListView(this);
        listView.setOnItemClickListener(this);
        setContentView(listView);
        setActionBarHome();

        Intent intent = getIntent();
        latitude = intent.getDoubleExtra("lat", 0);
        longitude = intent.getDoubleExtra("lon", 0);

        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        applyPreferences(prefs);

        gpsiesApi = new ServidorGpsies(handler);

        // If the parser cannot be created the activity closes, since no search reply could then be
        // read.
        try
        {
            trackParser = new GpsiesTrackParser();
        }
        catch (Exception e)
        {
            finish();
            return;
        }

        // The adapter reads the tracks field on every call, so replacing that field and notifying
        // is enough to refresh the list.
        listView.setAdapter(new TrackAdapter());
        showDialogById(2244);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // Item id 499 is matched in onOptionsItemSelected to reopen the search dialog.
        MenuItem searchItem = menu.addSubMenu(0, 499, 0, getString(R.string.search)).getItem();
        int resourceId=Aplicacion.instance.settings.altIcons ? R.drawable.botones_buscar_geocodingx:R.drawable.botones_buscar_geocoding;
        searchItem.setIcon(resourceId);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case 499:
                showDialogById(2244);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

    private void applyPreferences(SharedPreferences prefs){

    }

    @Override
    public void onHandleMessage(Message message, MiSherlockFragmentActivity activity) {
        dismissDialogSafely();

        // A missing bundle, or a reply that fails to parse, ends the activity with an error. Any
        // parse exception is dropped and only a null result is checked.
        if (message.getData() == null)
        {
            showToastResIdAsync(R.string.error_irrecuperableGP);
            finish();
            return;
        }

        String s = message.getData().getString("RESPONSE");
        GpsiesTrackList results = null;
        try
        {
            results = trackParser.parse(s);
        }
        catch (Exception e)
        {
        }

        if (results == null)
        {
            showToastResIdAsync(R.string.error_irrecuperableGP);
            finish();
            return;
        }

        this.tracks = results;

        // An empty result keeps the activity open, so the user can search again from the menu.
        if (tracks.items.size() == 0)
        {
            showToastResIdAsync(R.string.msg_no_trk_found);
        }

        ((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    private class TrackAdapter extends BaseAdapter
    {
        /**
         * The prefixes are resolved once per adapter and put in front of each row's values.
         */
        private final String altMaxLabel = getString(R.string.alt_max) + " ";
        private final String altMinLabel = getString(R.string.alt_min) + " ";
        private final String upAltLabel=getString(R.string.pref_dash_upalt) + " ";
        private final String downAltLabel=getString(R.string.pref_dash_downalt) + " ";
        private final String typeLabel=getString(R.string.tipo) + " ";
        private final String distanceLabel=getString(R.string.dist_here) + " ";

        public int getCount()
        {
            return tracks.items.size();
        }

        public Object getItem(int position)
        {
            // Returns the position itself; rows are read directly from tracks.items.
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }


        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row;
            // Recycled rows are reused. Every field is rewritten below, including the date when it
            // is null, so no text from another track remains.
            if (convertView == null)
                row = getLayoutInflater().inflate(R.layout.gpsiestracklist, null);
            else row = convertView;

            TextView nombre = (TextView) row.findViewById(R.id.NombreTrack);
            TextView minAlt = (TextView) row.findViewById(R.id.MinAlt);
            TextView maxAlt = (TextView) row.findViewById(R.id.MaxAlt);
            TextView upAlt = (TextView) row.findViewById(R.id.TotAsc);
            TextView downAlt = (TextView) row.findViewById(R.id.TotDesc);
            TextView distance = (TextView) row.findViewById(R.id.Distance);
            TextView type = (TextView) row.findViewById(R.id.Tipo);
            TextView fecha = (TextView) row.findViewById(R.id.Fecha);
            TextView distHere = (TextView) row.findViewById(R.id.Dist_here);

            GpsiesTrackList.Track track = tracks.items.get(position);

            nombre.setText(track.name);
            minAlt.setText(altMinLabel+track.minAltitude);
            maxAlt.setText(altMaxLabel+track.maxAltitude);
            upAlt.setText(upAltLabel+track.totalAscent);
            downAlt.setText(downAltLabel+track.totalDescent);
            Date date=track.date;
            if (date!=null) {
                fecha.setText(DateFormat.format("yyyy-MM-dd kk:mm", date));
            } else {
                fecha.setText("");
            }
            // The length is scaled by the user's distance factor and followed by that unit's
            // label; with factor 1, a length of 3.14159 shows as "3.14" plus the label.
            distance.setText( distanceFormat.format(track.length*Aplicacion.instance.settings.distanceFactor)+ " "+ Aplicacion.instance.settings.distanceUnitLabel);
            StringBuilder stringBuilder=new StringBuilder();
            stringBuilder.append(typeLabel);
            if (track.oneWay){
                stringBuilder.append(getString(R.string.oneway));
            }else{
                stringBuilder.append(getString(R.string.twoway));
            }
            type.setText(stringBuilder.toString());

            // Distance from the search centre to the track's stored position, scaled by the same
            // factor as the length.
            double distanceHere= GeoMath.distance(latitude,longitude, track.latitude,track.longitude);
            distHere.setText(distanceLabel+distanceFormat.format(distanceHere*Aplicacion.instance.settings.distanceFactor)+ " "+ Aplicacion.instance.settings.distanceUnitLabel);
            return row;
        }


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;
        showDialogById(99);
    }

    /**
     * Single dialog switch: 99 is the per-track options, 322 the import choices after a download,
     * 2244 the search form and 3322 the activity filter.
     */
    private void showDialogById(final int id)
    {
        DialogInterface.OnClickListener listener;
        switch(id)
        {
            case 99:
               listener = (dialog, which) -> onTrackOptionSelected(dialog,which);
                new DialogHelper().createDialogFromResource(this, listener, R.array.everytrail_import).show();
                break;

            case 322:
                listener = (dialog, which) -> onImportChosen(dialog,which);
                new DialogHelper().createDialogFromResource(this, listener, R.array.gpsies_import).show();
                break;

            case 2244:
                LayoutInflater inflater = getLayoutInflater();
                View customView = inflater.inflate(R.layout.main_gpsies_search, null);
                final EditText textarea = (EditText) customView.findViewById(R.id.entry_text);
                final EditText userarea = (EditText) customView.findViewById(R.id.entry_user);
                final EditText entry_text_max_dist = (EditText) customView.findViewById(R.id.entry_text_max_dist);

                TextView dialogText = ((TextView) customView.findViewById(R.id.Tv_units_dist));
                // The max-distance field is entered in the user's unit; startSearch converts it
                // back before searching.
                dialogText.setText(getString(R.string.trk_length)+" "+Aplicacion.instance.settings.distanceUnitLabel+" "+getString(R.string.max_dist_here2));

                final Spinner maxnum = ((Spinner) customView.findViewById(R.id.Sp_maxnum_other));
                ArrayAdapter<?> adapter = new ArrayAdapter<CharSequence>(this, R.layout.myspinnertextview, getResources().getStringArray(R.array.entries_maxnum));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                maxnum.setAdapter(adapter);
                AlertDialog.Builder dialogo = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme);
                dialogo.setView(customView);
                final Dialog dialog = dialogo.create();
                Button bt = ((Button) customView.findViewById(R.id.Bt_busca_otros));
                // The search button hands over its form views and the dialog, so startSearch can
                // read them and dismiss the dialog only when the input is valid.
                bt.setOnClickListener(v-> startSearch(maxnum,textarea,entry_text_max_dist,userarea,dialog,v));
                bt = ((Button) customView.findViewById(R.id.Bt_actividades));
                bt.setOnClickListener(this::onActivitiesClicked);
                dialog.show();
                break;
            case 3322:
                // A fresh all-false array is made each time, and null checked items means every
                // opening starts unchecked. Pressing OK replaces any earlier filter.
                final boolean []checked= new boolean[activityTypes.length];
                listener = (dialogInterface, which) -> onActivitiesChosen(checked, dialogInterface, which);
                DialogInterface.OnMultiChoiceClickListener checkListener=(dialogInterface,which,isChecked)->setActivityChecked(checked,dialogInterface,which,isChecked);
                dialogo = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme);
                dialogo
                        .setMultiChoiceItems(activityTypes,(boolean [])null,checkListener)
                        .setPositiveButton(R.string.ok, listener)
                        .create().show();
                break;
        }
    }
    private void onActivitiesClicked(View view) {
        showDialogById(3322);
    }

    private static void setActivityChecked(boolean[] checked, DialogInterface dialog, int which, boolean isChecked) {
        checked[which] = isChecked;
    }

    /**
     * Joins the checked types in list order with commas and strips the last comma, so checking
     * walking and biking gives "walking,biking". With nothing checked the result is an empty
     * string.
     */
    private void onActivitiesChosen(boolean[] checked, DialogInterface dialog, int which) {
        StringBuilder selectedString = new StringBuilder();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i])
                selectedString.append(activityTypes[i]).append(",");
        }
        if (selectedString.length() > 0)
            selectedString.deleteCharAt(selectedString.length() - 1);

        selectedActivities = selectedString.toString();
    }

    private void onTrackOptionSelected(DialogInterface dialog, int which) {
        // Only the first option acts. The bounds check guards against a list that a later search
        // has replaced with a shorter one.
        switch (which) {
            case 0:
                if (tracks == null || tracks.items.size() <= selectedIndex)
                    return;

                showConnecting();
                TrackDownloader downloader = new TrackDownloader(this, tracks.items.get(selectedIndex));
                downloader.start();
        }
    }

    private void startSearch(Spinner maxnum, EditText textarea, EditText entry_text_max_dist,
                             EditText userarea, Dialog dialog, View view) {
        // The maximum result count comes from the spinner's text, so its entries must parse as
        // integers.
        int maxtracks = Integer.parseInt(maxnum.getSelectedItem().toString());
        String twords = textarea.getText().toString().trim();
        String max_dist = entry_text_max_dist.getText().toString().trim();
        String user = userarea.getText().toString().trim();
        double maxDistance = 0;
        // A blank distance stays 0. A typed one is divided by distanceFactor to undo the display
        // scaling, so with a factor of 2, entering 10 sends 5. Text that cannot be parsed returns
        // with the dialog still open.
        if (max_dist.length() > 0) {
            try {
                maxDistance = Double.parseDouble(max_dist) / Aplicacion.instance.settings.distanceFactor;
            } catch (NumberFormatException numberException) {
                return;
            }
        }

        try {
            dialog.dismiss();
        } catch (Exception viewException) {
        }

        // The progress dialog stays up until onHandleMessage dismisses it. An exception from
        // searchTracks closes it here and shows an error.
        showConnecting();
        try {
            gpsiesApi.searchTracks(twords, user, selectedActivities, latitude, longitude, maxDistance, maxtracks);
        } catch (Exception urlException) {
            dismissDialogSafely();
            showToastResIdAsync(R.string.error_irrecuperableGP);
        }
    }

    private void showConnecting() {
        ActivityGpsiesTracks self = this;
        showProgressDialog(getString(R.string.conectandoGP), self::onSearchCancelled, false);
    }

    /**
     * Cancelling a search or a download closes the whole activity after stopping server work.
     */
    private void onSearchCancelled(DialogInterface dialogInterface) {
        showToastResIdAsync(R.string.noconectandoGP);
        gpsiesApi.cancelaTodo();
        finish();
    }

    class TrackDownloader extends Thread
    {

        private final GpsiesTrackList.Track track;
        private final ActivityGpsiesTracks owner;

        TrackDownloader(ActivityGpsiesTracks activity, GpsiesTrackList.Track track)
        {
            this.owner = activity;
            this.track = track;
        }

        @Override
        public void run()
        {
            // The file is named after the track, made safe as a file name. It gets .gpx when the
            // URL contains "filetype=gpx" and .kml otherwise.
            String extension = (track.url.contains("filetype=gpx")) ? ".gpx" : ".kml";
            FileDownloader transference = new FileDownloader();
            File res = transference.download(track.url, Aplicacion.instance.settings.dirRoutes + FileUtils.toSafeFileName(track.name) + extension);
            // Set from this worker thread; onDownloadFinished and onImportChosen read it later on
            // the UI thread.
            gpxFile = res;
            Aplicacion.instance.runOnUiThread(() -> onDownloadFinished(res));
        }

        private void onDownloadFinished(File file) {
            // Nothing is shown once the activity is finishing. A null or missing file means the
            // download failed; on success the import dialog follows.
            if (!owner.isFinishing()) {
                if ((file != null) && (file.exists())) {
                    showToastResIdAsync(R.string.file_down_ok);
                    try {
                        showDialogById(322);
                    } catch (Exception e) {
                    }
                } else {
                    showToastResIdAsync(R.string.file_down_ko);
                }
                dismissDialogSafely();
            }
        }
    }

    private void shareFile(File fileAbsolutePath)
    {
        File fileShared = fileAbsolutePath;
        // Above API 19 the file is copied into the app's "shared" folder and its Uri comes from
        // FileProvider; at 19 and below the original file is sent as a file Uri. If the copy
        // fails, the exists check skips sharing.
        if (Build.VERSION.SDK_INT>19) {
            File sharedFolder=new File(Aplicacion.instance.getFilesDir(),"shared/");
            File fileNewLocation=new File(sharedFolder,fileAbsolutePath.getName());
            try {
                FileUtils.copyFile(fileAbsolutePath.getAbsolutePath(), fileNewLocation.getAbsolutePath());
            } catch (IOException ioe) {
            }
            fileShared=fileNewLocation;
        }
        if (fileShared.exists()) {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.setType("text/xml");
            Uri fileUri=null;
            if (Build.VERSION.SDK_INT<=19) {
                fileUri = Uri.fromFile(fileShared);
            }else {
                try {
                    fileUri = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmaps.provider",fileShared);
                }catch (Exception e){
                }
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            startActivity(intent);
        }
    }

    private  void onImportChosen(DialogInterface dialog, int which){
        // Choice 0 does nothing, and no choice acts before a file has been downloaded. Choice 3
        // shares the file and keeps the activity open. Any other positive choice becomes the
        // result code, with the file Uri as data, and the activity finishes.
        if (which>0){
            if (gpxFile!=null) {
                if (which==3){
                    shareFile(gpxFile);
                }else {
                    Intent result = new Intent();
                    result.setData(Uri.fromFile(gpxFile));
                    setResult(which, result);
                    finish();
                }
            }
        }
    }
}
