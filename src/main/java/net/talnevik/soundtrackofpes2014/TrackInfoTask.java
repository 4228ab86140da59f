/*
 * Runs tag lookups on AsyncTask. A subclass supplies setDataSource for its kind of source,
 * doInBackground reads four tags off the main thread, and onPostExecute passes them to the
 * listener on the main thread. The retriever is created and released within one doInBackground
 * call, so nothing is shared between runs.
 */
package net.talnevik.soundtrackofpes2014;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track info lookups, so one field can hold any of them and cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Base of the tag lookups: reads title, album, artist and year with a
     * MediaMetadataRetriever and hands them to the listener. Any failure gives four nulls.
     */
    abstract static class MetadataTask<Params> extends TrackInfoTask<Params, String[]> {
        private final MetadataListener listener;

        MetadataTask(MetadataListener listener) {
            this.listener = listener;
        }

        /** Points the retriever at the track. */
        abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws Exception;

        @Override
        protected String[] doInBackground(Params... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first parameter is used; running the task with no parameters throws
                // ArrayIndexOutOfBoundsException here, and the catch turns that into the four-null
                // result.
                setDataSource(retriever, params[0]);
                // The order title, album, artist, year must match the indexes onPostExecute reads;
                // a tag the file lacks comes back as null.
                return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
            } catch (Exception e) {
                e.printStackTrace();
                // Four nulls keep the result the same length as a success, so onPostExecute never
                // indexes past the array.
                return new String[4];
            } finally {
                // Release runs on both paths; catching its exception here keeps a failing release
                // from replacing the value the try already returned.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Not called once the task is cancelled.
        @Override
        protected void onPostExecute(String[] tags) {
            listener.onMetadata(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
