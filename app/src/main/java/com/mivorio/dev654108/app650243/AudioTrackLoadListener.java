package com.mivorio.dev654108.app650243;

/**
 * LoadListener for finding track info based on streaming url
 */
final class AudioTrackLoadListener implements ShoutcastInfoTask.LoadListener {
	final Audio188187 activity;
	final AudioItem item;
	
	AudioTrackLoadListener(Audio188187 paramAudioBook, AudioItem paramAudioItem) {
		activity = paramAudioBook;
		item = paramAudioItem;
	}
	
	@Override
	public final void onResult(TrackMetadata2 paramLookupResult) {
		// The item captured at construction is passed back so the response matches the track that
		// was looked up.
		activity.handleTrackMetadataResponse(item, paramLookupResult);
	}
	
	@Override
	public final void onError(String paramString, int paramErrorCode) {
		// Only codes -3 and -1 keep their message. Any other code leaves lookupError as it was.
		switch (paramErrorCode) {
		case -3:
		case -1:
			// Keep the message for these error codes
			activity.lookupError = paramString;
			break;
		default:
		}
	}

}
