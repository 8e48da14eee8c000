/*
 * Fetches a remote track over HTTP and passes the response body to TrackInfoTask's shared header
 * reader, whose TrackMetadata is returned as the result.
 */
package com.melviro.offline.edsheeran;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a remote audio file's tags and bitrate from the start of its download.
 */
class RemoteInfoTask extends TrackInfoTask<String> {
    RemoteInfoTask(OnTrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    TrackMetadata read(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // The 15-second connect and read limits stop a silent server from holding the task
        // indefinitely; a timeout surfaces as an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status other than 200 becomes an IOException, including 206 and any redirect the
            // connection does not follow itself.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server answered " + connection.getResponseCode());
            }
            // The server answered, so the file counts as online.
            return readAudioHeader(connection.getInputStream(), true);
        } finally {
            // Runs whether reading the header succeeded or threw, so the connection is released
            // either way.
            connection.disconnect();
        }
    }
}
