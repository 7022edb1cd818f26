package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;

import java.util.ArrayList;

public class P2PTunnel extends AbstractObject.ITunnel {
    private static boolean libLoaded;
    private static int instanceCount;
    private static final int AUDIO_HEADER_SIZE = 24;
    private static final int DEFAULT_POLL_INTERVAL = 2000;
    private int frameCount = 0;
    private int audioFrameCount = 0;
    private int fpsCalcInterval = 1000;
    private int commandSeq = 0;
    private int errorsPerSecond = 0;
    private int frameBufferWindow = 0;
    private String logPrefix = "";
    private int timeoutMs = 3000;
    private int lastError = -1;
    private long lastVideoTs = -1L;
    private long lastAudioTs = -1L;
    private long bitrate = 0;
    private int onlineClientNum = 0;
    private int[] channelIds = { -1, -1 };

    /**
     * Copies the first size bytes of buf. Any exception is swallowed, leaving the remaining fields
     * at their defaults.
     */
    private class StreamFrame {
        public int _Index = -1;
        public int _Codec = -1;
        public long _TimeStamp = -1;
        public byte[] _Buf = null;
        boolean keyFrame = false;

        public StreamFrame(int index, int codec, boolean keyFrame, byte[] buf, int size, long ts) {
            try {
                this._Index = index;
                this.keyFrame = keyFrame;
                this._Codec = codec;
                this._TimeStamp = ts;
                this._Buf = new byte[size];
                System.arraycopy(buf, 0, this._Buf, 0, this._Buf.length);
            } catch (Exception ex) {
            }
        }
    }

    public static boolean _FrameInfoDebug = false;

    private boolean paused = false;
    private boolean avSync = false;
    private boolean avSyncFlag = true;
    public long _AVSyncInterval = 8000;
    private boolean avInOneStream = false;
    private boolean audioStreamActive = true;
    private boolean hasVideoKeyFrame = false;
    private static final int AUDIO_BUFFER_SIZE = 16000;
    private static final int AUDIO_CHANNELS = 1;
    private static final int AUDIO_BITS = 8;

    /**
     * Receives frames into a 1 MiB buffer, queues complete ones, paces them against the buffer
     * window and dispatches them in order.
     */
    private class VideoThread extends Thread {
        private int bufferSize = 1024 * 1024;
        private P2PTunnel tunnel = null;
        private int channel = -1;
        private int avIndex = -1;
        private boolean running = false;
        private byte[] buffer = new byte[this.bufferSize];
        private byte[] extraData = null;

