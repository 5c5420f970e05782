package com.mivorio.dev654108.app650243;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread, then reports on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null)
			callback.onResult(success);
	}
}
