package com.melviro.offline.edsheeran;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
final class Audio528668$19 implements Runnable {
	final Audio528668 this$0;
	
	Audio528668$19(Audio528668 audio) {
		this$0 = audio;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
