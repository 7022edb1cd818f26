/*
 * Drives the camera's Wi-Fi screens under Robolectric against a CameraStandIn or a
 * SmartLinkDeviceStandIn. setUp builds a phone with fine location granted, GPS enabled, Wi-Fi on
 * and three scanned networks: one at 5180 MHz and two at 2.4 GHz. It also registers the Nursery
 * camera in DatabaseManager and starts CameraSet. tearDown undoes each of these and stops every
 * running camera, so no camera, record or static UID carries into the next test. Each test opens
 * EditDeviceActivity or a Wi-Fi screen, brings the camera online where the screen needs a tunnel,
 * and follows the intent the click started into the next screen.
 */
package com.jaldemex.elrobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torsavio.cloud.SmartLink;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.net.InetAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.CameraStandIn;
import standin.SmartLinkDeviceStandIn;

/** From the camera's edit page, SmartLink or the manual Wi-Fi screen hands the camera the phone's network. */
@RunWith(RobolectricTestRunner.class)
public class WifiScreensTest {
	/**
	 * The same UID keys the DeviceInfo record (passed twice to it), CameraSet, DatabaseManager and
	 * every camera the tests start.
	 */
	private static final String UID = "STANDIN0000000000012";
	private WifiManager wifi;
	private EditDeviceActivity edit;

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		// Office5G sits at 5180 MHz, which is 5 GHz; HomeNet at 2437 and Garden at 2462 are 2.4
		// GHz, so the manual screen's spinner later holds only these two.
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Office5G", "00:11:22:33:44:01", "[WPA2-PSK-CCMP]", -50, 5180),
				ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:02", "[WPA2-PSK-CCMP]", -40, 2437),
				ShadowScanResult.newInstance("Garden", "00:11:22:33:44:03", "[WPA2-PSK-CCMP]", -70, 2462)));
		// The device info file is pointed at AppHost's data file before DatabaseManager is first
		// used.
		VideoActivity._DeviceInfoFile = AppHost.dataFile();
		DatabaseManager.Add(new DeviceInfo(0L, UID, "Nursery", UID, "admin", "123456", "", 180, 2, 0, null));
		// CameraSet must be initialised before cameraOnline calls CreateCamera; CameraSet.Finish
		// in tearDown pairs with this call.
		CameraSet.Initial(0, 1, 3000);
	}

	@After
	public void tearDown() throws Exception {
		CameraSet.Finish();
		DatabaseManager.Remove(UID, 0);
		// devUID is static and cameraWifiScreenListsCameraNetworks sets it, so it is reset here
		// rather than left for the next test.
		WiFiSettingActivity.devUID = "";
		// This also stops the camera that cameraOnline returned, which the tests never stop
		// themselves.
		for (CameraStandIn camera : CameraStandIn.Running())
			camera.Stop();
	}

	/**
	 * setup() creates, starts and resumes the edit page, so its buttons can be clicked at once.
	 */
	private void openEditPage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditDeviceActivity.class);
		intent.putExtra("dev_uid", UID);
		intent.putExtra("camera_channel", 0);
		edit = Robolectric.buildActivity(EditDeviceActivity.class, intent).setup().get();
	}

	private void connectTo(int frequency) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setBSSID("00:11:22:33:44:02");
		shadowOf(info).setFrequency(frequency);
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
		shadowOf(wifi).setConnectionInfo(info);
	}

	/**
	 * Starts the camera, creates it in CameraSet on a throwaway activity, then polls up to 200
	 * rounds of 50 ms (about 10 s) until the tunnel's channel 0 status reads 2. Each round idles
	 * the main looper so posted callbacks run. It returns even if the status never reaches 2,
	 * leaving the failure to the caller's assertions.
	 */
	private CameraStandIn cameraOnline() throws Exception {
		CameraStandIn camera = CameraStandIn.Start(UID, "Nursery", "123456");
		CameraSet.CreateCamera(Robolectric.buildActivity(Activity.class).setup().get(), UID, 0, "admin", "123456");
		for (int i = 0; i < 200 && CameraSet.GetTunnel(UID).GetConnectStatus(0) != 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return camera;
	}

	/** The manual screen sends the chosen 2.4 GHz network (834) and shows the success dialog. */
	@Test
	public void manualScreenSetsCameraWifi() throws Exception {
		// The edit page opens before the camera connects: with a tunnel, its command poll would also read the 835 reply.
		openEditPage();
		// The click starts the manual screen, but its intent is only picked up after the camera is
		// online.
		edit.findViewById(R.id.wifiSetting).performClick();
		CameraStandIn camera = cameraOnline();
		// getNextStartedActivity returns the intent the wifiSetting click started, so the manual
		// screen is built with exactly what the edit page passed.
		WifiSetting1Activity manual = Robolectric.buildActivity(WifiSetting1Activity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
		Spinner networks = manual.findViewById(R.id.wifi_List_spinner);
		// Office5G is left out, so the spinner holds two networks, and index 1 is Garden, the SSID
		// the camera is later asserted to hold.
		assertEquals(2, networks.getCount());
		networks.setSelection(1);
		((EditText) manual.findViewById(R.id.edtWifiPassword_M)).setText("garden pw");
		manual.findViewById(R.id.btnManualSend).performClick();

		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(manual.getString(R.string.ml_Msg_Success), shadowOf(done).getMessage().toString());
		assertEquals("Garden", camera.wifiSsid);

		// a refresh that finds no 2.4 GHz network, then one with Wi-Fi off, leaves no waiting dialog on the screen
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Office5G", "00:11:22:33:44:01", "[WPA2-PSK-CCMP]", -50, 5180)));
		manual.findViewById(R.id.refresh).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		wifi.setWifiEnabled(false);
		manual.findViewById(R.id.refresh).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The camera's Wi-Fi screen lists the networks the camera reports (832). */
	@Test
	public void cameraWifiScreenListsCameraNetworks() throws Exception {
		cameraOnline();
		// WiFiSettingActivity reads the camera from this static field, not from an intent, so it
		// must be set before the activity is built.
		WiFiSettingActivity.devUID = UID;
		WiFiSettingActivity screen = Robolectric.buildActivity(WiFiSettingActivity.class).setup().get();
		Spinner networks = screen.findViewById(R.id.spinWiFiSSID);
		// The camera's network list arrives asynchronously; this polls up to 100 rounds of 50 ms,
		// idling the main looper so the reply reaches the spinner.
		for (int i = 0; i < 100 && networks.getCount() < 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals(2, networks.getCount());
		assertEquals("Guest", networks.getItemAtPosition(0));
		assertEquals("HomeNet", networks.getItemAtPosition(1));
	}

	/** SmartLink refuses a 5 GHz network; on 2.4 GHz it hands the typed password to the camera, which comes online, and saves the renamed camera. */
	@Test
	public void smartLinkProvisionsCameraAndSavesIt() throws Exception {
		// SmartLink sends to loopback, so its packets reach the SmartLinkDeviceStandIn on this
		// host.
		SmartLink._BroadcastAddress = "127.0.0.1";
		SmartLinkDeviceStandIn device = SmartLinkDeviceStandIn.Start(UID, "Nursery", "123456");
		// tearDown only stops CameraStandIn instances, so the finally block is what stops this
		// device, even when an assertion fails.
		try {
			connectTo(5180);
			openEditPage();
			((EditText) edit.findViewById(R.id.edtNickName)).setText("Baby room");
			edit.findViewById(R.id.smartLink).performClick();
			SmartLinkActivity smartLink = Robolectric.buildActivity(SmartLinkActivity.class, shadowOf(edit).getNextStartedActivity()).setup().get();
			((EditText) smartLink.findViewById(R.id.edtWifiPassword)).setText("home pw 1");
			smartLink.findViewById(R.id.btn_send).performClick();
			// On 5180 MHz the send only raises the frequency toast, and the screen stays open for
			// the second try.
			assertEquals(smartLink.getString(R.string.dialog_Msg_SmartLink_Frequency_Over), ShadowToast.getTextOfLatestToast());

			connectTo(2437);
			// Clearing the toast lets the loop below wait for a new toast instead of stopping at
			// the refusal.
			ShadowToast.reset();
			smartLink.findViewById(R.id.btn_send).performClick();
			// Waits up to 900 rounds of 100 ms (about 90 s) until the screen finishes or any toast
			// appears, idling the main looper each round so the screen's posted work runs.
			for (int i = 0; i < 900 && !smartLink.isFinishing() && ShadowToast.getTextOfLatestToast() == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
			assertEquals(smartLink.getString(R.string.tips_edit_camera_ok), ShadowToast.getTextOfLatestToast());
			assertTrue(smartLink.isFinishing());
			assertEquals("HomeNet", device.ssid);
			assertEquals("home pw 1", device.password);
			// The nickname typed on the edit page before SmartLink opened is the one found in the
			// saved record afterwards.
			assertEquals("Baby room", DatabaseManager.Get(UID, 0).NickName);
		} finally {
			device.Stop();
		}
	}
}
