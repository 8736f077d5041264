/*
 * Drives the form builder and then the form screen under Robolectric. The first test fills the
 * builder's fields and clicks its add button, then takes the "form" string from the builder's
 * result intent and hands it unchanged to the form screen. It fills that screen and checks the
 * text in its reply. The second test checks that a number field with a decimal default brings up
 * an error dialog and adds no row. Both tests call Screens.started() before they read
 * Aplicacion.instance.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.FormField;

/** A waypoint type's form built in the form builder, then filled in the form screen, which returns the data. */
@RunWith(RobolectricTestRunner.class)
public class FormScreensTest {

    @Test
    public void builtFormIsFilledAndReturned() {
        // Called before anything else in the test, and Aplicacion.instance is read only after it.
        Screens.started();
        Aplicacion app = Aplicacion.instance;
        ActivityFormBuilder builder = Robolectric.buildActivity(ActivityFormBuilder.class,
                new Intent(app, ActivityFormBuilder.class).putExtra("tipoWpt", "Bird")).setup().get();
        ((EditText) builder.findViewById(R.id.et_nombre)).setText("species");
        // No type radio is checked before this first add, so "species" takes the builder's
        // starting type; the form screen later has an EditText for it.
        builder.findViewById(R.id.bt_add).performClick();
        ((RadioButton) builder.findViewById(R.id.rb_tx_number)).setChecked(true);
        ((EditText) builder.findViewById(R.id.et_nombre)).setText("count");
        ((EditText) builder.findViewById(R.id.et_def_val)).setText("3");
        // Number type with default "3", which later comes back unchanged because the screen never
        // edits it.
        builder.findViewById(R.id.bt_add).performClick();
        ((EditText) builder.findViewById(R.id.et_nombre)).setText("count");
        builder.findViewById(R.id.bt_add).performClick(); // a repeated name is refused
        ((RadioButton) builder.findViewById(R.id.rb_checkbox)).setChecked(true);
        ((EditText) builder.findViewById(R.id.et_nombre)).setText("seen");
        builder.findViewById(R.id.bt_add).performClick();
        // Three rows, not four: species, count and seen; the second "count" never became a row.
        assertEquals(3, ((ListView) builder.findViewById(R.id.listView)).getAdapter().getCount());
        // Create ends the builder with RESULT_OK and the built form as the "form" extra read just
        // below.
        builder.findViewById(R.id.bt_create).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(builder).getResultCode());
        String form = shadowOf(builder).getResultIntent().getStringExtra("form");

        // The builder's string is passed on as it is; "Bird" is given here as the title, as it was
        // given to the builder as the type.
        ActivityForm screen = Robolectric.buildActivity(ActivityForm.class, new Intent(app, ActivityForm.class)
                .putExtra("form", form).putExtra("test", false).putExtra("title", "Bird")).setup().get();
        ((EditText) ((FormField) screen.getFormController().getSections().get(0).getChildren().get(0)).getFieldContainer()).setText("heron");
        // Menu item id 100 is the one that finishes the screen with its data, as the asserts after
        // it show.
        screen.onOptionsItemSelected(new RoboMenuItem(100));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The first line is "Bird", then one "name -> value" line per field in the order they were
        // added: the typed "heron", the default 3, and false for the checkbox that was never
        // ticked.
        assertEquals("Bird\nspecies -> heron\ncount -> 3\nseen -> false\n", shadowOf(screen).getResultIntent().getStringExtra("data"));
    }

    @Test
    public void aNumberFieldWithADecimalDefaultIsRefusedWithAMessage() {
        Screens.started();
        Aplicacion app = Aplicacion.instance;
        ActivityFormBuilder builder = Robolectric.buildActivity(ActivityFormBuilder.class,
                new Intent(app, ActivityFormBuilder.class).putExtra("tipoWpt", "Bird")).setup().get();
        ((RadioButton) builder.findViewById(R.id.rb_tx_number)).setChecked(true);
        ((EditText) builder.findViewById(R.id.et_nombre)).setText("count");
        ((EditText) builder.findViewById(R.id.et_def_val)).setText("2.5");
        builder.findViewById(R.id.bt_add).performClick();
        // Idling the main looper runs the pending work, so the dialog is showing before
        // getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.form_wrong_default),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The refused field leaves the list empty.
        assertEquals(0, ((ListView) builder.findViewById(R.id.listView)).getAdapter().getCount());
    }
}
