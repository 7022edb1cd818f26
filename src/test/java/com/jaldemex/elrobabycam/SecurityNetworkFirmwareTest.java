package com.jaldemex.elrobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class SecurityNetworkFirmwareTest {
	private static final String[] NURSERY = {"SECCODE0000000000001", "Nursery", "000000"};
	private static final String[] HALL = {"SECCODE0000000000002", "Hall", "654321"};

	static String rows(ListView list) {
		String s = "";
		for (int i = 0; i < list.getChildCount(); i++)
			s += ((TextView) list.getChildAt(i).findViewById(R.id.camerName)).getText() + ";";
		return s;
	}

	@Test
	public void exploreNet() throws Exception {
		CameraStandIn[] cams = AppHost.camerasSaved(new String[]{"NETCHANGE00000000001", "Nursery", "123456"}, new String[]{"NETCHANGE00000000002", "Hall", "654321"});
		VideoActivity video = AppHost.start();
		ListView list = video.findViewById(R.id.lstCameraList);
		android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
		android.content.Intent change = new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		System.out.println("receivers " + shadowOf(app).getReceiversForIntent(change));
		boolean ok = AppHost.runUntil(() -> rows(list).equals("Nursery[Online];Hall[Online];"));
		System.out.println("OK " + ok + " users " + cams[0].OnlineUsers() + " " + cams[1].OnlineUsers());
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		System.out.println("active " + cm.getActiveNetworkInfo());
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(change);
		ok = AppHost.runUntil(() -> { System.out.println("ROWS " + rows(list) + " users " + cams[0].OnlineUsers() + " " + cams[1].OnlineUsers()); return cams[0].OnlineUsers() + cams[1].OnlineUsers() == 0 && !rows(list).contains("Online"); });
		System.out.println("OK gone " + ok);
		shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		app.sendBroadcast(change);
		ok = AppHost.runUntil(() -> { System.out.println("ROWS " + rows(list) + " users " + cams[0].OnlineUsers() + " " + cams[1].OnlineUsers()); return rows(list).equals("Nursery[Online];Hall[Online];"); });
		System.out.println("OK back " + ok);
	}

	@Test
	public void exploreFw() throws Exception {
		String[] a = {"FWNOTICE000000000001", "Nursery", "123456"};
		String[] b = {"FWNOTICE000000000002", "Hall", "654321"};
		AppHost.camerasSaved(a, b);
		org.robolectric.util.ReflectionHelpers.setStaticField(VideoActivity.class, "_IsGetDeviceInfo", true);
		VideoActivity video = AppHost.start();
		android.content.SharedPreferences fw = video.getSharedPreferences("fwversion", 0);
		boolean ok = AppHost.runUntil(() -> fw.contains(b[0] + "_RX"));
		System.out.println("OK stored " + ok + " " + fw.getAll() + " dialog " + ShadowDialog.getLatestDialog());
		CameraStandIn[] cams = AppHost.camerasSaved(a, b);
		cams[1].firmware = 0x01000100;
		org.robolectric.util.ReflectionHelpers.setStaticField(VideoActivity.class, "_IsGetDeviceInfo", true);
		VideoActivity again = AppHost.start();
		ok = AppHost.runUntil(() -> { Dialog d = ShadowDialog.getLatestDialog(); return d != null && d.findViewById(android.R.id.message) != null && ((TextView) d.findViewById(android.R.id.message)).getText().toString().contains(" to "); });
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("OK notice " + ok + " " + ((TextView) d.findViewById(android.R.id.message)).getText() + " " + fw.getAll());
	}

	@Test
	public void explore() throws Exception {
		CameraStandIn[] cams = AppHost.camerasSaved(NURSERY, HALL);
		cams[1].code = "111111";
		VideoActivity video = AppHost.start();
		ListView list = video.findViewById(R.id.lstCameraList);
		boolean ok = AppHost.runUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			System.out.println("ROWS " + rows(list) + " dialog=" + d + " " + (d != null && d.isShowing()));
			return d != null && d.isShowing() && d.findViewById(R.id.password) != null;
		});
		System.out.println("OK " + ok);
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("content " + ((TextView) d.findViewById(R.id.dialog_content)).getText());
		((TextView) d.findViewById(R.id.password)).setText("111111");
		d.findViewById(R.id.dialog_btn_sure).performClick();
		ok = AppHost.runUntil(() -> {
			System.out.println("ROWS " + rows(list));
			return rows(list).contains("Hall[Online]") && rows(list).contains("Nursery[Online]");
		});
		System.out.println("OK2 " + ok + " file " + new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(AppHost.dataFile()))).length());
		list.getChildAt(0).findViewById(R.id.startPlay).performClick();
		AppHost.runUntil(() -> true);
		d = ShadowDialog.getLatestDialog();
		System.out.println("unsafe " + d + " " + d.isShowing() + " " + d.findViewById(R.id.btnOK));
		d.findViewById(R.id.btnOK).performClick();
		AppHost.runUntil(() -> true);
		d = ShadowDialog.getLatestDialog();
		System.out.println("modify " + d + " " + d.isShowing() + " " + d.findViewById(R.id.edtNewPassword));
		((TextView) d.findViewById(R.id.edtOldPassword)).setText("000000");
		((TextView) d.findViewById(R.id.edtNewPassword)).setText("Baby#2024");
		((TextView) d.findViewById(R.id.edtConfirmPassword)).setText("Baby#2025");
		d.findViewById(R.id.btnOK).performClick();
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		((TextView) d.findViewById(R.id.edtConfirmPassword)).setText("Baby#2024");
		d.findViewById(R.id.btnOK).performClick();
		ok = AppHost.runUntil(() -> {
			System.out.println("ROWS " + rows(list) + " code " + cams[0].code + " toast " + ShadowToast.getTextOfLatestToast());
			return cams[0].code.equals("Baby#2024") && rows(list).contains("Nursery[Online]") && ShadowToast.getTextOfLatestToast().equals(video.getString(R.string.tips_setting_success));
		});
		System.out.println("OK3 " + ok);
		com.torsavio.partial.DatabaseManager.LoadData(AppHost.dataFile());
		System.out.println("saved " + ((com.torsavio.partial.DeviceInfo) com.torsavio.partial.DatabaseManager.Get(0)).View_Password + " " + ((com.torsavio.partial.DeviceInfo) com.torsavio.partial.DatabaseManager.Get(1)).View_Password);
	}
}
