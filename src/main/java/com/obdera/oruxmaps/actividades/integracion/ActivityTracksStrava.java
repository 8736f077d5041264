/*
 * Lists the signed-in user's Strava activities in a paged list and links matching locally recorded
 * tracks to them. On create, a stored access token starts loadTracks for page 1; without one, the
 * Strava login opens, and the code it returns is exchanged by loadActivityById for a token before
 * loading. loadTracks fetches the athlete once and pages of 40 activities on a worker thread, then
 * applyResult appends them on the UI thread to the shared tracks list that TrackAdapter draws.
 * Binding the last row asks for the next page. syncAllTracks keeps requesting pages through the
 * syncing flag until hasMore is false, then compares every local track with the loaded activities.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.AccessTokenStore;
import com.sweetzpot.stravazpot.ActivityAPI;
import com.sweetzpot.stravazpot.StravaConfig;
import unnamed.RenderDoneListener;
import com.sweetzpot.stravazpot.StravaUnauthorizedException;
import com.sweetzpot.stravazpot.AthleteAPI;
import com.sweetzpot.stravazpot.Stats;
import com.sweetzpot.stravazpot.AuthenticationConfig;
import com.sweetzpot.stravazpot.AuthenticationAPI;
import unnamed.ConfirmDialog;
import unnamed.GeoMath;
import com.sweetzpot.stravazpot.Coordinates;
import com.sweetzpot.stravazpot.AppCredentials;
import com.sweetzpot.stravazpot.StravaLogin;
import unnamed.RouteThumbnail;
import com.sweetzpot.stravazpot.ApprovalPrompt;
import unnamed.RenderDoneEvent;
import unnamed.StoppableThread;
import com.sweetzpot.stravazpot.Activity;
import com.sweetzpot.stravazpot.Athlete;
import com.sweetzpot.stravazpot.AccessScope;
import com.sweetzpot.stravazpot.Time;
import com.sweetzpot.stravazpot.Totals;
import com.sweetzpot.stravazpot.Token;
import unnamed.TextHelper;
import unnamed.TimeFormat;
import com.sweetzpot.stravazpot.LoginResult;
import unnamed.Track;
import unnamed.TrackDatabase;
import unnamed.TrackPoint2;

/**
 * State lives in public fields that both the UI thread and worker threads read; of these, only
 * cancelled is volatile.
 */
