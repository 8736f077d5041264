/*
 * Fetches WMTS capabilities in the background for ActivityWmtsCreation. doInBackground turns the
 * header line into entries, adds a user-agent header and stores the parsed config and its layer
 * names on the activity. onPostExecute then runs on the UI thread and closes the progress dialog.
 * If layers were found, it enables the layers button and opens the layer dialog. Otherwise it
 * clears the button and resets layersLoaded so save stays blocked.
 */
package com.obdera.oruxmaps.actividades;

import android.os.AsyncTask;

import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.Map;

import unnamed.HttpRequestUtil;
import unnamed.WmtsParser;

public class WmtsLoadTask extends AsyncTask<String, Void, Boolean> {
	private final ActivityWmtsCreation activity;

	@Override
	public Boolean doInBackground(final String... params) {
		try {
			// params holds url, user, password and header line in the order set by startUrlLoad.
			final String headerLine = params[3];
			final ArrayList<Map.Entry<String, String>> header = HttpRequestUtil.parseParams(headerLine);
			HttpRequestUtil.addUserAgentHeader(header);
			ActivityWmtsCreation.setWmsLayer(this.activity,
					WmtsParser.loadCapabilities(params[0], params[1], params[2], header));
		} catch (Exception error) {
			// Failures report through the activity's async toast helpers, since this runs off the
			// UI thread.
			this.activity.showToastResIdAsync(R.string.err_wmts);
			if (error.getMessage() != null) {
				this.activity.showToastTextAsync(error.getMessage());
			}
			return Boolean.FALSE;
		}
		// A null result from the parser counts as failure even when no exception was thrown.
		if (ActivityWmtsCreation.getWmsLayer(this.activity) != null) {
			ActivityWmtsCreation.setLayerNames(this.activity, WmtsParser.getLayerNames(ActivityWmtsCreation.getWmsLayer(this.activity)));
			return Boolean.TRUE;
		}
		this.activity.showToastResIdAsync(R.string.err_wmts);
		return Boolean.FALSE;
	}

	@Override
	public void onPostExecute(final Boolean param) {
		this.activity.dismissDialogSafely();
		if (param) {
			if (ActivityWmtsCreation.getLayerNames(this.activity) != null && ActivityWmtsCreation.getLayerNames(this.activity).length > 0) {
				ActivityWmtsCreation.getLayersButton(this.activity).setEnabled(true);
				// The dialog is opened only when the activity's pausedOnOldApi flag is false; the
				// button is enabled either way.
				if (!this.activity.pausedOnOldApi) {
					ActivityWmtsCreation.triggerLayerDialog(this.activity, 1);
				}
			} else {
				ActivityWmtsCreation.getLayersButton(this.activity).setEnabled(false);
				ActivityWmtsCreation.getLayersButton(this.activity).setText("");
				ActivityWmtsCreation.setLayersLoaded(this.activity, false);
			}
		} else {
			ActivityWmtsCreation.getLayersButton(this.activity).setEnabled(false);
			ActivityWmtsCreation.getLayersButton(this.activity).setText("");
			ActivityWmtsCreation.setLayersLoaded(this.activity, false);
		}
	}

	public WmtsLoadTask(final ActivityWmtsCreation activity) {
		super();
		this.activity = activity;
	}
}
