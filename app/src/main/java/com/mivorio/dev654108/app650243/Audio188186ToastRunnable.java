/*
 * On the owner, removes dialog id 3 and shows a long toast saying track info could not be
 * retrieved.
 */
package com.mivorio.dev654108.app650243;

import android.widget.Toast;

final class Audio188186ToastRunnable implements Runnable {
	final Audio188186 owner;
	Audio188186ToastRunnable(Audio188186 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
