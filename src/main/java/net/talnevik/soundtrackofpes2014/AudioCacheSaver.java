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
        String result = "SAVED";
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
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
        // A half-written file is removed, so the next load starts from an empty map rather than
        // failing on it.
        if (!"SAVED".equals(result)) {
            deleteFile(fileName);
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
