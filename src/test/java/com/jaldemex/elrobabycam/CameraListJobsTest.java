/*
 * Tests the camera list's jobs against two CameraStandIn cameras. Each test has AppHost save the
 * cameras and start the app, waits through AppHost.rows until both rows read Online, then acts on
 * a row. play is the shared setup for the frame tests: it fills the cameras, video and list fields
 * and returns a row already showing 320x240 frames. touch dispatches events through
 * VideoActivity.dispatchTouchEvent at a view's centre, so the screen's own routing decides which
 * view gets them. The @After method stops every running camera, so a failed test leaves none
 * running for the next.
 */
package com.jaldemex.elrobabycam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torsavio.cloud.DataManager;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.CameraStandIn;

/** The camera list's jobs (VideoActivity), from the app's start on two camera stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CameraListJobsTest {
	/**
	 * Entries are {uid, name, code}, as AppHost.camerasSaved takes them.
	 */
	private static final String[] NURSERY = { "CAMLIST0000000000001", "Nursery", "123456" };
	private static final String[] HALL = { "CAMLIST0000000000002", "Hall", "654321" };
	/**
	 * Nursery before Hall, in the order camerasSaved writes them.
	 */
	private static final String ONLINE = "Nursery[Online];Hall[Online];";

	private CameraStandIn[] cameras;
	private VideoActivity video;
	private ListView list;

	@After
	public void stopCameras() {
		for (CameraStandIn camera : CameraStandIn.Running())
			camera.Stop();
	}

	/** Saved cameras connect and show their status; with none the button adds one; Reconnect brings back a camera
	 *  that went away; the rooted notice shows once; Back asks, then closes the cameras and saves the data. */
	@Test
	public void cameraListConnectsReconnectsAndExits() throws Exception {
		String tags = Build.TAGS;
		// "test-keys" makes the app see the phone as rooted; the saved value is put back in
		// finally, because Build is shared by every test in the process.
		ReflectionHelpers.setStaticField(Build.class, "TAGS", "test-keys");
		try {
			AppHost.camerasSaved();
			VideoActivity empty = AppHost.start();
			AlertDialog rooted = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(empty.getString(R.string.tips_RootedMsg), shadowOf(rooted).getMessage().toString());
			rooted.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			TextView add = empty.findViewById(R.id.resetConnect);
			assertEquals(empty.getString(R.string.dialog_AddCamera), add.getText().toString());
			add.performClick();
			// With no cameras, resetConnect reads Add Camera and starts AddDeviceActivity for a
			// result.
			assertEquals(AddDeviceActivity.class.getName(), shadowOf(empty).getNextStartedActivityForResult().intent.getComponent().getClassName());
			// start does not reset IsCheckedRooted, so this second start must not show the notice
			// again, and the count stays 1.
			AppHost.start();
			int notices = 0;
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog instanceof AlertDialog && empty.getString(R.string.tips_RootedMsg).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
					notices++;
			assertEquals(1, notices);

			// Hall's camera stops right after it is saved, so the start finds it offline.
			AppHost.camerasSaved(NURSERY, HALL)[1].Stop();
			video = AppHost.start();
			list = video.findViewById(R.id.lstCameraList);
			assertTrue(AppHost.runUntil(() -> AppHost.rows(list).equals("Nursery[Online];Hall[Offline];")));
			// Reconnect resets the cameras, so the start's own connects have to be done before
			// Hall comes back.
			AppHost.settled();
			CameraStandIn.Start(HALL[0], HALL[1], HALL[2]);
			TextView reconnect = video.findViewById(R.id.resetConnect);
			assertEquals(video.getString(R.string.ctxReconnect), reconnect.getText().toString());
			reconnect.performClick();
			assertTrue(AppHost.runUntil(() -> AppHost.rows(list).equals(ONLINE)));

			AppHost.settled();
			video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(video.getString(R.string.dialog_Exit), shadowOf(exit).getMessage().toString());
			// Deleting the file first means the reload below can only see what the exit wrote.
			new File(AppHost.dataFile()).delete();
			exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(AppHost.runUntil(() -> video.isFinishing()));
			assertEquals(0, CameraSet.GetClientSize());
			assertEquals(0, CameraStandIn.Find(NURSERY[0]).OnlineUsers() + CameraStandIn.Find(HALL[0]).OnlineUsers());
			assertEquals("Offline", VideoActivity.GetConnectStatus(null, 0));
			DatabaseManager.LoadData(AppHost.dataFile());
			assertEquals(2, DatabaseManager.DataCount());
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
		}
	}

	/** The camera list opened without a network shows the offline screen; Retry, with the network back, loads the saved cameras and lists them. */
	@Test
	public void cameraListRetryAfterOffline() throws Exception {
		AppHost.camerasSaved(NURSERY, HALL);
		// a new process has not read DevInfo.dat yet
		ReflectionHelpers.setStaticField(DataManager.class, "_DataList", null);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Without an active network the start shows the offline screen; the network is put back
		// before Retry.
		shadowOf(cm).setActiveNetworkInfo(null);
		video = AppHost.start();
		shadowOf(cm).setActiveNetworkInfo(network);
		video.findViewById(R.id.btnRetry).performClick();
		list = video.findViewById(R.id.lstCameraList);
		assertTrue(AppHost.runUntil(() -> AppHost.rows(list).equals(ONLINE)));
	}

	/** Play draws the camera's frames in its row with their resolution; its temperature and "other user talking"
	 *  show; landscape shows the picture full screen. */
	@Test
	public void playShowsFramesMessagesAndFullScreen() throws Exception {
		View row = play(1);
		assertEquals("320x240", size(row.findViewById(R.id.monitor)));
		// Row 0 was never played, so its monitor holds no bitmap and size gives "".
		assertEquals("", size(list.getChildAt(0).findViewById(R.id.monitor)));
		// The first payload byte, 25, must show in the row as 25℃.
		cameras[1].Send(1136, new byte[] { 25, 0, 0, 0, 0, 0, 0, 0 });
		assertTrue(AppHost.runUntil(() -> "25℃".equals(((TextView) row.findViewById(R.id.tvTemp)).getText().toString())));
		cameras[1].Send(1126, new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 });
		assertTrue(AppHost.runUntil(() -> video.getString(R.string.txtOtherTalkbacking).equals(ShadowToast.getTextOfLatestToast())));

		RuntimeEnvironment.setQualifiers("+land");
		// The new configuration is passed by hand, so the activity handles it in place instead of
		// being recreated.
		video.onConfigurationChanged(video.getResources().getConfiguration());
		ImageView full = video.findViewById(R.id.ivVideoPlay);
		assertTrue(AppHost.runUntil(() -> "320x240".equals(size(full))));
		// Full screen means the picture's height equals the display's.
		assertEquals(video.getResources().getDisplayMetrics().heightPixels, full.getLayoutParams().height);
	}

	/** Listen plays the camera's audio; Talk sends the microphone's audio to the camera and stops Listen; Listen stops Talk. */
	@Test
	public void listenAndTalkTurnEachOtherOff() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		View row = play(0);
		AtomicInteger played = new AtomicInteger();
		// Counts bytes written to any AudioTrack; more than zero means Listen is playing.
		ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.addAndGet(audio.length));
		row.findViewById(R.id.audioButton_portrait).performClick();
		assertTrue(AppHost.runUntil(() -> played.get() > 0));
		row.findViewById(R.id.microphoneButton_portrait).performClick();
		assertTrue(AppHost.runUntil(() -> cameras[0].talkAudio.size() > 0));
		// Talk must have turned Listen off on channel 0.
		assertFalse(CameraSet.GetMetaClient(NURSERY[0]).IsAudioEnable(0));
		row.findViewById(R.id.audioButton_portrait).performClick();
		// A talkChannel of -1 at the camera means talk has stopped.
		assertTrue(AppHost.runUntil(() -> cameras[0].talkChannel == -1 && CameraSet.GetMetaClient(NURSERY[0]).IsAudioEnable(0)));
	}

	/** Holding an arrow over the picture sends the camera PTZ commands until it is let go. */
	@Test
	public void holdingArrowSendsPtz() throws Exception {
		View row = play(0);
		touch(row.findViewById(R.id.monitor), MotionEvent.ACTION_DOWN);
		// A tap on the picture shows the arrows; the wait for isShown is not asserted.
		touch(row.findViewById(R.id.monitor), MotionEvent.ACTION_UP);
		View left = row.findViewById(R.id.ivLeft);
		AppHost.runUntil(() -> left.isShown());
		touch(left, MotionEvent.ACTION_DOWN);
		// Two or more commands show they repeat while the arrow is held.
		assertTrue(AppHost.runUntil(() -> cameras[0].ptzCommands.size() >= 2));
		touch(left, MotionEvent.ACTION_UP);
		int sent = cameras[0].ptzCommands.size();
		// For 700 ms after the release, no further command may arrive.
		Thread.sleep(700);
		assertEquals(sent, cameras[0].ptzCommands.size());
		assertArrayEquals(new byte[] { 3, 8, 0, 0, 0, 0, 0, 0 }, cameras[0].ptzCommands.get(0));

		// held again and let go with the finger off the picture, over the tool bar
		touch(left, MotionEvent.ACTION_DOWN);
		assertTrue(AppHost.runUntil(() -> cameras[0].ptzCommands.size() >= sent + 2));
		// The finger lifts over the tool bar, off the arrow, and the sending must still stop.
		touch(video.findViewById(R.id.toolBar), MotionEvent.ACTION_UP);
		// The count is taken after 350 ms, then it must hold for 700 ms more.
		Thread.sleep(350);
		int held = cameras[0].ptzCommands.size();
		Thread.sleep(700);
		assertEquals(held, cameras[0].ptzCommands.size());
		// held again until the list takes the gesture (a cancel)
		touch(left, MotionEvent.ACTION_DOWN);
		assertTrue(AppHost.runUntil(() -> cameras[0].ptzCommands.size() >= held + 2));
		// A cancel, as when the list takes the gesture, must stop the sending like an UP.
		touch(left, MotionEvent.ACTION_CANCEL);
		Thread.sleep(350);
		int cancelled = cameras[0].ptzCommands.size();
		Thread.sleep(700);
		assertEquals(cancelled, cameras[0].ptzCommands.size());
	}

	/** Snapshot saves the shown frame as a JPEG under DCIM/<app_name> and says so; the row's album shows the folder's pictures, and a tap pages through them. */
	@Test
	public void snapshotSavesJpeg() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Mounted storage and write permission let the snapshot save under DCIM.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		View row = play(0);
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), video.getString(R.string.app_name));
		row.findViewById(R.id.snapshotButton_portrait).performClick();
		assertTrue(AppHost.runUntil(() -> video.getString(R.string.tips_snapshot_ok).equals(ShadowToast.getTextOfLatestToast())));
		File[] saved = dir.listFiles();
		assertEquals(1, saved.length);
		// The name is IMG_ followed by eight digits, an underscore and six digits.
		assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		byte[] head = new byte[2];
		try (FileInputStream in = new FileInputStream(saved[0])) {
			in.read(head);
		}
		// Every JPEG starts with the bytes 0xFF 0xD8.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, head);

		// A second copy under another name gives the album two pictures.
		Files.copy(saved[0].toPath(), new File(dir, "IMG_20240101_080000.jpg").toPath());
		row.findViewById(R.id.albumButton_portrait).performClick();
		GridViewGalleryActivity gallery = AppHost.next(GridViewGalleryActivity.class);
		GridView grid = gallery.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		for (int i = 0; i < 2; i++)
			assertNotNull(((ImageView) grid.getAdapter().getView(i, null, grid)).getDrawable());
		// Tapping item 1 must open the viewer on page 1.
		grid.performItemClick(null, 1, 1);
		ViewPager pager = AppHost.next(PhotoViewerActivity.class).findViewById(R.id.awesomepager);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		// A ViewPager keeps the current page and its neighbour laid out, so page 0 plus page 1
		// gives two children.
		assertEquals(2, pager.getChildCount());
		for (int i = 0; i < 2; i++)
			assertNotNull(((BitmapDrawable) ((ImageView) pager.getChildAt(i).findViewById(R.id.imageId)).getDrawable()).getBitmap());
	}

	/** The status text a row shows for each connection status of its camera's tunnel. */
	@Test
	public void statusTexts() throws Exception {
		AppHost.camerasSaved();
		VideoActivity screen = AppHost.start();
		// Codes and texts pair by index; for example -4 must give connstus_wrong_password.
		int[] codes = { -6, -5, -4, -3, 0, 1, 2, 3, -8 };
		int[] texts = { R.string.connstus_connection_failed, R.string.txtCameraOffline, R.string.connstus_wrong_password,
				R.string.tips_wifi_remote_device_timeout, R.string.connstus_disconnect, R.string.connstus_connecting,
				R.string.connstus_connected, R.string.refreshing, R.string.connstus_unknown_device };
		for (int i = 0; i < codes.length; i++) {
			final int code = codes[i];
			// The override returns the code under test, so no connection is needed.
			P2PTunnel tunnel = new P2PTunnel(NURSERY[0], 0, "admin", NURSERY[2], 0) {
				@Override
				public int GetConnectStatus(int channel) {
					return code;
				}
			};
			assertEquals(screen.getString(texts[i]), VideoActivity.GetConnectStatus(tunnel, 0));
		}
		// A null tunnel gives the disconnect text.
		assertEquals(screen.getString(R.string.connstus_disconnect), VideoActivity.GetConnectStatus(null, 0));
	}

	// the app started with both cameras saved; once both rows are online, Play tapped on a row until its first frame shows
	private View play(int position) throws Exception {
		cameras = AppHost.camerasSaved(NURSERY, HALL);
		video = AppHost.start();
		list = video.findViewById(R.id.lstCameraList);
		assertTrue(AppHost.runUntil(() -> AppHost.rows(list).equals(ONLINE)));
		View row = list.getChildAt(position);
		row.findViewById(R.id.startPlay).performClick();
		// A resolution of "320x240" marks that the row's first frame has arrived.
		assertTrue(AppHost.runUntil(() -> "320x240".equals(((TextView) row.findViewById(R.id.resolution)).getText().toString())));
		return row;
	}

	private static String size(ImageView view) {
		// size returns "" when the view shows no BitmapDrawable or its bitmap is null.
		Bitmap bitmap = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
		return bitmap == null ? "" : bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	// a finger on the middle of a view, through the screen's own touch dispatch
	private void touch(View view, int action) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		long now = SystemClock.uptimeMillis();
		// Screen coordinates from getLocationOnScreen plus half the size put the finger at the
		// view's centre; down time and event time are the same.
		video.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
	}
}
