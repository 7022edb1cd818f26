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

import com.torsavio.cloud.P2PTunnel;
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
	private static final String CAMERA = "PUSHALARM00000000001";

	/** A17: the app's start registers the phone, adding/removing a camera maps/unmaps it, and an alarm's notification
	 *  counts on the list's badge (camera offline) or opens the camera's events (camera connected). */
	@Test
	public void alarmNotificationCountsBadgeThenOpensEventList() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppHost.camerasSaved();
		AppHost.start().findViewById(R.id.ivMenu).performClick();
		PushServerStandIn server = AppHost.push;
		try {
			assertTrue(AppHost.runUntil(() -> server.Token(IOTCPushMessageService._UDID) != null));
			ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, shadowOf(app).getNextStartedActivity()).setup();

			DeviceListActivity.AddDevice(new DeviceInfo(0L, CAMERA, "Nursery", CAMERA, "admin", "123456", "", 180, 2, 0, null));
			assertTrue(AppHost.runUntil(() -> server.Mapped(CAMERA).contains(IOTCPushMessageService._UDID)));

			tapAlarm(server, list);
			ListView rows = list.get().findViewById(R.id.lstCameraList);
			TextView badge = rows.getAdapter().getView(DatabaseManager.DataCount() - 1, null, rows).findViewById(R.id.GCM_Prompt);
			assertEquals("1", badge.getText().toString());

			CameraStandIn.Start(CAMERA, "Nursery", "123456");
			DeviceListActivity.ResetDisconnectCamera();
			assertTrue(AppHost.runUntil(() -> { P2PTunnel t = CameraSet.GetTunnel(CAMERA); return t != null && t.IsConnected(0); }));
			tapAlarm(server, list);
			Intent events = shadowOf(app).getNextStartedActivity();
			assertEquals(EventListActivity.class.getName(), events.getComponent().getClassName());
			assertEquals(CAMERA, events.getStringExtra("dev_uid"));

			DeviceListActivity.RemoveDevice(DatabaseManager.Get(CAMERA, 0));
			assertTrue(AppHost.runUntil(() -> server.Mapped(CAMERA).isEmpty()));
		} finally {
			CameraSet.Finish();
		}
	}

	// the push server sends the alarm; Android starts the service the receiver names; the user taps the notification
	private static void tapAlarm(PushServerStandIn server, ActivityController<DeviceListActivity> list) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		assertEquals(1, server.Alarm(CAMERA));
		shadowOf(Looper.getMainLooper()).idle();
		Intent push = shadowOf(app).getNextStartedService();
		assertEquals(IOTCGCMService.class.getName(), push.getComponent().getClassName());
		Robolectric.buildService(IOTCGCMService.class, push).create().startCommand(0, 1);
		assertTrue(AppHost.runUntil(() -> alarm(nm) != null));
		alarm(nm).contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), tap.getComponent().getClassName());
		list.newIntent(tap);
	}

	private static Notification alarm(NotificationManager nm) {
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(CAMERA)) {
				return n;
			}
		}
		return null;
	}
}
