package unnamed;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class GpxUploader {

	public final Handler handler;
	
	public GpxUploader(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Copies until end of stream in 1 KB chunks and closes neither stream; the caller owns both.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] bytes = new byte[1024];
		int n;
		while ((n = is.read(bytes)) != -1) {
			os.write(bytes, 0, n);
		}
	}

    
    public void onStart(){
    	
    }

	/**
	 * A null argument is ignored and a failing close is swallowed, so cleanup never throws.
	 */
	public static void closeQuietly(Closeable is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Sends one file as a multipart/form-data POST. The params go into the query string, not the
	 * body. Returns the response body on HTTP 200, the status message otherwise, and the exception
	 * message on any failure, so it never throws.
	 */
	public static String uploadMultipart(
			String URL,
			File f,
			String basicAuth, //null = no auth, else it is authorization string
			String paramName, //name of parameter of file dataPart
			// true if file has to be .gz
			boolean compress, 
			Map<String, String> params) {
		final String boundary = "hdjHJHjhaKJHkjahkjhsHksdHkdjh";
		final String twoHyphens = "--";
		final String eol = "\r\n";
		HttpURLConnection conn = null;
		OutputStream outStream = null;
		FileInputStream fis = null;

		try {     
			// add params to query string
			boolean first = URL.contains("?") ? false : true;
			for (String param : params.keySet()) {
				URL += (first?"?":"&") + param + "=" + URLEncoder.encode(params.get(param),"UTF-8");
				first = false;
			}

			URL url = new URL(URL);
			ConnectionSetup.prepare();
			conn = (HttpURLConnection) url.openConnection();

			// Allow Inputs & Outputs
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Enable POST method
			conn.setRequestMethod("POST");

			if (basicAuth!=null) {

				// Basic Authentification (encoding in Base64)
				String authString = Base64Util.encode(basicAuth.getBytes("UTF-8"));
				conn.setRequestProperty("Authorization", "Basic " + authString);

			}

			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setRequestProperty("User-Agent", "OruxMaps");

			outStream = conn.getOutputStream();

			// ADD FIRST FIELD (data part)
			// we need boundary for each field
			outStream.write((twoHyphens + boundary + eol).getBytes());

			// configure name & filename of the file
			String filename = f.getName();
			// add extra .gz for filename
			String filenameModified = (compress)?filename + ".gz":filename;
			outStream.write(("content-disposition: form-data; " 
					+ "name=\""+paramName+"\"; " 
					+ "filename=\"" + filenameModified + "\"" + eol).getBytes());

			// set content type and some new lines  (empty line separate headers from the data)
			outStream.write( ("Content-Type: application/octet-stream" + eol + eol).getBytes());

			// create buffered file for reading thru it
			fis = new FileInputStream(f);
			BufferedInputStream ins = new BufferedInputStream(fis, 20*1024);

			// Write the data block, gzipped if requested
			outStream.flush();
			if (compress) {
				GZIPOutputStream goutstream = new GZIPOutputStream(outStream, 1024 );
				copyStream(ins, goutstream);
				goutstream.flush();
				// finish() writes the gzip trailer without closing outStream, so the closing
				// boundary can still be written after it.
				goutstream.finish();
			} else {
				copyStream(ins, outStream);
			}

			// End of data block
			// and set the end as we think it is last parameter
			outStream.write((eol + twoHyphens + boundary + twoHyphens + eol).getBytes());

			// flush buffers and close all streams
			outStream.flush();
			closeQuietly(ins);
			closeQuietly(outStream);

			// if result isn't HTTP_OK (200) - return error message
			if (conn.getResponseCode()!=HttpURLConnection.HTTP_OK) {
				return conn.getResponseMessage();
			} else {

				// Reading response
				InputStream is = conn.getInputStream();

				// Converting Bytestream to String...
				StringBuilder sb = new StringBuilder();
				if (is != null) {
					String line;
					boolean firstLine = true;
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					// Lines are joined with "\n", so a trailing newline in the response is
					// dropped.
					while ((line = reader.readLine()) != null) {
						// append NEWLINE to all lines but the first
						if (firstLine)
							firstLine = false;
						else
							sb.append("\n");
						sb.append(line);
					}
					is.close();
				}
				return sb.toString();
			}

		} catch (Exception e) {
			// error occured, return exception message.
			closeQuietly(fis);
			closeQuietly(outStream);
			if (conn != null) {
				conn.disconnect();
			}
			return e.getMessage();
		}
	}

	/**
	 * Uploads on a new thread, always gzipped, with the file under the field "file". The result
	 * string goes to the handler as Message.obj, or is dropped if there is no handler.
	 */
	public final void uploadInBackground(
			final String url, 
			final String basicAuth,
			final File file,
			final Map<String, String> params) {

		Thread tr = new Thread() {

			@Override
			public void run() {
				String result = upload(url, file,basicAuth,"file",true,params);
				if (getHandler(GpxUploader.this) != null) {
			 		Message m = getHandler(GpxUploader.this).obtainMessage();
		            m.obj = result;
		            m.sendToTarget();
				}
			}
		};
		tr.start();
		// uplod in background
	}

    /**
     * Description and tags are sent only when non-empty. Visibility is always put, so a null value
     * makes encoding fail and that failure message becomes the result.
     */
    public void uploadGpx(String username, String password, String tags,String description,String visibility,File gpxFile) {
		Map<String, String> params = new HashMap<String, String>();
		// Optional: 
		if (description!=null && description.length()>0)
			params.put("description",description);
		if (tags!=null && tags.length()>0)
			params.put("tags",tags);
		// Required
		params.put("visibility", visibility); 
		
		// Launch upload
		uploadInBackground(
				"https://api.openstreetmap.org/api/0.6/gpx/create",
				username+":"+password, 
				gpxFile,
				params);    	
    } 
    public static String upload(
			String URL,
			File f,
			String basicAuth,
			String paramName, //name of parameter of file dataPart
			boolean compress, 
			Map<String, String> params) {
    	return uploadMultipart(URL, f,basicAuth,paramName,compress,params);
    }

	public static Handler getHandler(GpxUploader uploader) {
		return uploader.handler;
	}
}
