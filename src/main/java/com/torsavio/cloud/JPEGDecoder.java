/*
 * Turns each complete JPEG frame into a Bitmap with BitmapFactory, keeps the newest one for
 * snapshots, and passes it to the bound callback tagged with this decoder's stream id.
 * BindCallback and Close only replace the callback reference. Decoding keeps no state besides the
 * last bitmap.
 */
package com.torsavio.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes each MJPEG frame, a whole JPEG picture, into a Bitmap itself and hands it to the callback; it
 * needs no demuxer buffer.
 */
public class JPEGDecoder extends AbstractObject.IVideoDecoder
{
	private AbstractObject.IVideoDataCallback	videoCallback			= null;
	private Bitmap				lastBitmap				= null;
	private int					streamId				= -1;

	public JPEGDecoder( int streamId )
	{
		// BitmapFactory decodes in software, so hardware acceleration is reported as unsupported.
		_IsSupportHWAcc = false;
		this.streamId = streamId;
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

	/**
	 * Frames put after Close are still decoded but reach no callback.
	 */
	@Override
	public void Close( )
	{
		videoCallback = null;
	}

	@Override
	public Bitmap GetSnapshot( )
	{
		try
		{
			Bitmap bitmap = lastBitmap;
			if ( bitmap != null )
				return bitmap.copy( bitmap.getConfig( ), true );
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
		return null;
	}

	/**
	 * Returns false when the data is no picture BitmapFactory can decode.
	 */
	@Override
	public boolean PutFrameData( int fmtType, byte[] data, int length, long timestamp, boolean isSync )
	{
		try
		{
			if ( data != null && length > 0 )
			{
				Bitmap bitmap = BitmapFactory.decodeByteArray( data, 0, length );
				if ( bitmap != null )
				{
					// Only a frame that decodes replaces the snapshot source. A corrupt frame
					// keeps the previous picture and returns false.
					lastBitmap = bitmap;
					if ( videoCallback != null )
						videoCallback.OnDecodedData( streamId, AVCodec.VCodecID_BITMAP, bitmap, 0, timestamp );
					return true;
				}
			}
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
}
