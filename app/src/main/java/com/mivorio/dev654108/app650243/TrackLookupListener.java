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
		owner                                  = context;
		this                              . item                               = item;
	}
	
	final Audio188184 owner;
	
	final AudioItem item;
	
	@Override
	public
	final void onResult(TrackMetadata2 result)
	{
		owner     .showTrackInfo( item, result );
	}
	
	/**
	 * The owner keeps the stream URL only for codes -3 and -1.
	 */
	@Override
	public final
	void onError( final String content,
	                  final int    statusCode
	)
	{
		// only these error codes keep the reported text
		switch ( statusCode )
		{
			case -3:
			case -1:
			{
				owner . lastBad7Html = content;
				break;
			}
			default:
				break;
		}
	}
};
