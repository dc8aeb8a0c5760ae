package lex.jamaicamusic.biz;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.ActionBar;

/** Action bar helpers that read the activities declared in the manifest. */
final class ActionBarUtils {
	private static final String DASHBOARD_CLASS = "lex.jamaicamusic.biz.Dashboard_000";

	private ActionBarUtils() {
	}

	/**
	 * Never returns null: a missing package or one with no activities gives an empty array.
	 */
	private static ActivityInfo[] getActivities(Context context) {
		try {
			ActivityInfo[] activities = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			return activities != null ? activities : new ActivityInfo[0];
		} catch (PackageManager.NameNotFoundException e) {
			return new ActivityInfo[0];
		}
	}

	/** The activity's position among the manifest's activities, or -1. */
	static int getActivityIndex(Activity activity) {
		ActivityInfo[] activities = getActivities(activity);
		// ActivityInfo.name is the fully qualified class name, the same form as
		// getClass().getName().
		for (int i = 0; i < activities.length; i++)
			if (activities[i].name.equals(activity.getClass().getName()))
				return i;
		return -1;
	}

	/** The label of the manifest's activity at index, or the app's label when there is none. */
	static String getActivityTitle(Context context, int index) {
		ActivityInfo[] activities = getActivities(context);
		PackageManager packageManager = context.getPackageManager();
		// An index out of range, including the -1 from getActivityIndex, falls back to the app's
		// label.
		if (index >= 0 && index < activities.length)
			return activities[index].loadLabel(packageManager).toString();
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}

	/** The parent activity the manifest names for this one, or null. */
	static Class getUpClass(Activity activity) {
		String parentName = NavUtils.getParentActivityName(activity);
		// Returns a class only when the parent can be loaded in this process; otherwise null.
		return parentName != null && !needsUpClass(parentName) ? classFor(parentName) : null;
	}

	/** True when the named parent is not a class of this build and must be resolved at run time. */
	static boolean needsUpClass(String className) {
		// Class.forName loads and initializes the class on every call; nothing is cached.
		return classFor(className) == null;
	}

	/**
	 * True only when DASHBOARD_CLASS can be loaded in this build.
	 */
	static boolean hasDashboard() {
		return classFor(DASHBOARD_CLASS) != null;
	}

	private static Class classFor(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	static void setHomeAsUp(ActionBar actionBar, boolean homeAsUp) {
		// The up arrow and the clickable home button are always switched on or off together.
		actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		actionBar.setHomeButtonEnabled(homeAsUp);
	}
}
