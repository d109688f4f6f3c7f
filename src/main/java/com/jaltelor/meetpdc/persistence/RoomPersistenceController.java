/*
 * Backs PersistenceController with a Room database stored as cache-db.
 */
package com.jaltelor.meetpdc.persistence;

import android.content.Context;

import androidx.room.Room;

import com.jaltelor.meetpdc.persistence.Room.CacheDatabase;
import com.jaltelor.meetpdc.persistence.Room.CacheElement;

public class RoomPersistenceController implements PersistenceController {

    private CacheDatabase database;

    public RoomPersistenceController(Context context) {
        // Built without allowMainThreadQueries, so Room rejects queries made on the main thread;
        // callers must run them on other threads.
        database = Room.databaseBuilder(context.getApplicationContext(), CacheDatabase.class, "cache-db").build();
    }

    @Override
    public CacheElement getCacheElement(String uri) {
        return database.cacheElementDao().get(uri);
    }

    @Override
    public void saveCacheElement(CacheElement cacheElement) {
        database.cacheElementDao().insert(cacheElement);
    }

    @Override
    public void closeDB() {
        // The database cannot be used after this.
        database.close();
    }
}
