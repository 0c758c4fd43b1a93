import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs the real GameMidlet in MicroEmulator, in-process with no window. */
final class Phone {

   /**
    * Key codes passed straight to keyPressed and keyReleased. They must equal the codes the game
    * compares against.
    */
   static final int SOFT_LEFT = -6;
   static final int SOFT_RIGHT = -7;
   static final int FIRE = -5;
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;

   /** MainCanvas's mark for an empty slot. */
   static final int NO_POSITION = -1979;

   private static Common common;

   /** Starts the MIDlet, or starts it again in this emulator; RMS is kept in files in a new folder for each JVM. */
   static void start() throws Exception {
      if (common == null) {
         // Set before the emulator is created, so its record store files go into a new folder
         // under target and each JVM starts with no saves, scores or options.
         System.setProperty("user.home", java.nio.file.Files.createTempDirectory(java.nio.file.Paths.get("target"), "home").toString());
         // A context with no window, so the tests run headless.
         EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
         };
         common = new Common(context);
         // The device is set up once for each JVM. Later starts reuse it.
         common.initDevice(new ArrayList<String>(), new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false));
      }
      // Taken before starting, so the wait below can tell the new game's screen from the old one.
      final Canvas previous = GameMidlet.midlet == null ? null : current();
      Callable<Object> startMidlet = () -> { common.startMidlet(GameMidlet.class, MIDletBridge.getMIDletAccess()); return null; };
      if (previous == null) {
         startMidlet.call();
      } else {
         // Again on the running game's event thread, so that none of its frames runs while the new MIDlet starts
         onEventThread(startMidlet);
      }
      // A new screen alone is not enough: it must also be shown before keys are sent to it.
      waitUntil("the game screen", () -> current() != previous && current().isShown());
   }

   static Canvas current() {
      return (Canvas) Display.getDisplay(GameMidlet.midlet).getCurrent();
   }

   static MainCanvas canvas() {
      return (MainCanvas) current();
   }

   /** Runs the call on the emulator's event thread, as the phone does with keys, and waits for it. */
   static <T> T onEventThread(Callable<T> call) throws Exception {
      FutureTask<T> task = new FutureTask<T>(call);
      // The call runs on the event thread between frames. A call not done within 10 seconds ends
      // the test with a TimeoutException.
      Display.getDisplay(GameMidlet.midlet).callSerially(task);
      return task.get(10, TimeUnit.SECONDS);
   }

   /** Presses and releases each key on the current screen. */
   static void press(final int... keys) throws Exception {
      for (final int key : keys) {
         onEventThread(() -> {
            Canvas screen = current();
            // MainCanvas gets the release too. Menu is sent only the press, the only key event it
            // handles.
            if (screen instanceof MainCanvas) {
               ((MainCanvas) screen).keyPressed(key);
               ((MainCanvas) screen).keyReleased(key);
            } else {
               ((Menu) screen).keyPressed(key);
            }
            return null;
         });
      }
   }

   /** Holds a key down, as a player does, until the condition holds; then for the extra time. */
   static void hold(final int key, Callable<Boolean> condition, long extraMillis) throws Exception {
      onEventThread(() -> { canvas().keyPressed(key); return null; });
      waitUntil("the player to move", condition);
      Thread.sleep(extraMillis);
      onEventThread(() -> { canvas().keyReleased(key); return null; });
   }

   /** Waits until the condition holds, checking it on the event thread between every two of the game's frames. */
   static void waitUntil(String what, final Callable<Boolean> condition) throws Exception {
      final Display display = Display.getDisplay(GameMidlet.midlet);
      final CountDownLatch held = new CountDownLatch(1);
      // An array of one, so the queued check can see the give-up flag that the test thread sets.
      final boolean[] gaveUp = new boolean[1];
      // The check queues itself again after each pass, so the condition is read once between
      // frames and never while one runs.
      display.callSerially(new Runnable() {
         public void run() {
            try {
               if (condition.call()) {
                  held.countDown();
               } else if (!gaveUp[0]) {
                  // After a timeout the flag stops the check from queueing itself without end.
                  display.callSerially(this);
               }
            } catch (Exception e) {
               // A failing condition stops the check, so the wait ends by timing out.
               throw new RuntimeException(e);
            }
         }
      });
      if (!held.await(15, TimeUnit.SECONDS)) {
         gaveUp[0] = true;
         throw new AssertionError("timed out waiting for " + what + " (state " + MainCanvas.state + ")");
      }
   }

   static void waitForState(final int state) throws Exception {
      waitUntil("state " + state, () -> MainCanvas.state == state);
   }

   /** Answers the sound prompt with the soft key and skips the splash screens to the main menu. */
   static void toMainMenu(int soundKey) throws Exception {
      // State 19 is the sound prompt that opens the game.
      waitForState(19);
      press(soundKey);
      // Fires about 300 times, 50 ms apart, for up to 15 seconds. The state is checked again on
      // the event thread so that no fire lands on the main menu itself, which would pick an item.
      for (int i = 0; MainCanvas.state != 3 && i < 300; ++i) {
         onEventThread(() -> {
            if (MainCanvas.state != 3) {
               canvas().keyPressed(FIRE);
               canvas().keyReleased(FIRE);
            }
            return null;
         });
         Thread.sleep(50);
      }
      waitForState(3);
   }

   /** Fire on the selected main menu item or a level's end, then fire past the level intro into play. */
   static void fireIntoPlay() throws Exception {
      press(FIRE);
      waitForState(13);
      startPlay();
   }

   /**
    * Fire from the level intro or the life-lost banner into play; in the same step, before the first frame,
    * takes the enemies off the field and the ball out of the player's reach, so that only the test's own steps touch them.
    */
   static void startPlay() throws Exception {
      onEventThread(() -> {
         canvas().keyPressed(FIRE);
         canvas().keyReleased(FIRE);
         // Done in the same step as the fire, so no frame of play sees an enemy or the ball
         // touching the player.
         java.util.Arrays.fill(MainCanvas.enemyXs, NO_POSITION);
         MainCanvas.ballBounds.set(0, 0, 0, 0);
         return null;
      });
      waitForState(5);
   }

   /**
    * Puts the ball under the player and waits for the shot to count; then, before the next frame,
    * takes the enemies off the field and keeps the ball, if it lands on the player again, from counting twice.
    * @return the number of enemies when the shot counted
    */
   static int touchBall() throws Exception {
      // Read before the ball moves. The shot counts when shotsLeft drops by exactly one.
      final int shots = MainCanvas.shotsLeft;
      final int[] enemies = new int[1];
      onEventThread(() -> {
         Rect player = MainCanvas.playerBounds;
         MainCanvas.ballBounds.set(player.x, player.y, player.width, player.height);
         return null;
      });
      waitUntil("the shot", () -> {
         if (MainCanvas.shotsLeft != shots - 1) {
            return false;
         }
         for (int x : MainCanvas.enemyXs) {
            // Counted inside the check, on the event thread, at the frame the shot counted.
            enemies[0] += x == NO_POSITION ? 0 : 1;
         }
         java.util.Arrays.fill(MainCanvas.enemyXs, NO_POSITION);
         // A ball still on the player would count a second shot on the next frame.
         if (MainCanvas.ballBounds.intersects(MainCanvas.playerBounds)) {
            MainCanvas.ballBounds.set(0, 0, 0, 0);
         }
         return true;
      });
      return enemies[0];
   }

   /** Puts a still enemy on the player. */
   static void enemyOnPlayer() throws Exception {
      onEventThread(() -> {
         // Offset by enemyHalfW from the box's left edge so the enemy lands on the player's box,
         // and it stays there with a speed of zero.
         MainCanvas.enemyXs[0] = MainCanvas.playerBounds.x + MainCanvas.enemyHalfW;
         MainCanvas.enemyYs[0] = MainCanvas.playerBounds.y;
         MainCanvas.enemySpeeds[0] = 0;
         return null;
      });
   }

   /** Loses the last life in play. */
   static void gameOver() throws Exception {
      // With one life left, the enemy ends the game. State 15 is game over.
      onEventThread(() -> MainCanvas.livesLeft = 1);
      enemyOnPlayer();
      waitForState(15);
   }

   /** Paints the current screen and returns the texts it draws, in order, each followed by "|". */
   static String screenText() throws Exception {
      final StringBuilder texts = new StringBuilder();
      // Records only the strings drawn. Every other call does nothing, and the clip is 176 pixels
      // wide.
      final Graphics g = new Graphics() {
         public void drawString(String text, int x, int y, int anchor) { texts.append(text).append('|'); }
         public void setClip(int x, int y, int width, int height) { }
         public int getClipX() { return 0; }
         public int getClipWidth() { return 176; }
         public void setColor(int rgb) { }
         public void setFont(Font font) { }
         public void fillRect(int x, int y, int width, int height) { }
         public void drawRect(int x, int y, int width, int height) { }
         public void drawImage(Image image, int x, int y, int anchor) { }
         public void drawRegion(Image image, int x, int y, int width, int height, int transform, int toX, int toY, int anchor) { }
      };
      onEventThread(() -> {
         // The table screen is a Menu, and every other screen is painted by MainCanvas.
         if (current() instanceof Menu) {
            ((Menu) current()).paint(g);
         } else {
            canvas().paint(g);
         }
         return null;
      });
      return texts.toString();
   }
}
