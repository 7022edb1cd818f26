/*
 * Reads and writes fields of a sensor record held as a JSONObject, and defines integer codes for
 * sensor types and statuses. Setters put a value under a fixed key and discard any exception from
 * put, including the one a null record causes. Getters use opt* so a missing or unconvertible key
 * gives a default: -1 for most ints, "" for the name and 0 for the alarm time. Boolean flags are
 * stored as 1 or 0 and read back as true only when greater than 0, so a missing key reads as
 * false.
 */
package com.torsavio.partial;

import org.json.JSONObject;

public class SensorTools {
    private SensorTools self = this;

    private SensorTools() {}

    /**
     * Sensor type codes; Type returns -1 for a record without a type, which matches none of them.
     */
    static public final int TYPE_DOOR   = 0;
    static public final int TYPE_PIR    = 1;
    static public final int TYPE_SIREN  = 2;
    static public final int TYPE_REMOTE = 3;
    static public final int TYPE_PLUG   = 4;
    static public final int TYPE_TEMP_HUM = 5;
    static public final int TYPE_ROUTER = 6;
    static public final int TYPE_VIBRATE= 7;
    static public final int TYPE_LEAK   = 8;
    static public final int TYPE_SMOKE  = 9;
    static public final int TYPE_GAS    = 10;
    static public final int TYPE_TEMP   = 11;
    static public final int TYPE_HUM    = 12;
    static public final int TYPE_PANIC  = 13;
    static public final int TYPE_IAQ    = 14;
    static public final int TYPE_ADE    = 15;
    static public final int TYPE_FDS    = 16;
    static public final int TYPE_SWITCH = 17;
    static public final int TYPE_TEMP_HYG = 18;

    /**
     * Same value Battery returns when the record has no battery key.
     */
    static public final int NONE_BATTERY = -1;

    /**
     * Status codes; Status returns -1 when the key is missing, which is distinct from
     * STATUS_UNKNOWN (0).
     */
    static public final int STATUS_UNKNOWN = 0;
    static public final int STATUS_NORMAL  = 1;
    static public final int STATUS_TRIGGERED=2;
    static public final int STATUS_REMOTE_ALARM  = 3;
    static public final int STATUS_REMOTE_DISALARM = 4;
    static public final int STATUS_REMOTE_SOS = 5;
    static public final int STATUS_LOWPOWER= 10;
    static public final int STATUS_UNAVAILABLE= 20;

    public static class SensorInfo {

        //传感器状态
        static public void SetStatus(JSONObject Sensor, int Status)
        {
            // A failed put leaves the record unchanged and gives no signal to the caller.
            try{ Sensor.put("status", Status); }
            catch (Exception e)
            { }
        }

        //传感器触发时刻
        static public void SetAlarmTime(JSONObject Sensor, long AlarmTime)
        {try{ Sensor.put("alarm_time", AlarmTime);} catch (Exception e){}}

        static public void SetName(JSONObject Sensor, String Name)
        {try{ Sensor.put("name", Name);}catch (Exception e){}}

        /**
         * Stored as 1 or 0 so that IsSceneAffect's greater-than-0 test reads it back.
         */
        static public void SetSceneAffect(JSONObject Sensor, boolean SceneAffect)
        { try{ Sensor.put("is_scene_affect", SceneAffect ? 1 : 0); }catch (Exception e){}
        }

        static public void SetAlert(JSONObject Sensor, int Alert)
        {
            try{ Sensor.put("alert", Alert); } catch (Exception e) {}
        }

        static public void SetOpen(JSONObject Sensor, int Open)
        {
            try{ Sensor.put("is_open", Open); } catch (Exception e) {}
        }

        /**
         * 功能:设置蓄电池电量
         * 返回:无
         */
        static public void SetBattery(JSONObject Sensor, int Battery)
        {
            try{ Sensor.put("battery", Battery); } catch (Exception e) {}
        }

        /**
         * 设置推送开关
         */
        static public void SetPushAlarmOn(JSONObject Sensor, boolean isOn)
        {
            try{ Sensor.put("is_push_alarm_on", isOn ? 1 : 0); } catch (Exception e) {}
        }

        /**
         * 获得推送开关
         */
        static public boolean IsPushAlarmOn(JSONObject Sensor)
        {
            // Any positive value counts as on; a missing key yields -1, so false. Unlike the
            // setters, a null record is not caught here.
            return Sensor.optInt("is_push_alarm_on", -1) > 0;
        }

        /**
         * 设置警笛联动开关
         */
        static public void SetSirenAlarmOn(JSONObject Sensor, boolean isOn)
        {
            try{ Sensor.put("is_siren_alarm_on", isOn ? 1 : 0); } catch (Exception e) {}
        }

        /**
         * 获得警笛联动开关
         */
        static public boolean IsSirenAlarmOn(JSONObject Sensor)
        {
            return Sensor.optInt("is_siren_alarm_on", -1) > 0;
        }

        static public String Name(JSONObject Sensor) {

            // Missing name gives an empty string, not null.
            return Sensor.optString("name", "");
        }

        static public int Type(JSONObject Sensor) {
            return Sensor.optInt("type", -1);
        }

        static public int Status(JSONObject Sensor) {
            return Sensor.optInt("status", -1);
        }

        static public int ID(JSONObject Sensor) {
            return Sensor.optInt("id", -1);
        }

        static public int alert(JSONObject Sensor) {
            return Sensor.optInt("alert", -1);
        }

        static public int humiCur(JSONObject Sensor) {
            return Sensor.optInt("humiCur", -1);
        }

        static public int tempCur(JSONObject Sensor) {
            return Sensor.optInt("tempCur", -1);
        }

        static public boolean IsHealthType(JSONObject Sensor) {

            return Sensor.optInt("is_health_type", -1) > 0;
        }

        static public boolean IsOpen(JSONObject Sensor) {

            return Sensor.optInt("is_open", -1) > 0;
        }

        static public boolean IsSceneAffect(JSONObject Sensor) {
            return Sensor.optInt("is_scene_affect", -1) > 0;
        }

        static public long AlarmTime(JSONObject Sensor) {

            // Default 0 when the record has never had an alarm time set.
            return Sensor.optLong("alarm_time", 0);
        }

        static public int tHigh(JSONObject Sensor) {
            return Sensor.optInt("tHigh", -1);
        }

        static public int tLow(JSONObject Sensor) {
            return Sensor.optInt("tLow", -1);
        }

        static public int hHigh(JSONObject Sensor) {
            return Sensor.optInt("hHigh", -1);
        }

        static public int hLow(JSONObject Sensor) {
            return Sensor.optInt("hLow", -1);
        }

        static public int Battery(JSONObject Sensor) {

            return Sensor.optInt("battery", -1);
        }
    }
}
