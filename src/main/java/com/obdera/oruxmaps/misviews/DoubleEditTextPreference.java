/*
 * Edit-text preference that lets a dialog's text through only when it parses as a double;
 * otherwise a toast is shown and super.onDismiss is skipped. Double.parseDouble also accepts
 * surrounding spaces, exponents such as 1e3, and NaN or Infinity.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Toast;

import com.obdera.oruxmaps.R;

import unnamed.Toast2;

public class DoubleEditTextPreference extends MyEditTextPreference {

    public DoubleEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DoubleEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoubleEditTextPreference(Context context) {
        super(context);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // comprobar numero valido
        // si valido, llamar a super.onDismiss(dialog) para que setee el valor
        // si no, un toast con el problema
        try {
            Double.parseDouble(getEditText().getText().toString());
            super.onDismiss(dialog);
        } catch (Exception e) {
            Toast2.makeText(getContext(), R.string.error_longitud, Toast.LENGTH_LONG).show();
        }

	}

}
