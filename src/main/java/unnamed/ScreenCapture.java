/*
 * Captures a view to a bitmap, optionally stamps an icon and caption and draws a second view as an
 * inset, then writes a JPEG and opens the system share chooser. takeScreenshot draws on the
 * calling thread and hands the bitmap to the app executor for saveJpeg. saveJpeg posts
 * shareSavedFile back to the UI thread, which calls shareFile. Every capture uses one fixed file
 * name, so each one replaces the previous file.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.io.FileOutputStream;

public class ScreenCapture {

    /**
     * Renders source into an ARGB bitmap, optionally adds the logo and the inset, then saves and
     * shares it in the background. The toast is shown even when source is null, and then nothing
     * else happens.
     */
    public static void takeScreenshot(View source,View inset, boolean showLogo) {
        Aplicacion.instance.showResourceMessage(R.string.proceso_largo,Toast.LENGTH_LONG);
        if (source!=null) {
            Bitmap screenshot = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(screenshot);
            canvas.save();
            source.draw(canvas);
            canvas.restore();

            // Overlay the app icon and name in the top-left corner
            if(showLogo) {
                canvas.save();
                Bitmap logo = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.ic_launcher);
                canvas.drawBitmap(logo, 0, 0, null);
                canvas.restore();
                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Text size is 20 scaled by screenDensity, so 40 px at density 2.
                textPaint.setTextSize(20 * Aplicacion.instance.settings.screenDensity);
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                textPaint.setColor(0xFFFF0000);
                Rect textBounds = new Rect();
                // 8 is the caption's length. The measured height puts the baseline at half the
                // icon height plus half the text height, roughly centring the caption on the icon,
                // and x leaves a gap of a quarter icon width. With a 48 px icon and 20 px text
                // height: x = 48 + 12 = 60, y = 24 + 10 = 34.
                textPaint.getTextBounds("OruxMaps", 0, 8, textBounds);
                canvas.drawText("OruxMaps", logo.getWidth() + logo.getWidth() / 4, logo.getHeight() / 2 + textBounds.height() / 2, textPaint);
            }

            // The zero-size check keeps createBitmap from throwing when the inset is hidden or not
            // yet measured.
            if (inset!=null && inset.getWidth()>0 && inset.getHeight()>0) {
                // RGB_565 has no alpha channel, so transparent areas of the inset come out opaque.
                Bitmap insetBitmap = Bitmap.createBitmap(inset.getWidth(), inset.getHeight(), Bitmap.Config.RGB_565);
                Canvas insetCanvas = new Canvas(insetBitmap);
                insetCanvas.save();
                inset.draw(insetCanvas);
                insetCanvas.restore();
                // Places the inset 5 dp in from the left and bottom edges. At density 2 with a 200
                // px tall capture and a 50 px inset, y = 200 - 10 - 50 = 140.
                canvas.drawBitmap(insetBitmap, 5 * Aplicacion.instance.settings.screenDensity, screenshot.getHeight() - 5 * Aplicacion.instance.settings.screenDensity - insetBitmap.getHeight(), null);
            }
            File rd ;
            // Up to API 19 the file goes to the configured photos directory and shareFile passes a
            // file URI. Newer versions use a private files subdirectory shared through
            // FileProvider. The two version checks must agree so the URI type fits the location.
            if (Build.VERSION.SDK_INT<=19) {
                rd = new File(Aplicacion.instance.settings.dirPhotos);
            } else {
                rd = new File(Aplicacion.instance.getFilesDir(), "shared/");
            }
            // The mkdirs result is ignored. If the directory is missing, opening the stream in
            // saveJpeg throws, and the failure message is shown.
            rd.mkdirs();

            final File imageFile = new File(rd, "OM_SCREENSHOT.jpg");
            if (imageFile.exists()) {
                imageFile.delete();
            }

            // Compression and the disk write run on the executor. This method does not touch the
            // bitmap again after the handoff.
            Aplicacion.instance.getExecutor().execute(() -> {
                saveJpeg(imageFile,screenshot) ;
            });
        }
    }

    public static void shareFile(final File imageFile) {

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.setType("image/*");
        Uri uri=null;
        if (Build.VERSION.SDK_INT<=19) {
            uri = Uri.fromFile(imageFile);
        } else {
            try {
                // If the URI cannot be built, the exception is swallowed and uri stays null, so
                // the share still starts with a null stream extra.
                uri = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmaps.provider", imageFile);
            } catch (Exception e) {}
        }

        // The recipient is the current profile's app_email preference, or an empty string when it
        // is unset.
        intent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).getString("app_email", "")});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, Aplicacion.instance.getString(R.string.share_capture));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // setFlags clears every flag set so far and leaves NEW_TASK, which starting an activity
        // from a non-activity context needs. The read grant is added afterwards, so it is kept.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            Aplicacion.instance.startActivity(intent);
        } catch (Exception e) {
            Aplicacion.instance.showResourceMessage(R.string.error,Toast.LENGTH_LONG);
        }

    }

    public static void saveJpeg(final File imageFile,final Bitmap b) {
        try {
            try (final FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
                // JPEG quality 95 on the 0 to 100 scale.
                b.compress(Bitmap.CompressFormat.JPEG, 95, fileOutputStream);
            }
            // Sharing follows only a completed write. An exception from opening, compressing or
            // closing the stream shows the failure message instead.
            Aplicacion.instance.showResourceMessage(R.string.screen_capture_ok,Toast.LENGTH_LONG);
            Aplicacion.instance.runOnUiThread(() -> shareSavedFile(imageFile));

        } catch (Exception e) {
            Aplicacion.instance.showResourceMessage(R.string.screen_capture_ko,Toast.LENGTH_LONG);
        }
    }

    public static void shareSavedFile(File imageFile){
        shareFile(imageFile);
    }

}
