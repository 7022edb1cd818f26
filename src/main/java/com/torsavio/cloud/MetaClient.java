/*
 * Builds Client objects, each of which wraps one transport tunnel and up to eight channel
 * pipelines of demuxer and decoder, and routes their media to application listeners. The static
 * Create methods make a Client, give it a tunnel and client type, and set up channel 0; if an
 * exception escapes, they return null. The tunnel, demuxers and decoders report back through
 * DefaultVideoCallback and DefaultAudioCallback. Raw packets go to dispatchRawData, demuxed frames
 * to pushDemuxData, probe results to the prepare decoder methods, and decoded output to
 * dispatchDecodedData, which fans it out to the listener lists. Callers add listeners, call Start
 * and then StartStream per channel, and call Close at the end; most methods log exceptions through
 * Tools and return false or null instead of throwing.
 */
package com.torsavio.cloud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Surface;

import java.util.ArrayList;

import org.json.JSONObject;

public class MetaClient
{
	/**
	 * Integer codes kept in Client.clientType: InitStream switches on them to choose demuxers, and
	 * the playback and pause methods refuse to run unless the value is ct_P2PClient.
	 * ct_UnknownClient is the value a Client holds before any start method has run.
	 */
	public static class ClientType
	{
		public static final int ct_P2PClient         = 0;
		public static final int ct_USBClient         = 1;
		public static final int ct_DongleClient      = 2;
		public static final int ct_WifiAPClient      = 3;
		public static final int ct_CloudClient       = 4;
		public static final int ct_StreamServerClient = 5;
		public static final int ct_StreamZeroBufClient = 6;
		public static final int ct_BluetoothTunnel	 = 7;
		public static final int ct_UnknownClient     = -1;
	}

	/**
	 * Client and both default callbacks are inner classes, so an enclosing MetaClient is needed to
	 * build them; every factory below uses this one shared instance through instance.new Client().
	 */
	private static MetaClient instance = new MetaClient();

	/**
	 * No render surface is passed for this tunnel, so channel 0 starts with a null render view;
	 * prepareVideoDecoder then picks FFMpegDecoder for M4V, H264 and H265 until SetRenderView
	 * supplies a surface.
	 */
	public static Client CreateBluetoothTunnel(Activity parent, String device_name)
	{
		Client ret = null;
		try{
			ret = instance.new Client();
			ret.startBluetoothTunnel(parent, device_name);
		}
		catch (Exception ex) {
			// The class of an empty anonymous subclass declared here records this method as its
			// enclosing method, and that class is what Tools receives with the exception; the same
			// pattern repeats in every catch in this document.
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			ret = null;
		}
		return ret;
	}

