package lex.jamaicamusic.biz;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Base of the track-info loaders: {@link #load} runs off the main thread and its result reaches
 * the callback on the main thread; an exception or a null result is an error. A cancelled task
 * (onDestroy, the progress dialog's cancel) calls nothing.
 */
abstract class TrackAsyncLoader<P, R> extends AsyncTask<P, Void, R> {
	/** Receives a loader's outcome on the main thread. */
	interface Callback<R> {
		void onLoaded(R result);

		void onError();
	}

	private final Callback<R> callback;

	TrackAsyncLoader(Callback<R> callback) {
		this.callback = callback;
	}

	abstract R load(P param) throws Exception;

	@Override
	@SafeVarargs
	protected final R doInBackground(P... params) {
		try {
			// Only the first parameter is read, so execute must get at least one.
			return load(params[0]);
		} catch (Exception e) {
			Log.w("TrackAsyncLoader", "Could not read the track info", e);
			// null stands for failure, so load must never return null as a real result.
			return null;
		}
	}

	@Override
	protected void onPostExecute(R result) {
		// AsyncTask skips onPostExecute for a cancelled task, so neither callback method runs
		// after a cancel.
		if (result == null)
			callback.onError();
		else
			callback.onLoaded(result);
	}

	/** The retriever's {title, artist, album, year} tags, null where missing. */
	static String[] tags(MediaMetadataRetriever retriever) {
		// The order must match the indexes 0 to 3 that TrackLoadCallback.show reads.
		return new String[] { retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
	}
}
