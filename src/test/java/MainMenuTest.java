import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu: up and down wrap; Continue is offered only when a saved game exists. */
public class MainMenuTest {

   @Test
   public void menuWrapsAndOffersContinueOnlyWithASave() throws Exception {
      Phone.start();
      Phone.toMainMenu(Phone.SOFT_RIGHT);
      assertEquals(1, MainCanvas.menuIndex);
      assertFalse(Phone.screenText().contains("continue"));
      // Up from New game skips the hidden Continue and wraps to Exit.
      Phone.press(Phone.UP);
      assertEquals(5, MainCanvas.menuIndex);
      Phone.press(Phone.DOWN);
      assertEquals(1, MainCanvas.menuIndex);

      // Save and quit, the last item of the pause menu, reached by wrapping up from Continue
      Phone.fireIntoPlay();
      Phone.press(Phone.SOFT_LEFT);
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.waitForState(3);
      // With a save, the main menu opens on Continue.
      assertEquals(0, MainCanvas.menuIndex);
      assertTrue(Phone.screenText().endsWith("|continue|new game|help|options|high scores|exit|"));
      Phone.press(Phone.UP);
      assertEquals(5, MainCanvas.menuIndex);
      // Down from Exit wraps to Continue, which is now shown.
      Phone.press(Phone.DOWN);
      assertEquals(0, MainCanvas.menuIndex);
   }
}
