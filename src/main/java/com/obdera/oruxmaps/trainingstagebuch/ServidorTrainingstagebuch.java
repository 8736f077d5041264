/*
 * Sends requests to two fixed HTTPS endpoints: a login form with user and password, and a
 * multipart upload of a GPX file with an sso value. Each request runs on its own new thread
 * through one shared RequestHelper. That helper is built with a response handler made from the
 * given Android Handler. cancelaTodo asks the helper to close all requests.
 */
package com.obdera.oruxmaps.trainingstagebuch;

import android.os.Handler;

import unnamed.RequestHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ServidorTrainingstagebuch {
  private final String URL_ADD_GPX = "https://trainingstagebuch.org/file/upload";
  private final String URL_LOGIN = "https://trainingstagebuch.org/login/sso";
  
  private RequestHelper http; 
  
  public ServidorTrainingstagebuch(Handler handler) {
    http = new RequestHelper(RequestHelper.responseHandler(handler));
  }
  
  public void cancelaTodo() {
    http.closeAll();
  }
  
  public void mandaGPX(String sso, File gpx) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("sso", sso);
    params.put("view", "xml");  
    // The GPX goes in the form part named file, next to the fixed fields view=xml and
    // upload_submit=hrm.
    params.put("upload_submit", "hrm");
    HashMap<String, File> files = new HashMap<String, File>();
    files.put("file", gpx);
    launchHttp(URL_ADD_GPX, params, files);
  }
  
  public void logIn(String username, String password) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("user", username);
    params.put("pass", password);
    launchHttp(URL_LOGIN, params);
  }
  
  private void launchHttp(final String url, final HashMap<String, String> params) {
    // Returns at once; the post runs on a new thread, so nothing here reports success or failure
    // to the caller.
    new Thread() {
      @Override
      public void run() {
        http.postForm(url, (String) null, (String) null, (Map<String,String>) null, params, "UTF-8");
      }
    }.start();
  } 
  
  private void launchHttp(final String url, final HashMap<String, String> params, final HashMap<String, File> files) {
    new Thread() {
      @Override
      public void run() {
        http.postWithFiles(url, (String) null, (String) null, (Map<String,String>) null, params, files, "application/octet-stream");
      }
    }.start();
  } 
}
