// Stand-in for the ad SDK's permission settings (not rebuilt here): it keeps the flags it is given.
package com.lechuan.midunovel.sky;

public class SkyPermissionSettings {
    public static boolean readDeviceID = true;
    public static boolean location = true;
    public static boolean appList = true;

    public static void setPermissionReadDeviceID(boolean value) {
        readDeviceID = value;
    }

    public static void setPermissionLocation(boolean value) {
        location = value;
    }

    public static void setPermissionAppList(boolean value) {
        appList = value;
    }
}
