/*
 * Drives the Audio227078 activity under Robolectric and checks what the user sees: track rows,
 * title and controls, row taps and the context menu, the refresh action with its spinner, and
 * toasts. rows() reads the RecyclerView's laid-out children as title/description pairs, so a whole
 * list compares as one string. store() writes a one-track playlist to the file the activity loads
 * at start. That lets a test tell the stored list apart from the three tracks built from the
 * resource arrays.
 */
package net.talnevik.soundtrackofpes2014;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    private final AppHost host = new AppHost();

    /**
     * Only children currently laid out are read, so this reflects the rows on screen, not the
     * adapter's full count.
     */
    private static String rows(Audio227078 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(((TextView) row.findViewById(R.id.row_title)).getText()).append('/')
                    .append(((TextView) row.findViewById(R.id.row_description)).getText()).append(';');
        }
        return rows.toString();
    }

    private void store() throws Exception {
        // One asset track titled Stored, so rows() can tell the loaded file ("Stored/From file;")
        // from the resource tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio227078/playlist_704651_652434_227078", null);
        expander.activityClassName = Audio227078.class.getName();
        Playlist playlist = expander.addTracks(new String[] {"track_a440.wav"}, new String[] {"Stored"},
                new String[] {"From file"}, new String[] {"asset"}).build();
        // Mode 0 is Context.MODE_PRIVATE; the playlist goes under the file name the activity loads
        // at start.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio227078_playlist.json", 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
    }

    @Test
    public void opensWithTheTracksTitleAndControls() throws Exception {
        Audio227078 activity = Robolectric.buildActivity(Audio227078.class).setup().get();
        // With no stored file the activity shows the three resource tracks.
        host.run(100);
        assertEquals("Tone A/A plain 440 Hz tone;Tone C/A plain 523 Hz tone;Tone E/A plain 659 Hz tone;", rows(activity));
        assertEquals("Soundtrack of PES 2014", activity.getActionBar().getTitle());
        assertTrue(activity.findViewById(R.id.music_controls).isShown());
        assertTrue(activity.findViewById(R.id.play).isShown());
        // No refresh item is offered here; it appears only in the test where a stored playlist has
        // loaded.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tapPlaysTheRowAndLongPressOpensItsMenu() throws Exception {
        // Gives every media source a 2000 ms duration so the shadow MediaPlayer can prepare and
        // play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Audio227078 activity = Robolectric.buildActivity(Audio227078.class).setup().get();
        host.run(100);
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        AudioService service = host.service(AudioService.class);
        // Tapping row 1 starts AudioService playing that row's track, and the row then shows as
        // activated.
        host.runUntil(service::isPlaying);
        assertEquals("Tone C", service.getCurrentItem().title);
        assertTrue(list.getChildAt(1).isActivated());

        // The long press is consumed and opens a dialog with Track info and Share, where Share
        // carries item id 2.
        assertTrue(list.getChildAt(2).performLongClick());
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        assertEquals(2, items.getCount());
        assertEquals("Track info", items.getItem(0).toString());
        assertEquals("Share", items.getItem(1).toString());
        assertEquals(2, ((MenuItem) items.getItem(1)).getItemId());
    }

    @Test
    public void storedPlaylistLoadsAndRefreshExpandsAndSavesIt() throws Exception {
        store();
        Audio227078 activity = Robolectric.buildActivity(Audio227078.class).setup().get();
        // The stored playlist replaces the list asynchronously; only once it has loaded is the
        // refresh item offered.
        host.runUntil(() -> rows(activity).equals("Stored/From file;"));
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertNotNull(refresh);

        // The manager finds no playlist to expand: ERROR_EXPANDING stops the spinner
        menu.performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        // Clears the shared current playlist right after the request, so this expansion has
        // nothing to expand.
        Audio227078_PlaylistManager.setCurrentPlaylist(null);
        host.runUntil(() -> refresh.getActionView() == null);

        // The second refresh succeeds: the spinner ends, the rows switch to the resource tracks
        // and the save status is recorded.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertNotNull(refresh.getActionView());
        host.runUntil(() -> refresh.getActionView() == null);
        assertTrue(rows(activity).startsWith("Tone A/"));
        // Saving follows expansion, so the saved status is polled on its own before the file is
        // read back.
        host.runUntil(() -> Audio227078_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, "Audio227078_playlist.json");
        assertEquals("Tone E", new Playlist(file, host.app).getItem(2).title);
    }

    @Test
    public void toastsWithoutPlaylistAndForCurrentTrack() throws Exception {
        store();
        // No playlist while the stored one loads
        Audio227078 activity = Robolectric.buildActivity(Audio227078.class).setup().get();
        // Right after setup the stored playlist has not loaded yet, so next and previous each
        // toast No playlist.
        activity.findViewById(R.id.next).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        activity.findViewById(R.id.prev).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        // Go to current track with nothing playing answers with a toast.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
