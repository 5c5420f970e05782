package com.mivorio.dev654108.app650243;

final class Audio175415$16 implements ShoutcastInfoTask.LoadListener {

	final Audio175415 owner;
	final AudioItem item;

	Audio175415$16(Audio175415 audio175415, AudioItem audioitem) {
		owner = audio175415;
		item = audioitem;
	}

	@Override
	public void onError(String s, int i) {
		// Only codes -1 and -3 store the text in lastBadHtml; other codes are ignored.
		switch (i) {
		case -1:
		case -3:
			owner.lastBadHtml = s;
			return;
		}
	}

	@Override
	public void onResult(TrackMetadata2 lookupresult) {
		owner.showTrackInfo(item, lookupresult);
	}
}
