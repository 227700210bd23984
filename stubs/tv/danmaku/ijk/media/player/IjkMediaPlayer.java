// Stand-in for the native player (not rebuilt here; no registry serves it with these members).
// It keeps the xysdk library path and log flag it is given. Its download fetches the URL over HTTP
// on its own thread and reports events 10000 (waiting), 10001 (started), 10002 (bytes, total),
// 10004 (KB/s), 10003 (finished), or -10006 (HTTP status, or -1) on failure, to
// QkmMovieDownloadManager as the native code would through JNI. The bytes are counted, not kept:
// the native cache is not rebuilt.
package tv.danmaku.ijk.media.player;

import com.cydarex.media.player.download.QkmMovieDownloadManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

public class IjkMediaPlayer {
    public static String xySdkSOPath;
    public static boolean xySdkLog;

    private static final ConcurrentHashMap<String, Download> downloads = new ConcurrentHashMap<String, Download>();

    public static void setXySdkSOPath(String path) {
        xySdkSOPath = path;
    }

    public static void setXySdkLog(boolean log) {
        xySdkLog = log;
    }

    public static void native_startDownload(String url) {
        Download download = new Download(url);
        downloads.put(url, download);
        download.start();
    }

    public static void native_stopDownload(String url) {
        Download download = downloads.remove(url);
        if (download != null) {
            download.cancel();
        }
    }

    private static class Download extends Thread {
        private final String url;
        private volatile boolean cancelled;
        private volatile HttpURLConnection conn;

        Download(String url) {
            this.url = url;
        }

        void cancel() {
            cancelled = true;
            if (conn != null) {
                conn.disconnect();
            }
        }

        private void event(int eventId, long para1, long para2) {
            if (!cancelled) {
                QkmMovieDownloadManager.postEventFromNative(url, eventId, para1, para2);
            }
        }

        @Override
        public void run() {
            event(10000, 0, 0);
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                int status = conn.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    event(-10006, status, 0);
                    return;
                }
                event(10001, 0, 0);
                long total = conn.getContentLength();
                long bytes = 0;
                long startTime = System.currentTimeMillis();
                InputStream in = conn.getInputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes += count;
                    event(10002, bytes, total);
                    event(10004, bytes / Math.max(1, System.currentTimeMillis() - startTime), 0);
                }
                in.close();
                event(10003, 0, 0);
            } catch (IOException e) {
                event(-10006, -1, 0);
            } finally {
                downloads.remove(url, this);
            }
        }
    }
}
