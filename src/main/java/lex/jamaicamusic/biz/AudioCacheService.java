/*
 * A bound and started Android service that owns the in-memory audio cache and passes every
 * AudioCacheStore call through to it. While that cache is null, each call returns an empty value
 * or does nothing. Commands arriving in onStartCommand start the FileDownloader, AudioCacheSaver
 * or AudioCacheLoader services. Their result broadcasts come back to three receivers registered in
 * onCreate, which update the cache and the shared saving and loading fields and rebroadcast
 * AudioCache actions to the app. Switching to another cache file takes two steps: requestLoad
 * first saves the current file and parks the new name, and the saver receiver starts the load when
 * that save ends.
 */
package lex.jamaicamusic.biz;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	private final Handler handler = new Handler();
	/**
	 * The loader receiver replaces this whole map, and onDestroy sets it to null, which is why
	 * each delegate below checks for null.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	CacheListener listener;
	boolean saving;
	/**
	 * The name of the save in progress. saveCache refuses a second save of the same name, and the
	 * saver receiver ignores results for any other name.
	 */
	String savingFileName;
	boolean loading;
	/**
	 * The name of the load in progress, guarded the same way by loadCache and the loader receiver.
	 */
	String loadingFileName;
	/**
	 * The file the current cache was loaded from, which onDestroy and requestLoad save back to. An
	 * empty value means nothing has been loaded, so requestLoad loads at once.
	 */
	String autoSaveFileName = "";
	/**
	 * A load waiting for the save of autoSaveFileName to end. An empty value means no load is
	 * waiting.
	 */
	String pendingLoadFileName = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Each store method falls back to "", false, CacheItem.empty() or CacheStatus.NONE, or does
	 * nothing, while cache is null, for example after onDestroy.
	 */
	@Override
	public final String getCacheDirPath() {
		return cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public final String getPath(String url) {
		return cache != null ? cache.getPath(url) : "";
	}

	@Override
	public final boolean contains(String url) {
		return cache != null ? cache.contains(url) : false;
	}

	@Override
	public final boolean isCached(String url) {
		return cache != null ? cache.isCached(url) : false;
	}

	@Override
	public final String getFileName(String url) {
		return cache != null ? cache.getFileName(url) : "";
	}

	@Override
	public final CacheItem getItem(String url) {
		return cache != null ? cache.getItem(url) : CacheItem.empty();
	}

	@Override
	public final CacheStatus getStatus(String url) {
		return cache != null ? cache.getStatus(url) : CacheStatus.NONE;
	}

	@Override
	public final void setProgress(String url, int percent) {
		if (cache != null)
			cache.setProgress(url, percent);
	}

	@Override
	public final void setPath(String url, String path) {
		if (cache != null)
			cache.setPath(url, path);
	}

	@Override
	public final void setItem(String url, int progressPercent, CacheStatus status) {
		if (cache != null)
			cache.setItem(url, progressPercent, status);
	}

	@Override
	public final void setFinished(String url, boolean finished) {
		if (cache != null)
			cache.setFinished(url, finished);
	}

	@Override
	public final void setStatus(String url, CacheStatus status) {
		if (cache != null)
			cache.setStatus(url, status);
	}

	@Override
	public final String generatePath(String url) {
		return cache != null ? cache.generatePath(url) : "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		// This only stores the listener here. The cache keeps the listener set in onCreate or by
		// the loader receiver, so this call does not change it.
		this.listener = listener;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public void onCreate() {
		// The shared EMPTY map is treated like null, so the service starts with a fresh map it can
		// write to.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();

		cache.setListener(new ServiceCacheListener(this));

		// The null checks keep each receiver from being registered twice.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("lex.jamaicamusic.biz.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("lex.jamaicamusic.biz.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("lex.jamaicamusic.biz.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("lex.jamaicamusic.biz.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, downloaderFilter);
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("lex.jamaicamusic.biz.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("lex.jamaicamusic.biz.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("lex.jamaicamusic.biz.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				// The state is reset together with registration because results sent before this
				// point could not have been received.
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("lex.jamaicamusic.biz.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("lex.jamaicamusic.biz.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("lex.jamaicamusic.biz.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		// On API 33 (TIRAMISU) and later the receiver is registered as not exported, so broadcasts
		// from other apps are not delivered to it. Older versions take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// This must run before cache is set to null, because saveCache returns early on a null
		// cache or an empty name. The saver receiver is already unregistered at this point, so
		// this instance never sees that save's result.
		saveCache(this.autoSaveFileName);
		if (cache != null)
			cache.setListener(null);

		cache = null;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when a client binds
		// again.
		return true;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		String action = intent.getAction();
		// START and SET_ITEM do nothing further. Starting the service has already run onCreate,
		// which sets up the cache and the receivers.
		if (action.equals("lex.jamaicamusic.biz.AudioCache.action.START")) {
		} else if (action.equals("lex.jamaicamusic.biz.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("lex.jamaicamusic.biz.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to this default file, and the load case
			// below does the same.
			if (fileName == null || fileName.length() == 0)
				fileName = "lex.jamaicamusic.biz_cache.dat";

			saveCache(fileName);
		} else if (action.equals("lex.jamaicamusic.biz.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("lex.jamaicamusic.biz.extra.FILENAME");
			if (fileName == null || fileName.length() == 0)
				fileName = "lex.jamaicamusic.biz_cache.dat";

			// The load goes through requestLoad, so the cache currently in memory is saved before
			// it is replaced.
			requestLoad(fileName);
		} else if (action.equals("lex.jamaicamusic.biz.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("lex.jamaicamusic.biz.AudioCache.action.DOWNLOAD")) {
			download(
				intent.getStringExtra("lex.jamaicamusic.biz.extra.FROM_URI"),
				intent.getBooleanExtra("lex.jamaicamusic.biz.extra.OVERWRITE", false),
				intent.getBooleanExtra("lex.jamaicamusic.biz.extra.AUTOPLAY", false)
			);
		} else if (action.equals("lex.jamaicamusic.biz.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("lex.jamaicamusic.biz.extra.FROM_URI"));
		}

		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// unless start intents are still pending.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Returns true when the file is already on disk, which is announced as ALREADY_IN_CACHE, or
	 * when the job has been handed to FileDownloader. Returns false for a null cache, an empty URL
	 * or no network. For example, an entry that reports cached but whose file has been removed
	 * from disk falls through to a fresh download.
	 */
	public final boolean download(final String urlString, final boolean overwrite,
	                        final boolean autoplay) {
		if (this.cache == null
				|| urlString == null
				|| urlString.length() <= 0
		) {
			return false;
		}

		// With overwrite set, this check is skipped and the file is downloaded again.
		if (!overwrite && this.cache.isCached(urlString)){
			String filePath = this.cache.getPath(urlString);
			File f = new File(filePath);
			if (f.exists()) {
				this.cache.setStatus(urlString, CacheStatus.READY);
				broadcastAlreadyCached(urlString, filePath, autoplay);
				return true;
			}
		}

		// The network is checked only after the cache hit, so files already on disk are still
		// served offline.
		if (false == NetworkUtil.isAvailable()) {
			return false;
		}

		// The entry stays QUEUED until FileDownloaderReceiver gets DOWNLOADING and changes it.
		this.cache.setStatus(urlString, CacheStatus.QUEUED);
		File f = new File(this.cache.getCacheDirPath());
		// This creates the cache directory and any missing parents before the downloader writes
		// into it.
		f.mkdirs();
		String mp3Path = cache.generatePath(urlString);
		this.cache.setPath(urlString, mp3Path);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("lex.jamaicamusic.biz.extra.FROM_URI", urlString);
		// The path is generated and stored first and then read back, so the downloader writes to
		// exactly the path the cache records.
		intent.putExtra("lex.jamaicamusic.biz.extra.TO_PATH", this.cache.getPath(urlString));
		intent.putExtra("lex.jamaicamusic.biz.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("lex.jamaicamusic.biz.extra.AUTOPLAY", autoplay);
		intent.putExtra("lex.jamaicamusic.biz.extra.OVERWRITE", false);
		// reject responses that are web pages instead of audio
		ArrayList<String> bogusTypes = new ArrayList<>();
		bogusTypes.add("text/html");
		intent.putStringArrayListExtra("lex.jamaicamusic.biz.extra.UNACCEPTABLE_MIME_TYPES", bogusTypes);
		startService(intent);

		return true;
	}

    public final void cancelDownload(final String urlString) {
	    if (this.cache == null || urlString == null || urlString.length() <= 0) {
	        return;
	    }

	    // Only a DOWNLOADING entry gets a CANCEL intent. A QUEUED entry, or one with any other
	    // status, is left as it is, so a queued item still downloads.
	    CacheStatus status = this.cache.getStatus(urlString);
	    if (status == CacheStatus.QUEUED) {
		    // queued downloads are left alone
	    } else if (status == CacheStatus.DOWNLOADING) {
		    Intent intent = new Intent("lex.jamaicamusic.biz.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
		    intent.putExtra("lex.jamaicamusic.biz.extra.FROM_URI", urlString);
		    startService(intent);
	    }
	}

	public final boolean deleteItem(final String urlString) {
		if (this.cache == null
				|| urlString == null
				|| urlString.length() <= 0
		) {
			return false;
		}

		// Returns false for entries that are not cached, and true for an entry with an empty path,
		// without touching anything.
		if (!this.cache.isCached(urlString)) return false;

		String filePath = this.cache.getPath(urlString);
		if (filePath == null || filePath.length() <= 0) return true;

		File f = new File(filePath);
		if (f.exists()) {
			// The DELETED broadcast is sent from the task's completion callback, using the path
			// the task passes back, not at this point.
			new FileDeleteTask(new Callback() {
				@Override
				public void onComplete(final String filePath) {
					broadcastDeleted(urlString, filePath);
				}
			}).execute(filePath);
		} else {
			// nothing on disk, just reset the entry
			this.cache.setFinished(urlString, false);
			this.cache.setStatus(urlString, CacheStatus.READY);
		}

		return true;
	}

	/**
	 * Each broadcast method sends an AudioCache action with CATEGORY_DEFAULT. SAVED, LOADED and
	 * CANCELLED carry the file name as FILENAME, while the ERROR variants use the FILE extra.
	 */
	final void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("lex.jamaicamusic.biz.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("lex.jamaicamusic.biz.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("lex.jamaicamusic.biz.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("lex.jamaicamusic.biz.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("lex.jamaicamusic.biz.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("lex.jamaicamusic.biz.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastFileError(String fileName) {
		Intent intent = new Intent();
		intent.setAction("lex.jamaicamusic.biz.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The argument goes into FILE. FileDownloaderReceiver passes its error message text here.
		intent.putExtra("lex.jamaicamusic.biz.extra.FILE", fileName);
		sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("lex.jamaicamusic.biz.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE is empty, so this ERROR does not identify the operation that failed.
		intent.putExtra("lex.jamaicamusic.biz.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastStatusChange(String url, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("lex.jamaicamusic.biz.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum name, so a receiver can rebuild it with
		// CacheStatus.valueOf.
		intent.putExtra("lex.jamaicamusic.biz.extra.STATUS", status.name());
		intent.putExtra("lex.jamaicamusic.biz.extra.FILE", url);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(String fileURL, String filePath) {
		Intent intent = new Intent();
		intent.setAction("lex.jamaicamusic.biz.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("lex.jamaicamusic.biz.extra.FROM_URI", fileURL);
		intent.putExtra("lex.jamaicamusic.biz.extra.TO_PATH", filePath);
		sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String fileURL, final String filePath,
	                         final boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("lex.jamaicamusic.biz.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("lex.jamaicamusic.biz.extra.FROM_URI", fileURL);
		intent.putExtra("lex.jamaicamusic.biz.extra.TO_PATH", filePath);
		intent.putExtra("lex.jamaicamusic.biz.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	final void broadcastErrorMessage(final String fileNameOrURL,
	                           final String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("lex.jamaicamusic.biz.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("lex.jamaicamusic.biz.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("lex.jamaicamusic.biz.extra.FILE", fileNameOrURL);
		sendBroadcast(intent);
	}

	final void broadcastDeleted(final String urlStr,
	                      final String pathStr) {
		Intent intent = new Intent();
		intent.setAction("lex.jamaicamusic.biz.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("lex.jamaicamusic.biz.extra.FROM_URI", urlStr);
		intent.putExtra("lex.jamaicamusic.biz.extra.TO_PATH", pathStr);
		sendBroadcast(intent);
	}

	void broadcastAlreadyCached(String fileURL, String filePath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("lex.jamaicamusic.biz.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("lex.jamaicamusic.biz.extra.FROM_URI", fileURL);
		intent.putExtra("lex.jamaicamusic.biz.extra.TO_PATH", filePath);
		intent.putExtra("lex.jamaicamusic.biz.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	private void saveCache(final String fileName) {
		// A repeated request for the name already being saved is dropped, but a save of a
		// different name may start while one is still running.
		if (fileName == null || fileName.length() <= 0
				|| this.cache == null
				|| fileName.equals(this.savingFileName))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cast requires the cache to be an AudioCacheMap, because that is what is sent as the
		// parcelable extra.
		intent.putExtra("lex.jamaicamusic.biz.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("lex.jamaicamusic.biz.extra.FILENAME", fileName);
		// The flags are set before startService, so a second call for the same name in between is
		// rejected.
		saving = true;
		savingFileName = fileName;
		startService(intent);
	}

	final void loadCache(final String fileName) {
		// The same guards as saveCache, checked against loadingFileName.
		if (fileName == null || fileName.length() <= 0
				|| this.cache == null
				|| fileName.equals(this.loadingFileName))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("lex.jamaicamusic.biz.extra.FILENAME", fileName);
		loading = true;
		loadingFileName = fileName;
		startService(intent);
		if (fileName.equals(this.pendingLoadFileName))
			this.pendingLoadFileName = "";
	}

	// saves the currently loaded cache first; the load follows once saving is done
	public final void requestLoad(final String fileName) {
		if (fileName == null || fileName.length() <= 0)
			return;

		// Say autoSaveFileName is "a.dat". Then requestLoad("b.dat") sets pending to "b.dat" and
		// saves "a.dat", and the saver receiver loads "b.dat" when that save ends.
		// requestLoad("a.dat") only clears pending, because that file is already loaded. If a save
		// of "a.dat" is already running, saveCache returns early, and the running save's result
		// still picks up the pending name.
		if (autoSaveFileName == null ||autoSaveFileName.length() == 0) {
			loadCache(fileName);
		} else if (!fileName.equals(autoSaveFileName)) {
			pendingLoadFileName = fileName;
			saveCache(autoSaveFileName);
		} else {
			pendingLoadFileName = "";
		}
	}

}
