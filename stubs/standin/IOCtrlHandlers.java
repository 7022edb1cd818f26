// Part of the camera stand-in (stubs/standin/CameraStandIn.java): the camera's answers to the app's IO-control
// requests, read and built in the byte layouts of the comments in com.torsavio.cloud.P2PCommand (ints little-endian)
// and CustomedAVIOCTRLDEFs. Set requests store their value, get requests return what was stored (defaults before).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

final class IOCtrlHandlers
{
	// Plain values: request code, the setting (its get code), value offset and width in the request (-1: a get), value
	// offset and width in the reply. Reply bytes before the value echo the request (its channel).
	private static final int[][] VALUES = {
		{800, 802, 4, 1, 0, 4}, {802, 802, -1, 0, 4, 1},		// stream quality
		{864, 866, 4, 1, 4, 1}, {866, 866, -1, 0, 4, 1},		// environment
		{880, 882, 4, 1, 5, 1}, {882, 882, -1, 0, 5, 1},		// flip (video mode)
		{1062, 1064, 4, 4, 4, 4}, {1064, 1064, -1, 0, 4, 4},	// brightness
		{1066, 1068, 4, 1, 4, 4}, {1068, 1068, -1, 0, 5, 1},	// resolution
		{1076, 1078, 4, 4, 4, 4}, {1078, 1078, -1, 0, 4, 4},	// video out
		{784, 786, 4, 4, 0, 4}, {786, 786, -1, 0, 4, 4},		// record mode
		{1060, 1058, 4, 4, 4, 4}, {1058, 1058, -1, 0, 4, 4},	// recording enable
		{4190, 4192, 4, 1, 0, 1}, {4192, 4192, -1, 0, 0, 1},	// record audio disabled
		{1046, 1044, 4, 4, 4, 4}, {1044, 1044, -1, 0, 4, 1},	// SD overwrite
		{804, 806, 4, 4, 0, 4}, {806, 806, -1, 0, 4, 4},		// motion sensitivity
		{4197, 4199, 1, 1, 1, 1}, {4199, 4199, -1, 0, 1, 1},	// motion-detect enable
		{4201, 4203, 1, 1, 1, 1}, {4203, 4203, -1, 0, 1, 1},	// PIR sensitivity
		{1072, 1074, 4, 4, 4, 4}, {1074, 1074, -1, 0, 4, 4},	// alarm
		{1088, 1090, 4, 4, 4, 4}, {1090, 1090, -1, 0, 4, 4},	// buzzer
		{4184, 4186, 0, 4, 0, 4}, {4186, 4186, -1, 0, 0, 4},	// daylight saving
		{1132, 1134, 0, 1, 0, 1}, {1134, 1134, -1, 0, 0, 1},	// push interval
		{4164, 4166, 0, 4, 0, 4}, {4166, 4166, -1, 0, 0, 4},	// playback bit rate
		{1050, 1050, 4, 4, 4, 4},								// recording duration (op@8 0 = get, see below)
		{4188, 4188, -1, 0, 0, 1},								// SD card status (1 = present), manual format@1 = 0
		{808, 808, -1, 0, 0, 4},								// stream count
	};
	// Defaults of the settings above (get code, value); unlisted ones start at 0.
	private static final int[][] DEFAULTS = {{802, 3}, {1064, 50}, {1068, 1}, {1058, 1}, {1044, 1}, {806, 50}, {4199, 1},
		{4203, 1}, {1050, 30}, {4188, 1}, {808, 1}, {4166, 512 * 1024}};
	private static final int EVENTS_PER_PAGE = 8;
	private static final int ROOMS_PER_PAGE = 10;

	static int Default(int setting)
	{
		for (int[] d : DEFAULTS) {
			if (d[0] == setting) {
				return d[1];
			}
		}
		return 0;
	}

