/*
 * Scroll view whose size hook only defers to ScrollView; setCall keeps nothing and getCall always
 * returns null, so a Call2 handed in is neither retained nor invoked.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class LinearLayoutCalled extends ScrollView {

	public LinearLayoutCalled(Context context) {
		super(context);
	}

	public LinearLayoutCalled(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinearLayoutCalled(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

	}

	public void setCall(Call2 call2) {
	}

	public Call2 getCall() {
		return null;
	}

	public static abstract class Call2 {
	}
}
