/*
 * Starts an image capture for an activity, preferring the camera and writing the shot to a
 * timestamped file, and falls back to an image picker when no output URI can be made or the camera
 * cannot start. The returned CaptureResult gives the paths the photo may be written to, for use
 * when the result for the given request code arrives; null means the picker was offered or nothing
 * started.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraIntentHelper {
    public static  CaptureResult startCapture(Activity activity, int tipo) {
        CaptureResult captureResult = new CaptureResult();
        // The name comes from imageNameFormat and is appended straight onto the photos directory
        // string, so that string must end with a separator.
        File filename =new File(Aplicacion.instance.settings.dirPhotos +(imageNameFormat.format(new Date())));
        captureResult.filePath = filename.getAbsolutePath();
        // API 19 and below get a plain file URI; newer versions use a FileProvider URI, and a
        // failed lookup there throws.
        if (Build.VERSION.SDK_INT <= 19 )
            captureResult.uri = Uri.fromFile(filename);
        else {
            try {
                captureResult.uri = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmaps.provider", filename);
            }
            catch (Exception ignore){
                try {
                    // Retries the same name under external storage; fallbackPath records it, while
                    // filePath keeps the first path. If this also fails, uri stays null and the
                    // picker branch runs.
                    File file = new File(new File(Aplicacion.instance.externalStoragePath, AppPaths.photosDir), filename.getName());
                    captureResult.fallbackPath = file.getAbsolutePath();
                    captureResult.uri = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmaps.provider", file);
                }
                catch (Exception ignore2){
                }

            }
        }

        if (captureResult.uri != null) {

            Intent intent_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent_camera.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, captureResult.uri);
            intent_camera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            try  {
                // tipo is the request code handed back with the activity result.
                activity.startActivityForResult(intent_camera, tipo);
                return captureResult;
            } catch (Exception e) {
                //ignore
            }
        }

        // Reached when no URI was made or the camera activity could not start.
        Aplicacion.instance.showMessage(Aplicacion.instance.getString(R.string.err_cam2),Toast.LENGTH_LONG);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
        try{
            activity.startActivityForResult(intent,tipo);
        }
        catch (Exception e){
            Aplicacion.instance.showResourceMessage(R.string.no_activity, Toast.LENGTH_LONG);
        }

        return null;
    }

    /**
     * The quoted parts are literal, so only the date and time fields vary; Locale.US keeps the
     * digits ASCII.
     */
    public static final SimpleDateFormat imageNameFormat;

    static {
        imageNameFormat = new SimpleDateFormat(
                "'OMIMG_'yyyyMMdd_HHmmss'.jpg'",
                Locale.US);
    }

    public static class CaptureResult{
        public Uri uri;
        public String fallbackPath;
        public String filePath;
    }
}
