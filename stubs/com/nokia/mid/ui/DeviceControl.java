// Stand-in for the phone's Nokia UI API (no registry serves it): the host has no back lights, so
// setting them does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Does nothing here; on Nokia phones it sets the backlight.
     */
    public static void setLights(int num, int level) {
    }
}
