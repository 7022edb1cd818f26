package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;
import org.json.JSONObject;

public class P2PTunnel extends AbstractObject.ITunnel {
    private static final int HEADER_SIZE = 24;
    private static final int DEFAULT_MODE = 1;
    private static final int DEFAULT_POLL_INTERVAL = 2000;
    private String logPrefix = "";
    private String userName = "";
    private String password = "";
    private int sessionId = -1;
    private int[] channelMode = new int[]{1};
    // AV channel ids per channel index, negative when not open
    private int[] channelIds = new int[]{-1, -1};
    private int currentChannel = -1;

    private boolean playbackActive = false;
    private boolean stopRequested = false;
    private boolean avInOneStream = false;
    private VideoThread videoThread = null;
    private AudioThread audioThread = null;
    private AbstractObject.IAudioDataCallback audioCallback = null;
    private ICommandCallback commandCallback = null;
    private Thread callbackThread = null;

    public int SetVideoOut(int index, int parameter, int timeout) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            // Only an in-range slot with an open channel is used. Every other case, including an
            // empty reply, returns -1.
            if (index >= 0 && index < channelIds.length && channelIds[index] >= 0) {
                byte[] b = SendCommandAndWaitResp(index, 1076, P2PCommand.SMsgAVIoctrlSetVideoOutReq.parseContent(channelIds[index], parameter), timeout);
                if (b != null) {
                    P2PCommand.SMsgAVIoctrlSetVideoOutResp resp = new P2PCommand.SMsgAVIoctrlSetVideoOutResp();
                    resp.a = P2PCommand.Packet.byteArrayToInt_Little(b, 0);
                    resp.b = P2PCommand.Packet.byteArrayToInt_Little(b, 4);
                    // The second int of the reply is returned, and the first is read but not
                    // returned.
                    return resp.b;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public JSONObject SetWeekSchedule(int day, byte[] content, int timeout) {
        JSONObject r = null;
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            // Always sent on channel 0. The reply buffer is sized 512.
            byte[] b = SendCommandAndWaitResp(0, 4168, P2PCommand.SMsgAVIoctrlWeekSchedule.parseContent((byte) day, content), 512, timeout);
            if (b != null) {
                P2PCommand.SMsgAVIoctrlWeekSchedule sched = new P2PCommand.SMsgAVIoctrlWeekSchedule();
                sched.buffer = b;
                r = new JSONObject();
                // Reply bytes 1 to 7 map to Sunday through Saturday, and byte 0 is skipped. Java
                // bytes are signed, so values above 127 come out negative.
                r.put("Sun", (int) sched.buffer[1]);
                r.put("Mon", (int) sched.buffer[2]);
                r.put("Tue", (int) sched.buffer[3]);
                r.put("Wed", (int) sched.buffer[4]);
                r.put("Thu", (int) sched.buffer[5]);
                r.put("Fri", (int) sched.buffer[6]);
                r.put("Sat", (int) sched.buffer[7]);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        if (r != null)
            return r;
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    public boolean SetWifi(String ssid, String password, int mode, int shareFlag, int timeout) {
        boolean r = false;
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            // String.getBytes uses the platform default charset. A null ssid or password throws,
            // which is caught, and the method returns false.
            byte[] b = SendCommandAndWaitResp(0, 834, P2PCommand.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), password.getBytes(), (byte) mode, (byte) shareFlag), timeout);
            if (b != null) {
                Tools.Log_2.Print(2, logPrefix + " set wifi to : " + ssid);
                // Any reply counts as success, and its content is not checked.
                r = true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        if (r)
            return r;
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    @Override
    public boolean Start() {
        boolean r = false;
        try {
            int i = 0;
            // Up to three connect attempts with no pause between them. The first success stops the
            // loop.
            while (i < 3) {
                r = connect();
                if (r)
                    break;
                i++;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return r;
    }

    private boolean keepAliveEnabled = false;

    public boolean Start(boolean keepAlive) {
        boolean r = false;
        try {
            // Set before Start so the value is in place during the connect attempts.
            keepAliveEnabled = keepAlive;
            r = this.Start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return r;
    }

    public void StartAllCommandCallback() {
        try {
            // Does nothing without a command callback or while a poll thread already exists, so
            // repeated calls start only one thread.
            if (commandCallback == null)
                return;
            if (callbackThread != null)
                return;
            callbackThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs until callbackThread is set back to null. Per-channel errors are
                        // logged and polling continues.
                        while (true) {
                            if (callbackThread != null) {
                                try {
                                    Thread.sleep(1);
                                    for (int ch = 0; ch < channelIds.length; ch++) {
                                        if (channelIds[ch] >= 0) {
                                            int[] avIOCtrlMsgType = new int[]{-1};
                                            // A fresh buffer is made for each poll, so a callback
                                            // may keep the array. It gets the whole 2048-byte
                                            // buffer, not just the bytes received.
                                            byte[] data = new byte[2048];
                                            // The 30 ms receive timeout per open channel, plus the
                                            // 1 ms sleep, sets how fast the loop spins when
                                            // nothing arrives.
                                            int ret = AVAPIs.avRecvIOCtrl(channelIds[ch], avIOCtrlMsgType, data, data.length, 30);
                                            if (ret >= 0 && commandCallback != null) {
                                                commandCallback.OnData(avIOCtrlMsgType[0], ch, data);
                                            }
                                        }
                                    }
                                } catch (Exception e2) {
                                    Tools.ExceptionMsgPrintOut(e2, new Object() {
                                    }.getClass());
                                }
                            } else
                                break;
                        }
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            });
            callbackThread.start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    public JSONObject StartPlayback(int index, long timeStart, int secondEnd, int timeout) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            // Reply layout is three little-endian ints: result at 0, playback index at 4, duration
            // at 8. Playback reuses the slot at currentChannel, so that must be a valid index into
            // channelIds before the call.
            byte[] b = SendCommandAndWaitResp(index, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(index + secondEnd, 16, 0, timeStart), timeout);
            if (b != null) {
                JSONObject r = new JSONObject();
                int result = P2PCommand.Packet.byteArrayToInt_Little(b, 0);
                int playIndex = P2PCommand.Packet.byteArrayToInt_Little(b, 4);
                int duration = P2PCommand.Packet.byteArrayToInt_Little(b, 8);
                Tools.Log_2.Print(2, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + " : " + timeStart);
                Tools.Log_2.Print(2, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + " parse playback --> index = " + playIndex + ", state = " + result + ", duration = " + duration);
                if (playIndex >= 0) {
                    playbackActive = true;
                    // At most three attempts, each preceded by a 300 ms pause. Clearing
                    // playbackActive from another thread ends the loop before the next attempt.
                    for (int retry = 0; retry < 3; retry++) {
                        if (!playbackActive)
                            break;
                        Thread.sleep(300);
                        // The device timeout is in milliseconds and the client start takes whole
                        // seconds: 5000 gives 6 and 500 gives 1, so the +1 keeps the wait at one
                        // second or more after integer division.
                        channelIds[currentChannel] = AVAPIs.avClientStart2(sessionId, userName, password, timeout / 1000 + 1, new int[]{-1}, playIndex, channelMode);
                        if (channelIds[currentChannel] >= 0)
                            break;
                    }
                    if (channelIds[currentChannel] >= 0 && StartStreamThread(index, currentChannel)) {
                        // A zero or negative duration from the device is replaced with 1000, so
                        // callers always get a positive value.
                        if (duration <= 0)
                            duration = 1000;
                        r.put("channel", currentChannel);
                        r.put("duration", duration);
                        // Playback streams start with A/V sync off, whatever the live setting is.
                        SetAVSync(false);
                        Tools.Log_2.Print(2, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + " SUCCESS --> ch " + currentChannel + "[" + channelIds[currentChannel] + "] / " + duration);
                        return r;
                    }
                }
                // This is reached both when the device returns a negative playback index and when
                // the client start or the stream threads fail. Both paths close the slot and
                // return null.
                Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + " FAIL : " + Tools.GetAVAPIErrorDescription(channelIds[currentChannel]));
                // On failure the slot is overwritten with the playback index the device returned,
                // so it no longer holds the failed start result when ClosePlaybackChannel runs.
                channelIds[currentChannel] = playIndex;
                ClosePlaybackChannel(index, currentChannel);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return null;
    }

    public JSONObject StartPlayback(int index, P2PCommand.STimeDay timeStart, int secondEnd, int timeout) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            // The request is built first so its first two fields can be read back for the log
            // before sending. The third argument is 1 here and 0 in the long-time overload.
            byte[] b = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(index + secondEnd, 16, 1, timeStart.toByteArray());
            int recordType = P2PCommand.Packet.byteArrayToInt_Little(b, 0);
            int seekPosition = P2PCommand.Packet.byteArrayToInt_Little(b, 4);
            Tools.Log_2.Print(2, logPrefix + " AVIOCTRL_RECORD_PLAY_START : " + recordType + " / " + seekPosition);
            b = SendCommandAndWaitResp(index, 794, b, timeout);
            if (b != null) {
                JSONObject r = new JSONObject();
                int result = P2PCommand.Packet.byteArrayToInt_Little(b, 0);
                int playIndex = P2PCommand.Packet.byteArrayToInt_Little(b, 4);
                int duration = P2PCommand.Packet.byteArrayToInt_Little(b, 8);
                Tools.Log_2.Print(2, logPrefix + " " + Tools.GetFunctionName(new Object() {
                }.getClass()) + " : " + timeStart.getTimeInMillis(true));
                Tools.Log_2.Print(2, logPrefix + " " + Tools.GetFunctionName(new Object() {
                }.getClass()) + " parse playback --> index = " + playIndex + ", state = " + result + ", duration = " + duration);
                // Unlike the long-time overload, a negative playback index is returned to the
                // caller as "channel" instead of null, and no channel is closed. Callers can tell
                // a device refusal from a transport failure this way.
                if (playIndex < 0) {
                    r.put("channel", playIndex);
                    r.put("duration", duration);
                    return r;
                } else {
                    playbackActive = true;
                    for (int retry = 0; retry < 3; retry++) {
                        if (!playbackActive)
                            break;
                        Thread.sleep(300);
                        channelIds[currentChannel] = AVAPIs.avClientStart2(sessionId, userName, password, timeout / 1000 + 1, new int[]{-1}, playIndex, channelMode);
                        if (channelIds[currentChannel] >= 0)
                            break;
                        else {
                            Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object() {
                            }.getClass()) + " Try avClientStart FAIL : " + Tools.GetAVAPIErrorDescription(channelIds[currentChannel]));
                        }
                    }
                    if (channelIds[currentChannel] >= 0 && StartStreamThread(index, currentChannel)) {
                        if (duration <= 0)
                            duration = 1000;
                        r.put("channel", currentChannel);
                        r.put("duration", duration);
                        SetAVSync(false);
                        Tools.Log_2.Print(2, logPrefix + " " + Tools.GetFunctionName(new Object() {
                        }.getClass()) + " SUCCESS --> ch " + index + "[" + currentChannel + "] = " + channelIds[currentChannel] + " / " + duration);
                        return r;
                    }
                    Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object() {
                    }.getClass()) + " FAIL : " + Tools.GetAVAPIErrorDescription(channelIds[currentChannel]));
                    channelIds[currentChannel] = playIndex;
                    ClosePlaybackChannel(index, currentChannel);
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return null;
    }

    /**
     * Same steps and results as StartPlayback with an STimeDay start.
     */
    public JSONObject StartPlayback_NEW(int index, P2PCommand.STimeDay timeStart, int secondEnd, int timeout) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            byte[] b = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(index + secondEnd, 16, 1, timeStart.toByteArray());
            int recordType = P2PCommand.Packet.byteArrayToInt_Little(b, 0);
            int seekPosition = P2PCommand.Packet.byteArrayToInt_Little(b, 4);
            Tools.Log_2.Print(2, logPrefix + " AVIOCTRL_RECORD_PLAY_START : " + recordType + " / " + seekPosition);
            b = SendCommandAndWaitResp(index, 794, b, timeout);
            if (b != null) {
                JSONObject r = new JSONObject();
                int result = P2PCommand.Packet.byteArrayToInt_Little(b, 0);
                int playIndex = P2PCommand.Packet.byteArrayToInt_Little(b, 4);
                int duration = P2PCommand.Packet.byteArrayToInt_Little(b, 8);
                Tools.Log_2.Print(2, logPrefix + " " + Tools.GetFunctionName(new Object() {
                }.getClass()) + " : " + timeStart.getTimeInMillis(true));
                Tools.Log_2.Print(2, logPrefix + " " + Tools.GetFunctionName(new Object() {
                }.getClass()) + " parse playback --> index = " + playIndex + ", state = " + result + ", duration = " + duration);
                if (playIndex < 0) {
                    r.put("channel", playIndex);
                    r.put("duration", duration);
                    return r;
                } else {
                    playbackActive = true;
                    for (int retry = 0; retry < 3; retry++) {
                        if (!playbackActive)
                            break;
                        Thread.sleep(300);
                        channelIds[currentChannel] = AVAPIs.avClientStart2(sessionId, userName, password, timeout / 1000 + 1, new int[]{-1}, playIndex, channelMode);
                        if (channelIds[currentChannel] >= 0)
                            break;
                        else {
                            Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object() {
                            }.getClass()) + " Try avClientStart FAIL : " + Tools.GetAVAPIErrorDescription(channelIds[currentChannel]));
                        }
                    }
                    if (channelIds[currentChannel] >= 0 && StartStreamThread(index, currentChannel)) {
                        if (duration <= 0)
                            duration = 1000;
                        r.put("channel", currentChannel);
                        r.put("duration", duration);
                        SetAVSync(false);
                        Tools.Log_2.Print(2, logPrefix + " " + Tools.GetFunctionName(new Object() {
                        }.getClass()) + " SUCCESS --> ch " + index + "[" + currentChannel + "] = " + channelIds[currentChannel] + " / " + duration);
                        return r;
                    }
                    Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object() {
                    }.getClass()) + " FAIL : " + Tools.GetAVAPIErrorDescription(channelIds[currentChannel]));
                    channelIds[currentChannel] = playIndex;
                    ClosePlaybackChannel(index, currentChannel);
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return null;
    }

