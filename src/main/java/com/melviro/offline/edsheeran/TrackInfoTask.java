/*
 * Subclasses supply read(), which runs once on the worker thread with the first execute()
 * argument. Its return value or thrown exception comes back on the main thread, where
 * onPostExecute routes it to the listener by type. The static readAudioHeader is one such reader
 * for MP3 input. It walks the ID3v2 frames for artist and title, then scans for the first Layer
 * III frame header to pick a bitrate from the two tables. readFully makes every fixed-length read
 * exact.
 */
package com.melviro.offline.edsheeran;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads one track's info on a background thread. A result reaches onSuccess and any exception
 * reaches onFail; a cancelled task reports nothing, so the screen can drop it with cancel(true).
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    /**
     * onFail gets the Exception object itself; onSuccess gets whatever read returned, null
     * included.
     */
    interface OnTrackInfoTaskListener {
        void onSuccess(Object result);

        void onFail(Object error);
    }

    // MPEG-1 and MPEG-2/2.5 Layer III bitrates in kbit/s, by the header's 4-bit index.
    private static final int[] MPEG1_BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] MPEG2_BITRATES = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

    private final OnTrackInfoTaskListener listener;

    TrackInfoTask(OnTrackInfoTaskListener listener) {
        this.listener = listener;
    }

    abstract TrackMetadata read(P source) throws Exception;

    @Override
    protected Object doInBackground(P... sources) {
        // Only sources[0] is read and extra execute() arguments are ignored. With no arguments at
        // all, the ArrayIndexOutOfBoundsException is caught and reported through onFail.
        try {
            return read(sources[0]);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            listener.onFail(result);
        } else {
            listener.onSuccess(result);
        }
    }

    /**
     * Reads an MP3 file's start: the ID3v2 artist and title become the description ("artist -
     * title", as a stream's song title reads) and the first Layer III frame gives the bitrate.
     * Only the tag and at most 64 KB after it are read.
     */
    static TrackMetadata readAudioHeader(InputStream in, boolean online) throws IOException {
        TrackMetadata metadata = new TrackMetadata();
        // Stored as 1 or 0 to fit TrackMetadata's int status column.
        metadata.online = online ? 1 : 0;
        byte[] head = readFully(in, 10);
        String artist = "";
        String title = "";
        // Byte 3 of an ID3v2 header is the major version. Tags below version 3 are not parsed, and
        // their bytes are left to the frame scan.
        int version = head[3];
        if (head[0] == 'I' && head[1] == 'D' && head[2] == '3' && version >= 3) {
            // The size in header bytes 6-9 is syncsafe and excludes the 10-byte header, so exactly
            // the tag body is read next.
            byte[] tag = readFully(in, syncsafe(head, 6));
            // Each frame is a 4-character id, a 4-byte size, 2 flag bytes and the body. A zero
            // byte where an id would start is padding and ends the scan.
            for (int pos = 0; pos + 10 <= tag.length && tag[pos] != 0; ) {
                String id = new String(tag, pos, 4, "ISO-8859-1");
                // v2.4 frame sizes are syncsafe and v2.3 sizes are plain big-endian. The bytes 00
                // 00 02 01 give 257 under v2.4 and 513 under v2.3.
                int size = version == 4 ? syncsafe(tag, pos + 4) : ((tag[pos + 4] & 0xff) << 24) | ((tag[pos + 5] & 0xff) << 16) | ((tag[pos + 6] & 0xff) << 8) | (tag[pos + 7] & 0xff);
                // A zero, negative or overrunning size stops the scan and keeps what was found so
                // far. A v2.3 size with its top bit set comes out negative.
                if (size <= 0 || pos + 10 + size > tag.length) {
                    break;
                }
                if ("TPE1".equals(id)) {
                    artist = textFrame(tag, pos + 10, size);
                } else if ("TIT2".equals(id)) {
                    title = textFrame(tag, pos + 10, size);
                }
                pos += 10 + size;
            }
            // After a tag, the next 4 bytes open the search window; without a tag, the window
            // starts from the first 4 header bytes.
            head = readFully(in, 4);
        }
        // Slides a 4-byte window to the first frame sync (11 set bits) of a Layer III frame.
        int word = ((head[0] & 0xff) << 24) | ((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8) | (head[3] & 0xff);
        // Up to 65536 more bytes are shifted in one at a time; end of stream stops early and
        // leaves bitrate at 0.
        for (int i = 0; i < 65536 && !isLayer3Header(word); i++) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            word = (word << 8) | b;
        }
        if (isLayer3Header(word)) {
            // Bits 19-20 are the version (3 means MPEG-1) and bits 12-15 the table index. Index 9
            // gives 128 kbit/s for MPEG-1 and 80 for MPEG-2.
            metadata.bitrate = ((word >> 19) & 3) == 3 ? MPEG1_BITRATES[(word >> 12) & 15] : MPEG2_BITRATES[(word >> 12) & 15];
        }
        // With both tags the result is "artist - title", and with one tag it is that one alone.
        // For example, artist "A" with no title gives "A", and with neither tag it is "".
        metadata.description = artist.length() > 0 && title.length() > 0 ? artist + " - " + title : artist + title;
        return metadata;
    }

    private static boolean isLayer3Header(int word) {
        // Checks the 11 sync bits, and that layer bits 17-18 read 01, which is the Layer III code.
        return (word & 0xffe00000) == 0xffe00000 && (word & 0x60000) == 0x20000;
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] buffer = new byte[length];
        for (int read = 0; read < length; ) {
            // Loops because read may return fewer bytes than asked. An end of stream before length
            // bytes throws, so input under 10 bytes fails the whole task.
            int n = in.read(buffer, read, length - read);
            if (n < 0) {
                throw new IOException("Audio file ends early");
            }
            read += n;
        }
        return buffer;
    }

    private static int syncsafe(byte[] b, int pos) {
        // Each byte carries 7 bits with its high bit dropped, so four bytes hold at most 2^28 - 1.
        return ((b[pos] & 0x7f) << 21) | ((b[pos + 1] & 0x7f) << 14) | ((b[pos + 2] & 0x7f) << 7) | (b[pos + 3] & 0x7f);
    }

    // The first byte names the encoding: 0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8.
    private static String textFrame(byte[] tag, int pos, int size) {
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        // An encoding byte outside 0-3, including a negative one, falls back to ISO-8859-1.
        int encoding = tag[pos];
        String text = new String(tag, pos + 1, size - 1, Charset.forName(charsets[encoding >= 0 && encoding < 4 ? encoding : 0]));
        // Text stops at the first NUL, so any further strings in the frame are dropped, and the
        // rest is trimmed.
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }
}
