// Stand-in for the Wi-Fi-AP DVR library's reader tw.com.marssemi.dvr.DVRVideoReader (vendor library, not available).
// It reads the DVR's video over TCP from host:port in a plain framing of its own: each frame is a 4-byte big-endian
// length followed by that many bytes (a JPEG picture). Each frame goes to dataReceived; statusChanged gets 1 once
// connected and 0 when the stream ends or fails.
package tw.com.marssemi.dvr;

import java.io.DataInputStream;
import java.net.Socket;

public class DVRVideoReader
{
	private final String host;
	private final int port;
	private DVRVideoListener listener = null;
	private volatile Socket socket = null;

	public DVRVideoReader(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public void setDVRVideoListener(DVRVideoListener listener)
	{
		this.listener = listener;
	}

	public void start()
	{
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				try {
					socket = new Socket(host, port);
					listener.statusChanged(1);
					DataInputStream in = new DataInputStream(socket.getInputStream());
					while (true) {
						byte[] frame = new byte[in.readInt()];
						in.readFully(frame);
						listener.dataReceived(frame);
					}
				}
				catch (Exception ex) {
					listener.statusChanged(0);
				}
			}
		}).start();
	}

	public void stop()
	{
		try {
			if (socket != null)
				socket.close();
		}
		catch (Exception ex) {
		}
	}
}
