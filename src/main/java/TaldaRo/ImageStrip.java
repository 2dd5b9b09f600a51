/*
 * Holds every frame that ImageLoader decodes from a stream as separate Images, sized by the first
 * frame. load builds a strip, drawFrame paints one frame, and clear drops all the images.
 */
package TaldaRo;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageStrip
{
    public int frameCount;
    public int width, height;
    public Image[] frames;
    
    public final void drawFrame(int f, Graphics g, int x, int y) // x, y are offsets
    {
        // Indexes at or past frameCount are ignored, so a bad frame number draws nothing rather
        // than throwing.
        if (f >= frameCount) return;
        g.drawImage(frames[f], x, y, 0); 
    }
    
    public static final ImageStrip load(InputStream is)
    {
        ImageStrip strip = new ImageStrip();
        strip.readFrames(is);
        return strip;
    }
    
    public final void clear()
    {
        // After clear, frameCount is 0, so any drawFrame call returns at once.
        for (int i = 0;i < frameCount;i++) frames[i] = null;
        frames = null;
        frameCount = 0;
        width = 0;
        height = 0;
        System.gc();
    }
    
    private final void readFrames(InputStream is)
    {
        // The order matters: ImageLoader must load before frames are fetched, and unload must come
        // only after every image is copied out.
        ImageLoader.load(is);
        frameCount = ImageLoader.getFrameCount();
        frames = new Image[frameCount];
        for (int i = 0;i < frameCount;i++)
        {
            frames[i] = ImageLoader.getImage(i);
        }
        // At least one frame must have been decoded. The first frame's size stands for the whole
        // strip.
        width = frames[0].getWidth();
        height = frames[0].getHeight();
        
        ImageLoader.unload();
        
        Level.tick();
    }

}
