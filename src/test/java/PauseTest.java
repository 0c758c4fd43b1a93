import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Pause: the left soft key or a hidden screen opens the pause menu; Save and quit, then Continue restores the game. */
public class PauseTest {

   @Test
   public void pauseMenuAndContinue() throws Exception {
      Phone.start();
      Phone.toMainMenu(Phone.SOFT_RIGHT);
      Phone.fireIntoPlay();
      Phone.press(Phone.SOFT_LEFT);
      // State 17 is the pause menu.
      assertEquals(17, MainCanvas.state);
      assertTrue(Phone.screenText().endsWith("|continue|restart|options|save and quit|"));
      // Fire on Continue resumes play.
      Phone.press(Phone.FIRE);
      Phone.waitForState(5);

      // Another screen shown over the game, as a call would
      final MainCanvas canvas = Phone.canvas();
      // Showing another screen hides the canvas, and hiding during play opens the pause menu.
      Phone.onEventThread(() -> { Display.getDisplay(GameMidlet.midlet).setCurrent(new Form("call")); return null; });
      Phone.waitForState(17);
      Phone.onEventThread(() -> { Display.getDisplay(GameMidlet.midlet).setCurrent(canvas); return null; });

      // Options in game, and back to the pause menu
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      assertEquals(18, MainCanvas.state);
      // The right soft key saves and returns to the pause menu, not to the main menu.
      Phone.press(Phone.SOFT_RIGHT);
      assertEquals(17, MainCanvas.state);

      // Restart starts the game over from the first level
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.waitForState(13);
      assertEquals(0, MainCanvas.score);
      Phone.startPlay();
      Phone.touchBall();
      final int x = MainCanvas.playerX;
      final int y = MainCanvas.playerY;
      final int ballX = MainCanvas.ballX;
      final int boxX = MainCanvas.playerBounds.x;
      final int boxY = MainCanvas.playerBounds.y;

      // Save and quit after one shot, with 10 points and 4 shots left.
      Phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.FIRE);
      Phone.waitForState(3);
      // Score and position are changed in memory, so values that match afterwards can only come
      // from the save.
      Phone.onEventThread(() -> { MainCanvas.score = 0; MainCanvas.playerX = 0; return null; });
      // Fire on Continue, which the main menu selects when a save exists.
      Phone.press(Phone.FIRE);
      Phone.waitForState(13);
      assertEquals(10, MainCanvas.score);
      assertEquals(4, MainCanvas.shotsLeft);
      assertEquals(x, MainCanvas.playerX);
      assertEquals(y, MainCanvas.playerY);
      assertEquals(ballX, MainCanvas.ballX);
      // The player's collision box stands where the player stands, from the first frame on
      assertEquals(boxX, MainCanvas.playerBounds.x);
      assertEquals(boxY, MainCanvas.playerBounds.y);
   }
}
