/*
 * Encodes the camera's IO-control request bodies as little-endian byte arrays and declares holders
 * for the replies. Packet supplies the byte-order conversions. parseInts packs a run of u32
 * fields, and the private parseContent packs one u32 followed by a fixed-size zero-padded field.
 * Each nested request class picks one of these or writes its bytes directly. STimeDay converts
 * between milliseconds and the 8-byte date record used by event listing and playback. Nothing here
 * sends or receives anything. Callers pass the built arrays on and mostly copy reply bytes into
 * the response fields themselves.
 */
package com.torsavio.cloud;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * IO-control message bodies of the camera, one nested class per message. Request classes build a
 * body with a static parseContent. Most response classes only hold the fields a caller fills from
 * the reply bytes itself; the two that decode in their constructor store into a static field.
 * Each reply code is its request code plus one. The comment above each message is its layout:
 * ints are 4-byte little-endian unless marked big-endian, u8 is one byte, @n is the byte offset,
 * and padding bytes are zero. The camera stand-in answers in the same layouts.
 */
public class P2PCommand {

    // indexed by SWifiAp enctype; 0 and 1 need no password
    public static final String[] AVIOTC_WIFIAPENC_DESCRIPTION = {"Invalid", "None", "WEP", "WPA TKIP", "WPA AES", "WPA2 TKIP", "WPA2 AES"};

    /**
     * Byte-order helpers used by every builder in this class. None check bounds, so a short array
     * throws ArrayIndexOutOfBoundsException. The only exception is byteArrayToLong_Little, which
     * stops at the array end.
     */
    public static class Packet
    {
        public static int byteArrayToInt_Little(byte[] b, int offset) {
            // Masking each byte with 0xFF stops sign extension before the shift. Bytes 10 27 00 00
            // give 0x2710 = 10000, and 00 00 00 80 gives Integer.MIN_VALUE because the last byte
            // lands in the sign bit.
            return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
        }

        public static int byteArrayToInt_Little(byte[] b) {
            return byteArrayToInt_Little(b, 0);
        }

        // length bytes, most significant first: 01 02 gives 258, FF FF FF FF gives -1
        public static int byteArrayToInt_Big(byte[] b, int offset, int length) {
            // With a length above 4, the earlier bytes are shifted out of the int, so only the
            // last four bytes count. A length of 0 gives 0.
            int value = 0;
            for (int i = 0; i < length; i++) {
                value = value << 8 | (b[offset + i] & 0xFF);
            }
            return value;
        }

        // Reads at most 8 bytes and stops at the end of the array, so a 4-byte reply gives its
        // 32-bit value.
        public static long byteArrayToLong_Little(byte[] b, int offset) {
            long value = 0;
            // Each byte is widened to long before the shift, so shifts of 32 and more keep their
            // bits and the result is unsigned. With a 4-byte array, FF FF FF FF gives 4294967295,
            // not the -1 the int reader gives.
            for (int i = 0; i < 8 && offset + i < b.length; i++) {
                value |= (long) (b[offset + i] & 0xFF) << (8 * i);
            }
            return value;
        }

        public static byte[] intToByteArray_Little(int value) {
            // Each cast keeps the low eight bits of its shift, lowest byte first. So 10000 gives
            // 10 27 00 00, and -1 gives FF FF FF FF.
            return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
        }

        public static byte[] longToByteArray_Little(long value) {
            byte[] buffer = new byte[8];
            for (int i = 0; i < 8; i++) {
                // Writes all eight bytes lowest first, so byteArrayToLong_Little at offset 0 gives
                // the value back.
                buffer[i] = (byte) (value >> (8 * i));
            }
            return buffer;
        }
    }

