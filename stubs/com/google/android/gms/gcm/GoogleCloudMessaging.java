// Stand-in for Google's GCM client com.google.android.gms.gcm.GoogleCloudMessaging (no longer served).
// Tokens come from, and messages are delivered by, the messaging service stand-in standin.MessagingStandIn.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

import standin.MessagingStandIn;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context context;

	private GoogleCloudMessaging( Context context )
	{
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance( Context context )
	{
		// A new object on every call in this stub; the library's getInstance returns one shared
		// instance.
		return new GoogleCloudMessaging( context.getApplicationContext() );
	}

	// this app's token for the sender, from the messaging stand-in
	public String register( String senderId ) throws IOException
	{
		return MessagingStandIn.Register( context , senderId );
	}

	// a RECEIVE broadcast without a message_type is a plain message, anything else is not a message
	public String getMessageType( Intent intent )
	{
		if( !MessagingStandIn.RECEIVE.equals( intent.getAction() ) )
			return null;
		String type = intent.getStringExtra( "message_type" );
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
