/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev654108.app650243;

import android.widget.Toast;

final
class TrackInfoFailureToast implements Runnable
{
	TrackInfoFailureToast( final Audio188184 context )
	{
		this.owner = context;
	}
	
	@Override
	public final
	void run(
	)
	{
		owner.removeDialog( 3 );
		Toast.makeText(
			owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
	
	private final
	Audio188184 owner;
}
