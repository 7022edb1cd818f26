/*
 * Plays raw PCM through one Android AudioTrack in streaming mode. The track and the mute flag are
 * static, so every instance shares them: building a new decoder closes whatever track an earlier
 * one opened, and muting through any instance affects all of them. The constructor stores the
 * format and calls initTrack, which maps channel count and bit depth to AudioFormat constants,
 * picks a buffer size and starts playback. PutFrameData then writes frames while the track is
 * playing and unmuted, and Close flushes, stops and releases the track.
 */
package com.torsavio.cloud;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class DefaultAudioDecoder extends AbstractObject.IAudioDecoder
{
	private AbstractObject.IAudioDataCallback	callback	= null;
	/**
	 * Static, so it is shared by every instance, and Close leaves it as it was.
	 */
	private static boolean		mute		= false;
	private static AudioTrack	audioTrack	= null;

	private int							sampleRate		= 0;
	private int							channels		= 0;
	private int							bitDepth		= 0;
	/**
	 * Chunk size for writes in PutFrameData; initTrack raises it to at least its computed size and
	 * also passes it to AudioTrack as the track's buffer size.
	 */
	private int							bufferSize		= 0;

	public DefaultAudioDecoder( int streamType, int sampleRate, int channels, int bitDepth, int bufferSize )
	{
		try
		{
			this.sampleRate = sampleRate;
			this.channels = channels;
			this.bitDepth = bitDepth;
			this.bufferSize = bufferSize;
			initTrack( );
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
	}

	private void initTrack( )
	{
		try
		{
			Tools.Log_2.Print( 2, "DefaultAudioDecoder Init : " + sampleRate + "/" + channels + "/" + bitDepth );
			// Channel counts other than 1 or 2, and bit depths other than 8 or 16, leave the value
			// -1, which getMinBufferSize and the AudioTrack constructor then receive.
			int ch = -1;
			switch ( this.channels )
			{
				case 1:
					ch = AudioFormat.CHANNEL_OUT_MONO;
					break;
				case 2:
					ch = AudioFormat.CHANNEL_OUT_STEREO;
					break;
			}
			int bit = -1;
			switch ( this.bitDepth )
			{
				case 8:
					bit = AudioFormat.ENCODING_PCM_8BIT;
					break;
				case 16:
					bit = AudioFormat.ENCODING_PCM_16BIT;
					break;
			}
			// Closes the shared track, which may have been opened by another instance, and loops
			// until Close has cleared it.
			while ( audioTrack != null )
			{
				Close( );
				Thread.sleep( 1 );
			}
			// The computed size only decides whether a track is created; a result of zero or less,
			// as when getMinBufferSize reports an error with a negative value, creates no track.
			int bufSize = 2 * AudioTrack.getMinBufferSize( sampleRate, ch, bit ) * ch * bit / 8;
			if ( bufSize > 0 )
			{
				Tools.Log_2.Print( 2, "DefaultAudioDecoder creating ..." );
				Tools.Log_2.Print( 2, "DefaultAudioDecoder buffer size : " + bufSize + "/" + bufferSize );
				// The caller's size is kept if larger and otherwise replaced, so a requested 0
				// becomes bufSize.
				if ( bufferSize < bufSize )
					bufferSize = bufSize;
				audioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, sampleRate, ch, bit, bufferSize, AudioTrack.MODE_STREAM );
				if ( audioTrack != null )
				{
					// The track is started at once, so PutFrameData, which writes only in the
					// playing state, accepts data right away.
					audioTrack.stop( );
					audioTrack.play( );
					Tools.Log_2.Print( 2, "DefaultAudioDecoder _AudioTrack play" );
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

	@Override
	public boolean BindCallback( AbstractObject.IAudioDataCallback callback )
	{
		try
		{
			this.callback = callback;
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
			if ( audioTrack != null )
			{
				byte[] buffer = new byte[ ]
				{ ( byte ) 0x80, ( byte ) 0x80, ( byte ) 0x80, ( byte ) 0x80, ( byte ) 0x80, ( byte ) 0x80, ( byte ) 0x80, ( byte ) 0x80, ( byte ) 0x80, ( byte ) 0x80, ( byte ) 0x80, ( byte ) 0x80, ( byte ) 0x80, ( byte ) 0x80, ( byte ) 0x80 };
				audioTrack.write( buffer, 0, buffer.length );
				audioTrack.flush( );
				audioTrack.pause( );
				audioTrack.stop( );
				audioTrack.release( );
				audioTrack = null;
			}
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
			// A track that fails to pause or stop is still released and dropped, so the wait for it
			// in initTrack ends.
			audioTrack.release( );
			audioTrack = null;
		}
	}

	@Override
	public boolean IsMute( )
	{
		return mute;
	}

	@Override
	public boolean PutFrameData( int fmtType, byte[] data, int length, long timestamp, boolean isSync )
	{
		// Only these codec ids are written; any other value returns false.
		switch ( fmtType )
		{
			case AVCodec.ACodecID_PCM_S8:
			case AVCodec.ACodecID_PCM_U8:
			case AVCodec.ACodecID_PCM_S16BE:
			case AVCodec.ACodecID_PCM_S16BEP:
			case AVCodec.ACodecID_PCM_U16PBE:
			case AVCodec.ACodecID_PCM_U16PLE:
				try
				{
					if ( audioTrack != null )
					{
						synchronized ( audioTrack )
						{
							try
							{
								// The track is checked again inside the lock. A muted or
								// non-playing track, or a length of zero, writes nothing, yet the
								// method still returns true below.
								if ( audioTrack != null && length > 0 && audioTrack.getPlayState( ) == AudioTrack.PLAYSTATE_PLAYING && mute == false )
								{
									// Writes the first length bytes in bufferSize chunks: with bufferSize
									// 4096, a length of 10000 goes out as 4096, 4096 and 1808 bytes.
									for ( int offset = 0; offset < length; offset += bufferSize )
									{
										// Each chunk is preceded by a flush, which discards
										// whatever earlier data has been queued but not yet
										// played.
										audioTrack.flush( );
										if ( offset > 0 )
											Thread.sleep( 1 );
										audioTrack.write( data, offset, ( bufferSize + offset > length ) ? ( length - offset ) : bufferSize );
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
						// True means only that a track existed, not that any data was written.
						return true;
					}
					return false;
				}
				catch ( Exception e )
				{
					Tools.ExceptionMsgPrintOut( e, new Object( )
					{
					}.getClass( ) );
				}
				break;
		}
		return false;
	}

	@Override
	public boolean SetMute( boolean flag )
	{
		try
		{
			Tools.Log_2.Print( 0, "DefaultAudioDecoder AudioTrack SetMute, /" + flag );
			// The static flag changes for every instance before the track is touched; with no
			// track the next call throws and false is returned, but the flag stays set.
			mute = flag;
			audioTrack.pause( );
			audioTrack.flush( );
			if ( mute )
				audioTrack.stop( );
			else
				audioTrack.play( );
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

}
