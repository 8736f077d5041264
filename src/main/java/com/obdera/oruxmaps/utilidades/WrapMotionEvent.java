/*
 * Wraps a MotionEvent so callers read the action, the pointer count and each pointer's position
 * through one type. Every getter forwards directly to the event, and the protected constructor
 * lets subclasses extend the wrapper.
 */
package com.obdera.oruxmaps.utilidades;

import android.view.MotionEvent;

/**
 * Multitouch view of a MotionEvent: the action and each pointer's position.
 */
public class WrapMotionEvent {
	protected final MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	public float getY() {
		return event.getY();
	}

	/**
	 * pointerIndex must be within 0 .. getPointerCount() − 1.
	 */
	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}

	public int getPointerCount() {
		return event.getPointerCount();
	}
}
