/*
 * Moves a sprite around the edges of walkable tiles, using fixed-point coordinates with 12
 * fractional bits on a 12-pixel tile grid. reset must run before movement: it nudges the start
 * position 3 pixels along the heading and sets the speed from bit 4 of state. Each update advances
 * the animation, chooses a branch by whether state is below 8 and by its low two bits, turns at
 * tile edges by rewriting state, then moves; it returns 1 on overlap with the player.
 */
package TaldaRo;

/**
 * A sprite that crawls along the edges of walkable tiles.
 * States below 8 and states 8-11 move with opposite headings
 * for the same low two bits.
 */
public class Hero extends Sprite {

	private int frameClock = 0;
	/**
	 * Fixed-point units moved per millisecond: 40, or 120 when bit 4 of state was set at reset; it
	 * stays 0 until reset runs, so the sprite does not move before that.
	 */
	private int stepSize;

	public Hero(ImageStrip sheet) {
		super(sheet);
	}

	public void animate() {
		view.setFrame(frame);
	}

	public void reset() {
		// shift the start position by 3 pixels according to heading
		switch (state & 0x0003) {
		case 0:
			x -= 3 << 12;
			break;
		case 1:
			y += 3 << 12;
			break;
		case 2:
			y -= 3 << 12;
			break;
		case 3:
			x += 3 << 12;
			break;
		}
		// bit 4 selects the fast movement rate
		stepSize = 40 * (1 + (2 * ((state & 0x0010) >> 4)));
		// clear flags if any were set
		state &= 0x000f;
	}

