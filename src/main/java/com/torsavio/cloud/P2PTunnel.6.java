package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * P2P连接管道类，该类用于与设备直接通信。
 **/
public class P2PTunnel extends AbstractObject.ITunnel {
	
	/** 音频数据头大小 **/
	private static final int AUDIO_HEADER_SIZE = 24;
	/** 音频缓存大小 **/
	private static final int AUDIO_BUFFER_SIZE = 16000;
	private static final int DEFAULT_POLL_INTERVAL = 2000;
	
	/** 日志输出前缀 **/
	private String logPrefix = "";
	/** 用户名 **/
	private String userName = "";
	/** 密码 **/
	private String password = "";
	
	/** 等待时间 **/
	private int timeoutMs = 3000;
	
	private boolean connecting = false;
	
	private int avIndex = -1;
	private int sessionId = -1;
	private int[] st_avClientCount = new int[] {-1};
	private int[] pnOutBufSize = new int[] {1};
	private int[] channelIdList = new int[] {-1, -1};
	/** 通道数组长度 **/
	private int maxChannelCount = this.channelIdList.length;
	private int[] channelStatusList = new int[maxChannelCount];
	private int talkChannel = -1;
	private boolean bIsExitLoop = false;
	private boolean avInOneStream = false; // 该值来自对ISSUPPORT_AVMUX的检测

	private long curTime = 0;
	private boolean bStartAudioStream = true;
	
	private int BK_AudioPKCount = 0;
	private int BK_AudioFailCount = 0;
	
	private int LogicChannelCount = -1;	//设备逻辑通道数，-1代表错误值
	
	private ICommandCallback m_Listener = null;
	
	public JSONArray GetWifiList(int nTimeoutMs) {
		
		JSONArray jsArry = null;
		Object obj = new Object();
		
		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(obj.getClass()));
			byte [] sendData = P2PCommand.SMsgAVIoctrlListWifiApReq.parseContent();
			byte [] rbuff = SendCommandAndWaitResp(0, 832, sendData, 2048, nTimeoutMs);
			
