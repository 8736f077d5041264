package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import unnamed.Track;

/** The shareable stats screen (opened from the stats screen's share item with the track's id): the track on the last used map, its numbers, the capture shared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureStatsTest {

    @Test
    @Config(qualifiers = "w411dp-h731dp") // a phone's screen: the default one leaves the map no height under the numbers
    public void showsTheTrackOnTheMapWithItsNumbers_sharesTheCapture() {
        Track t = Screens.saveTrack("Ridge walk", Aplicacion.instance.getString(R.string.defaultt), 42.60, -5.60, 42.61, -5.60, 42.62, -5.60);
        ActivityCaptureStats screen = Screens.start(ActivityCaptureStats.class, new Intent().putExtra("track", t.dbId)).get();
        TextView dist = screen.findViewById(R.id.Tv_dist);
        await(() -> dist.getText().length() > 0);
        assertFalse(screen.isFinishing());
        assertTrue(dist.getText().toString(), dist.getText().toString().startsWith(String.format("%.2f", 2.22)));
        assertEquals("Ridge walk", ((TextView) screen.findViewById(R.id.Tv_nombre)).getText().toString());
        await(() -> screen.routeFitted);
        assertEquals(42.61, screen.mapController.getLocation().getLatitude(), 1e-3);
        // the scale's bar drawn over the width it is given (its placeholder colour)
        assertEquals(Aplicacion.instance.getColor(R.color.scale_bar), Screens.pixelAtEndOf(screen, screen.findViewById(R.id.scaleView)));

        screen.onOptionsItemSelected(new RoboMenuItem(30022));
        await(() -> shadowOf(Aplicacion.instance).peekNextStartedActivity() != null);
        Intent share = shadowOf(Aplicacion.instance).getNextStartedActivity();
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }
}
