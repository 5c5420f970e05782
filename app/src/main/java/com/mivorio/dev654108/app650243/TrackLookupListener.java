package com.mivorio.dev654108.app650243;

/**
 * Passes a lookup result for one item to its owner.
 */
final
class TrackLookupListener implements ShoutcastInfoTask.LoadListener
{

	TrackLookupListener(
			final
			Audio188184 context,
			final
			AudioItem item
	)
	{
		owner = context;
		this.item = item;
	}
	
	final Audio188184 owner;
	
	final AudioItem item;
	
	@Override
	public
	final void onResult(TrackMetadata2 result)
	{
		owner.showTrackInfo( item, result );
	}
	
	/**
	 * The owner keeps the stream URL only for codes -3 and -1.
	 */
	@Override
	public final
	void onError( final String url,
	                  final int    code
	)
	{
		// only these error codes keep the reported text
		switch ( code )
		{
			case ShoutcastInfoTask.ERROR_PARSE:
			case ShoutcastInfoTask.ERROR_CONNECTION:
			{
				owner.lastBad7Html = url;
				break;
			}
			default:
				break;
		}
	}
};