			if (null != rbuff) {
				jsArry = new JSONArray();
				P2PCommand.SMsgAVIoctrlListWifiApResp resp = new P2PCommand.SMsgAVIoctrlListWifiApResp();
				int size = P2PCommand.SWifiAp.getTotalSize();
				// The reply starts with a little-endian entry count, followed by fixed-size
				// records. Record idx begins at 4 + idx * size. Example: with size 36, record 2
				// begins at byte 76.
				resp.a = P2PCommand.Packet.byteArrayToInt_Little(rbuff, 0);
				for (int idx = 0; idx < resp.a; idx++) {
					int pos = idx * size + 4;
					if (pos >= rbuff.length) {
						break;
					}
					int ssidLength = 32;
					byte ssidBuffer[] = new byte[ssidLength];
					// Each record holds a 32-byte SSID, then one byte each for mode, enctype,
					// signal and status at offsets 32 to 35.
					byte mode=rbuff[pos + 32];
					byte enctype=rbuff[pos + 33];
					byte signal=rbuff[pos + 34];
					byte status=rbuff[pos + 35];
					System.arraycopy(rbuff, pos, ssidBuffer, 0, ssidBuffer.length);
					Tools.Log_2.Print(2, "SSID : " + new String(ssidBuffer, "UTF-8"));
					
					JSONObject jsObj = new JSONObject();
					String name = Tools.ExtTrim(ssidBuffer);
					
					// Entries with a blank SSID are dropped. A reply with count 0 gives an empty
					// array, while no reply or an exception gives null.
					if(name.length() > 0)
					{
						jsObj.put("ssid", name);
						jsObj.put("mode", mode);
						jsObj.put("enctype", enctype);
						jsObj.put("signal", signal);
						jsObj.put("status", status);
						jsArry.put(jsObj);						
					}
				}
				return jsArry;
			}
			
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, obj.getClass());
		}
		
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(obj.getClass()) + "  FAIL");
		
		return null;
	}

	@Override
	public boolean IsAlive() {
		try {
			// The session probe runs only once curTime has been set above zero and no connect is
			// in progress. Otherwise the plain index check at the end decides.
			if (sessionId >= 0 && !connecting && curTime > 0) {
				try {
					boolean result = false;
					long curtm = System.currentTimeMillis();
					result = channelIdList[0] >= 0; // 在已连接的情况下, 该项为true
					// The check runs at most once every 5 seconds: curTime is moved forward only
					// when a check runs. A failed session query releases the whole session, so
					// later calls return false.
					if(result && (curtm - curTime > 1000 * 5)) // 每5秒检测一次会话状态
					{
						result = null != getSessionInfo();
						curTime = curtm;
						if(! result)
						{
							releaseSession(true);
						}
					}
					return result;
				} catch (Exception ex) {
					Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return 0 <= sessionId && 0 <= channelIdList[0];
	}
	
	public boolean IsAllChannelConnected() {
		try {
			boolean result = IsAlive();
			// Channels without an id are skipped. Every channel that has an id must have reached
			// status 2 or higher.
			for (int i = 0; i < channelStatusList.length && result; i++) {
				if (0 > channelIdList[i]) {
					continue;
				} else {
					result &= (channelStatusList[i] >= 2);
				}
			}
			return result;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		return false;
	}
	
	public boolean IsConnected(int ch) {
		boolean result = false;
		try {
			int stat = -1;
			result = IsAlive(); // 会话连接存在判断
			
			if (!result)
				return false;

			if (ch < 0) {
				// If LogicChannelCount is still -1, this loop never runs and true is returned
				// whenever the session is alive. If any opened channel has a status below 2, the
				// whole tunnel may be released and false returned.
				for (int i = 0; i < channelStatusList.length && i < LogicChannelCount; i++) {
					if (channelIdList[i] >= 0 && channelStatusList[i] < 2) {
						stat = IOTCAPIs.IOTC_Sessioin_Channel_Check_ON_OFF(sessionId, channelIdList[i]);
						if (stat < 0) {
							Tools.Log_2.Print(4,  logPrefix + " Sessioin_Channel_Check ------------> " + Tools.GetIOTCAPIErrorDescription(stat));
						}
						if (avIndex >= 0 || stat < 0) {
							Release();
						}
						return false;
					}
				}
				return true;
			} else if (ch < channelStatusList.length && channelIdList[ch] >= 0 && channelStatusList[ch] >= 2) {
				return true;
			}

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return false;
	}
	
	public boolean IsCreating() {
		return connecting;
	}

	public boolean IsOnly2_Camera() {
		return true;
	}
	
	public boolean IsSupportAVMux() {
		try {
			// st_avClientCount[0] starts at -1, and avClientStart2 writes to it. While it is -1
			// every bit is set, so each IsSupport check returns false until a channel has opened.
			// A cleared bit means the feature is supported.
			avInOneStream = 0 == (st_avClientCount[0] & 0x00400000);
			return avInOneStream;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return false;
	}
	
	public boolean IsSupportFW_Resend() {
		boolean result = false;
		try {
			result = 0 == (st_avClientCount[0] & 0x00200000);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return result;
	}
	
	public boolean IsSupportMicrophone() {
		boolean result = false;
		try {
			result = 0 == (st_avClientCount[0] & 0x01);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return result;
	}
	
	public boolean IsSupportPIR() {
		boolean result = false;
		try {
			result = 0 == (st_avClientCount[0] & 0x00080000);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return result;
	}
	
	public boolean IsSupportTalkBack() {
		boolean result = false;
		try {
			result = 0 == (st_avClientCount[0] & 0x02);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return result;
	}

	public boolean IsTalking() {
		return talkChannel >= 0;
	}
	
	public boolean OpenChannel(int ch) {
		if (ch < 0) {
			return false;
		}

		try {

			// A channel that already has an id is only marked as status 2. It is not restarted.
			if (0 <= ch && ch < maxChannelCount && channelIdList[ch] >= 0) {
				setChannelStatus(ch, 2);
				return true;
			} else if (sessionId < 0) { // Session不存在, 本次通道无法创建
				return false;
			}
			
			// An empty or null user name falls back to "admin" before the channel is opened.
			if (null == userName || userName.length() <= 0) {
				userName = "admin";
			}

			setChannelStatus(ch, 1);
			Tools.Log_2.Print(2,  logPrefix + "  -------- try to open channel : " + ch);

			// 开启通道
			for (int i = 0; i < 3; i++) {
				
				if(ch >= channelIdList.length)
				{
					break;
				}
				else if (channelIdList[ch] >= 0) {
					break;
				}
				
				st_avClientCount[0] = -1;
				pnOutBufSize[0] = -1;
				// The first attempt passes 8, and the retries pass 0. The output arrays are reset
				// to -1 before each call, so a failed call does not leave values from an earlier
				// attempt.
				channelIdList[ch] = AVAPIs.avClientStart2(sessionId, userName, password, (i == 0 ? 8 : 0), st_avClientCount, ch, pnOutBufSize);
				
				// 认证错误, 连接错误等情况, 出现这些情况, 尝试其他, 也是白费功夫
				if (channelIdList[ch] >= 0
						|| channelIdList[ch] == -20009
						|| channelIdList[ch] == -20024
						|| channelIdList[ch] == -20015
						|| channelIdList[ch] == -20017
						|| channelIdList[ch] == -20018
						|| channelIdList[ch] == -20020
						|| channelIdList[ch] == -20023
						|| channelIdList[ch] == -20006
						|| channelIdList[ch] == -20007) {
					break;
				}
				Tools.Log_2.Print(2, logPrefix + " try to open channel fail : " + Tools.GetAVAPIErrorDescription(channelIdList[ch]));
			}

			if (channelIdList[ch] >= 0) {
				setChannelStatus(ch, 2);
				Tools.Log_2.Print(2,  logPrefix + " channel " + ch + " had been builded : ID is " + channelIdList[ch]);
				Tools.Log_2.Print(2,  logPrefix + " channel " + ch + " connection type : " + st_avClientCount[0]);
				Tools.Log_2.Print(2,  logPrefix + " channel " + ch + " support resend : " + pnOutBufSize[0]);
				Tools.Log_2.Print(2,  logPrefix + " channel " + ch + " support MultiChannel : " + (0 < (0x800 & st_avClientCount[0])));
				Tools.Log_2.Print(2,  logPrefix + "  -------- open channel success --------");
				return true;
			} else {
				Tools.Log_2.Print(4,  logPrefix + " channel can't be builded : " + ch + " -> " + Tools.GetAVAPIErrorDescription(channelIdList[ch]) + "/" + channelIdList[ch] + "/" + st_avClientCount[0]);
				setChannelStatus(ch, 0);
				// For these two codes the session is released as well. The channel status is then
				// set to -4, which overrides the 0 set just above.
				if (channelIdList[ch] == -20009 || channelIdList[ch] == -20024) {
					releaseSession(true);
					setChannelStatus(ch, -4);
					Tools.Log_2.Print(4,  logPrefix + " used error password : " + userName);
				}
			}
		} catch (Exception e2) {
			Tools.ExceptionMsgPrintOut(e2, new Object(){}.getClass());
		}
		Tools.Log_2.Print(4,  logPrefix + "  -------- open channel FAIL --------");
		return false;
	}

	public boolean PausePlayback(int nStartTime, P2PCommand.STimeDay stTimeDay, int nNTPTime, int nTimeoutMs) {

		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			
			// The device receives nStartTime + nNTPTime. For example, 100 and 28800 give 28900. A
			// null stTimeDay is replaced by a 16-byte block of zeros.
			byte [] sendData = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(nStartTime + nNTPTime, 0, 0,
					stTimeDay == null ? (new byte[16]) : stTimeDay.toByteArray());

			byte[] rbuff = SendCommandAndWaitResp(0, 794, sendData, nTimeoutMs);

			// Any reply counts as success, and its content is not inspected.
			if (null != rbuff) {

				Tools.Log_2.Print(2, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS");
				return true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}

		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}

	public int RecvAudioRawData(int chIdx, byte[] outBuf, byte[] outMicAudio, int[] pMicAudioSize)
	{
		try{
			// chIdx is not range checked. An invalid index is caught and gives -1.
			return AVAPIs.avRecvAudioData(channelIdList[chIdx], outBuf, outBuf.length, outMicAudio, outMicAudio.length, pMicAudioSize);
		}catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		return -1;
	}

	public int RecvVideoRawData(int chIdx, byte[] outBuf, byte[] FrameInfo, int[] pFrameInfoSize)
	{
		try{
			return AVAPIs.avRecvFrameData(channelIdList[chIdx], outBuf, outBuf.length, FrameInfo, FrameInfo.length, pFrameInfoSize);
		}catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		return -1;
	}
	
	public int RecvVideoRawData2(int chIdx, byte[] outBuf, byte[] outFrmInfo, int[] frmInfoBufSize) {

		try {

			int[] nFrameSize = new int[] { 0 }, nFrmNo = new int[] { 0 }, nExpectedFrmNo = new int[] { 0 };

			int ret = AVAPIs.avRecvFrameData2(channelIdList[chIdx], outBuf, outBuf.length, nFrameSize, nFrmNo, outFrmInfo, outFrmInfo.length, nExpectedFrmNo, frmInfoBufSize);

			// Negative error codes from the library are passed through unchanged. A partial frame
			// gives -1.
			if (ret < 0) {
				return ret;
			}
			
			// 只有收到完整帧时才返回数据长度
			if (ret == nFrmNo[0] && ret == nFrameSize[0]) {
				return ret;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		
		return -1;
	}

	@Override
	public boolean Release() {

		try {
			return releaseSession(true);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}

		return false;
	}

	public boolean RemoveRoomInfo(int gid, int roomId, int nTimeoutMs) {

		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));

			byte[] sendData = P2PCommand.SMsgAVIoctrlSetDelRoomReq.parseContent(gid, roomId);
			byte[] rbuff = SendCommandAndWaitResp(0, 1554, sendData, 2048, nTimeoutMs);

			// Success means only that a reply arrived within nTimeoutMs. Its content is not
			// checked.
			if (null != rbuff) {
				Tools.Log_2.Print(2, logPrefix + " remove room :  " + roomId + " SUCCESS");
				return true;
			}

		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

		return false;
	}
	
	public boolean RemoveSceneInfo(int gid, int sceneId, int nTimeoutMs) {

		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			byte [] sendData = P2PCommand.SMsgAVIoctrlSetDelSceneReq.parseContent(gid, sceneId); 
			byte[] rbuff = SendCommandAndWaitResp(0, 1570, sendData, 2048, nTimeoutMs);

			if (null != rbuff) {
				Tools.Log_2.Print(2, logPrefix + " remove scene : " + sceneId + " SUCCESS");
				return true;
			}

		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");

		return false;
	}
	
	
	public boolean RemoveSensorInfo(int gid, int sendorId, int nTimeoutMs) {

		try {
			Tools.Log_2.Print(2, logPrefix + " enter "
					+ Tools.GetFunctionName(new Object().getClass()));
			byte [] sendData = P2PCommand.SMsgAVIoctrlSetDelSensorReq.parseContent(gid, sendorId);
			byte[] rbuff = SendCommandAndWaitResp(0, 1542, sendData, 2048,
					nTimeoutMs);

			if (null != rbuff) {

				Tools.Log_2.Print(2, logPrefix
						+ " remove sensor : "
						+ sendorId + " SUCCESS");
				return true;
			}

		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		
		Tools.Log_2.Print(4, logPrefix + " "
				+ Tools.GetFunctionName(new Object().getClass())
				+ "  FAIL");

		return false;
	}
	
	public boolean RequestAudioLiveStreamAgain(final int ch, final boolean simp) {

		try {
			// The second argument is passed as async, and bStart is always true here.
			return RequestAudioLiveStreamAgain(ch, true, simp);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return false;
	}
	
	public boolean RequestAudioLiveStreamAgain(final int ch, final boolean bStart, final boolean async) {

		try {

			Runnable runnalbe = new Runnable() {
				public void run() {

					try {
						// In this branch, buffer 0 is cleared and channel 0's id is put in the
						// payload, but the command is still sent over ch.
						if (bStartAudioStream) {
							ClearAudioBuffer(0);

							// When bStart is set, 769 is sent before 768. The send result of 769
							// is not checked.
							if (bStart) {
								byte[] ioMsg = P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIdList[0]);
								SendCommand(ch, 769, ioMsg);
							}

							byte[] ioMsg = P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIdList[0]);
							if (SendCommand(ch, 768, ioMsg)) {
								Tools.Log_2.Print(2, logPrefix + "-------- start audio stream again success --------");
								return;
							}
						} else {
							ClearAudioBuffer(ch);
							if (bStart) {
								byte[] ioMsg = P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIdList[ch]);
								SendCommand(ch, 769, ioMsg);
							}

							byte[] ioMsg = P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIdList[ch]);
							if (SendCommand(ch, 768, ioMsg)) {
								Tools.Log_2.Print(2, logPrefix + "-------- start audio stream again success --------");
								return;
							}
						}

					} catch (Exception ex) {
						Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
					} 
					
					Tools.Log_2.Print(3, logPrefix + "-------- start audio stream again FAIL --------");
				}
			};
			
			if (async) {
				(new Thread(runnalbe)).start();
			} else {
				runnalbe.run();
			}
			
			// True means only that the task ran or was started. Whether the stream command was
			// accepted is logged, not returned.
			return true;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return false;
	}
	
	public boolean RequestVideoLiveStreamAgain(final int ch, final boolean async) {

		try {
			return RequestVideoLiveStreamAgain(ch, true, async);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return false;
	}
	
	public boolean RequestVideoLiveStreamAgain(final int ch, final boolean bStart, final boolean async) {

		try {

			Runnable runnalbe = new Runnable() {
				public void run() {

					try {
						ClearVideoBuffer(ch);

						// When bStart is set, 767 is sent before 511. Only the result of 511
						// decides the success log.
						if (bStart) {
							byte[] ioMsg = P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIdList[ch]);
							SendCommand(ch, 767, ioMsg);
						}

						byte[] ioMsg = P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIdList[ch]);
						if (SendCommand(ch, 511, ioMsg)) {
							byte [] aVIChannel = P2PCommand.Packet.intToByteArray_Little(channelIdList[ch]);
							Tools.Log_2.Print(2, logPrefix + "  -------- start video stream again success (" + GetConnectionMode() + ") --------");
							return;
						}
					} catch (Exception ex) {
						Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
					} 
					
					Tools.Log_2.Print(3, logPrefix + "  -------- start video stream again FAIL (" + GetConnectionMode() + ") --------");
				}
			};
			if (async) {
				(new Thread(runnalbe)).start();
			} else {
				runnalbe.run();
			}

			// As with audio, this does not report whether the commands succeeded.
			return true;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return false;
	}
	
	public boolean Reset(String logPrefix, String userName, String password) {

		try {
			// If the session and channel 0 are already up with identical settings, nothing is
			// redone and false is returned.
			if (sessionId >= 0 && channelIdList[0] >= 0 && this.logPrefix.equals(logPrefix)
					&& this.userName.equals(userName) && this.password.equals(password)) {
				return false;
			}
			
			this.logPrefix = logPrefix;
			this.userName = userName;
			this.password = password;
			
			// The reconnect runs on a background thread, so true only means it was started. The
			// steps are Stop, then connect, then Start. connectSession receives maxChannelCount -
			// 1, which is 1.
			new Tools.SafeThread(Tools.GetFunctionName(new Object() {
			}.getClass())) {
				
				@Override
				public void Processor() {
					
					Stop();
					connectSession(P2PTunnel.this.logPrefix, maxChannelCount - 1, P2PTunnel.this.userName, P2PTunnel.this.password, timeoutMs);
					Start();
					
				}
				
			}.start();

			return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}

		return false;
	}

	public void ResetAudioPKCount() {
		BK_AudioPKCount = 0;
		BK_AudioFailCount = 0;
	}

	public boolean SendCommand(int ch, final int cmdId, final byte[] sendData) {

		return SendCommand(ch, cmdId, sendData, 3);
	}
	
	public boolean SendCommand(final int ch, final int cmdId, final byte[] sendData, int count) {

		try {

			int _chn = 255;
			if (ch < 0 || ch >= channelIdList.length) {
				return false;
			}

			if (ch >= 0 && ch < channelIdList.length) {
				_chn = channelIdList[ch];
			}

			if (sessionId < 0 || _chn < 0 || sendData == null) {
				return false;
			}
			
			// The attempt count is clamped to the range 1 to 3.
			if (count <= 0) {
				count = 1;
			} else if (count > 3) {
				count = 3;
			}
			
			int _ret = -20000;
			for (int i = 0; i < count; i++) {
				
				// This is checked again on every pass, so the loop stops if the session or channel
				// is released while retrying. If it stops before any send, _ret stays at -20000
				// and the call fails.
				if (sessionId < 0 || channelIdList[ch] < 0) {
					break;
				}
				_ret = AVAPIs.avSendIOCtrl(_chn, cmdId, sendData, sendData.length);
				Tools.Log_2.Print(0, "SendCommand avSendIOCtrl -> cmd : " + cmdId + "; _ret : " + _ret);

				// This code gets one extra send after 100 ms. Any other failure waits 5 ms before
				// the next attempt.
				if (_ret == -20021) {
					Thread.sleep(100);
					_ret = AVAPIs.avSendIOCtrl(_chn, cmdId, sendData, sendData.length);
					Tools.Log_2.Print(0, "Resend avSendIOCtrl -> cmd : " + cmdId + "; _ret : " + _ret);
				}

				if (_ret >= 0) {
					break;
				} else {
					Thread.sleep(5);
				}
			}

			// 这些命令不等待回复, 发送后直接视为成功
			if (cmdId == 511) {
				return true;
			} else if (cmdId == 767) {
				return true;
			} else if (cmdId == 768) {
				return true;
			} else if (cmdId == 769) {
				return true;
			} else if (cmdId == 848) {
				return true;
			} else if (cmdId == 849) {
				return true;
			} else if (cmdId == 1096) {
				return true;
			} else if (cmdId == 4099) {
				return true;
			} else if (cmdId == 4098) {
				return true;
			}

			// If -20021 is still the result after all attempts, it is treated as success.
			if (_ret < 0 && _ret != -20021) {
				Tools.Log_2.Print(4, "SendCommand FAIL : " + cmdId + "/" + Tools.GetAVAPIErrorDescription(_ret));
				
				if (_ret == -20015) {
					releaseSession(true);
				}
				
				if (_ret == -20016) {
					releaseSession(true);
				}
				
				return false;
			}

			final int CHANNEL = ch;
			final int CMD_ID = cmdId;
			// When a listener is set, a separate thread waits up to 3000 ms on the same channel
			// for the reply id, which is cmdId + 1. The caller does not wait for it.
			if (m_Listener != null) {
				new Thread(new Runnable() {
					public void run() {

						try {
							byte[] rbuff = new byte[2048];
							GetCommand(CHANNEL, CMD_ID + 1, rbuff, 3000);
						} catch (Exception ex) {
							Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
						}
					}
				}).start();
			}

			return true;
		} catch (Exception e) {
			try {
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			} catch (Exception e1) {
				Tools.ExceptionMsgPrintOut(e1, new Object() {}.getClass());
			}
		}

		return false;
	}

	public byte[] SendCommandAndWaitResp(int ch, int cmdId, byte[] sendData, int nTimeoutMs) {
		try {
			// The default reply buffer is 1024 bytes.
			return SendCommandAndWaitResp(ch, cmdId, sendData, 1024, nTimeoutMs);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		
		return null;
	}
}
