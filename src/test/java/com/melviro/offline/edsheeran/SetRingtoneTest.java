/*
 * Checks the context-menu entries that set a track as ringtone, notification or alarm sound, each
 * test on a freshly launched screen with external storage mounted. setFromTrackMenu walks the
 * chain the screen goes through: a confirmation dialog, the system write-settings page, then the
 * storage permission request. It answers each step as the system would, with grantStorage as the
 * last step. The main test reads the new default through RingtoneManager and the media store, and
 * the other checks the refusal toasts.
 */
package com.melviro.offline.edsheeran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Compared with the screen's request as a whole, so it must list exactly the permissions asked
     * for, in that order.
     */
    private static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    private ScreenTestSupport s;
    private Audio528668 screen;

    @Before
    public void launch() {
        // Set before the screen exists, so storage reads as mounted from its first moment.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        s = new ScreenTestSupport();
        screen = s.launch();
    }

    @After
    public void close() {
        s.close();
    }

    private void allowWriteSettings(boolean allowed) {
        // false sets MODE_ERRORED for this uid and package, so the write-settings op reads as
        // refused until this is called again.
        shadowOf(s.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                s.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Picks the menu entry, confirms, allows writing settings and grants the storage permission. */
    private void setFromTrackMenu(int entry, int requestCode) {
        // Both start out refused, so the screen must ask for each; the asserts below show the
        // order, settings page first and storage permission after.
        allowWriteSettings(false);
        shadowOf(s.app).denyPermissions(STORAGE);
        s.chooseFromTrackMenu(0, entry);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.settle();
        ShadowActivity.IntentForResult settingsPage = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settingsPage.intent.getAction());
        // The op is allowed before the result comes back, so whatever the screen checks on that
        // result already finds it allowed.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(settingsPage.intent, Activity.RESULT_OK, null);
        s.settle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // The request code differs per entry, 1 to 3 in the table below.
        assertEquals(requestCode, request.requestCode);
        grantStorage();
    }

    /** The system's permission screen answers through the activity result it was started for. */
    private void grantStorage() {
        ShadowActivity.IntentForResult permissionScreen = shadowOf(screen).getNextStartedActivityForResult();
        // Granted before the answer arrives; the answer carries the platform's result extras,
        // where 0 is PackageManager.PERMISSION_GRANTED.
        shadowOf(s.app).grantPermissions(STORAGE);
        shadowOf(screen).receiveResult(permissionScreen.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0}));
        s.settle();
    }

    @Test
    public void menuEntriesMakeTheCopiedTrackTheDefaultSound() throws IOException {
        // Columns: menu title, expected request code, RingtoneManager type, directory expected as
        // the copy's RELATIVE_PATH, and the media column expected to read 1.
        Object[][] entries = {
                {R.string.audio_context_menu_ringtone, 1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
                {R.string.audio_context_menu_notification_sound, 2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                {R.string.audio_context_menu_alarm_sound, 3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};
        byte[] track;
        // The first shipped track, compared byte for byte with the copy the screen registers.
        try (InputStream in = s.app.getAssets().open("Audio528668/track_01.mp3")) {
            track = new byte[in.available()];
            in.read(track);
        }
        for (Object[] entry : entries) {
            // setFromTrackMenu refuses both again on each pass, so every entry walks the full
            // chain on the same screen.
            setFromTrackMenu((Integer) entry[0], (Integer) entry[1]);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(s.app, (Integer) entry[2]);
            try (Cursor row = s.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.TITLE,
                    MediaStore.MediaColumns.RELATIVE_PATH, (String) entry[4], MediaStore.MediaColumns.DATA}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(s.titles()[0], row.getString(0));
                // RELATIVE_PATH carries a trailing slash, for example
                // Environment.DIRECTORY_RINGTONES followed by "/".
                assertEquals(entry[3] + "/", row.getString(1));
                assertEquals(1, row.getInt(2));
                assertArrayEquals(track, Files.readAllBytes(new File(row.getString(3)).toPath()));
            }
        }
    }

    @Test
    public void refusalsShowTheirMessages() {
        allowWriteSettings(true);
        shadowOf(s.app).grantPermissions(STORAGE);
        ((TrackAdapter) s.list().getAdapter()).playlist.items.set(1, new AudioItem("http://localhost/live", "Live", "", AudioItem.TrackType.LIVE_STREAM));
        s.chooseFromTrackMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // Read-only storage refuses even an asset track; the state is set back to mounted before
        // the next case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        s.chooseFromTrackMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The phone radio is gone by the time the storage permission comes back for a ringtone; the
        // menu then no longer offers one.
        shadowOf(s.app).denyPermissions(STORAGE);
        s.chooseFromTrackMenu(0, R.string.audio_context_menu_ringtone);
        // The phone type changes after the ringtone request but before the grant arrives, so only
        // the check made on the grant sees no radio.
        shadowOf(s.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        grantStorage();
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(-1, s.findInTrackMenu(0, R.string.audio_context_menu_ringtone));
    }
}
