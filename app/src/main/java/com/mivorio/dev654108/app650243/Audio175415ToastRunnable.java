/*
 * Closes the owner's track-info progress dialog, then shows a long toast saying the track info
 * could not be read.
 */
package com.mivorio.dev654108.app650243;

import android.widget.Toast;

final class Audio175415ToastRunnable implements Runnable {

	final Audio175415 owner;

	Audio175415ToastRunnable(Audio175415 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(Audio175415.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
