package lex.jamaicamusic.biz;

import android.widget.Toast;

/** Ends a failed track-info load (of the given item): removes the progress dialog, toasts the error. */
class ShowTrackErrorRunnable implements Runnable {
	private final Audio45272 activity;

	ShowTrackErrorRunnable(Audio45272 activity, AudioItem item) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		// Both are cleared, as in TrackLoadCallback.show on success, so no load counts as pending
		// any more.
		activity.loadTask = null;
		activity.trackInfoItem = null;
		Toast.makeText(activity, R.string.error_track_info, Toast.LENGTH_LONG).show();
	}
}
