/*
 * Turns a ListPreference into a multi-choice list whose saved value joins the chosen entry values
 * with " , ". When the dialog is built, the saved value is split and matched back onto a flag
 * array, checkbox clicks update those flags, and on OK the flags are joined and saved again.
 * setValue also builds an HTML summary with the saved value under the normal summary, and
 * onBindView shows it in the row's summary view with up to five lines.
 */
package com.obdera.oruxmaps.misviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

public class ListPreferenceMultiSelect extends ListPreference {

	/**
	 * One flag per entry: index i is true when entry value i is selected. It is sized to the
	 * entries here and replaced by setEntries.
	 */
	public boolean[] mClickedDialogEntryIndices;
	public String summary;		
	public TextView summaryView;

	public ListPreferenceMultiSelect(Context context) {
		this(context, null);
	}

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
		// initialize the boolean array with the length of the entries.
		this.mClickedDialogEntryIndices = new boolean[this.getEntries() != null ? this.getEntries().length : 0];
	}

	/**
	 * Returns null for null or empty input, otherwise splits on the exact " , " separator, so "a ,
	 * b" gives ["a", "b"]; the value is cast to String.
	 */
	public static String[] splitValues(CharSequence value) {
		if (value == null)
			return null;
		else if ("".equals(value))
			return null;
		return ((String) value).split(" , ");
	}

	/**
	 * Restores checked state from persisted value.
	 */
	public final void restoreChecked() {
		// Clears all flags, then sets flags for persisted values found among the entry values.
		// Unknown values are ignored.
		Arrays.fill(mClickedDialogEntryIndices, false);
		CharSequence[] entryValues = this.getEntryValues();
		String[] values = splitValues(this.getValue());
		if (values != null) {
			for (String val : values) {
				// Pieces are trimmed before matching, and each one marks at most the first entry
				// value equal to it.
				String v = val.trim();
				for (int i = 0; i < entryValues.length; i++) {
					CharSequence entry = entryValues[i];
					if (entry.equals(v)) {
						mClickedDialogEntryIndices[i] = true;
						break;
					}
				}
			}
		}
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		this.summaryView = (TextView) view.findViewById(android.R.id.summary);
		if (this.summaryView != null) {
			this.summaryView.setVisibility(View.VISIBLE);
			this.summaryView.setMaxLines(5);
			if (this.summary != null)
				this.summaryView.setText(Html.fromHtml(this.summary));
			else
				this.summaryView.setText(Html.fromHtml(""));
		}
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		CharSequence[] entryValues = this.getEntryValues();
		if (positiveResult && entryValues != null) {
			StringBuffer value = new StringBuffer();
			for (int i=0; i<entryValues.length; i++) {
				if (this.mClickedDialogEntryIndices[i]) {
					// Every chosen value is followed by the separator, so with a and c chosen the
					// buffer holds "a , c , ".
					value.append(entryValues[i]).append(" , ");
				}
			}
			// The listener receives the buffer, still ending in the separator, before it is
			// trimmed.
			if (this.callChangeListener(value)) {
				String val = value.toString();
				// Drops the final three-character " , ", so "a , c , " becomes "a , c"; when
				// nothing is chosen the empty string is saved.
				if (val.length() > 0)
					val = val.substring(0,  val.length() - 3);
				this.setValue(val);
			}
		}
	}

	@Override
	public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = this.getEntries();
		CharSequence[] entryValues = this.getEntryValues();
		if (entries == null  ||  entryValues == null  ||  entries.length != entryValues.length) {
			throw new IllegalStateException(
					"ListPreference requires an entries array and an entryValues array which are both the same length");
		} 
		// The saved state must be loaded into the flags before the dialog uses them, and passing
		// the same array lets setItemChecked write the user's clicks into it.
		restoreChecked();
		builder.setMultiChoiceItems(entries, this.mClickedDialogEntryIndices,
				(dialog, which, val) -> setItemChecked(dialog, which, val));
	}


	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
		// New entries reset every flag to false and resize the array to match.
		this.mClickedDialogEntryIndices = new boolean[entries.length];
	}

	private void setItemChecked(DialogInterface dialog, int which, boolean val) {
		this.mClickedDialogEntryIndices[which] = val;
	}

	@Override
	public void setValue(String text) {
		super.setValue(text);
		if (text != null) {
			// appends the current value to the summary
			this.summary = (this.getSummary() != null ? this.getSummary().toString() : "");
			this.summary += (this.summary.length() > 0) ? "<br />" : "";
			this.summary += "<font color=\"#bedf06\"><b>(" + text + ")</b></font>";
			// If the row is not bound yet, onBindView applies the stored summary later.
			if (this.summaryView != null) { 
				this.summaryView.setText(Html.fromHtml(this.summary));
			}
		}
	}

}
