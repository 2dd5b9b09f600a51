/*
 * Spawns a flyer when mode is 0, otherwise a hopper, at its own pixel position: first after 2500
 * time units, then every 5500.
 */
package TaldaRo;

public class Dropper extends Sprite
{
    private int timer = 2500;
    private int mode;
    
    public Dropper(int m)
    {
        mode = m;
    }

    public int update(Level level, int dt)
    {
        timer -= dt;
        if (timer <= 0)
        {
            // Adding, not resetting, keeps any overshoot, so the spacing stays even.
            timer += 5500;

            if (mode == 0) level.spawnFlyer(x >> 12, y >> 12);
            else level.spawnHopper(x >> 12, y >> 12);
        }
        return 0;
    }

}
