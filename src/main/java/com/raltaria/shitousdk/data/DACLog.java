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

        void onIDACLogError(int code);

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

    public void cancel() {
        if (this.mTask != null) {
            this.mTask.cancel(true);
            this.mTask = null;
        }
    }

    private class DownLoadTast extends AsyncTask<DACLogInfo, Integer, Integer> {

        @Override // android.os.AsyncTask
        protected void onPreExecute() {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                DACLog.this.hasSdCard = true;
            } else {
                DACLog.this.hasSdCard = false;
            }
        }

        @Override // android.os.AsyncTask
        protected Integer doInBackground(DACLogInfo... params) {
            DACLogInfo logInfo = params[0];
            DACLog.this.mDownerror = false;
            Integer ret = 0;
            try {
                String url = "http://log.example/1.html?";
                String strPath = String.format("model=%d&timestamp=%s&uuid=%s&packet=%s&vername=%s&vercode=%s&osver=%s&sdkver=%s&channel=%s&device=%s", Integer.valueOf(logInfo.model), logInfo.timestamp, logInfo.uuid, logInfo.packet, logInfo.vername, logInfo.vercode, logInfo.osver, logInfo.sdkver, logInfo.channel, logInfo.device);
                String strPath2 = CommonUtils.encrypt(strPath);
                HttpURLConnection conn = (HttpURLConnection) new URL(String.valueOf(url) + strPath2).openConnection();
                conn.setConnectTimeout(6000);
                conn.connect();
                String respondCode = String.valueOf(conn.getResponseCode());
                conn.disconnect();
                if (respondCode != null) {
                    // a 5xx response counts as a failed send
                    if (respondCode.substring(0, 1).equals("5")) {
                        DACLog.this.mDownerror = true;
                        ret = 5;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                DACLog.this.mDownerror = true;
            }
            return ret;
        }

        @Override // android.os.AsyncTask
        protected void onPostExecute(Integer code) {
            if (DACLog.this.appDACLogListener != null) {
                if (!DACLog.this.mDownerror) {
                    DACLog.this.appDACLogListener.onIDACLoged(code.intValue());
                } else {
                    DACLog.this.appDACLogListener.onIDACLogError(code.intValue());
                }
            }
        }

        @Override // android.os.AsyncTask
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

    public void downLoadCancle() {
        cancel();
        setInterceptDownload(true);
    }

    public void setAppDownloadListener(IDACLog listener) {
        this.appDACLogListener = listener;
    }
}
