package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the showcase library's step sequence (uk.co.deanwild:materialshowcaseview is not
 * served). start() shows the steps one after another as plain dialogs with the step's text, a
 * next button and a skip button; the finished listener runs after the last step or a skip.
 */
public class MaterialShowcaseSequence {

    private final Activity activity;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private Runnable finishedListener;

    public MaterialShowcaseSequence(Activity activity) {
        this.activity = activity;
    }

    public void setConfig(ShowcaseConfig config) {
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView view) {
        items.add(view);
        return this;
    }

    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText, String skipText) {
        MaterialShowcaseView view = new MaterialShowcaseView();
        view.contentText = content;
        view.dismissText = dismissText;
        view.skipText = skipText;
        return addSequenceItem(view);
    }

    public MaterialShowcaseSequence addSequenceItem(View target, String title, String content, String dismissText, String skipText) {
        return addSequenceItem(target, title + "\n" + content, dismissText, skipText);
    }

    public void setOnSequenceFinishedListener(Runnable listener) {
        this.finishedListener = listener;
    }

    public void start() {
        show(0);
    }

    private void show(final int index) {
        if (index >= items.size() || activity.isFinishing()) {
            if (finishedListener != null) finishedListener.run();
            return;
        }
        MaterialShowcaseView item = items.get(index);
        new AlertDialog.Builder(activity)
                .setMessage(item.contentText)
                .setCancelable(false)
                .setPositiveButton(item.dismissText, (dialog, which) -> show(index + 1))
                .setNegativeButton(item.skipText, (dialog, which) -> show(items.size()))
                .show();
    }
}
