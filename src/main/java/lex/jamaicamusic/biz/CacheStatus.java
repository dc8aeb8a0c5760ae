package lex.jamaicamusic.biz;

/** Where a cache entry stands; its name travels in the STATUS extra of STATUS_CHANGE. */
public enum CacheStatus {
	/**
	 * Renaming a constant changes the STATUS extra that receivers parse.
	 */
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
