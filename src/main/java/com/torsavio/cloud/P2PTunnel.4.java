package com.torsavio.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

public class P2PTunnel extends AbstractObject.ITunnel
{
	private static final int DEFAULT_POLL_INTERVAL = 2000;

	private String logPrefix = "";
	private int sessionId = -1;
	/**
	 * One id per channel. -1 marks a channel that is not open, and the channel getters refuse it.
	 */
	private int channelIds[] = { -1, -1 };
	private boolean audioRecording = false;
	private boolean hasVideoKeyFrame = false;
	private int lastError = -1;
	private int commandSeq = 0;
	private int failFps = 0;
	private int frameCount = 0;
	private int failFrameCount = 0;
	private int failAudioPacketCount = 0;
	private int onlineUserCount = 0;
	private JSONObject sessionInfo = new JSONObject();
	/**
	 * Indexed by sessionId in GetRXFW_Update, which limits useful session ids to 0..3.
	 */
	private int[] firmwareUpdateFlags = { 0, 0, 0, 0 };

	/**
	 * Lists recorded events between beginTime and endTime as JSON objects. Channel, both times,
	 * the Base64 time buffer, event and status are copied from each entry.
	 */
	public JSONArray GetEventList_NEW2(int channel, long beginTime, long endTime, int command_index, int st_sec, int end_sec, int timeoutMs)
	{
		try
		{
			final String sFunctionName = Tools.GetFunctionName(new Object() {
			}.getClass());
			Tools.Log_2.Print(2, logPrefix + " enter " + sFunctionName);

			// A negative channel becomes 0xFF, which turns off per-channel filtering below.
			if(channel<0)
				channel = 0xFF;
			int maxEndSeq = -1;

			JSONArray jList = new JSONArray();

			byte[] param = P2PCommand.SMsgAVIoctrlListEventReq.parseConent(channel, beginTime, endTime, (byte)0, (byte)0);
			try
			{
				byte data[] = new byte[1024 * 8];
				// drain stale list-event responses before sending the request
				for (int idx = 0; idx < 5; idx++)
				{
					if (!GetCommand(0, 793, data, 20))
						break;
				}

				// If the send fails, the result is an empty list. null comes only from an
				// exception outside the inner try.
				if (SendCommand(0, 792, param, 3))
				{			
					for (int idx = 0; idx < 5; idx++)
					{
						// A missed read ends the loop, and the events gathered so far are still
						// returned.
						if (GetCommand(0, 793, data, timeoutMs/4)){
							P2PCommand.SMsgAVIoctrlListEventResp res = new P2PCommand.SMsgAVIoctrlListEventResp();
							res.b = P2PCommand.Packet.byteArrayToInt_Big(data, 4, 4);
							res.c = data[8];
							res.d = data[9];
							res.e = data[10];
							res.f = data[11];

							res.g = new P2PCommand.SAvEvent();
							
							Tools.Log_2.Print(2, logPrefix + " get data : " + res.c + "/" + res.e + "/" + res.b);

							// A d value of 2 adds a single {"endflag": 2} marker and stops, with
							// no events from this reply. Callers can tell this apart from an empty
							// list.
							if (res.d == 2){
								JSONObject jEvent = new JSONObject();
								jEvent.put("endflag", res.d);
								jList.put(jEvent);
								break;
							}

							// A non-positive count in bytes 4..7 (big-endian) ends reading without
							// adding anything from this reply.
							if (res.b <= 0)
								break;

							if (maxEndSeq < res.b)
								maxEndSeq = res.b;

							int offset = 12;
							int eventSize = P2PCommand.SAvEvent.getTotalSize();

							// An event entry starts at i * eventSize + 12. With a size of 16, the
							// third entry (i = 2) starts at byte 44. The offset < data.length
							// guard uses the offset from the previous pass. A copy that runs past
							// the buffer throws, and the catch below only skips that entry.
							for (int i = 0; i < res.e && offset < data.length; i++){
								try
								{
									offset = i * eventSize + 12;
									System.arraycopy(data, offset, res.g.a, 0, res.g.a.length);
									res.g.b = data[offset + 8];
									res.g.c = data[offset + 9];
									res.a = data[offset + 10];
									System.arraycopy(data, offset + 10, res.g.d, 0, res.g.d.length);

									P2PCommand.STimeDay time = new P2PCommand.STimeDay(res.g.a);
									// Entries whose decoded year is zero or negative are dropped.
									if (time.year <= 0)
										continue;

									// The device's channel numbers start at 1, so caller channel 0
									// matches a channel byte of 1. 0xFF skips this filter.
									if (channel != 0xFF && res.a != channel + 1)
										continue;

									JSONObject jEvent = new JSONObject();
									jEvent.put("channel", res.a);

									try
									{
										jEvent.put("localtime", time.getTimeInMillis(false));
										jEvent.put("utctime", time.getTimeInMillis(true));
										jEvent.put("time_buffer", Tools.BytesToBase64(res.g.a).trim());
										jEvent.put("event", res.g.b);
										jEvent.put("status", res.g.c);
										jList.put(jEvent);
									}
									catch (Exception ex)
									{
										Tools.ExceptionMsgPrintOut(ex, new Object() {
										}.getClass());
									}
								}
								catch (Exception ex)
								{
									Tools.ExceptionMsgPrintOut(ex, new Object() {
									}.getClass());
								}
							}

							// Any other positive d ends the loop once this reply's events are
							// added. Otherwise up to five replies are read, each waiting timeoutMs
							// / 4.
							if (res.d > 0)
								break;
						}
						else
							break;
					}
				}
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object() {
				}.getClass());
				
			}
			return jList;
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
			Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object() {
			}.getClass()) + " FAIL");
			return null;
		}
	}

	public byte[] GetEventRecordingTime(int timeoutMs)
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
		
			byte param[] = P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp.parseContent((byte)0);
			// null from the reply wait, or an exception, leads to the FAIL log and a null result.
			byte data[] = SendCommandAndWaitResp(0, 4134, param, timeoutMs);
			if (data != null)
			{
				P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp ret = new P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp();
				// Only the first RecTime.length bytes of the reply are kept.
				System.arraycopy(data, 0, ret.RecTime, 0, ret.RecTime.length);
				return ret.RecTime;
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}


		
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return null;
	}
	public int GetFPS()
	{
		return commandSeq;
	}
	public int GetFailAudioPKCount()
	{
		return failAudioPacketCount;
	}
	public int GetFailFPS()
	{
		return failFps;
	}
	public int GetFailFrameCount()
	{
		return failFrameCount;
	}

	public boolean GetForceRLYMode()
	{
		return audioRecording;
	}

	public int GetFrameCount()
	{
		return frameCount;
	}

	public boolean GetFwUpdateReboot(int timeoutMs)
	{	
		try
		{
			final String sFunctionName = Tools.GetFunctionName(new Object() {
			}.getClass());
			Tools.Log_2.Print(2, logPrefix + " enter " + sFunctionName);

			// The send result is ignored, so this method always returns true.
			SendCommand(0, 4142, new byte[] { 0x01 }, 2);
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}


		return true;
	}

	public boolean GetFwUpdateVersion(int type, int timeoutMs)
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if (SendCommand(0, 4138, new byte[] { (byte) (type) }, 2))
			{
				byte data[] = new byte[5];
				Tools.Log_2.Print(2, logPrefix + " send " + Tools.GetFunctionName(new Object().getClass()) + " success");

				if (GetCommand(0, 4139, data, timeoutMs))
				{
					Tools.Log_2.Print(2, "GetCommend RwUpdate Version success");

					try
					{
						// Any nonzero byte among the five means true.
						boolean b = !(data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 0 && data[4] == 0);
						return b;
					}
					catch (Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object().getClass());
					}
				}
				// A successful send with no reply, or with a failure while reading it, still
				// returns true. false comes only when the send fails or throws.
				Tools.Log_2.Print(2, "GetCommend RwUpdate Version fail");
				return true;	
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}

		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + " FAIL");
		return false;
	}

	public JSONObject GetInformation()
	{
		try
		{
			// This is the stored object itself, so changes made by callers show up in later calls.
			return sessionInfo;
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}

		return null;
	}

	public int GetMDStatus(int channel, int timeoutMs)
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			// The guard allows only channel 0 or 1, and only while its id is not -1. Otherwise -1
			// is returned without sending anything.
			if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0)
			{
				// Unlike most getters here, this request is built from the channel index and not
				// from channelIds[channel].
				byte[] data = SendCommandAndWaitResp(channel, 4199, P2PCommand.SMsgAVIoctrlGetIsMD_EnableReq.parseContent(channel, 0),
						timeoutMs);
				if (data != null)
				{
					P2PCommand.SMsgAVIoctrlGetIsMD_EnableResp resp = new P2PCommand.SMsgAVIoctrlGetIsMD_EnableResp();
					resp.a = P2PCommand.Packet.byteArrayToInt_Little(data, 0);
					resp.b = P2PCommand.Packet.byteArrayToInt_Little(data, 1);
					return resp.b;
				}
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return -1;
	}

	public int GetMoitionDetectMode(int channel, int timeoutMs)
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0)
			{
				byte[] data = SendCommandAndWaitResp(channel, 806,
						P2PCommand.SMsgAVIoctrlGetMotionDetectReq.parseContent(channelIds[channel]), timeoutMs);
				if (data != null)
				{
					P2PCommand.SMsgAVIoctrlGetMotionDetectResp resp = new P2PCommand.SMsgAVIoctrlGetMotionDetectResp();
					resp.a = P2PCommand.Packet.byteArrayToInt_Little(data, 0);
					resp.b = P2PCommand.Packet.byteArrayToInt_Little(data, 4);
					Tools.Log_2.Print(2, logPrefix + " GetMoitionDetectMode  : " + resp.b);
					return resp.b;
				}
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return -1;
	}
	public int GetOnLineUserCount()
	{
		return onlineUserCount;
	}

	public int GetOverWritingMode(int channel, int timeoutMs)
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0)
			{
				byte[] data = SendCommandAndWaitResp(channel, 1044,
						P2PCommand.SMsgAVIoctrlGetOverWritingReq.parseContent(channelIds[channel], 0), timeoutMs);
				if (data != null)
				{
					// Byte 4 is returned as a signed Java byte, so device values above 127 come
					// back negative.
					return data[4];
				}
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return -1;
	}

	public int GetPIRStatus(int channel, int timeoutMs)
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0)
			{
				byte[] data = SendCommandAndWaitResp(channel, 4203,
						P2PCommand.SMsgAVIoctrlGetIsPirSensitivityReq.parseContent(channel, 0), timeoutMs);
				if (data != null)
				{
					P2PCommand.SMsgAVIoctrlGetIsPirSensitivityResp resp = new P2PCommand.SMsgAVIoctrlGetIsPirSensitivityResp();
					resp.a = P2PCommand.Packet.byteArrayToInt_Little(data, 0);
					resp.b = P2PCommand.Packet.byteArrayToInt_Little(data, 1);
					return resp.b;
				}
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return -1;
	}

	public byte[] GetPairCamera(int timeoutMs)
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object() {
			}.getClass()));
                    
			byte[] byteZero = new byte[4];
			// Sends four zero bytes and passes 8 * 8 = 64 as the size argument. The reply array is
			// returned unparsed.
			byte[] data = SendCommandAndWaitResp(0, 4148, byteZero, 8 * 8, timeoutMs);
                    
			if (data != null)
			{
				Tools.Log_2.Print(2, logPrefix + " send " + Tools.GetFunctionName(new Object().getClass()) + " success");
				return data;
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}

		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object() {
		}.getClass()) + "  FAIL");
		return null;
	}

	public JSONArray GetPirSchedule(int param, int timeoutMs)
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object() {
			}.getClass()));
			// Only the first byte carries param. The other 35 are sent as zero.
			byte[] bParam = new byte[36];
			bParam[0] = (byte) param;
			byte[] data = SendCommandAndWaitResp(0, 4130, bParam, 36, timeoutMs);
			if (data != null)
			{
				JSONArray jarr = new JSONArray();

				// The 36-byte reply is byte 0 (camera), then five 7-byte day arrays: week, start
				// hour, start minute, end hour, end minute. For day i = 2 these sit at bytes 3,
				// 10, 17, 24 and 31, and the last index used is 35.
				for (int i = 0; i < 7; i++)
				{
					JSONObject jret = new JSONObject();
					
					jret.put("Camera", data[0]);
					jret.put("week", data[i + 1]);
					jret.put("StartDateHour", data[i + 1 + 7]);
					jret.put("StartDateMinute", data[i + 1 + 14]);
					jret.put("EndDateHour", data[i + 1 + 21]);
					jret.put("EndDateMinute", data[i + 1 + 28]);
					jarr.put(jret);
				}
				return jarr;
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}

		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object() {
		}.getClass()) + "  FAIL");
		return null;
	}

	public long GetPlaybackCBR(int timeoutMs)
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object() {
			}.getClass()));
			byte byteData[] = new byte[4];
			byte data[] = SendCommandAndWaitResp(0, 4166, byteData, byteData.length, timeoutMs);
			// Reads a little-endian long from the start of the reply. 0 means the request failed.
			return P2PCommand.Packet.byteArrayToLong_Little(data, 0);
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}

		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object() {
		}.getClass()) + "  FAIL");
		return 0;
	}

	public int GetRECaudiogMode(int channel, int timeoutMs)
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0)
			{
				byte[] data = SendCommandAndWaitResp(channel, 4192, P2PCommand.SMsgAVIoctrlGetRECaudioResp.parseContent(),
						timeoutMs);
				if (data != null)
				{
					P2PCommand.SMsgAVIoctrlGetRECaudioResp resp = new P2PCommand.SMsgAVIoctrlGetRECaudioResp();
					resp.RecDisableAudio = data[0];
					// Any positive byte maps to 1. Zero maps to 0, and so do byte values of
					// 128..255, because Java bytes are signed.
					return resp.RecDisableAudio > 0 ? 1 : 0;
				}
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return -1;
	}

	public int GetRXFW_Update()
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object() {
		}.getClass()));	
		
			// sessionId indexes the four-slot flag array. A value outside 0..3, such as the
			// initial -1, throws, so the method logs FAIL and returns 0.
			return firmwareUpdateFlags[sessionId];
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}
		
		
		Tools.Log_2.Print(4, logPrefix + Tools.GetFunctionName(new Object() {
		}.getClass()) + " FAIL");
		return 0;
	}

	public boolean GetReceiveFirstIFrame()
	{
		return hasVideoKeyFrame;
	}
	public int GetReceiveDataCode()
	{
		return lastError;
	}

	public int GetRecordingDuration(int channel, int param, int timeoutMs)
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0)
			{
				byte[] data = SendCommandAndWaitResp(channel, 1050,
						P2PCommand.SMsgAVIoctrlGetRecordingDurationReq.parseContent(channelIds[channel], param), timeoutMs);
				if (data != null)
				{
					// The reply is indexed by the channel index, so channel 1 reads byte 1.
					return data[channel];
				}
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return -1;
	}

	public int GetRecordingEnable(int channel, int param, int timeoutMs)
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0)
			{
				byte[] data = SendCommandAndWaitResp(channel, 1058,
						P2PCommand.SMsgAVIoctrlGetRecordingSetupReq.parseContent(channelIds[channel], param), timeoutMs);
				if (data != null)
				{
					P2PCommand.SMsgAVIoctrlGetRecordingSetupResp resp = new P2PCommand.SMsgAVIoctrlGetRecordingSetupResp();
					resp.a = P2PCommand.Packet.byteArrayToInt_Little(data, 0);
					resp.b = P2PCommand.Packet.byteArrayToInt_Little(data, 4);
					return resp.b;
				}
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return -1;
	}

	public int GetRecordingMode(int channel, int timeoutMs)
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0)
			{
				byte[] data = SendCommandAndWaitResp(channel, 786, P2PCommand.SMsgAVIoctrlGetRecordReq.parseContent(channelIds[channel]),
						timeoutMs);
				if (data != null)
				{
					P2PCommand.SMsgAVIoctrlGetRecordResp resp = new P2PCommand.SMsgAVIoctrlGetRecordResp();
					resp.a = P2PCommand.Packet.byteArrayToInt_Little(data, 0);
					resp.b = P2PCommand.Packet.byteArrayToInt_Little(data, 4);
					Tools.Log_2.Print(2, logPrefix + " GetRecordingMode  : " + resp.b);
					return resp.b;
				}
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return -1;
	}

	public int GetResolution(int channel, int timeoutMs)
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0)
			{
				byte[] data = SendCommandAndWaitResp(channel, 1068,
						P2PCommand.SMsgAVIoctrlGetResolutionReq.parseContent(channelIds[channel], channel), timeoutMs);
				if (data != null)
				{
					P2PCommand.SMsgAVIoctrlGetResolutionResp resp = new P2PCommand.SMsgAVIoctrlGetResolutionResp();
					resp.a = P2PCommand.Packet.byteArrayToInt_Little(data, 0);
					// Byte 5 is read, which skips the leading 4-byte int and the byte after it.
					resp.b = data[4 + 1];
					Tools.Log_2.Print(2, logPrefix + " Get Resolution  : " + resp.b);
					return resp.b;
				}
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return -1;
	}

}
