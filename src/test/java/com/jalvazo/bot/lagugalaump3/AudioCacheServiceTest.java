/*
 * Tests drive AudioCacheService under Robolectric against a local HTTP server, which sends the
 * 20000-byte TRACK for paths ending in ".mp3", a small HTML page for any other path, and a 404 for
 * paths starting with "/missing". The service itself only queues starts of helper IntentServices.
 * runStarted takes those starts one at a time, oldest first, checks the class, runs it and idles
 * the main looper so its local broadcasts reach the service and the test receiver. Each test must
 * therefore drain helper starts in exactly the order the service queued them.
 */
package com.jalvazo.bot.lagugalaump3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService with its helper services, their broadcasts fed back as on a device. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix for this service's names: AUDIO_CACHE + "action.DELETE" is a command and
     * AUDIO_CACHE + "broadcast.DELETED" is a reply.
     */
    private static final String AUDIO_CACHE = "com.jalvazo.bot.lagugalaump3.AudioCache.";
    private static final String EXTRA = "com.jalvazo.bot.lagugalaump3.extra.";
    /**
     * Filled in setUp with i cast to byte, so values wrap from 127 to -128; the varied content
     * lets assertArrayEquals catch a cut-short or shifted copy.
     */
    private static final byte[] TRACK = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast, in delivery order; lastBroadcast reads only the final one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The HTML answer is what refusedTypeAndFailedRequestEndInError uses as a download of
            // the wrong content type.
            byte[] body = path.endsWith(".mp3") ? TRACK : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // A "/missing" path still gets a body, only with status 404, so the service has to
            // reject it by status.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        for (int i = 0; i < TRACK.length; i++)
            TRACK[i] = (byte) i;
        // AsyncTask work runs inline on the calling thread, so it is done before the next test
        // statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                filter(AUDIO_CACHE, "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"));
        // Only create() is run, without a start command; tests call service methods or
        // onStartCommand themselves.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: a service left running would hear the next one
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /**
     * For example, filter(AUDIO_CACHE, "SAVED") matches AUDIO_CACHE + "broadcast.SAVED".
     */
    private static IntentFilter filter(String prefix, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(prefix + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String action) {
        return new Intent(AUDIO_CACHE + "action." + action);
    }

    /** Runs the oldest helper service start not yet run and delivers its broadcasts. */
    private <T extends IntentService> void runStarted(Class<T> expected) {
        // Removes the oldest recorded start, so a second call sees the next one; the assert fails
        // if the service started a different helper first.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // handleIntent runs the helper's work on the test thread, synchronously.
        Robolectric.buildIntentService(expected, intent).create().handleIntent();
        // LocalBroadcastManager posts to the main looper, so broadcasts arrive only once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastBroadcast() {
        // Strips the prefix, turning AUDIO_CACHE + "broadcast.DOWNLOADED" into "DOWNLOADED".
        return broadcasts.get(broadcasts.size() - 1).getAction().substring((AUDIO_CACHE + "broadcast.").length());
    }

    @Test
    public void downloadsIntoTheCacheThenAnswersFromItAndDeletes() throws Exception {
        String uri = url("/tracks/song.mp3");
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // One-element array so the anonymous receiver can hand its result back to the test.
        final Notification[] progress = new Notification[1];
        // registered after the service's receiver, so it sees the notification that PROGRESS made
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress[0] = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }, filter("com.jalvazo.bot.lagugalaump3.FileDownloader.", "PROGRESS"));
        // The item is QUEUED as soon as download returns, before FileDownloader has run.
        assertTrue(service.download(uri, false, true, play));
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(uri).state);
        runStarted(FileDownloader.class);

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.state);
        assertTrue(service.isCached(uri));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertEquals(service.getFilePath(uri), service.getFilePath(item.fileName));
        assertEquals("DOWNLOADED", lastBroadcast());
        // The PendingIntent given to download is sent once the file is in, so the "play" activity
        // is started.
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
        // The progress maximum is the response length, 20000.
        assertEquals(TRACK.length, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The text ends with the file name after its last underscore; the regex removes everything
        // up to that underscore.
        assertEquals("song.mp3", progress[0].extras.getString(Notification.EXTRA_TEXT).replaceAll(".*_", ""));

        // A second request is answered from the cache: ALREADY_IN_CACHE is broadcast, no helper is
        // started and the foreground state ends.
        assertTrue(service.download(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ALREADY_IN_CACHE", lastBroadcast());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Deleting needs no network, and ends in the map it was asked of after the service is gone.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // item.fileName holds a full path, which is why it can be opened as a File directly.
        File file = new File(item.fileName);
        // Kept so the map can still be checked after destroy.
        AudioCacheMap map = service.cacheMap;
        service.onStartCommand(action("DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        // Destroyed before the looper is idled, so the delete must finish without a live service.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(map.isCached(uri));
        // A deleted entry is left in the map with status READY, not taken out.
        assertEquals(CacheItem.Status.READY, map.getStatus(uri));
        assertEquals("DELETED", lastBroadcast());
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = url("/tracks/song.mp3");
        // Each switchFile queues an AudioCacheLoader for the named file.
        service.switchFile("first.dat");
        runStarted(AudioCacheLoader.class);
        // Queued while first.dat is current; the switch below happens before FileDownloader runs.
        service.download(uri);
        service.switchFile("second.dat");
        runStarted(FileDownloader.class);
        runStarted(AudioCacheSaver.class); // first.dat, by the switch
        runStarted(AudioCacheLoader.class); // second.dat: none yet
        // The new file's map knows nothing of the download.
        assertFalse(service.containsItem(uri));
        // AudioCacheUpdater writes the finished download into first.dat, which is read back from
        // disk to check it.
        runStarted(AudioCacheUpdater.class);
        assertTrue(AudioCacheMap.load(app, "first.dat").isCached(uri));
        assertEquals("DOWNLOADED", lastBroadcast());

        // One that fails there is released all the same, and a new request downloads it again.
        String missing = url("/missing.mp3");
        // Drops the starts left over from above, so the next start is this test's FileDownloader.
        shadowOf(app).clearStartedServices();
        service.download(missing);
        service.switchFile("third.dat");
        runStarted(FileDownloader.class);
        // The failed download still ends the foreground state, although it was queued under
        // another file.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The failed item is no longer in the current map.
        assertFalse(service.containsItem(missing));
        shadowOf(app).clearStartedServices();
        service.download(missing);
        // runStarted checks that the repeated request queued a fresh FileDownloader.
        runStarted(FileDownloader.class);
    }

    @Test
    public void refusedTypeAndFailedRequestEndInError() {
        // One wrong content type and one 404; both must end the same way.
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            String uri = url(path);
            service.download(uri);
            runStarted(FileDownloader.class);
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).state);
            assertFalse(service.isCached(uri));
            // No file stays behind at the path the item would have used.
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertEquals("ERROR", lastBroadcast());
        }
    }

    @Test
    public void savedMapLoadsAgain() {
        String uri = url("/tracks/song.mp3");
        service.switchFile("saved.dat");
        // The loader finds no saved.dat and leaves the map empty.
        runStarted(AudioCacheLoader.class); // no such file yet
        service.setAvailable(uri, true);
        service.setStatus(uri, CacheItem.Status.DOWNLOADED);
        service.setPlaybackPosition(uri, 1234);
        // SAVE_CACHE queues an AudioCacheSaver for the current file.
        service.onStartCommand(action("SAVE_CACHE"), 0, 1);
        runStarted(AudioCacheSaver.class);
        assertEquals("SAVED", lastBroadcast());

        controller.destroy();
        shadowOf(app).clearStartedServices();
        // putCacheMap is static, so a map kept under "saved.dat" outlives the service; clearing it
        // makes the new service load the file through AudioCacheLoader, as runStarted then checks.
        AudioCacheService.putCacheMap("saved.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.switchFile("saved.dat");
        runStarted(AudioCacheLoader.class);
        assertEquals("LOADED", lastBroadcast());
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).state);
        // The playback position 1234 set before saving comes back as the item's progress.
        assertEquals(1234, service.getCacheItem(uri).progress);
    }

    @Test
    public void screenCacheFileIsMergedOnceThenDeleted() throws Exception {
        String uri = url("/tracks/old.mp3");
        // Built and saved outside the service, as a separate file the service has never seen.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setAvailable(uri, true);
        old.save(app, "Audio1_cache.dat");
        service.switchFile("audio_cache.dat");
        runStarted(AudioCacheLoader.class);
        // The entries of Audio1_cache.dat are merged into the current audio_cache.dat map.
        service.requestLoad("Audio1_cache.dat");
        runStarted(AudioCacheLoader.class);
        assertEquals("LOADED", lastBroadcast());
        assertTrue(service.isCached(uri));
        // The merged file is deleted after loading.
        assertFalse(app.getFileStreamPath("Audio1_cache.dat").exists());
        service.requestLoad("Audio1_cache.dat");
        // A second request for the same file starts no loader.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
