/*
 * Checks every push back-end against a local push server. Each test points the services' static
 * server URLs at a fresh server and calls a register, map or unmap method. It then waits for the
 * background push threads with joinPushThreads and compares the server's stored tokens and camera
 * mappings with the services' static token and registration-time fields. Any assertion about
 * server state must come after a join, because the back-ends send their requests on separate
 * threads. The services' static state carries over from one test to the next, so setUp rewrites
 * the URLs every time.
 */
package com.torsavio.partial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.PushServerStandIn;

/** The push back-ends register the phone, map and unmap a camera on the push server, and read its answers. */
@RunWith(RobolectricTestRunner.class)
public class PushBackendsTest {
	/**
	 * Camera the tests map and unmap; every mapping assertion looks it up on the server.
	 */
	private static final String CAMERA = "STANDIN0000000000001";
	private static final String APP = "com.jaldemex.elrobabycam(Android)";
	/**
	 * Never bound to anything, so the server refuses to unbind it; bindRefuseUnbind relies on that
	 * refusal.
	 */
	private static final String OTHER = "STANDIN0000000000009";
	/**
	 * Written as the ANDROID_ID in setUp; back-ends that identify the phone by it store their
	 * tokens under this key.
	 */
	private static final String PHONE = "0123456789abcdef";

