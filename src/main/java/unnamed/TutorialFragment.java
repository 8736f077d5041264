/*
 * Shows one tutorial page on which the user picks the app theme from a spinner. onCreateView
 * inflates a frame layout, places a second layout inside it, and sets the title, info text and
 * image. It then binds the spinner to the "app_theme" string preference of the current profile.
 * The host must implement the empty OnFragmentInteractionListener interface, or onAttach throws.
 * onDetach clears that reference.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

public class TutorialFragment extends Fragment {
    public OnFragmentInteractionListener mListener;

    public static TutorialFragment newInstance() {
        TutorialFragment frag = new TutorialFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding the detached host.
        mListener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Attaching fails early when the host does not implement the listener interface.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means layout parameters declared on the XML root are not
        // applied.
        View view = inflater.inflate(R.layout.tuto0, null);
        ViewGroup fl_main = view.findViewById(R.id.fl_main);
        View mainView = inflater.inflate(R.layout.tuto1, null);
        fl_main.addView(mainView);

        final Spinner sp_colors = mainView.findViewById(R.id.sp_colors);
        // The theme is stored as a string, so a non-numeric value makes parseInt throw. A missing
        // value defaults to "0", the first spinner entry.
        int select = Integer.parseInt(PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).getString("app_theme", "0"));
        sp_colors.setSelection(select);
        sp_colors.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                SharedPreferences pref = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
                String ap = pref.getString("app_theme", "0");
                // Writes only on a change. For example, stored "2" with position 2 selected writes
                // nothing, which also makes the spinner's first selection callback harmless.
                if (!String.valueOf(position).equals(ap))
                    pref.edit().putString("app_theme", String.valueOf(position)).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        TextView tv_title = view.findViewById(R.id.tv_title);
        tv_title.setText(R.string.pref_app_theme);
        TextView tv_info = view.findViewById(R.id.tv_info);
        tv_info.setText(R.string.tuto1_info);
        ImageView im_content = view.findViewById(R.id.im_content);
        im_content.setImageResource(R.drawable.tuto1_img);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    public interface OnFragmentInteractionListener {

    }

}
