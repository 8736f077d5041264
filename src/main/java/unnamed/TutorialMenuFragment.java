/*
 * Tutorial page that places a content layout inside a shared frame layout and sets its title, text
 * and image. Two checkboxes store "hide action bar" and "hide navigation drawer" in the current
 * profile's preferences. Each checkbox listener writes the change at once and keeps the two
 * options mutually exclusive by unchecking the other box. The host context must implement the
 * tutorial interaction listener; onAttach stores it, throws for any other context, and onDetach
 * clears it.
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

public class TutorialMenuFragment extends Fragment {

    public TutorialFragment.OnFragmentInteractionListener listener;


    public static TutorialMenuFragment newInstance() {
        TutorialMenuFragment fragment = new TutorialMenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TutorialFragment.OnFragmentInteractionListener) {
            listener = (TutorialFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent, layout_ attributes on the inflated root are not applied. The
        // framework attaches the returned view to its container itself.
        final View root = inflater.inflate(R.layout.tuto0, null);
        final ViewGroup fl_main = (ViewGroup) root.findViewById(R.id.fl_main);
        View v = inflater.inflate(R.layout.tuto4, null);
        fl_main.addView(v);

        final SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        final CheckBox noActionBarBox = (CheckBox) root.findViewById(R.id.cb_hide1);
        final CheckBox noNavDrawerBox = (CheckBox) root.findViewById(R.id.cb_hide2);
        // The label is the preference title and a second summary string joined with ". ".
        noNavDrawerBox.setText(getActivity().getString(R.string.pref_app_nonavdrawer) + ". " + getActivity().getString(R.string.pref_app_nonavdrawer_sum2));
        // The saved state is applied before the listener is attached, so this call neither writes
        // preferences nor unchecks the other box.
        noActionBarBox.setChecked(prefs.getBoolean("app_noactionbar", false));
        noActionBarBox.setOnCheckedChangeListener((buttonView, isChecked) -> saveNoActionBar(prefs, noNavDrawerBox, buttonView, isChecked));
        // Same ordering as noActionBarBox, so loading the saved state fires no listener.
        noNavDrawerBox.setChecked(prefs.getBoolean("app_nonavdrawer", false));
        noNavDrawerBox.setOnCheckedChangeListener((buttonView, isChecked) -> saveNoNavDrawer(prefs, noActionBarBox, buttonView, isChecked));

        TextView tvt = (TextView) root.findViewById(R.id.tv_title);
        tvt.setText(R.string.menu_ops);
        TextView tvi = (TextView) root.findViewById(R.id.tv_info);
        tvi.setText(R.string.tuto4_info);
        ImageView im = (ImageView) root.findViewById(R.id.im_content);
        im.setImageResource(R.drawable.tuto4_img);


        return root;
    }

    // The two options exclude each other
    public static void saveNoActionBar(SharedPreferences prefs, CheckBox noNavDrawerBox, CompoundButton buttonView, boolean isChecked) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        prefs.edit().putBoolean("app_noactionbar", isChecked).apply();
        // Unchecking noNavDrawerBox fires its listener, which stores false for app_nonavdrawer. Because
        // isChecked is then false, the cascade stops there.
        if (isChecked) noNavDrawerBox.setChecked(false);
    }

    public static void saveNoNavDrawer(SharedPreferences prefs, CheckBox noActionBarBox, CompoundButton buttonView, boolean isChecked) {
        // Example: with the action bar hidden, checking this box stores app_nonavdrawer true. It
        // then unchecks noActionBarBox, whose listener stores app_noactionbar false and stops
        // there, leaving only one option set.
        prefs.edit().putBoolean("app_nonavdrawer", isChecked).apply();
        if (isChecked) noActionBarBox.setChecked(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


}
