/*
 * Vertical scroll view with the same indicator logic as the horizontal one: after a non-zero size
 * change it shows R.id.Iv_001 and R.id.Iv_002 from the grandparent when the first child overflows
 * in either direction and hides them when it fits. It does not skip unchanged sizes, so every call
 * applies the visibility again.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.obdera.oruxmaps.R;

public class FrameLayoutWithScrollViewVertical extends ScrollView {

	public FrameLayoutWithScrollViewVertical(Context context) {
		super(context);
	}

	public FrameLayoutWithScrollViewVertical(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FrameLayoutWithScrollViewVertical(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w == 0 || h == 0)
			return;

		View child = this.getChildAt(0);
		// Without a child the indicators keep their current visibility.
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
