/*
 * Connects a P2PTunnel to a CameraStandIn before each test. Through P2PTunnelSetting listeners and
 * P2PTunnel's calls, it writes settings, reads them back and compares them with what the camera
 * stored. The listener tests share got, setValue and setOk, into which each anonymous listener
 * writes its callback arguments, so a call is checked by reading those fields right after it.
 * Other tests make the camera silent or inject replies with Send, to check failure results and
 * byte layouts. close restores the static default the silent test lowers and releases the tunnel
 * before the camera stops.
 */
package com.torsavio.partial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.P2PTunnel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;

/**
 * P2PTunnelSetting's listeners and P2PTunnel's Get/Set calls change and read a camera's settings, and rooms,
 * scenes and sensors round-trip through the camera.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
	/**
	 * 3000, passed as the last argument of each tunnel call in the answered tests; the silent
	 * calls pass 200 instead.
	 */
	private static final int T = 3000;
	private CameraStandIn camera;
	private P2PTunnel tunnel;
	/**
	 * The listeners are inner classes of this instance, hence the setting.new form used
	 * throughout.
	 */
	private final P2PTunnelSetting setting = new P2PTunnelSetting();
	// what the listeners' GetValue / SetValue were last given
	private Object got;
	private int setValue;
	private boolean setOk;

	@Before
	public void connect() {
		camera = CameraStandIn.Start("SETTINGS000000000001", "Nursery", "123456");
		// WaitForP2PLibReady is called before the tunnel is built. Start must then succeed, or
		// every test fails here.
		P2PTunnel.WaitForP2PLibReady(3000, 0);
		tunnel = new P2PTunnel(camera.uid, 1, "admin", "123456", 3000);
		assertTrue(tunnel.Start());
	}

	@After
	public void close() {
		// The field is static, so without this the 200 that the silent test sets would carry into
		// later tests.
		P2PTunnelSetting._DefaultTimeOut = 5 * 1000;
		// The tunnel is released before camera.Stop.
		tunnel.Release();
		camera.Stop();
	}

	/** Each value set is what the camera stores and what the matching get reads back. */
	@Test
	public void settingsSetAreReadBack() throws Exception {
		// {value set, the camera's setting (its get code)} for each int listener; each value differs from the camera's default
		int[][] rows = {{2, 802}, {3, 882}, {2, 866}, {75, 806}, {2, 786}, {180, 1050}, {0, 1044}, {0, 1058}, {77, 1064},
			{1, 1074}, {1, 1090}, {5, 1078}};
		// The twelve rows follow intListeners' order, so row i belongs to listener i.
		Object[] listeners = intListeners();
		for (int i = 0; i < rows.length; i++) {
			// The listeners are anonymous subclasses whose simple name is empty, so the superclass
			// name labels each assertion.
			String name = listeners[i].getClass().getSuperclass().getSimpleName();
			// Set is found by reflection because the array is typed Object. Its Boolean result
			// must be true.
			assertTrue(name, (Boolean) listeners[i].getClass().getMethod("Set", int.class).invoke(listeners[i], rows[i][0]));
			assertEquals(name, rows[i][0], setValue);
			// camera.Value reads what the camera stored under the row's second number, for example
			// 2 under 802 for the first listener.
			assertEquals(name, rows[i][0], camera.Value(rows[i][1]));
			assertTrue(name, get(listeners[i]));
			assertEquals(name, rows[i][0], got);
		}
		assertEquals(-1, tunnel.GetStreamCtrl(3, T));	// a channel the tunnel doesn't have: nothing is asked

		// SetResolution returns the resolution set, 4, which the get then reads back.
		assertEquals(4, tunnel.SetResolution(0, (byte) 4, T));
		assertEquals(4, tunnel.GetResolution(0, T));
		assertTrue(tunnel.SetMDStatus(0, 0, T));
		assertEquals(0, tunnel.GetMDStatus(0, T));
		assertTrue(tunnel.SetPIRStatus(0, 3, T));
		assertEquals(3, tunnel.GetPIRStatus(0, T));
		// GetTimeZone's JSON shows the 1, the 480 and the zone name bytes, with the slash written
		// as "\/".
		assertTrue(tunnel.SetTimeZone(1, 480, "Asia/Taipei".getBytes(), T));
		assertEquals("{\"support_timezone\":1,\"gmt_offset\":480,\"time_zone\":\"Asia\\/Taipei\"}", tunnel.GetTimeZone(T).toString());
		assertTrue(tunnel.SetDaylight(1, T));
		assertEquals(1, tunnel.GetDaylight(T));
		// SetWeekSchedule returns the same JSON the get reads. The seven bytes map to Sun through
		// Sat in order, so {1,0,1,0,1,0,1} gives Sun 1, Mon 0 and so on to Sat 1.
		assertEquals(tunnel.SetWeekSchedule(0, new byte[]{1, 0, 1, 0, 1, 0, 1}, T).toString(), tunnel.GetWeekSchedule(0, T).toString());
		assertEquals("{\"Sun\":1,\"Mon\":0,\"Tue\":1,\"Wed\":0,\"Thu\":1,\"Fri\":0,\"Sat\":1}", tunnel.GetWeekSchedule(0, T).toString());

		// Stored directly on the camera under 4188, the value is read back through the tunnel as
		// Sdcard_status 2.
		camera.Set(4188, 2);
		assertEquals(2, tunnel.GetSDcardStatus(T).getInt("Sdcard_status"));
		assertTrue(tunnel.SetFormatStorage(0, 0, T));
		// The format is expected to leave camera.events empty.
		assertTrue(camera.events.isEmpty());

		camera.battery = 42;
		// The battery listener receives the camera's battery in byte 1 of its value.
		assertTrue(setting.new BatteryStatusListener(tunnel, 0) {
			public void GetValue(byte[] value) { got = value[1]; }
			public void SetValue(int streamId, boolean ok) { }
		}.Get());
		assertEquals((byte) 42, got);

		P2PTunnelSetting.PairCameraListener pair = setting.new PairCameraListener(tunnel, 0) {
			public void GetValue(byte[] value) { got = Arrays.copyOf(value, 2); }
			public void SetValue(byte[] value) { got = Arrays.copyOf(value, 2); }
			public void DeleteValue(byte[] value) { got = Arrays.copyOf(value, 2); }
		};
		// Pairing 5 and 7 and then deleting 5 leaves 7, so the first two bytes of the get are {0,
		// 7}.
		assertTrue(pair.Set(5));
		assertTrue(pair.Set(7));
		assertTrue(pair.Delete(5));
		assertTrue(pair.Get());
		assertArrayEquals(new byte[]{0, 7}, (byte[]) got);

		byte[] arm = {1, 8, 0, 20};
		assertTrue(setting.new ArmSchduleListener(tunnel, 0) {
			public void GetValue(byte[] value) { }
			public void SetValue(byte[] value) { }
		}.Set(arm));
		assertTrue(setting.new DisarmSchduleListener(tunnel, 0) {
			public void GetValue(byte[] value) { got = value; }
			public void SetValue(byte[] value) { }
		}.Get());
		assertArrayEquals(arm, (byte[]) got);

		JSONArray pir = new JSONArray();
		// Seven entries, with week alternating 0 and 1 and the end minute equal to the day index.
		// Each entry differs, so a swapped or dropped one breaks the comparison.
		for (int day = 0; day < 7; day++) {
			pir.put(new JSONObject().put("Camera", 1).put("week", day % 2).put("StartDateHour", 20).put("StartDateMinute", 30)
					.put("EndDateHour", 6).put("EndDateMinute", day));
		}
		P2PTunnelSetting.PirSchduleListener pirListener = setting.new PirSchduleListener(tunnel, 0) {
			public void GetValue(JSONArray value) { got = value; }
			public void SetValue(int streamId, boolean ok) { }
		};
		assertTrue(pirListener.Set(0, pir));
		// Set is called with 0 and Get with 1, and the whole array comes back in order.
		assertTrue(pirListener.Get(1));
		assertEquals(pir.toString(), got.toString());

		P2PTunnelSetting.WifiListListener wifi = setting.new WifiListListener(tunnel) {
			public void GetValue(JSONArray value) { got = value; }
		};
		// After SetWifi, the second entry of the list is the new network.
		assertTrue(tunnel.SetWifi("Guest", "secret99", 1, 4, T));
		assertEquals("Guest", camera.wifiSsid);
		assertTrue(wifi.Get());
		assertEquals("{\"ssid\":\"Guest\",\"mode\":1,\"enctype\":0,\"signal\":70,\"status\":1}", ((JSONArray) got).get(1).toString());

		// 0x01020304 is 16909060, the version that the device info and the first upgrade status
		// report.
		camera.firmware = 0x01020304;
		assertTrue(setting.new DeviceInfoListener(tunnel, 0) {
			public void GetValue(JSONObject value) { got = value; }
		}.Get());
		assertEquals(0x01020304, ((JSONObject) got).getInt("version"));
		P2PTunnelSetting.FwUpgradeListener upgrade = setting.new FwUpgradeListener(tunnel, 0) {
			public void SetValue(JSONObject value) { got = value; }
		};
		assertTrue(upgrade.Set(0));
		assertEquals("{\"rx_status\":1,\"tx_status\":1,\"rx_version\":16909060,\"tx_version\":16909060}", got.toString());
		final List<Integer> progress = new ArrayList<Integer>();
		// The callback runs three times here, with RxTxUpdateFinish 1, 1 and 2.
		assertTrue(tunnel.setFwUpdateStatus((byte) 1, new AbstractObject.IFwUpdateCallback() {
			protected void OnResults(JSONObject results) { progress.add(results.optInt("RxTxUpdateFinish")); }
		}, T));
		assertEquals(Arrays.asList(1, 1, 2), progress);
		// Afterwards the upgrade status shows both statuses at 0 and both versions one higher,
		// 16909061.
		assertTrue(upgrade.Set(0));
		assertEquals("{\"rx_status\":0,\"tx_status\":0,\"rx_version\":16909061,\"tx_version\":16909061}", got.toString());
	}

	/** A camera that doesn't answer: each int setting's Get hands -1 on and gives false, its Set hands the value back as failed; other gets give false. */
	@Test
	public void silentCameraGivesEachCallsErrorResult() throws Exception {
		// Lowered so each unanswered call below fails after 200 instead of 5 * 1000; close puts
		// the default back.
		P2PTunnelSetting._DefaultTimeOut = 200;
		camera.answering = false;
		for (Object listener : intListeners()) {
			String name = listener.getClass().getSuperclass().getSimpleName();
			// A failed Set still hands the value back through SetValue, with ok false.
			assertFalse(name, (Boolean) listener.getClass().getMethod("Set", int.class).invoke(listener, 9));
			assertEquals(name, 9, setValue);
			assertFalse(name, setOk);
			assertFalse(name, get(listener));
			// A failed Get hands -1 to GetValue, so the last loop leaves got at -1.
			assertEquals(name, -1, got);
		}
		// got still holds -1 from the loop, so the assertNull below shows that GetValue was called
		// with null rather than skipped.
		assertFalse(setting.new DeviceInfoListener(tunnel, 0) {
			public void GetValue(JSONObject value) { got = value; }
		}.Get());
		assertNull(got);
		assertFalse(setting.new FwUpgradeListener(tunnel, 0) {
			public void SetValue(JSONObject value) { }
		}.Set(0));
		assertFalse(setting.new PairCameraListener(tunnel, 0) {
			public void GetValue(byte[] value) { }
			public void SetValue(byte[] value) { }
			public void DeleteValue(byte[] value) { }
		}.Get());
		// The tunnel's own calls fail as null, -1 or false, depending on their return type.
		assertNull(tunnel.GetTimeZone(200));
		assertEquals(-1, tunnel.GetDaylight(200));
		assertNull(tunnel.GetSDcardStatus(200));
		assertFalse(tunnel.SetFormatStorage(0, 0, 200));
		assertFalse(tunnel.SetWifi("Guest", "secret99", 1, 4, 200));
	}

	/**
	 * Replies laid out as P2PCommand's comments say, raised by the camera just before its own answer, decode into what
	 * the calls return: bytes 4 and 5, the int at 1, one byte per channel index, little-endian ints.
	 */
	@Test
	public void repliesDecodeAtTheOffsetsOfTheLayoutComments() throws Exception {
		// For each row the camera raises the reply just before its own answer, and the call must
		// return the reply's decoded value. Brightness reads bytes 4 and 5 low first, so 2 + 1*256
		// = 258. Recording duration reads the int at the start, 33, and ignores the 44.
		// SetMoitionDetectMode returns the 50 from the reply, not the 60 it sent. The upgrade's
		// rx_version, 16909060, is bytes 4 to 7, {4, 3, 2, 1}, read as 0x01020304.
		Object[][] rows = { // {reply code, reply body, the call, what it returns}
			{803, new byte[]{0, 0, 0, 0, 4}, call(() -> tunnel.GetStreamCtrl(0, T)), 4},
			{883, new byte[]{0, 0, 0, 0, 9, 2}, call(() -> tunnel.GetVideoFlipMode(0, T)), 2},
			{1069, new byte[]{0, 0, 0, 0, 9, 3}, call(() -> tunnel.GetResolution(0, T)), 3},
			{1065, new byte[]{0, 0, 0, 0, 2, 1}, call(() -> tunnel.GetVideoBrighness(0, 0, T)), 258},
			{1051, new byte[]{33, 0, 0, 0, 44}, call(() -> tunnel.GetRecordingDuration(0, 0, T)), 33},
			{1045, new byte[]{0, 0, 0, 0, 3}, call(() -> tunnel.GetOverWritingMode(0, T)), 3},
			{4200, new byte[]{0, 2}, call(() -> tunnel.GetMDStatus(0, T)), 2},
			{4204, new byte[]{0, 4}, call(() -> tunnel.GetPIRStatus(0, T)), 4},
			{1075, new byte[]{0, 0, 0, 0, 1}, call(() -> tunnel.GetDeviceAlarm(0, 0, T)), 1},
			{4187, new byte[]{1}, call(() -> tunnel.GetDaylight(T)), 1},
			{805, new byte[]{50}, call(() -> tunnel.SetMoitionDetectMode(0, 60, T)), 50},
			{4189, new byte[]{1, 1}, call(() -> tunnel.GetSDcardStatus(T).toString()), "{\"Sdcard_status\":1,\"SdcardNeedManualFormat\":1}"},
			{1031, new byte[]{1, 0, 0, 0, 4, 3, 2, 1, 5}, call(() -> tunnel.SetFwUpgradeCtrl(0, (byte) 0, T).toString()),
				"{\"rx_status\":1,\"tx_status\":0,\"rx_version\":16909060,\"tx_version\":5}"},
		};
		for (Object[] row : rows) {
			camera.Send((Integer) row[0], (byte[]) row[1]);
			// The label names the reply code when a row fails. Boxed ints compare by value in
			// assertEquals(Object, Object).
			assertEquals("reply " + row[0], row[3], ((Callable<?>) row[2]).call());
		}
	}

	/** Rooms, scenes with their sensors, and sensors are added, read, changed and removed on the camera; a sensor edit
	 *  the camera doesn't answer fails. */
	@Test
	public void roomsScenesAndSensorsRoundTrip() throws Exception {
		assertTrue(tunnel.AddSensorInfo(0, T));
		// The first sensor on the camera is the one just added.
		JSONObject sensor = tunnel.GetSensorInfo(0, T).getJSONObject(0);
		SensorTools.SensorInfo.SetName(sensor, "Door");
		SensorTools.SensorInfo.SetStatus(sensor, SensorTools.STATUS_TRIGGERED);
		SensorTools.SensorInfo.SetBattery(sensor, 90);
		SensorTools.SensorInfo.SetSirenAlarmOn(sensor, true);
		assertTrue(tunnel.SetSensorInfo(0, sensor, T));
		JSONObject read = tunnel.GetSensorInfo(0, T).getJSONObject(0);
		assertEquals("Door", SensorTools.SensorInfo.Name(read));
		assertEquals(SensorTools.STATUS_TRIGGERED, SensorTools.SensorInfo.Status(read));
		assertEquals(90, SensorTools.SensorInfo.Battery(read));
		assertTrue(SensorTools.SensorInfo.IsSirenAlarmOn(read));
		int sensorId = SensorTools.SensorInfo.ID(read);

		assertTrue(tunnel.AddRoomInfo(0, "Nursery", T));
		JSONObject room = tunnel.GetRoomInfo(0, T).getJSONObject(0);
		assertEquals("Nursery", room.getString("name"));
		// The copy leaves room itself unchanged for the next call.
		assertFalse(tunnel.SetRoomInfo(0, new JSONObject(room.toString()).put("id", 0), T));	// no room id: nothing is sent
		// put changes room itself, so the get must return exactly room's new name and its list of
		// sensor ids.
		assertTrue(tunnel.SetRoomInfo(0, room.put("name", "Baby room").put("sensors", new JSONArray().put(sensorId)), T));
		assertEquals(room.toString(), tunnel.GetRoomInfo(0, T).getJSONObject(0).toString());

		// The accented scene names check that non-ASCII text round-trips.
		assertTrue(tunnel.AddSceneInfo(0, "Soirée", T));
		JSONObject scene = tunnel.GetSceneInfo(0, T).getJSONObject(0);
		assertEquals("Soirée", scene.getString("name"));
		// read goes into the scene's sensor array as the same object, so renaming it below changes
		// what SetSceneDetail sends.
		scene.put("name", "Sommeil léger").put("sensors", new JSONArray().put(read));
		assertTrue(tunnel.SetSceneInfo(0, scene, T));	// the scene's sensors go with it
		assertEquals("Door", tunnel.GetSceneDetail(0, scene.getInt("id"), T).getJSONObject(0).getString("name"));
		SensorTools.SensorInfo.SetName(read, "Window");
		assertTrue(tunnel.SetSceneDetail(0, scene, T));
		// The get adds "selected": true to the scene, and this put makes the expected JSON match.
		assertEquals(scene.put("selected", true).toString(), tunnel.GetSceneInfo(0, T).getJSONObject(0).toString());
		assertEquals("Window", tunnel.GetSceneDetail(0, scene.getInt("id"), T).getJSONObject(0).getString("name"));

		assertTrue(tunnel.RemoveRoomInfo(0, room.getInt("id"), T));
		assertTrue(tunnel.RemoveSceneInfo(0, scene.getInt("id"), T));
		assertTrue(tunnel.RemoveSensorInfo(0, sensorId, T));
		// Empty rooms and sensors come back as empty arrays, but with no scene left, GetSceneInfo
		// returns null.
		assertEquals(0, tunnel.GetRoomInfo(0, T).length());
		assertNull(tunnel.GetSceneInfo(0, T));
		assertEquals(0, tunnel.GetSensorInfo(0, T).length());

		camera.answering = false;
		assertFalse(tunnel.SetSensorInfo(0, sensor, 200));	// no answer: the edit failed
	}

	// The listeners of one int setting each: video quality, flip, environment, motion detection, recording mode,
	// duration, overwrite, enable, brightness, alarm, buzzer, video out.
	private Object[] intListeners() {
		// The order must match the rows of settingsSetAreReadBack. Each listener stores GetValue's
		// int in got and SetValue's arguments in setValue and setOk.
		return new Object[]{
			setting.new VideoQualityListener(tunnel, 0) { public void GetValue(int v) { got = v; } public void SetValue(int v, boolean ok) { setValue = v; setOk = ok; } },
			setting.new VideoFlipModeListener(tunnel, 0) { public void GetValue(int v) { got = v; } public void SetValue(int v, boolean ok) { setValue = v; setOk = ok; } },
			setting.new VideoEnvironmentModeListener(tunnel, 0) { public void GetValue(int v) { got = v; } public void SetValue(int v, boolean ok) { setValue = v; setOk = ok; } },
			setting.new MotionDetectModeListener(tunnel, 0) { public void GetValue(int v) { got = v; } public void SetValue(int v, boolean ok) { setValue = v; setOk = ok; } },
			setting.new RecordingModeListener(tunnel, 0) { public void GetValue(int v) { got = v; } public void SetValue(int v, boolean ok) { setValue = v; setOk = ok; } },
			setting.new RecordingDurationListener(tunnel, 0) { public void GetValue(int v) { got = v; } public void SetValue(int v, boolean ok) { setValue = v; setOk = ok; } },
			setting.new OverWritingModeListener(tunnel, 0) { public void GetValue(int v) { got = v; } public void SetValue(int v, boolean ok) { setValue = v; setOk = ok; } },
			setting.new RecordingEnableListener(tunnel, 0) { public void GetValue(int v) { got = v; } public void SetValue(int v, boolean ok) { setValue = v; setOk = ok; } },
			setting.new VideoBrighnessListener(tunnel, 0) { public void GetValue(int v) { got = v; } public void SetValue(int v, boolean ok) { setValue = v; setOk = ok; } },
			setting.new DeviceAlarmListener(tunnel, 0) { public void GetValue(int v) { got = v; } public void SetValue(int v, boolean ok) { setValue = v; setOk = ok; } },
			setting.new DeviceBuzzerListener(tunnel, 0) { public void GetValue(int v) { got = v; } public void SetValue(int v, boolean ok) { setValue = v; setOk = ok; } },
			setting.new VideoOutListener(tunnel, 0) { public void GetValue(int v) { got = v; } public void SetValue(int v, boolean ok) { setValue = v; setOk = ok; } },
		};
	}

	// Get() or, for the listeners that take a stream id, Get(0)
	private static boolean get(Object listener) throws Exception {
		try {
			// getMethod finds the public methods the anonymous class inherits.
			// NoSuchMethodException switches to Get(int).
			return (Boolean) listener.getClass().getMethod("Get").invoke(listener);
		}
		catch (NoSuchMethodException e) {
			return (Boolean) listener.getClass().getMethod("Get", int.class).invoke(listener, 0);
		}
	}

	/**
	 * An array element of type Object gives a lambda no target type, so this identity method types
	 * each lambda as Callable<Object>.
	 */
	private static Callable<Object> call(Callable<Object> call) {
		return call;
	}
}
