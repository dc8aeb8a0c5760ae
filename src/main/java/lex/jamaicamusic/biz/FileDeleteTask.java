package lex.jamaicamusic.biz;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread, then hands its path to the callback on the main thread. */
class FileDeleteTask extends AsyncTask<String, Void, String> {
	private final Callback callback;

	FileDeleteTask(final Callback callback) {
		this.callback = callback;
	}

	@Override
	protected String doInBackground(final String... paths) {
		// Only the first path is used; the result of delete is ignored, so the callback runs
		// either way.
		new File(paths[0]).delete();
		return paths[0];
	}

	@Override
	protected void onPostExecute(final String path) {
		// Runs on the main thread after doInBackground returns.
		callback.onComplete(path);
	}
}
