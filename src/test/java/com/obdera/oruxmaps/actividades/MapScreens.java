package com.obdera.oruxmaps.actividades;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Helpers of the map screens' tests: the app's start, waiting on background work, finding a view by its text. */
final class MapScreens {
    private MapScreens() {
    }

    /** Waits until the application's start-up (run on its executor, at least three seconds) is over. */
    static Aplicacion started() throws InterruptedException {
        await(() -> Aplicacion.instance.getState() == Aplicacion.InitState.INICIADA);
        return Aplicacion.instance;
    }

    /**
     * Waits for the app's background saves: a fix that comes while the recorded track is being
     * saved is dropped, and a user's fixes seconds apart find the save done.
     */
    static void awaitSaves() throws InterruptedException {
        java.util.concurrent.ThreadPoolExecutor saves = (java.util.concurrent.ThreadPoolExecutor) Aplicacion.instance.getExecutor();
        for (int i = 0; i < 6000 && (saves.getActiveCount() > 0 || !saves.getQueue().isEmpty()); i++) {
            Thread.sleep(10);
        }
    }

    /** Runs the main looper (its clock moving on with real time) until the condition holds (at most 60 s). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The text of the latest toast (the app's toasts carry their own text view), or null. */
    static String toast() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView()).getText().toString();
    }

    /** The first view under root whose text starts with the given text, or null. */
    static TextView withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
