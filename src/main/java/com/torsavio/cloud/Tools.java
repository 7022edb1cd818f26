/*
 * Static helpers used across the app: two loggers on one level scale, a Thread subclass that
 * records itself in a shared list so StopAllThreads can interrupt and join every running worker,
 * and one shared progress dialog that is shown on the UI thread and can be closed from any thread.
 * Every helper catches its own exceptions and logs them through ExceptionMsgPrintOut. That method
 * names the caller from the anonymous class passed as the where argument. After logging, each
 * helper returns a fallback such as null, false or an empty string.
 */
package com.torsavio.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Static helpers shared by the SDK and the app: logging, worker threads, the waiting dialog and
 * small conversions.
 */
public class Tools
{
	private static final String				TAG				= "torsavio";

	/**
	 * The one waiting dialog of the app; it is shown and dismissed only on the UI thread.
	 */
	private static ProgressDialog			waitingDialog	= null;

	/**
	 * The handler installed here last, so EnableUncaughtExceptionHandler can tell when it is
	 * already the default and not wrap itself again.
	 */
	private static Thread.UncaughtExceptionHandler	uncaughtHandler	= null;

	/**
	 * Main logger. Levels: 0 per frame, 1 detail, 2 info, 3 warning, 4 failure.
	 */
	public static class Log_2
	{
		public static void Print( int level, String message )
		{
			// The level is mapped to an android.util.Log priority before the line is printed under
			// the shared tag.
			android.util.Log.println( toPriority( level ), TAG, message );
		}
	}

	/**
	 * The second logger, with the same levels, writes to standard output.
	 */
	public static class Log
	{
		public static void Print( int level, String message )
		{
			// Prints the tag, the level number and the message, e.g. level 3 gives a line with the
			// tag followed by "/3: " and the message.
			System.out.println( TAG + "/" + level + ": " + message );
		}
	}

	/**
	 * Levels above 3 and negative levels both fall to the default branch and are logged as ERROR.
	 */
	private static int toPriority( int level )
	{
		switch ( level )
		{
			case 0:
				return android.util.Log.VERBOSE;
			case 1:
				return android.util.Log.DEBUG;
			case 2:
				return android.util.Log.INFO;
			case 3:
				return android.util.Log.WARN;
			default:
				return android.util.Log.ERROR;
		}
	}

	/**
	 * Runs Processor on its own thread, then PostProcessorUI on the UI thread of the given
	 * Activity (none when it is null). Running threads are kept for StopAllThreads.
	 */
	public static abstract class SafeThread extends Thread
	{
		/**
		 * Shared by every SafeThread and guarded by its own monitor; a thread is listed from start
		 * until Processor returns or throws.
		 */
		private static final ArrayList<SafeThread>	liveThreads	= new ArrayList<>( );

		/**
		 * When null, PostProcessorUI is never called.
		 */
		private Activity						activity	= null;

		public SafeThread( String name )
		{
			this( null, name );
		}

		public SafeThread( Activity activity, String name )
		{
			super( name );
			this.activity = activity;
		}

		public SafeThread( Activity activity, Class<?> where )
		{
			// The name is the method that encloses the given class, found with the same lookup
			// ExceptionMsgPrintOut uses.
			this( activity, GetFunctionName( where ) );
		}

		public abstract void Processor( );

		/**
		 * Empty by default; a subclass overrides it to update views after Processor, and it runs
		 * on the activity's UI thread.
		 */
		public void PostProcessorUI( )
		{
		}

		@Override
		public synchronized void start( )
		{
			synchronized ( liveThreads )
			{
				// The thread is listed before it starts running, so StopAllThreads can't miss one
				// that has only just been started.
				liveThreads.add( this );
			}
			super.start( );
		}

		@Override
		public void run( )
		{
			try
			{
				// An exception from Processor is logged, not rethrown, and PostProcessorUI is
				// still queued afterwards.
				Processor( );
			}
			catch ( Exception e )
			{
				ExceptionMsgPrintOut( e, new Object( )
				{
				}.getClass( ) );
			}
			finally
			{
				synchronized ( liveThreads )
				{
					// Removal happens before the UI step is queued, so a thread that is only
					// waiting for PostProcessorUI no longer counts as live.
					liveThreads.remove( this );
				}
			}
			if ( activity != null )
			{
				runOnUiThreadSafe( activity, new Runnable( )
				{
					@Override
					public void run( )
					{
						try
						{
							PostProcessorUI( );
						}
						catch ( Exception e )
						{
							ExceptionMsgPrintOut( e, new Object( )
							{
							}.getClass( ) );
						}
					}
				} );
			}
		}
	}

