/*
 * Runs a Wi-Fi configuration session through the JDConfig library. Start stores the product token,
 * SSID and password, starts the library's configuration on one thread, and listens for a UDP reply
 * on port 8208 on another. The broadcast thread calls the library's loop every few milliseconds
 * until the timeout passes, running is cleared, or a newer session begins, then reports progress
 * and the result to the callback set by Init. The receiver thread sets connected when a datagram
 * containing "ok" arrives, which also ends the broadcast. All state is static and shared by both
 * threads; Start, Stop and each thread's final Stop hold the class lock, and the session counter
 * stops old threads from stopping a new session.
 */
package com.torsavio.cloud;

import android.content.Context;

import com.jd.smart.jdlink.JDConfig;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

//###############################################################################################
//###############################################################################################
//###############################################################################################

public class JoyLink
{
    private static JoyLink instance             = new JoyLink();

    //###############################################################################################

    private static Context          context     = null;
    /**
     * Set by Init. It may be null, in which case the broadcast thread reports nothing.
     */
    private static ProgressCallback progressCallback    = null;

    //###############################################################################################

    private static long      configHandle    = 0;
    /**
     * Passed to JDConfig's init and also used as the broadcast loop's limit, which the thread
     * rereads on each pass, so SetTimeOut alters a running session's limit too.
     */
    private static int       timeoutMs       = 30 * 1000;
    /**
     * Bound to port 8208 by startReceiver. Stop closes it and sets it to null, which also ends the
     * receiver loop.
     */
    private static DatagramSocket socket     = null;
    /**
     * The product ID, passed to startWifiConfig together with its length.
     */
    private static String    token           = "";
    private static String    ssid            = "";
    private static String    password        = "";
    /**
     * Cleared by Stop, or by the receiver on success. Both worker loops check it on each pass.
     */
    private static volatile boolean running       = false;
    /**
     * Set only by the receiver on an "ok" reply. Stop and startBroadcast clear it.
     */
    private static volatile boolean connected     = false;
    /**
     * Counts the sessions Start begins. A worker thread of an earlier session leaves its loop and
     * stops nothing once a later Start has moved it on.
     */
    private static volatile int session           = 0;

    //###############################################################################################

    private JoyLink()
    {
    }

    //###############################################################################################
    //###############################################################################################
    //###############################################################################################

    public static void Init(Context ctx, ProgressCallback cb )
    {
        try
        {
            context = ctx;
            // Replaces any earlier callback; each later broadcast thread reads it.
            progressCallback = cb;
            Tools.Log_2.Print( 2, "Joy Link Init : " + JDConfig.getInstance().getVersion() );
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }
    }

    //###############################################################################################

    public static boolean IsConnected()
    {
        try
        {
            // True only from an "ok" reply until the next Stop, which either worker thread runs as
            // soon as it ends.
            return connected;
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }

        return false;
    }

    //###############################################################################################

    public static void SetTimeOut( int timeoutInMs )
    {
        try
        {
            // There is no range check. A value of 0 or below makes the broadcast loop end on its
            // first check.
            timeoutMs = timeoutInMs;
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }
    }

    //###############################################################################################

    public static synchronized void Start( String productID, String ssid, String password )
    {
        try
        {
            // Stopping first clears running, and moving the session count on makes the threads of
            // an earlier session leave their loops and stop nothing of the new one. Stop also
            // releases the old handle and socket before new ones are made.
            Stop();
            session++;

            token = productID;
            // Spaces become %20, and the library is given the replaced string's length, so "My
            // Net" is sent as "My%20Net" with length 8.
            JoyLink.ssid = ssid.replace( " ", "%20" );
            JoyLink.password = password;

            // The broadcast must start first so that running is already true when the receiver
            // loop first checks it; otherwise the receiver would exit at once and call Stop.
            startBroadcast();
            startReceiver();
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }
    }

    //###############################################################################################

    public static synchronized void Stop()
    {
        try
        {
            //###############################################################################################
            // 先停止並且回應
            //###############################################################################################

            Thread.sleep( 100 );

            connected = false;
            running   = false;

            // Both worker threads call Stop when they end. Stop is synchronized, and zeroing the
            // handle and nulling the socket here makes the second call release nothing twice.
            if( configHandle > 0 ) JDConfig.getInstance().release( configHandle );
            if( socket != null )
            {
                // Closing also makes a receive blocked in the receiver thread throw, which ends
                // its wait.
                socket.disconnect();
                socket.close();
            }

            configHandle = 0;
            socket  = null;

            Tools.Log_2.Print( 2, "Joy Link Stop !!" );
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }
    }

