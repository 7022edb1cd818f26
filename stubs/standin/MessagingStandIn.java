// Stand-in for Google's cloud messaging service (GCM), which a push server asks to deliver a message to a phone.
// It hands each app one token per sender ID and delivers a message sent to that token to the app as the
// com.google.android.c2dm.intent.RECEIVE broadcast with the extra "from" (the sender ID) and the message's data.
// It runs in the app's process and contacts nothing.
package standin;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MessagingStandIn
{
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private static final Map<String, Object[]> apps = new ConcurrentHashMap<String, Object[]>();

	public static String Register( Context context , String senderId )
	{
		// Registration never fails here, and tokens live only in this process's memory, so a
		// restart yields a new token; GCM registration can fail and its tokens persist.
		String token = tokens.computeIfAbsent( context.getPackageName() + "/" + senderId , k -> "gcm" + UUID.randomUUID().toString().replace( "-" , "" ) );
		apps.put( token , new Object[] { context.getApplicationContext() , senderId } );
		return token;
	}

	// false when no app holds the token
	public static boolean Send( String token , Map<String, String> data )
	{
		Object[] app = token == null ? null : apps.get( token );
		if( app == null )
			return false;
		Context context = (Context)app[0];
		Intent intent = new Intent( RECEIVE );
		intent.setPackage( context.getPackageName() );
		intent.addCategory( context.getPackageName() );
		intent.putExtra( "from" , (String)app[1] );
		for( Map.Entry<String, String> e : data.entrySet() )
			intent.putExtra( e.getKey() , e.getValue() );
		context.sendBroadcast( intent );
		return true;
	}
}
