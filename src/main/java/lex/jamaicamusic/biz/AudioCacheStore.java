/*
 * Looks up and updates cache entries by URL: where each file is stored, its download progress and
 * status, whether it is finished, and which listener hears of status changes.
 */
package lex.jamaicamusic.biz;

/** A cache of downloaded audio files keyed by URL. */
public interface AudioCacheStore {
	String getCacheDirPath();

	String getPath(String url);

	boolean contains(String url);

	boolean isCached(String url);

	String getFileName(String url);

	CacheItem getItem(String url);

	CacheStatus getStatus(String url);

	void setProgress(String url, int percent);

	void setPath(String url, String path);

	void setItem(String url, int progressPercent, CacheStatus status);

	void setFinished(String url, boolean finished);

	void setStatus(String url, CacheStatus status);

	String generatePath(String url);

	void setListener(CacheListener listener);
}
