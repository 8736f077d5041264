/*
 * Plain holder for a marker's icon, title, click listener and arbitrary tag, with public fields
 * and getters; the icon has no setter and is assigned directly.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

public class MapMarker {
	public Drawable icon;
	public String title;
	public View.OnClickListener clickListener;
	public Object tag;

	public Drawable getIcon() {
		return icon;
	}
	public View.OnClickListener getClickListener() {
		return clickListener;
	}

	public Object getTag() { return tag; }
	public String getTitle() { return title; }

	public void setClickListener(View.OnClickListener listener) {
		clickListener = listener;
	}
	public void setTag(Object tag) {
		this.tag = tag;
	}
	public void setTitle(String title) {
		this.title = title;
	}
}
