/*
 * Connects the phone to push messages in two steps. Init gets a GCM token and hands it to
 * IOTCGCMService for the push server. onReceive passes each incoming push to
 * IOTCPushMessageService.GCMReceive, naming IOTCGCMService as the service.
 */
package com.jaldemex.elrobabycam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.IOTCPushMessageService;

public class GCMReceiver extends BroadcastReceiver
{
	/*
	 *  gets this phone's push token for the sender and registers it ( with the device file ) on the push server,
	 *  blocks, so it is called off the UI thread
	 */
	public static void Init( Context context , String senderID , String packageName , String deviceInfoFile )
	{
		try
		{
			// Every step uses the application context, not the caller's.
			Context app = context.getApplicationContext();
			IOTCGCMService.ReadProperies( app );
			String token = GoogleCloudMessaging.getInstance( app ).register( senderID );
			IOTCGCMService.RegistryGCM( app , senderID , token , packageName , deviceInfoFile );
		}
		catch( Exception e )
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	// a received push goes on to IOTCGCMService
	@Override
	public void onReceive( Context context , Intent intent )
	{
		IOTCPushMessageService.GCMReceive( context , IOTCGCMService.class.getName() , intent );
	}
}
