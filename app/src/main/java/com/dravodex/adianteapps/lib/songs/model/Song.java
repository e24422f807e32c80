package com.dravodex.adianteapps.lib.songs.model;

import java.io.Serializable;

/**
 * One song of a songs module; its fields come from the data service or from the songs table
 * column by column.
 */
public class Song implements Serializable {
    /**
     * Changing this value makes Song objects serialized with the old value unreadable.
     */
    private static final long serialVersionUID = -4530284749917322391L;

    /**
     * These are markers a download page may set on a song. This class tests only for REMOVE, and
     * the comparison is case-sensitive.
     */
    public static final String INCREMENTAL_TYPE_ADD = "ADD";
    public static final String INCREMENTAL_TYPE_REMOVE = "REMOVE";
    public static final String INCREMENTAL_TYPE_MODIFY = "MODIFY";

    private String id;
    private String title;
    private String url;
    private int position;
    private int durationSeconds;

    /**
     * Set only on songs read from a download page; it is not stored.
     */
    private transient String auxIncrementalType;

    /**
     * The marker is not a constructor argument, so a newly built Song is unmarked and counts as
     * kept.
     */
    public Song(String id, String title, String url, int position, int durationSeconds) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.position = position;
        this.durationSeconds = durationSeconds;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The address the song is streamed from.
     */
    public String getUrl() {
        return url;
    }

    public int getPosition() {
        return position;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setAuxIncrementalType(String auxIncrementalType) {
        this.auxIncrementalType = auxIncrementalType;
    }

    /**
     * Only an explicit REMOVE marker counts; an unset marker means the song is kept.
     */
    public boolean isIncrementalTypeRemove() {
        if (auxIncrementalType == null) {
            return false;
        }
        return INCREMENTAL_TYPE_REMOVE.equals(auxIncrementalType);
    }
}
