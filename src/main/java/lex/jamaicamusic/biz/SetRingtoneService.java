/*
 * A started service that runs each request on one background thread, so requests are handled one
 * at a time in arrival order. setSound picks the shared folder and the MediaStore flag for the
 * type. It then reuses an existing MediaStore row for the target path, or creates one and copies
 * the asset into it, and finally makes that row the default sound. The result is broadcast from
 * the main thread, and only that request's start id is stopped.
 */
package lex.jamaicamusic.biz;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Copies a track's asset to the shared Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type; broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends Service {
	private static final String PREFIX = "lex.jamaicamusic.biz.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ACTION_ERROR = PREFIX + "ERROR";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
				// This stays ACTION_ERROR unless setSound returns normally, so any exception
				// becomes an error broadcast.
				String action = ACTION_ERROR;
				try {
					setSound(intent, type);
					action = ACTION_RINGTONE_SET;
				} catch (Exception e) {
					Log.w("SetRingtoneService", "Could not set sound type " + type, e);
				}
				final Intent broadcast = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
				handler.post(new Runnable() {
					@Override
					public void run() {
						sendBroadcast(broadcast);
						// stopSelf(startId) stops the service only if no later start has arrived,
						// so a queued request is not cut off.
						stopSelf(startId);
					}
				});
			}
		});
		return START_NOT_STICKY;
	}

	private void setSound(Intent intent, int type) throws IOException {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		String dirName;
		String flag;
		// Each supported type maps to its public directory and to the MediaStore column that marks
		// a row as that kind of sound; any other int is rejected before a file is touched.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			dirName = Environment.DIRECTORY_RINGTONES;
			flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			dirName = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			break;
		case RingtoneManager.TYPE_ALARM:
			dirName = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.AudioColumns.IS_ALARM;
			break;
		default:
			throw new IllegalArgumentException("Unknown ringtone type " + type);
		}
		if (item == null || !item.isAsset()) {
			throw new IllegalArgumentException("Only an asset can be set as a sound");
		}
		// For a uri of "mix/song.mp3", the asset read is folder/mix/song.mp3 and the target file
		// is song.mp3 in the chosen directory.
		String name = Uri.parse(item.getUri()).getLastPathSegment();
		File file = new File(Environment.getExternalStoragePublicDirectory(dirName), name);
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle() != null ? item.getTitle() : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		values.put(flag, true);

		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri uri = null;
		// The asset is opened first, so a missing asset fails before any MediaStore row or file is
		// made.
		try (InputStream in = getAssets().open(folder + "/" + item.getUri())) {
			// Looks for a row already recorded at the target path, so a repeated request updates
			// that row instead of inserting another.
			try (Cursor cursor = resolver.query(table, new String[] { MediaStore.MediaColumns._ID },
					MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() }, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					uri = ContentUris.withAppendedId(table, cursor.getLong(0));
				}
			}
			if (uri != null) {
				// An existing row only has its title, MIME type and flag updated; the asset is not
				// copied again.
				resolver.update(uri, values, null, null);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the MediaStore makes the file, and the app writes it through the provider.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				// RELATIVE_PATH is the bare directory name, for example Ringtones, so the item
				// lands in that shared folder.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
				if ((uri = resolver.insert(table, values)) == null) {
					throw new IOException("MediaStore refused " + name);
				}
				try (OutputStream out = resolver.openOutputStream(uri)) {
					copy(in, out);
				} catch (IOException e) {
					// A failed copy removes the new row so that no half-written entry stays in the
					// MediaStore.
					resolver.delete(uri, null, null);
					throw e;
				}
			} else {
				// On older systems the file is written directly, then registered by its absolute
				// DATA path.
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					copy(in, out);
				} catch (IOException e) {
					file.delete();
					throw e;
				}
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				if ((uri = resolver.insert(table, values)) == null) {
					throw new IOException("MediaStore refused " + file);
				}
			}
		}
		// uri is non-null here, because each branch either found or inserted a row or threw.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		// The platform ignores a URI whose type it cannot read, with only a log line.
		if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
			throw new IOException("Default sound not changed to " + uri);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		if (out == null) {
			throw new IOException("No output stream");
		}
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
