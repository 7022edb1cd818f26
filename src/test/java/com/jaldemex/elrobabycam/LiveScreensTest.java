/*
 * Checks the two live screens, MainActivity's list and LiveViewActivity, against CameraStandIn
 * cameras, recognising their picture by size and background colour. picture() and shows() turn
 * what an ImageView holds into a yes or no, so the cases can wait with AppHost.runUntil until a
 * frame or an icon arrives. The LiveViewActivity case goes from the page of a camera that isn't
 * reached yet, through the start and device list, to a page that plays the camera. It then works
 * its speaker, talk, snapshot and album buttons, checking the audio played, the talk data the
 * camera receives and the JPEG written.
 */
package com.jaldemex.elrobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class LiveScreensTest {
	private static final String[] NURSERY = {"LIVESCREEN0000000001", "Nursery", "123456"};
	private static final String[] HALL = {"LIVESCREEN0000000002", "Hall", "654321"};

	/** The stand-in's 320x240 picture (dark blue ground) as a screen's monitor view shows it, or null while it shows none. */
	private static Bitmap picture(View monitor) {
		// Anything that isn't a BitmapDrawable, such as a placeholder drawable or no drawable at
		// all, counts as no picture.
		if (monitor == null || !(((ImageView) monitor).getDrawable() instanceof BitmapDrawable))
			return null;
		Bitmap shown = ((BitmapDrawable) ((ImageView) monitor).getDrawable()).getBitmap();
		if (shown == null || shown.getWidth() != 320 || shown.getHeight() != 240)
			return null;
		// Pixel (300, 230) lies near the bottom-right corner, where the background shows.
		int ground = shown.getPixel(300, 230);
		// The summed channel distance from (40, 60, 90) must stay below 20: for example (45, 62,
		// 95) gives 5 + 2 + 5 = 12 and passes.
		return Math.abs(Color.red(ground) - 40) + Math.abs(Color.green(ground) - 60) + Math.abs(Color.blue(ground) - 90) < 20 ? shown : null;
	}

	/** Whether a button shows the picture of the given drawable. */
	private static boolean shows(View button, int drawable) {
		// sameAs compares size, configuration and pixels, so two decodes of the same drawable
		// match even though they are different objects.
		return ((BitmapDrawable) ((ImageView) button).getDrawable()).getBitmap()
				.sameAs(((BitmapDrawable) button.getContext().getDrawable(drawable)).getBitmap());
	}

	/** MainActivity's live list plays the first saved camera in the first row, follows a removed camera, and a new
	 *  screen made in its place takes over from the old one, which stops its refresh. */
	@Test
	public void mainListPlaysCamera() throws Exception {
		AppHost.camerasSaved(NURSERY, HALL);
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		MainActivity main = screen.get();
		ListView list = main.findViewById(R.id.vedioList);
		// Only the first row plays, so the second row's monitor must show no picture.
		assertTrue(AppHost.runUntil(() -> list.getChildCount() == 2 && picture(list.getChildAt(0).findViewById(R.id.monitor)) != null));
		assertNull(picture(list.getChildAt(1).findViewById(R.id.monitor)));
		// The camera is removed straight from the store, not through a screen, and the list still
		// follows it down to one row.
		DatabaseManager.Remove(HALL[0], 0);
		assertTrue(AppHost.runUntil(() -> list.getChildCount() == 1));

		// Recreating gives a new MainActivity, and the static _this must then point at it, not at
		// the old one.
		screen.recreate();
		assertTrue(MainActivity._this == screen.get() && main != screen.get());
		Handler refresh = ReflectionHelpers.getField(main, "_ClientStatusCheckHandler");
		// The old instance must have no status-check callback left on its handler, which shows its
		// refresh has stopped.
		assertFalse(refresh.hasCallbacks(ReflectionHelpers.getField(main, "_ClientStatusChecker")));
	}

	/** LiveViewActivity plays the camera its extras name, shows its connection info, and its speaker, talk, snapshot and album work. */
	@Test
	public void liveViewPlaysCameraWithInfoAndControls() throws Exception {
		CameraStandIn[] cameras = AppHost.camerasSaved(NURSERY, HALL);
		cameras[1].serviceType &= ~0x400000;
		// Talk needs the microphone and the snapshot needs storage, so both are granted before the
		// buttons are tried.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AtomicInteger played = new AtomicInteger();
		// Every write to an AudioTrack adds its byte count, so played stays 0 until the speaker is
		// switched on.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
		// Back leaves the page of a camera the app has not reached
		LiveViewActivity unreached = Robolectric.buildActivity(LiveViewActivity.class,
				new Intent().putExtra("dev_uid", HALL[0]).putExtra("camera_channel", 0)).setup().get();
		// Back on a camera the app has no connection to must still close the page.
		unreached.onBackPressed();
		assertTrue(unreached.isFinishing());
		// The start and the device list bring up the camera connections that the next page plays.
		AppHost.start().findViewById(R.id.ivMenu).performClick();
		AppHost.next(DeviceListActivity.class);
		LiveViewActivity live;
		// the page is laid out before its stream worker has found the camera's tunnel
		synchronized (ReflectionHelpers.getStaticField(CameraSet.class, "clients")) {
			live = Robolectric.buildActivity(LiveViewActivity.class,
					new Intent().putExtra("dev_uid", HALL[0]).putExtra("camera_channel", 0)).setup().get();
		}
		TextView resolution = live.findViewById(R.id.txtResolution);
		// The page is ready once a frame is shown and the resolution text has been filled in.
		assertTrue(AppHost.runUntil(() -> picture(live.findViewById(R.id.monitor)) != null && resolution.getText().length() > 0));
		assertEquals(live.getString(R.string.dialog_LiveView) + " : Hall", live.getActionBar().getSubtitle().toString());
		assertEquals(live.getString(R.string.connstus_connected), ((TextView) live.findViewById(R.id.txtConnectionStatus)).getText().toString());
		assertEquals(live.getString(R.string.txtResoluation) + " : 320x240", resolution.getText().toString());

		assertEquals(0, played.get());
		live.findViewById(R.id.audioButton_portrait).performClick();
		// More than 4000 bytes must have played after the speaker click; polling allows for the
		// decode thread.
		assertTrue(AppHost.runUntil(() -> played.get() > 4000));
		assertTrue(shows(live.findViewById(R.id.audioButton_portrait), R.drawable.ic_menu_speaker));
		// No talk audio has reached the camera before the microphone click.
		assertTrue(cameras[1].talkAudio.isEmpty());
		live.findViewById(R.id.microphoneButton_portrait).performClick();
		assertTrue(AppHost.runUntil(() -> cameras[1].talkAudio.size() > 0));
		// While talking, the speaker icon switches to the inverse picture.
		assertTrue(shows(live.findViewById(R.id.audioButton_portrait), R.drawable.ic_menu_inverse));
		assertTrue(shows(live.findViewById(R.id.microphoneButton_portrait), R.drawable.ic_menu_microphone));
		// The talk audio goes only to the camera the page plays, not to the other saved one.
		assertTrue(cameras[0].talkAudio.isEmpty());
		live.findViewById(R.id.microphoneButton_portrait).performClick();
		// A second microphone tap ends talk, which the camera shows by setting its talk channel to
		// -1.
		assertTrue(AppHost.runUntil(() -> cameras[1].talkChannel == -1));
		assertTrue(shows(live.findViewById(R.id.microphoneButton_portrait), R.drawable.ic_microphone));

		File dir = new File(DeviceListActivity._SaveImageDir);
		// The file names already present are recorded, so the snapshot is the one file not in that
		// list.
		List<String> before = dir.exists() ? Arrays.asList(dir.list()) : Collections.<String>emptyList();
		live.findViewById(R.id.snapshotButton_portrait).performClick();
		File[] saved = dir.listFiles((folder, name) -> !before.contains(name));
		assertEquals(1, saved.length);
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		// A JPEG file begins with the bytes 0xFF 0xD8.
		assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
		// The saved picture keeps the frame's full 320-pixel width.
		assertEquals(320, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		live.findViewById(R.id.albumButton_portrait).performClick();
		Intent album = shadowOf(live).getNextStartedActivity();
		assertEquals(GridViewGalleryActivity.class.getName(), album.getComponent().getClassName());
		// The album opens the image grid on the same folder the snapshot was written to.
		assertEquals(dir.getAbsolutePath(), album.getStringExtra("images_path"));
	}
}
