package TaldaRo;

import javax.microedition.lcdui.Graphics;

/**
 * A scrollable tiled background layer built from a tile-picture strip.
 *
 * <p>Each tile type may have multiple animation frames. The frame drawn
 * for a tile type is selected with {@link #setEntryFrame(int,int)}.</p>
 */
public class TileLayer extends Sprite2 {

    /** Source image strip containing all tile frames. */
    public ImageStrip sheet = null;
    /** Number of entries in the tile descriptor table. */
    public int entryCount = 0;
    /** Number of tile columns in the layer grid. */
    public int columns = 0;
    /** Number of tile rows in the layer grid. */
    public int rows = 0;
    /** Descriptor: {stripOffset, frameCount, currentFrame}. */
    public int[][] entries = null;
    /**
     * Width and height of one tile, copied from the strip's frame size in load; paint steps across
     * the grid by these values.
     */
    public int tileWidth;
    public int tileHeight;
    /** Tile references -- tile types are indexed start at 1.
    	0 means no tile. */
    public int[][] grid = null;
    
    // = LOAD METHODS ================================================

    /**
     * Loads the tileset for this layer.
     * @param strip picture containing animation frames
     * @param frameCounts number of animation frames for each tile
     */
    public void load(ImageStrip strip, byte[] frameCounts) {
        // Running offset into the strip; each tile type's frames sit next to each other, so counts
        // {2,3} give offsets 0 and 2.
        int pos = 0;
        sheet = strip;
        // Slot 0 stays unused so grid value 0 can mean "no tile"; three frame counts give four
        // entries.
        entryCount = frameCounts.length + 1;
        entries = new int[entryCount][3];
        tileWidth = strip.width;
        tileHeight = strip.height;
        for (int i = 0; i < frameCounts.length; i++) {
            // The stored offset plus the current frame (slot 2) gives the strip frame that paint
            // draws.
            entries[i + 1][0] = pos;
            entries[i + 1][1] = frameCounts[i];
            entries[i + 1][2] = 0;
            pos += frameCounts[i];
        }
    }

    /**
     * Sets up the grid for the scrolling layer.
     * @param cols number of columns
     * @param rowCount number of rows
     */
    public void setGridSize(int cols, int rowCount) {
        this.columns = cols;
        this.rows = rowCount;
        // Needs load to have run first, since the pixel size below reads the strip's frame size.
        grid = new int[this.rows][this.columns];
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.columns; col++) {
                // Java already zero-fills new arrays; this loop keeps every cell blank either way.
                grid[row][col] = 0;
            }
        }
        width = cols * sheet.width;
        height = rowCount * sheet.height;
    }

    /**
     * Sets a tile in the map. Tiles are indexed starting at 1, so
     * tile 1 corresponds to the first entry loaded in the tilesheet.
     * Tile 0 is always blank.
     */
	public void setTile(int col, int row, int tileID) {
		// The grid is indexed row first; an id above the loaded entry count throws when the tile
		// is painted.
		grid[row][col] = tileID;
	}
    
	// = OTHER =======================================================

	public void paint(Graphics g) {
		// Only tiles that overlap the clip rectangle are drawn, which keeps repaints of small
		// regions cheap.
		int left = g.getClipX();
		int top = g.getClipY();
		int right = left + g.getClipWidth();
		int bottom = top + g.getClipHeight();
		int r, c;
        int ty, tx;        
        // start from earliest intersecting row;
        r = (top - posY - (tileHeight - 1)) / tileHeight;
        if (r < 0) r = 0;
        if (r >= rows) { return; }
        ty = posY + r * tileHeight;
        // Row of the last visible pixel; with posY 0, tile height 12 and bottom 24 this gives row
        // 1, not 2.
        int last = (bottom - 1 - posY) / tileHeight;
        if (last < 0) { return; }
        if (last >= rows) last = rows - 1;
        // start at earliest column intersecting the clipping region
        // and work towards the right.
        c = (left - posX - (tileWidth - 1)) / tileWidth;
        if (c < 0) c = 0;
        if (c >= columns) { return; } // no more tiles on this row
        // Pixel x of the first column drawn; every row restarts from here.
        tx = posX + c * tileWidth;
        int lastC = (right - 1 - posX) / tileWidth;
        if (lastC < 0) { return; }
        if (lastC >= columns) lastC = columns - 1;
        // draw the tiles
        while (r <= last) {
            int drawX = tx;
            int col = c;
            while (col <= lastC) {
                int tile = grid[r][col];
				// tile 0 is blank
                if (tile != 0) {
                    sheet.drawFrame(
                        entries[tile][0] + entries[tile][2], g, drawX, ty);
                } 
                col++;
                drawX += tileWidth;
            }
            // move to the next row
            r++;
            ty += tileHeight;
        }
    }

    /**
     * Sets the current animation frame of a tile type.
     * @param entry index into the tile descriptor table.
     * @param frame frame of animation
     */
    public void setEntryFrame(int entry, int frame) {
        // No range check; the frame must stay below that entry's frame count or another type's
        // frames are drawn.
        entries[entry][2] = frame;
    }
}
