/*
 * The failure path clears dialog 3 and shows a long toast, leaving playback and every trackInfo
 * field unchanged.
 */
package com.melviro.offline.edsheeran;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
final class TrackInfoError implements Runnable {
	final Audio528668 activity;
	
	TrackInfoError(Audio528668 audio) {
		activity = audio;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
