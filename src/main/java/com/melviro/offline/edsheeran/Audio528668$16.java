package com.melviro.offline.edsheeran;

/**
 * Receives the stream info load result for one item.
 */
final class Audio528668$16 implements StreamInfoTask.LoadCallback {
	final Audio528668 this$0;
	final AudioItem val$item;
	
	Audio528668$16(Audio528668 audio, AudioItem audioItem) {
		this$0 = audio;
		val$item = audioItem;
	}
	
	@Override
	public final void onSuccess(TrackMetadata trackData) {
		this$0.onStreamInfoLoaded(val$item, trackData);
	}
	
	@Override
	public final void onFailure(String message, int errorCode) {
		// Only codes -3 and -1 keep the message. Code -2 and every other code are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			this$0.streamErrorMessage = message;
		case -2:
		default:
		}
	}
}
