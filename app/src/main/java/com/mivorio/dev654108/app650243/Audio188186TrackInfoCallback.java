/*
 * Merges the item's own title and description with looked-up metadata into the owner's track-info
 * fields, clearing the pending lookup and resetting scroll position first.
 */
package com.mivorio.dev654108.app650243;

/**
 * Closes dialog 3, fills the owner's track fields, then shows dialog 2.
 */
final class Audio188186TrackInfoCallback implements MetadataListener {
	final Audio188186 owner;
	final AudioItem item;
	Audio188186TrackInfoCallback(Audio188186 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onMetadata(TrackMetadata trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year as empty strings.
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always blanked on this path, whatever the metadata holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
