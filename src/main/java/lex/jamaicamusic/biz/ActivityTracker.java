package lex.jamaicamusic.biz;

import android.app.Activity;

/**
 * Stand-in for the analytics service's activity tracker, which this build does not include: the
 * screen's lifecycle hooks do nothing.
 */
final class ActivityTracker {
	private ActivityTracker() {
	}

	/**
	 * Every hook is empty, so callers may invoke them in any order and any number of times.
	 */
	static void onActivityCreated(Activity activity) {
	}

	static void afterCreate() {
	}

	static void onActivityStarted(Activity activity) {
	}

	static void onActivityRestarted() {
	}

	static void onActivityResumed(Activity activity) {
	}

	static void beforePause() {
	}

	static void onActivityPaused(Activity activity) {
	}

	static void onActivityStopped() {
	}

	static void onActivityDestroyed(Activity activity) {
	}

	static void onBackPressed(Activity activity) {
	}
}
