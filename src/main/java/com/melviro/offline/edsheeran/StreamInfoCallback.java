/*
 * Passes one stream info load on to the activity: a success forwards the item and its metadata,
 * and a failure may leave a message in the activity's streamErrorMessage field.
 */
package com.melviro.offline.edsheeran;

/**
 * Receives the stream info load result for one item.
 */
final class StreamInfoCallback implements StreamInfoTask.LoadCallback {
	final Audio528668 activity;
	final AudioItem item;
	
	StreamInfoCallback(Audio528668 audio, AudioItem audioItem) {
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void onSuccess(TrackMetadata trackData) {
		activity.onStreamInfoLoaded(item, trackData);
	}
	
	@Override
	public final void onFailure(String message, int errorCode) {
		// Only codes -3 and -1 keep the message. Code -2 and every other code are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			// Overwrites any earlier message, and nothing else on the activity is told about the
			// failure.
			activity.streamErrorMessage = message;
		case -2:
		default:
		}
	}
}
