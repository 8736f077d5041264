/*
 * Opens the about screen, its changelog and the older about dialog, and pages through the
 * tutorial. Each screen is built by Robolectric after Screens.started() has the app running. A
 * screen that another one opens is built from the intent that was recorded when it was started,
 * and each closing button is checked by whether its activity is finishing.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import unnamed.DashMiscTutorialFragment;
import unnamed.TutorialFragment;
import unnamed.TutorialMenuFragment;
import unnamed.TutorialPageFourFragment;
import unnamed.TutorialPageThreeFragment;

/** The about screen with its changelog, the older about dialog, and the tutorial paged through. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreensTest {

    @Test
    public void aboutOpensTheChangelog() {
        Screens.started();
        Aplicacion app = Aplicacion.instance;
        ActivityAcercade about = Robolectric.buildActivity(ActivityAcercade.class, new Intent(app, ActivityAcercade.class)).setup().get();
        // Only the Id: prefix of msg2 is checked.
        assertTrue(((TextView) about.findViewById(R.id.msg2)).getText().toString().startsWith("Id: "));
        about.findViewById(R.id.button1).performClick();
        // Pressing button1 both records the changelog's start and finishes the about screen; both
        // are checked here.
        Intent changelog = shadowOf(about).getNextStartedActivity();
        assertEquals(DialogActivityChangelog.class.getName(), changelog.getComponent().getClassName());
        assertTrue(about.isFinishing());

        Activity log = Robolectric.buildActivity(DialogActivityChangelog.class, changelog).setup().get();
        String text = ((TextView) log.findViewById(R.id.acercade_texto)).getText().toString();
        // Every entry of the Changelog string array must appear somewhere in the dialog's text.
        for (String entry : app.getResources().getStringArray(R.array.Changelog)) assertTrue(entry, text.contains(entry));
        log.findViewById(R.id.acercade_enlace).performClick();
        assertTrue(log.isFinishing());

        Activity older = Robolectric.buildActivity(DialogActivityAcercade.class, new Intent(app, DialogActivityAcercade.class)).setup().get();
        older.findViewById(R.id.acercade_cerrar).performClick();
        assertTrue(older.isFinishing());
    }

    @Test
    public void tutorialPagesThrough() {
        Screens.started();
        Aplicacion app = Aplicacion.instance;
        ActivityTuto tuto = Robolectric.buildActivity(ActivityTuto.class, new Intent(app, ActivityTuto.class)).setup().get();
        Class<?>[] pages = {TutorialFragment.class, TutorialMenuFragment.class, TutorialPageThreeFragment.class,
                TutorialPageFourFragment.class, DashMiscTutorialFragment.class};
        // Menu item 102 moves one page forward. With five pages, the fifth press comes on the last
        // page, and the check after the loop shows it stays there.
        for (int i = 0; i < pages.length; i++) {
            assertEquals(pages[i], page(tuto).getClass());
            assertNotNull(page(tuto).getView());
            tuto.onOptionsItemSelected(new RoboMenuItem(102));
            // Idles so the page change the menu item posted runs before the next check.
            ShadowLooper.idleMainLooper();
        }
        assertEquals(DashMiscTutorialFragment.class, page(tuto).getClass());
        // Item 101 goes back one page, from the fifth page to TutorialPageFourFragment. Item 103
        // then starts another activity and finishes the tutorial.
        tuto.onOptionsItemSelected(new RoboMenuItem(101));
        ShadowLooper.idleMainLooper();
        assertEquals(TutorialPageFourFragment.class, page(tuto).getClass());
        tuto.onOptionsItemSelected(new RoboMenuItem(103));
        assertNotNull(shadowOf(tuto).getNextStartedActivity());
        assertTrue(tuto.isFinishing());

        Activity dialog = Robolectric.buildActivity(DialogActivityTutorial.class, new Intent(app, DialogActivityTutorial.class)).setup().get();
        dialog.findViewById(R.id.button2).performClick();
        assertTrue(dialog.isFinishing());
    }

    /**
     * Pending fragment transactions run first, so the fragment tagged tag is the page just
     * switched to rather than the one before it.
     */
    private static Fragment page(ActivityTuto tuto) {
        tuto.getSupportFragmentManager().executePendingTransactions();
        return tuto.getSupportFragmentManager().findFragmentByTag("tag");
    }
}
