/*
 * Wraps two native libraries, loaded once by the static initializer, behind a codec-name table and
 * two inner classes. FFMpeg opens a media source through native calls and reads, decodes and
 * describes its packets. Speex holds an echo-cancel and noise-suppression handle. Both inner
 * classes are non-static, so the factories build them on the single instance created after the
 * libraries load, and each factory returns null if construction throws. FFMpeg frees its native
 * handles in Release, which finalize also runs, and Speex frees its handle in Close; exceptions
 * are logged through Tools and turned into default return values.
 */
package com.torsavio.cloud;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AVCodec {
	/**
	 * Codec IDs split at CodecType_MASK (0x80): video IDs sit below it, from 0x01 up to
	 * VCodecID_BITMAP = 0x70 + 0x01 = 0x71, and audio IDs start at 0x80, so PCM_S16BE is 0x84 and
	 * AC3 is 0x94; -1 marks a name GetCodecID does not match.
	 */
	public static final int		AVCodecID_Unknown	= -1;
	public static final int		CodecType_MASK		= 0x80;
	public static final int		VCodecID_FLAG		= 0x0;
	public static final int		VCodecID_MJPG		= VCodecID_FLAG + 0x01;
	public static final int		VCodecID_M4V		= VCodecID_FLAG + 0x02;
	public static final int		VCodecID_H264		= VCodecID_FLAG + 0x03;
	public static final int		VCodecID_H265		= VCodecID_FLAG + 0x04;
	public static final int		VCodecID_FLV		= VCodecID_FLAG + 0x05;
	public static final int		VCodecID_VP6		= VCodecID_FLAG + 0x22;
	public static final int		VCodecID_VP7		= VCodecID_FLAG + 0x25;
	public static final int		VCodecID_VP8		= VCodecID_FLAG + 0x26;
	public static final int		VCodecID_VP9		= VCodecID_FLAG + 0x27;
	public static final int		VCodecID_IMAGE		= CodecType_MASK - 0x10;
	public static final int		VCodecID_BITMAP		= VCodecID_IMAGE + 0x01;
	public static final int		ACodecID_FLAG		= CodecType_MASK;
	public static final int		ACodecID_PCM_S8		= ACodecID_FLAG + 0x00;
	public static final int		ACodecID_PCM_U8		= ACodecID_FLAG + 0x01;
	public static final int		ACodecID_PCM_S8P	= ACodecID_FLAG + 0x02;
	public static final int		ACodecID_PCM_S16BE	= ACodecID_FLAG + 0x04;
	public static final int		ACodecID_PCM_S16BEP	= ACodecID_FLAG + 0x05;
	public static final int		ACodecID_PCM_U16PBE	= ACodecID_FLAG + 0x06;
	public static final int		ACodecID_PCM_U16PLE	= ACodecID_FLAG + 0x07;
	public static final int		ACodecID_MP3		= ACodecID_FLAG + 0x11;
	public static final int		ACodecID_AAC		= ACodecID_FLAG + 0x12;
	public static final int		ACodecID_OGG		= ACodecID_FLAG + 0x13;
	public static final int		ACodecID_AC3		= ACodecID_FLAG + 0x14;

	private static AVCodec		instance;

	static {
		// Runs once when the class is first used, before any factory can run; an Exception from
		// either load is logged, and the instance is still created.
		try {
			System.loadLibrary("ffmpeg3");
			System.loadLibrary("speex3");
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
		instance = new AVCodec();
	}

	/**
	 * If the native open throws, the constructor logs it and the returned object keeps handle 0,
	 * which most later calls check for; null comes back only when the constructor itself throws.
	 */
	public static FFMpeg CreateFFMpeg(String outputPath) {
		try {
			return instance.new FFMpeg(outputPath, -1);
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
		return null;
	}

	public static FFMpeg CreateFFMpeg(String outputPath, int overwriteFlag) {
		try {
			return instance.new FFMpeg(outputPath, overwriteFlag);
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
		return null;
	}

	public static Speex CreateSpeex(int frameSize, int lenFrame, int sampleRate) {
		try {
			return instance.new Speex(frameSize, lenFrame, sampleRate);
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
		return null;
	}

	/**
	 * Matches the lower-cased name against fixed aliases in order. For example, "AVC" becomes
	 * "avc" and returns VCodecID_H264 (0x03), while "pcm_16bits" returns ACodecID_PCM_U16PBE
	 * (0x86). Null, empty or unmatched names return AVCodecID_Unknown.
	 */
	public static int GetCodecID(String strValue) {
		try {
			if (strValue != null && strValue.length() > 0) {
				strValue = strValue.toLowerCase();
				if (strValue.equals("mjpg") || strValue.equals("mjpeg") || strValue.equals("mpjpeg"))
					return VCodecID_MJPG;
				if (strValue.equals("mp4") || strValue.equals("m4v") || strValue.equals("mpeg4") || strValue.equals("divx"))
					return VCodecID_M4V;
				if (strValue.equals("h264") || strValue.equals("avc"))
					return VCodecID_H264;
				if (strValue.equals("hevc") || strValue.equals("h265"))
					return VCodecID_H265;
				if (strValue.equals("flv1") || strValue.equals("flv"))
					return VCodecID_FLV;

				if (strValue.equals("vp6"))
					return VCodecID_VP6;
				if (strValue.equals("vp7"))
					return VCodecID_VP7;
				if (strValue.equals("vp8"))
					return VCodecID_VP8;
				if (strValue.equals("vp9"))
					return VCodecID_VP9;

				if (strValue.equals("pcm_s8"))
					return ACodecID_PCM_S8;
				if (strValue.equals("pcm_s8_planar"))
					return ACodecID_PCM_S8P;
				if (strValue.equals("pcm_u8") || strValue.equals("pcm_8bits"))
					return ACodecID_PCM_U8;
				if (strValue.equals("pcm_s16be"))
					return ACodecID_PCM_S16BE;
				if (strValue.equals("pcm_s16be_planar"))
					return ACodecID_PCM_S16BEP;
				if (strValue.equals("pcm_u16be") || strValue.equals("pcm_16bits"))
					return ACodecID_PCM_U16PBE;
				if (strValue.equals("pcm_u16le"))
					return ACodecID_PCM_U16PLE;

				if (strValue.equals("mp3"))
					return ACodecID_MP3;
				if (strValue.equals("aac"))
					return ACodecID_AAC;
				if (strValue.equals("ogg"))
					return ACodecID_OGG;
				if (strValue.equals("ac3"))
					return ACodecID_AC3;
			}
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {
			}.getClass());
		}
		return AVCodecID_Unknown;
	}

	/**
	 * Owns the native read source in _streamR, opened by the constructor; most methods pass that
	 * handle to native code and return 0, -1 or null instead when it is zero or the call throws.
	 */
	public class FFMpeg {
		private long		_streamW		= 0;
		private long		_streamR		= 0;
		private long		_streamTrans	= 0;
		private long		_streamRead		= 0;
		/**
		 * Caches: the two arrays hold the native codec and format lists, and the two objects hold
		 * the "vstream" and "astream" parts of the stream-info reply; each is filled on its first
		 * successful request.
		 */
		private JSONArray	_arrFormat;
		private JSONArray	_arrCodec;
		private JSONObject	_jsonVInfo;
		private JSONObject	_jsonAInfo;

		private boolean		_isOpenedFormat	= false;
		private boolean		_isStream		= false;
		private boolean		_isRTPFormat	= false;
		private boolean		_isRAWFormat	= false;
		private String		_strDecCodec	= "";
		private String		_strDecFormat	= "";

		public class VideoEncodeInfo {
			public String	_codec		= "";
			public int		_w			= 0;
			public int		_h			= 0;
			public int		_gop		= 0;
			public int		_bitrate	= 0;
			public int		_fps		= 0;
		}

		private VideoEncodeInfo	_encoderInfo	= new VideoEncodeInfo();

		/**
		 * Same steps as the two-argument constructor with flag -1, but run while holding this
		 * object's lock, the same lock Release takes.
		 */
		public FFMpeg(String path) {
			try {
				synchronized (this) {
					// initial ffmpeg library
					this.jniInit();

					// create stream source
					int intOverWriteFlag = -1;
					_streamR = this.jniCreateSource(path, intOverWriteFlag);

					if (path != null && path.length() > 0)
						this.GetVideoStreamInfo();
				}
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}

		/**
		 * The library is initialized before the source is created, and the info query needs the
		 * handle the source returns. A null or empty path skips the query, so both info caches
		 * stay empty until asked for.
		 */
		public FFMpeg(String path, int overwriteFlag) {
			try {
				// initial ffmpeg library
				this.jniInit();

				// create stream source
				_streamR = this.jniCreateSource(path, overwriteFlag);

				if (path != null && path.length() > 0)
					this.GetVideoStreamInfo();
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}

		/**
		 * Decodes one caller-supplied payload for the given stream index, passing its full length.
		 * Returns the native result, or 0 when there is no source, either buffer is null, or the
		 * call throws.
		 */
		public int DecodePacket(int streamIndex, byte[] pktPayload, byte[] pktOutput) {
			// input : raw packet payload
			try {
				if (_streamR != 0 && pktPayload != null && pktOutput != null) {
					return this.jniDecodePacket2(_streamR, streamIndex, pktPayload, pktPayload.length, pktOutput);
				}
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return 0;
		}

		public int DecodePacket(long pkt, int[] decoded, byte[] pktOutput) {
			// input : packet object
			try {
				// if pkt is NULL, auto read next packet from source
				if (pkt == 0)
					pkt = this.ReadPacket(-1, false, false);

				// Returns 0 without decoding when the handle is not positive, no packet was
				// obtained, or pktOutput is null.
				if (_streamR > 0 && pkt != 0 && pktOutput != null) {
					return this.jniDecodePacket(_streamR, pkt, decoded, pktOutput);
				}
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return 0;
		}

		public void ForceDecoder(String codecName, int profile, int options) {
			try {
				this.jniForceDecoder(_streamR, codecName, profile, options);
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}

		/**
		 * Shares its native query with GetVideoStreamInfo: one call parses the UTF-8 JSON reply
		 * and fills both caches, so after either method succeeds, the other returns its cached
		 * part. If the reply has no "astream" object, the cache stays null and each later call
		 * queries again.
		 */
		public JSONObject GetAudioStreamInfo() {
			try {
				// get audio stream info
				if (_streamR > 0 && _jsonAInfo == null) {
					byte[] jsonBytes = this.jniGetStreamInfo(_streamR);
					if (jsonBytes != null) {
						JSONObject jsonRet = new JSONObject(new String(jsonBytes, "UTF-8"));
						_jsonVInfo = jsonRet.optJSONObject("vstream");
						_jsonAInfo = jsonRet.optJSONObject("astream");
					}
				}

				// return audio stream info
				if (_jsonAInfo != null)
					return _jsonAInfo;
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return null;
		}

		/**
		 * The native list is parsed once and logged at level 2. If parsing throws, the cache stays
		 * null, null is returned and the next call tries again; GetSupportFormats follows the same
		 * pattern.
		 */
		public JSONArray GetSupportCodec() {
			try {
				if (_arrCodec == null) {
					_arrCodec = new JSONArray(this.jniGetSupportCodec());
					Tools.Log_2.Print(2, "FFMpeg support codec : " + _arrCodec.toString());
				}
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return _arrCodec;
		}

		public JSONArray GetSupportFormats() {
			try {
				if (_arrFormat == null) {
					_arrFormat = new JSONArray(this.jniGetSupportFormats());
					Tools.Log_2.Print(2, "FFMpeg support formats : " + _arrFormat.toString());
				}
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return _arrFormat;
		}

		public int GetVideoStreamID() {
			try {
				int sID = 0;
				if (_streamR != 0)
					sID = this.jniGetVideoStreamID(_streamR);
				return sID;
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return 0;
		}

		/**
		 * The constructors call this, so for a non-empty path the first query happens at creation.
		 * A missing "vstream" leaves the video cache null, and later calls then query again.
		 */
		public JSONObject GetVideoStreamInfo() {
			try {
				// get video stream info
				if (_streamR > 0 && _jsonVInfo == null) {
					byte[] jsonBytes = this.jniGetStreamInfo(_streamR);
					if (jsonBytes != null) {
						JSONObject jsonRet = new JSONObject(new String(jsonBytes, "UTF-8"));
						_jsonVInfo = jsonRet.optJSONObject("vstream");
						_jsonAInfo = jsonRet.optJSONObject("astream");
					}
				}

				// return video stream info
				if (_jsonVInfo != null)
					return _jsonVInfo;
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return null;
		}

		public boolean GuessOutputFormat(String outFile) {
			// input : output stream/file path
			// return : true once the format flags are set
			try {
				// network stream url
				if (outFile.startsWith("rtsp") || outFile.startsWith("http")) {
					_isRAWFormat = false;
					_isRTPFormat = true;
					_isStream = true;
				}
				else {
					_isRTPFormat = false;
					if (outFile.toLowerCase().endsWith(".avi")) {
						_isRAWFormat = true;
						_isStream = false;
					}
					else if (outFile.toLowerCase().endsWith(".mp4")) {
						_isRAWFormat = true;
						_isStream = true;
					}
					else if (outFile.toLowerCase().endsWith(".flv")) {
						_isRAWFormat = false;
						_isStream = true;
					}
					else if (outFile.toLowerCase().endsWith(".h264")) {
						_isRAWFormat = true;
						_isStream = false;
					}
					else if (outFile.toLowerCase().endsWith(".bin")) {
						_isRAWFormat = true;
						_isStream = false;
					}
					else {
						_isRAWFormat = false;
						_isStream = false;
					}
				}
				_isOpenedFormat = true;
				return true;
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return false;
		}

		/**
		 * Feeds dataSize bytes of the caller's buffer into the native source. Returns -1 when
		 * there is no source or the call throws, and the native result otherwise.
		 */
		public int PutStreamRawData(byte[] pktPayload, int dataSize) {
			// input : raw data
			try {
				int intVal = -1;
				if (_streamR != 0)
					intVal = jniPutStreamRawData(_streamR, pktPayload, dataSize);
				return intVal;
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return -1;
		}

		public long ReadPacket(int streamID, boolean outRaw, boolean outContainer) {
			// return : the pointer of object of packet
			try {
				long pointer = 0;
				if (_streamR != 0)
					pointer = this.jniReadPacket(_streamR, streamID, outRaw, outContainer);
				return pointer;
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return 0;
		}

		/**
		 * Only pointers above zero with a non-null buffer reach native code; -100 stands for both
		 * rejected input and a thrown exception.
		 */
		public int ReadPacketPayload(long pktPointer, long[] pts, byte[] pktPayload) {
			// input : pointer of packet object and the buffer
			if (pktPointer > 0 && pktPayload != null) {
				try {
					return this.jniReadPacketData(pktPointer, pts, pktPayload);
				}
				catch (Exception e) {
					Tools.ExceptionMsgPrintOut(e, new Object() {
					}.getClass());
					return -100;
				}
			}
			return -100;
		}

		/**
		 * Frees each non-zero handle, then zeroes all four under the lock. A second call,
		 * including the one from finalize, therefore frees nothing again, and later reads see
		 * handle 0 and return their defaults.
		 */
		public void Release() {
			try {
				synchronized (this) {
					// free native ffmpeg objects
					if (_streamR != 0)
						this.jniReleaseObject(_streamR);
					if (_streamW != 0)
						this.jniReleaseObject(_streamW);

					if (_streamTrans != 0)
						this.jniReleaseObject(_streamTrans);
					if (_streamRead != 0)
						this.jniReleaseObject(_streamRead);
					_streamR = _streamW = _streamTrans = _streamRead = 0;
				}
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}

		public void SetVideoParserEnable(boolean enabled) {
			try {
				this.jniSetVideoParserEnable(_streamR, enabled);
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}

		@Override
		protected void finalize() {
			this.Release();
		}

		// native method
		private native void jniInit();

		private native long jniCreateSource(String source, int overwriteFlag);

		private native int jniDecodePacket(long streamSrc, long pkt, int[] decoded, byte[] pktOutput);

		// decode raw data packet
		private native int jniDecodePacket2(long streamSrc, int streamIndex, byte[] pktPayload, int dataSize, byte[] pktOutput);

		// force decoder selected to decode stream
		private native void jniForceDecoder(long streamR, String codecName, int profile, int options);

		private native String jniGetSupportCodec();

		private native String jniGetSupportFormats();

		private native byte[] jniGetStreamInfo(long stream);

		private native int jniGetAudioStreamID(long stream);

		private native int jniGetVideoStreamID(long stream);

		private native long jniReadPacket(long stream, int streamID, boolean outRaw, boolean outContainer);

		// copy packet data into the buffer
		private native int jniReadPacketData(long pkt, long[] pts, byte[] pktPayload);

		// release objects of ffmpeg packet, source, etc...
		private native boolean jniReleaseObject(long pointer);

		// write input stream as raw data into packet
		private native int jniPutStreamRawData(long stream, byte[] pktPayload, int dataSize);

		// enable or disable the video parser
		private native void jniSetVideoParserEnable(long stream, boolean enabled);

		// for TEST
		public native String jniTest();
	}

	/**
	 * Wraps one native echo-cancel handle with two ways of feeding far-end audio.
	 * PutPlaybackBuffer hands each playback frame straight to native code for CancelEcho.
	 * PutPlaybackBufferAdv queues frames in _spxAEC_Ref, and CacelEchoAdv pairs them with captured
	 * frames, oldest first.
	 */
	public class Speex {
		/**
		 * Stays -1 until jniInitAudioAEC returns; a negative result is kept as it is and passed to
		 * every later native call.
		 */
		private int					_handle		= -1;

		private ArrayList<short[]>	_spxAEC_Ref	= new ArrayList<short[]>();

		public Speex(int frameSize, int lenFrame, int sampleRate) {
			try {
				_handle = this.jniInitAudioAEC(frameSize, lenFrame, sampleRate);
				if (_handle >= 0) {
					Tools.Log_2.Print(2, "Speex" + "  jniInitAudioAEC : true");
				}
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}

		/**
		 * Takes the oldest queued far-end frame and removes it before processing, so each playback
		 * frame is used once. With an empty queue, the input is copied to output and 1 is
		 * returned. An output shorter than the input makes the copy throw, which returns -1.
		 */
		public int CacelEchoAdv(short[] input, short[] output) {
			try {
				if (_spxAEC_Ref.size() > 0) {
					short[] farend = _spxAEC_Ref.get(0);
					_spxAEC_Ref.remove(0);
					return this.jniAudioAECProc(_handle, input, farend, output);
				}
				else {
					System.arraycopy(input, 0, output, 0, input.length);
				}
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
				return -1;
			}
			return 1;
		}

		/**
		 * A native result of 0 or less makes the captured input pass through to output unchanged,
		 * and that result is still returned; -1 also comes back when the call throws.
		 */
		public int CancelEcho(short[] input, short[] output) {
			try {
				int intCAEC = this.jniAudioEchoCapture(_handle, input, output);
				if (intCAEC <= 0) {
					System.arraycopy(input, 0, output, 0, input.length);
					Tools.Log_2.Print(2, "CacelEcho by pass buffer");
				}
				return intCAEC;
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return -1;
		}

		public void CancelNoise(short[] input) {
			try {
				this.jniCancelNoisePreprocess(_handle, input);
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}

		public void Close() {
			try {
				this.jniCancelNoiseDestroy();
				this.jniExitAudioAEC(_handle);
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
		}

		public int PutPlaybackBuffer(short[] input) {
			try {
				return this.jniAudioEchoPlayback(_handle, input);
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return -1;
		}

		/**
		 * Always returns 1, even if adding the frame throws. The array is queued by reference, so
		 * the caller must not refill it before CacelEchoAdv has used it.
		 */
		public int PutPlaybackBufferAdv(short[] input) {
			try {
				_spxAEC_Ref.add(input);
			}
			catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
			}
			return 1;
		}

		private native int jniAudioAECProc(int handle, short[] nearend, short[] farend, short[] output);

		private native int jniAudioEchoCapture(int handle, short[] rec, short[] echo);

		private native int jniAudioEchoPlayback(int handle, short[] playback);

		private native int jniCancelNoiseDestroy();

		private native int jniCancelNoiseInit(int frameSize, int sampleRate);

		private native int jniCancelNoisePreprocess(int handle, short[] input);

		private native int jniExitAudioAEC(int handle);

		private native int jniInitAudioAEC(int frameSize, int lenFrame, int sampleRate);
	}

}
