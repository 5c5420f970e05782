package com.mivorio.dev654108.app650243;

/**
 * Shows the track info dialog without any looked-up metadata
 */
final class AudioTrackInfoRunnable implements Runnable {
	final Audio188187 activity;
	final AudioItem item;
	
	AudioTrackInfoRunnable(Audio188187 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// This mirrors the callback path but shows the dialog without running a lookup.
		activity.removeDialog(Audio188187.GET_TRACK_INFO_DIALOG_ID);
		activity.unregisterTrackMetadataTask();
		// Stream URL is known
		activity.trackUrl = item.url;
		// Set track metadata info to blank
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackDetails = "";
		activity.trackImageUrl = item.imageUrl;
		// Any image associated with this track?
		activity.loadTrackImage();
		// Display dialog...
		activity.trackInfoShown = true;
		activity.loadShareIntent();
		activity.showDialog(Audio188187.TRACK_INFO_DIALOG_ID);
	}
}
