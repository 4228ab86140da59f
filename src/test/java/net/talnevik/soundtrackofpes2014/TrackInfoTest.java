/*
 * Exercises the track info, share and set-as-ringtone paths end to end: long-press a row in
 * Audio227078, pick a context menu item, then check the resulting dialog, started intent or system
 * state. Tracks come from the default resource playlist, or from a file that store() writes before
 * start() launches the activity and waits for rows. Stream tracks point at a local HttpServer; the
 * test controls its 7.html body, counts requests and can hold replies through page, served and
 * gate. That lets a lookup succeed, fail, or be held while the spinner is cancelled.
 */
package net.talnevik.soundtrackofpes2014;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Track info, share and set-as-ringtone, driven through Audio227078 and the services. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AppHost host = new AppHost();
    /**
     * Kept so a test can recreate the activity and reach the new instance afterwards.
     */
    private ActivityController<Audio227078> controller;
    private HttpServer server;
    private volatile String page; // the 7.html body; null answers 404
    /**
     * Requests answered so far; volatile because the server's handler thread writes it while the
     * test thread polls it.
     */
    private volatile int served;
    private CountDownLatch gate; // when set, the server answers only once it opens

    @After
    public void stopServer() {
        // Tests that never call serve() leave server null.
        if (server != null) {
            server.stop(0);
        }
    }

    private Audio227078 start() throws Exception {
        controller = Robolectric.buildActivity(Audio227078.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Rows appear only after the playlist loads asynchronously; with a stored file they are
        // that file's tracks.
        host.runUntil(() -> list.getChildCount() > 0);
        return controller.get();
    }

    /** Long-presses the row and picks the context menu item with that label. */
    private void pick(int row, String label) {
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        // The long press leaves its context menu as the latest dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (label.equals(menu.getListView().getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    /** Picks Track info: the spinner shows, then the info dialog, whose texts this answers. */
    private String[] info(int row) throws Exception {
        pick(row, "Track info");
        // The lookup shows a ProgressDialog first; the wait ends once another dialog has become
        // the latest.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return texts(ShadowDialog.getLatestDialog());
    }

    /** Title, artist, album, year, stream status, description; null for a hidden section. */
    private static String[] texts(Dialog dialog) {
        assertTrue(dialog.isShowing());
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
            R.id.description_text};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            TextView text = dialog.findViewById(ids[i]);
            // Hidden fields give null, so the array shows both the texts and which sections were
            // left out.
            texts[i] = text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
        }
        return texts;
    }

    /** Stores the playlist (uri, title, description, type per track) that the activity loads at start. */
    private void store(String... tracks) throws Exception {
        // Tracks come flat, four strings each: i % 4 picks the column and i / 4 the track, so the
        // eighth string (i = 7) is track 1's type. The length must be a multiple of four.
        String[][] columns = new String[4][tracks.length / 4];
        for (int i = 0; i < tracks.length; i++) {
            columns[i % 4][i / 4] = tracks[i];
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        // The same id and activity class the activity's own playlist uses, as in the playlist
        // screen tests.
        expander.playlistId = "Audio227078/playlist_704651_652434_227078";
        expander.activityClassName = Audio227078.class.getName();
        expander.setTracks(columns[0], columns[1], columns[2], columns[3]);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio227078_playlist.json", 0))) {
            new Playlist.PlaylistFile(expander.build()).write(out);
        }
    }

    /** Starts the stream's server; answers the stream's URL. */
    private String serve() throws Exception {
        // Port 0 takes a free loopback port, which the returned URL reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // Holds the reply until the test opens the gate, or for at most ten seconds, so a
                // lookup can be cancelled while it waits.
                if (gate != null) {
                    gate.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // A null page answers 404 with no body; -1 as the length tells HttpServer no body
            // follows.
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            // Counted before replying, so served shows the request arrived even if the caller no
            // longer waits for it.
            served++;
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URL's path is /;stream.mp3, yet this server answers only /7.html on the same host
        // and port, and the status lookup still reaches it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void assetInfoShowsTagsAndSurvivesRotation() throws Exception {
        Audio227078 activity = start();
        // Asset file descriptors become data sources keyed by their offset, so metadata can be
        // registered for a single asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key for track_a440.wav, the first default track, shown in row 0.
        String asset = "asset@" + activity.getAssets().openFd("track_a440.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "1999");
        // The file's tags replace the playlist title, the stream section stays hidden, and the
        // description comes from the playlist.
        String[] shown = {"Song", "Band", "Record", "1999", null, "A plain 440 Hz tone"};
        assertArrayEquals(shown, info(0));
        Dialog before = ShadowDialog.getLatestDialog();
        // Recreation builds a new activity; the same texts must come back on a new dialog
        // instance.
        controller.recreate();
        // Robolectric's showDialog keeps managed dialogs out of the saved state: restore dialog 2 as the system does
        controller.get().showDialog(2);
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertArrayEquals(shown, texts(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void fileInfoHidesEmptySections() throws Exception {
        // A file: track whose metadata holds only an album; the retriever is keyed by the path
        // without its scheme.
        store("file:///sdcard/Music/x.mp3", "Local", "", "file");
        start();
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/x.mp3", METADATA_KEY_ALBUM, "Record");
        // Empty artist, year and description sections are hidden, year heading included.
        assertArrayEquals(new String[]{"Local", null, "Record", null, null, null}, info(0));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.year_heading).getVisibility());
    }

    @Test
    public void streamInfoShowsStatusPage() throws Exception {
        store(serve(), "Live", "Radio", "stream");
        // From 3,1,10,100,2,128 the text shows listeners 3, unique 2, peak 10, max 100 and bitrate
        // 128 with Stream is online; the song keeps its comma, as everything after the sixth comma
        // is taken as the song.
        page = "<html><body>3,1,10,100,2,128,Song, with comma</body></html>";
        start();
        // The song follows the title after two platform line separators.
        String n = System.lineSeparator();
        assertArrayEquals(new String[]{"Live" + n + n + "Song, with comma", null, null, null, "Stream is online" + n
            + "Listeners: 3 (2 unique)" + n + "Peak listeners: 10" + n + "Max listeners: 100" + n + "Bitrate: 128 kbps",
            "Radio"}, info(0));
    }

    @Test
    public void streamWhoseStatusPageFailsShowsItsEntry() throws Exception {
        // page stays null, so the server answers 404; the dialog falls back to the playlist entry
        // after exactly one request.
        store(serve(), "Live", "Radio", "stream");
        start();
        assertArrayEquals(new String[]{"Live", null, null, null, null, "Radio"}, info(0));
        assertEquals(1, served);
    }

    @Test
    public void statusLineShortOrBadGivesNoInfo() throws Exception {
        String url = serve();
        // Only six fields, or a non-number where a count belongs, both give ShoutcastInfo.empty()
        // itself, checked by identity.
        for (String line : new String[]{"<body>3,1,10,100,2,128</body>", "<body>3,1,ten,100,2,128,Song</body>"}) {
            page = line;
            // Runs the task directly on the test thread, with no listener.
            assertSame(line, ShoutcastInfo.empty(), new ShoutcastInfoTask(null).doInBackground(url));
        }
    }

    @Test
    public void cancellingSpinnerCancelsLookup() throws Exception {
        store(serve(), "Live", "Radio", "stream");
        page = "1,1,1,1,1,1,Song";
        // The gate holds the server's reply until after the spinner has been cancelled.
        gate = new CountDownLatch(1);
        start();
        pick(0, "Track info");
        Dialog spinner = ShadowDialog.getLatestDialog();
        spinner.cancel();
        host.run(100);
        assertFalse(spinner.isShowing());
        // Releasing the gate lets the reply come back; once it is served and 300 ms more have
        // passed, the spinner is still the latest dialog, so no info dialog followed.
        gate.countDown();
        host.runUntil(() -> served == 1);
        host.run(300);
        assertSame(spinner, ShadowDialog.getLatestDialog());
    }

    @Test
    public void shareSendsListeningTo() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Audio227078 activity = start();
        // Share from row 2's context menu sends that row's title without anything playing.
        pick(2, "Share");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone E", sent.getStringExtra(Intent.EXTRA_TEXT));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The action bar's share uses the playing track, so once row 1 plays it names Tone C.
        list.getChildAt(1).performClick();
        host.runUntil(() -> host.service(AudioService.class).isPlaying());
        shadowOf(activity).clickMenuItem(R.id.share);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Tone C", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setRingtoneServiceMakesTrackTheDefault() throws Exception {
        List<Intent> results = new ArrayList<>();
        // Collects both outcomes of SetRingtoneService; the default category is needed for the
        // same reason as in the manager tests.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        // One asset that exists and one that does not: the first answers RINGTONE_SET and the
        // second ERROR, in request order.
        for (String uri : new String[]{"track_c523.wav", "missing.wav"}) {
            Intent intent = new Intent(host.app, SetRingtoneService.class);
            intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("Tone C", uri, "", AudioItem.Kind.ASSET));
            intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            host.app.startService(intent);
        }
        host.runUntil(() -> results.size() == 2);
        assertEquals(SetRingtoneService.RINGTONE_SET, results.get(0).getAction());
        assertEquals(SetRingtoneService.ERROR, results.get(1).getAction());
        ContentResolver resolver = host.app.getContentResolver();
        // The notification sound setting now points at a MediaStore row under Notifications
        // flagged as a notification; a single audio row shows the failed request added none.
        Uri set = Uri.parse(Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        try (Cursor row = resolver.query(set, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Notifications 1", row.getString(0) + " " + row.getInt(1));
            assertEquals(1, resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
        }
        // The stored audio holds the asset's exact bytes.
        assertArrayEquals(host.app.getAssets().open("track_c523.wav").readAllBytes(), resolver.openInputStream(set).readAllBytes());
    }
}
