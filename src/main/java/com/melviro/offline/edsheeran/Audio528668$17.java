package com.melviro.offline.edsheeran;

/**
 * Shows info dialog 2 for the item once dialog 3 is removed.
 */
final class Audio528668$17 implements InfoCallback {
	final Audio528668 this$0;
	final AudioItem val$item;

	Audio528668$17(Audio528668 audio, AudioItem audioItem) {
		this$0 = audio;
		val$item = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.pause();
		this$0.trackInfoTitle = val$item.title;
		// A null trackInfo leaves artist, album and year empty instead of null.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.startPlaying();
		this$0.showingTrackInfo = true;
		this$0.resetNotification();
		this$0.showDialog(2);
	}
}
