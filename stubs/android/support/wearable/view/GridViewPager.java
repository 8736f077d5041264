package android.support.wearable.view;

import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the support wearable library's GridViewPager (not served): a grid of full-size
 * pages (rows down, columns across) of which the current one shows. Each page's fragment is added
 * in its own container when the adapter is set; swiping is setCurrentItem. Like the library's
 * pager it hands the window's insets to its own listener once attached, also where the window's
 * decor has consumed them before they reach it.
 */
public class GridViewPager extends FrameLayout {
    private FragmentGridPagerAdapter adapter;
    private final Map<Fragment, FrameLayout> pages = new HashMap<>();
    private int currentRow;
    private int currentColumn;
    private OnApplyWindowInsetsListener insetsListener;
    private boolean insetsApplied;

    public GridViewPager(Context context) {
        super(context);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnApplyWindowInsetsListener(OnApplyWindowInsetsListener listener) {
        insetsListener = listener;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        insetsApplied = true;
        return insetsListener != null ? insetsListener.onApplyWindowInsets(this, insets) : super.onApplyWindowInsets(insets);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new Runnable() {
            @Override
            public void run() {
                if (!insetsApplied && getRootWindowInsets() != null) onApplyWindowInsets(getRootWindowInsets());
            }
        });
    }

    public void setAdapter(FragmentGridPagerAdapter adapter) {
        this.adapter = adapter;
        adapter.attach(this);
        populate();
    }

    public void setCurrentItem(int row, int column) {
        currentRow = row;
        currentColumn = column;
        showCurrent();
    }

    void populate() {
        for (int row = 0; row < adapter.getRowCount(); row++) {
            for (int column = 0; column < adapter.getColumnCount(row); column++) {
                final Fragment fragment = adapter.getFragment(row, column);
                if (fragment == null || pages.containsKey(fragment)) continue;
                final FrameLayout page = new FrameLayout(getContext());
                page.setId(generateViewId());
                page.setTag(new int[]{row, column});
                addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                pages.put(fragment, page);
                adapter.fragmentManager.beginTransaction().add(page.getId(), fragment).commitNowAllowingStateLoss();
            }
        }
        showCurrent();
    }

    private void showCurrent() {
        for (int i = 0; i < getChildCount(); i++) {
            final int[] at = (int[]) getChildAt(i).getTag();
            getChildAt(i).setVisibility(at[0] == currentRow && at[1] == currentColumn ? VISIBLE : INVISIBLE);
        }
    }
}
