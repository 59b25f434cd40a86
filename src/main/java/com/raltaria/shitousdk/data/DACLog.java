/*
 * Sends one DACLogInfo record as a GET request on an AsyncTask and reports the outcome to an
 * IDACLog listener. sendLog() cancels any earlier task, clears mDownerror and starts a new one.
 * The background step formats the fields into a query string, passes it through
 * CommonUtils.encrypt, appends the result to the log URL and checks only the response status.
 * mDownerror, set in the background, decides in onPostExecute whether onIDACLoged or
 * onIDACLogError is called.
 */
package com.raltaria.shitousdk.data;

import android.os.AsyncTask;
import android.os.Environment;

import com.raltaria.shitousdk.utils.CommonUtils;

import java.net.HttpURLConnection;
import java.net.URL;

public class DACLog {
    private IDACLog appDACLogListener;
    String filePath;
    private boolean mDownerror;
    private DownLoadTast mTask;
    private boolean hasSdCard = true;
    private boolean isInterceptDownload = false;
    private DACLogInfo mLogInfo = null;

    public interface IDACLog {
        void onCancle();

        /**
         * code is 5 after a 5xx response and 0 after an exception.
         */
        void onIDACLogError(int code);

        /**
         * Called with code 0 for any status outside the 5xx range.
         */
        void onIDACLoged(int code);
    }

    public DACLog(DACLogInfo obj) {
        this.mLogInfo = obj;
    }

    public void sendLog() {
        cancel();
        this.mDownerror = false;
        this.mTask = new DownLoadTast();
        this.mTask.execute(this.mLogInfo);
    }

    public boolean isDownloadError() {
        return this.mDownerror;
    }

    /**
     * cancel(true) makes AsyncTask skip onPostExecute, so no result callback follows.
     */
    public void cancel() {
        if (this.mTask != null) {
            this.mTask.cancel(true);
            this.mTask = null;
        }
    }

    private class DownLoadTast extends AsyncTask<DACLogInfo, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                hasSdCard = true;
            } else {
                hasSdCard = false;
            }
        }

        @Override
        protected Integer doInBackground(DACLogInfo... params) {
            DACLogInfo logInfo = params[0];
            mDownerror = false;
            Integer ret = 0;
            try {
                String url = "http://log.example/1.html?";
                // model is formatted with %d and every other field with %s, so a null string field
                // appears as "null" in the query.
                String strPath = String.format("model=%d&timestamp=%s&uuid=%s&packet=%s&vername=%s&vercode=%s&osver=%s&sdkver=%s&channel=%s&device=%s", logInfo.model, logInfo.timestamp, logInfo.uuid, logInfo.packet, logInfo.vername, logInfo.vercode, logInfo.osver, logInfo.sdkver, logInfo.channel, logInfo.device);
                String strPath2 = CommonUtils.encrypt(strPath);
                HttpURLConnection conn = (HttpURLConnection) new URL(url + strPath2).openConnection();
                // Bounds only the connect phase at 6 seconds.
                conn.setConnectTimeout(6000);
                conn.connect();
                // Only the status is read; the body is never consumed. For 503 the first character
                // is "5", giving ret 5 and an error, while 404 or 200 leave ret at 0 and count as
                // sent.
                String respondCode = String.valueOf(conn.getResponseCode());
                conn.disconnect();
                if (respondCode != null) {
                    // a 5xx response counts as a failed send
                    if (respondCode.substring(0, 1).equals("5")) {
                        mDownerror = true;
                        ret = 5;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // ret stays 0 here, so the error callback receives 0 rather than 5.
                mDownerror = true;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Integer code) {
            if (appDACLogListener != null) {
                if (!mDownerror) {
                    appDACLogListener.onIDACLoged(code);
                } else {
                    appDACLogListener.onIDACLogError(code);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    private void setInterceptDownload(boolean flag) {
        this.isInterceptDownload = flag;
        if (flag && this.appDACLogListener != null) {
            this.appDACLogListener.onCancle();
        }
    }

    /**
     * Cancels the request and notifies onCancle through the listener.
     */
    public void downLoadCancle() {
        cancel();
        setInterceptDownload(true);
    }

    public void setAppDownloadListener(IDACLog listener) {
        this.appDACLogListener = listener;
    }
}
