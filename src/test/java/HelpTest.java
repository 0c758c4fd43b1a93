/*
 * Opens help from the main menu and turns its two pages, which stop at each end instead of
 * wrapping. Then fire returns to the main menu with help still selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help: the text in pages, turned with up and down; fire or the left soft key goes back. */
public class HelpTest {

   @Test
   public void helpPages() throws Exception {
      Phone.start();
      Phone.toMainMenu(Phone.SOFT_RIGHT);
      // Down moves from item 1 to help at item 2; state 11 is the help screen.
      Phone.press(Phone.DOWN, Phone.FIRE);
      assertEquals(11, MainCanvas.state);
      assertEquals(2, Phone.canvas().helpPageCount);
      String first = Phone.screenText();
      assertTrue(first.startsWith(":HELP:") && first.contains("|Footballz|") && first.endsWith("|back|1/2|"));
      // The second down stays on the last page, so paging clamps.
      Phone.press(Phone.DOWN, Phone.DOWN);
      assertEquals(1, Phone.canvas().helpPage);
      assertTrue(Phone.screenText().endsWith("|back|2/2|"));
      Phone.press(Phone.UP, Phone.UP);
      assertEquals(0, Phone.canvas().helpPage);
      Phone.press(Phone.FIRE);
      assertEquals(3, MainCanvas.state);
      assertEquals(2, MainCanvas.menuIndex);
      // Help opened again with fire is left with the left soft key.
      Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
      assertEquals(3, MainCanvas.state);
   }
}
