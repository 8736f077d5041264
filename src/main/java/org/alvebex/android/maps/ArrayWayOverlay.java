package org.alvebex.android.maps;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Extends WayOverlay and manages a collection of ways in a java.util.List.
 * 
 * @see OverlayWay
 */
public class ArrayWayOverlay extends WayOverlay<OverlayWay> {
	private static final int ARRAY_LIST_INITIAL_CAPACITY = 8;
	private static final String THREAD_NAME = "ArrayWayOverlay";

	/**
	 * Every access goes through this list's own monitor. populate() is always called after the
	 * lock is released.
	 */
	private final List<OverlayWay> overlayWays;

	/**
	 * @param defaultPaintFill
	 *            the default paint used to fill ways.
	 * @param defaultPaintOutline
	 *            the default paint used to draw outlines around ways.
	 */
	public ArrayWayOverlay(Paint defaultPaintFill, Paint defaultPaintOutline) {
		super(defaultPaintFill, defaultPaintOutline);
		this.overlayWays = new ArrayList<OverlayWay>(ARRAY_LIST_INITIAL_CAPACITY);
	}

	/**
	 * Adds a new OverlayWay to the collection of ways.
	 * 
	 * @param overlayWay
	 *            the way to be added.
	 * @see #addWays(Collection)
	 */
	public void addWay(OverlayWay overlayWay) {
		synchronized (this.overlayWays) {
			this.overlayWays.add(overlayWay);
		}
		populate();
	}

	/**
	 * Adds a collection of OverlayWays to the collection of ways.
	 * 
	 * @param c
	 *            the ways to be added.
	 * @see #addWay(OverlayWay)
	 */
	public void addWays(Collection<? extends OverlayWay> c) {
		synchronized (this.overlayWays) {
			this.overlayWays.addAll(c);
		}
		populate();
	}

	/**
	 * Removes all registered ways from this overlay.
	 */
	public void clear() {
		synchronized (this.overlayWays) {
			this.overlayWays.clear();
		}
		populate();
	}

	@Override
	public String getThreadName() {
		// Name given to this overlay's drawing thread.
		return THREAD_NAME;
	}

	/**
	 * Removes a previously added OverlayWay from the collection of ways.
	 * 
	 * @param overlayWay
	 *            the way to be removed.
	 */
	public void removeWay(OverlayWay overlayWay) {
		synchronized (this.overlayWays) {
			this.overlayWays.remove(overlayWay);
		}
		populate();
	}

	@Override
	public int size() {
		synchronized (this.overlayWays) {
			return this.overlayWays.size();
		}
	}

	@Override
	protected OverlayWay createWay(int i) {
		synchronized (this.overlayWays) {
			// size() and createWay() take the lock separately. Ways removed in between give null
			// here instead of an IndexOutOfBoundsException.
			if (i >= this.overlayWays.size()) {
				return null;
			}
			return this.overlayWays.get(i);
		}
	}
}
