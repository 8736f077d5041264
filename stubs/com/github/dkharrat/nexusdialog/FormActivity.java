package com.github.dkharrat.nexusdialog;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import unnamed.FormSection;
import unnamed.ViewManager;

/**
 * Stand-in for NexusDialog's FormActivity (not served): a screen that builds its form in
 * initForm() through getFormController() and shows the sections one under the other.
 */
public abstract class FormActivity extends AppCompatActivity {
    private final ViewManager controller = new ViewManager();

    /** Adds the form's sections to the controller. */
    public abstract void initForm();

    public ViewManager getFormController() {
        return controller;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(container);
        setContentView(scroll);
        initForm();
        for (FormSection section : controller.getSections()) container.addView(section.getView());
    }
}
