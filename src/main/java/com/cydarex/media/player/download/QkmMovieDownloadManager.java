package com.cydarex.media.player.download;

import java.util.HashMap;

/**
 * Hands out the one QkmMovieDownloadTask of each URL and passes the native downloader's events
 * for a URL to that task.
 */
public class QkmMovieDownloadManager {
    private static final HashMap<String, QkmMovieDownloadTask> sTasks = new HashMap<String, QkmMovieDownloadTask>();

    public static synchronized QkmMovieDownloadTask getDownloadTask(String url) {
        QkmMovieDownloadTask task = sTasks.get(url);
        if (task == null) {
            task = new QkmMovieDownloadTask(url);
            sTasks.put(url, task);
        }
        return task;
    }

    /**
     * Called by the native downloader, on its own thread, for each event of a URL's download.
     */
    public static void postEventFromNative(String url, int eventId, long para1, long para2) {
        getDownloadTask(url).receiveEventId(eventId, para1, para2);
    }
}
