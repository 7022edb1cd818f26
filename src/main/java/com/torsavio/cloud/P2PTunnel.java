package com.torsavio.cloud;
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

public class P2PTunnel extends AbstractObject.ITunnel
{
    public abstract static class ICommandCallback extends AbstractObject.ICallback
    {
        /**
         * Receives the channel index, the command code and the raw payload.
         */
        public abstract void OnData(int iChannelIdx, int iCmd, byte[] aBuffer);
    }

    //////////////////////////////////////////////////////////
    public static boolean                   _FrameInfoDebug = false;
    public final static boolean             _KeepAliveFlag = true;
    public static final int                 _DefaultCommandTimeOut = 3000;  //默认发送命令的Timout时间

    //////////////////////////////////////////////////////////
    private static final int AUDIO_HEADER_SIZE  = 24;
    private static final int AUDIO_BUFFER_SIZE  = 16000;
    private static final int AUDIO_CHANNELS     = 1;
    private static final int AUDIO_BITS         = 8;
    private static final int DEFAULT_POLL_INTERVAL = 2000;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    //////////////////////////////////////////////////////////
    public  long                            _AVSyncInterval = 8000;          /* 默认8秒 */
    private static boolean                  libLoaded = false;
    private static int                      audioMode = 0;
    private long                            lastCheckTime = 0;

    private String                          logPrefix = "";
    private String                          userName = "";
    private String                          password = "";
    private int                             timeoutMs = 3000;
    private boolean                         connecting = false;
    private int                             avIndex = -1;                    //连接返回的句柄，负数代表未连接或异常
    private int                             avIndex2 = -1;                   //连接返回的句柄，负数代表未连接或异常
    private int                             sessionId = -1;
    private int[]                           connectionFlags = new int[]{ -1 };
    private int[]                           channelMode = new int[]{ 1 };
    private int[]                           channelIds = new int[]{ -1, -1 }; //返回的channel Index
    private int                             currentChannel = -1;            //连接的通道
    /**
     * Field initializers run in declaration order, so this must stay after channelIds and before
     * channelStates. It starts at 2; connectSession later resizes both arrays to channelSlot + 1.
     */
    private int channelCount2 =             channelIds.length;
    private int[]                           channelStates = new int[channelCount2];
    private int                             talkChannel = -1;               //实际用于发送对讲的通道
    private boolean                         playbackActive = false;
    private boolean                         paused = false;
    private boolean                         avSync = false;
    private boolean avSyncFlag = true;
    private boolean                         avInOneStream = false;
    private int                             frameBufferWindow = 0;

    ////////////////////////////////////////////////////////
    private VideoThread                     videoThread = null;
    private AudioThread                     audioThread = null;
    private Thread                          commandThread = null;
    private Thread                          keepAliveThread = null;
    private boolean                         keepAliveEnabled = false;
    private boolean                         audioRecording = false;
    private boolean                         audioStreamActive = true;
    private boolean                         hasVideoKeyFrame = false;
    private int                             lastError = -1;
    private boolean                         audioEnabled = true;
    private long                            lastVideoTs = -1;
    private long                            lastAudioTs = -1;
    private long                            firstTimeStamp = -1;
    private long                            lastSyncTs = -1;
    private int                             fpsCalcInterval = 1000;
    private int                             commandSeq = 0;

    private int                             errorsPerSecond = 0;
    private int                             frameCount = 0;
    private int                             audioFrameCount = 0;
    private long                            bitrate = 0;
    private double                          audioVolume = 0;

    //////////////////////////////////////////////////////////
    private int                             audioPKCount = 0;
    private int                             audioFailCount = 0;
    private int                             frameFailCount = 0;
    private ArrayList<Integer>              pendingCommands = new ArrayList<Integer>();
    private ArrayList<byte[]>               audioBuffers = new ArrayList<byte[]>();
    private JSONObject                      sessionInfo = new JSONObject();
    /**
     * Sent together with AUDIO_HEADER_SIZE on every audio send, so the array length and the
     * constant must stay equal.
     */
    private byte[]                          audioHeader = new byte[AUDIO_HEADER_SIZE];
    private byte[]                          flagBuffer = new byte[1];
    private int channelCount = -1;
    private int[]                           firmwareUpdateFlags = new int[]{ 0, 0, 0, 0};
    //////////////////////////////////////////////////////////
    private AbstractObject.IVideoDataCallback videoCallback = null;
    private AbstractObject.IAudioDataCallback audioCallback = null;
    private ICommandCallback                commandCallback = null;
    //////////////////////////////////////////////////////////
    private Thread                          callbackThread = null;

