package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;

import org.json.JSONArray;
import org.json.JSONObject;

public class P2PTunnel extends AbstractObject.ITunnel {

    private static final int DEFAULT_WAIT_TIME_MS = 2000;

    private String logPrefix = "";
    /**
     * Timeout used by calls that take none as a parameter.
     */
    private int timeoutMs = 3000;

    /**
     * -1 means no session is open; every request checks this first.
     */
    private int sessionId = -1;// P2P SESSION ID
    /**
     * -1 in a slot means that channel is not open.
     */
    private int[] channelIds = new int[]{-1, -1};// P2P 通道ID
    private int[] channelStates = new int[channelCount2];
    private boolean avSync = false;

    private long bitrate = 0;
    private double audioVolume = 0.0;
    private int audioPKCount = 0;

    /**
     * GetConnectionMode reads its "NetMode" key, and falls back to "Unknown" when the key is
     * absent.
     */
    private JSONObject sessionInfo = new JSONObject();

    private ICommandCallback commandCallback = null;

    @Override
    public boolean GetAVSync() {
        try {
            return avSync;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    // 获取布防、撤防时间安排表
    public byte[] GetArm_DisArmSchedule() {
        byte[] _b = null;
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            _b = SendCommandAndWaitResp(0, 4154, new byte[4], 4, timeoutMs);
            if (_b != null) {
                return _b;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }


    public int GetAudioPKCount() {
        return audioPKCount;
    }

    public double GetAudioVolume() {
        return audioVolume;
    }

    public long GetBPS() {
        return bitrate;
    }

    // 获取电池状态和电量
    public byte[] GetBatteryStatus(int channel, int timeout_ms) {
        try {
            Tools.Log_2.Print(0, logPrefix + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));

            byte[] _b = new byte[24];
            _b[14] = (byte) channel;
            return SendCommandAndWaitResp(0, 4106, _b, 24, timeout_ms);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return null;
    }

    /**
     * Waits until a reply whose type matches _cmd arrives on channel idx, or until the time budget
     * runs out. Every reply received is passed to commandCallback first, whether it matches or
     * not. A reply that doesn't match is dropped, and polling goes on. If the session or channel
     * is closed on entry, no wait happens and the method returns false. An idx outside channelIds
     * throws, which is caught here and gives false.
     */
    public boolean GetCommand(int idx, int _cmd, byte[] _b, int _timeout_ms) {
        boolean ret = false;
        int[] _cmd_int_buf;
        int _cmd_int, _resp = -1;
        try {
            if (sessionId >= 0 && channelIds[idx] >= 0) {
                // A timeout of 0 or below is raised to 100 ms, so at least one receive wait is
                // attempted.
                if (_timeout_ms <= 100) {
                    _timeout_ms = 100;
                }
                long t = System.currentTimeMillis();
                // 会话或通道失效时继续等待直到超时
                while ((System.currentTimeMillis() - t) <= _timeout_ms) {
                    if (sessionId >= 0 && channelIds[idx] >= 0) {
                        // A fresh one-slot buffer is used on each pass, so a failed receive leaves
                        // -1 rather than the previous reply's type.
                        _cmd_int_buf = new int[]{-1};
                        // Each receive is given the whole _timeout_ms. The total time spent can
                        // therefore exceed the budget by up to one receive.
                        _resp = AVAPIs.avRecvIOCtrl(
                                channelIds[idx],
                                _cmd_int_buf,
                                _b,
                                _b.length,
                                _timeout_ms);
                        Tools.Log_2.Print(0, "P2PTunnel GetCommand _cmd is : " + _cmd + "; _resp : " + _resp);
                        if (_resp >= 0) {
                            _cmd_int = _cmd_int_buf[0];
                            if (commandCallback != null) {
                                commandCallback.OnData(_cmd_int, idx, _b);
                            }
                            // A match is accepted if either the type written into the buffer or
                            // the return value equals _cmd.
                            if (_cmd_int == _cmd || _resp == _cmd) {
                                ret = true;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        if (!ret) {
            // _resp is still -1 here when no receive was attempted.
            Tools.Log_2.Print(0, "Get command : " + _cmd + " --> Fail : (" + Tools.GetAVAPIErrorDescription(_resp) + ")");
        }
        return ret;
    }



    /**
     * States -8, -5 and -4 are returned as stored. State 1 is kept only while IsCreating() is
     * true. Any other state is reset to 0 once IsConnected(idx) is false. An out-of-range idx
     * gives 0.
     */
    public int GetConnectStatus(int idx) {
        try {
            if ((idx >= 0) && (idx < channelStates.length)) {
                if (channelStates[idx] == -8) {
                    return channelStates[idx];
                } else if (channelStates[idx] == -5) {
                    return channelStates[idx];
                } else if (channelStates[idx] == -4) {
                    return channelStates[idx];
                } else if ((channelStates[idx] == 1) && IsCreating()) {
                    return channelStates[idx];
                } else {
                    if (!IsConnected(idx)) {
                        channelStates[idx] = 0;
                    }
                    return channelStates[idx];
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return 0;
    }

    /**
     * Counts channel slots holding a non-negative id. -1 is returned only if an exception is
     * thrown.
     */
    public int GetConnectionCount() {
        try {
            int _r = 0;
            for (int _i = 0; _i < channelIds.length; _i++) {
                if (channelIds[_i] >= 0) {
                    _r++;
                }
            }
            return _r;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return -1;
    }

    // 获取连接的网络模式
    public String GetConnectionMode() {
        String _mode = "Unknown";
        try {
            _mode = sessionInfo.optString("NetMode", "Unknown");
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return _mode;
    }

    // 获取夏令时设置
    public int GetDaylight(int timeout_ms) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            byte[] _rb = SendCommandAndWaitResp(0, 4186, P2PCommand.SMsgAVIoctrlGetDaylightReq.parseContent(), timeout_ms);
            if (_rb != null) {
                int pos = 0;
                P2PCommand.SMsgAVIoctrlGetDaylightResp resp = new P2PCommand.SMsgAVIoctrlGetDaylightResp();
                resp.value = P2PCommand.Packet.byteArrayToInt_Little(_rb, pos);

                return resp.value;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * channel must index an open channel. The reply holds the channel at offset 0 and the alarm
     * value at 4, both little-endian. -1 means failure.
     */
    public int GetDeviceAlarm(int channel, int type, int timeout_ms) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0) {
                byte[] _rb = SendCommandAndWaitResp(channel,
                        1074,
                        P2PCommand.SMsgAVIoctrlGetDeviceAlarmReq.parseContent(channelIds[channel], type),
                        timeout_ms);
                if (_rb != null) {
                    int pos = 0;
                    P2PCommand.SMsgAVIoctrlGetDeviceAlarmResp resp = new P2PCommand.SMsgAVIoctrlGetDeviceAlarmResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(_rb, pos);
                    pos += 4;
                    resp.alarm = P2PCommand.Packet.byteArrayToInt_Little(_rb, pos);
                    return resp.alarm;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    // 获取蜂鸣器设置
    public int GetDeviceBuzzer(int channel, int type, int timeout_ms) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0) {
                byte[] _rb = SendCommandAndWaitResp(channel,
                        1090,
                        P2PCommand.SMsgAVIoctrlGetDeviceBuzzerReq.parseContent(channelIds[channel], type),
                        timeout_ms);
                if (_rb != null) {
                    int pos = 0;
                    P2PCommand.SMsgAVIoctrlGetDeviceBuzzerResp resp = new P2PCommand.SMsgAVIoctrlGetDeviceBuzzerResp();
                    resp.channel = P2PCommand.Packet.byteArrayToInt_Little(_rb, pos);
                    pos += 4;
                    resp.buzzer = P2PCommand.Packet.byteArrayToInt_Little(_rb, pos);
                    return resp.buzzer;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    // 获取设备信息
    public JSONObject GetDeviceInfo(int channel, int timeout_ms) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0) {
                JSONObject info = new JSONObject();
                // Both requests send a 64-byte zeroed body.
                byte[] _b = new byte[64];
                byte[] _b1 = new byte[64];
                byte[] _rb = SendCommandAndWaitResp(channel,
                        816,
                        _b,
                        timeout_ms);
                if (_rb != null) {
                    // Reply layout: model at bytes 0-15 and vender at 16-31. version, tx_version,
                    // storage_total and storage_free are little-endian ints at 32, 36, 40 and 44.
                    int pos = 40;
                    int storage_total = P2PCommand.Packet.byteArrayToInt_Little(_rb, pos);
                    pos += 4;
                    int storage_free = P2PCommand.Packet.byteArrayToInt_Little(_rb, pos);
                    byte[] model = new byte[16];
                    byte[] vender = new byte[16];
                    System.arraycopy(_rb, 0, model, 0, model.length);
                    System.arraycopy(_rb, 16, vender, 0, vender.length);
                    info.put("model", Tools.ExtTrim(model));
                    info.put("vender", Tools.ExtTrim(vender));
                    info.put("version", P2PCommand.Packet.byteArrayToInt_Little(_rb, 32));
                    info.put("tx_version", P2PCommand.Packet.byteArrayToInt_Little(_rb, 36));
                    info.put("storage_total", storage_total);
                    info.put("storage_free", storage_free);
                }
                _rb = SendCommandAndWaitResp(channel,
                        1082,
                        _b1,
                        timeout_ms);
                if (_rb != null) {
                    // The second reply holds ip, gateway and netmask as 16-byte fields at offsets
                    // 4, 20 and 36.
                    int pos = 4;
                    byte[] ip = new byte[16];
                    byte[] gateway = new byte[16];
                    byte[] netmask = new byte[16];
                    System.arraycopy(_rb, pos, ip, 0, ip.length);
                    pos += 16;
                    System.arraycopy(_rb, pos, gateway, 0, gateway.length);
                    pos += 16;
                    System.arraycopy(_rb, pos, netmask, 0, netmask.length);
                    info.put("device_ipaddr", Tools.ExtTrim(ip));
                    info.put("gateway_ipaddr", Tools.ExtTrim(gateway));
                    info.put("netmask", Tools.ExtTrim(netmask));
                }
                Tools.Log_2.Print(2, info.toString());
                if (info.length() > 0) {
                    return info;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return null;
    }

    // 获取设备各模块版本信息
    public JSONObject GetDeviceInfoEx(int timeout_ms) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            JSONObject info = new JSONObject();
            byte[] _b = new byte[1];
            int _cam_version_cnt = 5;
            byte[] _rb = SendCommandAndWaitResp(0, 4144, _b, 18*_cam_version_cnt,timeout_ms);
            if (_rb != null) {
                P2PCommand.SMsgAVIoctrlGetTxVersionInfoResp resp = new P2PCommand.SMsgAVIoctrlGetTxVersionInfoResp();
                // Version strings are read at 20-byte strides, at offsets 0, 20, 40, 60 and 80.
                System.arraycopy(_rb, 0, resp.Cam1_Version, 0, resp.Cam1_Version.length);
                System.arraycopy(_rb, 20, resp.Cam2_Version, 0, resp.Cam2_Version.length);
                System.arraycopy(_rb, 40, resp.Cam3_Version, 0, resp.Cam3_Version.length);
                System.arraycopy(_rb, 60, resp.Cam4_Version, 0, resp.Cam4_Version.length);
                System.arraycopy(_rb, 80, resp.SD_Card_Version, 0, resp.SD_Card_Version.length);

                info.put("cam1_version", Tools.ExtTrim(resp.Cam1_Version));
                info.put("cam2_version", Tools.ExtTrim(resp.Cam2_Version));
                info.put("cam3_version", Tools.ExtTrim(resp.Cam3_Version));
                info.put("cam4_version", Tools.ExtTrim(resp.Cam4_Version));
                info.put("sdcard_version", Tools.ExtTrim(resp.SD_Card_Version));
            }
            Tools.Log_2.Print(2, info.toString());
            if (info.length() > 0) {
                return info;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    // 获取录像事件列表
    public JSONArray GetEventList(int channel, long lStartTime, long lEndTime, int chn3, int chn4, int reserved2, int timeout_ms) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            if (channel < 0) {
                channel = 0xFF;
            }
            byte[] msg, buf;
            int _pos, i;
            P2PCommand.SMsgAVIoctrlListEventResp resp;
            JSONArray jevents = new JSONArray();
            int _number = -1;

            // The request is built once; every page is read against this single send.
            msg = P2PCommand.SMsgAVIoctrlListEventReq.parseConent(channel, lStartTime, lEndTime, (byte) 0, (byte) 0);
            do {
                try {
                    buf = new byte[8192];
                    // Up to 5 leftover list replies are drained with 20 ms waits before sending.
                    // This keeps pages from an earlier request from being parsed as this one.
                    i = 5;
                    while (true) {
                        i--;
                        if (i >= 0) {
                            if (GetCommand(0, 793, buf, 20)) {
                                continue;
                            }
                        }
                        break;
                    }

                    if (SendCommand(0, 792, msg, 3)) {
                        // At most 5 pages are read, each with a quarter of timeout_ms. For
                        // example, timeout_ms 4000 gives 1000 ms per page.
                        i = 5;
                        while (true) {
                            i--;
                            if (i >= 0) {
                                if (GetCommand(0, 793, buf, timeout_ms / 4)) {
                                    _pos = 4;
                                    resp = new P2PCommand.SMsgAVIoctrlListEventResp();
                                    // total is read big-endian at offset 4. The index, endflag,
                                    // count and reserved bytes follow at offsets 8 to 11.
                                    resp.total = P2PCommand.Packet.byteArrayToInt_Big(buf, _pos, 4);
                                    _pos += 4;
                                    resp.index = buf[_pos++];
                                    resp.endflag = buf[_pos++];
                                    resp.count = buf[_pos++];
                                    resp.reserved = buf[_pos++];
                                    resp.event = new P2PCommand.SAvEvent();
                                    Tools.Log_2.Print(2, logPrefix + " get data : " + (int) resp.index + "/" + (int) resp.count + "/" + resp.total);

                                    // endflag 2 appends a lone {"endflag":2} object after any
                                    // events already collected.
                                    if (resp.endflag == 2) {// 消息接收完毕时添加结束标识
                                        JSONObject obj = new JSONObject();
                                        obj.put("endflag", resp.endflag);
                                        jevents.put(obj);
                                        break;
                                    }

                                    // 没有录像信息时直接返回
                                    if (resp.total <= 0) {
                                        return jevents;
                                    }
                                    if (_number < resp.total) {
                                        _number = resp.total;
                                    }
                                    _pos = 12;
                                    // Records start at offset 12, each SAvEvent.getTotalSize()
                                    // bytes long. For example, record 2 starts at 12 + 2 * size.
                                    for (int j = 0; (j < resp.count) && (_pos < buf.length); j++) {//解析录像事件列表
                                        // A record that throws while being parsed is skipped here,
                                        // and the remaining records on the page are still tried.
                                        try {
                                            _pos = 12 + (P2PCommand.SAvEvent.getTotalSize() * j);
                                            System.arraycopy(buf, _pos, resp.event.time, 0, resp.event.time.length);
                                            resp.event.eventType = buf[_pos + 8];
                                            resp.event.status = buf[_pos + 9];

                                            resp.channel = buf[_pos + 10];
                                            System.arraycopy(buf, _pos + 10, resp.event.reserved, 0, resp.event.reserved.length);
                                            P2PCommand.STimeDay _time = new P2PCommand.STimeDay(resp.event.time);
                                            // Records with a zero year are dropped. When one
                                            // channel is requested, only records whose channel
                                            // byte equals channel + 1 are kept.
                                            if (_time.year > 0 && (channel == 0xFF || resp.channel == (channel + 1))) {
                                                JSONObject obj = new JSONObject();
                                                obj.put("channel", resp.channel);
                                                try {
                                                    obj.put("localtime", _time.getTimeInMillis(false));
                                                    obj.put("utctime", _time.getTimeInMillis(true));
                                                    String tBase64 = Tools.BytesToBase64(resp.event.time);
                                                    tBase64 = tBase64.trim();
                                                    obj.put("time_buffer", tBase64);
                                                    obj.put("event", resp.event.eventType);
                                                    obj.put("status", resp.event.status);
                                                    jevents.put(obj);
                                                } catch (Exception e) {
                                                    Tools.ExceptionMsgPrintOut(e, new Object() {
                                                    }.getClass());
                                                }
                                            }
                                        } catch (Exception e) {
                                            Tools.ExceptionMsgPrintOut(e, new Object() {
                                            }.getClass());
                                        }
                                    }

                                    // Any non-zero endflag ends paging; zero asks for the next
                                    // page.
                                    if (resp.endflag > 0) {
                                        break;
                                    }
                                    continue;
                                }
                                // A page that doesn't arrive in time ends paging with what has
                                // been gathered.
                                break;
                            }
                            break;
                        }
                    }

                    // do/while(false) lets every path break out to the single return below.
                    break;
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object() {
                    }.getClass());
                    break;
                }
            } while (false);

            return jevents;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + " FAIL");
        return null;
    }

    // 获取录像事件列表(带时间参数)
    public JSONArray GetEventList_NEW(int channel, long startTime, long endTime, int chn3, int chn4, int reserved2, int timeout_ms) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            if (channel < 0) {
                channel = 0xFF;
            }

            byte[] buf;
            int _pos, i;
            P2PCommand.SMsgAVIoctrlListEventResp resp;
            JSONArray jevents = new JSONArray();

            buf = new byte[1024];
            // The drain has no count limit. It keeps going for as long as list replies keep
            // arriving within 20 ms each.
            while (true) {
                if (GetCommand(0, 793, buf, 20)) {
                    Tools.Log_2.Print(0, "GetEventList_NEW -> GetCommand IOTYPE_USER_IPCAM_LISTEVENT_RESP -> Clear last Data : " + buf.length);
                    continue;
                }
                break;
            }

            byte[] _rb = SendCommandAndWaitResp(0, 792,
                    P2PCommand.SMsgAVIoctrlListEventReq.parseConent(channel, startTime, endTime, (byte) 0, (byte) 0),
                    timeout_ms);

            if (_rb != null) {
                _pos = 4;
                resp = new P2PCommand.SMsgAVIoctrlListEventResp();
                resp.total = P2PCommand.Packet.byteArrayToInt_Big(_rb, _pos, 4);
                _pos += 4;
                resp.index = _rb[_pos++];
                resp.endflag = _rb[_pos++];
                resp.count = _rb[_pos++];
                resp.reserved = _rb[_pos++];
                resp.event = new P2PCommand.SAvEvent();
                Tools.Log_2.Print(2, logPrefix + " Get event list data : " + (int) resp.index + "/" + (int) resp.count + "/" + resp.total + "/" + (int) resp.endflag);

                if (resp.endflag == 2) {// 消息接收完毕时添加结束标识
                    JSONObject obj = new JSONObject();
                    obj.put("endflag", resp.endflag);
                    jevents.put(obj);
                    return jevents;
                }

                // 没有录像信息时直接返回
                if (resp.total <= 0) {
                    return jevents;
                }

                _pos = 12;
                // A record running past the end of _rb throws to the outer catch. The method then
                // returns null and loses events already collected.
                for (i = 0; (i < resp.count) && (_pos < _rb.length); i++) {
                    _pos = 12 + (P2PCommand.SAvEvent.getTotalSize() * i);
                    System.arraycopy(_rb, _pos, resp.event.time, 0, resp.event.time.length);
                    resp.event.eventType = _rb[_pos + 8];
                    resp.event.status = _rb[_pos + 9];

                    resp.channel = _rb[_pos + 10];
                    System.arraycopy(_rb, _pos + 10, resp.event.reserved, 0, resp.event.reserved.length);
                    P2PCommand.STimeDay _time = new P2PCommand.STimeDay(resp.event.time);
                    // Here the channel byte is compared with channel itself.
                    if (_time.year > 0 && (channel == 0xFF || resp.channel == channel)) {
                        JSONObject obj = new JSONObject();
                        obj.put("channel", resp.channel);
                        obj.put("localtime", _time.getTimeInMillis(false));
                        obj.put("utctime", _time.getTimeInMillis(true));
                        obj.put("time_buffer", Tools.BytesToBase64(resp.event.time).trim());
                        obj.put("event", resp.event.eventType);
                        obj.put("status", resp.event.status);
                        // Each event carries the endflag of the reply it came in.
                        obj.put("endflag", resp.endflag);
                        jevents.put(obj);
                    }
                }
                return jevents;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + " FAIL");
        return null;
    }

}
