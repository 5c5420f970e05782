package com.mivorio.dev654108.app650243;

/**
 * Shows dialog 2 with only the item's title and description; the other fields are blank.
 */
final class Audio188186ShowTrackInfoRunnable implements Runnable {
	final Audio188186 owner;
	final AudioItem item;
	Audio188186ShowTrackInfoRunnable(Audio188186 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.updateSeekBar();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
