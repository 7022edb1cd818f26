// Stand-in for the P2P library's session-info struct com.tutk.IOTC.St_SInfo (native vendor SDK, not available);
// IOTCAPIs.IOTC_Session_Check fills it.
package com.tutk.IOTC;

public class St_SInfo
{
	public int Mode;
	public int CorD;
	public int NatType;
	public String RemoteIP;
	public String GID;
}