	static byte[] Handle(final CameraStandIn camera, CameraStandIn.Link link, int type, byte[] body)
	{
		for (int[] row : VALUES) {
			if (row[0] == type && !(type == 1050 && le(body, 8) == 0)) {
				if (row[2] >= 0) {
					camera.values.put(row[1], row[3] == 1 ? body[row[2]] : le(body, row[2]));
				}
				return reply(body, Math.max(8, row[4] + row[5]), row[4], row[5], camera.Value(row[1]));
			}
		}
		byte[] r;
		switch (type) {
		case 511:
		case 767:
			camera.setStreams(link.iotcCh, type == 511, null);
			return null;
		case 768:
		case 769:
			camera.setStreams(link.iotcCh, null, type == 768);
			return null;
		case 848:
			camera.talkChannel = le(body, 0);
			return null;
		case 849:
			camera.talkChannel = -1;
			return null;
		case 4097:
			camera.ptzCommands.add(body);
			return null;
		case 1096:	// keep-alive, no reply
			camera.keepAlives++;
			return null;
		case 1050:	// the get of the recording duration: u8 per channel index@0..3, int@4
			r = reply(body, 8, 4, 4, camera.Value(1050));
			for (int i = 0; i < 4; i++) {
				r[i] = (byte) camera.Value(1050);
			}
			return r;
		case 818:	// char old[32]@0, char new[32]@32; int result@0
			r = new byte[4];
			if (camera.code.equals(cstr(body, 0, 32))) {
				camera.code = cstr(body, 32, 32);
			}
			else {
				put(r, 0, -1, 4);
			}
			return r;
		case 816:	// model[16]@0, vendor[16]@16, version@32, tx_version@36, storage total@40, free@44 (MB)
			r = new byte[64];
			str(r, 0, "BabyCam", 16);
			str(r, 16, "StandIn", 16);
			put(r, 32, camera.firmware, 4);
			put(r, 36, camera.firmware, 4);
			put(r, 40, 8192, 4);
			put(r, 44, 8192 - 128 * camera.events.size(), 4);
			return r;
		case 1082:	// ip@4, gateway@20, netmask@36 (16 bytes each)
			r = new byte[64];
			str(r, 4, "127.0.0.1", 16);
			str(r, 20, "127.0.0.1", 16);
			str(r, 36, "255.0.0.0", 16);
			return r;
		case 2092:	// CustomedAVIOCTRLDEFs net status: mode@0, ip@1, gateway@17, mask@33, MAC@49, UID@69, RX@90, TX1..4@122..
			r = new byte[250];
			r[0] = 1;
			str(r, 1, "127.0.0.1", 16);
			str(r, 17, "127.0.0.1", 16);
			str(r, 33, "255.0.0.0", 16);
			str(r, 49, "02:00:00:00:00:01", 20);
			str(r, 69, camera.uid, 21);
			str(r, 90, version(camera.firmware), 32);
			str(r, 122, version(camera.firmware), 32);
			return r;
		case 4144:	// Cam1..Cam4 version[20]@0,20,40,60, SD card version[10]@80
			r = new byte[90];
			str(r, 0, version(camera.firmware), 20);
			str(r, 80, "1.0", 10);
			return r;
		case 832:	// u32 count@0, then SWifiAp records of 36 bytes: ssid[32], mode, enctype, signal, status
			r = new byte[4 + 36 * camera.wifi.length];
			put(r, 0, camera.wifi.length, 4);
			for (int i = 0; i < camera.wifi.length; i++) {
				str(r, 4 + 36 * i, camera.wifi[i], 32);
				r[4 + 36 * i + 32] = 1;
				r[4 + 36 * i + 33] = (byte) (i == 0 ? 4 : 0);
				r[4 + 36 * i + 34] = (byte) (90 - 20 * i);
				r[4 + 36 * i + 35] = (byte) (camera.wifi[i].equals(camera.wifiSsid) ? 1 : 0);
			}
			return r;
		case 834:	// char ssid[32]@0, char password[32]@32, mode@64, enctype@65; int result@0 (1 = set)
			camera.wifiSsid = cstr(body, 0, 32);
			return reply(body, 4, 0, 4, 1);
		case 896:	// u32 storage@0; u8 result@5 (>0 = formatted)
			r = reply(body, 8, 5, 1, 1);
			camera.events.clear();
			return r;
		case 944:	// the whole 268-byte time zone
			camera.blocks.put(928, body);
			return new byte[4];
		case 928:
			r = camera.blocks.get(928);
			if (r == null) {
				r = new byte[268];
				put(r, 0, 268, 4);
				put(r, 4, 1, 4);
				str(r, 12, "UTC", 256);
			}
			return r;
		case 4168:	// u8 day@0, u8 Sun..Sat@1..7
			camera.blocks.put(4170, body);
			return body;
		case 4128:	// 36-byte PIR schedule (camera@0, five 7-byte rows) or the 1-byte arm value
		case 4132:	// event recording time: RecTime[4]@0
			camera.blocks.put(body.length == 36 ? 4130 : type == 4128 ? 4128 : type + 2, body);
			return body;
		case 4152:	// arm / disarm schedule, no reply awaited
			camera.blocks.put(4154, body);
			return null;
		case 4170:
		case 4130:
		case 4134:
		case 4154:
			r = camera.blocks.get(type);
			return r == null ? new byte[type == 4130 ? 36 : 8] : r;
		case 4106:	// battery: the request back with u8 charging@0, u8 level@1 (percent)
			r = Arrays.copyOf(body, 24);
			r[0] = 0;
			r[1] = (byte) camera.battery;
			return r;
		case 4146:	// pairing: u8 picture id@0; every pairing reply is the 8 paired ids
		case 4150:
		case 4148:
			synchronized (camera.paired) {
				int i = type == 4148 ? -1 : indexOf(camera.paired, type == 4146 ? 0 : body[0]);
				if (i >= 0) {
					camera.paired[i] = type == 4146 ? body[0] : 0;
				}
				return Arrays.copyOf(camera.paired, 8);
			}
		case 1127:	// int result@0: 1 = a firmware update is waiting
			return reply(body, 4, 0, 4, camera.firmwareUpdate ? 1 : 0);
		case 1030:
			if (body.length < 8) {	// CustomedAVIOCTRLDEFs' check: int@0 0 = update available, 1 = latest
				return reply(body, 4, 0, 4, camera.firmwareUpdate ? 0 : 1);
			}
			if (body[4] != 0) {		// u8 flag@4: nonzero starts the upgrade
				upgrade(camera, link, 0);
			}
			r = new byte[12];	// u8 rx_status@0, u8 tx_status@1, int rx_version@4, int tx_version@8
			r[0] = r[1] = (byte) (camera.firmwareUpdate ? 1 : 0);
			put(r, 4, camera.firmware, 4);
			put(r, 8, camera.firmware, 4);
			return r;
		case 1032:	// CustomedAVIOCTRLDEFs upgrade [dev, sta]: 1 = started, then 1130 with 0 = downloaded
			if (!camera.firmwareUpdate) {
				return reply(body, 4, 0, 4, 0);
			}
			upgrade(camera, link, 1130);
			return reply(body, 4, 0, 4, 1);
		case 4136:	// upgrade status pages 4137: download, schedule, MD5, TX, cam, TX status, finished@6 (2 = done)
			upgrade(camera, link, 4137);
			return null;
		case 4138:	// 5 bytes, nonzero = a new version is there
			return new byte[]{(byte) (camera.firmwareUpdate ? 1 : 0), 0, 0, 0, 0};
		case 792:
			listEvents(camera, link, body);
			return null;
		case 794:
			return playback(camera, body);
		case 4194:	// u8 status@0 (>0 = a recording is playing)
			return new byte[]{(byte) (camera.playing.isEmpty() ? 0 : 1), 0, 0, 0};
		case 1548:
			list(camera, link, camera.rooms, 200, 0);
			return null;
		case 1536:
			return list(camera, null, camera.sensors, 48, 0)[0];
		case 1560:
			return list(camera, null, camera.scenes, 68, camera.scene)[0];
		case 1564:	// u32 channel@0, u32 scene id@4: its sensors
			byte[][] scene = camera.sceneSensors.get(le(body, 4));
			List<byte[]> sensors = new ArrayList<byte[]>();
			for (int i = 0; scene != null && i < scene.length; i++) {
				sensors.add(scene[i]);
			}
			return list(camera, null, sensors, 48, 0)[0];
		case 1538:	// add sensor / room / scene: the new record gets the next id
		case 1550:
		case 1562:
			List<byte[]> items = type == 1538 ? camera.sensors : type == 1550 ? camera.rooms : camera.scenes;
			r = new byte[type == 1538 ? 48 : type == 1550 ? 200 : 68];
			put(r, 0, nextId(items), 4);
			if (type == 1538) {
				str(r, 4, "Sensor " + le(r, 0), 16);
			}
			else {
				System.arraycopy(body, 4, r, 4, Math.min(64, body.length - 4));
			}
			items.add(r);
			return Arrays.copyOf(r, 4);
		case 1540:	// edit sensor / room: the record@4 replaces the one with its id
		case 1552:
			r = Arrays.copyOfRange(body, 4, 4 + (type == 1540 ? 48 : 200));
			replace(type == 1540 ? camera.sensors : camera.rooms, le(r, 0), r);
			return new byte[4];
		case 1566:	// u32 scene id@0, char name[256]@4
			r = new byte[68];
			put(r, 0, le(body, 0), 4);
			System.arraycopy(body, 4, r, 4, 64);
			replace(camera.scenes, le(body, 0), r);
			return new byte[4];
		case 1568:	// u32 scene id@4, u32 sensor count@8, u32 length@17, sensor records@21
			byte[][] records = new byte[le(body, 8)][];
			for (int i = 0; i < records.length && 21 + 48 * (i + 1) <= body.length; i++) {
				records[i] = Arrays.copyOfRange(body, 21 + 48 * i, 21 + 48 * (i + 1));
			}
			camera.sceneSensors.put(le(body, 4), records);
			camera.scene = le(body, 4);
			return new byte[4];
		case 1542:	// delete: u32 gid@0, u32 id@4
		case 1554:
		case 1570:
			replace(type == 1542 ? camera.sensors : type == 1554 ? camera.rooms : camera.scenes, le(body, 4), null);
			return new byte[4];
		}
		return null;
	}

