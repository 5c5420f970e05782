/*
 * Handles a metadata result: it closes the progress dialog, clears the pending lookup, fills the
 * activity's track info fields from the item and the returned metadata, and shows the track info
 * dialog.
 */
package com.mivorio.dev654108.app650243;

final class Audio188180TrackInfoCallback implements MetadataListener {
	private final Audio188180 audio;
	private final AudioItem item;

	Audio188180TrackInfoCallback(Audio188180 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		audio.removeDialog(Audio188180.DIALOG_GETTING_TRACK_INFO);
		audio.trackInfoTask = null; audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings, not null, so the dialog
		// still opens with the title and description.
		if (trackmetadata != null) {
			audio.trackInfoArtist = trackmetadata.artist;
			audio.trackInfoAlbum = trackmetadata.album;
			audio.trackInfoYear = trackmetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// All track info fields are set before showDialog, so the dialog is built from current
		// values.
		audio.showDialog(Audio188180.DIALOG_TRACK_INFO);
	}
}
