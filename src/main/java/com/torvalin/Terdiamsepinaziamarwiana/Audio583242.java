/*
 * Shows one audio playlist as a scrolling list with player controls, per-track context menus and a
 * track info dialog, while playback runs in AudioService and downloads in AudioCacheService.
 * onStart binds both services and registers three local broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters them. The playlist is built at once from resource arrays, or,
 * when it is expandable, loaded or expanded by the Audio583242_PlaylistManager service, which
 * reports back through PlaylistManagerReceiver. currentPlaylist is shared by the UI, the audio
 * service (which may hold the very same object), the service connection callbacks and the
 * background CacheSyncTask. Auto-play requests wait until both the service and a playlist exist.
 */
package com.torvalin.Terdiamsepinaziamarwiana;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * The activity is its own listener for the control buttons and for the adapter's track click and
 * context menu callbacks, which is why refreshPlaylistAdapter passes this three times when it
 * builds the AudioListAdapter.
 */
public class Audio583242 extends AndromoActivity
implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener {

    /**
     * Shared by every instance of this screen; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Index of this class in the activity_000_classes resource array, found in onCreate; it stays
     * -1 when no entry matches and is passed to ActivityTitles.getTitle to build the default share
     * text.
     */
    int parentClassIndex = -1;
    /**
     * Restored from and saved to instance state under the key "LastBad7Html". isTrackChanged
     * compares a live stream's uri with it, and an equal uri skips the stream info query.
     */
    volatile String lastBadHtml;
    /**
     * The sound type (1 to 3) and the list position waiting for a permission; -1 in either
     * means nothing is pending.
     */
    private int pendingSoundType = -1;
    /**
     * Both pending values are set together before any permission step and are reset to -1 after
     * the step's outcome, whether granted, refused or cancelled.
     */
    private int pendingPosition = -1;
    /**
     * Taken from Playlist.isExpandable; when true the playlist comes through the playlist manager
     * service, onStop saves it and onRestart reloads or expands it. It is kept across
     * configuration changes in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onStart from PodcastPreferences.getPlaybackMode.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * When true, track 0 is played once the service and the playlist are both ready; onCreate sets
     * it false and every use clears it so playback starts only once.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Background color from the toolbar swatch, also applied to the music controls layout.
     */
    private int toolbarColor;
    /**
     * The refresh menu item, or null before the menu is built or when the refresh item was
     * removed; showRefreshAction and hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved in instance state so a refresh progress requested before a rotation is shown again
     * once the new menu exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved in instance
     * state.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be visible; cleared by the dialog's OK button and by
     * cancelling it. onCreate uses it to load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched; set from the context menu just before the progress dialog
     * is shown, read by onPrepareDialog to start the fetch, and saved as a Parcelable under
     * "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * The info fetch running in the background, if any; cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared by showTrackInfo when a result comes back.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * re-applied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle, kept so onCreate can restore the title and so the
     * receivers can tell whether the no_track text is showing.
     */
    private String statusText;
    /**
     * setTrackInfo fills these fields and onPrepareDialog reads them to build the dialog;
     * setTrackInfo sets artist, album and year to empty strings, so their sections are hidden for
     * info it produces.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * At most one cache sync runs per activity: startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheCheckTask;

    /**
     * Taken from the binder when the connection is made and set to null in onDestroy; every use
     * checks it for null.
     */
    private AudioService audioService;
    /**
     * A non-null receiver means it is registered; onStart registers each one only when null and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * One Toast is reused so that a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyToolbarColors, from onCreate and again when the toolbar
     * swatch arrives; active colors the controls and enabled mode indicators, inactive the
     * disabled ones.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * bindPending is set as soon as bindService is called so onStart does not bind a second time
     * before the connection callback sets serviceBound; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches checked both when the context menu and options menu are built and when
     * their items are handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink task applies on its next run; it flips on every run.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on its thread; task callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * This screen's playlist. It can be the same object the audio service holds, after
     * onServiceConnected adopts the service's playlist, so changes to one can show in the other.
     */
    private Playlist currentPlaylist;
    /**
     * Rotation of the default display recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; consumed once by
     * onServiceConnected or refreshPlaylistAdapter, whichever finds both the service and a
     * playlist first.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
            // The bound service is read through the binder's serviceRef; the controls are
            // refreshed right away so the seek bar, buttons and title match the service's state.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            // update the UI now that the service is connected
            refreshPlayerControls();

            // When the service is paused on this screen's playlist, the time text starts blinking
            // the same way the Paused broadcast makes it blink.
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                // if the track is paused, make sure the time text is blinking
                startTimeBlink();
            }

            // Reconciles the playlists: if the service already has a non-empty playlist that
            // isSamePlaylist with ours, the screen adopts the service's object; if the service has
            // none or an empty one, ours is handed to it. A different non-empty playlist in the
            // service is left alone.
            if (currentPlaylist != null && audioService != null) {
                final Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // service is already initialized; check if the current playlist
                    // and service playlist are the same
                    if (currentPlaylist.isSamePlaylist(svcPlaylist)) {
                        // use the service's playlist
                        currentPlaylist = svcPlaylist;
                        // Each hand-over of this playlist zeroes resumePosition and turns
                        // auto-play off, as the other hand-overs in this class do.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        // update the adapter just in case
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // the service doesn't have a playlist, tell the service about ours
                    audioService.setPlaylist(currentPlaylist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // check for any auto-play request
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    // reset so we don't do it again
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);

                    // reset so we don't do it again
                    pendingAutoPlay = false;
                }
            }

            // Run after the playlists are reconciled because getShuffleMode and getRepeatMode can
            // fall back to the playlist or the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheListener queuedTask;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // open the shared cache, saving and closing any other cache that is open
            final String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // Opens "audio_cache.dat" in the cache service: with no cache open it is opened
                // with false; with another cache open under a null or empty name it is opened with
                // true; with another named cache open, that one is saved and closed first. Nothing
                // changes when it is already the open file.
                if (audioCacheService.currentCache != null) {
                    if (!cacheFilename.equals(audioCacheService.currentFilename)) {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
                            audioCacheService.openCache(cacheFilename, true);
                        } else {
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            audioCacheService.closeCache(audioCacheService.currentFilename);
                            audioCacheService.openCache(cacheFilename, false);
                        }
                    }
                } else {
                    audioCacheService.openCache(cacheFilename, false);
                }
            }

            // merge this activity's own cache file into the shared cache
            final String activityCacheFilename = "Audio583242_cache.dat";
            // This screen's own cache file is merged into the shared one and deleted by
            // AudioCacheLoader, unless the cache service holds a not-found marker for it or it is
            // already the open cache file.
            if (activityCacheFilename.length() > 0
                    && !AudioCacheService.hasNotFoundMarker(audioCacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(audioCacheService.currentFilename)) {
                final Intent mergeIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                mergeIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FILENAME", activityCacheFilename);
                mergeIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(mergeIntent);
            }
            // The sync needs a playlist too; if none is loaded yet it does nothing here and
            // refreshPlaylistAdapter starts it once the playlist arrives.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // The queued listener is dropped with the connection.
            cacheServiceBound = false;
            queuedTask = null;
        }
    };

    /**
     * Blinks the current time text while playback is paused.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // With the time view not yet looked up nothing blinks; setCurrentTimeText finds the
            // view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the playing position once a second: each run posts itself again only while the service
     * reports playing, so pausing or stopping ends the loop until refreshPlayerControls starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    // A position of -1 is passed to the seek bar as it is and shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // keep polling
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, artist, album and year are added in
     * brackets, skipping the empty ones: title "Song", no artist, album "Live", year "2001" gives
     * "Song (Live, 2001)". Remote tracks get their uri appended after a space. Without a title the
     * uri alone is used. The result always goes through the listening_to string, with an empty
     * argument for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                String text = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }

                    text += ")";
                }

                nowPlaying = text;
                // Remote tracks also carry their uri, so the shared text names the source.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // A track without a title falls back to its uri, with no brackets and no second
                // copy of the uri.
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * type is 1 for ringtone, 2 for notification and 3 for alarm, matching the context menu group
     * ids. It doubles as the permission request code so onRequestPermissionsResult can switch on
     * it.
     */
    private void requestStoragePermissionForSet(int type, int position) {
        // The type and position are stored first because the dialog callbacks, onActivityResult
        // and onRequestPermissionsResult read them later instead of receiving them.
        pendingSoundType = type;
        pendingPosition = position;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, a confirm dialog comes first; OK requests the
            // permission using the pending type as request code, while Cancel or dismissing the
            // dialog drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio583242.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingSoundType
                                        );
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // The type doubles as request code, so onRequestPermissionsResult can pick the
                // RingtoneManager type from it.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Already granted: the type maps straight to a RingtoneManager type; a type outside 1
            // to 3 does nothing but still clears the pending request.
            switch (type) {
                case 1:
                    setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingSoundType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent loadIntent = new Intent(
                "com.torvalin.Terdiamsepinaziamarwiana.Audio583242.PlaylistManager.action.LOAD",
                null,
                this,
                Audio583242_PlaylistManager.class
        );

        loadIntent.putExtra(
                "com.torvalin.Terdiamsepinaziamarwiana.PlaylistManager.extra.FILENAME",
                "Audio583242_playlist.json"
        );

        // if the saved playlist is older than this, it gets expanded again
        loadIntent.putExtra(
                "com.torvalin.Terdiamsepinaziamarwiana.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );

        // load the playlist
        startService(loadIntent);
    }

    /**
     * Fills the dialog fields for one track. Stream info other than the StreamInfo.empty() object
     * (compared by reference) adds the song title after two line separators and builds a status
     * block: online or offline from streamStatus, then current and unique listeners, peak, maximum
     * and bitrate, one per line. Without info the item's title is used and the status block is
     * empty.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Called from the fetch callbacks. The task and pending item are cleared at once; the
        // dialog switch is posted to the handler, removing the progress dialog before the info is
        // stored and DIALOG_TRACK_INFO is shown, whose onPrepareDialog then reads the stored
        // fields.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Updates the shuffle indicator based on the current mode.
     *
     * @param mode - the shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton shuffleBtn =
                findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            int color;
            // SEQUENTIAL resets the icon and uses the inactive color, SHUFFLE keeps the icon and
            // uses the active color, and any other mode resets to the inactive look and returns
            // early.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * saved preference, then shows the message if there is one. A null or empty message, as the
     * options menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String message) {
        // update the in-memory playlist
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // update the service's playlist, sharing our shuffle order if it fits
        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        // The service gets a copy of the local shuffle order when the sizes match or the service
        // has no items, so both play in the same order; for example 10 local entries and 10
        // service items are copied, while 12 service items make the service shuffle on its own.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                if (currentPlaylist != null && currentPlaylist.shuffleOrder != null
                        && (svcPlaylist.items == null || svcPlaylist.items.size() == 0
                        || currentPlaylist.shuffleOrder.size() == svcPlaylist.items.size())) {
                    svcPlaylist.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    svcPlaylist.shuffle();
                }
            }
        }

        // update indicators
        updateShuffleIndicator(mode);

        // save mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Saved by enum name under PLAYLIST_MODE; getSavedShuffleMode reads it back with
                // valueOf, and commit writes it before returning.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView repeatBtn =
                findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            int color;
            // OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon
            // in the active color, ALL_TRACKS the plain icon in the active color; any other mode
            // resets to the inactive look and returns early.
            switch (mode) {
                case OFF:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first, then the local playlist, the indicator and the REPEAT_MODE
     * preference; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // update the in-memory playlist
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // save the setting
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, so callers switch on which button was pressed;
        // dismissing with back or outside the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only while playing this screen's playlist; otherwise play shows.
        // When both views exist exactly one is visible.
        final boolean show = (playing && isPlayingCurrentPlaylist());

        // PLAY button
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // PAUSE button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs CacheSyncTask once the cache service and a playlist are both there.
     */
    private void startCacheSync() {
        // Needs both the cache service and a playlist; a running sync is cancelled with
        // interruption before a new one starts, and the task is given this activity to read from.
        if (audioCacheService != null && currentPlaylist != null) {
            if (cacheCheckTask != null) {
                cacheCheckTask.cancel(true);
            }
            cacheCheckTask = new CacheSyncTask();
            cacheCheckTask.activity = this;
            cacheCheckTask.execute();
        }
    }

    private boolean cachedFileExists(String filename) {
        // False without the cache service or for a null or empty name; otherwise checks the file
        // at the service's path for that name.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    private boolean isTrackChanged(String uri) {
        // True for any non-null uri that differs from lastBadHtml, including when lastBadHtml is
        // null; a null uri is never treated as changed.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Used when writing system settings is not yet allowed: stores the request, then on OK opens
     * the system screen that grants it for this app with request code 50, which onActivityResult
     * handles. Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingSoundType = type;
        pendingPosition = position;

        // Show dialog explaining why we need to write settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.torvalin.Terdiamsepinaziamarwiana"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void mergeServicePlaylist(Playlist playlist) {
        // When the compared fields differ, the new playlist must be isSamePlaylist with the
        // service's one, or the method returns without handing anything over. Otherwise the
        // service's current track is kept: its index is reused when it still points at that track,
        // or the track is looked up in the new list, first by equals and then by case-insensitive
        // uri. Example: the service plays "a.mp3" at index 3 and the new list holds it at 5, so
        // index 5 becomes current.
        if (audioService != null && playlist != null) {
            final Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkState();
                final Playlist current = currentPlaylist;
                // same stays true when currentPlaylist is the very object the service holds, or
                // when all compared fields, the current index among them, are equal. A null or
                // differing currentPlaylist leads to the current-track carry-over below.
                boolean same = true;
                if (current != svcPlaylist) {
                    if (current != null) {
                        if (!ObjectUtils.equal(svcPlaylist.name, current.name)
                                || !ObjectUtils.equal(svcPlaylist.id, current.id)
                                || !ObjectUtils.equal(svcPlaylist.className, current.className)
                                || !ObjectUtils.equal(svcPlaylist.folder, current.folder)
                                || !ObjectUtils.equal(svcPlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(svcPlaylist.source, current.source)
                                || !ObjectUtils.equal(svcPlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(svcPlaylist.type, current.type)
                                || !ObjectUtils.equal(svcPlaylist.items, current.items)
                                || !ObjectUtils.equal(svcPlaylist.shuffleOrder, current.shuffleOrder)
                                || svcPlaylist.getCurrentIndex() != current.getCurrentIndex()) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!svcPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // find the service's current track in the new playlist
                        final AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (playlist.items != null) {
                                final int size = playlist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(playlist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                final String uri = currentItem.uri;
                                if (playlist.items != null && uri != null) {
                                    final int size = playlist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index as it is.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state before it replaces the
                // service's playlist; when the service had no playlist the new one is handed over
                // without these steps.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 no runtime grant exists for this, so it always counts as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // Only a phone type of NONE means no telephony; if no TelephonyManager is returned the
        // device still counts as having telephony.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        // Only a fully mounted state counts; read-only storage is treated as unavailable here.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }

        return mounted;
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // The Toast is made once with empty text and reused by setting new text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request 50 comes from requestWriteSettingsPermission. The result code is not used;
            // the permission is checked again directly, and when granted the pending request
            // continues into the storage permission step with the saved type and position.
            case 50:
                // write settings permission
                if (canWriteSettings()) {
                    // process any pending requests
                    if (pendingSoundType != -1 && pendingPosition != -1) {
                        requestStoragePermissionForSet(pendingSoundType, pendingPosition);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingPosition = -1;
                }
            break;
            default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 when there is no playlist; the index can be -1 when no track is
            // selected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.resumePosition = 0;

                    final Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    // send the index of the current track if any
                    int trackIndex = 0;
                    if (currentPlaylist != null) {
                        trackIndex = currentPlaylist.getCurrentIndex();
                    }

                    playIntent.putExtra(
                            "com.torvalin.Terdiamsepinaziamarwiana.extra.TRACK_INDEX",
                            trackIndex
                    );

                    playIntent.putExtra(
                            "com.torvalin.Terdiamsepinaziamarwiana.extra.PLAYER_TYPE",
                            0
                    );

                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );

                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the list is redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    final Intent previousIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(previousIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes; the repeat indicator cycles
                // OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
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
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a click that no longer maps to a row, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Each entry's item id is the list position and its group id the action, which
        // onContextItemSelected reads back; group 6 is track info, 1 to 3 set the ringtone,
        // notification or alarm sound, and 4 shares. The ringtone entry appears only on devices
        // with telephony.
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) {
            return;
        }
        final AudioItem selectedItem = currentPlaylist.getItem(position);

        // create context menu
        if (selectedItem != null) {
            contextMenu.setHeaderTitle(selectedItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            if (hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        if (selectedItem != null) {
            // playback (14-18) and cache (11-13, 19) entries, each under its handler's condition
            final boolean currentTrack = isPlayingCurrentPlaylist() && currentPlaylist.isCurrentIndex(position);
            // Without the cache service the entries are built from CacheItem.empty().
            final CacheItem cacheItem = audioCacheService != null
                    ? audioCacheService.getItem(selectedItem.uri) : CacheItem.empty();
            final boolean pending = cacheItem.status == CacheItem.CacheStatus.QUEUED
                    || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING;
            if (currentTrack && audioService.isPlaying()) {
                contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
            } else if (currentTrack && audioService.isPaused()) {
                contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else {
                contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            if (currentTrack && !audioService.isStopped()) {
                contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Rewind is offered when its handler can act: on the service's current track, or on
            // any track when the cache service can store a position.
            if (audioService != null && (currentTrack || audioCacheService != null)) {
                contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            // Download entries appear only for cacheable, non-live tracks that are neither cached
            // nor already queued or downloading.
            if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream() && !cacheItem.cached && !pending) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (pending) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            if (cacheItem.cached) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio583242_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same resource array onCreate searches to find parentClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateTrackContextMenu; -1 marks items not
        // built there, which go to the base class.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog starts
        // the actual fetch for pendingTrackItem.
        if (groupId == 6) {
            // track info
            if (currentPlaylist != null) {
                final AudioItem selectedItem = currentPlaylist.getItem(position);
                if (selectedItem != null) {
                    pendingTrackItem = selectedItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {
            // Setting a sound first needs the system write-settings grant, then the storage
            // permission, then setItemAsRingtone runs; each step continues through the callbacks
            // with the pending type and position.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        final AudioItem selectedItem = currentPlaylist.getItem(position);
                        if (selectedItem != null) {
                            // buildNowPlayingText wraps its text in the listening_to string, so
                            // the activity title fallback is for the case where that formatted
                            // text comes out empty.
                            String nowPlaying = buildNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        ActivityTitles.getTitle(this, parentClassIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and play: the play intent is wrapped in a PendingIntent the cache service
            // fires after the download, carrying the track index, playlist id, manager prefix,
            // title and a nested PendingIntent that reloads the playlist file. Each PendingIntent
            // gets a fresh request code from RequestCodes.next(), so with flags 0 a PendingIntent
            // made earlier with the same request code is not reused with its old extras.
            case 11:
                // download and play
                if (currentPlaylist != null) {
                    final AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = currentPlaylist;
                        final String title = selectedItem.title;
                        final Intent playIntent = new Intent("com.torvalin.Terdiamsepinaziamarwiana.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio583242_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.TITLE", title);
                        }
                        final Intent playlistLoadIntent = Audio583242_PlaylistManager.createLoadIntent(this,
                                "Audio583242_playlist.json");
                        playIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent to AudioCacheService as a DOWNLOAD intent with the autoplay
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.torvalin.Terdiamsepinaziamarwiana.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download
                if (currentPlaylist != null) {
                    final AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            final Intent downloadIntent = new Intent(
                                    "com.torvalin.Terdiamsepinaziamarwiana.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.queueDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if (currentPlaylist != null && audioCacheService != null) {
                    final AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null) {
                        final String uri = selectedItem.uri;
                        // Only a queued or downloading track is cancelled; FileDownloader gets the
                        // uri, the current time and the open cache file name.
                        if (audioCacheService.currentCache != null && uri != null && uri.length() > 0) {
                            final CacheItem.CacheStatus status = audioCacheService.currentCache.getStatus(uri);
                            if (status == CacheItem.CacheStatus.QUEUED
                                    || status == CacheItem.CacheStatus.DOWNLOADING) {
                                final Intent cancelIntent = new Intent(
                                        "com.torvalin.Terdiamsepinaziamarwiana.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFilename);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Play and resume both go through playTrack.
            case 14:
            case 15:
                playTrack(position);
                break;
            case 16:
                // pause
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // stop
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // rewind
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    // On the service's current track, playback seeks to 0 and the cached position
                    // is zeroed too; on any other track only the cached position is zeroed. The
                    // list is redrawn only when something changed.
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPosition(currentPlaylist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPosition(currentPlaylist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // delete from cache
                if (currentPlaylist != null) {
                    final AudioItem selectedItem = currentPlaylist.getItem(position);
                    if (selectedItem != null) {
                        // Without a bound cache service the delete is sent as a DELETE intent;
                        // otherwise the service deletes directly.
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent(
                                    "com.torvalin.Terdiamsepinaziamarwiana.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        // get the local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(
            R.string.Audio583242_activity_title
        );

        // inflate the player controls
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View root = stub.inflate();
            if (root == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // play
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // pause
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // previous
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // next
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        // shuffle mode indicator
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        // repeat mode indicator
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // initialize the RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // The layout must contain the recycler view; it is used without a null check here and in
        // later methods.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Each entry of the class array is prefixed with the package name and a dot and compared
        // with this class's full name; the first match sets the index, and no match leaves it at
        // -1.
        if (parentClassIndex == -1) {
            // find this activity in the parent class names
            final String packageName = getPackageName() + ".";
            final String clsName = getClass().getName();
            final String[] parentClassNames = getResources().getStringArray(
                    R.array.activity_000_classes);
            final int length = parentClassNames.length;
            for (int i = 0; i < length; ++i) {
                final String parentClassName = packageName + parentClassNames[i];
                if (clsName.equals(parentClassName)) {
                    parentClassIndex = i;
                    break;
                }
            }
        }

        // initialize track info
        boolean gettingTrackInfo = false;
        // Restores dialog, title and refresh state; gettingTrackInfo is true when the info dialog
        // was showing or a fetch was pending.
        if (instanceState != null) {
            showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = instanceState.getString("LastBad7Html");
            pendingTrackItem = instanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = instanceState.getString("TrackInfoTitle");
            trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
            trackInfoArtist = instanceState.getString("TrackInfoArtist");
            trackInfoYear = instanceState.getString("TrackInfoYear");
            trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = instanceState.getString("TrackInfoDescription");
            trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);

            statusText = instanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = instanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = instanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for intent
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;

        // check if another instance of us is loading
        if (!Audio583242_PlaylistManager.isLoading(this)) {

            // load the playlist
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads with a maximum age of 0 while track info is showing or being fetched.
                // Otherwise one day is used.
                final boolean trackInfoActive = (showingTrackInfo || gettingTrackInfo);
                // A maximum age of 0 makes the saved playlist count as too old when track info is
                // showing or being fetched; otherwise a saved playlist up to one day old is
                // reused.
                final long cacheDuration = (trackInfoActive
                        ? 0
                        : DateUtils.DAY_IN_MILLIS);
                loadPlaylist(cacheDuration);
            } else {
                // create default playlist
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio583242/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;
                final Resources resources = getResources();
                builder.addTracks(
                        resources.getStringArray(
                            R.array.Audio583242_track_files
                        ),
                        resources.getStringArray(
                            R.array.Audio583242_track_titles
                        ),
                        resources.getStringArray(
                            R.array.Audio583242_track_descriptions
                        ),
                        resources.getStringArray(
                            R.array.Audio583242_track_types
                        )
                );
                builder.type = Playlist.Type.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                currentPlaylist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // only decide on the refresh action from onCreate and not from
            // reconfiguration changes
            if (instanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // the playlist manager is expanding, so we need to get the progress view ready
            if (Audio583242_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // check for ads
        final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO :
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            // Closing the dialog either way clears the flag, so it is not reopened
                            // after a configuration change.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_PROGRESS :
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and discards the dialog
                        // so the next request builds it anew; with no task running the dialog is
                        // only dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            default :
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(
                R.menu.audio_list_options_menu,
                menu
        );

        // When enabled, share is always shown as an action with its icon; otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed. If showRefreshAction ran
        // before the menu existed, startProgressWhenReady is set and the progress is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes the menu through its own three-argument overload.
        return super.onCreateOptionsMenu(
            inflater,
            menu,
            false
        );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its callback does not post dialog changes for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            // Repeat items are handled only when a playlist exists; otherwise they are passed on
            // to the base class.
            case R.id.repeat_mode_off :
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
            break;

            case R.id.repeat_mode_single :
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
            break;

            case R.id.repeat_mode_all :
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
            break;

            case R.id.shuffle_mode_off :
                // Shuffle items apply the mode but leave handled false, so the base class also
                // receives the item.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            break;

            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            break;

            case R.id.refresh:
                // The list position is saved before expanding so the list can scroll back to it
                // when the expanded playlist is set.
                saveListPosition();

                expandPlaylist();
            break;

            case R.id.goto_current_track: {
                // The playing track's row is brought into view; the toast shows when there is none.
                if (isPlayingCurrentPlaylist() && currentPlaylist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
                } else {
                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
            } break;
            case R.id.share: {
                String nowPlaying = null;

                // Share text comes from the first source that has one: the service's now-playing
                // text, unless it is the no_track text, plus a remote track's uri; else the local
                // current track; else a default built from the activity title.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    nowPlaying = "";
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    // add the stream url
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    // no audio playing
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        // use current track, but it's not playing
                        AudioItem currentItem = currentPlaylist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(currentItem);
                    }
                }

                if (nowPlaying == null || nowPlaying.length() == 0) {
                    // no current track, generate the default message
                    nowPlaying = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, parentClassIndex));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
                handled = true;
            } break;
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(stopIntent);
                }
            } break;
            default: {
                handled = false;
            } break;
        }

        // The base class sees the item only when this method did not handle it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // save list position
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown only when its text is non-empty; heading, divider and text are
        // shown or hidden together. The scroll is restored only when the description section is
        // shown, posted so it runs after the dialog's layout.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title)));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_PROGRESS) {
            // Starts the info fetch for the pending track: live streams are queried by
            // ShoutcastInfoTask unless the uri is unchanged, assets are read by AssetTrackInfoTask
            // and other tracks by RemoteTrackInfoTask. Each callback ends in showTrackInfo, which
            // closes the progress dialog.
            final AudioItem pendingItem = pendingTrackItem;
            if (pendingItem != null) {
                // live streams are queried for shoutcast info
                if (pendingItem.type.isLiveStream()) {
                    if (isTrackChanged(pendingItem.uri)) {
                        final IShoutcastPlaylistListener listener = new IShoutcastPlaylistListener() {
                            @Override
                            public void onPlaylistResult(final AudioItem item,
                                                         final StreamInfo shoutcastInfo,
                                                         final Exception exception) {
                                // The exception is not examined; null info is handled by
                                // setTrackInfo as no info.
                                showTrackInfo(pendingItem, shoutcastInfo);
                            }
                        };
                        final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { pendingItem.uri });
                    } else {
                        // no need to query again
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                } else {
                    final ITrackInfoListener trackInfoListener = new ITrackInfoListener() {
                        @Override
                        public void onTrackInfoResult(final AudioItem item,
                                                      final StreamInfo info) {
                            showTrackInfo(pendingItem, info);
                        }
                    };
                    // Bundled assets are opened through the AssetManager. The path is folder + "/"
                    // + uri when the playlist has a folder; for example "music" and "a.mp3" give
                    // "music/a.mp3". After a rotation this screen's playlist is not back yet, so the
                    // playlist manager's (the one it is loading again) gives the folder.
                    if (pendingItem.isAsset()) {
                        // read the info from the bundled asset
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            final String filename = pendingItem.uri;
                            final Playlist playlist = currentPlaylist != null ? currentPlaylist
                                    : Audio583242_PlaylistManager.getCurrentPlaylist();
                            final String folder = playlist != null ? playlist.folder : null;
                            final String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + filename
                                    : filename;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException ioe) {
                            // A missing asset ends the fetch and closes the progress dialog
                            // without showing the info dialog.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                    }
                                });
                            }
                        }
                    } else {
                        final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { pendingItem.uri });
                    }
                }
            } else {
                // With no pending item, as after a cancel, the progress dialog is only closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the current shuffle and repeat modes each time the
        // menu opens; OFF and unknown repeat modes check the repeat-off item.
        MenuItem fixedItem = menu.findItem(R.id.shuffle_mode);
        if (fixedItem != null) {
            final Menu submenu = fixedItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        fixedItem = menu.findItem(R.id.repeat_mode);
        if (fixedItem != null) {
            Menu submenu = fixedItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 set the sound type; the position comes from pendingPosition, and an empty
        // result from a cancelled request does nothing.
        switch (requestCode) {
            // Codes 1 to 3 are the types passed by requestStoragePermissionForSet.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, including ones passed to the base class.
        pendingSoundType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an expanded one is expanded again and a saved
        // one reloaded with a one-day maximum age; other statuses leave the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus taskStatus = Audio583242_PlaylistManager.readStatus(this);
            if (taskStatus == PlaylistStatus.EXPANDED) {
                // playlist was expanded, expand it again
                expandPlaylist();
            } else if (taskStatus == PlaylistStatus.SAVED) {
                // playlist was saved, load it again
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys must match those read in onCreate; the pending track is stored only when present,
        // and the dialog scroll only while the dialog is showing.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString(
                "TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString(
                "TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean(
                "NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // set player type
        playerType = PodcastPreferences.getPlaybackMode(this);

        // bind to the audio service
        if (!serviceBound && !bindPending) {
            bindPending = true;
            final Intent startIntent = new Intent(
                "com.torvalin.Terdiamsepinaziamarwiana.audio.action.START",
                null,
                this,
                AudioService.class
            );
            startIntent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // bind to the cache service
        if (!cacheServiceBound) {
            // The flag takes bindService's return value, so it is true once binding is under way,
            // before the connection callback runs.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // register the receivers with the local broadcast manager
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.torvalin.Terdiamsepinaziamarwiana.broadcast.STATE_CHANGED");
            filter.addAction("com.torvalin.Terdiamsepinaziamarwiana.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torvalin.Terdiamsepinaziamarwiana.broadcast.POSITION_CHANGED");
            filter.addAction("com.torvalin.Terdiamsepinaziamarwiana.broadcast.TRACK_CHANGED");
            filter.addAction("com.torvalin.Terdiamsepinaziamarwiana.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.torvalin.Terdiamsepinaziamarwiana.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction(
                "com.torvalin.Terdiamsepinaziamarwiana.SetRingtoneService.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.torvalin.Terdiamsepinaziamarwiana.Audio583242.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction(
                "com.torvalin.Terdiamsepinaziamarwiana.Audio583242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            filter.addAction(
                "com.torvalin.Terdiamsepinaziamarwiana.Audio583242.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            filter.addAction(
                "com.torvalin.Terdiamsepinaziamarwiana.Audio583242.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            filter.addAction(
                "com.torvalin.Terdiamsepinaziamarwiana.Audio583242.PlaylistManager.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // The service may not be connected yet, in which case the controls show the no-track state
        // until onServiceConnected refreshes them.
        refreshPlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // save the playlist
        if (playlistExpandable && !Audio583242_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // The service is unbound when connected or still connecting. bindPending is reset so the
        // next onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // unregister receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are forgotten so the next use looks them up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int background, final int text) {
        // -1 means no background color; the text color is passed on either way, where -1 selects
        // the theme's color.
        if (background != -1) {
            toolbarColor = background;

            final LinearLayout musicControlsLayout =
                    findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(text);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background task that brings the cache status of the playlist's tracks
     * in line with the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; startCacheSync sets it to the activity starting the task.
         */
        Audio583242 activity;

        /**
         * @param params ignored
         * @return false if nothing changed
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = activity.currentPlaylist;
            boolean updateRequired = false;
            if (playlist != null && activity.audioCacheService != null) {
                final String state = Environment.getExternalStorageState();
                // Read-only storage also counts as mounted here, unlike isExternalStorageMounted.
                final boolean mounted = (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                final boolean autoDownloadEnabled = ConnectivityUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean playingCurrent = activity.currentPlaylist.isSamePlaylist(
                            activity.audioService.getPlaylist()
                    );

                    AudioItem item;
                    // When the service is not on this playlist an empty item is compared, so no
                    // track counts as the playing one.
                    if (playingCurrent) {
                        item = activity.audioService.getCurrentItem();
                    } else {
                        item = AudioItem.empty();
                    }

                    final int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem playlistItem = activity.currentPlaylist.getItem(i);
                        if (playlistItem != null) {
                            final String audioUri = playlistItem.uri;
                            // Uris are compared after normalizeUri and without regard to case.
                            final boolean sameUri =
                                    (item != null && playlistItem.uri != null &&
                                            item.uri != null
                                            && AudioItem.normalizeUri(playlistItem.uri).equalsIgnoreCase(
                                            AudioItem.normalizeUri(item.uri)));
                            if (activity.audioCacheService.isItemLoaded(audioUri)) {
                                // check the cached file still exists
                                final CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                // The cached flag is cleared when the file is gone or storage is
                                // unavailable; a DOWNLOADED track without the flag gets it when
                                // the file exists, and is reset to NONE when not.
                                if (cacheItem.cached) {
                                    if (!(mounted && activity.cachedFileExists(cacheItem.filename))) {
                                        activity.audioCacheService.setItemFlag(audioUri, false);
                                        updateRequired = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (mounted && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setItemFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                audioUri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    updateRequired = true;
                                }

                                final CacheItem.CacheStatus status = cacheItem.status;
                                // A queued track is queued again when downloads are allowed and it
                                // is cacheable and not live; a track marked PLAYING or STREAMING
                                // that is not the service's current track is set to STOPPED.
                                if (autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) && (
                                        !playingCurrent || !sameUri)) {
                                    activity.audioCacheService.setItemStatus(
                                            audioUri,
                                            CacheItem.CacheStatus.STOPPED);
                                    updateRequired = true;
                                }
                            }

                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the track is
                            // skipped without an update.
                            if (playingCurrent && sameUri) {
                                CacheItem.CacheStatus status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheStatus.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(
                                        audioUri, status
                                );
                                updateRequired = true;
                            }
                        }
                    }
                } else {
                    // service is not running, but cache is running
                    final int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem playlistItem = activity.currentPlaylist.getItem(i);
                        if (playlistItem != null) {
                            final String audioUri = playlistItem.uri;
                            if (activity.audioCacheService.isItemLoaded(audioUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                if (cacheItem.cached) {
                                    if (mounted && activity.cachedFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(audioUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mounted && activity.cachedFileExists(cacheItem.filename)) {
                                        activity.audioCacheService.setItemFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                }
                                updateRequired = true;
                            }
                        }
                    }
                }
            }

            return updateRequired;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean needsUpdate = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * This BroadcastReceiver is used to update the UI for any events
     * published by the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives broadcasted messages from the AudioService.
         *
         * @param context - A Context object
         * @param intent  - A passed Intent object
         */
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            final String action = intent.getAction();
            // All broadcasts are ignored while the service plays another playlist or none.
            final boolean playingCurrent = isPlayingCurrentPlaylist();
            if (!playingCurrent) {
                // not playing the current playlist
                return;
            }

            if ("com.torvalin.Terdiamsepinaziamarwiana.broadcast.STATE_CHANGED".equals(
                    action)) {
                final String stateText =
                        intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.STATE");

                AudioService.State state =
                        AudioService.State.valueOf(stateText);
                // Preparing shows the new title with the pause button and time at zero; Stopped
                // resets the seek bar and clears a shown track title; Playing refreshes all
                // controls; Paused starts the time blink. Each state change redraws the list.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(
                                    audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        resetTimeBlink();

                        // clear the track title if it is showing a track
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                    {
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                    }
                    break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // if the track is paused, make sure the time text is blinking
                        startTimeBlink();
                        break;
                    default :
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torvalin.Terdiamsepinaziamarwiana.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position =
                            intent.getIntExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.torvalin.Terdiamsepinaziamarwiana.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a track title is
                // showing, the text becomes an empty string, so the title is cleared.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // check if service is stopped and track title is set
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // service is stopped, and the activity is showing some text, don't
                            // change it
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.torvalin.Terdiamsepinaziamarwiana.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torvalin.Terdiamsepinaziamarwiana.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * This BroadcastReceiver is used to update the UI for any events
     * published by the PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            final String action = intent.getAction();
            // LOADED and EXPANDED adopt the manager's playlist with the saved modes, merge it into
            // the service and rebuild the list. LOADED also saves the playlist; EXPANDED always
            // hides the refresh progress. NOT_LOADED starts an expansion, and an ERROR with
            // ERROR_EXPANDING hides the progress.
            if ("com.torvalin.Terdiamsepinaziamarwiana.Audio583242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the loaded playlist to the service only if it has none or the same one
                boolean playingCurrent = true;
                // Decided against the old playlist before it is replaced: false when the service
                // is missing or holds a different playlist, true when it holds none or the same
                // one; && binds before ||, so a service without a playlist counts as playing
                // current.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    playingCurrent = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist =
                        Audio583242_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;

                    // apply the current shuffle/repeat modes
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(currentPlaylist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    savePlaylist();

                    // The loaded playlist is given to the service again, after the merge, only if
                    // the service was on this screen's playlist or had none.
                    if (playingCurrent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlayerControls();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        // if the track is paused, make sure the time text is blinking
                        startTimeBlink();
                    }
                }
            } else if ("com.torvalin.Terdiamsepinaziamarwiana.Audio583242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.torvalin.Terdiamsepinaziamarwiana.Audio583242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    playingCurrent = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist =
                        Audio583242_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;

                    // apply the current shuffle/repeat modes
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(currentPlaylist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if (playingCurrent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshAction();
            } else if (!"com.torvalin.Terdiamsepinaziamarwiana.Audio583242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.torvalin.Terdiamsepinaziamarwiana.Audio583242.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.torvalin.Terdiamsepinaziamarwiana.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus finalStatus = PlaylistStatus.valueOf(status);
                    switch (finalStatus) {
                        case ERROR_EXPANDING:
                            // the playlist could not be expanded, so hide the refresh progress
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for RINGTONE_SET and ERROR broadcasts, but nothing is done when they arrive.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // try getting the saved value first so we can keep track of the local
        // state even if we aren't bound to the AudioService
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            // nothing stored, try asking the playlist
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else {
                // still nothing, try asking the service
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    // no service, assume sequential
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // try getting the saved value first so we can keep track of the local
        // state even if we aren't bound to the AudioService
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            // nothing stored, try asking the playlist
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else {
                // still nothing, try asking the service
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    // no service, assume no repeat
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name matching no constant makes valueOf throw IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file; list position uses the activity's own
        // getPreferences file instead.
        return getSharedPreferences(
                "com.torvalin.Terdiamsepinaziamarwiana.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    private void savePlaylist() {
        // save the current playlist
        final Intent saveIntent = new Intent(
                "com.torvalin.Terdiamsepinaziamarwiana.Audio583242.PlaylistManager.action.SAVE",
                null,
                this,
                Audio583242_PlaylistManager.class
        );

        saveIntent.putExtra(
                "com.torvalin.Terdiamsepinaziamarwiana.PlaylistManager.extra.FILENAME",
                "Audio583242_playlist.json"
        );

        // The playlist to save is handed over through the manager's setCurrentPlaylist before the
        // SAVE action is started with the file name.
        Audio583242_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        // start the service
        startService(saveIntent);
    }

    /**
     * Ids of the managed dialogs built in onCreateDialog; other ids go to the base class.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    private void expandPlaylist() {
        // expand current playlist
        final Intent expandIntent = new Intent(
                "com.torvalin.Terdiamsepinaziamarwiana.Audio583242.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio583242_PlaylistManager.class
        );

        // The manager is seeded with an empty named playlist carrying the current modes; the
        // service fills it from the four resource arrays, saves it to the file and reports with a
        // PLAYLIST_EXPANDED or ERROR broadcast.
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio583242/playlist_0";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio583242_PlaylistManager.setCurrentPlaylist(
                builder.build());

        expandIntent.putExtra(
                "com.torvalin.Terdiamsepinaziamarwiana.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio583242_track_files
        );

        expandIntent.putExtra(
                "com.torvalin.Terdiamsepinaziamarwiana.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio583242_track_titles
        );

        expandIntent.putExtra(
                "com.torvalin.Terdiamsepinaziamarwiana.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio583242_track_descriptions
        );

        expandIntent.putExtra(
                "com.torvalin.Terdiamsepinaziamarwiana.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio583242_track_types
        );

        expandIntent.putExtra(
                "com.torvalin.Terdiamsepinaziamarwiana.PlaylistManager.extra.FILENAME",
                "Audio583242_playlist.json"
        );

        // make sure we save the expanded list
        expandIntent.putExtra(
                "com.torvalin.Terdiamsepinaziamarwiana.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        // expand playlist
        startService(expandIntent);

        // The refresh progress shows until PlaylistManagerReceiver hides it.
        showRefreshAction();
    }

    private void applyToolbarColors(int color) {
        // -1 takes the primary text color of the toolbar theme, keeping the previous active color
        // if the theme does not resolve; any other value is used as given.
        if (color == -1) {
            // use the toolbar theme's color
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getTextColors(this, themeResId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // compute the faded color using our active color
        inactiveColor = activeColor;
        final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTextColors(this, themeResId), activeColor);
        }

        final ImageView playButton =
                findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton =
                findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // update the colors of all the toolbar items
        final TextView hdrTitle =
                findViewById(R.id.track_title);
        if (hdrTitle != null) {
            hdrTitle.setTextColor(activeColor);
        }
        final TextView curTime =
                findViewById(R.id.time_current);
        if (curTime != null) {
            curTime.setTextColor(activeColor);
        }

        final ImageView prevBtn =
                findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextBtn =
                findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleBtn =
                findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            // Mode indicators start in the inactive color; updateShuffleIndicator and
            // updateRepeatIndicator later recolor an enabled mode.
            shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatBtn =
                findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totTime =
                findViewById(R.id.time_total);
        if (totTime != null) {
            totTime.setTextColor(activeColor);
        }
    }

    private void setItemAsRingtone(int position,
                                   int ringtoneType) {
        // Checks run in order: storage mounted, a playlist, a valid position, not a live stream,
        // and telephony when the type is the ringtone. Each failure shows a long toast; when all
        // pass, SetRingtoneService gets the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                final AudioItem item =
                        (playlist.isValidIndex(position)
                                ? playlist.getItem(position)
                                : null);
                if (item != null) {
                    // a live stream can't be used as a ringtone
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // check if telephony available
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // start service for updating ringtone
                            final Intent updateRingtoneIntent = new Intent(
                                    this,
                                SetRingtoneService.class);

                            updateRingtoneIntent.putExtra(
                                "com.torvalin.Terdiamsepinaziamarwiana.SetRingtoneService.AUDIO_ITEM",
                                item
                            );
                            updateRingtoneIntent.putExtra(
                                "com.torvalin.Terdiamsepinaziamarwiana.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder
                            );
                            updateRingtoneIntent.putExtra(
                                "com.torvalin.Terdiamsepinaziamarwiana.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType
                            );

                            startService(updateRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays a specified track.
     *
     * @param index - The index of the track to start playback
     */
    private void playTrack(
        final int index
    ) {
        // The local current index is set first, even if the adapter has no item there and nothing
        // is sent to the service.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        // check to make sure there is actually a record
        // before attempting to send to the player components
        final AudioListAdapter adapter = (AudioListAdapter)
                recyclerView.getAdapter();
        // The item is taken from the adapter, so a track missing from the adapter is not played.
        final AudioItem item =
                (adapter != null
                        ? adapter.getItem(index)
                        : null);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(
                        false
                );

                // start playing the track now
                final Intent intent = new Intent(
                    audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                intent.putExtra("com.torvalin.Terdiamsepinaziamarwiana.extra.TRACK_INDEX", index);
                startService(intent);

                // refresh title
                titleView = null;

                // When not yet bound, the play intent is also used to bind, and bindPending keeps
                // onStart from binding again; when bound the controls are refreshed at once.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerControls();
                }
            }
        }
    }

    /**
     * Sets or updates the adapter with the current playlist, restores the saved scroll and starts
     * a cache sync, then handles pending auto-play. Auto-play runs only when the service is
     * stopped, or paused on another playlist; both requests are dropped once the service exists,
     * and they wait for onServiceConnected when it does not.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(
                            this,
                            this,
                            this,
                            currentPlaylist));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // now that the new set is loaded, restore the saved scroll position
        restoreListPosition();
        startCacheSync();

        if (currentPlaylist != null) {
            // check if an auto-play has been requested
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingCurrent =
                            currentPlaylist.isSamePlaylist(
                                    audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playingCurrent)) {
                        playTrack(autoPlayTrack);
                    }

                    // reset so we don't do it again
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean playingCurrent =
                            currentPlaylist.isSamePlaylist(
                                    audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playingCurrent)) {
                        playTrack(0);
                    }

                }

                pendingAutoPlay = false;
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved the list scrolls to the top.
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the visible list position to private SharedPreferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is fully visible, 0 is stored so the list restores to the top; the
            // playlist's player state name and current track are stored alongside.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        edit.putString(
                                "playerState",
                                currentPlaylist.playerState.name()
                        );
                        edit.putInt(
                                "currentTrack",
                                currentPlaylist.getCurrentIndex()
                        );
                    }
                    edit.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * @return true if the service is playing this activity's playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(
                        audioService.getPlaylist()));
    }

    /**
     * Starts blinking the current time text, if it isn't blinking already.
     */
    private void startTimeBlink() {
        if (timeBlinker != null) {
            // The running flag keeps a second call from posting the blink task twice.
            if (!timeBlinker.running) {
                timeBlinker.handler.postDelayed(timeBlinker.task, timeBlinker.interval);
                timeBlinker.running = true;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops the time blinking and makes the time text visible.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null
                && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looked up lazily and cached; null means the next use looks the view up again, and onStop
     * clears titleView and seekBar.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private void setTotalTimeText(final String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTimeText(final String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        // Only the alarm, ringtone and notification types are accepted; any other value throws,
        // and the callers here pass only those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
        }

        return getString(resId);
    }

    private void setTrackTitle(final String trackTitle) {
        // The text is kept even when the view is missing, so it can be saved and compared later.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Configures the UI for the current playback state
     */
    private void refreshPlayerControls() {
        // The seek bar is looked up again on every call. When the service is not on this playlist
        // the controls are disabled and cleared to the no-track state; otherwise they show the
        // service's track, time and duration, and start the once-a-second poll while playing.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                // clear the UI
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // reset the indicator
                resetTimeBlink();

                // un-hilite any selected list item
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is used only when no title view is cached yet, nothing
                    // is stored or the no_track text is showing, so an error or status text
                    // already shown is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(
                                    getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int current = audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    if (current != -1) {
                        seekBar.setProgress(current);
                        currentTime = TimeFormatter.formatTime(current);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);

                    int total = audioService.getDuration();
                    String totalTime = "0:00";
                    if (total != -1) {
                        totalTime = TimeFormatter.formatTime(total);
                    }
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // not playing anything; reset progress
                    seekBar.setProgress(0);
                }

                // add the listener so we can seek and update the time as the user moves the slider
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void showRefreshAction() {
        // Without a menu item yet, startProgressWhenReady records the request for
        // onCreateOptionsMenu; the flag is cleared once the progress is shown.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(
                    refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Clearing the flag also drops a progress request made before the menu existed.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(
                    refreshMenuItem);
        }

        startProgressWhenReady = false;
    }
}
