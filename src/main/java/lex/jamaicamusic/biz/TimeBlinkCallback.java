package lex.jamaicamusic.biz;

import android.view.View;

/** While the player is paused, makes the current time blink by toggling it at each delay. */
class TimeBlinkCallback implements Runnable {
	private final Audio45272 activity;

	TimeBlinkCallback(Audio45272 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		ProgressDelayer delayer = activity.progressDelayer;
		// The loop ends here, without reposting, once the delayer is no longer running.
		if (!delayer.running)
			return;
		if (activity.currentTimeView != null)
			activity.currentTimeView.setVisibility(
					activity.currentTimeView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
		// Reposts itself, one toggle per delay: a 500 ms delay hides the time for 500 ms and shows
		// it for 500 ms.
		delayer.handler.postDelayed(this, delayer.delay);
	}
}
