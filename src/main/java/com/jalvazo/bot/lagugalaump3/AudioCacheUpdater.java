package com.jalvazo.bot.lagugalaump3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: records a download (KEY, at PATH) in the cache file AUDIO_CACHE_FILENAME that
 * is not AudioCacheService's current one: in its registered map, else in the map read from the
 * file, then saves the file. Answers SAVED or ERROR with the request's extras, AUTOPLAY and
 * AUTOPLAY_INTENT among them. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, file);
                } catch (FileNotFoundException ex) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.PATH"));
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, file);
        } catch (Exception ex) {
            result = "ERROR";
        }
        Intent answer = new Intent("com.jalvazo.bot.lagugalaump3.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
