/*
 * A RelativeLayout that tells a registered listener each time it changes to a size with positive
 * width and height. The listener is held only weakly.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class RelativeLayoutObservado extends RelativeLayout {

	/**
	 * The weak reference means this layout does not keep the listener alive; once the listener is
	 * collected, size changes are not reported.
	 */
	public WeakReference<SizeChangeListener> observer;
	
	public void setObservador(SizeChangeListener r) {
		observer = new WeakReference<>(r);
	}

	public RelativeLayoutObservado(Context context) {
		super(context);

	}

	public RelativeLayoutObservado(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public RelativeLayoutObservado(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	
	@Override
	public synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
		// Zero-sized changes, such as a collapse to 0 by 0, are not reported.
		if(w>0&&h>0&&observer!=null){
			SizeChangeListener r = observer.get();
			if(r!=null)
				r.onSizeReady();
			}
	}

	public interface SizeChangeListener{
		public void onSizeReady();
	}

}
