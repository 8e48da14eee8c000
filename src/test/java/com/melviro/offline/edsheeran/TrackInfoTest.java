/*
 * Opens the track-info dialog from row 0, a shipped asset, or from row 1 after track() swaps in a
 * test item pointing at a local TestServer, then compares the dialog's texts. status builds the
 * expected listener block, with lines joined by the JVM line separator. The remote test serves a
 * small tagged MP3 built in memory, and the stream tests serve a status page at /7.html on the
 * same server. statusPageColumns calls StreamInfoTask.parse directly.
 */
package com.melviro.offline.edsheeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.getProperty("line.separator");
    private ScreenTestSupport s;
    private Audio528668 screen;
    private TestServer server;

    @Before
    public void launch() throws IOException {
        s = new ScreenTestSupport();
        screen = s.launch();
        server = new TestServer();
    }

    @After
    public void stop() {
        s.close();
        server.close();
    }

    /** Puts a track of the given kind at row 1 of the screen's playlist. */
    private AudioItem track(String uri, AudioItem.TrackType type) {
        AudioItem item = new AudioItem(uri, "Track", "About the track", type);
        ((TrackAdapter) s.list().getAdapter()).playlist.items.set(1, item);
        return item;
    }

    /** Picks "track info" in the row's context menu and returns the info dialog's view. */
    private View trackInfo(int row) {
        s.chooseFromTrackMenu(row, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        // A hidden view reads as empty, so a section that is not shown and an empty one compare
        // alike.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private String status(boolean online, int current, int unique, int peak, int max, int bitrate) {
        // Lines in the order online state, current and unique listeners, peak, maximum, bitrate.
        return screen.getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + NL + screen.getString(R.string.metadata_current_listeners, current, unique)
                + NL + screen.getString(R.string.metadata_peak_listeners, peak)
                + NL + screen.getString(R.string.metadata_max_listeners, max)
                + NL + screen.getString(R.string.metadata_bitrate, bitrate);
    }

    @Test
    public void assetTrackShowsItsTagsAndBitrate() {
        View info = trackInfo(0);
        // track_01.mp3 is tagged "Low Hum" and encoded as MPEG-2.5 Layer III at 8 kbps.
        assertEquals(s.titles()[0] + NL + NL + "Low Hum", text(info, R.id.title_text));
        // An asset has no server: offline, with every count zero.
        assertEquals(status(false, 0, 0, 0, 0, 8), text(info, R.id.shoutcast_text));
        assertEquals(screen.getResources().getStringArray(R.array.Audio528668_track_descriptions)[0], text(info, R.id.description_text));
    }

    @Test
    public void remoteTrackShowsTheTagsOfItsDownload() throws IOException {
        // An ID3v2.4 tag (sizes syncsafe) with UTF-8 artist and title, then an MPEG-1 Layer III
        // frame header at 128 kbps.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        byte[] artist = frame("TPE1", "Bänd");
        byte[] title = frame("TIT2", "Söng");
        // The last size byte counts all bytes after the ten-byte header. Each frame is 10 header
        // bytes, an encoding byte and 5 bytes of UTF-8 text (ä and ö take two each), so the size
        // is 16 + 16 + 20 = 52, small enough that the upper syncsafe bytes stay 0.
        file.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) (artist.length + title.length + 20)});
        file.write(artist);
        file.write(title);
        // Twenty zero bytes of padding, counted in the size above, come before the audio frame.
        file.write(new byte[20]);
        file.write(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64, 0, 0, 0, 0});
        server.serve("/song.mp3", "audio/mpeg", file.toByteArray());
        track(server.url("/song.mp3"), AudioItem.TrackType.REMOTE);
        View info = trackInfo(1);
        assertEquals("Track" + NL + NL + "Bänd - Söng", text(info, R.id.title_text));
        // A remote file reads as online, with no listener counts.
        assertEquals(status(true, 0, 0, 0, 0, 128), text(info, R.id.shoutcast_text));
        assertEquals("About the track", text(info, R.id.description_text));
    }

    /**
     * Builds an ID3v2.4 text frame: a four-byte id, a size whose last byte is the text length plus
     * one for the encoding byte, two flag bytes, encoding 3 (UTF-8), then the text. One size byte
     * holds only texts under 127 bytes.
     */
    private static byte[] frame(String id, String text) {
        byte[] value = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(id.getBytes(StandardCharsets.US_ASCII), 0, 4);
        frame.write(new byte[]{0, 0, 0, (byte) (value.length + 1), 0, 0, 3}, 0, 7);
        frame.write(value, 0, value.length);
        return frame.toByteArray();
    }

    @Test
    public void liveStreamShowsItsServersStatusPage() {
        server.serve("/7.html", "text/html", "<html><body>3,1,10,50,2,96,DJ - Tune</body></html>".getBytes(StandardCharsets.US_ASCII));
        track(server.url("/stream"), AudioItem.TrackType.LIVE_STREAM);
        View info = trackInfo(1);
        assertEquals("Track" + NL + NL + "DJ - Tune", text(info, R.id.title_text));
        // From the page's columns 3,1,10,50,2,96: current 3, online 1, peak 10, maximum 50, the
        // fifth column 2 as unique listeners, and bitrate 96.
        assertEquals(status(true, 3, 2, 10, 50, 96), text(info, R.id.shoutcast_text));
    }

    @Test
    public void streamWhoseStatusPageFailsShowsTheTitleAloneAndIsNotAskedAgain() {
        AudioItem item = track(server.url("/stream"), AudioItem.TrackType.LIVE_STREAM);
        View info = trackInfo(1);
        assertEquals("Track", text(info, R.id.title_text));
        assertEquals("", text(info, R.id.shoutcast_text));
        // The failed stream's uri is kept on the screen.
        assertEquals(item.uri, screen.lastBadStreamUri);
        // The page would now answer, but the stream is not asked again.
        server.serve("/7.html", "text/html", "<html><body>3,1,10,50,2,96,DJ - Tune</body></html>".getBytes(StandardCharsets.US_ASCII));
        ShadowDialog.getLatestDialog().dismiss();
        info = trackInfo(1);
        assertEquals("Track", text(info, R.id.title_text));
        assertFalse(text(info, R.id.shoutcast_text).length() > 0);
    }

    @Test
    public void statusPageColumns() throws IOException {
        // Entities are decoded, the trailing newline is dropped, and commas after the sixth column
        // stay in the title.
        TrackMetadata metadata = StreamInfoTask.parse("<html><body>12,0,40,500,9,128,Band &amp; Co - Song, Part 2\n</body></html>");
        assertEquals(Arrays.asList(12, 0, 40, 500, 9, 128), Arrays.asList(metadata.currentListeners, metadata.online,
                metadata.peakListeners, metadata.maxListeners, metadata.totalListeners, metadata.bitrate));
        assertEquals("Band & Co - Song, Part 2", metadata.getDescription());
        // Too few columns, or a column that is not a number, is not a status page.
        for (String page : new String[]{"<html><body>12,1,40,500,9,128</body></html>", "<html><body>12,up,40,500,9,128,Song</body></html>"}) {
            assertThrows(IOException.class, () -> StreamInfoTask.parse(page));
        }
    }
}
