/*
 * Moves a ground enemy in 12.12 fixed point across a tile grid. The state field picks the mode: 0
 * walks left, 3 walks right and 1 falls. update advances a step and returns a contact code: 0
 * nothing, 1 touching the player, 3 destroyed. animate then maps state and frame onto the view's
 * strip.
 */
package TaldaRo;

public class Digger extends Sprite
{
    private int frameTimer = 0;
    private int pauseTimer = 0;
    
    public Digger(ImageStrip is)
    {
        super(is);
    }
    
    public void animate()
    {
        // Walking left uses strip frames 8 to 15, walking right uses 0 to 7, and falling holds
        // frame 0.
        switch (state)
        {
            case 0: view.setFrame(8 + frame);
                break;
            
            case 3: view.setFrame(frame);
                break;
                
            case 1: view.setFrame(0);
                    break;
        }
    }

    // positions are fixed point (<< 12), tiles are 12 pixels wide
    public int update(Level level, int dt)
    {
        // Stays 0 unless the player overlaps (1) or the digger is blown up by a fall or a fireball
        // (3).
        int contact = 0;
        
        // In state 1 the digger only falls. Each time the pixel offset within a 12-pixel tile
        // wraps to a smaller value, a tile boundary has been crossed, so the digger blows up there
        // and 15 points are scored.
        if (state == 1)
        {
            int rem = (y >> 12) % 12;
            y += 144 * dt;
            // For example, at pixel y 23 the remainder is 11. One step of dt 20 adds 2880, about
            // 0.7 pixel, giving pixel 23 or 24. At 24 the remainder 0 is below 11, so a boundary
            // was crossed.
            if (((y >> 12) % 12) < rem)
            {
                contact = 3;
                level.spawnBomb(x >> 12, y >> 12);
                level.addScore(15);
                if (level.isOnScreen(x >> 12, y >> 12)) Level.sound.playSfx(5);
            }
        }
        else
        {
            if (pauseTimer > 0)
            {
                // While paused after clearing a tile, the digger neither moves, animates nor
                // checks collisions.
                pauseTimer -= dt;
            }
            else
            {
                frameTimer += dt;
                if (frameTimer >= 200)
                {
                    // The mask keeps frame in 0 to 7. Any dt beyond 200 is carried over, so the
                    // cycle stays even.
                    frame = (frame + 1) & 7;
                    frameTimer -= 200;
                }
        
                // x1 is the tile column and x2 the pixel offset inside it, from 0 to 11. For
                // example, pixel x 30 gives x1 2 and x2 6.
                int x1 = x / (12 << 12);
                int x2 = (x >> 12) % 12;

                int y1 = y / (12 << 12);
        

                // 0xff marks no floor check. Only within 3 pixels of either edge is the tile below
                // tested, against the column that edge leans into.
                int t = 0xff;

                if (x2 >= 0 & x2 <= 2)
                        t = level.tiles[y1 + 1][x1];
                else
                if (x2 >= 9 & x2 <= 11)
                        t = level.tiles[y1 + 1][x1 + 1];

                // If that tile is not walkable, the digger switches to falling.
                if (t != 0xff && !level.isWalkable(t)) state = 1;

                {
                    if (state == 3)
                    {
                        t = level.tiles[y1][x1 + 1];
                        // Moving right, the tile beside it is tested once the offset reaches 2. A
                        // pushable tile is cleared and bombed with a 500 pause. Any other walkable
                        // tile turns it left. Otherwise it advances only while the tile
                        // below-right is walkable.
                        if (x2 >= 2)
                        {
        
                            if (level.isWalkable(t))
                            {
                                if (level.isPushable(t))
                                {
                                    pauseTimer = 500;
                                    level.setTile(x1 + 1, y1, 0);
                                    level.spawnBomb((x1 + 1) * 12, y1 * 12);
                                }
                                else state = 0;
                            }
                            else
                            {
                                t = level.tiles[y1 + 1][x1 + 1];
                                if (!level.isWalkable(t)) state = 0;
                                else x += 21 * dt;
                            }
                            
                        }
                        else x += 21 * dt;
                    }
                    else if (state == 0)
                    {
                        t = level.tiles[y1][x1];
                        // Moving left mirrors the right-hand case but tests the current column.
                        // The test applies up to offset 9, so nearly the whole tile.
                        if (x2 <= 2 + 7)
                        {
        
                            if (level.isWalkable(t))
                            {
                                if (level.isPushable(t))
                                {
                                    pauseTimer = 500;
                                    level.setTile(x1, y1, 0);
                                    level.spawnBomb(x1 * 12, y1 * 12);
                                }
                                else state = 3;
                            }
                            else
                            {
                                t = level.tiles[y1 + 1][x1];
                                if (!level.isWalkable(t)) state = 3;
                                else x -= 21 * dt;
                            }
                            
                        }
                        else x -= 21 * dt;
                    }
        
                
                }

                // The player's overlap is tested after the move, so contact reflects the new
                // position.
                if (level.overlapsRect(x >> 12, y >> 12, level.player.getX(), level.player.getY())) contact = 1;

                if (level.player.fireball != null)
                if (level.overlapsRect(x >> 12, y >> 12, level.player.fireball.getX(), level.player.fireball.getY()))
                {
                    // A fireball hit scores 10 and a fall scores 15. Either way the sound plays
                    // only when the position is on screen.
                    contact = 3;
                    level.spawnBomb(x >> 12, y >> 12);
                    level.addScore(10);
                    if (level.isOnScreen(x >> 12, y >> 12)) Level.sound.playSfx(5);
                }
            }
        }
        
        return contact;
    }
}
