// Stand-in for the P2P library's audio/video API com.tutk.IOTC.AVAPIs (native vendor SDK, not available).
// AV channels run over the sessions of IOTCAPIs to the camera stand-ins in this process (stubs/standin).
package com.tutk.IOTC;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.CameraStandIn;

public class AVAPIs
{
	private static final Map<Integer, CameraStandIn.Link> channels = new ConcurrentHashMap<Integer, CameraStandIn.Link>();
	private static volatile int maxChannels = 0;
	private static volatile int maxBufSize = 512 * 1024;

	public static void LoadLibs(int mode)
	{
	}

	public static String GetVersion()
	{
		return "1.0.0.0 (in-process stand-in)";
	}

	public static int avInitialize(int maxChannels)
	{
		AVAPIs.maxChannels = maxChannels;
		return maxChannels;
	}

	public static int avDeInitialize()
	{
		for (Integer av : channels.keySet()) {
			avClientStop(av);
		}
		maxChannels = 0;
		return 0;
	}

	public static void avClientSetMaxBufSize(int size)
	{
		maxBufSize = size;
	}

	/**
	 * Logs in on IOTC channel iotcCh of the session: the AV index, -20009 for a wrong account or code, -20015 when the
	 * camera has gone, -20010 for no such session, -20019 before avInitialize, -20002 when all channels are in use.
	 * servType[0] gets the camera's service bitmask (a cleared bit means supported), resend[0] 1 (resend supported).
	 */
	public static int avClientStart2(int sid, String account, String password, int timeoutSec, int[] servType, int iotcCh, int[] resend)
	{
		if (maxChannels <= 0) {
			return -20019;
		}
		CameraStandIn camera = IOTCAPIs.sessions.get(sid);
		if (camera == null) {
			return -20010;
		}
		if (!camera.IsRunning()) {
			return -20015;
		}
		CameraStandIn.Link link = camera.Login(sid, account, password, iotcCh);
		if (link == null) {
			return -20009;
		}
		int av = add(link);
		if (av >= 0) {
			servType[0] = camera.serviceType;
			resend[0] = 1;
		}
		return av;
	}

	private static synchronized int add(CameraStandIn.Link link)
	{
		for (int av = 0; av < maxChannels; av++) {
			if (!channels.containsKey(av)) {
				link.maxBufSize = maxBufSize;
				channels.put(av, link);
				return av;
			}
		}
		link.Close();
		return -20002;
	}

	public static void avClientStop(int av)
	{
		CameraStandIn.Link link = channels.remove(av);
		if (link != null) {
			link.Close();
		}
	}

	// Closes the channels of the session on this IOTC channel (a start never waits, so there is none to cancel).
	public static void avClientExit(int sid, int iotcCh)
	{
		close(sid, iotcCh, false);
	}

	static void closeSession(int sid)
	{
		close(sid, -1, false);
		close(sid, -1, true);
	}

	private static void close(int sid, int iotcCh, boolean talk)
	{
		for (Map.Entry<Integer, CameraStandIn.Link> e : channels.entrySet()) {
			CameraStandIn.Link link = e.getValue();
			if (link.sid == sid && link.talk == talk && (iotcCh < 0 || link.iotcCh == iotcCh)) {
				channels.remove(e.getKey());
				link.Close();
			}
		}
	}

	static boolean isOpen(int sid, int av)
	{
		CameraStandIn.Link link = channels.get(av);
		return link != null && link.sid == sid && link.IsOpen();
	}

	public static int avClientCleanBuf(int av)
	{
		return clean(av, true, true);
	}

	public static int avClientCleanLocalBuf(int av)
	{
		return clean(av, true, true);
	}

	public static int avClientCleanLocalVideoBuf(int av)
	{
		return clean(av, true, false);
	}

	public static int avClientCleanVideoBuf(int av)
	{
		return clean(av, true, false);
	}

	private static int clean(int av, boolean video, boolean audio)
	{
		CameraStandIn.Link link = channels.get(av);
		if (link == null) {
			return -20010;
		}
		if (video) {
			link.video.clear();
		}
		if (audio) {
			link.audio.clear();
		}
		return 0;
	}

	// The open channel av, or null when there is none (error -20010) or it was closed (-20015).
	private static CameraStandIn.Link open(int av, int[] error)
	{
		CameraStandIn.Link link = channels.get(av);
		error[0] = link == null ? -20010 : (link.IsOpen() ? 0 : -20015);
		return error[0] == 0 ? link : null;
	}

