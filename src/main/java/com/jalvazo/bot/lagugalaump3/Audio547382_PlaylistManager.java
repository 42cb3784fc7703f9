package com.jalvazo.bot.lagugalaump3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 * <p>
 */
@SuppressWarnings("WeakerAccess")
public class Audio547382_PlaylistManager extends IntentService {

    /** Prefix for recognizing actions and actions package */
    private static final String ACTION_PREFIX =
            "com.jalvazo.bot.lagugalaump3.Audio547382.PlaylistManager.";

    /** Name of the preferences holding the status */
    private static final String PREFERENCES_NAME =
            "com.jalvazo.bot.lagugalaump3.Audio547382.PlaylistManager";

    /**
     * Returns action prefix.
     *
     * @return  action prefix.
     */
    @SuppressWarnings("SameReturnValue")
    @NonNull public static String getPrefix() {
        // Every action and broadcast name begins with this prefix, so receivers can match on it.
        return ACTION_PREFIX;
    }

    /**
     * Creates intent to load a playlist.
     *
     * @param context   context from which intent is to be created.
     * @param file      file to be loaded.
     * @return  intent to be used.
     */
    @NonNull
    static Intent createLoadIntent(@NonNull final Context context, @NonNull final String file) {
        // An explicit component intent, so it is delivered only to this service.
        final Intent intent = new Intent(ACTION_LOAD,
                                         null,
                                         context,
                                         Audio547382_PlaylistManager.class);
        intent.putExtra(Audio547382_PlaylistManager.EXTRA_FILENAME, file);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the cached file is
        // accepted however old it is.
        intent.putExtra(Audio547382_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads status from playlist manager preferences.
     *
     * @param context   context associated with status to be read.
     * @return  current status (or UNKNOWN, if no status is set).
     */
    @NonNull

    static PlaylistStatus readStatus(@NonNull final ContextWrapper context) {

        // Status is kept in preferences, so it can be read without a running service and keeps its
        // last written value after the service stops.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME,
                                             Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            final String value = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    @NonNull private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    @NonNull private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    @NonNull private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    @NonNull private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions.
     */
        @NonNull public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +
                "broadcast.PLAYLIST_NOT_LOADED";
        @NonNull public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +
                "broadcast.PLAYLIST_LOADED";
        @NonNull public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +
                "broadcast.PLAYLIST_EXPANDED";
        @NonNull public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +
                "broadcast.PLAYLIST_SAVED";
        @NonNull public static final String BROADCAST_ERROR = ACTION_PREFIX +
                "broadcast.ERROR";

    /**
     * Intent extras
     */
        @NonNull public static final String EXTRA_FILENAME =
                "com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.FILENAME";
        @NonNull public static final String EXTRA_SAVE_AFTER_EXPANDING =
                "com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        @NonNull public static final String EXTRA_FILES_RES_ID =
                "com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.FILES_RES_ID";
        @NonNull public static final String EXTRA_TITLES_RES_ID =
                "com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.TITLES_RES_ID";
        @NonNull public static final String EXTRA_DESCRIPTIONS_RES_ID =
                "com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        @NonNull public static final String EXTRA_TRACK_TYPES_RES_ID =
                "com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        @NonNull public static final String EXTRA_STATUS =
                "com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.STATUS";
        @NonNull public static final String EXTRA_PLAYLIST_ID =
                "com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.PLAYLIST_ID";
        @NonNull public static final String EXTRA_MAX_AGE_MILLISECS =
                "com.jalvazo.bot.lagugalaump3.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Default maximum age of cached playlist */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

    /** Loads or saves playlist */
    private volatile Playlist.PlaylistStorage loader;

    /** Expands playlist */
    private volatile Playlist.PlaylistBuilder expander;

    /** Set once a cancel request has arrived */
    private volatile boolean cancelled;

    /** Current playlist */
    @Nullable
    private static Playlist currentPlaylist;

    /** Broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /** Current status */
    @NonNull private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates the service with the name of its worker thread.
     */
    @SuppressWarnings("SameParameterValue")
    public Audio547382_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio547382_PlaylistManager");
    }

    /**
     * Obtains the local broadcast manager when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel operations and clean up.
     */
    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving, so a write in progress is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
        }
        // The expander is cancelled while it is pending or running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads, expands or saves a playlist according to the intent's action.
     * Expansion builds the playlist's tracks from string array resources and can
     * save the result afterwards.
     *
     * @param intent    contains action and any extras.
     */
    @Override
    protected void onHandleIntent(@Nullable final Intent intent) {

        // Don't do anything unless intent is non-null.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Load playlist.
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default is 1000*60*60*24 = 86,400,000 ms, which is one
                // day.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty name fails at once. The error broadcast then carries
                // ERROR_LOADING and no file name.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Load playlist
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Report cancellation as an error.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Any of the three signals ends the load here. currentPlaylist is not
                        // changed.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    // If playlist is not loaded, broadcast.
                    if (playlist == null) {
                        // Broadcast playlist not loaded.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXTRA_STATUS tells receivers why loading failed: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    } else { // Broadcast loaded playlist.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The field is static, so the playlist outlives this service instance and
                        // later EXPAND and SAVE intents can use it.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }

            }
            // Expand playlist by building its tracks from resources.
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Retrieve current playlist
                final Playlist playlistToExpand = currentPlaylist;
                // Expanding needs a playlist from an earlier load or from setCurrentPlaylist.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlistToExpand.id;
                Playlist expandedPlaylist = null;

                // Retrieve required string array resource ids and name to save.
                final int filesId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null name passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(fileName)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Report cancellation as an error.
                if (cancelled) {
                    // Reports cancellation and skips the build. expander stays null here unless an
                    // earlier expansion set it.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Otherwise, try expanding the playlist.
                else if (playlistToExpand != null) {
                    // Access resources.
                    final Resources resources = getResources();
                    // Build expanded playlist.
                    if (resources != null) {
                        // Stored in a field, so onStartCommand and onDestroy can cancel it from
                        // the main thread while build runs here.
                        expander = new Playlist.PlaylistBuilder(playlistToExpand.id,
                                                                 playlistToExpand.name);
                        //noinspection ConstantConditions
                        if (expander != null) {
                            // A missing extra gives id 0, which getStringArray rejects with
                            // Resources.NotFoundException.
                            final String[] files = resources.getStringArray(filesId);
                            final String[] titles = resources.getStringArray(titlesId);
                            final String[] descriptions = resources.getStringArray(descriptionsId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesId);
                            expander.folder = playlistToExpand.folder;
                            expander.baseUrl = playlistToExpand.baseUrl;
                            // The name passed to the constructor is replaced by the
                            // playlist's creatorName.
                            expander.ownerClassName = playlistToExpand.creatorName;
                            expander.extras = playlistToExpand.extras;
                            expandedPlaylist =
                                    expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked after building and takes priority, so a built playlist
                // is discarded.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                // Broadcast successfully expanded playlist.
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before currentPlaylist is replaced and before the
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // Broadcast expanded playlist
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, SAVE and later EXPAND intents use the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Save if requested.
                    if (saveAfterExpanding) {
                        // This runs after the EXPANDED broadcast, so status goes on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else { // Broadcast failure to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) { // Save playlist
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, savePlaylist broadcasts an ERROR_SAVING error.
                Playlist playlistToSave = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here.  Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Used to cancel operations.
     *
     * @param intent    intent containing action.
     * @param flags     flags.
     * @param startId   start id.
     * @return  service return value.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker thread is busy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancelled is never reset, so this instance reports every later load or expansion
                // as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStorage.TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Queues the intent for onHandleIntent on the worker thread. CANCEL reaches it too and is
        // ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from a file.
     *
     * @param fileName      name of the file to load.
     * @param maxAgeMillis  maximum allowed cached playlist age (no limit if not positive).
     * @return {@code Playlist} if loaded, {@code null} if cancelled, stale, missing or unreadable.
     */
    @Nullable
    private Playlist loadPlaylist(@NonNull final String fileName,
                                  final long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in a field, so onStartCommand and onDestroy can mark it CANCELLED during open or
        // build.
        loader = new Playlist.PlaylistStorage();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from the moment loading
                // started.
                final long now = System.currentTimeMillis();
                loader.open(this, fileName);
                // Nothing to build if loading was cancelled or failed.
                if (loader.isCancelled() || loader.hasError()) {
                    // The caller checks isCancelled to report cancellation.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Get age of cached playlist and return null if it's stale.
                final long ageMillis = now - loader.timestamp;
                // && binds tighter than ||. A future timestamp gives a negative age and counts
                // as stale. Example: max 86,400,000 and age 3,600,000 is fresh, while age
                // 90,000,000 is stale.
                if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // This is called before onHandleIntent sets currentPlaylist and sends the
                    // LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            } catch (final FileNotFoundException exception) {
                // Caught before its superclass IOException, so a missing file gets NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns current, expanded, loaded, or saved playlist.
     *
     * @return  current playlist.
     */
    @Nullable
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets current playlist.
     *
     * @param newPlaylist   playlist to declare as current.
     */
    static void setCurrentPlaylist(@NonNull final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Saves playlist to storage.
     *
     * @param playlist  playlist to save.
     * @param fileName  file specification (file name).
     */
    private void savePlaylist(@Nullable final Playlist playlist,
                              @Nullable final String fileName) {
        boolean saved = false;
        // A null playlist or a null or empty name skips writing and falls through to the error
        // broadcast below.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader. With status SAVING, onDestroy will not cancel it.
            loader = new Playlist.PlaylistStorage(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, fileName);
                // Set before the broadcast, so the success path never also sends an error.
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                // Broadcast the saved file name.
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException exception) {
                // The exception is only logged. saved stays false, so the error is broadcast
                // below.
                exception.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Broadcast an error condition.
     *
     * @param fileName      file name (if loading or saving fails).
     * @param playlistId    play list id (if expansion fails).
     */
    private void broadcastError(@Nullable final String fileName,
                                @Nullable  final String playlistId) {
        // Broadcast info if loading or saving fails
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at call time, so callers must set it before calling.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * Sets current status in memory and in preferences.
     *
     * @param newStatus     new status.
     */
    private void setStatus(@NonNull final PlaylistStatus newStatus) {
        // A volatile field, because onDestroy reads it on the main thread.
        status = newStatus;
        final SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME,
                                     Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Indicates whether playlist manager is currently expanding playlist.
     *
     * @param context   context associated with status.
     * @return  true or false in accordance with status.
     */
    static boolean isExpanding(@NonNull final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether playlist manager is currently loading or expanding playlist.
     *
     * @param context   context associated with status.
     * @return  true or false in accordance with status.
     */
    static boolean isActive(@NonNull final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether playlist manager is currently saving or expanding playlist.
     *
     * @param context   context associated with status.
     * @return  true or false in accordance with status.
     */
    static boolean isSaving(@NonNull final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving here.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
