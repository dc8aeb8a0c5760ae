package lex.jamaicamusic.biz;

/** Formats a track time for the player controls. */
final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss", e.g. 83000 as "1:23". */
	static String format(int millis) {
		// Integer division truncates, so 83999 gives "1:23". Minutes are not capped at 59.
		int seconds = millis / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
