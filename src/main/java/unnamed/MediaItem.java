package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

/**
 * A waypoint type: built-in (kind 0), from the second resource set (kind 1) or user-defined in
 * customwpts.txt (kind 2), with an optional message, icon file and form (JSON) the waypoint fills.
 */
public class MediaItem implements Comparable<MediaItem> {

    public final int id;
    public final int kind;
    public final String name;
    public final String message;
    public final String imagePath;
    private String form;
    private Bitmap bitmap;

    public MediaItem(int id, int kind, String name, String message, String imagePath) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.message = message;
        this.imagePath = imagePath;
    }

    public String getForm() {
        return form;
    }

    public void setExtra(String form) {
        this.form = form;
    }

    /** The icon reference written to KML: the icon file of a custom type, else the type name. */
    public String getHref() {
        return imagePath != null ? imagePath : name + ".png";
    }

    /** The icon: the custom type's image file when it can be read, else the app's waypoint icon. */
    public synchronized Bitmap getBitmap() {
        if (bitmap == null) {
            if (imagePath != null) bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap == null) bitmap = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.botones_bar_wpt);
        }
        return bitmap;
    }

    @Override
    public int compareTo(MediaItem other) {
        return name.compareToIgnoreCase(other.name);
    }
}
