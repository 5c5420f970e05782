package com.mivorio.dev654108.app650243;

import android.widget.Toast;

final class Audio175415$19 implements Runnable {

	final Audio175415 owner;

	Audio175415$19(Audio175415 audio175415) {
		owner = audio175415;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		// The literal 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
