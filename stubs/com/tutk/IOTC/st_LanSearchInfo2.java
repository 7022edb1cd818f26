// Stand-in for the P2P library's LAN-search result struct com.tutk.IOTC.st_LanSearchInfo2 (native vendor SDK, not available);
// IOTCAPIs.IOTC_Lan_Search2_Ex returns one per camera found.
package com.tutk.IOTC;

public class st_LanSearchInfo2
{
	public byte[] UID;
	public byte[] IP;
	public byte[] DeviceName;
	public int port;
}
