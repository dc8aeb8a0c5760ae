/*
 * Handles the broadcasts an AudioCacheSaver sends when a save ends, acting only when the file name
 * equals the service's savingFileName. Each accepted outcome (saved, cancelled or error)
 * rebroadcasts the result and clears the saving flag and name. It then starts any load that
 * requestLoad deferred behind this save. This is the second half of the save-then-load sequence,
 * so a file switch goes ahead whatever the save outcome was.
 */
package lex.jamaicamusic.biz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheSaverReceiver(final AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("lex.jamaicamusic.biz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("lex.jamaicamusic.biz.extra.FILENAME");
            if (fileName != null
                    && fileName.equals(this.service.savingFileName)) {
                this.service.broadcastSaved(fileName);
                this.service.saving = false;
                this.service.savingFileName = "";
                // The deferred load starts only after saving is cleared. An empty pending name
                // means requestLoad deferred nothing.
                if (this.service.pendingLoadFileName != null
                        && this.service.pendingLoadFileName.length() > 0) {
                    this.service.loadCache(this.service.pendingLoadFileName);
                    // loadCache clears the pending name itself when it starts a load. It returns
                    // early without clearing, though, when that name is already loading or the
                    // cache is null, and this reset covers those cases.
                    this.service.pendingLoadFileName = "";
                }
            }
        } else if ("lex.jamaicamusic.biz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("lex.jamaicamusic.biz.extra.FILENAME");
            if (fileName != null
                    && fileName.equals(this.service.savingFileName)) {
                // This sends the same AudioCache CANCELLED action that the loader receiver uses,
                // so listeners can tell a cancelled save from a cancelled load only by the file
                // name.
                this.service.broadcastCancelled(fileName);
                this.service.saving = false;
                this.service.savingFileName = "";
                if (this.service.pendingLoadFileName != null
                        && this.service.pendingLoadFileName.length() > 0) {
                    this.service.loadCache(this.service.pendingLoadFileName);
                    this.service.pendingLoadFileName = "";
                }
            }
        } else if ("lex.jamaicamusic.biz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("lex.jamaicamusic.biz.extra.FILENAME");
            if (fileName != null
                    && fileName.equals(this.service.savingFileName)) {
                // The error broadcast carries an empty FILE extra, so it does not say which save
                // failed.
                this.service.broadcastError();
                this.service.saving = false;
                this.service.savingFileName = "";
                if (this.service.pendingLoadFileName != null
                        && this.service.pendingLoadFileName.length() > 0) {
                    this.service.loadCache(this.service.pendingLoadFileName);
                    this.service.pendingLoadFileName = "";
                }
            }
        }
    }
}
