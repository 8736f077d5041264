/*
 * Backs an Android Gallery with bitmaps that subclasses produce through loadBitmap, keeping each
 * one in a per-position cache of weak references so a bitmap still in use elsewhere is reused
 * instead of reloaded. getView creates or recycles an ImageView and fills it through getItem,
 * which checks the cache before loading. New views take their size from itemWidth and itemHeight,
 * so the setters must run before the first views are built.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * General purpose bitmap gallery adapter. It delegates in subclasses the acquisition
 * of the bitmaps to display. This adapter handles a bitmap cache to avoid unnecessary
 * reloads.
 *
 */
public abstract class BitmapGalleryAdapter extends BaseAdapter {

    /**
     * Keyed by position; once the garbage collector clears a reference, the next getItem for that
     * position loads the bitmap again.
     */
    public final Map<Integer, WeakReference<Bitmap>> bitmapCache = new HashMap<>();
    public float itemWidth = 0.0f;
    public float itemHeight = 0.0f;

    @Override
    public final synchronized long getItemId(int position) {
        return position;
    }

    @Override
    public final Bitmap getItem(int position) {

        WeakReference<Bitmap> cached = bitmapCache.get(position);
        Bitmap bitmap = null;
        if(cached != null) {
            bitmap = cached.get();
        }

        if(bitmap == null) {
            // Runs both when no entry exists and when the entry was cleared; a null result is
            // cached too and is loaded again on the next call.
            bitmap = loadBitmap(position);
            bitmapCache.put(position, new WeakReference<>(bitmap));
        }

        return bitmap;
    }

    @Override
    public final synchronized ImageView getView(int position, View convertView, ViewGroup parent) {
        ImageView mView;

        // Only new views get layout params, and the float sizes are truncated, so 120.7f gives 120
        // pixels; recycled views keep their old size.
        if(convertView == null) {
            Context cx = parent.getContext();
            mView = new ImageView(cx);
            Gallery.LayoutParams lp = new Gallery.LayoutParams(
                    (int) itemWidth,
                    (int) itemHeight);
            mView.setLayoutParams(lp);
        } else {
            mView = (ImageView) convertView;
        }

        // Set on recycled views as well, so they drop the bitmap of the position they showed
        // before.
        mView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mView.setImageBitmap(getItem(position));

        return mView;
    }

    /**
     * Retrieves the bitmap to display
     */
    public abstract Bitmap loadBitmap(int index);

    public synchronized void setItemWidth(float itemWidth) {
        this.itemWidth = itemWidth;
    }

    public synchronized void setItemHeight(float itemHeight) {
        this.itemHeight = itemHeight;
    }
}
