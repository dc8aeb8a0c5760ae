package lex.jamaicamusic.biz;

/** One cache entry: the file path, download progress in percent, finished flag and status. */
public class CacheItem {
	String path = "";
	int progress;
	boolean finished;
	CacheStatus status = CacheStatus.NONE;

	/**
	 * Every call returns a new instance, so callers may change it freely.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
