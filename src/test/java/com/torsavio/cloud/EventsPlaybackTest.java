/*
 * Lists a CameraStandIn's recorded events and plays one back through MetaClient. The camera's
 * events list holds {time in ms, event type} pairs that each test fills before querying. connect
 * starts the camera with an empty list, opens a P2P client and keeps its P2PTunnel for the
 * event-list and playing-mode calls; close shuts both after each test. All times are now minus
 * whole hours, so the utctime values read back compare exactly.
 */
package com.torsavio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;

/** The camera's recorded events are listed page by page, and a recording plays through MetaClient. */
@RunWith(RobolectricTestRunner.class)
public class EventsPlaybackTest {
	private static final long HOUR = 3600 * 1000L;
	/**
	 * Rounded down to a whole second, for example 12345 becomes 12000, so event times built from
	 * it survive the round trip unchanged.
	 */
	private final long now = System.currentTimeMillis() / 1000 * 1000;
	private CameraStandIn camera;
	private MetaClient.Client client;
	private P2PTunnel tunnel;

	@Before
	public void connect() {
		camera = CameraStandIn.Start("EVENTS00000000000001", "Nursery", "123456");
		// Emptied so that only the events each test adds are listed.
		camera.events.clear();
		P2PTunnel.WaitForP2PLibReady(3000, 0);
		client = MetaClient.CreateP2PClient(null, camera.uid, 1, "admin", "123456", 3000, null);
		client.Start();
		tunnel = (P2PTunnel) client.GetTunnel();
	}

	@After
	public void close() {
		client.Close();
		camera.Stop();
	}

	/** A listed recording plays to the video callback, pauses, stops, and plays again with the _NEW calls. */
	@Test
	public void listedRecordingPlaysPausesAndStops() throws Exception {
		// Adds events 3, 2 and 1 hours ago, in that order, so index 1 of the list is the one 2
		// hours ago.
		for (int i = 3; i > 0; i--) {
			camera.events.add(new long[]{now - i * HOUR, 2});
		}
		JSONArray events = tunnel.GetEventList(-1, now - 4 * HOUR, now, 0, 0, 0, 4000);
		assertEquals(3, events.length());
		assertEquals(now - 2 * HOUR, events.getJSONObject(1).getLong("utctime"));
		assertEquals(2, events.getJSONObject(1).getInt("event"));
		// The decoded time_buffer bytes build the STimeDay that names this recording in every
		// playback call below.
		P2PCommand.STimeDay recording = new P2PCommand.STimeDay(Base64.decode(events.getJSONObject(1).getString("time_buffer"), 0));
		final AtomicInteger frames = new AtomicInteger();
		client.AddVideoCallback(new AbstractObject.IVideoDataCallback() {
			// Counts every raw frame and returns true once it is counted.
			protected boolean OnRawData(int channel, int fmtType, Object data, int length, long timestamp) { return frames.incrementAndGet() > 0; }
			protected boolean OnDemuxData(int channel, int fmtType, Object data, int length, long timestamp, boolean isKeyFrame) { return false; }
			protected boolean OnDecodedData(int channel, int fmtType, Object frame, int length, long timestamp) { return false; }
			protected void OnProbeVideo(int channel, String codec, int width, int height) { }
		});

		// 30 hours back lies outside every added event, so StartPlayback returns null.
		assertNull(client.StartPlayback(0, now - 30 * HOUR, 0, 3000));	// no recording at that time: the camera refuses
		assertEquals(1, client.StartPlayback(0, recording, 0, 3000).getInt("channel"));
		assertTrue(framesArrive(frames));
		assertEquals(1, tunnel.CheckFilePlayingMode(0, 3000));
		assertTrue(client.PausePlayback(0, recording, 0, 3000));
		// After the pause, at most two late frames may still arrive without counting as frames
		// arriving.
		assertFalse(framesArrive(frames));
		assertTrue(client.StopPlayback(0, recording, 0, 3000));
		assertEquals(0, tunnel.CheckFilePlayingMode(0, 3000));

		assertEquals(1, client.StartPlayback_NEW(0, recording, 0, 3000).getInt("channel"));
		assertTrue(framesArrive(frames));
		assertTrue(client.StopPlayback_NEW(0, recording, 0, 3000));
		assertEquals(0, tunnel.CheckFilePlayingMode(0, 3000));
	}

	/**
	 * GetEventList and _NEW2 read the camera's pages (8 events a page) up to the last one; _NEW reads the first page;
	 * only events inside the time window and on the channel asked for are listed.
	 */
	@Test
	public void eventListPaging() throws Exception {
		// Twenty events of type 1, one per hour from 20 hours ago to 1 hour ago.
		for (int i = 20; i > 0; i--) {
			camera.events.add(new long[]{now - i * HOUR, 1});
		}
		// At 8 events a page, _NEW returns only the first page of 8, while GetEventList and _NEW2
		// walk 8 + 8 + 4 to get all 20.
		assertEquals(8, tunnel.GetEventList_NEW(-1, now - 24 * HOUR, now, 0, 0, 0, 4000).length());
		JSONArray all = tunnel.GetEventList(-1, now - 24 * HOUR, now, 0, 0, 0, 4000);
		assertEquals(20, all.length());
		assertEquals(now - 20 * HOUR, all.getJSONObject(0).getLong("utctime"));
		assertEquals(now - HOUR, all.getJSONObject(19).getLong("utctime"));
		assertEquals(20, tunnel.GetEventList_NEW2(-1, now - 24 * HOUR, now, 0, 0, 0, 4000).length());
		// The 5-hour window on channel 0 takes the events 5, 4, 3, 2 and 1 hours ago; the one
		// exactly at its start is included.
		assertEquals(5, tunnel.GetEventList(0, now - 5 * HOUR, now, 0, 0, 0, 4000).length());
		// Channel 1 lists none of the twenty events.
		assertEquals(0, tunnel.GetEventList(1, now - 24 * HOUR, now, 0, 0, 0, 4000).length());
		// A window 40 to 30 hours back holds no event and gives an empty array, not null.
		assertEquals(0, tunnel.GetEventList_NEW2(-1, now - 40 * HOUR, now - 30 * HOUR, 0, 0, 0, 4000).length());
	}

	// true if new frames reach the callback within a second
	private static boolean framesArrive(AtomicInteger frames) throws InterruptedException {
		// Frames count as arriving only if more than two come in during the second, so one or two
		// stragglers after a pause still read as stopped.
		int before = frames.get();
		Thread.sleep(1000);
		return frames.get() > before + 2;
	}
}
