/*
 * Adds the heart-rate button to the left bar in the ActivityBotonator editor and saves it. It then
 * reloads the profile and builds a bar with ButtonsFactory.create. The test passes when the
 * heart-rate button is the last button on that bar.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.ButtonsFactory;
import unnamed.PreferenceProfiles;

/** The button bars: a button put on the left bar in the bar editor, saved, is on the map's bar. */
@RunWith(RobolectricTestRunner.class)
public class ButtonBarsTest {

    @Test
    public void aButtonPutOnTheLeftBarIsOnTheMapsBar() throws Exception {
        Aplicacion app = MapScreens.started();
        ActivityBotonator editor = Robolectric.buildActivity(ActivityBotonator.class,
                new Intent(app, ActivityBotonator.class)).setup().get();
        // the heart-rate button, then "left"
        editor.buttonsContainer.findViewById(R.id.nav_hrm).performClick();
        editor.findViewById(R.id.Bt_left).performClick();
        // Menu item 2 saves; the positive answer confirms, after which the editor finishes.
        shadowOf(editor).clickMenuItem(2);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());

        // the profile read again, as the map does on its return
        app.settings.leftButtons = new int[0];
        PreferenceProfiles.loadAllPreferences();
        LinearLayout bar = new LinearLayout(editor);
        // The bar is built from the reloaded settings. Its last child must be the button added at
        // the end of the left bar.
        ButtonsFactory.create(editor, bar, null, true, v -> { }, null);
        View last = bar.getChildAt(app.settings.leftButtons.length - 1);
        assertEquals(R.id.nav_hrm, last.getId());
    }
}
