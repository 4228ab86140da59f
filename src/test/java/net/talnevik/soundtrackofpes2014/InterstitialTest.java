/*
 * Tests the interstitial helpers' timing and the static receiver that records the playing item.
 * The first test replays show, onDestroyed and onStopped for each InterstitialState and logs when
 * the ad ("a") and the follow-up action ("r") run. The second plays through AudioService and
 * checks which playlist item the receiver kept. Both depend on static fields of
 * InterstitialHelperBase, so they set those fields before use.
 */
package net.talnevik.soundtrackofpes2014;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private final StringBuilder log = new StringBuilder();

    @Test
    public void showRunsTheActionOnceWhereTheStateSays() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // With the base helper nothing is shown, so show returns false and the action runs at
        // once.
        assertFalse(new NoAdInterstitialHelper(InterstitialState.ON_STOPPED).show(activity, () -> log.append("r")));
        assertEquals("r", log.toString());
        // Indexed by the state's value; each entry is the log after show, onDestroyed, then the
        // first and second onStopped, joined by "|". For example, a|a|ar|ar means the ad ran in
        // show and the action ran only on the first onStopped, never again.
        String[] expected = {"ra|ra|ra|ra", "ar|ar|ar|ar", "a|a|ar|ar", "a|ar|ar|ar"};
        for (int state = InterstitialState.BEFORE_SHOW; state <= InterstitialState.ON_STOPPED_OR_DESTROYED; state++) {
            int s = state;
            log.setLength(0);
            // Overriding showAd to return true makes show act as if an ad appeared.
            InterstitialHelperBase helper = new NoAdInterstitialHelper(s) {
                @Override
                protected boolean showAd(Activity a) {
                    log.append("a");
                    return true;
                }
            };
            // Set to true first so the assertion below can see whether show cleared it.
            InterstitialHelperBase.active = true;
            assertTrue(helper.show(activity, () -> log.append("r")));
            String seen = log.toString();
            // show is expected to clear active only for states below ON_STOPPED; the others keep
            // it until onStopped.
            assertEquals(s < InterstitialState.ON_STOPPED, !InterstitialHelperBase.active);
            helper.onDestroyed();
            seen += "|" + log;
            helper.onStopped();
            seen += "|" + log;
            assertFalse(InterstitialHelperBase.active);
            // A second onStopped must not run the action again.
            helper.onStopped();
            assertEquals(expected[s], seen + "|" + log);
        }
    }

    @Test
    public void receiverKeepsTheItemOfTheFirstPausedBroadcast() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AppHost host = new AppHost();
        AudioService service = host.service(AudioService.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "p");
        expander.setTracks(new String[] {"track_a440.wav", "track_c523.wav"}, new String[] {"A", "C"}, new String[0], new String[0]);
        Playlist playlist = expander.build();
        service.setPlaylist(playlist);
        InterstitialHelperBase.registerReceiver(host.app);
        // Set after registering, so the receiver is already waiting when the first play is
        // broadcast.
        InterstitialHelperBase.awaitingItem = true;
        // Play, next, pause, prev, pause: the receiver should keep the item at the first pause,
        // index 1 after next, and ignore the later pause.
        String[] actions = {service.getPlayAction(), service.getNextAction(), service.getPauseAction(), service.getPrevAction(), service.getPauseAction()};
        for (String action : actions) {
            host.app.startService(new Intent(action, null, host.app, AudioService.class));
            // Each action is awaited before the next, so its broadcast is handled in order.
            host.runUntil(() -> service.isPlaying() == !action.endsWith("PAUSE"));
        }
        assertEquals(playlist.getItem(1), InterstitialHelperBase.currentItem);
        assertFalse(InterstitialHelperBase.awaitingItem);
        // Unregistering keeps the static receiver from outliving the test.
        InterstitialHelperBase.unregisterReceiver(host.app);
    }
}
