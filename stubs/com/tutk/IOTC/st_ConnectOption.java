// Stand-in for the P2P library's connect-option struct com.tutk.IOTC.st_ConnectOption (native vendor SDK, not available).
package com.tutk.IOTC;

public class st_ConnectOption
{
	public int IsParallel;
	public int IsLowConnectionBandwidth;
	public int IsNotToCheckLanIpforP2P;
	public int IsP2PRequestRoundRobin;
}
