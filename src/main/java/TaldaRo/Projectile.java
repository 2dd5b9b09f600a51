package TaldaRo;

/**
 * Represents some object moving in a cardinal direction continuously.
 * The state member is set at initialization, as a cardinal bearing
 * from 0-3, and does not change.
 */
public class Projectile extends Sprite {

    /**
     * Projectiles with 1 can hit the player; 0 marks the player's own shot, which is released from
     * player.fireball when it ends.
     */
    private int checksHits;
    private int frameClock;

    /**
     * @param checksHits set 1 to track player collisions; 0 won't check.
     */
    public Projectile(ImageStrip sheet, int checksHits) {
        super(sheet);
		this.checksHits = checksHits;
		frameClock = 0;
    }

    public void animate() {
		view.setFrame(frame);
	}

    public void reset() {
        // shift the start position by 3 pixels according to heading
        switch (state) {
        case 0:
            x -= 3<<12;
            break;
        case 1:
            y += 3<<12;
            break;
        case 2:
            y -= 3<<12;
            break;
        case 3:
            x += 3<<12;
            break;
		}
    }
	
	/**
     * @return 3 to clean up, 1 to kill the player.
     */
    public int update(Level level, int elapsedTime) {
		int collision = 0;
        frameClock += elapsedTime;
        if (frameClock >= 64) {
            frameClock -= 64;
            frame = (frame + 1) & 0x7;
        }
		// fixed-point accuracy
		int tx = x / (12 << 12);
        int dtx = (x >> 12) % 12;
		int ty = y / (12 << 12);
		int dty = (y >> 12) % 12;

        int targetTile;
        switch (state) {
		// west-bound
        case 0:
			// West- and north-bound check their own tile, south- and east-bound the next one, each
			// with an offset limit so the hit happens about 3 pixels into the wall.
			targetTile = level.tiles[ty][tx];
			if (level.isWalkable(targetTile)
				&& dtx <= 9)
			{	
				// hit the wall; leave a puff
				level.spawnPuff(x>>12, y>>12);
				if (level.isOnScreen(x>>12, y>>12)) {
				    // only noise if you can see
                    Level.sound.playSfx(5);
                }
				collision = 3;
				// clean up the tile if you can
				if (level.isPushable(targetTile)) {
					level.setTile(tx, ty, 0);
				}
			} else {
				x -= elapsedTime*128;
			}
            break;
        // south-bound
        case 1:
			targetTile = level.tiles[ty+1][tx];
			if (level.isWalkable(targetTile)
				&& dty>=3)
			{
				// hit the wall; leave a puff
				level.spawnPuff(x>>12, y>>12);
				if (level.isOnScreen(x>>12, y>>12)) {
				    // only noise if you can see
                    Level.sound.playSfx(5);
                }
				collision = 3;
				// clean up the tile if you can
				if (level.isPushable(targetTile)) {
					level.setTile(tx, ty+1, 0);
				}
			} else {
				y += elapsedTime*128;
			}
            break;
        // north-bound
        case 2:
			targetTile = level.tiles[ty][tx];
			if (level.isWalkable(targetTile)
				&& dty<=9)
			{
				// hit the wall; leave a puff
				level.spawnPuff(x>>12, y>>12);
				if (level.isOnScreen(x>>12, y>>12)) {
				    // only noise if you can see
                    Level.sound.playSfx(5);
                }
				collision = 3;
				// clean up the tile if you can
				if (level.isPushable(targetTile)) {
					level.setTile(tx, ty, 0);
				}
			} else {
				y -= elapsedTime*128;
			}
            break;
        // east-bound
        case 3:
			targetTile = level.tiles[ty][tx+1];
			if (level.isWalkable(targetTile)
				&& dtx>=3)
			{
				// hit the wall; leave a puff
				level.spawnPuff(x>>12, y>>12);
				if (level.isOnScreen(x>>12, y>>12)) {
				    // only noise if you can see
                    Level.sound.playSfx(5);
                }
				collision = 3;
				// clean up the tile if you can
				if (level.isPushable(targetTile)) {
					level.setTile(tx+1, ty, 0);
				}
			} else {
				x += elapsedTime*128;
			}
            break;		
		}
		// only check for player-projectile collisions if desired
		if (checksHits == 1
			&& level.overlapsRect(
				x >> 12,
				y >> 12,
				level.player.getX(),
				level.player.getY()))
			{
				// A hit on the player overrides a wall hit in the same update.
				collision = 1;
			}
		// release the player's projectile once it has hit something
		if (collision == 3 && checksHits == 0) {
			// With collision 3 and checksHits 0 this is the player's shot, so the player may fire
			// again.
			level.player.fireball = null;
		}
		return collision;
	}
}
