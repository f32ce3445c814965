// Stand-in for the Nokia UI API's DeviceControl (a device: backlight and vibration). MicroEmulator
// has no Nokia UI API; these calls do nothing, since the host has no lights or vibrator to drive.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }

    /**
     * Nokia throws on out-of-range arguments; this stub accepts any.
     */
    public static void startVibra(int freq, long duration) {
    }

    public static void stopVibra() {
    }
}
