package com.mivorio.dev654108.app650243;

final class Audio188180TrackLookupListener implements ShoutcastInfoTask.LoadListener {
	private final Audio188180 audio;
	private final AudioItem item;

	Audio188180TrackLookupListener(Audio188180 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata2 result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Codes -3 and -1 keep the URL in lastBadHtml and fall through to return; all other
		// codes are ignored.
		switch (code) {
			case ShoutcastInfoTask.ERROR_PARSE:
			case ShoutcastInfoTask.ERROR_CONNECTION:
				audio.lastBadHtml = url;
			default:
				return;
		}
	}
}
