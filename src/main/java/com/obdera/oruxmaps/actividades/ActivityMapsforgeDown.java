/*
 * Browses a map download listing in a WebView and turns taps on .map, .zip or .ghz links into
 * confirmed background downloads. onCreate loads the intent's url, or a built-in listing when
 * there is none. setupWebView installs a client whose two shouldOverrideUrlLoading overloads both
 * route through handleDownloadLink. On confirmation, startDownload hands the link to a job service
 * on Android O and later, or broadcasts it to a receiver on older releases.
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import unnamed.ConfirmDialog;

public class ActivityMapsforgeDown extends MiSherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_help);
		setActionBarHome();
		WebView webView = findViewById(R.id.webkit);
		setupWebView(webView);
		String url = getIntent().getStringExtra("url");
		if (url == null) {
			url = "https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/v4/";
		}
		webView.loadUrl(url);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}


	public final void setupWebView(WebView webView) {
		webView.getSettings().setUserAgentString("Mozilla/5.0 Google");
		webView.setWebViewClient(new WebViewClient() {

			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				// Older WebViews call this string overload and newer ones the request overload
				// below; both share the same link test.
				return handleDownloadLink(uri) || super.shouldOverrideUrlLoading(view, url);
			}

			public final boolean handleDownloadLink(Uri uri) {
				// Only the path is tested, so a query string after the extension does not hide it.
				// Returning true stops the WebView from navigating to the file itself.
				if (uri.getPath().endsWith(".map") || uri.getPath().endsWith(".zip") || uri.getPath().endsWith(".ghz")){
					ConfirmDialog cd = ConfirmDialog.newInstance(getString(R.string.down_map, uri.getLastPathSegment()) + "\n\n" + getString(R.string.bg_task), false);
					cd.setOkListener(() -> {
						downloadFromUri(uri);
					});
					cd.show(getSupportFragmentManager().beginTransaction(), "", true);
					return true;
				} else return false;
			}


			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				Uri uri = request.getUrl();
				return handleDownloadLink(uri) || super.shouldOverrideUrlLoading(view, request);
			}

			private void downloadFromUri(Uri uri) {
				startDownload(uri.toString());
			}
		});
	}

	public final void startDownload(String url) {
		// Android O and later use the job intent service and older releases the wakeful receiver,
		// matching the dispatch below.
		Intent iUpdater = new Intent(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? SimpleJobIntentServiceDownload.class : MyWakefulReceiver.class);
		iUpdater.putExtra("notification", 33);
		iUpdater.putExtra("istheme", false);
		iUpdater.putExtra("url", url);
		// True only when this screen was opened with that exact listing url; the default listing
		// gives false.
		iUpdater.putExtra("isgraphhopper", "https://www.oruxmaps.com/graphhopper/".equals(this.getIntent().getStringExtra("url")));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			SimpleJobIntentServiceDownload.enqueue(iUpdater);
		} else {
			Aplicacion.instance.sendBroadcast(iUpdater);
		}
	}


}
