// Stand-in for the support library's menu item helper (shortened name g), reduced to starting and
// stopping the refresh item's progress action view.
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    /** Stops the progress: the item shows its icon again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /** Starts the progress: the item shows an indeterminate progress bar. */
    public static void b(MenuItem item) {
        item.setActionView(net.talnevik.soundtrackofpes2014.R.layout.refresh_progress);
    }
}
