/*
 * When run, removes the activity's track-info lookup dialog, then shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev654108.app650243;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio188187 activity;
	
	TrackInfoFailedRunnable(Audio188187 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio188187.GET_TRACK_INFO_DIALOG_ID);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
