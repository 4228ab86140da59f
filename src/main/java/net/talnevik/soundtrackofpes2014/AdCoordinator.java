/*
 * Clears the shared active flag of InterstitialHelperBase, which is the only state this class
 * touches.
 */
package net.talnevik.soundtrackofpes2014;

/**
 * Keeps track of whether an interstitial ad is in progress.
 */
public class AdCoordinator {

    /** Marks the interstitial as over. */
    static void onInterstitialFinished() {
        InterstitialHelperBase.active = false;
    }
}
