package com.mivorio.dev654108.app650243;

final class Audio188180$18 implements Runnable {
	private final Audio188180 audio;
	private final AudioItem item;

	Audio188180$18(Audio188180 audiolist, AudioItem audioitem) {
		audio = audiolist;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Fills the same fields as the metadata listener, with artist, album and year left blank,
		// before showing dialog 2.
		audio.removeDialog(3);
		audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