    //###############################################################################################

    private static void startBroadcast()
    {
        try
        {
            Tools.Log_2.Print( 2, "Joy Link Start : " + token );

            //###############################################################################################

            byte[]      buffer                      = new byte[ 1024 ];

            //###############################################################################################

            connected = false;
            // running is set before the thread starts so that its first loop check passes.
            running   = true;

            // The handle for this session; Stop releases it only when it is positive.
            configHandle    = JDConfig.getInstance().init( 0, timeoutMs );

            JDConfig.getInstance().startWifiConfig( configHandle, ssid, ssid.length(), password, password.length(), token, token.length(), buffer );

            // The thread compares this captured number with session to detect a newer Start.
            final int current = session;

            //###############################################################################################
            // 廣播時間設定
            //###############################################################################################

            new Thread()
            {
                @SuppressWarnings("all")
                public void run()
                {

                    try
                    {
                        long elapsedMs          = 0;
                        long timerStart         = System.currentTimeMillis();

                        // Ends on timeout, on running being cleared, or on a newer session. With
                        // the default 30000 ms and a 3 ms sleep, that is at most about 10000
                        // passes.
                        while( ( elapsedMs = System.currentTimeMillis() - timerStart ) < timeoutMs && running && current == session )
                        {
                            JDConfig.getInstance().loop( configHandle );

                            Thread.sleep( 3 );

                            // Reports elapsed and total milliseconds, for example 15000 of 30000
                            // halfway through.
                            if( progressCallback != null ) progressCallback.OnProgress( (int) elapsedMs, timeoutMs );
                        }
                    }
                    catch( Exception e )
                    {
                        Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
                    }
                    finally
                    {
                        try
                        {
                            // OnFinish runs however the loop ended, with connected as it stands at
                            // that moment, before this thread's own Stop clears it.
                            if( progressCallback != null ) progressCallback.OnFinish( connected );

                            synchronized( JoyLink.class )
                            {
                                // Only the session that started this thread may stop it; after a
                                // newer Start, the new handle and socket are left alone.
                                if( current == session ) Stop();
                            }
                        }
                        catch( Exception e )
                        {
                            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
                        }
                    }
                }
            }.start();

            Tools.Log_2.Print( 2, "Sending JoyLink broadCast" );
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }
    }

    //###############################################################################################

    private static void startReceiver()
    {
        try
        {
            // Keeps an existing socket. After Stop it is null, so each Start binds the port again.
            if( socket != null ) return;

            //###############################################################################################

            socket = new DatagramSocket( 8208 );
            // A 1 second receive timeout lets the loop recheck running and session at least once a
            // second; the inner catch swallows the timeout.
            socket.setSoTimeout( 1000 );

            final int current = session;

            new Thread()
            {
                @SuppressWarnings("all")
                public void run()
                {
                    try
                    {
                        // Datagrams longer than 128 bytes are cut to 128.
                        byte[] buffer = new byte[ 128 ];
                        DatagramPacket packet = new DatagramPacket( buffer, buffer.length );

                        while( socket != null && !socket.isClosed() && running && current == session )
                        {
                            try
                            {
                                socket.receive( packet );

                                // The text is lowercased, so "OK" or "Ok" also match, and any
                                // datagram containing those two letters counts as success.
                                String reply = new String( packet.getData() ).toLowerCase();

                                if( reply.contains( "ok" ) )
                                {
                                    // Clearing running also ends the broadcast loop, which then
                                    // reports success through OnFinish.
                                    connected = true;
                                    running   = false;
                                }
                            }
                            catch( Exception e )
                            {
                            }
                        }
                    }
                    catch( Exception e )
                    {
                        Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
                    }
                    finally
                    {
                        synchronized( JoyLink.class )
                        {
                            // Same session check as the broadcast thread, so an old receiver never
                            // stops a newer session.
                            if( current == session ) Stop();
                        }
                    }
                }
            }.start();
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }
    }
    //###############################################################################################
    // Interface
    //###############################################################################################

    public static abstract class ProgressCallback
    {
        /**
         * Called on the broadcast thread, not the caller's thread, with elapsed time and the
         * timeout in milliseconds.
         */
        public abstract void OnProgress( int nCurrent, int nTotal );

        /**
         * Called once per broadcast thread from its finally block, with the connected flag.
         */
        public abstract void OnFinish( boolean success );
    }

    //###############################################################################################
}
//###############################################################################################
//###############################################################################################
//###############################################################################################