	/**
	 * startP2P treats a max_channel of zero or less as 4. The start method catches its own
	 * exceptions and returns false, and that result is not checked here, so a Client is returned
	 * whenever the constructor succeeds.
	 */
	public static Client CreateP2PClient(Activity parent, String peer_id, int max_channel, String user, String pwd, int timeout, Surface renderView)
	{
		Client ret = null;
		try{
			ret = instance.new Client();
			ret.startP2P(parent, peer_id, max_channel, user, pwd, timeout, renderView);
		}
		catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			ret = null;
		}
		return ret;
	}
	/**
	 * This overload builds the stream server tunnel from a TCP, a UDP and a broadcast port; the
	 * next overload takes a cloud server flag in place of the broadcast port.
	 */
	public static Client CreateStreamServerClient(Activity parent, int tcp_port, int udp_port, int bc_port, Surface renderView)
	{
		Client ret = null;
		try{
			ret = instance.new Client();
			ret.startStreamServer(parent, tcp_port, udp_port, bc_port, renderView);
		}
		catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			ret = null;
		}
		return ret;
	}
	public static Client CreateStreamServerClient(Activity parent, int tcp_port, boolean use_cloud_server, int udp_port, Surface renderView)
	{
		Client ret = null;
		try{
			ret = instance.new Client();
			ret.startStreamServer(parent, tcp_port, use_cloud_server, udp_port, renderView);
		}
		catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			ret = null;
		}
		return ret;
	}
	/**
	 * The socket name and buffer size go unchanged to StreamZeroBufClientTunnel together with the
	 * activity.
	 */
	public static Client CreateStreamZeroBufClient(Activity parent, String socket_name, int socket_buf_size, Surface renderView)
	{
		Client ret = null;
		try{
			ret = instance.new Client();
			ret.startStreamZeroBuf(parent, socket_name, socket_buf_size, renderView);
		}
		catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			ret = null;
		}
		return ret;
	}
	/**
	 * The WifiAP client type gives channel 0 an FFMpegDemuxer with no audio demuxer, so this
	 * client never receives audio probe events through a demuxer.
	 */
	public static Client CreateWifiAPClient(Activity parent, String ip, Surface renderView)
	{
		Client ret = null;
		try{
			ret = instance.new Client();
			ret.startWifiAP(parent, ip, renderView);
		}
		catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			ret = null;
		}
		return ret;
	}

	/**
	 * Owns one tunnel, eight channel slots and four listener lists. Channel indexes run from 0 to
	 * 7; an index out of range raises an array exception, which most methods catch, returning
	 * false or null.
	 */
	public class Client
	{
		/**
		 * The parts of one channel pipeline. _IsMute starts true, so an audio decoder created by
		 * prepareAudioDecoder begins muted until SetAudioEnable clears the flag.
		 */
		private class Channel
		{
			public AbstractObject.IDemuxer		_VideoDemuxer = null;
			public AbstractObject.IDemuxer		_AudioDemuxer = null;
			public AbstractObject.IVideoDecoder	_VideoDecoder = null;
			public AbstractObject.IAudioDecoder	_AudioDecoder = null;
			public Surface			_RenderView   = null;
			public boolean		_IsMute = true;
		}

		/**
		 * These two internal callbacks are the only ones bound into the tunnel, demuxers and
		 * decoders; they send everything back into this Client's private routing methods.
		 */
		private AbstractObject.IVideoDataCallback			defaultVideoCallback = null;
		private AbstractObject.IAudioDataCallback			defaultAudioCallback = null;
		private AbstractObject.ITunnel						tunnel      = null;
		/**
		 * Eight slots, all null at first; a null slot means InitStream has not run for that index,
		 * and most channel methods return early on it.
		 */
		private Channel[]						channels    = new Channel[]{null, null, null, null, null, null, null, null};
		/**
		 * Listeners added by the application. The observer variants below get the same events with
		 * streamObserver passed as an extra first argument.
		 */
		private ArrayList<AbstractObject.IVideoDataCallback>			videoCallbacks  = new ArrayList<>();
		private ArrayList<AbstractObject.IAudioDataCallback>			audioCallbacks  = new ArrayList<>();
		private ArrayList<AbstractObject.IVideoDataCallbackWithObserver>		videoCallbacksWithObserver = new ArrayList<>();
		private ArrayList<AbstractObject.IAudioDataCallbackWithObserver>		audioCallbacksWithObserver = new ArrayList<>();
		/**
		 * Only startP2P sets this, to the peer id; for the other client types it stays empty and
		 * appears in log lines only.
		 */
		private String						deviceId    = "";
		private Activity					parent      = null;
		private int							clientType  = ClientType.ct_UnknownClient;
		private int							videoPushFailCount = 0;
		/**
		 * Handed unchanged to every observer listener call; it stays null until SetStreamObserver
		 * runs.
		 */
		private Object						streamObserver = null;

		/**
		 * The default callbacks must exist before any start method calls InitStream, because
		 * bindCallbacks hands these objects to each new demuxer.
		 */
		public Client()
		{
			try{
				defaultVideoCallback = new DefaultVideoCallback(this);
				defaultAudioCallback = new DefaultAudioCallback(this);
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
		}

		/**
		 * Hands the default callbacks to every component of every initialised channel and to the
		 * tunnel. A component created later has no callback until this runs again, so InitStream,
		 * StartStream, Start and the URL playback call it after building parts.
		 */
		private void bindCallbacks()
		{
			try{
				Tools.Log_2.Print(2, deviceId+" BindCallback : " + channels.length);
				for (int i=0;i<channels.length;i++)
				{
					if(channels[i] == null) continue;
					if (channels[i]._VideoDecoder != null) channels[i]._VideoDecoder.BindCallback(defaultVideoCallback);
					if (channels[i]._VideoDemuxer != null) channels[i]._VideoDemuxer.BindVideoCallback(defaultVideoCallback);
					if (channels[i]._AudioDecoder != null) channels[i]._AudioDecoder.BindCallback(defaultAudioCallback);
					if (channels[i]._AudioDemuxer != null) channels[i]._AudioDemuxer.BindAudioCallback(defaultAudioCallback);
				}
				if (tunnel != null) tunnel.BindVideoCallback(defaultVideoCallback);
				if (tunnel != null) tunnel.BindAudioCallback(defaultAudioCallback);
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
		}
		/**
		 * Video when all three bits of 0x70 are set and audio when bit 0x80 is set; both tests can
		 * pass, so fmt_type 0xF0 reaches the video and the audio listeners, while 0x60 reaches
		 * neither. The method returns false in every case, and DefaultVideoCallback passes that
		 * result on.
		 */
		private boolean dispatchDecodedData(int channel_index, int fmt_type, Object image, int image_len, long image_ts)
		{
			try{
				if ((fmt_type&0x70)==0x70)//视频数据
				{
					for (int i=0;i<videoCallbacks.size();i++)
					{
						videoCallbacks.get(i).OnDecodedData(channel_index, fmt_type, image, image_len, image_ts);
					}
					for (int i=0;i<videoCallbacksWithObserver.size();i++)
					{
						videoCallbacksWithObserver.get(i).OnDecodedData(streamObserver, channel_index, fmt_type, image, image_len, image_ts);
					}
				}
				if ((fmt_type&0x80)==0x80)//音频数据
				{
					for (int i=0;i<audioCallbacks.size();i++)
					{
						audioCallbacks.get(i).OnDecodedData(channel_index, fmt_type, image, image_len, image_ts);
					}
					for (int i=0;i<audioCallbacksWithObserver.size();i++)
					{
						audioCallbacksWithObserver.get(i).OnDecodedData(streamObserver, channel_index, fmt_type, image, image_len, image_ts);
					}
				}
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}

			return false;
		}
		/**
		 * Listeners see each packet before the channel's demuxer receives it. The method returns
		 * true whenever the channel exists and nothing throws, whatever the demuxer push returns.
		 */
		private boolean dispatchRawData(int channel_index, int fmt_type, byte[] pkt_data, int data_len, long ts)
		{
			try{
				if (channel_index<0) return false;
				if (channels[channel_index]==null) return false;
				// A negative fmt_type is set to 0, which routes it to the video branch; without
				// this, -1 has bit 0x80 set and would be treated as audio.
				if(fmt_type<0) fmt_type = 0;
				if ((fmt_type&0x80)==0x80)//音频数据
				{
					for (int i=0;i<audioCallbacks.size();i++)
					{
						audioCallbacks.get(i).OnRawData(channel_index, fmt_type, pkt_data, data_len, ts);
					}
					for (int i=0;i<audioCallbacksWithObserver.size();i++)
					{
						audioCallbacksWithObserver.get(i).OnRawData(streamObserver, channel_index, fmt_type, pkt_data, data_len, ts);
					}
					if (channels[channel_index]._AudioDemuxer != null)
					{
						channels[channel_index]._AudioDemuxer.PushRawData(fmt_type, pkt_data, data_len, ts);
					}
				}
				else//视频数据
				{
					for (int i=0;i<videoCallbacks.size();i++)
					{
						videoCallbacks.get(i).OnRawData(channel_index, fmt_type, pkt_data, data_len, ts);
					}
					for (int i=0;i<videoCallbacksWithObserver.size();i++)
					{
						videoCallbacksWithObserver.get(i).OnRawData(streamObserver, channel_index, fmt_type, pkt_data, data_len, ts);
					}
					if (channels[channel_index]._VideoDemuxer != null)
					{
						// The push result only updates videoPushFailCount; the method's return
						// value does not depend on it.
						if(channels[channel_index]._VideoDemuxer.PushRawData(fmt_type, pkt_data, data_len, ts))
							videoPushFailCount = 0;
						else
							videoPushFailCount ++;
						if(videoPushFailCount>0) {
							videoPushFailCount = 0;
						}
					}
				}
				return true;
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			return false;
		}
		/**
		 * Audio frames go to the audio decoder, and the call returns false when there is none.
		 * Video frames go to the video decoder if one exists; otherwise they are given to the
		 * video listeners through OnDemuxData, and false is returned. A negative or out of range
		 * index throws, is caught, and returns false.
		 */
		private boolean pushDemuxData(int channel_index, int fmt_type, byte[] pkt_data, int data_len, long ts, boolean iskey)
		{
			try{
				if (channels[channel_index]==null) return false;
				if ((fmt_type&0x80)==0x80)//音频数据
				{
					if (channels[channel_index]._AudioDecoder != null)
						return channels[channel_index]._AudioDecoder.PutFrameData(fmt_type, pkt_data, data_len, ts, iskey);
				}
				else//视频数据
				{
					if (channels[channel_index]._VideoDecoder != null)
						return channels[channel_index]._VideoDecoder.PutFrameData(fmt_type, pkt_data, data_len, ts, iskey);
					else
					{
						for (int i=0;i<videoCallbacks.size();i++)
						{
							videoCallbacks.get(i).OnDemuxData(channel_index, fmt_type, pkt_data, data_len, ts, iskey);
						}
						for (int i=0;i<videoCallbacksWithObserver.size();i++)
						{
							videoCallbacksWithObserver.get(i).OnDemuxData(streamObserver, channel_index, fmt_type, pkt_data, data_len, ts, iskey);
						}
					}
				}
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			return false;
		}
		/**
		 * Runs when a demuxer reports a probed video format through
		 * DefaultVideoCallback.OnProbeVideo. Any previous decoder is released first, so probing
		 * again replaces it instead of leaking it. Listeners get OnProbeVideo only after the new
		 * decoder is bound, and the method returns true only then.
		 */
		private boolean prepareVideoDecoder(int channel_index, String video_codec, int width, int height)
		{
			try {
				if (channels[channel_index]==null) return false;
				ReleaseVideoDecoder(channel_index);
				// A demuxer that cannot detect formats itself is told the probed codec and size,
				// so that it parses the stream it feeds to the decoder in that format.
				if (channels[channel_index]._VideoDemuxer != null) {
					if (!channels[channel_index]._VideoDemuxer._IsSupportFormatDetect)
						channels[channel_index]._VideoDemuxer.ForceVideoFormat(video_codec, width, height);
				}

				int codec_id = AVCodec.GetCodecID(video_codec);
				switch(codec_id) {
					case AVCodec.VCodecID_M4V:
					case AVCodec.VCodecID_H264:
					case AVCodec.VCodecID_H265:
						// A hardware decoder needs both a surface and an activity. If either is
						// missing, the software decoder is built on the channel's demuxer, cast to
						// FFMpegDemuxer; a demuxer of another type throws here, the cast failure
						// is caught, and false is returned with no decoder left in place.
						if (channels[channel_index]._RenderView == null || parent == null) {
							channels[channel_index]._VideoDecoder = new FFMpegDecoder(channel_index, (FFMpegDemuxer) channels[channel_index]._VideoDemuxer, width, height);
						} else {
							channels[channel_index]._VideoDecoder = new HWVideoDecoder(parent, channels[channel_index]._RenderView, channel_index, codec_id, width, height);
						}
						break;
					case AVCodec.VCodecID_MJPG:
						channels[channel_index]._VideoDecoder = new JPEGDecoder(channel_index);
						break;
					// For an unrecognised codec the FFMpeg software decoder is still tried, and
					// the codec name is logged.
					default:
						Tools.Log_2.Print(3, "Unknown video codec : " + video_codec + ", try to decode");
						channels[channel_index]._VideoDecoder = new FFMpegDecoder(channel_index, (FFMpegDemuxer) channels[channel_index]._VideoDemuxer, width, height);
						break;
				}

				if (channels[channel_index]._VideoDecoder != null) {
					Tools.Log_2.Print(2, "PrepareVideoDecoder : " + video_codec+" "+ width +"x"+ height);
					channels[channel_index]._VideoDecoder.BindCallback(defaultVideoCallback);
					//触发事件到应用层
					for (int i=0;i<videoCallbacks.size();i++)
					{
						videoCallbacks.get(i).OnProbeVideo(channel_index, video_codec, width, height);
					}
					for (int i=0;i<videoCallbacksWithObserver.size();i++)
					{
						videoCallbacksWithObserver.get(i).OnProbeVideo(streamObserver, channel_index, video_codec, width, height);
					}
					return true;
				}
			}
			catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return false;
		}
		/**
		 * Triggered by DefaultAudioCallback.OnProbeAudio. Only the six PCM codec ids listed get a
		 * DefaultAudioDecoder; for any other codec the old decoder has already been released,
		 * _AudioDecoder stays null, listeners get no OnProbeAudio, and the method returns false.
		 */
		private boolean prepareAudioDecoder(int channel_index, String audio_codec, int smp_rate, int chn_layout, int smp_fmt, int profile)
		{
			try {
				if (channels[channel_index]==null) return false;
				ReleaseAudioDecoder(channel_index);
				if (channels[channel_index]._AudioDemuxer != null) {
					if (!channels[channel_index]._AudioDemuxer._IsSupportFormatDetect)
					channels[channel_index]._AudioDemuxer.ForceAudioFormat(audio_codec, smp_rate, chn_layout, smp_fmt, profile);
				}

				int codec_id = AVCodec.GetCodecID(audio_codec);
				switch(codec_id) {
					case AVCodec.ACodecID_PCM_S8:
					case AVCodec.ACodecID_PCM_U8:
					case AVCodec.ACodecID_PCM_S16BE:
					case AVCodec.ACodecID_PCM_S16BEP:
					case AVCodec.ACodecID_PCM_U16PBE:
					case AVCodec.ACodecID_PCM_U16PLE:
						channels[channel_index]._AudioDecoder = new DefaultAudioDecoder(channel_index, smp_rate, chn_layout, smp_fmt, profile);
						break;
					default:
						break;
				}

				if (channels[channel_index]._AudioDecoder != null) {
					Tools.Log_2.Print(2, "PrepareAudioDecoder : " + audio_codec + " / mute --> " + channels[channel_index]._IsMute);
					// The channel's saved mute flag is applied before the callback is bound, so a
					// channel muted through SetAudioEnable stays muted after a probe.
					channels[channel_index]._AudioDecoder.SetMute(channels[channel_index]._IsMute );
					channels[channel_index]._AudioDecoder.BindCallback(defaultAudioCallback);
					for (int i=0;i<audioCallbacks.size();i++)
					{
						audioCallbacks.get(i).OnProbeAudio(channel_index, audio_codec, smp_rate, chn_layout, smp_fmt, profile);
					}
					for (int i=0;i<audioCallbacksWithObserver.size();i++)
					{
						audioCallbacksWithObserver.get(i).OnProbeAudio(streamObserver, channel_index, audio_codec, smp_rate, chn_layout, smp_fmt, profile);
					}
					return true;
				}
			}
			catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return false;
		}
		/**
		 * Each start method sets the tunnel and clientType before calling InitStream, because
		 * InitStream switches on clientType and, for P2P, casts the tunnel to open a channel.
		 */
		private boolean startBluetoothTunnel(Activity parent, String device_name)
		{
			try {
				this.parent  = parent;
				this.tunnel  = new BluetoothTunnel(parent, device_name);
				this.clientType  = ClientType.ct_BluetoothTunnel;
				InitStream(0, null);
				return true;
			}
			catch (Exception ex) {Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			return false;
		}
		/**
		 * With max_channel at 0 or below, the P2P tunnel is created with 4 channels; the peer id
		 * also becomes deviceId for logging.
		 */
		private boolean startP2P(Activity parent, String peer_id, int max_channel, String user, String pwd, int timeout, Surface renderView)
		{
			try {
				this.parent = parent;
				this.deviceId = peer_id;
				if(max_channel<=0) max_channel = 4;
				this.tunnel = new P2PTunnel(deviceId, max_channel, user, pwd, timeout);
				this.clientType = ClientType.ct_P2PClient;
				InitStream(0, renderView);
				return true;
			}
			catch (Exception ex) {Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			return false;
		}
		/**
		 * Overload that takes a broadcast port; it differs from the next one only in the tunnel
		 * constructor it calls.
		 */
		private boolean startStreamServer(Activity parent, int tcp_port, int udp_port, int bc_port, Surface renderView)
		{
			try {
				this.parent = parent;
				this.tunnel = new StreamServerTunnel(tcp_port, udp_port, bc_port);
				this.clientType = ClientType.ct_StreamServerClient;
				InitStream(0, renderView);
				return true;
			}
			catch (Exception ex) {Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			return false;
		}
		private boolean startStreamServer(Activity parent, int tcp_port, boolean use_cloud_server, int udp_port, Surface renderView)
		{
			try {
				this.parent = parent;
				this.tunnel = new StreamServerTunnel(tcp_port, use_cloud_server, udp_port);
				this.clientType = ClientType.ct_StreamServerClient;
				InitStream(0, renderView);
				return true;
			}
			catch (Exception ex) {Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			return false;
		}
		/**
		 * The zero-buffer tunnel also receives the activity; channel 0 then gets the default
		 * demuxer pair from InitStream.
		 */
		private boolean startStreamZeroBuf(Activity parent, String socket_name, int socket_buf_size, Surface renderView)
		{
			try {
				this.parent = parent;
				this.tunnel = new StreamZeroBufClientTunnel(parent, socket_name, socket_buf_size);
				this.clientType = ClientType.ct_StreamZeroBufClient;
				InitStream(0, renderView);
				return true;
			}
			catch (Exception ex) {Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			return false;
		}
		/**
		 * Channel 0 of a Wi-Fi AP client gets an FFMpegDemuxer without an audio demuxer.
		 */
		private boolean startWifiAP(Activity parent, String ip, Surface renderView)
		{
			try {
				this.parent = parent;
				this.tunnel = new WifiAPTunnel(ip);
				this.clientType = ClientType.ct_WifiAPClient;
				InitStream(0, renderView);
				return true;
			}
			catch (Exception ex) {Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			return false;
		}
		/**
		 * Clears the callbacks of channel components only, leaving the tunnel's bindings in place;
		 * Close releases the tunnel straight after this.
		 */
		private void unbindCallbacks()
		{
			try{
				for (int i=0;i<channels.length;i++)
				{
					if(channels[i] == null) continue;
					if (channels[i]._VideoDecoder != null) channels[i]._VideoDecoder.BindCallback(null);
					if (channels[i]._VideoDemuxer != null) channels[i]._VideoDemuxer.BindVideoCallback(null);
					if (channels[i]._AudioDecoder != null) channels[i]._AudioDecoder.BindCallback(null);
					if (channels[i]._AudioDemuxer != null) channels[i]._AudioDemuxer.BindAudioCallback(null);
				}
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
		}

		/**
		 * Any entry with the same _ID is removed first, so adding a listener twice leaves one
		 * entry, now at the end of the list, and it is called once per event.
		 */
		public boolean AddAudioCallback(AbstractObject.IAudioDataCallback audioCallback)
		{
			if (audioCallback != null)
			{
				try{
					RemoveAudioCallback(audioCallback);//check first
					audioCallbacks.add(audioCallback);
					Tools.Log_2.Print(2, "AddAudioCallback SUCCESS");
					return true;
				}
				catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			}
			return false;
		}
		/**
		 * Same duplicate rule as above, applied to the observer list; an _ID match is checked only
		 * against entries of the same list.
		 */
		public boolean AddAudioCallback(AbstractObject.IAudioDataCallbackWithObserver audioCallback)
		{
			if (audioCallback != null)
			{
				try{
					RemoveAudioCallback(audioCallback);//check first
					audioCallbacksWithObserver.add(audioCallback);
					Tools.Log_2.Print(2, "AddAudioCallback SUCCESS");
					return true;
				}
				catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			}
			return false;
		}
		/**
		 * The listener goes straight to the tunnel and is not kept in this Client; with no tunnel
		 * the call throws, the exception is caught, and false is returned.
		 */
		public boolean AddCommandCallback(AbstractObject.IJSONObjectCallback commandCallback)
		{
			if (commandCallback != null)
			{
				try{
					tunnel.BindCommandCallback(commandCallback);
					Tools.Log_2.Print(2, "AddVideoCallback SUCCESS");
					return true;
				}
				catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			}
			return false;
		}
		public boolean AddVideoCallback(AbstractObject.IVideoDataCallback videoCallback)
		{
			if (videoCallback != null)
			{
				try{
					RemoveVideoCallback(videoCallback);//check first
					videoCallbacks.add(videoCallback);
					Tools.Log_2.Print(2, "AddVideoCallback SUCCESS");
					return true;
				}
				catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			}
			return false;
		}
		public boolean AddVideoCallback(AbstractObject.IVideoDataCallbackWithObserver videoCallback)
		{
			if (videoCallback != null)
			{
				try{
					RemoveVideoCallback(videoCallback);//check first
					videoCallbacksWithObserver.add(videoCallback);
					Tools.Log_2.Print(2, "AddVideoCallback SUCCESS");
					return true;
				}
				catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			}
			return false;
		}
		/**
		 * Callbacks are unbound first, so components being released no longer call into this
		 * Client. Each channel is released inside its own try, so a failure on one channel does
		 * not stop the others. Channel slots stay filled, but with the tunnel set to null IsAlive,
		 * StartStream and StopStream return false afterwards.
		 */
		public void Close()
		{
			try{
				Tools.Log_2.Print(2, "MetaClient Closed : UnbindCallback");
				unbindCallbacks();
				Tools.Log_2.Print(2, "MetaClient Closed : Release Channels");
				for (int i=0;i<channels.length;i++)
				{
					try
					{
						if(channels[i] == null) continue;
						ReleaseVideoDecoder(i);
						ReleaseAudioDecoder(i);
						if (channels[i]._VideoDemuxer != null)
						{
							channels[i]._VideoDemuxer.Release();
							channels[i]._VideoDemuxer = null;
						}
					}catch(Exception ex){
						Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					}
				}
				Tools.Log_2.Print(2, "MetaClient Closed : Release Tunnel");
				if (tunnel != null) {
					tunnel.Release();
					tunnel = null;
				}
				Tools.Log_2.Print(2, "MetaClient Closed : " + deviceId);
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
		}
		/**
		 * Puts one compressed frame straight into pushDemuxData, without the demuxer, so it goes
		 * to the decoder or the OnDemuxData listeners and the result follows the same rules.
		 */
		public boolean ForceDecode(int channel_index, int fmt_type, byte[] buffer, int size, long timestamp, boolean keyframe)
		{
			try{
				return pushDemuxData(channel_index, fmt_type, buffer, size, timestamp, keyframe);
			}
			catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return false;
		}
		/**
		 * A null slot or a missing video demuxer throws, the exception is caught, and false is
		 * returned.
		 */
		public boolean ForceVideoFormat(int channel_index, String video_codec, int width, int height)
		{
			try{
				channels[channel_index]._VideoDemuxer.ForceVideoFormat(video_codec, width, height);
				return true;
			}
			catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return false;
		}
		public int GetClientType(){
			return clientType;
		}
		/**
		 * Bounds and slot are checked first; null comes back when there is no video decoder or the
		 * decoder has no frame, and both cases log the failure.
		 */
		public Bitmap GetSnapshot(int channel_index)
		{
			try{
				if (channel_index<0) return null;
				if (channel_index>=channels.length) return null;
				if (channels[channel_index]==null) return null;
				if (channels[channel_index]._VideoDecoder != null)
				{
					Bitmap bmp = channels[channel_index]._VideoDecoder.GetSnapshot();
					if (bmp != null) {
						Tools.Log_2.Print(2, "GetSnapshot success ! : " + deviceId);
						return bmp;
					}
				}
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			Tools.Log_2.Print(3, "GetSnapshot FAIL ! : " + deviceId);
			return null;
		}
		public AbstractObject.ITunnel GetTunnel()
		{
			return tunnel;
		}
		/**
		 * An existing slot is reset instead of rebuilt, and in that case renderView is ignored. No
		 * decoders are created here; they appear later, when a demuxer's probe reaches
		 * prepareVideoDecoder or prepareAudioDecoder.
		 */
		public void InitStream(int channel_index, Surface renderView)
		{
			try
			{
				Tools.Log_2.Print(2, deviceId+" Try to InitStream : " + channel_index);
				if (channels[channel_index] != null)
				{
					ResetStream(channel_index);
					return;
				}//已经初始化了，直接复位流状态

				Channel newChannel = new Channel();
				switch (clientType)
				{
					// P2P opens the channel on the tunnel and pairs an FFMpegDemuxer with a
					// NullDemuxer; the default branch, used by the stream server, zero-buffer and
					// Bluetooth clients, builds the same pair without opening a channel.
					case ClientType.ct_P2PClient:
						((P2PTunnel) tunnel).OpenChannel(channel_index);
						newChannel._VideoDemuxer = new FFMpegDemuxer(channel_index, 0);
						newChannel._AudioDemuxer = new NullDemuxer(channel_index);
						Tools.Log_2.Print(2, deviceId+" created as P2PClient");
						break;
					// The dongle, USB and Wi-Fi AP client types get a video demuxer only, so their
					// channels have no audio demuxer.
					case ClientType.ct_DongleClient:
						newChannel._VideoDemuxer = new FFMpegDemuxer(channel_index);
						newChannel._AudioDemuxer = null;
						Tools.Log_2.Print(2, deviceId+" created as DongleClient");
						break;
					case ClientType.ct_USBClient:
						newChannel._VideoDemuxer = new FFMpegDemuxer(channel_index);
						newChannel._AudioDemuxer = null;
						Tools.Log_2.Print(2, deviceId+" created as Unknown Client");
						break;
					case ClientType.ct_WifiAPClient:
						newChannel._VideoDemuxer = new FFMpegDemuxer(channel_index);
						newChannel._AudioDemuxer = null;
						Tools.Log_2.Print(2, deviceId+" created as WifiAPClient");
						break;
					default:
						newChannel._VideoDemuxer = new FFMpegDemuxer(channel_index, 0);
						newChannel._AudioDemuxer = new NullDemuxer(channel_index);
						Tools.Log_2.Print(2, deviceId+" created as MetaClient");
						break;
				}

				newChannel._RenderView = renderView;
				// The slot is filled before bindCallbacks runs, because bindCallbacks only reaches
				// channels stored in the array.
				channels[channel_index] = newChannel;

				bindCallbacks();//重建流后，必须重新绑定回调
				Tools.Log_2.Print(2, deviceId+" InitStream Done : " + channel_index + "/ audio  mute --->"+newChannel._IsMute);
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
		}
		/**
		 * Returns false once Close has cleared the tunnel, and also when the tunnel check throws.
		 */
		public boolean IsAlive()
		{
			try {
				if (tunnel != null) return tunnel.IsAlive();
			}
			catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return false;
		}
		/**
		 * Enabled means an audio decoder exists and is not muted; the channel's _IsMute flag alone
		 * is not consulted. A negative index throws and gives false.
		 */
		public boolean IsAudioEnable(int channel_index){
			try{
				if (channel_index>=channels.length) return false;
				if (channels[channel_index]==null) return false;
				if(channels[channel_index]._AudioDecoder!=null) return !channels[channel_index]._AudioDecoder.IsMute();
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			return false;
		}
		/**
		 * True only when the slot is set and holds an audio decoder, which happens only after a
		 * probe of one of the supported PCM codecs.
		 */
		public boolean IsAudioWorkable(int channel_index){
			try{
				if(channels[channel_index]!=null && channels[channel_index]._AudioDecoder!=null) return true;
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			return false;
		}
		/**
		 * True only when a video decoder exists, that is, after a probe has run and no reset has
		 * released the decoder since.
		 */
		public boolean IsVideoWorkable(int channel_index){
			try{
				if(channels[channel_index]!=null && channels[channel_index]._VideoDecoder!=null) return true;
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			return false;
		}

		/**
		 * P2P only; the channel must already be initialised, and the result is the tunnel's own
		 * answer.
		 */
		public boolean PausePlayback(int channel_index, P2PCommand.STimeDay timeDay, int mode, int stream_index)
		{
			try{
				if (clientType != ClientType.ct_P2PClient) return false;
				Tools.Log_2.Print(2, "MetaClient PausePlayback");
				if (tunnel != null && channels[channel_index] != null && ((P2PTunnel)tunnel).PausePlayback(channel_index, timeDay, mode, stream_index))
				{
					return true;
				}
			}
			catch (Exception ex) {Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			return false;
		}
		/**
		 * Locks on the decoder object and checks the field again inside the lock, since another
		 * thread may have cleared it in between. The field is set to null after Close returns, so
		 * later calls find no decoder.
		 */
		public void ReleaseAudioDecoder(int channel_index)
		{
			try{
				if (channels[channel_index]==null) return;
				if(channels[channel_index]._AudioDecoder!=null){
					synchronized (channels[channel_index]._AudioDecoder){
						Tools.Log_2.Print(2, "MetaClient ReleaseAudioDecoder");
						try{
							if(channels[channel_index]._AudioDecoder!=null)
							channels[channel_index]._AudioDecoder.Close();
							channels[channel_index]._AudioDecoder = null;
						}catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
					}
				}
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
		}
		/**
		 * Same pattern as ReleaseAudioDecoder, applied to the video decoder; ResetStream,
		 * prepareVideoDecoder and Close all come through here.
		 */
		public void ReleaseVideoDecoder(int channel_index)
		{
			try{
				if (channels[channel_index]==null) return;
				if(channels[channel_index]._VideoDecoder!=null){
					synchronized (channels[channel_index]._VideoDecoder){
						Tools.Log_2.Print(2, "MetaClient ReleaseVideoDecoder");
						try{
							if(channels[channel_index]._VideoDecoder!=null)
							channels[channel_index]._VideoDecoder.Close();
							channels[channel_index]._VideoDecoder = null;
						}
						catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
					}
				}
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
		}
		/**
		 * Matching is by _ID, not by object identity, and only the first match is removed; since
		 * the Add methods remove first, there is at most one match per _ID.
		 */
		public boolean RemoveAudioCallback(AbstractObject.IAudioDataCallback audioCallback)
		{
			if (audioCallback != null)
			{
				try{
					for (int i=0;i<audioCallbacks.size();i++)
					{
						if (audioCallbacks.get(i)._ID == audioCallback._ID)
						{
							audioCallbacks.remove(i);
							Tools.Log_2.Print(2, "RemoveAudioCallback SUCCESS");
							return true;
						}
					}
				}
				catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			}
			return false;
		}
		public boolean RemoveAudioCallback(AbstractObject.IAudioDataCallbackWithObserver audioCallback)
		{
			if (audioCallback != null)
			{
				try{
					for (int i=0;i<audioCallbacksWithObserver.size();i++)
					{
						if (audioCallbacksWithObserver.get(i)._ID == audioCallback._ID)
						{
							audioCallbacksWithObserver.remove(i);
							Tools.Log_2.Print(2, "RemoveAudioCallback SUCCESS");
							return true;
						}
					}
				}
				catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			}
			return false;
		}
		public boolean RemoveVideoCallback(AbstractObject.IVideoDataCallback videoCallback)
		{
			if (videoCallback != null)
			{
				try{
					for (int i=0;i<videoCallbacks.size();i++)
					{
						if (videoCallbacks.get(i)._ID == videoCallback._ID)
						{
							videoCallbacks.remove(i);
							Tools.Log_2.Print(2, "RemoveVideoCallback SUCCESS");
							return true;
						}
					}
				}
				catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			}
			return false;
		}
		public boolean RemoveVideoCallback(AbstractObject.IVideoDataCallbackWithObserver videoCallback)
		{
			if (videoCallback != null)
			{
				try{
					for (int i=0;i<videoCallbacksWithObserver.size();i++)
					{
						if (videoCallbacksWithObserver.get(i)._ID == videoCallback._ID)
						{
							videoCallbacksWithObserver.remove(i);
							Tools.Log_2.Print(2, "RemoveVideoCallback SUCCESS");
							return true;
						}
					}
				}
				catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			}
			return false;
		}
		/**
		 * For each demuxer the decoder is released and the demuxer reset while the demuxer is
		 * locked; a new decoder appears only when a later probe calls a prepare method. A channel
		 * with no audio demuxer keeps its audio decoder here. At the end the tunnel's current AV
		 * sync value is applied again.
		 */
		public void ResetStream(int channel_index)
		{
			if (channel_index < 0) return;
			try
			{
				if (channels[channel_index] == null) return;
				Tools.Log_2.Print(2, deviceId+" Try to ResetStream : " + channel_index);

				if (channels[channel_index]._VideoDemuxer != null)
				{
					synchronized (channels[channel_index]._VideoDemuxer)
					{
						try
						{
							Tools.Log_2.Print(2, deviceId+" ResetVideoStream : " + channel_index);
							ReleaseVideoDecoder(channel_index);
							if (channels[channel_index]._VideoDemuxer != null) channels[channel_index]._VideoDemuxer.Reset();
						}
						catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
					}
				}
				if (channels[channel_index]._AudioDemuxer != null)
				{
					synchronized (channels[channel_index]._AudioDemuxer)
					{
						try
						{
							Tools.Log_2.Print(2, deviceId+" ResetAudioStream : " + channel_index);
							ReleaseAudioDecoder(channel_index);
							if (channels[channel_index]._AudioDemuxer != null) channels[channel_index]._AudioDemuxer.Reset();
						}
						catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
					}
				}
				if(tunnel != null) tunnel.SetAVSync(tunnel.GetAVSync());
				Tools.Log_2.Print(2, deviceId+" ResetStream Done : " + channel_index);
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
		}
		/**
		 * With no tunnel this throws, the exception is caught, and false is returned; otherwise
		 * the tunnel's result comes back.
		 */
		public boolean SendCommand(int command_id, String json_data)
		{
			try {
				return tunnel.SendCommand(command_id, json_data);
			}
			catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return false;
		}
		public boolean SendCommand(int command_id, byte[] raw_data)
		{
			try {
				return tunnel.SendCommand(command_id, raw_data);
			}
			catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return false;
		}
		/**
		 * The mute flag is saved even when no decoder exists, so a decoder created later by
		 * prepareAudioDecoder picks it up, but in that case the method returns false.
		 * StartPlayback sets the flag back to muted.
		 */
		public boolean SetAudioEnable(int channel_index, boolean isEnable){
			try{
				if (channel_index >= channels.length || channel_index<0) return false;
				if (channels[channel_index]==null) return false;
				if (channels[channel_index]!=null){
					channels[channel_index]._IsMute = !isEnable;
				}
				if (channels[channel_index]._AudioDecoder != null)
				{
					Tools.Log_2.Print(2, "SetAudioEnable CH : " + channel_index+"/"+isEnable);
					return channels[channel_index]._AudioDecoder.SetMute(channels[channel_index]._IsMute);
				}
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			return false;
		}
		/**
		 * A null activity is ignored. The stored activity matters to prepareVideoDecoder, which
		 * needs it to build a hardware decoder.
		 */
		public void SetParent(Activity parent)
		{
			if (parent != null)
			{
				try{this.parent = parent;}
				catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			}
		}
		/**
		 * The surface is always stored. Only a running hardware decoder receives it now, and its
		 * SetRender result is returned; otherwise the method returns whether a surface is set, and
		 * the surface is used the next time prepareVideoDecoder runs.
		 */
		public boolean SetRenderView(int channel_index, Surface renderView)
		{
			try{
				if (channels[channel_index]==null) return false;
				channels[channel_index]._RenderView = renderView;
				if (tunnel != null && channels[channel_index]._VideoDecoder != null && renderView != null)
					if (channels[channel_index]._VideoDecoder.IsHWDecode())
						return channels[channel_index]._VideoDecoder.SetRender(channels[channel_index]._RenderView);
				return channels[channel_index]._RenderView != null;
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			return false;
		}
		/**
		 * Affects only the observer listener lists, and only for calls made after this point.
		 */
		public void SetStreamObserver(Object observer){
			try{
				streamObserver = observer;
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object().getClass());}
		}
		/**
		 * The video demuxer is cast to FFMpegDemuxer; a null slot, or a demuxer of another type,
		 * throws, and the exception is caught.
		 */
		public void SetVideoParserEnable(int channel_index, boolean flag)
		{
			try{
				Channel channel = channels[channel_index];
				if(channel._VideoDemuxer != null){
					((FFMpegDemuxer)channel._VideoDemuxer).SetVideoParserEnable(flag);
				}
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
		}
		/**
		 * Callbacks are bound again before the tunnel starts, so data that arrives right away
		 * finds channel components wired up.
		 */
		public void Start()
		{
			try{
				if (tunnel != null) {
					bindCallbacks();
					tunnel.Start();
				}
			}catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
		}
		/**
		 * Only the P2P tunnel receives is_wait_vi; other types fall through to Start(), which
		 * binds the callbacks a second time.
		 */
		public void Start(boolean is_wait_vi)
		{
			try{
				if (tunnel != null)
				{
					bindCallbacks();//重新绑定回调
					if (clientType == ClientType.ct_P2PClient)
						((P2PTunnel) tunnel).Start(is_wait_vi);
					else
						Start();
				}
			}catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
		}
		/**
		 * P2P only. InitStream creates the channel, or resets it and so drops its decoders; the
		 * channel is then muted, and the tunnel's playback reply is returned, or null is returned
		 * and logged on failure.
		 */
		public JSONObject StartPlayback(int channel_index, long start_time, int mode, int stream_index)
		{
			try{
				if (clientType != ClientType.ct_P2PClient) return null;
				InitStream(channel_index, null);//建立并重置视音频数据流通道
				if (tunnel!=null && channels[channel_index]!=null){
					channels[channel_index]._IsMute = true;
					if(channels[channel_index]._VideoDecoder != null) channels[channel_index]._VideoDecoder.Start();
					if(channels[channel_index]._AudioDecoder != null) channels[channel_index]._AudioDecoder.Start();
					JSONObject videoConfig = ((P2PTunnel)tunnel).StartPlayback(channel_index, start_time, mode, stream_index);
					if(videoConfig!=null) return videoConfig;
				}
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			Tools.Log_2.Print(4,"MetaClient StartPlayback Channel : FAIL");
			return null;
		}
		/**
		 * Same steps as the overload above, with the start given as an STimeDay instead of a long.
		 */
		public JSONObject StartPlayback(int channel_index, P2PCommand.STimeDay timeDay, int mode, int stream_index)
		{
			try{
				if (clientType != ClientType.ct_P2PClient) return null;
				InitStream(channel_index, null);//建立并重置视音频数据流通道
				if (tunnel!=null && channels[channel_index]!=null){
					channels[channel_index]._IsMute = true;
					if(channels[channel_index]._VideoDecoder != null) channels[channel_index]._VideoDecoder.Start();
					if(channels[channel_index]._AudioDecoder != null) channels[channel_index]._AudioDecoder.Start();
					JSONObject videoConfig = ((P2PTunnel)tunnel).StartPlayback(channel_index, timeDay, mode, stream_index);
					if(videoConfig!=null) return videoConfig;
				}
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			Tools.Log_2.Print(4,"MetaClient StartPlayback Channel : FAIL");
			return null;
		}
		/**
		 * No client type check here: it needs only a tunnel and an initialised channel. The new
		 * demuxer reads urlPath, and the reply holds the channel index and the demuxer's
		 * _VideoDuration under the keys channel and duration.
		 */
		public JSONObject StartPlayback(int channel_index, String urlPath)
		{
			try{
				if (tunnel!=null && channels[channel_index]!=null)
				{
					FFMpegDemuxer demuxer = new FFMpegDemuxer(channel_index,urlPath);
					// the demuxer it replaces is released, so its reading thread and native source end
					if (channels[channel_index]._VideoDemuxer != null) channels[channel_index]._VideoDemuxer.Release();
					channels[channel_index]._VideoDemuxer = demuxer;
					bindCallbacks();//重建流后，必须重新绑定回调
					// probed again now that it has the callbacks, so the probe picks a decoder
					demuxer.Reset();
					channels[channel_index]._IsMute = true;
					if(channels[channel_index]._VideoDecoder != null) channels[channel_index]._VideoDecoder.Start();
					if(channels[channel_index]._AudioDecoder != null) channels[channel_index]._AudioDecoder.Start();
					JSONObject ret = new JSONObject();
					ret.put("channel", channel_index);
					ret.put("duration", demuxer._VideoDuration);
					return ret;
				}
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			Tools.Log_2.Print(4,"MetaClient StartPlayback Channel : FAIL");
			return null;
		}
		/**
		 * Same sequence as StartPlayback with STimeDay, except that the tunnel's StartPlayback_NEW
		 * request is sent.
		 */
		public JSONObject StartPlayback_NEW(int channel_index, P2PCommand.STimeDay timeDay, int mode, int stream_index)
		{
			try{
				if (clientType != ClientType.ct_P2PClient) return null;
				InitStream(channel_index, null);//建立并重置视音频数据流通道
				if (tunnel!=null && channels[channel_index]!=null){
					channels[channel_index]._IsMute = true;
					if(channels[channel_index]._VideoDecoder != null) channels[channel_index]._VideoDecoder.Start();
					if(channels[channel_index]._AudioDecoder != null) channels[channel_index]._AudioDecoder.Start();
					JSONObject videoConfig = ((P2PTunnel)tunnel).StartPlayback_NEW(channel_index, timeDay, mode, stream_index);
					if(videoConfig!=null) return videoConfig;
				}
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			Tools.Log_2.Print(4,"MetaClient StartPlayback Channel : FAIL");
			return null;
		}
		/**
		 * Defaults to the main stream and not full screen.
		 */
		public boolean StartStream(int channel_index){
			try {
				return StartStream(channel_index, true, false);
			}
			catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return false;
		}
		public boolean StartStream(int channel_index, boolean isMainStream){
			try {
				return StartStream(channel_index, isMainStream, false);
			}
			catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return false;
		}
		/**
		 * The tunnel field is copied to a local and locked, so StartStream calls on one tunnel run
		 * one at a time. After the tunnel accepts the stream, callbacks are bound again, a missing
		 * channel is created, present decoders are restarted and the mute flag is applied again.
		 */
		public boolean StartStream(int channel_index, boolean isMainStream, boolean isFullScreen)
		{
			AbstractObject.ITunnel lockedTunnel = tunnel;
			if (lockedTunnel==null) return false;
			synchronized (lockedTunnel)
			{
				boolean result = false;
				try
				{
					Tools.Log_2.Print(2, "MetaClient StartStream : " + channel_index);
					result = tunnel.StartStream(channel_index, isMainStream, isFullScreen);
					if (result)
					{
						if (channel_index >= channels.length) return false;
						bindCallbacks();//重建流后，必须重新绑定回调
						if (channels[channel_index] == null) InitStream(channel_index, null);//通道尚未初始化，需要初始化
						//新串流数据过来以后，视频解码器需要重启
						if (channels[channel_index]._VideoDecoder != null) channels[channel_index]._VideoDecoder.Start();
						//新串流数据过来以后，音频解码器需要重启
						if (channels[channel_index]._AudioDecoder != null) channels[channel_index]._AudioDecoder.Start();
						//reset audition state
						if (channels[channel_index]._AudioDecoder != null)
							channels[channel_index]._AudioDecoder.SetMute(channels[channel_index]._IsMute );
					}
					Tools.Log_2.Print(2, "MetaClient StartStream : " + channel_index +"/" + result);
				}
				catch (Exception ex) {
					Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					return false;
				}
				return result;
			}
		}
		/**
		 * P2P only; the channel is reset only after the tunnel confirms the stop, and only if it
		 * holds a decoder.
		 */
		public boolean StopPlayback(int channel_index, P2PCommand.STimeDay timeDay, int mode, int stream_index)
		{
			try{
				if (clientType != ClientType.ct_P2PClient) return false;
				if (tunnel != null && channels[channel_index] != null && ((P2PTunnel) tunnel).StopPlayback(channel_index, timeDay, mode, stream_index))
				{
					Tools.Log_2.Print(2, "MetaClient StopPlayback  : " + channel_index);
					if (channels[channel_index]._VideoDecoder != null || channels[channel_index]._AudioDecoder != null) ResetStream(channel_index);//必须先停流，再复位数据
					return true;
				}
			}
			catch (Exception ex) {Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			return false;
		}
		/**
		 * Same as StopPlayback but sends StopPlayback_NEW to the tunnel.
		 */
		public boolean StopPlayback_NEW(int channel_index, P2PCommand.STimeDay timeDay, int mode, int stream_index)
		{
			try{
				if (clientType != ClientType.ct_P2PClient) return false;
				if (tunnel != null && channels[channel_index] != null && ((P2PTunnel) tunnel).StopPlayback_NEW(channel_index, timeDay, mode, stream_index))
				{
					Tools.Log_2.Print(2, "MetaClient StopPlayback  : " + channel_index);
					if (channels[channel_index]._VideoDecoder != null || channels[channel_index]._AudioDecoder != null) ResetStream(channel_index);//必须先停流，再复位数据
					return true;
				}
			}
			catch (Exception ex) {Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
			return false;
		}
		/**
		 * Stops the stream and resets the channel's decoders.
		 */
		public void StopStream(int channel_index)
		{
			try{StopStream(channel_index, true);}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
		}
		/**
		 * With doReset false, the tunnel stream stops but the decoders and demuxer state stay in
		 * place; the index must be between 0 and 7 and the slot must be set.
		 */
		public void StopStream(int channel_index, boolean doReset)
		{
			if(tunnel==null) return;
			try{
				if (tunnel != null && channel_index>=0 && channel_index<channels.length && channels[channel_index] != null)
				{
					Tools.Log_2.Print(2, "MetaClient StopStream : " + channel_index);
					tunnel.StopStream(channel_index);//先停止数据流
					if (doReset && (channels[channel_index]._VideoDecoder != null || channels[channel_index]._AudioDecoder != null)) ResetStream(channel_index);//必须先停流，再复位数据
				}
			}
			catch(Exception ex){Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());}
		}
	}

	/**
	 * Routes audio events from demuxers, decoders and the tunnel into its Client. Any exception is
	 * swallowed and reported as true, and errors are acknowledged with true and not acted on.
	 */
	private class DefaultAudioCallback extends AbstractObject.IAudioDataCallback
	{
		private Client client = null;
		public DefaultAudioCallback(Client client){this.client = client;}
		@Override
		public boolean OnDemuxData(int channel_index, int fmt_type, Object pkt_data, int data_len, long ts, boolean iskey) {
			try {
				return client.pushDemuxData(channel_index, fmt_type, (byte[]) pkt_data, data_len, ts, iskey);
			}catch(Exception ex){return true;}
		}

		@Override
		public boolean OnError(int channel_index, int err_code, String err_msg) {
			return true;
		}

		@Override
		public void OnProbeAudio(int channel_index, String audio_codec, int smp_rate, int chn_layout, int smp_fmt, int profile) {
			try {client.prepareAudioDecoder(channel_index, audio_codec, smp_rate, chn_layout, smp_fmt, profile);} catch (Exception ex) {}
		}

		@Override
		public boolean OnRawData(int channel_index, int fmt_type, Object pkt_data, int data_len, long ts) {
			try {
				return client.dispatchRawData(channel_index, fmt_type, (byte[]) pkt_data, data_len, ts);
			}catch(Exception ex){return true;}
		}
	}

	/**
	 * The video counterpart: probes create decoders, demuxed frames go to decoding, raw packets go
	 * to dispatch, and decoded images go to the listeners. Exceptions are swallowed and reported
	 * as true.
	 */
	private class DefaultVideoCallback extends AbstractObject.IVideoDataCallback
	{
		private Client client = null;
		public DefaultVideoCallback(Client client){this.client = client;}

		@Override
		public boolean OnDecodedData(int channel_index, int fmt_type, Object image, int image_len, long image_ts) {
			try {
				return client.dispatchDecodedData(channel_index, fmt_type, image, image_len, image_ts);
			}catch(Exception ex){return true;}
		}

		@Override
		public boolean OnDemuxData(int channel_index, int fmt_type, Object pkt_data, int data_len, long ts, boolean iskey) {
			try {
				return client.pushDemuxData(channel_index, fmt_type, (byte[]) pkt_data, data_len, ts, iskey);
			}catch(Exception ex){return true;}
		}

		@Override
		public boolean OnError(int channel_index, int err_code, String err_msg) {
			return true;
		}

		@Override
		public void OnProbeVideo(int channel_index, String video_codec, int width, int height) {
			try {client.prepareVideoDecoder(channel_index, video_codec, width, height);} catch (Exception ex) {}
		}

		@Override
		public boolean OnRawData(int channel_index, int fmt_type, Object pkt_data, int data_len, long ts) {
			try {
				return client.dispatchRawData(channel_index, fmt_type, (byte[]) pkt_data, data_len, ts);
			}catch(Exception ex){return true;}
		}
	}
}
