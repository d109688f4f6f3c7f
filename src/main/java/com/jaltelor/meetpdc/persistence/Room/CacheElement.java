/*
 * Room row for one cached item, keyed by its uri; length and date are kept as text.
 */
package com.jaltelor.meetpdc.persistence.Room;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class CacheElement {
    @PrimaryKey
    @NonNull
    public String uri = "";
    public String version;
    public String contentType;
    public String platformId;
    public String contentLength;
    /**
     * Synchronizer writes it as milliseconds since the epoch at save time.
     */
    public String date;
    public boolean shareable;
}