	/**
	 * Interrupts every running SafeThread when interrupt is set, and waits up to waitMs for each
	 * one to end (not at all for 0).
	 */
	public static void StopAllThreads( boolean interrupt, int waitMs )
	{
		try
		{
			// The list is copied under the lock and walked without it, so threads that end and
			// remove themselves during the joins don't disturb the loop.
			SafeThread[] threads;
			synchronized ( SafeThread.liveThreads )
			{
				threads = SafeThread.liveThreads.toArray( new SafeThread[ 0 ] );
			}
			for ( SafeThread thread : threads )
			{
				if ( interrupt )
					thread.interrupt( );
				// Each join waits up to waitMs, so with 3 threads and waitMs 500 the call can
				// block for up to 1500 ms.
				if ( waitMs > 0 )
					thread.join( waitMs );
			}
			Log_2.Print( 3, "StopAllThreads : " + threads.length );
		}
		catch ( Exception e )
		{
			ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
	}

	public static void runOnUiThreadSafe( Activity activity, Runnable action )
	{
		try
		{
			// With a null activity the action is dropped without running.
			if ( activity != null )
				activity.runOnUiThread( action );
		}
		catch ( Exception e )
		{
			ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
	}

	/**
	 * Called on the UI thread; replaces a dialog that is still showing.
	 */
	public static void ShowWaitingDialog( Activity activity, String title, String message )
	{
		try
		{
			// Only the newest dialog is tracked, so one that is still showing is dismissed first
			// rather than left on screen with no reference to it.
			if ( waitingDialog != null && waitingDialog.isShowing( ) )
				waitingDialog.dismiss( );
			// The dialog is indeterminate and not cancelable, so only CloseWaitingDialog or the
			// next ShowWaitingDialog removes it.
			waitingDialog = ProgressDialog.show( activity, title, message, true, false );
		}
		catch ( Exception e )
		{
			ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
	}

	/**
	 * May be called from any thread: the dialog showing now is dismissed on the UI thread.
	 */
	public static void CloseWaitingDialog( )
	{
		try
		{
			// The dialog is captured now, so a dialog shown after this call and before the posted
			// close runs is not the one dismissed.
			final ProgressDialog dialog = waitingDialog;
			if ( dialog == null )
				return;
			Runnable close = new Runnable( )
			{
				@Override
				public void run( )
				{
					try
					{
						// The field is cleared only while it still holds this dialog; a newer
						// dialog shown in the meantime stays tracked.
						if ( waitingDialog == dialog )
							waitingDialog = null;
						if ( dialog.isShowing( ) )
							dialog.dismiss( );
					}
					catch ( Exception e )
					{
						ExceptionMsgPrintOut( e, new Object( )
						{
						}.getClass( ) );
					}
				}
			};
			// On the main thread the close runs at once; from any other thread it is posted to the
			// main looper.
			if ( Looper.myLooper( ) == Looper.getMainLooper( ) )
				close.run( );
			else
				new Handler( Looper.getMainLooper( ) ).post( close );
		}
		catch ( Exception e )
		{
			ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
	}

	/**
	 * The active network, or null when there is none.
	 */
	public static NetworkInfo IsNetworkAvailable( Context context )
	{
		try
		{
			// The caller gets null both when no network is active and when the lookup throws.
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
			return manager.getActiveNetworkInfo( );
		}
		catch ( Exception e )
		{
			ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
		return null;
	}

	/**
	 * The current locale as language and country, e.g. "de-DE".
	 */
	public static String GetLocaleLanguage( )
	{
		Locale locale = Locale.getDefault( );
		// A locale with no country gives a trailing dash, e.g. "en-".
		return locale.getLanguage( ) + "-" + locale.getCountry( );
	}

	/**
	 * Logs every uncaught exception, then hands it to the handler that was installed before.
	 */
	public static void EnableUncaughtExceptionHandler( Activity activity )
	{
		try
		{
			final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler( );
			// A second call while this class's handler is still the default returns early, so the
			// handler never chains onto itself.
			if ( previous != null && previous == uncaughtHandler )
				return;
			uncaughtHandler = new Thread.UncaughtExceptionHandler( )
			{
				@Override
				public void uncaughtException( Thread thread, Throwable ex )
				{
					Log_2.Print( 4, "Uncaught exception in " + thread.getName( ) + " : " + android.util.Log.getStackTraceString( ex ) );
					// Without a previous handler the exception is only logged.
					if ( previous != null )
						previous.uncaughtException( thread, ex );
				}
			};
			Thread.setDefaultUncaughtExceptionHandler( uncaughtHandler );
		}
		catch ( Exception e )
		{
			ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
	}

	/**
	 * The phone's Android ID, which stays the same across starts of the app.
	 */
	public static String GetDeviceUDID( Context context )
	{
		try
		{
			return Settings.Secure.getString( context.getContentResolver( ), Settings.Secure.ANDROID_ID );
		}
		catch ( Exception e )
		{
			ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
		return "";
	}

	/**
	 * A NUL-padded field as a String, cut at the first NUL and trimmed.
	 */
	public static String ExtTrim( byte[] data )
	{
		try
		{
			int length = 0;
			// Example: the bytes "cam1", a 0 and "x" give "cam1"; an array with no 0 is used
			// whole.
			while ( length < data.length && data[ length ] != 0 )
				length++;
			// The bytes are decoded with the platform's default charset.
			return new String( data, 0, length ).trim( );
		}
		catch ( Exception e )
		{
			ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
		return "";
	}

	public static String BytesToBase64( byte[] data )
	{
		// Base64.DEFAULT puts line breaks into long output, unlike the NO_WRAP encoding used for
		// snapshots.
		return Base64.encodeToString( data, Base64.DEFAULT );
	}

	/**
	 * The first IPv4 address of this phone that is not a loopback one, or "".
	 */
	public static String GetLocalIPv4Address( )
	{
		try
		{
			// Interfaces and addresses are visited in the order the system lists them, so with
			// several networks the result is whichever IPv4 address comes first.
			for ( NetworkInterface networkInterface : Collections.list( NetworkInterface.getNetworkInterfaces( ) ) )
			{
				for ( InetAddress address : Collections.list( networkInterface.getInetAddresses( ) ) )
				{
					if ( !address.isLoopbackAddress( ) && address instanceof Inet4Address )
						return address.getHostAddress( );
				}
			}
		}
		catch ( Exception e )
		{
			ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
		return "";
	}

	/**
	 * Text for an error code of the P2P library's IOTC (session) functions, as the tunnel treats
	 * it.
	 */
	public static String GetIOTCAPIErrorDescription( int code )
	{
		// Several codes share one text; the number is always appended so the cases can still be
		// told apart in logs.
		switch ( code )
		{
			case -10:
				return "UID not licensed (" + code + ")";
			case -12:
			case -19:
			case -24:
			case -90:
				return "device offline (" + code + ")";
			case -14:
				return "session slot not usable (" + code + ")";
			case -48:
				return "too many sessions on the device (" + code + ")";
			case -1:
			case -6:
			case -18:
			case -22:
				return "session failed (" + code + ")";
			default:
				return "IOTC error " + code;
		}
	}

	/**
	 * Text for an error code of the P2P library's AV (channel and stream) functions, as the
	 * tunnel treats it.
	 */
	public static String GetAVAPIErrorDescription( int code )
	{
		switch ( code )
		{
			case -20009:
			case -20024:
				return "wrong account or password (" + code + ")";
			case -20012:
				return "AV_ER_DATA_NOREADY: no data yet (" + code + ")";
			case -20013:
			case -20014:
				return "frame lost, waiting for a key frame (" + code + ")";
			case -20015:
			case -20016:
				return "session closed by the device or timed out (" + code + ")";
			case -20021:
				return "command not sent, device busy (" + code + ")";
			default:
				return "AV error " + code;
		}
	}

	/**
	 * The name of the method that encloses the given (anonymous) class, or the class name when
	 * there is none.
	 */
	public static String GetFunctionName( Class<?> where )
	{
		try
		{
			// An anonymous class made inside a method reports that method, one made inside a
			// constructor reports the constructor's class name, and any other class gives its full
			// name.
			Method method = where.getEnclosingMethod( );
			if ( method != null )
				return method.getName( );
			Constructor<?> constructor = where.getEnclosingConstructor( );
			if ( constructor != null )
				return constructor.getDeclaringClass( ).getSimpleName( );
			return where.getName( );
		}
		catch ( Exception e )
		{
			// A failure gives an empty name instead of an exception, since this runs while
			// logging.
			return "";
		}
	}

	/**
	 * Logs the exception with the class and method given by where; never throws.
	 */
	public static void ExceptionMsgPrintOut( Exception e, Class<?> where )
	{
		try
		{
			// where is an anonymous class made at the call site, so its name is the enclosing
			// class plus a $ index, and GetFunctionName adds the method.
			Log_2.Print( 4, "Exception in " + where.getName( ) + " / " + GetFunctionName( where ) + " : " + android.util.Log.getStackTraceString( e ) );
		}
		catch ( Exception ex )
		{
		}
	}
}
