import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The Footballz MIDlet.
 * Creates the game canvas and makes it current.
 */
public final class GameMidlet extends MIDlet {

   /** The running MIDlet, used for every Display lookup. */
   public static GameMidlet midlet;

   /** The game canvas, created on the first start. */
   private MainCanvas canvas;

   public final void startApp() {
      if (this.canvas == null) {
         midlet = this;
         this.canvas = new MainCanvas();
         Display.getDisplay(this).setCurrent(this.canvas);
      }
   }

   public final void pauseApp() {
   }

   public final void destroyApp(boolean unconditional) {
      if (this.canvas != null) {
         this.canvas.stopMidi();
      }
   }

   /** Ends the MIDlet. */
   public static void exitApp() {
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
   }
}
