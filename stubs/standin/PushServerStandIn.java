// Stand-in for the push (TPNS) server that the push back-ends of com.torsavio.partial talk to over HTTP: the GET commands
// reg_client, reg_mapping and unreg_mapping and the POST sync of IOTCPushMessageService(2), the JSON binddevice and
// unbinddevice requests of MarsPushMessageService(2) and JPushMessageService, and PushMessage's pushmsg. It keeps the
// phones (udid -> token) and which phones each camera UID is mapped to, and sends a camera's alarm through the messaging
// service stand-in (MessagingStandIn) to every phone mapped to that camera. It serves plain HTTP on 127.0.0.1 only:
// the back-ends' and PushMessage's _ServerURL are pointed at Url().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushServerStandIn
{
	private final HttpServer server;
	/** udid -> push token of each phone that registered */
	private final Map<String, String> phones = new ConcurrentHashMap<String, String>();
	/** camera uid -> (udid -> push interval) */
	private final Map<String, Map<String, Integer>> mappings = new ConcurrentHashMap<String, Map<String, Integer>>();

	private PushServerStandIn( int port ) throws IOException
	{
		server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress() , port ) , 0 );
		server.createContext( "/" , this::Handle );
		server.start();
	}

	/** port 0 takes a free one */
	public static PushServerStandIn Start( int port ) throws IOException
	{
		return new PushServerStandIn( port );
	}

	public void Stop()
	{
		server.stop( 0 );
	}

	public String Url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String Token( String udid )
	{
		return phones.get( udid );
	}

	public Set<String> Mapped( String uid )
	{
		Map<String, Integer> m = mappings.get( uid );
		return m == null ? Collections.<String>emptySet() : m.keySet();
	}

	/** the push interval the phone mapped the camera with, or null */
	public Integer Interval( String uid , String udid )
	{
		Map<String, Integer> m = mappings.get( uid );
		return m == null ? null : m.get( udid );
	}

	/** pushes an alarm for the camera to every phone mapped to it; returns how many phones it reached */
	public int Alarm( String uid )
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put( "uid" , uid );
		data.put( "alert" , "Alarm from camera " + uid );
		int sent = 0;
		for( String udid : Mapped( uid ) )
			if( MessagingStandIn.Send( phones.get( udid ) , data ) )
				sent ++;
		return sent;
	}

	private void Handle( HttpExchange x ) throws IOException
	{
		int status = 400;
		String reply = "fail";
		try
		{
			String path = x.getRequestURI().getPath();
			Map<String, String> q = Query( x.getRequestURI().getRawQuery() );
			String body = new String( x.getRequestBody().readAllBytes() , StandardCharsets.UTF_8 );
			if( path.endsWith( "/apns.php" ) && "GET".equals( x.getRequestMethod() ) )
				reply = Tpns( q );
			else if( path.endsWith( "/apns.php" ) )
				reply = Sync( new JSONObject( body ) );
			else if( path.endsWith( "/binddevice" ) || path.endsWith( "/unbinddevice" ) )
				reply = Bind( new JSONObject( body ) , path.endsWith( "/binddevice" ) );
			else if( path.endsWith( "/pushmsg" ) && q.get( "uuid" ) != null )
				reply = "{\"uuid\":\"" + q.get( "uuid" ) + "\",\"sent\":" + Alarm( q.get( "uuid" ) ) + "}";
			else
				reply = null;
			status = reply == null ? 404 : reply.startsWith( "fail" ) ? 403 : 200;
		}
		catch( Exception e )
		{
			reply = "fail: " + e.getMessage();
		}
		byte[] out = ( reply == null ? "not found" : reply ).getBytes( StandardCharsets.UTF_8 );
		x.sendResponseHeaders( status , out.length );
		try( OutputStream os = x.getResponseBody() )
		{
			os.write( out );
		}
	}

	// GET ?cmd=reg_client|reg_mapping|unreg_mapping ; null for an unknown command
	private String Tpns( Map<String, String> q )
	{
		String cmd = "" + q.get( "cmd" ) , udid = q.get( "udid" ) , uid = q.get( "uid" );
		if( cmd.equals( "reg_client" ) )
		{
			if( Empty( udid ) || Empty( q.get( "token" ) ) || Empty( q.get( "appid" ) ) )
				throw new IllegalArgumentException( "udid, token and appid are needed" );
			phones.put( udid , q.get( "token" ) );
			return "success";
		}
		if( Empty( udid ) || Empty( uid ) )
			throw new IllegalArgumentException( "uid and udid are needed" );
		if( cmd.equals( "reg_mapping" ) )
			return Link( uid , udid , q.get( "interval" ) == null ? 0 : Integer.parseInt( q.get( "interval" ) ) );
		if( cmd.equals( "unreg_mapping" ) )
			return Unlink( uid , udid );
		return null;
	}

	// POST {"cmd":"sync","udid","token","appid","os"}: renews a registered phone's token
	private String Sync( JSONObject req )
	{
		if( !"sync".equals( req.optString( "cmd" ) ) || !phones.containsKey( req.optString( "udid" ) ) || Empty( req.optString( "token" ) ) )
			return "fail: unknown phone";
		phones.put( req.optString( "udid" ) , req.optString( "token" ) );
		return "success";
	}

	// binddevice with {"udid","token","uuid","interval"} or {"udid","token","binding":true|false,"map":[{"uid"|"uuid","interval"}]};
	// unbinddevice with {"udid","uuid"}
	private String Bind( JSONObject req , boolean bindPath ) throws Exception
	{
		String udid = req.getString( "udid" );
		boolean bind = bindPath && req.optBoolean( "binding" , true );
		JSONArray map = req.optJSONArray( "map" );
		if( map == null )
			map = new JSONArray().put( req );
		if( bind )
			phones.put( udid , req.getString( "token" ) );
		String reply = "fail: nothing to do";
		for( int i = 0 ; i < map.length() ; i ++ )
		{
			JSONObject m = map.getJSONObject( i );
			String uid = m.has( "uid" ) ? m.getString( "uid" ) : m.getString( "uuid" );
			reply = bind ? Link( uid , udid , m.optInt( "interval" ) ) : Unlink( uid , udid );
		}
		return reply;
	}

	// a phone may be mapped before it registers; it gets the camera's alarms once it has
	private String Link( String uid , String udid , int interval )
	{
		Integer old = mappings.computeIfAbsent( uid , k -> new ConcurrentHashMap<String, Integer>() ).put( udid , interval );
		return old == null ? "success" : "updated";
	}

	private String Unlink( String uid , String udid )
	{
		Map<String, Integer> m = mappings.get( uid );
		return m != null && m.remove( udid ) != null ? "success" : "fail: not mapped";
	}

	private static boolean Empty( String s )
	{
		return s == null || s.length() <= 0;
	}

	static Map<String, String> Query( String raw )
	{
		Map<String, String> q = new HashMap<String, String>();
		if( raw != null )
			for( String pair : raw.split( "&" ) )
			{
				int eq = pair.indexOf( '=' );
				if( eq > 0 )
					q.put( pair.substring( 0 , eq ) , URLDecoder.decode( pair.substring( eq + 1 ) , StandardCharsets.UTF_8 ) );
			}
		return q;
	}
}
