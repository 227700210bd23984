/*
 * Fetches a native library from a configured HTTPS resource directory, caches it in mPlayerLibDir
 * and passes its local path to IjkMediaPlayer. configPlayerResourceDir stores the directory in
 * gPlayerResourceHttpDir. _configPlayerResourceDir builds the full URL and calls
 * downloadAndLoadXySo, which reuses the cached file when its fingerprint file matches the URL and
 * otherwise downloads it on a background thread. Failures after the https check, including
 * mPlayerLibDir not yet being set, call delayReConfigPlayerResourceDir, which reruns the sequence
 * on the main looper ten seconds later with the stored directory.
 */
package com.cydarex.media.player;

import android.os.Handler;
import android.os.Looper;

import com.cydarex.media.player.utils.QkmLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class QkmGlobalConfigHelper {
    final static String TAG = "qkply-QkmGlobalConfigHelper";

    /**
     * Only the first call does any work. Once gPlayerResourceHttpDir is set, later calls log and
     * return, even if the first attempt failed, because retries call _configPlayerResourceDir
     * directly.
     */
    public static void configPlayerResourceDir(final String dirS) {
        if (gPlayerResourceHttpDir != null) {
            QkmLog.w(TAG, "dup setting: " + gPlayerResourceHttpDir);
            return;
        }
        _configPlayerResourceDir(dirS);
    }

    static void _configPlayerResourceDir(final String dirS) {
        // The directory is stored before any work is done so that every retry scheduled below can
        // read it back from gPlayerResourceHttpDir.
        gPlayerResourceHttpDir = dirS;
        // Trailing slashes are stripped, so "a/b//" becomes "a/b". Because xySoRelativePath begins
        // with a slash, the joined path has exactly one separator.
        final String trimedHttpDirS = dirS.trim().replaceAll("/+$","");
        final String xySoFullHttpPath = trimedHttpDirS + xySoRelativePath;
        QkmLog.i(TAG, "xySoFullHttpPath: " + xySoFullHttpPath);

        // Exceptions thrown synchronously inside downloadAndLoadXySo fall through to a delayed
        // retry. Errors on the download thread schedule their own retry instead.
        try {
            downloadAndLoadXySo(xySoFullHttpPath);
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        delayReConfigPlayerResourceDir();
    }

    /**
     * Does nothing when no directory was stored. Otherwise it posts to the main looper, so the
     * retry runs on the main thread after 10*1000 ms. Each failing attempt that reschedules adds
     * one more post.
     */
    static void delayReConfigPlayerResourceDir() {
        if (gPlayerResourceHttpDir != null) {
            QkmLog.i(TAG, "delayReConfigPlayerResourceDir " + gPlayerResourceHttpDir);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable(){
                public void run() {
                    _configPlayerResourceDir(gPlayerResourceHttpDir);
                }
            }, 10*1000);
        }
    }

    /**
     * Reads only the first line, as UTF-8. That is enough for the single-line URL that
     * writeFileString stores. An empty file yields an empty string.
     */
    static String readFileString(File filePath) throws IOException {
        FileInputStream fis = new FileInputStream(filePath);
        InputStreamReader isr = new InputStreamReader(fis, "utf-8");
        BufferedReader br = new BufferedReader(isr);
        StringBuilder sb = new StringBuilder("");
        String line = null;
        if ((line = br.readLine()) != null) {
            sb.append(line);
        }
        fis.close();
        return sb.toString();
    }

    static void writeFileString(File filePath, String content) throws IOException {
        FileOutputStream fos = new FileOutputStream(filePath);
        fos.write(content.getBytes(Charset.defaultCharset()));
        fos.flush();
        fos.close();
    }

    /**
     * Runs on the caller's thread up to the download, which moves to a new thread. When the cached
     * copy is reused, the IjkMediaPlayer path is set synchronously.
     */
    static void downloadAndLoadXySo(final String xySoFullHttpPath) {
        // The library is run as code, so it is fetched and loaded only over https.
        if (!xySoFullHttpPath.toLowerCase().startsWith("https://")) {
            QkmLog.e(TAG, "xyso refused, not https: " + xySoFullHttpPath);
            return;
        }
        // Without a target directory nothing can be stored, so it schedules a retry instead of
        // giving up.
        if (mPlayerLibDir == null) {
            QkmLog.e(TAG, "xyso mPlayerLibDir is null");
            delayReConfigPlayerResourceDir();
            return;
        }
        QkmLog.i(TAG, "xyso mPlayerLibDir: " + mPlayerLibDir);
        final File xySoLocalFile = new File(mPlayerLibDir, "libxyvodsdk.so");
        // The fingerprint file records the URL the local library was downloaded from.
        final File xySoLocalFingerPrintFile = new File(mPlayerLibDir, "libxyvodsdk.so.fp");

        // The download is skipped only when both files exist and the stored fingerprint equals the
        // requested URL exactly. A read error leaves the fingerprint empty, which can never equal
        // an https URL, so the library is downloaded again.
        boolean needDownload = true;
        if (xySoLocalFile.exists() && xySoLocalFingerPrintFile.exists()) {
            String fingerPrint = "";
            try {
                fingerPrint = readFileString(xySoLocalFingerPrintFile);
            } catch (Exception e) {
                QkmLog.e(TAG, "readFileString error " + e.getMessage());
                e.printStackTrace();
            }
            if (fingerPrint.equals(xySoFullHttpPath)) {
                QkmLog.i(TAG, "same, no need to download");
                needDownload = false;
            }
        }

        if (needDownload) {
            // Both files are removed first. A download that fails partway therefore leaves no
            // fingerprint, and the reuse check cannot mistake the partial file for a complete
            // copy.
            xySoLocalFile.delete();
            xySoLocalFingerPrintFile.delete();
            new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        QkmLog.i(TAG, "begin to download " + xySoFullHttpPath);
                        URLConnection conn = new URL(xySoFullHttpPath).openConnection();
                        int fileSize;
                        try (InputStream inputStream = conn.getInputStream();
                             FileOutputStream fileOutputStream = new FileOutputStream(xySoLocalFile)) {
                            // Content length is read after the stream is opened. getContentLength
                            // gives -1 when the length is unknown.
                            fileSize = conn.getContentLength();
                            byte[] buffer = new byte[1204];
                            int count = -1;
                            while((count = inputStream.read(buffer)) != -1){
                                fileOutputStream.write(buffer, 0, count);
                            }
                            fileOutputStream.flush();
                        }
                        // The length is read after try-with-resources has closed the output
                        // stream, so all written bytes are counted.
                        long downloadedFileSize = xySoLocalFile.length();
                        // -1: the server sent no length, and the stream's end is the file's end
                        if (fileSize != -1 && downloadedFileSize != fileSize) {
                            QkmLog.e(TAG, "check downloadedFileSize " + downloadedFileSize + " != fileSize " + fileSize);
                            delayReConfigPlayerResourceDir();
                            return;
                        }
                        QkmLog.i(TAG, "check downloadedFileSize " + downloadedFileSize);
                        // The fingerprint is written only after the size check passes. Its
                        // presence is what marks the file as complete for the reuse test above.
                        writeFileString(xySoLocalFingerPrintFile, xySoFullHttpPath);
                        IjkMediaPlayer.setXySdkSOPath(xySoLocalFile.getAbsolutePath());
                        IjkMediaPlayer.setXySdkLog(QkmPlayerView.XYSDKLOG);
                    } catch (FileNotFoundException e) {
                        QkmLog.e(TAG, "download error " + e.getMessage());
                        e.printStackTrace();
                        delayReConfigPlayerResourceDir();
                    } catch (IOException e) {
                        QkmLog.e(TAG, "download error " + e.getMessage());
                        e.printStackTrace();
                        delayReConfigPlayerResourceDir();
                    } catch (Exception e) {
                        QkmLog.e(TAG, "download error " + e.getMessage());
                        e.printStackTrace();
                        delayReConfigPlayerResourceDir();
                    }
                }
            }).start();
        } else {
            IjkMediaPlayer.setXySdkSOPath(xySoLocalFile.getAbsolutePath());
            IjkMediaPlayer.setXySdkLog(QkmPlayerView.XYSDKLOG);
        }
    }

    private static String gPlayerResourceHttpDir = null;
    public static File mPlayerLibDir = null;
    final static String xySoRelativePath = "/0.9.2/lib/armv7a/libxyvodsdk.so";
}
