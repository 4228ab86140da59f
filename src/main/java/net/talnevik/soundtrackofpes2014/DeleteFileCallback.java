/*
 * success is File.delete's result: false when nothing was deleted.
 */
package net.talnevik.soundtrackofpes2014;

/**
 * Result of a DeleteFileTask, delivered on the main thread.
 */
public interface DeleteFileCallback {
    void onComplete(boolean success);
}