	/**
	 * @return 1 when touching the player.
	 */
	public int update(Level level, int elapsedTime) {
		int collision = 0;

		frameClock += elapsedTime;
		if (frameClock >= 80) {
			frameClock -= 80;
			// Every 80 ms of accumulated time the frame steps through 0 to 3 and wraps.
			frame = (frame + 1) & 0x0003;
		}

		// fixed-point accuracy
		int tx = x / (12 << 12);
		// dtx and dty are pixel offsets inside the current tile, 0 to 11; for x = 30 << 12, tx is
		// 2 and dtx is 6.
		int dtx = (x >> 12) % 12;
		int ty = y / (12 << 12);
		int dty = (y >> 12) % 12;

		if (state < 8) {
			switch (state & 0x0003) {
			// down
			case 0:
				// Turns right when the sprite is 3 to 8 pixels into its tile row and the tile
				// diagonally below-right is walkable. The y assignment subtracts one step because
				// the unconditional move at the end of the case adds it back, so with ty = 2 the
				// sprite ends exactly on pixel row 27.
				if (dty>=3
					&& dty<9
					&& level.isWalkable(level.tiles[ty+1][tx+1]))
				{
					state = 1;
					x += stepSize * elapsedTime;
					y = (((ty * 12 + 3) << 12) -
						stepSize * elapsedTime);
				}
				// Turns left (state 2) at 9 or more pixels in, when its own tile is walkable and
				// the tile below is not; this never fires together with the check above, whose dty
				// range ends at 8.
				if (dty>=9
					&& level.isWalkable(level.tiles[ty][tx])
					&& (!level.isWalkable(level.tiles[ty+1][tx])))
				{
					state = 2;
					x -= stepSize * elapsedTime;
					y = (((ty * 12 + 9) << 12) -
						stepSize * elapsedTime);
				}
				// This move runs even after a turn in this case, which is why each snap above is
				// offset by one step.
				y += stepSize * elapsedTime;
				break;
			// right
			case 1:
				if (dtx>=3
					&& dtx<9
					&& level.isWalkable(level.tiles[ty][tx+1]))
				{
					state = 3;
					y -= stepSize * elapsedTime;
					x = (((tx * 12 + 3) << 12) -
						stepSize * elapsedTime);
				}
				if (dtx>=9
					&& level.isWalkable(level.tiles[ty+1][tx])
					&& (!level.isWalkable(level.tiles[ty+1][tx+1])))
				{
					state = 0;
					y += stepSize * elapsedTime;
					x = (((tx * 12 + 9) << 12) -
						stepSize * elapsedTime);
				}
				x += stepSize * elapsedTime;
				break;
			// left
			case 2:
				if (dtx<=9
					&& dtx>3
					&& level.isWalkable(level.tiles[ty+1][tx]))
				{
				state = 0;
					y += stepSize * elapsedTime;
					x = (((tx * 12 + 9) << 12) +
						stepSize * elapsedTime);
				}
				if (dtx<=3
					&& level.isWalkable(level.tiles[ty][tx+1])
					&& (!level.isWalkable(level.tiles[ty][tx])))
				{
					state = 3;
					y -= stepSize * elapsedTime;
					x = (((tx * 12 + 3) << 12) +
						stepSize * elapsedTime);
				}
				x -= stepSize * elapsedTime;
				break;
			// up
			case 3:
				if (dty<=9
					&& dty>3
					&& level.isWalkable(level.tiles[ty][tx]))
				{
					state = 2;
					x -= stepSize * elapsedTime;
					y = (((ty * 12 + 9) << 12) +
						stepSize * elapsedTime);
				}
				if (dty<=3
					&& level.isWalkable(level.tiles[ty+1][tx+1])
					&& (!level.isWalkable(level.tiles[ty][tx+1])))
				{
					state = 1;
					x += stepSize * elapsedTime;
					y = (((ty * 12 + 3) << 12) +
						stepSize * elapsedTime);
				}
				y -= stepSize * elapsedTime;
				break;
			}
		} else { // states 8-11: reversed headings
			// States 8 and up use the same edge tests with the headings swapped for each low
			// two-bit value, and they turn only to states 8 to 11.
			switch (state & 0x0003) {
			// up
			case 0:
				if (dty<=9
					&& dty>3
					&& level.isWalkable(level.tiles[ty][tx+1]))
				{
					state = 10;
					x += stepSize * elapsedTime;
					y = (((ty * 12 + 9) << 12) +
						stepSize * elapsedTime);
				}
				if (dty<=3
					&& level.isWalkable(level.tiles[ty+1][tx])
					&& (!level.isWalkable(level.tiles[ty][tx])))
				{
					state = 9;
					x -= stepSize * elapsedTime;
					y = (((ty * 12 + 3) << 12) +
						stepSize * elapsedTime);
				}
				y -= stepSize * elapsedTime;
				break;
			// left
			case 1:
				if (dtx<=9
					&& dtx>3
					&& level.isWalkable(level.tiles[ty][tx]))
				{
					state = 8;
					y -= stepSize * elapsedTime;
					x = (((tx * 12 + 9) << 12) +
						stepSize * elapsedTime);
				}
				if (dtx<=3
					&& level.isWalkable(level.tiles[ty+1][tx+1])
					&& (!level.isWalkable(level.tiles[ty+1][tx])))
				{
					state = 11;
					y += stepSize * elapsedTime;
					x = (((tx * 12 + 3) << 12) +
						stepSize * elapsedTime);
				}
				x -= stepSize * elapsedTime;
				break;
			// right
			case 2:
				if (dtx>=3
					&& dtx<9
					&& level.isWalkable(level.tiles[ty+1][tx+1]))
				{
					state = 11;
					y += stepSize * elapsedTime;
					x = (((tx * 12 + 3) << 12) -
						stepSize * elapsedTime);
				}
				if (dtx>=9
					&& level.isWalkable(level.tiles[ty][tx])
					&& (!level.isWalkable(level.tiles[ty][tx+1])))
				{
					state = 8;
					y -= stepSize * elapsedTime;
					x = (((tx * 12 + 9) << 12) -
						stepSize * elapsedTime);
				}
				x += stepSize * elapsedTime;
				break;
			// down
			case 3:
				if (dty>=3
					&& dty<9
					&& level.isWalkable(level.tiles[ty+1][tx]))
				{
					state = 9;
					x -= stepSize * elapsedTime;
					y = (((ty * 12 + 3) << 12) -
						stepSize * elapsedTime);
				}
				if (dty>=9
					&& level.isWalkable(level.tiles[ty][tx+1])
					&& (!level.isWalkable(level.tiles[ty+1][tx+1])))
				{
					state = 10;
					x += stepSize * elapsedTime;
					y = (((ty * 12 + 9) << 12) -
						stepSize * elapsedTime);
				}
				y += stepSize * elapsedTime;
				break;
			}
		}

		// The sprite's pixel position is tested against the player's position; the result is 1
		// only on overlap, otherwise 0.
		if (level.overlapsRect(
			x >> 12,
			y >> 12,
			level.player.getX(),
			level.player.getY()))
		{
			collision = 1;
		}
		return collision;
	}
}
