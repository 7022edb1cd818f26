/*
 * Prepares and drives the app as the host would, around one Robolectric process shared by all
 * tests. camerasSaved first resets static state to that of a new process, then starts a
 * CameraStandIn per camera and writes them to DevInfo.dat. start points the version check and push
 * registration at local servers and follows the splash to VideoActivity. runUntil is the clock for
 * every wait: it advances the main looper and sleeps so the app's own threads make progress.
 * settled and connecting read VideoActivity's static flags and each tunnel, so a test can reset or
 * close cameras only after the start's connects are done.
 */
package com.jaldemex.elrobabycam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.cloud.DataManager;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.IOTCPushMessageService;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import standin.CameraStandIn;
import standin.PushServerStandIn;
import standin.StoreStandIn;

/**
 * The host's part for tests of the app's jobs: a new process's state, camera stand-ins saved as the app's cameras,
 * the launch from the launcher activity, and the app's timers and threads run until a screen shows what a test waits for.
 * Robolectric keeps one process for all tests, so each start first puts back what a new process begins with.
 */
final class AppHost {
	/** The push server the app registers with, on this machine. */
	static PushServerStandIn push;

	/**
	 * Holds only static helpers and is never built.
	 */
	private AppHost() {
	}

	/** Starts a camera stand-in for each {uid, name, code} and saves them, in that order, as the app's cameras (DevInfo.dat). */
	static CameraStandIn[] camerasSaved(String[]... cameras) {
		// Runs first so that running cameras are stopped and clients cleared before the new ones
		// start.
		newProcess();
		CameraStandIn[] started = new CameraStandIn[cameras.length];
		// New cameras are appended to whatever LoadData reads from DevInfo.dat, and the whole list
		// is written back after the loop.
		DatabaseManager.LoadData(dataFile());
		for (int i = 0; i < cameras.length; i++) {
			started[i] = CameraStandIn.Start(cameras[i][0], cameras[i][1], cameras[i][2]);
			// The UID also fills the fourth argument, with "admin" and the camera's code, matching
			// the DeviceInfo the tests pass to DeviceListActivity.AddDevice.
			DatabaseManager.Add(new DeviceInfo(0L, cameras[i][0], cameras[i][1], cameras[i][0], "admin", cameras[i][2], "", 180, 2, 0, null));
		}
		DatabaseManager.SaveData(dataFile());
		return started;
	}

	/** Launches the app through the manifest's launcher intent, with the store and push server here, and follows the splash to the camera list. */
	static VideoActivity start() throws Exception {
		// The store reports the version the splash test reads as the app's own.
		StoreStandIn store = StoreStandIn.Start(RuntimeEnvironment.getApplication().getPackageName(), "1.3.4");
		VersionChecker._ServerURL = store.Url();
		// The push server is started on the first start only and kept in the static field, so
		// later tests and later starts register with the same one.
		if (push == null) {
			push = PushServerStandIn.Start(0);
		}
		IOTCPushMessageService._ServerURL = push.Url() + "/tpns/apns.php";
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
			final Intent[] next = new Intent[1];
			// The lambda writes into an array because captured locals must be effectively final;
			// the first activity the splash starts ends the wait.
			runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
			return Robolectric.buildActivity(VideoActivity.class, next[0]).setup().get();
		} finally {
			// Stopped even when the launch throws, so the next start can start its own store.
			store.Stop();
		}
	}

	/** Builds the activity a screen started last, as the host does with startActivity. */
	static <T extends Activity> T next(Class<T> cls) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Returns null when nothing was started, instead of building an activity.
		return intent == null ? null : Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper's messages and timers in real time and lets the app's threads work until the condition holds, at most 30 s; false if it never did. */
	static boolean runUntil(Callable<Boolean> condition) throws Exception {
		// Each of the 600 rounds advances the looper clock 50 ms and sleeps 50 ms of wall time, so
		// both limits come to about 30 s; the condition is checked after every advance.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return true;
			}
			// The sleep gives the app's background threads real time, which idling the looper does
			// not give them.
			Thread.sleep(50);
		}
		return false;
	}

	/** Waits as a person would before a step that resets or closes the cameras: until the task that the first Online of
	 *  a start schedules (0.8 s, then a Timer's 1 s later, CreateCamera for every camera) has run, and no camera's tunnel
	 *  has been connecting for about a second. A start whose cameras never came online has no such task. */
	static void settled() throws Exception {
		// Single-element arrays let the lambda keep its counters from one round to the next.
		long[] ran = {0};
		int[] idle = {0};
		if (!runUntil(() -> {
			// newProcess sets _IsGetDeviceInfo to true, so false means the first Online has
			// scheduled the task.
			boolean scheduled = !(Boolean) ReflectionHelpers.getStaticField(VideoActivity.class, "_IsGetDeviceInfo");
			boolean handled = VideoActivity.mSetting._DeviceInfoListener != null;
			// The first round that sees the listener set pushes the deadline 1 s ahead, to cover
			// the Timer's delay.
			if (ran[0] == 0 && handled)
				ran[0] = System.currentTimeMillis() + 1000;
			// && binds tighter than ||, so the count restarts while the task is scheduled but not
			// handled, before the deadline, or while any tunnel is creating; ten calm rounds of 50
			// ms, about a second, end the wait.
			idle[0] = scheduled && !handled || System.currentTimeMillis() < ran[0] || connecting() ? 0 : idle[0] + 1;
			return idle[0] >= 10;
		}))
			throw new AssertionError("the start's connects did not end");
	}

	private static boolean connecting() {
		// Cameras whose tunnel is null count as not connecting.
		for (int i = 0; i < DatabaseManager.DataCount(); i++) {
			P2PTunnel tunnel = CameraSet.GetTunnel(((DeviceInfo) DatabaseManager.Get(i)).UID);
			if (tunnel != null && tunnel.IsCreating())
				return true;
		}
		return false;
	}

	/** Each row's name and status text, as "name[status];" one after the other. */
	static String rows(ListView list) {
		String rows = "";
		// Only camerName is read, so that view's text already holds the name and bracketed status,
		// as in "Nursery[Online]"; only rows laid out as children are counted.
		for (int i = 0; i < list.getChildCount(); i++)
			rows += ((TextView) list.getChildAt(i).findViewById(R.id.camerName)).getText() + ";";
		return rows;
	}

	static String dataFile() {
		return RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + "/DevInfo.dat";
	}

	/** What a new process of the app begins with: no clients, no cameras running or loaded, the once-per-process flags. */
	private static void newProcess() {
		CameraSet.Clear();
		for (CameraStandIn camera : CameraStandIn.Running()) {
			camera.Stop();
		}
		// All three screens get the same file name, so each reads and writes the DevInfo.dat that
		// camerasSaved wrote.
		VideoActivity._DeviceInfoFile = DeviceListActivity._DeviceInfoFile = MainActivity._DeviceInfoFile = "DevInfo.dat";
		SplashScreenActivity.IsCheckedRooted = false;
		// A null _DataList makes the next load read the file again, as a process that has not read
		// it yet would.
		ReflectionHelpers.setStaticField(DataManager.class, "_DataList", null);
		ReflectionHelpers.setStaticField(VideoActivity.class, "_IsGetDeviceInfo", true);
		VideoActivity.mSetting._DeviceInfoListener = null;
		// the phone's microphone gives its 16000 one-byte samples a second in real time, as the device does
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
				try {
					// At 16000 bytes a second, 16 bytes last 1 ms, so a 3200-byte read sleeps 200
					// ms. An interrupted read returns 0 bytes.
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
	}
}
