/*
 * Keeps the shared camera list inherited from DataManager and the debugger flag, and writes them
 * to or reads them from a JSON file. Every read or change of the list locks DataManager.class, so
 * lookups, edits, loads and saves from the UI and worker threads always see a whole list. Records
 * are identified by UID and channel together. LoadData builds the new list outside the lock and
 * swaps it in at the end, so a load that fails leaves the old list. SaveData builds the JSON and
 * writes the file while holding the lock.
 */
package com.torsavio.partial;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.torsavio.cloud.DataManager;
import com.torsavio.cloud.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The camera list (the DeviceInfo records of DataManager) and the app flags. The device file
 * (DevInfo.dat) is a JSON document: "SystemInfo" with "IsDebuggerMode", and "Devices", one object
 * per camera with its settings and its last snapshot as base64 PNG.
 */
public class DatabaseManager extends DataManager {
    public static class SystemInfo {
        public boolean _IsDebuggerMode = false;
    }

    /**
     * The flags are loaded and saved together with the list, under the same lock.
     */
    public static SystemInfo _SystemInfo = new SystemInfo();

    /**
     * The caller must hold the DataManager.class lock. The search is linear and the first match
     * wins, so a record with the same UID and channel added later is never reached by Get, Update
     * or Remove.
     */
    private static int indexOf(String uid, int channel) {
        if (_DataList != null) {
            for (int i = 0; i < _DataList.size(); i++) {
                DeviceInfo dev = (DeviceInfo) _DataList.get(i);
                if (dev.UID.equals(uid) && dev.ChannelIndex == channel)
                    return i;
            }
        }
        return -1;
    }

    /**
     * The camera with this UID on this channel, or null.
     */
    public static DeviceInfo Get(String uid, int channel) {
        synchronized (DataManager.class) {
            int index = indexOf(uid, channel);
            return index < 0 ? null : (DeviceInfo) _DataList.get(index);
        }
    }

    public static boolean Add(DeviceInfo dev) {
        synchronized (DataManager.class) {
            // The list is created on first use, so Add works before any LoadData. Nothing checks
            // for an existing record with the same UID and channel.
            if (_DataList == null)
                _DataList = new ArrayList<>();
            return _DataList.add(dev);
        }
    }

    /**
     * Replaces the record with the same UID and channel; false when there is none.
     */
    public static boolean Update(DeviceInfo dev) {
        synchronized (DataManager.class) {
            int index = indexOf(dev.UID, dev.ChannelIndex);
            if (index < 0)
                return false;
            // The new object takes the old one's place, so its position in the list is kept.
            _DataList.set(index, dev);
            return true;
        }
    }

    /**
     * The removed record, or null when there was none.
     */
    public static DeviceInfo Remove(String uid, int channel) {
        synchronized (DataManager.class) {
            int index = indexOf(uid, channel);
            return index < 0 ? null : (DeviceInfo) _DataList.remove(index);
        }
    }

