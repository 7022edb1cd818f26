/*
 * Gives the inherited push service its own class name and DeviceListActivity; all handling is
 * inherited.
 */
package com.jaldemex.elrobabycam;

import com.torsavio.partial.IOTCPushMessageService;

// the app's push service: a tap on an alarm's notification opens DeviceListActivity
public class IOTCGCMService extends IOTCPushMessageService
{
	public IOTCGCMService()
	{
		super( IOTCGCMService.class.getName() , DeviceListActivity.class );
	}
}
