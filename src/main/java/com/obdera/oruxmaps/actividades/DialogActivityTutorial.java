/*
 * Shows the tutorial as a full-screen, untitled activity styled with the app's configured activity
 * theme. After the layout is inflated, the main container and three nested views go to a pre-draw
 * listener, and the second button gets a close listener bound to this activity.
 */
package com.obdera.oruxmaps.actividades;

import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockActivity;
import com.obdera.oruxmaps.Aplicacion;

import unnamed.AcercadeCloseListener;
import unnamed.AcercadeLayoutListener;

public class DialogActivityTutorial extends SherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView, or the inflated views
		// keep the default theme.
		setTheme(Aplicacion.instance.settings.activityTheme);
		super.onCreate(savedInstanceState);
		// Android only accepts window features before content is set, so this call must stay ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(com.obdera.oruxmaps.R.layout.dialog_activity_tutorial);
		// -1 is MATCH_PARENT for both width and height, so the window fills the screen even under
		// a dialog-style theme.
		getWindow().setLayout(-1, -1);
		
		final LinearLayout Ll_main = (LinearLayout) findViewById(com.obdera.oruxmaps.R.id.Ll_main);
		final RelativeLayout Rl_1 = (RelativeLayout) findViewById(com.obdera.oruxmaps.R.id.Rl_1);
		final ScrollView Sv_1 = (ScrollView) findViewById(com.obdera.oruxmaps.R.id.Sv_1);
		final LinearLayout Ll_2 = (LinearLayout) findViewById(com.obdera.oruxmaps.R.id.Ll_2);
		
		ViewTreeObserver vto = Ll_main.getViewTreeObserver();
		// A pre-draw listener runs after layout and before the first frame, when these views
		// already have measured sizes.
		vto.addOnPreDrawListener(new AcercadeLayoutListener(this, Ll_main, Rl_1, Sv_1, Ll_2));
		
		Button Button2 = (Button) findViewById(com.obdera.oruxmaps.R.id.button2);
		Button2.setOnClickListener(new AcercadeCloseListener(this));
	}
}
