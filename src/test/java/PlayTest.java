import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game: the level intro, moving, shooting the ball, completing the level and the next layout. */
public class PlayTest {

   /**
    * Empty slots hold Phone.NO_POSITION, so this counts only the occupied ones; an array of only
    * empty slots gives 0.
    */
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
      Phone.startPlay();

      // The arrows move the player; 1, 3, 7 and 9 move it diagonally
      Phone.onEventThread(() -> { MainCanvas.playerX = 88; MainCanvas.playerY = 120; return null; });
      Phone.hold(Phone.LEFT, () -> MainCanvas.playerX < 88, 0);
      // Each row is a key, then the expected sign of the change in x and in y; y grows downwards,
      // so 1 and 3 lower y.
      for (int[] diagonal : new int[][] {{'1', -1, -1}, {'3', 1, -1}, {'7', -1, 1}, {'9', 1, 1}}) {
         final int x = MainCanvas.playerX;
         final int y = MainCanvas.playerY;
         Phone.hold(diagonal[0], () -> MainCanvas.playerX != x || MainCanvas.playerY != y, 0);
         assertEquals(diagonal[1], Integer.signum(MainCanvas.playerX - x));
         assertEquals(diagonal[2], Integer.signum(MainCanvas.playerY - y));
      }

      // Touching the ball scores 10, counts a shot down, moves the ball and adds an enemy
      int ballX = MainCanvas.ballX;
      int ballY = MainCanvas.ballY;
      assertEquals(1, Phone.touchBall());
      assertEquals(10, MainCanvas.score);
      assertEquals(4, MainCanvas.shotsLeft);
      assertTrue(ballX != MainCanvas.ballX || ballY != MainCanvas.ballY);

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
      // The score is still the 10 from the first touch, so it carries into the next layout.
      assertEquals(10, MainCanvas.score);

      // The row of blocks stops the player walking down into it
      Phone.startPlay();
      final int blockY = MainCanvas.obstacleYs[2];
      // The player stands 8 right of block 2's x and 20 above its y, so walking down meets the
      // block.
      Phone.onEventThread(() -> { MainCanvas.playerX = MainCanvas.obstacleXs[2] + 8; MainCanvas.playerY = blockY - 20; return null; });
      Phone.hold(Phone.DOWN, () -> MainCanvas.playerY >= blockY - 8, 200);
      // With blockY 100 the player must end with 80 < y <= 94: it moved, but stopped short of the
      // block.
      assertTrue(MainCanvas.playerY > blockY - 20 && MainCanvas.playerY <= blockY - 6);
   }
}
