/*
 * Handles the broadcasts an AudioCacheLoader sends when a cache load ends. It applies a result to
 * the owning AudioCacheService only when the reported file name equals the service's
 * loadingFileName, so results for any other file are ignored. On success it installs the loaded
 * map as the service cache and announces the load. Every accepted outcome, whether loaded,
 * cancelled or error, then clears the loading flag and name.
 */
package lex.jamaicamusic.biz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * The package-private loading fields of this service are read and written here directly, so
     * this receiver and the service share that state.
     */
    final AudioCacheService service;

    public AudioCacheLoaderReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("lex.jamaicamusic.biz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("lex.jamaicamusic.biz.extra.FILENAME");
            if (fileName != null
                    && fileName.equals(this.service.loadingFileName)) {
                // Making the loaded file the autosave target means onDestroy and the next
                // requestLoad for a different name will save back into this same file.
                this.service.autoSaveFileName = fileName;
                // This replaces the whole in-memory store. The map set up in onCreate, together
                // with its listener, is no longer used, which is why a listener is attached again
                // below.
                this.service.cache = (AudioCacheMap) intent.getParcelableExtra("lex.jamaicamusic.biz.extra.AUDIO_CACHE");
                // A load started from the pending name is no longer pending once it has arrived.
                if (fileName.equals(this.service.pendingLoadFileName))
                    this.service.pendingLoadFileName = "";
                this.service.cache.setListener(new LoadedCacheListener(this));
                this.service.broadcastLoaded(fileName);
                // The flag and name are cleared only after the LOADED broadcast has gone out.
                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        } else if ("lex.jamaicamusic.biz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("lex.jamaicamusic.biz.extra.FILENAME");
            if (fileName != null
                    && fileName.equals(this.service.loadingFileName)) {
                this.service.broadcastCancelled(fileName);
                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        } else if ("lex.jamaicamusic.biz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("lex.jamaicamusic.biz.extra.FILENAME");
            if (fileName != null
                    && fileName.equals(this.service.loadingFileName)) {
                this.service.broadcastError();
                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        }
    }
}
