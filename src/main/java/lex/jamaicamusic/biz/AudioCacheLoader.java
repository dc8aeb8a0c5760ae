package lex.jamaicamusic.biz;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache index from the private file FILENAME on a background thread and broadcasts
 * LOADED with the AUDIO_CACHE read, or ERROR, with FILENAME.
 */
public class AudioCacheLoader extends Service {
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
		// Each start gets its own thread, so several loads can run at once and reply in any order;
		// FILENAME in the reply tells them apart.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AudioCacheMap cache = null;
				try (BufferedReader in = new BufferedReader(new InputStreamReader(openFileInput(fileName), StandardCharsets.UTF_8))) {
					cache = AudioCacheMap.parse(in);
				} catch (Exception e) {
					// a missing or bad file is an ERROR reply
				}
				// The extra is the parcelled cache, which travels as its text form.
				final Intent reply = new Intent("lex.jamaicamusic.biz.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"))
						.addCategory(Intent.CATEGORY_DEFAULT)
						.setPackage(getPackageName())
						.putExtra("lex.jamaicamusic.biz.extra.FILENAME", fileName);
				if (cache != null)
					reply.putExtra("lex.jamaicamusic.biz.extra.AUDIO_CACHE", cache);
				// The broadcast is always sent from the main thread.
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
