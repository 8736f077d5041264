/*
 * HTTP client for the BASE_URL site that logs in, saves a track's basic data and uploads a track
 * file. login keeps the first cookie the server sets, and saveTrackData and uploadTrackFile send
 * that cookie back, so they depend on a successful login first. saveTrackData returns the server's
 * track id, which uploadTrackFile takes as idtrack. Each request builds and closes its own client.
 * The async variants run the call on a new thread and report to the handler: login sends 1 or 3,
 * upload 5 or 6, and save 7 or 8 with the id in arg1.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TrackSyncClient {

	public final String BASE_URL = "https://www.openxplora.com";
	public final Handler handler;
	/**
	 * Set by login and added to a fresh cookie store on each later request.
	 */
	public Cookie sessionCookie;
	
	public TrackSyncClient(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Lines are joined without separators, so "a\nb" comes back as "ab"; the platform default
	 * charset is used, and on an IOException the text read so far is returned.
	 */
	public static String readStream(InputStream in) {
		StringBuilder sb = new StringBuilder();
	    BufferedReader r = null;;
	    try {
	        r = new BufferedReader(new InputStreamReader(in));
	        String line;
	        while ((line = r.readLine()) != null) {
	            sb.append(line);
	        }
	    } catch (IOException e1) {
			e1.printStackTrace();
		} finally {
	    	if ( r != null )
		    	try {
					r.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    }
	    return sb.toString();
	}

	public void saveTrackAsync(final String nombre,final String descripcion,final int idModalidad, final int idDificultad, final int idCircular) {
		new Thread() {
			@Override
			public void run() {
				int idTrack = saveTrackData(nombre, descripcion, idModalidad, idDificultad, idCircular);
				Message m = handler.obtainMessage();
				// A non-negative id gives what 7, a failure gives 8; arg1 carries the id, which is
				// -1 on failure.
				m.what=(idTrack>-1)?7:8;
				m.arg1=idTrack;
				m.sendToTarget();
			}
		}.start();
	}
	
	public final boolean login(String user, String pw) {

		CloseableHttpClient httpclient = null;
	    String resp;
	      
		try {
			
			HttpPost httppost = new HttpPost(BASE_URL + "/action/loginProcess");
		    
			
			// Expect-continue is disabled, so the body is sent without waiting for an interim
			// server reply.
			httpclient = HttpClients.custom().useSystemProperties().setDefaultRequestConfig(RequestConfig.custom().setExpectContinueEnabled(false).build()).build(); 
			HttpClientContext httpContext = HttpClientContext.create();
		    httpContext.setCookieStore(new BasicCookieStore());
		    httppost.setHeader("Accept-Encoding", "gzip,deflate");
		    httppost.setHeader("Accept-Language", "en-us,es-es;q=0.8,es;q=0.5,en;q=0.3");
		    
		    // Add your data
		    List<NameValuePair> nvp = new ArrayList<NameValuePair>(2+3);
			nvp.add(new BasicNameValuePair("j_username", user));
		    nvp.add(new BasicNameValuePair("j_password", pw));
	    	
	    	httppost.setEntity(new UrlEncodedFormEntity(nvp));
	    	
	    	// Execute HTTP Post Request
		    HttpResponse response = httpclient.execute(httppost, httpContext);
		    // obtenemos la cookie...
		    sessionCookie = httpContext.getCookieStore().getCookies().get(0);
		    
			resp = EntityUtils.toString(response.getEntity());
	        
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				httpclient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	    // Success is judged only by the absence of an error class marker in the returned page.
	    return !resp.contains("class=\"error\"");
		
	}

	
	public final int saveTrackData (final String nombre,final String descripcion,final int idModalidad, final int idDificultad, final int idCircular) {

		// Stays -1 unless the server answers with success "ok".
		int idTrack = -1;
		CloseableHttpClient httpclient = null;
	    try {
	    	
        	httpclient = HttpClients.custom().useSystemProperties().setDefaultRequestConfig(RequestConfig.custom().setExpectContinueEnabled(false).build()).build();
	        
 			HttpPost httppost = new HttpPost(BASE_URL + "/action/rest/guardarDatosBasicosTrack");
	    	
	    	httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
	    	httppost.setHeader("Accept","text/html");
	    	httppost.setHeader("Content-Language","en-US");
			httppost.setHeader("Keep-Alive","90");
            
            HttpClientContext httpContext = HttpClientContext.create();
            // Each call starts with an empty store that holds only the session cookie from login.
            httpContext.setCookieStore(new BasicCookieStore());
            
            // obtenemos la cookie de la sesion logueada
            httpContext.getCookieStore().addCookie(sessionCookie);
            
		    // creamos los parametros
		    List<NameValuePair> nvp = new ArrayList<NameValuePair>(2+3);
			    
			    nvp.add(new BasicNameValuePair("titulo", nombre));
			    nvp.add(new BasicNameValuePair("descripcion", descripcion));
			    nvp.add(new BasicNameValuePair("idModalidad",String.valueOf(idModalidad)));
			    nvp.add(new BasicNameValuePair("idDificultad",String.valueOf(idDificultad)));
			    nvp.add(new BasicNameValuePair("idCircular",String.valueOf(idCircular)));
			    
			    httppost.setEntity(new UrlEncodedFormEntity(nvp));
			    
			    // hacemos la llamada
			    HttpResponse resp = httpclient.execute(httppost,httpContext);
		    
			    HttpEntity resEntity = resp.getEntity();
		        if (resEntity != null) {
		        	String respStr = EntityUtils.toString(resEntity);
		        	// The body is parsed first as an array and then as an object, and the later
		        	// parse wins; for [{"success":"ok","idTrack":"42"}] only the array parse works
		        	// and 42 is returned. If both fail, json stays null and the exception from
		        	// getString is caught below, leaving -1.
		        	JSONObject json = null;
        			try {
						json = new JSONArray(respStr).getJSONObject(0);
					} catch (Exception ignore) {
						// the answer may not be an array
					}	
        			try {
						json = new JSONObject(respStr);
					} catch (Exception ignore) {
						// the answer may not be a single object
					}	
        			
        		    String success = json.getString("success");
        		    // The id is parsed before success is checked, so a non-numeric idTrack yields
        		    // -1 even when success is "ok".
        		    int parsedId = Integer.valueOf(json.getString("idTrack"));
        		    if ("ok".equals(success)) {
        		    	idTrack = parsedId;
        		    }
			        
		        }
	    } catch (IOException e) {
	    	e.printStackTrace();
	    } catch (Exception ex) {
	    	// any other failure leaves idTrack at -1
	    } finally {
	    	try {
				httpclient.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	  
	    return idTrack;
	    
	}

	public void loginAsync(final String user,final String pw) {
		new Thread() {
			@Override
			public void run() {
				boolean logged = login(user, pw);
				// 1 means login succeeded, 3 means it failed.
				handler.sendEmptyMessage(logged?1:3);
			}
		}.start();
	}
	
	public void uploadTrackAsync(final String trackFile,final String idtrack) {
		new Thread() {
			@Override
			public void run() {
				int estado = uploadTrackFile(trackFile, idtrack);
				// Only 0 counts as success and sends 5; every negative code sends 6.
				handler.sendEmptyMessage((estado>-1)?5:6);
			}
		}.start();
		
	}
	
	/**
	 * @return -3 conexión no realizada, -2 error en el envío del fichero, -1 error inesperado 
	 */
	public final int uploadTrackFile(String trackFile, String idtrack) {

		File trackF = new File(trackFile);
        
		// The client and multipart body are built outside any try, and the file is only read when
		// the request executes.
		CloseableHttpClient httpclient = HttpClients.custom().useSystemProperties().setDefaultRequestConfig(RequestConfig.custom().setExpectContinueEnabled(false).build()).build();
        
        HttpClientContext httpContext = HttpClientContext.create();
        httpContext.setCookieStore(new BasicCookieStore());
        
        // obtenemos la cookie de la sesion logueada
        httpContext.getCookieStore().addCookie(sessionCookie);
        
        
		HttpPost httppost = new HttpPost(BASE_URL + "/action/rest/uploadTrack.single");

        MultipartEntityBuilder mpe = MultipartEntityBuilder.create();
        mpe.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        mpe.addBinaryBody("file", trackF);
        mpe.addTextBody("idTrack", idtrack);

		httppost.setEntity(mpe.build());
		
		// Execute HTTP Post Request
		HttpResponse resp;
    	try {
			// A failure to execute closes the client here and returns -3, because the later
			// finally is not reached on this path.
			resp = httpclient.execute(httppost,httpContext);
		} catch (IOException e) {
			try {
				httpclient.close();
			} catch (IOException ignore) {
				ignore.printStackTrace();
			}
			return -3;
		}

		try {
			// the server's answer is checked for the rejection message and an error status
			boolean rechazado = readStream(resp.getEntity().getContent()).contains("El fichero enviado no se reconoce");
			// Either the rejection text or a status of 400 or more gives -2; for example a 404, or
			// a 200 whose body holds the rejection text, both return -2, while a plain 200 returns
			// 0.
			if (rechazado || resp.getStatusLine().getStatusCode() >= 400) {
				return -2;
			}
			return 0;
		} catch (IllegalStateException e) {
			return -3;
		} catch (IOException e) {
			return -2;
		} catch (Exception e) {
			return -1;
		} finally {
			try {
				httpclient.close();
			} catch (IOException ignore) {
				ignore.printStackTrace();
			}
		}

	}

	public void reset() {
	}

}
