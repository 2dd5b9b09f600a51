/*
 * Stand-in for the Nokia UI API's device control, which no registry serves. The backlight and the
 * vibrator are a device that the host has not got, so each call only says what it was asked, on
 * one line of standard output.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int num, int level)
	{
		System.out.println("DeviceControl: lights " + num + " at " + level);
	}

	public static void startVibra(int freq, long duration)
	{
		System.out.println("DeviceControl: vibra " + freq + " for " + duration + " ms");
	}
}
