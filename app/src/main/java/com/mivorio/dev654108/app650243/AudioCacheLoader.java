package com.mivorio.dev654108.app650243;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the named file of the app's private files into an AudioCacheMap and broadcasts LOADED with
 * the file name and the map; a file that does not exist yet loads as an empty map. A file that
 * cannot be read broadcasts ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public static final String BROADCAST_LOADED = "com.mivorio.dev654108.app650243.AudioCacheLoader.broadcast.LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev654108.app650243.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.INTENT_PARAM_FILENAME);
		Intent result = new Intent(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.INTENT_PARAM_FILENAME, fileName);
		if (fileName != null) {
			try {
				AudioCacheMap cache;
				try {
					DataInputStream in = new DataInputStream(openFileInput(fileName));
					try {
						cache = AudioCacheMap.read(in);
					} finally {
						in.close();
					}
				} catch (FileNotFoundException e) {
					cache = new AudioCacheMap();
				}
				result.setAction(BROADCAST_LOADED);
				result.putExtra(AudioCacheService.INTENT_PARAM_CACHE, cache);
			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		sendBroadcast(result);
	}
}
