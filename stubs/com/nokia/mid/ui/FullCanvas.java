/*
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: a small working
 * replacement on MIDP 2.0's Canvas. The phone's soft keys reach keyPressed as -6 (left) and -7
 * (right) because the canvas has the whole screen and no commands.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