	// 792: u32 channel@0, STimeDay start@4, end@12; pages 793 of u32 channel@0, u32 total@4 (big-endian), u8 index@8,
	// u8 endflag@9, u8 count@10, then 12-byte SAvEvent records from 12 (time[8], event, status, channel + 1).
	private static void listEvents(CameraStandIn camera, CameraStandIn.Link link, byte[] body)
	{
		long start = time(body, 4);
		long end = time(body, 12);
		List<long[]> found = new ArrayList<long[]>();
		synchronized (camera.events) {
			for (long[] e : camera.events) {
				if (e[0] >= start && e[0] <= end) {
					found.add(e);
				}
			}
		}
		int pages = Math.max(1, (found.size() + EVENTS_PER_PAGE - 1) / EVENTS_PER_PAGE);
		for (int p = 0; p < pages; p++) {
			int count = Math.min(EVENTS_PER_PAGE, found.size() - p * EVENTS_PER_PAGE);
			byte[] r = new byte[12 + 12 * count];
			System.arraycopy(body, 0, r, 0, 4);
			r[4] = (byte) (found.size() >> 24);
			r[5] = (byte) (found.size() >> 16);
			r[6] = (byte) (found.size() >> 8);
			r[7] = (byte) found.size();
			r[8] = (byte) p;
			r[9] = (byte) (p == pages - 1 ? 1 : 0);
			r[10] = (byte) count;
			for (int i = 0; i < count; i++) {
				long[] e = found.get(p * EVENTS_PER_PAGE + i);
				timeDay(r, 12 + 12 * i, e[0]);
				r[12 + 12 * i + 8] = (byte) e[1];
				r[12 + 12 * i + 10] = 1;
			}
			link.ioCtrl.add(new CameraStandIn.Frame(793, 0, null, r));
		}
	}

