/*
 * Room database holding the CacheElement table, at schema version 1 with no exported schema.
 */
package com.jaltelor.meetpdc.persistence.Room;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {CacheElement.class}, version = 1, exportSchema = false)
public abstract class CacheDatabase extends RoomDatabase {
    public abstract CacheElementDao cacheElementDao();
}
