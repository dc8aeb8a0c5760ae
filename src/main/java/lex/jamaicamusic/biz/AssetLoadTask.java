/*
 * Feeds an asset's byte range to a MediaMetadataRetriever and returns what the inherited tags
 * helper reads from it.
 */
package lex.jamaicamusic.biz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads an asset track's {title, artist, album, year} tags; closes the descriptor. */
class AssetLoadTask extends TrackAsyncLoader<AssetFileDescriptor, String[]> {
	AssetLoadTask(Callback<String[]> callback) {
		super(callback);
	}

	@Override
	String[] load(AssetFileDescriptor afd) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because an asset descriptor can point into the
			// packed app file rather than a file of its own.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return tags(retriever);
		} finally {
			// Release and close run even when reading fails, so the descriptor is closed here, not
			// by the caller.
			retriever.release();
			afd.close();
		}
	}
}
