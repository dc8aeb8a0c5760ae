package lex.jamaicamusic.biz;

/** Refreshes the seek bar and times; the screen posts it every second while playing. */
class SeekBarUpdateRunnable implements Runnable {
	/**
	 * Keeps the screen referenced while a post is pending.
	 */
	private final Audio45272 activity;

	SeekBarUpdateRunnable(Audio45272 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.updateSeekBar();
	}
}
