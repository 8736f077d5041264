/*
 * Collects the image attachments of every waypoint once, in the constructor, and serves them by
 * position to a Gallery. Each bound view decodes its bitmap, scaled to the cover size, from the
 * attachment's path.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos attached to a track's waypoints, one cover each, for the track screen's cover flow.
 * Each cover is width x height pixels; a tap opens the attachment.
 */
@SuppressWarnings("deprecation")
public class CoverFlowAdapter extends BaseAdapter {
    private final List<Attachment> photos = new ArrayList<>();
    /**
     * Kept as doubles for the scaled decode but cast to int for the layout, so a width of 120.7
     * gives a 120-pixel cover.
     */
    private final double width;
    private final double height;

    public CoverFlowAdapter(List<Waypoint3> waypoints, double width, double height) {
        this.width = width;
        this.height = height;
        for (Waypoint3 w : waypoints) {
            for (Attachment a : w.getPoints()) {
                // Only IMAGEN attachments are kept, so positions index photos, not waypoints; a
                // waypoint with three photos fills three positions.
                if (a.type == Attachment.ImageType.IMAGEN) photos.add(a);
            }
        }
    }

    /**
     * Out-of-range positions give null instead of throwing; getItem relies on this.
     */
    public Attachment getAttachment(int position) {
        return position >= 0 && position < photos.size() ? photos.get(position) : null;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return getAttachment(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions; the list never changes after construction, so they stay valid.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is an ImageView; otherwise a new one is made.
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(parent.getContext());
        view.setLayoutParams(new Gallery.LayoutParams((int) width, (int) height));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Each bind decodes again from the path, scaled by BitmapUtils to width x height.
        Bitmap bitmap = BitmapUtils.decodeScaled(photos.get(position).getPath(), width, height);
        view.setImageBitmap(bitmap);
        return view;
    }
}
