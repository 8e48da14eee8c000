/*
 * Takes the same steps as TrackInfoCallback given null tags, except that resetNotification runs
 * before the fields are filled rather than after startPlaying.
 */
package com.melviro.offline.edsheeran;

/**
 * Fallback that shows the info dialog with only the item's title and description. Every track
 * field is left empty.
 */
final class TrackInfoFallback implements Runnable {
	final Audio528668 activity;
	final AudioItem item;
	
	TrackInfoFallback(Audio528668 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.pause();
		activity.resetNotification();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// showingTrackInfo is set only after playback restarts, just before dialog 2 opens.
		activity.startPlaying();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
