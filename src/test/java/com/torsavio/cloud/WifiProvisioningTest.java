package com.torsavio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;
import standin.SmartLinkDeviceStandIn;

/**
 * A11/S7: SmartLink and JoyLink hand the phone's Wi-Fi name and password to the camera's provisioning side (the device
 * stand-in on this machine) and report when it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiProvisioningTest {
	private static final String UID = "STANDIN0000000000011";
	private SmartLinkDeviceStandIn device;

	@After
	public void tearDown() throws Exception {
		SmartLink.Stop();
		JoyLink.Stop();
		device.Stop();
		for (CameraStandIn camera : CameraStandIn.Running()) {
			camera.Stop();
		}
		// both listen on UDP 8208 until their 1 s receive timeout sees them stopped
		Thread.sleep(1200);
	}

	@Test
	public void smartLinkPacketLengthsCarrySsidPasswordAndIp() throws Exception {
		SmartLink._BroadcastAddress = "127.0.0.1";
		device = SmartLinkDeviceStandIn.Start(UID, "Nursery", "123456");

		SmartLink.Start("Home Net 2.4", "p@ss w0rd!", 0x0401A8C0);

		for (long end = System.currentTimeMillis() + 30000; !SmartLink.IsConnected() && System.currentTimeMillis() < end; )
			Thread.sleep(100);
		assertTrue(SmartLink.IsConnected());
		assertEquals("Home Net 2.4", device.ssid);
		assertEquals("p@ss w0rd!", device.password);
		assertEquals("192.168.1.4", device.ip);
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
		assertEquals("JDPRODUCT01", device.token);
	}
}
