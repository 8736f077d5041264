/*
 * Serialises a list of form items with Gson, as the form builder stores them, and reads them back
 * with FormPrinter.fromString. Each read item becomes a field through ItemToForm, the fields go
 * into a FormSection inside a ViewManager, and the test fills two of them, validates the form and
 * prints it. Two more tests cover how the reader treats unknown kinds and text that is not JSON,
 * and how a field with no value fails validation.
 */
package com.obdera.oruxmaps.modelo.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.Gson;
import com.obdera.oruxmaps.Start;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.FormField;
import unnamed.FormSection;
import unnamed.ViewManager;

/** A waypoint type's form as the form builder stores it (Gson of its items), read back, filled and printed. */
@RunWith(RobolectricTestRunner.class)

public class WaypointFormTest {

    @Test
    public void builtFormIsReadFilledAndPrinted() {
        List<Item<?>> items = new ArrayList<>();
        items.add(new Item<>(Item.TIPO.TEXT, "species", null));
        items.add(new Item<>(Item.TIPO.INTEGER, "count", 3));
        items.add(new Item<>(Item.TIPO.CHECKBOX, "seen", true));
        // A ListItem with the choices small and big and "big" selected.
        items.add(new Item.ListItem("size", "big", new String[]{"small", "big"}));
        String json = new Gson().toJson(items);

        List<Item> read = FormPrinter.fromString(json);
        assertEquals(4, read.size());
        // The list item comes back with the SELECTOR type.
        assertEquals(Item.TIPO.SELECTOR, read.get(3).type);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewManager form = new ViewManager();
        FormSection section = new FormSection(activity, "Bird");
        for (Item item : read) section.add(ItemToForm.translate(activity, item));
        form.addSection(section);
        // Builds the section's views before the test writes into the field containers by child
        // index (0 is species, 2 is seen).
        section.getView();
        ((EditText) ((FormField) section.getChildren().get(0)).getFieldContainer()).setText("heron");
        ((CheckBox) ((FormField) section.getChildren().get(2)).getFieldContainer()).setChecked(false);

        assertTrue(form.isValidInput());
        // Printing puts the section title on one line, then "name -> value" for each field in item
        // order: the typed text, the untouched 3, the unticked box and the selected choice.
        assertEquals("Bird\nspecies -> heron\ncount -> 3\nseen -> false\nsize -> big\n", FormPrinter.print(form));
    }

    @Test
    public void unknownKindsAreSkippedAndBadJsonGivesWhatWasRead() {
        // Of the four entries, only "a" comes back: the AUDIO kind, the entry with no type and
        // even the valid "d" after them are left out.
        List<Item> read = FormPrinter.fromString("[{\"type\":\"TEXT\",\"name\":\"a\"},{\"type\":\"AUDIO\",\"name\":\"b\"},{\"name\":\"c\"},{\"type\":\"TEXT\",\"name\":\"d\"}]");
        assertEquals(1, read.size());
        assertEquals("a", read.get(0).name);
        // Text that is not JSON gives an empty list, not an exception.
        assertTrue(FormPrinter.fromString("not json").isEmpty());
    }

    @Test
    public void requiredEmptyFieldFailsValidation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewManager form = new ViewManager();
        FormSection section = new FormSection(activity, "T");
        section.add(new unnamed.EditTextItem(activity, "k", "K", null, true, android.text.InputType.TYPE_CLASS_TEXT, null));
        form.addSection(section);
        // The field has no value yet, so the form fails validation until setValue fills key "k".
        assertFalse(form.isValidInput());
        form.setValue("k", "x");
        assertTrue(form.isValidInput());
    }
}
