package com.torsavio.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

/** 穿透链路，实现ITunnel所有方法 */
public class P2PTunnel 
    extends AbstractObject.ITunnel 
{
	private static final int    AUDIO_BUFFER_SIZE = 16000;

	private static final int    DEFAULT_POLL_INTERVAL = 2000;
	
	private String logPrefix = "";
	
	/**
	 * Holds a single service type value; -1 means it has not been set, and GetServiceType returns
	 * it unchanged.
	 */
	private int[]   connectionFlags = new int[] { -1 };
	
	/**
	 * One id per channel, so only ch 0 and 1 can be valid. A negative id marks a channel with no
	 * stream, and the per-channel getters refuse it.
	 */
	private int[]   channelIds = new int[] { -1, -1 };

	/**
	 * Returns the rooms on the channel, or null if the request could not be sent or an exception
	 * was thrown. Once the request is sent, the result can be an empty array.
	 */
	public JSONArray GetRoomInfo(int ch, int timeout) 
    {
		try 
		{	
			Tools.Log_2.Print(2, logPrefix + " enter " +  Tools.GetFunctionName(new Object().getClass())); 
			
			// Request 1548 is answered with 1549. Every page arrives as its own 1549 response,
			// read into the same 2048-byte buffer.
			if (SendCommand(ch, 1548, P2PCommand.SMsgAVIoctrlGetRoomLstReq.parseContent(ch))) 
	        {
	            JSONArray rooms = new JSONArray();
	        
	            byte[] response_Buffer = new byte[2048];
	        
	            // Keeps reading pages until GetCommand fails or times out, or enough rooms have
	            // been collected.
	            while (this.GetCommand(ch, 1549, response_Buffer, timeout)) 
	            {
	                P2PCommand.Packet.byteArrayToInt_Little(response_Buffer, 0);
	                // The header is four little-endian ints. The total is at offset 4 and the
	                // count in this page is at offset 12.
	                int totalCount	= P2PCommand.Packet.byteArrayToInt_Little(response_Buffer, 4);
	                P2PCommand.Packet.byteArrayToInt_Little(response_Buffer, 8);
	                int countOfPage	= P2PCommand.Packet.byteArrayToInt_Little(response_Buffer, 12);
	
	                // A zero, negative or oversized page count falls back to the total.
	                if (countOfPage <= 0 || countOfPage >= totalCount) {
	                    countOfPage = totalCount;
	                }
	                
	                Tools.Log_2.Print(2, logPrefix + " GetRoomInfo : " + ch + "/" + countOfPage + "/" + totalCount);
	            	                		
	                byte[] names	= new byte[64];
	                byte[] sensors	= new byte[128];

	                // room record: id + name + sensor count + sensor ids
	                int sf = 4 + names.length + sensors.length + 4;
	                
	                // Each record is 4 + 64 + 128 + 4 = 200 bytes, starting after the 16-byte
	                // header. With a 2048-byte buffer only records m = 0..9 pass the bounds check:
	                // record 9 ends at 2016, and record 10 would end at 2216.
	                for (int m = 0; m < countOfPage; m++)
	                {
	                    int offx = 16 + m * sf;
	                    // A record is parsed only when it ends strictly before the end of the
	                    // buffer.
	                    if (offx + sf >= response_Buffer.length) break;
	                    
	                    int sub_Offset = offx;
	                    System.arraycopy(response_Buffer, sub_Offset + 4, names, 0, names.length);
	                    // Record layout: id at +0, name at +4 (64 bytes), sensor count at +68,
	                    // sensor ids at +72 (128 bytes).
	                    System.arraycopy(response_Buffer, sub_Offset + 4 + names.length + 4, sensors, 0, sensors.length);                
	                 
	                    int roomId = P2PCommand.Packet.byteArrayToInt_Little(response_Buffer, offx);
	                    int sdcnt  = P2PCommand.Packet.byteArrayToInt_Little(response_Buffer, offx + 4 + names.length);
	                    
	                    // Records with a zero or negative id are skipped and not counted. If any
	                    // are skipped, the loop can only end when no further page arrives.
	                    if (roomId > 0)
	                    {                    
		                    String names_Str = Tools.ExtTrim(names);
		                    
		                    JSONArray sensorsArr = new JSONArray();
		                                            
		                    int sens = 4;
		                    
		                    // There are at most 32 ids, because 32 * 4 = 128 fills the sensors
		                    // buffer. Zero and negative ids are dropped.
		                    for (int j = 0; j < sdcnt && j < sens * 8; j++)
		                    {
		                        int sid = P2PCommand.Packet.byteArrayToInt_Little(sensors, j * sens);
		                        if (sid > 0) 
		                        	sensorsArr.put(sid);
		                    }
		                    
		                    JSONObject roomItem = new JSONObject();
		                    
		                    roomItem.put("id", roomId);
		                    roomItem.put("name", names_Str);
		                    roomItem.put("sensors", sensorsArr);
		                    
		                    rooms.put(roomItem);
	                    }
	                }
	                // Compares against the number of rooms collected over all pages, not the
	                // number in this page.
	                if(rooms.length() >= totalCount)
	                {
	                	break;
	                }
	            }
	            
	            return rooms;
	        }
		}
		catch(Exception ex) 
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + 
				"  FAIL");
		
		return null;
	}

	/**
	 * Returns the two SD card bytes from the response to 4188, always sent on channel 0. Returns
	 * null if there is no response.
	 */
	public JSONObject GetSDcardStatus(int timeout) 
    {
        try 
        {
        	Tools.Log_2.Print(2, logPrefix + " enter " +  Tools.GetFunctionName(new Object().getClass())); 
        	
        	byte[] data = SendCommandAndWaitResp(0, 
        			4188, 
        			P2PCommand.SMsgAVIoctrlSDcard.parseContent(), 512, timeout); 	// respBuffer.length           

            if (data != null)
            {
                P2PCommand.SMsgAVIoctrlSDcard sdc = new P2PCommand.SMsgAVIoctrlSDcard(); 

                // The status is at byte 0 and the manual-format flag at byte 1. Both are signed
                // bytes.
                sdc.Sdcard_status = data[0];
                sdc.SdcardNeedManualFormat = data[1];
                
                JSONObject sesInfo = new JSONObject();
                
                sesInfo.put("Sdcard_status", sdc.Sdcard_status);
                sesInfo.put("SdcardNeedManualFormat", sdc.SdcardNeedManualFormat);

                return sesInfo;
            }
        }
	    catch(Exception ex) 
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + 
				"  FAIL");
		
        return null;
    }

	/**
	 * Returns the sensors of one scene, or null if there are none, if there is no response, or if
	 * an exception was thrown. An empty scene is therefore reported the same way as a failure.
	 */
	public JSONArray GetSceneDetail(int ch, int sceneId, int timeout) 
	{
		try 
		{
			Tools.Log_2.Print(2, logPrefix + " Get Sensors of Scene : " + sceneId);
			
			JSONArray arr = new JSONArray();
			
			// list sensor base on scene
			
			byte[] data = SendCommandAndWaitResp(0, 
					1564, 
					P2PCommand.SMsgAVIoctrlGetSceneReq.parseContent(ch, sceneId), 2048, 
					timeout);
			
			if(data != null)
			{
				// Only the total at offset 12 is used as the record count; no page count is
				// applied here.
				int total_count = P2PCommand.Packet.byteArrayToInt_Little(data, 12);
				
				byte[] name = new byte[16];
		        byte[] content = new byte[7];		// type; state
		        		 		 
				// The record size is the length of an encoded empty sensor, so it follows any
				// change to SensorToByte. Layout: id at +0, name at +4 (16 bytes), seven status
				// bytes at +20.
				int es = this.SensorToByte(null).length;
						
		        for (int j = 0; j < total_count; j++)
		        {
		           int offx = es * j + 16;
		           
		           // The loop stops at the first record that does not end strictly before the end
		           // of the response.
		           if(offx + es >= data.length) break;
		           
		           System.arraycopy(data, offx + 4, name, 0, name.length);
		           System.arraycopy(data, offx + 4 + name.length, content, 0, content.length);
		           
		           int sid 		= P2PCommand.Packet.byteArrayToInt_Little(data, offx);
		           
		           String names = Tools.ExtTrim(name);
		           
		           JSONObject obj = new JSONObject();
		           
		           obj.put("id", 				sid);
		           obj.put("name", 				names);
		           // The seven content bytes are stored as signed values, so anything above 127
		           // becomes negative.
		           obj.put("type", 				content[0]);
		           obj.put("status", 			content[1]);       
		           obj.put("is_push_alarm_on", 	content[2]);   // is_phone_alarm_on
		           obj.put("battery", 			content[3]);
		           obj.put("is_siren_alarm_on", content[4]);
		           obj.put("is_health_type", 	content[5]);
		           obj.put("is_scene_affect", 	content[6]);      
		       
		           arr.put(obj);
		        }	
		        
		        Tools.Log_2.Print(2, "GetSceneDetail : " + arr.toString());
			}
			
			if(arr.length() > 0)
			{
				return arr;
			}
		}
		catch(Exception ex) 
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + 
				"  FAIL");
		
		return null;
	}

	/**
	 * Lists the scenes, marks the current one, and then fetches the sensors of each scene. Returns
	 * null when there are no scenes.
	 */
	public JSONArray GetSceneInfo(int ch, int timeout) 
	{
		try 
		{
			Tools.Log_2.Print(2, logPrefix + " enter " +  Tools.GetFunctionName(new Object().getClass())); 
			
			JSONArray arr = new JSONArray();
			int SensorDataLen = 64;				// 名称长度
		    // Each record is 68 bytes after a 16-byte header. With 2048 bytes, records m = 0..28
		    // fit: record 28 ends at 1988, and record 29 would end at 2056.
		    int rs = 4 + SensorDataLen; // id + name
					
			byte[] data = SendCommandAndWaitResp(0, 
					1560, 
					P2PCommand.SMsgAVIoctrlGetSceneLstReq.parseContent(ch), 2048, 
					timeout);
			
			if(data != null)
			{				
				// Offset 0 holds the id of the current scene instead of a field that is ignored.
				int curSceneId = P2PCommand.Packet.byteArrayToInt_Little(data, 0);
                int total_count = P2PCommand.Packet.byteArrayToInt_Little(data, 4);
                P2PCommand.Packet.byteArrayToInt_Little(data, 8);
                int countOfPage = P2PCommand.Packet.byteArrayToInt_Little(data, 12);

                if (countOfPage <= 0 || countOfPage >= total_count) 
                {
                    countOfPage = total_count;
                }
                
                Tools.Log_2.Print(2, logPrefix + " GetSceneInfo : " + 
                		curSceneId + "/" + countOfPage + "/" + total_count);
            	                		
                byte[] names = new byte[64];

                for (int m = 0; m < countOfPage; m++)
                {
                    int offx = rs * m + 16;
                    
                    if(offx + rs >= data.length) break;
                    
                    System.arraycopy(data, offx + 4, names, 0, names.length);
                    
                    int sid = P2PCommand.Packet.byteArrayToInt_Little(data, offx);
                    
                    String names_Str = Tools.ExtTrim(names);
                    
                    JSONObject obj = new JSONObject();
                    
                    obj.put("id", 		sid);
                    obj.put("name", 	names_Str);
                    // Exactly one scene is selected, unless two share the current id or none has
                    // it.
                    obj.put("selected", sid == curSceneId ? true : false);
                    // This placeholder stays in place when the detail request fails, so "sensors"
                    // is always an array.
                    obj.put("sensors", 	new JSONArray());
                    
                    arr.put(obj);
                }
			}
			
			for(int s = 0; s < arr.length(); s ++)
			{
				JSONObject e = arr.getJSONObject(s);
				
				int sid = e.optInt("id", -1);
				
				// One request per scene with a fixed 3000 ms timeout, which ignores the caller's
				// timeout. Ten scenes that do not answer add about 30 s.
				JSONArray es = this.GetSceneDetail(ch, sid, 3000);
				
				if(es != null)
				{
					e.put("sensors", es);
				}
			}
			
			if(arr.length() > 0)
			{
				return arr;
			}
		}
		catch(Exception ex) 
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + 
				"  FAIL");
		
		return null;
	}

	/**
	 * Same record layout as GetSceneDetail, but with a 4096-byte buffer and a page count. A valid
	 * response with no sensors gives an empty array, not null.
	 */
	public JSONArray GetSensorInfo(int ch, int timeout)
	{
		try 
		{
			Tools.Log_2.Print(2, logPrefix + " enter " +  Tools.GetFunctionName(new Object().getClass())); 
			
			byte[] data = SendCommandAndWaitResp(0, 
					1536, 
					P2PCommand.SMsgAVIoctrlGetSensorLstReq.parseContent(ch), 4096, 
					timeout);
			
			if(data != null)
			{				
				P2PCommand.Packet.byteArrayToInt_Little(data, 0);
				int total_count = P2PCommand.Packet.byteArrayToInt_Little(data, 4);
                P2PCommand.Packet.byteArrayToInt_Little(data, 8);
                int countOfPage = P2PCommand.Packet.byteArrayToInt_Little(data, 12);

                JSONArray arr = new JSONArray(); 
                
                if (countOfPage <= 0 || countOfPage >= total_count) 
                {
                    countOfPage = total_count;
                }
                
                Tools.Log_2.Print(2, logPrefix + " GetSensorInfo : " + 
                		countOfPage + "/" + total_count);
            	                		
	            byte[] name = new byte[16];
                byte[] content = new byte[7];		// type; state
                		 		 
				int es = this.SensorToByte(null).length;
						
                for (int j = 0; j < countOfPage; j++)
                {
                   int offx = es * j + 16;
                   if(offx + es >= data.length) break;
                   System.arraycopy(data, offx + 4, name, 0, name.length);
                   System.arraycopy(data, offx + 4 + name.length, content, 0, content.length);
                   
                   // This is the same offset as offx.
                   int sid = P2PCommand.Packet.byteArrayToInt_Little(data, j * es + 16);            
                   String names = Tools.ExtTrim(name);
                   
                   JSONObject obj = new JSONObject();
                   
                   obj.put("id", 				sid);
                   obj.put("name", 				names);
                   obj.put("type", 				content[0]);
                   obj.put("status", 			content[1]);       
                   obj.put("is_push_alarm_on", 	content[2]);   // is_phone_alarm_on
                   obj.put("battery", 			content[3]);
                   obj.put("is_siren_alarm_on", content[4]);
                   obj.put("is_health_type", 	content[5]);
                   obj.put("is_scene_affect", 	content[6]);      
               
                   arr.put(obj);
                }
                
                return arr;
			}
		}
		catch(Exception ex) 
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + 
				"  FAIL");
		
		return null;
	}

	/**
	 * Returns -1 until the flag has been set.
	 */
	public int GetServiceType()
	{
		try 
		{
            return this.connectionFlags[0];
		}
		catch(Exception ex) 
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {} .getClass());
		}
		return -1;
	}

	/**
	 * Returns "" when there is no session info, or when it has no "NetMode" key, because get
	 * throws and the exception is caught.
	 */
	public String GetSessionMode()
	{
		try 
		{
			JSONObject session = getSessionInfo();
			if(session != null)
			{
				return session.get("NetMode").toString();
			}
		}
		catch(Exception ex) 
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {} .getClass());
		}
		return "";
	}

	/**
	 * Returns the little-endian int at offset 0, or -1 on failure.
	 */
	public int GetStreamCount(int timeout) 
	{
		try 
		{
			Tools.Log_2.Print(2, logPrefix + " enter P2PTnnel GetStreamCount");
			
			byte[] data = SendCommandAndWaitResp(0, 
					808, 
					P2PCommand.SMsgAVIoctrlGetSupportStreamReq.parseContent(), 
					timeout);
			
			if(data != null)
			{
				P2PCommand.SMsgAVIoctrlGetSupportStreamResp ent = new P2PCommand.SMsgAVIoctrlGetSupportStreamResp();
				
				ent.number = P2PCommand.Packet.byteArrayToInt_Little(data, 0);
				
				Tools.Log_2.Print(2, logPrefix + " P2PTnnel GetStreamCount SUCCESS : " + ent.number);
				
				return (int)ent.number;
			}
		}
		catch(Exception ex) 
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {} .getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " P2PTnnel GetStreamCount  FAIL");
		
		return -1;
	}

	/**
	 * Valid only for ch 0 or 1, and only when that channel has a non-negative id. The request
	 * carries the channel id while the call is sent on ch.
	 */
	public int GetStreamCtrl(int ch, int timeout)
	{
		try 
		{
			Tools.Log_2.Print(2, logPrefix + " enter " +  Tools.GetFunctionName(new Object() {} .getClass()));
			
			if(ch >= 0 && ch < this.channelIds.length && this.channelIds[ch] >= 0)
			{
				byte[] data = SendCommandAndWaitResp(ch, 
						802, 
						P2PCommand.SMsgAVIoctrlGetStreamCtrlReq.parseContent(this.channelIds[ch]), 
						timeout);
				
				if(data != null)
				{
					P2PCommand.SMsgAVIoctrlGetStreamCtrlResp objResp = new P2PCommand.SMsgAVIoctrlGetStreamCtrlResp();
					
					objResp.a = P2PCommand.Packet.byteArrayToInt_Little(data, 0);	
					// The value is the signed byte at offset 4. A device value of 0xFF reads as
					// -1, the same as the failure result.
					objResp.b = data[4];
					
					Tools.Log_2.Print(2, logPrefix + " Get StreamCtrl  : " + (int)objResp.b);
				
					return objResp.b;
				}
			}
		}
		catch(Exception ex) 
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {} .getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object() {} .getClass()) + 
				"  FAIL");
		
		return -1;
	}

	/**
	 * Returns null when there is no response.
	 */
	public JSONObject GetTimeZone(int timeout)
	{		
		try 
		{
			Tools.Log_2.Print(2, logPrefix + " enter " +  Tools.GetFunctionName(new Object().getClass())); 
			
			byte[] data = SendCommandAndWaitResp(0, 
					928, 
					P2PCommand.SMsgAVIoctrlTimeZone.parseContent(), 
					512, timeout); 	// respBuffer.length
			
			if(data != null)
			{
				P2PCommand.SMsgAVIoctrlTimeZone sesInfo = new P2PCommand.SMsgAVIoctrlTimeZone();
                        		
				// Layout: size at 0, support flag at 4, GMT difference at 8, then the zone string
				// from 12 for the length of szTimeZoneString.
				sesInfo.cbSize = P2PCommand.Packet.byteArrayToInt_Little(data, 0);	            		
				sesInfo.nIsSupportTimeZone = P2PCommand.Packet.byteArrayToInt_Little(data, 4);	
				sesInfo.nGMTDiff = P2PCommand.Packet.byteArrayToInt_Little(data, 8);        		
				System.arraycopy(data, 12, sesInfo.szTimeZoneString, 0, sesInfo.szTimeZoneString.length);    
				
				JSONObject rt = new JSONObject();
				
				rt.put("support_timezone", sesInfo.nIsSupportTimeZone);
				rt.put("gmt_offset", sesInfo.nGMTDiff);
				rt.put("time_zone", Tools.ExtTrim(sesInfo.szTimeZoneString));   
				
				return rt;
			}
		} 
	    catch(Exception ex) 
	    {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
	    Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object() {} .getClass()) + 
					"  FAIL");
			
		return null;
	}

	/**
	 * Returns the int at offset 4, or -1 on failure or for an unusable channel.
	 */
	public int GetVideoBrighness(int ch, int flag, int timeout)
	{
		try 
		{
			Tools.Log_2.Print(2, logPrefix + " enter " +  Tools.GetFunctionName(new Object().getClass()));
			
			if(ch >= 0 && ch < this.channelIds.length && this.channelIds[ch] >= 0)
			{
				byte[] data = SendCommandAndWaitResp(ch, 
						1064, 
						P2PCommand.SMsgAVIoctrlGetBrightnessReq.parseContent(this.channelIds[ch], flag), 
						timeout);
				
			    if (data != null)
			    {
			        P2PCommand.SMsgAVIoctrlGetBrightnessResp br = new P2PCommand.SMsgAVIoctrlGetBrightnessResp();
			        
			        br.a = P2PCommand.Packet.byteArrayToInt_Little(data, 0);
			        br.b = P2PCommand.Packet.byteArrayToInt_Little(data, 4);
			        
			        Tools.Log_2.Print(2, logPrefix + " enter " +  Tools.GetFunctionName(new Object().getClass()) 
			        		+ " SUCCESS : " + br.b); 
			        
			        return br.b;
			    }
			}
			
		}
		catch(Exception ex) 
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + 
				"  FAIL");
		
		return -1;
	}

	public int GetVideoEnvironmentMode(int ch, int timeout)
	{
		try 
		{
			Tools.Log_2.Print(2, logPrefix + " enter " +  Tools.GetFunctionName(new Object().getClass()));
			
			if(ch >= 0 && ch < this.channelIds.length && this.channelIds[ch] >= 0)
			{
				byte[] data = SendCommandAndWaitResp(ch, 
						866, 
						P2PCommand.SMsgAVIoctrlGetEnvironmentReq.parseContent(this.channelIds[ch]), 
						timeout);
				
				if(data != null)
				{
					P2PCommand.SMsgAVIoctrlGetEnvironmentResp objResp = new P2PCommand.SMsgAVIoctrlGetEnvironmentResp();
					
					objResp.a = P2PCommand.Packet.byteArrayToInt_Little(data, 0);	
					objResp.b = data[4];
					
					Tools.Log_2.Print(2, logPrefix + " Get video environment mode  : " + (int)objResp.b);
				
					return objResp.b;
				}
			}
		}
		catch(Exception ex) 
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + 
				"  FAIL");
		
		return -1;
	}

	/**
	 * Same channel rules as GetStreamCtrl.
	 */
	public int GetVideoFlipMode(int ch, int timeout)
	{
		try 
		{
			Tools.Log_2.Print(2, logPrefix + " enter " +  Tools.GetFunctionName(new Object().getClass()));
			
			if(ch >= 0 && ch < this.channelIds.length && this.channelIds[ch] >= 0)
			{
				byte[] data = SendCommandAndWaitResp(ch, 
						882, 
						P2PCommand.SMsgAVIoctrlGetVideoModeReq.parseContent(this.channelIds[ch]), 
						timeout);
				
				if(data != null)
				{
					P2PCommand.SMsgAVIoctrlGetVideoModeResp objResp = new P2PCommand.SMsgAVIoctrlGetVideoModeResp();
					
					objResp.a = P2PCommand.Packet.byteArrayToInt_Little(data, 0);	
					// The flip mode is read from byte 5, not byte 4 as in the other byte replies.
					objResp.b = data[5];
					
					Tools.Log_2.Print(2, logPrefix + " Get video flip mode  : " + (int)objResp.b);
				
					return objResp.b;
				}
			}
		}
		catch(Exception ex) 
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + 
				"  FAIL");
		
		return -1;
	}

	/**
	 * Returns the int at offset 4. It is -1 on failure, and also if the device reports -1.
	 */
	public int GetVideoOut(int ch, int flag, int timeout)
	{
		try 
		{
			Tools.Log_2.Print(2, logPrefix + " enter " +  Tools.GetFunctionName(new Object().getClass()));
			
			if(ch >= 0 && ch < this.channelIds.length && this.channelIds[ch] >= 0)
			{
				byte[] data = SendCommandAndWaitResp(ch, 
						1078, 
						P2PCommand.SMsgAVIoctrlGetVideoOutReq.parseContent(this.channelIds[ch], flag), 
						timeout);
				
				if(data !=null)
				{
					P2PCommand.SMsgAVIoctrlGetVideoOutResp objResp = new P2PCommand.SMsgAVIoctrlGetVideoOutResp();
					
					objResp.a = P2PCommand.Packet.byteArrayToInt_Little(data, 0);
					objResp.b = P2PCommand.Packet.byteArrayToInt_Little(data, 4);
				
		       		return objResp.b;
			    }
			}
		}
		catch(Exception ex) 
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + 
				"  FAIL");
		
		return -1;
	}

	/**
	 * The flag is narrowed to a byte, so only its low 8 bits are sent.
	 */
	public JSONObject GetWeekSchedule(int flag, int timeout) 
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " +  Tools.GetFunctionName(new Object().getClass())); 
			
			byte[] data = SendCommandAndWaitResp(0, 
					4170, 
					P2PCommand.SMsgAVIoctrlWeekSchedule.parseContent((byte)flag), 
					512, timeout); 	// respBuffer.length
			
			if(data != null)
			{

	            P2PCommand.SMsgAVIoctrlWeekSchedule objResp = new P2PCommand.SMsgAVIoctrlWeekSchedule();
	            
	            JSONObject rs = new JSONObject();
	            
	            objResp.buffer = data;

	            // Byte 0 is not read. Bytes 1..7 map Sunday..Saturday as signed bytes.
	            rs.put("Sun", 	objResp.buffer[1]);
	            rs.put("Mon", 	objResp.buffer[2]);
	            rs.put("Tue", 	objResp.buffer[3]);
	            rs.put("Wed", 	objResp.buffer[4]);
	            rs.put("Thu", 	objResp.buffer[5]);
	            rs.put("Fri", 	objResp.buffer[6]);
	            rs.put("Sat", 	objResp.buffer[7]);
	            
	            return rs;
			}
		}
		catch(Exception ex) 
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + 
				"  FAIL");
		
		return null;
	}

}
