/*
 * Base for tutorial pages that show only a title and a text. A subclass passes two string resource
 * ids, and onCreateView sets them into the tv_title and tv_info views of the tuto0 layout. The
 * host activity is held as the listener from attach until detach.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdera.oruxmaps.R;

/** A tutorial page in the shared tutorial frame that shows a title and a help text. */
public abstract class TutorialTextPage extends Fragment {

    public TutorialFragment.OnFragmentInteractionListener listener;
    private final int title;
    private final int info;

    protected TutorialTextPage(int title, int info) {
        this.title = title;
        this.info = info;
        // The ids live in fields, not in the empty argument bundle. When the page is recreated,
        // each subclass's no-argument constructor supplies the ids again.
        setArguments(new Bundle());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, as on the other tutorial pages.
        if (context instanceof TutorialFragment.OnFragmentInteractionListener) {
            listener = (TutorialFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the container's layout params are not
        // applied to its root.
        View root = inflater.inflate(R.layout.tuto0, null);
        ((TextView) root.findViewById(R.id.tv_title)).setText(title);
        ((TextView) root.findViewById(R.id.tv_info)).setText(info);
        return root;
    }
}
