package com.mivorio.dev654108.app650243;

final class Audio175415$17 implements MetadataListener {

	final Audio175415 owner;
	final AudioItem item;

	Audio175415$17(Audio175415 audio175415, AudioItem audioitem) {
		owner = audio175415;
		item = audioitem;
	}

	@Override
	public void onMetadata(TrackMetadata trackmetadata) {
		owner.removeDialog(3);
		Audio175415.access$5000(owner);
		owner.trackInfoTitle = item.title;
		// Null metadata clears artist, album and year to empty strings, so no values from an
		// earlier track remain.
		if (trackmetadata != null) {
			owner.trackInfoArtist = trackmetadata.artist;
			owner.trackInfoAlbum = trackmetadata.album;
			owner.trackInfoYear = trackmetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio175415.access$4800(owner);
		owner.showingTrackInfo = true;
		Audio175415.access$5200(owner);
		// All track info fields are set before the dialog is shown.
		owner.showDialog(2);
	}
}
