package unnamed;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * A {@link SpinnerAdapter} which is wrapped around a delegate {@link SpinnerAdapter}.
 * This allows using a different layout for the first spinner item (a "header" item).
 */
public class HeaderSpinnerAdapter implements SpinnerAdapter, ListAdapter {

    public SpinnerAdapter delegate;
    public int headerLayout;
    public Context context;
    public LayoutInflater inflater;
    public int dropDownLayout;

    /**
     * Construct a new {@link HeaderSpinnerAdapter} with the given delegate
     * adapted which will inflate a different layout for the first item.
     *
     * @param delegate     the delegate {@link SpinnerAdapter}
     * @param headerLayout the first item layout
     */
    public HeaderSpinnerAdapter(SpinnerAdapter delegate, int headerLayout, Context ctx) {
        this(delegate, headerLayout, -1, ctx);
    }

    /**
     * Construct a new {@link HeaderSpinnerAdapter} with the given delegate
     * adapted which will inflate a different layout for the first item.
     *
     * @param delegate         the delegate {@link SpinnerAdapter}
     * @param headerLayout     the first item layout
     * @param dropDownLayout   the first item drop down layout, or -1 for an empty view
     */
    public HeaderSpinnerAdapter(SpinnerAdapter delegate, int headerLayout,
                                int dropDownLayout, Context ctx) {
        this.delegate = delegate;
        this.context = ctx;
        this.headerLayout = headerLayout;
        this.dropDownLayout = dropDownLayout;
        inflater = LayoutInflater.from(ctx);
    }

    /**
     * Create a header (first view) view for using the drop down
     *
     * @param parent the parent
     * @return the view
     */
    public View createDropDownHeader(ViewGroup parent) {
        return inflater.inflate(dropDownLayout, parent, false);
    }

    /**
     * Create a header view
     *
     * @param parent the parent
     * @return the view
     */
    public View createHeader(ViewGroup parent) {
        return inflater.inflate(headerLayout, parent, false);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * The header takes position 0 and appears only when the delegate has items. An empty delegate
     * gives 0, not 1.
     */
    @Override
    public int getCount() {
        int count = delegate.getCount();
        return count == 0 ? 0 : count + 1;
    }

    @Override
    public Object getItem(int position) {
        // Delegate positions are shifted by one. The header has no item.
        return position == 0 ? null : delegate.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The header's id is position - 1, which is -1.
        return position >= 1 ? delegate.getItemId(position - 1) : position - 1;
    }

    /**
     * Only one view type is reported, so a recycled view may carry the header layout. Views are
     * therefore always created fresh and convertView is never passed on.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return createHeader(parent);
        }
        return delegate.getView(position - 1, null, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }


    @Override
    public int getViewTypeCount() {
        return 1;
    }


    /**
     * With dropDownLayout -1 the header shows as an empty View in the drop down.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return dropDownLayout == -1 ? new View(context) : createDropDownHeader(parent);
        }
        return delegate.getDropDownView(position - 1, null, parent);
    }


    @Override
    public boolean hasStableIds() {
        return delegate.hasStableIds();
    }


    /**
     * Matches getCount, which is 0 exactly when the delegate is empty.
     */
    @Override
    public boolean isEmpty() {
        return delegate.isEmpty();
    }


    /**
     * The header can't be selected, which is why areAllItemsEnabled returns false.
     */
    @Override
    public boolean isEnabled(int position) {
        return position != 0;
    }


    /**
     * Observers attach to the delegate, so changes to its data reach the spinner.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        delegate.registerDataSetObserver(observer);
    }


    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        delegate.unregisterDataSetObserver(observer);
    }

}
