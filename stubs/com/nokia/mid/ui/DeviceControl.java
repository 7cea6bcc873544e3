package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl: there is no vibration motor here, so a request
 * is only printed.
 */
public final class DeviceControl
{
    private DeviceControl()
    {
    }

    public static void startVibra(int frequency, long duration)
    {
        System.out.println("startVibra(" + frequency + ", " + duration + ")");
    }
}
