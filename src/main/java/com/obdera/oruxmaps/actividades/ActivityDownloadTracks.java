/*
 * Lists tracks found by a remote track search and downloads the one the user picks. On start it
 * takes a position from the intent, or else from the last known GPS or network fix. It then
 * searches at once for a friend's tracks or for a single route named in the launch URI, or opens
 * the search form instead. Search results reach a Handler that was passed to TracksLoader. Static
 * accessors and forwarders expose the activity's private state, such as the selected track, the
 * progress dialog and the running download, to code outside the class. A download sends form
 * parameters through HttpDownloader into a temporary KMZ file, and a later result that carries
 * extras is handed on to ActivityMap2.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.integracion.multitrack2.SearchTracksMessageHandler;
import com.obdera.oruxmaps.modelo.Friend;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import unnamed.ChoiceDialogBuilder;
import unnamed.ConnectionEvents;
import unnamed.ConnectionListener;
import unnamed.DateFieldClickListener;
import unnamed.DialogResultCallback;
import unnamed.DownloadDialogCancelButtonListener;
import unnamed.DownloadDialogCancelListener;
import unnamed.DownloadDialogSubmitListener;
import unnamed.DownloadResponseCallback;
import unnamed.DownloadThread;
import unnamed.DownloadTrackListener;
import unnamed.DownloadTracksAdapter;
import unnamed.DownloadTracksHandler;
import unnamed.FriendClickListener;
import unnamed.FriendsCache;
import unnamed.HttpDownloader;
import unnamed.OruxUtils;
import unnamed.ProgressCancelListener;
import unnamed.TrackDownloadThread;
import unnamed.TracksLoader;
import unnamed.UserCredentials;

public class ActivityDownloadTracks
extends SherlockListActivity
{
    /**
     * Fixed to Locale.US so the digits and separators do not change with the device language;
     * outside code reads it through getDateFormat.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Keeps at most two decimals and drops trailing zeros, so 3.14159 prints as "3.14" and 5.0
     * prints as "5".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#.##");
    /**
     * Bound to this activity and given to TracksLoader in onCreate, so search results are
     * delivered back here.
     */
    private Handler handler = new DownloadTracksHandler(this);
    /**
     * Latitude and longitude both equal to 0.0 means no position is known; onCreate then tries a
     * last known fix, and the search dialog hides its distance field while both stay zero.
     */
    private double latitude;
    private double longitude;
    /**
     * Taken from the "friend" intent extra; when it is non-null onCreate searches that friend's
     * tracks and onCreateOptionsMenu leaves out the search action.
     */
    private String friendId;
    /**
     * Taken from the "route" query parameter of the launch URI, and used only when no friend id is
     * given.
     */
    private String routeId;
    private TracksLoader tracksLoader;
    private SearchTracksMessageHandler searchHandler;
    private ProgressDialog progressDialog;
    /**
     * The track the user is working with; downloadTrack, startDownload and dialog 99 read it
     * without a null check, so it must be set before they run.
     */
    private SearchTracksMessageHandler.TrackSearched trackSearched;
    /**
     * Holds at most one running download, because startDownload cancels the previous one before
     * replacing it.
     */
    private DownloadThread downloadTask;
    private ArrayList tracks = new ArrayList();
    /**
     * Registered for connection changes in onResume and unregistered in onPause, so it listens
     * only while the activity is in the foreground.
     */
    private ConnectionListener connectionListener = new DownloadTrackListener(this);
    private View.OnClickListener clickListener = new FriendClickListener(this);

    /**
     * Each static method from here to launchDownload takes the activity as its argument and
     * returns, sets or calls one of its private members.
     */
    public static SimpleDateFormat getDateFormat(ActivityDownloadTracks activity) {
        return activity.dateFormat;
    }

    public static DecimalFormat getDecimalFormat(ActivityDownloadTracks activity) {
        return activity.decimalFormat;
    }

    public static double getLatitude(ActivityDownloadTracks activity) {
        return activity.latitude;
    }

    public static double getLongitude(ActivityDownloadTracks activity) {
        return activity.longitude;
    }

    public static String getFriendId(ActivityDownloadTracks activity) {
        return activity.friendId;
    }

    public static TracksLoader getTracksLoader(ActivityDownloadTracks activity) {
        return activity.tracksLoader;
    }

    public static SearchTracksMessageHandler getSearchHandler(ActivityDownloadTracks activity) {
        return activity.searchHandler;
    }

    public static ProgressDialog getProgressDialog(ActivityDownloadTracks activity) {
        return activity.progressDialog;
    }

    public static void setTrackSearched(ActivityDownloadTracks activity, SearchTracksMessageHandler.TrackSearched trackSearched) {
        activity.trackSearched = trackSearched;
    }

    public static SearchTracksMessageHandler.TrackSearched getTrackSearched(ActivityDownloadTracks activity) {
        return activity.trackSearched;
    }

    public static DownloadThread getDownloadTask(ActivityDownloadTracks activity) {
        return activity.downloadTask;
    }

    public static ArrayList getTracks(ActivityDownloadTracks activity) {
        return activity.tracks;
    }

    public static View.OnClickListener getClickListener(ActivityDownloadTracks activity) {
        return activity.clickListener;
    }

    public static void showProgressDialog(ActivityDownloadTracks activity) {
        activity.showProgress();
    }

    public static void dismissProgressDialog(ActivityDownloadTracks activity) {
        activity.dismissProgress();
    }

    public static void requestDownload(ActivityDownloadTracks activity, String type, boolean request) {
        activity.downloadTrack(type, request);
    }

    public static void launchDownload(ActivityDownloadTracks activity, String p) {
        activity.startDownload(p);
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to every view created
        // afterwards.
        setTheme(Aplicacion.instance.settings.activityTheme);
        super.onCreate(savedInstanceState);
        OruxUtils.initialize();
        // A missing "lat" or "lon" extra defaults to 0.0, which the check below treats as "no
        // position".
        this.latitude = getIntent().getDoubleExtra("lat", 0.0);
        this.longitude = getIntent().getDoubleExtra("lon", 0.0);
        if (this.latitude == 0.0 && this.longitude == 0.0) {
            final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location loc = null;
            try {
                // Tries GPS first and falls back to network; any exception, such as a
                // SecurityException when location permission is missing, is swallowed and leaves
                // the position at 0.0, 0.0.
                loc = lm.getLastKnownLocation("gps");
                if (loc == null) {
                    loc = lm.getLastKnownLocation("network");
                }
            }
            catch (Exception ex) {}
            if (loc != null) {
                this.latitude = loc.getLatitude();
                this.longitude = loc.getLongitude();
            }
        }
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The loader and the adapter are set up before any search starts, so results have
        // somewhere to go.
        this.tracksLoader = new TracksLoader(this.handler);
        this.searchHandler = new SearchTracksMessageHandler();
        setContentView(R.layout.activity_tracks);
        setListAdapter(new DownloadTracksAdapter(this, this));
        this.friendId = getIntent().getStringExtra("friend");
        final Uri data = getIntent().getData();
        if (data != null) {
            this.routeId = data.getQueryParameter("route");
        }
        final UserCredentials user = Aplicacion.instance.getCredentials();
        if (this.friendId != null) {
            showFriend();
            showProgress();
            // Friend mode puts the friend id in the fifth argument and "20" in the fourteenth,
            // while route mode below puts the route id first and "1" there instead; every other
            // filter is an empty string and the device language comes last.
            this.tracksLoader.search(user.email, user.password, "", "", this.friendId, "", "", "", "", "", "", "", "", "20", Locale.getDefault().getLanguage());
        }
        else if (this.routeId != null) {
            showProgress();
            this.tracksLoader.search(user.email, user.password, this.routeId, "", "", "", "", "", "", "", "", "", "", "1", Locale.getDefault().getLanguage());
        }
        else {
            // With neither a friend nor a route, the user fills in the search form, which is the
            // same dialog the menu action 499 opens.
            showDialog(2244);
        }
    }
    
    /**
     * Makes the friend panel visible and fills it from FriendsCache; if the id is not cached, the
     * panel keeps the values from its layout.
     */
    private void showFriend() {
        final View layout = findViewById(R.id.layout_friend);
        layout.setVisibility(View.VISIBLE);
        final TextView nick = (TextView)layout.findViewById(R.id.static_nick);
        final TextView lastUpdated = (TextView)layout.findViewById(R.id.last_updated);
        final TextView latitude = (TextView)layout.findViewById(R.id.static_latitude);
        final TextView longitude = (TextView)layout.findViewById(R.id.static_longitude);
        final TextView distance = (TextView)layout.findViewById(R.id.total_distance);
        final TextView duration = (TextView)layout.findViewById(R.id.total_duration);
        final ImageView photo = (ImageView)layout.findViewById(R.id.image_photo);
        final Friend friend = (Friend) FriendsCache.friends.get(this.friendId);
        if (friend != null) {
            nick.setText(friend.nick);
            lastUpdated.setText(friend.lastUpdate);
            final ViewGroup l1 = (ViewGroup)layout.findViewById(R.id.image_layout);
            final ViewGroup l2 = (ViewGroup)layout.findViewById(R.id.progress_layout);
            // Hides the image area and shows the progress area before the text fields are filled.
            l1.setVisibility(View.GONE);
            l2.setVisibility(View.VISIBLE);
            latitude.setText(String.valueOf(friend.latitude));
            longitude.setText(String.valueOf(friend.longitude));
            // The stored distance is multiplied by the distanceFactor setting, formatted with at
            // most two decimals, and followed by the unit label.
            distance.setText(String.valueOf(this.decimalFormat.format(friend.distance * Aplicacion.instance.settings.distanceFactor)) + Aplicacion.instance.settings.distanceUnitLabel);
            // duration is in seconds
            final long hours = friend.duration / 3600L;
            // Example: a duration of 3725 s gives hours = 1 and minutes = (3725 - 3600) / 60 = 2,
            // so the text is "01:02 h:m"; any remaining seconds are dropped.
            final long minutes = (friend.duration - hours * 3600L) / 60L;
            duration.setText(String.format("%02d:%02d h:m", hours, minutes));
            final Bitmap bitmap = friend.getPhoto();
            if (bitmap != null) {
                photo.setImageBitmap(bitmap);
            }
        }
    }
    
    private void showProgress() {
        // Indeterminate and cancelable; a cancel is handled by ProgressCancelListener, and the
        // field always holds the most recently shown dialog.
        this.progressDialog = ProgressDialog.show(this, null, this.getText(R.string.loading), true, true);
        this.progressDialog.setOnCancelListener(new ProgressCancelListener(this));
    }
    
    private void dismissProgress() {
        // Any exception is swallowed, including the NullPointerException thrown when no progress
        // dialog has been shown yet.
        try {
            this.progressDialog.dismiss();
        }
        catch (Exception ex) {}
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        // Dialog 2244 is the search form, opened from onCreate and from menu item 499.
        if (id == 2244) {
            final View formDialog = this.getLayoutInflater().inflate(R.layout.dialog_download_search, null);
            final TextView textDate = (TextView)formDialog.findViewById(R.id.text_date);
            final EditText editName = (EditText)formDialog.findViewById(R.id.edit_distance);
            // The distance field is hidden when no position is known.
            if (this.latitude == 0.0 && this.longitude == 0.0) {
                editName.setVisibility(View.GONE);
            }
            final TextView textDistance = (TextView)formDialog.findViewById(R.id.text_download_distance);
            textDistance.setText(this.getString(R.string.download_label_distance, new Object[] { Aplicacion.instance.settings.distanceUnitLabel }));
            // Both date formats are handed to the submit listener, which reads the chosen date
            // from textDate.
            final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            final SimpleDateFormat compactFormat = new SimpleDateFormat("ddMMyyyy", Locale.US);
            textDate.setOnClickListener(new DateFieldClickListener(this, textDate));
            final View button = formDialog.findViewById(R.id.search_ok);
            // Uses a full-screen dialog with no title bar to hold the inflated form.
            dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar);
            dialog.setContentView(formDialog);
            dialog.setOnCancelListener(new DownloadDialogCancelListener(this, dialog));
            formDialog.findViewById(R.id.search_cancel).setOnClickListener(new DownloadDialogCancelButtonListener(this, dialog));
            button.setOnClickListener(new DownloadDialogSubmitListener(this, formDialog, editName, textDate, sdf, compactFormat, dialog));
            dialog.getWindow().setSoftInputMode(3);
        }
        else if (id == 99) {
            // shown directly; no managed dialog is returned
            final ChoiceDialogBuilder builder = new ChoiceDialogBuilder();
            // Needs trackSearched to be set first; a localTrackId of -1 selects the
            // download_choices array, and any other value selects menu_write.
            final int choices = (this.trackSearched.localTrackId == -1L) ? R.array.download_choices : R.array.menu_write;
            builder.build(this, new DialogResultCallback(this), choices).show();
        }
        // This is null for dialog 99 and for any unknown id.
        return dialog;
    }
    
    /**
     * Shows progress, then fetches the selected track into a temporary file; the callback receives
     * the request flag and, through the activity, the progress dialog that it can dismiss.
     */
    private void downloadTrack(final String type, final boolean request) {
        this.showProgress();
        final HashMap params = new HashMap();
        params.put("do", "download_track");
        params.put("key", "YOUR_API_KEY");
        final UserCredentials user = Aplicacion.instance.getCredentials();
        params.put("email", user.email);
        params.put("password", user.password);
        params.put("id", String.valueOf(this.trackSearched.id));
        params.put("wp", "1");
        // The type argument is sent as the "photo" parameter, and onActivityResult passes "1".
        params.put("photo", type);
        params.put("lang", Locale.getDefault().getLanguage());
        // The destination is the dirCalibration setting with ".temp.kmz" appended, so every
        // download writes to the same file name.
        HttpDownloader.download("https://203.0.113.10/multitracking4/aswings/", String.valueOf(Aplicacion.instance.settings.dirCalibration) + ".temp.kmz", params, new DownloadResponseCallback(this, request));
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The search action is added only outside friend mode; its id 499 opens the search form in
        // onOptionsItemSelected.
        if (this.friendId == null) {
            final SubMenu submenu = menu.addSubMenu(0, 499, 0, "");
            final MenuItem action = submenu.getItem();
            action.setIcon(R.drawable.ic_action_search);
            action.setShowAsAction(2);
        }
        return true;
    }
    
    private void startDownload(final String p) {
        // Any earlier download is cancelled first, so only one TrackDownloadThread runs for this
        // activity.
        if (this.downloadTask != null) {
            this.downloadTask.cancel();
        }
        this.downloadTask = new TrackDownloadThread(this, p, this.trackSearched);
        this.downloadTask.start();
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // managed dialogs are not restored
        if (savedInstanceState.getBundle("android:savedDialogs") != null) {
            savedInstanceState.remove("android:savedDialogs");
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register call in onResume.
        Aplicacion.instance.initNotifier.unregister(ConnectionEvents.CHANGED, this.connectionListener);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        ((DownloadTracksAdapter)this.getListAdapter()).notifyDataSetChanged();
        Aplicacion.instance.initNotifier.register(ConnectionEvents.CHANGED, this.connectionListener);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case 499: {
                showDialog(2244);
                ret = true;
                break;
            }
            case android.R.id.home: {
                // Home closes the activity but leaves ret false.
                this.finish();
                break;
            }
        }
        return ret;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any result with non-empty extras is passed on to ActivityMap2 together with the result
        // code, and this activity closes before the map starts.
        if (data != null && data.getExtras() != null && !data.getExtras().isEmpty()) {
            final Intent intent = new Intent(this, ActivityMap2.class);
            intent.putExtras(data.getExtras());
            intent.putExtra("resultCode", resultCode);
            this.finish();
            this.startActivity(intent);
        }
        else if (resultCode == 666 && this.trackSearched != null) {
            this.downloadTrack("1", true);
        }
    }
}
