import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game: the level intro, moving, shooting the ball, completing the level and the next layout. */
public class PlayTest {

   static int count(int[] slots) {
      int count = 0;
      for (int slot : slots) {
         count += slot == Phone.NO_POSITION ? 0 : 1;
      }
      return count;
   }

   @Test
   public void playALevel() throws Exception {
      Phone.start();
      Phone.toMainMenu(Phone.SOFT_RIGHT);
      Phone.press(Phone.FIRE);
      Phone.waitForState(13);
      assertTrue(Phone.screenText().contains("press fire to start"));
      assertEquals(3, count(MainCanvas.enemyXs));
      assertEquals(5, MainCanvas.shotsLeft);
      assertEquals(0, count(MainCanvas.obstacleXs));
      Phone.press(Phone.FIRE);
      Phone.waitForState(5);
      Phone.clearEnemies();

      // The arrows move the player, 3 moves it up and right
      Phone.onEventThread(() -> { MainCanvas.playerX = 88; MainCanvas.playerY = 120; return null; });
      Phone.hold(Phone.LEFT, 200);
      assertTrue(MainCanvas.playerX < 88);
      int x = MainCanvas.playerX;
      Phone.hold('3', 200);
      assertTrue(MainCanvas.playerX > x && MainCanvas.playerY < 120);

      // Touching the ball scores 10, counts a shot down, moves the ball and adds an enemy
      int ballX = MainCanvas.ballX;
      int ballY = MainCanvas.ballY;
      Phone.touchBall();
      assertEquals(10, MainCanvas.score);
      assertEquals(4, MainCanvas.shotsLeft);
      assertTrue(ballX != MainCanvas.ballX || ballY != MainCanvas.ballY);
      assertEquals(1, count(MainCanvas.enemyXs));
      Phone.clearEnemies();

      // The last shot completes the level; the right soft key goes to the next layout
      Phone.onEventThread(() -> MainCanvas.shotsLeft = 1);
      Phone.touchBall();
      Phone.waitForState(6);
      assertTrue(Phone.screenText().contains("level complete!"));
      assertEquals(1, MainCanvas.levelIndex);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForState(13);
      assertEquals(5, count(MainCanvas.obstacleXs));
      assertEquals(5, MainCanvas.shotsLeft);
      assertEquals(10, MainCanvas.score);
   }
}
