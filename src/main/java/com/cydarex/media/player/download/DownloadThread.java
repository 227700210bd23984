/*
 * Runs one HTTP range request on its own thread and copies the response body into a file. It
 * reports through the caller's Handler, so the numbers arrive on that Handler's thread. download()
 * only calls start(), so it can be used once per instance. The file size is sent before the copy
 * begins, and the written count only after both streams close.
 */
package com.cydarex.media.player.download;

import android.content.Context;
import android.os.Handler;

import com.cydarex.media.player.utils.QkmLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the byte range startPos..endPos (to the end when endPos is not above 0) of url into
 * saveFile on its own thread. The handler gets MSG_FILESIZE with the size of the whole file, then
 * MSG_DOWNLOAD_SIZE with the bytes written, both in arg1.
 */
public class DownloadThread extends Thread {
    private static final String TAG = "qkply-DownloadThread";

    private Handler mHandler;
    private String mUrl;
    private String mSaveFile;
    private long mStartPos;
    private long mEndPos;

    public DownloadThread(Context context, Handler handler, String url, String saveFile, long startPos, long endPos) {
        mHandler = handler;
        mUrl = url;
        mSaveFile = saveFile;
        mStartPos = startPos;
        mEndPos = endPos;
    }

    public void download() {
        start();
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            // The end is inclusive: start 100 and end 1099 give bytes=100-1099, which is 1000
            // bytes, and an end of 0 or less gives bytes=100-, the rest of the file.
            conn.setRequestProperty("Range", "bytes=" + mStartPos + "-" + (mEndPos > 0 ? String.valueOf(mEndPos) : ""));
            long downloadSize = 0;
            try (InputStream inputStream = conn.getInputStream()) {
                // Content-Range: bytes start-end/total
                String range = conn.getHeaderField("Content-Range");
                // For bytes 100-1099/20000 the text after the last slash, 20000, is the total.
                // Without the header the Content-Length of this response is used, which is -1 when
                // unknown.
                long fileSize = range != null ? Long.parseLong(range.substring(range.lastIndexOf('/') + 1)) : conn.getContentLength();
                mHandler.obtainMessage(FileDownload.MSG_FILESIZE, (int) fileSize, 0).sendToTarget();

                // Opened only after getInputStream returned, so an error status such as 404 throws
                // first and no file is created; an existing file is truncated.
                try (OutputStream outputStream = new FileOutputStream(mSaveFile)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, count);
                        downloadSize += count;
                    }
                }
            }
            // Skipped on any IOException, which is only logged, though MSG_FILESIZE may already
            // have gone out.
            mHandler.obtainMessage(FileDownload.MSG_DOWNLOAD_SIZE, (int) downloadSize, 0).sendToTarget();
        } catch (IOException e) {
            QkmLog.e(TAG, "download error " + mUrl + " " + e.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
