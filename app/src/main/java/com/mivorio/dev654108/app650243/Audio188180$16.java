package com.mivorio.dev654108.app650243;

final class Audio188180$16 implements ShoutcastInfoTask.LoadListener {
	private final Audio188180 audio;
	private final AudioItem item;

	Audio188180$16(Audio188180 audio, AudioItem audioitem) {
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackMetadata2 trackmetadata2) {
		audio.showTrackInfo(item, trackmetadata2);
	}

	@Override
	public final void onError(String s, int i) {
		// Codes -3 and -1 keep the message in lastBadHtml and fall through to return; all other
		// codes are ignored.
		switch (i) {
			case -3:
			case -1:
				audio.lastBadHtml = s;
			default:
				return;
		}
	}
}
