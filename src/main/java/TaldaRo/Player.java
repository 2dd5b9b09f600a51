/*
 * The player character. update reads the input bits and runs one grounded, jumping or falling
 * step, then moves sideways with wall clamping, handles block toggling and firing, and finally
 * acts on the tile under the player's centre. Positions are in 1/4096-pixel fixed point with
 * 12-pixel tiles, so 49152 is one tile and 24576 half a tile. In state, bit 0 means facing right,
 * bit 1 alone marks a jump (2 or 3), and bits 1 and 2 together mark a fall (6 or 7); state & 1
 * returns to standing and keeps the facing. update returns 2 on tile 13, 1 on tile 4, and 0
 * otherwise.
 */
package TaldaRo;

public class Player extends Sprite
{
	// Static fields
    private static final int[] JUMP_ARC = new int[]{
    	0, 2, 4, 6, 7, 8, 9, 10, 10, 11, 11, 11, 12, 12, 12,
    	12, 12, 12, 12, 12, 11, 11, 11, 10, 10, 9, 8, 7, 6, 4, 2, 0
    };

    // Instance fields
    private int cooldown;
    /**
     * Milliseconds left of a head-bump stun; while it is nonzero, update does nothing else.
     */
    private int stunTimer;
    public int lives;
    public int stage;
    public int score;
    public int fireballCount;
    /**
     * Milliseconds since the jump began. JUMP_ARC entry jumpProgress >> 5 gives the rise, so each
     * of the 32 entries lasts 32 ms and a full jump lasts 1024 ms.
     */
    private int jumpProgress;
    private int jumpStartY;
    /**
     * -1, 0 or 1: a sideways drift that continues through a jump without the key being held.
     */
    private int jumpDir;
    private int frameTimer;
    /**
     * Bits used by update: 1 left, 2 right, 4 jump, 8 the frame-8 pose and a lower block row, 0x10
     * toggle block, 0x20 fire.
     */
    public int input;
    public Projectile fireball;

	public Player(ImageStrip image)
	{
		super(image);
	}

	public void resetInput()
	{
        // Clears only the per-attempt fields; score, lives, stage and fireballCount are kept,
        // unlike in reset.
        super.state = 1;
        this.cooldown = 0;
        this.stunTimer = 0;
        this.input = 0;
        this.fireball = null;
	}

    // Reset player state
    public void reset()
    {
        this.fireballCount = 0;
        this.score = 0;
        this.cooldown = 0;
        this.stunTimer = 0;
        this.frameTimer = 0;
        this.layerIndex = 0;
        this.lives = 5;
        super.state = 1;
        this.stage = 1;
        this.fireball = null;
    }

    // Animate player sprite
    @Override
	public void animate()
    {
        // With state bit 0 set the view shows frames 0..11, otherwise frames 12..23; a frame at or
        // above 12 falls back to 0.
        if (super.frame >= 12) super.frame = 0;
        switch (super.state & 1)
        {
            case 0:
            	super.view.setFrame(12 + super.frame);
                return;
            case 1:
            	super.view.setFrame(super.frame);
                return;
        }
    }