public class ActivityTracksStrava
        extends MiSherlockFragmentActivity {
    /**
     * Request code passed by startStravaLogin to startActivityForResult and checked again in
     * onActivityResult.
     */
    private static final int RESULT_LOGIN = 1001;
    // placeholders for the Strava client credentials
    private static final int STRAVA_CLIENT_ID = 0;
    private static final String STRAVA_CLIENT_SECRET = "YOUR_STRAVA_CLIENT_SECRET";
    /**
     * Formats each row's local start date as year-month-day with US digits; getView is its only
     * user.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Position read from the lat and lon intent extras, 0 when an extra is absent.
     */
    public double lat;
    public double lon;
    /**
     * Last page requested; it stays 0 until the first load and is pre-incremented before each
     * loadTracks call, so pages are numbered from 1.
     */
    public int page;
    /**
     * True from the start of loadTracks until applyResult runs, so getView does not start a second
     * page load while one is in flight.
     */
    public boolean loading;
    public boolean syncing;
    /**
     * Volatile because the UI thread sets it from a dialog cancel while worker threads poll it;
     * once it is true, workers return without touching the UI and the activity finishes.
     */
    public volatile boolean cancelled;
    /**
     * Starts true and is cleared when a page returns fewer than 40 activities or the request
     * fails; both row paging and syncAllTracks depend on it.
     */
    public boolean hasMore = true;
    /**
     * Null means loadTracks opens the login instead of querying Strava.
     */
    public Token token;
    public Athlete athlete;
    /**
     * May stay null even after athlete is set, when the stats request failed.
     */
    public Stats athleteInfo;
    public ListView listView;
    /**
     * Grows across pages and is appended only in applyResult on the UI thread; the adapter and the
     * sync thread both read it.
     */
    public List<TrackItem> tracks = new ArrayList<>();
    public StoppableThread subscription;
    /**
     * Redraws the list when a render-done event arrives, so thumbnails that finish after their row
     * was bound appear; onResume registers it and onPause removes it.
     */
    public final RenderDoneListener renderListener = new RenderDoneListener() {
        @Override
        public void onRenderDone(RenderDoneEvent event) {
            ((TrackAdapter) ActivityTracksStrava.this.listView.getAdapter()).notifyDataSetChanged();
        }
    };
    /**
     * One listener serves every row; the row's tag carries its TrackItem.
     */
    public final View.OnClickListener trackClickListener = view -> onTrackClicked(view);

    /**
     * All three cancel handlers do the same thing: setting cancelled makes any running worker
     * return at its next check, and finish closes the screen.
     */
    private void onConnectCancelled(DialogInterface dialog) {
        cancelled = true;
        finish();
    }

    private void onLoadCancelled(DialogInterface dialog) {
        cancelled = true;
        finish();
    }

    /**
     * The tag is the TrackItem that getView set; the detail screen receives the Strava activity id
     * and a false "cuadrado" flag.
     */
    private void onTrackClicked(View view) {
        TrackItem item = (TrackItem) view.getTag();
        Intent intent = new Intent(this, ActivityStravaActivityDetall.class);
        intent.putExtra("cuadrado", false);
        intent.putExtra("id", item.activity.getId());
        startActivity(intent);
    }

    private void onSyncCancelled(DialogInterface dialog) {
        cancelled = true;
        finish();
    }

    /**
     * Exchanges the login code for an access token on a worker thread behind a progress dialog.
     * Without a token the user gets a toast; with one, the token is saved and the list reloads on
     * the UI thread.
     */
    public final void loadActivityById(final String idActivity) {
        showProgressDialog(getString(R.string.conectando_), dialog -> onConnectCancelled(dialog), false);
        new Thread() {
            @Override
            public void run() {
                AuthenticationConfig config = AuthenticationConfig.create().build();
                AuthenticationAPI authApi = new AuthenticationAPI(config);
                LoginResult response = null;

                try {
                    // The string passed in here is the code that onActivityResult took from the
                    // login result.
                    response = authApi.getTokenForApp(AppCredentials.with(STRAVA_CLIENT_ID, STRAVA_CLIENT_SECRET)).withCode(idActivity).execute();
                } catch (Exception ignored) {
                    // on failure the response stays null
                }

                // The dialog is left alone on cancel, since the activity is already finishing.
                if (cancelled)
                    return;

                dismissDialogSafely();
                // The token is null both when the request threw and when it produced no result.
                token = response != null ? response.getToken() : null;

                if (token == null) {
                    showToastResIdAsync(R.string.error_auth_strava);
                } else {
                    AccessTokenStore.saveAccessToken(ActivityTracksStrava.this, token.toString());
                    // The reload runs on the UI thread and uses the current page value, or page 1
                    // when no page has been requested yet.
                    runOnUiThread(() -> reloadPage());
                }

            }

            private void reloadPage() {
                if (!isFinishing()) {
                    // Example: a login started from onCreate leaves page at 0, so page 1 loads; a
                    // login started by an auth error after page 3 was requested reloads page 3.
                    loadTracks(page == 0 ? ++page : page);
                }
            }
        }.start();
    }

    /**
     * Fills the athlete header and makes it visible; does nothing until loadTracks has stored an
     * athlete.
     */
    public final void showAthlete() {
        if (athlete == null) {
            return;
        }
        final View header = findViewById(R.id.amigo);
        header.setVisibility(View.VISIBLE);
        TextView nameView = (TextView) header.findViewById(R.id.tv_nombre);
        TextView emailView = (TextView) header.findViewById(R.id.tv_email);
        TextView routesView = (TextView) header.findViewById(R.id.tv_rut);
        TextView movingView = (TextView) header.findViewById(R.id.tv_mov);
        TextView elevationView = (TextView) header.findViewById(R.id.tv_ele);
        TextView distanceView = (TextView) header.findViewById(R.id.tv_dis);
        TextView durationView = (TextView) header.findViewById(R.id.tv_dur);
        String photoUrl = athlete.getProfile();
        // The photo is fetched only when the profile value starts with http.
        if ((photoUrl != null) && (photoUrl.startsWith("http")))
        {
            TextHelper.ImageCallback listener = new TextHelper.ImageCallback() {
                // The listener's onBitmap switches to the UI thread before calling this, and it
                // ignores a null bitmap or a closing activity.
                private void setPhoto(Bitmap bitmap, View header) {
                    if ((bitmap == null) || (isFinishing())) {
                        return;
                    }
                    ((ImageView) header.findViewById(R.id.Foto)).setImageBitmap(bitmap);
                }

                @Override
                public void onBitmap(final Bitmap bitmap) {
                    runOnUiThread(() -> setPhoto(bitmap, header));
                }

                @Override
                public String getUrl() {
                    return photoUrl;
                }
            };

            // A non-null return is shown at once; a bitmap delivered later arrives through the
            // listener's onBitmap.
            Bitmap bitmap = app.getCache().getBitmap(photoUrl, listener);
            if (bitmap != null)
                ((ImageView) header.findViewById(R.id.Foto)).setImageBitmap(bitmap);
        }
        // The name is shown as "Last, First".
        nameView.setText(athlete.getLastName() + ", " + athlete.getFirstName());
        emailView.setText(athlete.getEmail());
        if (athleteInfo != null) {
            // all-time totals of the athlete's rides and runs
            Totals rides = athleteInfo.getAllRideTotals();
            Totals runs = athleteInfo.getAllRunTotals();
            // Ride and run counts are summed; for example, 12 rides and 5 runs show 17.
            routesView.setText(String.valueOf(rides.getCount() + runs.getCount()));
            // Seconds are summed and multiplied by 1000 before formatDuration, so 3600 s of rides
            // plus 1800 s of runs passes 5400000.
            movingView.setText(TimeFormat.formatDuration((rides.getMovingTime().getSeconds() + runs.getMovingTime().getSeconds()) * 1000));
            // Elevation gain in meters is scaled by altitudeFactor and rounded to a whole number;
            // with a factor of 1, 1500 plus 300 gives "1800" followed by the unit label.
            elevationView.setText(String.format("%.0f %s", (rides.getElevationGain().getMeters() + runs.getElevationGain().getMeters()) * app.settings.altitudeFactor, app.settings.altitudeUnitLabel));
            distanceView.setText(String.format("%.2f %s", (rides.getDistance().getMeters() + runs.getDistance().getMeters()) * app.settings.distanceFactor, app.settings.distanceUnitLabel));
            durationView.setText(TimeFormat.formatDuration((rides.getElapsedTime().getSeconds() + runs.getElapsedTime().getSeconds()) * 1000));
        }
    }

    /**
     * Without a token it opens the login and returns. Otherwise it fetches the athlete (first time
     * only) and the requested page on a worker thread, then hands the results to applyResult on
     * the UI thread.
     */
    public final void loadTracks(int pageNumber) {
        if (token == null) {
            startStravaLogin();
            return;
        }
        this.loading = true;
        showProgressDialog(getString(R.string.conectando_), dialog -> onLoadCancelled(dialog), false);
        new Thread() {
            @Override
            public void run() {
                // The config is built from the token held when the thread starts.
                StravaConfig config = StravaConfig.withToken(token).build();
                ActivityAPI activityApi = new ActivityAPI(config);
                AthleteAPI athleteApi = new AthleteAPI(config);
                Athlete fetchedAthlete = null;
                Stats stats = null;
                boolean isAuthError = false;
                List<Activity> activities = null;

                // The athlete is fetched only while none is stored, and stats are requested only
                // when an athlete came back.
                if (athlete == null) {
                    try {
                        fetchedAthlete = athleteApi.retrieveCurrentAthlete().execute();
                        if (fetchedAthlete != null) {
                            stats = athleteApi.getAthleteTotalsAndStats(fetchedAthlete.getId()).execute();
                        }
                    } catch (Exception e) {
                        // Only an StravaUnauthorizedException counts as an authentication failure. Any
                        // other exception leaves the athlete null and the load continues.
                        isAuthError = e instanceof StravaUnauthorizedException;
                    }
                }

                ArrayList<TrackItem> items = new ArrayList<>();
                try {
                    // Current time in epoch seconds; the list covers activities from time 0 up to
                    // now, 40 per page, at the given page number.
                    int now = (int) (System.currentTimeMillis() / 1000);

                    activities = activityApi.listMyActivities().before(Time.seconds(now)).after(Time.seconds(0)).inPage(pageNumber).perPage(40).execute();

                } catch (Exception e) {
                    // A failed page stops further paging and shows a toast; only an unauthorized
                    // error also sends the user back to login.
                    showToastTextAsync(getString(R.string.error_conecting));
                    hasMore = false;
                    if (e instanceof StravaUnauthorizedException) {
                        isAuthError = true;
                    }
                    activities = null;
                }

                // Returning here skips dismissing the dialog, since cancellation has already
                // called finish.
                if (cancelled)
                    return;

                if (activities != null) {
                    int len = activities.size();
                    // A page shorter than 40 is taken as the last one. A full page of 40 keeps
                    // hasMore true, so the next request may come back empty, which then clears it.
                    if ((len == 0) || (len < 40)) {
                        hasMore = false;
                    }
                    for (Activity activity : activities) {
                        TrackItem trackItem = new TrackItem();
                        trackItem.activity = activity;
                        // A thumbnail is built from the summary polyline only when the activity
                        // has a map; getView renders it later.
                        if (activity.getMap() != null)
                            trackItem.map = new RouteThumbnail(activity.getMap().getSummaryPolyline());
                        items.add(trackItem);
                    }
                }

                if (cancelled)
                    return;

                final ArrayList<TrackItem> trackList = items;
                final boolean authError = isAuthError;
                final Athlete athleteFinal = fetchedAthlete;
                final Stats statsFinal = stats;
                runOnUiThread(() -> applyResult(authError, trackList, athleteFinal, statsFinal));
            }

            // Runs on the UI thread and does nothing if the activity is closing. On an auth error
            // the fetched items are discarded and login restarts. Otherwise the items are
            // appended, the header refreshes only when this call fetched an athlete, and a sync in
            // progress continues.
            private void applyResult(boolean isAuthError, ArrayList<TrackItem> tracks, Athlete athlete, Stats stats) {
                if (isFinishing()) {
                    return;
                }
                dismissDialogSafely();
                loading = false;
                if (isAuthError) {
                    // Clearing the stored token makes the next onCreate go straight to login; the
                    // token field itself is replaced when the new login result arrives.
                    AccessTokenStore.saveAccessToken(ActivityTracksStrava.this, null);
                    startStravaLogin();
                    return;
                }
                ActivityTracksStrava.this.tracks.addAll(tracks);
                if (athlete != null) {
                    athleteInfo = stats;
                    ActivityTracksStrava.this.athlete = athlete;
                    showAthlete();
                }

                ((ActivityTracksStrava.TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
                // A sync re-enters syncAllTracks after each page, which asks for the next page
                // until hasMore is false and only then runs the matching.
                if (syncing) {
                    syncAllTracks();
                }

            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. Any other outcome, including a missing code extra, ends with a
        // toast and finish.
        if (requestCode == RESULT_LOGIN && resultCode == -1 && data != null) {

            String code = data.getStringExtra("StravaLoginActivity.RESULT_CODE");
            if (code != null) {
                loadActivityById(code);
                return;
            }

        }
        showToastResIdAsync(R.string.error_auth_strava);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset so that worker threads started from this instance run to the end.
        this.cancelled = false;
        this.lat = getIntent().getDoubleExtra("lat", 0.0D);
        this.lon = getIntent().getDoubleExtra("lon", 0.0D);
        setContentView(R.layout.strava_tracks_picker);
        this.listView = ((ListView) findViewById(android.R.id.list));
        setActionBarTitle(getString(R.string.strava_act));


        this.listView.setAdapter(new TrackAdapter());
        // A stored token moves page from 0 to 1 and loads the first page; without one the login
        // opens.
        if ((this.token = AccessTokenStore.getAccessToken(this)) == null) {
            startStravaLogin();
        } else {
            loadTracks(++this.page);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds one refresh entry with id 499, always shown in the action bar (2 is
        // SHOW_AS_ACTION_ALWAYS); the altIcons setting picks its icon.
        SubMenu subMenu = menu.addSubMenu(0, 499, 0, "");
        MenuItem item = subMenu.getItem();
        item.setIcon(Aplicacion.instance.settings.altIcons ? R.drawable.botones_refreshx : R.drawable.botones_refresh);
        item.setShowAsAction(2);
        return true;
    }

    @Override
    public void onDestroy() {
        // Asks any running subscription to stop before the field is cleared.
        if (subscription != null) {
            subscription.requestStop();
        }
        subscription = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 499 is the refresh entry from onCreateOptionsMenu and opens the sync confirmation;
        // home closes the screen but still returns false.
        switch (item.getItemId()) {
            default:
                if (item.getItemId() == android.R.id.home) {
                    finish();
                }
                break;
            case 499:
                showSyncDialog(100);
                return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so render events stop reaching the list while
        // the screen is paused.
        Aplicacion.instance.initNotifier.unregister(RenderDoneEvent.TYPE, renderListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((TrackAdapter) listView.getAdapter()).notifyDataSetChanged();
        Aplicacion.instance.initNotifier.register(RenderDoneEvent.TYPE, renderListener);
    }

    public final void startStravaLogin() {
        // The login screen uses the client id, a localhost redirect, automatic approval and
        // private-read-write scope; its result returns to onActivityResult under RESULT_LOGIN.
        startActivityForResult(StravaLogin.withContext(this).withClientID(STRAVA_CLIENT_ID).withRedirectURI("http://localhost").withApprovalPrompt(ApprovalPrompt.AUTO).withAccessScope(AccessScope.VIEW_PRIVATE_WRITE).makeIntent(), RESULT_LOGIN);
    }

    public final void showSyncDialog(int dialogId) {
        // Only dialog id 100 is handled; confirming it starts syncAllTracks.
        if (dialogId == 100) {
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.sync_strava), true);
            confirmDialog.setOkListener(() -> syncAllTracks());
            confirmDialog.show(getSupportFragmentManager(), "creator", true);
        }
    }

    /**
     * While more pages remain it only requests the next one and returns; applyResult calls back
     * here, so matching starts once every page is loaded.
     */
    public final void syncAllTracks() {
        syncing = true;
        if (hasMore) {
            loadTracks(++page);
            return;
        }
        showProgressDialog(getString(R.string.proceso_largo), dialog -> onSyncCancelled(dialog), false);
        new Thread() {
            @Override
            public void run() {
                int matched = 0;
                for (Track track : TrackDatabase.getInstance().loadAllTracks(true, false, false)) {
                    // Local tracks whose stravaActivityId is already positive count as matched without being
                    // compared again.
                    if (track.stravaActivityId > 0L) {
                        matched++;
                        continue;
                    }
                    // The first activity that passes every test below is linked to this local
                    // track, and the loop stops there.
                    for (TrackItem stravaItem : tracks) {
                        Date startDate = stravaItem.activity.getStartDate();
                        // Start times must differ by less than 120000 ms (two minutes). Example:
                        // local 10:00:00 against Strava 10:01:30 gives 90000 and passes; 10:02:00
                        // gives exactly 120000 and is skipped.
                        if ((startDate == null) || (Math.abs(track.getDate().getTime() - startDate.getTime()) >= 120000L))
                            continue;
                        Coordinates start = stravaItem.activity.getStartCoordinates();
                        if (start == null)
                            continue;
                        double trackLat = track.startLatitude;
                        double trackLon = track.startLongitude;
                        // When either stored start coordinate equals 999, the track is loaded with
                        // its points and its first point is used instead; if that also fails, the
                        // check below rejects the pair.
                        if ((trackLat == 999.0D) || (trackLon == 999.0D)) {
                            Track fullTrack = TrackDatabase.getInstance().loadTrack(track.dbId, false, true, false, false);
                            if (fullTrack != null) {
                                TrackPoint2 firstPoint = fullTrack.firstTrackPoint();
                                if (firstPoint != null) {
                                    trackLat = firstPoint.latitude;
                                    trackLon = firstPoint.longitude;
                                }
                            }
                        }
                        // The activity's start must lie closer than 300 by GeoMath.distance to the
                        // local start.
                        if ((trackLat < 999.0D) && (trackLon < 999.0D) && (GeoMath.distance(start.getLatitude(), start.getLongitude(), trackLat, trackLon) < 300.0D)) {
                            // The id is saved asynchronously, so this loop does not wait for the
                            // database write.
                            track.stravaActivityId = stravaItem.activity.getId();
                            track.saveRecordAsync();
                            matched++;
                            break;
                        }
                    }
                    // Cancellation is checked after each local track; syncing is cleared so later
                    // page loads do not restart the sync.
                    if (cancelled) {
                        syncing = false;
                        return;
                    }
                }
                dismissDialogSafely();
                // The count includes tracks linked earlier as well as new ones; 3 already linked
                // and 2 new show 5.
                final int result = matched;
                runOnUiThread(() -> showSyncResult(result));
            }

            private void showSyncResult(int count) {
                showToastTextAsync(getString(R.string.sync_strava_ok, Integer.valueOf(count)));
                // Cleared only after the result is shown, so page loads that finish during the
                // sync keep chaining into syncAllTracks.
                syncing = false;
            }
        }
                .start();
    }

    @Override
    public void onHandleMessage(Message message, MiSherlockFragmentActivity activity) {
    }

    /**
     * Draws one row per entry in tracks; getItem and getItemId both return the position, not the
     * item.
     */
    public class TrackAdapter
            extends BaseAdapter {
        public String format = "%.2f %s";

        public TrackAdapter() {
        }

        @Override
        public int getCount() {
            return tracks.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; otherwise a new row is inflated with no parent.
            View row = convertView != null ? convertView : ActivityTracksStrava.this.getLayoutInflater().inflate(R.layout.aw_down_tracklist_strava, null);
            TextView desc = (TextView) row.findViewById(R.id.tv_desc);
            TextView name = (TextView) row.findViewById(R.id.tv_name);
            TextView date = (TextView) row.findViewById(R.id.tv_date);
            TextView type = (TextView) row.findViewById(R.id.tv_tipo);
            TextView desnivUp = (TextView) row.findViewById(R.id.tv_desnivel_up);
            TextView maxAlt = (TextView) row.findViewById(R.id.tv_maxalt);
            TextView minAlt = (TextView) row.findViewById(R.id.tv_minalt);
            TextView dur = (TextView) row.findViewById(R.id.tv_dur);
            TextView moving = (TextView) row.findViewById(R.id.tv_moving_time);
            TextView dist = (TextView) row.findViewById(R.id.tv_dist);
            TextView avgSpeed = (TextView) row.findViewById(R.id.tv_avg_speed);
            TextView maxSpeed = (TextView) row.findViewById(R.id.tv_max_speed);
            TextView avgHR = (TextView) row.findViewById(R.id.tv_avg_hr);
            TextView cal = (TextView) row.findViewById(R.id.tv_cal);
            ImageView map = (ImageView) row.findViewById(R.id.im_mapa);
            TrackItem item = ActivityTracksStrava.this.tracks.get(position);
            // Each field is written only when Strava supplied a value.
            if (item.activity.getName() != null) {
                name.setText(item.activity.getName());
            }
            if (item.activity.getDescription() != null) {
                desc.setText(item.activity.getDescription());
            }
            if (item.activity.getStartDateLocal() != null) {
                date.setText(dateFormat.format(item.activity.getStartDateLocal()));
            }
            if (item.activity.getType() != null) {
                type.setText(item.activity.getType().toString());
            }
            if (item.activity.getTotalElevationGain() != null) {
                desnivUp.setText(String.format(format, Double.valueOf(item.activity.getTotalElevationGain().getMeters() * app.settings.altitudeFactor), app.settings.altitudeUnitLabel));
            }
            if (item.activity.getHighestElevation() != null) {
                maxAlt.setText(String.format(format, Double.valueOf(item.activity.getHighestElevation().getMeters() * app.settings.altitudeFactor), app.settings.altitudeUnitLabel));
            }
            if (item.activity.getLowestElevation() != null) {
                minAlt.setText(String.format(format, Double.valueOf(item.activity.getLowestElevation().getMeters() * app.settings.altitudeFactor), app.settings.altitudeUnitLabel));
            }
            long h;
            long m;
            if (item.activity.getElapsedTime() != null) {
                // Elapsed seconds are split into hours and whole minutes, dropping seconds: 5430 s
                // gives h=1 and m=(5430-3600)/60=30, shown as "01:30 h:m".
                m = item.activity.getElapsedTime().getSeconds();
                h = m / 3600L;
                m = (m - h * 3600L) / 60L;
                dur.setText(String.format("%02d:%02d h:m", Long.valueOf(h), Long.valueOf(m)));
            }
            if (item.activity.getMovingTime() != null) {
                m = item.activity.getMovingTime().getSeconds();
                h = m / 3600L;
                m = (m - h * 3600L) / 60L;
                moving.setText(String.format("%02d:%02d h:m", Long.valueOf(h), Long.valueOf(m)));
            }
            if (item.activity.getDistance() != null) {
                dist.setText(String.format(format, Double.valueOf(item.activity.getDistance().getMeters() * app.settings.distanceFactor), app.settings.distanceUnitLabel));
            }
            if (item.activity.getMaxSpeed() != null) {
                maxSpeed.setText(String.format(format, Double.valueOf(app.settings.speedConverter.convert(item.activity.getMaxSpeed().getMetersPerSecond())), app.settings.speedUnitLabel));
            }
            if (item.activity.getAverageSpeed() != null) {
                avgSpeed.setText(String.format(format, Double.valueOf(app.settings.speedConverter.convert(item.activity.getAverageSpeed().getMetersPerSecond())), app.settings.speedUnitLabel));
            }
            // Heart rate and calories are cast to int, truncating any fraction, and are always
            // written.
            avgHR.setText(String.format("%d bpm", Integer.valueOf((int) item.activity.getAverageHeartRate())));
            cal.setText(String.format("%d kcal", Integer.valueOf((int) item.activity.getCalories())));
            if (item.map != null) {
                // The thumbnail is rendered on first bind; if it is still null afterwards the
                // image is hidden, and renderListener redraws the list when rendering completes.
                if (item.map.thumbnail == null) {
                    item.map.render(true);
                }
                if (item.map.thumbnail != null) {
                    map.setVisibility(View.VISIBLE);
                    map.setImageBitmap(item.map.thumbnail);
                } else
                    map.setVisibility(View.GONE);
            } else
                map.setVisibility(View.GONE);
            row.setOnClickListener(trackClickListener);
            row.setTag(item);
            // Binding the last row while more pages exist and no load is running requests the next
            // page, so scrolling to the bottom extends the list.
            if ((position == -1 + tracks.size()) && (hasMore) && (!loading))
                loadTracks(++page);
            return row;
        }
    }

    /**
     * Pairs a Strava activity with its route thumbnail, which stays null when the activity had no
     * map.
     */
    public class TrackItem {
        public Activity activity;
        public RouteThumbnail map;

        public TrackItem() {
        }
    }
}
