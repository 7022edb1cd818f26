/*
 * Wraps one peer-to-peer session to a device through the IOTCAPIs and AVAPIs native libraries: the
 * libraries are loaded once per process, a session is connected by UID, numbered AV channels are
 * opened on it, and commands, live streams, playback and talk audio run over those channels.
 * Nearly every command builds a payload, calls SendCommandAndWaitResp, which sends it with
 * SendCommand and polls GetCommand for the reply type one higher, and decodes fixed byte offsets
 * of the reply. Shared handles sit in sessionId and channelIds, where negative means absent, and
 * in channelStates. Construction only records parameters; Start connects, and Stop or Release
 * tears down.
 */
package com.torsavio.cloud;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.StrictMode;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.st_ConnectOption;
import com.tutk.IOTC.st_LanSearchInfo2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** 穿透链路，实现ITunnel所有方法 */
/**
 * P2P连接管道类，该类用于与设备直接通信。
 **/
public class P2PTunnel extends AbstractObject.ITunnel
{
    /**
     * Callback bound with SetGetCommandCallback. GetCommand calls it for every reply it reads,
     * whether or not that reply is the one being waited for, and the polling loop of
     * StartAllCommandCallback calls it for every reply it finds on any open slot.
     */
    public abstract static class ICommandCallback extends AbstractObject.ICallback
    {
        /**
         * Receives the command code, the channel index and the raw payload.
         */
        public abstract void OnData(int iCmd, int iChannelIdx, byte[] aBuffer);
    }

    //////////////////////////////////////////////////////////
    public static boolean                   _FrameInfoDebug = false;
    public final static boolean             _KeepAliveFlag = true;
    public static final int                 _DefaultCommandTimeOut = 3000;  //默认发送命令的Timout时间

    //////////////////////////////////////////////////////////
    private static final int AUDIO_HEADER_SIZE  = 24;
    /**
     * Capture and probe format: the talk threads open the microphone at this rate, mono and 8-bit,
     * and StartStreamThread reports the same rate, channel count and bit depth to the audio
     * callback through OnProbeAudio. At one byte per sample, 16000 Hz means 16000 bytes per second
     * of talk audio.
     */
    private static final int AUDIO_SAMPLE_RATE  = 16000;
    private static final int AUDIO_CHANNELS     = 1;
    private static final int AUDIO_BITS         = 8;
    /**
     * Used by connect as the wait, in milliseconds, for the firmware check and the stream count
     * query right after channel 0 opens.
     */
    private static final int DEFAULT_POLL_INTERVAL = 2000;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    //////////////////////////////////////////////////////////
    public  long                            _AVSyncInterval = 8000;          /* 默认8秒 */
    /**
     * Process-wide. Set only at the end of WaitForP2PLibReady and cleared by DeInit; the
     * constructor and recordVersions check it, so further tunnels in the same process do not load
     * or initialise the libraries again.
     */
    private static boolean                  libLoaded = false;
    /**
     * Library variant last passed to LoadLibs. When it is 1, ClearAudioBuffer and ClearVideoBuffer
     * make no native clean calls at all.
     */
    private static int                      playMode = 0;
    /**
     * Zero until connect succeeds, when it is set to the current time. IsAlive probes the session
     * only while this is above zero, and moves it forward each time a probe runs.
     */
    private long                            lastCheckTime = 0;

    /**
     * Holds the device UID set by connectSession. Besides prefixing log lines it is the UID handed
     * to IOTC_Connect_ByUID_Parallel, is stored under "uid" in sessionInfo, and Reset compares it
     * to decide whether a reconnect is needed.
     */
    private String                          logPrefix = "";
    private String                          userName = "";
    private String                          password = "";
    /**
     * Set by connectSession. GetArm_DisArmSchedule uses it as its reply wait,
     * SetArm_DisArmSchedule passes it as a try count, and Reset reconnects with it.
     */
    private int                             timeoutMs = 3000;
    /**
     * True from the locked setup in connect until connect finishes. IsCreating returns it, connect
     * refuses a second attempt while it is set, IsAlive skips its periodic probe, and
     * GetConnectStatus reports Connecting as stored while it holds.
     */
    private boolean                         connecting = false;
    private int                             avIndex = -1;                    //连接返回的句柄，负数代表未连接或异常
    /**
     * Copied from sessionId when a talk server starts, so the teardown calls avServExit on the
     * session the server was started on.
     */
    private int                             talkSessionId = -1;              //连接返回的句柄，负数代表未连接或异常
    /**
     * IOTC session handle; negative means no session. It starts at -1, is held at -1000 while
     * connect tries, becomes -100 after releaseSession, and after a failed connect holds the error
     * code that picked the status written to the slots.
     */
    private int                             sessionId = -1;
    /**
     * One-element out-parameter filled by avClientStart2 when a channel opens. The IsSupport
     * methods test bits of it, GetServiceType returns it, and OpenChannel resets it to -1 before
     * each try.
     */
    private int[]                           connectionFlags = new int[]{ -1 };
    /**
     * Out-parameter for avClientStart2; OpenChannel resets it to -1 before each try and logs it
     * after a successful open.
     */
    private int[]                           resendFlag = new int[]{ 1 };
    /**
     * Indexed by slot. An entry is the avClientStart2 handle when open, -1 when never opened or
     * reset, and -100 once closed. connectSession replaces the array, and SendCommandAndWaitResp
     * locks on it.
     */
    private int[]                           channelIds = new int[]{ -1, -1 }; //返回的channel Index
    /**
     * Set to the slot number given to connectSession, which is the last index of channelIds. The
     * StartPlayback methods open the playback stream into this slot, and connect leaves it
     * unopened.
     */
    private int                             currentChannel = -1;            //连接的通道
    /**
     * Number of channel slots, channelSlot + 1 after connectSession. OpenChannel tests the slot
     * against it, and connect treats two slots or fewer as a single-stream device.
     */
    private int slotCount =             channelIds.length;
    /**
     * One ConnectStatus value per slot, written through setChannelStatus except for the Disconnect
     * that GetConnectStatus writes directly. Read by GetConnectStatus, IsConnected,
     * IsAllChannelConnected and StopStream.
     */
    private int[]                           channelStates = new int[slotCount];
    /**
     * The capture threads loop while this is non-negative, so resetting it to -1 in the talk
     * teardown is what ends them, and IsTalking reports it.
     */
    private int                             talkChannel = -1;               //实际用于发送对讲的通道
    /**
     * Set when a playback start gets a valid index from the device and cleared by StopPlayback;
     * the avClientStart2 retries in the StartPlayback methods stop early once it is false.
     */
    private boolean                         playbackActive = false;
    /**
     * When set, VideoThread does not wait for a new key frame after a lost or incomplete frame.
     */
    private boolean                         forceDecode = false;
    /**
     * Returned by GetAVSync. When true, VideoThread clears the slot's buffers and waits for a key
     * frame every _AVSyncInterval milliseconds.
     */
    private boolean                         avSync = false;
    /**
     * When false, VideoThread starts its sync timer from the first frame it handles; when true the
     * timer starts at 0, so the first pass with sync on already counts as out of range. Set by the
     * three-argument SetAVSync.
     */
    private boolean avSyncFlag = true;
    /**
     * When true, StartStream requests only video, StartStreamThread starts no audio thread,
     * AudioThread's loop does not run, and VideoThread splits a leading block out of each frame.
     * IsSupportAVMux also writes it.
     */
    private boolean                         avInOneStream = false;
    /**
     * Hold-back window in device timestamp units used by VideoThread; 0, the default, turns
     * holding off.
     */
    private int                             frameBufferWindow = 0;

    ////////////////////////////////////////////////////////
    private VideoThread                     videoThread = null;
    private AudioThread                     audioThread = null;
    /**
     * The microphone thread from startTalking, startTalkingWithLog or startLevelMonitor; each
     * refuses to start while it is non-null, and the thread resets it on exit.
     */
    private Thread                          commandThread = null;
    /**
     * The keep-alive loop runs only while this is non-null, so releaseSession and EnableKeepAlive
     * end it by setting it to null.
     */
    private Thread                          keepAliveThread = null;
    /**
     * Remembered so that connect starts the keep-alive thread again after each successful connect.
     */
    private boolean                         keepAliveEnabled = false;
    /**
     * When true, connect sets the P2P and LAN connection timeouts to 0 before each connect try.
     */
    private boolean                         forceRelayMode = false;
    /**
     * True by default: audio and video are requested with, and read from, slot 0's handle whatever
     * slot is named. The StartPlayback methods clear it so the playback slot is read, and
     * StopPlayback sets it again.
     */
    private boolean                         avSingleMode = true;
    /**
     * Set by VideoThread once the first key frame has arrived; GetReceiveFirstIFrame returns it.
     */
    private boolean                         hasVideoKeyFrame = false;
    /**
     * Last return of avRecvFrameData2 in VideoThread, exposed by GetReceiveDataCode.
     */
    private int                             lastError = -1;
    private boolean                         dropFrameEnabled = true;
    /**
     * Timeline origin for video: the timestamp of the first key frame, minus the reserved int of
     * its header. VideoThread reports frame times relative to it, and -1 means no origin yet.
     */
    private long                            lastVideoTs = -1;
    /**
     * VideoThread writes the relative time of each video frame it dispatches here, and sets it to
     * 0 when it takes a new origin.
     */
    private long                            lastAudioTs = -1;
    /**
     * Timestamp of the first audio frame read; AudioThread reports audio times relative to it.
     * Reset to -1 when the audio thread starts and ends.
     */
    private long                            firstTimeStamp = -1;
    private long                            lastSyncTs = -1;
    /**
     * Length in milliseconds of the window VideoThread counts over. fps, the error rate and
     * bitrate are scaled from it, and it is a divisor, so 0 makes every pass of the video loop
     * throw and be caught.
     */
    private int                             fpsCalcInterval = 1000;
    /**
     * Frames dispatched per second over the last window, e.g. 30 frames in a 1000 ms window give
     * 30.
     */
    private int                             fps = 0;

    /**
     * Error frames per second over the last VideoThread window, scaled like fps.
     */
    private int                             errorsPerSecond = 0;
    /**
     * Counts every frame VideoThread dispatched plus every error frame; reset to 0 when a video
     * thread starts.
     */
    private int                             frameCount = 0;
    private int                             failFrameCount = 0;
    /**
     * Bits per second over the last window: bytes dispatched times 8 times 1000 over the window
     * length, e.g. 50000 bytes in a 1000 ms window give 400000.
     */
    private long                            bitrate = 0;
    /**
     * Loudness figure written by startLevelMonitor after each microphone read.
     */
    private double                          audioVolume = 0;

    //////////////////////////////////////////////////////////
    private int                             audioPKCount = 0;
    private int                             audioFailCount = 0;
    private int                             frameFailCount = 0;
    private ArrayList<Integer>              pendingCommands = new ArrayList<Integer>();
    private ArrayList<byte[]>               audioBuffers = new ArrayList<byte[]>();
    /**
     * One JSON object returned as is by GetInformation and refreshed in place by getSessionInfo.
     * It also holds the UID, account and password from connectSession, the library versions, and
     * the session id after a connect.
     */
    private JSONObject                      sessionInfo = new JSONObject();
    /**
     * 24-byte frame info buffer sent with every talk audio packet by sendAudioData and
     * sendAudioBuffer.
     */
    private byte[]                          audioHeader = new byte[AUDIO_HEADER_SIZE];
    /**
     * One-byte payload of the keep-alive command.
     */
    private byte[]                          flagBuffer = new byte[1];
    /**
     * Number of streams the device reported, set by connect; -1 until then and again after
     * releaseSession. IsConnected with a negative channel checks only the first channelCount
     * slots.
     */
    private int channelCount = -1;
    /**
     * Indexed by session handle. resetFirmwareUpdate stores the device's answer at that index and
     * GetRXFW_Update reads it back, so both need a session handle from 0 to 3.
     */
    private int[]                           firmwareUpdateFlags = new int[]{ 0, 0, 0, 0};
    //////////////////////////////////////////////////////////
    private AbstractObject.IVideoDataCallback videoCallback = null;
    private AbstractObject.IAudioDataCallback audioCallback = null;
    /**
     * Set by SetGetCommandCallback; see ICommandCallback for when it is called.
     */
    private ICommandCallback                commandCallback = null;
    //////////////////////////////////////////////////////////
    private Thread                          callbackThread = null;

    /**
     * Session id from IOTC_Get_SessionID that the parallel connect call needs; -1 outside connect,
     * so the next connect has no old id to close.
     */
    private int createIdx = -1;
    private static final int DEFAULT_WAIT_TIME_MS = 2000;
	private boolean bIsExitLoop = false;
    private static final int HEADER_SIZE = 24;
    private static final int DEFAULT_MODE = 1;
    private boolean stopRequested = false;
	/**
	 * Relative timestamp of the last audio frame taken off AudioThread's queue; it is passed as
	 * the PTS of the dispatched audio.
	 */
	private long latestTimeStamp = -1;
    private static int instanceCount;
    /**
     * Copied from the header of each complete video frame; GetOnLineUserCount returns it.
     */
    private int onlineClientNum = 0;

    /* 保活：每8秒发送一次保活命令，30秒内没有成功回应就释放session */
    private Runnable                        keepAliveRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on keepAliveThread, started by EnableKeepAlive, and exits once sessionId goes
            // negative or the thread field is cleared.
            Tools.Log_2.Print(2, logPrefix + " KeepAliveThread On");

            try
            {
                // Two clocks: lastNullCMDTS paces the sends, and lastAVSessionTS marks the last
                // send SendKeepAliveCMD reported as done. Both start at the thread's start time,
                // so the first keep-alive goes out about 8 s later.
                long lastAVSessionTS = System.currentTimeMillis();
                long lastNullCMDTS = System.currentTimeMillis();

                while (true)
                {
                    /* session已失效或保活线程已被清除时退出 */
                    if(sessionId < 0 || keepAliveThread == null) break;

                    ///////////////////////////////////////////
                    try
                    {
                        // A 500 ms pass. An interrupt, as EnableKeepAlive(false) sends, lands in
                        // the catch below and ends the thread without the off log line.
                        if(null != keepAliveThread) Thread.sleep(500L);
                    }
                    catch(Exception e)
                    {
                        return;
                    }

                    //////////////////////////////////////////////////////////////////////////////////
                    long lCurrentTS = System.currentTimeMillis();

                    // At most one keep-alive every 8000 ms; with a send at t = 0 the next falls
                    // due on the first pass at or after t = 8000.
                    if(lCurrentTS - lastNullCMDTS >= 8000)
                    {
                        boolean isResult = P2PTunnel.this.SendKeepAliveCMD();

                        // SendKeepAliveCMD returns true whenever sessionId is non-negative at the
                        // call, so lastAVSessionTS advances with each send while a session exists.
                        if(isResult)
                        {
                            /* 命令需要以最后的返回时间来搞超时 */
                            lastAVSessionTS = lCurrentTS;
                            lastNullCMDTS = lastAVSessionTS;
                        }
                        else
                        {
                            lastNullCMDTS = lCurrentTS;
                        }
                    }

                    ////////////////////////////////////////////////////
                    if (lCurrentTS - lastAVSessionTS >= 30000)
                    {
                        // releaseSession leaves sessionId at -100 and nulls keepAliveThread, so
                        // the check at the top of the loop ends this thread on the next pass.
                        releaseSession(true);
                    }
                }
            }
            catch(Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
            }

