/*
 * Downloads an update package described by a VersionInfo on a background AsyncTask, checks it
 * against the expected MD5, and unpacks it when it is not an APK, reporting each stage to one
 * IDownLoad listener. downLoad() cancels any running task, resets the error, unzip and intercept
 * flags, then starts a fresh DownLoadTast. onPreExecute records whether external storage is
 * mounted, doInBackground streams the body into a .tmp file and renames it once the hash matches,
 * and onPostExecute picks the listener callback. The fields mDownerror, hasSdCard and
 * isInterceptDownload are shared between the calling thread and the task, and downLoadCancle()
 * stops the copy loop through isInterceptDownload.
 */
package com.raltaria.shitousdk.data;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.raltaria.shitousdk.update.VersionInfo;
import com.raltaria.shitousdk.utils.CommonUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class AppDownload {
    private IDownLoad appDownloadListener;
    /**
     * Final path of the verified file, set in doInBackground as write path + packet name + version
     * name + extension; the bytes are first written to this path plus ".tmp".
     */
    String filePath;
    /**
     * True when the last run failed: set on any exception, MD5 mismatch or unzip failure; read by
     * onPostExecute and isDownloadError().
     */
    private boolean mDownerror;
    private DownLoadTast mTask;
    /**
     * Chosen from the URL's last four characters: false for ".apk" in any letter case, true for
     * anything else, such as ".zip".
     */
    private boolean needUnzip;
    /**
     * Polled by the copy loop after each chunk; downLoadCancle() sets it to stop the loop, and
     * downLoad() clears it for the next run.
     */
    private boolean isInterceptDownload = false;
    /**
     * Written in onPreExecute on the main thread; when false the background step returns null at
     * once and onPostExecute reports onSdcardNotFound.
     */
    private boolean hasSdCard = true;
    private Context mContext = null;
    private VersionInfo mVersionInfo = null;

    /**
     * Progress and completion callbacks arrive on the main thread through onProgressUpdate and
     * onPostExecute; onCancle is called on whichever thread calls downLoadCancle.
     */
    public interface IDownLoad {
        void onCancle();

        void onDownloadError(File file);

        void onDownloaded(File file);

        /**
         * progress is a percentage and speed is bytes per second, both computed in the copy loop.
         */
        void onDownloading(int progress, int speed);

        void onSdcardNotFound();
    }

    public AppDownload(Context context, VersionInfo obj) {
        this.mContext = context;
        this.mVersionInfo = obj;
    }

    /**
     * Cancels any earlier task before starting; the VersionInfo given to the constructor is reused
     * on every call.
     */
    public void downLoad() {
        cancel();
        this.mDownerror = false;
        this.needUnzip = false;
        this.isInterceptDownload = false;
        this.mTask = new DownLoadTast();
        this.mTask.execute(this.mVersionInfo);
    }

    public boolean isDownloadError() {
        return this.mDownerror;
    }

    /**
     * cancel(true) may interrupt the worker thread; AsyncTask then skips onPostExecute, so no
     * completion callback is sent for the cancelled run.
     */
    public void cancel() {
        if (this.mTask != null) {
            this.mTask.cancel(true);
            this.mTask = null;
        }
    }

    private class DownLoadTast extends AsyncTask<VersionInfo, Integer, File> {

        @Override
        protected void onPreExecute() {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                hasSdCard = true;
            } else {
                hasSdCard = false;
            }
        }

        @Override
        protected File doInBackground(VersionInfo... params) {
            if (!hasSdCard) {
                return null;
            }
            VersionInfo verObj = params[0];
            InputStream is = null;
            FileOutputStream fos = null;
            int downloadingCount = 0;
            File resultFile = null;
            long startTime = new Date().getTime();
            int speed = 0;
            String mWritePath = CommonUtils.getWriteableDownloadPath(mContext);
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(verObj.getUpdate_url()).openConnection();
                // Bounds only the connect phase at 15 seconds; no read timeout is set here.
                conn.setConnectTimeout(15000);
                conn.connect();
                int respondCode = conn.getResponseCode();
                // Content length from the response header; used as the denominator of the progress
                // percentage.
                int totalLength = conn.getContentLength();
                if (respondCode == 200) {
                    is = conn.getInputStream();
                }
                // mkdir creates only the last level, so the parent of the write path has to exist
                // already.
                File dirFile = new File(mWritePath);
                if (!dirFile.exists()) {
                    dirFile.mkdir();
                }
                // The last four characters of the URL are taken as the file extension
                String typeFile = verObj.getUpdate_url().substring(verObj.getUpdate_url().length() - 4, verObj.getUpdate_url().length());
                if (typeFile.toLowerCase().equals(".apk")) {
                    needUnzip = false;
                } else {
                    needUnzip = true;
                }
                // For write path "/d/", packet "game", version "1.2" and a URL ending in ".zip",
                // this gives "/d/game1.2.zip".
                filePath = mWritePath + verObj.getPacketname() + verObj.getVersionName() + typeFile;
                String filePathTmp = filePath + ".tmp";
                File apkFile = new File(filePathTmp);
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                fos = new FileOutputStream(apkFile);
                byte[] buffer = new byte[512];
                do {
                    int numread = is.read(buffer);
                    downloadingCount += numread;
                    // Percent of the body read so far: 5120 of 20480 bytes gives 25.
                    int percent = (int) ((float) downloadingCount / totalLength * 100.0f);
                    long onemillisecond = new Date().getTime();
                    if (onemillisecond - startTime > 0) {
                        // Average bytes per second since the start: 5120 bytes after 2000 ms gives
                        // 2560; skipped while no millisecond has passed, which avoids dividing by
                        // zero.
                        speed = (int) ((downloadingCount * 1.0f) / (onemillisecond - startTime) * 1000.0f);
                    }
                    publishProgress(percent, speed);
                    // A read of -1 marks the end of the stream and leaves the loop without
                    // writing.
                    if (numread <= 0) {
                        break;
                    }
                    fos.write(buffer, 0, numread);
                } while (!isInterceptDownload);
                // The .tmp file becomes the final file only when its MD5 equals the one in
                // VersionInfo; otherwise it keeps the .tmp name, resultFile stays null and the run
                // is marked failed.
                if (CommonUtils.getMD5(filePathTmp).equals(verObj.getMd5())) {
                    mDownerror = false;
                    resultFile = new File(filePath);
                    apkFile.renameTo(resultFile);
                } else {
                    mDownerror = true;
                }
                // Non-APK packages are extracted into a folder named by the VersionInfo id under
                // the write path; unzip returns -1 on failure, which marks the run failed.
                if (needUnzip && !mDownerror) {
                    mDownerror = unzip(filePath, mWritePath + verObj.getId(), true) < 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mDownerror = true;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return resultFile;
        }

        @Override
        protected void onPostExecute(File file) {
            if (appDownloadListener != null) {
                if (hasSdCard) {
                    if (!mDownerror) {
                        appDownloadListener.onDownloaded(file);
                    } else {
                        appDownloadListener.onDownloadError(file);
                    }
                } else {
                    appDownloadListener.onSdcardNotFound();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (appDownloadListener != null) {
                appDownloadListener.onDownloading(values[0], values[1]);
            }
        }
    }

    /**
     * Copies input to output through 8 KB buffers until end of stream and returns the number of
     * bytes copied; both streams are closed afterwards, and an IOException stops the copy and
     * returns the count reached so far.
     */
    private int copy(InputStream input, OutputStream output) {
        byte[] buffer = new byte[8192];
        int count = 0;
        BufferedInputStream in = new BufferedInputStream(input, 8192);
        BufferedOutputStream out = new BufferedOutputStream(output, 8192);
        try {
            while (true) {
                int n = in.read(buffer, 0, 8192);
                if (n == -1) {
                    break;
                }
                out.write(buffer, 0, n);
                count += n;
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            try {
                in.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Extracts every file entry of the archive under outPathString and returns the total bytes
     * written, or -1 on a zip or I/O error; directory entries are skipped because parent folders
     * are created for each file.
     */
    private long unzip(String zipFileString, String outPathString, boolean isdelete) {
        ZipFile inZip = null;
        long totalsize = 0;
        try {
            File zipFile = new File(zipFileString);
            File outPathFile = new File(outPathString);
            String outPathCanonical = outPathFile.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/d/outside" from passing the prefix
            // test for "/d/out".
            if (!outPathCanonical.endsWith(File.separator)) {
                outPathCanonical = outPathCanonical + File.separator;
            }
            inZip = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> zipEntryContents = inZip.entries();
            while (zipEntryContents.hasMoreElements()) {
                ZipEntry zipEntry = zipEntryContents.nextElement();
                if (!zipEntry.isDirectory()) {
                    File desFile = new File(outPathFile, zipEntry.getName());
                    // Entries whose resolved path would leave the output folder, such as names
                    // containing "../", are skipped.
                    if (!desFile.getCanonicalPath().startsWith(outPathCanonical)) {
                        continue;
                    }
                    if (!desFile.getParentFile().exists()) {
                        desFile.getParentFile().mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(desFile);
                    totalsize += copy(inZip.getInputStream(zipEntry), fos);
                    fos.close();
                }
            }
        } catch (ZipException e) {
            e.printStackTrace();
            totalsize = -1;
        } catch (IOException e) {
            e.printStackTrace();
            totalsize = -1;
        } finally {
            if (inZip != null) {
                try {
                    inZip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return totalsize;
    }

    /**
     * Setting the flag also calls onCancle at once, before the task has actually stopped.
     */
    private void setInterceptDownload(boolean flag) {
        this.isInterceptDownload = flag;
        if (flag && this.appDownloadListener != null) {
            this.appDownloadListener.onCancle();
        }
    }

    /**
     * Cancels the task and raises the intercept flag, so the copy loop also stops at its next
     * check.
     */
    public void downLoadCancle() {
        cancel();
        setInterceptDownload(true);
    }

    public void setAppDownloadListener(IDownLoad listener) {
        this.appDownloadListener = listener;
    }
}
