package com.mivorio.dev654108.app650243;

/**
 * MetadataListener for finding track info based on streaming url
 */
final class AudioTrackInfoCallback implements MetadataListener {
	final Audio188187 activity;
	final AudioItem track;
	
	AudioTrackInfoCallback(Audio188187 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}
	
	@Override
	public final void onMetadata(TrackMetadata trackInfo) {
		// The dialog is removed and the lookup task unregistered before any fields change.
		activity.removeDialog(Audio188187.GET_TRACK_INFO_DIALOG_ID);
		activity.unregisterTrackMetadataTask();
		// Capture the stream URL
		activity.trackUrl = track.url;
		// A null trackInfo still shows the dialog, with blank title, artist and album instead of
		// stale values.
		if (trackInfo != null) {
			// Capture the track metadata found for that URL
			activity.trackTitle = trackInfo.title;
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
		} else {
			activity.trackTitle = "";
			activity.trackArtist = "";
			activity.trackAlbum = "";
		}
		activity.trackDetails = "";
		activity.trackImageUrl = track.imageUrl;
		// Any image associated with this track?
		activity.loadTrackImage();
		// Display dialog...
		activity.trackInfoShown = true;
		activity.loadShareIntent();
		activity.showDialog(Audio188187.TRACK_INFO_DIALOG_ID);
	}
}
