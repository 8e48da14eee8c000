/*
 * Three mutable tag strings with no logic; any of them may be null.
 */
package com.melviro.offline.edsheeran;

/**
 * A track's tags as InfoCallback receives them.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
