/*
 * Horizontal scroll view that, when its size actually changes, shows two indicator views if its
 * first child is larger than it in either direction and hides them if the child fits. The
 * indicators are looked up by id in the grandparent, so the view must sit two levels inside a
 * ViewGroup holding R.id.Iv_001 and R.id.Iv_002.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.obdera.oruxmaps.R;

public class FrameLayoutWithScrollView extends HorizontalScrollView {

	public FrameLayoutWithScrollView(Context context) {
		super(context);
	}

	public FrameLayoutWithScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FrameLayoutWithScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero side is skipped, as is a call with no change, leaving the indicators as they
		// were.
		if (w == 0 || h == 0)
			return;
		if (w == oldw && h == oldh)
			return;

		View child = this.getChildAt(0);
		if (child == null)
			return;

		// Hide the scroll indicators when the content fits
		if (h >= child.getMeasuredHeight() && w >= child.getMeasuredWidth()) {
			((ViewGroup) getParent().getParent()).findViewById(R.id.Iv_001).setVisibility(View.INVISIBLE);
			((ViewGroup) getParent().getParent()).findViewById(R.id.Iv_002).setVisibility(View.INVISIBLE);
		} else {
			((ViewGroup) getParent().getParent()).findViewById(R.id.Iv_001).setVisibility(View.VISIBLE);
			((ViewGroup) getParent().getParent()).findViewById(R.id.Iv_002).setVisibility(View.VISIBLE);
		}

	}
}
