/*
 * Drives each MetaClient source from a StreamSourceStandIn feed and checks that decoded pictures
 * of the expected size reach the video callback, through the shared received queue. The sources
 * are a Bluetooth socket, a TCP H.264 stream, a Wi-Fi AP client, a stream server and file
 * playback. The NetServer tests use the same queue for the bytes their listener gets. Video tests
 * go through start, which stores the client so close can release it after every test. They then
 * call assertPictures, which takes two bitmaps off the queue and waits up to 10 s for each.
 */
package com.torsavio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import java.io.File;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StreamSourceStandIn;

/**
 * MetaClient's clients on the other tunnels bring the stand-in's pictures to the app's video callback;
 * NetServer's servers hand a client's bytes to their listener.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamSourcesTest {
	/**
	 * The expected picture size as "widthxheight". It is compared with each decoded bitmap's size
	 * in assertPictures and passed to ffmpeg as the clip size.
	 */
	private static final String SIZE = StreamSourceStandIn.width + "x" + StreamSourceStandIn.height;
	/**
	 * Filled from the callback and listener threads and drained by the test thread. It is
	 * unbounded, so add never refuses, and a poll with a timeout returns null rather than blocking
	 * forever when nothing arrives.
	 */
	private final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
	/**
	 * Set by start, or directly in the playback test, and closed in close. JUnit makes a new
	 * instance for each test, so it stays null in the server tests, which never set it.
	 */
	private MetaClient.Client client;

	@Test
	public void bluetoothCameraPicturesReachTheVideoCallback() throws Exception {
		String mac = "00:11:22:33:44:55";
		// Under Robolectric the adapter and socket are shadows. The bytes written to this socket's
		// input feeder are what the tunnel for the same MAC is expected to read.
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID());
		start(MetaClient.CreateBluetoothTunnel(null, mac));
		try (OutputStream camera = shadowOf(socket).getInputStreamFeeder()) {
			// Three frames are sent: assertPictures takes two and the poll below takes the third.
			StreamSourceStandIn.sendBluetoothFrames(camera, 3);
			assertPictures();
			assertNotNull(received.poll(10, TimeUnit.SECONDS));
			// closing the client closes the link while the receiver waits for the next picture
			Thread.sleep(300);
			client.Close();
			// Closing the client is expected to close the very socket fed above.
			assertFalse(socket.isConnected());
		}
	}

	/** A picture whose "End" comes in two reads still arrives; a link lost without a close ends the receiver. */
	@Test
	public void bluetoothSplitEndMarkerAndLostLink() throws Exception {
		String mac = "00:11:22:33:44:56";
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID());
		start(MetaClient.CreateBluetoothTunnel(null, mac));
		final OutputStream camera = shadowOf(socket).getInputStreamFeeder();
		// The pictures are written from a thread of their own, and that thread's end without a
		// close is the lost link. An exception there ends only that thread, so the test then fails
		// by timing out in assertPictures.
		Thread sender = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < 2; i++) {
						camera.write(StreamSourceStandIn.picture(i));
						camera.write("E".getBytes());
						camera.flush();
						// The 300 ms pause between "E" and "nd" lets the receiver read the first
						// part on its own, which splits the end marker across two reads.
						Thread.sleep(300);
						camera.write("nd".getBytes());
						camera.flush();
					}
				}
				catch (Exception ex) {
					throw new RuntimeException(ex);
				}
				// the sender ends without closing the link, so the next read fails
			}
		});
		sender.start();
		assertPictures();
		// Waits up to 10 s, checking every 100 ms, for the receiver to give up the link after the
		// sender has ended.
		for (long end = System.currentTimeMillis() + 10000; socket.isConnected() && System.currentTimeMillis() < end; )
			Thread.sleep(100);
		assertFalse(socket.isConnected());
	}

	@Test
	public void tcpH264StreamReachesTheVideoCallback() throws Exception {
		// The result of serveH264 is passed where the later test passes a port.
		start(MetaClient.CreateStreamZeroBufClient(null, "127.0.0.1", StreamSourceStandIn.serveH264(10), null));
		assertPictures();
		// the stand-in closes the stream once it has sent it all
		for (long end = System.currentTimeMillis() + 10000; client.IsAlive() && System.currentTimeMillis() < end; )
			Thread.sleep(100);
		assertFalse(client.IsAlive());
	}

	/** A Start while the server is down fails; a later Start, once it is up, connects. */
	@Test
	public void tcpH264StreamConnectsOnALaterStart() throws Exception {
		// Nothing listens on this port yet, so the first Start's connect is refused.
		int port = freePort();
		start(MetaClient.CreateStreamZeroBufClient(null, "127.0.0.1", port, null));
		// the refused connect
		Thread.sleep(500);
		// A backlog of 1 on loopback is enough for the one connect. The 10 s accept timeout makes
		// accept throw, failing the test, if the second Start never connects.
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(10000);
			client.Start();
			server.accept().close();
		}
	}

	@Test
	public void wifiApDvrPicturesReachTheVideoCallback() throws Exception {
		// CreateWifiAPClient is given only the host, so the test expects it to reach port 8088 by
		// itself.
		StreamSourceStandIn.serveDVR(8088, 3);
		start(MetaClient.CreateWifiAPClient(null, "127.0.0.1", null));
		assertPictures();
	}

	@Test
	public void streamServerHandsAClientsPicturesToTheVideoCallback() throws Exception {
		int port = freePort();
		// Here the client listens on port, and sendToStreamServer connects to it and sends three
		// pictures.
		start(MetaClient.CreateStreamServerClient(null, port, 0, 0, null));
		StreamSourceStandIn.sendToStreamServer(port, 3);
		assertPictures();
	}

	/** A 2 s clip (16 frames at 8 a second) played from its file reports its duration and brings its pictures; played again, only the new playback's demuxer reads. */
	@Test
	public void playbackOfAFileReachesTheVideoCallback() throws Exception {
		File file = File.createTempFile("stand-in", ".mp4");
		file.deleteOnExit();
		// Needs ffmpeg on the path. lavfi testsrc makes 16 frames at 8 a second in SIZE, encoded
		// with libx264 into the temp file, and -y overwrites the empty file createTempFile made.
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=" + SIZE + ":rate=8",
				"-frames:v", "16", "-c:v", "libx264", file.getPath()).start();
		assertEquals(0, ffmpeg.waitFor());
		// Built without start, because here StartPlayback, not Start, feeds the callback.
		client = MetaClient.CreateStreamServerClient(null, freePort(), 0, 0, null);
		client.AddVideoCallback(new Pictures());
		// The demux threads alive before playback, so the difference below counts only threads the
		// two playbacks left running.
		Set<Thread> others = demuxThreads();
		// 16 frames at 8 a second give the 2 s duration read from the returned JSON.
		assertEquals(2, client.StartPlayback(0, file.getPath()).getInt("duration"));
		assertPictures();
		assertEquals(2, client.StartPlayback(0, file.getPath()).getInt("duration"));
		assertPictures();
		Set<Thread> reading = demuxThreads();
		reading.removeAll(others);
		// Thread doesn't override equals, so the sets compare identities. A first playback's demux
		// thread still alive would make this 2.
		assertEquals(1, reading.size());
	}

	private static Set<Thread> demuxThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matched by class name, which also catches demux threads other clients started; the
			// test removes those with the before-and-after difference.
			if (thread.getClass().getName().endsWith("FFMpegDemuxer$DemuxThread"))
				threads.add(thread);
		}
		return threads;
	}

	@Test
	public void tcpServerHandsAClientsBytesToTheListener() throws Exception {
		// Port 0 lets the system choose, and the real port is read from GetServerSocket.
		NetServer.TCPServer server = NetServer.CreateTCPServer(0, 0, new Listener());
		server.start();
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.GetServerSocket().getLocalPort())) {
			socket.getOutputStream().write("hello".getBytes());
			assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
		}
		// the client closed its side: its thread ends and leaves the server
		for (long end = System.currentTimeMillis() + 10000; server.GetConnectionCount() > 0 && System.currentTimeMillis() < end; )
			Thread.sleep(100);
		assertEquals(0, server.GetConnectionCount());
		server.ShutDown();
	}

	@Test
	public void udpServerHandsAClientsBytesToTheListener() throws Exception {
		NetServer.UDPServer server = NetServer.CreateUDPServer(0, new Listener() {
			@Override
			public void OnSocketData(NetServer.RemoteHost host, byte[] data, int dataSize) {
				// super puts the text on the queue before the SendData result below, the order the
				// two polls expect. From "[hi]", offset 1 with length 2 is "hi".
				super.OnSocketData(host, data, dataSize);
				// the answer is the given range, sent once
				received.add(host.SendData("[hi]".getBytes(), 1, 2));
			}
		}, false);
		server.start();
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(10000);
			// The five bytes of "hello" go to the port the server actually bound.
			socket.send(new DatagramPacket("hello".getBytes(), 5, InetAddress.getLoopbackAddress(), server.GetServerSocket().getLocalPort()));
			assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
			// The second item is SendData's result, autoboxed to Boolean.
			assertEquals(true, received.poll(10, TimeUnit.SECONDS));
			// 16 bytes hold the 2-byte answer. getLength gives the received length, so the check
			// sees "hi" and not the whole buffer.
			DatagramPacket answer = new DatagramPacket(new byte[16], 16);
			socket.receive(answer);
			assertEquals("hi", new String(answer.getData(), 0, answer.getLength()));
		}
		server.ShutDown();
	}

	/** A keep-alive UDP host removed through its socket thread leaves the server's host table. */
	@Test
	public void udpServerRemovesAKeepAliveHost() throws Exception {
		Listener listener = new Listener();
		NetServer.UDPServer server = NetServer.CreateUDPServer(0, listener, true);
		// The TCP socket thread is used only for its _Host. The next lines point that host at the
		// UDP server as a keep-alive host with a loopback address.
		NetServer.SocketThread thread = NetServer.CreateTCPThread(listener, 0);
		thread._Host._UDPServer = server;
		thread._Host._UDPSocket = new NetServer.UDPSocket(InetAddress.getLoopbackAddress(), 5000, new byte[0]);
		thread._Host._IsKeepAlive = true;
		// Calling the listener's post-process hook with that host is expected to enter it in the
		// server's keep-alive table, giving a count of 1 before Remove.
		listener.func_PostProcess.OnCalled(thread._Host);
		assertEquals(1, server.GetKeepAliveCount());
		server.Remove(thread);
		assertEquals(0, server.GetKeepAliveCount());
		server.ShutDown();
	}

	@After
	public void close() {
		// Runs even when a test fails, so a started client doesn't outlive its test.
		if (client != null)
			client.Close();
	}

	private void start(MetaClient.Client client) {
		// Stored before Start so close releases the client even if Start throws. The callback is
		// added before Start so it is in place for the first decoded picture.
		this.client = client;
		client.AddVideoCallback(new Pictures());
		client.Start();
	}

	private void assertPictures() throws InterruptedException {
		for (int i = 0; i < 2; i++) {
			// Each poll waits up to 10 s, and a null from a timeout fails assertNotNull. During
			// the video tests only Pictures adds to the queue, so the cast holds.
			Bitmap bitmap = (Bitmap) received.poll(10, TimeUnit.SECONDS);
			assertNotNull(bitmap);
			assertEquals(SIZE, bitmap.getWidth() + "x" + bitmap.getHeight());
		}
	}

	private static int freePort() throws Exception {
		// Port 0 binds any free port. The socket is closed before the number is returned so the
		// caller can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The app's video callback: keeps the decoded pictures. */
	private class Pictures extends AbstractObject.IVideoDataCallback {
		@Override
		protected boolean OnDecodedData(int channel, int fmtType, Object frame, int length, long timestamp) {
			// Short-circuiting keeps non-bitmap formats and null frames off the queue. add on the
			// unbounded queue returns true, so the result is true exactly when a bitmap was kept.
			return fmtType == AVCodec.VCodecID_BITMAP && frame != null && received.add(frame);
		}

		@Override
		protected boolean OnRawData(int channel, int fmtType, Object data, int length, long timestamp) {
			return false;
		}

		@Override
		protected boolean OnDemuxData(int channel, int fmtType, Object data, int length, long timestamp, boolean isKeyFrame) {
			return false;
		}

		@Override
		protected void OnProbeVideo(int channel, String codec, int width, int height) {
		}
	}

	private class Listener extends NetServer.SocketListener {
		@Override
		public void OnSocketData(NetServer.RemoteHost host, byte[] data, int dataSize) {
			// Only the first dataSize bytes of the buffer belong to this message, so the string is
			// cut to them.
			received.add(new String(data, 0, dataSize));
		}
	}
}
