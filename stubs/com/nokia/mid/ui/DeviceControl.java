// Stand-in for the handset's Nokia UI API: no Maven artifact serves it.
package com.nokia.mid.ui;

/**
 * The backlight: the emulator has none, so there is nothing to light.
 */
public class DeviceControl
{
    /**
     * Unlike Nokia's, lights nothing.
     */
    public static void setLights(int num, int level)
    {
    }
}
