package com.jalvazo.bot.lagugalaump3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.putCacheMap under FILENAME to the app's file of
 * that name, then answers SAVED, or ERROR when there is no such map or the write fails. Started
 * as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String key = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(key);
        String result = "ERROR";
        if (map != null)
            try {
                map.save(this, key);
                result = "SAVED";
            } catch (IOException ex) {}
        Intent answer = new Intent("com.jalvazo.bot.lagugalaump3.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
