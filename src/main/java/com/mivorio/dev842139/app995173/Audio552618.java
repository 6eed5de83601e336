/*
 * Runs a screen that lists the tracks of one playlist and drives playback through a bound
 * AudioService, with a second bound AudioCacheService tracking downloads. The playlist is either
 * built at once from resource arrays or loaded asynchronously by Audio552618_PlaylistManager,
 * whose results arrive as local broadcasts. AudioService state, position and title changes also
 * arrive as broadcasts and update the seek bar, time labels, title and play/pause buttons. Row
 * taps and long presses come back here, where context-menu groups start playback, downloads,
 * sharing, track-info lookups, or setting a track as ringtone, notification or alarm sound once
 * the needed permissions are granted. Services are bound and receivers registered in onStart and
 * released in onStop, and the shuffle and repeat modes persist in shared preferences.
 */
package com.mivorio.dev842139.app995173;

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

/**
 * Acts as its own click listener for the control buttons and as both TrackListAdapter listeners.
 * refreshPlaylistView passes this instance to the adapter constructor, so row taps reach
 * onTrackSelected and long presses reach onCreateTrackContextMenu.
 */
public class Audio552618 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackSelectedListener,
        TrackListAdapter.OnContextMenuListener {

    private static boolean initialized = true;
    private static MivorioActivity.ParentChecker sThemeChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and restored in onCreate. Several paths compare it with the no_track string to
     * decide whether a new now-playing text may replace it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null from the moment startCacheSync launches a task until onStop cancels it. The task is
     * not cleared when it finishes, so each started period of the screen runs at most one sync.
     */
    private Audio552618.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * These fields hold the text shown by the track-info dialog (ID 2). showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** The title and genre that track metadata gives, filled by the metadata callbacks. */
    String infoTitle;
    String trackInfoGenre;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) so that onPrepareDialog can
     * start the lookup, and cleared when the lookup ends or is cancelled. It is saved as
     * "GettingTrackInfo", and onCreate treats a restored value as track info being shown.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a stream URI against this value, and a live stream whose URI equals it
     * skips the network lookup. Being volatile, a write from any thread is visible to the main
     * thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set when the playlist can
     * be expanded, and it is saved so the menu keeps the item after recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheController trackTimer;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet known. onCreate fills it from AppIdProvider.getAppId, and the share
     * fallbacks pass it to AppIdProvider.getAppName.
     */
    int themeStyle = -1;
    /**
     * State for the permission round trip: the request code (1 ringtone, 2 notification, 3 alarm)
     * and the track index of a sound change that waits on a permission. -1 in either means nothing
     * is pending. Both are reset to -1 once the change is done or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested turns true as soon as
     * bindService is called, so onStart does not bind a second time while a connection is pending.
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Toggled on each blink tick; it holds the visibility to apply on the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created by the activity's constructor, which runs on the main thread, so posted Runnables
     * run on the UI thread whatever thread posts them.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It is consumed once, by
     * onServiceConnected or refreshPlaylistView, whichever first finds both a playlist and a
     * service, and is then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService. It is bound from onStart, or from playTrackAt when no
     * connection exists yet, and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service object. get() may yield null, so every
            // later use checks audioService.
            Audio552618.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio552618.this.serviceBound = true;
            // Runs before the playlist hand-off below, so it reflects whatever playlist the
            // service held when the connection was made.
            Audio552618.this.refreshPlaybackUi();
            if (Audio552618.this.audioService != null && Audio552618.this.isPlayingCurrentPlaylist()
                    && Audio552618.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio552618.this.startBlink();
            }
            // Reconciles the two playlists. When the service already holds a non-empty playlist
            // that isSamePlaylist accepts, this screen adopts the service's instance, so both
            // share one current index and state. When the service holds nothing, it receives this
            // screen's playlist. A different non-empty playlist in the service keeps playing
            // untouched.
            if (Audio552618.this.playlist != null && Audio552618.this.audioService != null) {
                Playlist servicePlaylist = Audio552618.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio552618.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio552618.this.playlist = servicePlaylist;
                        Audio552618.this.audioService.playerType = 0;
                        Audio552618.this.audioService.setExternalControl(false);
                        TrackListAdapter trackListAdapter = (TrackListAdapter) Audio552618.this.recyclerView.getAdapter();
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio552618.this.audioService.setPlaylist(Audio552618.this.playlist);
                    Audio552618.this.audioService.playerType = 0;
                    Audio552618.this.audioService.setExternalControl(false);
                }
                // An explicit auto-play index wins over autoPlayPending. Both are cleared so that
                // each request starts playback only once.
                if (Audio552618.this.autoPlayTrack >= 0) {
                    Audio552618.this.playTrackAt(Audio552618.this.autoPlayTrack);
                    Audio552618.this.autoPlayTrack = -1;
                    Audio552618.this.autoPlayPending = false;
                } else if (Audio552618.this.autoPlayPending) {
                    Audio552618.this.playTrackAt(0);
                    Audio552618.this.autoPlayPending = false;
                }
            }
            // The mode icons are redrawn last because getShuffleMode and getRepeatMode can fall
            // back to the service that is now connected.
            Audio552618.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference, and onStop still
            // unbinds because bindRequested stays set.
            Audio552618.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService, which is bound on every onStart and unbound on every
     * onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio552618.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            Audio552618.this.cacheServiceBound = true;
            // The shared cache file is selected before the screen's own file is merged into it.
            // cacheServiceBound is set first because startCacheSync does nothing without it.
            Audio552618.this.audioCacheService.selectCache("audio_cache.dat");
            Audio552618.this.audioCacheService.mergeCache("Audio552618_cache.dat");
            Audio552618.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio552618.this.cacheServiceBound = false;
            Audio552618.this.trackTimer = null;
        }
    };
    /**
     * Each tick switches the current-time label between visible and invisible. Invisible
     * keeps the label's space, so the control row does not shift.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio552618.this.currentTimeView != null) {
                Audio552618.this.currentTimeView.setVisibility(Audio552618.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio552618.this.blinkVisible = !Audio552618.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and the current-time label once, then posts itself again on the seek
     * bar's queue after 1000 ms while the service reports playing. The chain ends at the first
     * tick after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio552618.this.audioService != null && Audio552618.this.seekBar != null) {
                int position = Audio552618.this.audioService.getCurrentPosition();
                // -1 means the service reports no position. The bar still receives -1, which
                // ProgressBar clamps to its minimum, and the label reads 0:00.
                if (position != -1) {
                    Audio552618.this.seekBar.setProgress(position);
                    Audio552618.this.setCurrentTimeText(TimeFormat.format(position));
                } else {
                    Audio552618.this.seekBar.setProgress(position);
                    Audio552618.this.setCurrentTimeText("0:00");
                }
                if (Audio552618.this.audioService.isPlaying()) {
                    Audio552618.this.seekBar.postDelayed(Audio552618.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then whichever of artist, album and year are
     * non-empty in parentheses, then the URI when the item allows sharing it. With no title the
     * URI alone is used, a null item gives empty details, and the result is wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Worked cases for title "T": artist "A", album "B" and year "1999" give "T (A, B,
                // 1999)"; album and year only give "T (B, 1999)"; year only gives "T (1999)"; none
                // of the three leaves "T".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // When sharesUri() is true, the URI is appended after a space, so "T (A)" with URI
                // u becomes "T (A) u".
                text = item.sharesUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title, the URI is used as the text. If the URI is empty too, the
                // details stay empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Request codes 1, 2 and 3 select ringtone, notification and alarm. They double as the
     * storage-permission request codes, so onRequestPermissionsResult can tell which sound to set.
     * The pending fields are recorded first so that the result callbacks can find the track.
     */
    private void setAudioAsSound(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // Without the permission, external storage cannot be written yet.
        // The sound is then set later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user first answers a confirm
            // dialog. The pending values stay set until that dialog resolves.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button goes on to ask for the permission, and it keeps
                        // the pending values for the result callback.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio552618.this.pendingRequestCode = -1;
                                Audio552618.this.pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio552618.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio552618.this.pendingRequestCode);
                                return;
                            default:
                                Audio552618.this.pendingRequestCode = -1;
                                Audio552618.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio552618.this.pendingRequestCode = -1;
                        Audio552618.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // Without a rationale, the permission is requested directly. The pending fields
                // stay set for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        // The permission is already held, so the request code maps to a RingtoneManager type. For
        // example, code 2 with index 5 sets track 5 as the notification sound. Unknown codes do
        // nothing.
        switch (requestCode) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending values are cleared after the synchronous path, so a later permission result
        // cannot reuse them.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Ends the lookup state at once, then posts the UI work to the main handler, so any lookup
     * callback can call this from any thread. The posted step removes the progress dialog, fills
     * the track-info fields and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem audioItem, final AudioResult audioResult) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio552618.this.removeDialog(3);
                    String shoutcastText;
                    // A null result, or the instance returned by AudioResult.empty() (compared by
                    // reference), gives the item title alone and an empty stream section, which
                    // onPrepareDialog then hides.
                    if (audioResult != null && audioResult != AudioResult.empty()) {
                        String property = System.getProperty("line.separator");
                        // With a song title, the dialog title is the item title, a blank line and
                        // then the song: "Station" + sep + sep + "Song".
                        Audio552618.this.trackInfoTitle = audioResult.getSongTitle().length() > 0 ? audioItem.title + property + property + audioResult.getSongTitle() : audioItem.title;
                        StringBuilder sb = new StringBuilder();
                        // A status of 0 reads as offline and any other value as online. The
                        // listener counts and the bitrate follow, each on its own line, separated
                        // by the platform line separator.
                        sb.append(Audio552618.this.getString(audioResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(property);
                        sb.append(Audio552618.this.getString(R.string.metadata_current_listeners, audioResult.currentListeners, audioResult.uniqueListeners));
                        sb.append(property);
                        sb.append(Audio552618.this.getString(R.string.metadata_peak_listeners, audioResult.peakListeners));
                        sb.append(property);
                        sb.append(Audio552618.this.getString(R.string.metadata_max_listeners, audioResult.maxListeners));
                        sb.append(property);
                        sb.append(Audio552618.this.getString(R.string.metadata_bitrate, audioResult.bitrate));
                        shoutcastText = sb.toString();
                    } else {
                        Audio552618.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those three sections.
                    Audio552618.this.trackInfoShoutcast = shoutcastText;
                    Audio552618.this.trackInfoArtist = "";
                    Audio552618.this.trackInfoAlbum = "";
                    Audio552618.this.trackInfoYear = "";
                    Audio552618.this.trackInfoDescription = audioItem.description;
                    // New info starts scrolled to the top.
                    Audio552618.this.trackInfoScrollY = 0;
                    Audio552618.this.showingTrackInfo = true;
                    // The fields must be set before showDialog(2), because onPrepareDialog reads
                    // them to fill the views.
                    Audio552618.this.showDialog(2);
                    Audio552618.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * For the track-info callbacks: each does what showTrackInfo does at that place.
     */
    static void showLoadedTrackInfo(Audio552618 audio, AudioItem item, AudioResult result) {
        audio.showTrackInfo(item, result);
    }

    static void endTrackInfoLookup(Audio552618 audio) {
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
    }

    static void resetTrackInfoScroll(Audio552618 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL shows the shuffle icon with the secondary tint. SHUFFLE keeps the current
     * drawable and applies the primary tint. Any other value falls back to the secondary look and
     * returns early. A missing button makes the call a no-op.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryIconColor;
                    break;
                case SHUFFLE:
                    color = primaryIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the screen's playlist and, separately, the service's playlist, stores the mode under
     * PLAYLIST_MODE and shows an optional toast. A null or empty message shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // Each time SHUFFLE is chosen the order is shuffled again. Going back to SEQUENTIAL
            // changes only the mode field.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's copy is shuffled only when it is a different instance, so a shared
            // playlist is not shuffled twice. With no local playlist, the service's copy is always
            // shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit() writes synchronously, so the next read by loadSavedShuffleMode sees the new
        // value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * OFF shows the repeat icon with the secondary tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both with the primary tint. Any other value gets the secondary
     * look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = primaryIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the playlist, redraws the icon and stores the enum
     * name under REPEAT_MODE, where loadSavedRepeatMode parses it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Both buttons share one click listener, so callers tell them apart by the which argument. The
     * cancel listener covers dismissal by back or by a touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only while
     * playing and while the service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file of that name in
     * the service's cache directory. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * True for any non-null URI other than lastBadHtml. A null URI is never new, so a stream
     * without a URI gets an empty result instead of a lookup.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Asks for the WRITE_SETTINGS grant through the system settings screen. A positive answer
     * opens that screen with request code 50, and onActivityResult resumes with the pending
     * values. A negative answer or a cancel clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio552618.this.pendingRequestCode = -1;
                        Audio552618.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app995173"));
                        Audio552618.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio552618.this.pendingRequestCode = -1;
                        Audio552618.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio552618.this.pendingRequestCode = -1;
                Audio552618.this.pendingItemIndex = -1;
            }
        });
    }

    /* Runs the cache sync once a start of this screen holds its playlist and the bound cache service, whichever comes last. */
    private void startCacheSync() {
        // Called from both refreshPlaylistView and the cache connection, because either may happen
        // second. The null check keeps it to one task per started period.
        if (this.playlist != null && this.cacheServiceBound && this.cacheSyncTask == null) {
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.owner = this;
            this.cacheSyncTask.execute();
        }
    }

    /* Hands the given playlist to the audio service, keeping the service's current track where it matches. */
    private void bindPlaylistToService(Playlist newPlaylist) {
        // A null service or a null playlist makes this a no-op. When the service holds no
        // playlist, the new one is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logDebug();
                // When the service's playlist does not match the current one, the new playlist is
                // handed over only if isSamePlaylist accepts it. Otherwise the service keeps its
                // own playlist and nothing changes.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only while it still points at the service's
                    // current item. Otherwise the current item is searched in the new playlist,
                    // first by item and then by URI. For example, a current item that moved from
                    // index 3 to index 7 gives 7. An item that is not found gives -1, which leaves
                    // the new playlist's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied, so the new playlist reports the same playing or
                // paused state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * A single Toast is reused, so fast messages replace one another instead of queuing.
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

    private void applyToolbarTheme(int color) {
        // -1 means no colour was given. The primary colour then comes from the toolbar_theme
        // attribute, and it keeps its previous value when the theme has none. The secondary colour
        // starts equal to the primary and, when the theme exists, is replaced by one derived from
        // the theme and the primary colour.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                this.primaryIconColor = color;
            }
        } else {
            this.primaryIconColor = color;
        }
        this.secondaryIconColor = this.primaryIconColor;
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, toolbarTheme), this.primaryIconColor);
        }
        // Transport controls and labels take the primary colour. The shuffle and repeat indicators
        // take the secondary colour, which updateShuffleIcon and updateRepeatIcon later override
        // per mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryIconColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryIconColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryIconColor);
        }
    }

    /**
     * Checks run in this order: mounted storage, a playlist, a valid item, not a live stream, and
     * telephony for ringtones only. Each failure shows a long toast. On success, the item, folder
     * and type go to SetRingtoneService, which reports back by broadcast.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.trackType.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev842139.app995173.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev842139.app995173.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev842139.app995173.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The view is looked up on first use and cached. A missing view makes the call a no-op.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The current index is set before the playlist is handed to the service, and the index is also
     * sent as an extra. If the adapter has no item at index, only the index changes. When the service
     * is not bound yet, the UI refresh waits for onServiceConnected.
     */
    private void playTrackAt(int index) {
        // Playback starts only when the adapter has a row at index and the service is bound. The
        // service receives the playlist first, then a play command that names the index.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setExternalControl(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app995173.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next setTrackTitle look the view up again.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * 1, 2 and 4 are the RingtoneManager ringtone, notification and alarm types that setAsSound
     * passes. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and later comparisons
     * see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Starts an EXPAND request. The manager receives a playlist template holding the id, modes and
     * owner class through a static setter, plus the four resource arrays. The reply comes as a
     * PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver, and the refresh spinner
     * runs until then.
     */
    private void openPlaylistManager() {
        Intent intent = new Intent("com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio552618_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // Same id as the resource playlist built in onCreate.
        builder.id = "Audio552618/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio552618_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILES_RES_ID", R.array.Audio552618_track_files);
        intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio552618_track_titles);
        intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio552618_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio552618_track_types);
        intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME", "Audio552618_playlist.json");
        // The manager is asked to save the expanded playlist to the same JSON file that the LOAD
        // request reads.
        intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The adapter is created on the first call; later calls only hand it the new playlist, so its
     * listeners stay in place. A missing recycler view ends the call before anything else runs.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio552618));
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(this.playlist);
            }
        }
        // Restores the saved scroll position, then starts the cache sync, which needs the playlist
        // set here.
        restoreListPosition();
        startCacheSync();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or is paused on a different
                // playlist; a paused session of this playlist is left alone. For example,
                // auto-play index 2 with the service stopped plays track 2. The index is cleared
                // either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Mode preferences live in a named file, unlike the list position, which getPreferences stores
     * for this activity alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app995173.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is the saved preference, then the playlist, then the service, then OFF.
     * loadSavedRepeatMode supplies OFF when the key is missing, so the fallbacks apply only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the last default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A missing key gives OFF. A stored string that is not a RepeatMode constant name makes
     * valueOf throw IllegalArgumentException. setRepeatMode writes name(), which parses back.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the saved first row, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Records the first fully visible row. When no row is fully visible, -1 is stored as 0. The
     * playlist's player state and current index are stored alongside it.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when both exist and the service's playlist is the same as this screen's. Most UI
     * updates driven by the service are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (M), WRITE_SETTINGS is granted at install time, so no runtime check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE is what devices without a phone report. A missing TelephonyManager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlink() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or absent volume returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, the request is kept in startProgressWhenReady, and
     * onCreateOptionsMenu shows the spinner once it finds the item.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Also drops a deferred request, so no spinner appears after the work has ended.
     */
    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again because onStop clears the cached reference. When the service
     * is absent or plays another playlist, the UI resets to a disabled bar, 0:00 labels and the
     * no_track title. Otherwise position, duration and title come from the service.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    // Max and progress come from the same service getters, so they share units and
                    // the thumb sits at progress divided by max.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title comes from the service only when no title is shown yet or it still
                    // reads no_track. A text set by a broadcast, such as an error message, is
                    // kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);
                    int duration = this.audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }
                    setTotalTimeText(totalTime);
                    // The one-second progress refresh starts only while the service is playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each call. A user drag seeks the service only while it
                // plays this playlist, and the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio552618.this.audioService != null) {
                            if (Audio552618.this.isPlayingCurrentPlaylist()) {
                                Audio552618.this.audioService.seekTo(progress);
                            }
                            Audio552618.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is handed to the manager statically before the SAVE intent starts, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.action.SAVE", null, this, Audio552618_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME", "Audio552618_playlist.json");
        Audio552618_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The blink may have left the label invisible, so it is made visible after the blink stops.
     * Without a label nothing happens.
     */
    private void resetTitleBlink() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // A negative position from the adapter means no row and is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // Each entry's item ID is the row position, which onContextItemSelected reads back as the
        // track index, and the group ID names the action. An invalid position produces an empty
        // menu. A null item still gets the sound and share entries, whose handlers check for null.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneOption && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Groups 11 to 19 are offered under the conditions that their handlers check, and the
            // cache entries only where the cache's state lets them act.
            boolean stored = item != null && this.audioCacheService != null && this.audioCacheService.isStored(item.uri);
            if (item != null && item.isDownloadable() && !item.trackType.isLiveStream() && !stored) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (item != null && this.audioCacheService != null && this.audioCacheService.isPending(item.uri)) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
            contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
            // Pause and stop appear only for the row the service is currently playing within this
            // same playlist.
            boolean isCurrent = this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
            if (isCurrent) {
                contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Restart needs either that current row, where it seeks to 0, or a bound cache service
            // that can reset the saved position.
            if (this.audioService != null && (isCurrent || this.audioCacheService != null)) {
                contextMenu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            if (stored) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio552618_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sThemeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code that requestWriteSettingsPermission uses. If the grant was given,
        // the pending sound change resumes through setAudioAsSound, which may still ask for the
        // storage permission. Otherwise the pending values are dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    setAudioAsSound(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or at 0 when there is no playlist, with player type 0.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev842139.app995173.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app995173.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is not playing this playlist, prev and next only move the
                // playlist's current index and redraw the list. Playback does not start.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each change with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The group ID selects the action and the item ID carries the track index. Group IDs 1 to 4,
     * 6 and 11 to 19 match those added in onCreateTrackContextMenu. An item ID of -1 has no track and goes
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        switch (menuItem.getGroupId()) {
            case 1:
                // Sound entries need WRITE_SETTINGS first. Without it, the grant is requested and
                // the change resumes from onActivityResult. Groups 2 and 3 follow the same path.
                if (this.showRingtoneOption) {
                    if (canWriteSettings()) {
                        setAudioAsSound(1, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                        break;
                    }
                }
                break;
            case 2:
                if (this.showNotificationOption) {
                    if (canWriteSettings()) {
                        setAudioAsSound(2, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                        break;
                    }
                }
                break;
            case 3:
                if (this.showAlarmOption) {
                    if (canWriteSettings()) {
                        setAudioAsSound(3, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                        break;
                    }
                }
                break;
            case 4:
                if (this.showShareOption) {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = describeTrack(item);
                            // An empty description falls back to a text naming the app.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppIdProvider.getAppName(this, this.themeStyle));
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            intent = shareIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // The lookup itself starts in onPrepareDialog for dialog 3, which reads
                        // this field.
                        this.pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        // Request codes come from RequestIds.next(). PendingIntents whose intents
                        // differ only in their extras are told apart by request code, so a fresh
                        // code keeps an earlier autoplay PendingIntent with an old track index
                        // from being returned.
                        int requestId = RequestIds.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        // The play intent carries what the service needs to play the track once it
                        // is downloaded: the index, player type, playlist id, manager prefix, an
                        // optional title, and a PendingIntent that reloads the saved playlist
                        // file.
                        Intent playIntent = new Intent("com.mivorio.dev842139.app995173.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app995173.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev842139.app995173.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app995173.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev842139.app995173.extra.PLAYLIST_MANAGER_PREFIX", Audio552618_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app995173.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio552618_PlaylistManager.createLoadIntent(this, "Audio552618_playlist.json");
                        playIntent.putExtra("com.mivorio.dev842139.app995173.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With a bound cache service, the download is requested directly with
                            // the autoplay intent. Otherwise a DOWNLOAD intent carrying the same
                            // data starts the cache service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app995173.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app995173.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app995173.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app995173.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                        // This download has no autoplay. It is queued on the bound service, or
                        // sent as a DOWNLOAD intent with AUTOPLAY false.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev842139.app995173.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev842139.app995173.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev842139.app995173.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // The conditions are checked again here, because the service may have moved on
                // between building the menu and choosing an entry.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setExternalControl(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setExternalControl(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // For the current row, the player seeks to 0 and the stored position is reset.
                    // For any other row, only the cache's stored position is reset. The list is
                    // redrawn when either happened.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setExternalControl(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setPlayPosition(this.playlist.getTrackUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setPlayPosition(this.playlist.getTrackUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            // Deletes through the bound service, or with a DELETE intent when the
                            // service is not bound.
                            this.audioCacheService.deleteCache(item.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev842139.app995173.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev842139.app995173.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass. Every listed group returns true, even when
                // its checks let nothing happen.
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the controls, restores the saved state, reads the auto-play index from the launching
     * intent, then picks the playlist source.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio552618_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the ID from their own layout. If
            // inflation yields nothing, the stub is hidden.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that changes to the adapter's content do not change the list view's
        // own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeStyle == -1) {
            this.themeStyle = AppIdProvider.getAppId(this);
        }
        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote. A restored lookup item, like an open info
        // dialog, marks track info as being restored, which changes the load age below.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager holds no playlist, an expandable playlist loads asynchronously and
        // arrives through PlaylistManagerReceiver. A plain playlist is built synchronously from
        // the four resource arrays and shown at once.
        if (!Audio552618_PlaylistManager.hasPlaylist(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio552618_track_types, R.array.Audio552618_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. The LOAD request normally passes that age, and 0 while
                // track info is shown or being restored.
                long maxAge = (!this.showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.action.LOAD", null, this, Audio552618_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.FILENAME", "Audio552618_playlist.json");
                loadIntent.putExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio552618/playlist_0";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio552618_track_files, R.array.Audio552618_track_titles, R.array.Audio552618_track_descriptions, R.array.Audio552618_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager already holds a playlist. The flags are recomputed only on a fresh
            // start, since a restore brought them back from the bundle, and the spinner shows
            // while an expansion is still running.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio552618_track_types, R.array.Audio552618_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio552618_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Colours come from the theme until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows the track info. OK or cancel clears showingTrackInfo, so the dialog
            // is not saved as open. The inflated view is kept for onPrepareDialog and
            // onSaveInstanceState.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio552618.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio552618.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // Dialog 3 is the indeterminate wait while info is fetched. A cancel stops the running
            // task with interruption, clears the lookup state and removes the dialog. If no task
            // is running, the cancel changes nothing.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio552618.this.trackInfoTask != null) {
                            Audio552618.this.trackInfoTask.cancel(true);
                            Audio552618.this.trackInfoTask = null;
                            Audio552618.this.pendingTrackInfoItem = null;
                            Audio552618.this.removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced onto the action bar when enabled; otherwise the item is removed.
        if (this.showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept, and remembered for the spinner, only when refreshing applies.
        // A spinner requested earlier is shown now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd();
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup with interruption and drops the pending item and the service
        // reference.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        int itemId = menuItem.getItemId();
        // goto_current_track only reports that there is no current track.
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            // Refresh saves the scroll position before the expansion replaces the playlist.
            saveListPosition();
            openPlaylistManager();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.repeat_mode_all) {
            // Repeat items are handled only when a playlist exists; otherwise they go on to the
            // superclass.
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.share) {
            String shareText = "";
            // With a prepared service, the share text is the now-playing text (unless it reads
            // no_track) plus the item URI when the item allows sharing it. Otherwise it is
            // describeTrack of the playlist's current item. Empty text falls back to naming the
            // app.
            if (this.audioService != null && this.audioService.isPrepared()) {
                String nowPlaying = this.audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.sharesUri()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                shareText = describeTrack(this.playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppIdProvider.getAppName(this, this.themeStyle));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
        } else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved on every pause, so it survives recreation and a later refresh.
        saveListPosition();
        this.configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of dialog 2 is a heading, a line and a text. 8 (GONE) hides all three when
        // the field is null or empty, and 0 (VISIBLE) shows them with the text.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead of being hidden.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }
                View findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
                View findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (findViewById != null) {
                        findViewById.setVisibility(8);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                } else {
                    if (findViewById != null) {
                        findViewById.setVisibility(0);
                    }
                    if (findViewById2 != null) {
                        findViewById2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                }
                View findViewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                View findViewById4 = this.trackInfoView.findViewById(R.id.album_line);
                TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(8);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                } else {
                    if (findViewById3 != null) {
                        findViewById3.setVisibility(0);
                    }
                    if (findViewById4 != null) {
                        findViewById4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                }
                View findViewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                View findViewById6 = this.trackInfoView.findViewById(R.id.year_line);
                TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(8);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                } else {
                    if (findViewById5 != null) {
                        findViewById5.setVisibility(0);
                    }
                    if (findViewById6 != null) {
                        findViewById6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(0);
                    }
                }
                View findViewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View findViewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(8);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                } else {
                    if (findViewById7 != null) {
                        findViewById7.setVisibility(0);
                    }
                    if (findViewById8 != null) {
                        findViewById8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                }
                View findViewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                View findViewById10 = this.trackInfoView.findViewById(R.id.description_line);
                TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (findViewById9 != null) {
                        findViewById9.setVisibility(8);
                    }
                    if (findViewById10 != null) {
                        findViewById10.setVisibility(8);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(8);
                        return;
                    }
                    return;
                }
                if (findViewById9 != null) {
                    findViewById9.setVisibility(0);
                }
                if (findViewById10 != null) {
                    findViewById10.setVisibility(0);
                }
                // The description comes last, so its scroll restore can follow it. The scroll is
                // posted so that it runs after the new text is laid out. The offset comes from
                // trackInfoScrollY, which is 0 for new info.
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(0);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio552618.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrackInfoItem: live streams use
            // ShoutcastInfoTask, assets use AssetInfoTask, and anything else uses UrlInfoTask.
            // Each task reports to showTrackInfo, which replaces the wait with the info dialog.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        TrackInfoListener streamListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(AudioResult result) {
                                Audio552618.this.showTrackInfo(audioItem, result);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(streamListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A stream whose URI is not new gets an empty result right away, so the dialog
                    // shows only the title and the description.
                    showTrackInfo(audioItem, AudioResult.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                TrackInfoListener fileListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(AudioResult result) {
                        Audio552618.this.showTrackInfo(audioItem, result);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist.folder;
                        // Assets open under the playlist's folder when one is set. For example,
                        // folder "music" and URI "a.mp3" give "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio552618.this.showTrackInfo(audioItem, AudioResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask urlTask = new UrlInfoTask(fileListener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, the wait dialog is removed in a posted step that runs after
            // the current showDialog call has returned.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio552618.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes. The menu is prepared before
        // each display, so the marks follow mode changes made with the buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleChoice = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleChoice != null) {
                    shuffleChoice.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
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
                MenuItem repeatChoice = subMenu.findItem(id);
                if (repeatChoice != null) {
                    repeatChoice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the ones setAudioAsSound passes to requestPermissions. An empty
        // result array means the request was interrupted. The pending
        // values are cleared on every path, including unknown codes.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingItemIndex was stored by setAudioAsSound before the request. A denial
                    // falls through to the reset below.
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reload();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The info scroll offset is read from the live dialog view only while the dialog is shown.
        // Otherwise no offset is written, and onCreate reads 0.
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The player service is bound once; bindRequested blocks a second bind while the first is
        // pending.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev842139.app995173.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app995173.extra.PLAYER_TYPE", 0);
            // The service is created if it is not running.
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen is started.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are registered once per start. onStop unregisters them and sets them to null,
        // so these checks keep a start from registering twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app995173.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app995173.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app995173.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app995173.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app995173.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev842139.app995173.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev842139.app995173.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Before the service connects, this shows the reset state: a disabled bar, 0:00 and
        // no_track.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (this.playlistExpandable && !Audio552618_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling lets the loop stop between items, and setting the field to null lets the next
        // start run a new sync.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds whenever a bind was issued, even if the connection never arrived, and resets
        // both flags for the next onStart.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // The cache service is bound on every onStart, so it is unbound here unconditionally.
        unbindService(this.cacheConnection);
        this.cacheServiceBound = false;
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped, so the next refresh looks them up again.
        this.titleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour, so the control background stays as it is. The text colour
        // still goes to applyToolbarTheme, where -1 selects the theme colours.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app995173.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app995173.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED install the manager's playlist with the currently saved modes.
            // sendToService is cleared when there is no service or the service holds a different
            // playlist, so that playlist keeps playing.
            String action = intent.getAction();
            boolean sendToService = true;
            if ("com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so this is true when there is no service, or when the
                // service has a playlist that is not this one. A service with no playlist still
                // receives the new one.
                if (Audio552618.this.audioService == null
                        || Audio552618.this.audioService.getPlaylist() != null && !Audio552618.this.audioService.getPlaylist().isSamePlaylist(Audio552618.this.playlist)) {
                    sendToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio552618.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio552618.this.getShuffleMode();
                Playlist loadedPlaylist = Audio552618_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio552618.this.playlist = loadedPlaylist;
                    Audio552618.this.playlist.repeatMode = repeatMode;
                    Audio552618.this.playlist.shuffleMode = shuffleMode;
                    Audio552618.this.bindPlaylistToService(Audio552618.this.playlist);
                    Audio552618.this.refreshPlaylistView();
                    Audio552618.this.updateModeIcons();
                    // LOADED also writes the playlist back and refreshes the playback UI,
                    // restarting the blink when the service is paused on this playlist.
                    Audio552618.this.savePlaylist();
                    if (sendToService) {
                        Audio552618.this.audioService.setPlaylist(Audio552618.this.playlist);
                        Audio552618.this.audioService.playerType = 0;
                    }
                    Audio552618.this.refreshPlaybackUi();
                    if (Audio552618.this.audioService != null && Audio552618.this.isPlayingCurrentPlaylist()
                            && Audio552618.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio552618.this.startBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is expanded from the resources instead.
                Audio552618.this.openPlaylistManager();
                return;
            }
            if ("com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio552618.this.audioService == null
                        || Audio552618.this.audioService.getPlaylist() != null && !Audio552618.this.audioService.getPlaylist().isSamePlaylist(Audio552618.this.playlist)) {
                    sendToService = false;
                }
                Playlist.RepeatMode repeatMode = Audio552618.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio552618.this.getShuffleMode();
                Playlist expandedPlaylist = Audio552618_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    Audio552618.this.playlist = expandedPlaylist;
                    Audio552618.this.playlist.repeatMode = repeatMode;
                    Audio552618.this.playlist.shuffleMode = shuffleMode;
                    Audio552618.this.bindPlaylistToService(Audio552618.this.playlist);
                    Audio552618.this.refreshPlaylistView();
                    Audio552618.this.updateModeIcons();
                    if (sendToService) {
                        Audio552618.this.audioService.setPlaylist(Audio552618.this.playlist);
                        Audio552618.this.audioService.playerType = 0;
                    }
                }
                // The spinner started by openPlaylistManager stops whether or not a playlist
                // arrived.
                Audio552618.this.hideRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED needs no action; only ERROR is examined. Its STATUS extra must name a
            // PlaylistStatus constant, and only ERROR_EXPANDING hides the spinner.
            if (!"com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev842139.app995173.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio552618.this.hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this screen's playlist, so playback
            // from another screen does not change these controls.
            if (!Audio552618.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app995173.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app995173.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant, since valueOf rejects any other name.
                // Preparing shows the new title and the pause button at 0:00. Stopped resets
                // progress and blanks a real title. Playing refreshes everything, and Paused
                // starts the time blink. The list is redrawn for every state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio552618.this.audioService != null) {
                            Audio552618.this.setTrackTitle(Audio552618.this.audioService.getNowPlayingText());
                        }
                        Audio552618.this.updatePlayPauseButtons(true);
                        Audio552618.this.resetTitleBlink();
                        if (Audio552618.this.seekBar != null) {
                            Audio552618.this.seekBar.setProgress(0);
                        }
                        Audio552618.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio552618.this.resetProgress();
                        Audio552618.this.updatePlayPauseButtons(false);
                        Audio552618.this.resetTitleBlink();
                        if (Audio552618.this.statusText != null
                                && !Audio552618.this.statusText.equals(Audio552618.this.getString(R.string.no_track))) {
                            Audio552618.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio552618.this.refreshPlaybackUi();
                        Audio552618.this.updatePlayPauseButtons(true);
                        Audio552618.this.resetTitleBlink();
                        break;
                    case Paused:
                        Audio552618.this.updatePlayPauseButtons(false);
                        Audio552618.this.startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio552618.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra defaults to 0 when absent.
            if ("com.mivorio.dev842139.app995173.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio552618.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app995173.extra.SEEK_POSITION", 0);
                    Audio552618.this.seekBar.setProgress(position);
                    Audio552618.this.setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            // An empty text shows no_track. A non-empty text is blanked while the service is
            // stopped and a real title is shown, matching how the Stopped state is handled.
            if ("com.mivorio.dev842139.app995173.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio552618.this.audioService != null && Audio552618.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio552618.this.statusText != null
                            && !Audio552618.this.statusText.equals(Audio552618.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio552618.this.getString(R.string.no_track);
                }
                Audio552618.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no action here. An ERROR message, when present, replaces the
            // title.
            if (!"com.mivorio.dev842139.app995173.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app995173.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app995173.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio552618.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /* Brings the cache entries of the playlist in line with the files on disk and the player state. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * startCacheSync sets this before execute(). The background pass reads the owner's
         * playlist and services directly.
         */
        Audio552618 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = this.owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && this.owner.audioCacheService != null) {
                // Both checks are taken once for the whole pass.
                boolean cacheReadable = NetworkUtils.canReadCache();
                boolean canDownload = NetworkUtils.isDownloadAllowed();
                if (this.owner.audioService != null) {
                    boolean playingThisPlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() becomes the item
                    // that each row is compared with for isCurrent.
                    AudioItem currentItem = playingThisPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.owner.playlist.size();
                    // isCancelled() is checked for each item, so a cancel from onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.owner.audioCacheService.hasItem(uri)) {
                                CacheItem entry = this.owner.audioCacheService.getItem(uri);
                                // If the downloaded flag is set but the file is gone or the cache
                                // is unreadable, the flag is cleared. If the status is DOWNLOADED
                                // but the flag is not set, the flag is set when the file exists,
                                // and otherwise the status falls back to NONE.
                                if (entry.downloaded) {
                                    if (!(cacheReadable && this.owner.isCachedFileAvailable(entry.fileName))) {
                                        this.owner.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (entry.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheReadable && this.owner.isCachedFileAvailable(entry.fileName)) {
                                        this.owner.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = entry.status;
                                // QUEUED entries are queued again only when downloads are allowed.
                                // PLAYING or STREAMING entries that are not the current track here
                                // become STOPPED.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        this.owner.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service is
                            // playing, and PAUSED while it is paused. Any other player state
                            // leaves the status unchanged through continue.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheStatus newStatus;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                this.owner.audioCacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service, only the downloaded-flag check runs. For
                    // example, an entry flagged downloaded whose file is missing gets its flag
                    // cleared, while one whose file exists is skipped.
                    int count = this.owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.owner.audioCacheService.hasItem(uri)) {
                                CacheItem entry = this.owner.audioCacheService.getItem(uri);
                                if (entry.downloaded) {
                                    if (cacheReadable && this.owner.isCachedFileAvailable(entry.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (entry.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && this.owner.isCachedFileAvailable(entry.fileName)) {
                                        this.owner.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn on the UI thread only when the pass changed something and was
            // not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
