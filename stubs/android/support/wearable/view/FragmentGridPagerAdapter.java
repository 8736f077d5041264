package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;

/** Stand-in for the support wearable library's FragmentGridPagerAdapter (not served): the pages of a GridViewPager. */
public abstract class FragmentGridPagerAdapter {
    final FragmentManager fragmentManager;
    private GridViewPager pager;

    public FragmentGridPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getFragment(int row, int column);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    public void notifyDataSetChanged() {
        if (pager != null) pager.populate();
    }

    void attach(GridViewPager pager) {
        this.pager = pager;
    }
}
