import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options: each row changes with left, right and fire; the right soft key saves, the left soft key discards. */
public class OptionsTest {

   @Test
   public void optionsAreSavedOrDiscarded() throws Exception {
      Phone.start();
      Phone.toMainMenu(Phone.SOFT_RIGHT);
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      assertEquals(8, MainCanvas.state);
      // These are the defaults, since each JVM starts with an empty store.
      assertTrue(Phone.screenText().contains("|vibration|on|music|off|music vol.|50%|effects|off|effects vol.|25%|"));

      // Fire on the first row toggles vibration off.
      Phone.press(Phone.FIRE);
      assertFalse(MainCanvas.vibrationEnabled);
      // Rows run vibration, music, music volume, effects, effects volume. Right raises a volume by
      // 5 and left lowers it by 5.
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT);
      assertEquals(55, MainCanvas.musicVolume);
      Phone.press(Phone.DOWN, Phone.LEFT);
      assertTrue(MainCanvas.sfxEnabled);
      Phone.press(Phone.DOWN, Phone.LEFT);
      assertEquals(20, MainCanvas.sfxVolume);
      // Down from the last row wraps to vibration, and down again reaches music.
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT);
      assertTrue(MainCanvas.musicEnabled);
      Phone.press(Phone.SOFT_RIGHT);
      assertEquals(3, MainCanvas.state);

      // Started again, the saved options are loaded
      Phone.start();
      assertFalse(MainCanvas.vibrationEnabled);
      assertTrue(MainCanvas.musicEnabled && MainCanvas.sfxEnabled);
      assertEquals(55, MainCanvas.musicVolume);
      assertEquals(20, MainCanvas.sfxVolume);

      // A change left with the left soft key is discarded
      Phone.toMainMenu(Phone.SOFT_RIGHT);
      // Lowers the music volume from 55 to 50, then leaves without saving.
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.LEFT);
      assertEquals(50, MainCanvas.musicVolume);
      Phone.press(Phone.SOFT_LEFT);
      assertEquals(3, MainCanvas.state);
      // Leaving with the left soft key puts back the saved 55.
      assertEquals(55, MainCanvas.musicVolume);
   }
}
