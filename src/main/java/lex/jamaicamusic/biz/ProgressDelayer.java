package lex.jamaicamusic.biz;

import android.os.Handler;

/** Runs its runnable after a delay; the screen starts and stops it, and running guards reposts. */
class ProgressDelayer {
	/**
	 * Bound to the looper of the creating thread, so create it on the main thread.
	 */
	final Handler handler = new Handler();
	final Runnable runnable;
	final long delay = 500L;
	boolean running;

	ProgressDelayer(Runnable runnable) {
		this.runnable = runnable;
	}
}
