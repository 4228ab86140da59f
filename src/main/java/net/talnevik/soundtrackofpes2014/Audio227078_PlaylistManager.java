/*
 * Runs playlist loading, expansion and saving as queued requests on the IntentService worker
 * thread, reporting each outcome by broadcast and storing a PlaylistStatus in private shared
 * preferences that other components read through the static is-methods. A load reads a file with
 * PlaylistFile, drops it if it is older than a maximum age, and publishes it as the static current
 * playlist. An expand builds a new playlist from the current one plus four string-array resources
 * through PlaylistExpander, publishes it, and can then save it. A save writes the current playlist
 * to a private file. Cancel requests are handled in onStartCommand before queued work runs, by
 * setting a flag and cancelling the active file handler or expander, and the worker checks for
 * this after its steps.
 */
package net.talnevik.soundtrackofpes2014;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.talnevik.soundtrackofpes2014.Playlist.PlaylistExpander;
import net.talnevik.soundtrackofpes2014.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import static net.talnevik.soundtrackofpes2014.PlaylistStatus.CANCELLED_EXPANDING;
import static net.talnevik.soundtrackofpes2014.PlaylistStatus.CANCELLED_LOADING;
import static net.talnevik.soundtrackofpes2014.PlaylistStatus.ERROR_EXPANDING;
import static net.talnevik.soundtrackofpes2014.PlaylistStatus.ERROR_LOADING;
import static net.talnevik.soundtrackofpes2014.PlaylistStatus.ERROR_SAVING;
import static net.talnevik.soundtrackofpes2014.PlaylistStatus.EXPANDED;
import static net.talnevik.soundtrackofpes2014.PlaylistStatus.EXPANDING;
import static net.talnevik.soundtrackofpes2014.PlaylistStatus.FRESH;
import static net.talnevik.soundtrackofpes2014.PlaylistStatus.LOADING;
import static net.talnevik.soundtrackofpes2014.PlaylistStatus.NOT_FOUND;
import static net.talnevik.soundtrackofpes2014.PlaylistStatus.SAVED;
import static net.talnevik.soundtrackofpes2014.PlaylistStatus.SAVING;
import static net.talnevik.soundtrackofpes2014.PlaylistStatus.STALE;
import static net.talnevik.soundtrackofpes2014.PlaylistStatus.UNKNOWN;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results via broadcasts.
 */
public class Audio227078_PlaylistManager extends IntentService {

    /**
     * Request actions handled in onHandleIntent; ACTION_CANCEL takes effect in onStartCommand
     * instead.
     */
    public static final String ACTION_LOAD =
            "net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            "net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.action.CANCEL";

    /**
     * Result actions, all sent with CATEGORY_DEFAULT. Loaded and saved carry EXTRA_FILENAME,
     * expanded carries EXTRA_PLAYLIST_ID, and not-loaded carries EXTRA_STATUS and EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent for any failed or cancelled request, with EXTRA_STATUS and, when known, EXTRA_FILENAME
     * or EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_GENERIC_ERROR =
            "net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            "net.talnevik.soundtrackofpes2014.PlaylistManager.extra.FILENAME";
    /**
     * Maximum file age for ACTION_LOAD. Zero or a negative value turns the age check off, and an
     * absent extra means DEFAULT_MAX_AGE_MILLISECS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "net.talnevik.soundtrackofpes2014.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four resource-ID extras name string arrays read during ACTION_EXPAND; an absent extra
     * reads as 0, so each must be set to a valid string-array resource or getStringArray throws
     * Resources.NotFoundException.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "net.talnevik.soundtrackofpes2014.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.talnevik.soundtrackofpes2014.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID =
            "net.talnevik.soundtrackofpes2014.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.talnevik.soundtrackofpes2014.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Takes effect only when EXTRA_FILENAME is not the empty string; a null file name passes that
     * check and then ends in ERROR_SAVING inside savePlaylist.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.talnevik.soundtrackofpes2014.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds the name of a PlaylistStatus constant, as readStatus expects.
     */
    public static final String EXTRA_STATUS =
            "net.talnevik.soundtrackofpes2014.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "net.talnevik.soundtrackofpes2014.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file and key under which setStatus stores the status name and readStatus reads
     * it back.
     */
    private static final String PREF_PLAYLIST_MANAGER = "net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager";
    private static final String PREF_PLAYLIST_MANAGER_STATUS = "STATUS";

    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // one day

