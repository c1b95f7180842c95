/*
 * Exercises the SDK alongside the app under Robolectric: crash capture, DeviceId's source order,
 * AbTestStore's limits and locking, DeviceInfo's mapping of configuration qualifiers,
 * OneShotTimer's restarts and ShellExec's output. Where a fresh process is needed, static
 * singletons are reset by reflection with setStatic.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import com.obvimex.VesselSDK;
import com.obvimex.abtest.AbTest;
import com.obvimex.abtest.AbTestStore;
import com.obvimex.enums.VesselEnums;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.crash.CrashReporter;
import app.crash.ShellExec;
import app.device.DeviceInfo;
import app.support.DeviceId;
import app.support.OneShotTimer;
import app.support.Util;
import dk.solrato.nm.commoncode.AppTestBase;

/** The SDK beside the app: VesselSDK, crash reporting, device id and info, A/B store, helpers. */
public class SdkTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void firstInitializeKeepsItsSetupAndACrashIsStoredThenHandedOn() throws Exception {
		// A fresh process: no SDK set up, no crash reporter installed.
		setStatic(VesselSDK.class, "context", null);
		setStatic(CrashReporter.class, "instance", null);
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		// The JVM's handler is saved here and restored in finally, so other tests keep it.
		Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Installed before startApp, so the crash reporter finds this recorder as the handler to
		// pass crashes on to.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				handedOn.add(e);
			}
		});
		try {
			startApp(); // BaseActivity.onCreate initializes the SDK, then MainActivity with another key
			final IllegalStateException boom = new IllegalStateException("boom");
			Thread crashing = new Thread(new Runnable() {
				public void run() {
					throw boom;
				}
			});
			crashing.start();
			// join returns only after the uncaught handler has run on that thread, so the report
			// is stored before it is read.
			crashing.join();

			JSONObject report = new JSONObject(Util.loadValue(app, "crash_report"));
			// The key from the first initialize survives MainActivity's second initialize with
			// another key.
			assertEquals("YOUR_VESSEL_APP_KEY", report.getString("key"));
			assertTrue(report.getString("stacktrace").contains("IllegalStateException: boom"));
			assertEquals("normal", report.getJSONObject("device").getJSONObject("hardware")
					.getJSONObject("screen").getString("screen-size"));
			assertEquals(DeviceId.getDeviceId(), report.getString("device_id"));
			assertEquals(Arrays.asList(boom), handedOn);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
		}
	}

	@Test
	public void deviceIdFromHashedRandomAndStoredSource() {
		ContentResolver resolver = app.getContentResolver();
		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "abcdef1234");
		// A usable ANDROID_ID gives its MD5. Had that value been stored, the next step, which
		// reads storage first, would return it again.
		new DeviceId(app);
		assertEquals("9bb793c73de0193293096d68f93d2e75", DeviceId.getDeviceId()); // MD5, not stored

		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c"); // refused
		new DeviceId(app);
		String random = DeviceId.getDeviceId();
		// A refused ANDROID_ID leads to a random 32-hex-digit id, which is then stored.
		assertTrue(random.matches("[0-9a-f]{32}"));
		assertNotEquals("9bb793c73de0193293096d68f93d2e75", random);

		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "abcdef1234");
		new DeviceId(app);
		assertEquals(random, DeviceId.getDeviceId()); // the stored one comes first
	}

	@Test
	public void abTestStoreKeepsOneTestAndTrimsSessionsAndCheckpoints() throws Exception {
		AbTestStore store = new AbTestStore(app);
		// A second saveTest replaces the first, so only one test is kept.
		store.saveTest(new JSONObject("{name:'old',id:1,variation:{name:'A'}}"), false);
		store.saveTest(new JSONObject("{name:'colors',id:7,variation:{name:'B',id:3,"
				+ "keys:[{key:'color',value:'red',type:'string'}]}}"), false);
		AbTest test = store.loadTest();
		assertEquals("colors", test.getName());
		assertEquals(VesselEnums.TestVariation.B, test.getVariation());
		assertEquals("red", test.getValue("color"));

		// 27 sessions against a limit of 25, so the two oldest are dropped and s3 to s27 remain.
		for (int i = 1; i <= 27; i++) {
			store.saveSession("s" + i, i, i + 1);
		}
		JSONArray sessions = store.loadSessions();
		assertEquals(25, sessions.length());
		assertEquals("s3", sessions.getJSONObject(0).getString("name")); // the oldest two went

		for (int i = 1; i <= 26; i++) {
			store.saveCheckpoint("cp" + i);
		}
		// After 26 names the oldest, cp1, has been trimmed; saving cp26 again must still leave 25
		// entries with cp26 among them.
		store.saveCheckpoint("cp26"); // already there
		JSONArray checkpoints = store.loadCheckpoints();
		assertEquals(25, checkpoints.length());
		assertFalse(checkpoints.toString().contains("\"cp1\""));
		assertTrue(checkpoints.toString().contains("\"cp26\""));
	}

	@Test
	public void abTestStoreSavesATestWhileAnotherThreadSavesASession() throws Exception {
		final AbTestStore store = new AbTestStore(app);
		store.clearAll();
		final Thread[] other = new Thread[1];
		store.saveTest(new JSONObject("{name:'colors',id:7}") {
			@Override
			public String toString() { // saveTest has opened the database: a session is saved meanwhile
				// Only the first toString call starts the thread, since saveTest may call it
				// again.
				if (other[0] == null) {
					other[0] = new Thread(() -> store.saveSession("s", 1, 2));
					other[0].start();
					// Waits until the other thread is blocked on the store's lock, or has
					// finished, before saveTest continues; either way both saves must survive.
					waitUntil(() -> other[0].getState() == Thread.State.BLOCKED || !other[0].isAlive());
				}
				return super.toString();
			}
		}, false);
		// The session thread must finish before the read back, or its session might not be there
		// yet.
		other[0].join();
		assertEquals("colors", store.loadTest().getName());
		assertEquals("s", store.loadSessions().getJSONObject(0).getString("name"));
	}

	@Test
	@Config(qualifiers = "xlarge-port-xhdpi-finger-qwerty-dpad")
	public void deviceInfoMapsScreenAndKeyboard() throws Exception {
		JSONObject hardware = DeviceInfo.collectDetails(app).getJSONObject("hardware");
		assertEquals("xlarge", hardware.getJSONObject("screen").getString("screen-size"));
		assertEquals("xhdpi", hardware.getJSONObject("screen").getString("pixel-density"));
		assertEquals("qwerty", hardware.getString("keyboard"));
		assertEquals("portrait", hardware.getString("orientation"));
		assertEquals("finger", hardware.getString("touch"));

		// The + prefix changes only the listed qualifiers on top of the current configuration.
		RuntimeEnvironment.setQualifiers("+small-land-xxhdpi-notouch-12key-nonav");
		hardware = DeviceInfo.collectDetails(app).getJSONObject("hardware");
		assertEquals("small", hardware.getJSONObject("screen").getString("screen-size"));
		assertEquals("", hardware.getJSONObject("screen").getString("pixel-density")); // 480 unnamed
		assertEquals("12key", hardware.getString("keyboard"));
		assertEquals("landscape", hardware.getString("orientation"));
		assertEquals("notouch", hardware.getString("touch"));
	}

	@Test
	public void oneShotTimerFiresOnceAfterTheLastStart() throws Exception {
		final AtomicInteger fired = new AtomicInteger();
		final long[] firedAt = new long[1];
		OneShotTimer timer = new OneShotTimer() {
			public void onFire() {
				firedAt[0] = System.nanoTime();
				fired.incrementAndGet();
			}
		};
		timer.start();
		Thread.sleep(200);
		long lastStart = System.nanoTime();
		// Restarting 200 ms in cancels the first countdown and begins a new one.
		timer.start();
		Thread.sleep(2000);
		assertEquals(1, fired.get());
		// 990000000 ns is 0.99 s, so the delay counts from the last start and not the first, with
		// a small margin below one second.
		assertTrue(firedAt[0] - lastStart >= 990000000L);
	}

	@Test
	public void oneShotTimerStartedWhileFiringIsCancelledByTheNextStartAndThreadsEnd() {
		final List<Long> firedAt = new CopyOnWriteArrayList<Long>();
		final List<Thread> firedOn = new CopyOnWriteArrayList<Thread>();
		final OneShotTimer timer = new OneShotTimer() {
			public void onFire() {
				firedOn.add(Thread.currentThread());
				firedAt.add(System.currentTimeMillis());
				if (firedAt.size() == 1) { // started again from another thread while it fires
					Thread other = new Thread(this::start);
					other.start();
					try {
						other.join();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
			}
		};
		timer.start();
		waitUntil(() -> !firedOn.isEmpty() && !firedOn.get(0).isAlive()); // a fired timer's thread ends
		// The second start comes after the first firing's thread has ended.
		final long lastStart = System.currentTimeMillis();
		timer.start();
		// Waits until a firing at least a second after this start has run and every firing thread
		// has ended.
		waitUntil(() -> firedAt.stream().anyMatch(at -> at >= lastStart + 1000)
				&& firedOn.stream().noneMatch(Thread::isAlive));
		assertEquals(1, firedAt.stream().filter(at -> at >= lastStart).count()); // only the last start's
	}

	@Test
	public void shellExecReturnsTheOutputLinesAndNothingForAnEmptyCommand() {
		// The expected text uses the platform line separator, which exec2 puts after each line.
		String br = System.getProperty("line.separator");
		String all = ShellExec.exec2(new String[] {"seq", "150"}, false);
		// seq prints 1 to 150, each number followed by a separator.
		assertTrue(all.startsWith("1" + br + "2" + br) && all.endsWith(br + "150" + br));
		assertEquals(150, all.split(br).length);
		assertEquals(all.substring(0, all.indexOf(br + "101" + br) + br.length()),
				ShellExec.exec2(new String[] {"seq", "150"}, true)); // the first 100 lines
		// An empty command gives the empty string rather than an exception.
		assertEquals("", ShellExec.exec2(new String[0], false));
	}

	/**
	 * Writes a private static field by reflection; getDeclaredField finds only fields declared on
	 * that exact class.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
