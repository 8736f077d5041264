/*
 * Gives TapEvent users a view's center point and bounding rectangle, both in window coordinates.
 */
package unnamed;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewBoundsProvider implements TapEvent {
	public final View view;
	
	public ViewBoundsProvider(View view) {
		this.view = view;
	}
	
	@Override
	public Point getCenter() {
		int[] loc = new int[2];
		view.getLocationInWindow(loc);
		
		// Halving truncates, so at location (100, 200) with width 51 and height 30 the center is
		// (125, 215).
		int cx = loc[0] + view.getWidth() / 2;
		int cy = loc[1] + view.getHeight() / 2;
		
		return new Point(cx, cy);
	}
	
	@Override
	public Rect getBounds() {
		// Uses the measured size rather than the laid-out width and height that getCenter uses.
		int[] loc = new int[2];
		view.getLocationInWindow(loc);
		
		return new Rect(loc[0], loc[1], loc[0] + view.getMeasuredWidth(), 
			loc[1] + view.getMeasuredHeight());
	}

}
