package com.fenvator.laguinkachristiemp3offline;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The songs of one cache file by URL, oldest first. Past its capacity the oldest item is dropped
 * and its file deleted. Its file form is one line an item: URL, path, temp path, size, status and
 * enabled, separated by tabs.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String url, String path, boolean success);
    }

    /**
     * A capacity of 0 keeps no item, so this map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheListener.CacheStatusCallback statusListener;
    public CacheDeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) return false;
            File file = new File(eldest.getValue().path);
            // A map of capacity 0 owns no file.
            if (capacity > 0 && file.exists()) {
                boolean deleted = file.delete();
                CacheDeleteListener listener = deleteListener;
                if (listener != null) listener.onDeleted(eldest.getKey(), file.getPath(), deleted);
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The other map's entries win: they are the newer edits.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> newer;
        synchronized (other) {
            newer = new LinkedHashMap<String, CacheItem>(other.items);
        }
        items.putAll(newer);
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "com.fenvator.laguinkachristiemp3offline/audio").getPath();
    }

    public String getItemPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) name = Integer.toHexString(url.hashCode());
        return new File(getCacheDirectory(), name).getPath();
    }

    public String generateTempPath(String url) {
        return getItemPath(url) + ".part";
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.path = getItemPath(url);
            items.put(url, item);
        }
        return item;
    }

    public void setItemStatus(String url, CacheItem.ItemStatus status) {
        synchronized (this) {
            item(url).status = status;
        }
        CacheListener.CacheStatusCallback listener = statusListener;
        if (listener != null) listener.onStatusChanged(url, status);
    }

    public synchronized boolean isItemCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.enabled;
    }

    public synchronized boolean hasLoadedItem(String url) {
        return items.containsKey(url);
    }

    public synchronized String getItemTempPath(String url) {
        CacheItem item = items.get(url);
        return item == null ? "" : item.tempPath;
    }

    public synchronized void setItemTempPath(String url, String tempPath) {
        item(url).tempPath = tempPath;
    }

    public synchronized void setItemEnabled(String url, boolean enabled) {
        item(url).enabled = enabled;
    }

    public synchronized void setItemSize(String url, int size) {
        item(url).size = size;
    }

    public void setItemSizeAndStatus(String url, int size, CacheItem.ItemStatus status) {
        setItemSize(url, size);
        setItemStatus(url, status);
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item == null ? CacheItem.empty() : item;
    }

    synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.path + "\t" + item.tempPath + "\t" + item.size + "\t"
                    + item.status.name() + "\t" + item.enabled + "\n");
        }
        writer.flush();
    }

    /**
     * Adds the items of a file written by write. A line of another form throws IOException.
     */
    void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            CacheItem item = new CacheItem();
            try {
                item.path = fields[1];
                item.tempPath = fields[2];
                item.size = Integer.parseInt(fields[3]);
                item.status = CacheItem.ItemStatus.valueOf(fields[4]);
                item.enabled = Boolean.parseBoolean(fields[5]);
            }
            catch (RuntimeException ex) {
                throw new IOException("Not a cache line: " + line, ex);
            }
            synchronized (this) {
                items.put(fields[0], item);
            }
        }
    }
}
