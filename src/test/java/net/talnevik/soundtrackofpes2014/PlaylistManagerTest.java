/*
 * Drives the playlist manager service through the intents a caller sends, and checks the broadcast
 * that answers each request, along with the Playlist navigation and matching rules. The
 * constructor registers one receiver that collects every manager broadcast into answers. send()
 * can then start a request, wait for the count-th new broadcast and reduce it to the action's last
 * segment and its status. store() writes a file the way SAVE does and then replaces its timestamp,
 * so the age tests can place a file just inside or just outside the max age. All tests share the
 * manager's static current playlist through setCurrentPlaylist and getCurrentPlaylist.
 */
package net.talnevik.soundtrackofpes2014;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.talnevik.soundtrackofpes2014.Playlist.RepeatMode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static net.talnevik.soundtrackofpes2014.Audio227078_PlaylistManager.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * One hour in milliseconds, the max age most loads pass; the age tests move timestamps a
     * minute to either side of it.
     */
    private static final long HOUR = 3600000L;
    private final AppHost host = new AppHost();
    /**
     * Every broadcast the receiver has seen, in arrival order; send() counts from the size before
     * each request, so it never reads an answer to an earlier request.
     */
    private final List<Intent> answers = new ArrayList<>();

    public PlaylistManagerTest() {
        IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_SAVED);
        filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(BROADCAST_PLAYLIST_GENERIC_ERROR);
        // A filter only matches an intent if it lists every category the intent carries, so this
        // lets broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    /**
     * Arrays.copyOf trims the three names to size, so size 2 gives a.wav and b.wav and size 0 an
     * empty playlist; the same array serves as uris and titles, with no descriptions or types.
     */
    private static Playlist playlist(String id, String activity, int size) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "name");
        expander.activityClassName = activity;
        String[] files = Arrays.copyOf(new String[] {"a.wav", "b.wav", "c.wav"}, size);
        return expander.addTracks(files, files, new String[0], new String[0]).build();
    }

    private Intent intent(String action) {
        // An explicit intent that names the manager class, so startService reaches it by component
        // whatever the action is.
        return new Intent(action, null, host.app, Audio227078_PlaylistManager.class);
    }

    private Intent expand(String fileName, boolean save) {
        // An EXPAND request that builds the playlist from the app's track resource arrays; save
        // asks the manager to also write the result to fileName.
        return intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.Audio227078_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio227078_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio227078_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio227078_track_types)
                .putExtra(EXTRA_FILENAME, fileName).putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
    }

    /** Starts the manager as a caller does; answers "ACTION STATUS" of the count-th broadcast it sends. */
    private String send(Intent intent, int count) throws Exception {
        // With EXPAND plus save, the first new broadcast is the expansion and the second is the
        // save, so count 2 reads the save's answer.
        int expected = answers.size() + count;
        host.app.startService(intent);
        // Polls until enough broadcasts have arrived rather than assuming the answer comes back
        // within startService.
        host.runUntil(() -> answers.size() >= expected);
        Intent answer = answers.get(expected - 1);
        // Keeps only the text after the last dot of the action, so a loaded answer with no status
        // extra reads "PLAYLIST_LOADED null".
        return answer.getAction().replaceAll(".*\\.", "") + " " + answer.getStringExtra(EXTRA_STATUS);
    }

    private String load(long maxAge) throws Exception {
        // Loads p.json; the answer is STALE when the stored timestamp falls outside maxAge.
        return send(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "p.json").putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge), 1);
    }

    private Path file() {
        // The p.json that LOAD and SAVE use, in the app's private files directory.
        return host.app.getFileStreamPath("p.json").toPath();
    }

    /** Writes the file as SAVE does, with this timestamp. */
    private void store(Playlist playlist, long timestamp) throws Exception {
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file()))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        // Reads the written JSON back and replaces only its timestamp, so an otherwise ordinary
        // saved file can be dated earlier or later.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file()), "UTF-8"));
        Files.write(file(), json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
    }

    @Test
    public void loadAnswersFreshNotFoundOrErrorLoading() throws Exception {
        // With no file the answer is NOT_FOUND; then a fresh file loads and becomes the current
        // playlist.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load(HOUR));
        store(playlist("p", "A", 2), System.currentTimeMillis());
        assertEquals("PLAYLIST_LOADED null", load(HOUR));
        assertEquals("b.wav", getCurrentPlaylist().getItem(1).uri);
        // JSON cut off mid-object cannot parse, which the manager reports as ERROR_LOADING rather
        // than NOT_FOUND.
        Files.write(file(), "{\"timestamp\":".getBytes("UTF-8"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", load(HOUR));
    }

    @Test
    public void ageCheckEdges() throws Exception {
        // The file is 59 minutes old and loads, then 61 minutes old and is STALE; max age 0 then
        // accepts that same stale file, so 0 turns the age check off.
        long now = System.currentTimeMillis();
        store(playlist("p", "A", 1), now - HOUR + 60000);
        assertEquals("PLAYLIST_LOADED null", load(HOUR));
        store(playlist("p", "A", 1), now - HOUR - 60000);
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(HOUR));
        assertEquals("PLAYLIST_LOADED null", load(0));
        // A timestamp a minute in the future is also reported as stale.
        store(playlist("p", "A", 1), now + 60000);
        assertEquals("PLAYLIST_NOT_LOADED STALE", load(HOUR));
        store(playlist("p", "A", 1), now - 25 * HOUR);
        // With no max-age extra, a 25-hour-old file is still stale, so the manager applies a
        // default limit below 25 hours.
        assertEquals("PLAYLIST_NOT_LOADED STALE", send(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "p.json"), 1));
    }

    @Test
    public void expandBuildsFromTheArraysAndSavesWhenAsked() throws Exception {
        // EXPAND keeps the current playlist's id and activity but takes its three tracks from the
        // resource arrays; with save false it answers only PLAYLIST_EXPANDED.
        setCurrentPlaylist(playlist("p", "A", 0));
        assertEquals("PLAYLIST_EXPANDED null", send(expand("x.json", false), 1));
        Playlist expanded = getCurrentPlaylist();
        AudioItem item = expanded.getItem(2);
        // Item 2 is the third resource entry, with its title and description and read as an asset
        // track.
        assertEquals(Arrays.asList("p", "A", 3, "track_e659.wav", "Tone E", "A plain 659 Hz tone", AudioItem.Kind.ASSET),
                Arrays.asList(expanded.id, expanded.activityClassName, expanded.size(), item.uri, item.title, item.description, item.kind));
        // With save true two broadcasts arrive, expanded and then saved, and the second is
        // checked; x.json from the earlier unsaved expansion was never written.
        assertEquals("PLAYLIST_SAVED null", send(expand("p.json", true), 2));
        assertFalse(host.app.getFileStreamPath("x.json").exists());
        assertEquals("PLAYLIST_LOADED null", load(HOUR));
        assertEquals("Tone E", getCurrentPlaylist().getItem(2).title);
        // With no current playlist, expansion fails with a generic ERROR broadcast whose status is
        // ERROR_EXPANDING.
        setCurrentPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING", send(expand("p.json", true), 1));
    }

    @Test
    public void saveWritesJsonThatLoadsBack() throws Exception {
        // Every persisted field gets a non-default value, so the SAVE and LOAD round trip cannot
        // pass on defaults alone.
        Playlist playlist = playlist("p", "A", 3);
        playlist.title = "T";
        playlist.folder = "music";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        playlist.getItem(1).artist = "Ann";
        setCurrentPlaylist(playlist);
        assertEquals("PLAYLIST_SAVED null", send(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "p.json"), 1));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file()), "UTF-8"));
        // The file is plain JSON whose items keep playlist order.
        assertEquals("c.wav", json.getJSONArray("items").getJSONObject(2).getString("uri"));
        // Clearing the current playlist makes sure the comparison below reads what LOAD rebuilt,
        // not the object that was saved.
        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED null", load(HOUR));
        Playlist p = playlist, l = getCurrentPlaylist();
        // Compares field by field, with current index 1 expected; items and shuffleOrder compare
        // as lists, so their equality rests on the elements' equals.
        assertEquals(Arrays.asList(p.id, p.name, p.title, p.tags, p.folder, p.activityClassName, p.shuffleMode, p.repeatMode,
                        p.updateTime, p.items, p.shuffleOrder, 1),
                Arrays.asList(l.id, l.name, l.title, l.tags, l.folder, l.activityClassName, l.shuffleMode, l.repeatMode,
                        l.updateTime, l.items, l.shuffleOrder, l.getCurrentIndex()));
    }

    @Test
    public void missingOrEmptyFileNameIsAnError() throws Exception {
        // A current playlist is set so that SAVE can fail only because of the missing or empty
        // name.
        setCurrentPlaylist(playlist("p", "A", 1));
        assertEquals("ERROR ERROR_LOADING", send(intent(ACTION_LOAD), 1));
        assertEquals("ERROR ERROR_LOADING", send(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, ""), 1));
        assertEquals("ERROR ERROR_SAVING", send(intent(ACTION_SAVE), 1));
        assertEquals("ERROR ERROR_SAVING", send(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, ""), 1));
    }

    @Test
    public void cancelStopsTheWorkInHand() throws Exception {
        // A loadable file and a current playlist both exist, so the errors below come from the
        // cancel alone.
        store(playlist("p", "A", 1), System.currentTimeMillis());
        setCurrentPlaylist(playlist("p", "A", 1));
        // The cancel is sent before either request, yet the next LOAD and the next EXPAND both
        // answer with their CANCELLED status.
        host.app.startService(intent(ACTION_CANCEL));
        assertEquals("ERROR CANCELLED_LOADING", load(HOUR));
        int before = answers.size();
        assertEquals("ERROR CANCELLED_EXPANDING", send(expand("x.json", true), 1));
        // The cancelled expansion did not write x.json even though save was asked.
        assertFalse(host.app.getFileStreamPath("x.json").exists());
        // The cancelled expansion sends nothing more: the next answer is the next request's
        assertEquals("ERROR ERROR_LOADING", send(intent(ACTION_LOAD), 1));
        // Exactly two broadcasts arrived: the cancelled expansion's and the nameless load's
        // ERROR_LOADING.
        assertEquals(before + 2, answers.size());
    }

    /** Moves n (next), c (completed) or p (previous); answers each new index, x when it stayed. */
    private static String walk(Playlist playlist, String moves) {
        StringBuilder out = new StringBuilder();
        for (char move : moves.toCharArray()) {
            // Each move returns whether it counts as moved; walk records the index afterwards
            // either way.
            boolean moved = move == 'p' ? playlist.setCurrentPrevious()
                    : playlist.setCurrentNext(move == 'c' ? Playlist.AdvanceReason.COMPLETED : Playlist.AdvanceReason.MANUAL);
            out.append(moved ? "" : "x").append(playlist.getCurrentIndex()).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void currentIndexAtTheEnds() {
        Playlist playlist = playlist("p", "A", 3);
        // With repeat off and starting before the first track: n goes to 0, p at the start stays
        // at 0, n n reach 2, and both c and n at the end stay at 2.
        assertEquals("0 x0 1 2 x2 x2", walk(playlist, "npnncn"));
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK: completion replays track 2 and counts as moved, while a manual next wraps to
        // 0 and previous wraps back to 2.
        assertEquals("2 0 2", walk(playlist, "cnp"));
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: completion on 2 goes to 0, and previous on 0 goes to 2.
        assertEquals("0 2", walk(playlist, "cp"));
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        // Shuffle follows shuffleOrder 2,0,1. From 2, at position 0, previous wraps to the last
        // position, 1; next wraps to 2, then goes on to 0.
        assertEquals("1 2 0", walk(playlist, "pnn"));
        playlist.repeatMode = RepeatMode.OFF;
        // With repeat off the ends of the order stop. From 0 at position 1, p gives 2 and a second
        // p stays there; n n give 0 then 1, and a further n stays at 1.
        assertEquals("2 x2 0 1 x1", walk(playlist, "ppnnn"));
        // An empty shuffle order is filled on the next move; sorting the copy checks it is a
        // permutation of all indices, whatever random order it took.
        playlist.shuffleOrder = new ArrayList<>();
        walk(playlist, "n");
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        order.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), order);
        Playlist empty = playlist("p", "A", 0);
        empty.repeatMode = RepeatMode.ALL_TRACKS;
        // An empty playlist never moves and keeps index -1, even with repeat on.
        assertEquals("x-1 x-1", walk(empty, "np"));
    }

    @Test
    public void matchesSameIdAndActivity() {
        Playlist playlist = playlist("p", "A", 1);
        // Playlists match on id and activity alone: a different size still matches, and null never
        // matches.
        assertTrue(playlist.matches(playlist("p", "A", 2)));
        assertFalse(playlist.matches(playlist("q", "A", 1)));
        assertFalse(playlist.matches(playlist("p", "B", 1)));
        assertFalse(playlist.matches(null));
    }
}
