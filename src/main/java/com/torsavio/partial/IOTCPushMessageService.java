/*
 * Registers this app installation with a push notification server and turns incoming GCM messages
 * into notifications. The registration state (sender ID, token, package, device-info file name,
 * generated UDID and last registration time) lives in static fields mirrored into the app's
 * private SharedPreferences. ReadProperies or RegistryGCM must therefore run with a Context before
 * any server call can proceed. RegistryGCM, UpdateDevice and RemoveDevice each start a ThreadTPNS
 * worker that builds a query URL from those statics and calls the server through HttpTool, trying
 * up to three times. On the receiving side, GCMReceive redirects an intent to the concrete
 * service, which runs in the foreground, holds a partial wake lock in onHandleIntent and checks
 * the sender ID before showing the message.
 */
package com.torsavio.partial;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torsavio.cloud.Tools;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Meant to be subclassed: the service name given to the constructor is the class GCMReceive
 * targets and the action under which HttpTool broadcasts server replies.
 */
public class IOTCPushMessageService extends IntentService 
{
	
	/**
	 * Keys for the values below in the SharedPreferences file named after the package; every value
	 * is stored as a string.
	 */
	private static final String PROPERTY_REG_PREVREGTIME 	= "IOTC_REG_PREVREGTIME";
	private static final String PROPERTY_REG_SENDERID 		= "IOTC_REG_SENDERID";
	private static final String PROPERTY_REG_GCMID 			= "IOTC_REG_GCMID";
	private static final String PROPERTY_REG_PACKAGE 		= "IOTC_REG_PACKAGE";
	private static final String PROPERTY_REG_DEVINFOFILE 	= "IOTC_REG_DEVINFOFILE";
	private static final String PROPERTY_REG_TUTKDEVIMEI 	= "IOTC_REG_TUTKDEVIMEI";
	
    /**
     * Context for SharedPreferences, system services and the wake lock; while it is null nothing
     * is read or written and the wake lock is skipped.
     */
    public static Context _Parent = null;
    public static String _ServiceName = "";
    /**
     * ThreadTPNS appends a query string to this for GET calls and posts JSON straight to it for
     * sync.
     */
    public static String _ServerURL = "https://push.example:8888/tpns/apns.php";
    
    public static String _GCMToken = "";
    public static String _SenderID = ""; 
    public static String _PackageName = ""; 
    /**
     * Seconds since the epoch as a decimal string, set to "0" after a registration that failed
     * three times.
     */
    public static String _PrevRegTime = "";
    /**
     * Built by UDIDProduce when none is stored and sent to the server as the udid parameter.
     */
    public static String _UDID = "";
    public static String _DeviceInfoFileName = "";
    
    /*
     *  this tag define a activity class which will run when user tap the notification of this service
     * */
    private static Class<?> _MainClass = null;
    
    // this channel is for Android 8 and later
    private static final String MARS_PUSH_MSG_CHANNEL_ID = "MarsPushMsg";
    /**
     * The class object serves as the monitor guarding sWakeLock, so every instance and thread
     * shares one lock.
     */
    private static final Object LOCK = IOTCPushMessageService.class;
    /**
     * Shared by all instances; null means no wake lock is currently held.
     */
    private static PowerManager.WakeLock sWakeLock;

