package com.jalvazo.bot.lagugalaump3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache map saved under FILENAME and registers it with AudioCacheService.putCacheMap
 * before answering LOADED; FILE_NOT_FOUND or ERROR otherwise. The request's extras, with
 * MERGE_AND_DELETE, come back in the answer.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra("com.jalvazo.bot.lagugalaump3.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(key, AudioCacheMap.load(this, key));
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (Exception ex) {
            result = "ERROR";
        }
        Intent answer = new Intent("com.jalvazo.bot.lagugalaump3.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
