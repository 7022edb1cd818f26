/*
 * Starts CameraStandIn cameras with known UIDs and codes and connects to them through CameraSet
 * and a P2P MetaClient. Results are read back through channel 0's connect status, the camera's
 * online-user and keep-alive counts, and the LAN search. Status changes are picked up by
 * awaitStatus, which runs Robolectric's main looper between reads. tearDown runs before and after
 * each test, so no camera or client carries over.
 */
package com.torsavio.partial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PTunnel;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.CameraStandIn;

/**
 * CameraSet connects to cameras by UID and code through P2PTunnel, reports each connection status and lists the
 * cameras found on the LAN.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSetConnectTest {
	private static final String NURSERY = "STANDIN0000000000001";
	private static final String KITCHEN = "STANDIN0000000000002";
	private static final String OFFLINE = "STANDIN0000000000003";

	// cameras other test classes left running would answer the LAN search too
	@Before
	@After
	public void tearDown() {
		CameraSet.Finish();
		for (CameraStandIn camera : CameraStandIn.Running()) {
			camera.Stop();
		}
	}

	@Test
	public void createCameraReportsConnectedWrongCodeAndOffline() throws Exception {
		CameraStandIn.Start(NURSERY, "Nursery", "123456");
		CameraStandIn.Start(KITCHEN, "Kitchen", "654321");
		// Stopped right away, so connecting to this UID gives the offline status.
		CameraStandIn.Start(OFFLINE, "Hall", "123456").Stop();
		CameraSet.Initial(0, 1, 3000);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// CreateCamera returns true for all three, even the wrong code and the stopped camera. The
		// outcome arrives later as the channel 0 status.
		assertTrue(CameraSet.CreateCamera(activity, NURSERY, 0, "admin", "123456"));
		assertTrue(CameraSet.CreateCamera(activity, KITCHEN, 0, "admin", "000000"));
		assertTrue(CameraSet.CreateCamera(activity, OFFLINE, 0, "admin", "123456"));

		// The right code gives 2. Kitchen, reached with "000000" instead of its "654321", gives
		// -4, and the stopped camera gives -5.
		assertEquals(2, awaitStatus(NURSERY, 2));
		assertEquals(-4, awaitStatus(KITCHEN, -4));
		assertEquals(-5, awaitStatus(OFFLINE, -5));

		JSONArray found = CameraSet.SearchByLan(3000);
		// A TreeSet ignores the order the answers come in and folds a camera that answers twice
		// into one entry. The stopped Hall camera must be absent.
		Set<String> listed = new TreeSet<String>();
		for (int i = 0; i < found.length(); i++) {
			listed.add(found.getJSONObject(i).getString("uid") + " " + found.getJSONObject(i).getString("name"));
		}
		assertEquals(new TreeSet<String>(Arrays.asList(NURSERY + " Nursery", KITCHEN + " Kitchen")), listed);
	}

	/**
	 * Remove releases a camera and CreateCamera connects it again; Finish closes every client. A client started with
	 * keep-alive sends the camera keep-alive messages, also after a reconnect; Reset with the same login changes nothing,
	 * with the camera's new code it logs in again; Close releases it.
	 */
	@Test
	public void releaseReconnectKeepAliveAndReset() throws Exception {
		CameraStandIn camera = CameraStandIn.Start(NURSERY, "Nursery", "123456");
		CameraSet.Initial(0, 1, 3000);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CameraSet.CreateCamera(activity, NURSERY, 0, "admin", "123456");
		assertEquals(2, awaitStatus(NURSERY, 2));
		// Remove drops the tunnel from CameraSet and logs the client off the camera, leaving no
		// online user.
		CameraSet.Remove(NURSERY, 0);
		assertNull(CameraSet.GetTunnel(NURSERY));
		assertEquals(0, camera.OnlineUsers());
		CameraSet.CreateCamera(activity, NURSERY, 0, "admin", "123456");
		assertEquals(2, awaitStatus(NURSERY, 2));
		assertEquals(1, camera.OnlineUsers());
		CameraSet.Finish();
		assertEquals(0, CameraSet.GetClientSize());
		assertEquals(0, camera.OnlineUsers());

		// This client is outside CameraSet. Start(true) is the call that makes it send
		// keep-alives.
		MetaClient.Client client = MetaClient.CreateP2PClient(activity, NURSERY, 1, "admin", "123456", 3000, null);
		client.Start(true);
		assertTrue(client.IsAlive());
		// Polls up to 10 s for the first keep-alive.
		for (long end = System.currentTimeMillis() + 10000; camera.keepAlives == 0 && System.currentTimeMillis() < end; ) {
			Thread.sleep(100);
		}
		assertTrue(camera.keepAlives > 0);
		P2PTunnel tunnel = (P2PTunnel) client.GetTunnel();
		// a reconnect while the keep-alive runs keeps it sending
		tunnel.CloseChannel(0);
		// Closing channel 0 is enough to make the client report that it is not alive.
		assertFalse(client.IsAlive());
		// A plain Start reconnects, and the keep-alive count must still rise after it.
		client.Start();
		assertTrue(client.IsAlive());
		int keepAlives = camera.keepAlives;
		for (long end = System.currentTimeMillis() + 10000; camera.keepAlives == keepAlives && System.currentTimeMillis() < end; ) {
			Thread.sleep(100);
		}
		assertTrue(camera.keepAlives > keepAlives);
		// Reset with the login already in use returns false.
		assertFalse(tunnel.Reset(NURSERY, "admin", "123456"));
		// The camera now wants the new code, so the old login no longer fits.
		camera.code = "654321";
		assertTrue(tunnel.Reset(NURSERY, "admin", "654321"));
		// Reset runs on its own thread: wait for the login with the new code
		for (long end = System.currentTimeMillis() + 10000; !(tunnel.IsConnected(0) && !tunnel.IsCreating() && "654321".equals(tunnel.GetInformation().optString("password"))) && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
		}
		assertTrue(tunnel.IsConnected(0));
		// Still one online user, so the login with the old code isn't counted next to the new one.
		assertEquals(1, camera.OnlineUsers());
		client.Close();
		assertFalse(client.IsAlive());
		assertEquals(0, camera.OnlineUsers());
	}

	// Polls the tunnel's status of channel 0 until it reaches want (or 10 s pass) and returns the last one read.
	private static int awaitStatus(String uid, int want) throws InterruptedException {
		// MIN_VALUE marks "no tunnel yet" and can't equal any status asked for.
		int status = Integer.MIN_VALUE;
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && status != want; ) {
			// Runs the tasks queued on Robolectric's main looper, which would otherwise wait while
			// the test thread polls.
			ShadowLooper.idleMainLooper();
			P2PTunnel tunnel = CameraSet.GetTunnel(uid);
			status = tunnel == null ? Integer.MIN_VALUE : tunnel.GetConnectStatus(0);
			Thread.sleep(50);
		}
		return status;
	}
}
