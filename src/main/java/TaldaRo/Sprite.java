package TaldaRo;

/**
 * Base for all game objects. x and y are fixed point with 12 fraction bits, so pixel = value >>
 * 12.
 */
public abstract class Sprite
{
	public int x;
	public int y;
	public int frame;
	public int state;
	public FrameView view;
	public int layerIndex;
	
	// Instance methods
	public abstract int update(Level level, int elapsed);
	
	// Constructors
	public Sprite()
	{
		this.y = this.x = 0;
		this.frame = this.state = 0;
		this.view = null;
		this.layerIndex = 1;
	}
	
	public Sprite(ImageStrip img)
	{
		this.y = this.x = 0;
		this.frame = this.state = 0;
		this.view = new FrameView(img);
		this.layerIndex = 1;
	}

	// Reset sprite
	public void reset()
	{
		
	}

	// Set the position of the sprite
	public void setPosition(int posx, int posy)
	{
		x = posx << 12;
		y = posy << 12;
	}
	
	// Return x coordinate
	public int getX()
	{
		return x >> 12;
	}

	// Return y coordinate
	public int getY()
	{
		return y >> 12;
	}

	// Animate sprite
	public void animate() {}
	
	// Scroll sprite
	public void scroll(int dx, int dy)
	{
	    if (this.view != null)
	    {
	        // The view is placed in screen space by subtracting the scroll offset.
	        this.view.setPosition((this.x >> 12) - dx, (this.y >> 12) - dy);
	    }
	}
}
