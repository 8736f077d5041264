/*
 * Extends EditTextPreference so its summary row shows the preference's summary and, on a new line,
 * the current text in bold colored HTML, using up to five lines. setText builds that string and
 * pushes it to the bound summary view if there is one, and onBindView keeps a reference to the
 * row's summary view and applies the stored string when the row is bound.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MyEditTextPreference extends EditTextPreference {
    public String summary;		
    public TextView summaryView;

    public MyEditTextPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }
    public MyEditTextPreference(Context context,AttributeSet attrs) {
        super(context, attrs);
    }
    public MyEditTextPreference(Context context) {
        super(context);
    }
    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        // The view is kept so setText can update the summary without waiting for another bind.
        this.summaryView = (TextView) view.findViewById(android.R.id.summary);
        if (this.summaryView != null) {
            this.summaryView.setVisibility(View.VISIBLE);
            this.summaryView.setMaxLines(5);
            // Before any non-null setText the summary is null, so the row shows empty text.
            if (this.summary != null)
                this.summaryView.setText(Html.fromHtml(this.summary));
            else
                this.summaryView.setText(Html.fromHtml(""));
        }
    }
    @Override
    public void setText(String text) {
        super.setText(text);
        // A null text leaves the previous summary as it is.
        if (text != null) {
            // appends the current text to the summary
            this.summary = (this.getSummary() != null ? this.getSummary().toString() : "");
            this.summary += (this.summary.length() > 0) ? "<br />" : "";
            this.summary += "<font color=\"#bedf06\"><b>(" + text + ")</b></font>";
            if (this.summaryView != null) { 
                this.summaryView.setText(Html.fromHtml(this.summary));
            }
        }
    }

}
