/*
 * Stand-in for the Nokia UI API's tone player, which no registry serves. The speaker is a device
 * that the host has not got: the sound keeps its gain and whether it plays, and says on standard
 * output what it was asked to play.
 */
package com.nokia.mid.sound;

public class Sound
{
	private final byte[] data;
	private int gain = 100;
	private boolean playing;

	/**
	 * type is ignored here, unlike in Nokia's Sound.
	 */
	public Sound(byte[] data, int type)
	{
		this.data = data;
	}

	public void setGain(int gain)
	{
		this.gain = gain;
	}

	public void play(int loop)
	{
		playing = true;
		System.out.println("Sound: play " + data.length + " bytes, loop " + loop + ", gain " + gain);
	}

	public void stop()
	{
		playing = false;
	}

	public void release()
	{
		playing = false;
	}
}
