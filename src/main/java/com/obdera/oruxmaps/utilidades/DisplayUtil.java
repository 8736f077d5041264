/*
 * Reads the default display's rotation and size for an activity; setRotation also locks the
 * activity to the orientation it is currently shown in.
 */
package com.obdera.oruxmaps.utilidades;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.Display;

import com.obdera.oruxmaps.actividades.AppStatus;

public class DisplayUtil {

	@SuppressWarnings("deprecation")
	public static int setRotation(Activity act) {
		Display d = act.getWindowManager().getDefaultDisplay();
		int anchoPantalla = d.getWidth();
		int altoPantalla = d.getHeight();
		int anguloRotacionPantalla = 0;
		if (AppStatus.getInstance().versionAndroid > 7)
			anguloRotacionPantalla = VersionWrapper.displayRotation(d);
		else {
			if (anchoPantalla > altoPantalla)
				anguloRotacionPantalla = 90;
		}

		// In landscape, an angle above 90 locks to reverse landscape; in portrait, an angle of 90
		// or 180 locks to reverse portrait.
		if (anchoPantalla > altoPantalla) {
			if (anguloRotacionPantalla > 90)
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			else
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			if (anguloRotacionPantalla == 90 || anguloRotacionPantalla == 180)
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			else
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		return anguloRotacionPantalla;
	}

	@SuppressWarnings("deprecation")
	public static int getRotation(Activity act) {
		Display d = act.getWindowManager().getDefaultDisplay();
		int anchoPantalla = d.getWidth();
		int altoPantalla = d.getHeight();
		int anguloRotacionPantalla = 0;
		if (AppStatus.getInstance().versionAndroid > 7)
			anguloRotacionPantalla = VersionWrapper.displayRotation(d);
		else {
			if (anchoPantalla > altoPantalla)
				anguloRotacionPantalla = 90;
		}
		return anguloRotacionPantalla;
	}

}
