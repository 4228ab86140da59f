/*
 * Keeps a map of audio cache entries keyed by source URI, downloads missing files through a
 * separate downloader service, and writes or reads the map through saver and loader services.
 * Store calls made by bound clients go straight to the current map. Every long job finishes
 * asynchronously: the helper services answer with broadcasts, and three inner receivers registered
 * in onCreate turn those into entry status updates and AudioCache broadcasts. Each status change
 * on the map is sent out as a STATUS_CHANGE broadcast and then passed to an optional listener. One
 * save and one load are tracked at a time, a pending load waits for a save to finish, and
 * onDestroy writes the map back to the last loaded file.
 */
package net.talnevik.soundtrackofpes2014;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import net.talnevik.soundtrackofpes2014.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Service facade over an AudioCacheStore map. Its own store methods delegate to that map, while
 * intents and receivers drive downloads, deletes, saves and loads.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	
	/**
	 * Set true when a load job is started and false when its reply arrives or the receivers are
	 * registered or removed.
	 */
	private boolean loading;
	
	/**
	 * Set true when a save job is started and false when its reply arrives or the receivers are
	 * registered or removed.
	 */
	private boolean saving;
	
	/**
	 * File name of the save in flight. saveCache drops a second request for this name, and the
	 * saver receiver ignores replies for any other name.
	 */
	private String savingFileName;
	
	/**
	 * File name of the load in flight. loadCache drops a second request for this name, and the
	 * loader receiver ignores replies for any other name.
	 */
	private String loadingFileName;
	
	/**
	 * Last file whose load succeeded. onDestroy saves the map back to it, and while it is empty
	 * that save does nothing.
	 */
	String loadedFileName = "";
	
	/**
	 * Load to start once the current save reports back. It is cleared whenever a load for that
	 * name begins.
	 */
	String pendingLoadFileName = "";
	
	/**
	 * Map that all store calls use. A successful load replaces it, and onDestroy sets it to null,
	 * which is why every delegate below checks for null.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	
	private FileDownloaderReceiver downloaderReceiver;
	
	private AudioCacheSaverReceiver saverReceiver;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * External listener. It gets each status change after the STATUS_CHANGE broadcast has been
	 * sent.
	 */
	private CacheStatusListener listener;
	
	private final Handler handler = new Handler();
	
	/**
	 * Each delegate from here on returns a neutral default (false, NONE, an empty string or an
	 * empty item) or does nothing once the map is null.
	 */
	@Override
	public final boolean isCached(final String key) {
		return cache != null ? cache.isCached(key) : false;
	}
	
	@Override
	public final CacheStatus getStatus(final String key) {
		return cache != null ? cache.getStatus(key) : CacheStatus.NONE;
	}
	
	@Override
	public final String getPath(final String key) {
		return cache != null ? cache.getPath(key) : "";
	}
	
	@Override
	public final String getFileName(final String key) {
		return cache != null ? cache.getFileName(key) : "";
	}
	
	@Override
	public final String getDirectory() {
		return cache != null ? cache.getDirectory() : "";
	}
	
	@Override
	public final CacheItem getCacheItem(final String key) {
		return cache != null ? cache.getCacheItem(key) : CacheItem.empty();
	}
	
	@Override
	public final String createPath(final String fileName) {
		return cache != null ? cache.createPath(fileName) : "";
	}
	
	@Override
	public final void setProgress(final String key, final int completed) {
		if (cache != null) {
			cache.setProgress(key, completed);
		}
	}
	
	@Override
	public final void updateItem(final String key, final int progress, final CacheStatus status) {
		if (cache != null) {
			cache.updateItem(key, progress, status);
		}
	}
	
	@Override
	public final void setPath(final String key, final String path) {
		if (cache != null) {
			cache.setPath(key, path);
		}
	}
	
	@Override
	public final void setStatus(final String key, final CacheStatus status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}
	
	@Override
	public final void setCached(final String key, final boolean cached) {
		if (cache != null) {
			cache.setCached(key, cached);
		}
	}
	
	/**
	 * Stored on the service rather than on the map. The map keeps the service's relay listener,
	 * which forwards to this one.
	 */
	@Override
	public final void setListener(final CacheStatusListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final boolean containsItem(String key) {
		return cache != null ? cache.containsItem(key) : false;
	}
	
	/**
	 * Has three outcomes. If the file must be fetched, it queues a download and returns true. If
	 * the entry is cached and its file exists while overwrite is false, it reports
	 * ALREADY_IN_CACHE and returns true. Otherwise it returns false, for example when the URI is
	 * empty or there is no connectivity. An entry marked cached whose file was removed from disk
	 * takes the download branch.
	 */
	public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoPlay) {
		boolean result = false;
		// Downloading needs connectivity, and either overwrite, or an entry that is not cached, or
		// a cached path with no file behind it.
		if ((cache != null) 
		&& (fromUri != null) && (fromUri.length() > 0) 
		&& (overwrite || !cache.isCached(fromUri) || !new File(cache.getPath(fromUri)).exists()) 
		&& ConnectivityChecker.isAvailable()) {
			cache.setStatus(fromUri, CacheStatus.QUEUED);
			// Creates the cache directory so the downloader has somewhere to write. The mkdirs
			// result is not checked.
			new File(cache.getDirectory()).mkdirs();
			// The target path comes from the URI and is stored on the entry before the downloader
			// starts. TO_PATH is then read back from the entry.
			String toPath = cache.createPath(fromUri);
			cache.setPath(fromUri, toPath);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI", fromUri);
			intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.TO_PATH", cache.getPath(fromUri));
			intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.AUTOPLAY", autoPlay);
			intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.OVERWRITE", overwrite);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("net.exampleapps.soundtrackofpes2014.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			startService(intent);
			result = true;
		}
		else if ((cache != null) 
		&& (fromUri != null) && (fromUri.length() > 0) 
		&& !overwrite && cache.isCached(fromUri) && new File(cache.getPath(fromUri)).exists()) {
			// The stored path and autoPlay flag go out with ALREADY_IN_CACHE, so receivers get the
			// same data as after a finished download.
			cache.setStatus(fromUri, CacheStatus.READY);
			Intent intent = new Intent();
			intent.setAction("net.exampleapps.soundtrackofpes2014.AudioCache.broadcast.ALREADY_IN_CACHE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI", fromUri);
			intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.TO_PATH", cache.getPath(fromUri));
			intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.AUTOPLAY", autoPlay);
			sendBroadcast(intent);
			result = true;
		}
		return result;
	}
	
	/**
	 * Sends the status as its enum name string, paired with the entry key in FILE.
	 */
	final void broadcastStatus(final String fileName, final CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("net.exampleapps.soundtrackofpes2014.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.STATUS", status.name());
		intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.FILE", fileName);
		sendBroadcast(intent);
	}
	
	/**
	 * Generic error with an empty FILE and no message. It is used when no specific message is
	 * known.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("net.exampleapps.soundtrackofpes2014.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/**
	 * Sends the whole map to the saver service as an extra, which needs cache to be an
	 * AudioCacheMap for the cast. A request for a different file while one save is running
	 * replaces savingFileName, so replies for the earlier file are then ignored.
	 */
	final void saveCache(final String fileName) {
		if ((fileName != null) && (fileName.length() > 0) && (cache != null) && !fileName.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			startService(intent);
		}
	}
	
	/**
	 * Asks the loader service to read the named file. The loaded map arrives later in the LOADED
	 * reply handled by AudioCacheLoaderReceiver.
	 */
	final void loadCache(final String fileName) {
		if ((fileName != null) && (fileName.length() > 0) && (cache != null) && !fileName.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(intent);
			// Clearing a matching pending name here keeps a later save reply from starting the
			// same load a second time.
			if (fileName.equals(pendingLoadFileName)) {
				pendingLoadFileName = "";
			}
		}
	}
	
	/**
	 * Returns true once the URI is non-empty, connectivity is available and the entry is cached,
	 * even if the path is empty or deletion later fails. The real outcome arrives as a DELETED or
	 * ERROR broadcast from the callback.
	 */
	public final boolean deleteCachedFile(final String key) {
		boolean result = false;
		if ((cache != null) && (key != null) && (key.length() > 0) && ConnectivityChecker.isAvailable() && cache.isCached(key)) {
			final String filePath = cache.getPath(key);
			if ((filePath != null) && (filePath.length() > 0)) {
				final File file = new File(filePath);
				if (file.exists()) {
					(new DeleteFileTask(new DeleteFileCallback() {
						@Override
						public void onComplete(boolean success) {
							// After a successful delete the entry stays in the map but is marked
							// not cached with status READY, so it can be downloaded again.
							if (success) {
								cache.setCached(key, false);
								cache.setStatus(key, CacheStatus.READY);
								Intent intent = new Intent();
								intent.setAction("net.exampleapps.soundtrackofpes2014.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI", key);
								intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.TO_PATH", filePath);
								sendBroadcast(intent);
							}
							else {
								// The message is built from a string resource with the file path
								// filled in, and it is sent with the entry key in FILE.
								final String error = getString(R.string.unable_to_delete_file, filePath);
								Intent intent = new Intent();
								intent.setAction("net.exampleapps.soundtrackofpes2014.AudioCache.broadcast.ERROR");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.ERROR_MESSAGE", error);
								intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.FILE", key);
								sendBroadcast(intent);
							}
						}
					})).execute(filePath);
				}
				else {
					// The file is already gone, so the entry is only marked not cached and READY,
					// with no broadcast.
					cache.setCached(key, false);
					cache.setStatus(key, CacheStatus.READY);
				}
			}
			result =  true;
		}
		return result;
	}
	
	final void broadcastCancelled(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("net.exampleapps.soundtrackofpes2014.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}
	
	/**
	 * Bound clients get this service as an AudioCacheStore through LocalBinder and call the store
	 * methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioCacheStore>(this);
	}
	
	/**
	 * Makes sure a private map exists, hooks its status changes, and registers each receiver only
	 * if it is not already registered.
	 */
	@Override
	public void onCreate() {
		// Replace a missing or shared placeholder map with a fresh one
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			cache = new AudioCacheMap();
		}
		// Relay: each map status change becomes a STATUS_CHANGE broadcast first and then reaches
		// the external listener.
		cache.setListener(new CacheStatusListener() {
			@Override
			public void onStatusChanged(String key, CacheStatus status) {
				broadcastStatus(key, status);
				if (listener != null) {
					listener.onStatusChanged(key, status);
				}
			}
		});
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("net.exampleapps.soundtrackofpes2014.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.exampleapps.soundtrackofpes2014.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("net.exampleapps.soundtrackofpes2014.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.exampleapps.soundtrackofpes2014.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("net.exampleapps.soundtrackofpes2014.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("net.exampleapps.soundtrackofpes2014.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("net.exampleapps.soundtrackofpes2014.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// No save reply can have been received before the receiver existed, so the save
				// state starts clear.
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("net.exampleapps.soundtrackofpes2014.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("net.exampleapps.soundtrackofpes2014.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("net.exampleapps.soundtrackofpes2014.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	/**
	 * From API 33 a runtime receiver must declare whether it is exported. Marking it not exported
	 * limits delivery to this app's own broadcasts and the system's.
	 */
	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Receivers are unregistered and the save state is reset before saveCache runs, so an earlier
	 * save with the same name cannot block this final save. The map is put into the save intent
	 * before cache is set to null.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		saveCache(loadedFileName);
		if (cache != null) {
			cache.setListener(null);
		}
		// From here on every store call returns its default.
		cache = null;
	}
	
	/**
	 * Dispatches on the action. SAVE_CACHE and LOAD_CACHE fall back to a fixed default file name
	 * when FILENAME is missing or empty. START_NOT_STICKY tells the system not to recreate the
	 * service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		// START only needs the service to be created, which has already happened.
		if (action.equals("net.exampleapps.soundtrackofpes2014.AudioCache.action.START")) {
			// Starting the service needs no further work
		}
		if (action.equals("net.exampleapps.soundtrackofpes2014.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.FILENAME");
			saveCache((fileName != null) && (fileName.length() > 0) ? fileName : "net.exampleapps.soundtrackofpes2014_cache.dat");
		}
		else if (action.equals("net.exampleapps.soundtrackofpes2014.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.FILENAME");
			loadCache((fileName != null) && (fileName.length() > 0) ? fileName : "net.exampleapps.soundtrackofpes2014_cache.dat");
		}
		else if (action.equals("net.exampleapps.soundtrackofpes2014.AudioCache.action.SET_ITEM")) {
			// Setting an item is not handled here
		}
		else if (action.equals("net.exampleapps.soundtrackofpes2014.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("net.exampleapps.soundtrackofpes2014.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("net.exampleapps.soundtrackofpes2014.extra.AUTOPLAY", false);
			startDownload(fromUri, overwrite, autoPlay);
		}
		else if (action.equals("net.exampleapps.soundtrackofpes2014.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * Turns downloader broadcasts into entry status updates and AudioCache broadcasts. Replies for
	 * URIs that are not in the current map are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.exampleapps.soundtrackofpes2014.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0) || !cache.containsItem(fromUri)) {
					return;
				}
				String toPath = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.TO_PATH");
				// Marks the entry DOWNLOADING and passes the event on with the path the downloader
				// reported.
				cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
				Intent i = new Intent();
				i.setAction("net.exampleapps.soundtrackofpes2014.AudioCache.broadcast.DOWNLOADING");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI", fromUri);
				i.putExtra("net.exampleapps.soundtrackofpes2014.extra.TO_PATH", toPath);
				sendBroadcast(i);
			}
			// This check is a separate if rather than else-if, but an intent has one action, so at
			// most one branch runs.
			if ("net.exampleapps.soundtrackofpes2014.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0) || !cache.containsItem(fromUri)) {
					return;
				}
				String toPath = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.TO_PATH");
				// Cached is set before the status changes, so a status listener that checks
				// isCached already sees true.
				cache.setCached(fromUri, true);
				cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
				boolean autoPlay = intent.getBooleanExtra("net.exampleapps.soundtrackofpes2014.extra.AUTOPLAY", false);
				Intent i = new Intent();
				i.setAction("net.exampleapps.soundtrackofpes2014.AudioCache.broadcast.DOWNLOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI", fromUri);
				i.putExtra("net.exampleapps.soundtrackofpes2014.extra.TO_PATH", toPath);
				i.putExtra("net.exampleapps.soundtrackofpes2014.extra.AUTOPLAY", autoPlay);
				sendBroadcast(i);
			}
			else if ("net.exampleapps.soundtrackofpes2014.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0) || !cache.containsItem(fromUri)) {
					return;
				}
				// A cancelled download only updates the entry status. No AudioCache broadcast is
				// sent for it.
				cache.setStatus(fromUri, CacheStatus.CANCELLED);
			}
			else if ("net.exampleapps.soundtrackofpes2014.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0) || !cache.containsItem(fromUri)) {
					return;
				}
				cache.setStatus(fromUri, CacheStatus.ERROR);
				String message = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.ERROR_MESSAGE");
				// The downloader's message is passed on with the URI when it has one. Otherwise
				// the generic error without a file is sent.
				if ((message != null) && (message.length() > 0)) {
					Intent i = new Intent();
					i.setAction("net.exampleapps.soundtrackofpes2014.AudioCache.broadcast.ERROR");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("net.exampleapps.soundtrackofpes2014.extra.ERROR_MESSAGE", message);
					i.putExtra("net.exampleapps.soundtrackofpes2014.extra.FILE", fromUri);
					sendBroadcast(i);
				}
				else {
					broadcastError();
				}
			}
		}
	}
	
	/**
	 * Counts only replies whose FILENAME matches savingFileName. SAVED, CANCELLED and ERROR each
	 * clear the save state and then start any pending load, so a load waiting behind a save runs
	 * however the save ends.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.exampleapps.soundtrackofpes2014.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFileName)) {
					Intent i = new Intent();
					i.setAction("net.exampleapps.soundtrackofpes2014.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("net.exampleapps.soundtrackofpes2014.extra.FILENAME", fileName);
					sendBroadcast(i);
					saving = false;
					savingFileName = "";
					// loadCache would skip a name it is already loading. The explicit reset after
					// it clears the pending name in that case too.
					if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("net.exampleapps.soundtrackofpes2014.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
			else if ("net.exampleapps.soundtrackofpes2014.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.FILENAME");
				if ((fileName != null) && fileName.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if ((pendingLoadFileName != null) && (pendingLoadFileName.length() > 0)) {
						loadCache(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Counts only replies whose FILENAME matches loadingFileName. CANCELLED and ERROR leave the
	 * current map unchanged.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.exampleapps.soundtrackofpes2014.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					// Remembered so onDestroy saves the map back to the file it came from.
					loadedFileName = fileName;
					// The map is replaced wholesale by the one carried in the reply, and entries
					// held only in the old map are dropped.
					cache = (AudioCacheMap) intent.getParcelableExtra("net.exampleapps.soundtrackofpes2014.extra.AUDIO_CACHE");
					if (fileName.equals(pendingLoadFileName)) {
						pendingLoadFileName = "";
					}
					// The relay listener is installed on the new map so its status changes are
					// broadcast like the old map's were.
					cache.setListener(new CacheStatusListener() {
						@Override
						public void onStatusChanged(String key, CacheStatus status) {
							broadcastStatus(key, status);
							if (listener != null) {
								listener.onStatusChanged(key, status);
							}
						}
					});
					Intent i = new Intent();
					i.setAction("net.exampleapps.soundtrackofpes2014.AudioCache.broadcast.LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("net.exampleapps.soundtrackofpes2014.extra.FILENAME", fileName);
					sendBroadcast(i);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("net.exampleapps.soundtrackofpes2014.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.FILENAME");
				if ((fileName != null) && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("net.exampleapps.soundtrackofpes2014.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.FILENAME");
				if ((fileName != null) && fileName.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
	
}