	// 794: u32 channel@0, u32 command@4, u32 param@8, STimeDay time@12; reply u32 command@0, int result@4 (start: the
	// playback IOTC channel, whose client channel then streams at once), int duration@8 in ms (0x11: u8 deleted@8).
	private static byte[] playback(CameraStandIn camera, byte[] body)
	{
		int command = le(body, 4);
		byte[] r = new byte[12];
		put(r, 0, command, 4);
		long time = time(body, 12);
		switch (command) {
		case 16:
			int ch = 1;
			while (camera.playing.containsKey(ch)) {
				ch++;
			}
			if (ch >= 4 || indexOfEvent(camera, time) < 0) {
				put(r, 4, -1, 4);
				break;
			}
			camera.playing.put(ch, time);
			put(r, 4, ch, 4);
			put(r, 8, 10000, 4);
			break;
		case 0:	// pause / resume every playback
			for (int playCh : camera.playing.keySet()) {
				camera.setStreams(playCh, !camera.IsStreaming(playCh), !camera.IsStreaming(playCh));
			}
			break;
		case 1:
			for (int playCh : camera.playing.keySet()) {
				camera.setStreams(playCh, false, false);
			}
			camera.playing.clear();
			break;
		case 8:
		case 0x11:
			int i = indexOfEvent(camera, time);
			if (i >= 0) {
				camera.events.remove(i);
			}
			put(r, 4, i >= 0 ? 0 : -1, 4);
			r[8] = (byte) (i >= 0 ? 1 : 0);
			break;
		}
		return r;
	}

