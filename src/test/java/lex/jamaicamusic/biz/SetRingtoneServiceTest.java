/*
 * Starts `SetRingtoneService` with an asset `AudioItem`, an audio folder and a ringtone type,
 * waits for its single broadcast and checks that the service stops itself. On success, the default
 * ringtone URI must lead to a MediaStore row whose file sits in the Ringtones folder, matches the
 * asset's size and is flagged as a ringtone. A missing asset must broadcast ACTION_ERROR instead.
 */
package lex.jamaicamusic.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setting an asset as the ringtone, and the error for a missing asset. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent run(String file) throws Exception {
		// Each run gets its own list and receiver, so only this run's broadcast is counted.
		List<Intent> got = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		// Listing `CATEGORY_DEFAULT` lets broadcasts that carry that category match the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// The item names a file inside the "audio" asset folder; the size check later opens
		// "audio/track1.wav" to compare.
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(file, "Tone", null, AudioSource.ASSET))
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "audio")
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
		// `create()` does not deliver an intent, so `onStartCommand` is called by hand.
		service.onStartCommand(intent, 0, 1);
		// Polls at most 500 × 10 ms, about 5 s, idling the main looper so queued broadcasts are
		// delivered.
		for (int i = 0; i < 500 && got.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, got.size());
		// The service must have called stopSelf, both after success and after an error.
		assertTrue(shadowOf(service).isStoppedBySelf());
		return got.get(0);
	}

	@Test
	public void setsAssetAsRingtone() throws Exception {
		Intent result = run("track1.wav");
		assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, result.getAction());
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// Robolectric's MediaStore provider acts as Android 10+: it names the file in the Ringtones folder.
		try (Cursor row = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA,
				MediaStore.Audio.AudioColumns.IS_RINGTONE }, null, null, null)) {
			assertTrue(row.moveToFirst());
			File file = new File(row.getString(0));
			assertEquals(Environment.DIRECTORY_RINGTONES, file.getParentFile().getName());
			// Uses `available()` on the asset stream as its length, so the copy in the Ringtones
			// folder must be byte-for-byte the same size.
			assertEquals(app.getAssets().open("audio/track1.wav").available(), file.length());
			// The IS_RINGTONE column is stored as 1.
			assertEquals(1, row.getInt(1));
		}
	}

	@Test
	public void missingAssetBroadcastsError() throws Exception {
		assertEquals(SetRingtoneService.ACTION_ERROR, run("missing.wav").getAction());
	}
}