    /* 保活：每8秒发送一次保活命令，30秒内没有成功回应就释放session */
    private Runnable                        keepAliveRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            Tools.Log_2.Print(2, logPrefix + " KeepAliveThread On");

            try
            {
                long lastAVSessionTS = System.currentTimeMillis();
                long lastNullCMDTS = System.currentTimeMillis();

                while (true)
                {
                    /* session已失效或保活线程已被清除时退出 */
                    if(sessionId < 0 || keepAliveThread == null) break;

                    ///////////////////////////////////////////
                    try
                    {
                        if(null != keepAliveThread) Thread.sleep(500L);
                    }
                    catch(Exception e)
                    {
                        // An interrupt during the sleep ends the thread at once, without the "Off"
                        // log below.
                        return;
                    }

                    //////////////////////////////////////////////////////////////////////////////////
                    long lCurrentTS = System.currentTimeMillis();

                    if(lCurrentTS - lastNullCMDTS >= 8000)
                    {
                        boolean isResult = P2PTunnel.this.SendKeepAliveCMD();

                        if(isResult)
                        {
                            /* 命令需要以最后的返回时间来搞超时 */
                            lastAVSessionTS = lCurrentTS;
                            lastNullCMDTS = lastAVSessionTS;
                        }
                        else
                        {
                            // A failed send only moves the send timer, so the next attempt is 8 s
                            // later while the 30 s deadline keeps running.
                            lastNullCMDTS = lCurrentTS;
                        }
                    }

                    ////////////////////////////////////////////////////
                    if (lCurrentTS - lastAVSessionTS >= 30000)
                    {
                        // releaseSession leaves sessionId at -100 and keepAliveThread at null, so
                        // the check at the top of the loop breaks out next. Called from this
                        // thread, its join(100) waits the full 100 ms because the thread is
                        // joining itself.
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

    public P2PTunnel(String uid, int channelSlot, String username, String password, int version)
    {
        try
        {
            /* 确保库文件的加载 */
            if(!libLoaded)
            {
                P2PTunnel.WaitForP2PLibReady(3000, 0);
            }

            //////////////////////////////////////////////////////////////////
            recordVersions();
            setTimeouts(15000);
            //////////////////////////////////////////////////////////////////
            connectSession(uid, channelSlot, "", password, version);
            Tools.Log_2.Print(2, "P2PTunnel try create : " + logPrefix);
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }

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
                // Cleared so the next WaitForP2PLibReady loads and initializes the libraries
                // again.
                libLoaded = false;
                Tools.Log_2.Print(2, "---------------- Exit P2P-Lib ----------------");
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }

    public static JSONArray SearchByLan(int timeoutMS)
    {
        try
        {
            int iStructNum[] = new int[1];
            // The third argument is a fifth of the total, e.g. 2000 ms gives 400.
            st_LanSearchInfo2 aLanInfos[] = IOTCAPIs.IOTC_Lan_Search2_Ex(iStructNum, timeoutMS, timeoutMS / 5);

            if(null != aLanInfos && iStructNum[0] > 0)
            {
                JSONArray aSearchResults = new JSONArray();

                for (int iStructIdx = 0; iStructIdx < iStructNum[0]; iStructIdx++)
                {
                    if (null != aLanInfos[iStructIdx])
                    {
                        JSONObject oDeviceInfo = new JSONObject();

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
                    // Null, never an empty array, is returned when nothing was found or the search
                    // threw.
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

    public static void WaitForP2PLibReady(int iCheckInterval)
    {
        WaitForP2PLibReady(iCheckInterval, 0);
    }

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

                initLibs(iCheckInterval);
                // Set only after initLibs returns. Later calls do nothing while it is set, so a
                // different iPlayMode needs DeInit first.
                libLoaded = true;
                audioMode = iPlayMode;
                Tools.Log_2.Print(2, "---------------- IOTCAPIs Init OK ----------------");
            }
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }

    private void recordVersions()
    {
        try
        {
            synchronized (this)
            {
                // Versions are only queried once the libraries are loaded; otherwise sessionInfo
                // lacks both keys.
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


    private void setChannelStatus(int channelIndex, int connectStatus)
    {
        try
        {
            for (int iIdx = 0; iIdx < channelStates.length; iIdx++)
            {
                // A negative channelIndex applies the status to every channel. A non-negative one
                // touches only that index and returns after logging it, so the all-channel path
                // logs nothing.
                if (channelIndex < 0 || channelIndex == iIdx)
                {
                    /* 部分状态下不再修改链路状态 */
                    if(channelStates[iIdx] == -4) break;
                    if(channelStates[iIdx] == -8) break;
                    if(channelStates[iIdx] == -4 && connectStatus == 0) continue;
                    // States -6 and -5 survive a reset to 0, as done by releaseSession, but any
                    // other new status overwrites them.
                    if(channelStates[iIdx] == -6 && connectStatus == 0) continue;
                    if(channelStates[iIdx] == -5 && connectStatus == 0) continue;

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

    private void dispatchError(int channelIdx, int serviceType, int errorCode, String uid)
    {
        try
        {
            // Bit 128 of serviceType selects audio; every other value goes to video, so each error
            // reaches at most one callback.
            boolean isAudioStream = (serviceType & 128) != 0;

            /* 对端断开或超时断开时释放session，其余错误派发给对应流的回调 */
            if(errorCode == -20016 || errorCode == -20015)
            {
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
    private void connectSession(String uid, int channelSlot, String userName, String password, int version)
    {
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
            IOTCAPIs.IOTC_Set_Connection_Option(connectOption);

            ///////////////////////////////////////////////////////////////////
            /* 记录连接参数 */
            logPrefix = uid;
            this.userName = userName;
            this.password = password;
            timeoutMs = version;
            sessionInfo.put("uid", logPrefix);
            sessionInfo.put("account", this.userName);
            sessionInfo.put("password", this.password);
            channelCount = -1;
            // The arrays cover indices 0 through channelSlot, e.g. slot 2 gives three entries. A
            // slot of -1 gives empty arrays. Anything lower throws NegativeArraySizeException,
            // caught below, with channelCount2 and currentChannel already changed but the old
            // arrays kept.
            channelCount2 = channelSlot + 1;
            currentChannel = channelSlot;
            channelIds = new int[channelCount2];
            channelStates = new int[channelCount2];

            for(int iChannelIdx = 0; iChannelIdx < channelIds.length; iChannelIdx++)
            {
                channelIds[iChannelIdx] = -1;
            }

            ///////////////////////////////////////////////////////////////////
            setChannelStatus(-1, -1);
        }
        catch(Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }

    private boolean releaseSession(boolean isForce)
    {
        try
        {
            // Marked before the wait so code reading avIndex sees the stream as gone while
            // channels close.
            if(avIndex >= 0)
            {
                avIndex = -100;
            }

            /* 非强制释放时，最多等待约100ms直到标志复位 */
            for(int iWait = 0; iWait < 100 && !isForce && connecting; iWait++)
            {
                Thread.sleep(1L);
            }

            connecting = false;

            if(sessionId >= 0)
            {
                Tools.Log_2.Print(3, logPrefix + " try to release session : " + sessionId);

                for(int iChannelIdx = 0; iChannelIdx < channelIds.length; iChannelIdx++)
                {
                    try
                    {
                        CloseChannel(iChannelIdx);
                        channelIds[iChannelIdx] = -1;
                        // The 50 ms gap is paid per channel, so three channels add about 150 ms.
                        Thread.sleep(50L);
                    }
                    catch(Exception e)
                    {
                        /* 单个通道关闭失败不影响其余通道的释放 */
                    }
                }

                Tools.Log_2.Print(2, logPrefix + " release all streams : " + sessionId);
                // Channels in state -5 or -6 keep their state here, and a channel in -4 or -8
                // stops the update for itself and all later channels.
                setChannelStatus(-1, 0);

                if(keepAliveThread != null)
                {
                    keepAliveThread.join(100L);
                    keepAliveThread = null;
                }

                ///////////////////////////////////////////////////////////////////
                Tools.Log_2.Print(2, logPrefix + " try to stop session : " + sessionId);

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
            // The finally block runs on every path, so state is reset even when closing throws.
            // sessionId -100 keeps a second call from closing again and makes the keep-alive loop
            // exit.
            connecting = false;
            channelCount = -1;
            sessionId = -100;
            avIndex = -100;
        }

        // The result is true whenever nothing threw, including a call with no open session.
        return true;
    }

    private boolean removeCommand(int iChannelIdx, int iResult)
    {
        try
        {
            // Any other code touching pendingCommands must lock the same list to keep this scan
            // consistent.
            synchronized (pendingCommands)
            {
                for (int iIdx = 0; iIdx < pendingCommands.size(); iIdx++)
                {
                    // Matching compares the boxed value through Integer.equals. Only the first
                    // match is removed, so a duplicate id stays queued until another call.
                    // iChannelIdx plays no part in the match.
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

    private boolean sendAudioData(byte[] buf, int len)
    {
        try
        {
            // With a negative talkChannel nothing is sent, false is returned and no counter
            // changes.
            if(talkChannel >= 0)
            {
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

    private boolean sendAudioBuffer(byte[] buf, int len)
    {
        try
        {
            if(talkChannel >= 0)
            {
                // This is the same send as sendAudioData, but failures are logged instead of
                // counted.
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

    private int createSession(int iOldSessionId)
    {
        int iSessionId = -1;

        try
        {
            ///////////////////////////////////////////////////////////////////
            /* 老的session释放掉 */
            if(iOldSessionId >= 0)
            {
                // The old session is closed before a new id is requested.
                IOTCAPIs.IOTC_Session_Close(iOldSessionId);
            }

            ///////////////////////////////////////////////////////////////////
            /* 先去拿个session句柄，拿到错误就重试，最多10次 */
            for(int iRetVal = 0; iSessionId < 0 && iRetVal < 10; iRetVal++)
            {
                iSessionId = IOTCAPIs.IOTC_Get_SessionID();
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

    private void resetFirmwareUpdate(int iUpdateStatus, int waitTimeMS)
    {
        try
        {
            Tools.Log_2.Print(2, logPrefix + " enter " + Tools.GetFunctionName(new Object() { }.getClass()));

            byte[] aCheckRXFWUpdateReq = P2PCommand.SMsgAVIoctrlCheckRXFWUpdateReq.parseContent(0);
            byte[] aCheckRXFWUpdateResp = SendCommandAndWaitResp(0, 1127, aCheckRXFWUpdateReq, waitTimeMS);
            if (null != aCheckRXFWUpdateResp)
            {
                new P2PCommand.SMsgAVIoctrlCheckRXFWUpdateResp(aCheckRXFWUpdateResp);
                // The response constructor fills a static field, which is read here. iUpdateStatus
                // must be 0 to 3 for this four-entry array; otherwise the exception is caught and
                // logged.
                firmwareUpdateFlags[iUpdateStatus] = P2PCommand.SMsgAVIoctrlCheckRXFWUpdateResp.result;

                Tools.Log_2.Print(2, "ResetRXFW_Update result -> UID : " + logPrefix + "; _RXFW_hasUpdate[" + iUpdateStatus + "] = " + firmwareUpdateFlags[iUpdateStatus]);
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


    private JSONObject getSessionInfo()
    {
        int iResult = -1;

        try
        {

            // The session is only queried while channel 0 holds an id; otherwise null is returned
            // without logging.
            boolean isRunning = channelIds[0] >= 0;
            St_SInfo stInfo = new St_SInfo();

            if(isRunning)
            {
                for(int iRetry = 0; iRetry < 3; iRetry++)
                {
                    // Up to 3 checks run back to back with no pause; a negative result or Mode 255
                    // counts as a failed try.
                    iResult = IOTCAPIs.IOTC_Session_Check(sessionId, stInfo);
                    if(iResult < 0 || stInfo.Mode == 255){ continue; }
                    String sConnectionMode = "Unknown";

                    // Mode values other than 0, 1 and 2 keep "Unknown".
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
                    // The shared sessionInfo object itself is returned, and it also holds uid,
                    // account and password from connectSession.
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

    private boolean setTimeouts(int timeoutMs)
    {
        boolean res = false;
        try
        {
            // Each timeout is capped on its own. The 15000 from the constructor gives LAN 3000,
            // P2P 6000 and network detection 8000 ms, and session alive 15 s capped to 12. The
            // last one is in seconds, so values under 1000 ms give 0.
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
}
