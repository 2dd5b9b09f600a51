/*
 * Treats frame as elapsed milliseconds. It shows strip frame frame >> 6, holds frame 7 from 512 ms
 * onward, and from then on update returns 3.
 */
package TaldaRo;

// Temporary sprite that exists for a set frame duration
public class TimedSprite extends Sprite
{
	public TimedSprite(ImageStrip img)
	{
	    super(img);
	    super.layerIndex = 0;
	}
	
	@Override
	public void animate()
	{
	    if (super.frame >= 512)
	    {
	    	super.view.setFrame(7);
	    }
	    else
	    {
	    	super.view.setFrame(super.frame >> 6);
	    }
	}

	@Override
	public int update(Level level, int elapsed)
	{
	    int result = 0;
	
	    super.frame += elapsed;
	    if (super.frame >= 512)
	    {
	        result = 3;
	    }
	
	    return result;
	}
}
