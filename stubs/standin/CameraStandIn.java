// Stand-in for the baby camera (the device) that the app reaches through the P2P library com.tutk.IOTC.
// Started with a UID, a name and a security code (several at once); the library replacement in stubs/com/tutk/IOTC
// finds it here by UID. It answers the IO-control requests, streams JPEG pictures as MJPEG video and 8-bit PCM audio
// after the start messages, and keeps the talk audio and PTZ commands it receives so a run can read them back.
// It runs in the app's process and contacts nothing.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

public class CameraStandIn
{
	private static final Map<String, CameraStandIn> running = new ConcurrentHashMap<String, CameraStandIn>();
	/** Every UID a camera was started with, running or stopped since. */
	private static final Set<String> started = ConcurrentHashMap.newKeySet();
	private static int nextPort = 32761;
	private static final Timer roundTrip = new Timer("camera round trip", true);

	public final String uid;
	public final String name;
	public volatile String code;
	public final int width = 320;
	public final int height = 240;
	public final int port;
	/** Service-type bitmask handed out at login; a cleared bit means supported: mic 0x01, talk 0x02, PIR 0x80000, FW resend 0x200000, A/V mux 0x400000 (audio in the video frames; set by default). */
	public volatile int serviceType = ~(0x01 | 0x02 | 0x80000 | 0x200000);
	/** Talk audio the app sent (one entry per avSendAudioData; the latest 2048 are kept). */
	public final List<byte[]> talkAudio = Collections.synchronizedList(new ArrayList<byte[]>());
	/** PTZ command bodies (IO-control 4097) the app sent. */
	public final List<byte[]> ptzCommands = Collections.synchronizedList(new ArrayList<byte[]>());
	/** IOTC channel the app opened for talk with 848, -1 when none. */
	public volatile int talkChannel = -1;
	/** Firmware version (816, 1030, 2092, 4144) and whether a newer one is waiting to be installed (1030, 1032, 1127). */
	public volatile int firmware = 0x01000000;
	public volatile boolean firmwareUpdate = true;
	/** Recorded events {UTC ms, event type}, listed by 792 and played with 794. */
	public final List<long[]> events = Collections.synchronizedList(new ArrayList<long[]>());
	public final String[] wifi = {"HomeNet", "Guest"};
	public volatile String wifiSsid = "HomeNet";
	/** Battery level in percent (4106) and the keep-alive messages (1096) the app sent. */
	public volatile int battery = 80;
	public volatile int keepAlives = 0;
	/** False makes the camera ignore every IO-control request, as a hung camera would. */
	public volatile boolean answering = true;

	final Map<Integer, Integer> values = new ConcurrentHashMap<Integer, Integer>();
	final Map<Integer, byte[]> blocks = new ConcurrentHashMap<Integer, byte[]>();
	final Map<Integer, Long> playing = new ConcurrentHashMap<Integer, Long>();
	final byte[] paired = new byte[8];
	final List<byte[]> rooms = Collections.synchronizedList(new ArrayList<byte[]>());
	final List<byte[]> scenes = Collections.synchronizedList(new ArrayList<byte[]>());
	final List<byte[]> sensors = Collections.synchronizedList(new ArrayList<byte[]>());
	final Map<Integer, byte[][]> sceneSensors = new ConcurrentHashMap<Integer, byte[][]>();
	volatile int scene = 0;

	final List<Link> links = new CopyOnWriteArrayList<Link>();
	private final long startTime = System.currentTimeMillis();
	private volatile boolean stopped = false;
	private long sampleNo = 0;

	public static class Frame
	{
		public final int type;
		public final int no;
		public final byte[] info;
		public final byte[] data;

		Frame(int type, int no, byte[] info, byte[] data)
		{
			this.type = type;
			this.no = no;
			this.info = info;
			this.data = data;
		}
	}

	/** One AV channel between the app and this camera: the app's client channels, or the talk channel the app serves. */
	public class Link
	{
		public final int sid;
		public final int iotcCh;
		public final boolean talk;
		public final LinkedBlockingQueue<Frame> ioCtrl = new LinkedBlockingQueue<Frame>();
		public final LinkedBlockingQueue<Frame> video = new LinkedBlockingQueue<Frame>();
		public final LinkedBlockingQueue<Frame> audio = new LinkedBlockingQueue<Frame>();
		public volatile int maxBufSize = 512 * 1024;
		public volatile boolean closed = false;
		volatile boolean videoOn = false;
		volatile boolean audioOn = false;
		int videoNo = 0;
		int audioNo = 0;
		long nextVideo = 0;
		long nextAudio = 0;

