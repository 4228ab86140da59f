// Stand-in for the ad service's manager (not rebuilt): there is no ad network, so nothing is shown.
package net.talnevik.soundtrackofpes2014;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    /** No ad: the layout stays empty. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void resume() {
    }
}
