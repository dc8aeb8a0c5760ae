package lex.jamaicamusic.biz;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AUDIO_CACHE index as text to the private file FILENAME on a background thread and
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends Service {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent == null)
			return START_NOT_STICKY;
		final String fileName = intent.getStringExtra("lex.jamaicamusic.biz.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("lex.jamaicamusic.biz.extra.AUDIO_CACHE");
		// The text is taken now, on the main thread, where the cache is changed.
		final String text = cache != null ? cache.format() : null;
		// Each start gets its own thread; two saves to the same file run concurrently, and either
		// may finish last.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = "ERROR";
				// A missing cache or an empty or null name replies ERROR without touching any
				// file.
				if (text != null && fileName != null && fileName.length() > 0) {
					try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
						out.write(text.getBytes(StandardCharsets.UTF_8));
						result = "SAVED";
					} catch (Exception e) {
						// Removes a partly written file, so a later load finds no file rather than
						// a truncated one.
						deleteFile(fileName);
					}
				}
				final Intent reply = new Intent("lex.jamaicamusic.biz.AudioCacheSaver.broadcast." + result)
						.addCategory(Intent.CATEGORY_DEFAULT)
						.setPackage(getPackageName())
						.putExtra("lex.jamaicamusic.biz.extra.FILENAME", fileName);
				// The reply is always sent from the main thread.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						sendBroadcast(reply);
					}
				});
			}
		}).start();
		return START_NOT_STICKY;
	}
}
