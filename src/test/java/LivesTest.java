import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Lives: an enemy costs one and the level restarts; an extra one every third level while under three; the last ends the game. */
public class LivesTest {

   /** Takes the last shot of the level with the index, from play or from the previous level's end. */
   static void completeLevel(final int index) throws Exception {
      if (MainCanvas.state == 6) {
         Phone.fireIntoPlay();
      }
      // Set on the event thread together, so the next shot ends the given level.
      Phone.onEventThread(() -> { MainCanvas.levelIndex = index; MainCanvas.shotsLeft = 1; return null; });
      Phone.touchBall();
      // State 6 is the end of the level.
      Phone.waitForState(6);
   }

   @Test
   public void livesAndGameOver() throws Exception {
      Phone.start();
      Phone.toMainMenu(Phone.SOFT_RIGHT);
      Phone.fireIntoPlay();
      // Save and quit, then Continue from the save, so that the end of the game has a save to
      // delete.
      Phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.FIRE);
      Phone.waitForState(3);
      Phone.fireIntoPlay();

      Phone.enemyOnPlayer();
      Phone.waitForState(12);
      assertEquals(2, MainCanvas.livesLeft);
      assertTrue(Phone.screenText().contains("ouch! fire to retry"));
      // Shots are spent down to 2 before restarting, to show that the restart refills them.
      Phone.onEventThread(() -> MainCanvas.shotsLeft = 2);
      Phone.startPlay();
      // The level restarts with its 5 shots.
      assertEquals(5, MainCanvas.shotsLeft);

      // Completing the second level gives a life back; the fifth does not when three are left
      completeLevel(1);
      assertEquals(3, MainCanvas.livesLeft);
      assertTrue(Phone.screenText().contains("extra life!"));
      completeLevel(4);
      assertEquals(3, MainCanvas.livesLeft);
      assertFalse(Phone.screenText().contains("extra life!"));
      Phone.fireIntoPlay();

      // The last life ends the game and deletes the save; with no score, no high-score entry
      Phone.onEventThread(() -> MainCanvas.score = 0);
      Phone.gameOver();
      assertTrue(Phone.screenText().endsWith("game over|continue|"));
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForState(3);
      assertSame(MainCanvas.class, Phone.current().getClass());
      // Without the save, Continue is gone and the selection falls on New game.
      assertEquals(1, MainCanvas.menuIndex);
      assertFalse(Phone.screenText().contains("continue"));
   }
}
