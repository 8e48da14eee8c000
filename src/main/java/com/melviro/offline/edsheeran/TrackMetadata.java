/*
 * A mutable result record; description starts as "" so callers need no null test on it.
 */
package com.melviro.offline.edsheeran;

/**
 * What a track's info task found. The numbers are the columns of a SHOUTcast server's 7.html
 * status page; online is its stream status (1 up, 0 down) and description its song title.
 */
class TrackMetadata {
    /**
     * One shared instance: writing its fields changes what every caller of empty() gets.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int online;
    int currentListeners;
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String description = "";

    /**
     * The screen tests for this very object to show the title alone.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getDescription() {
        return description;
    }
}
