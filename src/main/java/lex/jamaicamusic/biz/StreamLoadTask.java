/*
 * Opens the URI in a MediaMetadataRetriever, returns its four tags through tags, and releases the
 * retriever on success or failure.
 */
package lex.jamaicamusic.biz;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads a remote (or local path) track's {title, artist, album, year} tags. */
class StreamLoadTask extends TrackAsyncLoader<String, String[]> {
	StreamLoadTask(Callback<String[]> callback) {
		super(callback);
	}

	@Override
	String[] load(String uri) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A case-insensitive http prefix, which also covers https, takes the overload that
			// accepts request headers, here an empty map.
			if (uri.regionMatches(true, 0, "http", 0, 4))
				retriever.setDataSource(uri, new HashMap<String, String>());
			else
				retriever.setDataSource(uri);
			return tags(retriever);
		} finally {
			retriever.release();
		}
	}
}
