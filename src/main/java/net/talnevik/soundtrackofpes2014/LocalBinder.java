/*
 * A Binder carrying a weak reference to its service, so clients that hold the binder don't keep
 * the service alive; get() may return null.
 */
package net.talnevik.soundtrackofpes2014;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services used in this process: clients read the service from serviceReference.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
