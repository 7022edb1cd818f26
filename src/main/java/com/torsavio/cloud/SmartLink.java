/*
 * Sends Wi-Fi credentials and a server address to a device that is not yet on the network, by
 * encoding them in the lengths of UDP broadcast packets to port 8300, and then waits for the
 * device to answer. Start stores the credentials, packs the server IP, starts a worker that runs
 * up to 20 sending rounds, and starts a UDP listener on port 8208. Each round builds three groups
 * (a marker, the lengths plus the IP, then the SSID plus the password), appends a checksum, masks
 * the values with an RC4 key stream, broadcasts them, and starts a TCP listener on port 8209. All
 * threads share static state. Clearing the volatile running flag ends every loop, and either
 * listener sets connected when it hears back.
 */
package com.torsavio.cloud;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Random;

/**
 * 自适配
 */
public class SmartLink {
	private static String ssid = "";
	private static String password = "";
	/**
	 * Number of four-packet cycles in sendTestData, so 150 rounds broadcast 600 preamble packets.
	 */
	private static int sendRounds = 150; // Times for sent test data.
	private static int groupCount = 3; // Group count for Smart Link.
	/**
	 * Four chars, one per byte of the server IP, lowest byte first.
	 */
	private static StringBuffer intBytes; // IP address.
	/**
	 * Indexed by group number: 0 holds the marker, 1 holds the lengths and IP, 2 holds the SSID
	 * and password, each followed by its checksum.
	 */
	private static StringBuffer[] payloads = new StringBuffer[groupCount]; // String buffers for Smart Link protocol.
	private static StringBuffer[] encodedPayloads = new StringBuffer[groupCount]; // String buffers for Smart Link
																					// protocol.
	private static String[] repeatCounts = new String[] { "10", "10", "5" }; // Repeat count define.
	private static String iotMarker = "iot"; // IOT marker in Smart Link protocol.
	private static String rc4Key = "Key"; // RC4 key text.
	private static String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"; // Characters used in Smart Link
																				// protocol.
	private static int[] rc4State = new int[256]; // RC4 state machine data
	/**
	 * Filled per group by fillLengths, with a '\n' after the last payload position.
	 */
	private static int[] dataLengths = new int[256]; // Payload characters mixed with the key stream
	private static int[] seqLengths = new int[256]; // Encoded sequence numbers mixed with the key stream
	private static int[] keyStream = new int[256]; // RC4 key stream
	private static volatile boolean running = false; // Is Smart Link worker running
	private static volatile Thread worker = null; // Smart Link worker
	private static volatile boolean connected = false; // Smart device has connect to target Wlan ?
	/**
	 * Public so callers can point the broadcasts at a subnet address; it is read again on every
	 * send.
	 */
	public static String _BroadcastAddress = "255.255.255.255"; // Address the Smart Link packets are sent to

