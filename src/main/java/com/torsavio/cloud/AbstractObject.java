/*
 * The outer class holds only the ID counter and groups the pipeline's base types as static nested
 * classes. Every callback draws its _ID from one synchronized counter, so the IDs are unique
 * within a process and rise in creation order. Defaults chain into each other: a video decoder's
 * Stop closes it, a tunnel's Release stops it, and the shorter StartStream forms call the
 * three-argument one. A tunnel that overrides only that one therefore changes all of them.
 */
package com.torsavio.cloud;

import android.graphics.Bitmap;

import org.json.JSONObject;

/**
 * Holds the base classes of the stream pipeline: a tunnel delivers raw data, a demuxer splits it
 * into frames, a decoder turns the frames into Bitmaps or PCM, and the data callbacks receive each
 * stage. A method is abstract where every subclass implements it; the others have defaults.
 */
public class AbstractObject
{
	/**
	 * Starts at 0 and is never reset, so the first ID is 1.
	 */
	private static int			lastID			= 0;

	/**
	 * Synchronized, so callbacks built at the same time on two threads never share a number: the
	 * first gets 1, the next 2.
	 */
	private static synchronized int newID( )
	{
		return ++lastID;
	}

	/**
	 * Base of all callbacks. Each instance gets its own _ID, and MetaClient adds and removes
	 * callbacks by that value.
	 */
	public static abstract class ICallback
	{
		/**
		 * Set when the callback is built and never changed.
		 */
		public final int		_ID				= newID( );
	}

	/**
	 * Adds nothing to ICallback; it is the type that BindCommandCallback takes.
	 */
	public static abstract class IJSONObjectCallback extends ICallback
	{
	}

	public static abstract class IFwUpdateCallback extends ICallback
	{
		/**
		 * Receives each firmware update progress report; RxTxUpdateFinish is 2 when done.
		 */
		protected abstract void OnResults( JSONObject results );
	}

	public static abstract class IVideoDataCallback extends ICallback
	{
		protected abstract boolean OnRawData( int channel, int fmtType, Object data, int length, long timestamp );

		protected abstract boolean OnDemuxData( int channel, int fmtType, Object data, int length, long timestamp, boolean isKeyFrame );

		/**
		 * fmtType 113 (AVCodec.VCodecID_BITMAP) brings a Bitmap in frame.
		 */
		protected abstract boolean OnDecodedData( int channel, int fmtType, Object frame, int length, long timestamp );

		protected abstract void OnProbeVideo( int channel, String codec, int width, int height );

		/**
		 * By default an error is not handled here, and the callback returns false.
		 */
		protected boolean OnError( int channel, int errorCode, String message )
		{
			return false;
		}
	}

	public static abstract class IAudioDataCallback extends ICallback
	{
		protected abstract boolean OnRawData( int channel, int fmtType, Object data, int length, long timestamp );

		protected abstract void OnProbeAudio( int channel, String codec, int sampleRate, int channels, int bitDepth, int profile );

		/**
		 * These defaults let an audio callback handle only raw data and the probe.
		 */
		protected boolean OnDemuxData( int channel, int fmtType, Object data, int length, long timestamp, boolean isKeyFrame )
		{
			return false;
		}

		protected boolean OnDecodedData( int channel, int fmtType, Object frame, int length, long timestamp )
		{
			return false;
		}

		protected boolean OnError( int channel, int errorCode, String message )
		{
			return false;
		}
	}

	/**
	 * As IVideoDataCallback, with the client's stream observer passed first.
	 */
	public static abstract class IVideoDataCallbackWithObserver extends ICallback
	{
		protected abstract boolean OnRawData( Object observer, int channel, int fmtType, Object data, int length, long timestamp );

		protected abstract boolean OnDemuxData( Object observer, int channel, int fmtType, Object data, int length, long timestamp, boolean isKeyFrame );

		protected abstract boolean OnDecodedData( Object observer, int channel, int fmtType, Object frame, int length, long timestamp );

		protected abstract void OnProbeVideo( Object observer, int channel, String codec, int width, int height );
	}

	/**
	 * As IAudioDataCallback, with the client's stream observer passed first.
	 */
	public static abstract class IAudioDataCallbackWithObserver extends ICallback
	{
		protected abstract boolean OnRawData( Object observer, int channel, int fmtType, Object data, int length, long timestamp );

		protected abstract void OnProbeAudio( Object observer, int channel, String codec, int sampleRate, int channels, int bitDepth, int profile );

		protected boolean OnDecodedData( Object observer, int channel, int fmtType, Object frame, int length, long timestamp )
		{
			return false;
		}
	}

	public static abstract class IDemuxer
	{
		/**
		 * False for demuxers that cannot detect the format, which MetaClient then forces.
		 */
		public boolean			_IsSupportFormatDetect	= true;

