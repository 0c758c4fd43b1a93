/*
 * Opens the high-score table on a fresh start and checks its two pages of five empty rows. Down
 * and the right soft key turn forward, up turns back, and each wraps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** High scores from the main menu: the table in two pages, turned with the keys; Back to the main menu. */
public class HighScoreTableTest {

   @Test
   public void tablePages() throws Exception {
      Phone.start();
      Phone.toMainMenu(Phone.SOFT_RIGHT);
      // Up twice from item 1 wraps past exit, item 5, to high scores, item 4.
      Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
      assertSame(Menu.class, Phone.current().getClass());
      String first = "|Page 1/2|#|Name|Score|1.|---|2.|---|3.|---|4.|---|5.|---|back|next|";
      String second = "|Page 2/2|#|Name|Score|6.|---|7.|---|8.|---|9.|---|10.|---|back|next|";
      assertTrue(Phone.screenText().endsWith(first));
      Phone.press(Phone.DOWN);
      assertTrue(Phone.screenText().endsWith(second));
      // Menu.keyPressed treats the right soft key as down, so from the last page it wraps to the
      // first.
      Phone.press(Phone.SOFT_RIGHT);
      assertTrue(Phone.screenText().endsWith(first));
      Phone.press(Phone.UP);
      assertTrue(Phone.screenText().endsWith(second));
      Phone.press(Phone.SOFT_LEFT);
      assertSame(Phone.canvas(), Phone.current());
      assertEquals(3, MainCanvas.state);
   }
}
