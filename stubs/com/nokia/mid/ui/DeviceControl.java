package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which the host does not have: it prints what it
 * was asked.
 */
public class DeviceControl {
    public static void setLights(int num, int level) {
        // Only prints; the real call changes the backlight.
        System.out.println("DeviceControl.setLights " + num + " " + level);
    }
}
