package lex.jamaicamusic.biz;

/** Told when the status of a cache entry changes. */
public interface CacheListener {
	/**
	 * url is the cache entry's key; status is the state it just moved to.
	 */
	void onStatusChanged(String url, CacheStatus status);
}
