/*
 * Turns frames that FFMpegDemuxer has already decoded into Android bitmaps for a video callback.
 * resetDecoder hands the demuxer a fixed byte array sized for 1920x1080 at four bytes per pixel,
 * and the demuxer decodes video into it. PutFrameData does not decode the data it is given: under
 * the demuxer lock it checks whether the last decode succeeded, takes the demuxer's current size,
 * copies the array into a reused bitmap and passes that bitmap on. Stop and Close detach the array
 * from the demuxer.
 */
package com.torsavio.cloud;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class FFMpegDecoder extends AbstractObject.IVideoDecoder
{
	private AbstractObject.IVideoDataCallback	videoCallback			= null;
	private FFMpegDemuxer		demuxer					= null;
	private Bitmap				lastBitmap				= null;

	/**
	 * Owned here but written by the demuxer after SetDecodeBuffer; GetBitmap reads pixels from its
	 * start.
	 */
	private byte[]				frameBuffer 			= new byte[ 1920*1080*4 ];
	private int					streamId				= -1;
	private int					width					= 0;
	private int					height					= 0;
	private int					dataLength				= 0;
	private long				timestamp				= 0;
	private long				lastTime				= System.currentTimeMillis( );

	/**
	 * Set by WaitForKeyFrame; while it is set, PutFrameData drops frames whose sync flag is false.
	 */
	private boolean				waitingForKeyFrame		= false;

	public FFMpegDecoder( int streamId, FFMpegDemuxer demuxer, int width, int height )
	{
		try
		{
			_IsSupportHWAcc = false;
			this.streamId = streamId;
			resetDecoder( demuxer, width, height );
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
	}

	private boolean resetDecoder( FFMpegDemuxer demuxer, int width, int height )
	{
		try
		{
			// Detaches the array from any previous demuxer before the new one receives it, so the
			// old demuxer stops decoding into it.
			Stop( );
			this.demuxer = demuxer;
			this.width = width;
			this.height = height;
			if ( this.demuxer != null )
			{
				demuxer.SetDecodeBuffer( frameBuffer );

				Tools.Log_2.Print( 2, "Reset decoder OK" );
				return true;
			}
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
		Tools.Log_2.Print( 4, "Reset decoder FAIL" );
		return false;
	}

	@Override
	public boolean BindCallback( AbstractObject.IVideoDataCallback callback )
	{
		try
		{
			videoCallback = callback;
			return true;
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
		return false;
	}

	@Override
	public void Close( )
	{
		try
		{
			Stop( );
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
	}

	public Bitmap GetBitmap( byte[] data, int width, int height, Bitmap bitmap )
	{
		try
		{
			if ( data != null && data.length > 0 )
			{
				// A new bitmap is made only when none exists or its size differs; otherwise the
				// given bitmap is overwritten in place.
				if ( bitmap == null || bitmap.getWidth( ) != width || bitmap.getHeight( ) != height )
				{
					bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
				}
				// Copies rowBytes times height bytes from the start of data; for 1280x720 with
				// 5120-byte rows that is 3,686,400 bytes, which fits in the 8,294,400-byte frame
				// array.
				bitmap.copyPixelsFromBuffer( ByteBuffer.wrap( data, 0, bitmap.getRowBytes( ) * bitmap.getHeight( ) ) );
			}
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
		return bitmap;
	}

	@Override
	public Bitmap GetSnapshot( )
	{
		try
		{
			if ( lastBitmap != null )
				synchronized ( lastBitmap )
				{
					// Returns a mutable copy, so the caller's bitmap is not overwritten by later
					// frames.
					return lastBitmap.copy( lastBitmap.getConfig( ), true );
				}
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
		return null;
	}

	@Override
	public boolean PutFrameData( int fmtType, byte[] data, int length, long timestamp, boolean isSync )
	{
		try
		{
			if ( streamId >= 0 && demuxer != null && data != null && length > 0 )
			{
				dataLength = length;
				this.timestamp = timestamp;
				// The length and timestamp are recorded even when the frame is then dropped.
				if ( waitingForKeyFrame && isSync == false )
				{
					return false;
				}
				if ( frameBuffer != null )
					synchronized ( demuxer )
					{
						try
						{
							if ( demuxer.IsDecodeSuccess( ) )
								synchronized ( frameBuffer )
								{
									try
									{
										if ( videoCallback != null )
										{
											// Follows the demuxer's size, which the demuxer
											// updates from each successful decode.
											if ( demuxer._VideoWidth != width || demuxer._VideoHeight != height )
											{
												width = demuxer._VideoWidth;
												height = demuxer._VideoHeight;
												Tools.Log_2.Print( 3, "Resolution changing : " + width + "x" + height );
											}
											// The same bitmap object is reused and handed to the
											// callback each time, so a callback that keeps it will
											// see later frames.
											lastBitmap = GetBitmap( frameBuffer, width, height, lastBitmap );
											if ( lastBitmap != null )
												videoCallback.OnDecodedData( streamId, AVCodec.VCodecID_BITMAP, lastBitmap, 0, timestamp );
										}
									}
									catch ( Exception e )
									{
										Tools.ExceptionMsgPrintOut( e, new Object( )
										{
										}.getClass( ) );
									}
								}
						}
						catch ( Exception e )
						{
							Tools.ExceptionMsgPrintOut( e, new Object( )
							{
							}.getClass( ) );
						}
					}
			}
			// Reached by every frame that was not dropped, including when the guard above fails,
			// so the first sync frame, or any frame arriving with no stream id or demuxer, ends
			// the wait.
			waitingForKeyFrame = false;
			return true;
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
		return false;
	}

	@Override
	public boolean SetRender( Object render )
	{
		return false;
	}

	@Override
	public void Stop( )
	{
		try
		{
			if ( demuxer != null )
			{
				// Clears the demuxer's reference so it no longer decodes into frameBuffer; after
				// this, PutFrameData does nothing but return true.
				demuxer.SetDecodeBuffer( null );
				demuxer = null;
			}
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
	}

	public boolean WaitForKeyFrame( boolean flag )
	{
		try
		{
			waitingForKeyFrame = flag;
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
		// Returns false in every case; only the flag it sets has an effect.
		return false;
	}
}
