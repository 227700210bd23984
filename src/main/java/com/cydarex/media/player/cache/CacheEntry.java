/*
 * Plain mutable holder for one row of the cache index, as DBHelper lays it out: the URL that keys
 * the row, the path of its cached data, and two byte counts. The setters make no checks.
 */
package com.cydarex.media.player.cache;

public class CacheEntry {
    private String url;
    private String cachePath;
    private long cacheSize;
    private long fileSize;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
