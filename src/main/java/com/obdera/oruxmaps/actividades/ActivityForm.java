/*
 * Shows a form built from a serialized description passed in the "form" extra and returns the
 * values entered to the caller. initForm decodes the items with FormPrinter, turns each one into a
 * form element, and adds them all to one section titled by the "title" extra. The save button
 * validates the form and, only when the input is valid, returns the printed values under "data"
 * with RESULT_OK. Home returns RESULT_CANCELED, and in test mode the save button is not shown.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.github.dkharrat.nexusdialog.FormActivity;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.modelo.form.FormPrinter;
import com.obdera.oruxmaps.modelo.form.Item;
import com.obdera.oruxmaps.modelo.form.ItemToForm;

import java.util.List;

import unnamed.FormSection;

public class ActivityForm extends FormActivity {

    public String formData;
    public String formTitle;
    /**
     * Taken from the "test" extra; when true, the save button is hidden, so the form can't return
     * data.
     */
    public boolean testMode;

    // Builds the form section from the serialized form data
    @Override
    public void initForm() {
        // With no "form" extra there is nothing to build, so the activity finishes.
        if (formData == null) {
            finish();
            return;
        }
        List<Item> formItems = FormPrinter.fromString(formData);
        setTitle(formTitle);
        FormSection section = new FormSection(this, formTitle);
        for (Item item : formItems) {
            section.add(ItemToForm.translate(this, item));
        }
        getFormController().addSection(section);
    }

    public boolean finishIfAppNotStarted() {
        if (Aplicacion.instance.getState() != Aplicacion.InitState.INICIADA) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the views created there.
        this.setTheme(Aplicacion.instance.settings.activityTheme);

        formData = getIntent().getStringExtra("form");
        formTitle = getIntent().getStringExtra("title");
        testMode = getIntent().getBooleanExtra("test", false);
        super.onCreate(savedInstanceState);
        if (finishIfAppNotStarted()) return;
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayUseLogoEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!testMode) {
            if (Aplicacion.instance.settings.altIcons) {
                menu.add(0, 100, 0, null).setIcon(R.drawable.botones_bar_guardar_xhdpix).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            } else {
                menu.add(0, 100, 0, null).setIcon(R.drawable.botones_bar_guardar_xhdpi).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        switch (item.getItemId()) {
            case 100:
                // Errors are shown first. If the input is invalid, the activity stays open so the
                // user can correct it.
                getFormController().showValidationErrors();
                if (getFormController().isValidInput()) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("data", FormPrinter.print(getFormController()));
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
                return true;
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
