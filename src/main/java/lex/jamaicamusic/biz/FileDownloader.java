/*
 * A started service keyed by source URL. Each start either flags the running Download for that URL
 * as cancelled or, for a URL not yet running, starts a Download on its own thread. That Download
 * streams the HTTP body into its file and reports each stage through broadcast. The downloads map
 * is the shared state, and it is changed only on the main thread, because every broadcast,
 * including the final removal of an entry, is posted through mainHandler. The service stops itself
 * once the map empties.
 */
package lex.jamaicamusic.biz;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH on a background thread, one thread per download, and broadcasts
 * DOWNLOADING, DOWNLOADED, CANCELLED or ERROR; the CANCEL action stops the download of FROM_URI.
 */
public class FileDownloader extends Service {
	private static final String EXTRA = "lex.jamaicamusic.biz.extra.";
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Running downloads by URL; touched on the main thread only. */
	private final Map<String, Download> downloads = new HashMap<>();

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent == null)
			return START_NOT_STICKY;
		String url = intent.getStringExtra(EXTRA + "FROM_URI");
		if ("lex.jamaicamusic.biz.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			Download running = downloads.get(url);
			if (running != null)
				running.cancelled = true;
		} else if (url != null && !downloads.containsKey(url)) {
			Download download = new Download(intent);
			downloads.put(url, download);
			new Thread(download).start();
		}
		return START_NOT_STICKY;
	}

	/** One download; it checks the cancelled flag between reads. */
	private class Download implements Runnable {
		final String url;
		final String path;
		final String accept;
		final boolean autoplay;
		final boolean overwrite;
		final ArrayList<String> unacceptable;
		/**
		 * This is volatile because the main thread sets it in onStartCommand while the download
		 * thread reads it.
		 */
		volatile boolean cancelled;

		Download(final Intent intent) {
			url = intent.getStringExtra(EXTRA + "FROM_URI");
			path = intent.getStringExtra(EXTRA + "TO_PATH");
			accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
			overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
			ArrayList<String> types = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			unacceptable = types != null ? types : new ArrayList<String>();
		}

		@Override
		public void run() {
			File file = new File(path);
			// Without OVERWRITE a file already at the path is kept and counts as the download.
			if (!overwrite && file.exists()) {
				broadcast("DOWNLOADED", null);
				return;
			}
			broadcast("DOWNLOADING", null);
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				if (accept != null)
					connection.setRequestProperty("Accept", accept);
				int code = connection.getResponseCode();
				// Integer division by 100 accepts only 200 to 299; 304 gives 3 and fails.
				if (code / 100 != 2)
					throw new IOException("HTTP " + code + " for " + url);
				String type = connection.getContentType();
				// Keeps only the media type, lowercased, so "Audio/MPEG; charset=x" is matched
				// against the unacceptable list as "audio/mpeg".
				type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
				if (unacceptable.contains(type))
					throw new IOException("Unacceptable MIME type " + type + " for " + url);
				try (InputStream in = connection.getInputStream();
				     OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					// The flag is checked before every read, so a cancel ends the copy within one
					// more 8192-byte chunk; the partial file is deleted below.
					for (int n; !cancelled && (n = in.read(buffer)) != -1; )
						out.write(buffer, 0, n);
				}
				if (cancelled) {
					file.delete();
					broadcast("CANCELLED", null);
				} else {
					broadcast("DOWNLOADED", null);
				}
			} catch (IOException | RuntimeException e) {
				file.delete();
				if (cancelled)
					broadcast("CANCELLED", null);
				else
					broadcast("ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}

		/** Sends the broadcast on the main thread; an end also drops the download and may stop the service. */
		private void broadcast(final String what, final String error) {
			final Intent intent = new Intent("lex.jamaicamusic.biz.FileDownloader.broadcast." + what)
					.addCategory(Intent.CATEGORY_DEFAULT)
					.setPackage(getPackageName())
					.putExtra(EXTRA + "FROM_URI", url)
					.putExtra(EXTRA + "TO_PATH", path);
			if ("DOWNLOADED".equals(what))
				intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
			if (error != null)
				intent.putExtra(EXTRA + "ERROR_MESSAGE", error);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					sendBroadcast(intent);
					// DOWNLOADING is not an end, so its entry stays; the remove check means only
					// the broadcast that actually drops the last entry calls stopSelf.
					if (!"DOWNLOADING".equals(what) && downloads.remove(url) != null && downloads.isEmpty())
						stopSelf();
				}
			});
		}
	}
}