	// Takes the next frame off the queue into buf/frmInfo: its size, -20012 when none is waiting, -20013 when buf is too small.
	private static int take(int av, boolean video, byte[] buf, int bufSize, byte[] frmInfo, int frmInfoSize, int[] frmNo)
	{
		int[] error = new int[1];
		CameraStandIn.Link link = open(av, error);
		if (link == null) {
			return error[0];
		}
		LinkedBlockingQueue<CameraStandIn.Frame> queue = video ? link.video : link.audio;
		CameraStandIn.Frame frame = queue.poll();
		if (frame == null) {
			return -20012;
		}
		System.arraycopy(frame.info, 0, frmInfo, 0, Math.min(frmInfoSize, frame.info.length));
		frmNo[0] = frame.no;
		if (frame.data.length > bufSize) {
			return -20013;
		}
		System.arraycopy(frame.data, 0, buf, 0, frame.data.length);
		return frame.data.length;
	}

	public static int avRecvFrameData2(int av, byte[] buf, int bufSize, int[] outBufSize, int[] outFrmSize, byte[] frmInfo, int frmInfoSize, int[] outFrmInfoSize, int[] frmNo)
	{
		int ret = take(av, true, buf, bufSize, frmInfo, frmInfoSize, frmNo);
		if (ret > 0) {
			outBufSize[0] = ret;
			outFrmSize[0] = ret;
			outFrmInfoSize[0] = Math.min(frmInfoSize, 24);
		}
		return ret;
	}

	public static int avRecvFrameData(int av, byte[] buf, int bufSize, byte[] frmInfo, int frmInfoSize, int[] frmNo)
	{
		return take(av, true, buf, bufSize, frmInfo, frmInfoSize, frmNo);
	}

	/** How many audio frames are waiting. */
	public static int avCheckAudioBuf(int av)
	{
		int[] error = new int[1];
		CameraStandIn.Link link = open(av, error);
		return link == null ? error[0] : link.audio.size();
	}

	public static int avRecvAudioData(int av, byte[] buf, int bufSize, byte[] frmInfo, int frmInfoSize, int[] frmNo)
	{
		return take(av, false, buf, bufSize, frmInfo, frmInfoSize, frmNo);
	}

	/** Hands the app's talk audio to the camera on the talk channel av. */
	public static int avSendAudioData(int av, byte[] data, int len, byte[] frmInfo, int frmInfoSize)
	{
		int[] error = new int[1];
		CameraStandIn.Link link = open(av, error);
		if (link == null) {
			return error[0];
		}
		if (!link.talk) {
			return -20010;
		}
		byte[] audio = new byte[len];
		System.arraycopy(data, 0, audio, 0, len);
		link.Camera().OnTalkAudio(audio);
		return 0;
	}

	public static int avSendIOCtrl(int av, int type, byte[] data, int len)
	{
		int[] error = new int[1];
		CameraStandIn.Link link = open(av, error);
		if (link == null) {
			return error[0];
		}
		byte[] body = new byte[len];
		System.arraycopy(data, 0, body, 0, len);
		link.Camera().OnIOCtrl(link, type, body);
		return 0;
	}

	/** Waits up to timeoutMs for a message from the camera: its length (type[0] = its type), or -20011 on timeout. */
	public static int avRecvIOCtrl(int av, int[] type, byte[] buf, int bufSize, int timeoutMs)
	{
		int[] error = new int[1];
		CameraStandIn.Link link = open(av, error);
		if (link == null) {
			return error[0];
		}
		try {
			CameraStandIn.Frame message = link.ioCtrl.poll(timeoutMs, TimeUnit.MILLISECONDS);
			if (message == null) {
				return -20011;
			}
			int len = Math.min(bufSize, message.data.length);
			System.arraycopy(message.data, 0, buf, 0, len);
			type[0] = message.type;
			return len;
		}
		catch (InterruptedException e) {
			return -20011;
		}
	}

	/**
	 * The app as AV server on IOTC channel iotcCh of the session: waits up to timeoutSec for the camera to take the channel
	 * (after the talk request 848) and returns its AV index, or -20011 on timeout.
	 */
	public static int avServStart(int sid, String account, String password, int timeoutSec, int servType, int iotcCh)
	{
		CameraStandIn camera = IOTCAPIs.sessions.get(sid);
		if (camera == null) {
			return -20010;
		}
		long end = System.currentTimeMillis() + timeoutSec * 1000L;
		do {
			CameraStandIn.Link link = camera.AcceptTalk(sid, iotcCh);
			if (link != null) {
				return add(link);
			}
			try {
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				break;
			}
		} while (System.currentTimeMillis() < end);
		return -20011;
	}

	/**
	 * Does nothing in this stub; in the SDK it sets the size of the server's resend buffer for the
	 * channel.
	 */
	public static void avServSetResendSize(int av, int size)
	{
	}

	public static int avServResetBuffer(int av, int target, int timeoutMs)
	{
		// Only checks here that the channel exists: nothing is cleared and target and timeoutMs
		// are ignored, while the SDK's call resets the channel's buffers.
		return channels.containsKey(av) ? 0 : -20010;
	}

	public static void avServStop(int av)
	{
		avClientStop(av);
	}

	public static void avServExit(int sid, int iotcCh)
	{
		close(sid, iotcCh, true);
	}
}
