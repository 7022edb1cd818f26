/*
 * Covers the app's code rules, its reaction to network changes and its firmware notice, using
 * CameraStandIn cameras and the shadowed Android services. Wrong and default codes are driven
 * through the dialogs of the running VideoActivity, and the result is checked on the camera, in
 * the saved file and after reloading that file. The rules of both screens' static
 * CheckPasswordValid are run directly, over a table of cases. Network changes are made by swapping
 * the shadowed active network and sending the connectivity broadcast, then comparing the rows'
 * statuses with AppHost.rows.
 */
package com.jaldemex.elrobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class SecurityNetworkFirmwareTest {
	/**
	 * Nursery's code is the default 000000, which leads to the change prompt when it plays.
	 */
	private static final String[] NURSERY = {"SECURITY000000000001", "Nursery", "000000"};
	private static final String[] HALL = {"SECURITY000000000002", "Hall", "654321"};

	/** A wrong saved code shows in the row and brings the re-entry dialog, whose code reconnects the camera;
	 *  playing the camera on the default code brings the change prompt, a mismatched confirm is refused, and
	 *  the new code is set on the camera and saved. */
	@Test
	public void wrongCodeReenteredAndDefaultCodeChanged() throws Exception {
		CameraStandIn[] cams = AppHost.camerasSaved(NURSERY, HALL);
		// Hall's camera now expects a code other than the saved one, so its login fails.
		cams[1].code = "111111";
		VideoActivity video = AppHost.start();
		ListView list = video.findViewById(R.id.lstCameraList);
		// The re-entry dialog is recognised by its password field; the rows must first show Hall
		// as wrong password.
		assertTrue(AppHost.runUntil(() -> AppHost.rows(list).equals("Nursery[Online];Hall[Wrong password];") && ShadowDialog.getLatestDialog().findViewById(R.id.password) != null));
		Dialog reentry = ShadowDialog.getLatestDialog();
		assertEquals("[Hall]Wrong password", ((TextView) reentry.findViewById(R.id.dialog_content)).getText().toString());
		// the code is typed once the start's attempts with the saved code are over
		AppHost.settled();
		((TextView) reentry.findViewById(R.id.password)).setText("111111");
		// Confirming with the camera's actual code makes the app reconnect Hall.
		reentry.findViewById(R.id.dialog_btn_sure).performClick();
		assertTrue(AppHost.runUntil(() -> AppHost.rows(list).equals("Nursery[Online];Hall[Online];")));

		list.getChildAt(0).findViewById(R.id.startPlay).performClick();
		// Playing Nursery on the default code shows a prompt first; its OK leads to the change
		// dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
		Dialog change = ShadowDialog.getLatestDialog();
		((TextView) change.findViewById(R.id.edtOldPassword)).setText("000000");
		((TextView) change.findViewById(R.id.edtNewPassword)).setText("Baby#2024");
		((TextView) change.findViewById(R.id.edtConfirmPassword)).setText("Baby#2025");
		// A confirm that doesn't match the new code is refused with a toast.
		change.findViewById(R.id.btnOK).performClick();
		assertEquals(video.getString(R.string.tips_new_passwords_do_not_match), ShadowToast.getTextOfLatestToast());
		((TextView) change.findViewById(R.id.edtConfirmPassword)).setText("Baby#2024");
		change.findViewById(R.id.btnOK).performClick();
		assertTrue(AppHost.runUntil(() -> video.getString(R.string.tips_setting_success).equals(ShadowToast.getTextOfLatestToast())));
		// The camera holds the new code once the success toast has shown.
		assertEquals("Baby#2024", cams[0].code);
		assertTrue(AppHost.runUntil(() -> DeviceScreensJobsTest.saved().getJSONArray("Devices").getJSONObject(0).getString("View_Password").equals("Baby#2024")));
		// Reloading from the file shows that both codes were saved, the new one and the re-entered
		// one.
		DatabaseManager.LoadData(AppHost.dataFile());
		assertEquals("Baby#2024", ((DeviceInfo) DatabaseManager.Get(NURSERY[0], 0)).View_Password);
		assertEquals("111111", ((DeviceInfo) DatabaseManager.Get(HALL[0], 0)).View_Password);
	}

	/** The code rules of both change dialogs: empty field, wrong old code, mismatch, more than 15 characters; debugger mode takes anything. */
	@Test
	public void passwordRules() {
		// The screens are only built, not set up; the checks are static, and the refusal texts are
		// read through VideoActivity._this.
		VideoActivity._this = Robolectric.buildActivity(VideoActivity.class).get();
		DeviceListActivity._this = Robolectric.buildActivity(DeviceListActivity.class).get();
		// The camera's stored code is the one each case's old code is checked against.
		DeviceInfo camera = new DeviceInfo(0L, NURSERY[0], "Nursery", NURSERY[0], "admin", "Baby#2024", "", 180, 2, 0, null);
		String[][] cases = {
				{"", "Kid#2025", "Kid#2025"},
				{"Baby#2023", "Kid#2025", "Kid#2025"},
				{"BABY#2024", "Kid#2025", "kid#2025"},
				{"Baby#2024", "Kid#2025", "Kid#2026"},
				{"Baby#2024", "Kid#2025abcdefg", "Kid#2025abcdefg"},
				{"Baby#2024", "Kid#2025abcdefgh", "Kid#2025abcdefgh"}};
		// A 0 means the case must pass with no toast; otherwise it is the text both screens must
		// show.
		int[] refusals = {R.string.tips_all_field_can_not_empty, R.string.tips_old_password_is_wrong, 0,
				R.string.tips_new_passwords_do_not_match, 0, R.string.tips_all_field_can_greater};
		// Debug mode is cleared first, because it lets any code through.
		DatabaseManager._SystemInfo._IsDebuggerMode = false;
		for (int i = 0; i < cases.length; i++) {
			String[] c = cases[i];
			// Each case goes through both screens' checks, with the toasts reset before each call.
			for (int screen = 0; screen < 2; screen++) {
				ShadowToast.reset();
				boolean valid = screen == 0 ? VideoActivity.CheckPasswordValid(camera, c[0], c[1], c[2]) : DeviceListActivity.CheckPasswordValid(camera, c[0], c[1], c[2]);
				assertEquals(c[1], refusals[i] == 0, valid);
				assertEquals(refusals[i] == 0 ? null : VideoActivity._this.getString(refusals[i]), ShadowToast.getTextOfLatestToast());
			}
		}
		DatabaseManager._SystemInfo._IsDebuggerMode = true;
		// With debug mode on, even an empty old code and a mismatched confirm pass.
		assertTrue(VideoActivity.CheckPasswordValid(camera, "", "x", "y") && DeviceListActivity.CheckPasswordValid(camera, "", "x", "y"));
		DatabaseManager._SystemInfo._IsDebuggerMode = false;
	}

	/** When the network is gone the cameras are closed; when it comes back on Wi-Fi, and when it changes to mobile data, they reconnect. */
	@Test
	public void networkGoneClosesAndChangeReconnectsCameras() throws Exception {
		CameraStandIn[] cams = AppHost.camerasSaved(new String[] {"NETWORK0000000000001", "Nursery", "123456"}, new String[] {"NETWORK0000000000002", "Hall", "654321"});
		VideoActivity video = AppHost.start();
		ListView list = video.findViewById(R.id.lstCameraList);
		assertTrue(AppHost.runUntil(() -> AppHost.rows(list).equals("Nursery[Online];Hall[Online];")));
		// Both cameras are online before the network is taken away.
		AppHost.settled();
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// With no network, both rows show disconnected and neither camera has a user left.
		assertTrue(AppHost.runUntil(() -> AppHost.rows(list).equals("Nursery[Disconnected];Hall[Disconnected];") && cams[0].OnlineUsers() + cams[1].OnlineUsers() == 0));
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Back on Wi-Fi, each camera has exactly one user again, not two.
		assertTrue(AppHost.runUntil(() -> AppHost.rows(list).equals("Nursery[Online];Hall[Online];") && cams[0].OnlineUsers() == 1 && cams[1].OnlineUsers() == 1));
		// Wi-Fi to mobile data with the cameras online: the library starts anew and each camera logs in again
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The rows stay online through the change, and each camera still has one user.
		assertTrue(AppHost.runUntil(() -> AppHost.rows(list).equals("Nursery[Online];Hall[Online];") && cams[0].OnlineUsers() == 1 && cams[1].OnlineUsers() == 1));
	}

	/** After the cameras connect, the device info is read, and a firmware version other than the one kept
	 *  from the last run brings the notice and is kept. */
	@Test
	public void changedFirmwareBringsNotice() throws Exception {
		String hall = "FIRMWARE000000000002";
		CameraStandIn[] cams = AppHost.camerasSaved(new String[] {"FIRMWARE000000000001", "Nursery", "123456"}, new String[] {hall, "Hall", "654321"});
		// 0x01000100 is 16777472 in decimal, the form in which the version is kept and shown.
		cams[1].firmware = 0x01000100;
		SharedPreferences versions = RuntimeEnvironment.getApplication().getSharedPreferences("fwversion", Context.MODE_PRIVATE);
		// The version from the last run is kept under the UID plus "_RX", as a decimal string.
		versions.edit().putString(hall + "_RX", "16777216").commit();
		VideoActivity video = AppHost.start();
		String notice = video.getString(R.string.txtFwUpString) + " from 16777216 to 16777472.";
		// The notice names both versions in decimal, old first, and appears only after the device
		// info has been read.
		assertTrue(AppHost.runUntil(() -> notice.equals(message())));
		// The new version replaces the old one, so the next run with the same firmware would show
		// no notice.
		assertEquals("16777472", versions.getString(hall + "_RX", null));
	}

	/**
	 * Gives the latest dialog's message text, or an empty string while there is no dialog or no
	 * message view.
	 */
	private static String message() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.findViewById(android.R.id.message) instanceof TextView
				? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
	}
}
