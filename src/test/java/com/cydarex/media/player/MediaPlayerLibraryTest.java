/*
 * Robolectric tests for the media player library, run against a local HttpServer on a free port.
 * They cover the SQLite cache index, ranged file downloads, the per-URL movie download task with
 * its listener events, and fetching of the native player library over HTTPS. Each test gets a
 * fresh temp directory, a request counter and a latch that holds the /slow response half way.
 * Worker threads post to the main looper, which Robolectric runs only when a test idles it, so
 * await and joinThreads drive it explicitly.
 */
package com.cydarex.media.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.cydarex.media.player.cache.CacheDataBase;
import com.cydarex.media.player.cache.CacheEntry;
import com.cydarex.media.player.download.FileDownload;
import com.cydarex.media.player.download.QkmMovieDownloadManager;
import com.cydarex.media.player.download.QkmMovieDownloadTask;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerLibraryTest {
    /**
     * 20000 bytes where each byte is i*7 cut to 8 bits. Because 7 is odd, the pattern repeats only
     * every 256 bytes, so a slice taken from a wrong offset differs.
     */
    private static final byte[] MOVIE = new byte[20000];
    /**
     * The path the library is served under for a resource dir ending in /res/; the test puts the
     * bytes there and expects exactly this path in the fingerprint.
     */
    private static final String LIB_PATH = "/res/0.9.2/lib/armv7a/libxyvodsdk.so";

    static {
        for (int i = 0; i < MOVIE.length; i++) MOVIE[i] = (byte) (i * 7);
    }

    /* the small HTTP server: files by path (Range honoured), CHUNKED answers of unknown size, the
       rest 404; a request to /slow sends half of MOVIE and waits for slowRelease */
    private static final byte[] CHUNKED = new byte[0];
    /**
     * Concurrent because server threads read it while a test adds entries.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Counts every request, including 404s, over http and https alike.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * One-shot: once released, later /slow responses no longer pause.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private HttpHandler handler;
    private File dir;

    @Before
    public void startServer() throws IOException {
        dir = Files.createTempDirectory("media").toFile();
        files.put("/movie.mp4", MOVIE);
        // Port 0 takes a free port, and url() reads the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets other requests proceed while a /slow handler waits.
        server.setExecutor(Executors.newCachedThreadPool());
        handler = exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/slow") ? MOVIE : files.get(path);
            String range = exchange.getRequestHeaders().getFirst("Range");
            try (OutputStream out = exchange.getResponseBody()) {
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (body == CHUNKED) {
                    // A length of 0 makes the server send a chunked body with no Content-Length,
                    // so the client sees a size of -1.
                    exchange.sendResponseHeaders(200, 0);
                    out.write(MOVIE);
                } else if (range != null) {
                    // Only the closed form is parsed: bytes=100-1099 gives status 206,
                    // Content-Range bytes 100-1099/20000 and 1000 bytes.
                    String[] fromTo = range.substring("bytes=".length()).split("-");
                    int from = Integer.parseInt(fromTo[0]), to = Integer.parseInt(fromTo[1]);
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                    exchange.sendResponseHeaders(206, to - from + 1);
                    out.write(body, from, to - from + 1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    // Half is written and flushed first, so a client reports 10000 of 20000 bytes
                    // before /slow pauses for up to 5 s.
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    if (path.equals("/slow")) slowRelease.await(5, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        };
        server.createContext("/", handler);
        server.start();
    }

    @After
    public void stopServer() {
        // Released before stopping so that a handler blocked on /slow ends.
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The same files over https, with a new self-signed certificate that the client trusts. */
    private HttpsServer startHttpsServer() throws Exception {
        File store = new File(dir, "server.p12");
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-alias", "server",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as trust store, so the client trusts this one certificate.
        trustManagers.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // Sets the default for every later HttpsURLConnection in the JVM, including the library's
        // own, and it stays set after the test.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool());
        // Sharing the handler gives https the same files and the same request counter.
        https.createContext("/", handler);
        https.start();
        return https;
    }

    /** Runs the main looper until the condition holds, as the app's main thread would. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 5 ms for up to 10 s and fails with timed out.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs the main-looper tasks due now, delivering messages that worker threads
            // posted.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void joinThreads(String classNameEnd) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches by name suffix so that nested classes such as IjkMediaPlayer$Download are
            // found; each join waits up to 10 s.
            if (thread.getClass().getName().endsWith(classNameEnd)) thread.join(10000);
        }
        // Delivers the messages the joined threads posted before they ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // 1. cache index ----------------------------------------------------------------------------

    @Test
    public void cacheIndexStoresFindsUpdatesAndDeletesEntries() throws IOException {
        CacheDataBase db = new CacheDataBase(RuntimeEnvironment.getApplication());
        db.createDB("movies");
        File cached = new File(dir, "a.cache");
        assertTrue(cached.createNewFile());
        // The apostrophe checks that values reach SQL escaped.
        String quoted = "http://host/it's.mp4";
        db.insertDB(1, "http://host/a.mp4", cached.getPath(), 10, 100);
        db.insertDB(0, quoted, "/cache/b", 20, 200);
        // The same URL again: the count stays 2 and the first path is kept, so a duplicate does
        // not replace the first row.
        db.insertDB(2, quoted, "/cache/other", 30, 300);

        assertEquals(2, db.getDataCount());
        assertTrue(db.exist(quoted));
        assertEquals("/cache/b", db.queryDB(quoted).getCachePath());
        assertEquals(200, db.queryDBWithCachePath("/cache/b").getFileSize());
        CacheEntry[] all = db.queryDB();
        // a.mp4, with index 1, comes before the quoted URL, with index 0.
        assertEquals("http://host/a.mp4", all[0].getUrl());
        assertEquals(quoted, all[1].getUrl());

        db.updateDB(quoted, "/cache/c", 21, 201);
        db.updateCacheSize(quoted, 22);
        db.updateFileSize(quoted, 202);
        CacheEntry updated = db.queryDB(quoted);
        assertEquals("/cache/c", updated.getCachePath());
        assertEquals(22, updated.getCacheSize());
        assertEquals(202, updated.getFileSize());

        // The quoted URL's row, index 0, goes with the call for index 1.
        db.deleteDBBeyondIndex(1);
        assertFalse(db.exist(quoted));
        db.deleteDB("http://host/a.mp4");
        // Deleting an entry also deletes the file at its cachePath.
        assertFalse(cached.exists());
        assertNull(db.queryDB("http://host/a.mp4"));
        db.insertDB(3, "http://host/d.mp4", "/cache/d", 0, 0);
        db.deleteAll();
        assertEquals(0, db.getDataCount());
        db.deleteDB();
        db.closeDb();
        // A new connection checks sqlite_master to prove that deleteDB() dropped the table.
        Cursor tables = RuntimeEnvironment.getApplication().openOrCreateDatabase("movies", 0, null)
                .rawQuery("select name from sqlite_master where name = ?", new String[]{"movies"});
        assertEquals(0, tables.getCount());
    }

    @Test
    public void cacheIndexTakesOtherColumnNamesAndANewVersion() {
        CacheDataBase db = new CacheDataBase(RuntimeEnvironment.getApplication());
        // The names are static, so the finally block restores the defaults for later tests in this
        // JVM.
        db.setColumnName("i", "u", "p", "cs", "fs", "ct");
        try {
            db.createDB("renamed");
            db.insertDB(0, "http://host/a.mp4", "/cache/a", 1, 2);
            assertEquals(2, db.queryDB("http://host/a.mp4").getFileSize());
            // A higher version runs onUpgrade, which drops the table with its row.
            db.updateDB(2);
            assertEquals("renamed", db.getDbName());
            db.insertDB(0, "http://host/b.mp4", "/cache/b", 3, 4);
            assertEquals(4, db.queryDB("http://host/b.mp4").getFileSize());
            assertEquals(1, db.getDataCount()); // the index was rebuilt for the new version
            db.closeDb();
        } finally {
            db.setColumnName("idx", "url", "cachePath", "cacheSize", "fileSize", "cacheType");
        }
    }

    // 2. file download --------------------------------------------------------------------------

    @Test
    public void fileDownloadFetchesTheRangeIntoANewOrAnExistingFile() throws Exception {
        // Range 100 to 1099 inclusive into a directory, so a new file is made in it.
        FileDownload intoDir = new FileDownload(RuntimeEnvironment.getApplication(), url("/movie.mp4"), dir.getPath(), 100, 1099);
        File existing = new File(dir, "existing");
        Files.write(existing.toPath(), new byte[]{1, 2, 3});
        // A 3-byte existing file is replaced by the 10 bytes of range 0 to 9.
        FileDownload intoFile = new FileDownload(RuntimeEnvironment.getApplication(), url("/movie.mp4"), existing.getPath(), 0, 9);
        intoDir.download();
        intoFile.download();
        // Waits for both threads and delivers their handler messages, which fill in the sizes read
        // below.
        joinThreads("DownloadThread");

        assertEquals(dir.getPath(), new File(intoDir.getSaveFile()).getParent());
        assertArrayEquals(Arrays.copyOfRange(MOVIE, 100, 1100), Files.readAllBytes(new File(intoDir.getSaveFile()).toPath()));
        // Taken from the total in Content-Range, not from the 1000 bytes sent.
        assertEquals(MOVIE.length, intoDir.getFileSize());
        assertEquals(1000, intoDir.getDownLoadSize());
        assertEquals(existing.getPath(), intoFile.getSaveFile());
        assertArrayEquals(Arrays.copyOfRange(MOVIE, 0, 10), Files.readAllBytes(existing.toPath()));
    }

    @Test
    public void fileDownloadOfAMissingFileWritesNothing() throws Exception {
        FileDownload download = new FileDownload(RuntimeEnvironment.getApplication(), url("/missing"), dir.getPath(), 0, 99);
        download.download();
        joinThreads("DownloadThread");
        // One request, no file and a size of 0: a 404 ends the download before anything is
        // written.
        assertEquals(1, requests.get());
        assertFalse(new File(download.getSaveFile()).exists());
        assertEquals(0, download.getDownLoadSize());
    }

    // 3. movie download task --------------------------------------------------------------------

    /** The listener's events, "Name para1/para2", without KBps; each must arrive on the main thread. */
    private static List<String> listen(QkmMovieDownloadTask task) {
        List<String> events = new ArrayList<>();
        task.setDownloadTaskListener((event, para1, para2) -> {
            // Fails the test if any event is delivered off the main thread.
            assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
            // KBps is left out because its values depend on timing.
            if (event != QkmMovieDownloadTask.MovieDownloadTaskEvent.KBps) events.add(event + " " + para1 + "/" + para2);
        });
        return events;
    }

    @Test
    public void movieDownloadReportsWaitingStartedProgressFinished() throws Exception {
        QkmMovieDownloadTask task = QkmMovieDownloadManager.getDownloadTask(url("/movie.mp4"));
        // One task per URL for the whole process.
        assertTrue(task == QkmMovieDownloadManager.getDownloadTask(url("/movie.mp4")));
        List<String> events = listen(task);
        task.start();
        await(() -> events.contains("Finished 0/0"));
        assertEquals("Waiting 0/0", events.get(0));
        assertEquals("Started 0/0", events.get(1));
        assertTrue(events.get(2).startsWith("Progress "));
        // The last progress event reports the whole file just before Finished.
        assertEquals("Progress 20000/20000", events.get(events.size() - 2));
        assertEquals("Finished 0/0", events.get(events.size() - 1));
    }

    @Test
    public void movieDownloadStartWhileActiveResendsStateAndStopResets() throws Exception {
        QkmMovieDownloadTask task = QkmMovieDownloadManager.getDownloadTask(url("/slow"));
        List<String> events = listen(task);
        task.start();
        // Reached when the server has sent half the file and paused.
        await(() -> events.contains("Progress 10000/20000"));
        task.start();
        // A second start on an active task only repeats Started, with no new request.
        await(() -> events.get(events.size() - 1).equals("Started 0/0"));
        assertEquals(1, requests.get());

        task.stop();
        int eventsBeforeStop = events.size();
        // Releasing the server and joining the download thread would expose any event sent after
        // stop.
        slowRelease.countDown();
        joinThreads("IjkMediaPlayer$Download");
        assertEquals(eventsBeforeStop, events.size());
        // After stop, a start begins over with a second request and runs to Finished.
        task.start();
        await(() -> requests.get() == 2 && events.contains("Finished 0/0"));
    }

    @Test
    public void movieDownloadErrorGivesItsCodeAndAllowsAnotherStart() throws Exception {
        QkmMovieDownloadTask task = QkmMovieDownloadManager.getDownloadTask(url("/missing.mp4"));
        List<String> events = listen(task);
        task.start();
        // An HTTP error skips Started and reports the status in para1.
        await(() -> events.contains("Error 404/0"));
        task.start();
        // The failed task accepts another start, which gives the same two events.
        await(() -> events.size() == 4);
        assertEquals(Arrays.asList("Waiting 0/0", "Error 404/0", "Waiting 0/0", "Error 404/0"), events);
    }

    // 4. player resource configuration ----------------------------------------------------------

    @Test
    public void playerResourceDirFetchesTheLibraryOnceOverHttpsAndRetriesFailures() throws Exception {
        HttpsServer https = startHttpsServer();
        String res = "https://127.0.0.1:" + https.getAddress().getPort();
        // The library goes into the temp directory, and the log switch is expected to reach the
        // player.
        QkmGlobalConfigHelper.mPlayerLibDir = dir;
        QkmPlayerView.XYSDKLOG = true;
        File lib = new File(dir, "libxyvodsdk.so");
        File fingerPrint = new File(dir, "libxyvodsdk.so.fp");
        files.put(LIB_PATH, MOVIE);
        IjkMediaPlayer.xySdkSOPath = null;
        // The trailing slash is accepted; the fetch completes later, so the test waits on the main
        // looper for the path.
        QkmGlobalConfigHelper.configPlayerResourceDir(res + "/res/");
        await(() -> lib.getPath().equals(IjkMediaPlayer.xySdkSOPath));
        assertTrue(IjkMediaPlayer.xySdkLog);
        assertArrayEquals(MOVIE, Files.readAllBytes(lib.toPath()));
        // The .fp file records the full URL the library came from.
        assertEquals(res + LIB_PATH, QkmGlobalConfigHelper.readFileString(fingerPrint));

        IjkMediaPlayer.xySdkSOPath = null;
        // Without the slash the same dir is meant, so the fingerprint matches and the path is set
        // at once with no new request.
        QkmGlobalConfigHelper._configPlayerResourceDir(res + "/res");
        assertEquals(lib.getPath(), IjkMediaPlayer.xySdkSOPath);
        assertEquals(1, requests.get());

        // another dir: a 404 is retried 10 s later, then a body of unknown size is loaded
        String newLibPath = LIB_PATH.replace("/res/", "/new/");
        IjkMediaPlayer.xySdkSOPath = null;
        QkmGlobalConfigHelper._configPlayerResourceDir(res + "/new/");
        // The new dir first gets a 404; the test waits for that request and for a retry scheduled
        // on the main looper.
        await(() -> requests.get() == 2 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        files.put(newLibPath, CHUNKED);
        // Running the clock 10 s fires the retry, which now gets a body of unknown size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> lib.getPath().equals(IjkMediaPlayer.xySdkSOPath));
        assertArrayEquals(MOVIE, Files.readAllBytes(lib.toPath()));
        assertEquals(res + newLibPath, QkmGlobalConfigHelper.readFileString(fingerPrint));
        assertEquals(3, requests.get());

        // over plain http the library is neither fetched nor loaded: the one from https stays
        QkmGlobalConfigHelper._configPlayerResourceDir(url("/res/"));
        assertEquals(res + newLibPath, QkmGlobalConfigHelper.readFileString(fingerPrint));
        https.stop(0);
    }
}
