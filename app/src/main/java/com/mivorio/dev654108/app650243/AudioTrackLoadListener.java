package com.mivorio.dev654108.app650243;

/**
 * LoadListener for finding track info based on streaming url
 */
final class AudioTrackLoadListener implements ShoutcastInfoTask.LoadListener {
	final Audio188187 activity;
	final AudioItem item;
	
	AudioTrackLoadListener(Audio188187 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata2 result) {
		// The item captured at construction is passed back so the response matches the track that
		// was looked up.
		activity.handleTrackMetadataResponse(item, result);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep their URL. Any other code leaves lookupError as it was.
		switch (code) {
		case ShoutcastInfoTask.ERROR_PARSE:
		case ShoutcastInfoTask.ERROR_CONNECTION:
			// Keep the URL for these error codes
			activity.lookupError = url;
			break;
		default:
		}
	}

}
