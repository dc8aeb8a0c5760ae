package lex.jamaicamusic.biz;

import android.content.DialogInterface;

/** The info dialog's back key: it is no longer showing. */
class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	private final Audio45272 activity;

	TrackInfoCancelListener(Audio45272 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Same reset as the OK button, so back and OK leave the same state.
		activity.showingTrackInfo = false;
		// Zero so the next info dialog opens at the top.
		activity.trackInfoScrollY = 0;
	}
}
