/*
 * Pairs a device UID with channel index 0; the timer argument is not kept.
 */
package com.jaldemex.elrobabycam;

import java.util.Timer;

public class DeviceTimerInfo {
    public String UID = "";
    int ChannelIndex = -1;

    public DeviceTimerInfo(String UID, Timer timer) {
        this.UID = UID;
        this.ChannelIndex = 0;
    }
}
