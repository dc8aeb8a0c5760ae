/*
 * Only changes flagged fromUser reach seekTo, so the screen's own progress updates do not loop
 * back into seeks; with no bound player, a drag does nothing.
 */
package lex.jamaicamusic.biz;

import android.widget.SeekBar;

/** Seeks the player when the user drags the seek bar. */
class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
	private final Audio45272 activity;

	SeekBarChangeListener(Audio45272 activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && activity.audioService != null)
			activity.audioService.seekTo(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
