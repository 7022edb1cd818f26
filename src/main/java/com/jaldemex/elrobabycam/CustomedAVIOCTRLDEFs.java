/*
 * Defines the numeric IO-control command codes sent to and from the camera, together with the byte
 * layouts of their payloads. Each request class has a static parseContent that packs its arguments
 * into a newly allocated byte array ready to send. Each response is parsed by constructing its
 * class with the received body. The constructor writes the decoded values into static fields of
 * that class, so callers read results from the class, and every parse replaces the values left by
 * the previous one. Exceptions are caught and logged: a failed pack returns null, and a failed
 * parse can leave fields half updated.
 */
package com.jaldemex.elrobabycam;

import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.Tools;

/**
 * Holds only constants and static nested classes, so nothing here needs an outer instance; nested
 * classes are used as Type.parseContent(...) or new Type(body) followed by reads of Type's static
 * fields.
 */
public class CustomedAVIOCTRLDEFs {

    // user defined smart io control
    public static final int IOTYPE_HA_JASON_CMD_REQ = 0xA00;
    /**
     * Each response code in this class is its request code plus one, 0xA01 for 0xA00 here. The
     * same holds for every request and response pair below, so a reply code minus one gives the
     * request that produced it.
     */
    public static final int IOTYPE_HA_JASON_CMD_RESP = 0xA01;


    /**
     * Codes in this block are not declared in numeric order. Set manual record is 0x80E but get
     * manual record is 0x836, and the LED set pair 0x830 comes before the get pair 0x832. Look
     * codes up by name, never by position in this list.
     */
    public static final int IOTYPE_WALMART_SETCAMERAPAIR_REQ = 0x800;
    public static final int IOTYPE_WALMART_SETCAMERAPAIR_RESP = 0x801;
    public static final int IOTYPE_WALMART_GETCAMERASTASUS_REQ = 0x802;
    public static final int IOTYPE_WALMART_GETCAMERASTASUS_RESP = 0x803;
    public static final int IOTYPE_WALMART_SETCAMERASTASUS_REQ = 0x804;
    public static final int IOTYPE_WALMART_SETCAMERASTASUS_RESP = 0x805;
    public static final int IOTYPE_WALMART_GETCAMERABRIT_REQ = 0x806;
    public static final int IOTYPE_WALMART_GETCAMERABRIT_RESP = 0x807;
    public static final int IOTYPE_WALMART_SETCAMERABRIT_REQ = 0x808;
    public static final int IOTYPE_WALMART_SETCAMERABRIT_RESP = 0x809;
    public static final int IOTYPE_WALMART_GETCAMERAFREQ_REQ = 0x80A;
    public static final int IOTYPE_WALMART_GETCAMERAFREQ_RESP = 0x80B;
    public static final int IOTYPE_WALMART_SETCAMERAFREQ_REQ = 0x80C;
    public static final int IOTYPE_WALMART_SETCAMERAFREQ_RESP = 0x80D;
    public static final int IOTYPE_WALMART_GETRECORDMANUAL_REQ = 0x836;
    public static final int IOTYPE_WALMART_GETRECORDMANUAL_RESP = 0x837;
    public static final int IOTYPE_WALMART_SETRECORDMANUAL_REQ = 0x80E;
    public static final int IOTYPE_WALMART_SETRECORDMANUAL_RESP = 0x80F;
    public static final int IOTYPE_WALMART_GETRECORDMOTIONLEV_REQ = 0x810;
    public static final int IOTYPE_WALMART_GETRECORDMOTIONLEV_RESP = 0x811;
    public static final int IOTYPE_WALMART_SETRECORDMOTIONLEV_REQ = 0x812;
    public static final int IOTYPE_WALMART_SETRECORDMOTIONLEV_RESP = 0x813;
    public static final int IOTYPE_WALMART_GETRECORDSCHEDULE_REQ = 0x814;
    public static final int IOTYPE_WALMART_GETRECORDSCHEDULE_RESP = 0x815;
    public static final int IOTYPE_WALMART_SETRECORDSCHEDULE_REQ = 0x816;
    public static final int IOTYPE_WALMART_SETRECORDSCHEDULE_RESP = 0x817;
    public static final int IOTYPE_WALMART_GETRECORDDURATION_REQ = 0x818;
    public static final int IOTYPE_WALMART_GETRECORDDURATION_RESP = 0x819;
    public static final int IOTYPE_WALMART_SETRECORDDURATION_REQ = 0x81A;
    public static final int IOTYPE_WALMART_SETRECORDDURATION_RESP = 0x81B;
    public static final int IOTYPE_WALMART_SETSDFORMAT_REQ = 0x81C;
    public static final int IOTYPE_WALMART_SETSDFORMAT_RESP = 0x81D;
    public static final int IOTYPE_WALMART_GETSDOVERWRITE_REQ = 0x81E;
    public static final int IOTYPE_WALMART_GETSDOVERWRITE_RESP = 0x81F;
    public static final int IOTYPE_WALMART_SETSDOVERWRITE_REQ = 0x820;
    public static final int IOTYPE_WALMART_SETSDOVERWRITE_RESP = 0x821;
    public static final int IOTYPE_WALMART_GETSYSTIME_REQ = 0x822;
    public static final int IOTYPE_WALMART_GETSYSTIME_RESP = 0x823;
    public static final int IOTYPE_WALMART_SETSYSTIME_REQ = 0x824;
    public static final int IOTYPE_WALMART_SETSYSTIME_RESP = 0x825;
    public static final int IOTYPE_WALMART_SETDEFAULT_REQ = 0x826;
    public static final int IOTYPE_WALMART_SETDEFAULT_RESP = 0x827;
    public static final int IOTYPE_WALMART_GETLANG_REQ = 0x828;
    public static final int IOTYPE_WALMART_GETLANG_RESP = 0x829;
    public static final int IOTYPE_WALMART_SETLANG_REQ = 0x82A;
    public static final int IOTYPE_WALMART_SETLANG_RESP = 0x82B;
    public static final int IOTYPE_WALMART_GETNETSTATUS_REQ = 0x82C;
    public static final int IOTYPE_WALMART_GETNETSTATUS_RESP = 0x82D;
    public static final int IOTYPE_WALMART_SETNETSTATUS_REQ = 0x82E;
    public static final int IOTYPE_WALMART_SETNETSTATUS_RESP = 0x82F;
    public static final int IOTYPE_WALMART_GETLED_REQ = 0x832;
    public static final int IOTYPE_WALMART_GETLED_RESP = 0x833;
    public static final int IOTYPE_WALMART_SETLED_REQ = 0x830;
    public static final int IOTYPE_WALMART_SETLED_RESP = 0x831;
    public static final int IOTYPE_WALMART_GETPLAYBACKFPS_REQ = 0x834;
    public static final int IOTYPE_WALMART_GETPLAYBACKFPS_RESP = 0x835;
    public static final int IOTYPE_WALMART_GETTIMEZONE_REQ = 0x840;
    public static final int IOTYPE_WALMART_GETTIMEZONE_RESP = 0x841;
    public static final int IOTYPE_WALMART_SETTIMEZONE_REQ = 0x842;
    public static final int IOTYPE_WALMART_SETTIMEZONE_RESP = 0x843;
    /**
     * The night light codes 0x84C to 0x84F have the same values as the camera light status codes
     * further down. On the wire the two names cannot be told apart, and Java rejects both names as
     * case labels in one switch because duplicate case constants do not compile.
     */
    public static final int IOTYPE_WALMART_GETNIGHTLIGHTSTATUS_REQ = 0x84C;
    public static final int IOTYPE_WALMART_GETNIGHTLIGHTSTATUS_RESP = 0x84D;
    public static final int IOTYPE_WALMART_SETNIGHTLIGHTSTATUS_REQ = 0x84E;
    public static final int IOTYPE_WALMART_SETNIGHTLIGHTSTATUS_REsP = 0x84F;
    /**
     * The firmware upgrade codes use 0x406 to 0x409, outside the 0x800 range of the codes around
     * them.
     */
    public static final int IOTYPE_WALMART_GETFWUPGRAGE_REQ = 0x406;
    public static final int IOTYPE_WALMART_GETFWUPGRAGE_RESP = 0x407;
    public static final int IOTYPE_WALMART_SETFWUPGRAGE_REQ = 0x408;
    public static final int IOTYPE_WALMART_SETFWUPGRAGE_RESP = 0x409;
    public static final int IOTYPE_WALMART_GETSTROAGEINFO_REQ = 0x850;
    public static final int IOTYPE_WALMART_GETSTROAGEINFO_RESP = 0x851;
    public static final int IOTYPE_WALMART_SETSTROAGEINFO_REQ = 0x852;
    public static final int IOTYPE_WALMART_SETSTROAGEINFO_RESQ = 0x853;
    public static final int IOTYPE_WALMART_GETPUSHMSGSTATUS_REQ = 0x854;
    public static final int IOTYPE_WALMART_GETPUSHMSGSTATUS_RESP = 0x855;
    public static final int IOTYPE_WALMART_SETPUSHMSGSTATUS_REQ = 0x856;
    public static final int IOTYPE_WALMART_SETPUSHMSGSTATUS_RESP = 0x857;
    public static final int IOTYPE_WALMART_GETRECORDAUDIO_REQ = 0x85A;
    public static final int IOTYPE_WALMART_GETRECORDAUDIO_RESP = 0x85B;
    public static final int IOTYPE_WALMART_SETRECORDAUDIO_REQ = 0x858;
    public static final int IOTYPE_WALMART_SETRECORDAUDIO_RESP = 0x859;
    public static final int IOTYPE_WALMART_GETCAMERALIGHTSW_REQ = 0x86A;
    public static final int IOTYPE_WALMART_GETCAMERALIGHTSW_RESP  = 0x86B;
    public static final int IOTYPE_WALMART_SETCAMERALIGHTSW_REQ = 0x86C;
    public static final int IOTYPE_WALMART_SETCAMERALIGHTSW_RESP = 0x86D;
    public static final int IOTYPE_WALMART_GETCAMERALARMSW_REQ = 0x86E;
    public static final int IOTYPE_WALMART_GETCAMERALARMSW_RESP = 0x86F;
    public static final int IOTYPE_WALMART_SETCAMERALARMSW_REQ = 0x870;
    public static final int IOTYPE_WALMART_SETCAMERALARMSW_RESP = 0x871;
    public static final int IOTYPE_WALMART_GETRECORDMOTIONSW_REQ = 0x866;
    public static final int IOTYPE_WALMART_GETRECORDMOTIONSW_RESP = 0x867;
    public static final int IOTYPE_WALMART_SETRECORDMOTIONSW_REQ = 0x868;
    public static final int IOTYPE_WALMART_SETRECORDMOTIONSW_RESP = 0x869;
    /**
     * These four values repeat the night light codes above, so either name produces the same
     * command number.
     */
    public static final int IOTYPE_WALMART_GETCAMERALIGHTSTATUS_REQ = 0x84C;
    public static final int IOTYPE_WALMART_GETCAMERALIGHTSTATUS_RESP = 0x84D;
    public static final int IOTYPE_WALMART_SETCAMERALIGHTSTATUS_REQ = 0x84E;
    public static final int IOTYPE_WALMART_SETCAMERALIGHTSTATUS_RESP = 0x84F;
    public static final int IOTYPE_WALMART_GETCAMERALARMSTATUS_REQ = 0x85C;
    public static final int IOTYPE_WALMART_GETCAMERALARMSTATUS_RESP = 0x85D;
    public static final int IOTYPE_WALMART_SETCAMERALARMSTATUS_REQ = 0x85E;
    public static final int IOTYPE_WALMART_SETCAMERALARMSTATUS_RESP = 0x85F;
    public static final int IOTYPE_WALMART_GETALERTSTATUS_REQ = 0x848;
    public static final int IOTYPE_WALMART_GETALERTSTATUS_RESP = 0x849;
    public static final int IOTYPE_WALMART_SETALERTSTATUS_REQ = 0x84A;
    public static final int IOTYPE_WALMART_SETALERTSTATUS_RESP = 0x84B;
    public static final int IOTYPE_WALMART_GETRFINTENSITY_REQ  = 0x860;
    public static final int IOTYPE_WALMART_GETRFINTENSITY_RESP = 0x861;
    public static final int IOTYPE_WALMART_GETBATCAP_REQ       = 0x862;
    public static final int IOTYPE_WALMART_GETBATCAP_RESP      = 0x863;
    public static final int IOTYPE_WALMART_GETDEVSTATUS_REQ    = 0x864;
    public static final int IOTYPE_WALMART_GETDEVSTATUS_RESP   = 0x865;

