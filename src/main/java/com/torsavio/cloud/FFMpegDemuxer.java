/*
 * Wraps an AVCodec.FFMpeg instance that reads either a URL or file given at Reset, or raw stream
 * bytes pushed through PushRawData. Each Reset releases the previous instance and its thread,
 * clears all stream state and creates a new DemuxThread that is not yet running. Probing reads
 * stream info from FFMpeg, sizes the payload buffer, reports to the callbacks and starts the
 * thread, which then reads one packet about every millisecond. Each packet goes to the video or
 * audio callback by stream index, and video packets are also decoded into the buffer set by
 * SetDecodeBuffer, whose result FFMpegDecoder reads through IsDecodeSuccess and the public size
 * fields.
 */
package com.torsavio.cloud;

import org.json.JSONObject;

public class FFMpegDemuxer extends AbstractObject.IDemuxer
{
	private DemuxThread			demuxThread			= null;
	private AVCodec.FFMpeg		ffmpeg				= null;
	private AbstractObject.IVideoDataCallback	videoCallback		= null;
	private AbstractObject.IAudioDataCallback	audioCallback		= null;
	private int					streamId			= -1;
	private String				url					= "";
	private JSONObject			videoInfo			= null;
	private int					videoStreamIndex	= -1;
	/**
	 * Start position passed to CreateFFMpeg; the constructors pass -1 unless given startSeconds,
	 * and the no-argument Reset passes 0.
	 */
	private int					startOffset			= 0;
	/**
	 * Public so FFMpegDecoder can follow resolution changes; set by probing and by each successful
	 * decode.
	 */
	public int					_VideoWidth			= 0;
	public int					_VideoHeight		= 0;
	public int					_VideoCodecID		= 0;
	public int					_VideoDuration		= 0;
	private JSONObject			audioInfo			= null;
	private int					audioStreamIndex	= -1;
	private int					sampleRate			= 0;
	private int					channels			= 0;
	private int					bitsPerSample		= 0;
	private int					audioCodecId		= 0;
	/**
	 * Last non-negative timestamps pushed for each kind; every packet of that kind is sent with
	 * this value, or with 0 when it is not positive.
	 */
	private long				videoPts			= 0;
	private long				audioPts			= 0;
	/**
	 * Receives each packet's payload, audio as well as video, and is grown by whichever probe
	 * needs more room.
	 */
	private byte[]				videoBuffer			= null;
	/**
	 * Supplied by the decoder; while it is null no video is decoded, but packets still reach the
	 * callbacks.
	 */
	private byte[]				decodeBuffer		= null;
	/**
	 * Result of the latest video decode; it keeps its value while non-video packets are read.
	 */
	private boolean				decodeSuccess		= false;
	private long				timestampCache		= 0;

