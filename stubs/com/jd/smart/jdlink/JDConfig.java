// Stand-in for JD's JoyLink Wi-Fi configuration library (com.jd.smart.jdlink.JDConfig), with the members
// com.torsavio.cloud.JoyLink calls. While a configuration runs, loop() sends the SSID, password and product token to the
// device's provisioning port (UDP 8300) on this machine, where the device stand-in in stubs/standin takes them and
// answers on UDP 8208.
package com.jd.smart.jdlink;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class JDConfig
{
	private static final JDConfig instance = new JDConfig();

	private long handle = 0;
	private long nextHandle = 1;
	private long endTime = 0;
	private long nextSend = 0;
	private byte[] message = null;
	private DatagramSocket socket = null;

	public static JDConfig getInstance()
	{
		return instance;
	}

	public String getVersion()
	{
		return "JDConfig stand-in 1.0";
	}

	/** A new configuration handle; timeoutMs bounds how long loop() keeps sending. */
	public synchronized long init(int mode, int timeoutMs)
	{
		release(handle);
		handle = nextHandle++;
		endTime = System.currentTimeMillis() + timeoutMs;
		return handle;
	}

	public synchronized int startWifiConfig(long h, String ssid, int ssidLen, String pwd, int pwdLen, String token, int tokenLen, byte[] buffer)
	{
		if (h != handle || h == 0) {
			return -1;
		}
		try {
			message = ("jdconfig\n" + ssid.substring(0, ssidLen) + "\n" + pwd.substring(0, pwdLen) + "\n" + token.substring(0, tokenLen)).getBytes(StandardCharsets.UTF_8);
			socket = new DatagramSocket();
			return 0;
		}
		catch (Exception e) {
			return -1;
		}
	}

	/** Sends the credentials again, at most every 50 ms; -1 once the handle is released or timed out. */
	public synchronized int loop(long h)
	{
		long now = System.currentTimeMillis();
		if (h != handle || socket == null || now > endTime) {
			return -1;
		}
		if (now >= nextSend) {
			nextSend = now + 50;
			try {
				socket.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), 8300));
			}
			catch (Exception e) {
				return -1;
			}
		}
		return 0;
	}

	public synchronized void release(long h)
	{
		if (h == handle && socket != null) {
			socket.close();
			socket = null;
		}
	}
}
