/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The phone's lights
 * are a device: this plain stand-in accepts the call and changes nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int light, int level) {
    }
}
