/*
 * Enemy that walks back and forth along one row. Positions are in 1/4096-pixel fixed point with
 * 12-pixel tiles, so 49152 = 12 << 12. State 3 moves it right and any other state moves it left.
 * When isWalkable holds for the tile in its way, it snaps to the tile edge and turns, and if that
 * tile is pushable it is cleared and an effect spawns there. update returns 1 on touching the
 * player and 3 when the player's fireball hits it.
 */
package TaldaRo;

public class Patroller extends Sprite
{
	// Instance fields
    private int moveTimer;
    /**
     * Frames per direction: animate shows frames 0..frameCount-1, except in state 0, which uses
     * the next frameCount frames.
     */
    private int frameCount;
    /**
     * Distance moved per millisecond, in fixed-point units.
     */
    private int speed;
    private int frameDuration;

	public Patroller(ImageStrip image, int frameCount, int speed, int frameDuration)
    {
		super(image);
        super.state = 1;
        this.moveTimer = 0;
        this.frameCount = frameCount;
        this.speed = speed;
        this.frameDuration = frameDuration;
    }

    // Update patroller logic and movement
    @Override
	public int update(Level lvl, int elapsed)
    {
        int collision = 0;

        // Calculate the tile for collision
        int tileX = super.x / 49152;
        int tileY = super.y / 49152;

        // Move patroller left or right depending on state
        if (super.state == 3)
        {
            // Checks the column to the right of the tile holding x; x at pixel 30 is in tile 2, so
            // tile 3 is checked.
            int tile = lvl.tiles[tileY][tileX + 1];
            if (lvl.isWalkable(tile))
            {
                super.state = 0;
                // Snaps x to the left edge of the current tile before it turns left.
                super.x = tileX * 12 << 12;
                // Clear a pushable tile and spawn an effect there
                if (lvl.isPushable(tile))
                {
                    if (lvl.isOnScreen(super.x >> 12, super.y >> 12))
                    {
                        Level.sound.playSfx(5);
                    }
                    lvl.setTile(tileX + 1, tileY, 0);
                    lvl.spawnBomb((tileX + 1) * 12, tileY * 12);
                }
            }
            else
            {
                super.x = super.x + this.speed * elapsed;
            }
        }
        else
        {
            int tile = lvl.tiles[tileY][tileX];
            if (lvl.isWalkable(tile))
            {
                super.state = 3;
                // Snaps x to the left edge of the next tile, just clear of the tile that blocked
                // it.
                super.x = (tileX + 1) * 12 << 12;
                // Clear a pushable tile and spawn an effect there
                if (lvl.isPushable(tile))
                {
                    if (lvl.isOnScreen(super.x >> 12, super.y >> 12))
                    {
                        Level.sound.playSfx(5);
                    }
                    lvl.setTile(tileX, tileY, 0);
                    lvl.spawnBomb(tileX * 12, tileY * 12);
                }
            }
            else
            {
                super.x = super.x - this.speed * elapsed;
            }
        }

        // Check collision with player
        if (lvl.overlapsRect(super.x >> 12, super.y >> 12, lvl.player.getX(), lvl.player.getY()))
        {
            collision = 1;
        }
        // Check collision with player's projectile
        if (lvl.player.fireball != null && lvl.overlapsRect(super.x >> 12, super.y >> 12, lvl.player.fireball.getX(), lvl.player.fireball.getY()))
        {
            // A fireball hit overrides a player hit in the same update; Walker and TimedSprite
            // also return 3 when they are done.
            collision = 3;
            if (lvl.isOnScreen(super.x >> 12, super.y >> 12))
            {
                Level.sound.playSfx(5);
            }
            lvl.spawnPuff(super.x >> 12, super.y >> 12);
            lvl.addScore(10);
        }

        this.moveTimer += elapsed;
        // Any time beyond frameDuration carries over to the next update.
        if (this.moveTimer >= this.frameDuration)
        {
            this.moveTimer -= this.frameDuration;
            super.frame++;
            if (super.frame == this.frameCount)
                super.frame = 0;
        }

        return collision;
    }

	// Animate patroller
	@Override
	public void animate()
	{
		if (super.state == 0)
			super.view.setFrame(this.frameCount + super.frame);
		else
			super.view.setFrame(super.frame);
	}
}
