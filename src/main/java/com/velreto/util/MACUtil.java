/*
 * Reads the Wi-Fi MAC address through the application context's WifiManager.
 */
package com.velreto.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The device's Wi-Fi MAC address, which the credits requests send.
 */
public class MACUtil {

    /** The MAC address, or "" when there is none. */
    public static String getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // A missing manager, missing connection info or missing address each falls through to ""
        // rather than null.
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? "" : mac;
    }
}
