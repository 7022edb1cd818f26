/*
 * Drives the app's device-list, add, edit, advanced-settings, event, about and support screens
 * under Robolectric, against CameraStandIn cameras that AppHost saves and starts before each case.
 * Each case clicks through the screens as a user would, then waits with AppHost.runUntil for
 * worker threads to reach the expected state. It checks the outcome three ways: on screen, on the
 * CameraStandIn objects, and in the saved data file, read through saved(). The cases share
 * process-wide static state (DatabaseManager, CameraSet, the debug flag), so a case that changes a
 * global resets it before it ends.
 */
package com.jaldemex.elrobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torsavio.cloud.DataManager;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.IOTCPushMessageService;
import com.tutk.IOTC.IOTCAPIs;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.CameraStandIn;

/** The device screens' jobs from the app's start on two camera stand-ins, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensJobsTest {
	/**
	 * Each camera row is UID, nickname and security code, in that order; the indexes 0, 1 and 2
	 * are used throughout.
	 */
	private static final String[] NURSERY = {"DEVLIST0000000000001", "Nursery", "123456"};
	private static final String[] PLAYROOM = {"DEVLIST0000000000002", "Playroom", "654321"};

	/**
	 * A camera counts as online only when CameraSet holds a tunnel for its UID and that tunnel
	 * reports channel 0 connected; a removed or never-created camera gives false, not an
	 * exception.
	 */
	static boolean online(String uid) {
		P2PTunnel t = CameraSet.GetTunnel(uid);
		return t != null && t.IsConnected(0);
	}

	// read under the lock the app's saves write the file under, so a save on a worker thread is never read half written
	static JSONObject saved() throws Exception {
		synchronized (DataManager.class) {
			// The whole file is decoded as UTF-8 and parsed each time, so every call sees the
			// latest save rather than a cached copy.
			return new JSONObject(new String(Files.readAllBytes(Paths.get(AppHost.dataFile())), "UTF-8"));
		}
	}

	/**
	 * The cast assumes the id names a TextView, or a subclass such as EditText, inside the given
	 * parent.
	 */
	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * The menu icon on the start screen opens the device list; AppHost.next takes the
	 * DeviceListActivity that click started.
	 */
	static DeviceListActivity deviceList(VideoActivity video) {
		video.findViewById(R.id.ivMenu).performClick();
		return AppHost.next(DeviceListActivity.class);
	}

	/** From the device list, the LAN search fills the other camera's UID, OK saves it and it connects. */
	@Test
	public void addCameraFoundOnLan() throws Exception {
		// Only Nursery is saved, so Playroom is a camera the app doesn't know yet but can find on
		// the LAN.
		AppHost.camerasSaved(NURSERY);
		CameraStandIn.Start(PLAYROOM[0], PLAYROOM[1], PLAYROOM[2]);
		DeviceListActivity list = deviceList(AppHost.start());
		list.findViewById(R.id.resetConnect).performClick();
		AddDeviceActivity add = AppHost.next(AddDeviceActivity.class);
		((EditText) add.findViewById(R.id.edtSecurityCode)).setText(PLAYROOM[2]);
		((EditText) add.findViewById(R.id.edtNickName)).setText(PLAYROOM[1]);
		add.findViewById(R.id.btnSearch).performClick();
		ListView found = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lstSearchResult);
		// Two hits are expected: the saved Nursery camera and the Playroom camera started just
		// before.
		assertTrue(AppHost.runUntil(() -> found.getAdapter().getCount() == 2));
		// The order of the hits isn't fixed, so the row whose UID label matches Playroom is
		// picked, giving 0 or 1.
		int i = text(found.getAdapter().getView(0, null, found), R.id.uid).equals(PLAYROOM[0]) ? 0 : 1;
		// the hit is tapped while Refresh searches again
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnRefresh).performClick();
		Thread.sleep(300);
		found.performItemClick(null, i, i);
		// The tapped hit's UID is copied into the add form's UID field, while the code and name
		// typed earlier stay.
		assertEquals(PLAYROOM[0], text(add.getWindow().getDecorView(), R.id.edtUID));

		add.findViewById(R.id.btnOK).performClick();
		assertTrue(add.isFinishing());
		ListView rows = list.findViewById(R.id.lstCameraList);
		// The new camera must appear as the second row and reach the connected status, which needs
		// the save and a successful connection.
		assertTrue(AppHost.runUntil(() -> rows.getChildCount() == 2 && text(rows.getChildAt(1), R.id.status).equals(list.getString(R.string.connstus_connected))));
		assertEquals(PLAYROOM[1], text(rows.getChildAt(1), R.id.title));
		// The added camera is appended after Nursery in the saved Devices array.
		assertEquals(PLAYROOM[0], saved().getJSONArray("Devices").getJSONObject(1).getString("UID"));
	}

	/** From the device list a camera's settings show its name, UID and status; firmware upgrades; Retry reconnects; an empty name is refused, a new one saved. */
	@Test
	public void editCameraUpgradesAndRenames() throws Exception {
		CameraStandIn[] cams = AppHost.camerasSaved(NURSERY, PLAYROOM);
		DeviceListActivity list = deviceList(AppHost.start());
		ListView rows = list.findViewById(R.id.lstCameraList);
		// Playroom must be online before its row opens, so the edit page can read its status and
		// firmware.
		assertTrue(AppHost.runUntil(() -> rows.getChildCount() == 2 && online(PLAYROOM[0])));
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		EditDeviceActivity edit = AppHost.next(EditDeviceActivity.class);
		View page = edit.getWindow().getDecorView();
		String connected = edit.getString(R.string.connstus_connected);
		assertTrue(AppHost.runUntil(() -> text(page, R.id.connectStatus).equals(connected)));
		assertEquals(PLAYROOM[0], text(page, R.id.edtUID));
		assertEquals(PLAYROOM[1], text(page, R.id.edtNickName));

		// The upgrade button becomes visible only after the page has learned something from the
		// connected camera, so the wait is needed before the click.
		assertTrue(AppHost.runUntil(() -> edit.findViewById(R.id.btnFwUpgrade).getVisibility() == View.VISIBLE));
		edit.findViewById(R.id.btnFwUpgrade).performClick();
		assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog));
		androidx.appcompat.app.AlertDialog upgrade = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(edit.getString(R.string.fwupdate_upgrade_message), text(upgrade.getWindow().getDecorView(), android.R.id.message));
		upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the page stays responsive while it gives the camera 30 s to install the downloaded file
		assertTrue(AppHost.runUntil(() -> "File download success".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(ProgressDialogUtil.isShowing());
		// Advancing the main looper's clock by 30 seconds ends the install wait without real time
		// passing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("OTA update has ended, please confirm whether the device function is normal", ShadowToast.getTextOfLatestToast());
		assertFalse(ProgressDialogUtil.isShowing());
		// The camera's firmware field now holds the value the upgrade installed.
		assertEquals(0x01000001, cams[1].firmware);

		AppHost.settled();
		edit.findViewById(R.id.btnRetry).performClick();
		// Retry disables itself at once while it reconnects; the next wait needs both its
		// re-enabling and the connected status.
		assertFalse(edit.findViewById(R.id.btnRetry).isEnabled());
		assertTrue(AppHost.runUntil(() -> edit.findViewById(R.id.btnRetry).isEnabled() && text(page, R.id.connectStatus).equals(connected)));

		((EditText) edit.findViewById(R.id.edtNickName)).setText("");
		edit.findViewById(R.id.btnOK).performClick();
		// An empty name is refused with an alert dialog rather than a toast.
		assertEquals(edit.getString(R.string.tips_camera_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The refused edit leaves the saved nickname unchanged.
		assertEquals(PLAYROOM[1], saved().getJSONArray("Devices").getJSONObject(1).getString("NickName"));
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		EditDeviceActivity again = AppHost.next(EditDeviceActivity.class);
		// a download report reaches a page that started no upgrade
		cams[1].Send(1130, new byte[4]);
		assertTrue(AppHost.runUntil(() -> "File download success".equals(ShadowToast.getTextOfLatestToast())));
		((EditText) again.findViewById(R.id.edtNickName)).setText("Play corner");
		again.findViewById(R.id.btnOK).performClick();
		assertEquals(again.getString(R.string.tips_edit_camera_ok), ShadowToast.getTextOfLatestToast());
		// The rename reaches the saved file by the time OK returns, since it is read at once
		// without a wait.
		assertEquals("Play corner", saved().getJSONArray("Devices").getJSONObject(1).getString("NickName"));
	}

	/** The camera's settings read its video quality and push interval and its network and firmware; a wrong old code is refused, a new one set; OK sets both values. */
	@Test
	public void advancedSettingsReadAndSetCamera() throws Exception {
		CameraStandIn[] cams = AppHost.camerasSaved(NURSERY, PLAYROOM);
		// The camera's stored 1134 value is 30, the minutes that sit at index 5 of the
		// push-interval table {0, 1, 3, 5, 10, 30, -1}.
		cams[0].Set(1134, 30);
		VideoActivity video = AppHost.start();
		ListView rows = video.findViewById(R.id.lstCameraList);
		assertTrue(AppHost.runUntil(() -> rows.getChildCount() == 2 && online(NURSERY[0])));
		// The settings gear on the first row opens Nursery's edit page directly from the start
		// screen.
		rows.getChildAt(0).findViewById(R.id.setting).performClick();
		EditDeviceActivity edit = AppHost.next(EditDeviceActivity.class);
		edit.findViewById(R.id.btnAdvanced).performClick();
		AdvancedSettingActivity adv = AppHost.next(AdvancedSettingActivity.class);
		Spinner quality = adv.findViewById(R.id.spinVideoQuality);
		Spinner interval = adv.findViewById(R.id.spinTPNSInterval);
		// Interval position 5 is the screen's mapping of the camera's 30 minutes; the quality
		// spinner's position 2 comes from the camera's own value.
		assertTrue(AppHost.runUntil(() -> quality.getSelectedItemPosition() == 2 && interval.getSelectedItemPosition() == 5));

		// Tapping the device-info panel makes the page ask the camera for its network and firmware
		// details.
		adv.findViewById(R.id.panelDeviceInfo).performClick();
		View page = adv.getWindow().getDecorView();
		// the camera's fixed-width fields end in NULs, which the screen does not show
		assertTrue(AppHost.runUntil(() -> text(page, R.id.txtIpAddress).trim().equals("127.0.0.1")));
		assertEquals("127.0.0.1", text(page, R.id.txtGatewayAddress).trim());
		assertEquals("255.0.0.0", text(page, R.id.txtNetMask).trim());
		// The firmware text is checked as the screen formats it, trimmed like the other
		// fixed-width fields.
		assertEquals("1.0.0.0", text(page, R.id.txtFwVision).trim());

		AppHost.settled();
		adv.findViewById(R.id.btnModifySecurityCode).performClick();
		AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) code.findViewById(R.id.edtOldPassword)).setText("111111");
		((EditText) code.findViewById(R.id.edtNewPassword)).setText("Baby#2024");
		((EditText) code.findViewById(R.id.edtConfirmPassword)).setText("Baby#2024");
		// A wrong old code is refused on the phone with a toast before anything is sent to the
		// camera.
		code.findViewById(R.id.btnOK).performClick();
		assertEquals(adv.getString(R.string.txt_wrong_password_old), ShadowToast.getTextOfLatestToast());
		((EditText) code.findViewById(R.id.edtOldPassword)).setText(NURSERY[2]);
		code.findViewById(R.id.btnOK).performClick();
		// With the right old code the camera takes the new code, and the app has to reconnect to
		// it.
		assertTrue(AppHost.runUntil(() -> cams[0].code.equals("Baby#2024") && online(NURSERY[0])));
		// The new code is also written to the saved device's View_Password.
		assertTrue(AppHost.runUntil(() -> saved().getJSONArray("Devices").getJSONObject(0).getString("View_Password").equals("Baby#2024")));
		// the save comes before the tunnel's reset: wait until it has logged in again with the new code
		assertTrue(AppHost.runUntil(() -> online(NURSERY[0]) && "Baby#2024".equals(CameraSet.GetTunnel(NURSERY[0]).GetInformation().optString("password"))));

		// Position 0 on the quality spinner is sent as 1; position 4 on the interval spinner is
		// index 4, which is 10 minutes.
		quality.setSelection(0);
		interval.setSelection(4);
		// the save sends the spinner's last pick, which the screen takes when the pick's selection event runs
		assertTrue(AppHost.runUntil(() -> adv.selectPosition == 4));
		adv.findViewById(R.id.btnOK).performClick();
		// Both camera values change only after OK, and are polled because they are sent from
		// another thread.
		assertTrue(AppHost.runUntil(() -> cams[0].Value(802) == 1 && cams[0].Value(1134) == 10));
		// The saved TpnsInterval keeps the spinner index (4), not the minutes sent to the camera.
		assertTrue(AppHost.runUntil(() -> saved().getJSONArray("Devices").getJSONObject(0).getInt("TpnsInterval") == 4));
	}

	/** The settings of a saved camera the app has no connection to open without a crash or a waiting dialog left on screen. */
	@Test
	public void advancedSettingsWithoutConnection() throws Exception {
		// The camera is saved but the app is never started, so CameraSet holds no tunnel for it.
		AppHost.camerasSaved(NURSERY);
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		// The default handler catches exceptions thrown on any thread, including the page's
		// workers, which would not otherwise fail the JUnit run.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			// The page is opened directly with the extras it reads: the camera's UID and channel
			// 0.
			Robolectric.buildActivity(AdvancedSettingActivity.class, new Intent().putExtra("dev_uid", NURSERY[0]).putExtra("camera_channel", 0)).setup();
			// Real time passes so the page's background work can run and fail, then the idle runs
			// whatever it posted to the main thread.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(crash[0]);
			// Either no dialog was ever shown, or the latest one has been closed.
			assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// The previous handler is restored even when an assertion fails, so later cases in the
			// process keep the normal crash behaviour.
			Thread.setDefaultUncaughtExceptionHandler(host);
		}
	}

	/** The device list's push tap for the second of two cameras opens that camera's events, each with its type and time. */
	@Test
	public void deviceListOpensSecondCameraEvents() throws Exception {
		CameraStandIn[] cams = AppHost.camerasSaved(NURSERY, PLAYROOM);
		// Ten minutes ago, cut down to a whole second, so the formatted time the list shows can be
		// compared exactly.
		long at = (System.currentTimeMillis() - 600000L) / 1000 * 1000;
		// Each event is {time in ms, type}; type 2 is expected to show as the video-lost text.
		cams[1].events.add(new long[] {at, 2});
		DeviceListActivity list = deviceList(AppHost.start());
		assertTrue(AppHost.runUntil(() -> online(PLAYROOM[0])));
		// A new intent carrying a UID takes the device list to that camera's events, as when a
		// push notification is tapped.
		list.onNewIntent(new Intent(list, DeviceListActivity.class).putExtra("dev_uid", PLAYROOM[0]));
		EventListActivity events = AppHost.next(EventListActivity.class);
		assertEquals(PLAYROOM[1], text(events.getWindow().getDecorView(), R.id.txtEventTitle));
		ListView found = events.findViewById(R.id.lstEventList);
		// The list is complete once it has as many rows as the camera holds events.
		assertTrue(AppHost.runUntil(() -> found.getAdapter().getCount() == cams[1].events.size()));
		Map<?, ?> last = (Map<?, ?>) found.getAdapter().getItem(found.getAdapter().getCount() - 1);
		assertEquals(events.getString(R.string.evttype_video_lost), last.get("type"));
		assertEquals(DateFormat.format("yyyy-MM-dd HH:mm:ss", at).toString(), last.get("time"));
	}

	/** Rows show snapshot, name, UID, status and badge; delete asks first; the menu offers About and Exit (a row's tap is in editCameraUpgradesAndRenames). */
	@Test
	public void deviceListRowsOpenAndDelete() throws Exception {
		AppHost.camerasSaved(NURSERY, PLAYROOM);
		// The snapshot is put into the stored device and saved before the start, so it is loaded
		// with the data and shown in the row.
		DatabaseManager.Get(NURSERY[0], 0).Snapshots[0] = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
		DatabaseManager.SaveData(AppHost.dataFile());
		DeviceListActivity list = deviceList(AppHost.start());
		ListView rows = list.findViewById(R.id.lstCameraList);
		String connected = list.getString(R.string.connstus_connected);
		assertTrue(AppHost.runUntil(() -> rows.getChildCount() == 2 && text(rows.getChildAt(0), R.id.status).equals(connected)
				&& text(rows.getChildAt(1), R.id.status).equals(connected)));
		View row = rows.getChildAt(0);
		assertEquals(NURSERY[1], text(row, R.id.title));
		assertEquals(NURSERY[0], text(row, R.id.info));
		// The row's image is the 32-pixel-wide snapshot, not a default picture.
		assertEquals(32, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.img)).getDrawable()).getBitmap().getWidth());
		// The push badge stays hidden while no push has arrived for the camera.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.GCM_Prompt).getVisibility());

		AppHost.settled();
		// The delete icon switches rows into delete mode, which shows each row's delete area.
		list.findViewById(R.id.ivDelete).performClick();
		assertTrue(AppHost.runUntil(() -> rows.getChildAt(1).findViewById(R.id.eventLayout).getVisibility() == View.VISIBLE));
		rows.getChildAt(1).findViewById(R.id.eventLayout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.tips_remove_camera_confirm), shadowOf(confirm).getMessage().toString());
		// Only the positive answer removes the camera; the idle then runs the removal's
		// main-thread work.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows.getAdapter().getCount());
		// Removing the camera also drops its tunnel from CameraSet.
		assertNull(CameraSet.GetTunnel(PLAYROOM[0]));
		assertEquals(1, saved().getJSONArray("Devices").length());

		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		// The options menu holds a single item whose submenu carries the choices; ids 3 (Exit) and
		// 2 (About) are looked up in it.
		SubMenu items = menu.getItem(0).getSubMenu();
		assertEquals(list.getString(R.string.optExit), items.findItem(3).getTitle().toString());
		list.onOptionsItemSelected(items.findItem(2));
		assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
	}

	/** The device list opened without a network shows the offline screen; Retry, with the network back, builds the list. */
	@Test
	public void deviceListRetryAfterOffline() throws Exception {
		AppHost.camerasSaved(NURSERY, PLAYROOM);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The active network is cleared only while the screen is built, so its start sees no
		// network and shows the offline view.
		shadowOf(cm).setActiveNetworkInfo(null);
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		// The network is back before Retry, which is what lets Retry build the list.
		shadowOf(cm).setActiveNetworkInfo(network);
		list.findViewById(R.id.btnRetry).performClick();
		ListView rows = list.findViewById(R.id.lstCameraList);
		assertTrue(AppHost.runUntil(() -> rows.getChildCount() == 2));
		assertEquals(PLAYROOM[1], text(rows.getChildAt(1), R.id.title));
	}

	/** About shows the app's and the P2P library's versions and the FAQ link; ten taps on the version switch debug mode on, saved in DevInfo.dat. */
	@Test
	public void aboutSwitchesDebugMode() throws Exception {
		AppHost.camerasSaved(NURSERY, PLAYROOM);
		VideoActivity video = AppHost.start();
		video.findViewById(R.id.icon).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("1.3.4", text(about.getWindow().getDecorView(), R.id.txtVersion));
		// The library line shows exactly what IOTCAPIs.GetVersion returns.
		assertEquals(IOTCAPIs.GetVersion(), text(about.getWindow().getDecorView(), R.id.txtIOTCAPIs));
		about.findViewById(R.id.url).performClick();
		// The FAQ link is opened as an activity whose data is the link.
		assertEquals("http://www.vendor.example/en/faq", shadowOf(video).getNextStartedActivity().getDataString());
		// The tenth tap on the version text is the one that turns debug mode on and saves the
		// flag.
		for (int i = 0; i < 10; i++)
			about.findViewById(R.id.txtVersion).performClick();
		assertEquals("Debug mode ENABLE !!!", ShadowToast.getTextOfLatestToast());
		assertTrue(saved().getJSONObject("SystemInfo").getBoolean("IsDebuggerMode"));
		// the next start clears it, as the app's load does; tests without a start share this process
		DatabaseManager._SystemInfo._IsDebuggerMode = false;
	}

	/** The support page's website entry opens the vendor's site; the address entry opens nothing. */
	@Test
	public void supportOpensWebsite() {
		SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
		support.findViewById(R.id.txtwebsite).performClick();
		Intent site = shadowOf(support).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.vendor.example", site.getDataString());
		// The address entry is clickable, but no activity is started from it.
		support.findViewById(R.id.iconaddr).performClick();
		assertNull(shadowOf(support).getNextStartedActivity());
	}

	/** AddDeviceActivity's checks: each keeps the screen open and adds nothing; the last failing check's text shows. */
	@Test
	public void addDeviceChecksInput() throws Exception {
		AppHost.camerasSaved(NURSERY);
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		// Each case is {name, UID, code, expected toast}; when several fields fail, the toast
		// shown is that of the last check, so all-empty shows the security-code text.
		String[][] cases = {
			{"", PLAYROOM[0], PLAYROOM[2], add.getString(R.string.tips_camera_name)},
			{PLAYROOM[1], "", PLAYROOM[2], add.getString(R.string.tips_dev_uid_character)},
			{PLAYROOM[1], PLAYROOM[0].substring(1), PLAYROOM[2], add.getString(R.string.tips_dev_uid_character)},
			{PLAYROOM[1], PLAYROOM[0], "", add.getString(R.string.tips_dev_security_code)},
			{"", "", "", add.getString(R.string.tips_dev_security_code)},
			{" Nursery ", PLAYROOM[0], PLAYROOM[2], "Current device name already exists"}};
		for (String[] c : cases) {
			((EditText) add.findViewById(R.id.edtNickName)).setText(c[0]);
			((EditText) add.findViewById(R.id.edtUID)).setText(c[1]);
			((EditText) add.findViewById(R.id.edtSecurityCode)).setText(c[2]);
			add.findViewById(R.id.btnOK).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// No case closes the screen, and the store still holds only Nursery.
		assertFalse(add.isFinishing());
		assertEquals(1, DatabaseManager.DataCount());
	}

	/** Push interval: CreateCamera maps the stored index to the seconds the push server gets; the advanced settings send the camera minutes and map its reply back. */
	@Test
	public void pushIntervalMapping() throws Exception {
		CameraStandIn[] cams = AppHost.camerasSaved(NURSERY);
		// CameraSet and the push receiver are set up by hand because this case never starts a
		// screen.
		CameraSet.Initial(0, 1, 3000);
		GCMReceiver.Init(RuntimeEnvironment.getApplication(), DeviceListActivity._tutkGCMSenderID, DeviceListActivity._tutkGCMPackageName, AppHost.dataFile());
		// Intervals can be checked only once the push service has registered a token for this
		// device's UDID.
		assertTrue(AppHost.runUntil(() -> AppHost.push.Token(IOTCPushMessageService._UDID) != null));
		DeviceInfo dev = DatabaseManager.Get(NURSERY[0], 0);
		// Index to seconds as the push service stores them: for example index 2 gives 180, index 6
		// gives -1 and index 7 again gives 180.
		int[] seconds = {0, 60, 180, 300, 600, 1800, -1, 180};
		// 0..7 through VideoActivity (the start), then 6..0 through DeviceListActivity (adding)
		for (int i = 0; i < 15; i++) {
			// i = 0..7 uses i itself; i = 8..14 gives 14 - i, that is 6 down to 0, so every index
			// goes through both screens' CreateCamera except 7.
			dev.TpnsInterval = i < 8 ? i : 14 - i;
			if (i < 8)
				VideoActivity.CreateCamera(dev);
			else
				DeviceListActivity.CreateCamera(dev);
			Integer expected = seconds[dev.TpnsInterval];
			// Each interval reaches the push service on another thread, so it is polled; the
			// message names the index that failed.
			assertTrue("index " + dev.TpnsInterval, AppHost.runUntil(() -> expected.equals(AppHost.push.Interval(NURSERY[0], IOTCPushMessageService._UDID))));
		}

		// The camera must be online before the settings page opens, or the interval calls have
		// nothing to talk to.
		assertTrue(AppHost.runUntil(() -> online(NURSERY[0])));
		AdvancedSettingActivity adv = Robolectric.buildActivity(AdvancedSettingActivity.class,
				new Intent().putExtra("dev_uid", NURSERY[0]).putExtra("camera_channel", 0)).setup().get();
		Spinner spinner = adv.findViewById(R.id.spinTPNSInterval);
		int[] minutes = {0, 1, 3, 5, 10, 30, -1};
		for (int i = minutes.length - 1; i >= 0; i--) {
			// The private setter is called through reflection; index i must arrive at the camera
			// as minutes[i], for example 5 as 30.
			ReflectionHelpers.callInstanceMethod(adv, "setPushMsgInterval", ClassParameter.from(int.class, i));
			assertEquals(minutes[i], cams[0].Value(1134));
			// Reading the value back must set the spinner to the same index, going from 6 (-1)
			// down to 0.
			ReflectionHelpers.callInstanceMethod(adv, "getPushMsgInterval");
			int index = i;
			assertTrue(AppHost.runUntil(() -> spinner.getSelectedItemPosition() == index));
		}
	}

	/** The limit of 4: with four cameras the device list hides Add and leaves it out of the menu; removing one brings both back. */
	@Test
	public void cameraLimitOfFour() throws Exception {
		AppHost.camerasSaved(NURSERY, PLAYROOM, new String[] {"DEVLIST0000000000003", "Hall", "111111"}, new String[] {"DEVLIST0000000000004", "Garden", "222222"});
		DeviceListActivity list = deviceList(AppHost.start());
		View add = list.findViewById(R.id.resetConnect);
		// Four saved cameras fill the limit, so the Add button is hidden once all four clients
		// exist.
		assertTrue(AppHost.runUntil(() -> CameraSet.GetClientSize() == 4 && add.getVisibility() == View.GONE));
		RoboMenu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		// With the limit reached, the submenu has no item with id 1 (Add camera).
		assertNull(menu.getItem(0).getSubMenu().findItem(1));
		// Activities started so far are drained, so the next check sees only what the Add click
		// starts.
		while (shadowOf(list).getNextStartedActivity() != null)
			;
		add.performClick();
		// The hidden Add button, clicked anyway, starts nothing.
		assertNull(shadowOf(list).getNextStartedActivity());

		// Removing one camera drops the count to three, and the list restores the button and the
		// menu item.
		DeviceListActivity.RemoveDevice(DatabaseManager.Get(NURSERY[0], 0));
		assertTrue(AppHost.runUntil(() -> add.getVisibility() == View.VISIBLE));
		menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		assertEquals(list.getString(R.string.optAddCamera), menu.getItem(0).getSubMenu().findItem(1).getTitle().toString());
		add.performClick();
		assertEquals(AddDeviceActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}
}
