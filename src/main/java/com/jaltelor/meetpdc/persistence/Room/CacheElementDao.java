/*
 * Reads a cache row by uri and writes one, replacing any row with the same uri.
 */
package com.jaltelor.meetpdc.persistence.Room;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface CacheElementDao {
    /**
     * Returns null when no row has the uri.
     */
    @Query("SELECT * FROM CacheElement WHERE uri = :uri")
    CacheElement get(String uri);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(CacheElement cacheElement);
}
