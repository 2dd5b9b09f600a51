/*
 * Base for drawable layers: public position and size, read by LayerManager's clip test, and an
 * abstract paint.
 */
package TaldaRo;

import javax.microedition.lcdui.Graphics;

/** A standalone game layer. */
public abstract class Sprite2 {

    public int posX = 0;
    public int posY = 0;
    public int width = 0;
    public int height = 0;
	
	public abstract void paint(Graphics g);
	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}
}