    /**
     * Replaces the list and the flags with those in the file; false (and nothing changed) when
     * the file is missing or unreadable.
     */
    public static boolean LoadData(String filePath) {
        try {
            File file = new File(filePath);
            if (!file.exists())
                return false;
            // The file is read into memory whole before it is parsed.
            byte[] data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            // A missing key or a wrong type anywhere in the JSON throws, so one bad device object
            // fails the whole load and the current list stays untouched.
            JSONObject root = new JSONObject(new String(data, "UTF-8"));
            boolean debuggerMode = root.getJSONObject("SystemInfo").getBoolean("IsDebuggerMode");
            JSONArray devices = root.getJSONArray("Devices");
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject obj = devices.getJSONObject(i);
                DeviceInfo dev = new DeviceInfo();
                dev.UID = obj.getString("UID");
                dev.NickName = obj.getString("NickName");
                dev.View_Account = obj.getString("View_Account");
                dev.View_Password = obj.getString("View_Password");
                dev.ChannelIndex = obj.getInt("ChannelIndex");
                dev.TpnsInterval = obj.getInt("TpnsInterval");
                dev.VideoQuality = obj.getInt("VideoQuality");
                dev.EventNotification = obj.getInt("EventNotification");
                dev.ShowTipsForFormatSDCard = obj.getBoolean("ShowTipsForFormatSDCard");
                // Snapshot is the only optional key; a bad base64 string throws and fails the
                // load, while image bytes that don't decode leave a null bitmap.
                if (obj.has("Snapshot")) {
                    byte[] png = Base64.decode(obj.getString("Snapshot"), Base64.NO_WRAP);
                    dev.Snapshots[0] = BitmapFactory.decodeByteArray(png, 0, png.length);
                }
                list.add(dev);
            }
            // The list and the flag are swapped in one locked step, so readers see either the old
            // state or the new one.
            synchronized (DataManager.class) {
                _DataList = list;
                _SystemInfo._IsDebuggerMode = debuggerMode;
            }
            Tools.Log_2.Print(2, "LoadData : " + list.size() + " devices");
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * Replaces the list with the cameras of the old database (every caller passes false).
     */
    public static boolean LoadData(DatabaseManagerV1 v1, boolean flag) {
        try {
            // GetDevices logs its own errors and returns what it read so far, so the current list
            // is replaced even when the old database could not be read fully.
            ArrayList<DeviceInfo> devices = v1.GetDevices();
            synchronized (DataManager.class) {
                _DataList = new ArrayList<Object>(devices);
            }
            Tools.Log_2.Print(2, "LoadData V1 : " + devices.size() + " devices");
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * Writes every record and the flags to the file; also called from worker threads.
     */
    public static boolean SaveData(String filePath) {
        try {
            JSONObject root = new JSONObject();
            JSONArray devices = new JSONArray();
            // The lock is held for the whole save, so edits can't change the list while it is
            // serialized or written.
            synchronized (DataManager.class) {
                root.put("SystemInfo", new JSONObject().put("IsDebuggerMode", _SystemInfo._IsDebuggerMode));
                // A null list is saved as an empty Devices array.
                for (int i = 0; _DataList != null && i < _DataList.size(); i++) {
                    DeviceInfo dev = (DeviceInfo) _DataList.get(i);
                    JSONObject obj = new JSONObject();
                    obj.put("UID", dev.UID);
                    obj.put("NickName", dev.NickName);
                    obj.put("View_Account", dev.View_Account);
                    obj.put("View_Password", dev.View_Password);
                    obj.put("ChannelIndex", dev.ChannelIndex);
                    obj.put("TpnsInterval", dev.TpnsInterval);
                    obj.put("VideoQuality", dev.VideoQuality);
                    obj.put("EventNotification", dev.EventNotification);
                    obj.put("ShowTipsForFormatSDCard", dev.ShowTipsForFormatSDCard);
                    Bitmap snapshot = dev.Snapshots[0];
                    if (snapshot != null) {
                        ByteArrayOutputStream png = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value 100 has no effect. NO_WRAP here
                        // matches the decoding in LoadData.
                        snapshot.compress(Bitmap.CompressFormat.PNG, 100, png);
                        obj.put("Snapshot", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
                    }
                    devices.put(obj);
                }
                root.put("Devices", devices);
                // Written under the lock, so two saves never write the file at once.
                FileOutputStream out = new FileOutputStream(filePath);
                try {
                    // UTF-8 here matches the charset LoadData decodes with.
                    out.write(root.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }
            Tools.Log_2.Print(2, "SaveData : " + devices.length() + " devices");
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * Returns at once; the save runs on a SafeThread with no activity, so its result is only
     * logged and StopAllThreads can wait for it.
     */
    public static void SaveDataAsync(final String filePath) {
        new Tools.SafeThread("SaveDataAsync") {
            @Override
            public void Processor() {
                SaveData(filePath);
            }
        }.start();
    }
}
