/*
 * Runs SmartLink and JoyLink against SmartLinkDeviceStandIn on this machine. It checks the SSID,
 * password, IP and token the device received and the IsConnected state they report. SmartLink and
 * JoyLink are driven through static calls, so tearDown stops both, the device and any running
 * camera. It then waits for their UDP listeners to end before the next test.
 */
package com.torsavio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;
import standin.SmartLinkDeviceStandIn;

/**
 * SmartLink and JoyLink hand the phone's Wi-Fi name and password to the camera's provisioning side (the device
 * stand-in on this machine) and report when it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiProvisioningTest {
	private static final String UID = "STANDIN0000000000011";
	/**
	 * Kept so tearDown can stop the device a test started; it stays null in the test that starts
	 * none.
	 */
	private SmartLinkDeviceStandIn device;

	@After
	public void tearDown() throws Exception {
		SmartLink.Stop();
		JoyLink.Stop();
		if (device != null)
			device.Stop();
		for (CameraStandIn camera : CameraStandIn.Running()) {
			camera.Stop();
		}
		// both listen on UDP 8208 until their 1 s receive timeout sees them stopped
		Thread.sleep(1200);
	}

	/**
	 * True when the port can be bound right now. The probe socket is closed at once, so the probe
	 * doesn't hold the port itself.
	 */
	private static boolean portFree(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		}
		catch (IOException e) {
			return false;
		}
	}

	@Test
	public void smartLinkPacketLengthsCarrySsidPasswordAndIp() throws Exception {
		// Broadcasts go to loopback, where the device listens.
		SmartLink._BroadcastAddress = "127.0.0.1";
		device = SmartLinkDeviceStandIn.Start(UID, "Nursery", "123456");

		SmartLink.Start("Home Net 2.4", "p@ss w0rd!", 0x0401A8C0);

		// Polls every 100 ms for up to 30 s.
		for (long end = System.currentTimeMillis() + 30000; !SmartLink.IsConnected() && System.currentTimeMillis() < end; )
			Thread.sleep(100);
		assertTrue(SmartLink.IsConnected());
		assertEquals("Home Net 2.4", device.ssid);
		assertEquals("p@ss w0rd!", device.password);
		assertEquals("192.168.1.4", device.ip);
	}

	/** With no device to answer, the listener a round starts on TCP 8209 lets the port go once SmartLink stops. */
	@Test
	public void smartLinkListenerLetsItsPortGoWhenStopped() throws Exception {
		SmartLink._BroadcastAddress = "127.0.0.1";
		SmartLink.Start("Home Net 2.4", "p@ss w0rd!", 0x0401A8C0);

		// a round's packets take about ten seconds before its listener starts
		for (long end = System.currentTimeMillis() + 30000; portFree(8209) && System.currentTimeMillis() < end; )
			Thread.sleep(100);
		assertFalse(portFree(8209));
		SmartLink.Stop();
		// After Stop, the port gets up to 5 s to become free again.
		for (long end = System.currentTimeMillis() + 5000; !portFree(8209) && System.currentTimeMillis() < end; )
			Thread.sleep(100);
		assertTrue(portFree(8209));
	}

	/** JoyLink started again at once keeps its new session: a device that turns up later still gets its credentials. */
	@Test
	public void joyLinkStartedAgainKeepsItsNewSession() throws Exception {
		JoyLink.Start("JDPRODUCT01", "Old Net", "old");
		// Started again before the first session has run, replacing "Old Net" and "old" with the
		// new credentials.
		JoyLink.Start("JDPRODUCT01", "Home Net", "secret");
		// by now the first session's threads have ended
		Thread.sleep(500);
		// The device starts only after the restart, so the ssid it receives shows which session is
		// still running.
		device = SmartLinkDeviceStandIn.Start(UID, "Nursery", "123456");

		boolean connected = false;
		// Thread.sleep is the loop's update step, so the first check runs at once and each later
		// one 5 ms after the previous.
		for (long end = System.currentTimeMillis() + 10000; !connected && System.currentTimeMillis() < end; Thread.sleep(5))
			connected = JoyLink.IsConnected();
		assertTrue(connected);
		assertEquals("Home Net", device.ssid);
	}

	@Test
	public void joyLinkHandsCredentialsToDeviceAndSeesItsOk() throws Exception {
		device = SmartLinkDeviceStandIn.Start(UID, "Nursery", "123456");

		JoyLink.Start("JDPRODUCT01", "Home Net", "secret");

		// Stop clears connected 100 ms after the reply, so it is polled closely
		boolean connected = false;
		for (long end = System.currentTimeMillis() + 10000; !connected && System.currentTimeMillis() < end; Thread.sleep(5))
			connected = JoyLink.IsConnected();
		assertTrue(connected);
		assertEquals("Home Net", device.ssid);
		assertEquals("secret", device.password);
		// The product string passed first to Start is what the device receives as its token.
		assertEquals("JDPRODUCT01", device.token);
	}
}
