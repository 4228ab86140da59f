package net.talnevik.soundtrackofpes2014;

/**
 * When an interstitial helper runs its pending action.
 */
public class InterstitialState {
    /** Before the ad is shown. */
    public static final int BEFORE_SHOW = 0;
    /** Right after the ad is shown (or was not). */
    public static final int AFTER_SHOW = 1;
    /** When the ad stops. */
    public static final int ON_STOPPED = 2;
    /** When the ad stops or is destroyed. */
    public static final int ON_STOPPED_OR_DESTROYED = 3;
}
