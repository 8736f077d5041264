package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;

/**
 * A waypoint attachment: a text (form data or note), or the path of an image, audio or video file.
 * Stored in the ext table with the ordinal of its type, so the order of ImageType must not change.
 */
public class Attachment {

    public enum ImageType {
        TEXTO, IMAGEN, AUDIO, VIDEO
    }

    public final ImageType type;
    public String data;
    public int subtype;

    public Attachment(ImageType type, String data, int subtype) {
        this.type = type;
        this.data = data;
        this.subtype = subtype;
    }

    public String getData() {
        return data;
    }

    public String getPath() {
        return data;
    }

    public String getContent() {
        return data;
    }

    public void setText(String text) {
        this.data = text;
    }

    public int getSubtype() {
        return subtype;
    }

    /** Opens the attached file with the app the system offers for its media type. */
    public void open(Context context) {
        if (type == ImageType.TEXTO || data == null) return;
        String mime = type == ImageType.IMAGEN ? "image/*" : type == ImageType.AUDIO ? "audio/*" : "video/*";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(data)), mime);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Aplicacion.instance.showResourceMessage(R.string.no_activity, Toast.LENGTH_LONG);
        }
    }
}
