/*
 * Receives images over a Bluetooth RFCOMM link to one device address and hands each decoded bitmap
 * to the bound video callback. Start marks the tunnel as connecting and starts the receiver
 * thread, which connects, reads chunks, collects bytes up to a three-byte "End" marker and passes
 * each frame through receiveByteBuffer. connectionState and bluetoothSocket are volatile fields
 * shared with Stop, which sets STATE_NONE and closes the socket to end the loop.
 */
package com.torsavio.cloud;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.UUID;

public class BluetoothTunnel extends AbstractObject.ITunnel {
	private static final String												SPP_UUID			= "fa87c0d0-afac-11de-8a39-0800200c9a66";

	private BluetoothTunnel													selfTunnel			= null;
	private Activity														activity			= null;
	private AbstractObject.IVideoDataCallback								videoCallback		= null;

	private BluetoothAdapter												bluetoothAdapter	= null;

	public static final int													STATE_NONE			= 0;
	public static final int													STATE_CONNECTING	= 1;
	public static final int													STATE_CONNECTED		= 2;

	private volatile int													connectionState		= STATE_NONE;
	private String															deviceAddress		= "";
	/**
	 * Kept here so Stop can close it.
	 */
	private volatile BluetoothSocket										bluetoothSocket		= null;

	/**
	 * Created with the object and started by Start. A Thread can run only once, so a later Start
	 * throws IllegalThreadStateException, which Start logs.
	 */
	private Thread															receiverThread		= new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);

				bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));

				try {
					Tools.Log_2.Print(2, "BluetoothSocket try to connect : " + deviceAddress);

					bluetoothSocket.connect();

					// A Stop issued while connecting leaves the state at STATE_NONE.
					if (connectionState == STATE_CONNECTING)
						connectionState = bluetoothSocket.isConnected() ? STATE_CONNECTED : STATE_NONE;

					Tools.Log_2.Print(2, "BluetoothSocket connected : " + bluetoothSocket.isConnected());

					// receiver data from socket; each frame ends with "End"
					ByteBuffer bbuf = ByteBuffer.allocate(20971520);
					byte[] binObject = null;
					byte[] chunk = new byte[1024];
					while (true) {
						if (bluetoothSocket.isConnected() == false || connectionState == STATE_NONE)
							break;
						try {
							InputStream in = bluetoothSocket.getInputStream();

							bluetoothSocket.getOutputStream();

							// Read from Io stream
							int nRead = in.read(chunk);
							if (nRead < 0)
								break;
							// The last two bytes already collected go in front of this read, so a
							// marker split across two reads is still found.
							int carry = Math.min(2, bbuf.position());
							((Buffer) bbuf).position(bbuf.position() - carry);
							// Worked example: "En" is the last collected data at position 10, and
							// a read brings "dXY". Carry is 2, the position drops to 8, binObject
							// is "EndXY", and IndexOf returns 0. Nothing more is put, the flipped
							// frame is the first 8 bytes, and "XY" starts the next buffer.
							binObject = new byte[carry + nRead];
							System.arraycopy(bbuf.array(), bbuf.position(), binObject, 0, carry);
							System.arraycopy(chunk, 0, binObject, carry, nRead);
							String dataString = new String(binObject);
							// The String test decodes with the platform charset, while IndexOf
							// searches the raw bytes backwards, so the last marker in the read is
							// the one used.
							if (dataString.contains("End")) {
								int endPos = IndexOf(binObject, "End".getBytes());
								if (endPos >= 0) {
									// The position was rewound by carry, so this write puts the
									// carried bytes back plus what precedes the marker. If they do
									// not fit, the frame is dropped, but the buffer is still
									// replaced.
									if (bbuf.remaining() >= endPos) {
										bbuf.put(binObject, 0, endPos);
										((Buffer) bbuf).flip();
										selfTunnel.receiveByteBuffer(bbuf);

										Tools.Log_2.Print(0, "receiveByteBuffer : " + bbuf.limit());
									}

									// Later buffers hold 2097152 bytes (2 MiB) instead of the
									// first 20971520 (20 MiB); bytes from endPos + 3 onward begin
									// the next frame.
									bbuf = ByteBuffer.allocate(2097152);
									int tail = endPos + 3;
									if (binObject.length - tail > 0) {
										bbuf.put(binObject, tail, binObject.length - tail);
									}
								}
								else
									bbuf = ByteBuffer.allocate(2097152);
							}
							else {
								if (bbuf.remaining() < binObject.length)
									((Buffer) bbuf).clear();
								bbuf.put(binObject, 0, binObject.length);
							}
							Thread.sleep(0x01);
						}
						catch (Exception e) {
							Tools.ExceptionMsgPrintOut(e, new Object() {
							}.getClass());
							// A read error means the link is lost, even while the socket still
							// reports connected.
							break;
						}
					}
				}
				catch (Exception e) {
					Tools.ExceptionMsgPrintOut(e, new Object() {
					}.getClass());
				}
				finally {
					// Runs on every exit, including a failed connect, so the socket is closed and
					// the state reads STATE_NONE whenever the receiver ends.
					bluetoothSocket.close();

					connectionState = STATE_NONE;
				}
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}
	});

	public BluetoothTunnel(Activity activity, String addr) {
		try {
			selfTunnel = this;
			this.deviceAddress = addr;
			this.activity = activity;

			this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

	@Override
	public boolean BindAudioCallback(AbstractObject.IAudioDataCallback callback) {
		return true;
	}

	@Override
	public boolean BindVideoCallback(AbstractObject.IVideoDataCallback callback) {
		videoCallback = callback;
		return true;
	}

	/**
	 * Compares target from its last byte backwards at each position, from the end of source down
	 * to index 1, and returns i - 2, the start of a three-byte target. For "abEnd", the match at i
	 * = 4 checks indexes 4, 3 and 2 and returns 2. A comparison below index 0 throws, which is
	 * logged and ends the search with -1.
	 */
	public int IndexOf(byte[] source, byte[] target) {
		// search backwards; returns the start index of the 3-byte marker
		for (int i = source.length - 1; i > 0; i--) {
			try {
				if (source[i] == target[target.length - 1]) {
					// check last 3 key
					boolean matched = true;
					for (int j = 0; j < target.length; j++) {
						if (source[i - j] != target[target.length - j - 1]) {
							matched = false;
							break;
						}
					}
					if (matched)
						return i - 2;
				}
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
				break;
			}
		}
		return -1;
	}

	/**
	 * The state is set before the thread starts, so the receiver's post-connect check sees any
	 * Stop made in between; the result is false on every path.
	 */
	@Override
	public boolean Start() {
		try {
			connectionState = STATE_CONNECTING;

			receiverThread.start();
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
		return false;
	}

	@Override
	public boolean Stop() {
		try {
			connectionState = STATE_NONE;

			// Closing the socket ends a connect or a read that is waiting; the loop exits at its
			// next state check. The join waits at most 0xC8 = 200 ms.
			if (bluetoothSocket != null)
				bluetoothSocket.close();
			receiverThread.join(0xC8);
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
		return false;
	}

	/**
	 * Decodes bytes 0 to limit of the backing array as an image. decodeByteArray gives null for
	 * data it cannot decode, and that null goes to the callback just as it does for a null buffer.
	 */
	public void receiveByteBuffer(ByteBuffer bytes) {
		try {
			if (videoCallback != null) {
				Bitmap bmp = (bytes == null) ? null : BitmapFactory.decodeByteArray(bytes.array(), 0, bytes.limit());
				videoCallback.OnDecodedData(0, AVCodec.VCodecID_BITMAP, bmp, 0, 0L);
			}
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
	}

}
