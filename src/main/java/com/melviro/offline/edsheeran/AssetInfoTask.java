/*
 * Reads the tag and bitrate header from an asset's bytes for the track-info task; the stream
 * opened from the descriptor is closed by try-with-resources as soon as the read returns or
 * throws.
 */
package com.melviro.offline.edsheeran;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an asset audio file's tags and bitrate. The descriptor is closed when done.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetInfoTask(OnTrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    TrackMetadata read(AssetFileDescriptor afd) throws IOException {
        try (InputStream in = afd.createInputStream()) {
            return readAudioHeader(in, false);
        }
    }
}