	public FFMpegDemuxer( int streamId )
	{
		try
		{
			this.streamId = streamId;
			// An empty url selects pushed data, which Reset logs as live.
			Reset( "", -1 );
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
	}

	public FFMpegDemuxer( int streamId, int startSeconds )
	{
		try
		{
			this.streamId = streamId;
			Reset( "", startSeconds );
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
	}

	public FFMpegDemuxer( int streamId, String url )
	{
		try
		{
			this.streamId = streamId;
			Reset( url, -1 );
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
	}

	@Override
	public boolean BindAudioCallback( AbstractObject.IAudioDataCallback callback )
	{
		try
		{
			audioCallback  = callback;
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
	public boolean BindVideoCallback( AbstractObject.IVideoDataCallback callback )
	{
		try
		{
			videoCallback  = callback;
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
	public void ForceVideoFormat( String format, int width, int height )
	{
		if ( ffmpeg == null )
			return;
		try
		{
			ffmpeg.ForceDecoder( format, width, height );
			Tools.Log_2.Print( 2, "Force Video Format : " + format + " -> " + width + "x" + height );
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
	}

	public AVCodec.FFMpeg GetFFMpeg( )
	{
		try
		{
			return ffmpeg;
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
		return null;
	}

	public boolean IsDecodeSuccess( )
	{
		return decodeSuccess;
	}

	@Override
	public boolean PushRawData( int fmtType, byte[] data, int length, long timestamp )
	{
		try
		{
			if ( ffmpeg == null )
				return false;
			// readOnePacket below takes this same lock again, which Java allows because monitors
			// are reentrant.
			synchronized ( ffmpeg )
			{
				// Data that the FFMpeg instance does not accept returns false, with no probe or
				// packet read.
				if ( ffmpeg.PutStreamRawData( data, length ) > 0 )
				{
					// Bit 0x80 of fmtType marks audio and a clear bit marks video. Each stream is
					// probed until its info is found, then never again.
					if ( ( fmtType & 0x80 ) == 0 && videoInfo == null )
					{
						videoInfo = probeVideoInfo( );
					}
					if ( ( fmtType & 0x80 ) == 0x80 && audioInfo == null )
					{
						audioInfo = probeAudioInfo( );
					}
					if ( ( fmtType & 0x80 ) == 0 && timestamp >= 0 )
					{
						videoPts = timestamp;
					}
					if ( ( fmtType & 0x80 ) == 0x80 && timestamp >= 0 )
					{
						audioPts = timestamp;
					}
					// Each accepted push also reads one packet, alongside the thread's own reads
					// once the thread runs.
					readOnePacket( );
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
	public void Release( )
	{
		try
		{
			if ( demuxThread != null )
			{
				// Clearing the thread's field ends its loop; join waits at most 100 ms, and the
				// FFMpeg instance is released after that wait whether or not the thread has
				// finished.
				demuxThread.demuxer = null;
				demuxThread.join( 100 );
			}
			if(ffmpeg != null)
			{
				ffmpeg.Release( );
			}
			demuxThread = null;
			ffmpeg = null;
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
	}

	@Override
	public void Reset( )
	{
		try
		{
			// Reopens the same url at offset 0, where the constructors pass -1.
			Reset( url, 0 );
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
	}

	public void Reset( String url, int startSeconds )
	{
		try
		{
			// A null url throws here and the exception is only logged.
			Tools.Log_2.Print( 2, "FFMpegDemuxer Reset : " + ( url.length( ) > 0 ? url : "Live" ) );
			Release( );
			this.url = url;
			this.startOffset = startSeconds;
			ffmpeg = AVCodec.CreateFFMpeg( this.url, startOffset );
			// The lock is on the newly created instance.
			synchronized ( ffmpeg )
			{
				try
				{
					videoStreamIndex = -1;
					_VideoWidth = 0;
					_VideoHeight = 0;
					_VideoCodecID = 0;
					audioStreamIndex = -1;
					sampleRate = 0;
					channels = 0;
					bitsPerSample = 0;
					audioCodecId = 0;
					videoInfo = null;
					audioInfo = null;
					decodeSuccess = false;
					if(demuxThread != null)
						demuxThread.demuxer = null;
					// The new thread is not started here; the first successful probe starts it.
					demuxThread = new DemuxThread( );
					demuxThread.demuxer = this;
					// a file or URL is read by the demuxer itself, with no data pushed, so it is probed here
					if ( url.length( ) > 0 )
						videoInfo = probeVideoInfo( );
					Tools.Log_2.Print( 2, "Reset FFMpegDemuxer Success" );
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

	private boolean readAndDecode( boolean skipNP )
	{
		try
		{
			if ( ffmpeg == null )
				return false;
			// Nothing is read until video info exists, even when audio info has already been
			// found.
			if ( videoInfo == null )
				return false;
			synchronized ( ffmpeg )
			{
				// The returned value is a packet handle that is used again for the payload and the
				// decode; zero or less means there is no packet.
				long packet = ffmpeg.ReadPacket( 0, false, skipNP );
				if ( packet > 0 && videoBuffer != null )
				{
					long[] packetInfo = new long[ 16 ];
					// As used below, packetInfo[0] holds the packet's stream index and
					// packetInfo[4] is positive for a key frame.
					int packetSize = ffmpeg.ReadPacketPayload( packet, packetInfo, videoBuffer );
					if ( packetInfo[ 4 ] > 0 )
					{
						Tools.Log_2.Print( 0, "Key frame : " + packetSize );
					}
					if ( packetSize > 0 && packetInfo[ 0 ] == videoStreamIndex && videoCallback != null )
					{
						videoCallback.OnDemuxData( streamId, _VideoCodecID, videoBuffer, packetSize, videoPts > 0 ? videoPts : 0, packetInfo[ 4 ] > 0 );
					}
					if ( packetSize > 0 && packetInfo[ 0 ] == audioStreamIndex && audioCallback != null )
					{
						// Audio packets are always sent with the key-frame flag false.
						audioCallback.OnDemuxData( streamId, audioCodecId, videoBuffer, packetSize, audioPts > 0 ? audioPts : 0, false );
					}
					// Only video packets are decoded; audio payloads are only handed to the
					// callback.
					if ( packetSize > 0 && packetInfo[ 0 ] == videoStreamIndex && decodeBuffer != null )
					{
						int[] decodeInfo = new int[ 16 ];
						try
						{
							//如果解码成功，解码后的数据已经放到传进去的数组中
							if ( ffmpeg != null )
							{
								decodeSuccess = ffmpeg.DecodePacket( packet, decodeInfo, decodeBuffer ) > 0;
							}
							if ( decodeSuccess )
							{
								// A size of zero from the decoder keeps the previous value.
								if ( decodeInfo[ 0 ] > 0 )// width
									_VideoWidth = decodeInfo[ 0 ];
								if ( decodeInfo[ 1 ] > 0 )// height
									_VideoHeight = decodeInfo[ 1 ];
							}
							Tools.Log_2.Print( 0, "IsDecodeSuccess : " + decodeSuccess );
						}
						catch ( Exception e )
						{
							Tools.ExceptionMsgPrintOut( e, new Object( )
							{
							}.getClass( ) );
						}
					}
					// True whenever a packet was read, whether or not it matched a stream or
					// decoded.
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

	private boolean readOnePacket( )
	{
		try
		{
			return readAndDecode( false );
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
		return false;
	}

	public boolean SetDecodeBuffer( byte[] decodeBuffer )
	{
		try
		{
			this.decodeBuffer = decodeBuffer;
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

	public void SetVideoParserEnable( boolean flag )
	{
		if ( ffmpeg == null )
			return;
		try
		{
			ffmpeg.SetVideoParserEnable( flag );
			Tools.Log_2.Print( 2, "SetVideoParserEnable : " + flag );
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
	}

	private JSONObject probeVideoInfo( )
	{
		try
		{
			if ( ffmpeg == null )
				return null;
			Tools.Log_2.Print( 2, "TryToGetVideoStreamInfo Start" );
			JSONObject info = ffmpeg.GetVideoStreamInfo( );
			if ( info != null )
			{
				_VideoWidth = info.optInt( "width", 0 );
				_VideoHeight = info.optInt( "height", 0 );
				// Both sizes must be positive; otherwise the probe fails, and with pushed data it
				// is tried again on the next video push.
				if ( _VideoWidth > 0 && _VideoHeight > 0 )
				{
					// Four bytes per pixel, so 1920x1080 needs 8,294,400 bytes; the buffer only
					// ever grows.
					int videoBufSize = _VideoWidth * _VideoHeight * 4;
					//分析结果
					String codecName = info.optString( "codec", "" );
					int index = info.optInt( "index", -1 );
					int frameCount = info.optInt( "frame_count", -1 );
					int baseNum = info.optInt( "base_num", -1 );
					int baseDen = info.optInt( "base_den", -1 );
					if ( videoBuffer == null || videoBuffer.length < videoBufSize )
					{
						videoBuffer = new byte[ videoBufSize ];
					}
					// The callback hears of the stream before the thread starts reading packets.
					if ( videoCallback != null )
					{
						videoCallback.OnProbeVideo( streamId, codecName, _VideoWidth, _VideoHeight );
					}
					// The isAlive check keeps a running thread from being started twice; the audio
					// probe makes the same check.
					if(!demuxThread.isAlive( ))
						demuxThread.start( );
					videoStreamIndex = index;
					_VideoCodecID = AVCodec.GetCodecID( codecName );
					// Zero unless base_num is positive; base_num / base_den is the frame rate, e.g.
					// frame_count 300, base_num 25 and base_den 1 give 12 seconds.
					_VideoDuration = baseNum > 0 ? frameCount * baseDen / baseNum : 0;
					videoInfo = info;
					Tools.Log_2.Print( 2, "Codec : " + videoInfo.toString( ) );
					Tools.Log_2.Print( 2, "Codec : " + codecName + " / " + videoStreamIndex + " -> " + _VideoWidth + "x" + _VideoHeight );
					return videoInfo;
				}
			}
			Tools.Log_2.Print( 2, "TryToGetVideoStreamInfo Fail" );
		}
		catch ( Exception e )
		{
			Tools.ExceptionMsgPrintOut( e, new Object( )
			{
			}.getClass( ) );
		}
		return null;
	}

	private JSONObject probeAudioInfo( )
	{
		if ( ffmpeg == null )
			return null;
		try
		{
			JSONObject info = ffmpeg.GetAudioStreamInfo( );
			if ( info != null )
			{
				sampleRate = info.optInt( "samplerate", 0 );
				channels = info.optInt( "channels", 0 );
				bitsPerSample = info.optInt( "bits", 0 );
				// All three values must be positive, or the probe fails and is tried again on the
				// next audio push.
				if ( sampleRate > 0 && channels > 0 && bitsPerSample > 0 )
				{

					// One second of PCM: 44100 Hz, 2 channels and 16 bits give 176,400 bytes,
					// which can grow the shared payload buffer.
					int audioBufSize = sampleRate * channels * bitsPerSample / 8;
					//分析结果
					String codecName = info.optString( "codec", "" );
					// A missing index defaults to 0 here, where the video index defaults to -1.
					audioStreamIndex = info.optInt( "index", 0 );
					audioCodecId = AVCodec.GetCodecID( codecName );
					audioInfo = info;
					if ( videoBuffer == null || videoBuffer.length < audioBufSize )
					{
						videoBuffer = new byte[ audioBufSize ];
					}
					Tools.Log_2.Print( 2, "Codec : " + codecName + " -> " + sampleRate + "/" + channels + "/" + bitsPerSample );
					int bytesPerSecond = sampleRate * channels * bitsPerSample / 8;
					// A quarter of one second's bytes, so 176,400 gives 44,100.
					int samplesPerFrame = bytesPerSecond / 4;
					if ( audioCallback != null )
					{
						audioCallback.OnProbeAudio( streamId, codecName, sampleRate, channels, bitsPerSample, samplesPerFrame );
					}
					if(!demuxThread.isAlive( ))
						demuxThread.start( );
					return audioInfo;
				}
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

	private class DemuxThread extends Thread
	{
		private FFMpegDemuxer demuxer = null;

		@Override
		public void run( )
		{
			try
			{
				// Runs until Release or Reset clears this field; exceptions from a read are
				// swallowed, so the loop keeps going.
				while ( demuxer != null )
				{
					try
					{
						// The 1 ms sleep paces the loop, and readOnePacket also waits for the
						// FFMpeg lock whenever a push holds it.
						Thread.sleep( 1 );
						if ( demuxer != null )
							demuxer.readOnePacket( );
					}
					catch ( Exception e )
					{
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
}
