/*
 * Replaces the "getting track info" dialog with the track info dialog, filled only from the item's
 * title and description. It clears the pending lookup and the artist, album, year and shoutcast
 * fields, and resets scrolling to the top.
 */
package com.mivorio.dev654108.app650243;

final class Audio188180ShowTrackInfoRunnable implements Runnable {
	private final Audio188180 audio;
	private final AudioItem item;

	Audio188180ShowTrackInfoRunnable(Audio188180 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio188180.DIALOG_GETTING_TRACK_INFO);
		audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio188180.DIALOG_TRACK_INFO);
	}
}
