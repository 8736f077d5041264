/*
 * About screen: shows the install ID and a message with clickable links, splits the height among
 * three sections once the layout is measured, and offers changelog and close buttons, each of
 * which finishes the activity.
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import unnamed.LinkMovementHelper;

public class ActivityAcercade extends MiSherlockFragmentActivity {
	/**
	 * The about screen finishes after the changelog starts, so going back does not return here.
	 */
	private void openChangelog(View v) {
		Intent myIntent = new Intent(ActivityAcercade.this, DialogActivityChangelog.class);
		startActivity(myIntent);
		finish();
	}
	/**
	 * Suppressed because the stored-theme variant is called instead of super.onCreate.
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreateWithStoredTheme(icicle, R.style.ThemeAndroidDevelopers);
		setContentView(R.layout.dialog_activity_acercade);
		resetActionBar();
		final TextView tv = ((TextView) findViewById(R.id.msg2));
		tv.setText("Id: " + Aplicacion.instance.getInstallId());

		TextView messageText = (TextView) findViewById(R.id.tv_acercade);

		SpannableString fullMessage = new SpannableString(getString(R.string.msg_acercade,
				getString(R.string.website), 
				getString(R.string.author), 
				getString(R.string.designer),
				getString(R.string.libraries), 
				getString(R.string.licence)));
		messageText.setText(fullMessage);
		messageText.setAutoLinkMask(-1);
		// The movement method makes link spans in the text respond to taps.
		messageText.setMovementMethod(LinkMovementHelper.getInstance());
		Linkify.addLinks(fullMessage, Linkify.ALL);
	
		final LinearLayout main = (LinearLayout) findViewById(R.id.Ll_main);
		final RelativeLayout Rl1 = (RelativeLayout) findViewById(R.id.Rl_1);
		final ScrollView Sv_1 = (ScrollView) findViewById(R.id.Sv_1);
		final LinearLayout Ll_2 = (LinearLayout) findViewById(R.id.Ll_2);
		
	    ViewTreeObserver vto = main.getViewTreeObserver(); 
	    ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() { 
	            @Override
	            public boolean onPreDraw() {
	            	// Waits until main has been measured. With a height of 800, parts is 200: top
	            	// 200, scroll view 400, bottom 200. Integer division gives the scroll view any
	            	// remainder, for example 403 of 803.
	            	if (main.getMeasuredHeight()>0) {
	            		int height = main.getMeasuredHeight();
	            		int parts = height/4;
		                ViewGroup.LayoutParams lp = Rl1.getLayoutParams();
		                lp.height=parts;
		                Rl1.setLayoutParams(lp);
		                
		                lp = Sv_1.getLayoutParams();
		                lp.height = height-parts*2;
		                Sv_1.setLayoutParams(lp);
		                
		                lp = Ll_2.getLayoutParams();
		                lp.height = parts;
		                Ll_2.setLayoutParams(lp);

		                // Removed after the first measured pass so the sizes are set once.
		                main.getViewTreeObserver().removeOnPreDrawListener(this); 
	            	}
                // Returning false cancels the current draw; the next pass draws with the new
                // heights.
                return false; 
	            }};
        vto.addOnPreDrawListener(listener); 

		Button changelogButton = (Button) findViewById(R.id.button1);
		changelogButton.setOnClickListener(this::openChangelog);
		Button closeButton = (Button) findViewById(R.id.button2);
		closeButton.setOnClickListener(v -> closeActivity(v));
	}
	
	private void closeActivity(View v) {
		finish();
	}

}
