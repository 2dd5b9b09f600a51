package TaldaRo;

/**
 * An entity that fires a projectile in its heading every 5000 ms.
 */
public class Spawner extends Sprite {

    /**
     * Counts down in ms; adding 5000 rather than resetting keeps the 5 s rhythm steady even when a
     * frame overshoots.
     */
    private int timer = 5000;

    /**
     * @return 0 always.
     */
    public int update(Level stage, int elapsedTime) {
        timer -= elapsedTime;
        if (timer <= 0) {
            timer += 5000;
            // The bullet's heading is this sprite's state, and the last argument 1 asks for player
            // hit checks.
            stage.spawnBullet(
                x >> 12,
                y >> 12,
                state,
                1);
        }
        return 0;
    }
}
