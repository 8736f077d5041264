/*
 * Starts a send chooser for a bug report whose body lists each name-value pair as name-->value on
 * its own line; a null or empty list does nothing.
 */
package com.obdera.oruxmaps.utilidades;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.obdera.oruxmaps.R;

import java.util.List;

import org.apache.http.NameValuePair;

public class EnviarCorreo {

	public static final String bugmail = "bugreport@bugs.example";

	public static void enviar(List<NameValuePair> nvps, Activity activity) {
		if (nvps != null && nvps.size() > 0) {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/xml");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { bugmail });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "OruxMaps bug report");
			StringBuilder sb = new StringBuilder();
			for (NameValuePair pv : nvps) {
				sb.append(pv.getName()).append("-->").append(pv.getValue()).append("\n");
			}
			emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
			try {
				activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.sending)));

			} catch (Exception e) {
				// Shown when no activity can take the intent or starting it fails.
				Toast.makeText(activity, R.string.msg_err_mail, Toast.LENGTH_LONG).show();
			}
		}

	}
}