            Tools.Log_2.Print(3, logPrefix + " KeepAliveThread Off");
        }
    };

    /**
     * Builds the tunnel without connecting: the libraries are loaded if this process has not
     * loaded them, library versions are recorded, the native timeouts are set and the connection
     * parameters are stored. Start must be called to connect. connectSession is given an empty
     * account name in place of username, and OpenChannel later replaces an empty name with
     * "admin".
     */
    public P2PTunnel(String uid, int channelSlot, String username, String password, int timeout)
    {
        try
        {
            /* 确保库文件的加载 */
            if(!libLoaded)
            {
                // Loads the default library variant, play mode 0.
                P2PTunnel.WaitForP2PLibReady(3000, 0);
            }

            //////////////////////////////////////////////////////////////////
            recordVersions();
            // Each timer is clamped; 15000 gives LAN 3000 ms, P2P 6000 ms, network detection 8000
            // ms and session alive 12 s.
            setTimeouts(15000);
            //////////////////////////////////////////////////////////////////
            connectSession(uid, channelSlot, "", password, timeout);
            Tools.Log_2.Print(2, "P2PTunnel try create : " + logPrefix);
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }

    /**
     * Stops pending connects, de-initialises AV and then IOTC, the reverse of initLibs' order, and
     * clears libLoaded so a later WaitForP2PLibReady loads again. Does nothing while libLoaded is
     * false.
     */
    public static void DeInit()
    {
        try
        {
            if(libLoaded)
            {
                IOTCAPIs.IOTC_Connect_Stop();
                IOTCAPIs.IOTC_Connect_Stop();
                IOTCAPIs.IOTC_Connect_Stop();

                //////////////////////////////////////////////////////////////////////////////////////
                AVAPIs.avDeInitialize();
                IOTCAPIs.IOTC_DeInitialize();
                libLoaded = false;
                Tools.Log_2.Print(2, "---------------- Exit P2P-Lib ----------------");
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }

    /**
     * Searches the local network and returns one JSON object per non-null result with name, uid,
     * ipaddr and port. Returns null when nothing is found or the search throws, never an empty
     * array.
     */
    public static JSONArray SearchByLan(int timeoutMS)
    {
        try
        {
            int iStructNum[] = new int[1];
            // The third argument is a fifth of the total, e.g. 5000 ms gives 1000; iStructNum
            // receives the number of entries filled.
            st_LanSearchInfo2 aLanInfos[] = IOTCAPIs.IOTC_Lan_Search2_Ex(iStructNum, timeoutMS, timeoutMS / 5);

            if(null != aLanInfos && iStructNum[0] > 0)
            {
                JSONArray aSearchResults = new JSONArray();

                for (int iStructIdx = 0; iStructIdx < iStructNum[0]; iStructIdx++)
                {
                    if (null != aLanInfos[iStructIdx])
                    {
                        JSONObject oDeviceInfo = new JSONObject();

                        // Each byte array is decoded whole as UTF-8, so any padding bytes at its
                        // end stay in the string.
                        oDeviceInfo.put("name", new String(aLanInfos[iStructIdx].DeviceName, "UTF-8"));
                        oDeviceInfo.put("uid", new String(aLanInfos[iStructIdx].UID, "UTF-8"));
                        oDeviceInfo.put("ipaddr", new String(aLanInfos[iStructIdx].IP, "UTF-8"));
                        oDeviceInfo.put("port", aLanInfos[iStructIdx].port);
                        aSearchResults.put(oDeviceInfo);
                    }
                }

                /* 说明获取到数据 */
                if(aSearchResults.length() > 0)
                {
                    Tools.Log_2.Print(2, Tools.GetFunctionName(new Object().getClass()) + " success");
                    return aSearchResults;
                }
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print(4, Tools.GetFunctionName(new Object().getClass()) + " fail");
        return null;
    }

    /**
     * Cancels pending connects in the library for every tunnel in the process; it touches no field
     * of any tunnel.
     */
    public static void StopAllConnection()
    {
        try
        {
            IOTCAPIs.IOTC_Connect_Stop();
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }

    /**
     * Shorthand for loading the default variant, play mode 0.
     */
    public static void WaitForP2PLibReady(int iCheckInterval)
    {
        WaitForP2PLibReady(iCheckInterval, 0);
    }

    /**
     * Loads both native libraries in the variant iPlayMode and initialises them, once per process;
     * later calls do nothing while libLoaded is set. iCheckInterval is only passed on to initLibs.
     * Exceptions are logged, not thrown.
     */
    public static void WaitForP2PLibReady(int iCheckInterval, int iPlayMode)
    {
        try
        {
            if(!libLoaded)
            {
                Tools.Log_2.Print(2, "Start with Andoird OS : " + Build.VERSION.SDK_INT);
                Tools.Log_2.Print(2, "---------------- IOTCAPIs Loading ----------------");

                ///////////////////////////////////////////////////////////////////////
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
                {
                    Tools.Log_2.Print(3, "OS Version is " + Build.VERSION.SDK_INT + " , force changing to old lib ...");
                }

                ///////////////////////////////////////////////////////////////////////
                Tools.Log_2.Print(2, "Load Lib Version : " + (0 == iPlayMode ? "default" : iPlayMode));

                ///////////////////////////////////////////////////////////////////////
                /* 加载包含JNI的SO库 */
                IOTCAPIs.LoadLibs(iPlayMode);
                AVAPIs.LoadLibs(iPlayMode);

                // libLoaded is set only after initialisation, so DeInit, called at the start of
                // initLibs, still sees false and does nothing on a first load.
                initLibs(iCheckInterval);
                libLoaded = true;
                playMode = iPlayMode;
                Tools.Log_2.Print(2, "---------------- IOTCAPIs Init OK ----------------");
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }

    /**
     * Stores both library version strings in sessionInfo for GetInformation and logs them; does
     * nothing before the libraries are loaded. Runs under the instance lock.
     */
    private void recordVersions()
    {
        try
        {
            synchronized (this)
            {
                if(P2PTunnel.libLoaded)
                {
                    String sVersionIOTCAPIs = IOTCAPIs.GetVersion();
                    String sVersionAVAPIs = AVAPIs.GetVersion();
                    sessionInfo.put("VersionIOTCAPIs", sVersionIOTCAPIs);
                    sessionInfo.put("VersionAVAPIs", sVersionAVAPIs);
                    Tools.Log_2.Print(2, "IOTCAPIs Version : " + sVersionIOTCAPIs);
                    Tools.Log_2.Print(2, "AVAPIs Version : " + sVersionAVAPIs);
                }
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }

    /**
     * DeInit first, which only acts while libLoaded is set, so a second initialisation tears the
     * earlier state down before IOTC_Initialize2, avInitialize with 16, and a client buffer of
     * 262144 * 2 = 524288. iPollInterval is not used.
     */
    private static void initLibs(int iPollInterval)
    {
        try
        {
            /* 确保InitLib的正确执行 */
            DeInit();

            ////////////////////////////////////////////////////////////////////////
            Tools.Log_2.Print(2, "---------------- IOTCAPIs:IOTC_Initialize2 ----------------");
            IOTCAPIs.IOTC_Initialize2(0);
            ////////////////////////////////////////////////////////////////////////
            AVAPIs.avInitialize(16);
            ////////////////////////////////////////////////////////////////////////
            AVAPIs.avClientSetMaxBufSize(262144 * 2);
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }


    /**
     * A negative channelIndex updates every slot; otherwise only that slot changes, and the slot
     * is logged and the method returns on reaching it. WrongPassword and MaxSession are sticky:
     * the loop breaks on them, so with -1 the slots after one are left unchanged too. SessionFail
     * and Offline refuse only Disconnect. Example: [Offline, Connected] with (-1, Disconnect)
     * becomes [Offline, Disconnect]. Only connectSession's new arrays clear the sticky states.
     */
    private void setChannelStatus(int channelIndex, int connectStatus)
    {
        try
        {
            for (int iIdx = 0; iIdx < channelStates.length; iIdx++)
            {
                if (channelIndex < 0 || channelIndex == iIdx)
                {
                    /* 部分状态下不再修改链路状态 */
                    if(channelStates[iIdx] == ConnectStatus.WrongPassword) break;
                    if(channelStates[iIdx] == ConnectStatus.MaxSession) break;
                    if(channelStates[iIdx] == ConnectStatus.WrongPassword && connectStatus == ConnectStatus.Disconnect) continue;
                    if(channelStates[iIdx] == ConnectStatus.SessionFail && connectStatus == ConnectStatus.Disconnect) continue;
                    if(channelStates[iIdx] == ConnectStatus.Offline && connectStatus == ConnectStatus.Disconnect) continue;

                    channelStates[iIdx] = connectStatus;
                }

                if (channelIndex == iIdx)
                {
                    Tools.Log_2.Print(0, logPrefix + " SetConnectStatus : ch" + iIdx + " -> " + channelStates[iIdx]);
                    return;
                }
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }
    }

    /**
     * Routes a stream error to the callback of its stream, or releases the whole session for the
     * two codes handled first. The fourth argument is passed as the callback's uid parameter; the
     * stream threads give an error description there.
     */
    private void dispatchError(int channelIdx, int serviceType, int errorCode, String uid)
    {
        try
        {
            // Bit 128 selects audio: 128 goes to the audio callback, 0 and 2 to the video one.
            boolean isAudioStream = (serviceType & 128) != 0;

            /* 对端断开或超时断开时释放session，其余错误派发给对应流的回调 */
            if(errorCode == -20016 || errorCode == -20015)
            {
                // These two codes release the session instead of being reported, so no callback
                // sees them.
                releaseSession(true);
            }
            else
            {
                /* 0就是视频流，派发错误码给视频处理类 */
                if (!isAudioStream && null != videoCallback)
                {
                    videoCallback.OnError(channelIdx, errorCode, uid);
                }

                /* 1就是音频流，派发错误码给音频处理类 */
                if (isAudioStream && null != audioCallback)
                {
                    audioCallback.OnError(channelIdx, errorCode, uid);
                }
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }
    }

    /**
     * Same audio/video split by bit 128 as dispatchError. Frames of zero or negative length are
     * dropped, and nothing is delivered when the matching callback is unbound. Runs on the calling
     * stream thread, so a slow callback delays the next read.
     */
    private void dispatchRawData(int channelIdx, int serviceType, Object objFrameData, int iDataLen, long lPTS)
    {
        try
        {
            boolean isAudioStream = (serviceType & 128) != 0;

            /* 0就是视频流，派发视频数据给视频处理类 */
            if(!isAudioStream && null != videoCallback && iDataLen > 0)
            {
                videoCallback.OnRawData(channelIdx, serviceType, objFrameData, iDataLen, lPTS);
            }

            /* 1就是音频流，派发音频数据给音频处理类 */
            if(isAudioStream && null != audioCallback && iDataLen > 0)
            {
                audioCallback.OnRawData(channelIdx, serviceType, objFrameData, iDataLen, lPTS);
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }
    }

    /* 这里需要确保StrictMode不会拦截网络连接行为 */
    private void connectSession(String uid, int channelSlot, String userName, String password, int timeout)
    {
        // Only records parameters and resets the slot arrays; no connection is made here. The
        // connection options are set on the library before the UID is stored, so they apply to the
        // connect that Start runs later.
        try
        {
            ///////////////////////////////////////////////////////////////////
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

            ///////////////////////////////////////////////////////////////////
            st_ConnectOption connectOption = new st_ConnectOption();
            connectOption.IsLowConnectionBandwidth = 1;
            connectOption.IsNotToCheckLanIpforP2P = 0;
            connectOption.IsP2PRequestRoundRobin = 0;
            connectOption.IsParallel = 1;
            // The options are set on the library as a whole, not on this tunnel.
            IOTCAPIs.IOTC_Set_Connection_Option(connectOption);

            ///////////////////////////////////////////////////////////////////
            /* 记录连接参数 */
            logPrefix = uid;
            this.userName = userName;
            this.password = password;
            timeoutMs = timeout;
            sessionInfo.put("uid", logPrefix);
            sessionInfo.put("account", this.userName);
            sessionInfo.put("password", this.password);
            // -1 means no stream count known yet; connect fills it after channel 0 opens.
            channelCount = -1;
            // The arrays cover indices 0 through channelSlot, e.g. slot 2 gives three entries. A
            // slot of -1 gives empty arrays. Anything lower throws NegativeArraySizeException,
            // caught below, with slotCount and currentChannel already changed but the old
            // arrays kept.
            slotCount = channelSlot + 1;
            currentChannel = channelSlot;
            channelIds = new int[slotCount];
            channelStates = new int[slotCount];

            // New slots start at -1, never opened, rather than Java's default 0, which would look
            // like a valid handle.
            for(int iChannelIdx = 0; iChannelIdx < channelIds.length; iChannelIdx++)
            {
                channelIds[iChannelIdx] = -1;
            }

            ///////////////////////////////////////////////////////////////////
            setChannelStatus(-1, ConnectStatus.Initial);
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }

    /**
     * Tears down every channel and the session. With isForce false it first waits up to about 100
     * ms for a running connect; every call in this class passes true. Channels close one by one
     * with 50 ms gaps, a failure on one skipping only that one. The finally block leaves sessionId
     * and avIndex at -100 and channelCount at -1 on every path. Returns false only when an
     * exception escapes.
     */
    private boolean releaseSession(boolean isForce)
    {
        try
        {
            if(avIndex >= 0)
            {
                avIndex = -100;
            }

            /* 非强制释放时，最多等待约100ms直到标志复位 */
            for(int iWait = 0; iWait < 100 && !isForce && connecting; iWait++)
            {
                Thread.sleep(1L);
            }

            // Cleared before the channels close so IsAlive and connect no longer treat a connect
            // as running.
            connecting = false;

            if(sessionId >= 0)
            {
                Tools.Log_2.Print(3, logPrefix + " try to release session : " + sessionId);

                // CloseChannel leaves each slot at -100; it is then reset to -1, the never-opened
                // value.
                for(int iChannelIdx = 0; iChannelIdx < channelIds.length; iChannelIdx++)
                {
                    try
                    {
                        CloseChannel(iChannelIdx);
                        channelIds[iChannelIdx] = -1;
                        Thread.sleep(50L);
                    }
                    catch(Exception e)
                    {
                        /* 单个通道关闭失败不影响其余通道的释放 */
                    }
                }

                Tools.Log_2.Print(2, logPrefix + " release all streams : " + sessionId);
                // Marks every slot Disconnect except those whose current state setChannelStatus
                // keeps.
                setChannelStatus(-1, ConnectStatus.Disconnect);

                // Waits at most 100 ms, then drops the reference, which also ends the keep-alive
                // loop at its next check.
                if(keepAliveThread != null)
                {
                    keepAliveThread.join(100L);
                    keepAliveThread = null;
                }

                ///////////////////////////////////////////////////////////////////
                Tools.Log_2.Print(2, logPrefix + " try to stop session : " + sessionId);

                // Close, stop by session id and the global stop run in that order while the handle
                // is still non-negative.
                if(sessionId >= 0)
                {
                    IOTCAPIs.IOTC_Session_Close(sessionId);
                }

                if(sessionId >= 0)
                {
                    IOTCAPIs.IOTC_Connect_Stop_BySID(sessionId);
                }

                if(sessionId >= 0)
                {
                    IOTCAPIs.IOTC_Connect_Stop();
                }

                Tools.Log_2.Print(2, logPrefix + " stop session OK : " + sessionId);
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
            return false;
        }
        finally
        {
            // Runs on every exit, including a thrown exception, so callers always see the tunnel
            // as disconnected afterwards.
            connecting = false;
            channelCount = -1;
            sessionId = -100;
            avIndex = -100;
        }

        return true;
    }

    /**
     * Removes the first entry equal to iResult under a lock on the list and reports whether one
     * was found; iChannelIdx is not used.
     */
    private boolean removeCommand(int iChannelIdx, int iResult)
    {
        try
        {
            synchronized (pendingCommands)
            {
                for (int iIdx = 0; iIdx < pendingCommands.size(); iIdx++)
                {
                    if (pendingCommands.get(iIdx).equals(iResult))
                    {
                        pendingCommands.remove(iIdx);
                        return true;
                    }
                }
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return false;
    }

    /**
     * Sends one captured buffer on the talk channel with the 24-byte header. Returns false without
     * counting when no talk channel is open.
     */
    private boolean sendAudioData(byte[] buf, int len)
    {
        try
        {
            if(talkChannel >= 0)
            {
                // A non-negative result counts as sent; a negative one increments the failure
                // count read by GetFailAudioPKCount.
                int iSendResult = AVAPIs.avSendAudioData(talkChannel, buf, len, audioHeader, AUDIO_HEADER_SIZE);

                if(iSendResult >= 0)
                {
                    audioPKCount++;
                    return true;
                }

                audioFailCount++;
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        return false;
    }

    /**
     * Same send as sendAudioData without the packet counters; a failure is logged with the library
     * code instead. Used by startLevelMonitor.
     */
    private boolean sendAudioBuffer(byte[] buf, int len)
    {
        try
        {
            if(talkChannel >= 0)
            {
                int iSendResult = AVAPIs.avSendAudioData(talkChannel, buf, len, audioHeader, AUDIO_HEADER_SIZE);

                if(iSendResult >= 0)
                {
                    return true;
                }

                Tools.Log_2.Print(2, "SendAudioBuffer_NEW fail : " + iSendResult);
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        return false;
    }

    /**
     * Closes the old session id if there is one, then asks the library for a fresh id. The loop
     * repeats only while the id is negative, at most 10 times, so an id equal to the old one also
     * ends it and is returned. The result can be negative.
     */
    private int createSession(int iOldSessionId)
    {
        int iSessionId = -1;

        try
        {
            ///////////////////////////////////////////////////////////////////
            /* 老的session释放掉 */
            if(iOldSessionId >= 0)
            {
                IOTCAPIs.IOTC_Session_Close(iOldSessionId);
            }

            ///////////////////////////////////////////////////////////////////
            /* 先去拿个session句柄，拿到错误就重试，最多10次 */
            for(int iRetry = 0; iSessionId < 0 && iRetry < 10; iRetry++)
            {
                iSessionId = IOTCAPIs.IOTC_Get_SessionID();
                // A non-negative new id ends the loop here; an id equal to the old one ends it
                // through the loop condition instead.
                if(iSessionId >= 0 && iSessionId != iOldSessionId) break;
                else continue;
            }

            Tools.Log_2.Print(0, logPrefix + " new session : " + iSessionId);
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }

        return iSessionId;
    }

    /**
     * Asks the device over channel 0, with command 1127 and a zero payload, and stores the answer
     * under this session's index. Failures are logged and leave the stored flag unchanged.
     */
    private void resetFirmwareUpdate(int iSessionId, int waitTimeMS)
    {
        try
        {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object() { }.getClass()));

            byte[] aCheckRXFWUpdateReq = P2PCommand.SMsgAVIoctrlCheckRXFWUpdateReq.parseContent(0);
            // Blocks for up to waitTimeMS for the 1128 reply with a 1024-byte buffer.
            byte[] aCheckRXFWUpdateResp = SendCommandAndWaitResp(0, 1127, aCheckRXFWUpdateReq, waitTimeMS);
            if (null != aCheckRXFWUpdateResp)
            {
                new P2PCommand.SMsgAVIoctrlCheckRXFWUpdateResp(aCheckRXFWUpdateResp);
                // The response constructor fills a static field, which is read here. iSessionId
                // must be 0 to 3 for this four-entry array; otherwise the exception is caught and
                // logged.
                firmwareUpdateFlags[iSessionId] = P2PCommand.SMsgAVIoctrlCheckRXFWUpdateResp.result;

                Tools.Log_2.Print(2, "ResetRXFW_Update result -> UID : " + logPrefix + "; _RXFW_hasUpdate[" + iSessionId + "] = " + firmwareUpdateFlags[iSessionId]);
            }
            else
            {
                Tools.Log_2.Print(4, logPrefix + Tools.GetFunctionName(new Object() { }.getClass()) + " FAIL");
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }
    }


    /**
     * Returns null when slot 0 has no channel. Otherwise up to 3 IOTC_Session_Check calls are
     * made, skipping failures and mode 255, and the first good one is copied into sessionInfo,
     * which is returned. IsAlive releases the session when this returns null.
     */
    private JSONObject getSessionInfo()
    {
        int iResult = -1;

        try
        {

            boolean isRunning = channelIds[0] >= 0;
            St_SInfo stInfo = new St_SInfo();

            if(isRunning)
            {
                for(int iRetry = 0; iRetry < 3; iRetry++)
                {
                    iResult = IOTCAPIs.IOTC_Session_Check(sessionId, stInfo);
                    // A failed check or mode 255 uses up one of the 3 tries; after 3 such tries
                    // the failure is logged and null returned.
                    if(iResult < 0 || stInfo.Mode == 255){ continue; }
                    String sConnectionMode = "Unknown";

                    // Mode 0, 1 and 2 become "P2P", "Relay" and "LAN"; any other mode is stored as
                    // "Unknown".
                    switch(stInfo.Mode)
                    {
                        case 0:
                            sConnectionMode = "P2P";
                            break;
                        case 1:
                            sConnectionMode = "Relay";
                            break;
                        case 2:
                            sConnectionMode = "LAN";
                            break;
                    }

                    sessionInfo.put("CorD", stInfo.CorD);
                    sessionInfo.put("GID", stInfo.GID);
                    sessionInfo.put("Mode", stInfo.Mode);
                    sessionInfo.put("NetMode", sConnectionMode);
                    sessionInfo.put("NatType", stInfo.NatType);
                    sessionInfo.put("RemoteIP", stInfo.RemoteIP);
                    return sessionInfo;

                }

                Tools.Log_2.Print(3, logPrefix + " ------------> Get Session Info FAIL : " + Tools.GetIOTCAPIErrorDescription(iResult));
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }

        return null;
    }

    /**
     * Applies one value to four library timers, each clamped: 15000 gives LAN 3000 ms, P2P 6000
     * ms, detection 8000 ms and alive 15000 / 1000 = 15, clamped to 12 s; 2000 gives 2000, 2000,
     * 2000 and 2 s. Returns false, after logging, only if a call throws.
     */
    private boolean setTimeouts(int timeoutMs)
    {
        boolean res = false;
        try
        {
            IOTCAPIs.IOTC_Setup_LANConnection_Timeout(timeoutMs <= 3000 ? timeoutMs : 3000);
            IOTCAPIs.IOTC_Setup_P2PConnection_Timeout(timeoutMs <= 6000 ? timeoutMs : 6000);
            IOTCAPIs.IOTC_Setup_DetectNetwork_Timeout(timeoutMs <= 8000 ? timeoutMs : 8000);
            IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(timeoutMs / 1000 <= 12 ? timeoutMs / 1000 : 12);
            res = true;
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        if(!res) Tools.Log_2.Print(4, Tools.GetFunctionName(new Object().getClass()) + " fail");

        return res;
    }

    /**
     * One full connect: reset the slots, get a session id, connect by UID until success or a
     * give-up code, open channel 0, read firmware state and the stream count, open more channels,
     * and start keep-alive. Returns true only when all of that succeeds. On failure the negative
     * code left in sessionId picks the status written to every slot. Start calls this up to three
     * times.
     */
    private boolean connect() {
        try {
            // The check and set of connecting happen under the instance lock so two callers cannot
            // both begin; the slow connect loop below runs outside it.
            synchronized (this) {
                // A connect already running makes this call return false at once instead of
                // waiting.
                if (IsCreating()) {
                    return false;
                }

                // A session IsAlive accepts counts as success without reconnecting.
                if (IsAlive()) {
                    return true;
                }

                // Set before any teardown so a concurrent caller sees a connect in progress from
                // here on.
                connecting = true;

                // Exits any channels left from the previous session while its handle is still
                // stored.
                for (int i = 0; i < this.channelIds.length; ++i) {
                    if (this.sessionId >= 0 && this.channelIds[i] >= 0) {
                        AVAPIs.avClientExit(this.sessionId, i);
                        Tools.Log_2.Print(2, this.logPrefix + " try to close prev channel : " + i);
                    }
                }

                for (int i = 0; i < this.channelIds.length; ++i) {
                    this.channelIds[i] = -1;
                }

                // Cancels pending library connects before this one starts.
                IOTCAPIs.IOTC_Connect_Stop();
                Tools.Log_2.Print(2, this.logPrefix + " start to connect session");

                // createIdx is the id the parallel connect below needs; a negative id skips the
                // loop and falls through to the failure path.
                this.createIdx = createSession(this.createIdx);
                this.sessionId = (this.createIdx >= 0) ? -1000 : this.createIdx;
                this.sessionId = -1000;
            }

            System.currentTimeMillis();

            // Repeats until a session opens, a give-up code arrives, or a re-fetched id is
            // negative. Codes outside the give-up list retry at once with no delay.
            while (this.createIdx >= 0 && this.sessionId < 0) {
                setChannelStatus(-1, ConnectStatus.Connecting);

                // While forceRelayMode is set, both connection timeouts are set to 0 before each
                // attempt.
                if (forceRelayMode) {
                    // Setting both to 0 before every try keeps them at 0 across retries.
                    IOTCAPIs.IOTC_Setup_P2PConnection_Timeout(0);
                    IOTCAPIs.IOTC_Setup_LANConnection_Timeout(0);
                }

                // createIdx can turn negative inside the loop after a re-fetch, so it is checked
                // before every connect call.
                if (this.createIdx >= 0) {
                    this.sessionId = IOTCAPIs.IOTC_Connect_ByUID_Parallel(this.logPrefix, this.createIdx);
                }

                // A non-negative result is the session handle.
                if (this.sessionId >= 0) {
                    break;
                }

                Tools.Log_2.Print(2, this.logPrefix + " session connecting FAIL : " + Tools.GetIOTCAPIErrorDescription(this.sessionId));

                // -14 gets a fresh session id before the next try; other codes not in the list
                // below retry with the same id.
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
                        (this.sessionId == -12) ||
                        (this.sessionId == -18) ||
                        (this.sessionId == -1)) {
                    // The list's codes are left in sessionId for the status switch after the loop.
                    break;
                }
            }

            // Cleared so the next connect has no old id to close in createSession.
            this.createIdx = -1;

            // From here on a session exists; any later failure releases it.
            if (this.sessionId >= 0) {
                this.sessionInfo.put("SessionID", this.sessionId);
                Tools.Log_2.Print(2, this.logPrefix + " session builded : " + this.sessionId);
                Tools.Log_2.Print(2, this.logPrefix + " -------- session init success --------");

                // Stays non-negative unless a channel fails to open, when it takes that slot's
                // error code.
                int result = sessionId;

                // Channel 0 must open first, since every query below and all commands sent to slot
                // 0 go over it.
                if (this.OpenChannel(0)) {
                    if (this.avSingleMode) {
                        // The firmware flag is read only in A/V single mode.
                        this.resetFirmwareUpdate(this.sessionId, DEFAULT_POLL_INTERVAL);
                    }

                    // A failed count query gives -1. Two slots or fewer always means one stream,
                    // and any count of 0 or less also becomes 1; e.g. 3 slots and a reply of 4
                    // keep 4, and 2 slots give 1.
                    this.channelCount = GetStreamCount(DEFAULT_POLL_INTERVAL);

                    if (this.slotCount <= 2) {
                        this.channelCount = 1;
                    }

                    if (this.channelCount <= 0) {
                        this.channelCount = 1;
                    }

                    // Opens slots from 1 up to, but not including, the last slot, and only below
                    // channelCount; e.g. 4 slots and 4 streams open slots 1 and 2, leaving the
                    // last slot free for playback.
                    for (int i = 1; i < this.channelIds.length -1; ++i) {
                        if (i < this.channelCount) {
                            if (!this.OpenChannel(i)) {
                                result = this.channelIds[i];
                                break;
                            }
                        }
                    }

                    // channelCount is at least 1 here, so success depends on result alone.
                    if ((result >= 0) && (this.channelCount > 0)) {
                        // Keep-alive starts only after all channels are open.
                        if (this.keepAliveEnabled) {
                            this.EnableKeepAlive(true);
                        }

                        this.connecting = false;
                        this.lastCheckTime = System.currentTimeMillis();

                        // Fills NetMode and the other session details for the log line below and
                        // for GetConnectionMode; its result is not checked.
                        this.getSessionInfo();

                        Tools.Log_2.Print(2, this.logPrefix + " Session init OK , channels count : " + this.channelCount);
                        Tools.Log_2.Print(2, this.logPrefix + " Session Mode : " + this.GetConnectionMode());
                        Tools.Log_2.Print(2, this.logPrefix + " -------- session start success --------");

                        return true;
                    }
                }
                else {
                    result = this.channelIds[0];
                }

                // Any failure after the session opened closes it again; sessionId then takes the
                // failing channel code so the switch below reports it.
                releaseSession(true);
                this.sessionId = result;
            }

            // Maps the final code to a status for all slots; codes not listed give Disconnect.
            // Sticky states already set, such as WrongPassword from OpenChannel, are kept by
            // setChannelStatus.
            switch (this.sessionId) {
                case -48:
                    setChannelStatus(-1, ConnectStatus.MaxSession);
                    break;
                case -90:
                case -24:
                case -19:
                case -12:
                    setChannelStatus(-1, ConnectStatus.Offline);
                    break;
                case -10:
                    setChannelStatus(-1, ConnectStatus.Unlicense);
                    break;
                case -6:
                    // For -6 the library socket is reinitialised before the status is set.
                    IOTCAPIs.IOTC_ReInitSocket(0);
                    setChannelStatus(-1, ConnectStatus.SessionFail);
                    break;
                case -22:
                case -18:
                case -14:
                case -1:
                    setChannelStatus(-1, ConnectStatus.SessionFail);
                    break;
                default:
                    setChannelStatus(-1, ConnectStatus.Disconnect);
                    break;
            }

            Tools.Log_2.Print(4, this.logPrefix + " --------> session init FAIL : " + Tools.GetIOTCAPIErrorDescription(this.sessionId));
        }
        catch (Exception ex) {
            this.connecting = false;
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }

        // Cleared on every failing path so IsCreating and a later connect see no attempt in
        // progress.
        this.connecting = false;

        return false;
    }

    /**
     * Starts the microphone capture thread for an open talk channel and returns at once. Every
     * path returns false, so a caller learns of success from IsTalking. Nothing starts while
     * another capture thread exists or no talk channel is open.
     */
    private boolean startTalking() {
        try {
            if (this.talkChannel < 0 || this.commandThread != null) {
                return false;
            }

            this.commandThread = new Tools.SafeThread(null, Tools.GetFunctionName(new Object().getClass())) {
                @Override
                public void Processor() {
                    // Locks the thread object itself, not the tunnel, so this lock does not block
                    // the talk methods.
                    synchronized (this) {
                        byte[] chk;
                        byte[] buffer = new byte[512];
                        AudioRecord device = null;

                        // On API 16 and later the voice-communication source is used; otherwise
                        // the plain microphone. Capture runs at AUDIO_SAMPLE_RATE, 16000 Hz, mono,
                        // 8-bit. Each 512-byte read therefore covers 512 / 16000 = 32 ms.
                        device = new AudioRecord((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ?
                                        MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC,
                                AUDIO_SAMPLE_RATE,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_8BIT,
                                buffer.length);

                        // The recorder is built before the try, so a constructor failure ends the
                        // thread without running the finally block below.
                        try {
                            device.startRecording();

                            // Runs until the talk teardown sets talkChannel to -1; a read that
                            // returns 0 or less sends nothing and retries at once.
                            while (talkChannel >= 0) {
                                if (device.read(buffer, 0, buffer.length) > 0) {
                                    // Sends a copy so the next read cannot overwrite data still
                                    // being sent; the full 512 bytes are sent even when read
                                    // returned fewer.
                                    chk = buffer.clone();
                                    sendAudioData(chk, chk.length);
                                }
                            }
                        }
                        catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                        }
                        finally {
                            // Runs after a failed read too, so the recorder is always stopped and
                            // released.
                            device.stop();
                            device.release();
                        }

                        // Clearing the field lets a new capture thread start.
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

    /**
     * Same capture loop as startTalking, with 256-byte reads into a 1280-byte recorder buffer and
     * a log line per read; at 16000 one-byte samples per second each read covers 16 ms. status is
     * not used.
     */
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

                        device = new AudioRecord((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ?
                                MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC,
                                AUDIO_SAMPLE_RATE,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_8BIT,
                                1280);

                        try {
                            device.startRecording();

                            while (talkChannel >= 0) {
                                // readSize is only logged; the whole 256-byte buffer is sent each
                                // time.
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

    /**
     * Capture loop that also computes a loudness figure into audioVolume after each read. It
     * always uses the plain microphone source and sends with sendAudioBuffer, which keeps no
     * packet counts.
     */
    private void startLevelMonitor() {
        try {
            if (this.talkChannel < 0 || this.commandThread != null) {
                return;
            }

            this.commandThread = new Tools.SafeThread(null, Tools.GetFunctionName(new Object() {}.getClass())) {
                @Override
                public void Processor() {
                    synchronized (this) {
                        int value, sampleIndex;
                        double average;
                        byte[] chk;
                        byte[] buffer = new byte[512];
                        AudioRecord device = null;

                        // Reset to 0 at each start, so an old figure is not reported while the
                        // recorder starts.
                        audioVolume = 0.0;

                        device = new AudioRecord(MediaRecorder.AudioSource.MIC,
                                AUDIO_SAMPLE_RATE,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_8BIT,
                                buffer.length);

                        try {
                            device.startRecording();

                            while (talkChannel >= 0) {
                                sampleIndex = 0;

                                // The loudness below is computed even when the read returned
                                // nothing, from whatever the buffer last held.
                                if (device.read(buffer, 0, buffer.length) > 0) {
                                    chk = buffer.clone();
                                    sendAudioBuffer(chk, chk.length);
                                }

                                // sum of the sample magnitudes, each unsigned 8-bit sample scaled
                                // to 16 bits
                                average = 0.0;

                                while (sampleIndex < buffer.length) {
                                    // Each byte is one sample with silence at 128. For example,
                                    // 0x90 gives (144 - 128) << 8 = 4096, 0x70 gives -4096 and
                                    // 0x80 gives 0.
                                    value = ((buffer[sampleIndex] & 0xFF) - 128) << 8;

                                    // Magnitudes are summed, so positive and negative swings both
                                    // add to the level.
                                    average += Math.abs(value);
                                    sampleIndex += 1;
                                }

                                // The sum is divided by the sample count and then by 2; e.g. 512
                                // samples all at 0x90 sum to 512 * 4096, giving 4096 / 2 = 2048.
                                average = average / buffer.length / 2.0;

                                // Log scale: 10 * log10(1 + 2048) is about 33.1, and silence gives
                                // 10 * log10(1) = 0.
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
     * Encodes the name as UTF-8 into a zero-padded 256-byte field and sends command 1550 on
     * channel 0, waiting for 1551 with a 2048-byte reply buffer. Only the reply's arrival is
     * checked. A name over 256 bytes makes the copy throw, giving false.
     */
    public boolean AddRoomInfo(int roomIndex, String roomsName, int timeout) {
        try {
            Tools.Log_2.Print(2, this.logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));

            byte[] nameBytes = roomsName.getBytes("UTF-8");
            byte[] bs = new byte[256];

            System.arraycopy(nameBytes, 0, bs, 0, nameBytes.length);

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

    /**
     * Like AddRoomInfo with command 1562, except that the name is encoded in the platform's
     * default charset.
     */
    public boolean AddSceneInfo(int sceneIndex, String sceneName, int timeout) {
        try {
            Tools.Log_2.Print(2, this.logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));

            byte[] bs = new byte[256];
            // A name longer than 256 bytes makes the copy throw, and false is returned.
            System.arraycopy(sceneName.getBytes(), 0, bs, 0, sceneName.getBytes().length);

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

    /**
     * Sends command 1538 with the sensor index and reports only whether a 1539 reply arrived.
     */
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

    /**
     * Replaces any earlier callback; null unbinds it, after which audio frames and audio errors
     * are dropped.
     */
    @Override
    public boolean BindAudioCallback(AbstractObject.IAudioDataCallback callback) {
        this.audioCallback = callback;
        return true;
    }

    /**
     * Replaces any earlier callback; null unbinds it, after which video frames and video errors
     * are dropped.
     */
    @Override
    public boolean BindVideoCallback(AbstractObject.IVideoDataCallback callback) {
        this.videoCallback = callback;
        return true;
    }

    /**
     * Returns 1 when reply byte 0 of 4195 is positive, 0 when it is zero or negative, and -1 on a
     * closed slot or no reply.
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
     * Clears the local audio and video buffers and then the channel's whole client buffer, under
     * the instance lock. Out-of-range slots are ignored; a slot with no handle only logs.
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

    /**
     * No bounds check: an out-of-range slot throws and is only logged. Does nothing native when
     * playMode is 1 or the slot has no handle.
     */
    public void ClearAudioBuffer(int avChannel) {
        try {
            if (playMode != 1 && this.channelIds[avChannel] >= 0) {
                AVAPIs.avClientCleanLocalBuf(this.channelIds[avChannel]);
            }

            Tools.Log_2.Print(0, this.logPrefix + " force clear audio buffer : " + avChannel);
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * Clears the local video buffer, then makes the same local-buffer call ClearAudioBuffer uses.
     * Skipped when playMode is 1 or the slot has no handle.
     */
    public void ClearVideoBuffer(int avChannel) {
        try
        {
            if (playMode != 1 && this.channelIds[avChannel] >= 0) {
                AVAPIs.avClientCleanLocalVideoBuf(this.channelIds[avChannel]);
            }

            if (playMode != 1 && this.channelIds[avChannel] >= 0) {
                AVAPIs.avClientCleanLocalBuf(this.channelIds[avChannel]);
            }

            Tools.Log_2.Print(0, this.logPrefix + " force clear video buffer : " + avChannel);
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * For an open slot, stops its stream, marks it Disconnect and stops the AV client.
     * avClientExit runs for the slot index whether or not it held a handle, and the slot always
     * ends at -100. Returns true for any in-range slot unless an exception escapes.
     */
    public boolean CloseChannel(int avChannel) {
        try {
            if (avChannel < 0 || avChannel >= this.channelIds.length) {
                return false;
            }

            Tools.Log_2.Print(2, this.logPrefix + " try to close channel : " + avChannel);

            // A failure while stopping the stream is logged and does not prevent the client stop
            // below.
            if (this.channelIds[avChannel] >= 0) {
                try {
                    this.StopStream(avChannel);
                    this.setChannelStatus(avChannel, ConnectStatus.Disconnect);
                }
                catch (Exception ex) {
                    Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
                }

                AVAPIs.avClientStop(this.channelIds[avChannel]);
            }

            // avClientExit takes the session handle and the slot number, not the channel handle.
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
     * Stops the live stream on avChannel, then exits and stops the playback slot, leaving it at
     * -100. Returns true at once when the playback slot holds no handle, and false for
     * out-of-range indexes.
     */
    public boolean ClosePlaybackChannel(int avChannel, int playChannel) {
        try {
            if (avChannel < 0 || avChannel >= this.channelIds.length)
                return false;

            if (playChannel < 0 || playChannel >= channelIds.length)
                return false;

            // A slot already closed needs no work, so closing twice is harmless.
            if (channelIds[playChannel] < 0)
                return true;

            Tools.Log_2.Print(2, this.logPrefix + " ClosePlaybackChannel");

            StopStream(avChannel);

            Tools.Log_2.Print(2, this.logPrefix + " try to close playback channel : " + avChannel + "/" + playChannel);

            // Exit runs before stop here, the reverse of the order CloseChannel uses.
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

    /**
     * Sends the id as one byte, so only its low 8 bits reach the device, e.g. 257 becomes 1. Waits
     * for 4151 with a 65-byte (0x41) buffer and returns the raw reply, or null.
     */
    public byte[] DeletePairCamera(int ipCamId, int timeout) {
        try {
            Tools.Log_2.Print(2, this.logPrefix + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));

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

    /**
     * Sends record command 794 with eventType + channel and 8 as its first two arguments. Success
     * needs a 795 reply whose byte 0 is 8 and byte 4 is 0. A null day is sent as 16 zero bytes.
     */
    public boolean DeletePlayback(int channel, P2PCommand.STimeDay stTimeDay, int eventType, int timeout) {
        try {
            Tools.Log_2.Print(2, this.logPrefix + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));

            byte[] reply = this.SendCommandAndWaitResp(channel, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(eventType + channel, 8, 0, (stTimeDay != null) ? stTimeDay.toByteArray() : new byte[16]), timeout);

            if (reply != null && reply[0] == 8 && reply[4] == 0) {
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
     * Same command with 0x11 (17) as the second argument; success is reply byte 8 equal to 1.
     * stTimeDay must not be null here: null throws and yields false.
     */
    public boolean DeletePlayback_FW2(int channel, P2PCommand.STimeDay stTimeDay, int eventType, int timeout) {
        try {
            Tools.Log_2.Print(2, this.logPrefix + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));

            byte[] reply = this.SendCommandAndWaitResp(channel, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(eventType + channel, 0x11, 0, stTimeDay.toByteArray()), timeout);

            if (reply != null && reply[8] == 1) {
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
     * Enabling starts a thread when none is running and keeps one that is. Disabling joins,
     * interrupts and drops the thread.
     */
    public void EnableKeepAlive(final boolean bEnabled) {
        try {
            // Stored first, so connect restarts keep-alive with the latest setting after a
            // reconnect.
            this.keepAliveEnabled = bEnabled;

            // A thread that has ended, for example after its session was released, is replaced by
            // a new one.
            if (this.keepAliveEnabled && (this.keepAliveThread == null || !this.keepAliveThread.isAlive())) {
                this.keepAliveThread = new Thread(keepAliveRunnable);
                this.keepAliveThread.start();
            }
            else if (!this.keepAliveEnabled && this.keepAliveThread != null) {
                // Waits up to 100 ms for the loop to end by itself, then interrupts it in case it
                // is still sleeping.
                this.keepAliveThread.join(100);
                this.keepAliveThread.interrupt();
                this.keepAliveThread = null;
            }
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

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
            // Sends 4 zero bytes as command 4154 and returns the raw 4-byte 4155 reply, using the
            // wait stored by connectSession.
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

    /**
     * The last figure written by startLevelMonitor, on its 10 * log10 scale; 0 before monitoring
     * starts.
     */
    public double GetAudioVolume() {
        return audioVolume;
    }

    /**
     * Computed by VideoThread once per fpsCalcInterval window.
     */
    public long GetBPS() {
        return bitrate;
    }

    // 获取电池状态和电量
    public byte[] GetBatteryStatus(int channel, int timeout_ms) {
        try {
            Tools.Log_2.Print(0, logPrefix + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));

            // 24-byte request with the channel in byte 14; the raw 24-byte 4107 reply is returned,
            // or null when none arrives.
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
     * Reads replies on a slot until one matches _cmd or the time runs out. Every reply read,
     * matching or not, goes to commandCallback, so replies of other types read while waiting are
     * consumed. The wait is at least 100 ms and serves both as the overall limit and as each
     * read's own wait, so the total can approach twice it.
     */
    public boolean GetCommand(int idx, int _cmd, byte[] _b, int _timeout_ms) {
        boolean ret = false;
        int[] _cmd_int_buf;
        int _cmd_int, _resp = -1;
        try {
            // Returns false at once when the session or slot is closed.
            if (sessionId >= 0 && channelIds[idx] >= 0) {
                if (_timeout_ms <= 100) {
                    _timeout_ms = 100;
                }
                long t = System.currentTimeMillis();
                // 会话或通道失效时继续等待直到超时
                while ((System.currentTimeMillis() - t) <= _timeout_ms) {
                    if (sessionId >= 0 && channelIds[idx] >= 0) {
                        _cmd_int_buf = new int[]{-1};
                        // The whole buffer length is offered; reply bytes beyond what arrives keep
                        // their earlier contents.
                        _resp = AVAPIs.avRecvIOCtrl(
                                channelIds[idx],
                                _cmd_int_buf,
                                _b,
                                _b.length,
                                _timeout_ms);
                        Tools.Log_2.Print(0, "P2PTunnel GetCommand _cmd is : " + _cmd + "; _resp : " + _resp);
                        if (_resp >= 0) {
                            _cmd_int = _cmd_int_buf[0];
                            // The callback runs on the caller's thread before the match test and
                            // receives the whole buffer.
                            if (commandCallback != null) {
                                commandCallback.OnData(_cmd_int, idx, _b);
                            }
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
            Tools.Log_2.Print(0, "Get command : " + _cmd + " --> Fail : (" + Tools.GetAVAPIErrorDescription(_resp) + ")");
        }
        return ret;
    }



    /**
     * MaxSession, Offline and WrongPassword are returned as stored, and Connecting while a connect
     * runs. Any other state is checked with IsConnected and overwritten with Disconnect when that
     * fails, so this getter can change state and, through IsAlive, release the session.
     * Out-of-range slots give 0, which equals Disconnect.
     */
    public int GetConnectStatus(int idx) {
        try {
            if ((idx >= 0) && (idx < channelStates.length)) {
                if (channelStates[idx] == ConnectStatus.MaxSession) {
                    return channelStates[idx];
                } else if (channelStates[idx] == ConnectStatus.Offline) {
                    return channelStates[idx];
                } else if (channelStates[idx] == ConnectStatus.WrongPassword) {
                    return channelStates[idx];
                } else if ((channelStates[idx] == ConnectStatus.Connecting) && IsCreating()) {
                    return channelStates[idx];
                } else {
                    if (!IsConnected(idx)) {
                        channelStates[idx] = ConnectStatus.Disconnect;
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
     * Counts slots holding a non-negative handle, opened channels and a playback slot alike.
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
            // Reads the NetMode stored by getSessionInfo; "Unknown" until a session check has
            // succeeded.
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
            // The first four bytes of the 4187 reply are read as a little-endian int, e.g. 01 00
            // 00 00 gives 1.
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
     * Sends 1074 with the slot's channel handle and type and returns the little-endian int at byte
     * 4 of the reply; -1 on a closed slot or no reply.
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
                // Same request and decoding as GetDeviceAlarm, with command 1090 and the 1091
                // reply.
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
            // Two independent queries on the same slot; the object is returned if either of them
            // filled it.
            if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0) {
                JSONObject info = new JSONObject();
                byte[] deviceInfoReq = new byte[64];
                byte[] networkInfoReq = new byte[64];
                // Command 816 with 64 zero bytes. Reply layout: model at 0 and vendor at 16, 16
                // bytes each; two version ints at 32 and 36; storage total and free at 40 and 44,
                // all little endian.
                byte[] _rb = SendCommandAndWaitResp(channel,
                        816,
                        deviceInfoReq,
                        timeout_ms);
                if (_rb != null) {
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
                // Command 1082: three 16-byte strings from byte 4 for ip, gateway and netmask.
                _rb = SendCommandAndWaitResp(channel,
                        1082,
                        networkInfoReq,
                        timeout_ms);
                if (_rb != null) {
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
                // Returns null when both queries failed, since the object is then empty.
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
            // Buffer of 18 * 5 = 90 bytes for the 4145 reply; the five version fields are copied
            // from offsets 0, 20, 40, 60 and 80.
            byte[] _rb = SendCommandAndWaitResp(0, 4144, _b, 18*_cam_version_cnt,timeout_ms);
            if (_rb != null) {
                P2PCommand.SMsgAVIoctrlGetTxVersionInfoResp resp = new P2PCommand.SMsgAVIoctrlGetTxVersionInfoResp();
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
            // A negative channel means all channels and is sent as 0xFF.
            if (channel < 0) {
                channel = 0xFF;
            }
            byte[] msg, buf;
            int _pos, i;
            P2PCommand.SMsgAVIoctrlListEventResp resp;
            JSONArray jevents = new JSONArray();
            int _number = -1;

            // The same request bytes are used for the send below.
            msg = P2PCommand.SMsgAVIoctrlListEventReq.parseConent(channel, lStartTime, lEndTime, (byte) 0, (byte) 0);
            // Runs once; break leaves the block from any step.
            do {
                try {
                    buf = new byte[8192];
                    // Drains up to five stale 793 replies before sending, so a reply left from an
                    // earlier query is not read as this one. Each 20 ms wait is raised to
                    // GetCommand's 100 ms minimum.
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

                    // Up to three send tries; then up to five pages are read, each waited for with
                    // a quarter of timeout_ms, e.g. 4000 gives 1000 ms per page.
                    if (SendCommand(0, 792, msg, 3)) {
                        i = 5;
                        while (true) {
                            i--;
                            if (i >= 0) {
                                if (GetCommand(0, 793, buf, timeout_ms / 4)) {
                                    _pos = 4;
                                    resp = new P2PCommand.SMsgAVIoctrlListEventResp();
                                    // Page header: total as a big-endian int at byte 4, then
                                    // index, end flag, count and a reserved byte at 8 to 11; event
                                    // records start at byte 12.
                                    resp.total = P2PCommand.Packet.byteArrayToInt_Big(buf, _pos, 4);
                                    _pos += 4;
                                    resp.index = buf[_pos++];
                                    resp.endflag = buf[_pos++];
                                    resp.count = buf[_pos++];
                                    resp.reserved = buf[_pos++];
                                    resp.event = new P2PCommand.SAvEvent();
                                    Tools.Log_2.Print(2, logPrefix + " get data : " + resp.index + "/" + resp.count + "/" + resp.total);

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
                                    // The largest total seen is kept but not returned.
                                    if (_number < resp.total) {
                                        _number = resp.total;
                                    }
                                    _pos = 12;
                                    for (int j = 0; (j < resp.count) && (_pos < buf.length); j++) {//解析录像事件列表
                                        try {
                                            // Each record is SAvEvent.getTotalSize() bytes: 8 time
                                            // bytes, event type at +8, status at +9, and the
                                            // channel at +10, which is also the first byte copied
                                            // into the reserved field.
                                            _pos = 12 + (P2PCommand.SAvEvent.getTotalSize() * j);
                                            System.arraycopy(buf, _pos, resp.event.time, 0, resp.event.time.length);
                                            resp.event.eventType = buf[_pos + 8];
                                            resp.event.status = buf[_pos + 9];

                                            resp.channel = buf[_pos + 10];
                                            System.arraycopy(buf, _pos + 10, resp.event.reserved, 0, resp.event.reserved.length);
                                            P2PCommand.STimeDay _time = new P2PCommand.STimeDay(resp.event.time);
                                            // Records with year 0 are skipped. With one channel
                                            // asked for, only records whose channel byte equals
                                            // channel + 1 are kept, e.g. channel 0 keeps device
                                            // channel 1.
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

                                    // Any other non-zero end flag ends reading after this page; 0
                                    // asks for the next page.
                                    if (resp.endflag > 0) {
                                        break;
                                    }
                                    continue;
                                }
                                break;
                            }
                            break;
                        }
                    }

                    break;
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object() {
                    }.getClass());
                    break;
                }
            } while (false);

            // Returns what was collected, possibly empty or partial after a timeout; null only
            // when building the request throws.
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
            // A negative channel means all channels and is sent as 0xFF.
            if (channel < 0) {
                channel = 0xFF;
            }

            byte[] buf;
            int _pos, i;
            P2PCommand.SMsgAVIoctrlListEventResp resp;
            JSONArray jevents = new JSONArray();

            buf = new byte[1024];
            // Drains stale 793 replies with no cap; each wait is raised to 100 ms, and the loop
            // ends only when one read times out.
            while (true) {
                if (GetCommand(0, 793, buf, 20)) {
                    Tools.Log_2.Print(0, "GetEventList_NEW -> GetCommand IOTYPE_USER_IPCAM_LISTEVENT_RESP -> Clear last Data : " + buf.length);
                    continue;
                }
                break;
            }

            // Only one 793 page is read. Unlike GetEventList, a specific channel is matched
            // against the raw channel byte, not channel + 1, and each event carries the page's end
            // flag.
            byte[] _rb = SendCommandAndWaitResp(0, 792,
                    P2PCommand.SMsgAVIoctrlListEventReq.parseConent(channel, startTime, endTime, (byte) 0, (byte) 0),
                    timeout_ms);

            if (_rb != null) {
                _pos = 4;
                resp = new P2PCommand.SMsgAVIoctrlListEventResp();
                // Page header as in GetEventList: total at 4, then index, end flag, count and
                // reserved at 8 to 11.
                resp.total = P2PCommand.Packet.byteArrayToInt_Big(_rb, _pos, 4);
                _pos += 4;
                resp.index = _rb[_pos++];
                resp.endflag = _rb[_pos++];
                resp.count = _rb[_pos++];
                resp.reserved = _rb[_pos++];
                resp.event = new P2PCommand.SAvEvent();
                Tools.Log_2.Print(2, logPrefix + " Get event list data : " + resp.index + "/" + resp.count + "/" + resp.total + "/" + resp.endflag);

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
                // Records start at byte 12, each SAvEvent.getTotalSize() bytes; parsing stops when
                // count records are read or the offset passes the reply's end.
                for (i = 0; (i < resp.count) && (_pos < _rb.length); i++) {
                    _pos = 12 + (P2PCommand.SAvEvent.getTotalSize() * i);
                    System.arraycopy(_rb, _pos, resp.event.time, 0, resp.event.time.length);
                    resp.event.eventType = _rb[_pos + 8];
                    resp.event.status = _rb[_pos + 9];

                    resp.channel = _rb[_pos + 10];
                    System.arraycopy(_rb, _pos + 10, resp.event.reserved, 0, resp.event.reserved.length);
                    P2PCommand.STimeDay _time = new P2PCommand.STimeDay(resp.event.time);
                    if (_time.year > 0 && (channel == 0xFF || resp.channel == channel)) {
                        JSONObject obj = new JSONObject();
                        obj.put("channel", resp.channel);
                        obj.put("localtime", _time.getTimeInMillis(false));
                        obj.put("utctime", _time.getTimeInMillis(true));
                        obj.put("time_buffer", Tools.BytesToBase64(resp.event.time).trim());
                        obj.put("event", resp.event.eventType);
                        obj.put("status", resp.event.status);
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

	/**
	 * Same paging as GetEventList: drain stale replies, send 792, then read up to five 793 pages.
	 * A negative channel asks for all channels as 0xFF. The list is returned even if empty, and
	 * null only when building the request throws.
	 */
	public JSONArray GetEventList_NEW2(int channel, long beginTime, long endTime, int command_index, int st_sec, int end_sec, int timeoutMs)
	{
		try
		{
			final String sFunctionName = Tools.GetFunctionName(new Object() {
			}.getClass());
			Tools.Log_2.Print(2, logPrefix + " enter " + sFunctionName);

			if(channel<0)
				channel = 0xFF;
			int maxEndSeq = -1;

			JSONArray jList = new JSONArray();

			// Request bytes built once and sent as is.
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

				// Up to three send tries; nothing is collected when all fail.
				if (SendCommand(0, 792, param, 3))
				{			
					// Each page is waited for with a quarter of timeoutMs; a page whose end flag,
					// byte 9, is 2 adds an end marker and stops reading.
					for (int idx = 0; idx < 5; idx++)
					{
						if (GetCommand(0, 793, data, timeoutMs/4)){
							P2PCommand.SMsgAVIoctrlListEventResp res = new P2PCommand.SMsgAVIoctrlListEventResp();
							// Header fields: total as a big-endian int at byte 4, then the bytes
							// at 8, 9, 10 and 11.
							res.b = P2PCommand.Packet.byteArrayToInt_Big(data, 4, 4);
							res.c = data[8];
							res.d = data[9];
							res.e = data[10];
							res.f = data[11];

							res.g = new P2PCommand.SAvEvent();
							
							Tools.Log_2.Print(2, logPrefix + " get data : " + res.c + "/" + res.e + "/" + res.b);

							if (res.d == 2){
								JSONObject jEvent = new JSONObject();
								jEvent.put("endflag", res.d);
								jList.put(jEvent);
								break;
							}

							// A total of zero or less stops reading, returning what was collected.
							if (res.b <= 0)
								break;

							if (maxEndSeq < res.b)
								maxEndSeq = res.b;

							int offset = 12;
							int eventSize = P2PCommand.SAvEvent.getTotalSize();

							// Records start at byte 12, one every SAvEvent.getTotalSize() bytes;
							// at most byte 10 of the header says how many.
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
									// Records with year 0 are skipped.
									if (time.year <= 0)
										continue;

									// Channel filter as in GetEventList: the record's channel byte
									// must equal channel + 1.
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
			// An exception inside the paging is logged and the partial list still returned.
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

	/**
	 * Sends 4134 with the one-byte payload built from 0 and returns a copy of the reply's first
	 * RecTime-length bytes, or null.
	 */
	public byte[] GetEventRecordingTime(int timeoutMs)
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
		
			byte param[] = P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp.parseContent((byte)0);
			byte data[] = SendCommandAndWaitResp(0, 4134, param, timeoutMs);
			if (data != null)
			{
				P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp ret = new P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp();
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
		return fps;
	}
	public int GetFailAudioPKCount()
	{
		return audioFailCount;
	}
	/**
	 * Error frames per second from the last VideoThread window.
	 */
	public int GetFailFPS()
	{
		return errorsPerSecond;
	}
	public int GetFailFrameCount()
	{
		// Counts error frames since the video thread started; reset when a new one starts.
		return failFrameCount;
	}

	public boolean GetForceRLYMode()
	{
		return forceRelayMode;
	}

	public int GetFrameCount()
	{
		return frameCount;
	}

	/**
	 * Sends 4142 with payload 1, two tries at most, and waits for no reply. Returns true whatever
	 * happens; timeoutMs is not used.
	 */
	public boolean GetFwUpdateReboot(int timeoutMs)
	{	
		try
		{
			final String sFunctionName = Tools.GetFunctionName(new Object() {
			}.getClass());
			Tools.Log_2.Print(2, logPrefix + " enter " + sFunctionName);

			SendCommand(0, 4142, new byte[] { 0x01 }, 2);
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {
			}.getClass());
		}


		return true;
	}

	/**
	 * Sends 4138 with the type byte, then waits for a 5-byte 4139 reply. Returns false when all
	 * five bytes are zero or the send fails, and true when any byte is non-zero and also when no
	 * reply comes.
	 */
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
						return !(data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 0 && data[4] == 0);
					}
					catch (Exception e)
					{
						Tools.ExceptionMsgPrintOut(e, new Object().getClass());
					}
				}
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

	/**
	 * Returns the live sessionInfo object itself, so later session checks change what the caller
	 * holds.
	 */
	public JSONObject GetInformation()
	{
		try
		{
			return sessionInfo;
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}

		return null;
	}

	/**
	 * Sends 4199 with the slot number and 0, not the channel handle, and returns the little-endian
	 * int starting at byte 1 of the reply, e.g. bytes 1 to 4 of 05 00 00 00 give 5.
	 */
	public int GetMDStatus(int channel, int timeoutMs)
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0)
			{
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

	/**
	 * Returns the little-endian int at byte 4 of the 807 reply.
	 */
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
	/**
	 * The client count from the latest complete video frame header; 0 before any frame arrives.
	 */
	public int GetOnLineUserCount()
	{
		return onlineClientNum;
	}

	/**
	 * Returns byte 4 of the 1045 reply as a signed value.
	 */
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

	/**
	 * Same decoding as GetMDStatus for command 4203 and its reply: the int starting at byte 1.
	 */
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

	/**
	 * Sends four zero bytes as 4148 and returns the raw 64-byte 4149 reply, or null.
	 */
	public byte[] GetPairCamera(int timeoutMs)
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object() {
			}.getClass()));
                    
			byte[] byteZero = new byte[4];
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

	/**
	 * Reply layout: byte 0 camera, then five rows of 7 bytes each: week flags from 1, start hour
	 * from 8, start minute from 15, end hour from 22, end minute from 29. Entry i takes byte i of
	 * each row, e.g. the third entry reads bytes 3, 10, 17, 24 and 31. SetPirSchedule writes the
	 * same layout.
	 */
	public JSONArray GetPirSchedule(int param, int timeoutMs)
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object() {
			}.getClass()));
			byte[] bParam = new byte[36];
			bParam[0] = (byte) param;
			// Request of 36 bytes with param in byte 0; the reply buffer is also 36 bytes.
			byte[] data = SendCommandAndWaitResp(0, 4130, bParam, 36, timeoutMs);
			if (data != null)
			{
				JSONArray jarr = new JSONArray();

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
			// Decodes the 4-byte 4167 reply with byteArrayToLong_Little from byte 0; 0 is returned
			// when an exception is caught.
			byte data[] = SendCommandAndWaitResp(0, 4166, byteData, byteData.length, timeoutMs);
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

	/**
	 * Returns 1 when byte 0 of the 4193 reply is positive, 0 when it is not, and -1 on a closed
	 * slot or no reply.
	 */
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

	/**
	 * Reads the flag resetFirmwareUpdate stored under the current session index; a session index
	 * outside 0 to 3, including no session, throws and 0 is returned.
	 */
	public int GetRXFW_Update()
	{
		try
		{
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object() {
		}.getClass()));	
		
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
	/**
	 * Last avRecvFrameData2 result from VideoThread; -1 before any read.
	 */
	public int GetReceiveDataCode()
	{
		return lastError;
	}

	/**
	 * Returns the reply byte at the position given by the slot number, from 0 to 255, e.g. slot 1
	 * reads byte 1 of the 1051 reply.
	 */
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
					return data[channel] & 0xFF;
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

	/**
	 * Returns the little-endian int at byte 4 of the 1059 reply.
	 */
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

	/**
	 * Returns the little-endian int at byte 4 of the 787 reply.
	 */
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

	/**
	 * Returns byte 5 (4 + 1) of the 1069 reply as a signed value.
	 */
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

	/**
	 * Sends 1548 once, then reads 1549 pages until one read times out or the rooms collected reach
	 * the reported total. Rooms with id 0 or less are skipped. Returns the list, possibly empty,
	 * when the send succeeded, and null otherwise.
	 */
	public JSONArray GetRoomInfo(int ch, int timeout) 
    {
		try 
		{	
			Tools.Log_2.Print(2, logPrefix + " enter " +  Tools.GetFunctionName(new Object().getClass())); 
			
			// Uses the three-try SendCommand without waiting, since the replies are read page by
			// page below.
			if (SendCommand(ch, 1548, P2PCommand.SMsgAVIoctrlGetRoomLstReq.parseContent(ch))) 
	        {
	            JSONArray rooms = new JSONArray();
	        
	            byte[] response_Buffer = new byte[2048];
	        
	            while (this.GetCommand(ch, 1549, response_Buffer, timeout)) 
	            {
	                P2PCommand.Packet.byteArrayToInt_Little(response_Buffer, 0);
	                int totalCount	= P2PCommand.Packet.byteArrayToInt_Little(response_Buffer, 4);
	                P2PCommand.Packet.byteArrayToInt_Little(response_Buffer, 8);
	                int countOfPage	= P2PCommand.Packet.byteArrayToInt_Little(response_Buffer, 12);
	
	                // A page count of 0 or less, or not below the total, is replaced by the total,
	                // e.g. total 5 with page count 0 reads up to 5 records.
	                if (countOfPage <= 0 || countOfPage >= totalCount) {
	                    countOfPage = totalCount;
	                }
	                
	                Tools.Log_2.Print(2, logPrefix + " GetRoomInfo : " + ch + "/" + countOfPage + "/" + totalCount);
	            	                		
	                byte[] names	= new byte[64];
	                byte[] sensors	= new byte[128];

	                // room record: id + name + sensor count + sensor ids
	                int sf = 4 + names.length + sensors.length + 4;
	                
	                // Records are read from byte 16 of each page.
	                for (int m = 0; m < countOfPage; m++)
	                {
	                    // Each record is 200 bytes: id, 64-byte name, sensor count at 68 and a
	                    // 128-byte sensor list at 72; e.g. record 2 starts at 416. A record that
	                    // would reach the end of the 2048-byte buffer ends the page, so at most 10
	                    // fit.
	                    int offx = 16 + m * sf;
	                    if (offx + sf >= response_Buffer.length) break;
	                    
	                    int sub_Offset = offx;
	                    System.arraycopy(response_Buffer, sub_Offset + 4, names, 0, names.length);
	                    System.arraycopy(response_Buffer, sub_Offset + 4 + names.length + 4, sensors, 0, sensors.length);                
	                 
	                    int roomId = P2PCommand.Packet.byteArrayToInt_Little(response_Buffer, offx);
	                    int sdcnt  = P2PCommand.Packet.byteArrayToInt_Little(response_Buffer, offx + 4 + names.length);
	                    
	                    if (roomId > 0)
	                    {                    
		                    String names_Str = Tools.ExtTrim(names);
		                    
		                    JSONArray sensorsArr = new JSONArray();
		                                            
		                    int sens = 4;
		                    
		                    // At most 32 sensor ids of 4 bytes each, the 128-byte list, and ids of
		                    // 0 or less are left out.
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
	                // The total compares with rooms collected across all pages read so far.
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
	 * Reply bytes 0 and 1 of 4189 become Sdcard_status and SdcardNeedManualFormat.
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

                sdc.Sdcard_status = data[0];
                sdc.SdcardNeedManualFormat = data[1];
                
                JSONObject sdcardInfo = new JSONObject();
                
                sdcardInfo.put("Sdcard_status", sdc.Sdcard_status);
                sdcardInfo.put("SdcardNeedManualFormat", sdc.SdcardNeedManualFormat);

                return sdcardInfo;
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
	 * Sends 1564 for one scene and parses sensor records from byte 16 with the total at byte 12.
	 * Returns null when the scene has no sensors, as well as on failure.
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
				int total_count = P2PCommand.Packet.byteArrayToInt_Little(data, 12);
				
				byte[] name = new byte[16];
		        byte[] content = new byte[7];		// type; state
		        		 		 
				// The record length is the size of SensorToByte's empty record, 48 bytes.
				int es = this.SensorToByte(null).length;
						
		        for (int j = 0; j < total_count; j++)
		        {
		           // Record j starts at 16 + 48 * j: id, a 16-byte name from +4, then seven status
		           // bytes from +20, the layout SensorToByte writes. Parsing stops when a record
		           // would reach the end of the 2048-byte reply, which caps it at 42 records.
		           int offx = es * j + 16;
		           
		           if(offx + es >= data.length) break;
		           
		           System.arraycopy(data, offx + 4, name, 0, name.length);
		           System.arraycopy(data, offx + 4 + name.length, content, 0, content.length);
		           
		           int sid 		= P2PCommand.Packet.byteArrayToInt_Little(data, offx);
		           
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
	 * Reads the scene list with 1560 and then fetches each scene's sensors with GetSceneDetail,
	 * using a fixed 3000 ms wait, one round trip per scene. Returns null when there are no scenes
	 * or the list query fails.
	 */
	public JSONArray GetSceneInfo(int ch, int timeout) 
	{
		try 
		{
			Tools.Log_2.Print(2, logPrefix + " enter " +  Tools.GetFunctionName(new Object().getClass())); 
			
			JSONArray arr = new JSONArray();
			int SensorDataLen = 64;				// 名称长度
		    int rs = 4 + SensorDataLen; // id + name
					
			byte[] data = SendCommandAndWaitResp(0, 
					1560, 
					P2PCommand.SMsgAVIoctrlGetSceneLstReq.parseContent(ch), 2048, 
					timeout);
			
			if(data != null)
			{				
				// Reply header: current scene id at 0, total at 4 and page count at 12, little
				// endian.
				int curSceneId = P2PCommand.Packet.byteArrayToInt_Little(data, 0);
                int total_count = P2PCommand.Packet.byteArrayToInt_Little(data, 4);
                P2PCommand.Packet.byteArrayToInt_Little(data, 8);
                int countOfPage = P2PCommand.Packet.byteArrayToInt_Little(data, 12);

                // Page count rule as in GetRoomInfo: 0 or less, or not below the total, means the
                // total.
                if (countOfPage <= 0 || countOfPage >= total_count) 
                {
                    countOfPage = total_count;
                }
                
                Tools.Log_2.Print(2, logPrefix + " GetSceneInfo : " + 
                		curSceneId + "/" + countOfPage + "/" + total_count);
            	                		
                byte[] names = new byte[64];

                for (int m = 0; m < countOfPage; m++)
                {
                    // Records of 4 + 64 = 68 bytes from byte 16: id then name. A record reaching
                    // the end of the 2048-byte reply ends the list, capping it at 29 records.
                    int offx = rs * m + 16;
                    
                    if(offx + rs >= data.length) break;
                    
                    System.arraycopy(data, offx + 4, names, 0, names.length);
                    
                    int sid = P2PCommand.Packet.byteArrayToInt_Little(data, offx);
                    
                    String names_Str = Tools.ExtTrim(names);
                    
                    JSONObject obj = new JSONObject();
                    
                    obj.put("id", 		sid);
                    obj.put("name", 	names_Str);
                    // Marks the scene whose id equals the current scene id from byte 0.
                    obj.put("selected", sid == curSceneId ? true : false);
                    obj.put("sensors", 	new JSONArray());
                    
                    arr.put(obj);
                }
			}
			
			for(int s = 0; s < arr.length(); s ++)
			{
				JSONObject e = arr.getJSONObject(s);
				
				int sid = e.optInt("id", -1);
				
				JSONArray es = this.GetSceneDetail(ch, sid, 3000);
				
				// A scene whose detail query fails or finds no sensors keeps its empty sensors
				// array.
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
	 * Sends 1536 and parses 48-byte sensor records from byte 16 of a 4096-byte reply, with the
	 * page count rule of GetRoomInfo. Up to 84 records fit. Returns an empty array when the total
	 * is zero, null on failure.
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
	 * The connection flags from the last channel open; -1 until a channel has opened.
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
	 * Runs a fresh session check, unlike GetConnectionMode, which reads the stored value; returns
	 * "" when the check fails or slot 0 has no channel.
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
	 * Returns the first little-endian int of the 809 reply, or -1 on failure, which connect turns
	 * into 1.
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
				
				return ent.number;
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
	 * Returns byte 4 of the 803 reply as a signed value.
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
					objResp.b = data[4];
					
					Tools.Log_2.Print(2, logPrefix + " Get StreamCtrl  : " + objResp.b);
				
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
	 * Parses the 929 reply: size at 0, support flag at 4, GMT offset at 8 and the zone string from
	 * 12; the size is read but not returned.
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
				P2PCommand.SMsgAVIoctrlTimeZone timeZone = new P2PCommand.SMsgAVIoctrlTimeZone();
                        		
				timeZone.cbSize = P2PCommand.Packet.byteArrayToInt_Little(data, 0);	            		
				timeZone.nIsSupportTimeZone = P2PCommand.Packet.byteArrayToInt_Little(data, 4);	
				timeZone.nGMTDiff = P2PCommand.Packet.byteArrayToInt_Little(data, 8);        		
				System.arraycopy(data, 12, timeZone.szTimeZoneString, 0, timeZone.szTimeZoneString.length);    
				
				JSONObject rt = new JSONObject();
				
				rt.put("support_timezone", timeZone.nIsSupportTimeZone);
				rt.put("gmt_offset", timeZone.nGMTDiff);
				rt.put("time_zone", Tools.ExtTrim(timeZone.szTimeZoneString));   
				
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
	 * Returns the little-endian int at byte 4 of the 1065 reply.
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

	/**
	 * Returns byte 4 of the 867 reply as a signed value.
	 */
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
					
					Tools.Log_2.Print(2, logPrefix + " Get video environment mode  : " + objResp.b);
				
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
	 * Returns byte 5 of the 883 reply as a signed value.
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
					objResp.b = data[5];
					
					Tools.Log_2.Print(2, logPrefix + " Get video flip mode  : " + objResp.b);
				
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
	 * Returns the little-endian int at byte 4 of the 1079 reply.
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
	 * Returns reply bytes 1 to 7 of 4171 as Sun to Sat; byte 0 is not reported.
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

	public JSONArray GetWifiList(int nTimeoutMs) {
		
		JSONArray jsArry = null;
		Object obj = new Object();
		
		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(obj.getClass()));
			byte [] sendData = P2PCommand.SMsgAVIoctrlListWifiApReq.parseContent();
			// The 2048-byte reply buffer bounds how many entries can be parsed.
			byte [] rbuff = SendCommandAndWaitResp(0, 832, sendData, 2048, nTimeoutMs);
			
			if (null != rbuff) {
				jsArry = new JSONArray();
				P2PCommand.SMsgAVIoctrlListWifiApResp resp = new P2PCommand.SMsgAVIoctrlListWifiApResp();
				int size = P2PCommand.SWifiAp.getTotalSize();
				// The first little-endian int is the entry count.
				resp.a = P2PCommand.Packet.byteArrayToInt_Little(rbuff, 0);
				for (int idx = 0; idx < resp.a; idx++) {
					// Entry idx starts at 4 + idx * SWifiAp.getTotalSize(); a start at or past the
					// buffer's end stops the list.
					int pos = idx * size + 4;
					if (pos >= rbuff.length) {
						break;
					}
					int ssidLength = 32;
					byte ssidBuffer[] = new byte[ssidLength];
					// After the 32-byte SSID come mode, encryption, signal and status bytes at +32
					// to +35.
					byte mode=rbuff[pos + 32];
					byte enctype=rbuff[pos + 33];
					byte signal=rbuff[pos + 34];
					byte status=rbuff[pos + 35];
					System.arraycopy(rbuff, pos, ssidBuffer, 0, ssidBuffer.length);
					Tools.Log_2.Print(2, "SSID : " + new String(ssidBuffer, "UTF-8"));
					
					JSONObject jsObj = new JSONObject();
					String name = Tools.ExtTrim(ssidBuffer);
					
					// Entries whose trimmed SSID is empty are skipped.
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

	/**
	 * IsConnected, GetConnectStatus, IsAllChannelConnected and StopStream all call this, so any of
	 * them can run the periodic probe and its release.
	 */
	@Override
	public boolean IsAlive() {
		try {
			// The session probe runs only once lastCheckTime has been set above zero and no connect is
			// in progress. Otherwise the plain index check at the end decides.
			if (sessionId >= 0 && !connecting && lastCheckTime > 0) {
				try {
					boolean result = false;
					long curtm = System.currentTimeMillis();
					result = channelIds[0] >= 0; // 在已连接的情况下, 该项为true
					// The check runs at most once every 5 seconds: lastCheckTime is moved forward only
					// when a check runs. A failed session query releases the whole session, so
					// later calls return false.
					if(result && (curtm - lastCheckTime > 1000 * 5)) // 每5秒检测一次会话状态
					{
						result = null != getSessionInfo();
						lastCheckTime = curtm;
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
		// Fallback when no probe applies: both the session and slot 0 handles must be
		// non-negative.
		return 0 <= sessionId && 0 <= channelIds[0];
	}
	
	/**
	 * True when the session is alive and every opened slot is Connected or above; slots with no
	 * handle are ignored, so a session with only slot 0 open can be true.
	 */
	public boolean IsAllChannelConnected() {
		try {
			boolean result = IsAlive();
			for (int i = 0; i < channelStates.length && result; i++) {
				if (0 > channelIds[i]) {
					continue;
				} else {
					result &= (channelStates[i] >= ConnectStatus.Connected);
				}
			}
			return result;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		return false;
	}
	
	/**
	 * For a slot number, true only when the session is alive, the slot has a handle and its state
	 * is Connected or above (Connected, Retrieving or Streaming); a slot at or past the end gives
	 * false.
	 */
	public boolean IsConnected(int ch) {
		boolean result = false;
		try {
			int stat = -1;
			// Goes through IsAlive, so this check can release the session.
			result = IsAlive(); // 会话连接存在判断
			
			if (!result)
				return false;

			if (ch < 0) {
				// If channelCount is still -1, this loop never runs and true is returned
				// whenever the session is alive. If any opened channel has a status below 2, the
				// whole tunnel may be released and false returned.
				for (int i = 0; i < channelStates.length && i < channelCount; i++) {
					if (channelIds[i] >= 0 && channelStates[i] < ConnectStatus.Connected) {
						stat = IOTCAPIs.IOTC_Sessioin_Channel_Check_ON_OFF(sessionId, channelIds[i]);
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
			} else if (ch < channelStates.length && channelIds[ch] >= 0 && channelStates[ch] >= ConnectStatus.Connected) {
				return true;
			}

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return false;
	}
	
	/**
	 * Reads connecting, which connect sets under the instance lock.
	 */
	public boolean IsCreating() {
		return connecting;
	}

	public boolean IsOnly2_Camera() {
		return true;
	}
	
	public boolean IsSupportAVMux() {
		try {
			// connectionFlags[0] starts at -1, and avClientStart2 writes to it. While it is -1
			// every bit is set, so each IsSupport check returns false until a channel has opened.
			// A cleared bit means the feature is supported.
			avInOneStream = 0 == (connectionFlags[0] & 0x00400000);
			return avInOneStream;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		return false;
	}
	
	/**
	 * Same rule as IsSupportAVMux for bit 0x00200000: a cleared bit means supported, and false
	 * while no channel has opened.
	 */
	public boolean IsSupportFW_Resend() {
		boolean result = false;
		try {
			result = 0 == (connectionFlags[0] & 0x00200000);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return result;
	}
	
	/**
	 * Bit 0x01 cleared means supported; false while the flags are still -1.
	 */
	public boolean IsSupportMicrophone() {
		boolean result = false;
		try {
			result = 0 == (connectionFlags[0] & 0x01);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return result;
	}
	
	/**
	 * Bit 0x00080000 cleared means supported; false while the flags are still -1.
	 */
	public boolean IsSupportPIR() {
		boolean result = false;
		try {
			result = 0 == (connectionFlags[0] & 0x00080000);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return result;
	}
	
	/**
	 * Bit 0x02 cleared means supported; false while the flags are still -1.
	 */
	public boolean IsSupportTalkBack() {
		boolean result = false;
		try {
			result = 0 == (connectionFlags[0] & 0x02);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return result;
	}

	public boolean IsTalking() {
		return talkChannel >= 0;
	}
	
	/**
	 * Opens the AV client on one slot with avClientStart2, up to three tries, the first with 8 as
	 * its fourth argument and later ones with 0. A slot already holding a handle is just marked
	 * Connected. Codes in the list end the tries at once; the two checked at the end release the
	 * whole session and mark the slot WrongPassword, which stays.
	 */
	public boolean OpenChannel(int ch) {
		if (ch < 0) {
			return false;
		}

		try {

			// An already open slot returns true without a new start, so calling this twice is
			// harmless.
			if (0 <= ch && ch < slotCount && channelIds[ch] >= 0) {
				setChannelStatus(ch, ConnectStatus.Connected);
				return true;
			} else if (sessionId < 0) { // Session不存在, 本次通道无法创建
				return false;
			}
			
			// An empty or null account falls back to "admin", and the field keeps it for later
			// opens.
			if (null == userName || userName.length() <= 0) {
				userName = "admin";
			}

			// Connecting is set before the first try so status readers see the attempt.
			setChannelStatus(ch, ConnectStatus.Connecting);
			Tools.Log_2.Print(2,  logPrefix + "  -------- try to open channel : " + ch);

			// 开启通道
			for (int i = 0; i < 3; i++) {
				
				// A slot past the array ends the loop; the check after it then throws, and false
				// is returned.
				if(ch >= channelIds.length)
				{
					break;
				}
				else if (channelIds[ch] >= 0) {
					break;
				}
				
				// Reset before each try so the logged values come from the last call only.
				connectionFlags[0] = -1;
				resendFlag[0] = -1;
				// The slot number is passed as the channel to open; the result is stored straight
				// into the slot.
				channelIds[ch] = AVAPIs.avClientStart2(sessionId, userName, password, (i == 0 ? 8 : 0), connectionFlags, ch, resendFlag);
				
				// 认证错误, 连接错误等情况, 出现这些情况, 尝试其他, 也是白费功夫
				if (channelIds[ch] >= 0
						|| channelIds[ch] == -20009
						|| channelIds[ch] == -20024
						|| channelIds[ch] == -20015
						|| channelIds[ch] == -20017
						|| channelIds[ch] == -20018
						|| channelIds[ch] == -20020
						|| channelIds[ch] == -20023
						|| channelIds[ch] == -20006
						|| channelIds[ch] == -20007) {
					// Other negative codes retry at once, up to three tries in all.
					break;
				}
				Tools.Log_2.Print(2, logPrefix + " try to open channel fail : " + Tools.GetAVAPIErrorDescription(channelIds[ch]));
			}

			if (channelIds[ch] >= 0) {
				setChannelStatus(ch, ConnectStatus.Connected);
				Tools.Log_2.Print(2,  logPrefix + " channel " + ch + " had been builded : ID is " + channelIds[ch]);
				Tools.Log_2.Print(2,  logPrefix + " channel " + ch + " connection type : " + connectionFlags[0]);
				Tools.Log_2.Print(2,  logPrefix + " channel " + ch + " support resend : " + resendFlag[0]);
				// Bit 0x800 of the flags is logged as the multichannel indication.
				Tools.Log_2.Print(2,  logPrefix + " channel " + ch + " support MultiChannel : " + (0 < (0x800 & connectionFlags[0])));
				Tools.Log_2.Print(2,  logPrefix + "  -------- open channel success --------");
				return true;
			} else {
				Tools.Log_2.Print(4,  logPrefix + " channel can't be builded : " + ch + " -> " + Tools.GetAVAPIErrorDescription(channelIds[ch]) + "/" + channelIds[ch] + "/" + connectionFlags[0]);
				// Marked Disconnect first; for the two password codes the release below then sets
				// WrongPassword, which later updates keep.
				setChannelStatus(ch, ConnectStatus.Disconnect);
				if (channelIds[ch] == -20009 || channelIds[ch] == -20024) {
					releaseSession(true);
					setChannelStatus(ch, ConnectStatus.WrongPassword);
					Tools.Log_2.Print(4,  logPrefix + " used error password : " + userName);
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		Tools.Log_2.Print(4,  logPrefix + "  -------- open channel FAIL --------");
		return false;
	}

	/**
	 * Sends record command 794 on channel 0 with nStartTime + nNTPTime and 0 as its first two
	 * arguments, and waits for any 795 reply; the reply content is not checked. A null day is sent
	 * as 16 zero bytes.
	 */
	public boolean PausePlayback(int nStartTime, P2PCommand.STimeDay stTimeDay, int nNTPTime, int nTimeoutMs) {

		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
			
			byte [] sendData = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(nStartTime + nNTPTime, 0, 0,
					stTimeDay == null ? (new byte[16]) : stTimeDay.toByteArray());

			byte[] rbuff = SendCommandAndWaitResp(0, 794, sendData, nTimeoutMs);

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
			// Passes the buffers' full lengths; returns the library's result, or -1 when the slot
			// index throws.
			return AVAPIs.avRecvAudioData(channelIds[chIdx], outBuf, outBuf.length, outMicAudio, outMicAudio.length, pMicAudioSize);
		}catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		return -1;
	}

	/**
	 * Direct pass-through to avRecvFrameData for the slot's handle with the buffers' full lengths;
	 * -1 when the slot index throws.
	 */
	public int RecvVideoRawData(int chIdx, byte[] outBuf, byte[] FrameInfo, int[] pFrameInfoSize)
	{
		try{
			return AVAPIs.avRecvFrameData(channelIds[chIdx], outBuf, outBuf.length, FrameInfo, FrameInfo.length, pFrameInfoSize);
		}catch(Exception ex){
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		return -1;
	}
	
	public int RecvVideoRawData2(int chIdx, byte[] outBuf, byte[] outFrmInfo, int[] frmInfoBufSize) {

		try {

			int[] nFrameSize = new int[] { 0 }, nFrmNo = new int[] { 0 }, nExpectedFrmNo = new int[] { 0 };

			// The fourth, fifth and eighth arguments are out-values; the check below compares the
			// result with the fourth and fifth.
			int ret = AVAPIs.avRecvFrameData2(channelIds[chIdx], outBuf, outBuf.length, nFrameSize, nFrmNo, outFrmInfo, outFrmInfo.length, nExpectedFrmNo, frmInfoBufSize);

			// Negative library codes pass through unchanged.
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

	/**
	 * Forced release of the whole session, the same path the keep-alive timeout and fatal errors
	 * take.
	 */
	@Override
	public boolean Release() {

		try {
			return releaseSession(true);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}

		return false;
	}

	/**
	 * Sends 1554 with gid and roomId and reports only whether a 1555 reply arrived.
	 */
	public boolean RemoveRoomInfo(int gid, int roomId, int nTimeoutMs) {

		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));

			byte[] sendData = P2PCommand.SMsgAVIoctrlSetDelRoomReq.parseContent(gid, roomId);
			byte[] rbuff = SendCommandAndWaitResp(0, 1554, sendData, 2048, nTimeoutMs);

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
	
	/**
	 * Sends 1570 with gid and sceneId and reports only whether a 1571 reply arrived.
	 */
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
	
	
	/**
	 * Sends 1542 with gid and the sensor id and reports only whether a 1543 reply arrived.
	 */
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
	
	/**
	 * The second argument is forwarded as the async flag, with bStart true.
	 */
	public boolean RequestAudioLiveStreamAgain(final int ch, final boolean simp) {

		try {
			return RequestAudioLiveStreamAgain(ch, true, simp);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return false;
	}
	
	/**
	 * With bStart, 769 is sent before 768; both are in SendCommand's list of ids reported as sent
	 * without a reply. In A/V single mode the payload always names slot 0's handle, though the
	 * command goes on ch. Returns true once the work is started or done; its outcome is only
	 * logged.
	 */
	public boolean RequestAudioLiveStreamAgain(final int ch, final boolean bStart, final boolean async) {

		try {

			Runnable runnable = new Runnable() {
				public void run() {

					try {
						// avSingleMode is read when the work runs, which with async may be after
						// the call returned.
						if (avSingleMode) {
							ClearAudioBuffer(0);

							if (bStart) {
								byte[] ioMsg = P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds[0]);
								SendCommand(ch, 769, ioMsg);
							}

							byte[] ioMsg = P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds[0]);
							if (SendCommand(ch, 768, ioMsg)) {
								Tools.Log_2.Print(2, logPrefix + "-------- start audio stream again success --------");
								return;
							}
						} else {
							ClearAudioBuffer(ch);
							if (bStart) {
								byte[] ioMsg = P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds[ch]);
								SendCommand(ch, 769, ioMsg);
							}

							byte[] ioMsg = P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds[ch]);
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
			
			// With async the request runs on a new thread, so the return value says nothing about
			// the device's answer.
			if (async) {
				(new Thread(runnable)).start();
			} else {
				runnable.run();
			}
			
			return true;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return false;
	}
	
	/**
	 * The second argument is forwarded as the async flag, with bStart true.
	 */
	public boolean RequestVideoLiveStreamAgain(final int ch, final boolean async) {

		try {
			return RequestVideoLiveStreamAgain(ch, true, async);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return false;
	}
	
	/**
	 * Clears the slot's video buffers, optionally sends 767, then 511, both with the slot's
	 * channel handle as payload and both in SendCommand's always-sent list. Returns true once the
	 * work is started or done.
	 */
	public boolean RequestVideoLiveStreamAgain(final int ch, final boolean bStart, final boolean async) {

		try {

			Runnable runnable = new Runnable() {
				public void run() {

					try {
						ClearVideoBuffer(ch);

						if (bStart) {
							byte[] ioMsg = P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds[ch]);
							SendCommand(ch, 767, ioMsg);
						}

						byte[] ioMsg = P2PCommand.SMsgAVIoctrlAVStream.parseContent(channelIds[ch]);
						if (SendCommand(ch, 511, ioMsg)) {
							byte [] aVIChannel = P2PCommand.Packet.intToByteArray_Little(channelIds[ch]);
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
				(new Thread(runnable)).start();
			} else {
				runnable.run();
			}

			return true;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}

		return false;
	}
	
	/**
	 * Returns false and does nothing when an open session already uses the same UID, account and
	 * password. Otherwise the new values, with the first argument as the UID, are stored before
	 * the reconnect thread starts.
	 */
	public boolean Reset(String logPrefix, String userName, String password) {

		try {
			if (sessionId >= 0 && channelIds[0] >= 0 && this.logPrefix.equals(logPrefix)
					&& this.userName.equals(userName) && this.password.equals(password)) {
				return false;
			}
			
			this.logPrefix = logPrefix;
			this.userName = userName;
			this.password = password;
			
			// The reconnect runs on a background thread, so true only means it was started. The
			// steps are Stop, then connect, then Start. connectSession receives slotCount - 1,
			// which is 1.
			new Tools.SafeThread(Tools.GetFunctionName(new Object() {
			}.getClass())) {
				
				@Override
				public void Processor() {
					
					// Stop releases the old session before connectSession replaces the slot
					// arrays.
					Stop();
					connectSession(P2PTunnel.this.logPrefix, slotCount - 1, P2PTunnel.this.userName, P2PTunnel.this.password, timeoutMs);
					Start();
					
				}
				
			}.start();

			return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}

		return false;
	}

	/**
	 * Zeroes the counters read by GetAudioPKCount and GetFailAudioPKCount.
	 */
	public void ResetAudioPKCount() {
		audioPKCount = 0;
		audioFailCount = 0;
	}

	/**
	 * Up to three send tries.
	 */
	public boolean SendCommand(int ch, final int cmdId, final byte[] sendData) {

		return SendCommand(ch, cmdId, sendData, 3);
	}
	
	/**
	 * Sends one control message on a slot, retrying up to count times, clamped to 1 to 3. For most
	 * ids a failure returns false and the two session-ending codes release the session. With a
	 * command callback bound, a success also starts a thread that reads reply type cmdId + 1 for
	 * up to 3000 ms, which passes it to the callback.
	 */
	public boolean SendCommand(final int ch, final int cmdId, final byte[] sendData, int count) {

		try {

			int _chn = 255;
			// Out-of-range slots fail before anything is sent.
			if (ch < 0 || ch >= channelIds.length) {
				return false;
			}

			if (ch >= 0 && ch < channelIds.length) {
				_chn = channelIds[ch];
			}

			// A closed session or slot, or a null payload, fails without sending.
			if (sessionId < 0 || _chn < 0 || sendData == null) {
				return false;
			}
			
			// 0 or less becomes 1 and above 3 becomes 3, e.g. SetArm_DisArmSchedule's 3000 gives 3
			// tries.
			if (count <= 0) {
				count = 1;
			} else if (count > 3) {
				count = 3;
			}
			
			int _ret = -20000;
			for (int i = 0; i < count; i++) {
				
				// Re-checked each try, since another thread can release the session between tries.
				if (sessionId < 0 || channelIds[ch] < 0) {
					break;
				}
				_ret = AVAPIs.avSendIOCtrl(_chn, cmdId, sendData, sendData.length);
				Tools.Log_2.Print(0, "SendCommand avSendIOCtrl -> cmd : " + cmdId + "; _ret : " + _ret);

				// -20021 gets one resend after 100 ms within the same try.
				if (_ret == -20021) {
					Thread.sleep(100);
					_ret = AVAPIs.avSendIOCtrl(_chn, cmdId, sendData, sendData.length);
					Tools.Log_2.Print(0, "Resend avSendIOCtrl -> cmd : " + cmdId + "; _ret : " + _ret);
				}

				if (_ret >= 0) {
					break;
				} else {
					// 5 ms between failed tries.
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

			// Negative codes other than -20021 fail the call.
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

			// The reader thread's result is ignored; the callback receives what GetCommand reads.
			if (commandCallback != null) {
				new Thread(new Runnable() {
					public void run() {

						try {
							byte[] rbuff = new byte[2048];
							GetCommand(ch, cmdId + 1, rbuff, 3000);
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

	/**
	 * Uses a 1024-byte reply buffer.
	 */
	public byte[] SendCommandAndWaitResp(int ch, int cmdId, byte[] sendData, int nTimeoutMs) {
		try {
			return SendCommandAndWaitResp(ch, cmdId, sendData, 1024, nTimeoutMs);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		
		return null;
	}

    /**
     * The send and the wait run under a lock on channelIds, so two exchanges through this method
     * do not interleave. The reply buffer is len zero-filled bytes and is returned whole, however
     * many bytes arrived. timeoutSec goes to GetCommand as milliseconds.
     */
    public byte[] SendCommandAndWaitResp(int channel, int type, byte[] data, int len, int timeoutSec) {
        try {
            synchronized (channelIds) {
                if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0
                        && SendCommand(channel, type, data, 3)) {
                    // Allocated fresh for each call, so the caller owns the returned array.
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

    /**
     * Sends 1096 with the one-byte flagBuffer, two tries at most. Returns true whenever a session
     * exists, since 1096 is in SendCommand's always-sent list and the send result is not read.
     */
    public boolean SendKeepAliveCMD() {
        try {
            if (sessionId >= 0) {
                SendCommand(0, 1096, flagBuffer, 2);
                Tools.Log_2.Print(0, logPrefix + " SendKeepAliveCMD");
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        return false;
    }

    /**
     * Builds the 48-byte sensor record: id little endian at 0, name bytes from 4, then type,
     * status, push alarm, battery, siren, health type and scene-affect bytes at 20 to 26. Null
     * gives an all-zero record, which callers use for its length. A missing name throws and null
     * is returned.
     */
    public byte[] SensorToByte(JSONObject cmObj) {
        try {
            byte[] buf = new byte[0 + 48];
            if (cmObj != null) {
                byte[] id = P2PCommand.Packet.intToByteArray_Little(cmObj.optInt("id", -1));
                String name = cmObj.optString("name", null);
                System.arraycopy(id, 0, buf, 0, id.length);
                // A name over 16 bytes runs into bytes 20 onwards, which the field writes below
                // then replace; over 44 bytes the copy throws.
                System.arraycopy(name.getBytes(), 0, buf, 4, name.getBytes().length);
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
            this.avSingleMode = status;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Resets the video, audio, first and sync timestamps to -1, so the next frames start a new
     * timeline. StartStream and StopStream call it with the current value only for this reset.
     */
    @Override
    public boolean SetAVSync(boolean status) {
        try {
            this.avSync = status;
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

    /**
     * intervalMs sets how often, while sync is on, VideoThread clears the buffers; ImmedSync false
     * starts that timer from the first frame handled.
     */
    public boolean SetAVSync(boolean status, long intervalMs, boolean ImmedSync) {
        try {
            this.SetAVSync(status);
            avSyncFlag = ImmedSync;
            _AVSyncInterval = intervalMs;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return true;
    }

    /**
     * Sends 4128 with a one-byte payload built from value and reports whether a 4129 reply came.
     */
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

    /**
     * Sends 4152 without waiting for a reply. timeoutMs is passed as the try count, so it is
     * clamped to 3 tries. Returns true even when the send fails; false only if an exception
     * escapes.
     */
    public boolean SetArm_DisArmSchedule(byte[] TimerData) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            this.SendCommand(0, 4152, TimerData, this.timeoutMs);
            return true;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
            Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
            return false;
        }
    }

    /**
     * active true sends 768, false 769. In A/V single mode the payload names slot 0's handle while
     * the command goes on the given channel. Both ids are in SendCommand's always-sent list, so
     * the result is true whenever the slot is open and a session exists.
     */
    public boolean SetAudio(int channel, boolean active) {
        try {
            int type = (active) ? 768 : 769;
            if (this.avSingleMode) {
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

    /**
     * Passes the value straight to avClientSetMaxBufSize under the instance lock; initLibs sets
     * 524288 at startup.
     */
    public void SetBufferSize(int MaxBufferCount) {
        try {
            synchronized (this) {
                AVAPIs.avClientSetMaxBufSize(MaxBufferCount);
                Tools.Log_2.Print(2, logPrefix + " SetBufferSize : " + MaxBufferCount);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Sends 4184 with the value and reports only whether a 4185 reply came.
     */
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

    /**
     * Sends 1072 with the slot's channel handle and value; returns the little-endian int at byte 4
     * of the reply, or -1.
     */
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
                    return res.b;
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Same as SetDeviceAlarm with command 1088 and the 1089 reply.
     */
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
                    return res.b;
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    public void SetDropFrameEnable(boolean enable) {
        try {
            this.dropFrameEnabled = enable;
            Tools.Log_2.Print(0, logPrefix + " SetDropFrameEnable : " + this.dropFrameEnabled);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }

    /**
     * Sends 4132 with the payload built from data; the reply buffer is sized like the request.
     */
    public boolean SetEventRecordingTime(byte[] data, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] param = P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp.parseContent(data);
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

    /**
     * Takes effect at the next window; must not be 0, since VideoThread divides by it.
     */
    public void SetFPSCalcInterval(int intervalMs) {
        this.fpsCalcInterval = intervalMs;
    }

    /**
     * Read by connect before each connect try.
     */
    public void SetForceRLYMode(boolean enable) {
        this.forceRelayMode = enable;
    }

    /**
     * Waits tm2 ms for the 897 reply and returns whether byte 5 is positive; tm1 is not used.
     */
    public boolean SetFormatStorage(int channel, int tm1, int tm2) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0) {
                byte[] buf = P2PCommand.SMsgAVIoctrlFormatExtStorageReq.parseContent(this.channelIds[channel]);
                byte[] resBuf = SendCommandAndWaitResp(channel, 896, buf, tm2);
                if (resBuf != null) {
                    P2PCommand.SMsgAVIoctrlFormatExtStorageResp res = new P2PCommand.SMsgAVIoctrlFormatExtStorageResp();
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

    /**
     * On a 1031 reply the slot's buffers are cleared, then bytes 0 and 1 become rx_status and
     * tx_status and the ints at 4 and 8 the two versions.
     */
    public JSONObject SetFwUpgradeCtrl(int channel, byte flag, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0) {
                JSONObject json = new JSONObject();
                byte[] buf = P2PCommand.SMsgAVIoctrlFwUpgradeCtrlReq.parseContent(channelIds[channel], flag);
                byte[] resBuf = SendCommandAndWaitResp(channel, 1030, buf, tm);
                if (resBuf != null) {
                    this.ClearAllBuffer(channel);
                    P2PCommand.SMsgAVIoctrlFwUpgradeCtrlResp res = new P2PCommand.SMsgAVIoctrlFwUpgradeCtrlResp();
                    res.a = resBuf[0];
                    res.b = resBuf[1];
                    res.e = P2PCommand.Packet.byteArrayToInt_Little(resBuf, 4);
                    res.f = P2PCommand.Packet.byteArrayToInt_Little(resBuf, 8);
                    json.put("rx_status", res.a);
                    json.put("tx_status", res.b);
                    json.put("rx_version", res.e);
                    json.put("tx_version", res.f);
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

    /**
     * A bound callback receives every reply GetCommand reads and makes SendCommand start a reader
     * after each success; null turns both off.
     */
    public void SetGetCommandCallback(ICommandCallback callback) {
        this.commandCallback = callback;
    }

    /**
     * Sends a copy of dataBytes as 4140 with two tries and no wait; tm is not used and the result
     * is always true.
     */
    public boolean SetLiveViewTimeOut(byte[] dataBytes, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));
            SendCommand(0, 4140, dataBytes.clone(), 2);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return true;
    }

    /**
     * Sends 4197 with the slot number and level and returns true on any 4198 reply; the decoded
     * ints are not used.
     */
    public boolean SetMDStatus(int channel, int level, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < this.channelIds.length && channelIds[channel] >= 0) {
                byte[] buf = P2PCommand.SMsgAVIoctrlSetIsMD_EnableReq.parseContent(channel, level);
                byte[] resBuf = SendCommandAndWaitResp(channel, 4197, buf, tm);
                if (resBuf != null) {
                    P2PCommand.SMsgAVIoctrlSetIsMD_EnableResp res = new P2PCommand.SMsgAVIoctrlSetIsMD_EnableResp();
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

    /**
     * Returns byte 0 of the 805 reply as a signed value.
     */
    public int SetMoitionDetectMode(int channel, int mode, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < this.channelIds.length && channelIds[channel] >= 0) {
                byte[] byteBuf = P2PCommand.SMsgAVIoctrlSetMotionDetectReq.parseContent(channelIds[channel], mode);
                byte[] resBuf = SendCommandAndWaitResp(channel, 804, byteBuf, tm);
                if (resBuf != null) {
                    P2PCommand.SMsgAVIoctrlSetMotionDetectResp obj = new P2PCommand.SMsgAVIoctrlSetMotionDetectResp();
                    obj.a = resBuf[0];
                    Tools.Log_2.Print(2, logPrefix + " SetMoitionDetectMode  : " + obj.a);
                    return obj.a;
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Sends 1046 with the slot's channel handle and mode; returns the little-endian int at byte 4
     * of the reply.
     */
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
                    return res.b;
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Sends 4201 with the slot number and level; true on any 4202 reply.
     */
    public boolean SetPIRStatus(int channel, int level, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0) {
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

    /**
     * Sends 4097 with direction, rate and channel cast to bytes plus three zero bytes; value is
     * not sent. 4097 is not in SendCommand's always-sent list, so a failed send returns false.
     */
    public boolean SetPTZ(int channel, int direction, int rate, int value) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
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

    /**
     * One-byte id, only its low 8 bits, with the raw 64-byte 4147 reply returned, or null.
     */
    public byte[] SetPairCamera(int pictureId, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));
            byte[] buf = new byte[1];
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

    /**
     * Sends old and new password with 818 and reports only whether an 819 reply came; the password
     * stored for opening channels is not updated.
     */
    public boolean SetPassword(int channel, String oldPwd, String newPwd, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));
            if (channel >= 0 && channel < channelIds.length && channelIds[channel] >= 0) {
                byte[] buf = P2PCommand.SMsgAVIoctrlSetPasswdReq.parseContent(oldPwd, newPwd);
                byte[] resBuf = SendCommandAndWaitResp(channel, 818, buf, tm);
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

    /**
     * Writes the layout GetPirSchedule reads: camera from the first entry at byte 0, then for
     * entry i byte i of each 7-byte row from 1. Needs seven entries; fewer throws. Sends with 4128
     * and returns true whatever happens.
     */
    public boolean SetPirSchedule(int channel, int type, JSONArray scheduleObj, int tm) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));
            byte[] buf = new byte[36];
            buf[0] = (byte) Integer.parseInt(scheduleObj.getJSONObject(0).get("Camera").toString());
            for (int i = 0; i < 7; i++) {
                buf[1 + i] = (byte) Integer.parseInt(scheduleObj.getJSONObject(i).get("week").toString());
                buf[8 + i] = (byte) Integer.parseInt(scheduleObj.getJSONObject(i).get("StartDateHour").toString());
                buf[15 + i] = (byte) Integer.parseInt(scheduleObj.getJSONObject(i).get("StartDateMinute").toString());
                buf[22 + i] = (byte) Integer.parseInt(scheduleObj.getJSONObject(i).get("EndDateHour").toString());
                buf[29 + i] = (byte) Integer.parseInt(scheduleObj.getJSONObject(i).get("EndDateMinute").toString());
            }
            SendCommandAndWaitResp(0, 4128, buf, 36, tm);
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return true;
    }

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
		try {
			Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));
			int result = 0;
			
			// The bit rate is packed with longToByteArray_Little; a 4-byte buffer takes the 4165
			// reply, and only its arrival is checked.
			byte[] ret = SendCommandAndWaitResp(0, 4164, 
												P2PCommand.Packet.longToByteArray_Little(bitRate), 
												4, 
												timeOut);
			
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
		
			if(channel < 0 || channel >= channelIds.length || channelIds[channel] < 0) {
				Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
				return -1;
			}
			
			// Payload carries the slot's channel handle and the mode; the reply is decoded as in
			// GetRECaudiogMode, byte 0 positive meaning 1.
			byte ret[] = SendCommandAndWaitResp(channel, 4190, P2PCommand.SMsgAVIoctrlSetRECaudioReq.parseContent(channelIds[channel] , audioMode), timeOut);
			if(ret != null) {
				P2PCommand.SMsgAVIoctrlGetRECaudioResp getRECaudioResp = new P2PCommand.SMsgAVIoctrlGetRECaudioResp();
				getRECaudioResp.RecDisableAudio = ret[0];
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
			
			// Same command id, 1050, as GetRecordingDuration; here the int at byte 4 of the 1051
			// reply is returned, while the getter reads one byte at the slot's position.
			byte ret[] = SendCommandAndWaitResp(channel, 1050, 
												P2PCommand.SMsgAVIoctrlSetRecordingDurationReq.parseContent(channelIds[channel] , duration), 
												timeOut);
			if(ret != null) {
				P2PCommand.SMsgAVIoctrlSetRecordingDurationResp setRecordingDurationResp = new P2PCommand.SMsgAVIoctrlSetRecordingDurationResp();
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
			
			// Sends 1060 with the slot's channel handle and value; returns the int at byte 4 of
			// the 1061 reply.
			byte ret[] = SendCommandAndWaitResp(channel, 1060, 
												P2PCommand.SMsgAVIoctrlSetRecordingSetupReq.parseContent(channelIds[channel] , enable), 
												timeOut);
			if(ret != null) {
				P2PCommand.SMsgAVIoctrlSetRecordingSetupResp setRecordingSetupResp = new P2PCommand.SMsgAVIoctrlSetRecordingSetupResp();
				setRecordingSetupResp.flag = P2PCommand.Packet.byteArrayToInt_Little(ret, 0);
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
			
			// Sends 784 with the slot's channel handle and mode; returns byte 0 of the 785 reply
			// as a signed value.
			byte ret[] = SendCommandAndWaitResp(channel, 784, 
											P2PCommand.SMsgAVIoctrlSetRecordReq.parseContent(channelIds[channel] , mode), 
											timeOut);
			if(ret != null) {
				P2PCommand.SMsgAVIoctrlSetRecordResp SetRecordResp = new P2PCommand.SMsgAVIoctrlSetRecordResp();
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
			
			// Sends 1066 with the slot's channel handle and resolution; returns the int at byte 4
			// of the 1067 reply.
			byte ret[] = SendCommandAndWaitResp(channel, 1066, 
												P2PCommand.SMsgAVIoctrlSetResolutionReq.parseContent(channelIds[channel] , resolution), 
												timeOut);
			if(ret != null) {
				P2PCommand.SMsgAVIoctrlSetResolutionResp setResolutionResp = new P2PCommand.SMsgAVIoctrlSetResolutionResp();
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
			// An id of 0 or less, including a missing id, is refused before anything is sent.
			int roomId = roomInformation.optInt("id", -1);

			// A missing sensors array makes the length read below throw, giving false.
			JSONArray roomSensorsId = roomInformation.optJSONArray("sensors");
			if (roomId <= 0) {
				return false;
			}
			else {
				// A missing name also throws; a UTF-8 name over 64 bytes spills into the count at
				// 68, which is then written over it.
				String roomName = roomInformation.optString("name", null);
				int sensorCount = roomSensorsId.length();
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
				byte[] tmp = P2PCommand.Packet.intToByteArray_Little(roomId);
				
	            byte[] roomNamebuf = roomName.getBytes("UTF-8");
	            
	            System.arraycopy(tmp, 0, contentBuf, 0, 4);						// room id;   start : 0 
	            System.arraycopy(roomNamebuf, 0, contentBuf, 4, roomNamebuf.length);	// room name; start : 4
	            
	            tmp = P2PCommand.Packet.intToByteArray_Little(sensorCount);
	            System.arraycopy(tmp, 0, contentBuf, 68, 4);					// sensor count;start : 68
	            
	            // Only positive ids are packed, back to back from byte 72, 4 little-endian bytes
	            // each; e.g. ids [3, 0, 7] put 3 at 72 and 7 at 76.
	            for (int i = 0; i < roomSensorsId.length(); i++) {
	            	int sensorId = roomSensorsId.optInt(i, 0);
	            	if (sensorId > 0) {
	            		tmp = P2PCommand.Packet.intToByteArray_Little(sensorId);
						System.arraycopy(tmp, 0, contentBuf, index, 4);
	
						index += 4;
	            	}
                    
	            }
				
	            // Sent on channel 0 as 1552 with roomIdx; only the reply's arrival is checked.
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
			// Returns false when the object has no sensors array.
			if (sceneDetail == null) {
				return false;
			}
			
			for (int i = 0; i < sceneDetail.length(); i++) {
				JSONObject sensorIndex = sceneDetail.getJSONObject(i);
				
				// sensorInformation ==> JSON object to byte array
				byte[] sensorInformation = this.SensorToByte(sensorIndex);
				
				// buffer sized for all sensors of the scene
				if (contentBuf == null) {
					contentBuf = new byte[sceneDetail.length() * sensorInformation.length];
				}
				// Record i goes at i * 48, e.g. 3 sensors give a 144-byte block.
				System.arraycopy(sensorInformation, 0, contentBuf, i * sensorInformation.length, sensorInformation.length);
			}
						
			// Sends 1568 with the scene index, scene id, sensor count, a zero byte, 0x0a (10) and
			// the block length. With an empty sensors array the block stays null, its length
			// throws and false is returned.
			byte ret[] = SendCommandAndWaitResp(0, 1568,
								P2PCommand.SMsgAVIoctrlSetEditSceneReq.parseContent(sceneIdx, 
																					sceneInformation.optInt("id", -1),
																					sceneDetail.length(),
																					(byte)0x00,
																					0x0a, 
																					contentBuf.length, 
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
						
			int scene					= sceneInformation.optInt("id", -1);
			String sceneName			= sceneInformation.optString("name", "none");
			
			// The name goes in a 256-byte field in the platform's default charset; a missing name
			// is sent as "none", and over 256 bytes the copy throws.
			byte[] szSceneName			= new byte[256];
			
			System.arraycopy(sceneName.getBytes(), 0, szSceneName, 0, sceneName.getBytes().length);
			
			// Sends 1566 with the scene id and name and a 2048-byte reply buffer.
			byte ret[] = SendCommandAndWaitResp(0, 1566,
								P2PCommand.SMsgAVIoctrlSetEditSceneHeadReq.parseContent(scene,
																						szSceneName), 
																						2048, 
								timeOut);
			
			// A response is followed by the detail request with the scene's sensors, and true is
			// returned whatever that request returns. With no response, the method falls through
			// to false.
			if (ret != null) {
				Tools.Log_2.Print(2, logPrefix + " edit scene :  " + sceneName + " SUCCESS");
				this.SetSceneDetail(sceneIdx, sceneInformation, timeOut);
				return true;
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

			int 		nSensorId		= sensorInformation.optInt("id", -1);

			// An id of 0 or less, including a missing id, is refused before anything is sent.
			if (nSensorId <= 0) {
				return false;
			}
			else {
				byte[]		sensorBuf		= this.SensorToByte(sensorInformation);
				
				// Sends the 48-byte record from SensorToByte as 1540 with the sensor index; a null
				// record from a missing name is passed on as is.
				if (SendCommandAndWaitResp(0, 1540,
									P2PCommand.SMsgAVIoctrlSetEditSensorReq.parseContent(sensorIdx,
																		sensorBuf), 
									timeOut) == null) {
					Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
					return false;
				}
				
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
				
				// On a reply the slot's buffers are all cleared before the int at byte 0 is
				// returned.
				ClearAllBuffer(channel);
				
				P2PCommand.SMsgAVIoctrlSetStreamCtrlResp setStreamCtrlResp = new P2PCommand.SMsgAVIoctrlSetStreamCtrlResp();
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
			// Uses data channel 1.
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
			
			// The same payload, built from dataChannel, goes with every command this method sends.
			byte ioCtrlBuf[] = P2PCommand.SMsgAVIoctrlAVStream.parseContent(dataChannel);
			
			// Start and stop both run under the instance lock. This keeps talkChannel and
			// talkSessionId changing together, and concurrent talk calls on the same object run one
			// after another.
			synchronized (this) {
				if (talk == true) {
					Tools.Log_2.Print(1, "Try to start talking service around " + timeout + " seconds");
					int[] servType = new int[1];
					servType[0] = 1;
					// 849, the command the teardown sends, goes before 848; both are in
					// SendCommand's always-sent list, so their results are not checked.
					SendCommand(sessionChannel, 849, ioCtrlBuf);
					SendCommand(sessionChannel, 848, ioCtrlBuf);
					
					result = true;
														
					// start the AV server for the talk channel
					talkSessionId = sessionId;
					// The returned index becomes talkChannel. A negative one is stored too, so
					// IsTalking stays false and the teardown below skips its cleanup.
					talkChannel = AVAPIs.avServStart(talkSessionId, null, null, timeout, 60, dataChannel);
					if (talkChannel >= 0) {
						// Resend size 1024 * 1024 = 1048576.
						AVAPIs.avServSetResendSize(talkChannel, 1024 * 1024);
						AVAPIs.avServResetBuffer(talkChannel, 2, 500);
						
						// Starts capture only when no capture thread already runs.
						startTalking();
						
						Tools.Log_2.Print(1, "Set talking : On ");
					}
					else {
						Tools.Log_2.Print(4, "Start talking service fail : " + Tools.GetAVAPIErrorDescription(talkChannel));
						
						result = false;
					}
					
				}
				
				
				
				// A failed start falls into this teardown, which then logs the forced stop.
				if (talk == false || result == false) {
					// Teardown order: send 849 to the device, stop the server, exit on the saved
					// talkSessionId, then reset both fields to -1 so a repeated stop does nothing.
					if (talkChannel >= 0 ) {
						SendCommand(sessionChannel, 849, ioCtrlBuf);
						AVAPIs.avServStop(talkChannel); 
						AVAPIs.avServExit(talkSessionId, dataChannel);
						talkSessionId = -1;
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
			
			// Same sequence as SetTalkingEx; only the capture thread differs.
			byte ioCtrlBuf[] = P2PCommand.SMsgAVIoctrlAVStream.parseContent(dataChannel);
			
			synchronized (this) {
				if (talk == true) {
					Tools.Log_2.Print(1, "Try to start talking service around " + timeout + " seconds");
					int[] servType = new int[1];
					servType[0] = 1;
					SendCommand(sessionChannel, 849, ioCtrlBuf);
					SendCommand(sessionChannel, 848, ioCtrlBuf);
													
					// start the AV server for the talk channel
					talkSessionId = sessionId;
					talkChannel = AVAPIs.avServStart(talkSessionId, null, null, timeout, 60, dataChannel);
					if (talkChannel >= 0) {
						AVAPIs.avServSetResendSize(talkChannel, 1024 * 1024);
						AVAPIs.avServResetBuffer(talkChannel, 2, 500);
						
						// logLevel0 is passed on but not used by startTalkingWithLog.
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
						AVAPIs.avServExit(talkSessionId, dataChannel);
						talkSessionId = -1;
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

					// Unlike SetTalkingEx, 849 is not sent before 848, and the server starts with
					// 0 in place of 60; capture runs through startLevelMonitor, which also updates
					// audioVolume.
					SendCommand(sessionChannel, 848, ioCtrlBuf);
					
					result = true;
														
					// start the AV server for the talk channel
					talkSessionId = sessionId;
					talkChannel = AVAPIs.avServStart(talkSessionId, null, null, timeout, 0, dataChannel);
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
						AVAPIs.avServExit(talkSessionId, dataChannel);
						talkSessionId = -1;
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
			// Uses data channel 1.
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
			// Request built with 268 as its size field, then the value, GMT offset and zone bytes;
			// sent as 944 with a reply buffer sized like the request.
			byte ioCtrlBuf[] = P2PCommand.SMsgAVIoctrlTimeZone.parseContent(268, channel, gmtTime, zone);
			
			ret = SendCommandAndWaitResp(0, 944, ioCtrlBuf, ioCtrlBuf.length, timeout);
			if(ret != null) {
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
			
			// Sends 1062 with the slot's channel handle and brightness; returns the int at byte 4
			// of the 1063 reply.
			byte ret[] = SendCommandAndWaitResp(channel, 1062, 
												P2PCommand.SMsgAVIoctrlSetBrightnessReq.parseContent(channelIds[channel] , brightness), 
												timeout);
			if(ret != null) {
				P2PCommand.SMsgAVIoctrlSetBrightnessResp setBrightnessResp = new P2PCommand.SMsgAVIoctrlSetBrightnessResp();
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
			// Read on every pass of VideoThread, so a change applies to the stream already
			// running; 0 turns holding off.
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
			
			// Sends 864 with the slot's channel handle and type; returns byte 4 of the 865 reply
			// as a signed value.
			byte ret[] = SendCommandAndWaitResp(channel, 864, 
												P2PCommand.SMsgAVIoctrlSetEnvironmentReq.parseContent(channelIds[channel] , enviroment_type), 
												timeOut);
			if(ret != null) {
				P2PCommand.SMsgAVIoctrlSetEnvironmentResp setEnvironmentResp = new P2PCommand.SMsgAVIoctrlSetEnvironmentResp();
				setEnvironmentResp.flag = P2PCommand.Packet.byteArrayToInt_Little(ret, 0);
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
			
			// Sends 880 with the slot's channel handle and flip type; returns byte 5 of the 881
			// reply, decoded as in GetVideoFlipMode.
			byte ret[] = SendCommandAndWaitResp(channel, 880, 
												P2PCommand.SMsgAVIoctrlSetVideoModeReq.parseContent(channelIds[channel] , flip_type), 
												timeOut);
			if(ret != null) {
				P2PCommand.SMsgAVIoctrlGetVideoModeResp videoModeResp = new P2PCommand.SMsgAVIoctrlGetVideoModeResp();
				videoModeResp.flag = P2PCommand.Packet.byteArrayToInt_Little(ret, 0);
				videoModeResp.mode = ret[5];
				
				Tools.Log_2.Print(2, logPrefix + " Get video flip mode  : " + videoModeResp.mode);

				result = videoModeResp.mode;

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
			// The argument is stored in forceDecode. The method returns true even if the log call
			// throws.
			forceDecode = forceFiDecode;
			Tools.Log_2.Print(0, logPrefix + " SetVideoForceDecode : " + forceDecode);
		}
		catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		
		return true;
	}

    public int SetVideoOut(int index, int parameter, int timeout) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (index >= 0 && index < channelIds.length && channelIds[index] >= 0) {
                // Sends 1076 with the slot's channel handle and parameter; returns the int at byte
                // 4 of the 1077 reply.
                byte[] b = SendCommandAndWaitResp(index, 1076, P2PCommand.SMsgAVIoctrlSetVideoOutReq.parseContent(channelIds[index], parameter), timeout);
                if (b != null) {
                    P2PCommand.SMsgAVIoctrlSetVideoOutResp resp = new P2PCommand.SMsgAVIoctrlSetVideoOutResp();
                    resp.a = P2PCommand.Packet.byteArrayToInt_Little(b, 0);
                    resp.b = P2PCommand.Packet.byteArrayToInt_Little(b, 4);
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
            // Same seven-byte decoding as GetWeekSchedule, applied to the 4169 reply.
            byte[] b = SendCommandAndWaitResp(0, 4168, P2PCommand.SMsgAVIoctrlWeekSchedule.parseContent((byte) day, content), 512, timeout);
            if (b != null) {
                P2PCommand.SMsgAVIoctrlWeekSchedule sched = new P2PCommand.SMsgAVIoctrlWeekSchedule();
                sched.buffer = b;
                r = new JSONObject();
                r.put("Sun", sched.buffer[1]);
                r.put("Mon", sched.buffer[2]);
                r.put("Tue", sched.buffer[3]);
                r.put("Wed", sched.buffer[4]);
                r.put("Thu", sched.buffer[5]);
                r.put("Fri", sched.buffer[6]);
                r.put("Sat", sched.buffer[7]);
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
            // SSID and password go as default-charset bytes, mode and share flag as bytes; success
            // is any 835 reply.
            byte[] b = SendCommandAndWaitResp(0, 834, P2PCommand.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), password.getBytes(), (byte) mode, (byte) shareFlag), timeout);
            if (b != null) {
                Tools.Log_2.Print(2, logPrefix + " set wifi to : " + ssid);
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

    /**
     * Up to three connect attempts back to back, with no delay. A call made while another connect
     * runs fails all three at once, since connect returns false while connecting is set.
     */
    @Override
    public boolean Start() {
        boolean r = false;
        try {
            int i = 0;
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

    public boolean Start(boolean keepAlive) {
        boolean r = false;
        try {
            // Stored before connecting so connect starts keep-alive after success.
            keepAliveEnabled = keepAlive;
            r = this.Start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return r;
    }

    /**
     * Starts one polling thread unless one exists or no callback is bound. Every millisecond it
     * reads each open slot with a 30 ms wait and hands any reply to the callback, until
     * StopAllCommandCallback nulls callbackThread.
     */
    public void StartAllCommandCallback() {
        try {
            if (commandCallback == null)
                return;
            if (callbackThread != null)
                return;
            callbackThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            if (callbackThread != null) {
                                try {
                                    Thread.sleep(1);
                                    for (int ch = 0; ch < channelIds.length; ch++) {
                                        if (channelIds[ch] >= 0) {
                                            int[] avIOCtrlMsgType = new int[]{-1};
                                            byte[] data = new byte[2048];
                                            // A fresh 2048-byte buffer per read, so the callback
                                            // can keep the array it receives.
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

    /**
     * Sends 794 with index + secondEnd, 16 and the start time; the int at byte 4 of the reply is
     * the device's playback index. For a non-negative index, A/V single mode is cleared,
     * avClientStart2 is tried up to three times at 300 ms intervals into currentChannel, and
     * stream threads start. Returns channel and duration, with 1000 when the device gives 0 or
     * less.
     */
    public JSONObject StartPlayback(int index, long timeStart, int secondEnd, int timeout) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object().getClass()));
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
                    // Cleared before the start so the stream threads read the playback slot.
                    SetAVSingleMode(false); // the recording streams on the playback channel, not on channel 0
                    for (int retry = 0; retry < 3; retry++) {
                        if (!playbackActive)
                            break;
                        Thread.sleep(300);
                        // Wait argument timeout / 1000 + 1, e.g. 5000 gives 6.
                        channelIds[currentChannel] = AVAPIs.avClientStart2(sessionId, userName, password, timeout / 1000 + 1, new int[]{-1}, playIndex, resendFlag);
                        if (channelIds[currentChannel] >= 0)
                            break;
                    }
                    // The stream threads report as index and read currentChannel.
                    if (channelIds[currentChannel] >= 0 && StartStreamThread(index, currentChannel)) {
                        if (duration <= 0)
                            duration = 1000;
                        r.put("channel", currentChannel);
                        r.put("duration", duration);
                        // Resets the timestamps with sync off for playback.
                        SetAVSync(false);
                        Tools.Log_2.Print(2, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + " SUCCESS --> ch " + currentChannel + "[" + channelIds[currentChannel] + "] / " + duration);
                        return r;
                    }
                }
                Tools.Log_2.Print(4, logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + " FAIL : " + Tools.GetAVAPIErrorDescription(channelIds[currentChannel]));
                // The slot is set to the device's index before ClosePlaybackChannel, so that call
                // sees a non-negative entry and exits and stops it.
                channelIds[currentChannel] = playIndex;
                ClosePlaybackChannel(index, currentChannel);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return null;
    }

    /**
     * Same sequence as the long overload, with 1 as the third argument and the day as bytes. A
     * negative playback index is returned as the channel value instead of null.
     */
    public JSONObject StartPlayback(int index, P2PCommand.STimeDay timeStart, int secondEnd, int timeout) {
        try {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            byte[] b = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(index + secondEnd, 16, 1, timeStart.toByteArray());
            // Reads back the first two ints of the request just built, only for the log line.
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
                    SetAVSingleMode(false);
                    for (int retry = 0; retry < 3; retry++) {
                        if (!playbackActive)
                            break;
                        Thread.sleep(300);
                        channelIds[currentChannel] = AVAPIs.avClientStart2(sessionId, userName, password, timeout / 1000 + 1, new int[]{-1}, playIndex, resendFlag);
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
     * Same steps as the STimeDay overload of StartPlayback.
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
                    SetAVSingleMode(false);
                    for (int retry = 0; retry < 3; retry++) {
                        if (!playbackActive)
                            break;
                        Thread.sleep(300);
                        channelIds[currentChannel] = AVAPIs.avClientStart2(sessionId, userName, password, timeout / 1000 + 1, new int[]{-1}, playIndex, resendFlag);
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
            // Resets the buffers and sends the requests synchronously.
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

    /**
     * Returns true as soon as the slot holds a handle, before the background thread has requested
     * the streams; failures there are only logged. Does nothing new while a stream thread runs.
     * resetVideoBuffer becomes the requests' bStart and activeResetIFrameIndex their async flag.
     */
    @Override
    public boolean StartStream(final int index, final boolean resetVideoBuffer, final boolean activeResetIFrameIndex) {
        try {
            // In A/V-in-one mode only video is requested.
            if (avInOneStream) {
                return StartVideoStreamOnly(index, resetVideoBuffer);
            }
            if (sessionId < 0) {
                return false;
            } else if (channelIds[index] >= 0 && videoThread == null && audioThread == null) {
                // Stops the stream first, so its stop commands and status change happen before the
                // new start.
                if (resetVideoBuffer)
                    StopStream(index);
                StopStreamThread(index);
                Tools.Log_2.Print(2, logPrefix + " start stream ch : " + index + "[" + channelIds[index] + "]");
                new Tools.SafeThread(Tools.GetFunctionName(new Object().getClass())) {
                    @Override
                    public void Processor() {
                        int log_level = 4;
                        String log_message = "";
                        // ClearAllBuffer already covers the two calls after it.
                        ClearAllBuffer(index);
                        ClearAudioBuffer(index);
                        ClearVideoBuffer(index);
                        StringBuilder sb;
                        // Audio is requested only once the video request has been made.
                        if (!RequestVideoLiveStreamAgain(index, resetVideoBuffer, activeResetIFrameIndex)) {
                            log_message = " -------- request video stream FAIL --------";
                        } else if (!RequestAudioLiveStreamAgain(index, resetVideoBuffer, activeResetIFrameIndex)) {
                            log_message = " -------- request audio stream FAIL --------";
                        } else {
                            if (!StartStreamThread(index, index)) {
                                log_message = " -------- start stream thread FAIL --------";
                            } else {
                                // Called with its own value only to reset the timestamps before
                                // frames flow.
                                SetAVSync(GetAVSync());
                                setChannelStatus(index, ConnectStatus.Streaming);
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
            // Out-of-range indexes throw here and return false.
            if (channelIds[index] >= 0)
                return true;
            Tools.Log_2.Print(4, logPrefix + " ChannelID is Illegal : " + sessionId + "/" + index + " (" + channelIds[index] + ")");
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return false;
    }

    /**
     * Starts fresh receive threads for slot index, reporting as cid. Existing threads are stopped
     * first, at most five times. In A/V-in-one mode no audio thread starts. When a thread starts,
     * the audio callback is told the fixed PCM format: 16000 Hz, 1 channel, 8 bits.
     */
    public boolean StartStreamThread(int cid, int index) {
        boolean r = false;
        if (cid < 0)
            cid = index;
        try {
            for (int i = 0; audioThread != null || videoThread != null; i++) {
                StopStreamThread(index);
                if (i > 3) {
                    break;
                }
            }
            if (audioThread == null && !avInOneStream) {
                // 8000-byte audio buffer; the last argument is not used by the thread.
                audioThread = new AudioThread(this, cid, index, 8000, 500);
                audioThread.start();
                r = true;
            }
            if (videoThread == null) {
                videoThread = new VideoThread(this, cid, index);
                videoThread.start();
                r = true;
            }
            if (r && (audioCallback != null)) {
                audioCallback.OnProbeAudio(cid, "pcm_8bits", AUDIO_SAMPLE_RATE, AUDIO_CHANNELS, AUDIO_BITS, 8000);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
            r = false;
        }
        return r;
    }

    /**
     * Same as StartStream without the audio request; the video request always runs asynchronously.
     */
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
                        if (!RequestVideoLiveStreamAgain(index, resetVideoBuffer, true)) {
                            log_message = " -------- request video stream FAIL --------";
                        } else {
                            if (!StartStreamThread(index, index)) {
                                log_message = " -------- start stream thread FAIL --------";
                            } else {
                                setChannelStatus(index, ConnectStatus.Streaming);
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
	
	/**
	 * Releases the session when one exists; returns true unless an exception escapes.
	 */
	@Override
	public boolean Stop()
    {
    	try  
        { 
    		if (this.avIndex >= 0)
    		{
    			this.avIndex = -1;
    		}
    		
    		if (this.sessionId >= 0) {
    			this.Release();
    		}
    		return true;
        } 
        catch(Exception ex)  
        {
        	Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    	return false;
    }
	
	/**
	 * Nulls the thread field, which ends the polling loop, and unbinds the callback, so GetCommand
	 * and SendCommand stop delivering too. Then waits up to 100 ms and interrupts if still
	 * running.
	 */
	public void StopAllCommandCallback()
    {
        try 
		{
			if(this.callbackThread == null)
			{
				return ;
			}
			
			Thread thread = this.callbackThread;
			this.callbackThread = null;
			
			this.commandCallback = null;
			
			if(thread != null && thread.isAlive())
			{
				thread.join(100);
			}
			
			if(thread != null && thread.isAlive())
			{
				thread.interrupt();
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
    }
	

	/**
	 * Returns true at once when no stream thread runs. Otherwise clears playbackActive, which also
	 * cuts short a start still retrying, restores A/V single mode, stops the threads and sends 794
	 * with 1 as the second argument; only when that send succeeds is the playback slot closed.
	 * flag is not used.
	 */
	public boolean StopPlayback(int streamIndex, P2PCommand.STimeDay timeDay, int channel, int flag)
	{
		try
		{
			if (this.videoThread == null && this.audioThread == null)
			{
				return true;
			}
			Tools.Log_2.Print(2, this.logPrefix + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));
			this.playbackActive = false;
			this.SetAVSingleMode(true);
			// Both calls stop the same running threads; the second only clears streamIndex's
			// buffers.
			this.StopStreamThread(this.currentChannel);
			this.StopStreamThread(streamIndex);
			// A null day is sent as 16 zero bytes.
			if (this.SendCommand(streamIndex, 794,
					P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channel + streamIndex, 1, 0,
					timeDay != null ? timeDay.toByteArray() : new byte[16]), 3))
			{
				this.ClosePlaybackChannel(streamIndex, this.currentChannel);
				Tools.Log_2.Print(2, this.logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS");
				return true;
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, this.logPrefix + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}

	/**
	 * Same steps as StopPlayback.
	 */
	public boolean StopPlayback_NEW(int streamIndex, P2PCommand.STimeDay timeDay, int channel, int flag)
	{
		try
		{
			if (this.videoThread == null && this.audioThread == null)
			{
				return true;
			}
			Tools.Log_2.Print(2, this.logPrefix + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));
			this.playbackActive = false;
			this.SetAVSingleMode(true);
			this.StopStreamThread(this.currentChannel);
			this.StopStreamThread(streamIndex);
			if (this.SendCommand(streamIndex, 794,
					P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channel + streamIndex, 1, 0,
					timeDay != null ? timeDay.toByteArray() : new byte[16]), 3))
			{
				this.ClosePlaybackChannel(streamIndex, this.currentChannel);
				Tools.Log_2.Print(2, this.logPrefix + " " + Tools.GetFunctionName(new Object(){}.getClass()) + "  SUCCESS");
				return true;
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		Tools.Log_2.Print(4, this.logPrefix + " " + Tools.GetFunctionName(new Object(){}.getClass()) + "  FAIL");
		return false;
	}

	/**
	 * Acts only on a slot in Streaming state; other open slots return true untouched, and closed
	 * or out-of-range slots return false. Goes through IsAlive in its finally block, which can
	 * release the session.
	 */
	@Override
	public boolean StopStream(int streamIndex)
	{
		try
		{
			if (this.sessionId < 0 || streamIndex < 0)
			{
				return false;
			}
			if (!(this.sessionId < 0 || streamIndex < 0 || streamIndex >= this.channelIds.length || this.channelIds[streamIndex] < 0))
			{
				// Streaming is the highest state, so only live slots reach the stop commands.
				if (this.channelStates[streamIndex] >= ConnectStatus.Streaming)
				{
					Tools.Log_2.Print(2, this.logPrefix + " try stop stream thread : " + streamIndex);
					Tools.Log_2.Print(2, this.logPrefix + " try stop audio stream : " + streamIndex);
					// The audio stop command 769 is sent only when avSingleMode is false; the
					// video stop 767 is always sent.
					if (!this.avSingleMode)
					{
						this.SendCommand(streamIndex, 769, P2PCommand.SMsgAVIoctrlAVStream.parseContent(this.channelIds[0]));
					}
					Tools.Log_2.Print(2, this.logPrefix + " try stop video stream : " + streamIndex);
					// The video stop payload is the slot number, while the audio stop names slot
					// 0's handle.
					this.SendCommand(streamIndex, 767, P2PCommand.SMsgAVIoctrlAVStream.parseContent(streamIndex));
					this.SetAVSync(this.GetAVSync());
					this.StopStreamThread(streamIndex);
					Tools.Log_2.Print(2, this.logPrefix + " stop stream success : " + streamIndex);
				}
				return true;
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		finally
		{
			// report the stream state on every exit path
			this.setChannelStatus(streamIndex, this.IsAlive() ? ConnectStatus.Connected : ConnectStatus.Disconnect);
		}
		Tools.Log_2.Print(4, this.logPrefix + " stop stream  FAIL ~");
		return false;
	}

	/**
	 * Signals both threads by setting their loop indexes to -1, waits up to 100 ms for each,
	 * interrupts them, drops the references and clears streamIndex's buffers. The threads stopped
	 * are whichever are running, not those of streamIndex.
	 */
	public void StopStreamThread(int streamIndex)
	{
		try
		{
			if (this.videoThread == null && this.audioThread == null)
			{
				return;
			}
			if (this.videoThread != null)
			{
				// The video loop checks this field each pass, so this is what makes it return.
				this.videoThread.avIndex = -1;
				this.videoThread.join(100);
			}
			if (this.audioThread != null)
			{
				this.audioThread.streamIndex = -1;
				this.audioThread.join(100);
			}
			if (this.videoThread != null)
			{
				this.videoThread.interrupt();
			}
			if (this.audioThread != null)
			{
				this.audioThread.interrupt();
			}
			// Nulled even if a thread is still running, so a new thread can be started at once.
			this.videoThread = null;
			this.audioThread = null;
			this.ClearAllBuffer(streamIndex);
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	/**
	 * Sends 4136 with status, then keeps reading 7-byte 4137 reports and passes each to callback,
	 * until a read times out or byte 6 is 2. Returns true in both cases once the send succeeded; a
	 * null callback throws inside the loop and is caught per report.
	 */
	public boolean setFwUpdateStatus(byte status, AbstractObject.IFwUpdateCallback callback, int timeout)
	{
		try
		{
			Tools.Log_2.Print(2, this.logPrefix + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));
			if (this.SendCommand(0, 4136, new byte[]{status}, 2))
			{
				byte[] data = new byte[7];
				Tools.Log_2.Print(2, this.logPrefix + " send " + Tools.GetFunctionName(new Object(){}.getClass()) + " success");
				while (this.GetCommand(0, 4137, data, timeout))
				{
					try
					{
						JSONObject object = new JSONObject();
						object.put("ServerDownload", data[0]);
						object.put("DownloadSchedule", data[1]);
						object.put("MD5Check", data[2]);
						object.put("UpdateTx", data[3]);
						object.put("UpdateCam_Number", data[4]);
						object.put("UpdateTxStatus", data[5]);
						object.put("RxTxUpdateFinish", data[6]);
						callback.OnResults(object);
						if (data[6] == 2)
						{
							return true;
						}
					}
					catch (Exception ex)
					{
						Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					}
				}
				return true;
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		Tools.Log_2.Print(4, this.logPrefix + " " + Tools.GetFunctionName(new Object(){}.getClass()) + " FAIL");
		return false;
	}
    
    /**
     * Copy of one received frame, so the receive buffer can be reused at once.
     */
    private class StreamFrame {
        public int _Codec = -1;
        public int _Index = -1;
        public long _TimeStamp = -1;
        public byte[] _Buf = null;
        boolean keyFrame = false;

        public StreamFrame(int index, int codecId, boolean isIFrame, byte[] buf, int bufSize, long timeStamp) {
            try {
                this._Index = index;
                this.keyFrame = isIFrame;
                this._Codec = codecId;
                this._TimeStamp = timeStamp;
                // A bufSize larger than buf makes the copy throw, which is swallowed, leaving _Buf
                // zero-filled.
                this._Buf = new byte[bufSize];
                System.arraycopy(buf, 0, this._Buf, 0, this._Buf.length);
            }
            catch (Exception ex) {
            }
        }
    }
    
    

    /**
     * Receive loop for one video slot: reads frames with avRecvFrameData2, queues complete ones
     * once a key frame has been seen, and dispatches them in order with times relative to the
     * first key frame. After errors it drops frames until the next key frame. It updates the
     * tunnel's rate counters, ends when avIndex is -1 or a fatal code arrives, and clears
     * tunnel.videoThread on exit.
     */
    private class VideoThread extends Thread {

        /**
         * 1 MiB receive buffer; larger frames cannot be received whole.
         */
        private int bufferSize = 1024 * 1024;
        private P2PTunnel tunnel = null;
        private int channel = -1;
        private int avIndex = -1;
        /**
         * Only ever grows, to the highest frame index dispatched.
         */
        private int maxFrameIndex = -1;
        /**
         * The constructor's value only decides whether buffers are cleared; in the loop it is
         * reused as the hold-back decision.
         */
        private boolean running = false;
        private byte[] buffer = new byte[this.bufferSize];
        private byte[] extraData = null;

        /**
         * streamIndex is the id reported to callbacks and index the slot read. When they are
         * equal, as in live streaming, the slot's buffers are cleared before the thread starts;
         * playback passes different values.
         */
        public VideoThread(P2PTunnel owner, int streamIndex, int index) {
            this.tunnel = owner;
            this.channel = streamIndex;
            this.avIndex = index;

            this.running = this.channel != this.avIndex;

            if (!this.running) {
                this.tunnel.ClearAllBuffer(this.avIndex);
            }
        }

        private void dispatchFrame(int index, int codec, byte[] buf, int bufSize, long timeStamp, int frameIndex) {
            if (bufSize > 0) {
                if (buf != null) {
                    try {
                        if (this.maxFrameIndex < frameIndex) {
                            this.maxFrameIndex = frameIndex;
                        }

                        // Codec 76 goes out as data type 2, every other codec as type 0.
                        // maxFrameIndex only ever grows. A zero size or null buffer dispatches
                        // nothing.
                        if (codec == 76) {
                            this.tunnel.dispatchRawData(index, 2, buf, bufSize, timeStamp);
                        }

                        if (codec != 76) {
                            this.tunnel.dispatchRawData(index, 0, buf, bufSize, timeStamp);
                        }
                    }
                    catch (Exception ex) {
                       Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
                    }

                }
            }
        }

       
        /**
         * Cleans the slot's local and remote video buffers, then reads and discards frames until a
         * read returns -20012 or 100 reads pass.
         */
        public void ClearRemainBuffer() {
            try {
                if (this.tunnel != null && this.tunnel.channelIds != null && this.avIndex >= 0 && this.avIndex < this.tunnel.channelIds.length) {

                	AVAPIs.avClientCleanLocalVideoBuf(this.tunnel.channelIds[this.avIndex]);
                	AVAPIs.avClientCleanVideoBuf(this.tunnel.channelIds[this.avIndex]);

                    byte[] frameData = new byte[this.bufferSize];
                    byte[] frameInfo = new byte[24];
                    int[] frameSize = new int[1];
                    int[] frameIndex = new int[1];
                    int[] pFlag = new int[1];
                    int[] outBufSize = new int[1];

                    // drain the remaining frames, at most 100 tries
                    for (int i = 0; i < 100; i++) {
                    	Thread.sleep(1);

                        int ret = AVAPIs.avRecvFrameData2(this.tunnel.channelIds[this.avIndex],
                        									frameData, frameData.length,
                        									frameSize, outBufSize,
                        									frameInfo, frameInfo.length,
                        									frameIndex, pFlag);

                        
                        if (ret == -20012){
                        	break;
                        }
                    }

                    Tools.Log_2.Print(2, this.tunnel.logPrefix + " video thread ClearRemainBuffer : " + this.channel + "/" + this.avIndex + "[" + this.tunnel.channelIds[this.avIndex] + "]");
                }
            }
            catch (Exception ex) {
            	Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
            }
        }

        /**
         * The run loop checks avIndex and ends on its next pass.
         */
        public void finish() {
            try {
                this.channel = -1;
                this.avIndex = -1;
            }
            catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
            }
        }


        @Override
        public void run() {
            long frameTsDelta = 0;
            int frameOutCount = 0;
            int errFrameCount = 0;
            long secondsStart = 0;
            long firstFrameTime = 0;
            long recvBytes = 0;
            long gopTS = 0;
            // Index of the last dispatched frame, used only to log out-of-order indexes.
            int lastIndex = 0;
            // True until a key frame has been dispatched, and again after any error or queue
            // reset.
            boolean needKeyFrame = true;
            // Set by the first key frame received; frames are queued only after it.
            boolean hasKeyFrameMarker = false;
            try {

                byte[] byFrameInfo = new byte[24];
                int[] outBufSize = new int[1];
                int[] outFrmSize = new int[1];
                int[] outFrmInfoSize = new int[1];
                int[] pFrmIndex = new int[1];
                P2PTunnel.p2pFrameInfo p2pFrmInfo = new P2PTunnel.p2pFrameInfo();

                ArrayList<StreamFrame> mFrames = new ArrayList<StreamFrame>();

                // Reset Bitrate
                this.tunnel.bitrate = 0;
                this.tunnel.frameCount = 0;
                this.tunnel.failFrameCount = 0;
                this.tunnel.lastVideoTs = -1;

                Tools.Log_2.Print(2,
                        this.tunnel.logPrefix + " video thread start : ch " + this.channel + "/" + this.avIndex + "["
                                + this.tunnel.channelIds[this.avIndex] + "]");
                // Ends when avIndex becomes -1 or a fatal code breaks out below.
                while (this.avIndex >= 0 && this.tunnel != null) {
                    try {
                        Thread.sleep(1);

                        long cur = System.currentTimeMillis();

                        // Once per window the counts are scaled to per second, e.g. 45 frames in a
                        // 1500 ms window give 45 * 1000 / 1500 = 30 fps.
                        if (cur - secondsStart >= this.tunnel.fpsCalcInterval) {
                            this.tunnel.fps = frameOutCount * 1000 / this.tunnel.fpsCalcInterval;
                            this.tunnel.errorsPerSecond = errFrameCount * 1000 / this.tunnel.fpsCalcInterval;
                            this.tunnel.bitrate = (recvBytes * 8 * 1000) / this.tunnel.fpsCalcInterval;
                            secondsStart = cur;
                            frameOutCount = 0;
                            recvBytes = 0;
                            errFrameCount = 0;
                        }

                        outBufSize[0] = 0;
                        outFrmSize[0] = 0;
                        pFrmIndex[0] = 0;

                        // get video frame(s)
                        int ret;
                        // Checked again just before the read, so a stop between passes is seen
                        // before channelIds is touched.
                        if (this.avIndex == -1) {
                            return;
                        }

                        // Outside A/V single mode the channel at avIndex is read. Otherwise channel 0
                        // is always read.
                        if (!P2PTunnel.this.avSingleMode) {
                            // The receive buffer is reused for every read; frames are copied
                            // before being queued.
                            ret = AVAPIs.avRecvFrameData2(this.tunnel.channelIds[this.avIndex], this.buffer, bufferSize,
                                    outBufSize, outFrmSize, byFrameInfo, byFrameInfo.length, outFrmInfoSize, pFrmIndex);
                        } else {
                            ret = AVAPIs.avRecvFrameData2(this.tunnel.channelIds[0], this.buffer, bufferSize, outBufSize,
                                    outFrmSize, byFrameInfo, byFrameInfo.length, outFrmInfoSize, pFrmIndex);
                        }

                        P2PTunnel.this.lastError = ret;

                        // -20012 is the normal no-frame result, so it is not logged.
                        if (ret < 0 && ret != -20012) {
                            Tools.Log_2.Print(4, "VideoThread avRecvFrame Error : " + Tools.GetAVAPIErrorDescription(ret));
                        }

                        // these errors end the video thread
                        if (ret == -20015) {
                            this.tunnel.dispatchError(this.channel, 0, ret, Tools.GetAVAPIErrorDescription(ret));
                            break;
                        } else if (ret == -20016) {
                            this.tunnel.dispatchError(this.channel, 0, ret, Tools.GetAVAPIErrorDescription(ret));
                            break;
                        } else if (ret == -20010) {
                            this.tunnel.dispatchError(this.channel, 0, ret, Tools.GetAVAPIErrorDescription(ret));
                            break;
                        }

                        // While forceDecode is set, this code does not force a wait for a key frame.
                        // It still counts as an error frame.
                        if (ret == -20014) {
                            needKeyFrame = !this.tunnel.forceDecode;

                            errFrameCount++;
                            this.tunnel.frameCount++;
                            this.tunnel.failFrameCount++;
                        }

                        // -20013 follows the same key-frame rule and counts as an error frame.
                        if (ret == -20013) {
                            if (!this.tunnel.forceDecode) {
                                needKeyFrame = true;
                            } else {
                                needKeyFrame = false;
                            }

                            errFrameCount++;

                            this.tunnel.frameCount++;
                            this.tunnel.failFrameCount++;
                        }

                        if (ret == -20014) {
                            this.tunnel.dispatchError(this.channel, 0, ret, Tools.GetAVAPIErrorDescription(ret));
                        } else if (ret == -20013) {
                            this.tunnel.dispatchError(this.channel, 0, ret, Tools.GetAVAPIErrorDescription(ret));
                        } else if (ret > 0) {

                            // Only whole frames are kept: the result, the buffer size and the
                            // frame size must all agree.
                            if (ret == outBufSize[0]) {
                                if (outBufSize[0] == outFrmSize[0]) {
                                    p2pFrmInfo.Update(byFrameInfo);

                                    // Flags value 1 marks a key frame.
                                    boolean bIsKeyFrame = p2pFrmInfo._Flags == 1;

                                    if (bIsKeyFrame) {
                                        Tools.Log_2.Print(0, "Get Video Key Frame : " + pFrmIndex[0]
                                                + " -> " + p2pFrmInfo._CodecID + "/" + outBufSize[0] + "/"
                                                + p2pFrmInfo._TimeStamp);

                                        // The first key frame, or any key frame with index 0, sets
                                        // the origin to its timestamp minus the reserved int and
                                        // sends 4098 to the device on a separate thread.
                                        if (!hasKeyFrameMarker || pFrmIndex[0] == 0) {
                                            hasKeyFrameMarker = true;
                                            this.tunnel.lastVideoTs = (p2pFrmInfo._TimeStamp - p2pFrmInfo._Reserve2);

                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        tunnel.SendCommand(avIndex, 4098, new byte[1]);
                                                    } catch (Exception ex) {
                                                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                                                        }.getClass());
                                                    }
                                                }
                                            }).start();

                                            Tools.Log_2.Print(2, "Video stream get first KEY frame : time --> "
                                                    + p2pFrmInfo._CamID + "/" + pFrmIndex[0] + "/"
                                                    + p2pFrmInfo._TimeStamp + " , size --> " + ret);
                                        }
                                    }

                                    P2PTunnel.this.hasVideoKeyFrame = hasKeyFrameMarker;

                                    this.tunnel.onlineClientNum = p2pFrmInfo._OnlineClientNum;

                                    // A frame stamped below the origin moves the origin back to
                                    // it, so relative times do not go negative.
                                    if (this.tunnel.lastVideoTs > p2pFrmInfo._TimeStamp) {
                                        Tools.Log_2.Print(3, "Video start time is incorrect : " + this.tunnel.lastVideoTs
                                                + " < - > " + p2pFrmInfo._TimeStamp);
                                        this.tunnel.lastVideoTs = p2pFrmInfo._TimeStamp;
                                    }

                                    // Before the first key frame nothing is queued.
                                    if (hasKeyFrameMarker) {
                                        byte[] tmp = new byte[outBufSize[0]];
                                        System.arraycopy(this.buffer, 0, tmp, 0, tmp.length);
                                        mFrames.add(new StreamFrame(pFrmIndex[0], p2pFrmInfo._CodecID, bIsKeyFrame,
                                                tmp, outBufSize[0], p2pFrmInfo._TimeStamp));
                                    }
                                }
                            }
                        }

                        // Queue capped at 500 frames; on overflow everything is dropped and a key
                        // frame is required again.
                        if (mFrames.size() > 500) {
                            mFrames.clear();
                            needKeyFrame = true;
                            continue;
                        }

                        if (mFrames.size() <= 0) {
                            continue;
                        }

                        StreamFrame frameObj = mFrames.get(0);

                        if (!this.tunnel.avSyncFlag && gopTS <= 0) {
                            gopTS = cur;
                        }

                        // An unset origin, for example after SetAVSync, takes the head frame's
                        // timestamp.
                        if (this.tunnel.lastVideoTs < 0) {
                            this.tunnel.lastVideoTs = frameObj._TimeStamp;
                            this.tunnel.lastAudioTs = 0;
                        }

                        frameTsDelta = frameObj._TimeStamp - this.tunnel.lastVideoTs;

                        // With sync on, each time _AVSyncInterval ms (8000 by default) pass, the
                        // slot's buffers are cleared and a key frame is required.
                        boolean isGOPRange = (cur - gopTS >= this.tunnel._AVSyncInterval);
                        boolean isAVSync = this.tunnel.GetAVSync();

                        if (isAVSync && isGOPRange) {
                            this.tunnel.ClearAllBuffer(this.avIndex);

                            if (!isGOPRange) {
                                Tools.Log_2.Print(4, "AV Sync out of range (video) : "
                                        + frameObj._Index + "/" + frameObj._TimeStamp);
                            }

                            gopTS = cur;
                            needKeyFrame = true;
                        }

                        long cmp = (cur - firstFrameTime);

                        // The head is held while the queue spans less than frameBufferWindow of
                        // timestamp and either nothing was sent yet or less than the window plus
                        // the head's offset has passed since the first send. E.g. window 200 with
                        // queued stamps 1000 and 1150 holds the head.
                        long holdLimit = this.tunnel.frameBufferWindow + frameTsDelta;
                        // set while frames are held back until the frame buffer window is filled
                        running = false;

                        if (this.tunnel.frameBufferWindow > 0) {
                            long nLastFrameTs = mFrames.get(mFrames.size() - 1)._TimeStamp;

                            if ((nLastFrameTs - frameObj._TimeStamp) < this.tunnel.frameBufferWindow) {
                                running = firstFrameTime <= 0 || cmp < holdLimit;
                            }
                        }

                        if (running) {
                            continue;
                        }

                        if (frameObj._Index < lastIndex) {
                            Tools.Log_2.Print(3, "Video Frame Index Error : " + lastIndex + " -> "
                                    + frameObj._Index);
                        }

                        if (firstFrameTime <= 0) {
                            firstFrameTime = cur;
                        }

                        // The audio side's last timestamp receives this video offset.
                        this.tunnel.lastAudioTs = frameTsDelta;
                        lastIndex = frameObj._Index;
                        this.tunnel.frameCount++;
                        frameOutCount++;

                        mFrames.remove(0);

                        try {
                            // In A/V-in-one mode a frame starting 00 00 01 B8 carries a block: a
                            // 2-byte big-endian length at 4 and 5, that many bytes, then the
                            // video. E.g. length 0x0010 gives 16 bytes at 6 to 21 and video from
                            // 22.
                            if (this.tunnel.avInOneStream
                                    && frameObj._Buf.length > 6
                                    && (frameObj._Buf[0] == 0x00 && (frameObj._Buf[1] == 0x00 && (frameObj._Buf[2] == 0x01 && (frameObj._Buf[3] & 0xFF) == 0xB8)))) {
                                int extraSize = (((frameObj._Buf[4] & 0xFF) << 8) | (frameObj._Buf[5] & 0xFF));
                                int startPos = extraSize + 6;
                                int payloadSize = frameObj._Buf.length - startPos;

                                Tools.Log_2.Print(0, "Get AV Frame : " + p2pFrmInfo._CamID + "/"
                                        + frameObj._Index + " -> " + frameObj._Buf.length + "/"
                                        + payloadSize + "/" + extraSize);

                                if (payloadSize >= 0) {
                                    // Blocks of 1 to 4096 bytes are sent as type 128, which
                                    // dispatchRawData routes to the audio callback, on a new
                                    // thread with timestamp 0.
                                    if (extraSize > 0 && extraSize < 4097) {
                                        this.extraData = new byte[extraSize];
                                        System.arraycopy(frameObj._Buf, 6, this.extraData, 0, extraData.length);

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    tunnel.dispatchRawData(channel, 128,
                                                            extraData, extraData.length, 0L);
                                                } catch (Exception ex) {
                                                    Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
                                                }
                                            }
                                        }).start();
                                    }

                                    if (startPos >= 0) {
                                        byte[] tmp = new byte[payloadSize];
                                        System.arraycopy(frameObj._Buf, startPos, tmp, 0, tmp.length);
                                        frameObj._Buf = tmp;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object() {
                            }.getClass());
                        }

                        // A key frame ends the wait; until then frames are taken off the queue and
                        // dropped.
                        if (needKeyFrame && frameObj.keyFrame) {
                            needKeyFrame = false;
                        }

                        if (needKeyFrame) {
                            continue;
                        }

                        if (frameObj._Buf == null || frameObj._Buf.length <= 0) {
                            continue;
                        }

                        // Counted for bitrate only when the frame is actually dispatched.
                        recvBytes += frameObj._Buf.length;

                        if (P2PTunnel._FrameInfoDebug) {
                            Tools.Log_2.Print(3, "Get Video Frame : " + p2pFrmInfo._CamID + "/"
                                    + frameObj._Index + " -> " + frameObj.keyFrame + "/"
                                    + frameObj._Buf.length + "/" + frameObj._TimeStamp + "/" + frameTsDelta);
                        }

                        // The timestamp passed on is the offset from the origin, not the device
                        // value.
                        dispatchFrame(this.channel, frameObj._Codec, frameObj._Buf,
                                frameObj._Buf.length, frameTsDelta, frameObj._Index);
                    } catch (Exception ex) {
                        Tools.ExceptionMsgPrintOut(ex, new Object() {
                        }.getClass());
                    }
                }

                mFrames.clear();
            } catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object() {
                }.getClass());
            } finally {
                // Clears the origin and its own field so a new thread can be started.
                if (this.tunnel != null) {
                    this.tunnel.lastVideoTs = -1;
                    this.tunnel.videoThread = null;
                }
            }

            Tools.Log_2.Print(2, "VideoThread : Close");
        }
       
    }
    
    
    /**
     * Audio receive loop: checks the slot's audio buffer, reads frames, queues them and dispatches
     * one per pass as type 128 with times relative to the first audio frame. A dequeued frame is
     * dispatched only when the most recently read header has codec id 140. It ends when
     * streamIndex is -1, on a fatal code, or in A/V-in-one mode.
     */
    private class AudioThread extends Thread {
        private int bufferSize = 1024 * 2;
        private P2PTunnel tunnel = null;
        private int channel = -1;
        private int streamIndex = -1;

        /**
         * Uses channel for both ids and the default 2048-byte buffer; mode and id are not used.
         */
        public AudioThread(P2PTunnel owner, int channel, int mode, int id) {
            this.tunnel = owner;
            this.channel = channel;
            this.streamIndex = channel;
        }

        /**
         * bufferSize bounds a single audio frame read; id is not used.
         */
        public AudioThread(P2PTunnel owner, int channel, int streamIndex, int bufferSize, int id) {
            this.tunnel = owner;
            this.bufferSize = bufferSize;
            this.channel = channel;
            this.streamIndex = streamIndex;
        }

        /**
         * Reads and discards frames from the streamIndex slot until a read returns 0 or less.
         */
        public void ClearRemainBuffer() {
            try {
                if (this.streamIndex == -1) {
                    return;
                }

                byte[] audioFrame = new byte[this.bufferSize];
                byte[] audioFrameInfo = new byte[AUDIO_HEADER_SIZE];
                int[] frameIndex = new int[1];
                while (AVAPIs.avRecvAudioData(this.tunnel.channelIds[this.streamIndex], audioFrame, audioFrame.length, audioFrameInfo, audioFrameInfo.length, frameIndex) > 0) {
                    Thread.sleep(1);
                }
            }
            catch (Exception ex) {
            	Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        public void finish() {
            try {
                this.channel = -1;
                this.streamIndex = -1;
            }
            catch (Exception ex) {
            	Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            }
        }

        @Override
        public void run() {
        	try {
	            Tools.Log_2.Print(2, this.tunnel.logPrefix + " audio thread start : ch " + this.channel + "[" + this.tunnel.channelIds[this.channel] + "]");
	
	            byte[] frameData = new byte[this.bufferSize];
	            byte[] frameInfo = new byte[AUDIO_HEADER_SIZE];
	            int[] frameIndex = new int[1];
	            p2pFrameInfo frameInfoObj = new p2pFrameInfo();
	            // A read is made only when avCheckAudioBuf returns at least this value.
	            int _wait4packet = 2;
	
	            ArrayList<StreamFrame> frameList = new ArrayList<StreamFrame>();
	
	            // Each audio thread starts a new audio timeline.
	            this.tunnel.firstTimeStamp = -1;

	            
	            // In A/V-in-one mode the loop does not run at all, and the thread only drains and
	            // exits.
	            while (this.streamIndex >= 0 && this.tunnel != null && !this.tunnel.avInOneStream) {
	
	                try {

	                    Thread.sleep(1);


	                    // In A/V single mode slot 0's handle is checked, matching the read below.
	                    int ret = AVAPIs.avCheckAudioBuf(
	                    		P2PTunnel.this.avSingleMode ? this.tunnel.channelIds[0] : this.tunnel.channelIds[this.streamIndex]);
	
	                    // Any negative buffer check but -20012 (no data ready yet, below) is
	                    // reported as error 128 and retried on the next pass; it does not end the
	                    // loop.
	                    if (ret < 0 && ret != -20012){
	                    	Tools.Log_2.Print(0, "Get Audio Frame : _ret < 0");
	                    	this.tunnel.dispatchError(this.channel, 128, ret, this.tunnel.logPrefix + " init audio Fail");
	                    	continue;
	                    }
	
	                    // No frame ready: wait 1 ms and check again.
	                    if (ret == -20012){
	                    	Tools.Log_2.Print(0, "Get Audio Frame : AV_ER_DATA_NOREADY");
	                    	Thread.sleep(1);
	                        continue;
	                    }
	                    
	                    if (ret < _wait4packet) {
		                    Tools.Log_2.Print(0, "Get Audio Frame : _ret < _wait4packet");
	                    	Thread.sleep(1);
	                        continue;
	                    }

	                    // With avSingleMode set, audio always comes from the first channel
	                    // id, whatever streamIndex is.
	                    if (P2PTunnel.this.avSingleMode) {
	                        ret = AVAPIs.avRecvAudioData(
	                        		this.tunnel.channelIds[0], 
	                        		frameData, frameData.length , 
	                        		frameInfo, frameInfo.length, 
	                        		frameIndex);
	                    }
	                    else {
	                        ret = AVAPIs.avRecvAudioData(
	                        		this.tunnel.channelIds[this.streamIndex], 
	                        		frameData, frameData.length, 
	                        		frameInfo, frameInfo.length, 
	                        		frameIndex);
	                    }

	                    if (ret == -20015) {
	                        this.tunnel.dispatchError(this.channel, 128, ret, Tools.GetAVAPIErrorDescription(ret));
	                        break;
	                    }
	                    else if (ret == -20016) {
	                        this.tunnel.dispatchError(this.channel, 128, ret, Tools.GetAVAPIErrorDescription(ret));
	                        break;
	                    }
	                    else if (ret == -20010) {
	                        this.tunnel.dispatchError(this.channel, 128, ret, Tools.GetAVAPIErrorDescription(ret));
	                        break;
	                    }
	                    else if (ret == -20014) {
	                        this.tunnel.dispatchError(this.channel, 128, ret, Tools.GetAVAPIErrorDescription(ret));
	                        continue;
	                    }

	                    // Any other negative read is skipped quietly.
	                    if (ret < 0) {
	                        continue;
	                    }

	                    if (ret > 0) {

	                    	frameInfoObj.Update(frameInfo);

	                        // Frames are copied into the queue, so frameData can be reused at
	                        // once.
	                        frameList.add(new StreamFrame(frameIndex[0], frameInfoObj._CodecID, false, frameData, ret, frameInfoObj._TimeStamp));
	                        
	                        // The first frame's timestamp becomes the origin.
	                        if (this.tunnel.firstTimeStamp < 0)
	                        {
	                        	this.tunnel.firstTimeStamp = frameInfoObj._TimeStamp;
	                        }
	                    }

	                    // Queue capped at 500 frames, all dropped on overflow.
	                    if (frameList.size() > 500) {
	                        frameList.clear();
	                    }

	                    
	                    if (frameList.size() > 0) {
	                    	StreamFrame frameObj = frameList.get(0);
	                    	
	                    	// Relative time, e.g. origin 5000 and frame 5320 give 320.
	                    	long timeStamp = frameObj._TimeStamp - this.tunnel.firstTimeStamp;
	                    	
	                    	long d = Math.abs(timeStamp - this.tunnel.lastAudioTs);

	                        Tools.Log_2.Print(0, "Get Audio Frame : " + frameObj._Index + " -> " + frameObj._TimeStamp + "/" + timeStamp);
	                        
		                    this.tunnel.latestTimeStamp = timeStamp;

	                    	frameList.remove(0);
	                    	
	                    	if(frameInfoObj._CodecID == 140)
	                    	{
		                        this.tunnel.dispatchRawData(
		                    			this.channel, 128, 
		                    			frameObj._Buf, frameObj._Buf.length, 
		                    			this.tunnel.latestTimeStamp);	
	                    	}
	                    }
	                }
	                catch (Exception ex) {
	                	Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	                }
	            }
	            
	            frameList.clear();
        	}
        	catch (Exception ex) {
        		Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        	}
        	finally {
        		// The drain runs on every exit, before the thread clears its field in the tunnel.
        		this.ClearRemainBuffer();
        		if(this.tunnel != null)
                {
                	this.tunnel.firstTimeStamp = -1;
                    this.tunnel.audioThread = null;
                }
        	}
        	Tools.Log_2.Print(2, "AudioThread : Close");
        }
    }
    

    /**
     * The non-negative values are ordered and compared with >=: Connected and above means a usable
     * channel, and Streaming means live data. Negative values are failure or setup states, and
     * setChannelStatus keeps WrongPassword and MaxSession once set.
     */
    public static class ConnectStatus {
        public static final int Disconnect = 0;
        public static final int Connecting = 1;
        public static final int Connected = 2;
        public static final int Retrieving = 3;
        public static final int Streaming = 4;

        /**
         * Set on every slot by connectSession before any connect.
         */
        public static final int Initial = -1;
        public static final int Reset = -2;
        public static final int NoRespone = -3;
        public static final int WrongPassword = -4;
        public static final int Offline = -5;
        public static final int SessionFail = -6;
        public static final int Unlicense = -7;
        public static final int MaxSession = -8;

        public static final int Unknown = -255;
    }

    public static class p2pFrameInfo {
        // Frame header layout (24 bytes): codec id (2 bytes, big endian), flags, camera id,
        // online client count, 3 reserved bytes, reserved int, timestamp.
        public short _CodecID = 0;
        public byte _Flags = 0;
        public byte _CamID = -1;
        public byte _OnlineClientNum = 0;
        public byte[] _Reserve1 = new byte[3];
        public int _Reserve2 = 0;
        public long _TimeStamp = 0;
        public p2pFrameInfo() {}

        public p2pFrameInfo(byte[] buf) {
            try {
                Update(buf);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object().getClass());
            }
        }

        /**
         * Decodes only buffers of 24 bytes or more; shorter or null buffers return false and leave
         * the fields unchanged.
         */
        public boolean Update(byte[] buf) {
            try {
                if (buf != null && buf.length >= 24) {
                    _CodecID = (short) P2PCommand.Packet.byteArrayToInt_Big(buf, 0, 2);
                    _Flags = buf[2];
                    _CamID = buf[3];
                    _OnlineClientNum = buf[4];

                    _Reserve1[0] = buf[5];
                    _Reserve1[1] = buf[6];
                    _Reserve1[2] = buf[7];
                    _Reserve2 = P2PCommand.Packet.byteArrayToInt_Big(buf, 8, 4);
                    // The timestamp is a 4-byte big-endian int widened to long.
                    _TimeStamp = P2PCommand.Packet.byteArrayToInt_Big(buf, 12, 4);

                    return true;
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object().getClass());
            }
            return false;
        }
    }
}
