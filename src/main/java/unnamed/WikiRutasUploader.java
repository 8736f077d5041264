/*
 * Uploads a GPX file as a multipart post on a new thread per call, with user and password
 * URL-encoded into the query string. Responses go to a string handler on the given Handler using
 * ISO-8859-1, and cancel closes the client's connections.
 */
package unnamed;

import android.os.Handler;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;

public class WikiRutasUploader {

	public final RequestHelper client;

	public WikiRutasUploader(Handler mHandler) {
		client = new RequestHelper(RequestHelper.stringHandler(mHandler, "ISO-8859-1"));
	}

    public void uploadGpx(String user, String password, File file) {
        HashMap<String,String> formulario=new HashMap<>();
        HashMap<String,File> files=new HashMap<>();
        files.put("gpx", file);
        String credentials = "";
        // If encoding throws, credentials stays empty and the upload is still sent without them.
        try {
            credentials = String.format("&username=%s&password=%s", URLEncoder.encode(user, "UTF-8"),
                    URLEncoder.encode(password, "UTF-8"));
        } catch (Exception e) {}
        postInBackground("https://www.wikirutas.es/api/uploadtrack.asp?clave=YOUR_API_KEY" + credentials, formulario, files);
    }

    public final void postInBackground(final String url, final HashMap<String,String> postdata, final HashMap<String,File> files){
		new Thread(){
			@Override
			public void run(){
				client.postWithFiles(url, null, null,null, postdata, files);
			}
		}.start();
    }

    public void cancel() {
        client.closeAll();
    }
}
