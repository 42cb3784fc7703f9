/*
 * Downloads run on the IntentService worker thread, one queued request after another, while
 * onStartCommand runs on the main thread and records each CANCEL in the concurrent cancelled map,
 * which is the only state the two threads share. The worker checks that map before connecting and
 * after each buffer read. Each download that is not cancelled before it starts broadcasts
 * DOWNLOADING, then PROGRESS now and then, then one final DOWNLOADED, CANCELLED or ERROR.
 */
package com.jalvazo.bot.lagugalaump3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Every result broadcast carries
 * the request's extras, so AudioCacheService gets back its AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT. A CANCEL stops the downloads of its URI requested at or before its TIMESTAMP,
 * running or still queued.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.jalvazo.bot.lagugalaump3.FileDownloader.";
    private static final String EXTRA = "com.jalvazo.bot.lagugalaump3.extra.";

    /** URI to the TIMESTAMP of its latest CANCEL. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A CANCEL is noted at once, as it must reach a download that is running. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction()))
            cancelled.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A CANCEL stamped 200 stops requests stamped 150 or 200, but not one stamped 250, so a
     * request made after the cancel still runs.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelled.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent request, String result, Intent extras) {
        Intent intent = new Intent(PREFIX + "broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first, so a key also present in extras takes the value from
        // extras.
        intent.putExtras(request);
        if (extras != null)
            intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL also reaches this queue, but it was already handled in onStartCommand; only
        // requests without an action are downloads.
        if (intent == null || intent.getAction() != null)
            return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Stays DOWNLOADED unless the loop breaks on a cancel or an IOException is caught.
        String result = "DOWNLOADED";
        Intent extras = new Intent();
        HttpURLConnection connection = null;
        try {
            // Returns before the output file is opened, so there is nothing to delete and no
            // second broadcast; the outer finally still runs.
            if (isCancelled(fromUri, timestamp)) {
                broadcast(intent, "CANCELLED", null);
                return;
            }
            broadcast(intent, "DOWNLOADING", null);
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            // The MIME type is compared without its parameters, e.g. "; charset=utf-8".
            String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type))
                throw new IOException(type);

            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES may be -1.
            long total = connection.getContentLength(), done = 0, lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    // Checked after each read, so a running download stops within one 8192-byte
                    // buffer of the CANCEL.
                    if (isCancelled(fromUri, timestamp)) {
                        result = "CANCELLED";
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // at most two progress updates a second
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        broadcast(intent, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException ex) {
            result = "ERROR";
            // The message is the URI followed by, for example, "404 Not Found", or by the refused
            // MIME type itself.
            extras.putExtra(EXTRA + "ERROR_MESSAGE", fromUri + ": " + ex.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        // a partial file is not kept
        if (!result.equals("DOWNLOADED"))
            file.delete();
        // Sent after any partial file is deleted, so a listener told CANCELLED or ERROR finds no
        // leftover file at TO_PATH.
        broadcast(intent, result, extras);
    }
}
