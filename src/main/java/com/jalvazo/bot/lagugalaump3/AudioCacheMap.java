package com.jalvazo.bot.lagugalaump3;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: source URI to CacheItem, with the downloaded files in one directory on
 * external storage. Maps are shared with the saver, loader and updater threads, so every access
 * to the entries is synchronized.
 */
public class AudioCacheMap {

    /** Told when the map deletes a cached file itself. */
    public interface Listener {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Called on every status change; null for none. */
    ServiceHandle.Listener statusListener;
    Listener mapListener;

    private HashMap<String, CacheItem> items = new HashMap<>();
    private final String directory = new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();

    public AudioCacheMap(Listener mapListener) {
        this.mapListener = mapListener;
    }

    /** The entry of uri, made when there is none. */
    private synchronized CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        item(uri).state = status;
        ServiceHandle.Listener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    public void setAvailable(String uri, boolean available) {
        item(uri).downloaded = available;
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setPath(String uri, String path) {
        item(uri).fileName = path;
    }

    /**
     * The cached file of uri. The screens pass an entry's fileName instead of a URI: a string that
     * is no key is returned as it is.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : (uri != null ? uri : "");
    }

    public String getDirectory() {
        return directory;
    }

    /** A path in the directory that no file has yet, ending in the URI's file name. */
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        long stamp = System.currentTimeMillis();
        File file;
        do
            file = new File(directory, (stamp++) + "_" + name);
        while (file.exists());
        return file.getPath();
    }

    /**
     * Adds the entries of other, which win over this map's, except that an entry without its
     * download never replaces one with it. When both hold a download of the same URI in different
     * files, this map's file is deleted and mapListener told.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem mine = items.get(entry.getKey()), theirs = entry.getValue();
                if (mine != null && mine.downloaded && !theirs.downloaded)
                    continue;
                if (mine != null && mine.downloaded && !mine.fileName.equals(theirs.fileName))
                    delete(entry.getKey(), mine.fileName);
                items.put(entry.getKey(), theirs);
            }
        }
    }

    private void delete(final String uri, final String path) {
        new DeleteTask(new DeleteTask.Callback() {
            @Override
            public void onResult(boolean success) {
                if (mapListener != null)
                    mapListener.onDelete(uri, path, success);
            }
        }).execute(path);
    }

    /** Writes the entries to the app's file named key. */
    public synchronized void save(Context context, String key) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE));
        try {
            out.writeObject(items);
        } finally {
            out.close();
        }
    }

    /** Reads a map from the app's file named key; FileNotFoundException when there is none. */
    @SuppressWarnings("unchecked")
    public static AudioCacheMap load(Context context, String key) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(key));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.items = (HashMap<String, CacheItem>) in.readObject();
            return map;
        } finally {
            in.close();
        }
    }
}
