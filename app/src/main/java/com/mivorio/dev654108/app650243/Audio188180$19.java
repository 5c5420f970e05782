package com.mivorio.dev654108.app650243;

import android.widget.Toast;

final class Audio188180$19 implements Runnable {
	private final Audio188180 audio;

	Audio188180$19(Audio188180 audioradio) {
		audio = audioradio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and reports the failure with a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
