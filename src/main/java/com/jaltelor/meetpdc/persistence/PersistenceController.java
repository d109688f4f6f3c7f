/*
 * Storage of cache metadata rows by uri, with a call to close the store.
 */
package com.jaltelor.meetpdc.persistence;

import com.jaltelor.meetpdc.persistence.Room.CacheElement;

public interface PersistenceController {
    CacheElement getCacheElement(String uri);

    void saveCacheElement(CacheElement cacheElement);

    void closeDB();
}
