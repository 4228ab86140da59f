/*
 * Callback through which metadata tasks deliver a track's title, album, artist and year.
 */
package net.talnevik.soundtrackofpes2014;

/**
 * Receives the tags of a track on the main thread. Any value may be null: a failed lookup
 * gives all four as null.
 */
public interface MetadataListener {
    void onMetadata(String title, String album, String artist, String year);
}
