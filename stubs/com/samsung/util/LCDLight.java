package com.samsung.util;

/**
 * Stand-in for Samsung's LCDLight, which the host does not have: it prints what it was asked.
 */
public class LCDLight {
    public static void on(int duration) {
        // Only prints; the real call lights the screen for the given time.
        System.out.println("LCDLight.on " + duration);
    }
}
