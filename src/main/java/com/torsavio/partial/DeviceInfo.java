/*
 * Holds one camera's settings as public mutable fields, shared by the device list, the JSON file
 * and the migration from the old database. DatabaseManager saves and loads every field except
 * Status and PushMsgCount, and finds records by UID and ChannelIndex together.
 */
package com.torsavio.partial;

import android.graphics.Bitmap;

/**
 * One camera of the device list. DatabaseManager keeps these records and saves them in
 * DevInfo.dat; Status and PushMsgCount only live while the app runs.
 */
public class DeviceInfo {
    public String UID = "";
    public String NickName = "";
    public String View_Account = "";
    public String View_Password = "";
    public int ChannelIndex = 0;
    public String Status = "";
    /**
     * Index 0 holds the last frame seen, or null.
     */
    public Bitmap[] Snapshots = new Bitmap[1];
    /**
     * Position in the push interval list (0..6), or -1.
     */
    public int TpnsInterval = 2;
    /**
     * Position in the video quality list, or -1 when not known.
     */
    public int VideoQuality = -1;
    /**
     * 0 lights, 1 sound, 2 vibrate, anything else all of them.
     */
    public int EventNotification = 0;
    public int PushMsgCount = 0;
    public boolean ShowTipsForFormatSDCard = true;

    /**
     * Package-private, so code outside this package creates records through the long constructor.
     */
    DeviceInfo() {
    }

    /**
     * The record id, the second id and the interval in seconds are not kept: records are found by
     * UID and channel, and the push interval is kept as its list position.
     */
    public DeviceInfo(long id, String devUUID, String nickName, String uid, String viewAccount, String viewPassword,
                      String status, int intervalSeconds, int tpnsInterval, int channelIndex, Bitmap snapshot) {
        // Snapshots already holds a one-slot array from its initializer, so the bitmap goes into
        // slot 0.
        NickName = nickName;
        UID = uid;
        View_Account = viewAccount;
        View_Password = viewPassword;
        Status = status;
        TpnsInterval = tpnsInterval;
        ChannelIndex = channelIndex;
        Snapshots[0] = snapshot;
    }
}