	public static boolean IsConnected() {
		try {
			return connected;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());

			return false;
		}
	}

	/**
	 * Start Smart Link worker.
	 * 
	 * @param ssid SSID of Wlan.
	 * @param password Password of Wlan.
	 * @param serverIP Server IP address use by smart device.
	 */
	public static void Start(String ssid, String password, int serverIP) {
		// Stopping first keeps a single worker, although Stop waits at most 500 ms for it.
		try {
			if (worker != null)
				Stop();

			SmartLink.ssid = ssid;
			SmartLink.password = password;

			// Example: serverIP 0x0A00A8C0 becomes the chars 0xC0, 0xA8, 0x00, 0x0A.
			intBytes = new StringBuffer();
			intBytes.append((char) (serverIP & 0xff));
			intBytes.append((char) ((serverIP >> 8) & 0xff));
			intBytes.append((char) ((serverIP >> 16) & 0xff));
			intBytes.append((char) ((serverIP >> 24) & 0xff));

			// Both flags are reset before the thread starts, so a connected state or stop request
			// left over from an earlier run does not end this one.
			connected = false;
			running = true;

			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					Tools.Log_2.Print(2, "Try Smart Link : " + ssid);

					// Each round also starts another TCP listener once its sending pass completes.
					for (int i = 0; i < 20; i++) {
						if (running)
							sendSmartLinkPackets();
						else
							break;
					}
					// A worker that a later Start has replaced leaves the new one running.
					if (worker == Thread.currentThread())
						running = false;
				}
			});
			worker.start();

			// The UDP listener runs beside the worker until running is cleared by either side.
			listenForReply();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Stop Smart Link worker.
	 */
	public static void Stop() {
		// The join is bounded, so the reference is dropped even if the worker is still sending.
		// The listeners notice the cleared flag within their one-second timeouts.
		try {
			if (worker != null) {
				running = false;

				worker.join(500);
				worker = null;

				Tools.Log_2.Print(2, "Smart Link Stop !!");
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Computes an 8-bit, MSB-first CRC over the first textLength chars of the group. Each char is
	 * XORed in and then shifted eight times, and the polynomial is XORed in whenever a set top bit
	 * is shifted out. Example: one char 0x01 reaches 0x80 after seven shifts, and the eighth gives
	 * 0x1d. Returns 0 on any exception.
	 */
	private static char checksum(char polynomial, int textLength, int groupNo) {
		char result = 0;

		try {
			int i = 0;

			while (textLength > 0) {
				result ^= payloads[groupNo].charAt(i);
				i++;

				for (int j = 0; j < 8; j++) {
					if ((result & 0x80 & 0xff) != 0)
						result = (char) ((result << 1 & 0xff) ^ polynomial);
					else
						result = (char) (result << 1);
				}

				textLength--;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());

			result = 0;
		}

		return result;
	}

	/**
	 * Needs keyStream and encodedPayloads to be filled first. Data values use a different key byte
	 * per position, but every sequence value uses keyStream[0].
	 */
	private static void fillLengths(int groupNo) {
		try {
			int i = 0;

			for (i = 0; i < payloads[groupNo].length(); i++) {
				dataLengths[i] = payloads[groupNo].charAt(i) ^ keyStream[i];
				seqLengths[i] = encodedPayloads[groupNo].charAt(i) ^ keyStream[0];
			}

			// The terminator sits past the last position, and the send loop stops before it
			// because k stays below the payload length.
			dataLengths[i] = '\n';
			seqLengths[i] = '\n';
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * The copy only fixes the length, because every char is then replaced by a position code.
	 * Example: group 1, position 3 gives 7, and group 2, position 70 gives 280 & 0xff = 24, then |
	 * 2 = 26.
	 */
	private static void scramble(int groupNo) {
		try {
			encodedPayloads[groupNo] = new StringBuffer(payloads[groupNo]);

			for (int i = 0; i < encodedPayloads[groupNo].length(); i++) {
				int k = 0;

				if (groupNo == 0)
					k = i & 0xff;
				else if (groupNo == 1)
					k = (i << 1 & 0xff) | 1;
				else
					k = (i << 2 & 0xff) | 2;

				encodedPayloads[groupNo].setCharAt(i, (char) k);
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * A null client also counts as success. Otherwise the method reads for up to three 100 ms
	 * tries and always answers "ok", whatever arrived.
	 */
	private static void handleDeviceResponse(final Socket client) {
		try {
			if (client == null) {
				connected = true;
				running = false;

				return;
			}

			Tools.Log_2.Print(2, "SmartLink device responed");

			int length = 0;
			int retry = 3;

			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();

			byte[] data = new byte[1024];

			try {
				for (int i = 0; i < retry; i++) {
					Thread.sleep(100);

					length = in.read(data);
					if (length > 0) {
						// Decodes the whole 1024-byte buffer rather than just length bytes, and
						// trim strips the trailing zero chars.
						String strMsg = new String(data, "UTF-8").trim();
						Tools.Log_2.Print(2, "SmartLink message : " + strMsg);

						break;
					}
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			}

			out.write("ok".getBytes("UTF-8"));
			out.flush();

			Tools.Log_2.Print(2, "SmartLink connected : " + client.getInetAddress().getHostAddress());

			in.close();

			out.close();

			client.close();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		} finally {
			// Set in finally, so even a failed exchange ends the worker and both listeners.
			connected = true;
			running = false;
		}
	}

	/**
	 * RC4 key scheduling from rc4Key. It runs again every round, so every round uses the same key
	 * stream.
	 */
	private static void initRc4() {
		try {
			int i = 0;
			int j = 0;

			for (i = 0; i < 256; i++)
				rc4State[i] = i;

			for (i = 0; i < 256; i++) {
				j = (j + rc4State[i] + rc4Key.charAt(i % rc4Key.length())) % 256;

				int temp = rc4State[i];
				rc4State[i] = rc4State[j];
				rc4State[j] = temp;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Produces 256 RC4 output bytes. It swaps rc4State as it goes, so initRc4 must run before each
	 * call or the stream would differ.
	 */
	private static void generateKeyStream() {
		try {
			int lenRemaining = 256;
			int i = 0;
			int j = 0;
			int index = 0;

			while (lenRemaining > 0) {
				i++;

				i %= 256;
				j = (j + rc4State[i]) % 256;

				int temp = rc4State[i];
				rc4State[i] = rc4State[j];
				rc4State[j] = temp;

				int t = (rc4State[j] + rc4State[i]) % 256;
				keyStream[index] = rc4State[t];

				lenRemaining--;
				index++;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Broadcasts packets of random alphabet chars with lengths 1, 2, 3 and 4, where only the
	 * length carries meaning. The running check after each packet lets Stop or a reply cut the
	 * preamble short.
	 */
	private static void sendTestData() {
		try {
			int[] lengths = { 1, 2, 3, 4 };
			final Random rand = new Random();

			Tools.Log_2.Print(2, "sendTestData : " + ssid);

			for (int i = 0; i < sendRounds; i++) {
				for (int j = 0; j < lengths.length; j++) {
					StringBuffer strText = new StringBuffer();

					for (int k = 0; k < lengths[j]; k++)
						strText.append(alphabet.charAt(rand.nextInt(alphabet.length())));

					try (DatagramSocket client = new DatagramSocket()) {
						client.setBroadcast(true);

						InetAddress address = InetAddress.getByName(_BroadcastAddress);
						DatagramPacket packet = new DatagramPacket(strText.toString().getBytes(), strText.length(), address, 8300);
						client.send(packet);

						Thread.sleep(10);
					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
					
					if (!running)
						return;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * The order matters: the key stream comes first, then the preamble, then group building and
	 * encoding, then the timed sends, and finally the reply listener.
	 */
	private static void sendSmartLinkPackets() {
		try {
			char chk = 0;

			initRc4();
			generateKeyStream();

			sendTestData();
			if (!running)
				return;

			for (int groupNo = 0; groupNo < groupCount; groupNo++) {
				payloads[groupNo] = new StringBuffer();

				if (groupNo == 0)
					payloads[0].append(iotMarker);
				else if (groupNo == 1) {
					payloads[1].append((char) ssid.length());
					payloads[1].append((char) password.length());

					payloads[1].append(intBytes.charAt(0));
					payloads[1].append(intBytes.charAt(1));
					payloads[1].append(intBytes.charAt(2));
					payloads[1].append(intBytes.charAt(3));
				} else {
					payloads[2].append(ssid);
					payloads[2].append(password);
				}

				// The checksum covers the payload before it is appended, so each group grows by
				// one char.
				chk = checksum((char) 0x1d, payloads[groupNo].length(), groupNo);
				payloads[groupNo].append(chk);

				scramble(groupNo);
			}
			if (!running)
				return;

			final Random rand = new Random();
			for (int i = 0; i < groupCount; i++) {
				fillLengths(i);

				for (int j = 0; j < Integer.valueOf(repeatCounts[i]); j++) {
					for (int k = 0; k < payloads[i].length(); k++) {
						int n = 0;
						StringBuffer dataText = new StringBuffer();
						StringBuffer seqText = new StringBuffer();

						// Each payload position is sent as a pair: a sequence packet of
						// seqLengths[k]+1+256 chars and then a data packet of dataLengths[k]+1
						// chars. Example: values 5 and 40 give 262 and 41 chars. While the values
						// stay below 256, data packets are 1 to 256 chars and sequence packets 257
						// to 512.
						for (n = 0; n < dataLengths[k] + 1; n++)
							dataText.append(alphabet.charAt(rand.nextInt(alphabet.length())));

						for (n = 0; n < seqLengths[k] + 1 + 256; n++)
							seqText.append(alphabet.charAt(rand.nextInt(alphabet.length())));

						try {
							InetAddress address = InetAddress.getByName(_BroadcastAddress);
							DatagramSocket client = new DatagramSocket();

							try {
								// The alphabet is ASCII, so the byte count equals the char count
								// that encodes the value.
								byte[] sendData = seqText.toString().getBytes();
								Tools.Log_2.Print(0, "sendPacketSeqSocket length : " + sendData.length);

								DatagramPacket packet = new DatagramPacket(sendData, sendData.length, address, 8300);
								client.setBroadcast(true);
								client.send(packet);

								Thread.sleep(10);
							} catch (Exception e) {
								Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
							}

							try {
								byte[] sendData = dataText.toString().getBytes();
								Tools.Log_2.Print(0, "sendPacketDataSocket length : " + sendData.length);

								DatagramPacket packet = new DatagramPacket(sendData, sendData.length, address, 8300);
								client.setBroadcast(true);
								client.send(packet);

								Thread.sleep(10);
							} catch (Exception e) {
								Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
							}

							client.close();

							// Checked after every pair, so a reply stops the sending within about
							// 20 ms of sleep.
							if (!running)
								return;
						} catch (Exception e) {
							Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
						}
					}
				}
			}

			// Starts only after the full pass, so a round that returned early opens no listener.
			listenForDevice();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	private static void listenForDevice() {
		try {
			Thread serverReceiveThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Tools.Log_2.Print(2, "Wait for SmartLink device respone ...");

						ServerSocket server = new ServerSocket(8209, 10);
						// Accept wakes once a second so the loop sees running cleared and the port is
						// released when no device connects.
						server.setSoTimeout(1000);
						while (running) {
							try {
								// Each connection is handled on this thread. Handling clears
								// running, so the loop ends after the first device.
								handleDeviceResponse(server.accept());
							} catch (SocketTimeoutException e) {
							}
						}

						server.close();
					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
			});
			serverReceiveThread.start();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	private static void listenForReply() {
		try {
			Thread listenThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						byte[] recvBuffer = new byte[1024];
						DatagramSocket socket = new DatagramSocket(8208);
						DatagramPacket recv = new DatagramPacket(recvBuffer, recvBuffer.length);
						socket.setSoTimeout(1000);

						while (running) {
							try {
								socket.receive(recv);

								// Decodes the whole buffer and accepts "OK" anywhere in it.
								String strReply = new String(recv.getData());
								if (strReply.contains("OK")) {
									connected = true;
									running = false;
								}
							} catch (Exception e) {
								// Receive timeouts are caught here as well, so an idle wait logs
								// once a second.
								Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
							}
						}

						// Release the port so a later Start can bind it again
						socket.close();
					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
			});
			listenThread.start();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}
}
