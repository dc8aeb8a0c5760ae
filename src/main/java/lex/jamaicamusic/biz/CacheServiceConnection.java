/*
 * Binding callbacks that put the cache service on the screen and raise cacheAvailable, then clear
 * both when the connection drops; the binder must be a ServiceBinder wrapping an
 * AudioCacheService, or the cast fails.
 */
package lex.jamaicamusic.biz;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Hands the bound audio cache service to the screen. */
class CacheServiceConnection implements ServiceConnection {
	private final Audio45272 activity;

	CacheServiceConnection(Audio45272 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		activity.cacheAvailable = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.audioCacheService = null;
		activity.cacheAvailable = false;
	}
}