        @Override
        public void run() {
            long frameTsDelta = 0;
            int frameOutCount = 0;
            int errFrameCount = 0;
            long secondsStart = 0;
            long firstFrameTime = 0;
            long recvBytes = 0;
            long gopTS = 0;
            int lastIndex = 0;
            boolean needKeyFrame = true;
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
                // Counters and the timestamp baseline are reset before each session.
                this.tunnel.frameCount = 0;
                this.tunnel.audioFrameCount = 0;
                this.tunnel.lastVideoTs = -1;

                Tools.Log_2.Print(2,
                        this.tunnel.logPrefix + " video thread start : ch " + this.channel + "/" + this.avIndex + "["
                                + this.tunnel.channelIds[this.avIndex] + "]");
                // The loop runs until avIndex goes negative, the tunnel is null or one of the
                // three codes below breaks it.
                while (this.avIndex >= 0 && this.tunnel != null) {
                    try {
                        // The 1 ms sleep yields between polls.
                        Thread.sleep(1);

                        long cur = System.currentTimeMillis();

                        if (cur - secondsStart >= this.tunnel.fpsCalcInterval) {
                            // Per-window rates scaled to one second: with fpsCalcInterval 1000, 25
                            // frames out gives 25, and 50,000 received bytes gives a bitrate of
                            // 400,000 bits/s. Because secondsStart starts at 0, the first pass
                            // publishes zeros.
                            this.tunnel.commandSeq = frameOutCount * 1000 / this.tunnel.fpsCalcInterval;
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
                        // Returning here skips the close log, but the finally block still runs.
                        if (this.avIndex == -1) {
                            return;
                        }

                        // Without an active audio stream the channel at avIndex is read. Otherwise
                        // channel 0 is always read.
                        if (!P2PTunnel.this.audioStreamActive) {
                            ret = AVAPIs.avRecvFrameData2(this.tunnel.channelIds[this.avIndex], this.buffer, bufferSize,
                                    outBufSize, outFrmSize, byFrameInfo, byFrameInfo.length, outFrmInfoSize, pFrmIndex);
                        } else {
                            ret = AVAPIs.avRecvFrameData2(this.tunnel.channelIds[0], this.buffer, bufferSize, outBufSize,
                                    outFrmSize, byFrameInfo, byFrameInfo.length, outFrmInfoSize, pFrmIndex);
                        }

                        P2PTunnel.this.lastError = ret;

                        // Every negative result except -20012 is logged.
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

                        // While paused, this code does not force a wait for a key frame. It still
                        // counts as an error frame.
                        if (ret == -20014) {
                            needKeyFrame = !this.tunnel.paused;

                            errFrameCount++;
                            this.tunnel.frameCount++;
                            this.tunnel.audioFrameCount++;
                        }

                        if (ret == -20013) {
                            if (!this.tunnel.paused) {
                                needKeyFrame = true;
                            } else {
                                needKeyFrame = false;
                            }

                            errFrameCount++;

                            this.tunnel.frameCount++;
                            this.tunnel.audioFrameCount++;
                        }

                        if (ret == -20014) {
                            this.tunnel.dispatchError(this.channel, 0, ret, Tools.GetAVAPIErrorDescription(ret));
                        } else if (ret == -20013) {
                            this.tunnel.dispatchError(this.channel, 0, ret, Tools.GetAVAPIErrorDescription(ret));
                        } else if (ret > 0) {

                            // Only whole frames are taken, where the bytes returned, the buffer
                            // size and the full frame size all agree. Partial frames are not
                            // queued.
                            if (ret == outBufSize[0]) {
                                if (outBufSize[0] == outFrmSize[0]) {
                                    p2pFrmInfo.Update(byFrameInfo);

                                    boolean bIsKeyFrame = p2pFrmInfo._Flags == 1;

                                    if (bIsKeyFrame) {
                                        Tools.Log_2.Print(0, "Get Video Key Frame : " + pFrmIndex[0]
                                                + " -> " + p2pFrmInfo._CodecID + "/" + outBufSize[0] + "/"
                                                + p2pFrmInfo._TimeStamp);

                                        // The first key frame, or any key frame with index 0,
                                        // resets the timestamp baseline that frame deltas are
                                        // measured from.
                                        if (!hasKeyFrameMarker || pFrmIndex[0] == 0) {
                                            hasKeyFrameMarker = true;
                                            this.tunnel.lastVideoTs = (p2pFrmInfo._TimeStamp - p2pFrmInfo._Reserve2);

                                            // The command is sent on its own thread so the receive
                                            // loop does not wait on it.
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

                                            byte[] tmp = new byte[outBufSize[0]];
                                            System.arraycopy(this.buffer, 0, tmp, 0, tmp.length);
                                            mFrames.add(new StreamFrame(pFrmIndex[0], p2pFrmInfo._CodecID, bIsKeyFrame,
                                                    this.buffer, outBufSize[0], p2pFrmInfo._TimeStamp));

                                            Tools.Log_2.Print(2, "Video stream get first KEY frame : time --> "
                                                    + (int) p2pFrmInfo._CamID + "/" + pFrmIndex[0] + "/"
                                                    + p2pFrmInfo._TimeStamp + " , size --> " + ret);
                                        }
                                    }

                                    // Publishes whether a key frame has been seen.
                                    P2PTunnel.this.hasVideoKeyFrame = hasKeyFrameMarker;

                                    this.tunnel.onlineClientNum = p2pFrmInfo._OnlineClientNum;

                                    // A baseline later than the frame's timestamp is pulled back
                                    // to it, so frameTsDelta does not go negative.
                                    if (this.tunnel.lastVideoTs > p2pFrmInfo._TimeStamp) {
                                        Tools.Log_2.Print(3, "Video start time is incorrect : " + this.tunnel.lastVideoTs
                                                + " < - > " + p2pFrmInfo._TimeStamp);
                                        this.tunnel.lastVideoTs = p2pFrmInfo._TimeStamp;
                                    }

                                    if (hasKeyFrameMarker) {
                                        byte[] tmp = new byte[outBufSize[0]];
                                        System.arraycopy(this.buffer, 0, tmp, 0, tmp.length);
                                        mFrames.add(new StreamFrame(pFrmIndex[0], p2pFrmInfo._CodecID, bIsKeyFrame,
                                                tmp, outBufSize[0], p2pFrmInfo._TimeStamp));
                                    }
                                }
                            }
                        }

                        // The queue is capped at 500 frames. On overflow everything queued is
                        // dropped and output waits for the next key frame.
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

                        if (this.tunnel.lastVideoTs < 0) {
                            this.tunnel.lastVideoTs = frameObj._TimeStamp;
                            this.tunnel.lastAudioTs = 0;
                        }

                        // Delta from the baseline, in timestamp units. With a baseline of 1000 and
                        // a frame at 1400, this is 400.
                        frameTsDelta = frameObj._TimeStamp - this.tunnel.lastVideoTs;

                        boolean isGOPRange = (cur - gopTS >= this.tunnel._AVSyncInterval);
                        boolean isAVSync = this.tunnel.GetAVSync();

                        // With sync on, once _AVSyncInterval ms (8000 by default) have passed
                        // since gopTS, buffers are cleared, the interval restarts, and output
                        // waits for a key frame.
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

                        long n3Dura = this.tunnel.frameBufferWindow + frameTsDelta;
                        // set while frames are held back until the frame buffer window is filled
                        running = false;

                        // Frames are held back while the queued timestamps span less than
                        // frameBufferWindow ms, and either nothing has been output yet or less
                        // than window plus delta ms have passed since the first output. With a
                        // window of 0, frames are never held.
                        if (this.tunnel.frameBufferWindow > 0) {
                            long nLastFrameTs = mFrames.get(mFrames.size() - 1)._TimeStamp;

                            if ((nLastFrameTs - frameObj._TimeStamp) < this.tunnel.frameBufferWindow) {
                                running = firstFrameTime <= 0 || cmp < n3Dura;
                            }
                        }

                        if (running) {
                            continue;
                        }

                        // An index that goes backwards is only logged. The frame is still output.
                        if (frameObj._Index < lastIndex) {
                            Tools.Log_2.Print(3, "Video Frame Index Error : " + lastIndex + " -> "
                                    + frameObj._Index);
                        }

                        // firstFrameTime marks the first output and sets the start of the
                        // buffering window.
                        if (firstFrameTime <= 0) {
                            firstFrameTime = cur;
                        }

                        this.tunnel.lastAudioTs = frameTsDelta;
                        lastIndex = frameObj._Index;
                        this.tunnel.frameCount++;
                        frameOutCount++;

                        // The frame is removed before parsing, so a frame that throws is not
                        // retried on the next pass.
                        mFrames.remove(0);

                        try {
                            // The header is stripped only when A/V share one stream, the buffer is
                            // longer than 6 bytes and it begins with the four marker bytes checked
                            // here.
                            if (this.tunnel.avInOneStream
                                    && frameObj._Buf.length > 6
                                    && (frameObj._Buf[0] == 0x00 && (frameObj._Buf[1] == 0x00 && (frameObj._Buf[2] == 0x01 && (frameObj._Buf[3] & 0xFF) == 0xB8)))) {
                                // Bytes 4 and 5 hold the extra-data length, big-endian. For
                                // example 0x01 0x20 gives 288, so the payload starts at 294 and
                                // has length minus 294 bytes.
                                int extraSize = (((frameObj._Buf[4] & 0xFF) << 8) | (frameObj._Buf[5] & 0xFF));
                                int startPos = extraSize + 6;
                                int payloadSize = frameObj._Buf.length - startPos;

                                Tools.Log_2.Print(0, "Get AV Frame : " + p2pFrmInfo._CamID + "/"
                                        + frameObj._Index + " -> " + frameObj._Buf.length + "/"
                                        + payloadSize + "/" + extraSize);

                                // A negative payload size means the declared extra data runs past
                                // the buffer, so the frame is left unchanged.
                                if (payloadSize >= 0) {
                                    // Extra data is forwarded only for lengths 1 to 4096. It is
                                    // dispatched on a separate thread as type 128.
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

                        // After an error, overflow or sync reset, frames are dropped until a key
                        // frame arrives.
                        if (needKeyFrame && frameObj.keyFrame) {
                            needKeyFrame = false;
                        }

                        if (needKeyFrame) {
                            continue;
                        }

                        // A StreamFrame whose allocation failed has a null _Buf and is skipped
                        // here.
                        if (frameObj._Buf == null || frameObj._Buf.length <= 0) {
                            continue;
                        }

                        // Only dispatched bytes count toward the bitrate.
                        recvBytes += frameObj._Buf.length;

                        if (P2PTunnel._FrameInfoDebug) {
                            Tools.Log_2.Print(3, "Get Video Frame : " + (int) p2pFrmInfo._CamID + "/"
                                    + frameObj._Index + " -> " + frameObj.keyFrame + "/"
                                    + frameObj._Buf.length + "/" + frameObj._TimeStamp + "/" + frameTsDelta);
                        }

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
                // On any exit the baseline is reset and the tunnel stops referring to this thread.
                if (this.tunnel != null) {
                    this.tunnel.lastVideoTs = -1;
                    this.tunnel.videoThread = null;
                }
            }

            Tools.Log_2.Print(2, "VideoThread : Close");
        }
    }

    private VideoThread videoThread = null;
}
