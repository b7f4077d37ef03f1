package com.fenvator.laguinkachristiemp3offline;

/**
 * Implemented by the owner of the cache in use, which hears of every item status change.
 */
public interface CacheListener {

    interface CacheStatusCallback {
        void onStatusChanged(String url, CacheItem.ItemStatus status);
    }
}
