/*
 * Recomputes a track's altitudes off the UI thread for the altitude dialog. doInBackground reloads
 * the track by id, applies the chosen method and recomputes the track's stats, and onPostExecute
 * hands the result back to the activity's form.
 */
package com.obdera.oruxmaps.actividades;

import android.os.AsyncTask;

import com.obdera.oruxmaps.R;

import unnamed.AltitudeCalculator;
import unnamed.Track;
import unnamed.TrackDatabase;

public class AltitudeTask extends AsyncTask<Track, Void, Track> {
	public final ActivityRutaCreation activity;
	public final boolean demChecked;
	public final boolean alternativeChecked;
	public final boolean filterChecked;
	public final String filterValue;
	public final boolean persisted;

	@Override
	public Track doInBackground(Track... args) {
		boolean result = false;
		Track track = TrackDatabase.getInstance().loadTrack(args[0].dbId, false, true, true, false);
		if (track != null) {
			// The options are checked in the order DEM, alternative, filter, then the default
			// calculation. A DEM request without DEM data shows an error and leaves result false.
			if (demChecked) {
				if (AltitudeCalculator.hasDem(track)) {
					result = AltitudeCalculator.applyDem(track, true, true);
				} else {
					activity.showToastResIdAsync(R.string.err_dem);
				}
			} else if (alternativeChecked) {
				result = AltitudeCalculator.computeAltitudes(track, true, true, true);
			} else if (filterChecked) {
				// filterValue is the spinner text and must parse as an integer.
				AltitudeCalculator.smooth(track, Integer.parseInt(filterValue));
				result = true;
			} else {
				result = AltitudeCalculator.computeAltitudes(track, false, true, true);
			}
		}
		// A cancelled or failed run returns null, which onPostExecute reports as an error.
		if (result && !isCancelled()) {
			if(activity.app.settings.altitudeFilter) {
				AltitudeCalculator.applyFilter(track);
			}
			else
			{
				track.recomputeStats(true, true);
			}
			track.setPersisted(persisted);
			ActivityRutaCreation.setRefreshNeeded(activity, true);
			return track;
		}
		return null;
	}

	@Override
	public void onPostExecute(Track tk) {
		activity.dismissDialogSafely();

		if (tk != null) {
			activity.showToastResIdAsync(R.string.altitude_ok);
			// The form is refilled only if the activity is not finishing.
			if (!activity.isFinishing()) ActivityRutaCreation.setTrackAndFill(activity, tk);
		} else {

 
			activity.showToastResIdAsync(R.string.err_altitude);
		}

	}

	public AltitudeTask(ActivityRutaCreation activity, boolean demChecked, boolean alternativeChecked,
			boolean filterChecked, String filterValue, boolean persisted) {
		super();
		this.activity = activity;
		this.demChecked = demChecked;
		this.alternativeChecked = alternativeChecked;
		this.filterChecked = filterChecked;
		this.filterValue = filterValue;
		this.persisted = persisted;
	}
}
