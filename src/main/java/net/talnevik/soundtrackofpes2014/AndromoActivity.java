/*
 * Common base for the activities. onCreate installs the subclass layout through the abstract
 * setContentView. When the toolbar is enabled, it then shows the title and an Up button that
 * depends on isParentReachable. Subclasses supply parent class names and analytics labels through
 * the abstract getters. They may override the toolbar, parent and window-color hooks, which
 * default to enabled, unreachable and off.
 */
package net.talnevik.soundtrackofpes2014;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's activities. Subclasses set their layout in setContentView(); the theme must
 * give the window an action bar when isToolbarEnabled() answers true.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Tells whether an activity has a parent declared in the manifest. The style name is not used.
     */
    static class ParentChecker {
        /**
         * NavUtils reads the parent declared in the manifest for this activity, so the answer is
         * fixed per activity and does not change at run time.
         */
        boolean isReachable(Activity activity, String style) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is touched, so the subclass layout exists when
        // the title and Up state are applied.
        setContentView();
        if (isToolbarEnabled()) {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            // Up is offered only when there is a parent to go up to.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Sets the layout of the activity. */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    /**
     * The default false keeps Up hidden; subclasses with a parent override it.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Sets the activity title and the action bar title. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Called with the toolbar background and text colors once they are known, -1 for a color
     * that is not.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /**
     * Finishes a menu the subclass has inflated. Always answers true, so the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // The inflater and the flag are not used, and the result of super is ignored.
        super.onCreateOptionsMenu(menu);
        return true;
    }
}
