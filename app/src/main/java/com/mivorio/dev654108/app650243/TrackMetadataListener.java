/*
 * When metadata arrives, clears the owner's pending track-info lookup and closes its dialog 3. It
 * then fills the owner's track-info fields from the item and the metadata and opens dialog 2
 * scrolled to the top.
 */
package com.mivorio.dev654108.app650243;

final
class TrackMetadataListener implements MetadataListener
{

	final Audio188184 owner;
	
	final AudioItem item;
	TrackMetadataListener(
			final
			Audio188184 context, final
			AudioItem item
	)
	{
		owner = context;
		this.item = item;
      
	}
	
	@Override
	public final
	void onMetadata( TrackMetadata data )
	{
		owner.removeDialog( 3 );
		owner.trackInfoTask = null; owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year; title and
		// description always come from the item.
		if ( data != null )
		{
			owner.trackInfoArtist = data.artist;
			owner.trackInfoAlbum = data.album;
			owner.trackInfoYear = data.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
