package com.melviro.offline.edsheeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/** The play-order rules the player and the screen's prev/next rest on, and how tracks match. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.storageKey = "Audio528668/list";
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        builder.setTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"}, null, null, new String[] {"asset", "asset", "asset"});
        Playlist playlist = builder.build();
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        return playlist;
    }

    /** Walks from start: 'n'/'e' are advance MANUAL/TRACK_END, 'p' previous; returns "index+result ...". */
    private static String walk(Playlist playlist, int start, String steps) {
        playlist.setCurrentIndex(start);
        StringBuilder trail = new StringBuilder();
        for (char step : steps.toCharArray()) {
            boolean moved = step == 'p' ? playlist.previous()
                    : playlist.advance(step == 'e' ? Playlist.AdvanceType.TRACK_END : Playlist.AdvanceType.MANUAL);
            trail.append(playlist.getCurrentIndex()).append(moved ? "+ " : "- ");
        }
        return trail.toString().trim();
    }

    @Test
    public void sequentialOrderUnderEachRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals("1+ 2+ 2-", walk(off, 0, "nee"));
        assertEquals("0+ 0-", walk(off, 1, "pp"));
        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals("2+ 0+ 2+", walk(one, 2, "enp"));
        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals("0+ 1+ 0+ 2+", walk(all, 2, "eepp"));
    }

    @Test
    public void shuffleFollowsItsOrder() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        assertEquals("0+ 1+ 1- 0+ 2+ 2-", walk(off, 2, "nenppp"));
        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        assertEquals("2+ 1+", walk(all, 1, "ep"));
        all.setCurrentIndex(1);
        all.reshuffle();
        assertEquals(1, (int) all.shuffleOrder.get(0));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(all.shuffleOrder));
        // An order that no longer fits the items is drawn anew, so every track still plays once
        all.items.add(new AudioItem("d.mp3", "", "", AudioItem.TrackType.ASSET));
        HashSet<Integer> played = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            played.add(all.getCurrentIndex());
            all.advance(Playlist.AdvanceType.TRACK_END);
        }
        assertEquals(4, played.size());
    }

    @Test
    public void playlistsAndTracksMatch() {
        Playlist a = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        Playlist expanded = new Playlist.PlaylistExpander(a.id, null).addTracks(new String[] {"x.mp3"}, null, null, null).build();
        assertTrue(a.matches(expanded));
        assertFalse(a.matches(null));
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        other.storageKey = "Other/list";
        assertFalse(a.matches(other.build()));

        AudioItem remote = new AudioItem("HTTP://127.0.0.1/a%20b.mp3/", "T", "D", AudioItem.TrackType.REMOTE);
        assertTrue(AudioItem.sameTrack(remote, new AudioItem("http://127.0.0.1/a b.mp3", "other", "", AudioItem.TrackType.REMOTE)));
        assertFalse(AudioItem.sameTrack(remote, AudioItem.defaultItem()));
        assertFalse(AudioItem.sameTrack(remote, null));
        remote.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(remote, 0);
        parcel.setDataPosition(0);
        assertEquals(remote, parcel.readParcelable(AudioItem.class.getClassLoader()));
    }
}
