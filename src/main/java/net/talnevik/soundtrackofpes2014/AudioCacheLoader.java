/*
 * Runs on the IntentService worker thread, one intent at a time. It opens the file named in the
 * intent, reads the count-prefixed records in the order AudioCacheSaver writes them, and fills a
 * fresh map. The outcome becomes the broadcast action suffix. Only a full load attaches the map,
 * so receivers must check the action before reading the extra.
 */
package net.talnevik.soundtrackofpes2014;

import android.app.IntentService;
import android.content.Intent;

import net.talnevik.soundtrackofpes2014.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME written by AudioCacheSaver into a new AudioCacheMap and
 * broadcasts LOADED with it (AUDIO_CACHE), or CANCELLED or ERROR, each with FILENAME. A missing
 * file loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on the main thread, read between items on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();
        String result = "LOADED";
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                // The count comes first and bounds the loop; a file holding fewer records than it
                // states ends in EOFException, which is reported as ERROR.
                int count = in.readInt();
                for (int i = 0; i < count; ++i) {
                    // Checked before each record, so a cancelled load stops between records and
                    // its partial map is never sent.
                    if (cancelled) {
                        result = "CANCELLED";
                        break;
                    }
                    String key = in.readUTF();
                    // Fields are read in the writer's exact order: key, cached flag, status name,
                    // path, progress.
                    CacheItem item = CacheItem.empty();
                    item.cached = in.readBoolean();
                    item.status = CacheStatus.valueOf(in.readUTF());
                    item.path = in.readUTF();
                    item.progress = in.readInt();
                    cache.items.put(key, item);
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // Nothing saved yet: the empty map is loaded
        } catch (IOException | IllegalArgumentException e) {
            // A truncated file or an unknown status name
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("net.exampleapps.soundtrackofpes2014.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.exampleapps.soundtrackofpes2014.extra.FILENAME", fileName);
        // A cancelled or failed load sends the broadcast without any map.
        if ("LOADED".equals(result)) {
            broadcast.putExtra("net.exampleapps.soundtrackofpes2014.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
