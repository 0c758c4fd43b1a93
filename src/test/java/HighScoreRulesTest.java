import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The table keeps ten rows, best first: a score must beat a full table's last; Cancel stores nothing. */
public class HighScoreRulesTest {

   /** Plays a game to game over with the score from shots, then presses the right soft key. */
   static void gameWithShots(int shots) throws Exception {
      // After a visit to the table the selection stays on High scores, so this walks it back to
      // New game.
      while (MainCanvas.menuIndex != 1) {
         Phone.press(Phone.DOWN);
      }
      Phone.fireIntoPlay();
      for (int i = 0; i < shots; ++i) {
         Phone.touchBall();
      }
      Phone.gameOver();
      Phone.press(Phone.SOFT_RIGHT);
   }

   static int rows(String name) throws Exception {
      String table = Phone.screenText();
      Phone.press(Phone.DOWN);
      table += Phone.screenText();
      // With limit -1, split keeps empty trailing parts, so the number of parts minus one is the
      // number of matches across both pages.
      return table.split("\\|" + name + "\\|", -1).length - 1;
   }

   @Test
   public void fullTableRules() throws Exception {
      Phone.start();
      Phone.toMainMenu(Phone.SOFT_RIGHT);
      for (int i = 0; i < 10; ++i) {
         gameWithShots(1);
         // Each game stores the name A with 10 points and goes back, filling the ten rows.
         Phone.press('2', Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
      }

      // Cancel, chosen by wrapping left from OK, stores nothing
      gameWithShots(2);
      // Left from OK wraps to Cancel.
      Phone.press(Phone.LEFT, Phone.FIRE);
      assertSame(Phone.canvas(), Phone.current());

      // A score equal to the full table's last earns no row
      gameWithShots(1);
      // Ten ties the full table's last row, so game over leads straight to the main menu.
      assertSame(Phone.canvas(), Phone.current());
      assertEquals(3, MainCanvas.state);

      // A better one goes first and the last row falls off
      gameWithShots(2);
      // Two presses of 2 type B.
      Phone.press('2', '2', Phone.SOFT_RIGHT);
      String shown = Phone.screenText();
      assertEquals(shown, 1, rows("1.\\|B\\|20"));
      assertEquals(9, rows("A"));
   }
}
