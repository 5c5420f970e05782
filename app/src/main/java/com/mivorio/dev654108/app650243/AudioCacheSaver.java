/*
 * Runs on the IntentService worker thread, one intent at a time: it takes the file name and the
 * parcelled map from the extras, writes the map with AudioCacheMap.write, and reports the outcome
 * through the broadcast action alone.
 */
package com.mivorio.dev654108.app650243;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of the intent to the named file in the app's private files, then
 * broadcasts SAVED, or ERROR, with the file name.
 */
public class AudioCacheSaver extends IntentService {

	public static final String BROADCAST_SAVED = "com.mivorio.dev654108.app650243.AudioCacheSaver.broadcast.SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev654108.app650243.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.INTENT_PARAM_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.INTENT_PARAM_CACHE);
		// Stays ERROR unless every step through close succeeds, and also when either extra is
		// missing.
		String action = BROADCAST_ERROR;
		if (fileName != null && cache != null) {
			try {
				DataOutputStream out = new DataOutputStream(openFileOutput(fileName, MODE_PRIVATE));
				try {
					cache.write(out);
				} finally {
					out.close();
				}
				action = BROADCAST_SAVED;
			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.INTENT_PARAM_FILENAME, fileName);
		sendBroadcast(result);
	}
}
