/*
 * Runs a wearable screen that shows dashboard values pushed by the companion app and sends
 * recording commands back to it. onResume connects the Google API client, onConnected registers
 * the data, message and node listeners and asks for status, and the status reply sets the tracking
 * and logging flags and replays any stored launch intent. Data items at DATA_PATH replace
 * receivedData, and updateViews then refreshes every dashboard and button fragment. Buttons,
 * spoken commands and fitness track intents all end in sendMessageToCompanion, which sends to each
 * connected node. The static round flag must be set by the insets listener before any fragment
 * inflates its layout.
 */
package com.obdera.oruxmaps;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends WearableActivity implements DataApi.DataListener,
        MessageApi.MessageListener, NodeApi.NodeListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "OM-Wear MA";

    // Message and data paths shared with the companion app
    private static final String START_RECORDING_PATH = "/oruxmaps-start-recording";
    private static final String CREATE_WPT_PATH = "/oruxmaps-create-wpt";
    private static final String NEW_SEG_PATH = "/oruxmaps-new_seg";
    private static final String QUERY_STATUS_PATH = "/oruxmaps-query-status";
    private static final String STATUS_PATH = "/oruxmaps-status";
    private static final String DATA_PATH = "/oruxmaps-data";

    private GoogleApiClient mGoogleApiClient;
    /**
     * Latest values from the companion, keyed by index strings; replaced whole on the UI thread,
     * and any keys it lacks are skipped by the null checks in WhiteLightFragment.updateViews.
     */
    private DataMap receivedData = new DataMap();
    /**
     * Static so the static nested fragments can read it when choosing a round or square layout;
     * set from the window insets before the adapter is attached.
     */
    private static boolean round;
    /**
     * Launch intent stored until the client is connected and a status reply has told us whether
     * recording is on.
     */
    private Intent pendingIntent;
    /**
     * getRowCount returns ROWS - 1, which equals the three rows the insets listener adds.
     */
    private static final int ROWS = 4;
    private static final int SPEECH_REQUEST_CODE = 0;
    /**
     * 15000 ms minimum gap between unforced refreshes while in ambient mode.
     */
    private static final long AMBIENTE_T = 1500 * 10;
    private LightFragmentAdapter adapter;
    private GridViewPager mViewPager;

    private String ttsCrearWpt ;
    private String ttsIniciarGrabacion ;
    private String ttsNuevoSegmento ;
    private String ttsFinalizarGrabacion ;

    /**
     * Bit 0 of the status byte; when false the dashboards are cleared instead of filled.
     */
    private boolean tracking;
    /**
     * Bit 1 of the status byte; decides whether record, waypoint and segment commands are sent.
     */
    private boolean logging;
    /**
     * Starts true so updateViews does nothing until onResume has run.
     */
    private boolean paused = true;

    private long lastAmbienteUpdate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        setAmbientEnabled();

        ttsCrearWpt = getString(R.string.tts_crear_wpt);
        ttsIniciarGrabacion= getString(R.string.tts_iniciar_grabacion);
        ttsNuevoSegmento = getString(R.string.tts_nuevo_segmento);
        ttsFinalizarGrabacion = getString(R.string.tts_finalizar_grabacion);

        mViewPager = (GridViewPager) findViewById(R.id.pager);
        adapter = new LightFragmentAdapter(getFragmentManager());


        // The pager's adapter is attached only here, once the screen shape is known, so fragments
        // inflate with the right layout; three rows are added with page tags 0, 1 and 2.
        mViewPager.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                round = insets.isRound();

                Bundle bundle = new Bundle();
                bundle.putInt("tag", 0);
                WhiteLightFragment frg = new WhiteLightFragment();
                frg.setArguments(bundle);
                adapter.addRowFragment(frg, new ButtonsFragment());

                Bundle bundle1 = new Bundle();
                bundle1.putInt("tag", 1);
                WhiteLightFragment frg1 = new WhiteLightFragment();
                frg1.setArguments(bundle1);
                adapter.addRowFragment(frg1, new ButtonsFragment());

                Bundle bundle2 = new Bundle();
                bundle2.putInt("tag", 2);
                WhiteLightFragment frg2 = new WhiteLightFragment();
                frg2.setArguments(bundle2);
                adapter.addRowFragment(frg2, new ButtonsFragment());


                mViewPager.setAdapter(adapter);
                return insets;
            }
        });

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addOnConnectionFailedListener(this)
                .addConnectionCallbacks(this)
                .build();
        // The client has only been built, not connected (connect happens in onResume), so the
        // launch intent is stored as pending and replayed after the first status message.
        onNewIntent(getIntent());
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
    }


    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // if already connected, act on this; otherwise keep it until the status arrives
        if (mGoogleApiClient.isConnected()){
            // Cleared first so the replay from onMessageReceived does not act on the same intent
            // again.
            pendingIntent = null;
            final String action = intent.getAction();
            // START_RECORDING_PATH is sent both to start and to finish, so the logging flag is
            // checked to avoid sending it in the wrong state.
            if (action!=null && action.equals("vnd.google.fitness.TRACK")){
                final String extra = intent.getStringExtra("actionStatus");
                if (extra!=null){
                    switch (extra) {
                        case "ActiveActionStatus":
                            if (!logging)
                                sendMessageToCompanion(START_RECORDING_PATH, new byte[0]);
                            break;
                        case "CompletedActionStatus":
                            if (logging)
                                sendMessageToCompanion(START_RECORDING_PATH, new byte[0]);
                    }
                }
            }
        }
        else
            pendingIntent = new Intent(intent);
    }

    @Override
    protected void onResume() {
        // Set before updateViews(true) so the forced refresh is not skipped.
        paused = false;
        super.onResume();
        mGoogleApiClient.connect();
        updateViews(true);

    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
        // Listeners are removed while the client is still connected, before disconnect.
        onConnectionSuspended(-1);
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Wearable.DataApi.addListener(mGoogleApiClient, this);
        Wearable.MessageApi.addListener(mGoogleApiClient, this);
        Wearable.NodeApi.addListener(mGoogleApiClient, this);
        // Sent after the listeners are registered so the STATUS_PATH reply reaches
        // onMessageReceived.
        sendMessageToCompanion(QUERY_STATUS_PATH, new byte[0]);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Wearable.DataApi.removeListener(mGoogleApiClient, this);
        Wearable.MessageApi.removeListener(mGoogleApiClient, this);
        Wearable.NodeApi.removeListener(mGoogleApiClient, this);
    }

    @Override
    public void onPeerConnected(Node node) {

    }

    @Override
    public void onPeerDisconnected(Node node) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection gets the same listener cleanup as a suspension.
        onConnectionSuspended(-1);
    }

    /**
     * Looks up connected nodes asynchronously and sends the same path and payload to each; with no
     * connected node nothing is sent and no toast appears.
     */
    private void sendMessageToCompanion(final String path, final byte[] data) {
        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                        for (Node node : getConnectedNodesResult.getNodes()) {
                            Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), path,
                                    data).setResultCallback(getSendMessageResultCallback());
                        }
                    }
                }
        );
    }

    private ResultCallback<MessageApi.SendMessageResult> getSendMessageResultCallback() {
        return new ResultCallback<MessageApi.SendMessageResult>() {
            @Override
            public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                // Called once per node, so a failure to several nodes shows several toasts.
                if (!sendMessageResult.getStatus().isSuccess()) {
                    Toast.makeText(MainActivity.this, R.string.wear_not_sent, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }


    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Events are frozen into a list before the buffer is closed, because items read from the
        // buffer are not valid after close.
        List<DataEvent> events = FreezableUtils
                .freezeIterable(dataEvents);
        dataEvents.close();
        for (DataEvent event : events) {
            // Only changed items at DATA_PATH are used; deletions and other paths are ignored.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                String path = event.getDataItem().getUri().getPath();
                if (DATA_PATH.equals(path)) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                    if (dataMapItem != null) {
                        final DataMap res = dataMapItem.getDataMap();
                        if (res != null) {
                            // Views are touched here, so the swap and refresh are posted to the UI
                            // thread; the refresh is unforced, so ambient throttling applies.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    receivedData = res;
                                    updateViews(false);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        if (messageEvent.getPath().equals(STATUS_PATH)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Byte 0 holds the flags: 3 means tracking and logging, 2 means logging only,
                    // 1 means tracking only; an empty payload leaves both flags unchanged but
                    // still replays the pending intent.
                    byte[] data = messageEvent.getData();
                    if (data != null && data.length > 0) {
                        tracking = (data[0] & 1) > 0;
                        logging = (data[0] & 2) > 0;
                        updateViews(true);
                    }
                    // Now connected and with a known logging state, the stored intent can be acted
                    // on safely.
                    if (pendingIntent!=null)
                        onNewIntent(pendingIntent);
                }});
        }
    }

    /**
     * force skips the ambient throttle; for example, after an ambient refresh at t=10000, data
     * arriving at t=20000 is dropped (10000 < 15000) and data at t=25000 is shown.
     */
    private void updateViews(final boolean force) {
        if (!paused){
            // Outside ambient mode every call refreshes; only unforced calls in ambient mode are
            // rate-limited.
            if (!force && this.isAmbient()){
                final long t = System.currentTimeMillis();
                if (t-lastAmbienteUpdate<AMBIENTE_T) return;
                lastAmbienteUpdate = t;
            }
            // Rows not yet created are null in neither list, but fragments may still have no
            // views, which their own updateViews guards handle.
            for (final Fragment frg : adapter.mFragments){
                if (frg!=null)
                    ((WhiteLightFragment)frg).updateViews();
            }
            for (final Fragment frg : adapter.buttonsFragments){
                if (frg!=null)
                    ((ButtonsFragment)(frg)).updateViews();
            }
        }
    }


    /**
     * One listener shared by every ButtonsFragment, dispatching on the clicked view id.
     */
    private final View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.imageButton6: {
                    final Intent i = new Intent(MainActivity.this, MySettingsActivity.class);
                    startActivity(i);
                    break;
                }
                case R.id.imageButton5: {
                    final Intent i = new Intent(MainActivity.this, MainMapActivity.class);
                    startActivity(i);
                    break;
                }
                // Sent whatever the logging state, so the same button starts or stops recording.
                case R.id.imageButton: {
                    sendMessageToCompanion(START_RECORDING_PATH, new byte[0]);
                    break;
                }
                case R.id.imageButton2: {
                    sendMessageToCompanion(CREATE_WPT_PATH, new byte[0]);
                    break;
                }
                case R.id.imageButton3: {
                    sendMessageToCompanion(NEW_SEG_PATH, new byte[0]);
                    break;
                }

            }
        }
    };

    /**
     * The result comes back to onActivityResult with SPEECH_REQUEST_CODE.
     */
    private void displaySpeechRecognizer() {
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startActivityForResult(intent, SPEECH_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Only the first recognition result is used, compared case-insensitively with the four
        // localized phrases; each command is sent only if the logging state allows it.
        if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
            final List<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            final String spokenText = results.get(0);
            if (spokenText!=null){
                if (spokenText.equalsIgnoreCase(ttsCrearWpt)) {
                    if (logging)
                        sendMessageToCompanion(CREATE_WPT_PATH, new byte[0]);
                } else if (spokenText.equalsIgnoreCase(ttsNuevoSegmento)) {
                    if (logging)
                        sendMessageToCompanion(NEW_SEG_PATH, new byte[0]);
                } else if (spokenText.equalsIgnoreCase(ttsIniciarGrabacion)) {
                    if (!logging)
                        sendMessageToCompanion(START_RECORDING_PATH, new byte[0]);
                } else if (spokenText.equalsIgnoreCase(ttsFinalizarGrabacion)) {
                    if (logging)
                        sendMessageToCompanion(START_RECORDING_PATH, new byte[0]);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Grid of ROWS - 1 rows by two columns: column 0 holds a dashboard page and column 1 the
     * buttons page of the same row.
     */
    private static class LightFragmentAdapter
            extends FragmentGridPagerAdapter {

        private final ArrayList<Fragment> mFragments = new ArrayList<>();
        private final ArrayList<Fragment> buttonsFragments = new ArrayList<>();

        public LightFragmentAdapter(final FragmentManager fm) {
            super(fm);
        }

        /**
         * Both lists grow together, so row n always pairs mFragments[n] with buttonsFragments[n].
         */
        public void addRowFragment(final Fragment fragment, final Fragment buttonFragment) {
            mFragments.add(fragment);
            buttonsFragments.add(buttonFragment);
            notifyDataSetChanged();
        }

        @Override
        public Fragment getFragment(final int row, int column) {
            // Returns null for a row not yet added; any column other than 1 maps to the dashboard
            // list.
            if (column==1){
                if (buttonsFragments.size()>row)
                    return buttonsFragments.get(row);
            }
            else {
                if (mFragments.size()>row)
                    return mFragments.get(row);
            }
            return null;
        }

        @Override
        public int getRowCount() {
            return ROWS - 1;
        }

        @Override
        public int getColumnCount(final int rowNum) {
            return 2;
        }

    }

    public static class WhiteLightFragment extends Fragment {
        /**
         * Twelve icons, four per page: page tag t uses entries 4t to 4t+3.
         */
        private static final int[] drawables = {R.drawable.dash_altitude, R.drawable.dash_speed,
                R.drawable.dash_bearing_true, R.drawable.dash_heart_rate, R.drawable.dash_current_track_distance,
                R.drawable.dash_time_recording_track, R.drawable.dash_avg_speed, R.drawable.dash_altitude_up,
                R.drawable.dash_distance_to_target, R.drawable.dash_ete, R.drawable.dash_beagin_to_target,
                R.drawable.dash_completed
        };
        private TextView tv1, tv2, tv3, tv4, tvName;
        private int tag;
        private String[] tags;

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

            tag = getArguments().getInt("tag");
            // Builds the four DataMap keys for this page: tag 0 gives "0".."3", tag 2 gives
            // "8".."11".
            int i = tag * 4;
            tags = new String[]{String.valueOf(i++), String.valueOf(i++), String.valueOf(i++), String.valueOf(i)};
            // round must already be set by the activity's insets listener, or the square layout is
            // used.
            final View stub = inflater.inflate(round ? R.layout.dash_fragment_r : R.layout.dash_fragment, container, false);

            final ViewGroup main = (ViewGroup) stub.findViewById(R.id.main);
            // A long press on the page starts voice input, which MainActivity matches against its
            // command phrases.
            main.setOnLongClickListener(new View.OnLongClickListener(){
                @Override
                public boolean onLongClick(View v) {
                    final MainActivity act = (MainActivity)getActivity();
                    act.displaySpeechRecognizer();
                    return true;
                }
            });

            tvName = (TextView) stub.findViewById(R.id.textView0);
            tvName.setText(getString(R.string.app_name) + " P" + tag);

            tv1 = (TextView) stub.findViewById(R.id.textView1);
            // After building tags, i equals tag*4+3, so i-3 to i index this page's four icons; for
            // tag 1, i is 7 and icons 4 to 7 are used.
            tv1.setCompoundDrawablesWithIntrinsicBounds(drawables[i - 3], 0, 0, 0);

            tv2 = (TextView) stub.findViewById(R.id.textView2);
            tv2.setCompoundDrawablesWithIntrinsicBounds(drawables[i - 2], 0, 0, 0);

            tv3 = (TextView) stub.findViewById(R.id.textView3);
            tv3.setCompoundDrawablesWithIntrinsicBounds(drawables[i - 1], 0, 0, 0);

            tv4 = (TextView) stub.findViewById(R.id.textView4);
            tv4.setCompoundDrawablesWithIntrinsicBounds(drawables[i], 0, 0, 0);


            updateViews();
            return stub;

        }




        /**
         * Shows the four values for this page's keys while tracking; a missing key leaves the old
         * text, and when not tracking all four fields are cleared.
         */
        public void updateViews() {
            final MainActivity act = (MainActivity) getActivity();
            // Called from MainActivity.updateViews even for fragments not yet attached, so it
            // returns when there is no activity.
            if (act == null) return;
            if (act.tracking) {
                String t = act.receivedData.getString(tags[0]);
                if (t != null)
                    tv1.setText(t);

                t = act.receivedData.getString(tags[1]);
                if (t != null)
                    tv2.setText(t);

                t = act.receivedData.getString(tags[2]);
                if (t != null)
                    tv3.setText(t);

                t = act.receivedData.getString(tags[3]);
                if (t != null)
                    tv4.setText(t);
            } else
                resetViews();
        }

        /**
         * Returns without change if the fragment is detached or its views are not yet inflated.
         */
        public void resetViews() {
            final MainActivity act = (MainActivity) getActivity();
            if (act == null || tv1==null || tv2==null || tv3==null || tv4==null ) return;

            tv1.setText("");
            tv2.setText("");
            tv3.setText("");
            tv4.setText("");
        }
    }

    public static class ButtonsFragment extends Fragment {
        private ImageButton config, mapa, record, createwpt, newSeg;
        /**
         * Set in onAttach, which runs before onCreateView, and read there to bind the activity's
         * shared click listener.
         */
        private WeakReference<Activity> actividad;

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

            final View stub = inflater.inflate(round ? R.layout.buttons_fragment_r : R.layout.buttons_fragment, container, false);
            record = (ImageButton) stub.findViewById(R.id.imageButton);
            createwpt = (ImageButton) stub.findViewById(R.id.imageButton2);
            newSeg = (ImageButton) stub.findViewById(R.id.imageButton3);
            mapa = (ImageButton) stub.findViewById(R.id.imageButton5);
            config = (ImageButton) stub.findViewById(R.id.imageButton6);

            final Activity act = actividad.get();
            if (act!=null){
                record.setOnClickListener(((MainActivity)act).ocl);
                createwpt.setOnClickListener(((MainActivity)act).ocl);
                newSeg.setOnClickListener(((MainActivity)act).ocl);
                mapa.setOnClickListener(((MainActivity)act).ocl);
                config.setOnClickListener(((MainActivity)act).ocl);
            }
            updateViews();
            return stub;
        }

        @Override
        public void onAttach (final Activity activity){
            super.onAttach(activity);
            actividad = new WeakReference<Activity>(activity);
            // Non-null only when the views already exist, as on a re-attach, so the buttons are
            // rebound to the new activity's listener.
            if (record!=null){
                record.setOnClickListener(((MainActivity)activity).ocl);
                createwpt.setOnClickListener(((MainActivity)activity).ocl);
                newSeg.setOnClickListener(((MainActivity)activity).ocl);
                mapa.setOnClickListener(((MainActivity)activity).ocl);
                config.setOnClickListener(((MainActivity)activity).ocl);
            }
        }

        public void updateViews(){
            final MainActivity act = (MainActivity)getActivity();
            // Returns until the fragment is attached and its buttons inflated.
            if (act==null || record==null || createwpt==null || newSeg==null) return;
            // The record button shows stop while logging and record otherwise; waypoint and
            // segment buttons work only while logging.
            record.setImageResource(act.logging ? R.drawable.botones_tracklogging_stop : R.drawable.botones_tracklogging_rec);
            createwpt.setEnabled(act.logging);
            newSeg.setEnabled(act.logging);
        }
    }

}
