/*
 * Integration tests of the download cache. They drive AudioCacheService and FileDownloader through
 * intents, the activity's context menu and direct calls, against a local HttpServer. Outcomes are
 * read from the broadcasts Robolectric records, filtered by action and by the FILE extra, and from
 * the service's records and files. start writes a playlist file before building the activity so it
 * finds url tracks. The server can hold a response half-sent behind a latch, and tearDown always
 * opens it.
 */
package net.talnevik.soundtrackofpes2014;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import net.talnevik.soundtrackofpes2014.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every action and extra name this test sends or filters by; full names are P plus a
     * suffix.
     */
    private static final String P = "net.exampleapps.soundtrackofpes2014.";
    /**
     * Body of every served file and of every file cachedFile plants: 50000 bytes of 7, so any copy
     * can be compared byte for byte.
     */
    private final byte[] body = new byte[50000];
    /**
     * Holds "/slow" responses after their first 1000 bytes until it is counted down; with a count
     * of one, once open it stays open for the rest of the test.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private AppHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(body, (byte) 7);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/moved")) {
                // The redirect points at https on port 1, a different scheme and port from this
                // server; the tests expect the download to end in ERROR rather than follow it.
                ex.getResponseHeaders().set("Location", "https://127.0.0.1:1" + path);
                // A length of -1 means the response has no body.
                ex.sendResponseHeaders(301, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full length is declared up front, so a client that stops early sees a short
                // body.
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    // The first 1000 bytes are flushed on their own, so the client can start
                    // reading and report progress while a slow response waits on the gate.
                    out.write(body, 0, 1000);
                    out.flush();
                    if (path.startsWith("/slow")) {
                        // Without an executor, HttpServer handles exchanges on its single
                        // dispatcher thread, so other requests wait while this one is held.
                        gate.await();
                    }
                    out.write(body, 1000, body.length - 1000);
                } catch (Exception e) {
                    // the client went away
                }
            }
            // The exchange is closed on both branches, even after an aborted write.
            ex.close();
        });
        server.start();
        // The device's part: storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // cache is the same instance the activity binds to, so the tests' direct calls and the
        // activity's menu actions work on one cache.
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Opening the gate first lets a held handler finish, so stop does not wait on a blocked
        // exchange.
        gate.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Stores a playlist of url tracks as the app would, then starts the activity and waits for playlist and cache. */
    private ActivityController<Audio227078> start(String... uris) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio227078/playlist_704651_652434_227078", "p");
        expander.activityClassName = Audio227078.class.getName();
        String[] types = new String[uris.length];
        // Every track gets the type "url", the kind these tests download.
        Arrays.fill(types, "url");
        expander.setTracks(uris, uris, new String[0], types);
        // Mode 0 is MODE_PRIVATE; the file is written before the activity is built so its first
        // load finds these tracks.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio227078_playlist.json", 0))) {
            new Playlist.PlaylistFile(expander.build()).write(out);
        }
        ActivityController<Audio227078> controller = Robolectric.buildActivity(Audio227078.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Waits both for every track to be in the adapter and for the service to report the
        // activity's cache file as loaded, so each test starts from a loaded cache.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == uris.length
                && "Audio227078_cache.dat".equals(cache.loadedFileName));
        return controller;
    }

    private static MenuItem item(int group, int row) {
        // The row goes in as the item id and the group is set separately; the tests pass these
        // items to onContextItemSelected.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    private void send(String action, String extra, String value) {
        // The explicit component makes AppHost route the intent to
        // AudioCacheService.onStartCommand; its action differs from the bind intents, so it is not
        // skipped.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
        host.app.startService(intent.putExtra(P + "extra." + extra, value));
    }

    private List<Intent> sent(String action) {
        List<Intent> result = new ArrayList<>();
        List<Intent> all = shadowOf(host.app).getBroadcastIntents();
        // The services' worker threads add to this synchronized list meanwhile
        synchronized (all) {
            for (Intent intent : all) {
                if (intent.getAction().equals(P + action)) {
                    result.add(intent);
                }
            }
        }
        return result;
    }

    private List<String> statuses(String key) {
        List<String> result = new ArrayList<>();
        for (Intent intent : sent("AudioCache.broadcast.STATUS_CHANGE")) {
            // Broadcasts keep their order, so the list is the key's status history.
            if (key.equals(intent.getStringExtra(P + "extra.FILE"))) {
                result.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return result;
    }

    private File cachedFile(String key) throws Exception {
        // createPath gives the location the cache would use for the key; mkdirs is needed because
        // the cache folder may not exist yet.
        File file = new File(cache.createPath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        // Path first, then the cached flag, so the key is both on disk and marked cached without
        // any download.
        cache.setPath(key, file.getPath());
        cache.setCached(key, true);
        return file;
    }

    @Test
    public void menuDownloadsTrackIntoCacheThenDeletesIt() throws Exception {
        String song = url("song.mp3");
        Audio227078 activity = start(song).get();
        // Group 12, row 0 on the only row is the menu choice this test expects to download the
        // track.
        activity.onContextItemSelected(item(12, 0));
        host.runUntil(() -> cache.isCached(song));
        // Exactly these three statuses in this order, with no ERROR and no repeats.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(song));
        assertEquals(1, sent("AudioCache.broadcast.DOWNLOADING").size());
        assertEquals(song, sent("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.FROM_URI"));
        File file = new File(cache.getPath(song));
        // The file must sit directly in the cache directory.
        assertEquals(cache.getDirectory(), file.getParent());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // The same choice once the track is cached is expected only to broadcast ALREADY_IN_CACHE.
        activity.onContextItemSelected(item(12, 0));
        host.runUntil(() -> sent("AudioCache.broadcast.ALREADY_IN_CACHE").size() == 1);
        // Group 19 is expected to remove the file and the cached flag.
        activity.onContextItemSelected(item(19, 0));
        host.runUntil(() -> sent("AudioCache.broadcast.DELETED").size() == 1);
        assertFalse(file.exists());
        assertFalse(cache.isCached(song));
    }

    @Test
    public void bindingLoadsCacheFileAndSyncsRecordsWithFiles() throws Exception {
        String gone = url("gone.mp3");
        String kept = url("kept.mp3");
        // A record whose file is gone and one whose file is there, saved to the activity's cache file
        cachedFile(gone).delete();
        cachedFile(kept);
        // Both records are saved to the file the activity loads, before the activity exists.
        send("SAVE_CACHE", "FILENAME", "Audio227078_cache.dat");
        host.runUntil(() -> sent("AudioCache.broadcast.SAVED").size() == 1);
        // Set after the save, so progress 0 once start has loaded the file shows the saved record
        // replaced this one.
        cache.updateItem(kept, 5, CacheStatus.READY);
        ActivityController<Audio227078> controller = start(gone, kept);
        assertEquals(0, cache.getCacheItem(kept).progress);
        // Stopping and restarting rebinds the activity; the record whose file is gone is expected
        // to drop out while the other stays cached.
        controller.stop().restart();
        host.runUntil(() -> !cache.isCached(gone));
        assertTrue(cache.isCached(kept));
    }

    @Test
    public void stopDownloadingAndResetHandlers() throws Exception {
        String slow = url("slow.mp3");
        String other = url("other.mp3");
        Audio227078 activity = start(slow, other).get();
        activity.onContextItemSelected(item(12, 0));
        // Waits for both DOWNLOADING and at least one PROGRESS broadcast, so the cancel arrives
        // while the server holds the rest of the body.
        host.runUntil(() -> cache.getStatus(slow) == CacheStatus.DOWNLOADING && !sent("FileDownloader.broadcast.PROGRESS").isEmpty());
        activity.onContextItemSelected(item(13, 0));
        host.runUntil(() -> statuses(slow).contains("CANCELLED"));
        // After releasing the held response, the test expects two FileDownloader CANCELLED
        // broadcasts, no DOWNLOADED and no partial file.
        gate.countDown();
        host.runUntil(() -> sent("FileDownloader.broadcast.CANCELLED").size() == 2);
        assertFalse(new File(cache.getPath(slow)).exists());
        assertTrue(sent("AudioCache.broadcast.DOWNLOADED").isEmpty());
        // Progress 40 lets the check below see group 18, row 1 reset it to 0.
        cache.updateItem(other, 40, CacheStatus.READY);
        // There is no runUntil after this call, so the reset must happen inside
        // onContextItemSelected itself.
        activity.onContextItemSelected(item(18, 1));
        assertEquals(0, cache.getCacheItem(other).progress);
    }

    @Test
    public void offlineDownloadAndDeleteAreRefusedButCachedFileAnswers() throws Exception {
        String song = url("song.mp3");
        String cached = url("cached.mp3");
        File file = cachedFile(cached);
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send("DOWNLOAD", "FROM_URI", song);
        send("DOWNLOAD", "FROM_URI", cached);
        send("DELETE", "FROM_URI", cached);
        // All three intents are delivered in one drain pass before the condition is first checked;
        // only the cached download answers, and the other download and the delete change nothing.
        host.runUntil(() -> sent("AudioCache.broadcast.ALREADY_IN_CACHE").size() == 1);
        assertEquals(CacheStatus.NONE, cache.getStatus(song));
        assertTrue(file.exists());
        assertTrue(cache.isCached(cached));
    }

    @Test
    public void htmlAnswerOrUnfollowedRedirectEndsInError() throws Exception {
        String page = url("page.html");
        String moved = url("moved.mp3");
        send("DOWNLOAD", "FROM_URI", page);
        send("DOWNLOAD", "FROM_URI", moved);
        // The page fails on its text/html type and the moved file on its 301; neither may leave a
        // file behind.
        host.runUntil(() -> cache.getStatus(page) == CacheStatus.ERROR && cache.getStatus(moved) == CacheStatus.ERROR);
        assertFalse(new File(cache.getPath(page)).exists());
        assertFalse(new File(cache.getPath(moved)).exists());
        List<Intent> errors = sent("AudioCache.broadcast.ERROR");
        // One ERROR per download, in the order they were sent, and each carries a message.
        assertEquals(asList(page, moved), extras(errors, "FILE"));
        assertFalse(extras(errors, "ERROR_MESSAGE").contains(null));
    }

    @Test
    public void overwriteDownloadsAgainAndFolderTargetIsNamedFromUrl() throws Exception {
        String song = url("song.mp3");
        File file = cachedFile(song);
        // Shrinking the planted file to one byte makes a fresh download show as the full body
        // coming back.
        Files.write(file.toPath(), new byte[] {1});
        // Called with true second although the key is cached; the test expects a new DOWNLOADED
        // and the full body.
        cache.startDownload(song, true, false);
        host.runUntil(() -> sent("AudioCache.broadcast.DOWNLOADED").size() == 1);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        File folder = file.getParentFile();
        // TO_PATH is a folder here, so the target is expected to be the URL's last path segment,
        // song.mp3, inside it.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(P + "extra.FROM_URI", song)
                .putExtra(P + "extra.TO_PATH", folder.getPath()));
        // The count is 2 because the overwrite above also went through FileDownloader.
        host.runUntil(() -> sent("FileDownloader.broadcast.DOWNLOADED").size() == 2);
        assertEquals(new File(folder, "song.mp3").getPath(),
                sent("FileDownloader.broadcast.DOWNLOADED").get(1).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void firstLoadIsEmptyStaleLoadIgnoredAndLoadDuringSaveReadsWholeFile() throws Exception {
        // Neither a.dat nor b.dat has been saved; loading is expected to replace the cache with an
        // empty map, dropping this key.
        cache.setCached("k", true);
        send("LOAD_CACHE", "FILENAME", "a.dat");
        // Two loads back to back: only the last is expected to finish, so LOADED names b.dat
        // alone.
        send("LOAD_CACHE", "FILENAME", "b.dat");
        host.runUntil(() -> "b.dat".equals(cache.loadedFileName));
        assertFalse(cache.containsItem("k"));
        assertEquals(asList("b.dat"), extras(sent("AudioCache.broadcast.LOADED"), "FILENAME"));
        // 30000 records make the save long enough for the load sent right after it to overlap it.
        for (int i = 0; i < 30000; i++) {
            cache.setPath("k" + i, "/storage/cache/file/number/" + i);
        }
        send("SAVE_CACHE", "FILENAME", "x.dat");
        // A load and a save of the same file at once, a few times: the load must read a whole map
        for (int round = 1; round <= 3; round++) {
            // An effectively final copy of round for the lambda.
            int done = round;
            // Round n waits for the n-th SAVED: the first comes from the save before the loop,
            // later ones from the previous round's save.
            host.runUntil(() -> sent("AudioCache.broadcast.SAVED").size() == done);
            // Changes the map so each round's save writes different content.
            cache.setPath("new" + round, "p");
            send("LOAD_CACHE", "FILENAME", "x.dat");
            send("SAVE_CACHE", "FILENAME", "x.dat");
            // b.dat gave one LOADED, so after round n there are n+1 LOADED-or-ERROR broadcasts;
            // round 1 waits for 2.
            host.runUntil(() -> sent("AudioCache.broadcast.LOADED").size() + sent("AudioCache.broadcast.ERROR").size() == done + 1);
        }
        // 4 is b.dat plus three x.dat loads, so none of the overlapping loads ended in ERROR.
        assertEquals(4, sent("AudioCache.broadcast.LOADED").size());
        // The last of the 30000 keys is present, so the load read the whole map.
        assertTrue(cache.containsItem("k29999"));
    }

    private static List<String> extras(List<Intent> intents, String extra) {
        List<String> result = new ArrayList<>();
        for (Intent intent : intents) {
            // A missing extra gives a null entry, which the ERROR_MESSAGE check relies on.
            result.add(intent.getStringExtra(P + "extra." + extra));
        }
        return result;
    }
}
