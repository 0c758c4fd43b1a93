import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game over with a score that earns a row: the name is typed, stored at its rank and kept after a restart. */
public class HighScoreEntryTest {

   @Test
   public void nameEntryStoresTheRow() throws Exception {
      Phone.start();
      Phone.toMainMenu(Phone.SOFT_RIGHT);
      Phone.fireIntoPlay();
      Phone.touchBall();
      Phone.touchBall();
      // Two shots make 20, which earns a row in an empty table.
      Phone.gameOver();
      Phone.press(Phone.SOFT_RIGHT);
      assertSame(Menu.class, Phone.current().getClass());
      assertEquals(":HIGH SCORES", Phone.screenText().substring(0, 12));
      assertTrue(Phone.screenText().endsWith("|New high score!|Your score: 20|Enter your name:|_|OK|Delete|Cancel|cancel|ok|"));

      // 5 then 6 three times types JO; a letter more, taken back with the Delete option
      Phone.press('5', '6', '6', '6', '2', Phone.RIGHT, Phone.FIRE);
      assertTrue(Phone.screenText().contains("|JO_|"));
      Phone.press(Phone.SOFT_RIGHT);
      // The stored name is the first of two pages, and empty rows show "---".
      assertTrue(Phone.screenText().contains("|Footballz|Page 1/2|#|Name|Score|1.|JO|20|2.|---|"));
      Phone.press(Phone.SOFT_LEFT);
      assertSame(Phone.canvas(), Phone.current());
      assertEquals(3, MainCanvas.state);
      // Back from the table leaves High scores selected in the main menu.
      assertEquals(4, MainCanvas.menuIndex);

      // Starting again in the same JVM keeps the record store, so the row must still be there.
      Phone.start();
      Phone.toMainMenu(Phone.SOFT_RIGHT);
      // From New game, three downs reach High scores when Continue is hidden.
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
      assertTrue(Phone.screenText().contains("|1.|JO|20|2.|---|"));
   }
}
