/*
 * Runs the game. The constructor creates the Level canvas; startApp turns the lights on, shows the
 * canvas and starts its thread; pause and destroy stop that thread; and quit also drops the canvas
 * and turns the lights off.
 */
package TaldaRo;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TaldaRoMidlet extends MIDlet
{
	private Level canvas;

	public TaldaRoMidlet()
	{
		canvas = new Level(this, Display.getDisplay(this));
	}

	public void startApp()
	{
		DeviceControl.setLights(0, 100);
		Display.getDisplay(this).setCurrent(canvas);
		canvas.startThread();
	}

	public void pauseApp()
	{
		canvas.stopThread();
	}

	public void destroyApp(boolean unconditional)
	{
		canvas.stopThread();
	}

	public void quit()
	{
		destroyApp(false);
		releaseCanvas();
		notifyDestroyed();
		DeviceControl.setLights(0, 0);
	}

	private void releaseCanvas()
	{
		this.canvas = null;
	}
}
