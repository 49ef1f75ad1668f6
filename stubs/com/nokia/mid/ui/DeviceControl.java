/*
 * Device stand-in for the phone's Nokia UI vibration class, which no registry serves. It holds
 * the one member the engine calls and prints what it was asked instead of vibrating.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Unchecked here; Nokia's throws for frequency outside 0-100 or negative duration.
     */
    public static void startVibra(int frequency, long duration) {
        System.out.println("DeviceControl.startVibra(" + frequency + ", " + duration + ")");
    }
}
