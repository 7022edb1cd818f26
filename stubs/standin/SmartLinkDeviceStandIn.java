// Stand-in for the camera's Wi-Fi provisioning side (what com.torsavio.cloud.SmartLink and the JoyLink library talk to).
// It listens on UDP 8300 of this machine and decodes SmartLink's packet lengths back into SSID, password and phone IP
// (RC4 keystream of the key "Key", a CRC-8 per group), or takes the credentials the JDConfig replacement sends. It then
// answers the sender on TCP 8209 and UDP 8208 and lets the P2P camera stand-in with its UID come online.
package standin;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SmartLinkDeviceStandIn
{
	public final String uid;
	public final String name;
	public final String code;
	/** The credentials last received, null until then: ip is the phone IP SmartLink sent, token JoyLink's product ID. */
	public volatile String ssid;
	public volatile String password;
	public volatile String ip;
	public volatile String token;

	private final DatagramSocket socket;
	private final int[] key = new int[256];
	private int group = 0;
	private int[] data = new int[4];
	private int[] lengths = null;
	private int seqCode = -1;

	private SmartLinkDeviceStandIn(String uid, String name, String code) throws Exception
	{
		this.uid = uid;
		this.name = name;
		this.code = code;
		socket = new DatagramSocket(8300);
		// RC4 keystream of the key "Key", as the sender makes it
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0, t; i < 256; i++) {
			j = (j + s[i] + "Key".charAt(i % 3)) % 256;
			t = s[i]; s[i] = s[j]; s[j] = t;
		}
		for (int n = 0, i = 0, j = 0, t; n < 256; n++) {
			i = (i + 1) % 256;
			j = (j + s[i]) % 256;
			t = s[i]; s[i] = s[j]; s[j] = t;
			key[n] = s[(s[i] + s[j]) % 256];
		}
		Arrays.fill(data, -1);
	}

	/** Listens on UDP 8300 until Stop; the camera stand-in it brings online gets uid, name and code. */
	public static SmartLinkDeviceStandIn Start(String uid, String name, String code) throws Exception
	{
		final SmartLinkDeviceStandIn device = new SmartLinkDeviceStandIn(uid, name, code);
		Thread listener = new Thread(new Runnable() {
			public void run()
			{
				device.listen();
			}
		}, "SmartLinkDeviceStandIn");
		listener.setDaemon(true);
		listener.start();
		return device;
	}

	public void Stop()
	{
		socket.close();
	}

	private void listen()
	{
		byte[] buffer = new byte[2048];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				if (text.startsWith("jdconfig\n")) {
					String[] parts = text.split("\n", -1);
					provisioned(parts[1].replace("%20", " "), parts[2], null, parts[3], packet.getAddress(), false);
				} else if (packet.getLength() > 256) {
					seqCode = (packet.getLength() - 257) ^ key[0];
				} else if (seqCode >= 0) {
					take(seqCode, packet.getLength() - 1, packet.getAddress());
					seqCode = -1;
				}
			}
			catch (Exception e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	// One byte of a group: the sequence code gives its index (k, k<<1|1 or k<<2|2 for groups 0, 1 and 2), the data
	// packet's length its value. A group counts once all its bytes are in and its CRC matches.
	private void take(int seq, int value, InetAddress from)
	{
		int k = group == 0 ? seq : group == 1 ? ((seq & 1) == 1 ? seq >> 1 : -1) : ((seq & 3) == 2 ? seq >> 2 : -1);
		if (k < 0 || k >= data.length) {
			return;
		}
		data[k] = (value ^ key[k]) & 0xff;
		for (int b : data) {
			if (b < 0) {
				return;
			}
		}
		if (crc8(data, data.length - 1) != data[data.length - 1] || group == 0 && !"iot".equals(text(data, 0, 3))) {
			return;
		}
		if (group == 0) {
			group = 1;
			data = new int[7];
		} else if (group == 1) {
			group = 2;
			lengths = data;
			data = new int[lengths[0] + lengths[1] + 1];
		} else {
			group = 0;
			String ip = lengths[2] + "." + lengths[3] + "." + lengths[4] + "." + lengths[5];
			provisioned(text(data, 0, lengths[0]), text(data, lengths[0], lengths[1]), ip, null, from, true);
			data = new int[4];
		}
		Arrays.fill(data, -1);
	}

	private void provisioned(String ssid, String password, String ip, String token, final InetAddress phone, final boolean smartLink)
	{
		this.ssid = ssid;
		this.password = password;
		this.ip = ip;
		this.token = token;
		new Thread(new Runnable() {
			public void run()
			{
				try {
					// SmartLink listens on TCP 8209 only once its round of packets is sent
					for (int i = 0; smartLink && i < 150; i++) {
						try (Socket tcp = new Socket(phone, 8209)) {
							tcp.getOutputStream().write(uid.getBytes(StandardCharsets.UTF_8));
							InputStream in = tcp.getInputStream();
							while (in.read() >= 0) {
							}
							break;
						}
						catch (Exception e) {
							Thread.sleep(100);
						}
					}
					byte[] reply = (smartLink ? "OK" : "ok").getBytes(StandardCharsets.UTF_8);
					try (DatagramSocket udp = new DatagramSocket()) {
						udp.send(new DatagramPacket(reply, reply.length, phone, 8208));
					}
					if (CameraStandIn.Find(uid) == null) {
						CameraStandIn.Start(uid, name, code);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// CRC-8, polynomial 0x1D, initial value 0, most significant bit first
	private static int crc8(int[] bytes, int length)
	{
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= bytes[i];
			for (int j = 0; j < 8; j++) {
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x1d) & 0xff : (crc << 1) & 0xff;
			}
		}
		return crc;
	}

	private static String text(int[] bytes, int off, int length)
	{
		StringBuilder s = new StringBuilder();
		for (int i = off; i < off + length; i++) {
			s.append((char) bytes[i]);
		}
		return s.toString();
	}
}
