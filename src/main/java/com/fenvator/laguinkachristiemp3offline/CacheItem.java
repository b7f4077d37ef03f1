package com.fenvator.laguinkachristiemp3offline;

/**
 * One song in an AudioCacheMap: where its file lives, its download state and whether it counts
 * as cached.
 */
public class CacheItem {

    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    String tempPath = "";
    int size;
    ItemStatus status = ItemStatus.READY;
    /**
     * Only an enabled item counts as cached. A deleted song stays in the map, disabled.
     */
    boolean enabled;

    /**
     * A new item that belongs to no map, returned where there is nothing to look up.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
