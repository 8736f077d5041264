/*
 * Posts logins and file uploads to one of two training-log services, picked by the flag given at
 * construction. Each request runs on its own new thread, and responses go to the response handler
 * built around the given Android Handler. The upload needs the sso value from a login response, so
 * login must come first.
 */
package unnamed;

import android.os.Handler;

import java.io.File;
import java.util.HashMap;

public class VeloHeroClient {

	public final RequestHelper client;
	public final boolean isVeloHero;

	public VeloHeroClient(Handler handler, boolean isVeloHero) {
		this.isVeloHero = isVeloHero;
		client = new RequestHelper(RequestHelper.responseHandler(handler));
	}

	/**
	 * Returns at once; the form is posted as UTF-8 on a new thread.
	 */
	public final void postFormAsync(final String url, final HashMap<String,String> args) {
		new Thread() {
			public void run() {
				client.postForm(url, null, null, null, args, "UTF-8");
			}
		}.start();
	}

	public final void postMultipartAsync(final String url, final HashMap<String,String> args, final HashMap<String,File> files) {
		new Thread() {
			public void run() {
				client.postWithFiles(url, null, null, null, args, files);
			}
		}.start();
	}

	public void login(String login, String pass) {
		HashMap<String,String> args = new HashMap<String, String>();
		args.put("user", login);
		args.put("pass", pass);
		args.put("view", "xml");
		String url = isVeloHero ? "https://app.velohero.com/sso" : "https://trainingstagebuch.org/login/sso";
		postFormAsync(url, args);
	}

	public void uploadFile(String sso, File file) {
		HashMap<String,String> args = new HashMap<String, String>();
		args.put("sso", sso);
		args.put("view", "xml");
		// The file is sent as the "file" part, with the sso value from login and the fixed upload
		// fields.
		args.put("upload_submit", "hrm");
		HashMap<String,File> files = new HashMap<String, File>();
		files.put("file", file);
		String url = isVeloHero ? "https://app.velohero.com/upload/file" : "https://trainingstagebuch.org/file/upload";
		postMultipartAsync(url, args, files);
	}

	public void cancelRequests() {
		client.closeAll();
	}
}
