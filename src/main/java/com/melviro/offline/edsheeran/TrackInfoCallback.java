/*
 * Copies the loaded tags and the item's title and description into the activity's trackInfo
 * fields, then restarts playback and opens dialog 2. Every field is assigned before showDialog(2),
 * and trackInfoShoutcast is always emptied.
 */
package com.melviro.offline.edsheeran;

/**
 * Shows info dialog 2 for the item once dialog 3 is removed.
 */
final class TrackInfoCallback implements InfoCallback {
	final Audio528668 activity;
	final AudioItem item;

	TrackInfoCallback(Audio528668 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.pause();
		activity.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty instead of null.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// pause() and then startPlaying() run on every call, whatever the playback state was
		// before.
		activity.startPlaying();
		activity.showingTrackInfo = true;
		activity.resetNotification();
		activity.showDialog(2);
	}
}
