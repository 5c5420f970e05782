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
	public final void onError(String tag, int errorCode) {
		// Only error codes -1 and -3 store the tag in lastBadHtml; other codes are ignored.
		switch (errorCode) {
			case -3: case -1: {
				owner.lastBadHtml = tag;
				break;
			}
		}
	}
}
