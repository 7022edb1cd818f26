// Stand-in for the stream sources that MetaClient's other tunnels reach (devices and servers not to be had), all on
// this machine: the Bluetooth camera's bytes (JPEG pictures, each followed by "End"), a TCP server sending an H.264
// Annex-B stream (made by this machine's ffmpeg with libx264), the Wi-Fi-AP DVR sending JPEG pictures in
// DVRVideoReader's framing (4-byte big-endian length, then the picture), and a client sending JPEG pictures to
// StreamServerTunnel in its packets (channel, format, length, timestamp, payload).
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class StreamSourceStandIn
{
	public static final int width = 64;
	public static final int height = 48;

	/** A JPEG picture of the stand-in's size; a bar moves across it with no. */
	public static byte[] picture(int no) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(no * 8 % width, 0, 8, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** A few frames of H.264 Annex-B made by ffmpeg. */
	public static byte[] h264(int frames) throws Exception
	{
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=5",
				"-frames:v", String.valueOf(frames), "-bf", "0", "-c:v", "libx264", "-f", "h264", "-").start();
		byte[] stream = ffmpeg.getInputStream().readAllBytes();
		if (ffmpeg.waitFor() != 0)
			throw new IOException("ffmpeg failed");
		return stream;
	}

	/** The Bluetooth camera's side of the RFCOMM socket. */
	public static void sendBluetoothFrames(OutputStream out, int frames) throws IOException
	{
		for (int i = 0; i < frames; i++) {
			out.write(picture(i));
			out.write("End".getBytes());
			out.flush();
		}
	}

	/** The TCP stream server: sends the H.264 stream to the first client one NAL unit at a time; returns its port. */
	public static int serveH264(int frames) throws Exception
	{
		byte[] stream = h264(frames);
		List<byte[]> units = new ArrayList<byte[]>();
		int from = 0;
		for (int i = 1; i + 4 <= stream.length; i++) {
			if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 0 && stream[i + 3] == 1) {
				units.add(Arrays.copyOfRange(stream, from, i));
				from = i;
			}
		}
		units.add(Arrays.copyOfRange(stream, from, stream.length));
		return serve(0, units);
	}

	/** The Wi-Fi-AP DVR on the given port. */
	public static void serveDVR(int port, int frames) throws IOException
	{
		List<byte[]> pieces = new ArrayList<byte[]>();
		for (int i = 0; i < frames; i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			byte[] picture = picture(i);
			out.writeInt(picture.length);
			out.write(picture);
			pieces.add(bytes.toByteArray());
		}
		serve(port, pieces);
	}

	/** A client of StreamServerTunnel: sends MJPEG pictures (format 1) on channel 0, 200 ms apart in timestamps. */
	public static void sendToStreamServer(int port, int frames) throws IOException
	{
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			for (int i = 0; i < frames; i++) {
				byte[] picture = picture(i);
				out.writeByte(0);
				out.writeByte(1);
				out.writeInt(picture.length);
				out.writeLong(i * 200L);
				out.write(picture);
			}
			out.flush();
		}
	}

	/** Serves the first client that connects, sending the pieces 40 ms apart as a live source does. */
	private static int serve(int port, final List<byte[]> pieces) throws IOException
	{
		final ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				try (ServerSocket s = server; Socket client = server.accept()) {
					for (byte[] piece : pieces) {
						client.getOutputStream().write(piece);
						Thread.sleep(40);
					}
				}
				catch (Exception ex) {
					// the client left
				}
			}
		}).start();
		return server.getLocalPort();
	}
}
