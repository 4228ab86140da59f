/*
 * Base for interstitial ad helpers. Subclasses supply loading, showing and a state code, and this
 * class uses that code to decide when a caller's pending action runs: before the ad, right after
 * it, or when the ad's activity stops or is destroyed. onStopped, onDestroyed and the immediate
 * paths in show notify AdCoordinator. Static fields hold state shared by all helpers, including
 * the audio item that one receiver captures when playback pauses while awaitingItem is set.
 * registerReceiver and unregisterReceiver control that receiver's lifetime.
 */
package net.talnevik.soundtrackofpes2014;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    /**
     * Set by AudioServiceReceiver from CURRENT_ITEM when a Paused broadcast arrives while
     * awaitingItem is true.
     */
    static AudioItem currentItem;
    static boolean active;
    /**
     * Cleared after one capture, so only the first Paused broadcast after it is set updates
     * currentItem.
     */
    static boolean awaitingItem;
    static Context context;

    boolean enabled = true;

    private Runnable pendingAction;

    private static AudioServiceReceiver receiver;

    static void registerReceiver(Context context) {

        // The null check stops a second call from registering a duplicate, and because the
        // receiver is static, one instance serves all helpers.
        if (receiver == null) {

            IntentFilter filter = new IntentFilter("net.talnevik.soundtrackofpes2014.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new InterstitialHelperBase.AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            receiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {

                String action = intent.getAction();
                if ("net.talnevik.soundtrackofpes2014.broadcast.STATE_CHANGED".equals(action)) {

                    String state = intent.getStringExtra("net.talnevik.soundtrackofpes2014.extra.STATE");
                    // valueOf throws if STATE is missing or is not the name of a PlaybackState
                    // constant.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    switch (playbackState) {
                        case Paused:
                            if (InterstitialHelperBase.awaitingItem) {
                                InterstitialHelperBase.currentItem = intent.getParcelableExtra("net.talnevik.soundtrackofpes2014.extra.CURRENT_ITEM");
                                InterstitialHelperBase.awaitingItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }

    private void runPendingAction() {

        // Cleared after running, so a later lifecycle callback or the second check in show does
        // not run it again.
        if (this.pendingAction != null) {
            this.pendingAction.run();
            this.pendingAction = null;
        }
    }

    protected abstract boolean isLoaded();
    protected abstract int getState();
    protected abstract boolean isReady(Activity activity);
    protected abstract boolean showAd(Activity activity);

    protected abstract void load();

    protected void onDismissed() {}

    protected final void onStopped() {

        // ON_STOPPED actions run here; ON_STOPPED_OR_DESTROYED actions run at whichever of
        // onStopped or onDestroyed comes first.
        if (this.getState() == InterstitialState.ON_STOPPED || this.getState() == InterstitialState.ON_STOPPED_OR_DESTROYED) {
            this.runPendingAction();
        }
        AdCoordinator.onInterstitialFinished();
    }

    protected final void onDestroyed() {

        if (this.getState() == InterstitialState.ON_STOPPED_OR_DESTROYED) {
            this.runPendingAction();
        }
        AdCoordinator.onInterstitialFinished();
    }


    /**
     * Display the interstitial ad.
     * @param activity Reference to current Activity.
     * @param pendingAction Action to run when the current state allows it.
     * @return True if interstitial ad was displayed.
     */
    public final boolean show(Activity activity, Runnable pendingAction) {

        // This replaces any action still pending from an earlier show call.
        this.pendingAction = pendingAction;

        // With BEFORE_SHOW the action runs before the ad is requested, and the later
        // runPendingAction finds it already cleared.
        if (this.getState() == InterstitialState.BEFORE_SHOW) {
            this.runPendingAction();
            AdCoordinator.onInterstitialFinished();
        }

        // For ON_STOPPED and ON_STOPPED_OR_DESTROYED with the ad presented, the action stays
        // pending until onStopped or onDestroyed.
        boolean adPresented = this.showAd(activity);
        if (!adPresented || this.getState() == InterstitialState.AFTER_SHOW) {
            // Ad not presented, or the pending action is meant to run right after showing.
            this.runPendingAction();
            AdCoordinator.onInterstitialFinished();
        }

        return adPresented;
    }

}
