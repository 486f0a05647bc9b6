/*
 * Mutable record of a device's last address, serial number, packet time and status.
 */
package com.ralretia.model;

import android.text.TextUtils;

/**
 * UDP设备
 */
public class UDPDevice {
    public String ip;
    public int port;
    public String serialNo;
    public long lastTime;
    public long status;  // 0-在线 -1-离线

    /**
     * Equality compares serialNo alone, so entries with different addresses still match.
     */
    @Override
    public boolean equals(Object obj) {
        UDPDevice device = (UDPDevice) obj;
        return TextUtils.equals(serialNo, device.serialNo);
    }
}
