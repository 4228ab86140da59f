/*
 * Points a MediaMetadataRetriever at either a network stream or a local file, so the inherited
 * metadata task can read the track's tags; the path's prefix alone decides which.
 */
package net.talnevik.soundtrackofpes2014;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path or an http(s) URL.
 */
public class FileInfoTask extends TrackInfoTask.MetadataTask<String> {

    public FileInfoTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            retriever.setDataSource(path, new HashMap<String, String>());
        } else {
            retriever.setDataSource(AudioItem.normalizePath(path));
        }
    }
}
