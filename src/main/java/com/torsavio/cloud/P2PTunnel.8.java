package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tunnel to one device session. Per-channel requests go out on the given channel index, but the
 * payload carries the device-side id stored in channelIds at that index, not the index itself.
 */
public class P2PTunnel extends AbstractObject.ITunnel
{
	private static final int AUDIO_BITS				= 8;
	private static final int DEFAULT_POLL_INTERVAL	= 2000;
	
	private String logPrefix						= "";
	/**
	 * Copied from sessionId when talking starts and reset to -1 when it stops. avServExit is
	 * always called with this field, not with sessionId.
	 */
	private int avIndex2 							= -1;
	private int sessionId 							= -1;
	
	/**
	 * There are two slots, so only channels 0 and 1 are accepted. -1 marks a slot with no id, and
	 * every setter that checks the channel returns -1 for such a slot without sending anything.
	 */
	private int channelIds[]						= {-1, -1};
	/**
	 * This is -1 while no talk server is running. A value of 0 or more is the handle from
	 * avServStart, and the stop path tests it before tearing anything down.
	 */
	private int talkChannel							= -1;
	
	private boolean	paused							= false;
	
	private int frameBufferWindow 					= 0;

	// Set playback CBR bit rate
	//
	// parameters :
	//	bitRate			- playback CBR bit rate
	//  timeOut			- set time out
	//
	//  return type : 
	//  TRUE = able to command
	// FALSE = unable to command
	//
	public boolean SetPlaybackCBR(
			long bitRate,
			int timeOut) {
		// This is sent on channel 0 with no channel check. Any non-null response counts as success
		// and its content is not read. The rate goes out as the bytes produced by
		// longToByteArray_Little.
		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));
			int result = 0;
			
			byte[] ret = SendCommandAndWaitResp(0, 4164, 
												P2PCommand.Packet.longToByteArray_Little(bitRate), 
												4, 
												timeOut);
			
			// Success means only that a response came back before timeOut. Its bytes are not
			// checked.
			if(ret != null) {
				result = 1;
			}
						
			if(result == 0) {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object(){}.getClass()) + "  FAIL");
				return false;
			} 

			return true;
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object(){}.getClass()) + "  FAIL");
			
			return false;
		}
	}
	
	// Set record audio mode
	//
	// parameters :
	//	channel			- request set on which channel
	//	audioMode		- audio mode
	//  timeOut			- set time out
	//
	//  return type : 
	//	 1: recording audio disabled
	// 	 0: recording audio not disabled
	//	-1: SetRECaudiogMode failed
	//
	public int SetRECaudiogMode(int channel, 
								byte audioMode, 
								int timeOut) {
		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			int result = -1;
		
			// Channel guard: the index must fall inside channelIds and its slot must hold an id of
			// 0 or more. Otherwise the method fails before any request is built.
			if(channel < 0 || channel >= channelIds.length || channelIds[channel] < 0) {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
			
			byte ret[] = SendCommandAndWaitResp(channel, 4190, P2PCommand.SMsgAVIoctrlSetRECaudioReq.parseContent(channelIds[channel] , audioMode), timeOut);
			if(ret != null) {
				P2PCommand.SMsgAVIoctrlGetRECaudioResp getRECaudioResp = new P2PCommand.SMsgAVIoctrlGetRECaudioResp();
				// Only the first response byte is read.
				getRECaudioResp.RecDisableAudio = ret[0];
				// A positive first byte gives 1. Zero, or a byte of 0x80 or above, which is
				// negative as a Java byte, gives 0.
				result = (getRECaudioResp.RecDisableAudio > 0)?1:0;

			} 
			else {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
		
			return result;
		} 
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
			
			return -1;
		}
	}
	
	// Set recording duration
	//
	// parameters :
	//	channel			- request set on which channel
	//	duration		- recording duration
	//  timeOut			- set time out
	//
	//  return type : 
	// -1: fail
	//  otherwise the duration reported by the device
	//
	public int SetRecordingDuration(int channel,
									   int duration, 
									   int timeOut) {
		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			int result = -1;
			if(channel < 0 || channel >= channelIds.length || channelIds[channel] < 0) {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
			
			byte ret[] = SendCommandAndWaitResp(channel, 1050, 
												P2PCommand.SMsgAVIoctrlSetRecordingDurationReq.parseContent(channelIds[channel] , duration), 
												timeOut);
			if(ret != null) {
				P2PCommand.SMsgAVIoctrlSetRecordingDurationResp setRecordingDurationResp = new P2PCommand.SMsgAVIoctrlSetRecordingDurationResp();
				// Response layout: a flag in bytes 0-3 and the value in bytes 4-7, both
				// little-endian. The flag is stored but only the value is returned, so a reported
				// duration of 30 returns 30. A device value of -1 reads the same as a failure.
				setRecordingDurationResp.flag = P2PCommand.Packet.byteArrayToInt_Little(ret, 0);
				setRecordingDurationResp.duration = P2PCommand.Packet.byteArrayToInt_Little(ret, 4);
				result = setRecordingDurationResp.duration;

			} 
			else {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
		
			return result;
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
			
			return -1;
		}		
	}
	
	// Set recording enable
	//
	// parameters :
	//	channel			- request set on which channel
	//	enable			- recording setup value
	//  timeOut			- set time out
	//
	//  return type : 
	// -1: fail
	//  otherwise the setup value reported by the device
	//
	public int SetRecordingEnable(int channel,
									 int enable, 
									 int timeOut) {
		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			int result = -1;
		
			if(channel < 0 || channel >= channelIds.length || channelIds[channel] < 0) {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
			
			byte ret[] = SendCommandAndWaitResp(channel, 1060, 
												P2PCommand.SMsgAVIoctrlSetRecordingSetupReq.parseContent(channelIds[channel] , enable), 
												timeOut);
			if(ret != null) {
				P2PCommand.SMsgAVIoctrlSetRecordingSetupResp setRecordingSetupResp = new P2PCommand.SMsgAVIoctrlSetRecordingSetupResp();
				setRecordingSetupResp.flag = P2PCommand.Packet.byteArrayToInt_Little(ret, 0);
				// Same layout as the duration response: flag in bytes 0-3, setup value in bytes
				// 4-7, and only the value is returned.
				setRecordingSetupResp.enable = P2PCommand.Packet.byteArrayToInt_Little(ret, 4);
				result = setRecordingSetupResp.enable;

			} 
			else {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
		
			return result;
		} 
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
			
			return -1;
		}
	}
	
	// Set record mode
	//
	// parameters :
	//	channel			- request set on which channel
	//	mode			- SMsgAVIoctrlSetRecordReq
	//  timeOut			- set time out
	//
	//  return type : (SMsgAVIoctrlSetRecordResp)
	//  -1 - SetRecordingMode : failed
	//  otherwise the value reported by the device
	//
	public int SetRecordingMode(int channel,
									int mode,
									int timeOut) {
		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			int result = -1;
		
			if(channel < 0 || channel >= channelIds.length || channelIds[channel] < 0) {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
			
			byte ret[] = SendCommandAndWaitResp(channel, 784, 
											P2PCommand.SMsgAVIoctrlSetRecordReq.parseContent(channelIds[channel] , mode), 
											timeOut);
			if(ret != null) {
				P2PCommand.SMsgAVIoctrlSetRecordResp SetRecordResp = new P2PCommand.SMsgAVIoctrlSetRecordResp();
				// The single first byte is the whole result, widened to int with its sign.
				SetRecordResp.result = ret[0];
				Tools.Log_2.Print(2, logPrefix + " SetRecordingMode  : " + SetRecordResp.result);
				result = SetRecordResp.result;

			}
			else {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
		
			return result;
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
			
			return -1;
		}
	}

	// Set resolution
	//
	// parameters :
	//	channel			- request set on which channel
	//	resolution		- resolution value
	//  timeOut			- set time out
	//
	//  return type : SMsgAVIoctrlSetResolutionResp
	//  -1 - SetResolution : failed
	//  otherwise the value reported by the device
	//
	public int SetResolution(int channel,
								byte resolution,
								int timeOut) {
	
		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			int result = -1;
			
			if(channel < 0 || channel >= channelIds.length || channelIds[channel] < 0) {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
			
			byte ret[] = SendCommandAndWaitResp(channel, 1066, 
												P2PCommand.SMsgAVIoctrlSetResolutionReq.parseContent(channelIds[channel] , resolution), 
												timeOut);
			if(ret != null) {
				P2PCommand.SMsgAVIoctrlSetResolutionResp setResolutionResp = new P2PCommand.SMsgAVIoctrlSetResolutionResp();
				// Only bytes 4-7 are decoded. The first four bytes of the response are not read.
				setResolutionResp.mode = P2PCommand.Packet.byteArrayToInt_Little(ret, 4);
				result = setResolutionResp.mode;
	
				Tools.Log_2.Print(2, logPrefix + " Set Resolution : " + resolution);

			} 
			else {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
			
			return result;
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
			
			return -1;
		}
	}

	// Edit room information
	//
	// parameters :
	//	roomIdx			- room index
	//	roomInformation	- JSON object
	//  timeOut			- set time out
	//
	//  return type : 
	//  TRUE = able to command
	// FALSE = unable to command
	//
	public boolean SetRoomInfo(int roomIdx,
									JSONObject roomInformation,
									int timeOut) {
		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
		
			int result = 0;
			// A missing or non-numeric "id" gives -1. Any id of 0 or less returns false before
			// anything is sent, and no FAIL line is logged.
			int roomId = roomInformation.optInt("id", -1);

			JSONArray roomSensorsId = roomInformation.optJSONArray("sensors");
			if (roomId <= 0) {
				return false;
			}
			else {
				String roomName = roomInformation.optString("name", null);
				int sensorCount = roomSensorsId.length();
				// Sensor ids start right after the 72-byte header of id, name and count.
				int index = 72;
				
				// Format:
				// 	room id      : 4	(start : 0)
				// 	room name    : 64	(start : 4)
				// 	sensor count : 4	(start : 68)
				//	sensor_1     : 4	(start : 72)
				//	sensor_2     : 4	(start : 76)
				// .... 
				//	sensor_n     : 4	(End)
				
				byte[] contentBuf = new byte[1024];
				// The buffer is a fixed 1024 bytes and starts zero-filled. Bytes not written below
				// stay zero, including the tail of the 64-byte name field after a short name.
				byte[] tmp = P2PCommand.Packet.intToByteArray_Little(roomId);
				
	            byte[] roomNamebuf = roomName.getBytes("UTF-8");
	            
	            System.arraycopy(tmp, 0, contentBuf, 0, 4);						// room id;   start : 0 
	            System.arraycopy(roomNamebuf, 0, contentBuf, 4, roomNamebuf.length);	// room name; start : 4
	            
	            tmp = P2PCommand.Packet.intToByteArray_Little(sensorCount);
	            System.arraycopy(tmp, 0, contentBuf, 68, 4);					// sensor count;start : 68
	            
	            for (int i = 0; i < roomSensorsId.length(); i++) {
	            	int sensorId = roomSensorsId.optInt(i, 0);
	            	// Only positive ids are written, and index advances only for them, so the
	            	// written ids sit without gaps. For sensors [5, 0, 9], 5 goes to offset 72 and
	            	// 9 to offset 76. A missing or non-numeric entry reads as 0 and is skipped.
	            	if (sensorId > 0) {
	            		tmp = P2PCommand.Packet.intToByteArray_Little(sensorId);
						System.arraycopy(tmp, 0, contentBuf, index, 4);
	
						index += 4;
	            	}
                    
	            }
				
	            // The whole 1024-byte buffer is sent on channel 0, however many sensor ids were
	            // written into it.
	            byte ret[] = SendCommandAndWaitResp(0, 1552, 
										P2PCommand.SMsgAVIoctrlSetEditRoomReq.parseContent(roomIdx, contentBuf), 
										timeOut);
				if(ret != null) {
					result = 1;
				}

			
			} 
			
			if(result == 0) {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return false;
			} 

			return true;
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
			
			return false;
		}
	}	

	
	// Edit scene detail information
	//
	// parameters :
	//	sceneIdx			- scene index
	//	sceneInformation	- JSON object
	//  timeOut				- set time out
	//
	//  return type : 
	//  TRUE = able to command
	// FALSE = unable to command
	//
	public boolean SetSceneDetail(int sceneIdx,
										JSONObject sceneInformation,
										int timeOut) {
		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));

			byte[]		contentBuf	= null;
			int result = 0;
			JSONArray sceneDetail = sceneInformation.optJSONArray("sensors");
			// A missing "sensors" array returns false with no request sent and no FAIL line
			// logged.
			if (sceneDetail == null) {
				return false;
			}
			
			for (int i = 0; i < sceneDetail.length(); i++) {
				JSONObject sensorIndex = (JSONObject)sceneDetail.getJSONObject(i);
				
				// sensorInformation ==> JSON object to byte array
				byte[] sensorInformation = this.SensorToByte(sensorIndex);
				
				// buffer sized for all sensors of the scene
				if (contentBuf == null) {
					// The buffer is sized once, from the first sensor's encoded length, for all
					// sensors. With 3 sensors encoding to L bytes each it is 3 × L. This relies on
					// SensorToByte returning the same length for every sensor.
					contentBuf = new byte[sceneDetail.length() * sensorInformation.length];
				}
			}
						
			byte ret[] = SendCommandAndWaitResp(0, 1568,
								P2PCommand.SMsgAVIoctrlSetEditSceneReq.parseContent(sceneIdx, 
																					sceneInformation.optInt("id", -1),
																					sceneDetail.length(),
																					(byte)0x00,
																					(int)0x0a, 
																					(int)contentBuf.length, 
																					contentBuf), 
																					2048, 
								timeOut);
			if(ret != null) {
				result = 1;
			}
			
			if(result == 0) {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return false;
			} else {
				Tools.Log_2.Print(2, logPrefix + " SetSceneDetail :  "
										+ ""+ sceneInformation.optInt("id", -1)+ "/"
										+ sceneInformation.optString("name", "")
										+ " SUCCESS"
										);
			}

			return true;
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
			
			return false;
		}
	}
	
	// Edit scene information
	//
	// parameters :
	//	sceneIdx			- scene index
	//	sceneInformation	- JSON object
	//  timeOut				- set time out
	//
	//  return type : 
	//  TRUE = able to command
	// FALSE = unable to command
	//
	public boolean SetSceneInfo(int sceneIdx,
									JSONObject sceneInformation,
									int timeOut) {
		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
						
			// A missing id is sent as -1, and a missing name is sent as "none".
			int scene					= sceneInformation.optInt("id", -1);
			String sceneName			= sceneInformation.optString("name", "none");
			
			// The name travels in a zero-filled 256-byte field.
			byte[] szSceneName			= new byte[256];
			
			System.arraycopy(sceneName.getBytes(), 0, szSceneName, 0, sceneName.length());
			
			byte ret[] = SendCommandAndWaitResp(0, 1566,
								P2PCommand.SMsgAVIoctrlSetEditSceneHeadReq.parseContent(scene,
																						szSceneName), 
																						2048, 
								timeOut);
			
			// A response returns true at once. With no response, the detail request is sent
			// instead, and the method then falls through to false whatever that request returns.
			if (ret != null) {
				Tools.Log_2.Print(2, logPrefix + " edit scene :  " + sceneName + " SUCCESS");
				return true;
			}
			else {
				this.SetSceneDetail(sceneIdx, sceneInformation, timeOut);
			}
			
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
			
			return false;
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}
		
	// Edit sensor information
	//
	// parameters :
	//	sensorIdx			- sensor index
	//	sensorInformation	- JSON object
	//  timeOut				- set time out
	//
	//  return type : 
	//  TRUE = able to command
	// FALSE = unable to command
	//
	public boolean SetSensorInfo(int sensorIdx,
									JSONObject sensorInformation,
									int timeOut) {
		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));

			// A missing id, or an id of 0 or less, returns false with nothing sent.
			int 		nSensorId		= sensorInformation.optInt("id", -1);

			if (nSensorId <= 0) {
				return false;
			}
			else {
				byte[]		sensorBuf		= this.SensorToByte(sensorInformation);
				
				SendCommandAndWaitResp(0, 1540,
									P2PCommand.SMsgAVIoctrlSetEditSensorReq.parseContent(sensorIdx,
																		sensorBuf), 
									timeOut);
				
			}
						
			return true;
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
			
			return false;
		}
	}
	
	// Set stream ctrl
	//
	// parameters :
	//	channel			- request set on which channel
	//	streamCodec		- audio and video codec
	//  timeOut			- set time out
	//
	//  return type : SMsgAVIoctrlSetStreamCtrlResp
	//  -1 : SetStreamCtrl failed
	//  otherwise the value reported by the device
	//
	public int SetStreamCtrl(int channel, 
									byte streamCodec, 
									int timeOut) {
		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));

			int result = -1;
			
			if(channel < 0 || channel >= channelIds.length || channelIds[channel] < 0) {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
			
			byte ret[] = SendCommandAndWaitResp(channel, 800, 
												P2PCommand.SMsgAVIoctrlSetStreamCtrlReq.parseContent(channelIds[channel] , streamCodec), 
												timeOut);
			if(ret != null) {
				
				// The channel's buffers are cleared only after the device has answered. When no
				// response arrives they are left as they were.
				ClearAllBuffer(channel);
				
				P2PCommand.SMsgAVIoctrlSetStreamCtrlResp setStreamCtrlResp = new P2PCommand.SMsgAVIoctrlSetStreamCtrlResp();
				// The whole result is the little-endian int in bytes 0-3 of the response.
				setStreamCtrlResp.result = P2PCommand.Packet.byteArrayToInt_Little(ret, 0);
	
				result = setStreamCtrlResp.result;
	
				Tools.Log_2.Print(2, logPrefix + " Set StreamCtrl : " + streamCodec);

			} 
			else {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
			
			return result;
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
			
			return -1;
		}		
	}
	
	// Set talking
	//
	// parameters :
	//	channel			- send command on which channel
	//	talk			- talking on or off
	//	timeout 		- talking service timeout
	//
	//  return type : true = success / false = fail
	//
	public boolean SetTalking(int channel, 
								boolean talk, 
								int timeout) {
		try {
			// The data channel is fixed at 1. Use SetTalkingEx to pick another one.
			return SetTalkingEx(channel, 1, talk, timeout);

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			
			return false;
		}
	}

	// Set talking on a given data channel
	//
	// parameters :
	//	sessionChannel	- send command on which channel
	//	dataChannel		- data channel
	//	talk			- talking on or off
	//	timeout 		- Time Out
	//
	//  return type : true = success / false = fail
	//
	public boolean SetTalkingEx(int sessionChannel, 
								int dataChannel, 
								boolean talk, 
								int timeout) 
	{
		try {
			boolean result = true;
			
			byte ioCtrlBuf[] = P2PCommand.SMsgAVIoctrlAVStream.parseContent(dataChannel);
			
			// Start and stop both run under the instance lock. This keeps talkChannel and avIndex2
			// changing together, and concurrent talk calls on the same object run one after
			// another.
			synchronized (this) {
				if (talk == true) {
					Tools.Log_2.Print(1, "Try to start talking service around " + timeout + " seconds");
					int[] servType = new int[1];
					servType[0] = 1;
					// The order is 849 and then 848. 849 is the same command the teardown below
					// sends, so the device gets it before every start request on this path.
					SendCommand(sessionChannel, 849, ioCtrlBuf);
					SendCommand(sessionChannel, 848, ioCtrlBuf);
					
					result = true;
														
					// start the AV server for the talk channel
					avIndex2 = sessionId;
					talkChannel = AVAPIs.avServStart(avIndex2, null, null, timeout, 60, dataChannel);
					if (talkChannel >= 0) {
						AVAPIs.avServSetResendSize(talkChannel, 1024 * 1024);
						AVAPIs.avServResetBuffer(talkChannel, 2, 500);
						
						startTalking();
						
						Tools.Log_2.Print(1, "Set talking : On ");
					}
					else {
						Tools.Log_2.Print(4, "Start talking service fail : " + Tools.GetAVAPIErrorDescription(talkChannel));
						
						result = false;
					}
					
				}
				
				
				
				// This block runs for an explicit stop and also after a failed start. After a
				// failed start, talkChannel holds the negative avServStart result, so nothing is
				// torn down and only the log line runs.
				if (talk == false || result == false) {
					// Teardown order: send 849 to the device, stop the server, exit on the saved
					// avIndex2, then reset both fields to -1 so a repeated stop does nothing.
					if (talkChannel >= 0 ) {
						SendCommand(sessionChannel, 849, ioCtrlBuf);
						AVAPIs.avServStop(talkChannel); 
						AVAPIs.avServExit(avIndex2, dataChannel);
						avIndex2 = -1;
						talkChannel = -1;
					}
										
					if (talk == true) 
						Tools.Log_2.Print(1, "Force talking : Off");
					
					if (talk == false) 
						Tools.Log_2.Print(1, "Set talking : Off ");
					
				}
				
			}
			
						
			// A stop returns true even when no talk server was running.
			return result;
		} catch (Exception e) {

			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			
			return false;
		}
	}

	// Set talking on a given data channel
	//
	// parameters :
	//	sessionChannel	- send command on which channel
	//	dataChannel		- data channel
	//	talk			- talking on or off
	//	logLevel0		- passed on to the talking start
	//	timeout 		- Time Out
	//
	//  return type : true = success / false = fail
	//
	public boolean SetTalkingEx_Test(int sessionChannel, 
								int dataChannel, 
								boolean talk, 
								int logLevel0,
								int timeout) 
	{
		try {
			boolean result = true;
			
			byte ioCtrlBuf[] = P2PCommand.SMsgAVIoctrlAVStream.parseContent(dataChannel);
			
			synchronized (this) {
				if (talk == true) {
					Tools.Log_2.Print(1, "Try to start talking service around " + timeout + " seconds");
					int[] servType = new int[1];
					servType[0] = 1;
					SendCommand(sessionChannel, 849, ioCtrlBuf);
					SendCommand(sessionChannel, 848, ioCtrlBuf);
													
					// start the AV server for the talk channel
					avIndex2 = sessionId;
					talkChannel = AVAPIs.avServStart(avIndex2, null, null, timeout, 60, dataChannel);
					if (talkChannel >= 0) {
						AVAPIs.avServSetResendSize(talkChannel, 1024 * 1024);
						AVAPIs.avServResetBuffer(talkChannel, 2, 500);
						
						// This call is the only difference from SetTalkingEx. It runs
						// startTalkingWithLog with the caller's logLevel0 instead of startTalking.
						startTalkingWithLog(logLevel0);
						
						Tools.Log_2.Print(1, "Set talking : On ");
					}
					else {
						Tools.Log_2.Print(4, "Start talking service fail : " + Tools.GetAVAPIErrorDescription(talkChannel));
						
						result = false;
					}
					
				}
				
				
				
				if (talk == false || result == false) {
					if (talkChannel >= 0 ) {
						SendCommand(sessionChannel, 849, ioCtrlBuf);
						AVAPIs.avServStop(talkChannel); 
						AVAPIs.avServExit(avIndex2, dataChannel);
						avIndex2 = -1;
						talkChannel = -1;
					}
										
					if (talk == true) 
						Tools.Log_2.Print(1, "Force talking : Off");
					
					if (talk == false) 
						Tools.Log_2.Print(1, "Set talking : Off ");
					
				}
				
			}
			
						
			return result;
		} catch (Exception e) {

			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			
			return false;
		}
	}
	
	// Set talking - starts the level monitor
	//
	// parameters :
	//	sessionChannel	- send command on which channel
	//	talk			- talking on or off
	//	dataChannel		- data channel
	//	timeout 		- Time Out
	//
	//  return type : true = success / false = fail
	//
	public boolean SetTalking_NEW(int sessionChannel, 
								boolean talk, 
								int dataChannel, 
								int timeout) 
	{

		try {
			boolean result = true;
			
			byte ioCtrlBuf[] = P2PCommand.SMsgAVIoctrlAVStream.parseContent(dataChannel);
			
			synchronized (this) {
				if (talk == true) {
					Tools.Log_2.Print(1, "Try to start talking service around " + timeout + " seconds");

					// This differs from SetTalkingEx in four ways: no 849 is sent before 848,
					// avServStart gets 0 instead of 60 as its fifth argument, startLevelMonitor
					// runs instead of startTalking, and a failed start logs no "Force talking"
					// line.
					SendCommand(sessionChannel, 848, ioCtrlBuf);
					
					result = true;
														
					// start the AV server for the talk channel
					avIndex2 = sessionId;
					talkChannel = AVAPIs.avServStart(avIndex2, null, null, timeout, 0, dataChannel);
					if (talkChannel >= 0) {
						AVAPIs.avServSetResendSize(talkChannel, 1024 * 1024);
						AVAPIs.avServResetBuffer(talkChannel, 2, 500);
						
						this.startLevelMonitor();
						
						Tools.Log_2.Print(1, "Set talking : On ");
					}
					else {
						Tools.Log_2.Print(4, "Start talking service fail : " + Tools.GetAVAPIErrorDescription(talkChannel));
						
						result = false;
					}
									
				}
					
					
				if (talk == false || result == false) {
					if (talkChannel >= 0 ) {
						SendCommand(sessionChannel, 849, ioCtrlBuf);
						AVAPIs.avServStop(talkChannel); 
						AVAPIs.avServExit(avIndex2, dataChannel);
						avIndex2 = -1;
						talkChannel = -1;
					}

					if (talk == false) 
						Tools.Log_2.Print(1, "Set talking : Off ");
					
				}
					
			}		
			return result;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			return false;
		}


	}
	
	// Set talking For Test
	//
	// parameters :
	//	channel			- send command on which channel
	//	talk			- talking on or off
	//	logLevel0		- passed on to the talking start
	//	timeout 		- talking service timeout
	//
	//  return type : true = success / false = fail
	//
	public boolean SetTalking_Test(int channel, 
								boolean talk, 
								int logLevel0,
								int timeout) {
		try {
			return SetTalkingEx_Test(channel, 1, talk, logLevel0, timeout);

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			
			return false;
		}
	}
	
	// Set device time zone
	//
	// parameters :
	//	channel			- time zone request value
	//	gmtTime			- gmt time
	//	zone			- time zone string
	//	timeout 		- wait for response timeout
	//
	//  return type : true = success / false = fail
	//
	public boolean SetTimeZone(int channel, 
									int gmtTime,
									byte[] zone,
									int timeout) {
		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			
			byte ret[];
			// The channel argument only fills a field inside the request. The command itself
			// always goes out on channel 0, with the built buffer's length passed along.
			byte ioCtrlBuf[] = P2PCommand.SMsgAVIoctrlTimeZone.parseContent(268, channel, gmtTime, zone);
			
			ret = SendCommandAndWaitResp(0, 944, ioCtrlBuf, ioCtrlBuf.length, timeout);
			if(ret != null) {
				// The zone bytes are turned into a String with the platform default charset, and
				// only for this log line.
				Tools.Log_2.Print(2, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS : " + new String(zone) + "/" + gmtTime);
			} else {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return false;
			}
					
			return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
			
			return false;
		}
	}
	
	// Set brightness
	//
	// parameters :
	//	channel			- send command on which channel
	//	brightness		- brightness value
	//	timeout 		- wait for response timeout
	//
	//  return type : 
	// -1 = failed
	// otherwise the brightness reported by the device
	//
	public int SetVideoBrighness(int channel, 
								int brightness,
								int timeout) {
		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
		
			int result = -1;
									
			if(channel < 0 || channel >= channelIds.length || channelIds[channel] < 0) {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
			
			byte ret[] = SendCommandAndWaitResp(channel, 1062, 
												P2PCommand.SMsgAVIoctrlSetBrightnessReq.parseContent(channelIds[channel] , brightness), 
												timeout);
			if(ret != null) {
				P2PCommand.SMsgAVIoctrlSetBrightnessResp setBrightnessResp = new P2PCommand.SMsgAVIoctrlSetBrightnessResp();
				// Flag in bytes 0-3 and brightness in bytes 4-7, little-endian. Only the
				// brightness is returned.
				setBrightnessResp.flag = P2PCommand.Packet.byteArrayToInt_Little(ret, 0);
				setBrightnessResp.brightness = P2PCommand.Packet.byteArrayToInt_Little(ret, 4);
				result = setBrightnessResp.brightness;

			} 
			else {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
					
			return result;
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
			
			return -1;
		}
	}
	
	// Set frame buffer
	//
	// parameters :
	//	frameBuffer		- frame buffer time
	//
	public void SetVideoBufferTime(int frameBuffer) {
		try {
			// The value is stored as given, with no range check and no request to the device.
			frameBufferWindow = frameBuffer;
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}
	
	// Set video camera for enviroment used
	//
	// parameters :
	//	channel			- request set on which channel
	//	enviroment_type	- environment mode
	//  timeOut			- set time out
	//
	//  return type : SMsgAVIoctrlSetEnvironmentResp
	//  -1 - SetVideoEnviromentMode : failed
	//  otherwise the mode reported by the device
	//
	public int SetVideoEnviromentMode(int channel, 
											byte enviroment_type, 
											int timeOut) {
	
		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			int result = -1;
			
			if(channel < 0 || channel >= channelIds.length || channelIds[channel] < 0) {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
			
			byte ret[] = SendCommandAndWaitResp(channel, 864, 
												P2PCommand.SMsgAVIoctrlSetEnvironmentReq.parseContent(channelIds[channel] , enviroment_type), 
												timeOut);
			if(ret != null) {
				P2PCommand.SMsgAVIoctrlSetEnvironmentResp setEnvironmentResp = new P2PCommand.SMsgAVIoctrlSetEnvironmentResp();
				setEnvironmentResp.flag = P2PCommand.Packet.byteArrayToInt_Little(ret, 0);
				// The mode is the single byte after the 4-byte flag, and it widens to int with its
				// sign.
				setEnvironmentResp.mode = ret[4];
				
				Tools.Log_2.Print(2, logPrefix + " Set video enviroment mode  : " + setEnvironmentResp.mode);

				result = setEnvironmentResp.mode;

			} 
			else {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
			
			
			return result;
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
			
			return -1;
		}
	}
	
	// Set video camera flip
	//
	// parameters :
	//	channel			- request set on which channel
	//	flip_type		- flip mode
	//  timeOut			- set time out
	//
	//  return type : 
	//  -1 - SetVideoFlipMode : failed
	//  otherwise the mode reported by the device
	//
	public int SetVideoFlipMode(int channel, 
										byte flip_type, 
										int timeOut) {
	
		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			int result = -1;
			
			if(channel < 0 || channel >= channelIds.length || channelIds[channel] < 0) {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
			
			byte ret[] = SendCommandAndWaitResp(channel, 880, 
												P2PCommand.SMsgAVIoctrlSetVideoModeReq.parseContent(channelIds[channel] , flip_type), 
												timeOut);
			if(ret != null) {
				P2PCommand.SMsgAVIoctrlGetVideoModeResp getVideoFlipReq = new P2PCommand.SMsgAVIoctrlGetVideoModeResp();
				getVideoFlipReq.flag = P2PCommand.Packet.byteArrayToInt_Little(ret, 0);
				getVideoFlipReq.mode = ret[5];
				
				Tools.Log_2.Print(2, logPrefix + " Get video flip mode  : " + getVideoFlipReq.mode);

				result = getVideoFlipReq.mode;

			} 
			else {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
			
			
			return result;
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
			
			return -1;
		}
	}
	
	// Set video decode status
	//
	// parameters :
	//	forceFiDecode			- force decode or not
	//
	//  return type : always true
	//
	public boolean SetVideoForceDecode(boolean forceFiDecode) {
		try {
			// The argument is stored in paused. The method returns true even if the log call
			// throws.
			paused = forceFiDecode;
			Tools.Log_2.Print(0, logPrefix + " SetVideoForceDecode : " + paused);
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		return true;
	}

}