    /*
     *  第一個參數傳一個繼承這個類別的子類別的名字( 全名 )
     *  第二個參數傳入接收到 PUSH 訊息後要執行的 activity
     */
    public IOTCPushMessageService( String serviceName , Class<?> mainActivity)
    {
        // IntentService uses this name for its worker thread.
        super( serviceName );
        
        try
        {
        	// These fields are static, so the most recently constructed instance decides the name
        	// and activity for the whole process.
        	_ServiceName = serviceName;
        	_MainClass = mainActivity;
        	
        	ResetServiceName();
        	
        }
        catch( Exception e )
        {
        	Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }
   
    @Override
    public void onCreate()
    {
        try
        {
            super.onCreate();

            // run as a foreground service, which needs a notification channel on Android 8+
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            {
                // On Android 8+ the channel must exist before a notification can be posted on it;
                // importance none keeps the foreground notification out of the shade.
                NotificationChannel notificationChannel =
                        new NotificationChannel( MARS_PUSH_MSG_CHANNEL_ID , MARS_PUSH_MSG_CHANNEL_ID, NotificationManager.IMPORTANCE_NONE );
                ((NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE ))
                        .createNotificationChannel( notificationChannel );
            }

            final int flags = PendingIntent.FLAG_NO_CREATE;
            final Intent activityIntent = new Intent( this , _MainClass );
            final PendingIntent pendingIntent = PendingIntent.getActivity( this , 0, activityIntent, flags );

            final Notification notification = new NotificationCompat.Builder( this , MARS_PUSH_MSG_CHANNEL_ID )
                .setContentIntent( pendingIntent )
                .build();

            // Required because GCMReceive starts this service with startForegroundService on
            // Android 8+, which expects the service to call startForeground soon after starting.
            startForeground( 1 , notification );

           	Tools.Log_2.Print( 2 , "IOTCGCMService Create" );
        }
        catch( Exception e )
        {
        	Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        
    }
    
    /**
     * Loads the stored registration into the statics unless the values that registration and
     * device calls depend on are already in memory.
     */
    public static void ReadProperies( Context context )
    {
        try
        {
			_Parent = context;
			
			ResetServiceName();
			
			// _PrevRegTime and _DeviceInfoFileName are not checked, so they are reloaded only when
			// one of these four is empty.
			if( _GCMToken.length() > 0  &&  _SenderID.length() > 0  &&  _PackageName.length() > 0  && _UDID.length() > 0 )
				return;
			
			_PrevRegTime 		= ReadProperty( PROPERTY_REG_PREVREGTIME );
			_SenderID 			= ReadProperty( PROPERTY_REG_SENDERID );
			_GCMToken 			= ReadProperty( PROPERTY_REG_GCMID );
			_PackageName 		= ReadProperty( PROPERTY_REG_PACKAGE );
			_DeviceInfoFileName = ReadProperty( PROPERTY_REG_DEVINFOFILE );
			_UDID 				= ReadProperty( PROPERTY_REG_TUTKDEVIMEI );
			
			// A newly generated UDID is not written back here; it reaches storage only when
			// WriteProperies runs.
			if( _UDID.length() <= 0 )
				_UDID = UDIDProduce();
	
			Tools.Log_2.Print( 2 , "------------------------------------------------------------------------" );
			Tools.Log_2.Print( 2 , _ServiceName + " read GCM token : "  + _GCMToken );
			Tools.Log_2.Print( 2 , _ServiceName + " read Sender ID : "  + _SenderID );
			Tools.Log_2.Print( 2 , _ServiceName + " read Package : "  + _PackageName );
			Tools.Log_2.Print( 0 , _ServiceName + " read UDID token : " + _UDID );
			Tools.Log_2.Print( 0 , _ServiceName + " read DeviceInfoFileName : "  + _DeviceInfoFileName );
        }
        catch( Exception e )
        {
        	Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }
  
    /**
     * Returns "" when there is no context or the key is absent, and null for an empty key; every
     * caller passes a non-empty constant.
     */
    private static String ReadProperty(String ParamName)
    {
        try
		{
        	if( _Parent == null )
        		return "";
        	
        	if( ParamName.length() <= 0 )
        		return null;
        	
        	String ret = "";
            SharedPreferences sharedPrefs = _Parent.getSharedPreferences( _Parent.getPackageName() , Context.MODE_PRIVATE);
            
            ret = sharedPrefs.getString( ParamName , "" );

            if( ret.length() >= 0 )
                return ret;
        }
		catch( Exception e )
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
        
        return "";
    }
    
    /**
     * Stores all six statics; WriteProperty skips empty ones, so those keys keep their earlier
     * stored values.
     */
    private static void WriteProperies()
    {
    	try
    	{
    		WriteProperty( PROPERTY_REG_PREVREGTIME , _PrevRegTime );
    		WriteProperty( PROPERTY_REG_SENDERID , _SenderID );
    		WriteProperty( PROPERTY_REG_GCMID , _GCMToken );
    		WriteProperty( PROPERTY_REG_PACKAGE , _PackageName );
    		WriteProperty( PROPERTY_REG_DEVINFOFILE , _DeviceInfoFileName );
    		WriteProperty( PROPERTY_REG_TUTKDEVIMEI , _UDID );
    	}
    	catch( Exception e )
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
    	}	
    }
    
    /**
     * Empty values are never written, so a key cannot be cleared through this method; commit
     * writes synchronously on the calling thread.
     */
    private static void WriteProperty(String ParamName, String Value)
    {
        try
		{
        	if( _Parent == null )
        		return;
        	
        	if( ParamName.length() <= 0  ||  Value.length() <= 0 )
        		return;
        	
            SharedPreferences sharedPrefs = _Parent.getSharedPreferences( _Parent.getPackageName() , Context.MODE_PRIVATE );
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();

            prefsEditor.putString( ParamName , Value );
            prefsEditor.commit();
		}
		catch( Exception e )
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
    }
    
    /**
     * Builds an ID from a serial number and the Wi-Fi MAC, substituting a random number or the
     * current time when either is unavailable.
     */
    private static String UDIDProduce()
    {
    	try
    	{
    		if( _Parent == null )
    			return "";
    		
    		String SerialNumber = "";
    		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
    			SerialNumber = android.os.Build.SERIAL;
    				
    		String MAC = "";
    		WifiManager wifi_manager = (WifiManager)_Parent.getSystemService( Context.WIFI_SERVICE );
    		if( wifi_manager != null )
    		{
    			WifiInfo info = wifi_manager.getConnectionInfo();
    			if( info != null )
    				MAC = info.getMacAddress();
			}

    		if( SerialNumber.length() <= 0 )
	    	{
    			int myRanNum = 0;
    			
    			// Each term (int)(random*k + 1) falls in 1..k, so the sum lies between 8 and
    			// 11111111.
    			myRanNum  = (int)( Math.random() *1.0 + 1.0 );
				myRanNum += (int)( Math.random() *10.0 + 1.0 );
				myRanNum += (int)( Math.random() *100.0 + 1.0 );
				myRanNum += (int)( Math.random() *1000.0 + 1.0 );
				myRanNum += (int)( Math.random() *10000.0 + 1.0 );
				myRanNum += (int)( Math.random() *100000.0 + 1.0 );
				myRanNum += (int)( Math.random() *1000000.0 + 1.0 );
				myRanNum += (int)( Math.random() *10000000.0 + 1.0 );
				// Raising small sums keeps the result at eight digits, e.g. 5000 becomes 10005000,
				// so the substrings below never go out of range.
				if( myRanNum < 10000000 )
					myRanNum = 10000000 + myRanNum;
				
				SerialNumber = String.valueOf( myRanNum );
			}
    		
    		if( MAC == null  ||  MAC.equals( "" ) )
    		{
    			// The fallback formats as 14 digits once colons are removed, for example
    			// yyyyMMddHHmmss, giving a 6-character head and an 8-character tail.
    			SimpleDateFormat formatter = new SimpleDateFormat( "yyyy:MM:dd:HH:mm:ss" );
    			MAC = formatter.format( new Date( System.currentTimeMillis() ) );
    		}
    		
    		// Example: "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff", split into "aabbcc" and
    		// "ddeeff"; serial "12345678" splits into "1234" and "5678".
    		MAC = MAC.replace( ":", "" );
    		String[] _MAC = { MAC.substring( 0 , 6 ) , 
    						  MAC.substring( 6 ) };
    		
    		String _SN[] = { SerialNumber.substring( 0 , 4 ) , 
    						 SerialNumber.substring( 4 ) };

    		// The halves are interleaved, so the example yields "ANaabbcc5678ddeeff1234".
    		String uid = "AN";
    		uid += _MAC[0];
    		uid += _SN[1];
    		uid += _MAC[1];
    		uid += _SN[0];
    		
    		return uid;
    	}
    	catch( Exception e )
    	{
    		Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
    	}
    	
    	return "";
    }
    
    /**
     * Entry point for a received push intent: it ensures the statics are loaded, then hands the
     * intent to the named service.
     */
    public static void GCMReceive( Context context , String serviceName , Intent msg )
    {
		try
		{
	        Tools.Log_2.Print( 2 , "IOTC Service GCMReceive : " + serviceName + " -> " + msg.getExtras().toString() );
	        
	        if( _Parent == null )
	        	ReadProperies( context );
	        
	        ResetServiceName();
	        
	        // set the class to make sure only this application can receive this intent
	        msg.setClassName( context , serviceName );

	        // From Android 8 a background app must start the service as a foreground service;
	        // onCreate answers with startForeground.
	        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
	        {
	        	context.startForegroundService( msg );
			}
	        else
	        {
		        context.startService( msg );
			}
		}
		catch( Exception e )
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
    }

    /**
     * Stores a new token and related values, persists them, then starts server registration;
     * returns true even when RegGCMToken skips the call.
     */
    public static boolean RegistryGCM( Context context , String gcmsenderID  , String gcmtoken , String packageName , String deviceInfoFileName )
	{
		try
		{
	        ResetServiceName();
	        if( _ServiceName.length() <= 0 )
	        	return false;
	        
	        _Parent = context;
	        
	        _SenderID 			= gcmsenderID;
	        _GCMToken 			= gcmtoken;
	        _PackageName 		= packageName;
	        _DeviceInfoFileName = deviceInfoFileName;

	        // Persisting first keeps the token even if the background registration thread later
	        // fails.
	        WriteProperies();
	        
	        // Needs _UDID, which only ReadProperies fills, so ReadProperies should run first or
	        // registration is silently skipped.
	        RegGCMToken();
	        
			Tools.Log_2.Print( 2 , _ServiceName + " get new GCM token : " + gcmtoken );
			return true;
		}
		catch( Exception e )
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		
		return false;
	}
    
    /**
     * Starts the registration call off the calling thread; nothing happens without both a token
     * and a UDID.
     */
    public static void RegGCMToken()
    {
		try
		{
			if( _GCMToken.length() <= 0  ||  _UDID.length() <= 0 )
				return;
			
			ThreadTPNS threadTPNS = new ThreadTPNS( _Parent, "", 0 , IOTCPushMessageService.ThreadTPNS.reg_RegistryGCMToken );
			threadTPNS.start();
		}
		catch( Exception e )
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
    }
    
	/**
	 * Saves the registration time in memory and in storage; ThreadTPNS passes seconds, or 0 after
	 * failure.
	 */
	public static void UpdateRegTime( long regtime )
	{
		try
		{
			_PrevRegTime = regtime + "";
			
			WriteProperty( PROPERTY_REG_PREVREGTIME , _PrevRegTime );
		}
		catch( Exception e )
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}
	
	/**
	 * Registers the camera uid for this installation; alarm is sent to the server as the interval
	 * parameter.
	 */
	public static void UpdateDevice( String uid , int alarm )
    {
		try
		{
			if( _GCMToken.length() <= 0  ||  _UDID.length() <= 0 )
				return;

			// ThreadTPNS reads _Parent as its context; if it is still null, run() returns without
			// making any call.
			ThreadTPNS threadTPNS = new ThreadTPNS( _Parent, uid , alarm , IOTCPushMessageService.ThreadTPNS.reg_RegistryDevice );
			threadTPNS.start();
		}
		catch( Exception e )
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
    }
	
	/**
	 * Unregisters the camera uid, always with interval 0; it does nothing until a token and UDID
	 * exist.
	 */
	public static void RemoveDevice( String uid )
    {
		try
		{
			if( _GCMToken.length() <= 0  ||  _UDID.length() <= 0 )
				return;
			
			ThreadTPNS threadTPNS = new ThreadTPNS( _Parent, uid , 0 , IOTCPushMessageService.ThreadTPNS.reg_UnRegistryDevice );
			threadTPNS.start();
		}
		catch( Exception e )
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
    }
	
	/**
	 * When no name was supplied, falls back to the generated name of an anonymous class declared
	 * in this class, which is never empty.
	 */
	protected static void ResetServiceName()
	{
		try
		{
			if( _ServiceName == null  ||  _ServiceName.length() <= 0 )
				_ServiceName = new Object() {}.getClass().getName();
		}
		catch( Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}
	
    private static void SetServerURL( String _url )
    {
		try
		{
			_ServerURL = _url;
		}
		catch( Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
    }
    
    public static void onCustomMessage( Intent intent )
    {
    }
    
    // a received GCM message ( the camera's "uid" and the "alert" text ) becomes a notification that opens _MainClass
    // with the camera's dev_uid, and _MainClass hears of it by a broadcast
    private void onMessage( Intent msg )
    {
    	PushMessage.SendNotification( this , 0 , getApplicationInfo().loadLabel( getPackageManager() ).toString() , msg.getStringExtra( "alert" ) , getApplicationInfo().icon , msg.getStringExtra( "uid" ) , 0 , _MainClass );
    	sendBroadcast( new Intent( _MainClass.getName() ).putExtra( "dev_uid" , msg.getStringExtra( "uid" ) ) );
    }

    /**
     * Runs on the IntentService worker thread once per intent delivered by GCMReceive.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        
        try
        {
            synchronized ( LOCK )
            {
                // The wake lock is taken only once a context is known and none is held, and it is
                // released in finally on every path.
                if ( IOTCPushMessageService._Parent != null  &&  sWakeLock == null )
                {
                    PowerManager pm = (PowerManager)IOTCPushMessageService._Parent.getSystemService( Context.POWER_SERVICE);
                    sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, ( _ServiceName + "_wakelock" ));
                    sWakeLock.acquire();
                }
            }
            
            intent.getAction();
            String SenderID = intent.getStringExtra( "from" );
            // Intents with no "from" extra are dropped without logging.
            if( SenderID != null )
            {
            	// Only messages from the sender ID stored at registration are handled; any other
            	// sender is logged and ignored.
            	if( SenderID.equals( IOTCPushMessageService._SenderID ) )
            	{
		            GoogleCloudMessaging _GCM = GoogleCloudMessaging.getInstance( this );
		            String messageType = _GCM.getMessageType( intent );
		            // Only ordinary data messages reach onMessage; other GCM message types are
		            // logged.
		            if( messageType.equals( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE ) )
		            {
		            	onMessage( intent );
		            }
		            else
		            {
		            	Tools.Log_2.Print( 3 , "IOTC Service onHandleIntent : Not a GCM ~" );
		            }
            	}
            	else
            	{
            		Tools.Log_2.Print( 3 , "IOTC Service onHandleIntent : Sender ID not match " + IOTCPushMessageService._SenderID + " <-> " + SenderID );
            	}
            }
        }
        catch( Exception e ) 
        {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
        finally
        {
            // Release the power lock, so phone can get back to sleep.
            try
            {
                // Nulling the field after release lets the next intent acquire a fresh lock.
                synchronized ( LOCK )
                {
                    if ( sWakeLock != null )
                    {
                        sWakeLock.release();
                        
                        sWakeLock = null; 
                    }
                }
            }
            catch( Exception e )
            {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
        }
    }
    
	/**
	 * Minimal HTTP helper for ThreadTPNS; each call builds and shuts down its own client.
	 */
	private static class HttpTool
	{
	    private Context context = null;

	    public HttpTool( Context context )
	    {
	        this.context = context;
	    }
	    
	    /**
	     * Returns the response body, or "" when the URL is null, there is no connected network or
	     * the request throws.
	     */
	    private String httpPost( String url , StringEntity postData )
	    {
	        String result = "";
	        
	        if( url == null )
	            return result;

	        try
	        {

	            if( !isNetworkAvailable() )
	                return "";

		    	DefaultHttpClient   httpclient = new DefaultHttpClient();
		        HttpPost httppost = new HttpPost( url );
	
		        httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
		        httppost.setEntity( postData );

		        // BasicResponseHandler throws for status codes of 300 and above, so such replies
		        // end in the catch and yield "".
		        String response = httpclient.execute( httppost , new BasicResponseHandler() );

		        if( response != null )
		        {
		            result = response;
		            // Every reply is also broadcast with the service name as action and the body
		            // in the "result" extra.
		            Intent intent = new Intent( IOTCPushMessageService._ServiceName );
		            intent.putExtra( "result", response );
		            context.sendBroadcast( intent );
		        }

		        // When HttpClient instance is no longer needed,
		        // shut down the connection manager to ensure
		        // immediate deallocation of all system resources
		        httpclient.getConnectionManager().shutdown();  
		        
		        Tools.Log_2.Print( 2 , "Http Post : " + (response!=null ? "SUCCESS" : "FAIL" ) + " --> " + url );
		        Tools.Log_2.Print( 0 , "Http Post result : " + result.trim() );
	        }
	        catch( Exception e )
	        {
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
	        }

	        return result;
	    }
	    
	    
	    /**
	     * Same flow as httpPost without a body: "" on a null URL, no network or any error,
	     * otherwise the body, which is also broadcast.
	     */
	    private String httpGet( String url )
	    {
	        String result = "";
	        
	        if( url == null )
	            return result;

	        try
	        {

	            if( !isNetworkAvailable() )
	                return "";

		    	DefaultHttpClient   httpclient = new DefaultHttpClient();
		        HttpGet httpget = new HttpGet( url );
	
		        httpget.addHeader("Content-Type", "application/x-www-form-urlencoded");
		        
		        String response = httpclient.execute( httpget , new BasicResponseHandler() );
	
		        if( response != null )
		        {
		            result = response;
		            Intent intent = new Intent( IOTCPushMessageService._ServiceName );
		            intent.putExtra( "result", response );
		            context.sendBroadcast(intent);
		        }
	
		        // When HttpClient instance is no longer needed,
		        // shut down the connection manager to ensure
		        // immediate deallocation of all system resources
		        httpclient.getConnectionManager().shutdown();       
		        
		        Tools.Log_2.Print( 2 , "Http Get : " + (response!=null ? "SUCCESS" : "FAIL" ) + " --> " + url );
		        Tools.Log_2.Print( 0 , "Http Get result : " + result.trim() );
	        }
	        catch( Exception e )
	        {
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
	        }

	        return result;
	    }

	    /**
	     * True only when the active network exists and reports connected; a null context or any
	     * exception gives false.
	     */
	    private boolean isNetworkAvailable()
	    {
	        try
	        {
	        	if( context == null )
	        		return false;
	        	
	            ConnectivityManager cm = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
	            NetworkInfo ni = cm.getActiveNetworkInfo();

	            if ( ni != null  &&  ni.isConnected() )
	                return true;
	        }
	        catch( Exception e)
	        {
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
	        }

	        return false;
	    }
	    
	}
    
	/**
	 * One-shot worker that performs a single server operation chosen by type, retrying up to three
	 * times until the reply text shows success.
	 */
	public static class ThreadTPNS extends Thread
	{
		private Context context = null;
		
		private int type = 0;
		/**
		 * Values for the _method argument, selecting the switch branch in run().
		 */
		public static final int reg_RegistryGCMToken = 0;
		public static final int reg_UnRegistryDevice = 1;
		public static final int reg_RegistryDevice = 2;
		public static final int reg_SyncRegistryDevice = 3;
		
		private int interval = 0;
		private String uid = "";
		
		public ThreadTPNS( Context _context , String _uid , int _interval , int _method )
		{
			context = _context;
			type = _method;
			interval = _interval;
			uid = _uid;
		}
		
		public void run()
		{
			try 
			{
				String ret = "";
				
				if( context == null )
					return;
				
				TelephonyManager tm = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
				// The UDID, not the GCM token, is sent as the udid parameter of every GET.
				String token = IOTCPushMessageService._UDID;
				String MODEL = android.os.Build.MODEL;
				String OSVER = android.os.Build.VERSION.RELEASE;
				String language = Locale.getDefault().getLanguage();
				
				String sHTTP = "";
				
				// Spaces in the model name are escaped so the URL stays valid; other fields go
				// into the URL unescaped.
				MODEL = MODEL.replace( " " , "%20" );
				
	    		HttpTool http = new HttpTool( context );
	    		
				switch( type )
				{
					case reg_RegistryGCMToken:
						sHTTP = IOTCPushMessageService._ServerURL + "?cmd=reg_client&token=" + IOTCPushMessageService._GCMToken + "&appid=" 
								+ IOTCPushMessageService._PackageName + "&dev=0&udid=" + token + "&os=android&lang=" 
								+ language + "&osver=" + OSVER + "&appver=&model=" + MODEL;
						
	    				// Each attempt also records the current time in seconds as the last
	    				// registration time.
	    				for( int c = 0 ; c < 3 ; c ++ )
	    				{
	    					ret = http.httpGet( sHTTP );
	    					UpdateRegTime( System.currentTimeMillis() / 1000 );
	    					// A reply containing "success" or "login", in any case, counts as
	    					// registered; anything else is cleared so that ret stays empty on
	    					// failure.
	    					if( ret.length() > 0  &&  ( ret.toLowerCase().contains( "success") || ret.toLowerCase().contains( "login") ) )
	    						break;
	    					// only a successful reply counts
	    					ret = "";
						}
	
	    				// After three failures the in-memory token is cleared, so RegGCMToken,
	    				// UpdateDevice and RemoveDevice skip until a new token is registered.
	    				if( ret.length() <= 0 )
	    				{
		    				IOTCPushMessageService.UpdateRegTime( 0 );
		    				IOTCPushMessageService._GCMToken = "";
		    				IOTCPushMessageService.WriteProperies();
	    				}
	    				
	    				break;
	    				
					case reg_UnRegistryDevice:
	    				for( int c = 0 ; c < 3 ; c ++ )
	    				{
	    					sHTTP = IOTCPushMessageService._ServerURL + "?cmd=unreg_mapping&appid=" + IOTCPushMessageService._PackageName + "&uid=" + uid
	    							+ "&udid=" + token + "&os=android&interval=" + interval;
	    					
	    					ret = http.httpGet( sHTTP );
	    					// Unmapping counts as done on "success" or "updated".
	    					if( ret.length() > 0  &&  ( ret.toLowerCase().contains( "success") || ret.toLowerCase().contains( "updated") ) )
	    						break;
	    					ret = "";
						}
						break;
						
					case reg_RegistryDevice:

						for( int c = 0 ; c < 3 ; c ++ )
	    				{
	    					// Each attempt sends an unmap first and then a map; only the map reply
	    					// decides success.
	    					sHTTP = IOTCPushMessageService._ServerURL + "?cmd=unreg_mapping&appid=" + IOTCPushMessageService._PackageName + "&uid=" + uid
	    							+ "&udid=" + token + "&os=android&interval=" + interval;
	    					ret = http.httpGet( sHTTP );
	    					
	    					sHTTP = IOTCPushMessageService._ServerURL + "?cmd=reg_mapping&appid=" + IOTCPushMessageService._PackageName + "&uid=" + uid
	    							+ "&udid=" + token + "&os=android&interval=" + interval;
							
	    					ret = http.httpGet( sHTTP );
	    					
	    					if( ret.length() > 0  &&  ( ret.toLowerCase().contains( "success") || ret.toLowerCase().contains( "updated" ) ) )
	    						break;
	    					ret = "";
						}
						break;
						
					case reg_SyncRegistryDevice:
						// Sync posts JSON instead of a query string; uid is sent as the udid
						// field.
						JSONObject request = new JSONObject();
						request.put( "cmd" , "sync" );
						request.put( "udid" , uid );
						request.put( "token" , IOTCPushMessageService._GCMToken );
						request.put( "appid" , IOTCPushMessageService._PackageName );
						request.put( "os" , "android" );
					
						// prepare http post 
						for( int c = 0 ; c < 3 ; c ++ )
						{
							String result = http.httpPost( IOTCPushMessageService._ServerURL , new StringEntity( request.toString() ) );
							// ret is set only on success, so three failures leave it empty and
							// trigger the log below.
							if( result.length() > 0  &&  ( result.toLowerCase().contains( "success") ) )
							{
								ret = result;
								break;
							}
						}
						
	    				break;
				}

				// Every branch leaves ret empty when all attempts failed, so this single check
				// covers them all.
				if( ret.length() <= 0 )
				{
					Tools.Log_2.Print( 3 , "TPNS call API FAIL : method type --> " + type );
				}
				
			} 
			catch (Exception e) 
			{
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			}
			
		}
		
	}
}
