package TaldaRo;

/**
 * A sprite that drifts randomly; touching the player turns it into a
 * bomb and scores 50 points.
 */
public class Wanderer extends Sprite {

    private int frameClock = 0;

    public Wanderer(ImageStrip sheet) {
        super(sheet);
    }

    public void animate() {
        view.setFrame(frame);
    }
	
	/**
     * @return 3 when touched by the player, to clean up.
     */
    public int update(Level stage, int elapsedTime) {
		int collision = 0;
        frameClock += elapsedTime;
        // The frame changes every 64 ms and cycles through 0..5.
        if (frameClock >= 64) {
            frameClock -= 64;
            frame++;
			if (frame == 6) frame = 0;
        }
        switch (stage.random.nextInt() & 0x3) {
        	// west
			case 0:
				// Stays out of the first 12-pixel tile column.
				if (x > (1 << 12) * 12) {
					x -= 8*8 * elapsedTime;
				}
				break;
			// up
			case 1:
				if (y > (1 << 12) * 12) {
					y -= 8*8 * elapsedTime;
				}
				break;
			// east
			case 2:
				// The right and bottom limits use the full level size; movement stops once past
				// them.
				if (x < (stage.levelWidth * 12 << 12)) {
					x += 8*8 * elapsedTime;
				}
				break;
			// down
			case 3:
				if (y < (stage.levelHeight * 12 << 12)) {
					y += 8*8 * elapsedTime;
				}
				break;
		}
        if (stage.overlapsRect(
            x >> 12,
            y >> 12,
            stage.player.getX(),
            stage.player.getY()))
        {
            // Returning 3 tells the caller to remove the sprite.
            stage.spawnBomb(x>>12, y>>12);
			stage.addScore(50);
			stage.sound.playSfx(8);
            collision = 3;
		}
        return collision;
    }
}
