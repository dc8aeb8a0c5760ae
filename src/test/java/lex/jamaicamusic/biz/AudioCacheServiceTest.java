/*
 * Exercises AudioCacheService against a local HttpServer on a free port. Three paths serve an
 * audio body, an HTML page, and an audio body that trickles until tearDown releases it. A receiver
 * records every cache broadcast in got in arrival order, so tests check which actions arrived and
 * in what order. await polls the conditions, idling the main looper and handing started intents to
 * services it builds on first use, so the service's own follow-up intents run too.
 */
package lex.jamaicamusic.biz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.*;
import android.os.Environment;
import android.os.Looper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads into the cache, cached shortcut, refused type, cancel, delete, save and load. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * B prefixes broadcast actions and X prefixes extras; tests append the short names.
	 */
	private static final String B = "lex.jamaicamusic.biz.AudioCache.broadcast.", X = "lex.jamaicamusic.biz.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> got = new ArrayList<>();
	private final Map<Class<?>, Service> services = new HashMap<>();
	/**
	 * Counts server requests, so a test can show that a cached URL is not fetched again.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Opened in tearDown, it ends any held reply so the server's threads can finish.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", ex -> reply(ex, "audio/mpeg", false));
		server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", false));
		server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", true));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String a : "SAVED LOADED DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED STATUS_CHANGE".split(" "))
			filter.addAction(B + a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		services.put(AudioCacheService.class, service);
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	/** An audio body of 4000 bytes; a held one trickles until released. */
	private void reply(HttpExchange ex, String type, boolean hold) {
		hits.incrementAndGet();
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			// A held reply sends length 0, which HttpServer treats as chunked with no set length,
			// and writes 100-byte chunks every 20 ms until released; otherwise it sends exactly
			// 4000 bytes once.
			ex.sendResponseHeaders(200, hold ? 0 : 4000);
			do {
				ex.getResponseBody().write(new byte[hold ? 100 : 4000]);
				ex.getResponseBody().flush();
			} while (hold && !release.await(20, TimeUnit.MILLISECONDS));
		} catch (Exception e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Idles the main looper and runs started intents on their services until done holds. */
	private void await(BooleanSupplier done) throws Exception {
		// At most 500 rounds of about 10 ms, roughly 5 s, before the closing assertion fails the
		// test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent in; (in = shadowOf(app).getNextStartedService()) != null; ) {
				Class<? extends Service> type = Class.forName(in.getComponent().getClassName()).asSubclass(Service.class);
				final Intent start = in;
				// Builds each service class once, the first time with its starting intent, then
				// reuses it; every call passes startId 1.
				services.computeIfAbsent(type, t -> Robolectric.buildService(type, start).create().get()).onStartCommand(in, 0, 1);
			}
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Position of the first broadcast with the action, or -1, so tests can compare the order of
	 * two actions.
	 */
	private int index(String action) {
		for (int i = 0; i < got.size(); i++)
			if (got.get(i).getAction().equals(B + action))
				return i;
		return -1;
	}

	private boolean has(String action) {
		return index(action) >= 0;
	}

	private void start(String action, String fileName) {
		// Hands an action with the FILENAME extra straight to the service, without going through
		// startService.
		service.onStartCommand(new Intent("lex.jamaicamusic.biz.AudioCache.action." + action).putExtra(X + "FILENAME", fileName), 0, 1);
	}

	@Test
	public void downloadsServesFromCacheAndDeletes() throws Exception {
		String url = url("/song.mp3");
		assertTrue(service.download(url, false, true));
		await(() -> has("DOWNLOADED"));
		File file = new File(service.getPath(url));
		// Cached files go in the lex.jamaicamusic.biz/cache directory under external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "lex.jamaicamusic.biz/cache"), file.getParentFile());
		assertEquals(4000, file.length());
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(url));
		assertTrue(0 <= index("DOWNLOADING") && index("DOWNLOADING") < index("DOWNLOADED"));
		// The true third argument given to download comes back as the AUTOPLAY extra of
		// DOWNLOADED.
		assertTrue(got.get(index("DOWNLOADED")).getBooleanExtra(X + "AUTOPLAY", false));

		assertTrue(service.download(url, false, false));
		await(() -> has("ALREADY_IN_CACHE"));
		// A second request for the cached URL answers ALREADY_IN_CACHE without contacting the
		// server, so hits stays 1.
		assertEquals(1, hits.get());

		assertTrue(service.deleteItem(url));
		await(() -> has("DELETED"));
		assertFalse(file.exists());
	}

	@Test
	public void refusesWebPage() throws Exception {
		String url = url("/page.mp3");
		service.download(url, false, false);
		await(() -> has("ERROR"));
		// The downloader receiver passes the message on in the FILE extra.
		assertTrue(got.get(index("ERROR")).getStringExtra(X + "FILE").contains("text/html"));
		// The text/html response is refused: the status is ERROR and no file is left behind.
		assertEquals(CacheStatus.ERROR, service.getStatus(url));
		assertFalse(new File(service.getPath(url)).exists());
	}

	@Test
	public void cancelsRunningDownload() throws Exception {
		String url = url("/slow.mp3");
		service.download(url, false, false);
		// Waits until the slow download has written bytes, so the cancel meets a running transfer;
		// cancelling then removes the partial file.
		await(() -> service.getStatus(url) == CacheStatus.DOWNLOADING && new File(service.getPath(url)).length() > 0);
		service.cancelDownload(url);
		await(() -> service.getStatus(url) == CacheStatus.CANCELLED);
		assertFalse(new File(service.getPath(url)).exists());
	}

	@Test
	public void savesLoadsAndSwitchesFiles() throws Exception {
		String a = "http://h/a.mp3", b = "http://h/b.ogg";
		// Entries are set directly, without downloading; the map is replaced between the two
		// saves, so one.dat holds only a and two.dat holds only b.
		service.setItem(a, 40, CacheStatus.READY);
		service.setPath(a, "/p/a.mp3");
		service.setFinished(a, true);
		start("SAVE_CACHE", "one.dat");
		await(() -> has("SAVED"));
		service.cache = new AudioCacheMap();
		service.setItem(b, 0, CacheStatus.ERROR);
		got.clear();
		start("SAVE_CACHE", "two.dat");
		await(() -> has("SAVED"));

		// Loading one.dat brings back a's path, progress, cached flag and status, and drops b.
		start("LOAD_CACHE", "one.dat");
		await(() -> has("LOADED"));
		assertEquals("/p/a.mp3", service.getPath(a));
		assertEquals(40, service.getItem(a).progress);
		assertTrue(service.isCached(a));
		assertEquals(CacheStatus.READY, service.getStatus(a));
		assertFalse(service.contains(b));

		// LOAD_CACHE saves the current map under its current file name before loading, with SAVED
		// before LOADED, so this progress of 70 is written to one.dat.
		service.setProgress(a, 70);
		got.clear();
		start("LOAD_CACHE", "two.dat");
		await(() -> has("LOADED"));
		assertTrue(0 <= index("SAVED") && index("SAVED") < index("LOADED"));
		assertTrue(service.contains(b) && !service.contains(a));

		got.clear();
		// Loading one.dat again shows the 70 that was saved when two.dat was loaded.
		service.requestLoad("one.dat");
		await(() -> has("LOADED"));
		assertEquals(70, service.getItem(a).progress);
	}
}