		Link(int sid, int iotcCh, boolean talk)
		{
			this.sid = sid;
			this.iotcCh = iotcCh;
			this.talk = talk;
		}

		public CameraStandIn Camera()
		{
			return CameraStandIn.this;
		}

		/** False once the channel or the camera was stopped. */
		public boolean IsOpen()
		{
			return !closed && !stopped;
		}

		public void Close()
		{
			closed = true;
			links.remove(this);
		}
	}

	private CameraStandIn(String uid, String name, String code)
	{
		this.uid = uid;
		this.name = name;
		this.code = code;
		synchronized (CameraStandIn.class) {
			this.port = nextPort++;
		}
		for (int i = 12; i > 0; i--) {
			events.add(new long[]{(startTime / 1000 - i * 3600) * 1000, 1});
		}
	}

	public static CameraStandIn Start(String uid, String name, String code)
	{
		CameraStandIn camera = new CameraStandIn(uid, name, code);
		CameraStandIn old = running.put(uid, camera);
		started.add(uid);
		if (old != null) {
			old.Stop();
		}
		Thread streamer = new Thread(new Runnable() {
			public void run()
			{
				camera.stream();
			}
		}, "CameraStandIn " + uid);
		streamer.setDaemon(true);
		streamer.start();
		return camera;
	}

	public static CameraStandIn Find(String uid)
	{
		return uid == null ? null : running.get(uid);
	}

	public static boolean Started(String uid)
	{
		return uid != null && started.contains(uid);
	}

	public static Collection<CameraStandIn> Running()
	{
		return running.values();
	}

	public boolean IsRunning()
	{
		return !stopped;
	}

	public void Stop()
	{
		stopped = true;
		running.remove(uid, this);
		for (Link link : links) {
			link.Close();
		}
	}

	/** A client channel for the app, or null when the account or the security code is wrong. */
	public Link Login(int sid, String account, String password, int iotcCh)
	{
		if (stopped || !"admin".equals(account) || !code.equals(password)) {
			return null;
		}
		Link link = new Link(sid, iotcCh, false);
		// a playback channel (794) streams the recording at once
		link.videoOn = link.audioOn = playing.containsKey(iotcCh);
		links.add(link);
		return link;
	}

	/** The channel on which the camera takes the app's talk audio, or null while the app has not asked for talk on iotcCh. */
	public Link AcceptTalk(int sid, int iotcCh)
	{
		if (stopped || talkChannel != iotcCh) {
			return null;
		}
		Link link = new Link(sid, iotcCh, true);
		links.add(link);
		return link;
	}

	/** Sends a message the camera raises itself (e.g. 1126 other user talking, 1136 temperature) to every client channel 0. */
	public void Send(int type, byte[] body)
	{
		for (Link link : links) {
			if (!link.talk && link.iotcCh == 0) {
				link.ioCtrl.add(new Frame(type, 0, null, body));
			}
		}
	}

	/** The stored value of a setting (by its get code), or its default. */
	public int Value(int setting)
	{
		Integer value = values.get(setting);
		return value != null ? value : IOCtrlHandlers.Default(setting);
	}

	/** Changes a setting (by its get code) on the camera itself. */
	public void Set(int setting, int value)
	{
		values.put(setting, value);
	}

	boolean IsStreaming(int iotcCh)
	{
		for (Link link : links) {
			if (!link.talk && link.iotcCh == iotcCh && link.videoOn) {
				return true;
			}
		}
		return false;
	}

	/** Keeps one chunk of the app's talk audio. */
	public void OnTalkAudio(byte[] audio)
	{
		synchronized (talkAudio) {
			talkAudio.add(audio);
			if (talkAudio.size() > 2048) {
				talkAudio.remove(0);
			}
		}
	}

	public int OnlineUsers()
	{
		int count = 0;
		for (Link link : links) {
			if (!link.talk && link.iotcCh == 0) {
				count++;
			}
		}
		return count;
	}

