package com.mivorio.dev654108.app650243;

/**
 * Shows the same dialog as TrackMetadataListener, but with only the item's title and description.
 */
final
class TrackInfoFallback implements Runnable
{
	
	private final
	Audio188184 owner;
	
	private final
	AudioItem item;
	
	TrackInfoFallback( final Audio188184 context, final AudioItem item )
	{
		this.owner = context;
		this . item                       = item;
	}
	
	@Override           public final
	 void run(
	)
	{
		owner         . removeDialog           ( 3 );
		owner         . showTrackInfoCloseArticle();
		owner         . showTrackInfoMenuItems();
		owner         . trackInfoTitle         = item.title;
		// Blanked so values from a previously shown track do not appear.
		owner         . trackInfoArtist        = "";
		owner         . trackInfoAlbum         = "";
		owner         . trackInfoYear          = "";
		owner         . trackInfoShoutcast     = "";
		owner         . trackInfoDescription   = item                       . description;
		    owner     . showTrackInfo2OpenArticle();
		     owner    . showingTrackInfo = true;
		owner         . showDialog( 2 );
	}
	
}
