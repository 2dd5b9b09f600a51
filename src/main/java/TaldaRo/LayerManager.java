package TaldaRo;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Manages depth-sorted rendering of standalone game layers
 * using the painter's algorithm (earlier elements are drawn
 * over later ones).
 */
public class LayerManager {

    /**
     * Index 0 is the front: paintLayers walks from the end so lower indices are painted last and
     * end up on top.
     */
    private Vector layers = new Vector();
    private int scrollX = 0;
    private int scrollY = 0;
    private int viewHeight = 128;
    private int viewWidth = 128;

    /**
     * Paints all registered layers that intersect the clipping region.
     */
    public void paintLayers(Graphics g, int mapX, int mapY) {
		int left = g.getClipX();
		int top = g.getClipY();
		int right = left + g.getClipWidth();
		int bottom = top + g.getClipHeight();
		// A layer is skipped only when its bounds rectangle misses the clip entirely.
		for (int n = layers.size() - 1; n >= 0; n--) {
			Sprite2 S = (Sprite2) layers.elementAt(n);
			if ((S.posX + S.width > left)
				&& (S.posX < right)
				&& (S.posY + S.height > top)
				&& (S.posY < bottom)) {
					S.paint(g);	
				}
		}
    }

    public void removeLayer(Sprite2 layer) {
        layers.removeElement(layer);
    }

    /**
     * Puts the layer at index 0, which is painted last, so it ends up over all the others.
     */
    public void bringToFront(Sprite2 layer) {
        layers.removeElement(layer);
        layers.insertElementAt(layer, 0);
    }
	
	/**
	 * The layer is removed before the insert, so destIndex counts positions among the other
	 * layers.
	 */
	public void insertLayer(Sprite2 layer, int destIndex) {
		layers.removeElement(layer);
		layers.insertElementAt(layer, destIndex);
	}
} // end class LayerManager
