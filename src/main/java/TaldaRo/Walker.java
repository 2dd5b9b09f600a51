/*
 * Walks left in state 0 and right in state 3 at 16 units per ms, using the same fixed point and
 * 12-pixel tiles as the other sprites, and turns at walls and ledges. Every 4500 ms while it is
 * not falling, it fires a bullet in its walking direction. With no support below, it enters state
 * 1 and falls; on crossing into the next tile row it returns 3 with a puff and 15 points. While
 * walking, it returns 1 on touching the player and 3 when the player's fireball hits it.
 */
package TaldaRo;

//Enemy that walks and shoots, can fall and disappear
public class Walker extends Sprite
{
 // Instance fields
 private int frameTimer;
 private int shootTimer;

 public Walker(ImageStrip img)
 {
     super(img);
     this.frameTimer = 0;
     this.shootTimer = 0;
 }

 // Animate walker
 @Override
 public void animate()
 {
     // Walking left uses strip frames 5..9, walking right uses 0..4, and falling uses only frame
     // 0.
     switch (super.state)
     {
         case 0:
         	super.view.setFrame(5 + super.frame);
             return;
         case 1:
         	super.view.setFrame(0);
             return;
         case 3:
         	super.view.setFrame(super.frame);
             return;
     }
 }

 // Update walker logic and movement
 @Override
 public int update(Level level, int elapsed)
 {
     int result = 0;

     // Shoot timer
     this.shootTimer += elapsed;
     // Any time beyond 4500 ms carries over, and the state (0 or 3) is passed as the bullet's
     // direction.
     if (this.shootTimer >= 4500 && super.state != 1)
     {
         this.shootTimer -= 4500;
         if (level.isOnScreen(super.x >> 12, super.y >> 12))
         {
             Level.sound.playSfx(5);
         }
         level.spawnBullet(super.x >> 12, super.y >> 12, super.state, 1);
     }

     if (super.state == 1)
     {
         // Falling logic
         int prevY = (super.y >> 12) % 12;
         super.y += 144 * elapsed;
         // A smaller offset within the tile means y has crossed a tile boundary; an offset of 10
         // that becomes 1 ends the fall in the next row.
         if ((super.y >> 12) % 12 < prevY)
         {
             result = 3;
             level.spawnPuff(super.x >> 12, super.y >> 12);
             level.addScore(15);
             if (level.isOnScreen(super.x >> 12, super.y >> 12))
             {
                 Level.sound.playSfx(5);
             }
         }
     }
     else
     {
         // Animate walking
         this.frameTimer += elapsed;
         if (this.frameTimer >= 200)
         {
         	super.frame++;
             if (super.frame == 5)
             	super.frame = 0;
             this.frameTimer -= 200;
         }

         // Check for ground and fall if no support
         int tileX = super.x / 49152;
         int offsetX = (super.x >> 12) % 12;
         int tileY = super.y / 49152;

         // 255 means no check: at offsets 3..8 the walker straddles two tiles and never starts a
         // fall.
         int groundTile = 255;
         if (offsetX >= 0 && offsetX <= 2)
             groundTile = level.tiles[tileY + 1][tileX];
         else if (offsetX >= 9 && offsetX <= 11)
             groundTile = level.tiles[tileY + 1][tileX + 1];

         if (groundTile != 255 && !level.isWalkable(groundTile))
         {
             super.state = 1;
         }

         // Movement logic
         if (super.state == 3)
         {
             int nextTile = level.tiles[tileY][tileX + 1];
             // Moving right, from offset 2 onward it turns if isWalkable holds for the tile ahead
             // or fails for the ground ahead, so it neither walks into a wall nor off a ledge.
             if (offsetX >= 2)
             {
                 if (level.isWalkable(nextTile))
                     super.state = 0;
                 else
                 {
                     if (!level.isWalkable(level.tiles[tileY + 1][tileX + 1]))
                         super.state = 0;
                     else
                         super.x += 16 * elapsed;
                 }
             }
             else
             {
                 super.x += 16 * elapsed;
             }
         }
         else if (super.state == 0)
         {
             int nextTile = level.tiles[tileY][tileX];
             // Moving left, the same tests use the current column once the offset is 9 or less.
             if (offsetX <= 9)
             {
                 if (level.isWalkable(nextTile))
                     super.state = 3;
                 else
                 {
                     if (!level.isWalkable(level.tiles[tileY + 1][tileX]))
                         super.state = 3;
                     else
                         super.x -= 16 * elapsed;
                 }
             }
             else
             {
                 super.x -= 16 * elapsed;
             }
          }

          // Check collision with player
          if (level.overlapsRect(super.x >> 12, super.y >> 12, level.player.getX(), level.player.getY()))
          {
              // The player and fireball checks are inside the walking branch, so they stop from
              // the update after a fall begins.
              result = 1;
          }
          // Check collision with player projectile
          if (level.player.fireball != null && level.overlapsRect(super.x >> 12, super.y >> 12, level.player.fireball.getX(), level.player.fireball.getY()))
          {
              result = 3;
              level.spawnPuff(super.x >> 12, super.y >> 12);
              level.addScore(10);
              if (level.isOnScreen(super.x >> 12, super.y >> 12))
              {
                  Level.sound.playSfx(5);
              }
          }
      }

      return result;
  }
}
