/*
 * Closes the "getting track info" dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev654108.app650243;

import android.widget.Toast;

final class Audio188180ToastRunnable implements Runnable {
	private final Audio188180 audio;

	Audio188180ToastRunnable(Audio188180 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio188180.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
