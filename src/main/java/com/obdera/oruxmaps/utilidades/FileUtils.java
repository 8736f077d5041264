/*
 * Filename filters that match by case-insensitive ending: filterTracks accepts gpx, kml, kmz and
 * loc, and filterGPX accepts only gpx.
 */
package com.obdera.oruxmaps.utilidades;

import java.io.File;
import java.io.FilenameFilter;

public class FileUtils {
	public static FilenameFilter filterTracks=new FilenameFilter() {
		public boolean accept(File dir, String filename) {
			String mifilename=filename.toLowerCase();
			return  mifilename.endsWith("gpx")
				|| mifilename.endsWith("kml") 
				|| mifilename.endsWith("kmz")
				|| mifilename.endsWith("loc");
		}
	};
	
	public static FilenameFilter filterGPX=new FilenameFilter() {
		public boolean accept(File dir, String filename) {
			return  filename.toLowerCase().endsWith("gpx");
		}
	};
}
