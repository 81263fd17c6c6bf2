/*
 * Runs an Android service that keeps one current AudioCacheMap of keyed audio items, downloads
 * files for its keys, and saves and reloads named cache files through helper services. Work goes
 * out to FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater as intents. Their
 * results come back as local broadcasts to four inner receivers, which update item status, the
 * pending-download set and the foreground notification, then rebroadcast AudioCache events. A
 * static, concurrent map of caches by filename lets code outside the instance reach a cache
 * through getCache. An activity timestamp and a save-start timestamp decide whether to save when
 * the last download finishes or the service is destroyed. onCreate must run first, since it sets
 * up the broadcaster, the notification manager and the current cache.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {

	/**
	 * Name under which currentCache is registered and saved. An empty string means no named cache
	 * is open. SAVE_CACHE and LOAD_CACHE fall back to it when no filename is given, and downloads
	 * are tagged with it so their broadcasts can be matched back to this cache.
	 */
	String currentFilename = "";
	/**
	 * Counts showForegroundNotification calls that onDownloadFinished has not yet balanced. It
	 * never stays below zero, because onDownloadFinished clamps it.
	 */
	private int activeDownloads;
	/**
	 * Keys with a download in progress. The set is null whenever it is empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * File whose load waits for the running save to end. The saver receiver starts it on any save
	 * outcome, and it is cleared once loading of that same name starts or finishes.
	 */
	private String pendingFilename = "";
	/**
	 * lastSaveTime and lastActivityTime both use wall-clock milliseconds. A save counts from its
	 * start (saveStartTime), so activity while it runs stays dirty. Activity in the same
	 * millisecond as a save's start does not count as dirty.
	 */
	private long lastSaveTime;
	/**
	 * Stamped by activateCache when a save starts, and copied into lastSaveTime only when that
	 * save reports SAVED. Example: a save starts at 1000 and a position change lands at 1005.
	 * After SAVED, lastSaveTime is 1000, so 1005 > 1000 and isDirty stays true.
	 */
	private long saveStartTime;
	/**
	 * Set from cacheStatusListener, setItemPosition and successful loads. It is compared against
	 * lastSaveTime.
	 */
	private long lastActivityTime;
	/**
	 * Built once and reused, so progress updates and new downloads change the same builder.
	 * Content text and progress set by one build stay in place for the next until they are
	 * overwritten.
	 */
	private NotificationCompat.Builder notificationBuilder;
	android.support.v4.content.LocalBroadcastManager localBroadcaster;
	private NotificationManager notificationManager;

	/**
	 * Hands a finished download that belongs to another cache file over to AudioCacheUpdater.
	 * Nothing is sent unless filename, key and path are all non-empty. The extras of the download
	 * broadcast are copied first, so the three values put afterwards replace any same-named
	 * extras, while the others, such as AUTOPLAY and AUTOPLAY_INTENT, travel along.
	 */
	private void sendSetDownloaded(String filename, String key, String path, Intent mediaMetaData) {
		if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent intent = new Intent("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if (mediaMetaData != null) {
				intent.putExtras(mediaMetaData.getExtras());
			}
			intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.AUDIO_CACHE_FILENAME", filename);
			intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.KEY", key);
			intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.PATH", path);
			// ContextCompat uses startForegroundService on API 26 and above, and plain
			// startService below that.
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Uses the save's start time rather than now, so activity that happened while the save ran
	 * still counts as unsaved.
	 */
	private void markSaved() {
		lastSaveTime = saveStartTime;
	}

	/**
	 * Strictly greater, so activity stamped in the same millisecond as the save start counts as
	 * saved.
	 */
	private boolean isDirty() {
		return lastActivityTime > lastSaveTime;
	}

	private void updateLastActivity() {
		lastActivityTime = System.currentTimeMillis();
	}

	/**
	 * Drops the set once it becomes empty, keeping the rule that an empty set is stored as null.
	 */
	private void removePending(String key) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(key);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * A null key, or no set at all, gives false.
	 */
	boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Created lazily. Adding a key that is already present leaves the set unchanged, but the
	 * callers count downloads separately.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Each call adds one active download, and each must later be matched by onDownloadFinished.
	 * Calling startForeground again with the same id only replaces the notification shown.
	 */
	private void showForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * The channel id "audio_cache" must match the channel created in onCreate, or the notification
	 * has no channel on API 26 and above.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Size handed to every AudioCacheMap this service creates.
	 */
	static int getCacheBufferSize() {
		return 1024;
	}

	/**
	 * Returns the part after the last separator. A backslash is looked for only when there is no
	 * forward slash. Examples: "/a/b/song.mp3" gives "song.mp3", "C:\x\y.ogg" gives "y.ogg",
	 * "dir/" gives "", and null gives "".
	 */
	private static String getFileName(String path) {
		if (path == null) {
			return "";
		}
		int index = path.lastIndexOf('/');
		if (index < 0) {
			index = path.lastIndexOf('\\');
		}
		if (index >= 0) {
			path = path.substring(index + 1);
		}
		return path;
	}

	/* Map of caches */

	private static Map<String, AudioCacheMap> caches;

	/**
	 * A null cache removes the entry instead of storing it, and a null or empty filename is
	 * ignored. The map is created on first use, so getCache returns null until something has been
	 * registered.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(filename, cache);
				}
				else {
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is stored
	 * under the name.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && caches != null) {
			return caches.get(filename);
		}
		return null;
	}

	/* Not found markers */

	private static void markNotFound(Context context, String filename) {
		// Writes a "notfound_" plus filename flag into the private "AudioCacheService"
		// preferences. apply() writes it to disk asynchronously, and nothing in this class ever
		// clears the flag.
		if (filename != null && filename.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor spe = sp.edit();
				if (spe != null) {
					spe.putBoolean("notfound_" + filename, true);
					spe.apply();
				}
			}
		}
	}

	/**
	 * Reads the flag that markNotFound writes, defaulting to false when it is absent.
	 */
	static boolean hasNotFoundMarker(Context context, String filename) {
		if (filename.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			return sp != null && sp.getBoolean("notfound_" + filename, false);
		}
		return false;
	}

	/* Cache activation methods */

	private String savingFilename;

	/**
	 * Registers the cache under the filename, then starts AudioCacheSaver with only the filename,
	 * so the saver must find the cache in the static map. A repeat call for the name already being
	 * saved is ignored. A different name replaces savingFilename, so the saver receiver acts only
	 * on the result for the latest one.
	 */
	private void activateCache(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILENAME", filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}

	/* Loading methods */

	AudioCacheMap currentCache;

	/**
	 * Handles a LOADED broadcast that carries MERGE_AND_DELETE. The loaded cache for filename
	 * adopts this service's listeners and has the current cache merged into it. It then becomes
	 * current under currentFilename, its file is deleted in the background, its name is flagged as
	 * not found, and it is dropped from the map. Example: current "a", loaded "b": "b" absorbs
	 * "a", is registered as "a", and file "b" is removed. Returns false for an empty name, for the
	 * current name, or when nothing is registered.
	 */
	private boolean mergeAndDelete(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
			AudioCacheMap cache = getCache(filename);
			if (cache != null) {
				cache.removalListener = removalListener;
				cache.statusListener = cacheStatusListener;
				if (cache != currentCache && currentCache != null) {
					cache.mergeFrom(currentCache);
				}
				currentCache = cache;
				// Re-registers under the current name so getCache(currentFilename) and later saves
				// see the merged cache. When currentFilename is empty, registerCache ignores the
				// call.
				registerCache(currentFilename, currentCache);
				/* delete file asynchronously in background */
				File file = getFileStreamPath(filename);
				// The path is taken before the asynchronous delete starts. The delete result is
				// ignored.
				String deletePath = file.getAbsolutePath();
				if (file.exists()) {
					new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onDeleted(boolean done) {
							/* result is not needed */
						}
					}).execute(deletePath);
				}
				/* remove cache */
				markNotFound(this, filename);
				if (filename != null && filename.length() > 0 && caches != null) {
					caches.remove(filename);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * When nothing is registered yet, an empty cache is registered and made current right away,
	 * and a load is started. The LOADED broadcast for the current file calls back here with merge
	 * set to true. Whatever cache is then registered under the name becomes current, and the
	 * in-memory one is merged into it when the two differ.
	 */
	final void openCache(String filename, boolean merge) {
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			/* not in memory yet: start with an empty cache and load the file */
			currentCache = new AudioCacheMap(getCacheBufferSize(), removalListener);
			currentCache.statusListener = cacheStatusListener;
			registerCache(filename, currentCache);
			loadCacheFile(filename);
		}
		else {
			cache.removalListener = removalListener;
			cache.statusListener = cacheStatusListener;
			if (merge && currentCache != null && cache != currentCache) {
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		// Set last, after a load may already have been started, because loadCacheFile does not
		// read currentFilename.
		currentFilename = filename;
	}

	/**
	 * Detaches the named cache when it is current. It stays registered, so a save of it that was
	 * just started still finds it with getCache.
	 */
	final void closeCache(String filename) {
		if (filename != null && filename.equals(currentFilename)) {
			// Listeners are cleared so a detached cache no longer sends status changes or
			// deletions through this service.
			if (currentCache != null) {
				currentCache.statusListener = null;
				currentCache.removalListener = null;
			}
			currentCache = null;
			currentFilename = "";
		}
	}

	/* Service methods */

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster is needed by every receiver registration below and by every broadcast
		// method.
		localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		AudioCacheMap.setDirectory(this);
		NetworkUtil.init(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26 on. This low-importance, silent channel
		// keeps the download notification off the lock screen and off the badge.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// On a fresh instance currentCache is null, so the service starts with an empty, unnamed
		// cache that has no file behind it.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getCacheBufferSize(),
					removalListener);
		}
		currentCache.statusListener = cacheStatusListener;
		/* listen to downloads */
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.torvalin.Terdiamsepinaziamarwiana.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.torvalin.Terdiamsepinaziamarwiana.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.torvalin.Terdiamsepinaziamarwiana.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.torvalin.Terdiamsepinaziamarwiana.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.torvalin.Terdiamsepinaziamarwiana.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
		}
		/* listen to save events */
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcaster.registerReceiver(saverReceiver, saverFilter);
			// Starts with no save in progress, so the first save request for any name is accepted.
			savingFilename = "";
		}
		/* listen to loading events */
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
			// Starts with no load in progress. The loader receiver compares incoming names against
			// this value.
			loadingFilename = "";
		}
		/* listen to updater events */
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Expects a non-null intent that carries an action. START and SET_ITEM do nothing here
		// beyond making sure the service is running.
		String action = intent.getAction();
		if (action.equals("com.torvalin.Terdiamsepinaziamarwiana.AudioCache.action.START")) {
		}
		else if (action.equals("com.torvalin.Terdiamsepinaziamarwiana.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILENAME");
			// A missing or empty filename falls back to the current file. If both are empty, the
			// save or load below does nothing.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			boolean doSave = true; // forced unless we only save when the cache has been updated
			if (intent.getBooleanExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.ONLY_IF_CHANGED", false)) {
				// With ONLY_IF_CHANGED set, a save happens only if activity is newer than the
				// start of the last successful save.
				doSave = isDirty();
			}
			if (doSave) {
				// Always saves currentCache, registering it under the given name even when that
				// name is not currentFilename.
				saveCache(filename);
			}
		}
		else if (action.equals("com.torvalin.Terdiamsepinaziamarwiana.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// Ignored if the same name is already loading.
			loadCacheFile(filename);
		}
		else if (action.equals("com.torvalin.Terdiamsepinaziamarwiana.AudioCache.action.SET_ITEM")) {

		}
		else if (action.equals("com.torvalin.Terdiamsepinaziamarwiana.AudioCache.action.DOWNLOAD")) {
			// The FROM_URI extra carries the item key.
			String key = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FROM_URI");
			// OVERWRITE only skips the already-cached check in downloadItem.
			boolean overwrite = intent.getBooleanExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.AUTOPLAY_INTENT");
			downloadItem(key, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.torvalin.Terdiamsepinaziamarwiana.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FROM_URI");
			// The result of a delete is reported by broadcast, not by the return value.
			deleteItem(key);
		}
		// Not sticky: the system does not restart the service with a null intent after it is
		// killed.
		return START_NOT_STICKY;
	}

	/**
	 * Returning true makes the system call onRebind, rather than onBind, when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// All clients have unbound with unbindService()
		return true;
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so the SAVED result of that save is
		// not received by this instance.
		if (downloaderReceiver != null) {
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Saves only if something changed since the last successful save.
		saveCurrentCache();
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.removalListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	/* Binding */

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	/* CacheListener interface */

	private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
		// AudioCacheMap reports file removals here. The first argument is sent as the key of the
		// DELETED broadcast, and a failure becomes an ERROR broadcast with a localized message.
		public final void onRemoved(String filename, String filePath, boolean done) {
			if (done) {
				broadcastDeleted(filename, filePath);
			}
			else {
				String error = getString(R.string.unable_to_delete_file, filePath);
				broadcastErrorMessage(filename, error);
			}
		}
	};

	private StatusListener statusListener;

	/**
	 * Every status change marks activity, so the next conditional save, or the save after the last
	 * download, writes the cache. It then rebroadcasts the change and forwards it to
	 * statusListener when that is set.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
			updateLastActivity();
			broadcastStatusChange(filename, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(filename, status);
			}
		}
	};

	/**
	 * A download event counts for this service when its AUDIO_CACHE_FILENAME is the current file,
	 * or when its key is loaded in the current cache. Keys that match neither are ignored, except
	 * that DOWNLOADED is still forwarded to the updater. Each branch expects currentCache to be
	 * non-null when the file does not match.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.AUDIO_CACHE_FILENAME");
			// An event with no cache filename never matches, and is judged only by the key.
			boolean onCurrentCache = filename != null && filename.equals(currentFilename);
			if ("com.torvalin.Terdiamsepinaziamarwiana.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FROM_URI");
				if (key != null && key.length() > 0 && (onCurrentCache || currentCache.isLoaded(key) )) {
					String toPath = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.TO_PATH");
					currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
					// Also adds downloads that downloadItem did not start, so their end still
					// balances the active count once they are finished.
					addPendingDownload(key);
					broadcastDownloading(key, toPath);
				}
			}
			if ("com.torvalin.Terdiamsepinaziamarwiana.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					// The downloaded flag is set before the DOWNLOADED status, so listeners that
					// react to the status already see the flag.
					if (onCurrentCache || currentCache.isLoaded(key)) {
						String toPath = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.TO_PATH");
						currentCache.setFlag(key, true);
						currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ex) {
									// autoplay target is no longer available
								}
							}
						}
						// Read before removePending clears the key, because afterwards isPending
						// would always be false. Example: a download started by downloadItem for
						// another cache whose key is loaded here is still pending, so
						// onDownloadFinished runs once for it.
						boolean hasPending = onCurrentCache || isPending(key);
						removePending(key);
						broadcastDownloaded(key, toPath);
						if (hasPending) {
							onDownloadFinished();
						}
					}
					/* downloads for another cache go to the updater */
					if (!onCurrentCache) {
						// This also runs when the key is loaded in the current cache, so such an
						// item is updated here and by the updater.
						String toPath = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.TO_PATH");
						sendSetDownloaded(filename, key, toPath, intent);
					}
				}
			}
			else if ("com.torvalin.Terdiamsepinaziamarwiana.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FROM_URI");
				if (key != null && key.length() > 0 && (onCurrentCache || currentCache.isLoaded(key) )) {
					// Bytes arrive as longs and are cast to int for the progress bar. Without a
					// total, setProgress gets zeros.
					long progressDone = intent.getLongExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.PROGRESS_BYTES", 0);
					long progressTotal = intent.getLongExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.TO_PATH");
					String progressTitle = toPath != null ? getFileName(toPath) : "";
					Notification notification = getNotificationBuilder()
							.setContentText(progressTitle)
							.setProgress((int)progressTotal, (int)progressDone, false)
							.build();
					/* update notification */
					notificationManager.notify(R.id.audio_download_notification, notification);
                }
			}
			else if ("com.torvalin.Terdiamsepinaziamarwiana.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FROM_URI");
				if (key != null && key.length() > 0 && (onCurrentCache || currentCache.isLoaded(key) )) {
					currentCache.setStatus(key, CacheItem.CacheStatus.CANCELLED);
					// A cancel ends a counted download only if it belongs to the current file or
					// was tracked as pending.
					if (onCurrentCache || isPending(key)) {
						removePending(key);
                        onDownloadFinished();
                    }
				}
			}
			else if ("com.torvalin.Terdiamsepinaziamarwiana.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FROM_URI");
				if (key != null && key.length() > 0 && (onCurrentCache || currentCache.isLoaded(key) )) {
					currentCache.setStatus(key, CacheItem.CacheStatus.ERROR);
					// A download error with a message is sent in the FILE extra of the ERROR
					// broadcast. Without a message, the generic error with an empty FILE is sent.
					String error = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.torvalin.Terdiamsepinaziamarwiana.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILE", error);
						localBroadcaster.sendBroadcast(errorIntent);
					}
					else {
						broadcastError();
					}
					if (onCurrentCache || isPending(key)) {
						removePending(key);
                        onDownloadFinished();
                    }
				}
			}
		}
	}

	/**
	 * Updater results are matched only by key. SAVED is always rebroadcast as DOWNLOADED, while
	 * CANCELLED and ERROR act only on keys still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.PATH");
					if (intent.getBooleanExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ex) {
								// autoplay target is no longer available
							}
						}
					}
					// Only a pending key ends a counted download. Both branches rebroadcast, with
					// the pending key removed first.
					if (!isPending(key)) {
						broadcastDownloaded(key, path);
					}
					else {
						removePending(key);
						broadcastDownloaded(key, path);

						onDownloadFinished();
					}
				}
			}
			else if ("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					removePending(key);
					onDownloadFinished();
				}
			}
			else if ("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					removePending(key);
					onDownloadFinished();
				}
			}
		}
	}

	/**
	 * A save result is handled only when it names the file in savingFilename. savingFilename is
	 * then cleared, so a new save of any name is accepted, and any deferred load is started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Only SAVED advances lastSaveTime. After a cancelled or failed save the cache
					// stays dirty and is saved again later.
					markSaved();
					broadcastSaved(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// start loading pending item
						loadCacheFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// start loading pending item
						loadCacheFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if ("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// start loading pending item
						loadCacheFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Non-merge load results are matched against currentFilename or loadingFilename. Merge loads
	 * are handled separately, and their errors are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Merge loads fold the loaded file into the current cache and then delete it.
					// They do not touch loadingFilename.
					if (intent.getBooleanExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.MERGE_AND_DELETE", false)) {
						if (mergeAndDelete(filename)) {
							updateLastActivity();
							broadcastLoaded(filename);
						}
					}
					else {
						// The current file is opened with merging, so entries added in memory
						// while it loaded are kept.
						if (filename.equals(currentFilename)) {
							openCache(filename,true);
							// the file is no longer waiting to be loaded
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
							updateLastActivity();
                            broadcastLoaded(filename);
                            // Cleared so the same file can be loaded again later.
                            loadingFilename = "";
                        }
						else if (filename.equals(loadingFilename)) {
							// another file: it stays registered for a later openCache
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILENAME");
				// A missing file in a merge load is only flagged, so it can be checked later with
				// hasNotFoundMarker.
				if (intent.getBooleanExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.MERGE_AND_DELETE", false)) {
					// add file to list of no cache
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.torvalin.Terdiamsepinaziamarwiana.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILENAME");
				// Errors from merge loads are dropped without any broadcast.
				if (!intent.getBooleanExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/* Loading */

	private String loadingFilename;

	/**
	 * Skips a request for the name that is already loading. Loading uses startService, not a
	 * foreground start. Starting it also clears a matching deferred load.
	 */
	final void loadCacheFile(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * Example: two downloads raise the count to 2. The first end brings it to 1, and the second to
	 * 0, which saves the cache if dirty and removes the notification. An extra end clamps -1 back
	 * to 0 and does the same.
	 */
	private void onDownloadFinished() {
		--activeDownloads;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCurrentCache();
			stopForeground(true);
		}
	}

	final void saveCache(String filename) {
		// Saves the current cache under the given name. An empty name or a null cache makes this a
		// no-op.
		activateCache(filename, currentCache);
	}

	/* save only when the cache changed since the last save */
	private void saveCurrentCache() {
		// Called when the last download ends and from onDestroy.
		if (isDirty()) {
			activateCache(currentFilename, currentCache);
		}
	}

	/**
	 * Empty when no cache is open.
	 */
	public String getCacheDirectory() {
		String directory = "";
		if (currentCache != null ) {
			directory = currentCache.getDirectory();
		}
		return directory;
	}

	/**
	 * Returns true when the key is already pending, already cached with an existing file, or a
	 * download was started. Returns false with no cache, an empty key or no network. The
	 * overwrite argument only skips the cache check; the downloader always receives false.
	 */
	public boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		/* check if key is already being downloaded */
		if (isPending(key)) {
			// A repeat request for a key already in flight does not start a second download.
			return true;
		}
		if (currentCache != null && key != null && key.length() > 0) {
			/* check if cache exists */
			if (!overwrite && currentCache.isCached(key)) {
				String path = currentCache.getPath(key);
				// The cached entry is trusted only if its file still exists. Otherwise the key is
				// downloaded again.
				if (new File(path).exists()) {
					currentCache.setStatus(key, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}
			/* no cache - start downloading */
			if (NetworkUtil.isOnline()) {
				/* show foreground notification */
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				currentCache.setStatus(key, CacheItem.CacheStatus.QUEUED);
				File dir = new File(currentCache.getDirectory());
				dir.mkdirs();
				// A fresh path is generated and stored on the item, then read back as TO_PATH, so
				// the downloader writes where the cache expects the file.
				String path = currentCache.generatePath(key);
				currentCache.setPath(key, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FROM_URI", key);
				intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.TO_PATH", currentCache.getPath(key));
				intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.AUTOPLAY", autoplay);
				// Tags the download with the current file name, so its broadcasts still reach the
				// right cache after the current file changes.
				intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.OVERWRITE", false);
				/* reject HTML error pages */
				ArrayList<String> blacklistedMimeTypes = new ArrayList<>();
				blacklistedMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.UNACCEPTABLE_MIME_TYPES", blacklistedMimeTypes);
				startService(intent);
				// Marked pending after the start request, so later events for this key balance the
				// active count.
				addPendingDownload(key);
				return true;
			}
		}
		return false;
	}

	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public boolean queueDownload(String key) {
		return downloadItem(key, false, false, null);
	}

	/**
	 * Acts only when online and the key is cached, and then returns true even if no path is
	 * stored. A file that is already missing is reset directly, with no broadcast.
	 */
	public boolean deleteItem(String key) {
		// A key that is not cached, or a missing network, returns false with no change.
		if (currentCache != null && key != null && key.length() > 0 && NetworkUtil.isOnline() && currentCache.isCached(key)) {
			String filePath = currentCache.getPath(key);
			if (filePath != null && filePath.length() > 0) {
				if (new File(filePath).exists()) {
					new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onDeleted(boolean done) {
							if (done) {
								// The callback reads currentCache when it runs, which is the cache
								// current at that time.
								currentCache.setFlag(key, false);
								currentCache.setStatus(key, CacheItem.CacheStatus.READY);
								broadcastDeleted(key, filePath);
							} else {
								String error = getString(R.string.unable_to_delete_file, filePath);
								broadcastErrorMessage(key, error);
							}
						}
					}).execute(filePath);
				} else {
					// A file that is already gone only resets the item's flag and status.
					currentCache.setFlag(key, false);
					currentCache.setStatus(key, CacheItem.CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	/* Access methods */

	public boolean isItemLoaded(String key) {
		// Each accessor below returns a neutral value, or does nothing, when no cache is open.
		if (currentCache != null) {
			return currentCache.isLoaded(key);
		}
		return false;
	}
	public boolean isItemCached(String key) {
		if (currentCache != null) {
			return currentCache.isCached(key);
		}
		return false;
	}

	/**
	 * CacheItem.empty() stands in when no cache is open.
	 */
	public CacheItem getItem(String key) {
		if (currentCache != null) {
			return currentCache.getItem(key);
		}
		return CacheItem.empty();
	}


	public String getItemPath(String key) {
		if (currentCache != null) {
			return currentCache.getPath(key);
		}
		return "";
	}

	public String getItemKey(String key) {
		if (currentCache != null) {
			return currentCache.getKey(key);
		}
		return "";
	}

	public void setItemStatus(String key, CacheItem.CacheStatus status) {
		if (currentCache != null) {
			currentCache.setStatus(key, status);
		}
	}

	public void setItemPosition(String key, int position) {
		if (currentCache != null) {
			// Only this setter calls updateLastActivity directly, so a position change alone makes
			// the cache dirty.
			currentCache.setPosition(key, position);
			updateLastActivity();
		}
	}

	public void setItemFlag(String key, boolean flag) {
		if (currentCache != null) {
			currentCache.setFlag(key, flag);
		}
	}
	public void setItemSize(String key, int size) {
		if (currentCache != null) {
			currentCache.setSize(key, size);
		}
	}
	public void updateItemState(String key, int length, CacheItem.CacheStatus state) {
		if (currentCache != null ) {
			currentCache.setState(key, length, state);
		}
	}

	/* Broadcast methods */

	final void broadcastSaved(String filename) {
		// Every broadcast goes out locally with CATEGORY_DEFAULT, the category that the filters
		// registered in onCreate also add.
		Intent intent = new Intent();
		intent.setAction("com.torvalin.Terdiamsepinaziamarwiana.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.torvalin.Terdiamsepinaziamarwiana.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.torvalin.Terdiamsepinaziamarwiana.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastStatusChange(String filename, CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.torvalin.Terdiamsepinaziamarwiana.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent by enum name, so receivers must map it back by name.
		intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.STATUS", status.name());
		intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILE", filename);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.torvalin.Terdiamsepinaziamarwiana.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FROM_URI", key);
		intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.torvalin.Terdiamsepinaziamarwiana.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FROM_URI", key);
		intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.torvalin.Terdiamsepinaziamarwiana.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FROM_URI", key);
		intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.torvalin.Terdiamsepinaziamarwiana.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FROM_URI", key);
		intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.TO_PATH", path);
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.torvalin.Terdiamsepinaziamarwiana.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The generic error always carries an empty FILE extra.
		intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILE", "");
		localBroadcaster.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String error) {
		Intent intent = new Intent();
		intent.setAction("com.torvalin.Terdiamsepinaziamarwiana.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the message under ERROR_MESSAGE, unlike download errors, which put it in FILE.
		intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.ERROR_MESSAGE", error);
		// For item errors, FILE holds the key, not a path.
		intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILE", key);
		localBroadcaster.sendBroadcast(intent);
	}

}
