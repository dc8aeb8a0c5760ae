package lex.jamaicamusic.biz;

/** Removes a progress dialog that has nothing to load (e.g. restored after its load ended). */
class ShowLoadingRunnable implements Runnable {
	private final Audio45272 activity;

	ShowLoadingRunnable(Audio45272 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// removeDialog, not dismissDialog, so the dialog is built anew if it is shown again.
		activity.removeDialog(3);
	}
}
