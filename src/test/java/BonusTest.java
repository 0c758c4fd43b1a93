import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Bonuses: picking one up scores 30 and starts its effect; double points and knocking enemies out. */
public class BonusTest {

   /**
    * Puts the bonus on the player's box so that the game's next frame picks it up. The pickup has
    * happened once the bonus slot is empty.
    */
   static void pickUpBonus(final int type) throws Exception {
      Phone.onEventThread(() -> {
         MainCanvas.nextBonusType = type;
         MainCanvas.bonusX = MainCanvas.playerX;
         Rect player = MainCanvas.playerBounds;
         MainCanvas.bonusBounds.set(player.x, player.y, player.width, player.height);
         return null;
      });
      Phone.waitUntil("the pickup", () -> MainCanvas.bonusX == Phone.NO_POSITION);
   }

   @Test
   public void bonusesStartTheirEffects() throws Exception {
      Phone.start();
      Phone.toMainMenu(Phone.SOFT_RIGHT);
      Phone.fireIntoPlay();
      // Type 2 doubles points: the pickup's 30, then a shot worth 20 instead of 10, makes 50.
      pickUpBonus(2);
      assertEquals(2, MainCanvas.bonusType);
      assertEquals(30, MainCanvas.score);
      Phone.touchBall();
      assertEquals(50, MainCanvas.score);

      // With the knock-out bonus an enemy that touches the player is worth 40 and costs no life
      pickUpBonus(1);

      // A new bonus on the field leaves the enemies looking knocked out while this bonus runs
      Phone.onEventThread(() -> {
         MainCanvas.nextBonusType = 3;
         // Puts the enemy on the half of the 176-pixel field away from the player, so it cannot
         // touch the player yet.
         MainCanvas.enemyXs[0] = MainCanvas.playerX < 88 ? 160 : 16;
         MainCanvas.enemyYs[0] = MainCanvas.playerY;
         MainCanvas.enemySpeeds[0] = 0;
         return null;
      });
      Phone.screenText();
      assertEquals(Integer.valueOf(1), Phone.onEventThread(() -> {
         MainCanvas canvas = Phone.canvas();
         int i = 0;
         while (canvas.sprites[i] != MainCanvas.enemySprite) {
            ++i;
         }
         // Frame 1 is the knocked-out look.
         return canvas.spriteFrames[i];
      }));
      Phone.enemyOnPlayer();
      Phone.waitUntil("the knock-out", () -> MainCanvas.enemyXs[0] == Phone.NO_POSITION);
      // 50 + 30 for the pickup + 40 for the enemy = 120, with lives still 3 and play still
      // running.
      assertEquals(120, MainCanvas.score);
      assertEquals(3, MainCanvas.livesLeft);
      assertEquals(5, MainCanvas.state);
   }
}
