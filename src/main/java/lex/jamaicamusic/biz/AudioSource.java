package lex.jamaicamusic.biz;

/** Where a track comes from; the track types resource array holds these names. */
public enum AudioSource {
	/**
	 * Only LIVE_STREAM counts; a PLAYLIST entry is not a live stream.
	 */
	ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}
}
