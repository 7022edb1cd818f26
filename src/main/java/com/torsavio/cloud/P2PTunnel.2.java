package com.torsavio.cloud;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import org.json.JSONObject;

/**
 * A tunnel over one IOTC session with one AV channel id per slot. A slot holds -1 when never
 * opened and -100 after CloseChannel or ClosePlaybackChannel. Every check treats any negative
 * value as "not open".
 */
public class P2PTunnel extends AbstractObject.ITunnel {
    private String logPrefix = "";

    private boolean connecting = false;
    private int createIdx = -1;

    private int sessionId = -1;

    private int[] channelIds = new int[] { -1, -1 };
    /**
     * This is set once from the two-slot array, so it starts at 2. The check in connect then caps
     * channelCount at 1.
     */
    private int channelCount2 = this.channelIds.length;
    private int talkChannel = -1;

    private Thread commandThread = null;
    private Thread keepAliveThread = null;

    private long lastCheckTime = 0L;

    private static final int DEFAULT_POLL_INTERVAL = 2000;

    private boolean keepAliveEnabled = false;
    private boolean audioRecording = false;
    private boolean audioStreamActive = true;
    private int commandSeq = 0;

    private final static int AUDIO_CHANNELS = 1;
    private final static int AUDIO_BITS = 8;
    private final static int AUDIO_BUFFER_SIZE = 16000;
    private final static int AUDIO_HEADER_SIZE = 24;
    /**
     * audioMode is static, so every tunnel shares it. While it is 1, the local buffer clears are
     * skipped.
     */
    private static int audioMode = 0;
    private double audioVolume = 0.0;

    private JSONObject sessionInfo = new JSONObject();
    private int channelCount = -1;

    private AbstractObject.IVideoDataCallback videoCallback = null;
    private AbstractObject.IAudioDataCallback audioCallback = null;

