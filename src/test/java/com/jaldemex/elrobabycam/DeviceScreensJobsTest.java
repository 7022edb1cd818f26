package com.jaldemex.elrobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.partial.CameraSet;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceScreensJobsTest {
	private static final String[] NURSERY = {"DEVLIST0000000000001", "Nursery", "123456"};
	private static final String[] PLAYROOM = {"DEVLIST0000000000002", "Playroom", "654321"};

	@Test
	public void explore() throws Exception {
		AppHost.camerasSaved(NURSERY, PLAYROOM);
		long t = System.currentTimeMillis();
		standin.StoreStandIn store = standin.StoreStandIn.Start(org.robolectric.RuntimeEnvironment.getApplication().getPackageName(), "1.3.4");
		VersionChecker._ServerURL = store.Url();
		org.robolectric.Robolectric.buildActivity(SplashScreenActivity.class).setup();
		System.out.println("SPLASH " + (System.currentTimeMillis() - t));
		final android.content.Intent[] next = new android.content.Intent[1];
		boolean ok = AppHost.runUntil(() -> (next[0] = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		System.out.println("RUN " + ok + " " + (System.currentTimeMillis() - t) + " " + android.os.SystemClock.uptimeMillis());
		store.Stop();
	}

	private static boolean await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.call())
				return true;
			Thread.sleep(30);
		}
		return false;
	}
}