    /**
     * The PIR sensitivity get pair, 0x106B and 0x106C, is numbered above the set pair, 0x1069 and
     * 0x106A, which reverses the get-then-set numbering used in most of the 0x800 block.
     */
    public static final int IOTYPE_USER_IPCAM_GET_PIRSENSITIVITY_REQ        = 0x106B;
    public static final int IOTYPE_USER_IPCAM_GET_PIRSENSITIVITY_RESP       = 0x106C;

    public static final int IOTYPE_USER_IPCAM_SET_PIRSENSITIVITY_REQ        = 0x1069;
    public static final int IOTYPE_USER_IPCAM_SET_PIRSENSITIVITY_RESP       = 0x106A;

    public static final int IOTYPE_USER_IPCAM_GET_TX_TYPE_REQ        = 0x0450;
    public static final int IOTYPE_USER_IPCAM_GET_TX_TYPE_RESP       = 0x0451;

    /**
     * Pairing request body: four bytes, with channel first and then the three bytes of this
     * class's shared reserved array.
     */
    public static class SMsgAVIoctrlSetCameraPairReq
    {
        public static byte channel;
        public static byte[] reserved = new byte[3];

        /**
         * The cast keeps only the low 8 bits of channel, so 1 and 257 both become 0x01. The static
         * channel field is neither read nor written. The reserved bytes are zero from array
         * creation unless code has written into the public static array, and such a write would
         * change every later request of this type.
         */
        public static byte[] parseContent(int channel){
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte) channel;
                buffer[1] = SMsgAVIoctrlSetCameraPairReq.reserved[0];
                buffer[2] = SMsgAVIoctrlSetCameraPairReq.reserved[1];
                buffer[3] = SMsgAVIoctrlSetCameraPairReq.reserved[2];
                return buffer;
            } catch (Exception e) {

                // The Class of an empty anonymous Object subclass is passed with the exception.
                // Java records the enclosing class and method of such a class, which lets the log
                // show which parser failed. The method then falls through to return null.
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            // This line is reached only through the catch block, so a null result means the pack
            // failed and nothing should be sent.
            return null;
        }
    }

    /**
     * Parses the pairing reply. Constructing an instance performs the parse, and the instance
     * itself carries no data, because the value goes into the static result.
     */
    public static class SMsgAVIoctrlSetCameraPairResp
    {
        public static int result;

        public SMsgAVIoctrlSetCameraPairResp(byte[] bBody){
            try {
                // This reply passes 4 as the helper's position argument, while the manual record,
                // SD, switch and status replies further down pass 0. Keep each value in step with
                // the device's layout for that command. If the helper fails, the failure is logged
                // and result keeps its earlier value.
                SMsgAVIoctrlSetCameraPairResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 4);
            } catch (Exception e) {

                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Status query, with the same four-byte layout of channel plus three reserved bytes as the
     * pairing request.
     */
    public static class SMsgAVIoctrlGetCameraStatusReq
    {
        public static byte channel;
        public static byte[] reserved = new byte[3];

        /**
         * Returns a new array on each call, so the caller owns it and may keep or modify it
         * without affecting later requests.
         */
        public static byte[] parseContent(int channel){
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte) channel;
                buffer[1] = SMsgAVIoctrlGetCameraStatusReq.reserved[0];
                buffer[2] = SMsgAVIoctrlGetCameraStatusReq.reserved[1];
                buffer[3] = SMsgAVIoctrlGetCameraStatusReq.reserved[2];
                return buffer;
            } catch (Exception e) {

                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Holds one status byte for each of four channels. In the reply body each channel occupies a
     * 4-byte slot.
     */
    public static class SMsgAVIoctrlGetCameraStatusResp
    {
        public static byte ch1_status;
        public static byte ch2_status;
        public static byte ch3_status;
        public static byte ch4_status;

        public SMsgAVIoctrlGetCameraStatusResp(byte[] bBody) {
            try {
                // Only the first byte of each 4-byte slot is read, at offsets 0, 4, 8 and 12, so
                // the body must be at least 13 bytes long. With a 9-byte body, ch1 to ch3 are set,
                // bBody[12] throws, and ch4_status keeps the value from an earlier reply.
                SMsgAVIoctrlGetCameraStatusResp.ch1_status = bBody[0];
                SMsgAVIoctrlGetCameraStatusResp.ch2_status = bBody[4];
                SMsgAVIoctrlGetCameraStatusResp.ch3_status = bBody[8];
                SMsgAVIoctrlGetCameraStatusResp.ch4_status = bBody[12];
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Sets a channel's status: byte 0 is the channel, byte 1 is the status, and bytes 2 and 3 come
     * from the shared two-byte reserved array.
     */
    public static class SMsgAVIoctrlSetCameraStatusReq
    {
        public static byte channel;
        public static byte status;
        public static byte[] reserved = new byte[2];

        /**
         * Status is cut to 8 bits like channel, so 0x1FF is sent as 0xFF, and negative values such
         * as -1 also become 0xFF.
         */
        public static byte[] parseContent(int channel, int status){
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte) channel;
                buffer[1] = (byte) status;
                buffer[2] = SMsgAVIoctrlSetCameraStatusReq.reserved[0];
                buffer[3] = SMsgAVIoctrlSetCameraStatusReq.reserved[1];
                return buffer;
            } catch (Exception e) {

                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Decodes the set-status reply the same way as the pairing reply: the position argument is 4
     * and the result goes into a shared static field.
     */
    public static class SMsgAVIoctrlSetCameraStatusResp
    {
        public static int result;

        public SMsgAVIoctrlSetCameraStatusResp(byte[] bBody) {
            try {
                SMsgAVIoctrlSetCameraStatusResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 4);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Brightness query, using the common four-byte layout of channel plus three reserved bytes.
     */
    public static class SMsgAVIoctrlGetCameraBrightnessReq
    {

        public static byte channel;
        public static byte[] reserved = new byte[3];

        public static byte[] parseContent(int channel){ try {
            byte[] buffer = new byte[4];
            buffer[0] = (byte) channel;
            buffer[1] = SMsgAVIoctrlGetCameraBrightnessReq.reserved[0];
            buffer[2] = SMsgAVIoctrlGetCameraBrightnessReq.reserved[1];
            buffer[3] = SMsgAVIoctrlGetCameraBrightnessReq.reserved[2];
            return buffer;
        } catch (Exception e) {Tools.ExceptionMsgPrintOut(e, new Object() {
        }.getClass());}
            return null; }

    }

    /**
     * Keeps only byte 0 of the reply in status. The constructor never fills the reserved array
     * declared here.
     */
    public static class SMsgAVIoctrlGetCameraBrightnessResp
    {
        public static byte status;
        public static byte[] reserved = new byte[3];

        public SMsgAVIoctrlGetCameraBrightnessResp(byte[] bBody) {
            try {
                    // A null or empty body throws on bBody[0]; the exception is caught and logged,
                    // and status keeps its previous value.
                    SMsgAVIoctrlGetCameraBrightnessResp.status = bBody[0];
            } catch (Exception e) {

                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Brightness set request: channel in byte 0 and brightness in byte 1, each cut to 8 bits,
     * followed by two bytes from the shared reserved array.
     */
    public static class SMsgAVIoctrlSetCameraBrightnessReq
    {

        public static byte channel;
        public static byte status;
        public static byte[] reserved = new byte[2];

        public static byte[] parseContent(int channel, int status){
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte) channel;
                buffer[1] = (byte) status;
                buffer[2] = SMsgAVIoctrlSetCameraBrightnessReq.reserved[0];
                buffer[3] = SMsgAVIoctrlSetCameraBrightnessReq.reserved[1];
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Reply to a brightness change, read with position argument 4 into a shared static result.
     */
    public static class SMsgAVIoctrlSetCameraBrightnessResp
    {
        public static int result;

        public SMsgAVIoctrlSetCameraBrightnessResp(byte[] bBody) {
            try {
                SMsgAVIoctrlSetCameraBrightnessResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 4);
            } catch (Exception e) {

                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Frequency query, using the same channel-plus-three-reserved layout as the other 0x800
     * queries.
     */
    public static class SMsgAVIoctrlGetCameraFreqReq
    {
        public static byte channel;
        public static byte[] reserved = new byte[3];

        public static byte[] parseContent(int channel){
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte) channel;
                buffer[1] = SMsgAVIoctrlGetCameraFreqReq.reserved[0];
                buffer[2] = SMsgAVIoctrlGetCameraFreqReq.reserved[1];
                buffer[3] = SMsgAVIoctrlGetCameraFreqReq.reserved[2];
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Reads one byte into status. Any bytes after it are ignored, as in the brightness reply.
     */
    public static class SMsgAVIoctrlGetCameraFreqResp
    {
        public static byte status;
        public static byte[] reserved = new byte[3];

        public SMsgAVIoctrlGetCameraFreqResp(byte[] bBody) {
            try {
                SMsgAVIoctrlGetCameraFreqResp.status = bBody[0];
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Frequency set request: channel and value in bytes 0 and 1, then two reserved bytes.
     */
    public static class SMsgAVIoctrlSetCameraFreqReq
    {

        public static byte channel;
        public static byte status;
        public static byte[] reserved = new byte[2];

        public static byte[] parseContent(int channel, int status){
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte) channel;
                buffer[1] = (byte) status;
                buffer[2] = SMsgAVIoctrlSetCameraFreqReq.reserved[0];
                buffer[3] = SMsgAVIoctrlSetCameraFreqReq.reserved[1];
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Reply to a frequency change, read with position argument 4.
     */
    public static class SMsgAVIoctrlSetCameraFreqResp
    {
        public static int result;

        public SMsgAVIoctrlSetCameraFreqResp(byte[] bBody) {
            try {
                SMsgAVIoctrlSetCameraFreqResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 4);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Sends channel and status, and then writes bytes 2 and 3 as literal zeros instead of copying
     * the reserved array. Writing into this class's reserved array therefore has no effect on this
     * request.
     */
    public static class SMsgAVIoctrlSetManualRecordReq
    {
        public static byte channel;
        public static byte status;
        public static byte[] reserved = new byte[2];

        public static byte[] parseContent(int channel, int status){
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte) channel;
                buffer[1] = (byte) status;
                buffer[2] = 0;
                buffer[3] = 0;
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Unlike the camera-setting replies above, this reply passes 0 as the helper's position
     * argument.
     */
    public static class SMsgAVIoctrlSetManualRecordResp
    {
        public static int result;

        public SMsgAVIoctrlSetManualRecordResp(byte[] bBody){
            try {
                SMsgAVIoctrlSetManualRecordResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 0);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Manual-record query: channel followed by three reserved bytes.
     */
    public static class SMsgAVIoctrlGetManualRecordReq
    {
        public static byte channel;
        public static byte[] reserved = new byte[3];

        public static byte[] parseContent(int channel){
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte) channel;
                buffer[1] = SMsgAVIoctrlGetManualRecordReq.reserved[0];
                buffer[2] = SMsgAVIoctrlGetManualRecordReq.reserved[1];
                buffer[3] = SMsgAVIoctrlGetManualRecordReq.reserved[2];
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Decoded as a full int with position argument 0, not as a single status byte like the
     * brightness and frequency replies.
     */
    public static class SMsgAVIoctrlGetManualRecordResp
    {
        public static int result;

        public SMsgAVIoctrlGetManualRecordResp(byte[] bBody){
            try {
                SMsgAVIoctrlGetManualRecordResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 0);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Motion level set request: channel, level, then two reserved bytes, with each argument cut to
     * 8 bits.
     */
    public static class SMsgAVIoctrlSetCameraMotionLevelReq
    {

        public static byte channel;
        public static byte status;
        public static byte[] reserved = new byte[2];

        public static byte[] parseContent(int channel, int status){
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte) channel;
                buffer[1] = (byte) status;
                buffer[2] = SMsgAVIoctrlSetCameraMotionLevelReq.reserved[0];
                buffer[3] = SMsgAVIoctrlSetCameraMotionLevelReq.reserved[1];
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Reply to a motion level change, read with position argument 0.
     */
    public static class SMsgAVIoctrlSetCameraMotionLevelResp
    {
        public static int result;

        public SMsgAVIoctrlSetCameraMotionLevelResp(byte[] bBody){
            try {
                SMsgAVIoctrlSetCameraMotionLevelResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 0);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Motion level query: channel followed by three reserved bytes.
     */
    public static class SMsgAVIoctrlGetCameraMotionLevelReq
    {
        public static byte channel;
        public static byte[] reserved = new byte[3];

        public static byte[] parseContent(int channel){
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte) channel;
                buffer[1] = SMsgAVIoctrlGetCameraMotionLevelReq.reserved[0];
                buffer[2] = SMsgAVIoctrlGetCameraMotionLevelReq.reserved[1];
                buffer[3] = SMsgAVIoctrlGetCameraMotionLevelReq.reserved[2];
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Stores byte 0 of the reply as the motion level. The reserved array is left untouched.
     */
    public static class SMsgAVIoctrlGetCameraMotionLevelResp
    {
        public static byte status;
        public static byte[] reserved = new byte[3];

        public SMsgAVIoctrlGetCameraMotionLevelResp(byte[] bBody){
            try {
                SMsgAVIoctrlGetCameraMotionLevelResp.status = bBody[0];
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Byte 1 carries the status argument. The static _switch field plays no part in building the
     * buffer.
     */
    public static class SMsgAVIoctrlSetCameraMotionSwitchReq
    {
        public static byte channel;
        public static byte _switch;
        public static byte[] reserved = new byte[2];

        public static byte[] parseContent(int channel, int status){
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte) channel;
                buffer[1] = (byte) status;
                buffer[2] = SMsgAVIoctrlSetCameraMotionSwitchReq.reserved[0];
                buffer[3] = SMsgAVIoctrlSetCameraMotionSwitchReq.reserved[1];
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Reply to a motion switch change, read with position argument 0.
     */
    public static class SMsgAVIoctrlSetCameraMotionSwitchResp
    {
        public static int result;

        public SMsgAVIoctrlSetCameraMotionSwitchResp(byte[] bBody){
            try {
                SMsgAVIoctrlSetCameraMotionSwitchResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 0);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Motion switch query with the usual four-byte layout.
     */
    public static class SMsgAVIoctrlGetCameraMotionSwitchReq
    {

        public static byte channel;
        public static byte[] reserved = new byte[3];

        public static byte[] parseContent(int channel){
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte) channel;
                buffer[1] = SMsgAVIoctrlGetCameraMotionSwitchReq.reserved[0];
                buffer[2] = SMsgAVIoctrlGetCameraMotionSwitchReq.reserved[1];
                buffer[3] = SMsgAVIoctrlGetCameraMotionSwitchReq.reserved[2];
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * The switch state is byte 0 of the body, with no channel byte before it. The alarm and light
     * switch replies further down put the channel first instead.
     */
    public static class SMsgAVIoctrlGetCameraMotionSwitchResp
    {
        public static byte _switch;
        public SMsgAVIoctrlGetCameraMotionSwitchResp(byte[] bBody){
            try {
                SMsgAVIoctrlGetCameraMotionSwitchResp._switch = bBody[0];
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Two-byte request: channel and one reserved byte, half the size of the four-byte queries in
     * the 0x800 block.
     */
    public static class SMsgAVIoctrlGetIsPirSensitivityReq
    {

        public static byte channel;
        public static byte[] reserved = new byte[1];

        public static byte[] parseContent(int channel){
            try {
                byte[] buffer = new byte[2];
                buffer[0] = (byte) channel;

                buffer[1] = SMsgAVIoctrlGetIsPirSensitivityReq.reserved[0];

                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Reads the channel from byte 0 and the sensitivity from byte 1. A 1-byte body sets ch, then
     * throws on bBody[1], so pir_status is left from an earlier reply.
     */
    public static class SMsgAVIoctrlGetIsPirSensitivityResp
    {

        public static byte ch;
        public static byte pir_status;

        public SMsgAVIoctrlGetIsPirSensitivityResp(byte[] bBody){
            try {
                SMsgAVIoctrlGetIsPirSensitivityResp.ch = bBody[0];
                SMsgAVIoctrlGetIsPirSensitivityResp.pir_status = bBody[1];
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Two bytes, channel then sensitivity, with no reserved padding and no static fields involved.
     */
    public static class SMsgAVIoctrlSetIsPirSensitivityReq
    {

        public static byte[] parseContent(int channel, int status){
            try {
                byte[] buffer = new byte[2];
                buffer[0] = (byte) channel;
                buffer[1] = (byte) status;

                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * The result is the first byte as a signed Java byte, so 0xFF reads as -1. The int results
     * elsewhere come from the packet helper instead.
     */
    public static class SMsgAVIoctrlSetIsPirSensitivityResp
    {

        public static byte result;
        public SMsgAVIoctrlSetIsPirSensitivityResp(byte[] bBody){
            try {
                SMsgAVIoctrlSetIsPirSensitivityResp.result = bBody[0];
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Packs a channel byte followed by a fixed 336-byte block into a 337-byte body.
     */
    public static class SMsgAVIoctrlSetCameraRecordScheduleReq
    {
        public static byte[] parseContent(int channel, byte[] status){
            try {
                byte[] buffer = new byte[337];
                buffer[0] = (byte) channel;
                // Exactly buffer.length - 1, which is 336, bytes are copied from status. A shorter
                // array throws, and the method returns null. A null array throws
                // NullPointerException, which is also caught. Bytes past index 335 are ignored.
                System.arraycopy(status, 0, buffer, 1, buffer.length - 1);
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Reply to the schedule set, taken as the signed first byte of the body.
     */
    public static class SMsgAVIoctrlSetCameraRecordScheduleResp
    {
        public static byte result;

        public SMsgAVIoctrlSetCameraRecordScheduleResp(byte[] bBody) {
            try {
                SMsgAVIoctrlSetCameraRecordScheduleResp.result = bBody[0];
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Schedule query: channel followed by three reserved bytes.
     */
    public static class SMsgAVIoctrlGetCameraRecordScheduleReq
    {
        public static byte channel;
        public static byte[] reserved = new byte[3];

        public static byte[] parseContent(int channel) {
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte) channel;
                buffer[1] = SMsgAVIoctrlGetCameraRecordScheduleReq.reserved[0];
                buffer[2] = SMsgAVIoctrlGetCameraRecordScheduleReq.reserved[1];
                buffer[3] = SMsgAVIoctrlGetCameraRecordScheduleReq.reserved[2];
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Decodes the channel from byte 0 and the 336-byte block from bytes 1 to 336.
     */
    public static class SMsgAVIoctrlGetCameraRecordScheduleResp
    {
        public static byte channel;
        /**
         * This array is allocated once and refilled in place on each parse. A caller holding the
         * reference sees its contents change when the next reply is decoded, so copy it to keep a
         * snapshot.
         */
        public static byte[] status = new byte[336];

        public SMsgAVIoctrlGetCameraRecordScheduleResp(byte[] bBody) {
            try {
                SMsgAVIoctrlGetCameraRecordScheduleResp.channel = bBody[0];
                // Needs at least 337 bytes. System.arraycopy checks bounds before writing, so with
                // a shorter body channel is updated but the old block stays, pairing a new channel
                // with a stale schedule.
                System.arraycopy(bBody, 1, SMsgAVIoctrlGetCameraRecordScheduleResp.status, 0, SMsgAVIoctrlGetCameraRecordScheduleResp.status.length);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Four bytes with the duration value first and no channel byte, followed by three reserved
     * bytes.
     */
    public static class SMsgAVIoctrlSetCameraRecordDurationReq
    {

        public static byte status;
        public static byte[] reserved = new byte[3];

        public static byte[] parseContent(int status) {
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte) status;
                buffer[1] = SMsgAVIoctrlSetCameraRecordDurationReq.reserved[0];
                buffer[2] = SMsgAVIoctrlSetCameraRecordDurationReq.reserved[1];
                buffer[3] = SMsgAVIoctrlSetCameraRecordDurationReq.reserved[2];
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Reply to a duration change, read with position argument 4.
     */
    public static class SMsgAVIoctrlSetCameraRecordDurationResp
    {
        public static int result;

        public SMsgAVIoctrlSetCameraRecordDurationResp(byte[] bBody) {
            try {
                SMsgAVIoctrlSetCameraRecordDurationResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 4);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Reads the duration from byte 0 and ignores the reserved array.
     */
    public static class SMsgAVIoctrlGetCameraRecordDurationResp
    {
        public static byte status;
        public static byte[] reserved = new byte[3];

        public SMsgAVIoctrlGetCameraRecordDurationResp(byte[] bBody) {
            try
            {
                // A null body returns at once without logging, and status stays as it was. An
                // empty array still reaches bBody[0], which throws and is logged.
                if (bBody == null) {
                    return;
                }
                SMsgAVIoctrlGetCameraRecordDurationResp.status = bBody[0];
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Reply to an SD format command, decoded with position argument 0 into a shared static result.
     */
    public static class SMsgAVIoctrlSetCameraSDFormatResp
    {
        public static int result;

        public SMsgAVIoctrlSetCameraSDFormatResp(byte[] bBody)  {
            try {
                SMsgAVIoctrlSetCameraSDFormatResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 0);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * SD overwrite setting: the value in byte 0, then three reserved bytes.
     */
    public static class SMsgAVIoctrlSetCameraSDOverWriteReq
    {
        public static byte status;
        public static byte[] reserved = new byte[3];

        public static byte[] parseContent(int status) {
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte) status;
                buffer[1] = SMsgAVIoctrlSetCameraSDOverWriteReq.reserved[0];
                buffer[2] = SMsgAVIoctrlSetCameraSDOverWriteReq.reserved[1];
                buffer[3] = SMsgAVIoctrlSetCameraSDOverWriteReq.reserved[2];
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Reply to the overwrite change, read with position argument 0.
     */
    public static class SMsgAVIoctrlSetCameraSDOverWriteResp
    {
        public static int result;

        public SMsgAVIoctrlSetCameraSDOverWriteResp(byte[] bBody) {
            try {
                SMsgAVIoctrlSetCameraSDOverWriteResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 0);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Reads the overwrite setting from byte 0. There is no null guard, so a null body is caught as
     * an exception and logged.
     */
    public static class SMsgAVIoctrlGetCameraSDOverWriteResp
    {
        public static byte status;
        public static byte[] reserved = new byte[3];

        public SMsgAVIoctrlGetCameraSDOverWriteResp(byte[] bBody){
            try {
                SMsgAVIoctrlGetCameraSDOverWriteResp.status = bBody[0];
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Eight-byte time request: year offset, month, day, hour, minute, then three reserved bytes.
     */
    public static class SMsgAVIoctrlSetCameraSystemTimeReq
    {
        /**
         * parseContent does not read this static time array; the date parts come only from the
         * arguments.
         */
        public static byte[] time = new byte[5];
        public static byte[] reserved = new byte[3];

        public static byte[] parseContent(int year, int month, int day, int hour, int minute){
            try {
                byte[] buffer = new byte[8];
                // The year is sent in one byte as year minus 1970, and only the low 8 bits of the
                // difference survive. For example, 1970 + 10 sends 10, and a difference of 256 or
                // more wraps around. Month and the later parts are sent exactly as passed, so
                // callers must supply the numbering the device expects.
                buffer[0] = (byte) (year - 1970);
                buffer[1] = (byte) month;
                buffer[2] = (byte) day;
                buffer[3] = (byte) hour;
                buffer[4] = (byte) minute;
                // Bytes 5 to 7 come from the shared reserved array, which is zero unless it has
                // been modified.
                System.arraycopy(reserved, 0, buffer, 5, 3);
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * The constructor reads nothing from bBody, so result keeps its last assigned value, 0 by
     * default.
     */
    public static class SMsgAVIoctrlSetCameraSystemTimeResp
    {
        public static int result;

        public SMsgAVIoctrlSetCameraSystemTimeResp(byte[] bBody){}
    }

    /**
     * Copies bytes 0 to 4 unchanged into the shared time array, with no conversion of any field.
     * With fewer than five bytes, the leading entries are replaced before the throw and the rest
     * keep old values.
     */
    public static class SMsgAVIoctrlGetCameraSystemTimeResp
    {
        public static byte[] time = new byte[5];
        public static byte[] reserved = new byte[3];

        public SMsgAVIoctrlGetCameraSystemTimeResp(byte[] bBody){
            try {
                SMsgAVIoctrlGetCameraSystemTimeResp.time[0] = bBody[0];
                SMsgAVIoctrlGetCameraSystemTimeResp.time[1] = bBody[1];
                SMsgAVIoctrlGetCameraSystemTimeResp.time[2] = bBody[2];
                SMsgAVIoctrlGetCameraSystemTimeResp.time[3] = bBody[3];
                SMsgAVIoctrlGetCameraSystemTimeResp.time[4] = bBody[4];
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Reply to a reset-to-default command, read with position argument 0.
     */
    public static class SMsgAVIoctrlSetCameraDefaultResp
    {
        public static int result;

        public SMsgAVIoctrlSetCameraDefaultResp(byte[] bBody) {
            try {
                SMsgAVIoctrlSetCameraDefaultResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 0);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Language setting: the value in byte 0, then three reserved bytes.
     */
    public static class SMsgAVIoctrlSetCameraLanguageReq
    {
        public static byte status;
        public static byte[] reserved = new byte[3];

        public static byte[] parseContent(int status){
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte) status;
                buffer[1] = SMsgAVIoctrlSetCameraLanguageReq.reserved[0];
                buffer[2] = SMsgAVIoctrlSetCameraLanguageReq.reserved[1];
                buffer[3] = SMsgAVIoctrlSetCameraLanguageReq.reserved[2];
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * The constructor reads nothing from bBody, so result stays at its last value, 0 unless
     * assigned.
     */
    public static class SMsgAVIoctrlSetCameraLanguageResp
    {

        public static byte result;
        public SMsgAVIoctrlSetCameraLanguageResp(byte[] bBody){}
    }

    /**
     * As with the set reply, the constructor does not touch bBody, so status and reserved keep
     * whatever they held before.
     */
    public static class SMsgAVIoctrlGetCameraLanguageResp
    {
        public static byte status;
        public static byte[] reserved = new byte[3];

        public SMsgAVIoctrlGetCameraLanguageResp(byte[] bBody)
        {
        }
    }

    /**
     * Packs a 49-byte network setting: a mode byte, then three 16-byte slots at offsets 1, 17 and
     * 33 for address, gateway and mask.
     */
    public static class SMsgAVIoctrlSetCameraNetStatusReq
    {

        /**
         * parseContent does not use these static fields; it takes every value from its arguments.
         */
        public static byte mode;
        public static String ipAddress = "";
        public static String gateway = "";
        public static String mask = "";

        public static byte[] parseContent(int status,byte[] ipAddress,byte[] gateway,byte[] mask)
        {
            try {
                // The buffer starts zeroed, so an address shorter than 16 bytes is followed by
                // zero bytes up to its slot end. Each array must fit its slot. The copies run in
                // slot order, so an address over 16 bytes would run into the gateway slot, and a
                // mask over 16 bytes throws and yields null.
                byte[] buffer = new byte[49];
                buffer[0] = (byte) status;
                System.arraycopy(ipAddress, 0, buffer, 1, ipAddress.length);
                System.arraycopy(gateway, 0, buffer, 17, gateway.length);
                System.arraycopy(mask, 0, buffer, 33, mask.length);
                return buffer; } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}

            return null; }

    }

    /**
     * Reply to the network change, read with position argument 4.
     */
    public static class SMsgAVIoctrlSetCameraNetStatusResp
    {

        public static int result;

        public SMsgAVIoctrlSetCameraNetStatusResp(byte[] bBody){
            try {
                SMsgAVIoctrlSetCameraNetStatusResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 4);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Decodes a fixed 250-byte layout of a mode byte plus text fields into shared statics. It can
     * also re-encode the first 89 bytes of that layout from the same statics.
     */
    public static class SMsgAVIoctrlGetCameraNetStatusResp
    {

        public  static byte mode;
        public static String ipAddress = "";
        public static String gateway = "";
        public static String mask = "";
        public static String MAC = "";
        public static String UID = "";
        public static String RX_Info = "";
        public static String TX1_Info = "";
        public static String TX2_Info = "";
        public static String TX3_Info = "";
        public static String TX4_Info = "";

        public SMsgAVIoctrlGetCameraNetStatusResp(byte[] bBody) {
            try {
                mode  = bBody[0];
                // Each field is a fixed-width slot decoded with the platform default charset. Zero
                // bytes are not trimmed, so a short address comes back with trailing NUL
                // characters, and comparing it with a plain string fails until they are stripped.
                ipAddress  = new String(bBody,1, 16);
                gateway  = new String(bBody,17, 16);
                mask  = new String(bBody,33, 16);
                // The slots follow one another: MAC at 49 for 20 bytes, UID at 69 for 21, then
                // five 32-byte slots from 90 ending at 250. A body shorter than 250 bytes throws
                // at the first slot that does not fit, after the earlier fields are already
                // updated.
                MAC  = new String(bBody,49, 20);
                UID  = new String(bBody,69, 21);
                RX_Info  = new String(bBody,90, 32);
                TX1_Info  = new String(bBody,122, 32);
                TX2_Info  = new String(bBody,154, 32);
                TX3_Info  = new String(bBody,186, 32);
                TX4_Info  = new String(bBody,218, 32);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }

        /**
         * Rebuilds 89 bytes from the static fields: mode, three 16-byte slots, the 20-byte MAC,
         * then 20 bytes of UID, one fewer than the 21 bytes read. The RX and TX info strings are
         * not written.
         */
        public static byte[] parseContent()
        {
            try {
                byte[] buffer = new byte[89];
                buffer[0] = mode;
                // Each copy takes exactly 16 bytes, or 20 for MAC and UID, so every string must
                // encode to at least that many bytes. The initial empty strings make the first
                // copy throw and return null. A successful constructor parse, or fields set to
                // long enough values, must therefore happen before this call.
                System.arraycopy(ipAddress.getBytes(), 0, buffer, 1, 16);
                System.arraycopy(gateway.getBytes(), 0, buffer, 17, 16);
                System.arraycopy(mask.getBytes(), 0, buffer, 33, 16);
                System.arraycopy(MAC.getBytes(), 0, buffer, 49, 20);
                System.arraycopy(UID.getBytes(), 0, buffer, 69, 20);
                return buffer; } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());}
            return null; }

    }

    /**
     * LED setting: the value in byte 0, then three reserved bytes.
     */
    public static class SMsgAVIoctrlSetLEDReq
    {
        public static byte status;
        public static byte[] reserved = new byte[3];

        public static byte[] parseContent(int status){
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte) status;
                buffer[1] = SMsgAVIoctrlSetLEDReq.reserved[0];
                buffer[2] = SMsgAVIoctrlSetLEDReq.reserved[1];
                buffer[3] = SMsgAVIoctrlSetLEDReq.reserved[2];
                return buffer;
            } catch (Exception e) {Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
            return null;
        }
    }

    /**
     * The constructor ignores bBody, so result keeps its previous value.
     */
    public static class SMsgAVIoctrlSetLEDResp
    {
        public static byte result;
        public SMsgAVIoctrlSetLEDResp(byte[] bBody){}
    }

    /**
     * Unlike the other requests, parseContent takes no argument and sends the current static
     * status as byte 0. Assign status before calling it, or byte 0 goes out as whatever was left
     * there, 0 initially.
     */
    public static class SMsgAVIoctrlGetLEDResq
    {
        public static byte status;
        public static byte[] reserved = new byte[3];

        public static byte[] parseContent(){  try {
            byte[] buffer = new byte[4];
            buffer[0] = SMsgAVIoctrlGetLEDResq.status;
            buffer[1] = SMsgAVIoctrlGetLEDResq.reserved[0];
            buffer[2] = SMsgAVIoctrlGetLEDResq.reserved[1];
            buffer[3] = SMsgAVIoctrlGetLEDResq.reserved[2];
            return buffer;
        } catch (Exception e) {Tools.ExceptionMsgPrintOut(e, new Object() {
        }.getClass());}
            return null; }

    }

    /**
     * Four bytes with the FPS value first, cut to 8 bits, then three reserved bytes. The static
     * FPS field is not used.
     */
    public static class SMsgAVIoctrlGetPlayBackFPSReq
    {

        public static byte FPS;
        public static byte[] reserved = new byte[3];

        public static byte[] parseContent(int FPS) {
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte) FPS;
                buffer[1] = SMsgAVIoctrlGetPlayBackFPSReq.reserved[0];
                buffer[2] = SMsgAVIoctrlGetPlayBackFPSReq.reserved[1];
                buffer[3] = SMsgAVIoctrlGetPlayBackFPSReq.reserved[2];
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * A single status byte with no channel and no padding.
     */
    public static class SMsgAVIoctrlSetNightlightstatusReq
    {

        public static byte[] parseContent(int status){
            try {
                byte[] buffer = new byte[1];
                buffer[0] = (byte) status;
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Reply to the night light change, read with position argument 4.
     */
    public static class SMsgAVIoctrlSetNightlightResp
    {
        public static int result;

        public SMsgAVIoctrlSetNightlightResp(byte[] bBody){
            try {
                SMsgAVIoctrlSetNightlightResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 4);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Reads one status byte from the reply.
     */
    public static class SMsgAVIoctrlGetNightlightStatusResp
    {
        public static byte status;

        public SMsgAVIoctrlGetNightlightStatusResp(byte[] bBody){
            try {
                // A null body returns early without logging. An empty body throws on bBody[0] and
                // is logged. In both cases status keeps its earlier value.
                if (bBody == null) {
                    return;
                }
                SMsgAVIoctrlGetNightlightStatusResp.status = bBody[0];
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Two bytes, dev then sta, each cut to 8 bits.
     */
    public static class SMsgAVIoctrlSetFWUpgrageReq
    {
        public static byte[] parseContent(int dev,int sta){
            try {
                byte[] buffer = new byte[2];
                buffer[0] = (byte)dev;
                buffer[1] = (byte)sta;
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Widens two signed bytes into int fields, so a byte from 0x80 to 0xFF becomes a negative
     * number between -128 and -1, not 128 to 255. Mask with 0xff to get the unsigned value.
     */
    public static class SMsgAVIoctrlSetFWUpgrageResp
    {
        public static int dev;
        public static int status;

        public SMsgAVIoctrlSetFWUpgrageResp(byte[] bBody){
            try {
                SMsgAVIoctrlSetFWUpgrageResp.dev = bBody[0];
                SMsgAVIoctrlSetFWUpgrageResp.status = bBody[1];
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Decodes two ints followed by five 32-byte version strings, 168 bytes in all.
     */
    public static class SMsgAVIoctrlGetFWUpgrageResp {
        public static String RX_fw_version = "";
        public static String TX1_fw_version = "";
        public static String TX2_fw_version = "";
        public static String TX3_fw_version = "";
        public static String TX4_fw_version = "";
        public static int status;
        public static int BitList;

        public SMsgAVIoctrlGetFWUpgrageResp(byte[] bBody) {
            try
            {
                if (bBody == null) {
                    return;
                }
                // The two calls use positions 0 and 4 for two different fields of the same body,
                // and the strings then start eight bytes in, at 8, 40, 72, 104 and 136, each 32
                // bytes after the last.
                SMsgAVIoctrlGetFWUpgrageResp.status = P2PCommand.Packet.byteArrayToInt_Little(bBody, 0);
                SMsgAVIoctrlGetFWUpgrageResp.BitList = P2PCommand.Packet.byteArrayToInt_Little(bBody, 4);
                // Like the network strings, these are decoded with the default charset and keep
                // trailing zero bytes as NUL characters. A body shorter than 168 bytes throws
                // partway, leaving later versions from an earlier reply.
                SMsgAVIoctrlGetFWUpgrageResp.RX_fw_version = new String(bBody,8, 32);
                SMsgAVIoctrlGetFWUpgrageResp.TX1_fw_version = new String(bBody,40, 32);
                SMsgAVIoctrlGetFWUpgrageResp.TX2_fw_version = new String(bBody,72, 32);
                SMsgAVIoctrlGetFWUpgrageResp.TX3_fw_version = new String(bBody,104, 32);
                SMsgAVIoctrlGetFWUpgrageResp.TX4_fw_version = new String(bBody,136, 32);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * One byte holding dev, cut to 8 bits.
     */
    public static class SMsgAVIoctrlGetFWUpgrageReq
    {
        public static byte[] parseContent(int dev){
            try {
                byte[] buffer = new byte[1];
                buffer[0] = (byte)dev;
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Two storage blocks of 17 bytes each, a status byte and two 64-bit sizes: SD at offsets 0 to
     * 16 and USB at 17 to 33.
     */
    public static class SMsgAVIoctrlGetStroageInfoResp
    {
        public static byte SD_Status;
        public static long SD_FREE;
        public static long SD_TOTAL;
        public static byte USB_Status;
        public static long USB_FREE;
        public static long USB_TOTAL;

        public SMsgAVIoctrlGetStroageInfoResp(byte[] bBody){
            try
            {
                if (bBody == null) {
                    return;
                }
                // sizes are 64-bit little-endian values
                SMsgAVIoctrlGetStroageInfoResp.SD_Status = bBody[0];
                // Each byte is masked with 0xff so a negative Java byte does not spread sign bits.
                // Each is also cast to long before shifting, because an int shift of 32 or more
                // wraps and a shift of 24 could go negative. The lowest byte needs no cast since
                // its masked int is non-negative. Bytes 1 to 8 of 00 10 00 00 00 00 00 00 give
                // 0x1000, which is 4096.
                SMsgAVIoctrlGetStroageInfoResp.SD_FREE = bBody[1] & 0xff | (long) (bBody[2] & 0xff) << 8 | (long) (bBody[3] & 0xff) << 16
                        | (long) (bBody[4] & 0xff) << 24 | (long) (bBody[5] & 0xff) << 32 | (long) (bBody[6] & 0xff) << 40
                        | (long) (bBody[7] & 0xff) << 48 | (long) (bBody[8] & 0xff) << 56;
                // Bytes 9 to 16 hold the total in the same order. If the top bit of byte 16 is
                // set, the value comes out negative, because long is signed.
                SMsgAVIoctrlGetStroageInfoResp.SD_TOTAL = bBody[9] & 0xff | (long) (bBody[10] & 0xff) << 8 | (long) (bBody[11] & 0xff) << 16
                        | (long) (bBody[12] & 0xff) << 24 | (long) (bBody[13] & 0xff) << 32 | (long) (bBody[14] & 0xff) << 40
                        | (long) (bBody[15] & 0xff) << 48 | (long) (bBody[16] & 0xff) << 56;
                // The USB block repeats the SD layout from byte 17 on, so the body must be at
                // least 34 bytes. A shorter one updates the SD fields and then throws partway
                // through the USB ones.
                SMsgAVIoctrlGetStroageInfoResp.USB_Status = bBody[17];
                SMsgAVIoctrlGetStroageInfoResp.USB_FREE = bBody[18] & 0xff | (long) (bBody[19] & 0xff) << 8 | (long) (bBody[20] & 0xff) << 16
                        | (long) (bBody[21] & 0xff) << 24 | (long) (bBody[22] & 0xff) << 32 | (long) (bBody[23] & 0xff) << 40
                        | (long) (bBody[24] & 0xff) << 48 | (long) (bBody[25] & 0xff) << 56;
                SMsgAVIoctrlGetStroageInfoResp.USB_TOTAL = bBody[26] & 0xff | (long) (bBody[27] & 0xff) << 8 | (long) (bBody[28] & 0xff) << 16
                        | (long) (bBody[29] & 0xff) << 24 | (long) (bBody[30] & 0xff) << 32 | (long) (bBody[31] & 0xff) << 40
                        | (long) (bBody[32] & 0xff) << 48 | (long) (bBody[33] & 0xff) << 56;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * A single type byte with no channel.
     */
    public static class SMsgAVIoctrlSetStroageReq
    {
        public static byte[] parseContent(int type)
        {
            try {
                byte[] buffer = new byte[1];
                buffer[0] = (byte)type;
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Reply to the storage change, read with position argument 4.
     */
    public static class SMsgAVIoctrlSetStroageResp
    {
        public static int result;

        public SMsgAVIoctrlSetStroageResp(byte[] bBody)
        {
            try {
                SMsgAVIoctrlSetStroageResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 4);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * One channel byte. No static fields are involved.
     */
    public static class SMsgAVIoctrlGetAlertStatusReq
    {
        public static byte[] parseContent(int channel){
            try {byte[] buffer = new byte[1];
                buffer[0] = (byte)channel;
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null; }
    }

    /**
     * Holds the channel from byte 0 and the alert status from byte 1.
     */
    public static class SMsgAVIoctrlGetAlertStatusResp {

        public static byte channel;
        public static byte status;

        public SMsgAVIoctrlGetAlertStatusResp(byte[] bBody) {
            try {
                // A null body returns early without logging. A 1-byte body sets channel and then
                // throws, so status is left from an earlier reply.
                if (bBody == null) {
                    return;
                }
                SMsgAVIoctrlGetAlertStatusResp.channel = bBody[0];
                SMsgAVIoctrlGetAlertStatusResp.status = bBody[1];
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Four bytes: channel, status, then two bytes from the shared reserved array.
     */
    public static class SMsgAVIoctrlSetAlretstatusReq
    {

        public static byte channel;
        public static byte status;
        public static byte[] reserved = new byte[2];

        public static byte[] parseContent(int channel, int status){
            try
            {
                byte[] buffer = new byte[4];
                buffer[0] = (byte)channel;
                buffer[1] = (byte)status;
                buffer[2] = reserved[0];
                buffer[3] = reserved[1];
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
            return null;
        }
    }

    /**
     * Reply to the alert change, read with position argument 0.
     */
    public static class SMsgAVIoctrlSetAlretstatusResp
    {
        public static int result;

        public SMsgAVIoctrlSetAlretstatusResp(byte[] bBody)
        {
            try
            { SMsgAVIoctrlSetAlretstatusResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 0);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
        }
    }

    /**
     * One channel byte. The static channel field is not assigned by parseContent.
     */
    public static class SMsgAVIoctrlGetDevStatusReq
    {
        public static byte channel;
        public static byte[] parseContent(int channel) {
            try {
                byte[] buffer = new byte[1];
                buffer[0] = (byte)channel;
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
            return null;
        }
    }

    /**
     * Seven single-byte fields taken in body order from offsets 0 to 6.
     */
    public static class SMsgAVIoctrlGetDevStatusResp {

        public static byte channel;
        public static byte rec_sta;
        public static byte bat_sta;
        public static byte rf_sta;
        public static byte light_sta;
        public static byte alarm_sta;
        public static byte motion_sta;

        public SMsgAVIoctrlGetDevStatusResp(byte[] bBody)
        {
            try
            {
                // There is no null guard: a null body throws here and is logged. A body of fewer
                // than 7 bytes fills the leading fields and leaves the rest from an earlier reply.
                SMsgAVIoctrlGetDevStatusResp.channel = bBody[0];
                SMsgAVIoctrlGetDevStatusResp.rec_sta = bBody[1];
                SMsgAVIoctrlGetDevStatusResp.bat_sta = bBody[2];
                SMsgAVIoctrlGetDevStatusResp.rf_sta = bBody[3];
                SMsgAVIoctrlGetDevStatusResp.light_sta = bBody[4];
                SMsgAVIoctrlGetDevStatusResp.alarm_sta = bBody[5];
                SMsgAVIoctrlGetDevStatusResp.motion_sta = bBody[6];
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * One channel byte for the battery query.
     */
    public static class SMsgAVIoctrlGetCameraBatCapReq
    {
        public static byte channel;

        public static byte[] parseContent(int channel) {
            try {
                byte[] buffer = new byte[1];
                buffer[0] = (byte)channel;
                return buffer;   } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());}
            return null; }
    }

    /**
     * Channel, battery level and two reserved bytes, four bytes in all.
     */
    public static class SMsgAVIoctrlGetCameraBatCapResp {
        public static byte channel;
        public static byte level;
        public static byte[] reserved = new byte[2];

        public SMsgAVIoctrlGetCameraBatCapResp(byte[] bBody) {
            try {
                SMsgAVIoctrlGetCameraBatCapResp.channel = bBody[0];
                SMsgAVIoctrlGetCameraBatCapResp.level = bBody[1];
                // System.arraycopy checks bounds before writing. With a 3-byte body, channel and
                // level are updated but reserved keeps its earlier contents.
                System.arraycopy(bBody, 2, SMsgAVIoctrlGetCameraBatCapResp.reserved, 0, SMsgAVIoctrlGetCameraBatCapResp.reserved.length);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
        }
    }

    /**
     * One channel byte for the RF intensity query.
     */
    public static class SMsgAVIoctrlGetCameraRfIntensityReq
    {
        public static byte channel;

        public static byte[] parseContent(int channel) {
            try {
                byte[] buffer = new byte[1];
                buffer[0] = (byte)channel;
                return buffer;       } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());}
            return null; }
    }

    /**
     * Channel, level and two reserved bytes, the same layout as the battery reply.
     */
    public static class SMsgAVIoctrlGetCameraRfIntensityResp
    {

        public static byte channel;
        public static byte level;
        public static byte[] reserved = new byte[2];

        public SMsgAVIoctrlGetCameraRfIntensityResp(byte[] bBody) {
            try {
                SMsgAVIoctrlGetCameraRfIntensityResp.channel = bBody[0];
                SMsgAVIoctrlGetCameraRfIntensityResp.level = bBody[1];
                // As in the battery reply, a body shorter than 4 bytes updates channel and level
                // but leaves reserved unchanged.
                System.arraycopy(bBody, 2, SMsgAVIoctrlGetCameraRfIntensityResp.reserved, 0, SMsgAVIoctrlGetCameraRfIntensityResp.reserved.length);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Channel and status, with bytes 2 and 3 fixed at zero and no reserved array involved.
     */
    public static class SMsgAVIoctrlSetCameraRecordAudioReq
    {
        public static byte[] parseContent(int channel,int status) {
            try {
                byte[] buffer = new byte[4];
                buffer[0] = (byte)channel;
                buffer[1] = (byte)status;
                buffer[2] = 0;
                buffer[3] = 0;
                return buffer; } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());}
            return null;  }
    }

    /**
     * Reply to the audio setting change, read with position argument 0.
     */
    public static class SMsgAVIoctrlSetCameraRecordAudioResp
    {
        public static int result;
        public SMsgAVIoctrlSetCameraRecordAudioResp(byte[] bBody) {
            try {
                SMsgAVIoctrlSetCameraRecordAudioResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 0);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * One channel byte for the audio query.
     */
    public static class SMsgAVIoctrlGetCameraRecordAudioReq
    {
        public static byte channel;

        public static byte[] parseContent(int channel) {
            try {
                byte[] buffer = new byte[1];
                buffer[0] = (byte)channel;
                return buffer;} catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
            return null; }

    }

    /**
     * Channel, audio status and two reserved bytes.
     */
    public static class SMsgAVIoctrlGetCameraRecordAudioResp
    {
        public static byte channel;
        public static byte status;
        public static byte[] reserved = new byte[2];

        public SMsgAVIoctrlGetCameraRecordAudioResp(byte[] bBody) {
            try {
                SMsgAVIoctrlGetCameraRecordAudioResp.channel = bBody[0];
                SMsgAVIoctrlGetCameraRecordAudioResp.status = bBody[1];
                System.arraycopy(bBody, 2, SMsgAVIoctrlGetCameraRecordAudioResp.reserved, 0, SMsgAVIoctrlGetCameraRecordAudioResp.reserved.length);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
        }
    }

    /**
     * Two bytes, channel then switch state, with no padding.
     */
    public static class SMsgAVIoctrlSetCameraAlarmSwitchReq
    {

        public static byte[] parseContent(int channel,int status){
            try {
                byte[] buffer = new byte[2];
                buffer[0] = (byte)channel;
                buffer[1] = (byte)status;
                return buffer; } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());}
            return null; }
    }

    /**
     * Reply to the alarm switch change, read with position argument 0.
     */
    public static class SMsgAVIoctrlSetCameraAlarmSwitchResp
    {

        public static int result;
        public SMsgAVIoctrlSetCameraAlarmSwitchResp(byte[] bBody) {
            try {
                SMsgAVIoctrlSetCameraAlarmSwitchResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 0);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * One channel byte for the alarm switch query.
     */
    public static class SMsgAVIoctrlGetCameraAlarmSwitchReq
    {

        public static byte channel;

        public static byte[] parseContent(int channel) {
            try {
                byte[] buffer = new byte[1];
                buffer[0] = (byte)channel;
                return buffer;       }catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
            return null; }
    }

    /**
     * The channel comes first and the switch state follows in byte 1. This is the reverse of the
     * motion switch reply, which has only the switch byte.
     */
    public static class SMsgAVIoctrlGetCameraAlarmSwitchResp {
        public static byte channel;
        public static byte _switch;

        public SMsgAVIoctrlGetCameraAlarmSwitchResp(byte[] bBody)
        {
            try {
                SMsgAVIoctrlGetCameraAlarmSwitchResp.channel = bBody[0];
                SMsgAVIoctrlGetCameraAlarmSwitchResp._switch = bBody[1];
            } catch (Exception e) {Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
        }
    }

    /**
     * Two bytes, channel then switch state.
     */
    public static class SMsgAVIoctrlSetCameralightSwitchReq
    {

        public static byte[] parseContent(int channel,int status){
            try {
                byte[] buffer = new byte[2];
                buffer[0] = (byte)channel;
                buffer[1] = (byte)status;
                return buffer; } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
            return null; }
    }

    /**
     * Reply to the light switch change, read with position argument 0.
     */
    public static class SMsgAVIoctrlSetCameralightSwitchResp
    {
        public static int result;
        public SMsgAVIoctrlSetCameralightSwitchResp(byte[] bBody) {
            try {
                SMsgAVIoctrlSetCameralightSwitchResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 0);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
        }
    }

    /**
     * One channel byte for the light switch query.
     */
    public static class SMsgAVIoctrlGetCameralightSwitchReq
    {
        public static byte channel;

        public static byte[] parseContent(int channel) { try {
            byte[] buffer = new byte[1];
            buffer[0] = (byte)channel;
            return buffer;    } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
            return null; }
    }

    /**
     * Channel in byte 0 and switch state in byte 1.
     */
    public static class SMsgAVIoctrlGetCameralightSwitchResp
    {

        public static byte channel;
        public static byte _switch;

        public SMsgAVIoctrlGetCameralightSwitchResp(byte[] bBody) {
            try {
                SMsgAVIoctrlGetCameralightSwitchResp.channel = bBody[0];
                SMsgAVIoctrlGetCameralightSwitchResp._switch = bBody[1];
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * 338 bytes: channel, mode, then a 336-byte block copied from status.
     */
    public static class SMsgAVIoctrlSetCameralightStatusReq
    {

        public static byte[] parseContent(int channel, int mode,byte[] status){
            try
            {
                byte[] buffer = new byte[338];

                buffer[0] = (byte)channel;
                buffer[1] = (byte)mode;
                // buffer.length - 2, which is 336, bytes are copied, so status must hold at least
                // 336. A shorter or null array makes the method log and return null.
                System.arraycopy(status, 0, buffer, 2, buffer.length - 2);
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
            return null;
        }

    }

    /**
     * Reply to the light status change, read with position argument 0.
     */
    public static class SMsgAVIoctrlSetCameralightStatusResp
    {

        public static int result;

        public SMsgAVIoctrlSetCameralightStatusResp(byte[] bBody) {
            try {
                SMsgAVIoctrlSetCameralightStatusResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 0);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
        }
    }

    /**
     * One channel byte for the light status query.
     */
    public static class SMsgAVIoctrlGetCameralightStatusReq
    {
        public static byte channel;

        public static byte[] parseContent(int channel){
            try {
                byte[] buffer = new byte[1];
                buffer[0] = (byte)channel;
                return buffer;} catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
            return null;
        }
    }

    /**
     * Channel, switch and a 336-byte block. The body must be at least 338 bytes.
     */
    public static class SMsgAVIoctrlGetCameralightStatusResp
    {
        public static byte channel;
        public static byte _switch;
        /**
         * The array is allocated once and refilled on each parse, so hold a copy, not this
         * reference, if the values must survive the next reply.
         */
        public static byte[] status = new byte[336];

        public SMsgAVIoctrlGetCameralightStatusResp(byte[] bBody) {
            try {
                SMsgAVIoctrlGetCameralightStatusResp.channel = bBody[0];
                SMsgAVIoctrlGetCameralightStatusResp._switch = bBody[1];
                System.arraycopy(bBody, 2, SMsgAVIoctrlGetCameralightStatusResp.status, 0, SMsgAVIoctrlGetCameralightStatusResp.status.length);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Same 338-byte layout as the light status request. The parameter named buffer is the 336-byte
     * source, and buff is the array returned.
     */
    public static class SMsgAVIoctrlSetCameraAlarmStatusReq
    {

        public static byte[] parseContent(int channel,int status,byte[] buffer) {
            try {
                byte[] buff = new byte[338];
                buff[0] = (byte)channel;
                buff[1] = (byte)status;
                System.arraycopy(buffer, 0, buff, 2, buff.length - 2);
                return buff;
            } catch (Exception e)
            {Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());}
            return null; } }

    /**
     * Reply to the alarm status change, read with position argument 0.
     */
    public static class SMsgAVIoctrlSetCameraAlarmStatusResp
    {

        public static int result;

        public SMsgAVIoctrlSetCameraAlarmStatusResp(byte[] bBody) {
            try {
                SMsgAVIoctrlSetCameraAlarmStatusResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 0);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
        }
    }

    /**
     * One channel byte for the alarm status query.
     */
    public static class SMsgAVIoctrlGetCameraAlarmStatusReq
    {

        public static byte channel;

        public static byte[] parseContent(int channel){
            try
            {
                byte[] buffer = new byte[1];
                buffer[0] = (byte)channel;
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
            return null;
        }
    }

    /**
     * Channel, switch and a 336-byte block in a reused static array, decoded exactly like the
     * light status reply.
     */
    public static class SMsgAVIoctrlGetCameraAlarmStatusResp
    {
        public static byte channel;
        public static byte _switch;
        public static byte[] status = new byte[336];

        public SMsgAVIoctrlGetCameraAlarmStatusResp(byte[] bBody) {
            try {
                SMsgAVIoctrlGetCameraAlarmStatusResp.channel = bBody[0];
                SMsgAVIoctrlGetCameraAlarmStatusResp._switch = bBody[1];
                System.arraycopy(bBody, 2, SMsgAVIoctrlGetCameraAlarmStatusResp.status, 0, SMsgAVIoctrlGetCameraAlarmStatusResp.status.length);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }
        }
    }

    /**
     * Five bytes in argument order: operation, hour, min, index and dst, each cut to 8 bits. A
     * negative hour such as -5 is sent as 0xFB, and the reply parser reads it back as -5 because
     * Java bytes are signed.
     */
    public static class SMsgAVIoctrlSetTimeZoneReq {
        public static byte[] parseContent(int operation,int hour, int min, int index, int dst) {
            try {
                return new byte[]{(byte) operation, (byte) hour, (byte) min, (byte) index, (byte) dst};
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    /**
     * Reply to the time zone change, read with position argument 0.
     */
    public static class SMsgAVIoctrlSetTimeZoneResp {

        public static int result;

        public SMsgAVIoctrlSetTimeZoneResp(byte[] bBody) {
            try {
                SMsgAVIoctrlSetTimeZoneResp.result = P2PCommand.Packet.byteArrayToInt_Little(bBody, 0);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * The constructor ignores its argument. parseContent is static and builds the one-byte request
     * without an instance.
     */
    public static class SMsgAVIoctrlGetTimeZoneReq {
        public SMsgAVIoctrlGetTimeZoneReq(byte channel) {
        }

        public static byte[] parseContent(int channel) {
            try {
                return new byte[]{(byte) channel};
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }

    public static class SMsgAVIoctrlGetTimeZoneResp {

        public static byte operation;
        public static byte hour;
        public static byte min;
        public static byte index;
        public static byte dst;

        /**
         * 同步时区回调解析
         */
        public SMsgAVIoctrlGetTimeZoneResp(byte[] bBody) {
            // Reads the five bytes in the same order the set request writes them. A body of fewer
            // than five bytes updates the leading fields and then throws. A null body returns
            // without logging.
            try {
                if (bBody == null) {
                    return;
                }
                SMsgAVIoctrlGetTimeZoneResp.operation = bBody[0];
                SMsgAVIoctrlGetTimeZoneResp.hour = bBody[1];
                SMsgAVIoctrlGetTimeZoneResp.min = bBody[2];
                SMsgAVIoctrlGetTimeZoneResp.index = bBody[3];
                SMsgAVIoctrlGetTimeZoneResp.dst = bBody[4];
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }

    /**
     * Declares no parser: its fields keep their defaults unless some caller assigns them directly.
     */
    public static class SMsgAVIoctrlGetCameraTypeResp
    {
        public static byte Channel;
        public static byte CameraType;
        public static byte BatteryLevel;
        public static byte[] reserved = new byte[1];
    }

    /**
     * parseContent stores channel in the static channel field as a side effect, then sends it as
     * byte 0 of four. Bytes 1 to 3 stay zero from array creation, because neither status nor
     * reserved is copied in.
     */
    public static class SMsgAVIoctrlGetCameraTypeReq
    {
        public static byte channel;
        public static byte status;
        public static byte[] reserved = new byte[2];

        public static byte[] parseContent(int channel){
            try {
                byte[] buffer = new byte[4];
                SMsgAVIoctrlGetCameraTypeReq.channel = (byte)channel;
                buffer[0] = SMsgAVIoctrlGetCameraTypeReq.channel;
                return buffer;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return null;
        }
    }
}
