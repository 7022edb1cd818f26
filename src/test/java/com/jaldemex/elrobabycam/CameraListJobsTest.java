package com.jaldemex.elrobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class CameraListJobsTest {
	private static final String[] NURSERY = {"CAMLIST0000000000001", "Nursery", "123456"};
	private static final String[] HALL = {"CAMLIST0000000000002", "Hall", "654321"};

	@Test
	public void explore() throws Exception {
		CameraStandIn[] cams = AppHost.camerasSaved(NURSERY, HALL);
		VideoActivity video = AppHost.start();
		ListView list = video.findViewById(R.id.lstCameraList);
		boolean ok = AppHost.runUntil(() -> {
			String s = "";
			for (int i = 0; i < list.getChildCount(); i++)
				s += ((TextView) list.getChildAt(i).findViewById(R.id.camerName)).getText() + ";";
			System.out.println("ROWS " + list.getChildCount() + " " + s);
			return s.contains("Nursery[Online]") && s.contains("Hall[Online]");
		});
		System.out.println("OK " + ok + " reset=" + ((TextView) video.findViewById(R.id.resetConnect)).getText());
		list.getChildAt(0).findViewById(R.id.startPlay).performClick();
		ok = AppHost.runUntil(() -> {
			android.view.View row = list.getChildAt(0);
			android.graphics.drawable.Drawable d = ((android.widget.ImageView) row.findViewById(R.id.monitor)).getDrawable();
			String res = ((TextView) row.findViewById(R.id.resolution)).getText().toString();
			System.out.println("PLAY d=" + d + (d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getWidth() : -1) + " res=" + res);
			return res.equals("320x240");
		});
		System.out.println("PLAYOK " + ok);
	}
}
