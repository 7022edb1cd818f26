// Stand-in for the P2P library's session API com.tutk.IOTC.IOTCAPIs (native vendor SDK, not available).
// Sessions reach the camera stand-ins running in this process (stubs/standin), found by UID; nothing leaves the machine.
package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.CameraStandIn;

public class IOTCAPIs
{
	static final int MAX_SESSIONS = 128;
	static final Map<Integer, CameraStandIn> sessions = new ConcurrentHashMap<Integer, CameraStandIn>();
	private static final Set<Integer> reserved = new HashSet<Integer>();
	private static volatile boolean initialized = false;

	public static void LoadLibs(int mode)
	{
	}

	public static String GetVersion()
	{
		return "1.0.0.0 (in-process stand-in)";
	}

	public static int IOTC_Initialize2(int port)
	{
		// The port is ignored and no socket is opened in this stub; the SDK's call sets up the
		// IOTC module on that UDP port.
		initialized = true;
		return 0;
	}

	public static int IOTC_DeInitialize()
	{
		for (Integer sid : sessions.keySet()) {
			IOTC_Session_Close(sid);
		}
		synchronized (reserved) {
			reserved.clear();
		}
		initialized = false;
		return 0;
	}

	// Connects here finish at once, so there is never a pending connect to stop.
	public static void IOTC_Connect_Stop()
	{
	}

	// Gives back a session id that was fetched but never connected.
	public static int IOTC_Connect_Stop_BySID(int sid)
	{
		synchronized (reserved) {
			if (!sessions.containsKey(sid)) {
				reserved.remove(sid);
			}
		}
		return 0;
	}

	public static int IOTC_Get_SessionID()
	{
		if (!initialized) {
			return -12;
		}
		synchronized (reserved) {
			for (int sid = 0; sid < MAX_SESSIONS; sid++) {
				if (!reserved.contains(sid)) {
					reserved.add(sid);
					return sid;
				}
			}
		}
		return -18;
	}

	/** The session id, -90 when the camera with this UID is off, -10 for a UID no camera was started with, -14 for an id not fetched with IOTC_Get_SessionID. */
	public static int IOTC_Connect_ByUID_Parallel(String uid, int sid)
	{
		if (!initialized) {
			return -12;
		}
		synchronized (reserved) {
			if (!reserved.contains(sid) || sessions.containsKey(sid)) {
				return -14;
			}
		}
		CameraStandIn camera = CameraStandIn.Find(uid);
		if (camera == null) {
			return CameraStandIn.Started(uid) ? -90 : -10;
		}
		sessions.put(sid, camera);
		return sid;
	}

	public static void IOTC_Session_Close(int sid)
	{
		AVAPIs.closeSession(sid);
		sessions.remove(sid);
		synchronized (reserved) {
			reserved.remove(sid);
		}
	}

	public static int IOTC_ReInitSocket(int type)
	{
		return 0;
	}

	/** 0 and the session's details; -22 once the camera has gone, -14 for no such session. */
	public static int IOTC_Session_Check(int sid, St_SInfo info)
	{
		CameraStandIn camera = sessions.get(sid);
		if (camera == null) {
			return -14;
		}
		if (!camera.IsRunning()) {
			return -22;
		}
		info.Mode = 2;
		info.CorD = 0;
		info.NatType = 0;
		info.RemoteIP = "127.0.0.1";
		info.GID = camera.uid;
		return 0;
	}

	/** 1 while the AV channel is open, 0 when it was closed, negative when the session is gone. */
	public static int IOTC_Sessioin_Channel_Check_ON_OFF(int sid, int ch)
	{
		St_SInfo info = new St_SInfo();
		int result = IOTC_Session_Check(sid, info);
		if (result < 0) {
			return result;
		}
		return AVAPIs.isOpen(sid, ch) ? 1 : 0;
	}

	/**
	 * The options are ignored here; the SDK applies them to later connections.
	 */
	public static int IOTC_Set_Connection_Option(st_ConnectOption option)
	{
		return 0;
	}

	/**
	 * This and the following timeout setters do nothing in this stub; the SDK uses them for its
	 * connection and session timeouts.
	 */
	public static void IOTC_Setup_LANConnection_Timeout(int ms)
	{
	}

	public static void IOTC_Setup_P2PConnection_Timeout(int ms)
	{
	}

	public static void IOTC_Setup_DetectNetwork_Timeout(int ms)
	{
	}

	public static void IOTC_Setup_Session_Alive_Timeout(int sec)
	{
	}

	/** The cameras running on this machine; count[0] = how many. */
	public static st_LanSearchInfo2[] IOTC_Lan_Search2_Ex(int[] count, int waitMs, int intervalMs)
	{
		if (!initialized) {
			count[0] = 0;
			return null;
		}
		// the search listens for the cameras' answers for the whole wait
		try {
			Thread.sleep(waitMs);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		CameraStandIn[] cameras = CameraStandIn.Running().toArray(new CameraStandIn[0]);
		st_LanSearchInfo2[] infos = new st_LanSearchInfo2[cameras.length];
		for (int i = 0; i < cameras.length; i++) {
			infos[i] = new st_LanSearchInfo2();
			infos[i].UID = cameras[i].uid.getBytes(StandardCharsets.UTF_8);
			infos[i].DeviceName = cameras[i].name.getBytes(StandardCharsets.UTF_8);
			infos[i].IP = "127.0.0.1".getBytes(StandardCharsets.UTF_8);
			infos[i].port = cameras[i].port;
		}
		count[0] = infos.length;
		return infos;
	}
}
