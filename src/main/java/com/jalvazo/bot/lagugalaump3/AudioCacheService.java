/*
 * Keeps the audio cache map for the current cache file and drives the worker services that
 * download, save, load and update it. Requests arrive as started-service actions or through the
 * bound ServiceHandle. Results return as local broadcasts from FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, and the service re-announces them as AudioCache.*
 * broadcasts. Shared state ties the paths together: currentKey names the live cacheMap, and
 * savingFile and loadingFile keep a save or load of the same key from starting twice.
 * pendingDownloads and activeDownloads pair each started download with one terminal event. When
 * the last download ends, a changed map is saved and the foreground notification is removed.
 */
package com.jalvazo.bot.lagugalaump3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.jalvazo.bot.lagugalaump3.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, through onStartCommand actions, and as a bound service, through
 * the ServiceHandle methods. Both paths act on the same live cacheMap.
 */
public class AudioCacheService extends Service implements ServiceHandle {
    /**
     * Assigned in onCreate. Every receiver registration and every outgoing broadcast goes through
     * this app-local bus, so nothing here can broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * The registry is static, so it is shared by every instance of the service and lives as long
     * as the process. Entries are keyed by cache file name, and the map is created lazily on the
     * first put with a non-empty key.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null or empty key is ignored. A null map removes the key's entry, which is how a
     * registration is dropped.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key!=null && key.length()>0) {
            if (cacheMaps==null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheMaps!=null) {
                if (map!=null)
                    cacheMaps.put(key, map);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before the registry exists, or when no map is
     * registered under the key.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap map = null;
        if (key!=null && key.length()>0) {
            if (cacheMaps!=null)
                map = cacheMaps.get(key);
        }
        return map;
    }

    /**
     * Turns the map's own delete results into DELETED or ERROR broadcasts, and the ERROR message
     * names the path. The listener is re-attached to every map the service adopts, in selectCache
     * and in the merge-load handler.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public final void onDelete(String fromUri, String toPath, boolean success) {
            if (success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Built at construction. onCreate replaces it only if it is the shared EMPTY instance, and
     * onCreate is where the status listener is attached.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Holds the URIs whose downloads this service started or saw begin. The set is created lazily
     * and set back to null whenever it empties, so null simply means nothing is pending, and
     * isPending handles that case.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented by every download() call that starts the downloader. Terminal events decrement
     * it, and at 0 the notification is removed and a changed map is saved.
     */
    private int activeDownloads;
    /**
     * Each field holds the key of the save or load in flight, or "" when idle. startSave and
     * loadFile refuse a second request for the same key, and the receivers act only on results
     * whose key matches, clearing the field afterwards.
     */
    private String savingFile, loadingFile;
    /**
     * If set, this listener gets each status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private Listener listener;

    /**
     * Both are wall-clock milliseconds. lastSaveTime is stamped when the saver reports SAVED, not
     * when the save starts. Example: a change at 1000 with the last save at 900 counts as unsaved,
     * and a SAVED received at 1200 makes it clean again.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * currentKey names the cache file the live map belongs to and stays "" until a file is
     * selected. pendingKey holds a key whose load waits for the running save to end, and the save
     * handlers load it once the save finishes.
     */
    private String currentKey = "", pendingKey = "";

