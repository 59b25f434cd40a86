/*
 * Each DownloaDatas call starts a fresh AsyncTask. The task builds the URL from CreateUri with the
 * call's arguments, writes the getPostArgs body when there is one, and parses a 200 answer with
 * AnalysisData on the background thread. It then reports on the main thread to whichever handler
 * is set at that moment. Subclasses supply only the URI, the optional form fields and the parser.
 */
package com.raltaria.shitousdk.data;

import android.os.AsyncTask;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Requests the URI a subclass builds, as a form POST when it gives post arguments and as a GET
 * otherwise, and hands the parsed JSON answer to the handler on the UI thread.
 */
public abstract class HttpJsonFactoryBase<T> {
    /**
     * Read when a task finishes, so a handler set after DownloaDatas still receives that
     * download's outcome; with none set, the outcome is dropped.
     */
    private HttpEventHandler<T> httpEventHandler;

    protected abstract String CreateUri(Object... args);

    /**
     * Null keeps the request a GET; any list, even an empty one, makes it a POST.
     */
    protected ArrayList<NameValuePair> getPostArgs() {
        return null;
    }

    protected abstract T AnalysisData(JsonReader reader) throws IOException;

    public void setHttpEventHandler(HttpEventHandler<T> handler) {
        this.httpEventHandler = handler;
    }

    public void DownloaDatas(Object... args) {
        new DownLoadTast().execute(args);
    }

    private class DownLoadTast extends AsyncTask<Object, Integer, T> {
        /**
         * Cleared only after a 200 answer has been parsed, so a non-200 status, a thrown exception
         * or a parser error all end in HttpFailHandler.
         */
        private boolean mDownerror = true;

        @Override
        protected T doInBackground(Object... params) {
            T result = null;
            try {
                URL url = new URL(CreateUri(params));
                // Characters a URL may not hold, such as braces, are quoted as Android's own client does.
                URI uri = new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null);
                HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
                conn.setConnectTimeout(15000);
                ArrayList<NameValuePair> postArgs = getPostArgs();
                if (postArgs != null) {
                    StringBuilder body = new StringBuilder();
                    for (NameValuePair pair : postArgs) {
                        // Null values go as empty fields, so the pairs (a, "x y") and (b, null)
                        // give the body a=x+y&b=.
                        String value = pair.getValue() == null ? "" : pair.getValue();
                        body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(pair.getName(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(value, "UTF-8"));
                    }
                    // Output mode and content type must be set before getOutputStream connects;
                    // enabling output is what makes the request a POST.
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream os = conn.getOutputStream();
                    os.write(body.toString().getBytes("UTF-8"));
                    os.close();
                }
                if (conn.getResponseCode() == 200) {
                    JsonReader reader = new JsonReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    try {
                        result = AnalysisData(reader);
                    } finally {
                        reader.close();
                    }
                    mDownerror = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(T result) {
            if (httpEventHandler != null) {
                if (!mDownerror) {
                    // The result may still be null if AnalysisData returned null.
                    httpEventHandler.HttpSucessHandler(result);
                } else {
                    httpEventHandler.HttpFailHandler();
                }
            }
        }
    }
}
