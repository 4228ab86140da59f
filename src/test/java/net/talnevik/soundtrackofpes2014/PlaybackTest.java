/*
 * Tests playback through the activity and AudioService, with each source lasting 2000 ms unless a
 * test swaps the provider. UI tests open the activity, click, and wait on service state with
 * runUntil. Timing tests call the service through play and advance the main looper's fake clock
 * with idle, so track ends and seek-bar updates fall at known times. One service instance is
 * shared by the host, the activity's binding and the test.
 */
package net.talnevik.soundtrackofpes2014;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private AppHost host;
    private Audio227078 activity;
    private AudioService service;

    @Before
    public void setUp() {
        // Set before any track plays; tests that need other media replace it before playing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        host = new AppHost();
        service = host.service(AudioService.class);
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(Audio227078.class).setup().get();
        // Waits for three laid-out rows and a playlist in the service, so clicks find their views.
        host.runUntil(() -> list().getChildCount() == 3 && service.getPlaylist() != null);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void idle(long ms) {
        // idleFor advances the looper's fake clock and runs what falls due, with no real wait;
        // idle(0) runs only work already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void play(int index) {
        // Calls onStartCommand directly with startId 1, bypassing AppHost, then runs due
        // main-looper work before the caller checks state.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("net.talnevik.soundtrackofpes2014.extra.TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    private static Playlist tones(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
        expander.setTracks(new String[] {"track_a440.wav", "track_c523.wav", "track_e659.wav"}, new String[] {"A", "C", "E"}, new String[0], new String[0]);
        return expander.build();
    }

    @Test
    public void tapPlaysTheRowAndTheSeekBarShowsAndSeeks() throws Exception {
        open();
        // Row 1 is the second track, which the activity is expected to title "Tone C".
        list().getChildAt(1).performClick();
        host.runUntil(service::isPlaying);
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals(GONE, shown(R.id.play));
        assertEquals(VISIBLE, shown(R.id.pause));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The max equals the 2000 ms duration, so progress is in milliseconds.
        assertEquals(2000, bar.getMax());
        assertEquals("0:02", text(R.id.time_total));
        idle(1000);
        assertTrue(bar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        // Calls the listener with fromUser true, as a drag would; the service's position should
        // become 1500.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        idle(0);
        assertEquals(1500, service.getPosition());
    }

    @Test
    public void transportButtonsAndMenuStop() throws Exception {
        open();
        list().getChildAt(0).performClick();
        host.runUntil(service::isPlaying);
        // Half a second of play before pausing, so after the resume the kept position is at least
        // 500.
        idle(500);
        click(R.id.pause);
        host.runUntil(service::isPaused);
        assertEquals(VISIBLE, shown(R.id.play));
        assertEquals(GONE, shown(R.id.pause));
        int at = service.getPosition();
        idle(1000);
        // While paused, looper time must not move the position.
        assertEquals(at, service.getPosition());
        click(R.id.play);
        host.runUntil(service::isPlaying);
        assertTrue(service.getPosition() >= 500);
        click(R.id.next);
        host.runUntil(() -> service.isPlaying() && text(R.id.track_title).equals("Tone C"));
        click(R.id.prev);
        host.runUntil(() -> service.isPlaying() && text(R.id.track_title).equals("Tone A"));
        // The stop menu item is expected to clear the title and the elapsed time.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.runUntil(service::isStopped);
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(VISIBLE, shown(R.id.play));
    }

    @Test
    public void prevAndNextOnlyMoveTheRowWhileTheServiceHoldsAnotherPlaylist() throws Exception {
        // The service already holds and plays another playlist, at track 2, before the activity
        // opens.
        Playlist other = tones("other");
        service.setPlaylist(other);
        play(2);
        open();
        Playlist mine = ((PlaylistAdapter) list().getAdapter()).playlist;
        // Next and prev change only the activity's own playlist index; the checks after run(100)
        // expect the service's playlist, its index and playback untouched.
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, mine.getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, mine.getCurrentIndex());
        host.run(100);
        assertSame(other, service.getPlaylist());
        assertEquals(2, other.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        open();
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        // The play button shows the primary tint, and the shuffle indicator, with shuffle off,
        // shows the accent tint.
        Object primary = ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
        Object accent = shuffle.getColorFilter();
        assertNotEquals(primary, accent);
        SharedPreferences prefs = activity.getSharedPreferences("net.talnevik.soundtrackofpes2014.AudioActivity", 0);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Repeat cycles ONE_TRACK, ALL_TRACKS, OFF, each with its toast, service mode and stored
        // name; the icon is primary while repeat is on and accent when off.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(i < 2 ? primary : accent, repeat.getColorFilter());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(primary, shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(accent, shuffle.getColorFilter());
        // Menu items set the modes directly and store them as well.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackEndAdvancesByRepeatAndShuffleModes() {
        Playlist playlist = tones("p");
        service.setPlaylist(playlist);
        play(1);
        // 2100 ms is past the 2000 ms end of track 1, so track 2 plays; the next 2000 ms ends the
        // last track, and with repeat off the service stops at index 2.
        idle(2100);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        idle(2000);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        // ONE_TRACK restarts the track at its end: 2100 ms is 100 ms past one run, so the position
        // is 100.
        idle(2100);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(100, service.getPosition());
        // Under ALL_TRACKS the next end wraps from the last index, 2, to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(2000);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order 2, 0, 1 the track after 0 is 1, and after 1 it is 2, as the next two ends
        // show.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        idle(2000);
        assertEquals(1, playlist.getCurrentIndex());
        idle(2000);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void timeFormat() {
        assertEquals("0:00", TimeFormat.format(0));
        // 59999 ms is 59.999 s, truncated to 59.
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("10:00", TimeFormat.format(600000));
        assertEquals("0:00", TimeFormat.format(-1));
    }

    @Test
    public void pauseBlinksTheElapsedTimeUntilPlayResumes() throws Exception {
        open();
        list().getChildAt(0).performClick();
        host.runUntil(service::isPlaying);
        click(R.id.pause);
        host.runUntil(service::isPaused);
        // While paused, the elapsed label toggles every 500 ms, starting hidden.
        for (int visibility : new int[] {INVISIBLE, VISIBLE, INVISIBLE}) {
            idle(500);
            assertEquals(visibility, shown(R.id.time_current));
        }
        // The first activity's label is kept to check that it is visible again after the resume.
        View first = activity.findViewById(R.id.time_current);
        // A second activity opened during the pause also starts out blinking.
        open();
        idle(500);
        assertEquals(INVISIBLE, shown(R.id.time_current));
        click(R.id.play);
        host.runUntil(service::isPlaying);
        idle(1500);
        assertEquals(VISIBLE, shown(R.id.time_current));
        assertEquals(VISIBLE, first.getVisibility());
    }

    @Test
    public void unknownPositionAndDurationShowAsZero() throws Exception {
        // A preparation delay of -1 means Robolectric's player never finishes preparing, so the
        // state stays Preparing and position and duration read -1.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, -1));
        open();
        assertEquals(-1, service.getPosition());
        list().getChildAt(0).performClick();
        host.runUntil(() -> service.getPlaybackState() == AudioService.PlaybackState.Preparing);
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        idle(0);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        // Duration -1 with the default events cleared and only a no-op at 60 s, so nothing ends
        // the track during the test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
            info.events.clear();
            info.scheduleEventAtOffset(60000, (mp, smp) -> { });
            return info;
        });
        list().getChildAt(1).performClick();
        host.runUntil(service::isPlaying);
        assertEquals(-1, service.getDuration());
        // An unknown duration shows as 0:00.
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void playsFilesAndUrlsAndReportsAMissingAsset() throws Exception {
        List<Object> sources = new java.util.ArrayList<>();
        // Records every data source handed to the player, in order.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ds);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        Playlist playlist = tones("p");
        playlist.items.set(0, new AudioItem("F", "file:///sdcard/f.wav", "", AudioItem.Kind.FILE));
        playlist.items.set(1, new AudioItem("U", "http://127.0.0.1/u.mp3", "", AudioItem.Kind.URL));
        service.setPlaylist(playlist);
        play(0);
        play(1);
        // The file URI reaches the player as a bare path without its scheme, and the URL
        // unchanged.
        assertEquals(Arrays.asList(DataSource.toDataSource("/sdcard/f.wav"), DataSource.toDataSource("http://127.0.0.1/u.mp3")), sources);
        // With the folder set to "none", track 2's asset is not found, so playing it fails.
        playlist.folder = "none";
        play(2);
        assertTrue(service.isStopped());
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // The last broadcast is the ERROR naming the missing path, and the one before it reports
        // the Stopped state.
        Intent error = sent.get(sent.size() - 1);
        assertEquals("net.talnevik.soundtrackofpes2014.broadcast.ERROR", error.getAction());
        assertTrue(error.getStringExtra("net.talnevik.soundtrackofpes2014.extra.ERROR_MESSAGE").contains("none/track_e659.wav"));
        assertEquals("Stopped", sent.get(sent.size() - 2).getStringExtra("net.talnevik.soundtrackofpes2014.extra.STATE"));
    }
}
