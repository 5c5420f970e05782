/*
 * Receives one item's stream lookup outcome: a result goes to the owner's showTrackInfo with the
 * item given at construction, while a connection or parse error stores the URL in lastBadHtml.
 */
package com.mivorio.dev654108.app650243;

final class Audio175415TrackLookupListener implements ShoutcastInfoTask.LoadListener {

	final Audio175415 owner;
	final AudioItem item;

	Audio175415TrackLookupListener(Audio175415 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onError(String url, int code) {
		// Only codes -1 and -3 store the URL in lastBadHtml; other codes are ignored.
		switch (code) {
		case ShoutcastInfoTask.ERROR_CONNECTION:
		case ShoutcastInfoTask.ERROR_PARSE:
			owner.lastBadHtml = url;
			return;
		}
	}

	@Override
	public void onResult(TrackMetadata2 result) {
		owner.showTrackInfo(item, result);
	}
}
