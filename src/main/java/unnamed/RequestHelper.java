/*
 * Sends HTTP GET, URL-encoded form POST and multipart file POST requests with Apache HttpClient,
 * and reports the response bodies to Android message handlers. Each public request method goes to
 * sendRequest, which builds a client and request and runs it through execute on the calling
 * thread. Every response, or a made-up 500 response on failure, goes to the ResponseHandler given
 * to the constructor. The static responseHandler and stringHandler build such callbacks, which
 * read the entity and put the text or an error under the "RESPONSE" key of a Message. closeAll can
 * close clients that are still running, using the shared connections list.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolVersion;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RequestHelper {
    /**
     * Receives every response that execute produces, whether real or made up.
     */
    public final ResponseHandler<String> callback;
    /**
     * Clients whose request is still in progress; execute adds and removes them, and both it and
     * closeAll lock on this list.
     */
    public final ArrayList<CloseableHttpClient> connections = new ArrayList<>();

    public RequestHelper(ResponseHandler<String> callback) {
        this.callback = callback;
    }

    /**
     * Reads with the platform default charset; readLine drops line endings and each line gets
     * "\n", so "a\r\nb" becomes "a\nb\n", and an empty stream gives "".
     */
    public static String readStream(final InputStream stream) throws IOException {
        InputStream in = stream;
        BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
        StringBuilder responseSb = new StringBuilder();

        String line;
        while ((line = streamReader.readLine()) != null) {
            responseSb.append(line).append("\n");
        }
        streamReader.close();
        return responseSb.toString();
    }

    public static String readStreamWithCharset(final InputStream stream, final String charset) throws IOException {
        InputStream in = stream;
        BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, charset));
        StringBuilder responseSb = new StringBuilder();

        String line;
        while ((line = streamReader.readLine()) != null) {
            responseSb.append(line).append("\n");
        }
        streamReader.close();
        return responseSb.toString();
    }

    /**
     * Returns the body text, or null when the read fails or there is no entity; the handler is
     * sent the text or an error string instead. With a null handler the Message is filled but
     * never sent.
     */
    public static String sendForString(Handler handler, final String charset, final HttpResponse request) throws IOException {
        Message message;
        if (handler == null) {
            message = new Message();
        } else {
            message = handler.obtainMessage();
        }
        Bundle bundle = new Bundle();
        String responseStr = null;

        // A response with no entity, such as the one execute makes on failure, takes the else
        // branch and reports its reason phrase.
        HttpEntity response = request.getEntity();
        if (response != null) {
            try {
                responseStr = readStreamWithCharset(response.getContent(), charset);

                bundle.putString("RESPONSE", responseStr);
                message.setData(bundle);
                if (handler != null) {
                    handler.sendMessage(message);
                }
            } catch (IOException e) {
                bundle.putString("RESPONSE", "Error - " + e.getMessage());
                message.setData(bundle);
                if (handler != null) {
                    handler.sendMessage(message);
                }
            }

            try {
                // Reads what is left of the entity content so the connection can be released, even
                // after a failed read.
                EntityUtils.consume(response);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            bundle.putString("RESPONSE", "Error - " + request.getStatusLine().getReasonPhrase());
            message.setData(bundle);

            if (handler != null) {
                handler.sendMessage(message);
            }
        }
        return responseStr;
    }

    /**
     * Works the same way as sendForString, but reads with the platform default charset.
     */
    public static String sendForBody(Handler handler, final HttpResponse request) throws IOException {
        Message message;
        if (handler == null) {
            message = new Message();
        } else {
            message = handler.obtainMessage();
        }
        Bundle bundle = new Bundle();

        String responseStr = null;
        HttpEntity response = request.getEntity();
        if (response != null) {
            try {
                responseStr = readStream(response.getContent());

                bundle.putString("RESPONSE", responseStr);
                message.setData(bundle);
                if (handler != null) {
                    handler.sendMessage(message);
                }
            } catch (IOException e) {
                bundle.putString("RESPONSE", "Error - " + e.getMessage());
                message.setData(bundle);
                if (handler != null) {
                    handler.sendMessage(message);
                }
            }

            try {
                EntityUtils.consume(response);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            bundle.putString("RESPONSE", "Error - " + request.getStatusLine().getReasonPhrase());
            message.setData(bundle);

            if (handler != null) {
                handler.sendMessage(message);
            }
        }
        return responseStr;
    }

    /**
     * Takes a snapshot under the lock so that execute's finally block can still remove entries
     * while the close calls run.
     */
    public void closeAll() {
        final ArrayList<CloseableHttpClient> clients = new ArrayList<>();
        synchronized (connections) {
            clients.addAll(connections);
            connections.clear();
        }
        // The close calls run on a new thread so the caller does not wait on network shutdown.
        new Thread() {
            @Override
            public void run() {
                for (CloseableHttpClient closeable : clients) {
                    try {
                        closeable.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Blocks the calling thread until the callback has handled the response.
     */
    public final void execute(final CloseableHttpClient client, final HttpRequestBase request) {
        // Made before the call so the catch block only has to set its reason phrase; with no
        // entity, the handlers report "Error - " plus the exception message.
        BasicHttpResponse e = new BasicHttpResponse(new ProtocolVersion("HTTP_ERROR", 1, 1), 500, "ERROR");
        synchronized (connections) {
            // Registered before the call so closeAll can reach the client while it waits on the
            // server.
            connections.add(client);
        }
        try {
            client.execute(request, callback);
        } catch (Exception exc) {
            try {
                e.setReasonPhrase(exc.getMessage());
                // Failures surface through the callback rather than as exceptions, so callers get
                // exactly one callback per request unless the callback itself throws.
                callback.handleResponse(e);
            } catch (Exception e2) {
                Log.e("oruxmaps", "error http execute");
            }
        } finally {
            // The client is closed and unregistered whether the call succeeded or failed, so each
            // client serves only one request.
            try {
                client.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            synchronized (connections) {
                connections.remove(client);
            }
        }
    }

    public void get(String serverUrl, String user, String passw, Map<String, String> params) {
        // Method 2 is a GET; values and files are not used.
        this.sendRequest(serverUrl, user, passw, params, null, null, 2, "UTF-8");
    }

    public void postWithFiles(String serverUrl, String user, final String passw, final Map<String, String> params, final Map<String, String> values, final Map<String, File> files) {
        this.sendRequest(serverUrl, user, passw, params, values, files, 1, "UTF-8");
    }

    public void postWithFiles(String serverUrl, String user, final String passw, final Map<String, String> params, final Map<String, String> values, final Map<String, File> files, String fileMimeType) {
        // The files use the given MIME type with no charset instead of the default binary type.
        this.sendRequest(serverUrl, user, passw, params, values, files, 1, "UTF-8", ContentType.create(fileMimeType));
    }

    // method 1 sends a body (form or multipart), method 2 a plain request with headers only
    public final void sendRequest(String serverUrl, String user, final String passw, final Map<String, String> params, final Map<String, String> values, Map<String, File> files, int method, String charset) {
        sendRequest(serverUrl, user, passw, params, values, files, method, charset, ContentType.DEFAULT_BINARY);
    }

    public final void sendRequest(String serverUrl, String user, final String passw, final Map<String, String> params, final Map<String, String> values, Map<String, File> files, int method, String charset, ContentType fileType) {
        // Credentials are passed only when both user and password are non-null; otherwise null
        // goes to the factory.
        CloseableHttpClient client = HttpClientFactory.create(serverUrl, user != null && passw != null ? new UsernamePasswordCredentials(user, passw) : null, 20000);
        if (method == 1) {
            HttpPost post = new HttpPost(serverUrl);
            // Entries in params become request headers, not query or body parameters.
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    post.addHeader(entry.getKey(), entry.getValue());
                }
            }
            List<NameValuePair> valueList = null;
            // Without files the body is URL-encoded; with a files map, even an empty one, it is
            // multipart.
            if (files == null) {
                if (values != null && values.size() > 0) {
                    valueList = new ArrayList<>();
                    for (String key : values.keySet()) {
                        // marked keys lose their first 9 characters
                        if (key.startsWith("##orux")) {
                            valueList.add(new BasicNameValuePair(key.substring(9), values.get(key)));
                        } else {
                            valueList.add(new BasicNameValuePair(key, values.get(key)));
                        }
                    }
                }
                // When values is null or empty no entity is set, and the POST goes out with an
                // empty body.
                if (valueList != null) {
                    // The comparison is case-sensitive, so "utf-8" or a null charset makes the
                    // form use ISO-8859-1.
                    post.setEntity(new UrlEncodedFormEntity(valueList, "UTF-8".equals(charset) ? Consts.UTF_8 : Consts.ISO_8859_1));
                }
            } else {
                MultipartEntityBuilder mpe = MultipartEntityBuilder.create();
                ContentType textNonTransfer;
                // Text parts default to UTF-8 here, while the form branch falls back to
                // ISO-8859-1.
                if (charset == null) {
                    textNonTransfer = ContentType.create("text/plain", Consts.UTF_8);
                } else {
                    textNonTransfer = ContentType.create("text/plain", charset);
                }
                // Browser-compatible mode writes the part headers the way a browser's form upload
                // does.
                mpe.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                if (values != null && values.size() > 0) {
                    for (String key : values.keySet()) {
                        // Marked keys are shortened in the same way as in the form branch.
                        if (key.startsWith("##orux")) {
                            mpe.addTextBody(key.substring(9), values.get(key), textNonTransfer);
                        } else {
                            mpe.addTextBody(key, values.get(key), textNonTransfer);
                        }
                    }
                }
                if (files.size() > 0) {
                    for (String key : files.keySet()) {
                        // If adding one file fails it is logged and skipped, so the other files
                        // and text parts are still sent.
                        try {
                            File f = files.get(key);
                            // The file's own name is sent as the part's filename, and the map key
                            // is used as the field name.
                            mpe.addBinaryBody(key, f, fileType, f.getName());
                        } catch (Exception e) {
                            Log.e("oruxmaps-->", "error enviando track");
                        }
                    }
                }
                post.setEntity(mpe.build());
            }
            execute(client, post);
        } else if (method == 2) {
            HttpGet getRequest = new HttpGet(serverUrl);
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    getRequest.addHeader(entry.getKey(), entry.getValue());
                }
            }

            execute(client, getRequest);
        }

    }

    /**
     * Builds a callback for the constructor that reads bodies with the default charset and posts
     * them to messageHandler.
     */
    public static ResponseHandler<String> responseHandler(Handler messageHandler) {
        return request -> sendForBody(messageHandler, request);
    }

    /**
     * Builds a callback that decodes bodies with the given charset, for servers that do not use
     * the platform default.
     */
    public static ResponseHandler<String> stringHandler(Handler messageHandler, final String responseCharset) {
        return request -> sendForString(messageHandler, responseCharset, request);
    }

    /**
     * Posts a URL-encoded form; responseCharset chooses the form's encoding, as described at the
     * setEntity call, not how the response is read.
     */
    public void postForm(String serverUrl, String user, final String passw, Map<String, String> params, Map<String, String> values, String responseCharset) {
        this.sendRequest(serverUrl, user, passw, params, values, null, 1, responseCharset);
    }
}
