/*
 * Fetches and parses a WMS capabilities document off the UI thread for ActivityWmsCreation,
 * writing the result and its layer names and titles straight into the activity's fields. Back on
 * the UI thread it dismisses the progress dialog. It then either enables layer selection and opens
 * the dialog, or clears the selection state and shows an error.
 */
package com.obdera.oruxmaps.actividades;

import android.os.AsyncTask;
import android.widget.Toast;

import com.obdera.oruxmaps.R;

import unnamed.Toast2;
import unnamed.WmsCapabilitiesParser;

public class WmsLayerTask extends AsyncTask<String, Void, Boolean> {
	private final ActivityWmsCreation activity;
	
	public WmsLayerTask(ActivityWmsCreation activity) {
		this.activity = activity;
	}
	
	@Override
	public Boolean doInBackground(String... params) {
		try {
			activity.wmsParams = WmsCapabilitiesParser.fetchCapabilities(params[0], params[1], params[2], false);
		} catch (Exception e) {
			// Any failure of the first attempt is retried once with the last flag set to true.
			try {
				activity.wmsParams = WmsCapabilitiesParser.fetchCapabilities(params[0], params[1], params[2], true);
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
		}
							
		if (activity.wmsParams != null) {
			activity.layerNames = WmsCapabilitiesParser.getLayerNames(activity.wmsParams, false);
			activity.layerTitles = WmsCapabilitiesParser.getLayerNames(activity.wmsParams, true);
			return true;
		} else {
			return false;
		}	
	}

	@Override
	public void onPostExecute(Boolean result) {
		
		activity.dismissDialogSafely();
		if (result) {
			if (activity.layerNames != null && activity.layerNames.length > 0) {
				activity.layersButton.setEnabled(true);
				// The dialog is skipped while pausedOnOldApi is set.
				if (!activity.pausedOnOldApi)
					activity.showLayerDialog(1);
			} else {						
				activity.layersButton.setEnabled(false);
				activity.layersButton.setText("");
				activity.testButton.setEnabled(false);
				activity.canSave = false;
				Toast2.makeText(activity.app, R.string.err_nolayers, Toast.LENGTH_LONG).show();
			}
		} else {
			activity.layersButton.setEnabled(false);
			activity.layersButton.setText("");
			activity.testButton.setEnabled(false);
			activity.canSave = false;
			Toast2.makeText(activity.app, R.string.err_wms, Toast.LENGTH_LONG).show();
		}
	}

}
