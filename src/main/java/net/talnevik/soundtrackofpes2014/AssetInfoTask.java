/*
 * Supplies the asset source step for TrackInfoTask.MetadataTask; the rest of the metadata reading
 * lives in that base.
 */
package net.talnevik.soundtrackofpes2014;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track. The descriptor is closed once the retriever has it.
 */
public class AssetInfoTask extends TrackInfoTask.MetadataTask<AssetFileDescriptor> {

    public AssetInfoTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws Exception {
        try {
            // Offset and length select the track's slice, since the descriptor can point into a
            // region of a larger packed file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}
