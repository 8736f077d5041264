/*
 * Posts a one-off report about the device and app to a fixed endpoint as a UTF-8 URL-encoded form:
 * the phone model, the Android release, the app version code, the given serial and the current
 * time.
 */
package com.obdera.oruxmaps.tinyloc;

import android.os.Build;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.utilidades.StringUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpInform {
	private static final String URL = "http://www.maps-app.example/tracelogs/registrator.php";

	public static void submitStackTraces(String serial) {
		try {
			AppStatus context = AppStatus.getInstance();
			String modelo = Build.MODEL;
			String version = Build.VERSION.RELEASE;
			// versionCode is turned into its decimal text for the form.
			String appVer = String.valueOf(context.versionCode);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(URL);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("phone_model", modelo));
			nvps.add(new BasicNameValuePair("android_version", version));
			nvps.add(new BasicNameValuePair("app_version", appVer));
			nvps.add(new BasicNameValuePair("serial", serial));

			nvps.add(new BasicNameValuePair("date", StringUtilities.hora.format(new Date())));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			// The response is not read, and any exception from building or sending the request is
			// caught and dropped, so callers get no result.
			httpClient.execute(httpPost);
		} catch (Exception e) {
		}
	}
}
