package com.mivorio.dev654108.app650243;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio188187 activity;
	
	TrackInfoFailedRunnable(Audio188187 paramAudioBook) {
		activity = paramAudioBook;
	}
	
	@Override
	public final void run() {
		// The dialog is removed first, so the toast is not left behind it.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