    /**
     * Returns false if a create is already under way and true if the session is alive. Otherwise
     * it reconnects: close stale channels, get a slot, retry until a session or a terminal code,
     * then open channels. Every return path clears connecting.
     */
    private boolean connect() {
        try {
            synchronized (this) {
                if (IsCreating()) {
                    return false;
                }

                if (IsAlive()) {
                    return true;
                }

                connecting = true;

                // Stale channels must be exited while the old sessionId and ids are still set.
                // Clearing the ids first would hide them from the check below.
                for (int i = 0; i < this.channelIds.length; ++i) {
                    if (this.sessionId >= 0 && this.channelIds[i] >= 0) {
                        AVAPIs.avClientExit(this.sessionId, i);
                        Tools.Log_2.Print(2, this.logPrefix + " try to close prev channel : " + i);
                    }
                }

                for (int i = 0; i < this.channelIds.length; ++i) {
                    this.channelIds[i] = -1;
                }

                IOTCAPIs.IOTC_Connect_Stop();
                Tools.Log_2.Print(2, this.logPrefix + " start to connect session");

                this.createIdx = createSession(this.createIdx);
                this.sessionId = (this.createIdx >= 0) ? -1000 : this.createIdx;
                // The -1000 marker is negative so the retry loop runs whenever a slot was created.
                // If createSession returned a negative index, the loop is skipped and -1000
                // reaches the switch below, which reports status 0 through the default case.
                this.sessionId = -1000;
            }

            System.currentTimeMillis();

            // The loop ends on a non-negative session id, on a negative slot index, or on one of
            // the codes listed below. Any other negative code is retried at once, with no pause
            // between attempts.
            while (this.createIdx >= 0 && this.sessionId < 0) {
                setChannelStatus(-1, 1);

                // While audioRecording is set, both connection timeouts are set to 0 before each
                // attempt.
                if (audioRecording) {
                    IOTCAPIs.IOTC_Setup_P2PConnection_Timeout(0);
                    IOTCAPIs.IOTC_Setup_LANConnection_Timeout(0);
                }

                if (this.createIdx >= 0) {
                    this.sessionId = IOTCAPIs.IOTC_Connect_ByUID_Parallel(this.logPrefix, this.createIdx);
                }

                if (this.sessionId >= 0) {
                    break;
                }

                Tools.Log_2.Print(2, this.logPrefix + " session connecting FAIL : " + Tools.GetIOTCAPIErrorDescription(this.sessionId));

                // For -14, a new slot is requested, passing the old index. If that request returns
                // a negative index, the loop condition ends the retries.
                if (this.sessionId == -14) {
                    this.createIdx = createSession(this.createIdx);
                }

                // errors on which retrying the connection is given up
                if ((this.sessionId == -90) ||
                        (this.sessionId == -41) ||
                        (this.sessionId == -19) ||
                        (this.sessionId == -24) ||
                        (this.sessionId == -6) ||
                        (this.sessionId == -22) ||
                        (this.sessionId == -91) ||
                        (this.sessionId == -61) ||
                        (this.sessionId == -64) ||
                        (this.sessionId == -59) ||
                        (this.sessionId == -58) ||
                        (this.sessionId == -57) ||
                        (this.sessionId == -52) ||
                        (this.sessionId == -48) ||
                        (this.sessionId == -45) ||
                        (this.sessionId == -10) ||
                        (this.sessionId == -13) ||
                        (this.sessionId == -1)) {
                    break;
                }
            }

            // The slot index is dropped on success and failure alike. The next connect passes -1
            // to createSession.
            this.createIdx = -1;

            if (this.sessionId >= 0) {
                this.sessionInfo.put("SessionID", this.sessionId);
                Tools.Log_2.Print(2, this.logPrefix + " session builded : " + this.sessionId);
                Tools.Log_2.Print(2, this.logPrefix + " -------- session init success --------");

                // This holds the session id, which is non-negative here, until a channel open
                // fails. It then takes that channel's negative value, so the check below fails and
                // the switch reports the channel's code instead of the session's.
                int result = sessionId;

                if (this.OpenChannel(0)) {
                    if (this.audioStreamActive) {
                        this.resetFirmwareUpdate(this.sessionId, DEFAULT_POLL_INTERVAL);
                    }

                    this.channelCount = GetStreamCount(DEFAULT_POLL_INTERVAL);

                    if (this.channelCount2 <= 2) {
                        this.channelCount = 1;
                    }

                    // GetStreamCount may give 0 or less; at least one channel is always counted.
                    if (this.channelCount <= 0) {
                        this.channelCount = 1;
                    }

                    for (int i = 1; i < this.channelIds.length -1; ++i) {
                        if (i < this.channelCount) {
                            if (!this.OpenChannel(i)) {
                                result = this.channelIds[i];
                                break;
                            }
                        }
                    }

                    if ((result >= 0) && (this.channelCount > 0)) {
                        if (this.keepAliveEnabled) {
                            this.EnableKeepAlive(true);
                        }

                        // connecting must be cleared here, because this return skips the final
                        // clear at the end of the method.
                        this.connecting = false;
                        this.lastCheckTime = System.currentTimeMillis();

                        this.getSessionInfo();

                        Tools.Log_2.Print(2, this.logPrefix + " Session init OK , channels count : " + this.channelCount);
                        Tools.Log_2.Print(2, this.logPrefix + " Session Mode : " + this.GetConnectionMode());
                        Tools.Log_2.Print(2, this.logPrefix + " -------- session start success --------");

                        return true;
                    }
                }
                else {
                    // A failed open of channel 0 makes the value left in its slot the reported
                    // code.
                    result = this.channelIds[0];
                }

                // The session is released before sessionId is overwritten. After a failed connect,
                // sessionId therefore holds the failing code, not a live session.
                releaseSession(true);
                this.sessionId = result;
            }

            // The final negative code is mapped to one status for every channel (-1). For example,
            // -24 reports -5, and -6 also reinitializes the socket before reporting -6. Codes not
            // listed, including the -1000 marker, report 0.
            switch (this.sessionId) {
                case -48:
                    setChannelStatus(-1, -8);
                    break;
                case -90:
                case -24:
                case -19:
                case -12:
                    setChannelStatus(-1, -5);
                    break;
                case -10:
                    setChannelStatus(-1, -7);
                    break;
                case -6:
                    IOTCAPIs.IOTC_ReInitSocket(0);
                    setChannelStatus(-1, -6);
                    break;
                case -22:
                case -18:
                case -14:
                case -1:
                    setChannelStatus(-1, -6);
                    break;
                default:
                    setChannelStatus(-1, 0);
                    break;
            }

            Tools.Log_2.Print(4, this.logPrefix + " --------> session init FAIL : " + Tools.GetIOTCAPIErrorDescription(this.sessionId));
        }
        catch (Exception ex) {
            // An exception leaves channel statuses as they were; only the flag is cleared.
            this.connecting = false;
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        this.connecting = false;

        return false;
    }

    private boolean startTalking() {
        try {
            // Capture needs an open talk channel, and only one capture thread may exist at a time.
            if (this.talkChannel < 0 || this.commandThread != null) {
                return false;
            }

            this.commandThread = new Tools.SafeThread(null, Tools.GetFunctionName(new Object().getClass())) {
                @Override
                public void Processor() {
                    synchronized (this) {
                        byte[] chk;
                        byte[] buffer = new byte[512];
                        AudioRecord device = null;

                        // On API 16 and later the voice-communication source is used; otherwise
                        // the plain microphone. AUDIO_BUFFER_SIZE is passed as AudioRecord's
                        // sample rate, 16000 Hz, mono, 8-bit. Each 512-byte read therefore covers
                        // 512 / 16000 = 32 ms.
                        device = new AudioRecord((Build.VERSION.SDK_INT >= 16) ?
                                        MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC,
                                AUDIO_BUFFER_SIZE,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_8BIT,
                                buffer.length);

                        try {
                            device.startRecording();

                            // A negative talkChannel, set from another thread, is the only thing
                            // that stops capture.
                            while (talkChannel >= 0) {
                                if (device.read(buffer, 0, buffer.length) > 0) {
                                    // A copy is sent so the next read can refill buffer while the
                                    // previous chunk is still in use.
                                    chk = buffer.clone();
                                    sendAudioData(chk, chk.length);
                                }
                            }
                        }
                        catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                        }
                        finally {
                            // The recorder is stopped and released even when a read throws.
                            device.stop();
                            device.release();
                        }

                        // Clearing commandThread lets the next startTalking, startTalkingWithLog
                        // or startLevelMonitor call start a thread. They share this one slot.
                        commandThread = null;
                        Tools.Log_2.Print(2, "DoTalking Stop");
                    }
                }
            };

            this.commandThread.start();
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        return false;
    }

    private boolean startTalkingWithLog(final int status) {
        try {
            if (this.talkChannel < 0 || this.commandThread != null) {
                return false;
            }

            this.commandThread = new Tools.SafeThread(null, Tools.GetFunctionName(new Object().getClass())) {
                @Override
                public void Processor() {
                    synchronized (this) {
                        int readSize;
                        byte[] chk;
                        byte[] buffer = new byte[256];
                        AudioRecord device = null;

                        // A 256-byte read is 16 ms at 16000 one-byte samples per second. The
                        // recorder's 1280-byte internal buffer holds 80 ms.
                        device = new AudioRecord((Build.VERSION.SDK_INT >= 16) ?
                                MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC,
                                AUDIO_BUFFER_SIZE,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_8BIT,
                                1280);

                        try {
                            device.startRecording();

                            while (talkChannel >= 0) {
                                readSize = device.read(buffer, 0, buffer.length);

                                if (readSize > 0) {
                                    Tools.Log_2.Print(2, "DoTalking  : " + readSize);

                                    chk = buffer.clone();
                                    sendAudioData(chk, chk.length);
                                }
                            }
                        }
                        catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
                        }
                        finally {
                            device.stop();
                            device.release();
                        }

                        commandThread = null;
                        Tools.Log_2.Print(2, "DoTalking Stop");
                    }
                }
            };

            this.commandThread.start();
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        return false;
    }

    private void startLevelMonitor() {
        try {
            if (this.talkChannel < 0 || this.commandThread != null) {
                return;
            }

            this.commandThread = new Tools.SafeThread(null, Tools.GetFunctionName(new Object() {}.getClass())) {
                @Override
                public void Processor() {
                    synchronized (this) {
                        int value, s1;
                        double average;
                        byte[] chk;
                        byte[] buffer = new byte[512];
                        AudioRecord device = null;

                        audioVolume = 0.0;

                        device = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                AUDIO_BUFFER_SIZE,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_8BIT,
                                buffer.length);

                        try {
                            device.startRecording();

                            while (talkChannel >= 0) {
                                s1 = 0;

                                if (device.read(buffer, 0, buffer.length) > 0) {
                                    chk = buffer.clone();
                                    sendAudioBuffer(chk, chk.length);
                                }

                                // sum of the sample magnitudes, read as little-endian 16-bit values
                                average = 0.0;

                                while (s1 < buffer.length) {
                                    // Two bytes are combined little-endian. For example, 0x10 then
                                    // 0x80 gives 0x8010 = 32784, which the next step folds to
                                    // 65535 - 32784 = 32751. The pair 0xFF, 0xFF gives 65535,
                                    // which folds to 0.
                                    value = (buffer[s1] & 0xFF) + ((buffer[s1 + 1] & 0xFF) << 8);

                                    if (value >= 65536 / 2) {
                                        value = (65536 - 1) - value;
                                    }

                                    average += Math.abs(value);
                                    s1 += 2;
                                }

                                // The sum is divided by buffer.length * 2, which is 1024 for the
                                // 512-byte buffer.
                                average = average / buffer.length / 2.0;

                                // The volume is 10 * log10(1 + average). An average of 0 gives 0,
                                // 99 gives 20, and 9999 gives 40.
                                audioVolume = Math.log10(1.0 + average) * 10.0;
                            }
                        }
                        catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                        }
                        finally {
                            device.stop();
                            device.release();
                        }

                        commandThread = null;
                        Tools.Log_2.Print(2, "DoTalking Stop");
                    }
                }
            };

            this.commandThread.start();
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * The name goes into a fixed 256-byte, zero-padded field as UTF-8. A name over 256 bytes makes
     * the copy throw, and false is returned. Any non-null reply to command 1550 counts as success.
     */
    public boolean AddRoomInfo(int roomIndex, String roomsName, int timeout) {
        try {
            Tools.Log_2.Print(2, this.logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));

            byte[] tempbs = roomsName.getBytes("UTF-8");
            byte[] bs = new byte[256];

            System.arraycopy(tempbs, 0, bs, 0, tempbs.length);

            if (this.SendCommandAndWaitResp(0, 1550, P2PCommand.SMsgAVIoctrlSetAddRoomReq.parseContent(roomIndex, bs), 0x800, timeout) != null) {
                Tools.Log_2.Print(2, this.logPrefix + " add room :  " + roomsName + " SUCCESS");
                return true;
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        Tools.Log_2.Print(4, this.logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public boolean AddSceneInfo(int sceneIndex, String sceneName, int timeout) {
        try {
            Tools.Log_2.Print(2, this.logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));

            byte[] bs = new byte[256];
            // A name longer than 256 characters makes the copy throw, and false is returned.
            System.arraycopy(sceneName.getBytes(), 0, bs, 0, sceneName.length());

            if (this.SendCommandAndWaitResp(0, 1562, P2PCommand.SMsgAVIoctrlSetAddSceneHeadReq.parseContent(sceneIndex, bs), 0x800, timeout) != null) {
                Tools.Log_2.Print(2, this.logPrefix + " add scene :  " + sceneName + " SUCCESS");
                return true;
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        Tools.Log_2.Print(4, this.logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    public boolean AddSensorInfo(int sensorIndex, int timeout) {
        try {
            Tools.Log_2.Print(2, this.logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (this.SendCommandAndWaitResp(0, 1538, P2PCommand.SMsgAVIoctrlSetAddSensorReq.parseContent(sensorIndex), 0x800, timeout) != null) {
                Tools.Log_2.Print(2, this.logPrefix + " add sensor :  SUCCESS");
                return true;
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        Tools.Log_2.Print(4, this.logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    @Override
    public boolean BindAudioCallback(AbstractObject.IAudioDataCallback callback) {
        this.audioCallback = callback;
        return true;
    }

    @Override
    public boolean BindVideoCallback(AbstractObject.IVideoDataCallback callback) {
        this.videoCallback = callback;
        return true;
    }

    /**
     * Returns 1 when the first reply byte is positive and 0 when it is not. Returns -1 for a bad
     * or closed channel, no reply, or an exception.
     */
    public int CheckFilePlayingMode(int channel, int timeout) {
        try {
            Tools.Log_2.Print(2, this.logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));

            if (channel >= 0 && channel < this.channelIds.length && this.channelIds[channel] >= 0) {
                byte[] bs = this.SendCommandAndWaitResp(channel, 4194, P2PCommand.SMsgAVIoctrlCheckFileplaingStatus_Resp.parseContent(), timeout);
                if (bs != null) {
                    P2PCommand.SMsgAVIoctrlCheckFileplaingStatus_Resp resp = new P2PCommand.SMsgAVIoctrlCheckFileplaingStatus_Resp();
                    resp.status = bs[0];

                    return (resp.status > 0) ? 1 : 0;
                }
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        Tools.Log_2.Print(4, this.logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * The range is checked here only. Called directly with a bad index, the two clear methods
     * throw inside their own try and just log.
     */
    public void ClearAllBuffer(int avChannel) {
        try {
            if (avChannel < 0 || avChannel >= this.channelIds.length) {
                return;
            }

            synchronized (this) {
                this.ClearVideoBuffer(avChannel);
                this.ClearAudioBuffer(avChannel);

                if (this.channelIds[avChannel] >= 0) {
                    AVAPIs.avClientCleanBuf(this.channelIds[avChannel]);
                }

                Tools.Log_2.Print(0, this.logPrefix + " force clear all buffer : " + avChannel);
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    public void ClearAudioBuffer(int avChannel) {
        try {
            if (audioMode != 1 && this.channelIds[avChannel] >= 0) {
                AVAPIs.avClientCleanLocalBuf(this.channelIds[avChannel]);
            }

            Tools.Log_2.Print(0, this.logPrefix + " force clear audio buffer : " + avChannel);
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    public void ClearVideoBuffer(int avChannel) {
        try
        {
            if (audioMode != 1 && this.channelIds[avChannel] >= 0) {
                AVAPIs.avClientCleanLocalVideoBuf(this.channelIds[avChannel]);
            }

            if (audioMode != 1 && this.channelIds[avChannel] >= 0) {
                AVAPIs.avClientCleanLocalBuf(this.channelIds[avChannel]);
            }

            Tools.Log_2.Print(0, this.logPrefix + " force clear video buffer : " + avChannel);
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * StopStream and the status update apply only to an open slot, and their failure still lets
     * avClientStop run. avClientExit is called for the slot in every case, and the slot ends at
     * -100.
     */
    public boolean CloseChannel(int avChannel) {
        try {
            if (avChannel < 0 || avChannel >= this.channelIds.length) {
                return false;
            }

            Tools.Log_2.Print(2, this.logPrefix + " try to close channel : " + avChannel);

            if (this.channelIds[avChannel] >= 0) {
                try {
                    this.StopStream(avChannel);
                    this.setChannelStatus(avChannel, 0);
                }
                catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
                }

                AVAPIs.avClientStop(this.channelIds[avChannel]);
            }

            AVAPIs.avClientExit(this.sessionId, avChannel);
            this.channelIds[avChannel] = -100;

            Tools.Log_2.Print(2, this.logPrefix + " close channel : " + avChannel);
            return true;
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        return false;
    }

    /**
     * If playChannel is already closed, this returns true without stopping the stream on
     * avChannel.
     */
    public boolean ClosePlaybackChannel(int avChannel, int playChannel) {
        try {
            if (avChannel < 0 || avChannel >= this.channelIds.length)
                return false;

            if (playChannel < 0 || playChannel >= channelIds.length)
                return false;

            if (channelIds[playChannel] < 0)
                return true;

            Tools.Log_2.Print(2, this.logPrefix + " ClosePlaybackChannel");

            StopStream(avChannel);

            Tools.Log_2.Print(2, this.logPrefix + " try to close playback channel : " + avChannel + "/" + playChannel);

            AVAPIs.avClientExit(sessionId, playChannel);
            AVAPIs.avClientStop(channelIds[playChannel]);
            channelIds[playChannel] = -100;

            Tools.Log_2.Print(2, this.logPrefix + " close playback channel : " + avChannel + "/" + playChannel);

            return true;
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        return false;
    }

    public byte[] DeletePairCamera(int ipCamId, int timeout) {
        try {
            Tools.Log_2.Print(2, this.logPrefix + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));

            // The id is sent as a single byte, so 300 goes out as 44. The raw reply, or null, is
            // returned.
            byte[] param = new byte[] { (byte) ipCamId };

            byte[] bs = this.SendCommandAndWaitResp(0, 4150, param, 0x41, timeout);

            if (bs != null) {
                Tools.Log_2.Print(2, this.logPrefix + " send " + Tools.GetFunctionName(new Object().getClass()) + " successsuccess");
                return bs;
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        Tools.Log_2.Print(4, this.logPrefix + " " + Tools.GetFunctionName(new Object() {}.getClass()) + "  FAIL");
        return null;
    }

    public boolean DeletePlayback(int channel, P2PCommand.STimeDay stTimeDay, int eventType, int timeout) {
        try {
            Tools.Log_2.Print(2, this.logPrefix + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));

            // The first field is eventType + channel. A null stTimeDay sends 16 zero bytes.
            // Success needs reply byte 0 to equal the 8 sent and byte 4 to be 0.
            byte[] bs2 = this.SendCommandAndWaitResp(channel, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(eventType + channel, 8, 0, (stTimeDay != null) ? stTimeDay.toByteArray() : new byte[16]), timeout);

            if (bs2 != null && bs2[0] == 8 && bs2[4] == 0) {
                return true;
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        Tools.Log_2.Print(4, this.logPrefix + " " + Tools.GetFunctionName(new Object() {}.getClass()) + "  FAIL");
        return false;
    }

    public boolean DeletePlayback_FW2(int channel, P2PCommand.STimeDay stTimeDay, int eventType, int timeout) {
        try {
            Tools.Log_2.Print(2, this.logPrefix + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));

            // stTimeDay must not be null, and the reply must have at least 9 bytes. Otherwise the
            // exception is caught and false is returned. Success is byte 8 equal to 1.
            byte[] bs2 = this.SendCommandAndWaitResp(channel, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(eventType + channel, 0x11, 0, stTimeDay.toByteArray()), timeout);

            if (bs2 != null && bs2[8] == 1) {
                return true;
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        Tools.Log_2.Print(4, this.logPrefix + " " + Tools.GetFunctionName(new Object() {}.getClass()) + "  FAIL");
        return false;
    }

    /**
     * A thread starts only when enabling with none running. In every other case where a thread
     * exists, it is joined, interrupted and dropped.
     */
    public void EnableKeepAlive(final boolean bEnabled) {
        try {
            this.keepAliveEnabled = bEnabled;

            if (this.keepAliveEnabled && this.keepAliveThread == null) {
                this.keepAliveThread = new Thread(keepAliveTask);
                this.keepAliveThread.start();
            }
            else if (this.keepAliveThread != null) {
                // This waits up to 100 ms for the task to end, then interrupts it regardless.
                this.keepAliveThread.join(100);
                this.keepAliveThread.interrupt();
                this.keepAliveThread = null;
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }
}
