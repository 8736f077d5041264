package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.obdera.oruxmaps.R;

/**
 * Help screen of the older program: shows the page given in the "url" extra (HELP when none).
 */
public class ActivityHelp extends Activity {
	public static final String HELP = "https://www.maps-app.example/help/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_help);
		String url = getIntent().getStringExtra("url");
		WebView webView = (WebView) findViewById(R.id.webkit);
		webView.loadUrl(url != null ? url : HELP);
	}
}
