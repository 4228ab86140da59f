/*
 * Runs on the IntentService worker thread. It takes the parcelled map and target name from the
 * intent and streams the records with DataOutputStream into FILENAME.tmp. Only after a full write
 * does it rename that file over the target. Any other outcome deletes the temporary file, and the
 * action suffix of the broadcast tells receivers which outcome it was.
 */
package net.talnevik.soundtrackofpes2014;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map to the private file FILENAME: the item count, then per item its key,
 * cached flag, status name, path and progress. Broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 * The map is written to a temporary file first and renamed over FILENAME when whole, so a load
 * running meanwhile reads the old or the new map, never a half-written one.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set by onDestroy on the main thread, read between items on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap cache = intent.getParcelableExtra("net.exampleapps.soundtrackofpes2014.extra.AUDIO_CACHE");
        String fileName = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.FILENAME");
        // For example, FILENAME cache.bin is written as cache.bin.tmp in the same private files
        // folder, so the rename stays within one directory.
        String tempName = fileName + ".tmp";
        String result = "SAVED";
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(tempName, MODE_PRIVATE)));
            try {
                // The count is written before the loop, so a cancelled write leaves a file
                // claiming more records than it holds; such a file is deleted below and never
                // replaces the target.
                out.writeInt(cache.items.size());
                for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                    if (cancelled) {
                        result = "CANCELLED";
                        break;
                    }
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeBoolean(item.cached);
                    out.writeUTF(item.status.name());
                    out.writeUTF(item.path);
                    out.writeInt(item.progress);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The rename runs only after out.close() has flushed all buffered bytes to the file; a
        // failed rename turns the result into ERROR.
        if ("SAVED".equals(result) && !getFileStreamPath(tempName).renameTo(getFileStreamPath(fileName))) {
            result = "ERROR";
        }
        // A half-written file is removed; the saved file keeps the last whole map.
        if (!"SAVED".equals(result)) {
            deleteFile(tempName);
        }
        Intent broadcast = new Intent("net.exampleapps.soundtrackofpes2014.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.exampleapps.soundtrackofpes2014.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
