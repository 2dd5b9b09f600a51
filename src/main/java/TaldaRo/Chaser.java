package TaldaRo;

/**
 * An enemy that walks left and right, digging through breakable
 * tiles, and falls when nothing is below it.
 */
public class Chaser extends Sprite {

    private int frameClock;
    /**
     * While cooldown is 0 or above the sprite stands still; digging sets it to variant, so a
     * larger variant pauses longer.
     */
    private int cooldown = 0;
    private int lifeTicks;
    private int variant;

    public Chaser(ImageStrip sheet, int variant) {
        super(sheet);
        frameClock = 0;
        lifeTicks = 0;
        this.variant = variant;
    }

    public void animate() {
        // Odd states (right and one fall state) use frames 0..7; the others use mirrored or
        // alternate frames.
        if ((state & 0x0001) == 1) {
            view.setFrame(frame);
        } else {
            if (variant != 0) {
                view.setFrame(8 + frame);
            } else {
                view.setFrame(7 - frame);
            }
        }
    }

    /**
     * @return 1 to kill the player, 3 when its lifetime is over.
     */
    public int update(Level stage, int elapsedTime) {
        int collision = 0;
        if (cooldown >= 0) {
            cooldown -= elapsedTime;
        } else {
            frameClock += elapsedTime;
            if (frameClock >= 80) {
                frameClock -= 80;
                frame = (frame + 1) & 0x7;
            }
            // fixed-point accuracy
            int tx = x / (12 << 12);
            int dtx = (x >> 12) % 12;
            int ty = y / (12 << 12);

            // enforce walkable surface
            if (!stage.isWalkable(stage.tiles[ty+1][tx]) &&
					dtx <= 3) {
			    // nothing below: snap to the tile and start falling
				x = tx*12<<12;
				// Sets bit 1, which turns walk state 0 or 1 into fall state 2 or 3.
				state |= 2;
			}

			switch (state) {
			// walk left
			case 0:
				int targetTile = stage.tiles[ty][tx];
				if (stage.isWalkable(targetTile)) {
					if (stage.isPushable(targetTile)) {
					    // dig through: clear the tile and leave a puff there
						cooldown = variant;
						stage.setTile(tx, ty, 0);
						stage.spawnPuff(tx*12, ty*12);
						if (stage.isOnScreen(x>>12, y>>12)) {
						    // only noise if you can see
                            Level.sound.playSfx(5);
                        }
					} else {
					    // change heading
						state = 1;
					}
				} else {
				    // keep going
					x -= 128 * elapsedTime;
				}
				break;
				
			// walk right
			case 1:
				targetTile = stage.tiles[ty][tx+1];
				if (stage.isWalkable(targetTile)) {
					if (stage.isPushable(targetTile)) {
					    // dig in
						cooldown = variant;
						stage.setTile(tx+1, ty, 0);
						stage.spawnPuff(
                            (tx + 1) * 12, 
                            ty * 12);
						if (stage.isOnScreen(x>>12, y>>12)) {
						    // only noise if you can see
                            Level.sound.playSfx(5);
                        }
					} else {
					    // change heading
						state = 0;
					}
				} else {
				    // keep going
					x += 128 * elapsedTime;
				}
				break;
				
			// fall
			case 3:
			case 2:
				if (stage.isWalkable(stage.tiles[ty+1][tx])) {
					// landed: pick a random walking direction
					y = ty*12<<12;
					// The low random bit gives 0 (left) or 1 (right).
					state = stage.random.nextInt() & 0x00000001;				
				} else {
					// keep falling
					y += 32*6 * elapsedTime;
				}
				break;
			}
        }

        if (stage.overlapsRect(
            x >> 12, 
            y >> 12, 
            stage.player.getX(),
            stage.player.getY()))
        {
            collision = 1;
        }

        // when its lifetime is over, leave a puff behind and go away
        lifeTicks += elapsedTime;
        // After 5.5 s of life, even while in cooldown, it leaves a puff and returns 3; it keeps
        // doing this each update until removed.
        if (lifeTicks >= 5500) {
            stage.spawnPuff(x >> 12, y >> 12);
            collision = 3;
        }
        return collision;
    }
}
