/*
 * Tests the app's push path from phone registration to a tapped alarm, under Robolectric. AppHost
 * starts the app against a PushServerStandIn, and the test adds two cameras through
 * DeviceListActivity, then waits until the server maps the phone's IOTCPushMessageService._UDID to
 * them. alarm has the server send one camera's alarm, runs the started IOTCGCMService by hand and
 * waits for its notification. notification finds a notification by the camera's UID in its text,
 * and tap sends that notification's content intent and follows the DeviceListActivity it starts to
 * the next screen.
 */
package com.jaldemex.elrobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.IOTCPushMessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.CameraStandIn;
import standin.PushServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AlarmPushTest {
	/**
	 * notification matches by substring of the text, so neither UID may contain the other.
	 */
	private static final String CAMERA = "PUSHALARM00000000001";
	private static final String OTHER = "PUSHALARM00000000002";

	/** The app's start registers the phone, adding/removing a camera maps/unmaps it; an alarm's notification tapped
	 *  with the device list in front counts on its badge (camera offline), and tapped with the camera list in front opens
	 *  that camera's events (connected). */
	@Test
	public void alarmNotificationCountsBadgeThenOpensEventList() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AppHost.camerasSaved();
		// ivMenu starts DeviceListActivity; its intent is the next started activity, built into
		// the list below.
		AppHost.start().findViewById(R.id.ivMenu).performClick();
		PushServerStandIn server = AppHost.push;
		try {
			// The token appears once the app's start has registered the phone; runUntil gives up
			// after about 30 s and the assertion fails.
			assertTrue(AppHost.runUntil(() -> server.Token(IOTCPushMessageService._UDID) != null));
			ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, shadowOf(app).getNextStartedActivity()).setup();
			DeviceListActivity.AddDevice(new DeviceInfo(0L, CAMERA, "Nursery", CAMERA, "admin", "123456", "", 180, 2, 0, null));
			DeviceListActivity.AddDevice(new DeviceInfo(0L, OTHER, "Hall", OTHER, "admin", "123456", "", 180, 2, 0, null));
			assertTrue(AppHost.runUntil(() -> server.Mapped(CAMERA).contains(IOTCPushMessageService._UDID)));

			// Clearing first makes notification(CAMERA) find this alarm's notification, not an
			// earlier one.
			nm.cancelAll();
			alarm(server, CAMERA);
			// the device list is in front: Android hands the tap to it (singleTop)
			notification(CAMERA).contentIntent.send();
			// newIntent gives the tap to the list already built, as singleTop delivery does,
			// instead of building another list.
			list.newIntent(shadowOf(app).getNextStartedActivity());
			ListView rows = list.get().findViewById(R.id.lstCameraList);
			// The two added cameras are the last two rows with CAMERA first, so its row is
			// DataCount() - 2; with two saved entries that is row 0.
			TextView badge = rows.getAdapter().getView(DatabaseManager.DataCount() - 2, null, rows).findViewById(R.id.GCM_Prompt);
			// No CameraStandIn runs yet, so the camera is offline and the alarm is counted on the
			// badge.
			assertEquals("1", badge.getText().toString());
			// Back to the camera list
			list.pause().stop().destroy();

			// The cameras come up only now, after the offline badge case.
			CameraStandIn.Start(CAMERA, "Nursery", "123456");
			CameraStandIn.Start(OTHER, "Hall", "123456");
			AppHost.settled();
			DeviceListActivity.ResetDisconnectCamera();
			// Both tunnels must report channel 0 connected before the alarms, so each tap opens
			// the camera's events.
			assertTrue(AppHost.runUntil(() -> CameraSet.GetTunnel(CAMERA).IsConnected(0) && CameraSet.GetTunnel(OTHER).IsConnected(0)));
			// each alarm's notification gets a random id: both are sent again until the second has not replaced the first
			do {
				nm.cancelAll();
				alarm(server, CAMERA);
				alarm(server, OTHER);
			} while (shadowOf(nm).getAllNotifications().size() < 2);
			for (String uid : new String[] {CAMERA, OTHER}) {
				Intent events = tap(uid);
				assertEquals(EventListActivity.class.getName(), events.getComponent().getClassName());
				assertEquals(uid, events.getStringExtra("dev_uid"));
			}

			// Removing the camera must unmap it; the server's list empties only after the app's
			// request reaches it.
			DeviceListActivity.RemoveDevice(DatabaseManager.Get(CAMERA, 0));
			assertTrue(AppHost.runUntil(() -> server.Mapped(CAMERA).isEmpty()));
		} finally {
			// Runs even when an assertion fails, closing the clients that later tests would
			// otherwise share.
			CameraSet.Finish();
		}
	}

	// the push server sends the camera's alarm; Android starts the service the receiver names, which shows the notification
	private static void alarm(PushServerStandIn server, String uid) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(1, server.Alarm(uid));
		// Idling the main looper delivers the push, so the receiver's startService is recorded
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent push = shadowOf(app).getNextStartedService();
		assertEquals(IOTCGCMService.class.getName(), push.getComponent().getClassName());
		// Robolectric records started services without running them, so the service is built from
		// the recorded intent and given one start command.
		Robolectric.buildService(IOTCGCMService.class, push).create().startCommand(0, 1);
		assertTrue(AppHost.runUntil(() -> notification(uid) != null));
	}

	// the user taps the camera's notification: with the camera list in front, Android starts a new device list from it,
	// which reads the tap once its cameras are loaded; returns the screen that it starts
	private static Intent tap(String uid) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		notification(uid).contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), tap.getComponent().getClassName());
		Robolectric.buildActivity(DeviceListActivity.class, tap).setup();
		Intent[] next = {null};
		// The lambda stores each polled intent in next[0], since it cannot assign a local, and
		// stops at the first screen the new list starts.
		assertTrue(AppHost.runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
		return next[0];
	}

	private static Notification notification(String uid) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// String.valueOf turns a missing text into "null" instead of throwing; the first match
			// is returned, and null when none matches.
			if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(uid)) {
				return n;
			}
		}
		return null;
	}
}
