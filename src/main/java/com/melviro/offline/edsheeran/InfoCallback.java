/*
 * Callback that receives a track's info once it has loaded.
 */
package com.melviro.offline.edsheeran;

interface InfoCallback {
    void onInfoLoaded(TrackInfo trackInfo);
}
