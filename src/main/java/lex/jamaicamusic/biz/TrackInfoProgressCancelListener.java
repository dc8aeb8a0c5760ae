package lex.jamaicamusic.biz;

import android.content.DialogInterface;

/** The progress dialog's back key: cancels the load, whose callback then never runs. */
class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
	private final Audio45272 activity;

	TrackInfoProgressCancelListener(Audio45272 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The null check covers a load that has already ended. cancel(true) may also interrupt the
		// loader's thread.
		if (activity.loadTask != null)
			activity.loadTask.cancel(true);
		// Cleared even without a task, so no load counts as pending.
		activity.loadTask = null;
		activity.trackInfoItem = null;
	}
}
