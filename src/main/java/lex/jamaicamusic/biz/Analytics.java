package lex.jamaicamusic.biz;

/**
 * Stand-in for the analytics service, which this build does not include: analytics are never
 * enabled.
 */
final class Analytics {
	private Analytics() {
	}

	/**
	 * Always false, so code guarded by this check never runs.
	 */
	static boolean isEnabled() {
		return false;
	}
}
