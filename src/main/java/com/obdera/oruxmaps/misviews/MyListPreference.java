/*
 * A ListPreference whose summary shows the static summary text followed by the chosen entry's
 * label in bold coloured HTML, using up to five lines. setValue rebuilds html and, if a summary
 * view is already bound, updates it at once. onBindView keeps that view in tv and applies html.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.preference.ListPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MyListPreference extends ListPreference {
    public TextView tv;
    public String html;

    public MyListPreference(Context context) {
        super(context);
    }

    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);

        // tv is kept so that later setValue calls can refresh the summary without a rebind.
        tv = (TextView) view.findViewById(android.R.id.summary);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setMaxLines(5);
            if (html != null)
                tv.setText(Html.fromHtml(html));
            else
                tv.setText(Html.fromHtml(""));
        }
    }

    @Override
    public void setValue(String value) {
        // A null value is ignored, leaving the previous value and html in place.
        if (value != null) {
            super.setValue(value);
            if (getEntry() != null) {
                html = (getSummary() != null) ? getSummary().toString() : "";
                // Example: summary "Units" and entry "Metric" give "Units<br />" followed by the
                // coloured "(Metric)"; an empty summary adds no leading break.
                html += (html.length() > 0) ? "<br />" : "";
                html += "<font color=\"#bedf06\"><b>(" + getEntry() + ")</b></font>";
                if (tv != null)
                    tv.setText(Html.fromHtml(html));
            }
        }
    }
}
