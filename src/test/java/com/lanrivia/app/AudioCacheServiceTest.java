/*
 * Drives AudioCacheService and its helper IntentServices through command intents, against a local
 * HTTP server. The server serves one fixed 40000-byte body as audio or as HTML, and offers a slow
 * path that blocks until released. Local broadcasts under the cache's prefix collect in got, and
 * tests assert on their order and extras. Commands run through AppHost, and waits also run
 * whatever services those commands started, so the helpers return only after the follow-up work is
 * done. Some tests instead build a service by hand, to hold it mid-operation with latches or a
 * lock.
 */
package com.lanrivia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrivia.app.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The Robolectric runner supplies the Android shadows this test inspects, such as the
 * application's started-service queue and the service foreground state.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * B and X are the broadcast-action and extra-name prefixes, and the helpers append short names
     * such as DOWNLOADED or FROM_URI to them.
     */
    private static final String B = "com.lanrivia.app.AudioCache.broadcast.";
    private static final String X = "com.lanrivia.app.extra.";
    private static final byte[] BYTES = new byte[40000];

    static {
        // The fixed seed makes the served body the same on every run, so a downloaded file can be
        // compared byte for byte with BYTES.
        new Random(7).nextBytes(BYTES);
    }

    /**
     * Holds every matching broadcast in arrival order. LocalBroadcastManager delivers on the main
     * looper, which only AppHost drives, so the test thread reads this list without racing the
     * receiver.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    /**
     * hit opens when a /slow/ request arrives, and go releases that request, so a test can act
     * while the server still withholds the response.
     */
    private final CountDownLatch hit = new CountDownLatch(1);
    private final CountDownLatch go = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AppHost host;
    private Application app;

    @Before
    public void setUp() throws IOException {
        // Reported as mounted so that StorageChecker.isAvailable returns true during the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a/", ex -> reply(ex, "audio/mpeg"));
        server.createContext("/html/", ex -> reply(ex, "text/html; charset=utf-8"));
        // The handler blocks for up to 10 s until go is counted down; after a timeout it still
        // replies normally.
        server.createContext("/slow/", ex -> {
            hit.countDown();
            try {
                go.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            reply(ex, "audio/mpeg");
        });
        // A cached pool lets the slow handler block without stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new AppHost();
        app = host.app;
        IntentFilter filter = new IntentFilter();
        // Only these actions reach got, so tests that need other actions register extra filters
        // themselves.
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(B + a);
        }
        // An intent's categories must all appear in the filter, so broadcasts carrying the default
        // category match only with this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Releases any request still parked on the slow path before the server stops, so its
        // handler thread can finish.
        go.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // AppHost created the cache service outside a normal lifecycle, so it is destroyed here by
        // hand.
        host.cache.onDestroy();
        server.stop(0);
    }

    /**
     * Declaring the exact length up front makes the response use a fixed Content-Length rather
     * than chunked encoding.
     */
    private static void reply(HttpExchange ex, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, BYTES.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(BYTES);
        }
    }

    /**
     * The extras come as name/value pairs, and each name gets the X prefix. For example,
     * cmd("SET_ITEM", "FROM_URI", u, "STATUS", "CANCELLED") adds two string extras. An odd count
     * throws ArrayIndexOutOfBoundsException on the last name.
     */
    private Intent cmd(String action, String... extras) {
        Intent intent = new Intent("com.lanrivia.app.AudioCache.action." + action, null, app, AudioCacheService.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(X + extras[i], extras[i + 1]);
        }
        return intent;
    }

    /**
     * Runs the command synchronously. Any service it starts waits in the queue until the next
     * AppHost.await.
     */
    private void send(String action, String... extras) {
        host.run(cmd(action, extras));
    }

    /**
     * Returns the first broadcast with this action whose string extra equals value, or null if
     * none has arrived yet.
     */
    private Intent find(String action, String extra, String value) {
        return got.stream().filter(i -> (B + action).equals(i.getAction())
                && value.equals(i.getStringExtra(X + extra))).findFirst().orElse(null);
    }

    /**
     * Polling through AppHost.await keeps dispatching started services, so the awaited broadcast
     * can actually be produced.
     */
    private Intent await(String action, String extra, String value) {
        host.await(() -> find(action, extra, value) != null);
        return find(action, extra, value);
    }

    /** The broadcasts about url other than STATUS_CHANGE, by action name. */
    private List<String> events(String url) {
        // STATUS_CHANGE is left out because it names the item in FILE, not FROM_URI. Every other
        // broadcast whose FROM_URI equals url is listed, with its prefix removed.
        return got.stream().filter(i -> url.equals(i.getStringExtra(X + "FROM_URI")))
                .map(i -> i.getAction().substring(B.length())).collect(Collectors.toList());
    }

    /**
     * Lists the STATUS extra of each STATUS_CHANGE broadcast whose FILE equals url, in order.
     */
    private List<String> statuses(String url) {
        return got.stream().filter(i -> (B + "STATUS_CHANGE").equals(i.getAction())
                && url.equals(i.getStringExtra(X + "FILE")))
                .map(i -> i.getStringExtra(X + "STATUS")).collect(Collectors.toList());
    }

    /**
     * The returned cache path comes from the DOWNLOADED broadcast, which is awaited after the
     * started downloader has run.
     */
    private String download(String url) {
        send("DOWNLOAD", "FROM_URI", url);
        return await("DOWNLOADED", "FROM_URI", url).getStringExtra(X + "TO_PATH");
    }

    /** Downloads url, which must fail: returns the ERROR broadcast's text. */
    private String downloadError(String url) {
        send("DOWNLOAD", "FROM_URI", url);
        // Waits on the item's status rather than on a broadcast, then checks that no partial file
        // is left at the item's path.
        host.await(() -> host.cache.getItem(url).status == CacheStatus.ERROR);
        assertFalse(new File(host.cache.getItemPath(url)).exists());
        // The FILE extra of ERROR carries message text that includes the URL. An empty string
        // comes back when no ERROR matches, so a contains check then fails.
        return got.stream().filter(i -> (B + "ERROR").equals(i.getAction()))
                .map(i -> i.getStringExtra(X + "FILE")).filter(f -> f.contains(url)).findFirst().orElse("");
    }

    @Test
    public void downloadFetchesTheServedBytesIntoTheCache() throws IOException {
        String url = base + "/a/one.mp3";
        String path = download(url);
        assertArrayEquals(BYTES, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.cache.hasFile(url));
        // Only two non-status broadcasts are expected, and DOWNLOADING already carries the final
        // path.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), events(url));
        assertEquals(path, find("DOWNLOADING", "FROM_URI", url).getStringExtra(X + "TO_PATH"));
        // The item passes through QUEUED, DOWNLOADING and DOWNLOADED in that order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(shadowOf(host.cache).isForegroundStopped());

        // A second request for a cached URL is answered with ALREADY_IN_CACHE and the same path.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(path, await("ALREADY_IN_CACHE", "FROM_URI", url).getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(host.cache).isForegroundStopped());

        Files.write(new File(path).toPath(), new byte[1]); // a damaged copy, fetched again on OVERWRITE
        // OVERWRITE is a boolean extra, which cmd's string pairs cannot carry.
        host.run(cmd("DOWNLOAD", "FROM_URI", url).putExtra(X + "OVERWRITE", true));
        // Before the overwrite, events holds DOWNLOADING, DOWNLOADED and ALREADY_IN_CACHE, so
        // lastIndexOf of DOWNLOADED is 1. Once the overwrite finishes the list ends DOWNLOADING,
        // DOWNLOADED, giving 4, and anything above 2 means the second fetch completed.
        host.await(() -> events(url).lastIndexOf("DOWNLOADED") > 2);
        assertArrayEquals(BYTES, Files.readAllBytes(new File(path).toPath()));

        // With a named cache file open, a finished download leads to a SAVED broadcast for that
        // file with no explicit SAVE_CACHE.
        host.cache.openCache("one.cache", true);
        download(base + "/a/one-more.mp3");
        await("SAVED", "FILENAME", "one.cache");
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        String url = base + "/a/two.mp3";
        String path = download(url);
        // Expects DELETED to carry the same path, and both the file and the hasFile flag to be
        // gone.
        send("DELETE", "FROM_URI", url);
        assertEquals(path, await("DELETED", "FROM_URI", url).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(host.cache.hasFile(url));
    }

    @Test
    public void saveCacheWritesTheMapOnlyWhenChanged() throws IOException {
        String url = base + "/a/three.mp3";
        // SET_ITEM creates an entry and so marks the map as changed, and the first save writes it.
        send("SET_ITEM", "FROM_URI", url, "STATUS", "CANCELLED");
        send("SAVE_CACHE", "FILENAME", "three.cache");
        await("SAVED", "FILENAME", "three.cache");
        File file = app.getFileStreamPath("three.cache");
        // ISO-8859-1 maps every byte to one char, so the ASCII URL and status name can be found
        // whatever else the file holds.
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(saved.contains(url) && saved.contains("CANCELLED"));

        // With the file removed, its absence afterwards shows whether the second save wrote
        // anything.
        assertTrue(file.delete());
        // Nothing has changed since the last save, so ONLY_IF_CHANGED must skip the write.
        host.run(cmd("SAVE_CACHE", "FILENAME", "three.cache").putExtra(X + "ONLY_IF_CHANGED", true));
        // An always-true condition just idles the looper and runs the started saver before
        // returning.
        host.await(() -> true);
        assertFalse(file.exists());
    }

    @Test
    public void openCacheLoadsTheSavedItems() {
        String url = base + "/a/four.mp3";
        String path = download(url);
        send("SAVE_CACHE", "FILENAME", "four.cache");
        await("SAVED", "FILENAME", "four.cache");
        AudioCacheService.registerCacheMap("four.cache", null); // as after a restart: only the file holds it

        // The open loads in the background. Right after the call the URL is still unknown, and its
        // item appears only once LOADED has arrived.
        host.cache.openCache("four.cache", true);
        assertFalse(host.cache.hasFile(url));
        await("LOADED", "FILENAME", "four.cache");
        CacheItem item = host.cache.getItem(url);
        // The path, the file flag and the DOWNLOADED status all survive the save and the reload.
        assertEquals(path, item.path);
        assertTrue(item.hasFile);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() {
        String url = base + "/a/five.mp3";
        // five-a is opened and saved with one entry, so a later load of it has an older item to
        // keep.
        host.cache.openCache("five-a.cache", true);
        send("SET_ITEM", "FROM_URI", "five-old", "STATUS", "CANCELLED");
        send("SAVE_CACHE");
        await("SAVED", "FILENAME", "five-a.cache");
        // The download is queued while five-a is open, and the open file switches to five-b before
        // the queued downloader runs.
        send("DOWNLOAD", "FROM_URI", url);
        host.cache.openCache("five-b.cache", true);
        String path = await("DOWNLOADED", "FROM_URI", url).getStringExtra(X + "TO_PATH");
        // Only DOWNLOADED is expected for this URL, unlike the DOWNLOADING and DOWNLOADED pair
        // when the download's map stays open.
        assertEquals(Arrays.asList("DOWNLOADED"), events(url));
        assertTrue(new File(path).exists());
        // The file exists on disk, but five-b's map does not report the URL as ready.
        assertFalse(host.cache.isItemReady(url));

        // Dropping the registered map forces the reload to read five-a from disk. The file must
        // then hold both the new download and the earlier cancelled entry.
        AudioCacheService.registerCacheMap("five-a.cache", null);
        host.cache.openCache("five-a.cache", true);
        await("LOADED", "FILENAME", "five-a.cache");
        CacheItem item = host.cache.getItem(url);
        assertEquals(path, item.path);
        assertTrue(item.hasFile);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertEquals(CacheStatus.CANCELLED, host.cache.getItem("five-old").status);
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedFileIsDeleted() {
        String url = base + "/a/six.mp3";
        String path = download(url);
        // Adding getDefaultCapacity READY items on top of the download leaves capacity plus one
        // entries. For example, with capacity 3 there are four entries, and the least recently
        // used one, the download, is evicted.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            host.cache.setItemStatus("six-" + i, CacheStatus.READY);
        }
        assertEquals(path, await("DELETED", "FROM_URI", url).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(host.cache.isItemReady(url));
        // six-0 was added right after the download and is kept.
        assertTrue(host.cache.isItemReady("six-0"));
    }

    @Test
    public void setItemSetsTheStatus() {
        // SET_ITEM with a status name sets the item's status directly and produces exactly one
        // STATUS_CHANGE.
        send("SET_ITEM", "FROM_URI", "seven", "STATUS", "DOWNLOADING");
        host.await(() -> statuses("seven").equals(Arrays.asList("DOWNLOADING")));
        assertEquals(CacheStatus.DOWNLOADING, host.cache.getItem("seven").status);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundApiAnswersFromTheOpenMap() {
        String url = base + "/a/eight.mp3";
        String path = download(url);
        AudioCacheApi[] bound = new AudioCacheApi[1];
        // Binding resolves to the binder that AppHost registered, so the connection receives the
        // same cache instance that ran the download.
        app.bindService(cmd("START"), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast back to reach the service, which the test then uses only
                // through its AudioCacheApi interface.
                bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is delivered through the main looper, which await idles.
        host.await(() -> bound[0] != null);
        AudioCacheApi api = bound[0];
        assertTrue(api.hasFile(url));
        assertTrue(api.isItemReady(url));
        assertFalse(api.isItemReady(url + "x"));
        assertEquals(path, api.getItemPath(url));
        assertEquals(new File(path).getName(), api.getItemName(url));
        assertTrue(api.getItemName(url).endsWith(".mp3"));
        // The cache path is the directory holding the downloaded file.
        assertEquals(new File(path).getParent(), api.getCachePath());

        // Setters change the in-memory item at once, and getters see the change without any wait.
        api.setItemFlag(url, false);
        api.setItemProgressStatus(url, 40, CacheStatus.DOWNLOADING);
        assertFalse(api.hasFile(url));
        assertEquals(40, api.getItem(url).progress);
        assertEquals(CacheStatus.DOWNLOADING, api.getItem(url).status);
        // Each setter changes only its own field, so progress stays 60 after the status turns to
        // ERROR.
        api.setItemProgress(url, 60);
        api.setItemStatus(url, CacheStatus.ERROR);
        assertEquals(60, api.getItem(url).progress);
        assertEquals(CacheStatus.ERROR, api.getItem(url).status);
    }

    @Test
    public void failedDownloadsEndInError() {
        // An empty URL starts no downloader, posts no foreground notification and leaves no ready
        // item.
        send("DOWNLOAD", "FROM_URI", "");
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(host.cache).getLastForegroundNotification());
        assertFalse(host.cache.isItemReady(""));

        // A 200 reply typed text/html is rejected, and the error text names the type. A path with
        // no server context gets the server's 404, which the error text reports.
        assertTrue(downloadError(base + "/html/page.mp3").contains("text/html"));
        assertTrue(downloadError(base + "/none/gone.mp3").contains("HTTP 404"));
    }

    @Test
    public void unknownFileAndFailedDeleteEndInError() throws IOException {
        // Loading a file that was never saved broadcasts ERROR with an empty FILE extra and no
        // LOADED.
        send("LOAD_CACHE", "FILENAME", "missing.cache");
        await("ERROR", "FILE", "");
        assertNull(find("LOADED", "FILENAME", "missing.cache"));

        String url = base + "/a/nine.mp3";
        File file = new File(download(url));
        // Replacing the cached file with a non-empty directory makes File.delete fail, which
        // drives the delete error path.
        assertTrue(file.delete() && file.mkdir() && new File(file, "busy").createNewFile());
        send("DELETE", "FROM_URI", url);
        // The message is the localized string formatted with the file's path.
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                await("ERROR", "FILE", url).getStringExtra(X + "ERROR_MESSAGE"));
        // After a failed delete, the item still reports having a file.
        assertTrue(host.cache.hasFile(url));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws InterruptedException {
        String url = base + "/slow/ten.mp3";
        // The downloader is built by hand, not through AppHost, so the test can send it a second
        // command while the first is still running.
        send("DOWNLOAD", "FROM_URI", url);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // onStartCommand hands the request to the IntentService worker thread, unlike AppHost's
        // synchronous handleIntent.
        downloader.onStartCommand(request, 0, 1);
        // Waits until the server holds the request, so the cancel lands mid-transfer.
        assertTrue(hit.await(10, TimeUnit.SECONDS));
        // The cancel arrives while the worker is still blocked reading the response, and only
        // afterwards is the server released.
        downloader.onStartCommand(new Intent("com.lanrivia.app.FileDownloader.action.CANCEL"), 0, 2);
        go.countDown();
        host.await(() -> host.cache.getItem(url).status == CacheStatus.CANCELLED);
        // No file may remain at the path given in the request's TO_PATH extra.
        assertFalse(new File(request.getStringExtra(X + "TO_PATH")).exists());
        assertTrue(shadowOf(host.cache).isForegroundStopped());
    }

    @Test
    public void saverCancelEndsInCancelledAndTheSaverGoesOn() throws InterruptedException {
        send("SET_ITEM", "FROM_URI", "eleven", "STATUS", "READY");
        send("SAVE_CACHE", "FILENAME", "eleven.cache");
        Intent request = shadowOf(app).getNextStartedService();
        AudioCacheSaver saver = Robolectric.buildIntentService(AudioCacheSaver.class, request).create().get();
        synchronized (host.cache.cacheMap) { // holds the save inside AudioCacheMap.save until cancelled
            saver.onStartCommand(request, 0, 1);
            // Polls up to 2000 times at 5 ms, about 10 s, until the saver's worker thread is
            // blocked on the map's monitor. IntentService names its worker thread after the name
            // passed to its constructor.
            for (int i = 0; i < 2000 && Thread.getAllStackTraces().keySet().stream().noneMatch(t ->
                    t.getState() == Thread.State.BLOCKED && t.getName().equals("IntentService[AudioCacheSaver]")); i++) {
                Thread.sleep(5);
            }
            // A second save is queued behind the blocked one, for a map registered under another
            // name.
            AudioCacheService.registerCacheMap("queued.cache", new AudioCacheMap());
            saver.onStartCommand(new Intent(app, AudioCacheSaver.class).putExtra(X + "FILENAME", "queued.cache"), 0, 2);
            // The cancel is sent while the first save is still blocked, with the second save
            // queued behind it.
            saver.onStartCommand(new Intent("com.lanrivia.app.AudioCacheSaver.action.CANCEL"), 0, 3);
            assertFalse(shadowOf(saver).isStoppedBySelf()); // Android would drop the queued save
        }
        // Once the lock is released, the first save ends in CANCELLED and writes nothing, while
        // the queued save still runs and writes its own file.
        await("CANCELLED", "FILENAME", "eleven.cache");
        File file = app.getFileStreamPath("eleven.cache");
        assertFalse(file.exists());
        host.await(app.getFileStreamPath("queued.cache")::exists);
        // Sending the first request to the same saver again shows the saver still accepts work
        // after a cancel.
        saver.onStartCommand(request, 0, 4);
        host.await(file::exists);
    }

    private static final String UPDATER = "com.lanrivia.app.AudioCacheUpdater.";

    @Test
    public void requestsWithoutExtrasEndInError() {
        IntentFilter filter = new IntentFilter("com.lanrivia.app.AudioCacheSaver.broadcast.ERROR");
        filter.addAction(UPDATER + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The same receiver also collects both helpers' ERROR actions.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // A saver intent with no filename, and an updater SET_DOWNLOADED with no extras, must each
        // broadcast one ERROR, in that order.
        Robolectric.buildIntentService(AudioCacheSaver.class, new Intent()).create().handleIntent();
        Robolectric.buildIntentService(AudioCacheUpdater.class, new Intent(UPDATER + "action.SET_DOWNLOADED")).create().handleIntent();
        host.await(() -> true);
        assertEquals(Arrays.asList("com.lanrivia.app.AudioCacheSaver.broadcast.ERROR", UPDATER + "broadcast.ERROR"),
                got.stream().map(Intent::getAction).collect(Collectors.toList()));
    }

    /** An updater whose file opens wait until the test lets them go: the load's, or the save's. */
    public static class HeldUpdater extends AudioCacheUpdater {
        /**
         * These are static because Robolectric creates the service instance itself, and the test
         * sets them before each build.
         */
        static boolean holdSave;
        static CountDownLatch entered;
        static CountDownLatch release;

        private void hold(boolean save) {
            // Only the first open of the chosen kind is held. entered starts at 1, so once it
            // reaches 0 later opens pass straight through.
            if (save == holdSave && entered.getCount() > 0) {
                entered.countDown();
                try {
                    // Waits at most 10 s, then proceeds anyway.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // Reads of the cache file are held when holdSave is false, and writes when it is true.
            hold(false);
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            hold(true);
            return super.openFileOutput(name, mode);
        }
    }

    @Test
    public void updaterDestroyedDuringLoadOrSaveEndsInCancelled() throws Exception {
        IntentFilter filter = new IntentFilter(UPDATER + "broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Writes a map file with one entry directly, so the updater has an existing file to load
        // and rewrite.
        AudioCacheMap map = new AudioCacheMap();
        map.setItemStatus("twelve-old", CacheStatus.CANCELLED);
        map.save(app, "twelve.cache", new SimpleCancelSignal());
        // The saved bytes are kept to check that a cancelled load leaves them unchanged.
        byte[] saved = Files.readAllBytes(app.getFileStreamPath("twelve.cache").toPath());
        // Runs twice, first held inside the load and then held inside the save.
        for (boolean save : new boolean[] {false, true}) {
            HeldUpdater.holdSave = save;
            HeldUpdater.entered = new CountDownLatch(1);
            HeldUpdater.release = new CountDownLatch(1);
            String key = "twelve-" + save;
            Intent request = new Intent(UPDATER + "action.SET_DOWNLOADED").putExtra(X + "AUDIO_CACHE_FILENAME", "twelve.cache")
                    .putExtra(X + "KEY", key).putExtra(X + "PATH", "/sdcard/twelve.mp3");
            IntentServiceController<HeldUpdater> updater = Robolectric.buildIntentService(HeldUpdater.class, request).create();
            // Started through onStartCommand so the update runs on the worker thread while the
            // test destroys the service.
            updater.get().onStartCommand(request, 0, 1);
            assertTrue(HeldUpdater.entered.await(10, TimeUnit.SECONDS));
            // The service is destroyed while the worker waits inside the file open. After the
            // release, the updater must broadcast CANCELLED carrying this key.
            updater.destroy();
            HeldUpdater.release.countDown();
            host.await(() -> got.stream().anyMatch(i -> (UPDATER + "broadcast.CANCELLED").equals(i.getAction())
                    && key.equals(i.getStringExtra(X + "KEY"))));
            if (!save) { // a cancelled load leaves the file as it was
                assertArrayEquals(saved, Files.readAllBytes(app.getFileStreamPath("twelve.cache").toPath()));
            }
        }
    }
}
