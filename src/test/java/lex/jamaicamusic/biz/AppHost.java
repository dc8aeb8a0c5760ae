package lex.jamaicamusic.biz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part, which Robolectric leaves out: creates the app's services, registers
 * the player's binder, hands every started-service intent to its service, and stands in for the
 * device's decoder (every track lasts TRACK_MILLIS).
 */
final class AppHost {
	static final int TRACK_MILLIS = 3000;
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;
	final AudioService player;
	ActivityController<Audio45272> controller;

	AppHost() {
		// Robolectric's MediaPlayer needs media info for each data source. Here every source lasts
		// TRACK_MILLIS and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		Intent bind = new Intent("lex.jamaicamusic.biz.audio.action.START", null, app, AudioService.class);
		// Created before binding, so the screen binds to the same instance that the tests read as
		// player.
		player = service(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), player.onBind(bind));
	}

	/** Starts the activity that the manifest marks as launcher, as a user's tap does. */
	Audio45272 launch() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start, postCreate, resume and visible.
		controller = Robolectric.buildActivity(Audio45272.class, launcher).setup();
		settle();
		return controller.get();
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		// One instance per service class, as the system keeps: later intents reach the same
		// service.
		return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
	}

	/** Runs the main looper and delivers started intents until nothing is left to do for a while. */
	void settle() throws Exception {
		run(null);
	}

	/** Settles until the condition holds, 10 s at most. */
	void until(BooleanSupplier condition) throws Exception {
		run(condition);
	}

	private void run(BooleanSupplier condition) throws Exception {
		// A wall-clock deadline, because the loaders run on real background threads.
		long deadline = System.currentTimeMillis() + 10000;
		for (int quiet = 0; System.currentTimeMillis() < deadline
				&& (condition != null ? !condition.getAsBoolean() : quiet < 4); ) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null) {
				// A delivered intent may start more work, so the quiet count starts again.
				quiet = 0;
				// startId grows with each delivery, as the system numbers start requests.
				service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
						.onStartCommand(intent, 0, ++startId);
			} else {
				quiet++;
				// Gives real background threads time to post their results before the next idle.
				Thread.sleep(25);
			}
		}
	}
}
