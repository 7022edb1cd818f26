/*
 * Holds only a final reference to the DeviceListAdapter passed to its constructor.
 */
package com.jaldemex.elrobabycam;

class VideoActivity$DeviceListAdapter$3
{
	final VideoActivity.DeviceListAdapter deviceListAdapter;
	
	VideoActivity$DeviceListAdapter$3 (VideoActivity.DeviceListAdapter adapter)
	{
		deviceListAdapter = adapter;
	}
}