    /**
     * The worker thread assigns fileHandler and expander while onStartCommand and onDestroy, on
     * the main thread, change their state, hence volatile.
     */
    private volatile PlaylistFile fileHandler;
    private volatile PlaylistExpander expander;
    /**
     * Never set back to false in this class, so after a cancel every later load or expand handled
     * by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, read by the broadcasts and by onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Playlist that loads and expansions publish and that expand and save read.
     */
    private static Playlist currentPlaylist;

    public Audio227078_PlaylistManager() {
        super("Audio227078_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio227078_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name is converted with valueOf,
     * which throws IllegalArgumentException if it matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_PLAYLIST_MANAGER_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_PLAYLIST_MANAGER_STATUS, UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSaving too, so during an expansion both methods return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == LOADING || currentStatus == EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == SAVING || currentStatus == EXPANDING;
    }

    /**
     * Sets the field first, then persists the name with a synchronous commit, so a readStatus call
     * made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MANAGER_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when the read completes and the file is fresh; otherwise returns
     * null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged after a
     * cancelled read.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled while the read
        // runs.
        fileHandler = new PlaylistFile();
        if (fileHandler != null) {
            try {
                // Taken before reading, so the age is measured against the moment the load began.
                long timestampMillis = System.currentTimeMillis();
                fileHandler.load(this, fileName);
                // A cancelled or failed read yields no playlist. A failed one sets ERROR_LOADING;
                // a cancelled one leaves the status as it was, and the caller checks for it.
                if (fileHandler.isCancelled() ||
                        fileHandler.state == PlaylistFile.FileState.FAILED) {
                    playlist = null;
                    if (fileHandler.state == PlaylistFile.FileState.FAILED) {
                        setStatus(ERROR_LOADING);
                    }
                } else {
                    boolean fresh = true;
                    // Example with the default one-day limit of 86400000: a file stamped 90000000
                    // ms before now has age 90000000, above the limit, so it is stale; a stamp in
                    // the future gives a negative age and is stale as well.
                    long age = timestampMillis - fileHandler.timestamp;
                    if (maxAgeMillis > 0) {
                        if (age < 0 || age > maxAgeMillis) {
                            fresh = false;
                        }
                    }
                    if (fresh) {
                        playlist = new Playlist(fileHandler, this);
                        setStatus(FRESH);
                    } else {
                        playlist = null;
                        setStatus(STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Writes the playlist to an app-private file, replacing any earlier content. A null playlist
     * or a null or empty name skips writing and goes straight to ERROR_SAVING; success sends the
     * saved broadcast and returns, and an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        DataOutputStream dos;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(SAVING);
            fileHandler = new PlaylistFile(playlist);
            try {
                if (fileHandler != null) {
                    // onDestroy looks for this WRITING state, but skips the handler while status
                    // is SAVING, so a write in progress is not marked cancelled.
                    fileHandler.state = PlaylistFile.FileState.WRITING;
                    dos = null;
                    try {
                        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                        fileHandler.write(dos);
                        fileHandler.state = PlaylistFile.FileState.DONE;
                    } catch (IOException e) {
                        fileHandler.state = PlaylistFile.FileState.FAILED;
                        // Rethrown so that, after the finally block closes the stream, the outer
                        // catch leads to ERROR_SAVING.
                        throw e;
                    } finally {
                        if (dos != null) {
                            // Buffered data is flushed before closing, and the file is closed
                            // even when flushing fails. An IOException from flush or close also
                            // ends in ERROR_SAVING.
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }
                    setStatus(SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);
                }
                // Leaves before the error path below, which only an invalid argument or an
                // IOException reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Callers set the status before calling, so EXTRA_STATUS tells receivers which step failed or
     * was cancelled.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_GENERIC_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Marks a read in progress as cancelled and cancels a pending or running expander before the
     * service goes away; while status is SAVING the file handler is left as it is.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && fileHandler != null) {
            if (fileHandler.state == PlaylistFile.FileState.READING ||
                    fileHandler.state == PlaylistFile.FileState.WRITING) {
                fileHandler.state = PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.state == PlaylistExpander.ExpanderState.PENDING ||
                    expander.state == PlaylistExpander.ExpanderState.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles cancellation as soon as the request arrives, before queued
     * intents reach onHandleIntent(): marks the service as cancelled,
     * cancels running file and expansion work and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onHandleIntent checks this flag after a load and both before and after an
                // expansion.
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, cancel included, still goes to super and is queued for onHandleIntent,
        // where ACTION_CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles load, expand and save requests on the worker thread and
     * broadcasts the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            // A missing or empty name is rejected before any read, with ERROR_LOADING.
            if (fileName == null || "".equals(fileName)) {
                setStatus(ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Checked before the result, so a playlist read just before a cancel is dropped and
            // CANCELLED_LOADING replaces the status loadPlaylist set. The expander can remain from
            // an earlier expansion in this instance, and its cancelled state counts too.
            if (cancelled ||
                    (fileHandler != null && fileHandler.isCancelled()) ||
                    (expander != null && expander.isCancelled())
                    ) {
                setStatus(CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else if (playlist != null) {
                broadcastPlaylistLoaded(playlist, fileName);
            } else {
                // Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra tells them apart.
                broadcastPlaylistNotLoaded(fileName);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(EXPANDING);
            // Expansion always works on the playlist published by the last load or expansion.
            Playlist inputPlaylist = getCurrentPlaylist();
            Playlist resultPlaylist = null;
            if (inputPlaylist != null) {
                String currentPlaylistId = inputPlaylist.id;
                final int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this request skips the expansion entirely.
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else if (inputPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so a cancel can reach it; the new playlist keeps the
                        // id, name and metadata of the input and gets tracks from the four
                        // resource arrays.
                        expander = new PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                        if (expander != null) {
                            String[] trackFiles = res.getStringArray(trackFilesResId);
                            String[] trackTitles = res.getStringArray(trackTitlesResId);
                            String[] trackDescriptions = res.getStringArray(trackDescriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = inputPlaylist.description;
                            expander.category = inputPlaylist.category;
                            expander.author = inputPlaylist.author;
                            expander.tags = inputPlaylist.tags;
                            expander.activityClassName = inputPlaylist.activityClassName;
                            resultPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                        } else {
                            resultPlaylist = null;
                        }
                    }
                }
                // Checked after building, so a cancel during expansion discards the result even if
                // building finished.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (resultPlaylist == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else {
                    // The expanded broadcast also publishes the result as the current playlist
                    // before the optional save, which writes that playlist and reports its own
                    // SAVED or ERROR_SAVING.
                    setStatus(EXPANDED);
                    broadcastPlaylistExpanded(resultPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(resultPlaylist, fileName);
                    }
                }
            } else {
                // No current playlist to expand.
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(SAVING);
            // Saves whatever is the current playlist when this request is handled, which may
            // differ from the one current when it was sent.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    /**
     * Publishes the playlist before sending, so a receiver that calls getCurrentPlaylist on the
     * broadcast gets it; a null playlist sends nothing.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Like broadcastPlaylistExpanded, but identifies the result by file name.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Sent with the current status so receivers can tell a stale file from a missing or unreadable
     * one.
     */
    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }
}
