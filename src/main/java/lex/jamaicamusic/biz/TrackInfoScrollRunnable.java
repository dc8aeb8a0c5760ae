package lex.jamaicamusic.biz;

import android.widget.ScrollView;

/** Restores the info dialog's scroll position (kept across a rotation). */
class TrackInfoScrollRunnable implements Runnable {
	private final Audio45272 activity;
	private final ScrollView scrollView;

	TrackInfoScrollRunnable(Audio45272 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		// Only the vertical offset is kept. It is 0 after show and after either way out of the
		// dialog.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
