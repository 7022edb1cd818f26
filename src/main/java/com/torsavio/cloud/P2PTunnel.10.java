package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;

import java.util.ArrayList;
import org.json.JSONObject;

public class P2PTunnel extends AbstractObject.ITunnel 
{ 
	private static boolean libLoaded = false;
    private static int audioMode;
    
    private String logPrefix = "";
    
    private static final int AUDIO_BUFFER_SIZE = 8 * 2000;
    private static final int AUDIO_BITS = 8;
    private static final int AUDIO_CHANNELS = 1;
    /**
     * Length of the frame-info header buffer passed to avRecvAudioData.
     */
    private static final int AUDIO_HEADER_SIZE = 24;
    private int timeoutMs = 1000 * 3;
    
    private int avIndex = -1;
    private int sessionId = -1;
    private int[] channelIds = new int[]{-1, -1};
    private static final int DEFAULT_POLL_INTERVAL = 2000;

	private static final int CONNECT_TIMEOUT_MS = 5 * 1000;

	private int currentChannel = -1;
    /**
     * Sized from channelCount2 when the object is built; later changes to that count do not resize
     * it.
     */
    private int[] channelStates = new int[this.channelCount2];
    
    private boolean playbackActive = false;
    private boolean avInOneStream = false;
    
    private VideoThread videoThread = null;
    private AudioThread audioThread = null;
    private boolean audioStreamActive = true;
    private long lastAudioTs = -1;
    
    private long firstTimeStamp = -1;
	private long latestTimeStamp = -1;
	
