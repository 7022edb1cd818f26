/*
 * Tests screens that need no connected camera: the splash's version and update prompt against a
 * StoreStandIn, the QR scanner fed a frame built in the test, and the support screen's FAQ and
 * mail hand-off. Robolectric records startActivity calls instead of launching, so each test builds
 * the next activity from the recorded intent. The splash test also registers a handler for market:
 * links, which changes what Update does.
 */
package com.jaldemex.elrobabycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.StoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {

	/** The splash shows the app's version and, with the store at a newer one, the update prompt; its Update enters the
	 *  camera list on a phone without a store app, or on the return from the store. A store version too long to compare enters it too. */
	@Test
	public void splashShowsVersionAndUpdatePrompt() throws Exception {
		// Resets the process state so the splash runs as in a new process, with no saved cameras.
		AppHost.camerasSaved();
		// 1.4.0 is newer than the 1.3.4 the splash shows, so the version check must raise the
		// prompt.
		StoreStandIn store = StoreStandIn.Start("com.jaldemex.elrobabycam", "1.4.0");
		VersionChecker._ServerURL = store.Url();
		try {
			SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
			assertTrue(((TextView) splash.findViewById(R.id.splash)).getText().toString().endsWith(" 1.3.4"));
			// The check answers from another thread, so the loop polls up to 100 times at 50 ms
			// each, idling the looper each time.
			for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Dialog prompt = ShadowDialog.getLatestDialog();
			assertEquals(splash.getString(R.string.update_tip), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
			((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(AppHost.runUntil(() -> splash.isFinishing()));
			assertEquals(VideoActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

			// a store app on the phone, for the store's market: links
			ComponentName storeApp = new ComponentName("store.example", "store.example.Details");
			IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
			links.addCategory(Intent.CATEGORY_DEFAULT);
			links.addDataScheme("market");
			// With the activity and its filter registered, a market: link now resolves to a
			// handler on the phone.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(storeApp);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(storeApp, links);
			SplashScreenActivity back = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
			// Identity against the first prompt, so only the new splash's dialog ends the wait.
			assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != prompt));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent opened = shadowOf(back).getNextStartedActivity();
			assertEquals("market://details?id=com.jaldemex.elrobabycam", opened.getDataString());
			// The store returns cancelled, and the splash must still finish.
			shadowOf(back).receiveResult(opened, Activity.RESULT_CANCELED, null);
			assertTrue(AppHost.runUntil(() -> back.isFinishing()));

			// A version whose last part is too long to compare; the splash must not stop on it.
			store.version = "3.0.20231115";
			SplashScreenActivity dated = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
			assertTrue(AppHost.runUntil(() -> dated.isFinishing()));
		} finally {
			store.Stop();
		}
	}

	/** A QR code in the camera's preview fills AddDeviceActivity's UID and closes the scanner. */
	@Test
	public void qrCodeFillsUid() throws Exception {
		// Granted before the scanner is built, so it has the camera permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		add.findViewById(R.id.btnScan).performClick();
		qr_codeActivity scanner = Robolectric.buildActivity(qr_codeActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.svPreview)).getFakeSurfaceHolder();
		// The fake holder never calls its callbacks, so surfaceCreated is called by hand to let
		// the scanner act as on a real surface before mCamera is read.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		Camera camera = scanner.mCamera;
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The code is encoded at the preview's own size, so each pixel of the matrix maps to one
		// luma byte.
		BitMatrix code = new QRCodeWriter().encode("ABCD1234EFGH5678JKLM", BarcodeFormat.QR_CODE, size.width, size.height);
		// NV21 holds width*height luma bytes followed by half as many chroma bytes; 640x480 gives
		// 307200 + 153600 = 460800.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		for (int i = 0; i < nv21.length; i++)
			nv21[i] = i < size.width * size.height && code.get(i % size.width, i / size.width) ? 0 : (byte) (i < size.width * size.height ? 255 : 128);
		shadowOf(camera).invokePreviewCallback(nv21);
		// No looper step comes first, so decoding and finishing must happen inside the callback.
		assertTrue(scanner.isFinishing());
		assertEquals("ABCD1234EFGH5678JKLM", ((TextView) add.findViewById(R.id.edtUID)).getText().toString());
	}

	/** The FAQ expands a question to its answer; the e-mail screen hands the message to a mail app. */
	@Test
	public void faqExpandsAndMailHandsOnMessage() {
		SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
		support.findViewById(R.id.txtfaqs).performClick();
		// visible() attaches the window, so the list lays out its rows for getChildAt.
		FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, shadowOf(support).getNextStartedActivity()).setup().visible().get();
		ExpandableListView list = faq.findViewById(R.id.lvExp);
		// Clicks group 0's header; the idle then lays out the expanded child right below it, at
		// index 1.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isGroupExpanded(0));
		assertEquals("UDR744 = VGA, UDR744HD = 720p and UDR777HD = 1080p", ((TextView) list.getChildAt(1)).getText().toString());

		support.findViewById(R.id.iconemail).performClick();
		SendmailActivity mail = Robolectric.buildActivity(SendmailActivity.class, shadowOf(support).getNextStartedActivity()).setup().get();
		((TextView) mail.findViewById(R.id.edtMailBody)).setText("The camera stays offline.");
		mail.findViewById(R.id.btnSend).performClick();
		// The mail screen starts its intent, and it is read from the record instead of being
		// launched.
		Intent sent = shadowOf(mail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals("mailto:" + mail.getString(R.string.support_email), sent.getDataString());
		assertEquals("The camera stays offline.", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
