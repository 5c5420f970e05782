package com.mivorio.dev654108.app650243;

final class Audio188186TrackLookupListener implements ShoutcastInfoTask.LoadListener {
	final Audio188186 owner;
	final AudioItem item;
	Audio188186TrackLookupListener(Audio188186 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(TrackMetadata2 result) {
		owner.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String url, int errorCode) {
		// Only ERROR_PARSE and ERROR_CONNECTION store the URL in lastBadHtml; other codes are ignored.
		switch (errorCode) {
			case ShoutcastInfoTask.ERROR_PARSE: case ShoutcastInfoTask.ERROR_CONNECTION: {
				owner.lastBadHtml = url;
				break;
			}
		}
	}
}
