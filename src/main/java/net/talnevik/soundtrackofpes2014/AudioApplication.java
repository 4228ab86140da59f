/*
 * Runs once per process before any activity or service, so ConnectivityChecker has a context
 * before its checks are called.
 */
package net.talnevik.soundtrackofpes2014;

import android.app.Application;

/**
 * The app's Application: hands its context to ConnectivityChecker at start.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.setContext(this);
    }
}
