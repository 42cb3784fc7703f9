/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome through local broadcasts. A load reads a file through PlaylistStorage, can
 * reject it by age, and publishes it in the static loadedPlaylist. An expand rebuilds that
 * playlist with tracks from four string-array resources and can then save it, and a save writes
 * loadedPlaylist to a file. Each step records a PlaylistStatus in both the instance field and
 * private SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving can read
 * progress without a service instance. Cancel intents are acted on in onStartCommand, and the
 * queued handlers check the resulting flags after their work.
 */
package com.jalvazo.bot.lagugalaump3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio547394_PlaylistManager extends IntentService {

    /**
     * Names the SharedPreferences file that holds the status, and also serves as the base of every
     * action string.
     */
    private static final String PREFS_NAME = "com.jalvazo.bot.lagugalaump3.Audio547394.PlaylistManager";
    private static final String ACTION_PREFIX = PREFS_NAME + ".";

    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Extra keys use this prefix, which lacks the Audio547394 segment that the action strings
     * carry.
     */
    private static final String EXTRA_PREFIX = "com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String STATUS_PREF = "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String BR_ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String BR_ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BR_ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BR_ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BR_ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Package-visible so that broadcast receivers can read these extras back out of the result
     * intents.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * This field is static, so the playlist outlives any one service instance and is shared with
     * callers of getPlaylist.
     */
    private static Playlist loadedPlaylist;
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public Audio547394_PlaylistManager() {
        super("Audio547394_PlaylistManager");
    }

    /**
     * Returns the shared action prefix, so callers can recognise this service's action and
     * broadcast strings by their start.
     */
    public static String getPrefix() {

        return ACTION_PREFIX;
    }

    /**
     * Creates an Intent that makes this service load the given playlist file.
     */
    static /*@Nullable*/ Intent getLoadIntent(Context context, String filename)
    {
        // A max age of 0 turns off the age check in loadPlaylist, so intents built here load the
        // file however old it is. The one-day default in onHandleIntent applies only when this
        // extra is absent.
        return new Intent(ACTION_LOAD, null, context, Audio547394_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. Both threads read and cancel the same storage and
     * expander objects.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    /**
     * Mirrors the value last written to SharedPreferences by setStatus; broadcastError and the
     * NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loads a Playlist using {@link Playlist.PlaylistStorage}
     * @return The Playlist that was loaded, or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist ret = null;
        // Stored in the field before open, so a cancel that arrives during the read can mark this
        // same object CANCELLED.
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                // The clock is read before the file is opened, and the age is this time minus the
                // timestamp read from storage.
                final long load_time = System.currentTimeMillis();
                storage.open(this, filename);
                if (!storage.isCancelled() && !storage.hasError()) {
                    final long age_milliseconds = load_time-storage.timestamp;
                    // For example, with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms
                    // before load_time, the age exceeds the limit, so the status becomes STALE and
                    // null is returned. A negative age, from a timestamp later than load_time, is
                    // also STALE, and a limit of 0 or less skips the check.
                    if (maxAgeMillisecs > 0 && (age_milliseconds < 0 || age_milliseconds > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    ret = storage.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before onHandleIntent stores it in
                    // loadedPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(ret);
                } else {
                    // A cancelled open is reported as CANCELLED_LOADING by onHandleIntent.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, NOT_FOUND, and is not logged, unlike other
                // IO failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Reads the persisted status. If no status was ever stored, the result is UNKNOWN; otherwise
     * the stored name, written by setStatus through name(), is mapped back with valueOf.
     */
    static /*NonNull*/ PlaylistStatus getStatus(/*NonNull*/ ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(STATUS_PREF)) {
                ret = PlaylistStatus.valueOf(pref.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    static Playlist getPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Sets this instance's PlaylistStatus and commits the status to the SharedPreferences.
     * @param status The new PlaylistStatus
     */
    private void setStatus(/*@NonNull */PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor pref_edit = pref.edit();
            if (pref_edit != null) {
                pref_edit.putString(STATUS_PREF, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows, and receivers that call getStatus see it.
                pref_edit.commit();
            }
        }
    }

    /**
     * Sends the current status name, and adds the filename and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String filename , String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BR_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(/*NonNull*/ ContextWrapper context) {

        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and in isSaving, so during an expand both checks report true.
     */
    static boolean isLoading(/*NonNull*/ ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(/*NonNull*/ ContextWrapper context) {

        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING, a running write is left alone; a load in progress is marked
        // CANCELLED instead.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null ) {
                if (storage.isPending() || storage.isRunning()) {
                    storage.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * 	Runs on Service Thread
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is even checked.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit is 1000*60*60*24 = 86,400,000 ms, that is
                // one day.
                final long max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                Playlist result = null;
                // A null or empty filename fails at once with ERROR_LOADING; when the name is
                // null, the error broadcast carries no filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    result = loadPlaylist(filename, max_age_milliseconds);
                    // Cancellation is checked only after loadPlaylist returns and takes precedence
                    // over its result. It replaces whatever status loadPlaylist set, such as FRESH
                    // or ERROR_LOADING, with CANCELLED_LOADING.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (result != null) {
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BR_ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist is published before the broadcast, so receivers that
                            // call getPlaylist get the new one.
                            Audio547394_PlaylistManager.loadedPlaylist = result;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BR_ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is the one loadPlaylist left behind, STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever an earlier load or setPlaylist left in the shared
                // field; if that is null, the expand ends with ERROR_EXPANDING.
                final Playlist playlist = Audio547394_PlaylistManager.loadedPlaylist;
                if (playlist != null) {
                    final String original_playlist_id = playlist.id;
                    Playlist expanded_playlist = null;
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expanded_playlist_filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a filename other than the empty string.
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save_afterwards = (!"".equals(expanded_playlist_filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // The cancel flag is checked only once here, before the build; a cancel during
                    // the build is caught through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the playlist's id and name, and copies its
                            // description, details, metadata and extras. The tracks passed to
                            // addTracks come from the four resource arrays in the order files,
                            // titles, descriptions, track types.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                expander.description = playlist.description;
                                expander.details = playlist.details;
                                expander.metadata = playlist.metadata;
                                expander.extras = playlist.extras;
                                expanded_playlist = expander.addTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                    }

                    // A builder cancelled from onStartCommand or onDestroy reports
                    // CANCELLED_EXPANDING with the id captured before expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original_playlist_id);
                    } else if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the shared field is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(expanded_playlist);
                        if (expanded_playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BR_ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio547394_PlaylistManager.loadedPlaylist = expanded_playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (save_afterwards) {
                            // The optional save runs after the EXPANDED broadcast, so the status
                            // then moves on to SAVED or ERROR_SAVING.
                            savePlaylist(expanded_playlist, expanded_playlist_filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, original_playlist_id);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set first, and savePlaylist may change it to ERROR_SAVING when the
                // playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio547394_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancel requests immediately instead of queueing them behind the running work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread as soon as the intent arrives, not after queued
                // work. It raises the flag, cancels any current storage and builder, and stops the
                // service.
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
                }
                if (expander != null){
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still goes to super and is queued, and onHandleIntent then does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces the shared playlist without changing the status or sending a broadcast; later
     * expand and save intents act on it.
     */
    static void setPlaylist(Playlist playlist) {

        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename ends the save with ERROR_SAVING and an error
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the writer in the field lets onStartCommand's cancel reach it, while onDestroy
        // leaves it alone because the status is SAVING.
        storage = new Playlist.PlaylistStorage(playlist);
        if (storage != null) {
            try {
                storage.write(this, filename);
                // SAVED is recorded and broadcast only when write returns without throwing; an
                // IOException leads to ERROR_SAVING instead.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BR_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

}
