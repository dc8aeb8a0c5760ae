package lex.jamaicamusic.biz;

/** The same as ServiceCacheListener for a loaded cache, reaching the service through the receiver. */
class LoadedCacheListener implements CacheListener {
	private final AudioCacheLoaderReceiver receiver;

	LoadedCacheListener(final AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onStatusChanged(final String url, final CacheStatus status) {
		receiver.service.broadcastStatusChange(url, status);
		if (receiver.service.listener != null)
			receiver.service.listener.onStatusChanged(url, status);
	}
}
