/*
 * Runs playlist jobs on a background worker thread, one queued intent at a time: loading from a
 * file, expanding from string-array resources, and saving to a file. Cancel intents bypass the
 * queue in onStartCommand and interrupt the active Playlist.Serializer or Playlist.Expander. Each
 * step records a PlaylistStatus both in a volatile field and in shared preferences, so that static
 * helpers like isLoading can query it from any context. Outcomes are published as local
 * broadcasts. The static currentPlaylist is set by successful loads and expansions and is the
 * input for later expand and save intents.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio583242_PlaylistManager extends IntentService {

	//	Intents
	private final static String packagePrefix = "com.torvalin.Terdiamsepinaziamarwiana.Audio583242.PlaylistManager.";
	/**
	 * Shared-preferences file where setStatus stores the latest status under the key "STATUS",
	 * read back by readStatus.
	 */
	private final static String preferencesName = "com.example.playlistapp.Audio583242.PlaylistManager";
	private final static String extraPrefix = "com.torvalin.Terdiamsepinaziamarwiana.PlaylistManager.extra.";

	/**
	 * Names built from packagePrefix: "action." names are handled by this service, and
	 * "broadcast." names are sent by it.
	 */
	private final static String actionLoadIntent = packagePrefix + "action.LOAD";
	private final static String actionPlaylistNotLoadedIntent = packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String actionPlaylistLoadedIntent = packagePrefix + "broadcast.PLAYLIST_LOADED";

	private final static String actionExpandIntent = packagePrefix + "action.EXPAND";

	/**
	 * Extra keys shared between the intents this service receives and the broadcasts it sends.
	 */
	private final static String extraFilename = extraPrefix + "FILENAME";
	private final static String extraMaxAge = extraPrefix + "MAX_AGE_MILLISECS";
	private final static String extraStatus = extraPrefix + "STATUS";
	private final static String extraPlaylistID = extraPrefix + "PLAYLIST_ID";
	private final static String extraFilesResourceID = extraPrefix + "FILES_RES_ID";
	private final static String extraTitlesResourceID = extraPrefix + "TITLES_RES_ID";
	private final static String extraDescriptionsResourceID = extraPrefix + "DESCRIPTIONS_RES_ID";
	private final static String extraTrackTypesResourceID = extraPrefix + "TRACK_TYPES_RES_ID";
	private final static String extraSaveAfterExpand = extraPrefix + "SAVE_AFTER_EXPANDING";

	private final static String actionPlaylistExpandedIntent = packagePrefix + "broadcast.PLAYLIST_EXPANDED";
	private final static String actionPlaylistErrorIntent = packagePrefix + "broadcast.ERROR";

	private final static String actionSaveIntent = packagePrefix + "action.SAVE";
	private final static String actionPlaylistSavedIntent = packagePrefix + "broadcast.PLAYLIST_SAVED";

	private final static String actionCancelIntent = packagePrefix + "action.CANCEL";

	/**
	 * Builds an explicit intent aimed at this service. The max age of 0 makes loadPlaylist skip
	 * its staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent i = new Intent(actionLoadIntent,
					null,
					context,
					Audio583242_PlaylistManager.class);

		i.putExtra(extraFilename, filename);

		// A max age of 0 means the age of the playlist is irrelevant
		i.putExtra(extraMaxAge, 0L);

		return i;
	}

	/**
	 * Static, so it outlives each service instance. It is written by broadcastLoaded,
	 * broadcastExpanded and setCurrentPlaylist, and read by the expand and save handlers.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent. Once set, load and expand intents later handled
	 * by this instance end with a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Created on the worker thread but cancelled from the main thread in onStartCommand and
	 * onDestroy.
	 */
	private volatile Playlist.Serializer serializer;
	private volatile Playlist.Expander expander;

	private LocalBroadcastManager broadcastManager;

	public Audio583242_PlaylistManager() {
		super("Audio583242_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The serializer also performs saves, so it is left running while a save is in
	 * progress. An expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// Leave a save in progress alone
		if (status != PlaylistStatus.SAVING) {
			// Cancel an unfinished load
			if (serializer != null &&
					(serializer.state == Playlist.Serializer.State.PENDING ||
							serializer.state == Playlist.Serializer.State.RUNNING))
				serializer.state = Playlist.Serializer.State.CANCELLED;
		}
		// Runs regardless of status, so an expansion is cancelled even while a save is in
		// progress.
		if (expander != null &&
				(expander.state == Playlist.Expander.State.PENDING ||
						expander.state == Playlist.Expander.State.RUNNING))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startID) {
		// The cancelled flag stops processing of intents queued before the cancel

		if (i != null &&
				actionCancelIntent.equals(i.getAction())) {

			// onStartCommand runs on the main thread before the intent is queued, so the cancel
			// takes effect at once instead of waiting behind queued work.
			cancelled = true;

			// Cancel any in-process loading/expanding
			if (serializer != null)
				serializer.state = Playlist.Serializer.State.CANCELLED;
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(i,  flags, startID);
	}

	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			String action = i.getAction();

			if (actionLoadIntent.equals(action)) {

				// Get the filename and max age to load
				setStatus(PlaylistStatus.LOADING);

				String filename = i.getStringExtra(extraFilename);
				long ONE_DAY_MILLISECS = 86400000L;
				// The one-day default applies only when the extra is absent. createLoadIntent
				// always sends 0, which disables the age check.
				long maxAge = i.getLongExtra(extraMaxAge, ONE_DAY_MILLISECS);

				Playlist playlist = null;

				if (filename != null &&
						!"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after the load, because a cancel can arrive on the
					// main thread while loadPlaylist is running.
					if (cancelled ||
							(serializer != null && serializer.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
						broadcastLoaded(playlist, filename);
					else {
						// Carries the status that loadPlaylist left behind, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent notLoaded = new Intent();
						notLoaded.setAction(actionPlaylistNotLoadedIntent);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(extraStatus, status.name());
						notLoaded.putExtra(extraFilename, filename);
						broadcastManager.sendBroadcast(notLoaded);
					}
				}
				else {
					// A null or empty filename is reported as a load error without touching the
					// serializer.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (actionExpandIntent.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist from an earlier load or expansion. With none,
				// the final else reports ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String playlistID = playlist.id;

					// Missing resource IDs default to 0 and are passed to getStringArray as is.
					int filesResourceID = i.getIntExtra(extraFilesResourceID, 0);
					int titlesResourceID = i.getIntExtra(extraTitlesResourceID, 0);
					int descriptionsResourceID = i.getIntExtra(extraDescriptionsResourceID, 0);
					int trackTypesResourceID = i.getIntExtra(extraTrackTypesResourceID, 0);

					String filename = i.getStringExtra(extraFilename);

					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) &&
							i.getBooleanExtra(extraSaveAfterExpand, false);

					Playlist expanded = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						// an earlier expander, cancelled too, must not report this again below
						expander = null;
					}
					else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.Expander(playlist.id,
																			playlist.name);

							String filenames[] = res.getStringArray(filesResourceID);
							String titles[] = res.getStringArray(titlesResourceID);
							String descriptions[] = res.getStringArray(descriptionsResourceID);
							String trackTypes[] = res.getStringArray(trackTypesResourceID);

							// Copies the current playlist's metadata onto the expander so the
							// expanded playlist keeps it.
							expander.artwork = playlist.artwork;
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.genre = playlist.genre;

							expanded = expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}

					// Checked before the result, so an expansion cancelled midway reports
					// cancellation even if it returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then broadcastExpanded replaces
						// currentPlaylist and notifies listeners.
						AudioService.onPlaylistExpanded(expanded);
						broadcastExpanded(expanded);

						if (saveAfterExpand)
							savePlaylist(expanded, filename);
					}
					else if (!cancelled) {
						// The cancelled branch above has already broadcast an error, so this one
						// is skipped to avoid a second report.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (actionSaveIntent.equals(action)) {
				// Setting SAVING first makes onDestroy leave the save's serializer running.
				setStatus(PlaylistStatus.SAVING);
				String filename = i.getStringExtra(extraFilename);
				savePlaylist(currentPlaylist, filename);
			}
			else if (actionCancelIntent.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	private void broadcastExpanded(Playlist expanded) {
		if (expanded != null) {
			Intent i = new Intent();
			i.setAction(actionPlaylistExpandedIntent);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			// currentPlaylist changes only when an expanded playlist actually exists.
			currentPlaylist = expanded;

			i.putExtra(extraPlaylistID, expanded.id);

			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastLoaded(Playlist playlist,
									String filename) {

		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(actionPlaylistLoadedIntent);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;

			i.putExtra(extraFilename, filename);
			i.putExtra(extraPlaylistID, playlist.id);

			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(actionPlaylistErrorIntent);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers distinguish error kinds through this status name, for example ERROR_SAVING
		// versus CANCELLED_EXPANDING.
		i.putExtra(extraStatus, status.name());
		if (filename != null) i.putExtra(extraFilename, filename);
		if (playlistID != null) i.putExtra(extraPlaylistID, playlistID);

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Uses commit, which writes synchronously, so the status is stored before any following
	 * broadcast is sent.
	 */
	private void putStatus(String name, PlaylistStatus s) {
		SharedPreferences preferences =
											this.getSharedPreferences(preferencesName,
																				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, s.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = c.getSharedPreferences(preferencesName,
																				Context.MODE_PRIVATE);

		// Returns UNKNOWN until setStatus has stored a value.
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Keeps the in-memory status and the persisted copy in step. Every status change in this class
	 * goes through here.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		putStatus("STATUS", s);
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null &&
				filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load serializer, so cancels and onDestroy then act on this save.
			serializer = new Playlist.Serializer(playlist);

			try {
				serializer.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException io) {
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(actionPlaylistSavedIntent);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(extraFilename, filename);

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Treats EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING ||
						status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Treats EXPANDING as saving as well.
	 */
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING ||
						status == PlaylistStatus.EXPANDING);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		serializer = new Playlist.Serializer();
		Playlist playlist = null;
		try {

			// Captured before the load, so time spent reading the file does not add to the
			// playlist's age.
			long now = System.currentTimeMillis();

			serializer.load(this, filename);

			if (serializer.isCancelled() ||
					serializer.state == Playlist.Serializer.State.FAILED) {
				// Cancelled or failed: no playlist to return
			}
			else {
				// Example with maxAge 86400000: a playlist saved 25 hours ago has age 90000000,
				// which exceeds the limit and yields STALE. A savedAt in the future gives a
				// negative age, which is also STALE.
				long age = now - serializer.savedAt;

				if (maxAgeMilliSecs > 0 &&
						(age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// Built only for a fresh load, then handed to AudioService before the caller
					// broadcasts it.
					playlist = new Playlist(serializer, this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException fnf) {
			// A missing file is reported as NOT_FOUND rather than as an I/O error.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException io) {
			io.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	public static String getPackagePrefix() {
		return packagePrefix;
	}
}
