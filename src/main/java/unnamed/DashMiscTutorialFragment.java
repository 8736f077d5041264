/*
 * Builds one tutorial page: a shared tuto0 frame with the tuto5 dashboard-settings panel placed
 * inside it. Three checkboxes on that panel write their state straight into the current profile's
 * SharedPreferences. The host context must implement
 * TutorialFragment.OnFragmentInteractionListener; onAttach checks this and onDetach clears the
 * reference. Dashboard values read when the view is created are captured by the third checkbox's
 * listener, so unchecking it can put them back.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

public class DashMiscTutorialFragment extends Fragment {

    public TutorialFragment.OnFragmentInteractionListener mListener;

    public DashMiscTutorialFragment() {
        // Required empty public constructor
    }


    /**
     * The arguments bundle is attached empty, and nothing in this fragment reads it.
     */
    public static DashMiscTutorialFragment newInstance() {
        DashMiscTutorialFragment fragment = new DashMiscTutorialFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws a RuntimeException when the host lacks the listener, so mListener is non-null
        // from attach until detach.
        if (context instanceof TutorialFragment.OnFragmentInteractionListener) {
            mListener = (TutorialFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.tuto0, null);
        // The tuto5 panel goes inside fl_main, so later lookups through v reach views from both
        // layouts.
        ViewGroup fl = (ViewGroup) v.findViewById(R.id.fl_main);
        fl.addView(inflater.inflate(R.layout.tuto5, null));


        // Reads and writes the current profile's preferences, not the app-wide defaults.
        final SharedPreferences prefs= PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);

        CheckBox cbi = (CheckBox) v.findViewById(R.id.cb_inmersive);
        cbi.setChecked(prefs.getBoolean("app_immers", false));
        cbi.setOnCheckedChangeListener((buttonView, isChecked) -> setImmersiveMode(prefs, buttonView, isChecked));

        CheckBox cb = (CheckBox) v.findViewById(R.id.cb_hide_upp);
        cb.setChecked(prefs.getBoolean("trans_bar", false));
        cb.setOnCheckedChangeListener((buttonView, isChecked) -> setTransparentBar(prefs, buttonView, isChecked));

        // These four values are a snapshot taken at view creation. applyDashTheme writes them back
        // when the transparent-background box is unchecked.
        int COLORDASH_CURSOR_ORI=Aplicacion.instance.settings.dashboardColor;
        int FONDODASH_CURSOR_ORI=Aplicacion.instance.settings.dashboardBackground;
        int CUST_DASH_CURSOR_ORI=Aplicacion.instance.settings.dashboardCustomColor;
        boolean APP_THEME_DASH_CURSOR_ORI= prefs.getBoolean("app_theme_dash", true);

        CheckBox cbt = (CheckBox) v.findViewById(R.id.cb_trans_back);
        // Checked only when app_theme_dash is false and the background value is 2, which is the
        // state that checking the box writes.
        cbt.setChecked(!APP_THEME_DASH_CURSOR_ORI && FONDODASH_CURSOR_ORI == 2);
        cbt.setOnCheckedChangeListener((buttonView, isChecked) -> applyDashTheme(prefs, APP_THEME_DASH_CURSOR_ORI, COLORDASH_CURSOR_ORI, FONDODASH_CURSOR_ORI, CUST_DASH_CURSOR_ORI, buttonView, isChecked));


        ((TextView)v.findViewById(R.id.tv_title)).setText(R.string.dash_misc);
        ((TextView)v.findViewById(R.id.tv_info)).setText(R.string.tuto5_info);
        ((ImageView)v.findViewById(R.id.im_content)).setImageResource(R.drawable.tuto5_img);


        return v;
    }

    /**
     * Checking writes a fixed set of four dashboard values. Unchecking writes back the four values
     * captured at view creation, so any changes made elsewhere in between are overwritten. Colour
     * and background are stored as strings, but cust_dash is stored as an int.
     */
    public static void applyDashTheme(SharedPreferences prefs, boolean APP_THEME_DASH_CURSOR_ORI, int COLORDASH_CURSOR_ORI, int FONDODASH_CURSOR_ORI, int CUST_DASH_CURSOR_ORI, CompoundButton buttonView, boolean isChecked) {
        if (isChecked){
            // Each put uses its own editor and apply, so these are four separate asynchronous
            // commits.
            prefs.edit().putBoolean("app_theme_dash",false).apply();
            prefs.edit().putString("dashboard_colordash4","-14547181").apply();
            prefs.edit().putString("dashboard_fondodash4","2").apply();
            prefs.edit().putInt("cust_dash",-1862270977).apply();
        } else {
            prefs.edit().putBoolean("app_theme_dash",APP_THEME_DASH_CURSOR_ORI).apply();
            prefs.edit().putString("dashboard_colordash4",String.valueOf(COLORDASH_CURSOR_ORI)).apply();
            prefs.edit().putString("dashboard_fondodash4",String.valueOf(FONDODASH_CURSOR_ORI)).apply();
            prefs.edit().putInt("cust_dash",CUST_DASH_CURSOR_ORI).apply();
        }
    }

    /**
     * Stores the checkbox state under app_immers; setTransparentBar does the same for trans_bar.
     */
    public static void setImmersiveMode(SharedPreferences prefs, CompoundButton buttonView, boolean isChecked) {
        prefs.edit().putBoolean("app_immers", isChecked).apply();
    }

    public static void setTransparentBar(SharedPreferences prefs, CompoundButton buttonView, boolean isChecked) {
        prefs.edit().putBoolean("trans_bar", isChecked).apply();
    }
}
