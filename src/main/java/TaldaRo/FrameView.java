/*
 * Draws one chosen frame of an ImageStrip at the inherited position, taking its size from the
 * strip's first frame.
 */
package TaldaRo;

import javax.microedition.lcdui.Graphics;

// Shows a single frame of an ImageStrip
public class FrameView extends Sprite2
{
    public ImageStrip strip;
    public int frameIndex = 0;
    
    public FrameView(ImageStrip is)
    {
        setStrip(is); 
    }
    
    public final void release()
    {
        // Once the strip is cleared, paint draws nothing, but setFrame would fail on the null
        // strip.
        strip = null;
        System.gc();
         
    }
    
    public void setStrip(ImageStrip is)
    {
        strip = is;     
        width = is.width;
        height = is.height;
    }
    
	public void paint(Graphics g)
	{
	    if (strip == null) return;
	    strip.drawFrame(frameIndex, g, posX, posY);
	}
    
    public void setFrame(int f)
	{
		// An out-of-range index is still stored. drawFrame then skips it, so nothing is painted.
		if (f >= strip.frameCount) System.out.println("frame is out of range");
		frameIndex = f;
	}

}
