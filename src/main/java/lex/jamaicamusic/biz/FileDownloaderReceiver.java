/*
 * Turns FileDownloader progress and result broadcasts into status changes on the service cache
 * entry for the URL. It rebroadcasts the DOWNLOADING and DOWNLOADED results, and errors, as
 * AudioCache actions. Broadcasts whose URL is null, empty or not in the cache are ignored, so
 * downloads started for another cache are skipped.
 */
package lex.jamaicamusic.biz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public FileDownloaderReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // This test stands apart from the else-if chain below. Each action string is different, so
        // at most one branch runs for a given intent.
        if ("lex.jamaicamusic.biz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String urlString = intent.getStringExtra("lex.jamaicamusic.biz.extra.FROM_URI");
            if (urlString != null &&
                    urlString.length() > 0 &&
                    this.service.cache.contains(urlString)) {
                String filePath = intent.getStringExtra("lex.jamaicamusic.biz.extra.TO_PATH");
                this.service.cache.setStatus(urlString, CacheStatus.DOWNLOADING);
                this.service.broadcastDownloading(urlString, filePath);
            }
        }

        if ("lex.jamaicamusic.biz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String urlString = intent.getStringExtra("lex.jamaicamusic.biz.extra.FROM_URI");
            if (urlString != null
                    && urlString.length() > 0
                    && this.service.cache.contains(urlString)) {
                String filePath = intent.getStringExtra("lex.jamaicamusic.biz.extra.TO_PATH");
                // The entry is marked finished before its status becomes DOWNLOADED. deleteItem
                // resets finished to false when it finds no file on disk.
                this.service.cache.setFinished(urlString, true);
                this.service.cache.setStatus(urlString, CacheStatus.DOWNLOADED);
                boolean autoplay = intent.getBooleanExtra("lex.jamaicamusic.biz.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(urlString, filePath, autoplay);
            }
        } else if ("lex.jamaicamusic.biz.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String urlString = intent.getStringExtra("lex.jamaicamusic.biz.extra.FROM_URI");
            if (urlString != null
                    && urlString.length() > 0
                    && this.service.cache.contains(urlString)) {
                // Only the cache status changes here. No AudioCache broadcast is sent from this
                // receiver for a cancelled download.
                this.service.cache.setStatus(urlString, CacheStatus.CANCELLED);
            }
        } else if ("lex.jamaicamusic.biz.FileDownloader.broadcast.ERROR".equals(action)) {
            String urlString = intent.getStringExtra("lex.jamaicamusic.biz.extra.FROM_URI");
            if (urlString != null
                    && urlString.length() > 0
                    && this.service.cache.contains(urlString)) {
                this.service.cache.setStatus(urlString, CacheStatus.ERROR);
                String errorMsg = intent.getStringExtra("lex.jamaicamusic.biz.extra.ERROR_MESSAGE");
                // A non-empty error message goes out through broadcastFileError in the FILE extra.
                // Otherwise an ERROR with an empty FILE is sent.
                if (errorMsg != null && errorMsg.length() > 0)
                    this.service.broadcastFileError(errorMsg);
                else
                    this.service.broadcastError();
            }
        }
    }
}