	/** Handles one IO-control request of the app and queues the reply on the same channel after a network round trip. */
	public void OnIOCtrl(final Link link, int type, byte[] body)
	{
		if (!answering) {
			return;
		}
		byte[] reply = IOCtrlHandlers.Handle(this, link, type, body);
		if (reply != null) {
			final Frame frame = new Frame(type + 1, 0, null, reply);
			// Every reply comes after a fixed 40 ms here, whereas a real camera's reply time
			// depends on the network.
			roundTrip.schedule(new TimerTask() {
				public void run()
				{
					link.ioCtrl.add(frame);
				}
			}, 40);
		}
	}

	void setStreams(int iotcCh, Boolean video, Boolean audio)
	{
		for (Link link : links) {
			if (!link.talk && link.iotcCh == iotcCh) {
				if (video != null) {
					link.videoOn = video;
				}
				if (audio != null) {
					link.audioOn = audio;
				}
			}
		}
	}

	private void stream()
	{
		while (!stopped) {
			try {
				long now = System.currentTimeMillis();
				byte[] picture = null;
				byte[] pcm = null;
				for (Link link : links) {
					if (link.videoOn && now >= link.nextVideo) {
						if (picture == null) {
							picture = picture(now);
						}
						push(link, link.video, new Frame(1, link.videoNo++, frameInfo(1, true, now), (serviceType & 0x400000) == 0 ? muxed(picture) : picture));
						link.nextVideo = now + 100;
					}
					if (link.audioOn && now >= link.nextAudio) {
						if (pcm == null) {
							pcm = pcm();
						}
						push(link, link.audio, new Frame(140, link.audioNo++, frameInfo(140, false, now), pcm));
						link.nextAudio = now + 64;
					}
				}
				Thread.sleep(10);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// A full receive buffer drops the new frame, as a slow reader would lose it.
	private static void push(Link link, LinkedBlockingQueue<Frame> queue, Frame frame)
	{
		int queued = 0;
		for (Frame f : queue) {
			queued += f.data.length;
		}
		if (queued + frame.data.length <= link.maxBufSize) {
			queue.add(frame);
		}
	}

	// 24-byte frame info: codec big-endian at 0-1, flags at 2 (1 = key frame), camera at 3, online users at 4,
	// timestamp in ms big-endian at 12-15. Video codec 1 is the MJPEG id of AVCodec.VCodecID_MJPG, audio 140 is PCM.
	private byte[] frameInfo(int codec, boolean keyFrame, long now)
	{
		byte[] info = new byte[24];
		int ts = (int) (now - startTime);
		info[0] = (byte) (codec >> 8);
		info[1] = (byte) codec;
		info[2] = (byte) (keyFrame ? 1 : 0);
		info[4] = (byte) OnlineUsers();
		info[12] = (byte) (ts >> 24);
		info[13] = (byte) (ts >> 16);
		info[14] = (byte) (ts >> 8);
		info[15] = (byte) ts;
		return info;
	}

	private byte[] picture(long now) throws Exception
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(40, 60, 90));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.WHITE);
		g.fillRect((int) ((now - startTime) / 100 % width), height / 2 - 10, 20, 20);
		g.drawString(name + " " + (now - startTime) / 1000 + "s", 10, 20);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	// An A/V-mux camera carries audio in each video frame: 00 00 01 B8, the audio's length big-endian, the audio, the picture.
	private byte[] muxed(byte[] picture)
	{
		byte[] pcm = pcm();
		byte[] frame = new byte[6 + pcm.length + picture.length];
		frame[2] = 1;
		frame[3] = (byte) 0xB8;
		frame[4] = (byte) (pcm.length >> 8);
		frame[5] = (byte) pcm.length;
		System.arraycopy(pcm, 0, frame, 6, pcm.length);
		System.arraycopy(picture, 0, frame, 6 + pcm.length, picture.length);
		return frame;
	}

	// 64 ms of a 440 Hz tone, unsigned 8-bit mono at 16 kHz (the app probes "pcm_8bits", 16000, 1 channel).
	private byte[] pcm()
	{
		byte[] pcm = new byte[1024];
		for (int i = 0; i < pcm.length; i++, sampleNo++) {
			pcm[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * sampleNo / 16000.0));
		}
		return pcm;
	}
}