	private PushServerStandIn server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		// A new server for each test, stopped again in tearDown.
		server = PushServerStandIn.Start(0);
		context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, PHONE);
		// The back-ends read their server from static fields that outlive a test, so each setUp
		// points all of them at this test's server; the three paths group them by the endpoint
		// they post to.
		IOTCPushMessageService._ServerURL = IOTCPushMessageService2._ServerURL = server.Url() + "/tpns/apns.php";
		MarsPushMessageService._ServerURL = PushMessage._ServerURL = server.Url() + "/api";
		MarsPushMessageService2._ServerURL = JPushMessageService._ServerURL = server.Url() + "/tpns";
	}

	@After
	public void tearDown() {
		server.Stop();
	}

	@Test
	public void tpnsBackendsRegisterMapAndUnmap() throws Exception {
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "");	// no serial: the phone's id is made up once and each request must use that one
		IOTCPushMessageService.ReadProperies(context);
		assertTrue(IOTCPushMessageService.RegistryGCM(context, "sender", "token1", APP, "DevInfo.dat"));
		joinPushThreads();
		// This back-end files the token under its own _UDID, not under PHONE; compare
		// IOTCPushMessageService2 below, which uses the ANDROID_ID.
		assertEquals("token1", server.Token(IOTCPushMessageService._UDID));
		assertEquals("token1", IOTCPushMessageService._GCMToken);
		IOTCPushMessageService.UpdateDevice(CAMERA, 180);
		joinPushThreads();
		assertTrue(server.Mapped(CAMERA).contains(IOTCPushMessageService._UDID));
		IOTCPushMessageService.RemoveDevice(CAMERA);
		joinPushThreads();
		// Unmapping must leave the camera with no phone mapped at all.
		assertTrue(server.Mapped(CAMERA).isEmpty());

		assertTrue(IOTCPushMessageService2.RegistryGCM(context, "sender", "token2", APP, "DevInfo.dat"));
		joinPushThreads();
		assertEquals("token2", server.Token(PHONE));
		assertEquals("token2", IOTCPushMessageService2._GCMToken);
		IOTCPushMessageService2.UpdateDevice(CAMERA, 180);
		joinPushThreads();
		assertTrue(server.Mapped(CAMERA).contains(PHONE));
		IOTCPushMessageService2.RemoveDevice(CAMERA);
		joinPushThreads();
		assertTrue(server.Mapped(CAMERA).isEmpty());
	}

	/** A registration the server refuses (here: no app id) drops the token, so nothing is mapped with it. */
	@Test
	public void refusedRegistrationDropsToken() throws Exception {
		IOTCPushMessageService.ReadProperies(context);
		// An empty app id is what the server refuses. Both registrations start before a single
		// join, and the tokens are read only after it, because the server's answer is handled on
		// the push threads.
		IOTCPushMessageService.RegistryGCM(context, "sender", "token1", "", "DevInfo.dat");
		IOTCPushMessageService2.RegistryGCM(context, "sender", "token2", "", "DevInfo.dat");
		joinPushThreads();
		assertEquals("", IOTCPushMessageService._GCMToken);
		assertEquals("", IOTCPushMessageService2._GCMToken);
		assertEquals(null, server.Token(PHONE));
	}

	/** Mars(2) and JPush bind and unbind; a successful answer stamps the registration time (0 after an unbind),
	 *  a refused one (unbinding a camera that is not bound) leaves it; PushMessage asks for a camera's push. */
	@Test
	public void jsonBackendsBindAndUnbind() throws Exception {
		// The expected body holds only the camera's uuid and sent 0; the token passed in does not
		// appear in it.
		assertEquals("{\"uuid\":\"" + CAMERA + "\",\"sent\":0}", PushMessage.PushMARSMessage(CAMERA, "token3"));
		bindRefuseUnbind(() -> MarsPushMessageService.RegistryGCMByUUID(context, "sender", "token3", APP, CAMERA),
				() -> MarsPushMessageService.RemoveDevice(OTHER), () -> MarsPushMessageService.RemoveDevice(CAMERA),
				"token3", () -> MarsPushMessageService._PrevRegTime);
		bindRefuseUnbind(() -> MarsPushMessageService2.RegistryGCMByUUID(context, "sender", "token4", APP, CAMERA, 180),
				() -> MarsPushMessageService2.RemoveDevice(OTHER), () -> MarsPushMessageService2.RemoveDevice(CAMERA),
				"token4", () -> MarsPushMessageService2._PrevRegTime);
		bindRefuseUnbind(() -> JPushMessageService.RegistryJPushByUUID(context, "token5", APP, CAMERA, 180),
				() -> JPushMessageService.RemoveDevice(APP, OTHER), () -> JPushMessageService.RemoveDevice(APP, CAMERA),
				"token5", () -> JPushMessageService._PrevRegTime);
	}

	/** RegistryGCM / RegistryJPush called before anything set the service name still keep the token. */
	@Test
	public void registryBeforeTheServiceNameIsSet() throws Exception {
		// Blanks all three names so that the registry calls below run with no service name set.
		MarsPushMessageService._ServiceName = MarsPushMessageService2._ServiceName = JPushMessageService._ServiceName = "";
		// The token is asserted before any join, so the register call must store it before it
		// returns; the join at the end lets the background requests finish before tearDown stops
		// the server.
		assertTrue(MarsPushMessageService.RegistryGCM(context, "sender", "token6", APP, "DevInfo.dat"));
		assertEquals("token6", MarsPushMessageService._GCMToken);
		assertTrue(MarsPushMessageService2.RegistryGCM(context, "sender", "token7", APP, "DevInfo.dat"));
		assertEquals("token7", MarsPushMessageService2._GCMToken);
		assertTrue(JPushMessageService.RegistryJPush(context, "token8", APP, "DevInfo.dat"));
		assertEquals("token8", JPushMessageService._JPushToken);
		joinPushThreads();
	}

	/** A received push goes on to the named service, on Android 8 and later too. */
	@Test
	public void receivedPushStartsTheNamedService() {
		MarsPushMessageService.GCMReceive(context, "com.example.PushService", new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("uid", CAMERA));
		// Robolectric records each service start instead of running it, and getNextStartedService
		// hands back the oldest recorded intent, so this checks the start GCMReceive made.
		assertEquals(new ComponentName(context, "com.example.PushService"), shadowOf((Application) context).getNextStartedService().getComponent());
	}

	/**
	 * Runs one back-end through a bind, a refused unbind and then a real unbind, checking the
	 * server and the registration time after each. The refused step sits between the other two so
	 * that the time still holds the non-zero bind stamp; after the real unbind it would already be
	 * 0, and a reset could not be told apart from an untouched value.
	 */
	private void bindRefuseUnbind(Runnable bind, Runnable refusedUnbind, Runnable unbind, String token, Supplier<String> regTime)
			throws InterruptedException {
		bind.run();
		joinPushThreads();
		assertEquals(token, server.Token(PHONE));
		assertTrue(server.Mapped(CAMERA).contains(PHONE));
		String bound = regTime.get();
		// 0 stands for unbound, so a successful bind has to leave some other stamp.
		assertNotEquals("0", bound);
		refusedUnbind.run();
		joinPushThreads();
		// It must be exactly the same stamp: the refusal may neither clear it nor stamp it again.
		assertEquals(bound, regTime.get());
		unbind.run();
		joinPushThreads();
		assertFalse(server.Mapped(CAMERA).contains(PHONE));
		assertEquals("0", regTime.get());
	}

	// each back-end call runs on a ThreadTPNS of its own
	private static void joinPushThreads() throws InterruptedException {
		// getAllStackTraces lists only live threads, so finished ones are skipped, and threads are
		// matched by class name alone. Each join waits at most 20 s, after which the assertions
		// run anyway.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getSimpleName().equals("ThreadTPNS")) {
				t.join(20000);
			}
		}
	}
}
