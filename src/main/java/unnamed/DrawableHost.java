/*
 * Interface for an object that owns a Drawable and its View, exposes enabled and visible state,
 * and accepts padding and a size.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface DrawableHost {
	Drawable getDrawable();

	View getView();

	boolean isEnabled();

	boolean isVisible();

	void setDrawable(Drawable drawable);

	void setPadding(int left, int top, int right, int bottom);

	void setSize(int width, int height);
}
