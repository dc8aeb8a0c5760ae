package lex.jamaicamusic.biz;

/** The same as ServiceCacheListener for a loaded cache, reaching the service through the receiver. */
class LoadedCacheListener extends ServiceCacheListener {
	LoadedCacheListener(final AudioCacheLoaderReceiver receiver) {
		// Reads receiver.service once; a later change to that field is not seen.
		super(receiver.service);
	}
}
