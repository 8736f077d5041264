/*
 * Gives read and write access to a single Drawable held by the implementer.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public interface DrawableHolder {
	public Drawable getDrawable();
	public void setDrawable(Drawable drawable);
}
