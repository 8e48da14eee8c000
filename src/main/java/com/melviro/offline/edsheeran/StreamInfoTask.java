/*
 * Derives a live stream's server root from its address, fetches the 7.html status page with a
 * browser user agent, and turns its comma-separated counts into TrackMetadata. read does the
 * network work and hands the text to parse, which is static and works on a page string alone.
 * LoadCallback is the result interface that StreamInfoCallback implements.
 */
package com.melviro.offline.edsheeran;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server's 7.html page.
 */
class StreamInfoTask extends TrackInfoTask<String> {
    interface LoadCallback {
        void onSuccess(TrackMetadata trackData);

        void onFailure(String message, int errorCode);
    }

    StreamInfoTask(OnTrackInfoTaskListener listener) {
        super(listener);
    }

    @Override
    TrackMetadata read(String streamUri) throws IOException {
        // The status page sits at the root of the stream's server, whatever the stream's path.
        Uri uri = Uri.parse(streamUri);
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html").openConnection();
        // SHOUTcast answers other user agents with the stream itself instead of the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status other than 200 becomes an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Status page answered " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The page is one short line; 64 KB bounds a server that streams audio instead.
            for (int n; page.size() < 65536 && (n = in.read(buffer)) >= 0; ) {
                page.write(buffer, 0, n);
            }
            // ISO-8859-1 maps every byte to one character, so decoding never fails on stray bytes;
            // entities are decoded later in parse.
            return parse(page.toString("ISO-8859-1"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The page's text is "current listeners,stream status,peak listeners,max listeners,unique
     * listeners,bitrate,song title" inside html and body tags. The song title may hold commas and
     * HTML entities.
     */
    static TrackMetadata parse(String page) throws IOException {
        // Html.fromHtml strips the tags and decodes entities. The limit of 7 keeps commas inside
        // the title, so "5,1,9,100,7,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // Fewer than six commas means the text cannot be the status page.
        if (fields.length < 7) {
            throw new IOException("Not a 7.html status page: " + page);
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            // The stream status number is stored as-is in online.
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A non-numeric counter is rejected like a short page, and the page text is kept in
            // the message.
            throw new IOException("Not a 7.html status page: " + page, e);
        }
        metadata.description = fields[6].trim();
        return metadata;
    }
}