	@Override
	public boolean Stop()
    {
    	try  
        { 
    		if (this.avIndex >= 0)
    		{
    			this.avIndex = -1;
    		}
    		
    		// Release runs only when a session was opened; with none, Stop still returns true.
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
	
	public void StopAllCommandCallback()
    {
        try 
		{
			if(this.callbackThread == null)
			{
				return ;
			}
			
			// The field is cleared before joining, so a later call returns at the null check. The
			// thread gets up to 100 ms to end before it is interrupted.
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
	
    private int commandSeq = 0;
    private ICommandCallback commandCallback = null;
    private Thread callbackThread = null;

	/**
	 * Reports success without sending anything when neither worker thread exists. Otherwise it
	 * marks playback inactive and stops threads for both the current channel and streamIndex
	 * before sending command 794. The playback channel is closed only if that command succeeds.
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
			this.StopStreamThread(this.currentChannel);
			this.StopStreamThread(streamIndex);
			// With no timeDay, 16 zero bytes are sent in its place.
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
	 * Same sequence and results as StopPlayback.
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

	@Override
	public boolean StopStream(int streamIndex)
	{
		try
		{
			if (this.sessionId < 0 || streamIndex < 0)
			{
				return false;
			}
			// An index past channelIds or with an unopened channel falls through to the FAIL log
			// and returns false.
			if (!(this.sessionId < 0 || streamIndex < 0 || streamIndex >= this.channelIds.length || this.channelIds[streamIndex] < 0))
			{
				// Streams below state 4 count as already stopped: true is returned without sending
				// any command.
				if (this.channelStates[streamIndex] >= 4)
				{
					Tools.Log_2.Print(2, this.logPrefix + " try stop stream thread : " + streamIndex);
					Tools.Log_2.Print(2, this.logPrefix + " try stop audio stream : " + streamIndex);
					// The audio stop command 769 is sent only when audioStreamActive is false; the
					// video stop 767 is always sent.
					if (!this.audioStreamActive)
					{
						this.SendCommand(streamIndex, 769, P2PCommand.SMsgAVIoctrlAVStream.parseContent(this.channelIds[0]));
					}
					Tools.Log_2.Print(2, this.logPrefix + " try stop video stream : " + streamIndex);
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
			this.setStreamStatus(streamIndex, this.IsAlive() ? 2 : 0);
		}
		Tools.Log_2.Print(4, this.logPrefix + " stop stream  FAIL ~");
		return false;
	}

	/**
	 * Stops both worker threads whatever stream they serve. It first clears the index each loop
	 * checks, then waits up to 100 ms per thread, and only then interrupts. This gives a thread
	 * the chance to leave its loop and run its own finally block before a Thread.sleep is broken.
	 * Worst case adds about 200 ms.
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
			this.videoThread = null;
			this.audioThread = null;
			this.ClearAllBuffer(streamIndex);
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	public boolean setFwUpdateStatus(byte status, AbstractObject.IFwUpdateCallback callback, int timeout)
	{
		try
		{
			Tools.Log_2.Print(2, this.logPrefix + " enter " + Tools.GetFunctionName(new Object(){}.getClass()));
			// Sends command 4136 with the single status byte, then reads 7-byte 4137 replies until
			// one has data[6] == 2 or GetCommand returns false.
			if (this.SendCommand(0, 4136, new byte[]{status}, 2))
			{
				byte[] data = new byte[7];
				Tools.Log_2.Print(2, this.logPrefix + " send " + Tools.GetFunctionName(new Object(){}.getClass()) + " success");
				while (this.GetCommand(0, 4137, data, timeout))
				{
					try
					{
						// Java bytes are signed, so values above 127 appear negative in the JSON.
						// An exception here, including from a null callback, is logged and the
						// next reply is still read.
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
				// A loop ended by a failed GetCommand still counts as success. False comes only
				// from a failed or throwing initial send.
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
    
    private class StreamFrame {
        public int _Codec = -1;
        public int _Index = -1;
        public long _TimeStamp = -1;
        public byte[] _Buf = null;
        boolean keyFrame = false;

        /**
         * Copies bufSize bytes so the caller's receive buffer can be reused for the next frame. If
         * bufSize exceeds buf.length the copy throws and _Buf stays zero-filled; a negative
         * bufSize leaves _Buf null.
         */
        public StreamFrame(int index, int codecId, boolean isIFrame, byte[] buf, int bufSize, long timeStamp) {
            try {
                this._Index = index;
                this.keyFrame = isIFrame;
                this._Codec = codecId;
                this._TimeStamp = timeStamp;
                this._Buf = new byte[bufSize];
                System.arraycopy(buf, 0, this._Buf, 0, this._Buf.length);
            }
            catch (Exception ex) {
            }
        }
    }
    
    
    private class VideoThread extends Thread {

        private int bufferSize = 1024 * 1024;
        private P2PTunnel tunnel = null;
        private int channel = -1;
        private int avIndex = -1;
        private int maxTimeStamp = -1;
        private boolean running = false;
        private byte[] buffer = new byte[this.bufferSize];
        private byte[] extraData = null;

        public VideoThread(P2PTunnel owner, int streamIndex, int index) {
            this.tunnel = owner;
            this.channel = streamIndex;
            this.avIndex = index;

            // A thread whose streamIndex equals its index starts with running false, and that
            // index's buffers are cleared at construction.
            this.running = this.channel != this.avIndex;

            if (!this.running) {
                this.tunnel.ClearAllBuffer(this.avIndex);
            }
        }

        private void dispatchFrame(int index, int codec, byte[] buf, int bufSize, long timeStamp, int maxTimeStamp) {
            if (bufSize > 0) {
                if (buf != null) {
                    try {
                        if (this.maxTimeStamp < maxTimeStamp) {
                            this.maxTimeStamp = maxTimeStamp;
                        }

                        // Codec 76 goes out as data type 2, every other codec as type 0.
                        // maxTimeStamp only ever grows. A zero size or null buffer dispatches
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

       
        public void ClearRemainBuffer() {
            try {
                // Needs avIndex to be a valid index into channelIds; after finish() sets it to -1
                // this does nothing.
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

                        
                        // -20012 (logged elsewhere as AV_ER_DATA_NOREADY) stops the drain early;
                        // otherwise the loop spends at least 100 ms in sleeps.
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

        public void finish() {
            try {
                this.channel = -1;
                this.avIndex = -1;
            }
            catch (Exception ex) {
                Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
            }
        }

       
    }
    
    
    private class AudioThread extends Thread {
        private int bufferSize = 1024 * 2;
        private P2PTunnel tunnel = null;
        private int channel = -1;
        private int streamIndex = -1;

        public AudioThread(P2PTunnel owner, int channel, int mode, int id) {
            this.tunnel = owner;
            this.channel = channel;
            this.streamIndex = channel;
        }

        public AudioThread(P2PTunnel owner, int channel, int streamIndex, int bufferSize, int id) {
            this.tunnel = owner;
            this.bufferSize = bufferSize;
            this.channel = channel;
            this.streamIndex = streamIndex;
        }

        public void ClearRemainBuffer() {
            try {
                // Also reached after StopStreamThread or finish() have set streamIndex to -1
                // before the run() finally calls this, so a thread stopped that way skips the
                // drain.
                if (this.streamIndex == -1) {
                    return;
                }

                byte[] audioFrame = new byte[this.bufferSize];
                byte[] audioFrameInfo = new byte[AUDIO_HEADER_SIZE];
                int[] channel = new int[1];
                while (AVAPIs.avRecvAudioData(this.tunnel.channelIds[this.streamIndex], audioFrame, audioFrame.length, audioFrameInfo, audioFrameInfo.length, channel) > 0) {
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
	            int[] channel = new int[1];
	            p2pFrameInfo frameInfoObj = new p2pFrameInfo();
	            int _wait4packet = 2;
	
	            ArrayList<StreamFrame> videoFrameList = new ArrayList<StreamFrame>();
	
	            // Dispatched timestamps are relative to the first frame this thread receives: a
	            // first frame at 5000 and a later one at 5640 go out as 0 and 640.
	            this.tunnel.firstTimeStamp = -1;

	            
	            // The loop ends once streamIndex drops below zero (StopStreamThread or finish) or
	            // avInOneStream becomes true.
	            while (this.streamIndex >= 0 && this.tunnel != null && !this.tunnel.avInOneStream) {
	
	                try {

	                    Thread.sleep(1);


	                    int ret = AVAPIs.avCheckAudioBuf(
	                    		P2PTunnel.this.audioStreamActive ? this.tunnel.channelIds[0] : this.tunnel.channelIds[this.streamIndex]);
	
	                    // Any negative buffer check is reported as error 128 and retried on the
	                    // next pass; it does not end the loop.
	                    if (ret < 0){
	                    	Tools.Log_2.Print(0, "Get Audio Frame : _ret < 0");
	                    	this.tunnel.dispatchError(this.channel, 128, ret, this.tunnel.logPrefix + " init audio Fail");
	                    	continue;
	                    }
	
	                    if (ret == -20012){
	                    	Tools.Log_2.Print(0, "Get Audio Frame : AV_ER_DATA_NOREADY");
	                    	Thread.sleep(1);
	                        continue;
	                    }
	                    
	                    // Waits until at least _wait4packet (2) frames are buffered before
	                    // reading, sleeping 1 ms per retry.
	                    if (ret < _wait4packet) {
		                    Tools.Log_2.Print(0, "Get Audio Frame : _ret < _wait4packet");
	                    	Thread.sleep(1);
	                        continue;
	                    }

	                    // With audioStreamActive set, audio always comes from the first channel
	                    // id, whatever streamIndex is.
	                    if (P2PTunnel.this.audioStreamActive) {
	                        ret = AVAPIs.avRecvAudioData(
	                        		this.tunnel.channelIds[0], 
	                        		frameData, frameData.length , 
	                        		frameInfo, frameInfo.length, 
	                        		channel);
	                    }
	                    else {
	                        ret = AVAPIs.avRecvAudioData(
	                        		this.tunnel.channelIds[this.streamIndex], 
	                        		frameData, frameData.length, 
	                        		frameInfo, frameInfo.length, 
	                        		channel);
	                    }

	                    // -20015, -20016 and -20010 end the thread, whose finally then drains and
	                    // detaches it. -20014 is reported and reading continues.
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

	                    if (ret < 0) {
	                        continue;
	                    }

	                    if (ret > 0) {

	                    	frameInfoObj.Update(frameInfo);

	                        videoFrameList.add(new StreamFrame(channel[0], frameInfoObj._CodecID, false, frameData, ret, frameInfoObj._TimeStamp));
	                        
	                        if (this.tunnel.firstTimeStamp < 0)
	                        {
	                        	this.tunnel.firstTimeStamp = frameInfoObj._TimeStamp;
	                        }
	                    }

	                    // Past 500 queued frames the whole backlog is dropped, not trimmed.
	                    if (videoFrameList.size() > 500) {
	                        videoFrameList.clear();
	                    }

	                    
	                    if (videoFrameList.size() > 0) {
	                    	StreamFrame frameObj = videoFrameList.get(0);
	                    	
	                    	long timeStamp = frameObj._TimeStamp - this.tunnel.firstTimeStamp;
	                    	
	                    	long d = Math.abs(timeStamp - this.tunnel.lastAudioTs);

	                        Tools.Log_2.Print(0, "Get Audio Frame : " + frameObj._Index + " -> " + frameObj._TimeStamp + "/" + timeStamp);
	                        
		                    this.tunnel.latestTimeStamp = timeStamp;

	                    	videoFrameList.remove(0);
	                    	
	                    	// Only frames whose most recently parsed header reports codec 140 are
	                    	// dispatched; others are dequeued and discarded.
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
	            
	            videoFrameList.clear();
        	}
        	catch (Exception ex) {
        		Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        	}
        	finally {
        		// Runs on every exit. It drains what is left, resets the shared first timestamp
        		// and detaches this thread from the tunnel.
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
    
}