    @Override
    public boolean StartStream(int index) {
        boolean r = false;
        try {
            r = StartStream(index, true, false);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return r;
    }

    public boolean StartStream(int index, boolean resetVideoBuffer) {
        boolean r = false;
        try {
            r = StartStream(index, resetVideoBuffer, false);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return r;
    }

    @Override
    public boolean StartStream(final int index, final boolean resetVideoBuffer, final boolean activeResetIFrameIndex) {
        try {
            // With audio and video in one stream only the video is requested, and the audio flags
            // are ignored.
            if (avInOneStream) {
                return StartVideoStreamOnly(index, resetVideoBuffer);
            }
            if (sessionId < 0) {
                return false;
            } else if (channelIds[index] >= 0 && videoThread == null && audioThread == null) {
                if (resetVideoBuffer)
                    StopStream(index);
                StopStreamThread(index);
                Tools.Log_2.Print(2, logPrefix + " start stream ch : " + index + "[" + channelIds[index] + "]");
                // Buffer clearing, stream requests and thread start run on a background thread.
                // The return value below reflects only whether the channel id is open, not whether
                // the stream came up.
                new Tools.SafeThread(Tools.GetFunctionName(new Object().getClass())) {
                    @Override
                    public void Processor() {
                        int log_level = 4;
                        String log_message = "";
                        ClearAllBuffer(index);
                        ClearAudioBuffer(index);
                        ClearVideoBuffer(index);
                        StringBuilder sb;
                        // Video is requested before audio, and audio is not requested if video
                        // fails. The stream threads start only after both requests succeed.
                        if (!RequestVideoLiveStreamAgain(index, resetVideoBuffer, activeResetIFrameIndex)) {
                            log_message = " -------- request video stream FAIL --------";
                        } else if (!RequestAudioLiveStreamAgain(index, resetVideoBuffer, activeResetIFrameIndex)) {
                            log_message = " -------- request audio stream FAIL --------";
                        } else {
                            if (!StartStreamThread(index, index)) {
                                log_message = " -------- start stream thread FAIL --------";
                            } else {
                                SetAVSync(GetAVSync());
                                setChannelStatus(index, 4);
                                log_level = 2;
                                log_message = "  -------- start live stream success --------";
                            }
                        }
                        sb = new StringBuilder();
                        sb.append(logPrefix).append(log_message);
                        Tools.Log_2.Print(log_level, sb.toString());
                    }
                }.start();
            } else if (videoThread != null || audioThread != null) {
                Tools.Log_2.Print(2, logPrefix + " stream had been started : " + sessionId + "/" + index + " (" + channelIds[index] + ")");
            }
            if (channelIds[index] >= 0)
                return true;
            Tools.Log_2.Print(4, logPrefix + " ChannelID is Illegal : " + sessionId + "/" + index + " (" + channelIds[index] + ")");
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return false;
    }

    public boolean StartStreamThread(int cid, int index) {
        boolean r = false;
        // A negative cid falls back to the slot index.
        if (cid < 0)
            cid = index;
        try {
            // Tries to stop existing stream threads up to five times. If either thread is still
            // alive afterwards, it is kept and not replaced.
            for (int i = 0; audioThread != null || videoThread != null; i++) {
                StopStreamThread(index);
                if (i > 3) {
                    break;
                }
            }
            // No separate audio thread when audio and video share one stream.
            if (audioThread == null && !avInOneStream) {
                audioThread = new AudioThread(this, cid, index, 8000, 500);
                audioThread.start();
                r = true;
            }
            if (videoThread == null) {
                videoThread = new VideoThread(this, cid, index);
                videoThread.start();
                r = true;
            }
            // r is true only if at least one thread was created here. The audio probe is reported
            // only in that case.
            if (r && (audioCallback != null)) {
                audioCallback.OnProbeAudio(cid, "pcm_8bits", 16000, 1, 8, 8000);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
            r = false;
        }
        return r;
    }

    @Override
    public boolean StartVideoStreamOnly(final int index, final boolean resetVideoBuffer) {
        try {
            if (sessionId < 0) {
                return false;
            } else if (channelIds[index] >= 0 && videoThread == null && audioThread == null) {
                if (resetVideoBuffer)
                    StopStream(index);
                StopStreamThread(index);
                Tools.Log_2.Print(2, logPrefix + " start stream ch : " + index + "[" + channelIds[index] + "]");
                new Tools.SafeThread(Tools.GetFunctionName(new Object().getClass())) {
                    @Override
                    public void Processor() {
                        int log_level = 4;
                        String log_message = "";
                        ClearAllBuffer(index);
                        ClearAudioBuffer(index);
                        ClearVideoBuffer(index);
                        StringBuilder sb;
                        // The I-frame index reset is always requested on the video-only path.
                        if (!RequestVideoLiveStreamAgain(index, resetVideoBuffer, true)) {
                            log_message = " -------- request video stream FAIL --------";
                        } else {
                            if (!StartStreamThread(index, index)) {
                                log_message = " -------- start stream thread FAIL --------";
                            } else {
                                setChannelStatus(index, 4);
                                log_level = 2;
                                log_message = "  -------- start live stream success (video stream only) --------";
                            }
                        }
                        sb = new StringBuilder();
                        sb.append(logPrefix).append(log_message);
                        Tools.Log_2.Print(log_level, sb.toString());
                    }
                }.start();
            } else if (videoThread != null || audioThread != null) {
                Tools.Log_2.Print(2, logPrefix + " stream had been started : " + sessionId + "/" + index + " (" + channelIds[index] + ")");
            }
            if (channelIds[index] >= 0)
                return true;
            Tools.Log_2.Print(4, logPrefix + " ChannelID is Illegal : " + sessionId + "/" + index + " (" + channelIds[index] + ")");
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

}
