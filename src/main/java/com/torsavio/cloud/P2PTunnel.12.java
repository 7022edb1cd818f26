package com.torsavio.cloud;

public class P2PTunnel extends AbstractObject.ITunnel{
    public static class ConnectStatus {
        public static final int Disconnect = 0;
        public static final int Connecting = 1;
        public static final int Connected = 2;
        public static final int Retrieving = 3;
        public static final int Streaming = 4;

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

    private static final int AUDIO_HEADER_SIZE = 24;
    private String logPrefix = "";
    private int timeoutMs = 3000;
    private int commandSeq = 0;
    private static final int DEFAULT_POLL_INTERVAL = 2000;

    public static abstract class ICommandCallback extends AbstractObject.ICallback {
        public abstract void OnData(int errorCode, int command, byte[] data);
    }

    private class VideoThread extends Thread {

    }

    private class StreamFrame {
        public int _Codec = -1;
        public int _Index = -1;
        public long _TimeStamp = -1;
        public byte[] _Buf = null;
        boolean keyFrame = false;

        public StreamFrame(int index, int codec, boolean key, byte[] buf, int size, long ts) {
            try {
                _Index = index;
                keyFrame = key;
                _Codec = codec;
                _TimeStamp = ts;
                _Buf = new byte[size];
                // Copies the first size bytes; if size exceeds buf.length the exception is
                // swallowed and _Buf stays allocated but zero-filled.
                System.arraycopy(buf, 0, _Buf, 0, _Buf.length);
            } catch (Exception e) {

            }
        }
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

        /**
         * When buf is null or short, fields keep their declared defaults, such as _CamID -1.
         */
        public p2pFrameInfo(byte[] buf) {
            try {
                Update(buf);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object().getClass());
            }
        }

        public boolean Update(byte[] buf) {
            try {
                // A null buffer or one shorter than 24 bytes returns false and keeps every field's
                // previous value; bytes 16-23 are never read but are still required.
                if (buf != null && buf.length >= 24) {
                    // Two big-endian bytes, e.g. 0x01 0x02 gives 258.
                    _CodecID = (short) P2PCommand.Packet.byteArrayToInt_Big(buf, 0, 2);
                    _Flags = buf[2];
                    _CamID = buf[3];
                    _OnlineClientNum = buf[4];

                    _Reserve1[0] = buf[5];
                    _Reserve1[1] = buf[6];
                    _Reserve1[2] = buf[7];
                    _Reserve2 = P2PCommand.Packet.byteArrayToInt_Big(buf, 8, 4);
                    // Only bytes 12-15 feed the timestamp; the int result widens to long with its
                    // sign, so 0xFFFFFFFF becomes -1, not 4294967295.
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