		public abstract boolean BindAudioCallback( IAudioDataCallback callback );

		public abstract boolean BindVideoCallback( IVideoDataCallback callback );

		public abstract void ForceVideoFormat( String codec, int width, int height );

		public abstract boolean PushRawData( int fmtType, byte[] data, int length, long timestamp );

		public abstract void Reset( );

		/**
		 * A demuxer that detects the audio format itself ignores a forced one.
		 */
		public void ForceAudioFormat( String codec, int sampleRate, int channels, int bitDepth, int profile )
		{
		}

		/**
		 * A demuxer holding no resources has nothing to release.
		 */
		public void Release( )
		{
		}
	}

	public static abstract class IVideoDecoder
	{
		/**
		 * False by default; IsHWDecode reports this field, so a subclass sets it instead of
		 * overriding.
		 */
		public boolean			_IsSupportHWAcc			= false;

		public abstract boolean BindCallback( IVideoDataCallback callback );

		public abstract void Close( );

		public abstract Bitmap GetSnapshot( );

		public abstract boolean PutFrameData( int fmtType, byte[] data, int length, long timestamp, boolean isKeyFrame );

		public abstract boolean SetRender( Object render );

		public boolean IsHWDecode( )
		{
			return _IsSupportHWAcc;
		}

		/**
		 * Called when new stream data comes: frames are dropped until the next key frame.
		 */
		public void Start( )
		{
			try
			{
				// An exception is printed, not thrown, so Start never fails its caller.
				WaitForKeyFrame( true );
			}
			catch ( Exception e )
			{
				Tools.ExceptionMsgPrintOut( e, new Object( )
				{
				}.getClass( ) );
			}
		}

		/**
		 * Releases the decoder; subclasses that can stop without closing override it.
		 */
		public void Stop( )
		{
			try
			{
				// After the default Stop the decoder is closed, not only paused.
				Close( );
			}
			catch ( Exception e )
			{
				Tools.ExceptionMsgPrintOut( e, new Object( )
				{
				}.getClass( ) );
			}
		}

		/**
		 * Decoders that can skip to a key frame override this.
		 */
		public boolean WaitForKeyFrame( boolean flag )
		{
			// By default there is no skipping, so Start has no effect.
			return false;
		}
	}

	public static abstract class IAudioDecoder
	{
		public abstract boolean BindCallback( IAudioDataCallback callback );

		public abstract void Close( );

		public abstract boolean IsMute( );

		public abstract boolean PutFrameData( int fmtType, byte[] data, int length, long timestamp, boolean isKeyFrame );

		public abstract boolean SetMute( boolean flag );

		/**
		 * Audio frames decode on their own, so new stream data needs no restart.
		 */
		public void Start( )
		{
		}
	}

	/**
	 * A connection to a device. Tunnels without commands or separate streams keep the defaults:
	 * their one stream runs from Start to Stop.
	 */
	public static abstract class ITunnel
	{
		public abstract boolean BindAudioCallback( IAudioDataCallback callback );

		public abstract boolean BindVideoCallback( IVideoDataCallback callback );

		public abstract boolean Start( );

		public abstract boolean Stop( );

		public boolean IsAlive( )
		{
			// A tunnel that does not override this never reports itself as alive.
			return false;
		}

		public Object GetBindingObject( )
		{
			return null;
		}

		public boolean Release( )
		{
			// Returns what Stop returns.
			return Stop( );
		}

		/**
		 * No tunnel here sends JSON command replies, so the callback is not kept.
		 */
		public boolean BindCommandCallback( IJSONObjectCallback callback )
		{
			// Returns false, which tells the caller the callback was not bound.
			return false;
		}

		public boolean SendCommand( int channel, String json )
		{
			return false;
		}

		public boolean SendCommand( int channel, byte[] data )
		{
			return false;
		}

		public boolean StartStream( int channel )
		{
			// The one-argument form resets the video buffer and leaves the I-frame index as it is.
			return StartStream( channel, true, false );
		}

		public boolean StartStream( int channel, boolean resetVideoBuffer, boolean activeResetIFrameIndex )
		{
			// With no separate stream to start, this counts as success.
			return true;
		}

		public boolean StartVideoStreamOnly( int channel, boolean resetVideoBuffer )
		{
			// Video-only starts the whole stream, with the I-frame index left as it is.
			return StartStream( channel, resetVideoBuffer, false );
		}

		public boolean StopStream( int channel )
		{
			// With nothing to stop, this counts as success.
			return true;
		}

		public boolean SetAVSync( boolean flag )
		{
			// By default no A/V sync is set, and false is returned.
			return false;
		}

		public boolean GetAVSync( )
		{
			return false;
		}
	}
}