    /**
     * Saves the live map under currentKey only when it has changed. startSave still drops the
     * request if currentKey is empty or already being saved.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(currentKey,cacheMap);
        }
    }

    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder notificationBuilder;
    /**
     * A single builder is reused, so progress updates rewrite the same notification instead of
     * stacking new ones. Its channel id must match the channel created in onCreate on API 26 and
     * above. setOnlyAlertOnce keeps repeated progress updates from re-alerting the user.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder==null) {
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
    private NotificationManager notificationManager;

    /**
     * Stores a persistent "notfound_<key>" flag in the private preferences. requestLoad reads the
     * flag and skips merge loads of that key from then on. apply() writes asynchronously, and an
     * empty or null key writes nothing.
     */
    private static void markNotFound(Context context, String key) {
        SharedPreferences sharedPreferences;
        if (key!=null && key.length()>0) {
            sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences!=null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the key. The map itself is put in the static registry under that key
     * before AudioCacheSaver starts as a foreground service. savingFile is set before the start,
     * so a repeat request for the same key is dropped until SAVED, CANCELLED or ERROR clears it.
     */
    private void startSave(String key, AudioCacheMap cacheMap) {
        if (key!=null && key.length()>0 && cacheMap!=null && !key.equals(savingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(key, cacheMap);
            intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME", key);
            savingFile = key;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Always saves the live map, whatever key is passed. switchFile relies on this to store the
     * outgoing map under the old key before it selects the new one.
     */
    private void saveFile(String key) {
        startSave(key,cacheMap);
    }

    /**
     * Starts a plain load, without MERGE_AND_DELETE. The loader receiver adopts the result only if
     * the key still equals currentKey when LOADED arrives. A pendingKey equal to this key is
     * cleared because its load is now underway.
     */
    final void loadFile(String key) {
        if (key!=null && key.length()>0 && !key.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME", key);
            loadingFile = key;
            startService(intent);
            if (key.equals(pendingKey))
                pendingKey = "";
        }
    }

    /**
     * If no map is registered for the key, a fresh empty map becomes live, is registered, and a
     * load from file is started to fill it. Otherwise the registered map is reused with this
     * service's listeners re-attached, and when mergeOld is set the outgoing live map's items are
     * merged into it.
     */
    private void selectCache(String key, boolean mergeOld) {
        AudioCacheMap map = getCacheMap(key);
        // In this branch mergeOld has no effect. When the plain load for this key finishes, the
        // LOADED handler calls selectCache(key, true) again, and that call merges the live map if
        // the key's registry entry has changed by then.
        if (map==null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = serviceListener;
            AudioCacheService.putCacheMap(key, cacheMap);
            loadFile(key);
        } else {
            map.mapListener = mapListener;
            map.statusListener = serviceListener;
            // The map != cacheMap check keeps a map from being merged into itself when the key's
            // map is already live.
            if (mergeOld && cacheMap!=null && map!=cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        // currentKey changes only after the live map has been replaced, so the receivers never see
        // the new key paired with the old map.
        currentKey = key;
    }

    /**
     * In-process clients get this service as a ServiceHandle through LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<ServiceHandle>(this);
    }

    /**
     * The order here matters. The broadcast manager is set first because every registration below
     * uses it. The notification channel exists before download() can call startForeground on API
     * 26 and above. Each receiver is registered once, guarded by its null field, and savingFile
     * and loadingFile start as "" so no stale guard blocks the first save or load.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel has low importance, is hidden on the lock screen, and has no badge, lights
        // or vibration. The id "audio_cache" is the same one used by getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // EMPTY is a shared sentinel instance, so the service swaps it for a map it owns before
        // attaching its listener.
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        // Every status change in the live map now marks it dirty and is broadcast; see
        // serviceListener.
        cacheMap.statusListener = serviceListener;

        if(fileDownloaderReceiver==null) {
            // All five downloader actions go to one receiver, which dispatches on the action
            // string.
            IntentFilter downloaderFilter = new IntentFilter("com.jalvazo.bot.lagugalaump3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.jalvazo.bot.lagugalaump3.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.jalvazo.bot.lagugalaump3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.jalvazo.bot.lagugalaump3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.jalvazo.bot.lagugalaump3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver!=null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
        }

        if(saverReceiver==null) {
            IntentFilter saverFilter = new IntentFilter("com.jalvazo.bot.lagugalaump3.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.jalvazo.bot.lagugalaump3.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.jalvazo.bot.lagugalaump3.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver!=null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Resetting the guard when the receiver is registered means no earlier save blocks
                // new ones.
                savingFile = "";
            }
        }

        if(loaderReceiver==null) {
            IntentFilter loaderFilter = new IntentFilter("com.jalvazo.bot.lagugalaump3.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.jalvazo.bot.lagugalaump3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.jalvazo.bot.lagugalaump3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.jalvazo.bot.lagugalaump3.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver!=null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if(updaterReceiver==null) {
            IntentFilter filter = new IntentFilter("com.jalvazo.bot.lagugalaump3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.jalvazo.bot.lagugalaump3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.jalvazo.bot.lagugalaump3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver!=null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service,
     * and any unknown action is also ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.jalvazo.bot.lagugalaump3.AudioCache.action.START")) {
            // NOP
        } else if (action.equals("com.jalvazo.bot.lagugalaump3.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentKey. If both are empty, startSave
            // drops the request.
            if ((key==null || key.length()==0) && currentKey!=null && currentKey.length()>0)
                key = currentKey;
            // With ONLY_IF_CHANGED true, the save runs only when a change is newer than the last
            // confirmed save. When the extra is false or absent, the save always runs.
            if (!intent.getBooleanExtra("com.jalvazo.bot.lagugalaump3.extra.ONLY_IF_CHANGED", false) || hasChanges())
                saveFile(key);
        } else if (action.equals("com.jalvazo.bot.lagugalaump3.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME");
            if ((key==null || key.length()==0) && currentKey!=null && currentKey.length()>0)
                key = currentKey;
            loadFile(key);
        } else if (action.equals("com.jalvazo.bot.lagugalaump3.AudioCache.action.SET_ITEM")) {
            // NOP
        } else if (action.equals("com.jalvazo.bot.lagugalaump3.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI");
            // OVERWRITE from the request becomes download()'s force argument.
            boolean overwrite = intent.getBooleanExtra("com.jalvazo.bot.lagugalaump3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.jalvazo.bot.lagugalaump3.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.jalvazo.bot.lagugalaump3.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.jalvazo.bot.lagugalaump3.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI");

            deleteCached(fromUri);
        }
        // The system will not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Receivers are unregistered before the final save. This resets savingFile, so saveIfChanged
     * can start a save even for a key that was already being saved, and no SAVED result will reach
     * this instance.
     */
    @Override
    public void onDestroy() {
        if(fileDownloaderReceiver!=null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap!=null) {
            // The map may stay in the static registry after the service ends, so its callbacks
            // into this destroyed service are cut.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Forwards to the live map and does nothing once onDestroy has cleared it. The other
     * ServiceHandle setters below follow the same pattern.
     */
    @Override
    public void setStatus(String fromUri, Status status) {
        if (cacheMap!=null)
            cacheMap.setStatus(fromUri, status);
    }

    @Override
    public void setAvailable(String fromUri, boolean available) {
        if (cacheMap!=null)
            cacheMap.setAvailable(fromUri, available);
    }

    /**
     * The playback position is stored in the map as the item's progress.
     */
    @Override
    public void setPlaybackPosition(String fromUri, int progress) {
        if (cacheMap!=null)
            cacheMap.setProgress(fromUri, progress);
    }

    /**
     * Each status change marks the map dirty by moving lastChangeTime past lastSaveTime. It then
     * broadcasts STATUS_CHANGE and tells the bound listener, if one is set.
     */
    private ServiceHandle.Listener serviceListener = new ServiceHandle.Listener() {
        public final void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (listener!=null)
                listener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Adding the same URI twice leaves one entry, because the collection is a set.
     */
    private void addPending(String toAdd) {
        if (pendingDownloads ==null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(toAdd);
    }

    /**
     * Safe to call when the set is null or the URI is null.
     */
    boolean isPending(String what) {
        return (pendingDownloads !=null && what!=null && pendingDownloads.contains(what));
    }

    /**
     * Same as the full download() with no forced re-download and no autoplay.
     */
    @Override
    public boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file still exists
     * (ALREADY_IN_CACHE is broadcast and the status set to READY), or when a new download is
     * started. Returns false when there is no map, the URI is empty, or no network is connected.
     * Example: if a cached entry's file was deleted externally, exists() fails and the method
     * falls through to a fresh download.
     */
    public boolean download(String fromUri, boolean force, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        // A second request for a URI already in flight reports success without starting another
        // downloader.
        if (isPending(fromUri)) {
            result = true;
        } else {
            if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
                String path;

                // force skips this cache check entirely, so a cached file is downloaded again.
                if (!force && cacheMap.isCached(fromUri)) {
                    path = cacheMap.getFilePath(fromUri);
                    File file = new File(path);
                    if (file.exists()) {
                        cacheMap.setStatus(fromUri, Status.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.jalvazo.bot.lagugalaump3.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI", fromUri);
                        intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.TO_PATH", path);

                        broadcastManager.sendBroadcast(intent);

                        result = true;
                    }
                }

                // The notification is built and startForeground is called before the downloader
                // starts. activeDownloads is incremented once per started download, and one
                // terminal event later decrements it.
                if (!result && NetworkState.isConnected()) {
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);

                    // Setting QUEUED goes through the status listener, so the map is marked dirty
                    // and STATUS_CHANGE is broadcast before the download begins.
                    cacheMap.setStatus(fromUri, Status.QUEUED);

                    // Makes sure the cache directory exists before a path is created inside it.
                    File file = new File(cacheMap.getDirectory());
                    file.mkdirs();
                    // The path is recorded in the map first, so TO_PATH below is read back from
                    // the map.
                    path = cacheMap.createPath(fromUri);
                    cacheMap.setPath(fromUri, path);

                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI", fromUri);
                    intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                    intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file that was live when it started. The
                    // receivers compare this tag with currentKey: if the user has switched files
                    // in the meantime, DOWNLOADED is routed to AudioCacheUpdater for the tagged
                    // file.
                    intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.AUDIO_CACHE_FILENAME", currentKey);
                    intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The downloader is always told not to overwrite, even when force is true.
                    // Here force only bypasses the cache check above.
                    intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.OVERWRITE", false);
                    List<String> types = new ArrayList<>();
                    types.add("text/html");
                    intent.putStringArrayListExtra("com.jalvazo.bot.lagugalaump3.extra.UNACCEPTABLE_MIME_TYPES", (ArrayList<String>) types);
                    startService(intent);

                    // Marked pending after the downloader has been started.
                    addPending(fromUri);
                    result = true;
                }
            }

        }
        return result;
    }

    /**
     * Starts a merge load of another cache file into the live map. The load is skipped when the
     * key is flagged not-found or equals currentKey. The loader receiver's MERGE_AND_DELETE branch
     * does the merge, deletes the merged file and flags the key, so the same file is never merged
     * twice.
     */
    @Override
    public void requestLoad(String key) {
        if (key.length()>0) {
            boolean notFound = false;
            if (key != null && key.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null)
                    notFound = sharedPreferences.getBoolean("notfound_" + key, false);
            }
            // MERGE_AND_DELETE marks the result for the merge branch of the loader receiver.
            // Unlike loadFile, this path neither uses nor sets the loadingFile guard.
            if (!notFound && !key.equals(currentKey)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME", key);
                intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switching to the current key does nothing. If no key is selected yet, the new key is adopted
     * and the live, unnamed map is merged into it. Otherwise the outgoing map is registered and
     * saved under its old key, and the new key is selected without merging.
     */
    @Override
    public void switchFile(String key) {
        if (key.length()>0) {
            if (cacheMap != null) {
                if (key.equals(currentKey))
                    return;
                // Items gathered before any file was chosen are carried into the first chosen
                // file, not lost.
                if (currentKey == null || currentKey.length() <= 0) {
                    selectCache(key, true);
                    return;
                }
                // The outgoing map is registered so the saver can look it up by the old key, and
                // so a later switch back reuses it from memory.
                putCacheMap(currentKey, cacheMap);
                saveFile(currentKey);
            }
            // Also reached when cacheMap is null; then there is no outgoing map to save.
            selectCache(key, false);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items can be cancelled. This method just asks FileDownloader to
     * stop; pending and counter bookkeeping happens when its CANCELLED broadcast arrives.
     */
    @Override
    public void cancelDownload(String fromUri) {
        if (cacheMap!=null && fromUri!=null && fromUri.length()>0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status==CacheItem.Status.QUEUED || status==CacheItem.Status.DOWNLOADING) {
                Intent cancelDownload = new Intent("com.jalvazo.bot.lagugalaump3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelDownload.putExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI", fromUri);
                cancelDownload.putExtra("com.jalvazo.bot.lagugalaump3.extra.TIMESTAMP", System.currentTimeMillis());
                cancelDownload.putExtra("com.jalvazo.bot.lagugalaump3.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(cancelDownload);
            }
        }
    }

    /**
     * Returns true whenever the map lists the URI as cached, even if the path is empty or the
     * deletion later fails. The outcome arrives as a DELETED or ERROR broadcast. The entry stays
     * in the map, marked unavailable with status READY.
     */
    @Override
    public boolean deleteCached(final String fromUri) {
        boolean result = false;

        if (cacheMap!=null && fromUri!=null && fromUri.length()>0) {
            if(cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getFilePath(fromUri);

                if (path!=null && path.length()>0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback runs later and updates the map the item was deleted from.
                        final AudioCacheMap map = cacheMap;
                        DeleteTask task = new DeleteTask(new DeleteTask.Callback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    map.setAvailable(fromUri, false);
                                    map.setStatus(fromUri, Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else
                                    broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        task.execute(path);
                    } else {
                        cacheMap.setAvailable(fromUri, false);
                        cacheMap.setStatus(fromUri, Status.READY);
                    }
                }
                result = true;
            }
        }

        return result;
    }

    /**
     * The lookups below return neutral values once the map has been cleared: an empty item, false,
     * or "".
     */
    @Override
    public CacheItem getCacheItem(String fromUri) {
        return cacheMap!=null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public boolean containsItem(String fromUri) {
        return cacheMap!=null ? cacheMap.contains(fromUri) : false;
    }

    @Override
    public boolean isCached(String fromUri) {
        return cacheMap!=null ? cacheMap.isCached(fromUri) : false;
    }

    @Override
    public String getFilePath(String fromUri) {
        return cacheMap!=null ? cacheMap.getFilePath(fromUri) : "";
    }

    /**
     * The status is sent as the enum constant's name, and the URI goes under FILE, not FROM_URI.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.jalvazo.bot.lagugalaump3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.STATUS", status.name());
        intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FILE", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jalvazo.bot.lagugalaump3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jalvazo.bot.lagugalaump3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI", fromUri);
        intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);

    }

    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.jalvazo.bot.lagugalaump3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME", key);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.jalvazo.bot.lagugalaump3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME", file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a message for the user. The no-argument form below sends only an empty FILE, and it
     * is used for saver and loader failures and for downloader errors without a message.
     */
    final void broadcastError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.jalvazo.bot.lagugalaump3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FILE", file);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.jalvazo.bot.lagugalaump3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Feeds FileDownloader results into the live map. An event is applied to the map when it is
     * tagged with currentKey or when the map already holds the URI. Downloads tagged with another
     * file are only released from pending, or handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This is the cache file name attached by download() or cancelDownload(), read back
            // from the downloader's broadcast.
            String file = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.AUDIO_CACHE_FILENAME");
            String fromUri, toPath;
            boolean currentFile = file!=null && file.equals(currentKey);
            // This branch has no return, but the action checks that follow cannot match, so
            // control simply passes through.
            if ("com.jalvazo.bot.lagugalaump3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (currentFile || cacheMap.contains(fromUri))) {
                    toPath = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, Status.DOWNLOADING);
                    // Marks the URI pending even if download() here did not start it. In that case
                    // the later terminal event decrements a counter that was never incremented,
                    // and the clamp to 0 absorbs it.
                    addPending(fromUri);

                    Intent newIntent = new Intent();
                    newIntent.setAction("com.jalvazo.bot.lagugalaump3.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI", fromUri);
                    newIntent.putExtra("com.jalvazo.bot.lagugalaump3.extra.TO_PATH", toPath);

                    broadcastManager.sendBroadcast(newIntent);
                }
            }
            // For the live map, the item is marked available and DOWNLOADED, autoplay fires, the
            // URI leaves pending, DOWNLOADED is re-broadcast, and the download is counted down.
            // Downloads tagged with another file are handed on to AudioCacheUpdater.
            if ("com.jalvazo.bot.lagugalaump3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    if (currentFile || cacheMap.contains(fromUri)) {
                        toPath = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.TO_PATH");

                        cacheMap.setAvailable(fromUri, true);
                        cacheMap.setStatus(fromUri, Status.DOWNLOADED);

                        // A cancelled PendingIntent is swallowed, so autoplay is simply skipped.
                        if (intent.getBooleanExtra("com.jalvazo.bot.lagugalaump3.extra.AUTOPLAY", false)) {
                            PendingIntent act = intent.getParcelableExtra("com.jalvazo.bot.lagugalaump3.extra.AUTOPLAY_INTENT");
                            if (act!=null)
                                try {
                                    act.send();
                                } catch (PendingIntent.CanceledException ex) {}
                        }
                        // Must be computed before the URI is removed from pending, because
                        // isPending would return false afterwards.
                        boolean needSave = currentFile || isPending(fromUri);

                        if(pendingDownloads !=null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // When the last active download ends, a changed map is saved and
                        // stopForeground(true) removes the progress notification. Example: with
                        // two downloads active, the first end leaves 1 and the second reaches 0,
                        // triggering the save.
                        if (needSave) {
                            activeDownloads--;
                            if (activeDownloads<=0) {
                                activeDownloads=0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs independently of the branch above. A download tagged with another
                    // file whose URI the live map also holds updates both the live map and,
                    // through the updater, the tagged file.
                    if (!currentFile) {
                        toPath = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.TO_PATH");

                        // the download belongs to another cache file: let the updater record it there
                        if (file!=null && !file.isEmpty() &&
                                fromUri!=null && !fromUri.isEmpty() &&
                                toPath!=null && !toPath.isEmpty()) {

                            Intent updateCache = new Intent("com.jalvazo.bot.lagugalaump3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // All the downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT,
                            // are copied into the update request. The three puts that follow then
                            // set the file, key and path explicitly.
                            if (intent!=null)
                                updateCache.putExtras(intent.getExtras());
                            updateCache.putExtra("com.jalvazo.bot.lagugalaump3.extra.AUDIO_CACHE_FILENAME", file);
                            updateCache.putExtra("com.jalvazo.bot.lagugalaump3.extra.KEY", fromUri);
                            updateCache.putExtra("com.jalvazo.bot.lagugalaump3.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateCache);
                        }
                    }
                }
                return;
            }
            // Only updates the shared notification. The map status is not changed here.
            if ("com.jalvazo.bot.lagugalaump3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (currentFile || cacheMap.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.jalvazo.bot.lagugalaump3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.jalvazo.bot.lagugalaump3.extra.TOTAL_BYTES", 0);
                    toPath = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.TO_PATH");
                    // The text shows just the file name, taken after the last '/' or, failing
                    // that, after the last '\'. Example: "/data/cache/abc.mp3" becomes "abc.mp3",
                    // and a path with no separator is shown whole.
                    String text = "";
                    if(toPath!=null) {
                        int index = toPath.lastIndexOf('/');
                        if(index<0) index = toPath.lastIndexOf('\\');
                        if(index>=0) toPath = toPath.substring(index+1);
                        text = toPath;
                    }
                    // The byte counts are cast to int for setProgress, and a missing extra
                    // defaults to 0.
                    NotificationCompat.Builder builder = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int) totalBytes, (int) progressBytes, false);
                    Notification notification = builder.build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.jalvazo.bot.lagugalaump3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (currentFile || cacheMap.contains(fromUri) || isPending(fromUri))) {
                    // A download started under another cache file is released, but its status
                    // stays out of this map.
                    if (currentFile || cacheMap.contains(fromUri))
                        cacheMap.setStatus(fromUri, Status.CANCELLED);

                    // Releases the download when it was tagged with the live file or is pending
                    // here. The counter is clamped at 0, so extra terminal events cannot push it
                    // negative.
                    if ((currentFile || isPending(fromUri))) {
                        if(pendingDownloads !=null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads<=0) {
                            activeDownloads=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // Mirrors the CANCELLED handling above, but sets ERROR and reports the failure.
            if ("com.jalvazo.bot.lagugalaump3.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (currentFile || cacheMap.contains(fromUri) || isPending(fromUri))) {
                    if (currentFile || cacheMap.contains(fromUri))
                        cacheMap.setStatus(fromUri, Status.ERROR);
                    // Forwards the downloader's message when there is one; otherwise it sends the
                    // generic error with an empty FILE.
                    String errorMessage = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.ERROR_MESSAGE");
                    if (errorMessage!=null && errorMessage.length()>0) {
                        Intent newIntent = new Intent();
                        newIntent.setAction("com.jalvazo.bot.lagugalaump3.AudioCache.broadcast.ERROR");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.jalvazo.bot.lagugalaump3.extra.ERROR_MESSAGE", errorMessage);
                        newIntent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FILE", fromUri);

                        broadcastManager.sendBroadcast(newIntent);
                    } else
                        broadcastError();

                    if ((currentFile || isPending(fromUri))) {
                        if(pendingDownloads !=null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads<=0) {
                            activeDownloads=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of saves started by startSave. A result is used only if its FILENAME matches
     * savingFile, and all others are ignored. On SAVED, CANCELLED or ERROR the guard is cleared,
     * and any load waiting in pendingKey starts, since it waits only for the save to end, not for
     * it to succeed.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;

            if ("com.jalvazo.bot.lagugalaump3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME");
                if (key!=null && key.equals(savingFile)) {
                    // Stamped on confirmation. Changes made while the save was running count as
                    // saved from here on.
                    lastSaveTime = System.currentTimeMillis();
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.jalvazo.bot.lagugalaump3.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME", key);

                    broadcastManager.sendBroadcast(newIntent);

                    savingFile = "";

                    // loadFile already clears pendingKey when it starts that key. Clearing it
                    // again covers the case where loadFile refuses because the key is already
                    // loading.
                    if (pendingKey!=null && pendingKey.length()>0) {
                        AudioCacheService.this.loadFile(pendingKey);
                        pendingKey = "";
                    }
                }
                return;
            }
            if ("com.jalvazo.bot.lagugalaump3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME");
                if (key!=null && key.equals(savingFile)) {
                    broadcastCancelled(key);
                    savingFile = "";
                    if (pendingKey!=null && pendingKey.length()>0) {
                        loadFile(pendingKey);
                        pendingKey = "";
                    }
                }
                return;
            }
            if ("com.jalvazo.bot.lagugalaump3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME");
                if (key!=null && key.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingKey!=null && pendingKey.length()>0) {
                        loadFile(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. With MERGE_AND_DELETE, as started by requestLoad, another file's map
     * is merged into the live one and then removed. Without it, as started by loadFile, the loaded
     * map becomes live only if its key is still currentKey.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;

            if ("com.jalvazo.bot.lagugalaump3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                key = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.jalvazo.bot.lagugalaump3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean found = false;
                        File file;
                        // Only a key other than the live one can be merged. The loaded map must
                        // also be in the registry under the key, or nothing happens.
                        if (!key.equals(currentKey)) {
                            AudioCacheMap savedCache = getCacheMap(key);
                            if (savedCache!=null) {
                                savedCache.mapListener = mapListener;
                                savedCache.statusListener = serviceListener;

                                // The loaded map becomes the live map, and the previous live map's
                                // items are merged into it.
                                if (savedCache != cacheMap && cacheMap != null)
                                    savedCache.mergeFrom(cacheMap);
                                cacheMap = savedCache;

                                // The combined map is registered under the live key, not the
                                // loaded one, so it is saved as the current file. Example: with
                                // currentKey "a" and requestLoad("b"), "b"'s items end up in the
                                // map saved as "a".
                                putCacheMap(currentKey, cacheMap);

                                // the merged file is no longer needed
                                file = getFileStreamPath(key);
                                // getFileStreamPath resolves the key inside the app's private
                                // files directory, and DeleteTask removes that file. The deletion
                                // result is not used.
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    DeleteTask oldTask = new DeleteTask(new DeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean success) {

                                        }
                                    });
                                    oldTask.execute(path);
                                }

                                // Flagging the key stops requestLoad from merging it again, and
                                // dropping its registry entry frees the merged map.
                                markNotFound(AudioCacheService.this, key);
                                if (key!=null && key.length()>0 && cacheMaps!=null)
                                    cacheMaps.remove(key);
                                found = true;
                            }
                        }

                        // Marking the map dirty makes the next save write the merged contents
                        // under currentKey.
                        if (found) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else if (key.equals(currentKey)) {
                        // Goes through selectCache so listeners are re-attached and the live map
                        // is merged into the loaded one.
                        selectCache(key, true);

                        if (currentKey.equals(pendingKey))
                            pendingKey = "";

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(key);

                        // A LOADED for a key that is neither current nor loading is ignored
                        // entirely.
                        loadingFile = "";
                    } else if (key.equals(loadingFile))
                        loadingFile = "";
                }
                return;
            }
            // Only the load tracked by loadingFile is reported as cancelled.
            if ("com.jalvazo.bot.lagugalaump3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME");
                if (key!=null && key.equals(loadingFile)) {
                    broadcastCancelled(key);
                    loadingFile = "";
                }
                return;
            }
            // A missing file for a merge load is flagged so that later requestLoad calls skip it.
            // For a plain load in flight, the generic error is broadcast instead.
            if ("com.jalvazo.bot.lagugalaump3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                key = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.jalvazo.bot.lagugalaump3.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, key);
                else if (key!=null && key.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }
            if ("com.jalvazo.bot.lagugalaump3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.jalvazo.bot.lagugalaump3.extra.MERGE_AND_DELETE", false);
                // Merge-load errors are dropped without flagging the key, so a later requestLoad
                // will try the same file again.
                if (mergeAndDelete)
                    return;
                if (key!=null && key.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished under another cache file.
     * These broadcasts identify the download by KEY, which is the URI, and the stored path by
     * PATH.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key, path;

            // Autoplay and the DOWNLOADED broadcast happen whether or not the URI is pending. Only
            // a pending URI is released and counted down.
            if ("com.jalvazo.bot.lagugalaump3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.KEY");
                if (key!=null && key.length()>0) {
                    path = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.PATH");

                    if (intent.getBooleanExtra("com.jalvazo.bot.lagugalaump3.extra.AUTOPLAY", false)) {
                        PendingIntent act = intent.getParcelableExtra("com.jalvazo.bot.lagugalaump3.extra.AUTOPLAY_INTENT");
                        if (act!=null)
                            try {
                                act.send();
                            } catch (PendingIntent.CanceledException ex) {}
                    }

                    if(isPending(key)) {
                        if(pendingDownloads !=null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads<=0) {
                            activeDownloads=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            // A cancel or error ends the pending download here. The counter drops the same way,
            // but nothing is broadcast to clients.
            if ("com.jalvazo.bot.lagugalaump3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.KEY");
                if (key!=null && key.length()>0) {
                    if(isPending(key)) {
                        if(pendingDownloads !=null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads<=0) {
                            activeDownloads=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // Handled exactly like CANCELLED.
            if ("com.jalvazo.bot.lagugalaump3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.KEY");
                if (key!=null && key.length()>0) {
                    if(isPending(key)) {
                        if(pendingDownloads !=null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads<=0) {
                            activeDownloads=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

        }
    }
}
