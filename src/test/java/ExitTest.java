/*
 * Checks that choosing exit in the main menu ends the MIDlet, so the emulator no longer holds a
 * context for it.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit in the main menu ends the MIDlet. */
public class ExitTest {

   @Test
   public void exitEndsTheMidlet() throws Exception {
      Phone.start();
      Phone.toMainMenu(Phone.SOFT_RIGHT);
      assertNotNull(MIDletBridge.getMIDletContext(GameMidlet.midlet));
      // Up from item 1, the first selected item without a save, wraps to exit.
      Phone.press(Phone.UP, Phone.FIRE);
      assertNull(MIDletBridge.getMIDletContext(GameMidlet.midlet));
   }
}
