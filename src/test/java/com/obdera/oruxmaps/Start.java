package com.obdera.oruxmaps;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import com.obdera.oruxmaps.wearable.WearableMobileListenerService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts one of the three programs as Android would, under Robolectric: the Application of the
 * manifest (or the legacy one), the launcher screen by its intent; waits until the app says it has
 * started, prints the texts on screen and writes target/start-NAME.png. A helper run by hand
 * (README), not one of the tests: mvn -q test -Dtest=Start#phone (or Start#wear, StartLegacy).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The phone program runs under the manifest's Application (Aplicacion).
@Config(qualifiers = "w411dp-h731dp")
public class Start {
    static final String PKG = "com.obdera.oruxmaps";

    @Test public void phone() throws Exception { run("phone", PKG + ".actividades.ActivityMap2", Intent.CATEGORY_LAUNCHER); }

    /**
     * The watch program has no Application of its own: it runs on a plain one, on a round watch screen.
     * Its package is the watch app's, without the phone app's listener service that the host's package lists.
     */
    public static class Watch extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            Shadows.shadowOf(getPackageManager()).removeService(new ComponentName(this, WearableMobileListenerService.class));
        }
    }

    @Test @Config(manifest = "wear/AndroidManifest.xml", application = Watch.class, qualifiers = "w227dp-h227dp-round-watch-hdpi")
    public void wear() throws Exception { run("wear", PKG + ".MainActivity", Intent.CATEGORY_DEFAULT); }

    static void run(String name, String screen, String category) throws Exception {
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(screen).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("The " + name + " program is not built yet: " + screen + " is still excluded from the build.");
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(category).setClassName(app, screen);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        for (int i = 0; i < 300 && !(started(app) && ready(activity)); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName() + (started(app) ? " (started)" : " (start not reported)"));
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** The phone app reports its start through Aplicacion.state; the others are started once shown. */
    static boolean started(Application app) {
        try {
            Object state = app.getClass().getField("state").get(app);
            return state == null || "INICIADA".equals(String.valueOf(state));
        } catch (ReflectiveOperationException e) {
            return true;
        }
    }

    /** The phone app's map says when it is ready (activityReady); other screens are ready once shown. */
    static boolean ready(Activity activity) {
        try {
            return activity.getClass().getField("activityReady").getBoolean(activity);
        } catch (ReflectiveOperationException e) {
            return true;
        }
    }

    static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  text: " + ((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
