package com.melviro.offline.edsheeran;

/**
 * Fallback that shows the info dialog with only the item's title and description. Every track
 * field is left empty.
 */
final class Audio528668$18 implements Runnable {
	final Audio528668 this$0;
	final AudioItem val$item;
	
	Audio528668$18(Audio528668 audio, AudioItem audioItem) {
		this$0 = audio;
		val$item = audioItem;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.pause();
		this$0.resetNotification();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.startPlaying();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
