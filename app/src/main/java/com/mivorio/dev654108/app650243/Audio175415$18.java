package com.mivorio.dev654108.app650243;

final class Audio175415$18 implements Runnable {

	final Audio175415 owner;
	final AudioItem item;

	Audio175415$18(Audio175415 audio175415, AudioItem audioitem) {
		owner = audio175415;
		item = audioitem;
	}

	// Override Methods ////////////////////////////////////////////////////////

	@Override
	public void run() {
		// This is the path without metadata: only the title and description come from the item,
		// and the other fields are blanked.
		owner.removeDialog(3);
		Audio175415.access$5000(owner);
		Audio175415.access$5200(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio175415.access$4800(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
