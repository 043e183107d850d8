/*
 * Exercises AudioCacheService and FileDownloader end to end against a real local HTTP server. A
 * download intent goes to the cache service, which starts the downloader. The test takes that
 * started intent off the shadow application, delivers it through Host, and idles the looper so the
 * services' local broadcasts are received. Cache state is read back through the CacheConnection
 * taken from the service's binder, and saved map files are read with AudioCacheMap. Actions and
 * extras are spelled out from the package prefix, so these strings must match the ones the
 * services read.
 */
package com.mivorio.dev601399.app1014738;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache and the file downloader, run by intents and by binding as their callers do. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    private static final String PREFIX = "com.mivorio.dev601399.app1014738.";
    private static final String CACHE = PREFIX + "AudioCache.";

    private Host host;
    private CacheConnection cache;
    private AudioCacheService service;
    private HttpServer server;
    private String audioUrl;

    @Before
    public void setUp() throws Exception
    {
        host = new Host();
        service = host.service(AudioCacheService.class);
        // The cast to CacheConnection throws ClassCastException unless onBind returns a
        // ServiceBinder whose serviceRef holds one.
        cache = (CacheConnection) ((ServiceBinder<?>) service.onBind(null)).serviceRef.get();
        server = Host.server();
        // A 5000-byte body of zeros, so the file length and progress values below can be checked
        // exactly.
        audioUrl = Host.serve(server, "/audio/tone.wav", "audio/wav", new byte[5000]);
    }

    @After
    public void tearDown()
    {
        // A delay of 0 stops the server at once.
        server.stop(0);
    }

    private Intent download(String url)
    {
        return new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class).putExtra(PREFIX + "extra.FROM_URI", url);
    }

    /** Starts the cache's download and runs the downloader it starts. */
    private void runDownload(Intent download) throws Exception
    {
        // Robolectric records the downloader start without running it; getNextStartedService takes
        // that intent, and deliver runs onHandleIntent on this thread, so the download has
        // finished by the time deliver returns.
        service.onStartCommand(download, 0, 1);
        host.deliver(shadowOf(host.app).getNextStartedService());
        Host.idle();
    }

    @Test
    public void downloadWritesTheFileNotifiesAndSendsTheAutoPlayIntent() throws Exception
    {
        List<Intent> answers = Host.record(CACHE + "broadcast.DOWNLOADED");
        final List<Notification> shown = new ArrayList<Notification>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The notification is read while each progress broadcast is being received, so the
                // list holds it as it stood during the download.
                shown.add(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
            }
        }, Host.filter(PREFIX + "FileDownloader.broadcast.PROGRESS"));
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, host.app, AudioService.class);
        // The autoplay PendingIntent wraps a start of AudioService; once the download is done it
        // appears as the next started service.
        runDownload(download(audioUrl).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 7, play, 0)));

        File file = new File(cache.getFilePath(audioUrl));
        assertEquals(5000, file.length());
        assertEquals(file.getPath(), answers.get(0).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(cache.getCacheItem(audioUrl).complete);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(audioUrl).status);
        Notification progress = shown.get(0);
        // Progress is counted in bytes, here the body's full 5000.
        assertEquals(file.getName(), progress.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(5000, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(PREFIX + "audio.action.PLAY", shadowOf(host.app).getNextStartedService().getAction());

        List<Intent> already = Host.record(CACHE + "broadcast.ALREADY_IN_CACHE");
        // A second request for the same url is answered as already cached, and the item moves to
        // READY.
        service.onStartCommand(download(audioUrl), 0, 2);
        Host.idle();
        assertEquals(audioUrl, already.get(0).getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(audioUrl).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception
    {
        // The text/html content type gets the answer refused with an error broadcast, and no file
        // is left behind.
        String page = Host.serve(server, "/login", "text/html; charset=utf-8", "<html></html>".getBytes());
        List<Intent> errors = Host.record(PREFIX + "FileDownloader.broadcast.ERROR");
        runDownload(download(page));

        assertEquals("Unacceptable content-type.", errors.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(page).status);
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void cancelStopsARunningDownloadButAStaleCancelDoesNot() throws Exception
    {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // The handler promises 2000 bytes but sends only the first 1000 and then waits, so the
        // download is stuck halfway through the file when the cancels arrive; release lets it send
        // the rest.
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 2000);
            try (OutputStream body = exchange.getResponseBody())
            {
                body.write(new byte[1000]);
                body.flush();
                started.countDown();
                release.await(5, TimeUnit.SECONDS);
                body.write(new byte[1000]);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        });
        final String url = "http://localhost:" + server.getAddress().getPort() + "/slow.wav";
        final File target = new File(host.app.getFilesDir(), "slow.wav");
        final FileDownloader downloader = host.service(FileDownloader.class);
        List<Intent> cancelled = Host.record(FileDownloader.BROADCAST_CANCELLED);
        List<Intent> errors = Host.record(FileDownloader.BROADCAST_ERROR);
        // The download runs on its own thread because deliver blocks until onHandleIntent returns,
        // and the test has to send cancels in the meantime.
        Thread worker = new Thread(() -> {
            try
            {
                host.deliver(new Intent(host.app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, url)
                        .putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath()).putExtra(FileDownloader.EXTRA_TIMESTAMP, 2000L));
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        // Waits until the server has written the first half, so the download is under way before
        // any cancel is sent.
        assertTrue(started.await(5, TimeUnit.SECONDS));

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url);
        // The timestamps decide whether a cancel applies: 1500 is earlier than the download's
        // 2000, so this cancel is ignored and nothing is broadcast.
        downloader.onStartCommand(new Intent(cancel).putExtra(FileDownloader.EXTRA_TIMESTAMP, 1500L), 0, 2);
        Host.idle();
        assertTrue(cancelled.isEmpty());
        // 2500 is later than the download's 2000, so this cancel applies to the running download.
        downloader.onStartCommand(new Intent(cancel).putExtra(FileDownloader.EXTRA_TIMESTAMP, 2500L), 0, 3);
        release.countDown();
        worker.join(5000);
        // The service's queue hands the cancel on to onHandleIntent too.
        host.deliver(new Intent(cancel).putExtra(FileDownloader.EXTRA_TIMESTAMP, 2500L));
        Host.idle();

        assertEquals(url, cancelled.get(0).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertTrue(errors.isEmpty());
        // The cancel removes the partial file and is not reported as an error.
        assertFalse(target.exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception
    {
        runDownload(download(audioUrl));
        final File file = new File(cache.getFilePath(audioUrl));
        List<Intent> deleted = Host.record(CACHE + "broadcast.DELETED");
        service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(PREFIX + "extra.FROM_URI", audioUrl), 0, 2);

        // Deleting finishes off the main thread, so the test keeps idling until the DELETED
        // broadcast arrives instead of idling just once.
        Host.await(() -> !deleted.isEmpty());
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(audioUrl).complete);
    }

    @Test
    public void saveAndLoadRoundTripTheMapAndOnlyChangesAreSaved() throws Exception
    {
        // This entry is set before a current file is chosen, and it must still be tracked after
        // the switch to a.dat.
        cache.setStatus("http://x/early.wav", CacheItem.CacheStatus.QUEUED);
        cache.setCurrentFile("a.dat");
        host.run();
        assertTrue(cache.isTracked("http://x/early.wav"));
        cache.setStatus("http://x/a.wav", CacheItem.CacheStatus.QUEUED);
        cache.setProgress("http://x/a.wav", 1234);
        // ONLY_IF_CHANGED makes a save depend on changes made since the last save.
        Intent save = new Intent(CACHE + "action.SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        List<Intent> saved = Host.record(CACHE + "broadcast.SAVED");
        service.onStartCommand(save, 0, 1);
        host.run();
        assertEquals("a.dat", saved.get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(1234, AudioCacheMap.read(host.app, "a.dat").getItem("http://x/a.wav").progress);

        // Nothing has changed since the save above, so no saver service is started.
        service.onStartCommand(save, 0, 2);
        assertNull(shadowOf(host.app).getNextStartedService());

        // A change made after the saver wrote, before its answer arrives, is saved next time.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 3);
        host.deliver(shadowOf(host.app).getNextStartedService());
        // The sleep places the status change after the save that has just run, so it counts as a
        // change still to be saved.
        Thread.sleep(5);
        cache.setStatus("http://x/a.wav", CacheItem.CacheStatus.QUEUED);
        host.run();
        service.onStartCommand(save, 0, 4);
        assertNotNull(shadowOf(host.app).getNextStartedService());

        AudioCacheService.registerCache("a.dat", null);
        List<Intent> loaded = Host.record(CACHE + "broadcast.LOADED");
        service.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE"), 0, 5);
        host.run();
        assertEquals("a.dat", loaded.get(0).getStringExtra(PREFIX + "extra.FILENAME"));
        // The loaded file holds QUEUED, the status set last before the most recent save.
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheItem("http://x/a.wav").status);
    }

    @Test
    public void mergeTakesAnotherFilesEntriesThenDeletesIt() throws Exception
    {
        // A separate map of capacity 10, written to its own file, in which b.wav is complete.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("http://x/b.wav", "/tmp/b.wav");
        other.setComplete("http://x/b.wav", true);
        other.write(host.app, "other.dat");
        cache.setCurrentFile("audio_cache.dat");
        host.run();
        // The entry is queued in the current map, so the merge has to replace a local entry with
        // the other file's complete one.
        cache.setStatus("http://x/b.wav", CacheItem.CacheStatus.QUEUED);

        cache.mergeCache("other.dat");
        host.run();

        assertTrue(cache.getCacheItem("http://x/b.wav").complete);
        assertTrue(cache.isCached("http://x/b.wav"));
        Host.await(() -> !host.app.getFileStreamPath("other.dat").exists());
        // The merged file is deleted after merging, so merging it a second time starts no service.
        cache.mergeCache("other.dat");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aFullMapDropsItsOldestEntryAndDeletesItsFile() throws Exception
    {
        final List<String> told = new ArrayList<String>();
        // Capacity 2: adding a third key drops the oldest, a. The listener gets the key, the path
        // and the result; here that gives "a true", because oldest.wav existed and is deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> told.add(key + " " + result));
        File oldest = new File(host.app.getFilesDir(), "oldest.wav");
        new FileOutputStream(oldest).close();
        map.setPath("a", oldest.getPath());
        map.setPath("b", "/nowhere/b.wav");
        map.setPath("c", "/nowhere/c.wav");

        assertFalse(map.isTracked("a"));
        assertTrue(map.isTracked("c"));
        assertFalse(oldest.exists());
        assertEquals("[a true]", told.toString());
    }
}