    // u32 each, in order
    private static byte[] parseInts(int... values) {
        // Each value takes the four bytes at i * 4. So parseInts(1, 2) gives 01 00 00 00 02 00 00
        // 00, and no arguments give an empty array. Requests pass a trailing 0 to produce the four
        // zero padding bytes after the channel.
        byte[] buffer = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            System.arraycopy(Packet.intToByteArray_Little(values[i]), 0, buffer, i * 4, 4);
        }
        return buffer;
    }

    // u32 value@0, then data in a zero-padded field of size bytes @4 (longer data is cut)
    private static byte[] parseContent(int value, byte[] data, int size) {
        try {
            // The buffer is always 4 + size bytes, whatever data's length. For value 3, a 5-byte
            // name and size 256, the result is 260 bytes: the name at 4..8 and zeros from 9. Null
            // data or a negative size throws inside the try, is logged, and the method returns
            // null.
            byte[] buffer = new byte[4 + size];
            System.arraycopy(Packet.intToByteArray_Little(value), 0, buffer, 0, 4);
            System.arraycopy(data, 0, buffer, 4, Math.min(data.length, size));
            return buffer;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return null;
    }

    // 8 bytes: u16 year@0, u8 month@2 (1-12), u8 day@3, u8 wday@4 (0 = Sunday), u8 hour@5,
    // u8 minute@6, u8 second@7. A long time in a request is ms since 1970, written in UTC fields.
    public static class STimeDay
    {
        /**
         * Holds the raw eight bytes. Only year is decoded when the object is built; the other
         * fields are read from the buffer when needed.
         */
        private byte[] buffer = new byte[8];
        public int year;

        public STimeDay(byte[] raw) {
            // raw must hold at least eight bytes from index 0. A longer array, such as a whole
            // SAvEvent, is cut to its first eight bytes, and a shorter one throws.
            System.arraycopy(raw, 0, buffer, 0, buffer.length);
            // Low byte first. Both bytes are masked, so a byte above 127 does not make the year
            // negative.
            year = (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8;
        }

        // the fields read as UTC (utc true) or as the phone's local time
        public long getTimeInMillis(boolean utc) {
            Calendar calendar = Calendar.getInstance(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
            // clear() drops the milliseconds and every other field taken from the current time, so
            // only the six stored values count.
            calendar.clear();
            // Bytes are stored 1-12 for the month while Calendar counts from 0, hence the minus
            // one. The weekday byte at 4 is ignored because Calendar derives it. Calendar is
            // lenient by default, so a month byte of 13 rolls into January of the next year.
            calendar.set(year, buffer[2] - 1, buffer[3], buffer[5], buffer[6], buffer[7]);
            return calendar.getTimeInMillis();
        }

        public byte[] toByteArray() {
            // Returns a clone, so a caller changing the returned array leaves this record
            // unchanged.
            return buffer.clone();
        }

        private static byte[] parseContent(long utcMillis) {
            // Always uses UTC fields, whatever the phone's zone. So getTimeInMillis(true) on the
            // result gives back utcMillis with its milliseconds dropped.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(utcMillis);
            int year = c.get(Calendar.YEAR);
            // MONTH runs 0..11 and is stored as 1..12. DAY_OF_WEEK runs 1 (Sunday) to 7 and is
            // stored as 0..6. The year is split low byte first.
            return new byte[]{(byte) year, (byte) (year >> 8), (byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
                    (byte) (c.get(Calendar.DAY_OF_WEEK) - 1), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
        }
    }

    // 12 bytes: STimeDay time@0, u8 event@8, u8 status@9, u8 reserved[2]@10 (reserved[0] is the
    // channel); callers use the descriptive names in some places and the one-letter ones in others
    public static class SAvEvent
    {
        /**
         * a is set to the same array object as time, so a write into either name's array shows
         * through the other. This link breaks if either field is later given a new array.
         */
        public byte[] time = new byte[8], a = time;
        /**
         * These are four separate bytes, not aliases. Setting eventType leaves b unchanged, so a
         * reader must use the same name the filler wrote.
         */
        public byte eventType, b, status, c;
        public byte[] reserved = new byte[2], d = reserved;

        public static int getTotalSize() {
            // At twelve bytes per record, a 793 page with count 3 fills bytes 12 to 47.
            return 12;
        }
    }

    // 36 bytes: char ssid[32]@0, u8 mode@32, u8 enctype@33, u8 signal@34 (percent), u8 status@35
    public static class SWifiAp
    {
        public static int getTotalSize() {
            // At 36 bytes per record, an 833 reply with count 2 holds its records at 4..39 and
            // 40..75.
            return 36;
        }
    }

    // 511 START / 767 STOP video, 768 / 769 audio start / stop, 848 / 849 talk start / stop:
    // u32 channel@0, u8[4]; no reply is awaited
    public static class SMsgAVIoctrlAVStream
    {
        public static byte[] parseContent(int channel) {
            // The trailing 0 produces the four zero padding bytes, giving an 8-byte body.
            return parseInts(channel, 0);
        }
    }

    // 800 SETSTREAMCTRL: u32 channel@0, u8 quality@4, u8[3]; reply 801: int result@0 (the
    // quality now set, <0 = refused)
    public static class SMsgAVIoctrlSetStreamCtrlReq
    {
        public static byte[] parseContent(int channel, byte quality) {
            // quality & 0xFF writes the byte unsigned into the low byte of a u32. That is the same
            // eight bytes as u8 quality plus three zero padding bytes. A quality of (byte) 0xC8
            // goes out as C8 00 00 00, not as the sign-extended C8 FF FF FF.
            return parseInts(channel, quality & 0xFF);
        }
    }

    public static class SMsgAVIoctrlSetStreamCtrlResp
    {
        public int result;
    }

    // 802 GETSTREAMCTRL: u32 channel@0, u8[4]; reply 803: u32 channel@0, u8 quality@4, u8[3]
    public static class SMsgAVIoctrlGetStreamCtrlReq
    {
        public static byte[] parseContent(int channel) {
            return parseInts(channel, 0);
        }
    }

    public static class SMsgAVIoctrlGetStreamCtrlResp
    {
        public int a;
        public byte b;
    }

    // 808 GETSUPPORTSTREAM: u8[4]; reply 809: u32 number@0 (stream count), then 8 bytes per stream
    public static class SMsgAVIoctrlGetSupportStreamReq
    {
        public static byte[] parseContent() {
            // A 4-byte all-zero body: the message has no parameters but still sends its padding.
            return new byte[4];
        }
    }

    public static class SMsgAVIoctrlGetSupportStreamResp
    {
        public int number;
    }

    // 864 SET_ENVIRONMENT: u32 channel@0, u8 mode@4, u8[3]; reply 865: int flag@0, u8 mode@4
    // (the mode now set), u8[3]
    public static class SMsgAVIoctrlSetEnvironmentReq
    {
        public static byte[] parseContent(int channel, byte mode) {
            // For channel 0 and mode 1, the body is 00 00 00 00 01 00 00 00.
            return parseInts(channel, mode & 0xFF);
        }
    }

    public static class SMsgAVIoctrlSetEnvironmentResp
    {
        public int flag;
        public byte mode;
    }

    // 866 GET_ENVIRONMENT: u32 channel@0, u8[4]; reply 867: u32 channel@0, u8 mode@4, u8[3]
    public static class SMsgAVIoctrlGetEnvironmentReq
    {
        public static byte[] parseContent(int channel) {
            return parseInts(channel, 0);
        }
    }

    public static class SMsgAVIoctrlGetEnvironmentResp
    {
        public int a;
        public byte b;
    }

    // 880 SET_VIDEOMODE (flip): u32 channel@0, u8 mode@4, u8[3]; reply 881 as 883
    public static class SMsgAVIoctrlSetVideoModeReq
    {
        public static byte[] parseContent(int channel, byte mode) {
            return parseInts(channel, mode & 0xFF);
        }
    }

    // 882 GET_VIDEOMODE: u32 channel@0, u8[4]; replies 881 and 883: int flag@0, u8@4, u8 mode@5
    // (the mode, at byte 5), u8[2]
    public static class SMsgAVIoctrlGetVideoModeReq
    {
        public static byte[] parseContent(int channel) {
            return parseInts(channel, 0);
        }
    }

    // a / flag and b / mode are the same fields under the names the getter and the setter use
    public static class SMsgAVIoctrlGetVideoModeResp
    {
        /**
         * These are four separate fields. Writing a leaves flag unchanged, and writing b leaves
         * mode unchanged, so the name a reply is read into must be the name read back later.
         */
        public int a, flag;
        public byte b, mode;
    }

    // 1062 set brightness: u32 channel@0, u32 brightness@4; reply 1063: int flag@0,
    // int brightness@4 (now set)
    public static class SMsgAVIoctrlSetBrightnessReq
    {
        public static byte[] parseContent(int channel, int brightness) {
            // brightness is a full u32, unlike the byte-sized settings, so any int value goes out
            // unchanged in bytes 4..7.
            return parseInts(channel, brightness);
        }
    }

    public static class SMsgAVIoctrlSetBrightnessResp
    {
        public int flag, brightness;
    }

    // 1064 get brightness: u32 channel@0, u32 flag@4; reply 1065: u32 channel@0, int brightness@4
    public static class SMsgAVIoctrlGetBrightnessReq
    {
        public static byte[] parseContent(int channel, int flag) {
            return parseInts(channel, flag);
        }
    }

    public static class SMsgAVIoctrlGetBrightnessResp
    {
        public int a, b;
    }

    // 1066 set resolution: u32 channel@0, u8 resolution@4, u8[3]; reply 1067: u32 channel@0,
    // int resolution@4 (now set)
    public static class SMsgAVIoctrlSetResolutionReq
    {
        public static byte[] parseContent(int channel, byte resolution) {
            // The resolution goes out at byte 4, while reply 1069 carries it at byte 5. A reader
            // of the reply cannot reuse this offset.
            return parseInts(channel, resolution & 0xFF);
        }
    }

    public static class SMsgAVIoctrlSetResolutionResp
    {
        public int mode;
    }

    // 1068 get resolution: u32 channel@0, u32 channel index@4; reply 1069: u32 channel@0, u8@4,
    // u8 resolution@5, u8[2]
    public static class SMsgAVIoctrlGetResolutionReq
    {
        public static byte[] parseContent(int channel, int index) {
            // The index fills a full u32 after the channel, so the body is 8 bytes with no padding
            // field.
            return parseInts(channel, index);
        }
    }

    public static class SMsgAVIoctrlGetResolutionResp
    {
        public int a;
        public byte b;
    }

    // 1076 set video out: u32 channel@0, u32 value@4; reply 1077: u32 channel@0, int value@4
    // (now set)
    public static class SMsgAVIoctrlSetVideoOutReq
    {
        public static byte[] parseContent(int channel, int value) {
            return parseInts(channel, value);
        }
    }

    public static class SMsgAVIoctrlSetVideoOutResp
    {
        public int a, b;
    }

    // 1078 get video out: u32 channel@0, u32 flag@4; reply 1079: u32 channel@0, int value@4
    public static class SMsgAVIoctrlGetVideoOutReq
    {
        public static byte[] parseContent(int channel, int flag) {
            return parseInts(channel, flag);
        }
    }

    public static class SMsgAVIoctrlGetVideoOutResp
    {
        public int a, b;
    }

    // 4097 PTZ_COMMAND: u8 control@0 (1 up, 2 down, 3 left, 6 right), u8 speed@1, u8 point@2,
    // u8 limit@3, u8 aux@4, u8 channel@5, u8[2]; no reply is read
    public static class SMsgAVIoctrlPtzCmd
    {
        public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
            // Six parameter bytes then two zero bytes. A left command at speed 5 on channel 0
            // gives 03 05 00 00 00 00 00 00.
            return new byte[]{control, speed, point, limit, aux, channel, 0, 0};
        }
    }

    // 832 LISTWIFIAP: u8[4]; reply 833: u32 count@0, then count SWifiAp records from 4
    public static class SMsgAVIoctrlListWifiApReq
    {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    public static class SMsgAVIoctrlListWifiApResp
    {
        public int a;
    }

    // 834 SETWIFI: char ssid[32]@0, char password[32]@32, u8 mode@64, u8 enctype@65, u8[10];
    // reply 835: int result@0 (1 = set)
    public static class SMsgAVIoctrlSetWifiReq
    {
        public static byte[] parseContent(byte[] ssid, byte[] password, byte mode, byte enctype) {
            try {
                // Both strings get fixed 32-byte fields, cut or zero padded, so a 32-byte ssid has
                // no terminating zero inside its field. Bytes 66..75 stay zero. A null ssid or
                // password throws inside the try, and the method returns null after logging.
                byte[] buffer = new byte[76];
                System.arraycopy(ssid, 0, buffer, 0, Math.min(ssid.length, 32));
                System.arraycopy(password, 0, buffer, 32, Math.min(password.length, 32));
                buffer[64] = mode;
                buffer[65] = enctype;
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    public static class SMsgAVIoctrlSetWifiResp
    {
        /**
         * result is static, so each constructed response overwrites the one value every reader
         * sees, and the newest reply wins. The object itself carries nothing.
         */
        public static int result;

        /**
         * A body shorter than four bytes throws, is logged, and leaves the previous result in
         * place.
         */
        public SMsgAVIoctrlSetWifiResp(byte[] bBody) {
            try {
                SMsgAVIoctrlSetWifiResp.result = Packet.byteArrayToInt_Little(bBody, 0);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    // 792 LISTEVENT: u32 channel@0 (0xFF = all), STimeDay start@4, STimeDay end@12, u8 event@20,
    // u8 status@21, u8[2]; replies 793, one per page: u32 channel@0, u32 total@4 (big-endian),
    // u8 index@8, u8 endflag@9 (>0 = last page, 2 = end marker only), u8 count@10, u8@11, then
    // count SAvEvent records from 12
    public static class SMsgAVIoctrlListEventReq
    {
        public static byte[] parseConent(int channel, long startTime, long endTime, byte event, byte status) {
            // Start and end are each converted to UTC calendar fields by STimeDay.parseContent, so
            // the range goes out in UTC whatever the phone's zone. Bytes 22 and 23 stay zero. For
            // channel 0xFF, the first four bytes are FF 00 00 00.
            byte[] buffer = new byte[24];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, buffer, 0, 4);
            System.arraycopy(STimeDay.parseContent(startTime), 0, buffer, 4, 8);
            System.arraycopy(STimeDay.parseContent(endTime), 0, buffer, 12, 8);
            buffer[20] = event;
            buffer[21] = status;
            return buffer;
        }
    }

    // descriptive name / one-letter name of the same field; channel / a is the record's byte 10
    public static class SMsgAVIoctrlListEventResp
    {
        /**
         * Each descriptive name and its one-letter partner are separate fields. event and g can
         * refer to different SAvEvent objects, so a reader must use the name the filler used.
         */
        public int total, b;
        /**
         * These are Java bytes, so an index or count above 127 reads as negative unless masked
         * with 0xFF.
         */
        public byte index, c, endflag, d, count, e, reserved, f, channel, a;
        public SAvEvent event, g;
    }

    // 794 RECORD_PLAYCONTROL: u32 channel@0, u32 command@4 (0 pause, 1 stop, 8 delete, 0x10 start,
    // 0x11 delete), u32 param@8, STimeDay time@12 (the first 8 bytes given), u8[4]; reply 795:
    // u32 command@0, int result@4 (start: the playback AV channel, <0 = refused; 8: 0 = deleted),
    // int duration@8 (start) or u8 deleted@8 (0x11: 1 = deleted)
    public static class SMsgAVIoctrlPlayRecord
    {
        public static byte[] parseContent(int channel, int command, int param, byte[] timeDay) {
            try {
                // timeDay must hold at least eight bytes. Only the first eight are copied, and
                // bytes 20..23 stay zero. A null or shorter array throws, is logged, and the
                // result is null.
                byte[] buffer = new byte[24];
                System.arraycopy(parseInts(channel, command, param), 0, buffer, 0, 12);
                System.arraycopy(timeDay, 0, buffer, 12, 8);
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }

        public static byte[] parseContent(int channel, int command, int param, long time) {
            // Converts milliseconds to UTC fields first. So passing getTimeInMillis(true) of an
            // event's STimeDay reproduces that event's date and time bytes, while
            // getTimeInMillis(false) would shift them by the phone's UTC offset.
            return parseContent(channel, command, param, STimeDay.parseContent(time));
        }
    }

    // 4194 file-playing status: u8[4]; reply 4195: u8 status@0 (>0 = playing)
    public static class SMsgAVIoctrlCheckFileplaingStatus_Resp
    {
        public byte status;

        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    // 784 SETRECORD: u32 channel@0, u32 recordType@4, u8[4]; reply 785: int result@0 (the
    // record type now set, <0 = refused; read as one byte)
    public static class SMsgAVIoctrlSetRecordReq
    {
        public static byte[] parseContent(int channel, int mode) {
            // The record type is a full u32, followed by four zero bytes: 12 bytes in all, not the
            // 8 most requests use.
            return parseInts(channel, mode, 0);
        }
    }

    public static class SMsgAVIoctrlSetRecordResp
    {
        /**
         * A byte holding the low byte of the reply's int. A refusal of -1 still reads as -1, but a
         * record type above 127 reads as negative.
         */
        public byte result;
    }

    // 786 GETRECORD: u32 channel@0, u8[4]; reply 787: u32 channel@0, u32 recordType@4
    public static class SMsgAVIoctrlGetRecordReq
    {
        public static byte[] parseContent(int channel) {
            return parseInts(channel, 0);
        }
    }

    public static class SMsgAVIoctrlGetRecordResp
    {
        public int a, b;
    }

    // 1050 recording duration, get and set share the code: u32 channel@0, u32 param@4,
    // u32 op@8 (0 = get); reply 1051: u8 duration[4]@0 (one per channel index), int duration@4
    // (of the channel asked)
    public static class SMsgAVIoctrlGetRecordingDurationReq
    {
        public static byte[] parseContent(int channel, int param) {
            // The third u32 selects the get. With param 0 on channel 0, the body is twelve zero
            // bytes.
            return parseInts(channel, param, 0);
        }
    }

    // 1050 as above with u32 duration@4, u32 op@8 = 1 (set)
    public static class SMsgAVIoctrlSetRecordingDurationReq
    {
        public static byte[] parseContent(int channel, int duration) {
            // A duration of 60 on channel 1 gives 01 00 00 00 3C 00 00 00 01 00 00 00.
            return parseInts(channel, duration, 1);
        }
    }

    public static class SMsgAVIoctrlSetRecordingDurationResp
    {
        public int flag, duration;
    }

    // 1058 get recording enable: u32 channel@0, u32 param@4; reply 1059: u32 channel@0,
    // int enable@4
    public static class SMsgAVIoctrlGetRecordingSetupReq
    {
        public static byte[] parseContent(int channel, int param) {
            return parseInts(channel, param);
        }
    }

    public static class SMsgAVIoctrlGetRecordingSetupResp
    {
        public int a, b;
    }

    // 1060 set recording enable: u32 channel@0, u32 enable@4; reply 1061: int flag@0,
    // int enable@4 (now set)
    public static class SMsgAVIoctrlSetRecordingSetupReq
    {
        public static byte[] parseContent(int channel, int enable) {
            return parseInts(channel, enable);
        }
    }

    public static class SMsgAVIoctrlSetRecordingSetupResp
    {
        public int flag, enable;
    }

    // 4190 set record audio: u32 channel@0, u8 mode@4, u8[3]; reply 4191 as 4193
    public static class SMsgAVIoctrlSetRECaudioReq
    {
        public static byte[] parseContent(int channel, byte mode) {
            return parseInts(channel, mode & 0xFF);
        }
    }

    // 4192 get record audio: u8[4]; replies 4191 and 4193: u8 RecDisableAudio@0 (>0 = disabled)
    public static class SMsgAVIoctrlGetRECaudioResp
    {
        public byte RecDisableAudio;

        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    // 4170 get week schedule: u8 flag@0, u8[7]; 4168 set: u8 day@0, u8 content[7]@1; replies 4169
    // and 4171: u8@0, u8 Sun..Sat@1..7
    public static class SMsgAVIoctrlWeekSchedule
    {
        public byte[] buffer;

        public static byte[] parseContent(byte flag) {
            return new byte[]{flag, 0, 0, 0, 0, 0, 0, 0};
        }

        public static byte[] parseContent(byte day, byte[] content) {
            try {
                // content fills bytes 1..7. A 3-byte content leaves bytes 4..7 zero, and anything
                // past seven bytes is dropped. Null content throws, is logged, and the method
                // returns null.
                byte[] buffer = new byte[8];
                buffer[0] = day;
                System.arraycopy(content, 0, buffer, 1, Math.min(content.length, 7));
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    // 4128 arm schedule and 4134 get event recording time: u8 value@0; reply 4135: u8 RecTime[4]@0
    // (seconds per camera); 4132 set event recording time: u8 RecTime[4]@0, reply unchecked
    public static class SMsgAVIoctrlSetIsPirRecSecResp
    {
        public byte[] RecTime = new byte[4];

        public static byte[] parseContent(byte value) {
            // A one-byte body with no padding.
            return new byte[]{value};
        }

        public static byte[] parseContent(byte[] data) {
            try {
                // Always four bytes. Data shorter than four leaves the rest zero, so {30, 60}
                // gives 1E 3C 00 00, and a longer array is cut.
                byte[] buffer = new byte[4];
                System.arraycopy(data, 0, buffer, 0, Math.min(data.length, buffer.length));
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    // 896 FORMATEXTSTORAGE: u32 storage@0, u8[4]; reply 897: u32 storage@0, u8@4, u8 result@5
    // (>0 = formatted), u8[2]
    public static class SMsgAVIoctrlFormatExtStorageReq
    {
        public static byte[] parseContent(int channel) {
            // The parameter fills the storage field at 0, followed by four zero bytes.
            return parseInts(channel, 0);
        }
    }

    public static class SMsgAVIoctrlFormatExtStorageResp
    {
        public byte b;
    }

    // 1044 get overwrite: u32 channel@0, u32 param@4; reply 1045: u32 channel@0, u8 mode@4, u8[3]
    public static class SMsgAVIoctrlGetOverWritingReq
    {
        public static byte[] parseContent(int channel, int param) {
            return parseInts(channel, param);
        }
    }

    // 1046 set overwrite: u32 channel@0, u32 mode@4; reply 1047: u32 channel@0, int mode@4 (now
    // set)
    public static class SMsgAVIoctrlSetOverWritingReq
    {
        public static byte[] parseContent(int channel, int mode) {
            return parseInts(channel, mode);
        }
    }

    public static class SMsgAVIoctrlSetOverWritingResp
    {
        public int a, b;
    }

    // 4188 SD card status: u8[4]; reply 4189: u8 Sdcard_status@0, u8 SdcardNeedManualFormat@1
    public static class SMsgAVIoctrlSDcard
    {
        public byte Sdcard_status, SdcardNeedManualFormat;

        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    // 804 SETMOTIONDETECT: u32 channel@0, u32 sensitivity@4; reply 805: int result@0 (the
    // sensitivity now set, <0 = refused; read as one byte)
    public static class SMsgAVIoctrlSetMotionDetectReq
    {
        public static byte[] parseContent(int channel, int sensitivity) {
            return parseInts(channel, sensitivity);
        }
    }

    public static class SMsgAVIoctrlSetMotionDetectResp
    {
        public byte a;
    }

    // 806 GETMOTIONDETECT: u32 channel@0, u8[4]; reply 807: u32 channel@0, u32 sensitivity@4
    public static class SMsgAVIoctrlGetMotionDetectReq
    {
        public static byte[] parseContent(int channel) {
            return parseInts(channel, 0);
        }
    }

    public static class SMsgAVIoctrlGetMotionDetectResp
    {
        public int a, b;
    }

    // 4197 set motion-detect enable: u8 channel index@0, u8 level@1; reply 4198: u8 channel@0,
    // u8 level@1 (read as the int at 1)
    public static class SMsgAVIoctrlSetIsMD_EnableReq
    {
        public static byte[] parseContent(int channel, int level) {
            // Two bytes only. Each cast keeps the low eight bits, so channel 257 goes out as 01
            // and level -1 as FF.
            return new byte[]{(byte) channel, (byte) level};
        }
    }

    public static class SMsgAVIoctrlSetIsMD_EnableResp
    {
        public int a, b;
    }

    // 4199 get motion-detect enable: u8 channel index@0, u8 param@1; reply 4200: u8 channel@0,
    // u8 level@1 (read as the int at 1)
    public static class SMsgAVIoctrlGetIsMD_EnableReq
    {
        public static byte[] parseContent(int channel, int param) {
            return new byte[]{(byte) channel, (byte) param};
        }
    }

    public static class SMsgAVIoctrlGetIsMD_EnableResp
    {
        public int a, b;
    }

    // 4201 set PIR sensitivity: u8 channel index@0, u8 level@1; reply 4202: u8 channel@0,
    // u8 level@1 (read as the int at 1)
    public static class SMsgAVIoctrlSetIsPirSensitivityReq
    {
        public static byte[] parseContent(int channel, int level) {
            // Same two-byte packing. A level above 255 wraps, so 300 goes out as 2C.
            return new byte[]{(byte) channel, (byte) level};
        }
    }

    public static class SMsgAVIoctrlSetIsPirSensitivityResp
    {
        public int a, b;
    }

    // 4203 get PIR sensitivity: u8 channel index@0, u8 param@1; reply 4204: u8 channel@0,
    // u8 level@1 (read as the int at 1)
    public static class SMsgAVIoctrlGetIsPirSensitivityReq
    {
        public static byte[] parseContent(int channel, int param) {
            return new byte[]{(byte) channel, (byte) param};
        }
    }

    public static class SMsgAVIoctrlGetIsPirSensitivityResp
    {
        public int a, b;
    }

    // 1072 set alarm: u32 channel@0, u32 value@4; reply 1073: u32 channel@0, int value@4 (now set)
    public static class SMsgAVIoctrlSetDeviceAlarmReq
    {
        public static byte[] parseContent(int channel, int value) {
            return parseInts(channel, value);
        }
    }

    public static class SMsgAVIoctrlSetDeviceAlarmResp
    {
        public int a, b;
    }

    // 1074 get alarm: u32 channel@0, u32 type@4; reply 1075: u32 channel@0, int alarm@4
    public static class SMsgAVIoctrlGetDeviceAlarmReq
    {
        public static byte[] parseContent(int channel, int type) {
            return parseInts(channel, type);
        }
    }

    public static class SMsgAVIoctrlGetDeviceAlarmResp
    {
        public int channel, alarm;
    }

    // 1088 set buzzer: u32 channel@0, u32 value@4; reply 1089: u32 channel@0, int value@4 (now
    // set)
    public static class SMsgAVIoctrlSetDeviceBuzzerReq
    {
        public static byte[] parseContent(int channel, int value) {
            return parseInts(channel, value);
        }
    }

    public static class SMsgAVIoctrlSetDeviceBuzzerResp
    {
        public int a, b;
    }

    // 1090 get buzzer: u32 channel@0, u32 type@4; reply 1091: u32 channel@0, int buzzer@4
    public static class SMsgAVIoctrlGetDeviceBuzzerReq
    {
        public static byte[] parseContent(int channel, int type) {
            return parseInts(channel, type);
        }
    }

    public static class SMsgAVIoctrlGetDeviceBuzzerResp
    {
        public int channel, buzzer;
    }

    // 928 GET_TIMEZONE and 944 SET_TIMEZONE, request and reply 929 alike (268 bytes):
    // u32 cbSize@0 (268), u32 nIsSupportTimeZone@4, int nGMTDiff@8, char szTimeZoneString[256]@12;
    // the get sends the layout with only cbSize filled, reply 945 unchecked
    public static class SMsgAVIoctrlTimeZone
    {
        public int cbSize, nIsSupportTimeZone, nGMTDiff;
        public byte[] szTimeZoneString = new byte[256];

        public static byte[] parseContent() {
            // The get body: cbSize 268 and every other field zero, so the first four bytes are 0C
            // 01 00 00.
            return parseContent(268, 0, 0, new byte[0]);
        }

        public static byte[] parseContent(int cbSize, int isSupportTimeZone, int gmtDiff, byte[] timeZone) {
            try {
                // Always 268 bytes, whatever cbSize says. timeZone is cut to 256 bytes, so a
                // 256-byte string leaves no zero terminator in its field. gmtDiff is written as a
                // signed int, so -480 goes out as 20 FE FF FF.
                byte[] buffer = new byte[268];
                System.arraycopy(parseInts(cbSize, isSupportTimeZone, gmtDiff), 0, buffer, 0, 12);
                System.arraycopy(timeZone, 0, buffer, 12, Math.min(timeZone.length, 256));
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    // 4184 set daylight saving: u32 value@0; reply 4185 unchecked
    public static class SMsgAVIoctrlSetDaylightReq
    {
        public static byte[] parseContent(int value) {
            // A single u32: value 1 gives 01 00 00 00.
            return parseInts(value);
        }
    }

    // 4186 get daylight saving: u8[4]; reply 4187: int value@0
    public static class SMsgAVIoctrlGetDaylightReq
    {
        public static byte[] parseContent() {
            return new byte[4];
        }
    }

    public static class SMsgAVIoctrlGetDaylightResp
    {
        public int value;
    }

    // 1127 check RX firmware update: u32 value@0; reply 1128: int result@0 (the update flag)
    public static class SMsgAVIoctrlCheckRXFWUpdateReq
    {
        public static byte[] parseContent(int value) {
            return parseInts(value);
        }
    }

    public static class SMsgAVIoctrlCheckRXFWUpdateResp
    {
        public static int result;

        /**
         * As with the wifi reply, the value is written to a static field. Only the latest 1128
         * reply is kept, and a body shorter than four bytes leaves the previous value.
         */
        public SMsgAVIoctrlCheckRXFWUpdateResp(byte[] bBody) {
            try {
                SMsgAVIoctrlCheckRXFWUpdateResp.result = Packet.byteArrayToInt_Little(bBody, 0);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    // 1030 firmware upgrade control: u32 channel@0, u8 flag@4, u8[3] (8 bytes; the app's 1-byte
    // 1030 body is CustomedAVIOCTRLDEFs' check); reply 1031: u8 rx_status@0, u8 tx_status@1, u8[2],
    // int rx_version@4, int tx_version@8
    public static class SMsgAVIoctrlFwUpgradeCtrlReq
    {
        public static byte[] parseContent(int channel, byte flag) {
            // Channel 0 with flag 1 gives 00 00 00 00 01 00 00 00, eight bytes in all.
            return parseInts(channel, flag & 0xFF);
        }
    }

    public static class SMsgAVIoctrlFwUpgradeCtrlResp
    {
        public byte a, b;
        public int e, f;
    }

    // 4144 versions (request: one zero byte); reply 4145: char Cam1..Cam4_Version[20]@0,20,40,60,
    // char SD_Card_Version[10]@80
    public static class SMsgAVIoctrlGetTxVersionInfoResp
    {
        /**
         * Fixed-size arrays matching the reply's fields. A version that fills all 20 bytes carries
         * no terminating zero inside its array.
         */
        public byte[] Cam1_Version = new byte[20], Cam2_Version = new byte[20], Cam3_Version = new byte[20], Cam4_Version = new byte[20];
        public byte[] SD_Card_Version = new byte[10];
    }

    // 818 SETPASSWORD: char oldPassword[32]@0, char newPassword[32]@32; reply 819 unchecked
    public static class SMsgAVIoctrlSetPasswdReq
    {
        public static byte[] parseContent(String oldPassword, String newPassword) {
            try {
                byte[] buffer = new byte[64];
                // getBytes() uses the platform default charset, which is UTF-8 on Android. A
                // 32-character password containing any non-ASCII character therefore exceeds 32
                // bytes and is cut, possibly mid-character.
                byte[] oldBytes = oldPassword.getBytes();
                byte[] newBytes = newPassword.getBytes();
                // A null password throws before this copy, is logged, and the method returns null.
                System.arraycopy(oldBytes, 0, buffer, 0, Math.min(oldBytes.length, 32));
                System.arraycopy(newBytes, 0, buffer, 32, Math.min(newBytes.length, 32));
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    // Rooms, scenes and sensors. List replies: u32@0 (1561: the current scene id), u32 total@4,
    // u32@8, u32 count in this page@12, records from 16: room 200 bytes (u32 id, char name[64],
    // u32 sensor count@68, u32 sensor ids[32]@72), scene 68 bytes (u32 id, char name[64]), sensor
    // 48 bytes (u32 id, char name[16]@4, u8 type, status, push, battery, siren, health,
    // scene-affect @20..26). Add, edit and delete replies are only awaited.

    // 1536 sensor list: u32 channel index@0; reply 1537 as above
    public static class SMsgAVIoctrlGetSensorLstReq
    {
        public static byte[] parseContent(int channel) {
            return parseInts(channel);
        }
    }

    // 1538 add sensor: u32 sensor index@0
    public static class SMsgAVIoctrlSetAddSensorReq
    {
        public static byte[] parseContent(int index) {
            return parseInts(index);
        }
    }

    // 1540 edit sensor: u32 sensor index@0, u8 sensor record[48]@4
    public static class SMsgAVIoctrlSetEditSensorReq
    {
        public static byte[] parseContent(int index, byte[] sensor) {
            // Always 52 bytes. A sensor record shorter than 48 bytes is zero padded, and a longer
            // one is cut.
            return P2PCommand.parseContent(index, sensor, 48);
        }
    }

    // 1542 delete sensor: u32 gid@0, u32 sensor id@4
    public static class SMsgAVIoctrlSetDelSensorReq
    {
        public static byte[] parseContent(int gid, int id) {
            // Both values are plain u32s with nothing to tell them apart, so swapped arguments
            // still build a valid-looking 8-byte body.
            return parseInts(gid, id);
        }
    }

    // 1548 room list: u32 channel index@0; replies 1549, one per page, as above
    public static class SMsgAVIoctrlGetRoomLstReq
    {
        public static byte[] parseContent(int channel) {
            return parseInts(channel);
        }
    }

    // 1550 add room: u32 room index@0, char name[256]@4
    public static class SMsgAVIoctrlSetAddRoomReq
    {
        public static byte[] parseContent(int index, byte[] name) {
            // Always 260 bytes. A name shorter than 256 bytes is followed by zero bytes in its
            // field.
            return P2PCommand.parseContent(index, name, 256);
        }
    }

    // 1552 edit room: u32 room index@0, u8 room record[1024]@4 (the 200-byte room layout, zero
    // padded)
    public static class SMsgAVIoctrlSetEditRoomReq
    {
        public static byte[] parseContent(int index, byte[] room) {
            // Always 1028 bytes: a 200-byte room record fills bytes 4..203 and leaves 204..1027
            // zero.
            return P2PCommand.parseContent(index, room, 1024);
        }
    }

    // 1554 delete room: u32 gid@0, u32 room id@4
    public static class SMsgAVIoctrlSetDelRoomReq
    {
        public static byte[] parseContent(int gid, int id) {
            return parseInts(gid, id);
        }
    }

    // 1560 scene list: u32 channel index@0; reply 1561 as above
    public static class SMsgAVIoctrlGetSceneLstReq
    {
        public static byte[] parseContent(int channel) {
            return parseInts(channel);
        }
    }

    // 1562 add scene: u32 scene index@0, char name[256]@4
    public static class SMsgAVIoctrlSetAddSceneHeadReq
    {
        public static byte[] parseContent(int index, byte[] name) {
            return P2PCommand.parseContent(index, name, 256);
        }
    }

    // 1564 scene sensors: u32 channel index@0, u32 scene id@4; reply 1565: the list header with the
    // sensor count at 12, then 48-byte sensor records from 16
    public static class SMsgAVIoctrlGetSceneReq
    {
        public static byte[] parseContent(int channel, int sceneId) {
            return parseInts(channel, sceneId);
        }
    }

    // 1566 edit scene: u32 scene id@0, char name[256]@4
    public static class SMsgAVIoctrlSetEditSceneHeadReq
    {
        public static byte[] parseContent(int sceneId, byte[] name) {
            // The scene id, not an index, goes at 0. Otherwise the body has the same 260-byte
            // layout as adding a scene.
            return P2PCommand.parseContent(sceneId, name, 256);
        }
    }

    // 1568 edit scene sensors, packed without gaps: u32 scene index@0, u32 scene id@4,
    // u32 sensor count@8, u8 flag@12, u32 type@13, u32 length@17, u8 sensor records[length]@21
    public static class SMsgAVIoctrlSetEditSceneReq
    {
        public static byte[] parseContent(int index, int sceneId, int count, byte flag, int type, int length, byte[] content) {
            try {
                // length sets both the buffer size and how much of content is copied. content must
                // hold at least length bytes, or the copy throws and null is returned; a negative
                // length fails the same way. Two 48-byte sensor records give length 96 and a
                // 117-byte body. count is written as given and is not checked against length.
                byte[] buffer = new byte[21 + length];
                System.arraycopy(parseInts(index, sceneId, count), 0, buffer, 0, 12);
                buffer[12] = flag;
                // With no alignment, type starts right after the flag at byte 13 and length at 17.
                System.arraycopy(parseInts(type, length), 0, buffer, 13, 8);
                System.arraycopy(content, 0, buffer, 21, length);
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    // 1570 delete scene: u32 gid@0, u32 scene id@4
    public static class SMsgAVIoctrlSetDelSceneReq
    {
        public static byte[] parseContent(int gid, int id) {
            return parseInts(gid, id);
        }
    }
}
