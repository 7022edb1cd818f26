/*
 * Drives one full run of the app from a JUnit test. main hands the camera list over as a system
 * property and exits 0 or 1 from the test result; start then does every step in a fixed order.
 * Each wait goes through run, which advances the main looper in 50 ms steps of real time and polls
 * a condition. follow uses run to catch the next activity the app started and bring it up, and
 * save draws a screen's decor view into a numbered PNG. The screens folder and the shot counter
 * are the state that save keeps across calls, so start must set screens before the first save.
 */
package com.jaldemex.elrobabycam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.partial.IOTCPushMessageService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.CameraStandIn;
import standin.PushServerStandIn;
import standin.StoreStandIn;

/**
 * The start: runs the app the way its host does, here Robolectric. It starts the camera stand-ins named on the command
 * line ("uid,name,code" each; one default camera when none is given) and the store and push server stand-ins, launches
 * the launcher activity through the manifest's launcher intent, and runs the app's own timers and threads, starting each
 * activity the app starts, until the camera list shows its cameras. It saves a PNG of each screen it reaches. The app's
 * data (DevInfo.dat) is kept in one folder between starts. When no camera is saved yet it does what a user does to add
 * the stand-ins (Add camera, type UID, code and name, OK); it then presses Play on the first camera, and leaves the app,
 * which keeps that camera's last picture for the next start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private File screens;
	/**
	 * Pre-incremented in save, so files are numbered 1, 2, 3 in the order the screens were
	 * reached, and the first one is 1-SplashScreenActivity.png.
	 */
	private int shot;

	/**
	 * start splits the joined property again on runs of whitespace, so each argument must be one
	 * camera with no spaces inside, such as uid,name,code.
	 */
	public static void main(String[] args) {
		// Robolectric loads this class again in its own class loader, so the cameras go there as a property.
		System.setProperty("start.cameras", String.join(" ", args).trim().isEmpty() ? "ELROCAM0000000000001,Nursery,123456" : String.join(" ", args).trim());
		// runClasses runs start under RobolectricTestRunner; each failure's trace is printed, and
		// the exit code is 0 only when the test passed.
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// Each entry is split on commas into uid, name and code; an entry with fewer than three
		// fields throws on c[2] and fails the run.
		String[] cameras = System.getProperty("start.cameras").split("\\s+");
		// The folder that is kept between starts comes from start.data, or is start-data under the
		// working directory.
		File data = new File(System.getProperty("start.data", "start-data"));
		screens = new File(data, "screens");
		screens.mkdirs();
		File saved = new File(data, "DevInfo.dat");
		File appFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DevInfo.dat");
		// Copying the kept DevInfo.dat into the app's files folder before any activity starts is
		// what lets the app find last start's cameras; without it every start takes the add-camera
		// path.
		if (saved.exists()) {
			Files.copy(saved.toPath(), appFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The cameras are started before the app is launched, so they are there when the app first
		// connects.
		for (String camera : cameras) {
			String[] c = camera.split(",");
			CameraStandIn.Start(c[0], c[1], c[2]);
			System.out.println("Camera stand-in " + c[0] + " \"" + c[1] + "\" started");
		}
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// The app reads both URLs from static fields, so they are set here, before the splash is
		// built and asks for the version; 1.3.4 is the version passed for this package.
		VersionChecker._ServerURL = StoreStandIn.Start(pkg, "1.3.4").Url();
		IOTCPushMessageService._ServerURL = PushServerStandIn.Start(0).Url() + "/tpns/apns.php";

		// The manifest's launch intent gives the splash the same intent a launcher would.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		// setup takes the splash through create, start and resume, so its view is laid out before
		// save draws it.
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
		save(splash, "the splash with the version");
		// Whatever activity the splash starts next is built here as VideoActivity, and the camera
		// list lives in that activity.
		ActivityController<? extends Activity> app = follow(VideoActivity.class);
		Activity list = app.get();
		ListView rows = list.findViewById(R.id.lstCameraList);
		// getCount reads the adapter, so 0 means DevInfo.dat held no camera.
		if (rows.getCount() == 0) {
			save(list, "no camera saved yet: " + ((TextView) list.findViewById(R.id.resetConnect)).getText());
			for (String camera : cameras) {
				String[] c = camera.split(",");
				// On the empty list, resetConnect is the button that leads to AddDeviceActivity;
				// its text was saved just above.
				list.findViewById(R.id.resetConnect).performClick();
				Activity add = follow(AddDeviceActivity.class).get();
				((TextView) add.findViewById(R.id.edtUID)).setText(c[0]);
				((TextView) add.findViewById(R.id.edtSecurityCode)).setText(c[2]);
				((TextView) add.findViewById(R.id.edtNickName)).setText(c[1]);
				save(add, "adding " + c[0]);
				add.findViewById(R.id.btnOK).performClick();
				// A fixed 2 s with no condition, so each add runs through before resetConnect is
				// clicked for the next camera.
				run(2000, null);
			}
		}
		// Waits until every row has a view and no row text still contains the connecting status;
		// after 30 s run returns anyway, and the test goes on with whatever is shown.
		run(30000, () -> rows.getChildCount() == rows.getCount() && rowTexts(rows).stream().noneMatch(t -> t.contains(list.getString(R.string.connstus_connecting))));
		save(list, "the camera list: " + rowTexts(rows));
		// Play is pressed on the first row only.
		View play = rows.getChildAt(0).findViewById(R.id.startPlay);
		play.performClick();
		// A non-empty resolution text is taken as the sign that video arrived; the wait is capped
		// at 15 s.
		run(15000, () -> ((TextView) rows.getChildAt(0).findViewById(R.id.resolution)).getText().length() > 0);
		save(list, "live video, " + ((TextView) rows.getChildAt(0).findViewById(R.id.resolution)).getText());
		// Pausing and stopping is the app being left; the 1 s after it lets the main looper run
		// what that triggers before the data file is copied.
		app.pause().stop();
		run(1000, null);
		// Copies the app's DevInfo.dat back, so the next start finds the cameras added in this
		// one.
		Files.copy(appFile.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.out.println("The app's data is kept in " + data.getAbsolutePath());
	}

	/** Starts the activity the app started last, as the host does, once the app's timers and threads have started one. */
	private ActivityController<? extends Activity> follow(Class<? extends Activity> cls) throws Exception {
		// A one-element array lets the lambda hand out the intent it found.
		Intent[] next = new Intent[1];
		// getNextStartedActivity takes the intent off the shadow's queue, so each call to follow
		// gets the next activity the app started, not one it already got.
		run(30000, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// The activity class comes from the caller, not from the intent.
		return Robolectric.buildActivity(cls, next[0]).setup();
	}

	/**
	 * Only the rows that have views are read, and start looks in these texts for the connecting
	 * status.
	 */
	private static List<String> rowTexts(ListView rows) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.camerName)).getText().toString());
		}
		return texts;
	}

	/**
	 * Like a Supplier of boolean, but holds may throw, as the view lookups in the lambdas can.
	 */
	interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the main looper's messages and timers in real time while the app's threads work, until the condition holds. */
	private static void run(long ms, Condition until) throws Exception {
		// Real time bounds the loop. The condition is checked after each idle, so one that already
		// holds still costs one step. A timeout ends the loop with no error.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			// Each round moves the looper's clock 50 ms and runs the messages and timers then due,
			// then sleeps 50 ms so the app's own threads can work; a 2000 ms run is at most about
			// 40 rounds.
			shadowOf(Looper.getMainLooper()).idleFor(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			if (until != null && until.holds()) {
				return;
			}
			Thread.sleep(50);
		}
	}

	private void save(Activity activity, String shows) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The size comes from the laid-out decor view; with NATIVE graphics mode the draw produces
		// real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The name is the counter and the activity, for example 3-AddDeviceActivity.png.
		File file = new File(screens, (++shot) + "-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(file + ": " + activity.getClass().getSimpleName() + ", " + shows);
	}
}
