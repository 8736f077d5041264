/*
 * Linear layout that tells one registered observer each time it gets a positive size. The observer
 * is held through a weak reference, so the layout does not keep it alive; once nothing else
 * references it, notifications stop silently.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class LinearLayoutObservado extends LinearLayout {

	public WeakReference<Observer> observer;

	public LinearLayoutObservado(Context context) {
		super(context);
	}

	public LinearLayoutObservado(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LinearLayoutObservado(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces any earlier observer; passing null leaves a reference whose get() is null, so no
	 * calls follow.
	 */
	public void setObservador(Observer c) {
		observer = new WeakReference<Observer>(c);
	}

	@Override
	public synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Zero or negative sizes are not reported.
		if (w <= 0 || h <= 0)
			return;
		if (observer == null)
			return;
		Observer observerStrong = observer.get();

		if (observerStrong != null) {
			observerStrong.onChanged();
		}
	}

	public static interface Observer {
		public void onChanged();
	}

}
