package lex.jamaicamusic.biz;

/** Rebroadcasts the status changes of the service's cache and passes them to its listener. */
class ServiceCacheListener implements CacheListener {
	private final AudioCacheService service;

	ServiceCacheListener(final AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(final String url, final CacheStatus status) {
		// The broadcast goes first, then the listener, if the service has one at that moment.
		service.broadcastStatusChange(url, status);
		if (service.listener != null)
			service.listener.onStatusChanged(url, status);
	}
}