    // Update player logic, handle input
    @Override
	public int update(Level level, int elapsed)
    {
        int result = 0;

        // cooldown is shared by block toggling and firing, so either action delays the other.
        if (this.cooldown > 0) this.cooldown -= elapsed;

        if (this.stunTimer != 0)
        {
        	// Briefly stunned after bumping into a block overhead
            this.stunTimer -= elapsed;
            if (this.stunTimer <= 0)
            {
                this.stunTimer = 0;
                super.frame = 0;
            }
            return result;
        }

        // --- Movement and collision logic ---
        int tileX = super.x / 49152;
        // Pixel offset inside the tile, 0..11. The support checks use column tileX only for 0..2,
        // column tileX + 1 only for 9..11, and both columns for 3..8.
        int subOffset = (super.x >> 12) % 12;
        int tileY = super.y / 49152;
        int subY = (super.y >> 12) % 12;

        if (super.state == 0 || super.state == 1)
        {
            // Clears the 12 fraction bits of y while standing.
            super.y &= 0xFFFF000;
            if (super.frame == 8) super.frame = 0;
            if ((this.input & 8) != 0) super.frame = 8;
            	
            if ((this.input & 4) != 0)
            {
            	// Jump
                super.state |= 2;
                super.frame = 10;
                this.jumpProgress = 0;
                // The arc is always measured from the jump's starting y.
                this.jumpStartY = super.y;
                this.jumpDir = 0;
                if ((this.input & 1) != 0) this.jumpDir = -1;
                if ((this.input & 2) != 0) this.jumpDir = 1;
            }

            // Runs after a jump may have been started, so a jump with no support under it turns
            // into a fall. For x at pixel 27 (tile 2, offset 3), the fall starts only if
            // isWalkable fails for both tiles 2 and 3 below.
            if (subOffset >= 0 && subOffset <= 2)
            {
                if (!level.isWalkable(level.tiles[tileY + 1][tileX])) super.state |= 6;
            }
            else if (subOffset >= 9 && subOffset <= 11)
            {
                if (!level.isWalkable(level.tiles[tileY + 1][tileX + 1])) super.state |= 6;
            }
            else if (!level.isWalkable(level.tiles[tileY + 1][tileX]) && !level.isWalkable(level.tiles[tileY + 1][tileX + 1]))
            {
                super.state |= 6;
            }
        }
        else if (super.state == 2 || super.state == 3)
        {
        	// Jumping logic
            super.frame = 9;
            // Rise in pixels above jumpStartY; jumpProgress 100 selects entry 3, which is 6 pixels
            // up.
            super.y = this.jumpStartY - (JUMP_ARC[this.jumpProgress >> 5] << 12);
            int jumpTileY = super.y / 49152;
            
            // If isWalkable holds for the tile above, the jump is cancelled, a 500 ms stun begins,
            // and useTile is called with that tile.
            if (this.jumpProgress == 0)
            {
            	// Check for a block overhead at the start of the jump
                if (subOffset >= 0 && subOffset <= 2)
                {
                    if (level.isWalkable(level.tiles[jumpTileY - 1][tileX]))
                    {
                        this.stunTimer = 500;
                        super.state &= 1;
                        super.frame = 10;
                        level.useTile(tileX, jumpTileY - 1);
                    }
                }
                else if (subOffset >= 9 && subOffset <= 11)
                {
                    if (level.isWalkable(level.tiles[jumpTileY - 1][tileX + 1]))
                    {
                        this.stunTimer = 500;
                        super.state &= 1;
                        super.frame = 10;
                        level.useTile(tileX + 1, jumpTileY - 1);
                    }
                }
                else if (level.isWalkable(level.tiles[jumpTileY - 1][tileX]) || level.isWalkable(level.tiles[jumpTileY - 1][tileX + 1]))
                {
                    this.stunTimer = 500;
                    super.state &= 1;
                    super.frame = 10;
                    // Both columns are possible here, so useTile gets the column that holds x plus
                    // half a tile.
                    level.useTile((super.x + 24576) / 49152, jumpTileY - 1);
                }
            }
            
            // From the middle of the arc (16 entries, 512 ms) onward, the jump ends early once
            // isWalkable holds for the tile below.
            if (this.jumpProgress >= JUMP_ARC.length * 16)
            {
            	// Landing logic
                if (subOffset >= 0 && subOffset <= 2)
                {
                    if (level.isWalkable(level.tiles[jumpTileY + 1][tileX]))
                    {
                        super.state &= 1;
                    }
                }
                else if (subOffset >= 9 && subOffset <= 11)
                {
                    if (level.isWalkable(level.tiles[jumpTileY + 1][tileX + 1]))
                    {
                        super.state &= 1;
                    }
                }
                else if (level.isWalkable(level.tiles[jumpTileY + 1][tileX]) || level.isWalkable(level.tiles[jumpTileY + 1][tileX + 1]))
                {
                    super.state &= 1;
                }
            }
            
            this.jumpProgress += elapsed;
            // A jump that runs its full arc ends at exactly jumpStartY and back in the standing
            // state.
            if (this.jumpProgress >= JUMP_ARC.length * 32)
            {
                super.state &= 1;
                super.y = this.jumpStartY;
                this.jumpProgress = 0;
            }
        }
        else if (super.state == 6 || super.state == 7)
        {
        	// Falling logic
            super.frame = 11;
            // A fall can only land in the top half of a tile. The - 144 * elapsed cancels the +=
            // below, so y ends exactly on the tile row.
            if (subY < 6)
            {
                if (subOffset >= 0 && subOffset <= 2)
                {
                    if (level.isWalkable(level.tiles[tileY + 1][tileX]))
                    {
                        super.state &= 1;
                        super.y = tileY * 49152 - 144 * elapsed;
                    }
                }
                else if (subOffset >= 9 && subOffset <= 11)
                {
                    if (level.isWalkable(level.tiles[tileY + 1][tileX + 1]))
                    {
                        super.state &= 1;
                        super.y = tileY * 49152 - 144 * elapsed;
                    }
                }
                else if (level.isWalkable(level.tiles[tileY + 1][tileX]) || level.isWalkable(level.tiles[tileY + 1][tileX + 1]))
                {
                    super.state &= 1;
                    super.y = tileY * 49152 - 144 * elapsed;
                }
            }
            // 144 units per ms is about 35 pixels per second.
            super.y += 144 * elapsed;
        }

        // --- Horizontal movement ---
        tileX = super.x / 49152;
        // Recomputed because the vertical step may have changed y.
        subOffset = (super.x >> 12) % 12;
        tileY = super.y / 49152;
        subY = (super.y >> 12) % 12;

        int moved = 0;
        // stunTimer equals exactly 500 only on the update where a head bump set it, so that update
        // skips walking and the idle reset.
        if (super.frame != 8 && this.stunTimer != 500)
        {
            if ((super.state & 2) != 2)
            {
            	// Animate walking
                this.frameTimer += elapsed;
                // Walking frames advance every 64 ms and wrap from 8 back to 0; this does not
                // happen while jumping or falling.
                if (this.frameTimer >= 64)
                {
                	super.frame++;
                    this.frameTimer -= 64;
                }
            }
            if (super.frame == 8) super.frame = 0;

            // Move left
            if ((this.input & 1) != 0 || (this.jumpDir == -1 && (super.state & 0xFE) == 2))
            {
                // (state & 0xFE) == 2 holds only during a jump, so the jumpDir drift stops once a
                // fall begins.
                moved = 1;
                super.state &= 0xFE;
                // 64 units per ms is about 15.6 pixels per second.
                super.x -= 64 * elapsed;
                int newTileX = super.x / 49152;
                // If the new offset is under 9 and isWalkable holds for the tile to the left, x is
                // clamped back to offset 9 of the new tile. When subY is nonzero the player spans
                // two rows, so the row below is checked as well.
                if ((super.x >> 12) % 12 < 9)
                {
                    if (level.isWalkable(level.tiles[tileY][newTileX]))
                    {
                        super.x = newTileX * 12 + 9 << 12;
                    }
                    else if (subY != 0)
                    {
                        if (level.isWalkable(level.tiles[tileY + 1][newTileX]))
                        {
                            super.x = newTileX * 12 + 9 << 12;
                        }
                    }
                }
            }
            // Move right
            if ((this.input & 2) != 0 || (this.jumpDir == 1 && (super.state & 0xFE) == 2))
            {
                moved = 1;
                super.state |= 1;
                super.x += 64 * elapsed;
                int newTileX = super.x / 49152;
                // Mirrors the left case: past offset 2, a tile to the right for which isWalkable
                // holds clamps x back to offset 2.
                if ((super.x >> 12) % 12 > 2)
                {
                    if (level.isWalkable(level.tiles[tileY][newTileX + 1]))
                    {
                        super.x = newTileX * 12 + 2 << 12;
                    }
                    else
                	{
	                    if (subY != 0 && level.isWalkable(level.tiles[tileY + 1][newTileX + 1])) {
	                        super.x = newTileX * 12 + 2 << 12;
	                    }
                	}
                }
            }
        }

        // Cancel jump direction when the opposite key is pressed
        if (this.jumpDir == -1 && (this.input & 2) != 0) this.jumpDir = 0;
        if (this.jumpDir == 1 && (this.input & 1) != 0) this.jumpDir = 0;
        // Standing still resets to frame 0 unless the player is in the frame-8 pose, jumping or
        // falling, or on the bump update.
        if (moved == 0 && super.frame != 8 && (super.state & 2) != 2 && this.stunTimer != 500)
        {
            super.frame = 0;
        }

        // --- Block placement/removal and firing ---
        tileX = super.x / 49152;
        subOffset = (super.x >> 12) % 12;
        // The row is taken at the player's centre, half a tile below y.
        tileY = (super.y + 24576) / 49152;
        if ((this.input & 0x10) != 0 && this.cooldown <= 0)
        {
            if ((this.input & 8) != 0) tileY++;
            this.cooldown = 300;
            // Facing left, the target is the column left of the one the player overlaps; facing
            // right, it is the next column past the player's right side. For x at pixel 30, this
            // gives tile 1 facing left and tile 4 facing right.
            switch (super.state & 1)
            {
                case 0:
                    if (subOffset < 9) tileX--;
                    break;
                case 1:
                	tileX++;
                    if (subOffset > 2) tileX++;
                    break;
            }
            level.toggleTile(tileX, tileY);
        }

        if ((this.input & 0x20) != 0)
        {
        	// Fire projectile
            if (this.cooldown <= 0)
            {
                if (this.fireballCount != 0)
                {
                    // A shot needs the cooldown to be used up, at least one fireball in stock, and
                    // no fireball still set.
                    if (this.fireball == null)
                    {
                        this.fireballCount--;
                        Level.sound.playSfx(5);
                        // (state & 1) * 3 gives 0 or 3, the values Patroller and Walker use for
                        // moving left and right.
                        this.fireball = level.spawnBullet(super.x >> 12, super.y >> 12, (super.state & 1) * 3, 0);
                        this.cooldown = 500;
                    }
                }
            }
        }

        // --- Tile collision and item effects ---
        tileX = (super.x + 24576) / 49152;
        tileY = (super.y + 24576) / 49152;
        // Items and exits are read from the tile under the player's centre.
        int tileID = level.tiles[tileY][tileX];

        if (tileID == 13)
        {
        	// Exit portal
            Level.sound.playSfx(6);
            result = 2;
        }
        if (tileID == 4)
        {
            result = 1;
        }
        // The upper nibble selects an item; the lower nibble is kept.
        if ((tileID & 0xF0) != 0)
        {
	        switch (tileID & 0xF0)
	        {
	            case 16:
	            	// Key: turns every tile 3 into an exit
	                Level.sound.playSfx(3);
	                // Tile 13 is the value the check above returns 2 for. spawnBomb and startTimer
	                // are called once for each converted tile.
	                for (int y = 1; y <= level.levelHeight; y++)
	                {
	                    for (int x = 1; x <= level.levelWidth; x++)
	                    {
	                        if (level.tiles[y][x] == 3)
	                        {
	                            level.setTile(x, y, 13);
	                            level.spawnBomb(x * 12, y * 12);
	                            level.startTimer();
	                        }
	                    }
	                }
                	break;
	            case 32:
	                level.addScore(10);
	                Level.sound.playSfx(2);
					break;
	            case 48:
	                Level.sound.playSfx(7);
	                // Spawns a wanderer and an effect at every tile 3 or 13.
	                for (int y = 1; y <= level.levelHeight; y++)
	                {
	                    for (int x = 1; x <= level.levelWidth; x++)
	                    {
	                        if (level.tiles[y][x] == 3 || level.tiles[y][x] == 13)
	                        {
	                            level.spawnWanderer(x * 12, y * 12);
	                            level.spawnBomb(x * 12, y * 12);
	                        }
	                    }
	                }
					break;
	            case 64:
					// Ammo pickup
	                this.fireballCount++;
	                // Caps the stock at 9.
	                if (this.fireballCount == 10) this.fireballCount = 9;
	                Level.sound.playSfx(2);
					break;
	            case 96:
					level.addScore(15);
	                Level.sound.playSfx(2);
					break;
	            case 112:
	                level.addScore(5);
	                Level.sound.playSfx(2);
					break;
	            case 128:
	                level.addScore(10);
	                Level.sound.playSfx(2);
					break;
	        }
	        // Stripping the upper nibble means this branch cannot fire again for the same item;
	        // setTile is then passed 0.
	        level.tiles[tileY][tileX] &= 0xF;
	        level.setTile(tileX, tileY, 0);
	        level.spawnBomb(tileX * 12, tileY * 12);
        }

        return result;
    }
}
