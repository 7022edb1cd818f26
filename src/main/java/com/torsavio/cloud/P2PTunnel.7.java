package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;

import org.json.JSONArray;
import org.json.JSONObject;

public class P2PTunnel extends AbstractObject.ITunnel {

    private int timeoutMs = 3000;
    private int sessionId = -1;
    /**
     * Two channel slots. -1 marks a slot that is not open, and every channel check rejects it.
     */
    private int[] channelIds = {-1, -1};
    private boolean avSync = false;
    private boolean avSyncFlag = true;
    private boolean audioEnabled = true;
    private boolean audioRecording = false;
    private boolean audioStreamActive = true;
    private boolean avInOneStream = false;
    private long lastVideoTs = -1L;
    private long lastAudioTs = -1L;
    /**
     * Public and in milliseconds. The three-argument SetAVSync replaces it.
     */
    public long _AVSyncInterval = 8000L;
    private long firstTimeStamp = -1L;
    private long lastSyncTs = -1L;
    private int fpsCalcIntervalMs = 1000;

    private byte[] keepAliveBuffer = new byte[1]; // payload of the keep-alive command
    private ICommandCallback commandCallback = null;
    private String logPrefix = "";
    private static final int DEFAULT_POLL_INTERVAL = 2000;

    public byte[] SendCommandAndWaitResp(int channel, int type, byte[] data, int len, int timeoutSec) {
        try {
            // Locking on channelIds lets only one request and its reply be in flight at a time.
            // Without it, a second caller waiting on the same reply type could take the first
            // caller's reply.
            synchronized (channelIds) {
                // The call needs a channel index inside the array and an id of 0 or more, because
                // -1 marks a channel that is not open. Otherwise it falls through to the FAIL log
                // and null.
                if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0
                        && SendCommand(channel, type, data, 3)) {
                    // The reply is read into a buffer of exactly len bytes, so callers size len to
                    // the reply layout they parse.
                    byte[] result = new byte[len];
                    // the response type is the request type plus one
                    int respType = type + 1;
                    if (GetCommand(channel, respType, result, timeoutSec)) {
                        Tools.Log_2.Print(0, "SendCommandAndWaitResp : " + respType + "; data length : " + result.length);
                        return result;
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        Tools.Log_2.Print(4, Tools.GetFunctionName(new Object(){}.getClass()) + " FAIL : " + type);
        return null;
    }

    public boolean SendKeepAliveCMD() {
        try {
            if (sessionId >= 0) {
                // The send result is not checked. True means only that a session was open
                // (sessionId 0 or more).
                SendCommand(0, 1096, keepAliveBuffer, 2);
                Tools.Log_2.Print(0, logPrefix + " SendKeepAliveCMD");
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        return false;
    }

    public byte[] SensorToByte(JSONObject cmObj) {
        try {
            // The sensor record is a fixed 48 bytes: a 4-byte little-endian id at offset 0, the
            // name from offset 4, and one byte each for offsets 20 to 26. A null object gives 48
            // zero bytes.
            byte[] buf = new byte[0 + 48];
            if (cmObj != null) {
                byte[] id = P2PCommand.Packet.intToByteArray_Little(cmObj.optInt("id", -1));
                String name = cmObj.optString("name", null);
                System.arraycopy(id, 0, buf, 0, id.length);
                // The name must fit in offsets 4 to 19, or its tail overwrites the single-byte
                // fields from offset 20. Names longer than 44 bytes make the copy throw, and the
                // method then returns null. A missing "name" key also ends in null, since
                // optString hands back null and getBytes fails.
                System.arraycopy(name.getBytes(), 0, buf, 4, name.getBytes().length);
                // Each value is cut to its low 8 bits, so the default -1 is stored as 0xFF and 300
                // becomes 44.
                buf[0 + 20] = ((byte) cmObj.optInt("type", -1));
                buf[0 + 21] = ((byte) cmObj.optInt("status", -1));
                buf[0 + 22] = ((byte) cmObj.optInt("is_push_alarm_on", 0));
                buf[0 + 23] = ((byte) cmObj.optInt("battery", 0));
                buf[0 + 24] = ((byte) cmObj.optInt("is_siren_alarm_on", 0));
                buf[0 + 25] = ((byte) cmObj.optInt("is_health_type", 0));
                buf[0 + 26] = ((byte) cmObj.optInt("is_scene_affect", 0));
            }
            return buf;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        return null;
    }

    public void SetAVInOneStream(boolean status) {
        try {
            this.avInOneStream = status;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    public void SetAVSingleMode(boolean status) {
        try {
            this.audioStreamActive = status;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    public boolean SetAVSync(boolean status) {
        try {
            this.avSync = status;
            // The timestamps go back to -1 so that syncing starts from a fresh baseline with the
            // next frames.
            this.lastVideoTs = -1;
            this.lastAudioTs = -1;
            this.firstTimeStamp = -1;
            this.lastSyncTs = -1;
            Tools.Log_2.Print(0, logPrefix + " SetAVSync : " + this.avSync);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return true;
    }

    public boolean SetAVSync(boolean status, long intervalMs, boolean ImmedSync) {
        try {
            // This runs first because it clears the timestamps. The flag and interval are set
            // after it and are not reset by it.
            this.SetAVSync(status);
            avSyncFlag = ImmedSync;
            _AVSyncInterval = intervalMs;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return true;
    }

    public boolean SetArmSchedule(int value, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] buf = P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp.parseContent((byte) value);
            byte[] resbuf = SendCommandAndWaitResp(0, 4128, buf, tm);
            if (resbuf != null) {
                Tools.Log_2.Print(2, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS");
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public boolean SetArm_DisArmSchedule(byte[] TimerData) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            // The send result is ignored, so true means only that no exception was thrown. The
            // field timeoutMs (3000 by default) goes in as the last argument.
            this.SendCommand(0, 4152, TimerData, this.timeoutMs);
            return true;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
            Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
            return false;
        }
    }

    public boolean SetAudio(int channel, boolean active) {
        try {
            // 768 starts audio and 769 stops it.
            int type = (active) ? 768 : 769;
            // In this mode channel 0's buffer and channel 0's id are used whatever channel is
            // given, but the command still goes out on the given channel.
            if (this.audioStreamActive) {
                this.ClearAudioBuffer(0);
                byte[] buf = P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds[0]);
                if (this.SendCommand(channel, type, buf)) {
                    Tools.Log_2.Print(2, logPrefix + "-------- SetAudio : " + active + "; is Success.");
                    return true;
                } else {
                    Tools.Log_2.Print(2, logPrefix + "-------- SetAudio : " + active + "; is Fail.");
                }
            } else {
                this.ClearAudioBuffer(channel);
                // No range check is done here; a bad index throws, is caught, and the method
                // returns false.
                byte[] buf = P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds[channel]);
                if (this.SendCommand(channel, type, buf)) {
                    Tools.Log_2.Print(2, logPrefix + "-------- SetAudio : " + active + "; is Success.");
                    return true;
                } else {
                    Tools.Log_2.Print(2, logPrefix + "-------- SetAudio : " + active + "; is Fail.");
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return false;
    }

    public void SetBufferSize(int MaxBufferCount) {
        try {
            synchronized (this) {
                // This is a static AVAPIs call, not bound to this session's ids.
                AVAPIs.avClientSetMaxBufSize(MaxBufferCount);
                Tools.Log_2.Print(2, logPrefix + " SetBufferSize : " + MaxBufferCount);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    public boolean SetDaylight(int value, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] buf = P2PCommand.SMsgAVIoctrlSetDaylightReq.parseContent(value);
            byte[] resbuf = SendCommandAndWaitResp(0, 4184, buf, tm);
            if (resbuf != null) {
                Tools.Log_2.Print(2, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS : ");
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public int SetDeviceAlarm(int channel, int value, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0) {
                byte[] buf = P2PCommand.SMsgAVIoctrlSetDeviceAlarmReq.parseContent(channelIds[channel], value);
                byte[] resBuf = SendCommandAndWaitResp(channel, 1072, buf, tm);
                if (resBuf != null) {
                    P2PCommand.SMsgAVIoctrlSetDeviceAlarmResp res = new P2PCommand.SMsgAVIoctrlSetDeviceAlarmResp();
                    res.a = P2PCommand.Packet.byteArrayToInt_Little(resBuf, 0);
                    res.b = P2PCommand.Packet.byteArrayToInt_Little(resBuf, 4);
                    // The second little-endian int of the reply is returned. -1 also means
                    // failure, so a device reply of -1 cannot be told apart from one.
                    return res.b;
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int SetDeviceBuzzer(int channel, int value, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < this.channelIds.length && channelIds[channel] >= 0) {
                byte[] buf = P2PCommand.SMsgAVIoctrlSetDeviceBuzzerReq.parseContent(channelIds[channel], value);
                byte[] resBuf = SendCommandAndWaitResp(channel, 1088, buf, tm);
                if (resBuf != null) {
                    P2PCommand.SMsgAVIoctrlSetDeviceBuzzerResp res = new P2PCommand.SMsgAVIoctrlSetDeviceBuzzerResp();
                    res.a = P2PCommand.Packet.byteArrayToInt_Little(resBuf, 0);
                    res.b = P2PCommand.Packet.byteArrayToInt_Little(resBuf, 4);
                    // The second little-endian int of the reply is returned. A returned -1 may be
                    // a device value or a failure.
                    return res.b;
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public void SetDropFrameEnable(boolean disable) {
        try {
            this.audioEnabled = disable;
            Tools.Log_2.Print(0, logPrefix + " SetDropFrameEnable : " + this.audioEnabled);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }

    public boolean SetEventRecordingTime(byte[] data, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] param = P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp.parseContent(data);
            // The reply buffer is sized to the request length.
            byte[] resBuf = SendCommandAndWaitResp(0, 4132, param, param.length, tm);
            if (resBuf != null) {
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public void SetFPSCalcInterval(int intervalMs) {
        this.fpsCalcIntervalMs = intervalMs;
    }

    public void SetForceRLYMode(boolean enable) {
        this.audioRecording = enable;
    }

    public boolean SetFormatStorage(int channel, int tm1, int tm2) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0) {
                byte[] buf = P2PCommand.SMsgAVIoctrlFormatExtStorageReq.parseContent(this.channelIds[channel]);
                // Only tm2 is passed as the wait; tm1 is not read.
                byte[] resBuf = SendCommandAndWaitResp(channel, 896, buf, tm2);
                if (resBuf != null) {
                    P2PCommand.SMsgAVIoctrlFormatExtStorageResp res = new P2PCommand.SMsgAVIoctrlFormatExtStorageResp();
                    // Only byte 5 of the reply is read. As a signed byte, 0x80 to 0xFF read as
                    // negative and count as failure, the same as 0.
                    res.b = resBuf[5];
                    return res.b > 0;
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public JSONObject SetFwUpgradeCtrl(int channel, byte flag, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0) {
                JSONObject json = new JSONObject();
                byte[] buf = P2PCommand.SMsgAVIoctrlFwUpgradeCtrlReq.parseContent(channelIds[channel], flag);
                byte[] resBuf = SendCommandAndWaitResp(channel, 1030, buf, tm);
                if (resBuf != null) {
                    // Buffers on this channel are cleared only after the device has answered the
                    // upgrade control.
                    this.ClearAllBuffer(channel);
                    P2PCommand.SMsgAVIoctrlFwUpgradeCtrlResp res = new P2PCommand.SMsgAVIoctrlFwUpgradeCtrlResp();
                    // Reply layout: status bytes at offsets 0 and 1, and little-endian ints at
                    // offsets 4 and 8.
                    res.a = resBuf[0];
                    res.b = resBuf[1];
                    res.e = P2PCommand.Packet.byteArrayToInt_Little(resBuf, 4);
                    res.f = P2PCommand.Packet.byteArrayToInt_Little(resBuf, 8);
                    json.put("rx_status", res.a);
                    json.put("tx_status", res.b);
                    json.put("rx_version", res.e);
                    json.put("tx_version", res.f);
                    // Four keys have just been put, so this test only fails if put threw, which
                    // the catch handles first.
                    if (json.length() > 0) {
                        return json;
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object(){}.getClass()) + "  FAIL");
        return null;
    }

    public void SetGetCommandCallback(ICommandCallback callback) {
        this.commandCallback = callback;
    }

    public boolean SetLiveViewTimeOut(byte[] dataBytes, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));
            // A copy is sent, so later changes to the caller's array do not affect it. tm is not
            // used, and true is returned even if the send throws.
            SendCommand(0, 4140, dataBytes.clone(), 2);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return true;
    }

    public boolean SetMDStatus(int channel, int level, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < this.channelIds.length && channelIds[channel] >= 0) {
                // Unlike the other setters, this one sends the channel index rather than
                // channelIds[channel].
                byte[] buf = P2PCommand.SMsgAVIoctrlSetIsMD_EnableReq.parseContent(channel, level);
                byte[] resBuf = SendCommandAndWaitResp(channel, 4197, buf, tm);
                if (resBuf != null) {
                    P2PCommand.SMsgAVIoctrlSetIsMD_EnableResp res = new P2PCommand.SMsgAVIoctrlSetIsMD_EnableResp();
                    res.a = P2PCommand.Packet.byteArrayToInt_Little(resBuf, 0);
                    res.b = P2PCommand.Packet.byteArrayToInt_Little(resBuf, 1);
                    // The parsed fields are not used; any reply counts as success.
                    return true;
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public int SetMoitionDetectMode(int channel, int mode, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < this.channelIds.length && channelIds[channel] >= 0) {
                byte[] byteBuf = P2PCommand.SMsgAVIoctrlSetMotionDetectReq.parseContent(channelIds[channel], mode);
                byte[] resBuf = SendCommandAndWaitResp(channel, 804, byteBuf, tm);
                if (resBuf != null) {
                    P2PCommand.SMsgAVIoctrlSetMotionDetectResp obj = new P2PCommand.SMsgAVIoctrlSetMotionDetectResp();
                    obj.a = resBuf[0];
                    Tools.Log_2.Print(2, logPrefix + " SetMoitionDetectMode  : " + (int) obj.a);
                    // The status byte is widened with its sign, so a device value of 0xFF comes
                    // back as -1, the same as a failure.
                    return obj.a;
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public int SetOverWritingMode(int channel, int mode, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0) {
                byte[] buf = P2PCommand.SMsgAVIoctrlSetOverWritingReq.parseContent(channelIds[channel], mode);
                byte[] resBuf = SendCommandAndWaitResp(channel, 1046, buf, tm);
                if (resBuf != null) {
                    P2PCommand.SMsgAVIoctrlSetOverWritingResp res = new P2PCommand.SMsgAVIoctrlSetOverWritingResp();
                    res.a = P2PCommand.Packet.byteArrayToInt_Little(resBuf, 0);
                    res.b = P2PCommand.Packet.byteArrayToInt_Little(resBuf, 4);
                    // The second little-endian int of the reply is returned, with -1 also used for
                    // failure.
                    return res.b;
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public boolean SetPIRStatus(int channel, int level, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0) {
                // The channel index is sent here, not channelIds[channel].
                byte[] buf = P2PCommand.SMsgAVIoctrlSetIsPirSensitivityReq.parseContent(channel, level);
                byte[] resBuf = SendCommandAndWaitResp(channel, 4201, buf, tm);
                if (resBuf != null) {
                    P2PCommand.SMsgAVIoctrlSetIsPirSensitivityResp res = new P2PCommand.SMsgAVIoctrlSetIsPirSensitivityResp();
                    res.a = P2PCommand.Packet.byteArrayToInt_Little(resBuf, 0);
                    res.b = P2PCommand.Packet.byteArrayToInt_Little(resBuf, 1);
                    return true;
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public boolean SetPTZ(int channel, int direction, int rate, int value) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            // value is not sent, and each field is cut to one byte. Nothing waits for a reply.
            byte[] buf = P2PCommand.SMsgAVIoctrlPtzCmd.parseContent((byte) direction, (byte) rate, (byte) 0, (byte) 0, (byte) 0, (byte) channel);
            if (this.SendCommand(channel, 4097, buf)) {
                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public byte[] SetPairCamera(int pictureId, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));
            byte[] buf = new byte[1];
            // Only the low 8 bits of pictureId are sent. The reply is read into 64 bytes.
            buf[0] = (byte) pictureId;
            byte[] Databuf = SendCommandAndWaitResp(0, 4146, buf, 64, tm);
            if (Databuf != null) {
                Tools.Log_2.Print(2, logPrefix + " send " + Tools.GetFunctionName(new Object().getClass()) + " success");
                return Databuf;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object(){}.getClass()) + "  FAIL");
        return null;
    }

    public boolean SetPassword(int channel, String oldPwd, String newPwd, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));
            if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0) {
                byte[] buf = P2PCommand.SMsgAVIoctrlSetPasswdReq.parseContent(oldPwd, newPwd);
                byte[] resBuf = SendCommandAndWaitResp(channel, 818, buf, tm);
                // Any reply counts as success; its content is not checked.
                if (resBuf != null) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object(){}.getClass()) + "  FAIL");
        return false;
    }

    public boolean SetPirSchedule(int channel, int type, JSONArray scheduleObj, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));
            // The layout is 36 bytes: the camera byte at offset 0, then five 7-byte rows at
            // offsets 1, 8, 15, 22 and 29, one entry per weekday. 1 + 5 * 7 = 36.
            byte[] buf = new byte[36];
            // The camera value is read only from the first entry. Values may be JSON numbers or
            // numeric strings, because each one is parsed from its toString.
            buf[0] = (byte) Integer.parseInt(scheduleObj.getJSONObject(0).get("Camera").toString());
            // The array needs at least 7 entries. With fewer, getJSONObject throws, nothing is
            // sent, and the method still returns true.
            for (int i = 0; i < 7; i++) {
                buf[1 + i] = (byte) Integer.parseInt(scheduleObj.getJSONObject(i).get("week").toString());
                buf[8 + i] = (byte) Integer.parseInt(scheduleObj.getJSONObject(i).get("StartDateHour").toString());
                buf[15 + i] = (byte) Integer.parseInt(scheduleObj.getJSONObject(i).get("StartDateMinute").toString());
                buf[22 + i] = (byte) Integer.parseInt(scheduleObj.getJSONObject(i).get("EndDateHour").toString());
                buf[29 + i] = (byte) Integer.parseInt(scheduleObj.getJSONObject(i).get("EndDateMinute").toString());
            }
            // The reply is not checked, so true means only that the buffer was built without an
            // exception.
            SendCommandAndWaitResp(0, 4128, buf, 36, tm);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return true;
    }

    public static abstract class ICommandCallback extends AbstractObject.ICallback {
        public abstract void OnData(int channel, int cmd, byte[] data);
    }
}
