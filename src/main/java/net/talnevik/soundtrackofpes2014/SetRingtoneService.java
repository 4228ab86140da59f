/*
 * Handles each request on the IntentService worker thread. It reads the item, the asset folder and
 * the sound type from the intent extras, opens the track from assets or the file system, and
 * builds media-store values flagged only for the chosen type. On Android Q and later the media
 * store creates the file under the type's relative path and the track is copied through the
 * returned uri; earlier versions write the file into the public directory and then insert a row
 * pointing at it. On success the new uri becomes the default sound, and exactly one broadcast
 * carrying the title goes out either way.
 */
package net.talnevik.soundtrackofpes2014;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track to the public ringtone, notification or alarm folder, registers it with the
 * media store and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "net.talnevik.soundtrackofpes2014.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    public static final String TITLE = PREFIX + "TITLE";
    public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The broadcast starts as a success, and only its action changes to ERROR in the catch, so
        // receivers get TITLE in both cases.
        Intent result = new Intent(RINGTONE_SET);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(TITLE, item.title);
        try {
            // A normalized path of music/goal.mp3 names the copy goal.mp3.
            String name = new File(AudioItem.normalizePath(item.uri)).getName();
            InputStream in = open(item, folder);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
            // Each flag is true only for its own type, so exactly one is set for the three known
            // types.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store creates the file in the type's folder and the
                // track is written through it (it refuses a given file path).
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type));
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // The output stream is opened only after a successful insert; copy closes it
                    // along with the track stream.
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            } else {
                // Before Q the file is written first and then registered by its absolute DATA
                // path; mkdirs does nothing when the folder already exists.
                File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
                directory.mkdirs();
                File file = new File(directory, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // In the Q branch a null uri means the track was never copied and its stream is still
            // open, hence the close.
            if (uri == null) {
                in.close();
                throw new IllegalStateException("Unable to add " + name + " to the media store");
            }
            // Reached only with a non-null uri; a failure here also turns the broadcast into
            // ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            e.printStackTrace();
            result.setAction(ERROR);
            result.putExtra(ERROR_MESSAGE, e.getMessage());
        }
        sendBroadcast(result);
    }

    /** Opens the asset (under the folder when one is set) or the file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        String path = AudioItem.normalizePath(item.uri);
        if (item.isAsset()) {
            // The asset path is folder/path when folder is non-empty, so music and goal.mp3 give
            // music/goal.mp3; a null or empty folder opens the path at the asset root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + path : path);
        }
        return new FileInputStream(path);
    }

    /** Copies the track and closes both streams. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed even when a read or write fails, the input first.
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Any type other than notification or alarm, including the default ringtone, maps to the
     * Ringtones folder.
     */
    private static String getDirectoryName(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }

    /** The type for the file name's extension, "audio/*" when unknown. */
    private static String getMimeType(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null ? mimeType : "audio/*";
    }
}
