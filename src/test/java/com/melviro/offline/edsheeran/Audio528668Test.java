/*
 * Drives the Audio528668 screen end to end under Robolectric through ScreenTestSupport. The
 * support object launches the screen, settles pending work, and exposes rows, texts, track titles
 * and the player. Each test taps views or menu entries, settles, then checks what a user would
 * see: texts and visibility, toasts, stored preferences, started intents and the latest dialog.
 * Timed behaviour, such as the position clock and the blinking paused time, moves only when
 * advance() runs the main looper's clock forward.
 */
package com.melviro.offline.edsheeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melviro.offline.edsheeran.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio528668Test {
    private ScreenTestSupport s;
    private Audio528668 screen;

    /**
     * Each test gets its own support object and screen, and close() tears them down afterwards.
     */
    @Before
    public void launch() {
        s = new ScreenTestSupport();
        screen = s.launch();
    }

    @After
    public void close() {
        s.close();
    }

    /**
     * Settling after the click lets the UI updates it posts run before any assertion.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        s.settle();
    }

    private void advance(long ms) {
        // Moves the main looper's clock forward by ms, running every delayed task that falls due
        // in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Menu optionsMenu() {
        // Rebuilding the menu first makes visible items and check marks match the current state
        // rather than the last build.
        screen.invalidateOptionsMenu();
        s.settle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void select(Menu menu, int id) {
        menu.performIdentifierAction(id, 0);
        s.settle();
    }

    @Test
    public void opensShowingTheTracks() {
        assertEquals(screen.getString(R.string.Audio528668_activity_title), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(s.titles().length, s.list().getAdapter().getItemCount());
        assertEquals(s.titles()[0], s.text(R.id.track_row_title));
        // With nothing played yet, the title reads no_track and the total reads 0:00.
        assertEquals(screen.getString(R.string.no_track), s.text(R.id.track_title));
        assertEquals("0:00", s.text(R.id.time_total));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void tappedTrackPlaysAndControlsFollow() {
        s.row(1).performClick();
        s.settle();
        assertEquals(PlaybackState.Playing, s.player.getState());
        assertEquals(s.titles()[1], s.text(R.id.track_title));
        // The test tracks are three minutes long, which seekBarSeeks also relies on.
        assertEquals("3:00", s.text(R.id.time_total));
        assertTrue(visible(R.id.pause) && !visible(R.id.play));
        advance(2000);
        assertEquals("0:02", s.text(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, s.player.getState());
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        // The paused time blinks.
        advance(500);
        // After 500 ms the blink has hidden the time, and pressing play must show it again.
        assertTrue(!visible(R.id.time_current));
        click(R.id.play);
        assertEquals(PlaybackState.Playing, s.player.getState());
        assertTrue(visible(R.id.time_current));

        // next from track 1 goes to 2, and two prevs then walk back to 0.
        click(R.id.next);
        assertEquals(s.titles()[2], s.text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(s.titles()[0], s.text(R.id.track_title));
    }

    @Test
    public void seekBarSeeks() {
        s.row(0).performClick();
        s.settle();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A key press moves the bar as the user does, by a twentieth of the track.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        s.settle();
        // A twentieth of 180000 ms is 9000 ms, checked within 100 ms, and shown as 0:09.
        assertEquals(9000, s.player.getPosition(), 100);
        assertEquals("0:09", s.text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenus() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // The colour filter before the click stands for the off look; the on state must differ
        // from it.
        Object off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertNotEquals(off, shuffle.getColorFilter());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // From off, the first repeat click repeats the current song and the second repeats all
        // tracks.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        Menu menu = optionsMenu();
        // Submenu choices write the same preference keys as the buttons, and ONE_TRACK also
        // reaches the player.
        select(menu, R.id.shuffle_mode_off);
        select(menu, R.id.repeat_mode_single);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.player.getRepeatMode());
    }

    private android.content.SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; this is the file the screen keeps its playlist and repeat modes
        // in.
        return screen.getSharedPreferences("com.melviro.offline.edsheeran.AudioActivity", 0);
    }

    @Test
    public void optionsMenuEntries() {
        s.row(1).performClick();
        s.settle();
        Menu menu = optionsMenu();
        // Refresh rebuilds an expandable playlist only; the app's tracks are all assets.
        assertNull(menu.findItem(R.id.refresh));
        // Share sends ACTION_SEND with the listening_to text for the playing track, track 1.
        select(menu, R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, s.titles()[1]), send.getStringExtra(Intent.EXTRA_TEXT));
        // Stop returns the player to Stopped and brings back the play button.
        select(menu, R.id.stop);
        assertEquals(PlaybackState.Stopped, s.player.getState());
        assertTrue(visible(R.id.play));
    }

    // A screen so short that the list scrolls.
    @Test
    @Config(qualifiers = "h300dp")
    public void gotoCurrentTrackScrollsToThePlayingRow() {
        // With nothing playing, the entry only shows the no_current_track toast.
        select(optionsMenu(), R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Clearing the toasts makes the final count check only the second selection.
        ShadowToast.reset();
        LinearLayoutManager rows = (LinearLayoutManager) s.list().getLayoutManager();
        // Row 2 must be laid out to be clicked, so the list scrolls there and the row is played.
        // The list then scrolls back until the row is out of view.
        rows.scrollToPosition(2);
        s.settle();
        s.row(2).performClick();
        rows.scrollToPosition(0);
        s.settle();
        assertTrue(rows.findLastVisibleItemPosition() < 2);
        select(optionsMenu(), R.id.goto_current_track);
        // The entry scrolls just far enough for the playing row to be the last fully visible one.
        assertEquals(2, rows.findLastCompletelyVisibleItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void contextMenuEntriesReachTheirHandlers() {
        // Each entry acts on its own row: share names track 1, info shows track 2, and the sound
        // entry uses row 0.
        s.chooseFromTrackMenu(1, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, s.titles()[1]), send.getStringExtra(Intent.EXTRA_TEXT));

        s.chooseFromTrackMenu(2, R.string.audio_context_menu_track_info);
        assertTrue(infoTitle().startsWith(s.titles()[2]));

        // Setting a sound asks for storage access, with the menu group as the request code.
        s.chooseFromTrackMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
    }

    private String infoTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void stateSurvivesRecreation() {
        s.row(1).performClick();
        s.settle();
        s.chooseFromTrackMenu(2, R.string.audio_context_menu_track_info);
        // recreate() rebuilds the activity; the playing track, the list, the pause button and the
        // open info dialog must all come back.
        screen = s.recreate();
        assertEquals(s.titles()[1], s.text(R.id.track_title));
        assertEquals(s.titles().length, s.list().getAdapter().getItemCount());
        assertTrue(visible(R.id.pause));
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && infoTitle().startsWith(s.titles()[2]));
    }
}