	private static int indexOfEvent(CameraStandIn camera, long time)
	{
		synchronized (camera.events) {
			for (int i = 0; i < camera.events.size(); i++) {
				if (camera.events.get(i)[0] / 1000 == time / 1000) {
					return i;
				}
			}
		}
		return -1;
	}

	// Lists: u32@0 (1561: the current scene id), u32 total@4, u32 count in the page@12, records from 16. With a link the
	// pages go out as replies (room list 1549), otherwise the single page is returned.
	private static byte[][] list(CameraStandIn camera, CameraStandIn.Link link, List<byte[]> items, int size, int first)
	{
		List<byte[]> copy = new ArrayList<byte[]>(items);
		int perPage = link == null ? copy.size() : ROOMS_PER_PAGE;
		int pages = Math.max(1, (copy.size() + perPage - 1) / Math.max(1, perPage));
		byte[][] out = new byte[pages][];
		for (int p = 0; p < pages; p++) {
			int count = Math.min(perPage, copy.size() - p * perPage);
			byte[] r = new byte[16 + size * count];
			put(r, 0, first, 4);
			put(r, 4, copy.size(), 4);
			put(r, 12, count, 4);
			for (int i = 0; i < count; i++) {
				System.arraycopy(copy.get(p * perPage + i), 0, r, 16 + size * i, size);
			}
			out[p] = r;
			if (link != null) {
				link.ioCtrl.add(new CameraStandIn.Frame(1549, 0, null, r));
			}
		}
		return link == null ? out : null;
	}

	private static int nextId(List<byte[]> items)
	{
		int id = 0;
		for (byte[] item : items) {
			id = Math.max(id, le(item, 0));
		}
		return id + 1;
	}

