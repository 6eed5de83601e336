/*
 * Drives the Audio552618 screen under Robolectric on a fixed tall screen. The screen is opened
 * from the launcher's first list entry, and its five tracks are read through the RecyclerView's
 * TrackListAdapter. The tests build context menus, the options menu, dialogs and permission
 * results by hand, and after each click or menu choice they run started services and idle the main
 * looper, so AudioService and AudioCacheService react before assertions. They cover playlist
 * loading and refresh, playback controls, shuffle and repeat persistence, track-info dialogs,
 * setting sounds through permission flows, sharing, cache menu entries and the stream statistics
 * parser.
 */
package com.mivorio.dev842139.app995173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The audio screen, opened from the launcher as the README's start opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class AudioScreenTest {

    /**
     * Prefix of the playlist manager's broadcasts; PLAYLIST_LOADED and PLAYLIST_EXPANDED are
     * appended to it.
     */
    static final String MANAGER = "com.mivorio.dev842139.app995173.Audio552618.PlaylistManager.broadcast.";

    ActivityController<Audio552618> controller;
    Audio552618 screen;

    /** Opens the audio screen from the launcher and waits for its five tracks. */
    Audio552618 open() {
        // Clicking position 0 of the launcher list produces the intent the screen is then built
        // from.
        Activity home = AppStart.launch();
        ((ListView) home.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        controller = Robolectric.buildActivity(Audio552618.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        // Waits until the adapter exists and holds all five rows, since the tracks arrive
        // asynchronously.
        Services.await(() -> adapter() != null && adapter().getItemCount() == 5);
        // Every activity the screen started for a result during startup is drained, so a test
        // later sees only the requests it causes itself.
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
            continue;
        }
        return screen;
    }

    /** Opens the screen anew, as after a restart of it. */
    void reopen() {
        controller.pause().stop().destroy();
        // Built without the launcher's intent, so the new screen must restore its tracks by
        // itself.
        controller = Robolectric.buildActivity(Audio552618.class).setup();
        screen = controller.get();
        Services.await(() -> adapter() != null && adapter().getItemCount() == 5);
    }

    TrackListAdapter adapter() {
        return (TrackListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so row
        // lookups rely on the tall configured screen fitting all five rows.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        // Started services and the main looper are run so that the player's response is visible
        // before the next assertion.
        Services.runStarted();
        shadowOf(Looper.getMainLooper()).idle();
    }

    AudioService player() {
        return Services.get(AudioService.class);
    }

    /** The row's context menu, as a long press builds it. */
    ContextMenu menuFor(int position) {
        try {
            // ContextMenuBuilder is internal to the platform, so it is built by reflection and
            // then filled as a long press fills it; any reflection failure fails the test.
            ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                    .getConstructor(Context.class).newInstance(screen);
            row(position).createContextMenu(menu);
            return menu;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first item in the group, matched by group id rather than item id, or null when
     * the menu has no such group.
     */
    static MenuItem group(ContextMenu menu, int groupId) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == groupId) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Chooses an entry of a row's context menu. */
    void choose(int position, int groupId) {
        MenuItem item = group(menuFor(position), groupId);
        if (item == null) {
            fail("no group " + groupId + " for row " + position);
        }
        // The screen must report the chosen item as handled.
        assertTrue(screen.onContextItemSelected(item));
        Services.runStarted();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The options menu, as the action bar builds it. */
    MenuBuilder optionsMenu() {
        MenuBuilder menu = new MenuBuilder(screen);
        // onPrepareOptionsMenu runs too, so checked states reflect the current modes.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    void option(int id) {
        screen.onOptionsItemSelected(optionsMenu().findItem(id));
        Services.runStarted();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheTracksThroughItsManagerAndRefreshExpandsThemAgain() {
        open();
        assertEquals("Morning Tone", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Night Tone", adapter().getItem(3).title);
        // Once the playlist file exists, reopening produces only PLAYLIST_LOADED, with no
        // expansion.
        Services.await(() -> screen.getFileStreamPath("Audio552618_playlist.json").exists());

        Services.Recorder manager = new Services.Recorder(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_EXPANDED");
        reopen();
        assertEquals("[PLAYLIST_LOADED]", manager.names().toString());

        // While the playlist is expanded again, refresh swaps its icon for a visible ProgressBar
        // action view; after PLAYLIST_EXPANDED the bar is detached and the refresh item is back
        // with all five rows.
        MenuItem refresh = AppStart.onActionBar(screen, R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        View progress = refresh.getActionView();
        assertTrue(progress instanceof ProgressBar && progress.isAttachedToWindow() && progress.isShown());
        Services.await(() -> manager.has("PLAYLIST_EXPANDED"));
        assertFalse(progress.isAttachedToWindow());
        assertNotNull(AppStart.onActionBar(screen, R.id.refresh));
        assertEquals(5, adapter().getItemCount());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowThePlayer() {
        open();
        row(1).performClick();
        // Row 1 lasts 2000 ms, so the total time reads 0:02 and the seek bar's max is 2000.
        Services.await(() -> player().isPlaying());
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(screen.getString(R.string.row_playing), ((TextView) row(1).findViewById(R.id.row_status)).getText().toString());

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: after two 500 ms steps its visibility must
        // differ.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int blinked = screen.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(blinked != screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // next moves to the following row's track, and prev returns to row 1's track.
        click(R.id.next);
        Services.await(() -> player().isPlaying());
        assertEquals("Evening Show", text(R.id.track_title));
        click(R.id.prev);
        Services.await(() -> player().isPlaying());
        assertEquals("Evening Tone", text(R.id.track_title));
        option(R.id.stop);
        assertTrue(player().isStopped());
        // Stopping clears the title and shows the play button again.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Test
    public void shuffleAndRepeatChangeWithToastsAndIconsAndSurviveARestart() {
        open();
        // The toolbar theme's primary colour, applied with SRC_IN, is the tint an active indicator
        // gets.
        int primary = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(screen, ThemeUtils.getResourceId(screen, R.attr.toolbar_theme)));
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertFalse(tint(primary).equals(shuffle.getColorFilter()));
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(tint(primary), shuffle.getColorFilter());

        // Each tap cycles repeat through one track, all tracks and off, with toasts in the same
        // order; off keeps the all-tracks icon.
        int[] repeatIcons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(repeatIcons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
        // Repeat-all is set and shuffle is toggled off then on through the options menu, so after
        // a restart the menu must show both checked and the indicators must match.
        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_off);
        option(R.id.shuffle_mode_on);

        reopen();
        assertEquals(tint(primary), ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        MenuBuilder menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    /** The shown track-info dialog's text views: title, stream details, description. */
    String[] trackInfo(int position) {
        // Android prepares a managed dialog each time it is shown, Robolectric only when it creates
        // it: the shown one is dropped so that the next is prepared.
        screen.removeDialog(2);
        // Group 6 opens the track-info dialog; its positive button closes it before the texts are
        // returned.
        choose(position, 6);
        Services.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView shoutcast = dialog.findViewById(R.id.shoutcast_text);
        // The stream details are null when that view is hidden.
        String[] texts = {((TextView) dialog.findViewById(R.id.title_text)).getText().toString(),
                shoutcast.getVisibility() == View.VISIBLE ? shoutcast.getText().toString() : null,
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString()};
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return texts;
    }

    @Test
    public void trackInfoShowsTitlesAndStreamStatisticsAndCancels() {
        open();
        // Titles are joined with the platform line separator.
        String line = System.getProperty("line.separator");
        // The title view shows the title, a blank line, then a second title line; for the stream
        // that second line is longer and disappears when statistics are skipped.
        assertEquals("Morning Tone" + line + line + "Morning Tone", trackInfo(0)[0]);
        assertEquals("Evening Tone" + line + line + "Evening Tone", trackInfo(1)[0]);
        String[] stream = trackInfo(2);
        assertEquals("Evening Show" + line + line + "Evening Show - Hour One", stream[0]);
        assertTrue(stream[1].contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(stream[1].contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertEquals("A live stream.", stream[2]);

        List<Runnable> held = new ArrayList<>();
        // Background work is held so that the progress dialog can be cancelled before the lookup
        // runs. Cancelling must clear trackInfoTask, and running the held work afterwards must not
        // leave a dialog showing.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        screen.removeDialog(2);
        screen.onContextItemSelected(group(menuFor(2), 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.trackInfoTask);
        held.forEach(Runnable::run);
        Services.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Marking the stream's URI as lastBadHtml skips statistics: the title appears once and the
        // stream details are hidden.
        screen.lastBadHtml = adapter().getItem(2).uri;
        String[] plain = trackInfo(2);
        assertEquals("Evening Show", plain[0]);
        assertNull(plain[1]);
        assertEquals("A live stream.", plain[2]);
    }

    static final String RINGTONE = "com.mivorio.dev842139.app995173.SetRingtoneService.";
    static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Sets the WRITE_SETTINGS app-op for this package, which decides whether setting a sound asks
     * first.
     */
    void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the screen's storage permission request as the system's dialog does. */
    void answerPermission(boolean granted) {
        // Replies to the pending request with the grant result for external-storage writes.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        if (granted) {
            shadowOf(screen.getApplication()).grantPermissions(STORAGE);
        }
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted ? 0 : -1}));
    }

    @Test
    public void soundsAreSetThroughTheSettingsAndStoragePermissionFlows() {
        open();
        Services.Recorder results = new Services.Recorder(RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        allowWriteSettings(false);
        // Group 3 sets the alarm sound; without write-settings the screen asks first, and
        // declining starts nothing.
        choose(0, 3);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        choose(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting opens the manage-write-settings screen with request code 50; returning with
        // the permission allowed leads to a storage request with code 3.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Denying storage starts no ringtone service.
        answerPermission(false);
        Services.runStarted();
        assertNull(shadowOf(screen.getApplication()).peekNextStartedService());

        // Group 2 sets the notification sound; granting storage starts SetRingtoneService with the
        // notification type, which reports RINGTONE_SET and sets the default.
        choose(0, 2);
        answerPermission(true);
        Intent set = shadowOf(screen.getApplication()).peekNextStartedService();
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        Services.await(() -> results.has("RINGTONE_SET"));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);

        // With a rationale due, group 1 shows an explanation first; its positive button sends the
        // request with code 1, and granting starts the service with the ringtone type.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        shadowOf(screen.getApplication()).denyPermissions(STORAGE);
        choose(1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        answerPermission(true);
        assertEquals(RingtoneManager.TYPE_RINGTONE, shadowOf(screen.getApplication()).peekNextStartedService().getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
        Services.await(() -> results.names().size() == 2);
        assertEquals("[RINGTONE_SET, RINGTONE_SET]", results.names().toString());
    }

    @Test
    public void soundToastsForALiveStreamNoStorageAndNoTelephony() {
        open();
        allowWriteSettings(true);
        shadowOf(screen.getApplication()).grantPermissions(STORAGE);
        // Row 2 is a live stream, so setting it as a sound only toasts.
        choose(2, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // The ringtone item is taken while the device has telephony; with the phone type set to
        // none the menu drops it, and choosing the kept item only toasts.
        MenuItem ringtone = group(menuFor(0), 1);
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(group(menuFor(0), 1));
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // With storage removed, setting a sound toasts instead of asking for permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 2);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
    }

    String shared() {
        // Reads the text of the last ACTION_SEND the screen started.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheTextTheScreenBuilds() {
        open();
        option(R.id.share);
        // Sharing with nothing playing gives the generic app text; row shares add the URI only for
        // the remote track.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), shared());
        choose(0, 4);
        assertEquals("Listening to Morning Tone", shared());
        choose(1, 4);
        assertEquals("Listening to Evening Tone " + AudioCacheServiceTest.REMOTE, shared());

        AudioItem item = adapter().getItem(0);
        // Artist, album and year are listed in parentheses and missing ones are skipped; an empty
        // title falls back to the item's path.
        item.artist = "Ann";
        item.album = "Dawn";
        item.year = "1999";
        choose(0, 4);
        assertEquals("Listening to Morning Tone (Ann, Dawn, 1999)", shared());
        item.artist = null;
        choose(0, 4);
        assertEquals("Listening to Morning Tone (Dawn, 1999)", shared());
        item.album = null;
        choose(0, 4);
        assertEquals("Listening to Morning Tone (1999)", shared());
        item.title = "";
        choose(0, 4);
        assertEquals("Listening to audio/sample.wav", shared());

        // While a track plays, the share option shares that track.
        row(1).performClick();
        Services.await(() -> player().isPlaying());
        option(R.id.share);
        assertEquals("Listening to Evening Tone " + AudioCacheServiceTest.REMOTE, shared());
    }

    AudioCacheService cache() {
        return Services.get(AudioCacheService.class);
    }

    /** Which of the cache entries (download and play, download, cancel, delete) the row's menu offers. */
    List<Integer> cacheEntries(int position) {
        ContextMenu menu = menuFor(position);
        List<Integer> groups = new ArrayList<>();
        for (int groupId : new int[]{11, 12, 13, 19}) {
            if (group(menu, groupId) != null) {
                groups.add(groupId);
            }
        }
        return groups;
    }

    @Test
    public void rowMenuOffersWhatTheCacheCanDoDownloadsCancelsDeletesAndControlsPlayback() {
        open();
        // Rows 0 and 2 offer no cache entries; row 1, the remote track, offers the two download
        // entries until it is stored, then only delete.
        assertEquals(List.of(), cacheEntries(0));
        assertEquals(List.of(), cacheEntries(2));
        String remote = adapter().getItem(1).uri;
        assertEquals(List.of(11, 12), cacheEntries(1));
        choose(1, 12);
        Services.await(() -> cache().isStored(remote));
        assertEquals(List.of(19), cacheEntries(1));
        choose(1, 19);
        Services.await(() -> !cache().isStored(remote));

        String slow = adapter().getItem(4).uri;
        // While row 4 downloads, cancel is offered alongside both download entries.
        choose(4, 12);
        Services.await(() -> cache().getItem(slow).status == CacheItem.CacheStatus.DOWNLOADING);
        assertEquals(List.of(11, 12, 13), cacheEntries(4));
        choose(4, 13);
        Services.await(() -> cache().getItem(slow).status == CacheItem.CacheStatus.CANCELLED);

        // Download-and-play on row 3 stores the file and plays it without streaming.
        choose(3, 11);
        Services.await(() -> player().isPlaying() && player().getCurrentItem() == adapter().getItem(3));
        assertTrue(cache().isStored(adapter().getItem(3).uri));
        assertFalse(player().isStreaming());

        // Playback entries as asserted here: 14 plays, 16 pauses and is absent from other rows, 15
        // resumes, 18 moves back from 1500 ms, 17 stops.
        choose(0, 14);
        Services.await(() -> player().isPlaying() && "Morning Tone".equals(player().getNowPlayingText()));
        assertNull(group(menuFor(1), 16));
        choose(0, 16);
        assertTrue(player().isPaused());
        choose(0, 15);
        assertTrue(player().isPlaying());
        player().seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        choose(0, 18);
        assertTrue(player().getCurrentPosition() < 1500);
        choose(0, 17);
        assertTrue(player().isStopped());
    }

    @Test
    public void reopeningSyncsTheCacheEntriesWithTheFilesAndThePlayer() {
        open();
        String remote = adapter().getItem(1).uri;
        choose(1, 12);
        Services.await(() -> cache().isStored(remote));
        File file = new File(cache().getItemPath(remote));
        File aside = new File(file.getPath() + ".aside");
        // Moving the file aside leaves the cache entry stale; after a reopen the entry is no
        // longer stored and the download entries return, and restoring the file and reopening
        // brings back delete.
        assertTrue(file.renameTo(aside));
        choose(0, 14);
        Services.await(() -> player().isPlaying());

        reopen();
        Services.await(() -> !cache().isStored(remote));
        assertEquals(List.of(11, 12), cacheEntries(1));
        // The row being played is reported as PLAYING after the reopen.
        Services.await(() -> cache().getItem(adapter().getItem(0).uri).status == CacheItem.CacheStatus.PLAYING);
        assertTrue(aside.renameTo(file));
        reopen();
        Services.await(() -> cache().isStored(remote));
        assertEquals(List.of(19), cacheEntries(1));
    }

    @Test
    public void streamStatisticsParseAndBadPagesGiveNothing() {
        // The body holds seven comma-separated fields: current listeners, status, peak, max,
        // unique, bitrate, then the song title, which may itself contain commas.
        AudioResult result = ShoutcastInfoTask.parse("<html><body>3,1,9,50,2,128,Show, part one</body></html>");
        assertEquals("Show, part one", result.getSongTitle());
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(9, result.peakListeners);
        assertEquals(50, result.maxListeners);
        assertEquals(2, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        // Too few fields or a non-numeric field return the shared empty result, compared by
        // identity.
        assertTrue(ShoutcastInfoTask.parse("<html><body>3,1,9</body></html>") == AudioResult.empty());
        assertTrue(ShoutcastInfoTask.parse("<body>x,1,9,50,2,128,Show</body>") == AudioResult.empty());
    }
}
