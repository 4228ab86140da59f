// Stand-in for the ad service's interstitial helper (not rebuilt): no ad network, so no ad is ever
// loaded or shown.
package net.talnevik.soundtrackofpes2014;

import android.app.Activity;

public class NoAdInterstitialHelper extends InterstitialHelperBase {

    private final int state;

    public NoAdInterstitialHelper() {
        this(InterstitialState.AFTER_SHOW);
    }

    public NoAdInterstitialHelper(int state) {
        this.state = state;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected int getState() {
        return state;
    }

    @Override
    protected boolean isReady(Activity activity) {
        return false;
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected void load() {
    }
}
