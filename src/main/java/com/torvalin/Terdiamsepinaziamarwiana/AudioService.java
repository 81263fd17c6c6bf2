/*
 * Drives one MediaPlayer through a playlist it shares with its clients. Start intents reach
 * onStartCommand, which routes them to play, pause, stop or a previous/next step of the Playlist.
 * startTrack then builds a fresh player for the playlist's current item, from an asset, a cached
 * file or the item's URI. prepareAsync leads to onPrepared, which starts the track only if the
 * state is still Preparing, and onCompletion advances on its own. Every state change goes through
 * setState, which copies it into the playlist, broadcasts it and refreshes the notification. A
 * PLAY for an unloaded playlist waits in pendingPlaylistId until the playlist manager calls back
 * through the static instance.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind for a LocalBinder and send the
 * play, pause, stop, previous and next actions as start intents; state changes go out as local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing means a track is loading and will start once ready; switching to Paused before
     * that keeps it from starting.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.torvalin.Terdiamsepinaziamarwiana.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /** The shared offline cache the activity opens; a downloaded track plays from its file. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * A fixed id, so each updateNotification call replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 0x41554450;

    /** The running service, for the playlist manager's static callbacks. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in milliseconds; used once, then zeroed. */
    public int resumePosition;

    /**
     * Main-looper handler; deliverPlaylist posts through it, so playlist callbacks from the worker
     * thread touch service fields on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * True only between onPrepared for the current player and the next releasePlayer; it guards
     * the position, duration and seek calls that need a prepared player.
     */
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    /** The row currentItem was started from (the activity sets the list's index before it sends PLAY). */
    private int currentItemIndex = -1;
    private State state = State.Stopped;
    private boolean autoPlay;
    /**
     * Set in startTrack when a remote item has no cached file, so it plays from the network.
     */
    private boolean streaming;
    /**
     * The last player type sent with any action intent; it is echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    /**
     * Id of the playlist a PLAY asked to have loaded; it is cleared when that playlist arrives or
     * the load request fails.
     */
    private String pendingPlaylistId;
    /**
     * Track index of the waiting PLAY, passed to play() on arrival; -1 there means the current
     * track or the first one.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static playlist callbacks reach this service; onDestroy clears the field only
        // while it still points here, so a newer instance stays registered.
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder on each bind, wrapping this service for in-process clients.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Keeps the previous type when the intent has no extra, so any action, not only PLAY,
            // can update it.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                onPlayIntent(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // previous() and next() give the new index or -1, and changeTrack turns -1 into a
                // stop; without a playlist these actions do nothing.
                if (playlist != null) {
                    changeTrack(playlist.previous());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    changeTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
                }
            }
        }
        // The system does not recreate the service after killing it, so a waiting PLAY and the
        // playback state are not restored.
        return START_NOT_STICKY;
    }

    /* Playlist manager callbacks (called on its worker thread) */

    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    private static void deliverPlaylist(final Playlist loaded) {
        // Read once into a local, because onDestroy can clear the volatile field meanwhile.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A PLAY waiting for this playlist plays once it is here.
                    if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        // pendingTrackIndex is not reset; an index that is off the list makes
                        // play() pick the current track or the first.
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /* Actions */

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    private void onPlayIntent(Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without a playlist id, or for the playlist already held, plays at once.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // not our playlist: have it loaded, and play once it arrives
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // An earlier waiting request is dropped first, so only the latest PLAY waits; without
            // a load intent nothing waits at all.
            pendingPlaylistId = null;
            if (loadIntent != null) {
                try {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    loadIntent.send();
                } catch (PendingIntent.CanceledException ex) {
                    // A cancelled load intent will never deliver the playlist, so nothing is left
                    // waiting for it.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the track at the index; an index off the list means the current track, or the first in play order.
     * A paused current track resumes; a playing one goes on.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 3 plays row 3 again; with no current index,
            // next(MANUAL) chooses the row.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex()
                    : playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        // Same track means the same row and an equal item at that row, so a list changed at that
        // row restarts playback.
        final boolean sameTrack = player != null && index == currentItemIndex
                && AudioItem.same(currentItem, playlist.getItem(index));
        if (sameTrack && state == State.Paused) {
            if (prepared) {
                player.start();
                setState(State.Playing);
            } else {
                // Not yet prepared: going back to Preparing lets onPrepared start it.
                setState(State.Preparing);
            }
        } else if (!sameTrack || state == State.Stopped) {
            playlist.setCurrentIndex(index);
            startTrack();
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // starts nothing once prepared
            setState(State.Paused);
        }
    }

    /**
     * Follows a previous or next step of the playlist: -1 stops, a stopped service without
     * auto-play only moves the selection, anything else plays the new current track.
     */
    private void changeTrack(int index) {
        if (index == -1) {
            stopPlayback();
        } else if (state == State.Stopped && !autoPlay) {
            // Only the clients hear of the new selection; no player is built.
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            // the state again, so a client redraws its list with the new selection
            setState(state);
        } else {
            startTrack();
        }
    }

    private void startTrack() {
        // The old player is released before currentItem changes, so its late callbacks fail the mp
        // != player checks.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        currentItemIndex = playlist.getCurrentIndex();
        if (currentItem == null) {
            stopPlayback();
            return;
        }
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset paths are relative to the playlist folder when it has one: folder "music"
                // and uri "a.mp3" give "music/a.mp3".
                final String path = playlist.folder == null ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                final AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer leaves closing to the caller, which may close the descriptor
                    // once setDataSource returns.
                    afd.close();
                }
            } else {
                final String cachedPath = getCachedPath(currentItem);
                // A cached copy wins over the URI; only a remote item without a cached copy counts
                // as streaming.
                streaming = cachedPath == null && currentItem.isRemote();
                player.setDataSource(cachedPath != null ? cachedPath : currentItem.uri);
            }
            // Set before prepareAsync so that onPrepared, which runs later, finds Preparing and
            // starts; a pause in between turns it into Paused.
            setState(State.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            final Intent textIntent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
            textIntent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
            broadcast(textIntent);
            player.prepareAsync();
        } catch (IOException | RuntimeException ex) {
            // A bad path, a missing asset or a refused data source stops playback and reports an
            // error.
            fail();
        }
    }

    /**
     * @return the downloaded file of a cacheable item, or null when it has none
     */
    private static String getCachedPath(AudioItem item) {
        // The cache must already be open under this name; a null map means no item counts as
        // cached.
        final AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && item.isCacheable() && cache.isCached(item.uri)) {
            final String path = cache.getPath(item.uri);
            // A map entry whose path is empty or whose file is gone counts as not cached, so the
            // item plays from its URI.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void stopPlayback() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(State.Stopped);
        // Also stops the service; a bound client keeps it alive until it unbinds.
        stopSelf();
    }

    private void fail() {
        // The text is read before stopPlayback clears currentItem.
        final String message = getString(R.string.audio_error_playing,
                currentItem != null ? getNowPlayingText() : "");
        stopPlayback();
        // sent after STATE_CHANGED, which clears the title
        final Intent errorIntent = new Intent(PREFIX + "broadcast.ERROR");
        errorIntent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(errorIntent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so prepared never outlives the player it described.
        prepared = false;
    }

    /* MediaPlayer listeners */

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a released player are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // resumePosition applies once, to whichever track prepares next, and is then zeroed.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        // A track paused while preparing stays paused here at its resume position; play() starts
        // it later.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        // The playlist picks the next track with reason AUTOMATIC; -1 means there is none, and
        // playback stops.
        final int index = playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        if (index == -1) {
            stopPlayback();
        } else {
            startTrack();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    /* State */

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so a client holding it sees the player state; setPlaylist
            // moves it when the playlist changes.
            playlist.playerState = newState;
        }
        final Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        broadcast(intent);
        // Every call, even one that repeats the same state, rebuilds the notification.
        updateNotification();
    }

    private void broadcast(Intent intent) {
        // Receivers match only if their filters include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * In the foreground while a track plays or prepares; the notification stays while paused.
     */
    private void updateNotification() {
        if (state == State.Stopped) {
            stopForeground(true);
            return;
        }
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            // Channels exist only from API 26 (O); creating the same id on each update keeps the
            // channel present.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null && playlist.className != null) {
            final Intent activityIntent = new Intent().setClassName(this, playlist.className);
            // A tap opens the playlist's activity by class name; without one the notification has
            // no tap action.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        final Notification notification = builder.build();
        if (state == State.Paused) {
            // Paused leaves the foreground but keeps the notification, posted again under the same
            // id with the pause icon.
            stopForeground(false);
            if (manager != null) {
                manager.notify(NOTIFICATION_ID, notification);
            }
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /* Accessors */

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist as it is (not a copy), so its current index and player state follow
     * playback. A track already playing goes on until the next play request.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // A replaced playlist is marked Stopped, so clients still holding it don't show it as
        // active.
        if (playlist != null && playlist != newPlaylist) {
            playlist.playerState = State.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * When set, a previous or next step while stopped starts the new track too.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * @return the track loaded in the player, or null when stopped
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /**
     * @return "title (artist, album, year)" of the current track (its uri when untitled), or the
     * no-track text
     */
    public String getNowPlayingText() {
        final AudioItem item = currentItem;
        if (item == null) {
            return getString(R.string.no_track);
        }
        // Example: title "Song", artist "A", album "B" and no year give "Song (A, B)"; a track
        // with no title shows its URI.
        if (item.title == null || item.title.length() == 0) {
            return item.uri != null ? item.uri : "";
        }
        final StringBuilder details = new StringBuilder();
        for (String part : new String[] { item.artist, item.album, item.year }) {
            if (part != null && part.length() > 0) {
                details.append(details.length() > 0 ? ", " : "").append(part);
            }
        }
        return details.length() > 0 ? item.title + " (" + details + ")" : item.title;
    }

    /**
     * @return the playback position in milliseconds, or -1 when no track is prepared
     */
    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the track length in milliseconds, or -1 when unknown
     */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    /**
     * @return true while a track plays or is being prepared to play
     */
    public boolean isPlaying() {
        return state == State.Playing || state == State.Preparing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * @return true when the current track plays from the network, not from an asset or a file
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public void seekTo(int position) {
        // An unprepared player keeps the position for onPrepared and sends no POSITION_CHANGED;
        // with no player the seek is dropped.
        if (player != null && prepared) {
            player.seekTo(position);
            final Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcast(intent);
        } else if (player != null) {
            resumePosition = position;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Written straight into the shared playlist; no broadcast is sent.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Defaults when no playlist is set.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }
}
