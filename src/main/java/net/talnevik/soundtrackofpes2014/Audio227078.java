/*
 * Shows one playlist's tracks, drives playback through a bound AudioService and keeps each row's
 * download state in step with a bound AudioCacheService. The playlist comes from the resource
 * arrays or from Audio227078_PlaylistManager, which is asked by intent to load, expand or save it
 * and answers with broadcasts; the Playlist object itself passes through the manager's static
 * current-playlist slot. Player state reaches the screen through broadcasts and a once-a-second
 * seek bar poll, while shuffle and repeat modes live in shared preferences. Track details are
 * fetched by background tasks behind a progress dialog and then shown in a second managed dialog.
 */
package net.talnevik.soundtrackofpes2014;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity for the audio playlist.
 * Uses RecyclerView to provide scrolling.
 */
public class Audio227078 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.OnContextMenuListener {
    private static boolean initialized = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it whether the
     * "material" parent can be reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // Parent classes
    @Override public String[] getParentClassNamesArray() {
        // The entries are class names relative to the package; onCreate scans the same array to
        // find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Index of this activity in the activity class list, -1 until it is looked up
    int activityIndex = -1;

    // Analytics
    @Override protected String getActivityTitleForAnalytics() {
        // Analytics use the same title resource that onCreate puts in the toolbar.
        return getString(R.string.Audio227078_activity_title);
    }
    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    private static String getAnalyticsEventName() {
        // Lower-cases the activity type and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    @Override protected boolean isDetailActivity() {
        // Tells the base activity that this screen is a list rather than a detail page.
        return false;
    }

    /**
     * Shows an OK/Cancel rationale dialog. Both buttons report to the one listener, which tells
     * them apart by its which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back
     * or an outside touch goes to onCancelListener instead, so callers must drop their pending
     * request in both places.
     */
    private void showPermissionRationale(final String message,
                                         final DialogInterface.OnClickListener positiveListener,
                                         final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(Audio227078.this).setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist file, passing maxAgeMillis
     * along. The answer arrives later as a broadcast to PlaylistManagerReceiver: PLAYLIST_LOADED
     * installs the list, PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.action.LOAD",
                null, Audio227078.this, Audio227078_PlaylistManager.class);
        intent.putExtra("net.talnevik.soundtrackofpes2014.PlaylistManager.extra.FILENAME",
                "Audio227078_playlist.json");
        intent.putExtra("net.talnevik.soundtrackofpes2014.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist in the manager service. The expander carries only identity and modes,
     * and the track arrays are named by resource id in the intent. setCurrentPlaylist is called
     * before startService, which puts the shell in the slot that the PLAYLIST_EXPANDED handler
     * later reads back through getCurrentPlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio227078_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio227078/playlist_704651_652434_227078";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // Both modes come from the stored preferences, so the rebuilt list starts in the modes the
        // user last chose.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio227078_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.talnevik.soundtrackofpes2014.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio227078_track_files);
        intent.putExtra("net.talnevik.soundtrackofpes2014.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio227078_track_titles);
        intent.putExtra("net.talnevik.soundtrackofpes2014.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio227078_track_descriptions);
        intent.putExtra("net.talnevik.soundtrackofpes2014.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio227078_track_types);
        intent.putExtra("net.talnevik.soundtrackofpes2014.PlaylistManager.extra.FILENAME",
                "Audio227078_playlist.json");
        // Sent as true so that saving is asked for together with expanding; the PLAYLIST_EXPANDED
        // handler, unlike the PLAYLIST_LOADED one, calls no savePlaylist of its own.
        intent.putExtra("net.talnevik.soundtrackofpes2014.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
        // onStop stops it.
        startRefreshSpinner();
    }

    /**
     * Writes the activity's playlist to the same JSON file that loadPlaylist reads. The playlist
     * goes through the manager's static slot rather than the intent, so it must be set before
     * startService. Called from onStop and after every PLAYLIST_LOADED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.action.SAVE",
                null, Audio227078.this, Audio227078_PlaylistManager.class);
        intent.putExtra("net.talnevik.soundtrackofpes2014.PlaylistManager.extra.FILENAME",
                "Audio227078_playlist.json");
        Audio227078_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Track info
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog (id 2). onPrepareDialog copies them into the views and hides
     * each section whose text is null or empty. onSaveInstanceState stores them so that an open
     * dialog can be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and reused on every later showing.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) and cleared when a result,
     * a cancel or a failure arrives. It is saved in the bundle, so a fetch still in progress
     * starts again after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch task, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is open. Its OK and cancel listeners clear it, and onCreate reads it to
     * hold back the automatic reload.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last stream whose status lookup came back empty. isNewHtml compares against it so
     * the same stream is not looked up again, and it is saved across recreation.
     */
    volatile String lastHtml;

    /**
     * Finishes a fetch: it builds the dialog texts from the item and the optional stream info,
     * then closes the progress dialog and opens dialog 2. The work is posted to handler, so the
     * dialog calls run on the activity's looper after the calling callback returns. A null info
     * and the shared empty() instance both yield just the title and the description.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared first, so a cancel of the progress dialog that comes after this finds no task
        // and does nothing.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by identity against the shared empty instance, not by contents.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream name goes under the title after a blank line, e.g.
                        // title "Intro" and name "Radio" give "Intro", two line separators, then
                        // "Radio".
                        if (info.getName().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online is numeric, and any non-zero value reads as online. Each figure
                        // gets its own line: status, current and unique listeners, peak, maximum
                        // and bitrate.
                        trackInfoShoutcast = (info.online != 0? getString(R.string.metadata_status_online): getString(R.string.metadata_status_offline)) + lineSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no tag metadata, so artist, album and year are blanked and
                    // their dialog sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens scrolled to the top; only a restored dialog keeps a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) reuses the dialog built on first use and calls onPrepareDialog
                    // every time, and that is where the fields set above reach the views.
                    showDialog(2);
                    // A stream whose status page gave nothing is remembered, so it is not asked again.
                    if (info == ShoutcastInfo.empty() && isNewHtml(item.uri)) {
                        lastHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * True for a non-null link that differs from lastHtml. A null link always gives false, so a
     * stream with a null uri skips the lookup and shows empty info at once.
     */
    private boolean isNewHtml(final String link) {
        return link != null && !link.equals(lastHtml);
    }

    /**
     * Builds the two managed dialogs on first request: 2 is the track info box and 3 is the
     * indeterminate progress shown during a fetch. The activity keeps a built dialog until
     * removeDialog, which both dismisses and discards it, so dialog 3 is removed after every fetch
     * and dialog 2 keeps one view.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // Kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach
                // its children and its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // Both ways of closing the dialog clear showingTrackInfo, which
                // onSaveInstanceState saves and onCreate reads back.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog abandons the fetch: the task is cancelled and
                // pendingTrack is dropped, so recreation does not start the fetch again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each display of a dialog. For 2 it copies the stored texts into the reused view.
     * For 3 it starts the fetch for pendingTrack, so opening the progress dialog is what triggers
     * a lookup, also when the base class restores a managed dialog after recreation.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                // Skipped unless a result is being shown; the views then keep whatever they last
                // held.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to the no-title string, and the header is
                        // never hidden.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each metadata section is a heading, a divider line and a text. All three
                    // become VISIBLE when there is a value and GONE when there is not, so an
                    // absent field leaves no empty gap.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    // Album section, shown or hidden on the same rule as the artist.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    // Year section, on the same rule.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // Stream status section; for files and assets this text is always empty, so
                    // the section is hidden.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    // The description is the last section, and the only place the scroll offset is
                    // restored. It applies trackInfoScrollY, which is 0 for a new result and the
                    // saved value after recreation.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the scroll runs after the new text has been laid
                                // out; ScrollView clamps scrollTo to the current content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Copied to a final local so the callbacks below keep referring to this track even
                // if pendingTrack changes.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    // Streams are looked up by their uri as a status page; files and assets have
                    // their tags read instead.
                    boolean isStream = item.kind.isStream();
                    if (isStream) {
                        // A stream that already gave an empty answer is not asked again and shows
                        // its title and description at once.
                        if (isNewHtml(item.uri)) {
                            pendingTrack = item;
                            // The listener feeds into showTrackInfo, which clears the task and
                            // pending fields and swaps the dialogs.
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrack = item;
                        // Shared by the asset and the file task. A missing or empty tag title
                        // falls back to the playlist title, e.g. tag title "" with item title
                        // "Intro" shows "Intro". Album, artist and year are taken as given, and
                        // onPrepareDialog hides any that are empty.
                        MetadataListener listener = new MetadataListener() {
                            @Override
                            public void onMetadata(String title, String album, String artist, String year) {
                                trackInfoTask = null;
                                pendingTrack = null;
                                trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                // Unlike showTrackInfo, this callback swaps the dialogs directly
                                // without posting.
                                removeDialog(3);
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Bundled assets are opened as file descriptors through
                        // AssetManager.openFd; other items are passed to the task by uri.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String filePath = item.uri;
                                String subfolderName = playlist.folder;
                                // Assets live under the playlist folder when it has one, e.g.
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (subfolderName != null && !"".equals(subfolderName)) {
                                    filePath = subfolderName + "/" + filePath;
                                }
                                // openFd throws when the asset is absent or stored compressed; the
                                // catch below then shows the dialog without tags.
                                task.execute(getAssets().openFd(filePath));
                            } catch(IOException e) {
                                // Falls back to the title and description only, clearing the task
                                // and the pending track first.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * The list this screen shows. It is replaced whole by manager results and, when the service
     * already plays a matching list, by the service's own object, so both then share one current
     * index.
     */
    private Playlist playlist;
    private int toolbarColor; // toolbar color from the last onToolbarSwatchReady call
    private AudioCacheStore cacheEndpoint;
    /**
     * The list view and its layout manager; savePosition and refreshAdapter use the manager to
     * save and restore the scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Fills a row's context menu. Each entry uses the row position as its item id and the action
     * as its group id, which is how onContextItemSelected gets both back: group 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. A position outside the playlist adds nothing.
     */
    @Override
    public final void addContextMenuItems(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, so devices without one never see it.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Receives the AudioService through the local binder. On connect it brings the seek bar and
     * the blinking in line with the player, then reconciles the playlists: a non-empty service
     * playlist that matches ours replaces ours, and an empty or absent one is given ours. Both
     * paths reset startPosition and turn autoplay off.
     */
    private ServiceConnection playerConnection = new ServiceConnection() { // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused player is shown by the blinking current time, the same cue that the Paused
            // state broadcast gives.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Replace our playlist with the playlist the audio service is using
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // matches decides whether both are the same playlist. Ours is then dropped, so
                    // the adapter shows the service's positions and states.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.updatePlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service is not using a playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoplay(false);
                }
                // refreshOnConnect asks for the first track to be played once the service is
                // available; it is cleared after one use.
                if (refreshOnConnect) {
                    playTrack(0); // start the queue
                    refreshOnConnect = false;
                }
            }
            updateModeIcons();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    // Connection to the service used to manage download and caching of audio files
    private AudioCacheService audioCacheService;
    /**
     * cacheBound holds between connect and disconnect or onStop. cacheBindRequested marks an
     * outstanding bindService, so onStart does not bind twice and onStop knows it must unbind.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * On connect it makes the cache service use this screen's cache file, then starts a
     * CacheStateTask to reconcile the download records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            String cacheFileName = "Audio227078_cache.dat";
            // If a different cache file is loaded, that file is saved and ours is put in
            // pendingLoadFileName; if ours is already loaded the pending name is cleared; if
            // nothing is loaded, ours is loaded directly.
            if (cacheFileName.length() > 0) {
                if (audioCacheService.loadedFileName != null && audioCacheService.loadedFileName.length() != 0) {
                    if (!cacheFileName.equals(audioCacheService.loadedFileName)) {
                        // Save the open cache before switching to ours
                        audioCacheService.pendingLoadFileName = cacheFileName;
                        audioCacheService.saveCache(audioCacheService.loadedFileName);
                    } else {
                        audioCacheService.pendingLoadFileName = "";
                    }
                } else {
                    audioCacheService.loadCache(cacheFileName);
                }
            }
            // A new task for each connection, which onStop cancels. The activity is handed over
            // through a field instead of a constructor.
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio227078.this;
            cacheStateTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheEndpoint = null;
        }
    };

    private CacheStateTask cacheStateTask;
    /**
     * Background pass over the playlist that corrects the cache service's per-track records.
     * Cached flags whose file is gone are cleared, queued downloads start when the network allows,
     * and PLAYING, STREAMING and PAUSED markers are moved onto the track the player is on. It
     * returns whether anything changed, and onPostExecute then redraws the whole list once.
     */
    final class CacheStateTask extends AsyncTask<Object, Object, Boolean> {

        Audio227078 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean needRefresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Get external storage status
                String status = Environment.getExternalStorageState();
                // Read-only media also counts, because checking a cached file only needs read
                // access.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(status) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(status);
                // Get network status
                final boolean networkAllowed = ConnectivityChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Synchronize download state with playlist and player state
                    boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistMatches) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // isCancelled is checked at each step, so onStop can end a long pass early.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            // The cache lookups use the item's raw uri as is. Only the isCurrent
                            // test compares normalized paths, ignoring case.
                            String itemUri = item.uri;
                            boolean isCurrent = (currentItem != null && item.uri != null &&
                                    currentItem.uri != null &&
                                    AudioItem.normalizePath(item.uri).equalsIgnoreCase(AudioItem.normalizePath(currentItem.uri)));
                            // Only tracks that the cache service already has a record for are
                            // corrected here.
                            if (activity.audioCacheService.containsItem(itemUri)) {
                                // Check for cached file
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    // A record marked cached is turned back to not cached when
                                    // storage is unavailable or the file no longer exists at its
                                    // cache path.
                                    if (!(externalStorageAvailable && activity.isCachedFile(itemUri))) {
                                        activity.audioCacheService.setCached(itemUri, false);
                                        needRefresh = true;
                                    }
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // QUEUED entries start downloading here, but only for cacheable
                                // items that are not streams.
                                if (networkAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.kind.isStream()) {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!playlistMatches || !isCurrent) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }
                            // Update current playlist item status
                            if (playlistMatches && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.STREAMING);
                                        needRefresh = true;
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.PLAYING);
                                        needRefresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.containsItem(itemUri)
                                    && activity.audioCacheService.getCacheItem(itemUri).cached
                                    && !(externalStorageAvailable && activity.isCachedFile(itemUri))) {
                                activity.audioCacheService.setCached(itemUri, false);
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            return needRefresh;
        }

        @Override
        protected void onPostExecute(Boolean needRefresh) {
            // A cancelled task leaves the list as it is.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * True when the cache service maps the path to a file that exists on disk; false without a
     * service, or for a null or empty path.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Carry a set-as request across the permission detours: code 1 ringtone, 2 notification, 3
     * alarm (the same numbers as the context menu groups), and the row index. Both are -1 when
     * nothing is pending and are reset on every refusal, cancel or completion.
     */
    private int pendingItemIndex = -1;
    private int permissionRequestCode = -1;

    // showToast
    private Toast toast = null;
    /**
     * One Toast is reused, so a quick run of mode changes replaces the visible message instead of
     * queuing several. A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds share text for an item: the title with the non-empty parts of album, artist and year
     * in brackets, plus the uri for online items, all wrapped in the listening_to format. For
     * title "Intro", album "Live", year "1999" and no artist, the argument is "Intro (Live,
     * 1999)". Without a title only the uri is used, and a null item gives an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String metadata = item.title;
            if (metadata == null || metadata.length() == 0) {
                metadata = item.uri;
                if (metadata != null && metadata.length() > 0) {
                    result = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    metadata += " (";
                    if (hasAlbum) {
                        metadata += album;
                        if (hasArtist) {
                            metadata += ", " + artist;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasArtist) {
                        metadata += artist;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                }
                // An online item gets its uri appended after a space.
                if (item.isOnline()) {
                    if (metadata.length() > 0) {
                        metadata += " ";
                    }
                    metadata += item.uri;
                }
                result = metadata;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Used when the app may not change system settings. It stores the pending request, explains in
     * a dialog, and on OK opens the system write-settings screen for this package with request
     * code 50. When the user returns, onActivityResult checks the permission again and continues
     * with setRingtoneWithPermission. Refusing or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(final int permissionRequestCode, final int pendingItemIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        DialogInterface.OnClickListener permissionRequestListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.talnevik.soundtrackofpes2014"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio227078.this.permissionRequestCode = -1;
                        Audio227078.this.pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                Audio227078.this.permissionRequestCode = -1;
                Audio227078.this.pendingItemIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, permissionRequestListener, cancelListener);
    }

    // Gets android.Manifest.permission.WRITE_EXTERNAL_STORAGE, then calls setTrackAs
    private void setRingtoneWithPermission(final int permissionRequestCode, final int pendingItemIndex) {
        // Stored first because the rationale dialog and onRequestPermissionsResult see only these
        // fields when they decide which request and which row are pending.
        this.permissionRequestCode = permissionRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system reports whether a rationale is due, typically after an earlier refusal;
            // in that case the request is sent only after the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener permissionRequestListener = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the tone code 1, 2 or 3, so
                                // onRequestPermissionsResult can map a grant to the tone type.
                                ActivityCompat.requestPermissions(Audio227078.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio227078.this.permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio227078.this.permissionRequestCode = -1;
                                Audio227078.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        Audio227078.this.permissionRequestCode = -1;
                        Audio227078.this.pendingItemIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, permissionRequestListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // With the permission already held, the action runs at once and the pending request is
            // cleared. Codes other than 1 to 3 do nothing.
            switch (permissionRequestCode) {
                case 1:
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Hands one playlist item to SetRingtoneService as ringtone, notification or alarm sound. Each
     * failed check ends in a long toast: storage must be mounted writable, the playlist and the
     * item must exist, the item must not be a stream, and a ringtone needs telephony.
     */
    private void setTrackAs(final int position, final int toneType) {
        // Get external storage status
        String status = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts here, so read-only storage is refused, unlike in
        // CacheStateTask, which only reads.
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(status);
        if (externalStorageAvailable) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(toneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.talnevik.soundtrackofpes2014.SetRingtoneService.AUDIO_ITEM", item);
                        // The folder travels with the item because asset paths are relative to it,
                        // as the asset lookup in onPrepareDialog shows.
                        intent.putExtra("net.talnevik.soundtrackofpes2014.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.talnevik.soundtrackofpes2014.SetRingtoneService.RINGTONE_TYPE", toneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(toneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies a shuffle mode to both our playlist and the service's, stores it under PLAYLIST_MODE
     * and redraws the indicator. When shuffle turns on, the service list copies our shuffle order
     * if the sizes agree, so both use the same order: with 12 entries in our order and 12 service
     * items it copies, while 10 service items get a shuffle of their own. A null or empty message
     * shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleOrderMatches = false;
                if (playlist != null) {
                    // If we already have a shuffle order of the same size, copy it
                    if (playlist.shuffleOrder != null && (servicePlaylist.items == null ||
                            servicePlaylist.items.size() == 0 ||
                            playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        // A new ArrayList, so a later shuffle of one list does not reorder the
                        // other. A null or empty service item list also takes the copy.
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        shuffleOrderMatches = true;
                    }
                }
                // Otherwise shuffle now
                if (!shuffleOrderMatches) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // The stored name is what getShuffleMode returns from now on, also for playlists that
        // expanders build later.
        SharedPreferences preferences = getSharedPreferences("net.talnevik.soundtrackofpes2014.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle indicator: primaryColor while shuffling, accentColor otherwise. The
     * SHUFFLE case keeps the current drawable and only recolours it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets repeat on the service and on our playlist, stores it under REPEAT_MODE and redraws the
     * indicator. Unlike setShuffleMode, this does not touch the service's playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getSharedPreferences("net.talnevik.soundtrackofpes2014.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS both use the plain repeat
     * drawable and differ only in tint: accentColor for OFF, primaryColor for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatBtn = findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            switch (repeatMode) {
                case OFF:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeHelper.getAttrColor(this, R.attr.colorPrimary));
                    repeatBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Action settings
    private boolean playlistExpandable;
    /**
     * Switches for the row menu entries and the toolbar share action; with these values only track
     * info and share appear in the row menu. The playlistExpandable flag above is true when a
     * stored playlist exists, and it enables the save in onStop and the reload in onRestart.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareAsActionEnabled = true;

    /**
     * Localized name of a tone type, used in toasts. Any type other than the three RingtoneManager
     * constants throws IllegalArgumentException; the callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int toneType) {
        String typeName;
        switch (toneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + toneType);
        }
        return typeName;
    }


    /**
     * Set while the activity hands over a non-configuration instance; cleared in onPause.
     */
    private boolean retainingInstance;

    // Colors
    private int primaryColor = 0xdfffffff;
    /**
     * Starting tints for the controls. applyToolbarColors replaces primaryColor from the theme or
     * the toolbar swatch, and recomputes accentColor from it each time.
     */
    private int accentColor = 0xdfffffff;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The track info and flags are restored in onCreate instead; this lets the base class restore
     * views and managed dialogs, which brings dialog 3 back through onPrepareDialog.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores what onCreate reads back: the pending fetch, the empty-stream uri, the dialog texts
     * and scroll offset, the spinner and refresh flags, and the status line. The scroll offset is
     * read from the live view and saved only while dialog 2 is open; otherwise none is saved and
     * onCreate falls back to 0.
     */
    @Override public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // putParcelable requires AudioItem to implement Parcelable.
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * startProgressWhenReady remembers a spinner request made before the options menu existed, and
     * onCreateOptionsMenu starts the spinner then. needRefreshAction decides whether the refresh
     * item stays in the menu.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Connects to both services and registers the three broadcast receivers. The requested flags,
     * not the bound flags, guard bindService, because a connection takes time to arrive and a
     * second call in between would bind again. BIND_AUTO_CREATE creates each service if it is not
     * running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.talnevik.soundtrackofpes2014.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.talnevik.soundtrackofpes2014.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // A receiver is created only when its field is null, and onStop unregisters it and sets
        // the field to null, so each start/stop cycle registers each receiver once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.talnevik.soundtrackofpes2014.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.talnevik.soundtrackofpes2014.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.talnevik.soundtrackofpes2014.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.talnevik.soundtrackofpes2014.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.talnevik.soundtrackofpes2014.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.talnevik.soundtrackofpes2014.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.talnevik.soundtrackofpes2014.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the seek bar up to date at once; if the player is not connected yet,
        // onServiceConnected does this again.
        updateSeekBar();
    }

    /**
     * Undoes what onStart set up, after first saving an expandable playlist unless the manager is
     * already saving. Views are dropped so they are looked up again when next used. The spinner is
     * stopped because no expansion result can be received while the receivers are unregistered.
     */
    @Override
    protected void onStop() { // Unregister broadcast receivers
        super.onStop();
        if (playlistExpandable && !Audio227078_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelled before the unbinding, because the task reads audioCacheService and
        // audioService through the activity.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Every bindService sets the requested flag, so a binding is released whether or not its
        // connection has come (or is gone).
        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // With these set to null, setTrackTitle and resetSeekBar call findViewById again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list's scroll position and the play state to the activity's preferences whenever
     * the screen loses focus; refreshAdapter restores the scroll position.
     */
    @Override protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Marks that an instance is being retained across a configuration change.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returning from the stopped state with a stored playlist, this resumes ads and continues from
     * the manager's last status: EXPANDED starts a new expansion, and SAVED loads the file with
     * the one-day limit. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus state = Audio227078_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // reload if older than 24 hours
            }
        }
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * The refresh item of the current options menu; null before the menu exists and when the
     * refresh action is hidden.
     */
    private MenuItem refreshMenuItem;

    // Start and stop the refresh progress indicator
    private void startRefreshSpinner() {
        // Without a menu item yet, only the flag is set, and onCreateOptionsMenu starts the
        // spinner once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        // Also clears the deferred request, so a menu built later does not start a spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu and then trims it. Share is pinned as an icon when
        // shareAsActionEnabled and removed otherwise. Refresh is kept, and a deferred spinner
        // started, only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries that match the stored modes each time the menu opens, so
        // changes made with the indicator buttons show in the menu. Shuffle maps SEQUENTIAL to off
        // and any other mode to on; an unknown repeat mode marks off.
        MenuItem subItem = menu.findItem(R.id.shuffle_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                subItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL?
                        R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null) {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the scroll position and rebuilds the playlist. Share prefers the track
        // loaded in the player (its title unless that is the no_track placeholder, plus the uri of
        // an online item), then the playlist's current row, then the screen title. The repeat
        // items need a playlist; the shuffle items leave handled false, so the base class sees
        // them too.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrackLoaded()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isOnline()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        ActivityTitles.get(Audio227078.this, activityIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as an intent with its stop action, so it works
                    // whether or not the service is playing this list.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Dispatches on the group id set when the menu was built, with the row position in the
        // item id. Groups 1 to 3 first need the system settings permission and then the storage
        // permission; groups 11 to 19 drive downloads and playback for one row. Unknown groups go
        // to the base class and return its answer directly.
        boolean handled = false;
        int index = menuItem.getItemId();
        // Entries whose id is -1 carry no row and go straight to the base class.
        if (index != -1) {
            switch(menuItem.getGroupId()) {
                case 1:
                    // Set ringtone
                    if (ringtoneMenuEnabled) {
                        // Settings permission first; setRingtoneWithPermission then deals with the
                        // storage permission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    // Set notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    // Set alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: {
                    // Share
                    if (shareMenuEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String shareText = describeTrack(item);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        ActivityTitles.get(Audio227078.this, activityIndex));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Starts the fetch by showing the progress dialog; onPrepareDialog then reads
                // pendingTrack and launches the task.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            pendingTrack = item;
                            showDialog(3);
                        }
                    }
                    break;
                // A bound cache service starts the download directly; otherwise an intent starts
                // it. The third startDownload argument is true here and false for group 12, the
                // same choice that the AUTOPLAY extra makes on the intent path.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("net.exampleapps.soundtrackofpes2014.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("net.exampleapps.soundtrackofpes2014.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // Download track
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("net.exampleapps.soundtrackofpes2014.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("net.exampleapps.soundtrackofpes2014.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Sends a cancel to FileDownloader only for an entry whose status is DOWNLOADING.
                case 13: // Stop downloading
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheStatus status = audioCacheService.cache.getStatus(uri);
                                if (status != CacheItem.CacheStatus.QUEUED && status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("net.exampleapps.soundtrackofpes2014.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI", uri);
                                    audioCacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                // Both play groups go through playTrack in the same way.
                case 14: // Start/resume cached
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // Start/resume streaming
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, stop and reset act on the player only when it plays this playlist and the
                // row is the current one.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(index));
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoplay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(index));
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoplay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Reset seeks a current track to 0 and clears its stored progress in the cache
                // service; for any other row, only the stored progress is cleared. The whole list
                // is redrawn when something changed.
                case 18: // Reset
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrent(index));
                        boolean changed;
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemPath(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemPath(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound cache service, or by intent when it is not bound.
                case 19: // Delete cached file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent serviceIntent = new Intent("net.exampleapps.soundtrackofpes2014.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI", item.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every handled group arrives here; the default case has already returned.
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Row tap reported by the adapter; negative indexes are ignored and any other index plays that
     * row.
     */
    @Override public final void onPlaylistItemSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands over the playlist before the intent so the service plays this
                    // list from its current row; a null playlist sends index 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio227078.this, audioService.getClass());
                    intent.putExtra("net.talnevik.soundtrackofpes2014.extra.TRACK_INDEX",
                            playlist != null? playlist.getCurrentIndex(): 0);
                    intent.putExtra("net.talnevik.soundtrackofpes2014.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio227078.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio227078.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    // Select the previous track
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, Audio227078.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Only the marker moves; the list is redrawn so the new current row shows.
                    playlist.setCurrentPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    // Select the next track
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Audio227078.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.setCurrentNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * True only with a service and a playlist that matches the service's one; most player
     * broadcasts and some controls are ignored otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below Build.VERSION_CODES.M writing system settings needs no runtime grant, so the check
        // passes; from then on Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        // Assumes a phone when no telephony service is returned; a reported phone type of NONE, as
        // on devices without a cellular radio, hides the ringtone option.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the system write-settings screen. The result code is not
        // used: the permission is checked again, and the pending set-as request resumes only if
        // both fields are still set.
        if (requestCode == 50) {
            // Write settings permission result
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Handles the storage request sent with code 1, 2 or 3 and sets that tone type for the
        // pending row when the first result is a grant. An empty result array, which comes from a
        // cancelled request, grants nothing.
        switch (requestCode) {
            case 1: // Set ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Set notification sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Set alarm sound
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared in every case, including refusals and codes passed to the base class.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    // Client of AudioService
    private int rotation = -1;
    /**
     * serviceBound is set by playerConnection and serviceBindRequested by each bindService call;
     * onStop unbinds when the latter is set. rotation holds the display rotation read in onCreate
     * and is -1 before that.
     */
    private boolean serviceBound = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private boolean serviceBindRequested = false;
    /**
     * Read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Views that state depends on
    private TextView trackTitleView;
    /**
     * Views found on first use and then cached; onStop sets trackTitleView and seekBar to null so
     * they are found again after a restart.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle. It is kept across recreation and compared with no_track to
     * tell a real title from the placeholder.
     */
    private String statusText;

    // handler
    private final Handler handler = new Handler();
    /**
     * Flipped by each blink step; the next step gives the current-time view the other visibility.
     */
    private boolean blinkVisible = false;
    /**
     * One blink step shows or hides the current time. startBlinking schedules it through the
     * task's own handler and interval; stopBlinking removes it and leaves the text visible.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the player once a second while it plays: it moves the seek bar and the time text, then
     * posts itself again. The loop ends by itself once isPlaying turns false. A position of -1
     * shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Blink the current time while paused
    private void startBlinking() {
        if (blinkTask != null) {
            // running stops a second call from scheduling another copy.
            if (!blinkTask.running) {
                blinkTask.handler.postDelayed(blinkTask.task, blinkTask.interval);
                blinkTask.running = true;
            }
        }
    }

    private void stopBlinking() {
        // Needs timeCurrentView so the text can be left visible; without that view nothing is
        // cancelled.
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.handler.removeCallbacks(blinkTask.task);
            blinkTask.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Sets the bar and the current time to zero and leaves the total time as it is.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    private void updateModeIcons() {
        // Redraws both indicators from the stored modes.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Receiver for AudioService broadcasts
    private AudioServiceReceiver audioReceiver;
    /**
     * Shows player broadcasts in the controls, but only while the service plays this playlist, so
     * another list's playback does not change this screen. STATE_CHANGED also redraws the whole
     * list so the row states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.talnevik.soundtrackofpes2014.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.talnevik.soundtrackofpes2014.extra.STATE");
                    // The state arrives as the enum constant's name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title, the pause button and a position of zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        // Playing restarts the progress polling through updateSeekBar.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            startBlinking();
                            break;
                        // Stopped sets the position to zero and clears a real title; the no_track
                        // placeholder stays.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.talnevik.soundtrackofpes2014.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position comes from the service; the same value sets both the bar and
                    // the text.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("net.talnevik.soundtrackofpes2014.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormat.format(seekPosition));
                    }
                } else if ("net.talnevik.soundtrackofpes2014.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("net.talnevik.soundtrackofpes2014.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. While the player is stopped, a
                    // non-placeholder title is cleared instead, as in the Stopped case above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the title while stopped
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("net.talnevik.soundtrackofpes2014.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.talnevik.soundtrackofpes2014.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title line.
                    String message = intent.getStringExtra("net.talnevik.soundtrackofpes2014.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Receiver for SetRingtoneService broadcasts
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Registered in onStart for the set-as results; both actions are matched and then left without
     * further steps.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.talnevik.soundtrackofpes2014.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.talnevik.soundtrackofpes2014.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Audio Cache Service Broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    // Receiver for playlist manager status broadcasts
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Applies the manager's results. LOADED and EXPANDED both install the manager's current
     * playlist with the stored shuffle and repeat modes, sync it with the player and redraw;
     * LOADED also saves it and refreshes the seek bar, and EXPANDED stops the spinner. NOT_LOADED
     * falls back to expanding, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                Playlist oldPlaylist = playlist;
                // Worked out before the swap: the service should take the new list only if it has
                // none or is on the old one.
                boolean playlistMatches = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(oldPlaylist)));
                // Read from preferences, so the new playlist takes the user's stored modes
                // whatever the file held.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio227078_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Keep the same shuffle and repeat modes
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // Saving right after the load writes the list back with the modes just
                    // applied.
                    savePlaylist();
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar(); // If the service path has changed, this can show the new total time
                    // After a reload, blinking starts again if the player is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Statuses other than ERROR_EXPANDING are ignored; PlaylistStatus.valueOf throws
                // for a name it does not know.
                String state = intent.getStringExtra("net.talnevik.soundtrackofpes2014.PlaylistManager.extra.STATUS");
                if (state != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(state);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }

            } else if ("net.talnevik.soundtrackofpes2014.Audio227078.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist oldPlaylist = playlist;
                boolean playlistMatches = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(oldPlaylist)));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio227078_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Keep the same shuffle and repeat modes
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is stopped even when the manager returned no playlist.
                stopRefreshSpinner();
            }
        }

        // Mediate between the audioService playlist and the new playlist, in case we reloaded
        // playlist while playing an audio track from the previous playlist.
        private void syncLoadedPlaylist(Playlist loadedPlaylist) {
            // Both call sites assign the new playlist to the field first, so playlist and
            // loadedPlaylist are the same object here. If the service holds no playlist, it simply
            // receives the new one. Otherwise the new playlist's current index is moved to the
            // item the player is on. The service keeps its old playlist when neither the
            // field-by-field comparison nor matches() links the two.
            if (audioService != null && loadedPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    Playlist current = playlist;
                    boolean playlistMatches;
                    // Identical objects match at once; otherwise each listed field is compared
                    // with Values.equal.
                    if (current == servicePlaylist) {
                        playlistMatches = true;
                    } else if (current != null) {
                        playlistMatches = Values.equal(servicePlaylist.id, current.id)
                                && Values.equal(servicePlaylist.title, current.title)
                                && Values.equal(servicePlaylist.activityClassName, current.activityClassName)
                                && Values.equal(servicePlaylist.folder, current.folder)
                                && Values.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                && Values.equal(servicePlaylist.expansionMode, current.expansionMode)
                                && Values.equal(servicePlaylist.repeatMode, current.repeatMode)
                                && Values.equal(servicePlaylist.updateTime, current.updateTime)
                                && Values.equal(servicePlaylist.items, current.items)
                                && Values.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                    } else {
                        playlistMatches = false;
                    }
                    if (!playlistMatches) {
                        if (!servicePlaylist.matches(loadedPlaylist)) {
                            return;
                        }
                        // Change playlist indices to match the player's current item
                        int playIndex = servicePlaylist.getCurrentIndex();
                        // The service's own index is used only if it points at the item the player
                        // holds; otherwise that item is searched for in the loaded list. For a
                        // player item with uri "b.mp3" equal to no loaded item, loaded uris
                        // "a.mp3" and "B.MP3" give index 1 through the case-insensitive uri
                        // search.
                        if (playIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            playIndex = -1;
                            if (item != null) {
                                // Look for the same item first, then for the same URI
                                if (loadedPlaylist.items != null) {
                                    int size = loadedPlaylist.items.size();
                                    for (int index = 0; index < size; index++) {
                                        if (item.equals(loadedPlaylist.items.get(index))) {
                                            playIndex = index;
                                            break;
                                        }
                                    }
                                }
                                if (playIndex == -1) {
                                    String uri = item.uri;
                                    if (loadedPlaylist.items != null && uri != null) {
                                        int size = loadedPlaylist.items.size();
                                        for (int index = 0; index < size; index++) {
                                            if (uri.equalsIgnoreCase(loadedPlaylist.items.get(index).uri)) {
                                                playIndex = index;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // When no index is found (-1), the loaded list's current index stays as it
                        // was.
                        if (loadedPlaylist.isValidIndex(playIndex)) {
                            loadedPlaylist.setCurrentIndex(playIndex);
                        }
                    }
                    // The loaded list takes the player's state so its rows show the state the
                    // player is in.
                    loadedPlaylist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(loadedPlaylist);
                audioService.startPosition = 0;
            }
        }
    }

    private void setTimeCurrent(String value) {
        // Finds the view on first use; does nothing when the layout has no such view.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    private void setTimeTotal(String value) {
        // Same lazy lookup for the total-time text.
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(value);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is absent, so the saved state and the no_track
        // checks follow the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the seek bar again. When the player is on this playlist, it enables the bar and
     * loads the duration, position, total time and play/pause buttons; otherwise it disables the
     * bar. Each call while playing can start a progressUpdater loop. The title is fetched from the
     * service only when trackTitleView is null, which playTrack arranges.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int seekPosition = audioService.getPosition();
                    // -1 means no position, shown as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTimeTotal(TimeFormat.format(totalTime));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag by the user seeks the player only while it plays this playlist; with a
                // service, the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormat.format(progress));
                            }
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The play and pause buttons follow the player's state.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Shows exactly one of play and pause: pause only when isPlaying is true and the player is
        // on this playlist, play in every other case.
        boolean isPlayingThisPlaylist = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlayingThisPlaylist = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!isPlayingThisPlaylist) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void applyToolbarColors(int toolbarBackgroundColor) {
        // Colours the control bar. A value of -1 takes primaryColor from the toolbar theme, and
        // any other value is used directly. accentColor is primaryColor blended through that theme
        // and tints the shuffle and repeat indicators, while primaryColor tints the buttons and
        // the title and time texts.
        if (toolbarBackgroundColor == -1) {
            int themeResId = ThemeHelper.getThemeResId(Audio227078.this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themeableContext = ThemeHelper.getThemeContext(Audio227078.this, themeResId);
                primaryColor = ThemeHelper.resolveColor(themeableContext);
            }
        } else {
            primaryColor = toolbarBackgroundColor;
        }
        accentColor = primaryColor;
        int themeResId = ThemeHelper.getThemeResId(Audio227078.this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeableContext = ThemeHelper.getThemeContext(Audio227078.this, themeResId);
            accentColor = ThemeHelper.blendColor(themeableContext, primaryColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // The toolbar color, unless it is -1, becomes the control bar background. The swatch text
        // color goes to applyToolbarColors, so the controls take the toolbar's text color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) { // Call the superclass onCreate
        // Sets up the control bar and the list, finds activityIndex and restores the saved track
        // info and flags. It then gets a playlist: while the manager is busy it only restores
        // flags, with a stored playlist it asks the manager to load it, and without one it builds
        // the list from the resource arrays at once.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio227078_activity_title);
        // Inflate the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // The control layout is inflated into the stub; when inflation returns no view, the stub
        // is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID); // keep the inflated layout's own id
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button gets this activity as its click listener, and onClick tells them apart by
        // view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Set listener for shuffle indicator
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // Set listener for repeat indicator
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes do not trigger a
        // layout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Entries in activity_000_classes are names relative to the package. With package
        // "net.talnevik.soundtrackofpes2014", an entry "Audio227078" matches this class.
        // activityIndex stays -1 when no entry matches.
        if (activityIndex == -1) {
            String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String activityClassName = this.getClass().getName();
            String itemName;
            String packageName = getPackageName();
            packageName += ".";

            // Activity index is used in ActivityTitles to find the activity's text resources
            activityIndex = -1;
            int count = parentClassNames.length;
            for (int index = 0; index < count; ++index) {
                itemName = parentClassNames[index];
                String currentName = packageName + itemName;
                if (activityClassName.equals(currentName)) {
                    activityIndex = index;
                    break;
                }
            }
        }
        boolean showingOrGettingTrackInfo;
        // Restores what onSaveInstanceState stored. A pending fetch counts as showing info, which
        // holds back the automatic reload below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            showingOrGettingTrackInfo = pendingTrack != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast  = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The status line is put back at once, so the restored title shows before the player
            // reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingOrGettingTrackInfo = false;
        }
        refreshOnConnect = false;
        // Start loading the playlist if it is not already in process of loading or expanding
        if (Audio227078_PlaylistManager.isLoading(this)) {
            // Read flags
            if (savedInstanceState == null) {
                // Show refresh button if the saved playlist exists
                needRefreshAction = Playlist.hasStoredPlaylist(this);
                // On a fresh start both flags come from whether a stored playlist exists; after
                // recreation the saved flags are kept.
                playlistExpandable = needRefreshAction;
            }
            // An expansion in progress shows the spinner again, and its EXPANDED broadcast stops
            // it.
            if (Audio227078_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // Check if saved playlist exists
            playlistExpandable = Playlist.hasStoredPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0;
                // While track info is shown or being fetched, 0 is sent instead of the one-day
                // limit.
                if (!showingTrackInfo && !showingOrGettingTrackInfo) {
                    // Automatically reload only if not too old
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Generate a playlist from the static list information
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same identity and modes as expandPlaylist, but here the tracks come straight
                // from the resource arrays, so the list is ready without a round trip through the
                // manager.
                expander.playlistId = "Audio227078/playlist_704651_652434_227078";
                expander.trackSource = Playlist.PlaylistExpander.TrackSource.RESOURCES;
                Resources resources = getResources();
                expander.setTracks(resources.getStringArray(R.array.Audio227078_track_files),
                        resources.getStringArray(R.array.Audio227078_track_titles),
                        resources.getStringArray(R.array.Audio227078_track_descriptions),
                        resources.getStringArray(R.array.Audio227078_track_types));
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // Theme colors are applied now; onToolbarSwatchReady may recolour later.
        applyToolbarColors(-1);
    }

    /**
     * Request to play the first track once both a playlist and the player exist; refreshAdapter
     * and onServiceConnected read it and clear it when they act on it.
     */
    private boolean refreshOnConnect;

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the pending track and the player reference.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Writes to this activity's own preferences, not the shared mode preferences: the first fully
     * visible row (0 when there is none), the playlist's play state name and its current index.
     * refreshAdapter reads listIndex back to restore the scroll position.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // Save the player state of the playlist
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Plays one row. It marks the row current in our playlist, checks that the row exists in the
     * adapter's playlist, hands our playlist to the service and sends the play action with the
     * index. If the player is not bound yet, the same intent is used to bind it and the connection
     * callback syncs the controls; otherwise updateSeekBar does that now.
     */
    private void playTrack(int trackIndex) {
        // Set the current track in the playlist so AudioService will get it through the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio227078.this, audioService.getClass());
            intent.putExtra("net.talnevik.soundtrackofpes2014.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // With the view set to null, updateSeekBar takes the new track's title from the
            // service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The stored REPEAT_MODE name wins and defaults to OFF when none is stored; Enum.valueOf
     * throws for a name that is not a constant. The playlist, service and OFF fallbacks are used
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("net.talnevik.soundtrackofpes2014.AudioActivity", MODE_PRIVATE);
        String repeatModeName;
        if (preferences != null) {
            repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same lookup for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("net.talnevik.soundtrackofpes2014.AudioActivity", MODE_PRIVATE);
        String shuffleModeName;
        if (preferences != null) {
            shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Shows the current playlist. On first use it creates the adapter with this activity as item
     * and context-menu listener; afterwards it swaps the playlist into the existing adapter. It
     * then scrolls to the saved listIndex and, if refreshOnConnect is pending and a player exists,
     * starts the first track when the player is stopped or paused on another playlist.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.updatePlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (refreshOnConnect && playlist != null && audioService != null) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    // Start from the beginning with a new playlist or a stopped service
                    playTrack(0);
                }
                refreshOnConnect = false;
            }
        }
    }

}
