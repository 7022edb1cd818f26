package com.jaldemex.elrobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class LiveScreensTest {
	private static final String[] NURSERY = {"LIVEVIEW000000000001", "Nursery", "123456"};

	@Test
	public void mainListShowsPicture() throws Exception {
		CameraStandIn[] cams = AppHost.camerasSaved(NURSERY);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
		ListView list = main.findViewById(R.id.vedioList);
		boolean ok = AppHost.runUntil(() -> {
			System.out.println("children " + list.getChildCount());
			if (list.getChildCount() == 0) return false;
			ImageView m = list.getChildAt(0).findViewById(R.id.monitor);
			System.out.println("drawable " + m.getDrawable());
			return m.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) m.getDrawable()).getBitmap() != null;
		});
		System.out.println("OK " + ok);
	}

	@Test
	public void liveView() throws Exception {
		CameraStandIn[] cams = AppHost.camerasSaved(NURSERY);
		org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
		app.grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final int[] played = new int[1];
		org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((t, data, f) -> played[0] += data.length);
		VideoActivity video = AppHost.start();
		video.findViewById(R.id.ivMenu).performClick();
		DeviceListActivity devices = AppHost.next(DeviceListActivity.class);
		LiveViewActivity live = Robolectric.buildActivity(LiveViewActivity.class, new Intent().putExtra("dev_uid", NURSERY[0]).putExtra("camera_channel", 0)).setup().get();
		boolean ok = AppHost.runUntil(() -> {
			ImageView m = live.findViewById(R.id.monitor);
			android.widget.TextView st = live.findViewById(R.id.txtConnectionStatus);
			android.widget.TextView res = live.findViewById(R.id.txtResolution);
			android.widget.TextView q = live.findViewById(R.id.txtQuality);
			System.out.println("drawable " + m.getDrawable() + " st=" + st.getText() + " res=" + res.getText() + " q=" + q.getText());
			return m.getDrawable() instanceof BitmapDrawable && res.getText().toString().contains("320");
		});
		System.out.println("OK " + ok);
		live.findViewById(R.id.audioButton_portrait).performClick();
		AppHost.runUntil(() -> played[0] > 0);
		System.out.println("played " + played[0]);
		live.findViewById(R.id.microphoneButton_portrait).performClick();
		AppHost.runUntil(() -> cams[0].talkAudio.size() > 0);
		System.out.println("talk " + cams[0].talkAudio.size());
		live.findViewById(R.id.snapshotButton_portrait).performClick();
		System.out.println("dir " + DeviceListActivity._SaveImageDir + " " + java.util.Arrays.toString(new java.io.File(DeviceListActivity._SaveImageDir).list()));
		live.findViewById(R.id.albumButton_portrait).performClick();
		System.out.println("next " + org.robolectric.Shadows.shadowOf(live).getNextStartedActivity());
	}
}
