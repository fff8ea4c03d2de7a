/*
 * Drives the cache service through a Robolectric host and a local track server. It covers
 * downloads with progress notifications, rejected replies, cancels, the foreground kept across
 * queued downloads, deletes, and saving, loading, switching and merging named caches. Each test
 * sends an action by intent or calls the service directly. It then runs the host until the key is
 * no longer pending or a broadcast arrives, and reads the outcome from the service's cache items
 * and the broadcasts collected since setup.
 */
package com.welsatix.acc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String BROADCAST = "com.sampledev.acc.AudioCache.broadcast.";
    static final String EXTRA = "com.sampledev.acc.extra.";

    /**
     * The server is a field initializer, so checked exceptions from its constructor are wrapped by
     * newServer.
     */
    private final TrackServer server = newServer();
    private final AppHost host = new AppHost();
    private final AudioCacheService service = host.cacheService;
    /**
     * The receiver is registered before any step runs, so every broadcast the service sends during
     * a test is kept, in order.
     */
    private final List<Intent> heard = host.listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED",
            BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED");

    private static TrackServer newServer() {
        try {
            return new TrackServer();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Builds an explicit intent for the service that carries the key in the FROM_URI extra; the
     * cache-wide actions pass a null key.
     */
    private Intent action(String action, String key) {
        return new Intent("com.sampledev.acc.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", key);
    }

    /**
     * Reduces the collected broadcasts to their action names in order, replacing each
     * STATUS_CHANGE with its STATUS extra, such as QUEUED.
     */
    private List<String> heard(String... actions) {
        List<String> found = new ArrayList<>();
        for (Intent intent : heard) {
            String action = intent.getAction().substring(BROADCAST.length());
            if (Arrays.asList(actions).contains(action)) {
                found.add(action.equals("STATUS_CHANGE") ? intent.getStringExtra(EXTRA + "STATUS") : action);
            }
        }
        return found;
    }

    /**
     * Sends a download and waits for it to leave the pending set, returning the final state name.
     */
    private String download(String key) {
        host.start(action("DOWNLOAD", key));
        host.runUntil(() -> !service.isPending(key));
        return service.getCacheItem(key).state.name();
    }

    /**
     * A held download is used so progress can be seen before it ends, and the same URL requested
     * again once saved is answered from the cache.
     */
    @Test
    public void downloadsTrackWithProgressThenAnswersAlreadyInCache() {
        service.setCurrentCache("cache");
        CountDownLatch hold = new CountDownLatch(1);
        // The body is 3 << 20 = 3,145,728 bytes, and the latch keeps the download from finishing
        // until the test has seen progress.
        String url = server.serve("/big.mp3", "audio/mpeg", TrackServer.track(3 << 20, null, null, null, null), hold);
        host.start(action("DOWNLOAD", url));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.runUntil(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        // The notification's maximum equals the full body length, 3,145,728.
        assertEquals(3 << 20, shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        hold.countDown();
        host.runUntil(() -> !service.isPending(url));

        // The three status changes come first, followed by the separate DOWNLOADED broadcast.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), heard("STATUS_CHANGE", "DOWNLOADED"));
        assertEquals(3 << 20, new File(service.getCachePath(url)).length());
        assertTrue(service.isSaved(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The count reached zero, so the changed cache is saved.
        host.runUntil(() -> !heard("SAVED").isEmpty());

        // The saved track is not fetched again: the service answers ALREADY_IN_CACHE, leaves the
        // item READY and does not hold the foreground.
        host.start(action("DOWNLOAD", url));
        host.runUntil(() -> !heard("ALREADY_IN_CACHE").isEmpty());
        assertEquals("READY", service.getCacheItem(url).state.name());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesDownloadOfflineAndAnHtmlReply() {
        // A reply typed as HTML fails even under an .mp3 path, and the error broadcast's FILE
        // extra names the content type.
        service.setCurrentCache("cache");
        String page = server.serve("/page.mp3", "text/html; charset=utf-8", new byte[100]);
        assertEquals("ERROR", download(page));
        assertFalse(service.isSaved(page));
        assertTrue(heard.stream().anyMatch(intent -> String.valueOf(intent.getStringExtra(EXTRA + "FILE")).contains("text/html")));

        // An address the test server does not serve also ends in ERROR.
        assertEquals("ERROR", download("http://127.0.0.1:8765/missing.mp3"));

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download() returns false without adding the key and leaves the
        // foreground stopped.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String track = server.serve("/track.mp3", "audio/mpeg", new byte[100]);
        assertFalse(service.download(track, false, false, null));
        assertFalse(service.isInCache(track));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsRunningDownload() {
        // A cancel sent while the server still holds the body makes the item CANCELLED before the
        // reply is released.
        service.setCurrentCache("cache");
        CountDownLatch hold = new CountDownLatch(1);
        String url = server.serve("/big.mp3", "audio/mpeg", new byte[3 << 20], hold);
        host.start(action("DOWNLOAD", url));
        host.runUntil(() -> service.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);

        service.cancelDownload(url);
        host.runUntil(() -> service.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        hold.countDown();
        assertFalse(service.isPending(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Two held downloads keep the service in the foreground until both have ended.
     */
    @Test
    public void keepsTheForegroundUntilTheLastDownloadEnds() {
        service.setCurrentCache("cache");
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1);
        String one = server.serve("/one.mp3", "audio/mpeg", new byte[100], first);
        String two = server.serve("/two.mp3", "audio/mpeg", new byte[100], second);
        host.start(action("DOWNLOAD", one));
        host.start(action("DOWNLOAD", two));
        // A second request for a pending download is not counted again.
        host.start(action("DOWNLOAD", one));
        host.runUntil(() -> service.getCacheItem(one).state == CacheItem.CacheState.DOWNLOADING);
        // A cancel for the download queued behind it, delivered while this one runs, applies to neither.
        service.cancelDownload(two);
        // A condition that is already true gives exactly one pass of the looper and the started
        // services, enough to deliver the cancel.
        host.runUntil(() -> true);
        first.countDown();
        host.runUntil(() -> !service.isPending(one));
        // Two is still pending, so the foreground stays.
        assertFalse(shadowOf(service).isForegroundStopped());
        second.countDown();
        host.runUntil(() -> !service.isPending(two));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The downloader handles its queue in order, so the cancel was passed over before this.
        assertEquals("DOWNLOADED", download(server.serve("/three.mp3", "audio/mpeg", new byte[100])));
        // The cancel reached two only while it was queued, so two finished normally.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(two).state);
    }

    /**
     * Deleting removes the file but keeps the item as READY, and a second delete returns false
     * because nothing is saved.
     */
    @Test
    public void deletesSavedTrackOnly() {
        service.setCurrentCache("cache");
        String url = server.serve("/track.mp3", "audio/mpeg", new byte[100]);
        assertEquals("DOWNLOADED", download(url));
        File file = new File(service.getCachePath(url));
        assertTrue(file.exists());

        host.start(action("DELETE", url));
        host.runUntil(() -> !heard("DELETED").isEmpty());
        assertFalse(file.exists());
        assertFalse(service.isSaved(url));
        assertEquals("READY", service.getCacheItem(url).state.name());

        assertFalse(service.deleteCached(url));
    }

    /**
     * Each SAVED broadcast is counted in turn: one when the download count falls to zero, one for
     * the explicit SAVE_CACHE, then one for each of three switches.
     */
    @Test
    public void savesLoadsSwitchesAndMergesCaches() {
        String url = server.serve("/track.mp3", "audio/mpeg", new byte[100]);
        service.setCurrentCache("one");
        assertEquals("DOWNLOADED", download(url));
        host.runUntil(() -> heard("SAVED").size() == 1);
        AudioCacheMap one = AudioCacheService.getCache("one");

        host.start(action("SAVE_CACHE", null));
        host.runUntil(() -> heard("SAVED").size() == 2);
        // Loading replaces the registered map with a new object read from the file, and that map
        // still holds the saved track.
        host.start(action("LOAD_CACHE", null));
        host.runUntil(() -> !heard("LOADED").isEmpty());
        assertNotSame(one, AudioCacheService.getCache("one"));
        assertTrue(service.isSaved(url));

        // A switch saves the old map and keeps it registered, so switching back reuses it.
        service.setCurrentCache("two");
        host.runUntil(() -> heard("SAVED").size() == 3);
        assertFalse(service.isInCache(url));
        service.setCurrentCache("one");
        host.runUntil(() -> heard("SAVED").size() == 4);
        assertTrue(service.isSaved(url));
        service.setCurrentCache("two");
        host.runUntil(() -> heard("SAVED").size() == 5);

        // Merging reads one's file, which is the second LOADED, adds its entries to the current
        // cache two, unregisters one and deletes its file.
        service.mergeAndDelete("one");
        host.runUntil(() -> heard("LOADED").size() == 2);
        assertTrue(service.isSaved(url));
        assertTrue(AudioCacheService.getCache("two").isSaved(url));
        assertNull(AudioCacheService.getCache("one"));
        host.runUntil(() -> !host.app.getFileStreamPath("one").exists());
        // Merged once: the file is marked as not found, so a second request loads nothing.
        service.mergeAndDelete("one");
        host.runUntil(() -> true);
        assertEquals(2, heard("LOADED").size());
    }

    @Test
    public void completesDownloadForAnotherCacheThroughTheUpdater() {
        // A download that started under cache one and ends after a switch to two is recorded in
        // one, and one's file is written. The current cache two never sees it.
        service.setCurrentCache("one");
        CountDownLatch hold = new CountDownLatch(1);
        String url = server.serve("/track.mp3", "audio/mpeg", new byte[100], hold);
        host.start(action("DOWNLOAD", url));
        host.runUntil(() -> service.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
        service.setCurrentCache("two");
        hold.countDown();

        host.runUntil(() -> !heard("DOWNLOADED").isEmpty());
        assertFalse(service.isPending(url));
        assertFalse(service.isInCache(url));
        assertTrue(AudioCacheService.getCache("one").isSaved(url));
        assertTrue(host.app.getFileStreamPath("one").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
