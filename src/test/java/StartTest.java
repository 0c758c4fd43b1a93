import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start: the sound prompt, the splash screens, the loading bar and the main menu. */
public class StartTest {

   @Test
   public void soundChoiceIsSavedAndTheGameReachesTheMainMenu() throws Exception {
      Phone.start();
      Phone.waitForState(19);
      // The screen text joins the title and each option, each followed by "|".
      assertEquals("Play with sound?|Yes|No|", Phone.screenText());
      Phone.press(Phone.SOFT_RIGHT);
      // The right soft key answers No, turning off both music and effects.
      assertFalse(MainCanvas.musicEnabled || MainCanvas.sfxEnabled);
      assertEquals(1, MainCanvas.state);
      Phone.press(Phone.FIRE);
      Phone.waitForState(2);
      Phone.press(Phone.FIRE);
      Phone.waitForState(16);
      Phone.press(Phone.FIRE);
      Phone.waitForState(3);
      assertNotNull(MainCanvas.playerSprite);
      assertEquals(":MENU", Phone.screenText().substring(0, 5));
      assertTrue(Phone.screenText().endsWith("|new game|help|options|high scores|exit|"));

      // A pause and a start of the MIDlet keep the game where it is
      MainCanvas canvas = Phone.canvas();
      MIDletBridge.getMIDletAccess().pauseApp();
      MIDletBridge.getMIDletAccess().startApp();
      // The same canvas stays shown after pause and start.
      assertSame(canvas, Phone.current());
      assertEquals(3, MainCanvas.state);

      // Started again, the saved choice is loaded; the left soft key turns sound on
      Phone.start();
      // The saved No is loaded before the prompt appears again.
      assertFalse(MainCanvas.musicEnabled || MainCanvas.sfxEnabled);
      Phone.waitForState(19);
      Phone.press(Phone.SOFT_LEFT);
      assertTrue(MainCanvas.musicEnabled && MainCanvas.sfxEnabled);
      // A further start keeps both on, so the Yes choice was saved too.
      Phone.start();
      assertTrue(MainCanvas.musicEnabled && MainCanvas.sfxEnabled);
   }
}
