/*
 * Runs as a started and bound service on the main thread. onStartCommand turns the five actions
 * into play, pause, stop and track moves, while play and playCurrent build a fresh MediaPlayer for
 * each track and prepare it asynchronously; onPrepared, onCompletion and onError carry playback on
 * from there. A play request for a playlist it does not yet hold is parked until a playlist
 * manager's static hook hands that playlist over through the main-thread handler. The cache
 * service, bound in onCreate, supplies stored files and resume positions.
 */
package com.mivorio.dev842139.app995173;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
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
 * Plays the current track of its playlist with MediaPlayer: the file the download cache holds for
 * it, a bundled asset from the playlist's folder, or else its URI, a remote file or a live stream.
 * Started with the play, pause, stop, previous and next actions and bound by the audio screen,
 * which reads its state. It reports through local broadcasts, stays in the foreground with a
 * notification while it plays, and keeps each track's position in the download cache, where the
 * track resumes from.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev842139.app995173.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String CHANNEL = "audio_player";

    /** The running service, which the playlist managers' hooks reach. */
    private static volatile AudioService running;

    /**
     * It is only echoed in each STATE_CHANGED broadcast.
     */
    int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True when the data source is the URI itself, not a cached file or an asset.
     */
    private boolean streaming;
    private boolean externalControl;
    private String nowPlayingText = "";
    /** A play request that waits for its playlist to load: the playlist's id and the track. */
    private String pendingPlaylistId;
    /**
     * Used only while pendingPlaylistId is non-null.
     */
    private int pendingIndex;
    /**
     * Posting through this handler moves playlist hand-overs onto the main thread, where all other
     * state changes happen.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AudioCacheService cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until the asynchronous bind completes, cache is null, so there are no cached files,
            // no resume position and no kept positions.
            cache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /** A playlist manager loaded a playlist; a play request that waits for it goes ahead. */
    static void onPlaylistLoaded(Playlist loaded) {
        deliver(loaded);
    }

    /** A playlist manager expanded a playlist; a play request that waits for it goes ahead. */
    static void onPlaylistExpanded(Playlist expanded) {
        deliver(expanded);
    }

    /** Called on a manager's thread: the playlist is handed to the running service on its own. */
    private static void deliver(final Playlist arrived) {
        // The field is read once, so a concurrent onDestroy clearing it cannot cause a null
        // dereference here.
        final AudioService service = running;
        if (service != null && arrived != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread: a playlist with another id, or one arriving
                    // after a later PLAY replaced the pending id, is ignored. An index the
                    // playlist lacks also keeps the request waiting.
                    if (arrived.id != null && arrived.id.equals(service.pendingPlaylistId) && arrived.isValidIndex(service.pendingIndex)) {
                        service.pendingPlaylistId = null;
                        service.playlist = arrived;
                        // This goes through play, so a paused track at the same index resumes.
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    String getPrevAction() {
        return PREFIX + "audio.action.PREV";
    }

    String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setExternalControl(boolean externalControl) {
        this.externalControl = externalControl;
    }

    PlaybackState getState() {
        return state;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track is ready: playing or paused. */
    boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The track plays from its URI over the network. */
    boolean isStreaming() {
        return streaming;
    }

    /** In milliseconds, -1 while no track is ready. */
    int getCurrentPosition() {
        // player is non-null whenever the state is Playing or Paused, because every release is
        // followed by another state.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds, -1 while no track is ready. */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not the position the player reports
            // afterwards.
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void setState(PlaybackState newState) {
        // The state is mirrored into the playlist, so the playlist keeps the player's last state.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // The state goes out by its name, with playerType, after every transition.
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * PLAY with TRACK_INDEX plays that track of the playlist; with a PLAYLIST_ID that this service
     * does not hold, it sends PLAYLIST_LOAD_INTENT and plays the track once the playlist is loaded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service may be started without an intent, so a null intent is treated as having no
        // action.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Without a PLAYLIST_ID, or with the id of the playlist already held, the track plays
            // at once from the held playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                try {
                    // Without a load intent the request still waits, and a manager's hook can
                    // complete it later.
                    if (load != null) {
                        load.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent abandons the request, so a later hook for that id
                    // does nothing.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                playCurrent();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /** Plays a track of the playlist; the current track, when paused, resumes. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // It resumes only when paused on the same index with the same URI and title. Otherwise the
        // track is prepared afresh, starting from its cached position.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index) && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            // pause left the foreground but kept the notification, so playback re-enters the
            // foreground here.
            startForeground(R.id.audio_player_notification, notification());
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /** Prepares the current track, from the cache's file when it holds one; onPrepared starts it. */
    private void playCurrent() {
        // The track being left saves its position before its player is released.
        if (isPrepared()) {
            keepPosition(player.getCurrentPosition());
        }
        release();
        currentItem = playlist.getCurrentItem();
        // An empty or null title shows the URI instead.
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        setState(PlaybackState.Preparing);
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The map may list a file that is already gone, so the path is used only if the file
            // exists. Otherwise the track falls back to its asset or its URI.
            String cached = cache != null && cache.isStored(currentItem.uri) ? cache.getItemPath(currentItem.uri) : null;
            streaming = false;
            if (cached != null && new File(cached).exists()) {
                player.setDataSource(cached);
            } else if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // With folder "music" and uri "a.mp3", the asset opened is "music/a.mp3"; with no
                // folder it is "a.mp3".
                AssetFileDescriptor asset = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                // A remote file that is not cached also plays from its URI and counts as
                // streaming.
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            // onPrepared or onError follows on the player's callbacks.
            player.prepareAsync();
        } catch (IOException e) {
            // A missing asset or a bad path ends here: the player is released and ERROR is
            // broadcast.
            fail();
        }
    }

    /** Starts the prepared track where the cache says it was left. */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // With 30000 ms kept and a duration of 180000, playback seeks to 30000. A kept position of
        // 0, or one at or past the duration, starts from the beginning.
        int resume = cache != null && !currentItem.trackType.isLiveStream() ? cache.getItem(currentItem.uri).playPosition : 0;
        if (resume > 0 && resume < mediaPlayer.getDuration()) {
            mediaPlayer.seekTo(resume);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        startForeground(R.id.audio_player_notification, notification());
    }

    /** The next track plays as the repeat mode says; the ended track starts again from its beginning. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Position 0 is kept so the finished track starts over next time. Setting Stopped
        // directly, without a broadcast, makes playCurrent see an unprepared player and skip
        // saving the end position over that 0.
        keepPosition(0);
        state = PlaybackState.Stopped;
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void fail() {
        release();
        setState(PlaybackState.Stopped);
        // The message names the track through nowPlayingText.
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, nowPlayingText)));
        stopForeground(true);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            keepPosition(player.getCurrentPosition());
            setState(PlaybackState.Paused);
            // false leaves the foreground but keeps the notification on screen while paused.
            stopForeground(false);
        }
    }

    private void stop() {
        if (isPrepared()) {
            keepPosition(player.getCurrentPosition());
        }
        release();
        setState(PlaybackState.Stopped);
        stopForeground(true);
    }

    /** The current track resumes from here; a live stream has no position. */
    private void keepPosition(int position) {
        if (cache != null && currentItem != null && !currentItem.trackType.isLiveStream()) {
            // The position is written under the track's URI, the same key that onPrepared and
            // playCurrent read.
            cache.setPlayPosition(currentItem.uri, position);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Opens the playlist's screen: its owner, else the screen a playlist id starts with, as in
     * "Audio552618/playlist_0".
     */
    private Notification notification() {
        // For the id "Audio552618/playlist_0", the owner is the package name plus ".Audio552618",
        // the text before the first '/'.
        String owner = playlist.ownerClassName != null ? playlist.ownerClassName
                : getPackageName() + "." + playlist.id.substring(0, Math.max(0, playlist.id.indexOf('/')));
        Intent open = new Intent().setClassName(this, owner).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        release();
        // The cache stops receiving positions from here on.
        unbindService(cacheConnection);
        // Hand-overs still queued for this service are dropped so that none runs after it is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        // Cleared so that later manager hooks post nothing.
        running = null;
        super.onDestroy();
    }
}
