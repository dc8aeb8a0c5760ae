package lex.jamaicamusic.biz;

import android.content.DialogInterface;

/** The info dialog's OK: it is no longer showing, so it is not restored after a rotation. */
class TrackInfoOkListener implements DialogInterface.OnClickListener {
	private final Audio45272 activity;

	TrackInfoOkListener(Audio45272 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Keep this in step with TrackInfoCancelListener: both ways out must clear the same
		// fields.
		activity.showingTrackInfo = false;
		activity.trackInfoScrollY = 0;
	}
}