	private static void replace(List<byte[]> items, int id, byte[] record)
	{
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				if (le(items.get(i), 0) == id) {
					if (record == null) {
						items.remove(i);
					}
					else {
						items.set(i, record);
					}
					return;
				}
			}
		}
	}

	private static int indexOf(byte[] ids, int id)
	{
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	// Runs the firmware upgrade on a thread: after a second the new version is in place, and the app hears of it with
	// message type (1130: int@0 0 = downloaded; 4137: the status pages, the last with byte 6 = 2).
	private static void upgrade(final CameraStandIn camera, final CameraStandIn.Link link, final int type)
	{
		new Thread(new Runnable() {
			public void run()
			{
				try {
					for (int step = 1; type == 4137 && step < 3; step++) {
						link.ioCtrl.add(new CameraStandIn.Frame(4137, 0, null, new byte[]{1, (byte) (50 * step), 1, 0, 1, 0, 1}));
						Thread.sleep(300);
					}
					Thread.sleep(1000);
					if (camera.firmwareUpdate) {
						camera.firmware++;
						camera.firmwareUpdate = false;
					}
					if (type == 1130) {
						link.ioCtrl.add(new CameraStandIn.Frame(1130, 0, null, new byte[4]));
					}
					else if (type == 4137) {
						link.ioCtrl.add(new CameraStandIn.Frame(4137, 0, null, new byte[]{1, 100, 1, 1, 1, 1, 2}));
					}
				}
				catch (InterruptedException e) {
				}
			}
		}).start();
	}

	private static byte[] reply(byte[] body, int len, int off, int width, int value)
	{
		byte[] r = new byte[len];
		System.arraycopy(body, 0, r, 0, Math.min(off, body.length));
		put(r, off, value, width);
		return r;
	}

	static int le(byte[] b, int off)
	{
		int v = 0;
		for (int i = 0; i < 4 && off + i < b.length; i++) {
			v |= (b[off + i] & 0xFF) << (8 * i);
		}
		return v;
	}

	static void put(byte[] b, int off, int v, int width)
	{
		for (int i = 0; i < width; i++) {
			b[off + i] = (byte) (v >> (8 * i));
		}
	}

	private static void str(byte[] b, int off, String s, int max)
	{
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(bytes, 0, b, off, Math.min(bytes.length, max));
	}

	private static String cstr(byte[] b, int off, int max)
	{
		int end = off;
		while (end < Math.min(b.length, off + max) && b[end] != 0) {
			end++;
		}
		return new String(b, off, end - off, StandardCharsets.UTF_8);
	}

	private static String version(int v)
	{
		return (v >> 24 & 0xFF) + "." + (v >> 16 & 0xFF) + "." + (v >> 8 & 0xFF) + "." + (v & 0xFF);
	}

	// STimeDay (8 bytes): u16 year@0, u8 month@2 (1-12), u8 day@3, u8 wday@4, u8 hour@5, u8 minute@6, u8 second@7, UTC
	private static long time(byte[] b, int off)
	{
		if (b.length < off + 8) {
			return 0;
		}
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set((b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8, b[off + 2] - 1, b[off + 3], b[off + 5], b[off + 6], b[off + 7]);
		return c.getTimeInMillis();
	}

	private static void timeDay(byte[] b, int off, long ms)
	{
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(ms);
		put(b, off, c.get(Calendar.YEAR), 2);
		b[off + 2] = (byte) (c.get(Calendar.MONTH) + 1);
		b[off + 3] = (byte) c.get(Calendar.DAY_OF_MONTH);
		b[off + 4] = (byte) (c.get(Calendar.DAY_OF_WEEK) - 1);
		b[off + 5] = (byte) c.get(Calendar.HOUR_OF_DAY);
		b[off + 6] = (byte) c.get(Calendar.MINUTE);
		b[off + 7] = (byte) c.get(Calendar.SECOND);
	}
}
