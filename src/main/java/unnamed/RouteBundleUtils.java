package unnamed;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class RouteBundleUtils {

	/**
	 * Stores the current track, its added POIs and the other loaded tracks in a bundle.
	 * 
	 * @param b bundle to write to
	 * @param current current track
	 * @param routes all loaded tracks
	 */
	public static void saveRoute(Bundle b, Track current, List<Track> routes) {
		// A track with a database id is saved by id; otherwise its sourcePath is saved and later read
		// back as a file name whose last three characters pick the loader format.
		if (current.dbId > -1) {
			b.putLong("ruta", current.dbId);
		} else {
			if (current.sourcePath != null)
				b.putString("rutaFile", current.sourcePath);
		}
		StringBuilder sb = new StringBuilder();
		for (Waypoint3 wp : current.getWaypoints()) {
			// Skips waypoints with no database id and those stored under the current track itself,
			// which come back when the track is reloaded. Only other added POIs are listed.
			if (wp.dbId <= -1 || (wp.trackId == current.dbId && wp.trackId != -1))
				continue;
			sb.append(wp.dbId).append("|");
		}
		if (sb.length() > 0) {
			// Drops the trailing '|'. The key is written only when at least one id was collected.
			sb.deleteCharAt(sb.length() - 1);
			b.putString("poi_added", sb.toString());
		}
		List<String> relations = new ArrayList<String>();
		List<Long> relations_l = new ArrayList<Long>();
		for (Track s : routes) {
			if (s == current)
				continue;
			if (s.dbId < 0)
				relations.add(s.sourcePath);
			else
				relations_l.add(s.dbId);
		}
		long[] relations_la = new long[relations_l.size()];
		for (int i = 0; i < relations_la.length; i++) {
			relations_la[i] = relations_l.get(i);
		}
		// Both keys are always written, possibly as empty arrays. "ruta2" holds the sourcePaths of
		// file tracks and "rutaFile2" holds database ids, and restoreRoute reads them under the
		// same names.
		b.putStringArray("ruta2", relations.toArray(new String[relations.size()]));
		b.putLongArray("rutaFile2", relations_la);

	}

	public static List<Track> restoreRoute(Bundle b) {
		Track ruta = null;
		List<Track> routes = new ArrayList<Track>();
		long iddb = b.getLong("ruta", -1);
		if (iddb > -1) {
			ruta = TrackDatabase.getInstance().loadTrack(iddb, true, true, true, false);
		} else {
			String rutafile = b.getString("rutaFile");
			if (rutafile != null) {
				// The extension is taken from the last three characters, so a name shorter than
				// three characters throws.
				ruta = TrackLoader.load(rutafile, null, rutafile.substring(rutafile.length() - 3, rutafile.length()).toLowerCase(), true);
			}
		}
		String poiAdded = b.getString("poi_added");
		if (poiAdded != null && poiAdded.length() > 0) {
			String[] poiAddedA = poiAdded.split("\\|");
			List<Long> poiIds = new ArrayList<Long>();
			for (String s : poiAddedA) {
				// Entries that do not parse as a long are dropped silently.
				try {
					poiIds.add(Long.parseLong(s));
				} catch (Exception nfe) {
				}
			}
			long[] poiIdsA = new long[poiIds.size()];
			for (int i = 0; i < poiIdsA.length; i++) {
				poiIdsA[i] = poiIds.get(i);
			}
			// Added POIs are restored even when the main track could not be loaded, on a new empty
			// Track.
			if (ruta == null)
				ruta = new Track();
			ruta.assignCategories(poiIdsA, false);
		}
		if (ruta != null) {
			ruta.updateCumulativeDistances(false);
			String[] relations = b.getStringArray("ruta2");
			long[] relations_l = b.getLongArray("rutaFile2");
			if (relations != null && relations.length > 0) {
				for (String r : relations) {
					if (r != null) {
						Track ext = TrackLoader.load(r, null, r.substring(r.length() - 3), false);
						if (ext != null)
							routes.add(ext);
					}
				}
			}
			if (relations_l != null && relations_l.length > 0) {
				for (long r : relations_l) {
					if (r > -1) {
						Track ext = TrackDatabase.getInstance().loadTrack(r, false, true, true, true);
						if (ext != null)
							routes.add(ext);
					}
				}
			}
			// The main track is always added last. If there is neither a main track nor any POIs,
			// the list is empty and the other tracks are not loaded.
			routes.add(ruta);
		}
		return routes;
	}

}
