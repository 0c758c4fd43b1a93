/*
 * Runs a small MIDP game on a fixed 176 by 220 screen: a numeric state picks which update and
 * paint steps run, and run() reschedules itself through Display.callSerially, doing work at most
 * once per 40 ms. The constructor starts in the sound prompt (19); releasing a soft key there
 * moves to splash 1, then splash 2, then asset loading (16), then the main menu (3). Key callbacks
 * turn key codes into boolean flags and a direction bitmask that the menu handlers and the
 * per-frame player update read. Gameplay (5) moves a player around obstacles to collect a ball
 * while enemies bounce, with a timed pickup bonus. Settings and one saved game are kept in record
 * stores, and nearly all game state lives in static fields shared by these methods.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas for Footballz.
 * Handles menus, gameplay, rendering, audio and persistence.
 */
public final class MainCanvas extends GameCanvas implements Runnable, PlayerListener {

   /** Image shown on splash screens and behind menus. */
   public static Image backgroundImage;

   /** Shared text buffer. */
   public static final StringBuffer textBuffer = new StringBuffer();

   /** Loaded images and loading progress. */
   public Image[] images = new Image[9];
   /**
    * Both feed the progress bar in paintSplash: imageCount is the number of images requested and
    * loadedCount is the index of the image now loading.
    */
   public static int imageCount = 0;
   public static int loadedCount = 0;
   /**
    * Set once loading finishes, so returning to state 16 does not load the images again.
    */
   public static boolean imagesLoaded = false;

   /** Per-frame sprite list, sorted by depth before painting. */
   public Sprite[] sprites = null;
   /**
    * Parallel arrays indexed together with sprites: slot k in each holds position, depth and frame
    * of the same entry. They are emptied and refilled on every playfield paint.
    */
   public int[] spriteXs = null;
   public int[] spriteYs = null;
   public int[] spriteZs = null;
   public int[] spriteFrames = null;

   /** Player character sprite and dimensions. */
   public static Sprite playerSprite;
   /**
    * playerBodyH is a third of the frame height; it is the side of the player's collision square
    * and sets the player's depth for sorting.
    */
   public static int playerHalfW;
   public static int playerHalfH;
   public static int playerBodyH;

   /** Enemy sprite (3 frames). */
   public static Sprite enemySprite;
   /**
    * Half sizes centre the sprite on its logical position; enemyH is the full height used as the
    * enemy's sort depth.
    */
   public static int enemyHalfW;
   public static int enemyH;
   public static int enemyHalfH;

   /** Ball sprite (3 frames). */
   public static Sprite ballSprite;
   /**
    * ballW and the half sizes build the ball's collision box and centre its drawing.
    */
   public static int ballW;
   public static int ballHalfW;
   public static int ballHalfH;

   /** Bonus pickup sprite (3 frames). */
   public static Sprite bonusSprite;
   /**
    * Used both to centre the bonus sprite and to build its collision box.
    */
   public static int bonusHalfW;
   public static int bonusHalfH;

   /** Obstacle block sprite. */
   public static Sprite obstacleSprite;

   /** Cache for strings looked up in s.b. */
   public Hashtable stringCache = new Hashtable();

   /** Default font and line height. */
   public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Menu rows are drawn lineHeight + 1 pixels apart, so most layouts below derive from this
    * value.
    */
   public static int lineHeight = font.getBaselinePosition() + 2;

   /** Current game state and transition timer. */
   public static int state;
   /**
    * Counted in milliseconds and lowered by 40 per run() tick, so 3000 lasts about 75 ticks on the
    * splash and loading screens.
    */
   public static int stateTimer = 3000;

   /** Frame timing for the game loop (40 ms per frame). */
   private static long lastFrameTime = 0L;

   /** Input state flags for soft keys and numeric keys. */
   public static boolean softLeftPressed;
   /**
    * Recomputed by updateKeyStates; each is true only while keyDown is set, so they describe the
    * key of the current event, not keys still held.
    */
   public static boolean softRightPressed;
   public static boolean firePressed;
   public static boolean leftPressed;
   public static boolean rightPressed;
   public static boolean upPressed;
   public static boolean downPressed;
   public static boolean key1Pressed;
   public static boolean key3Pressed;
   public static boolean key7Pressed;
   public static boolean key9Pressed;

   /** Menu geometry. */
   public int menuLeft = 0;
   /**
    * Set to 35 and 70 by drawBackground; screens that skip drawBackground reuse whatever values an
    * earlier call left, giving a 106-pixel wide panel.
    */
   public int menuMargin = 0;
   public int menuMaxY = 170;

   /** Settings: sound effects on/off and volume, music on/off and volume, vibration. */
   public static boolean sfxEnabled;
   /**
    * Volumes range 0 to 100 and change in steps of 5 in the options screen.
    */
   public static byte sfxVolume;
   public static boolean musicEnabled;
   public static byte musicVolume;
   public static boolean vibrationEnabled;

   /** Persistent storage: settings record store and game save record store. */
   public static RecordStore settingsStore = null;
   /**
    * Both stores are reopened and closed by each read or write. levelName is only written to and
    * read back from the save record.
    */
   public static RecordStore saveStore = null;
   public static String levelName = "";

   /** Particle system for effects. */
   public static int[] particleXs = new int[40];
   /**
    * Parallel particle slots: a slot is free when its X equals NO_POSITION. Velocities are in
    * tenths of a pixel per frame; lives count frames.
    */
   public static int[] particleYs = new int[40];
   public static int[] particleVXs = new int[40];
   public static int[] particleVYs = new int[40];
   public static int[] particleAXs = new int[40];
   public static int[] particleAYs = new int[40];
   public static int[] particleColors = new int[40];
   public static int[] particleSizes = new int[40];
   public static int[] particleLives = new int[40];

   /** Shared random number generator. */
   public static final Random random = new Random();

   /** Priority of the last started sound effect. */
   private int sfxPriority;

   /** Sound effect players and MIDI music player. */
   private Player[] sfxPlayers;
   /**
    * Two sound slots; sfxPaths remembers which resource each slot's player was built from, and
    * sfxPlaying is maintained by playerUpdate.
    */
   private String[] sfxPaths;
   private boolean[] sfxPlaying;
   private Player midiPlayer;

   /**
    * Built by createMenu when needed and dropped again by returnToMainMenu or when it is not
    * opened after a game over.
    */
   public Menu menu;

   /**
    * Refreshed by enterMainMenu; when false, main menu item 0 is hidden and navigation skips it.
    */
   public static boolean hasSave;
   /**
    * Set in setupLevel to the life icon width plus 4; placement, collisions and floor drawing all
    * keep out of this top band.
    */
   public static int hudHeight;
   public static int levelIndex;
   /**
    * Derived from keyMask bits at the start of updatePlayer.
    */
   public static boolean leftHeld;
   public static boolean rightHeld;
   public static boolean upHeld;
   public static boolean downHeld;
   /**
    * Cycles 0, 1, 2 and is added to a direction's first frame to animate walking.
    */
   public static int animFrame;
   /**
    * Ball pickups still needed to finish the level; reaching zero completes it.
    */
   public static int shotsLeft;
   /**
    * The HUD band is redrawn only while this is true, then cleared.
    */
   public static boolean hudDirty;
   public static boolean showLevelBonus;
   public static int tileWidth;
   public static int lifeIconWidth;
   public static int shotsIconWidth;
   public static int digitWidth;
   public static int digitHeight;
   public static int playerX;
   public static int playerY;
   public static Rect playerBounds = new Rect();
   public static int playerWidth;
   public static int livesLeft;
   public static int score;
   public static int bonusType;
   /**
    * Frames of bonus effect left; set to 200 on pickup and lowered by one per gameplay frame.
    */
   public static int bonusTimer;
   public static int ballX;
   public static int ballY;
   /**
    * Runs -2 to 2 and is drawn as its absolute value, giving a 2,1,0,1,2 ping-pong animation.
    */
   public static int ballFrame;
   public static Rect ballBounds = new Rect();
   public static int bonusX;
   public static int bonusY;
   public static int nextBonusType;
   /**
    * Only written to and read from the save record.
    */
   public static int reservedValue;
   /**
    * Ball pickups left before a bonus is placed; see updateBonusSpawn.
    */
   public static int bonusCooldown;
   public static int bonusFrame;
   public static int bonusWidth;
   public static Rect bonusBounds = new Rect();
   /**
    * Up to 30 obstacles, free slots marked with NO_POSITION in the X array; obstacleStep is the
    * height of the collision band at the foot of each block.
    */
   public static int[] obstacleXs = new int[30];
   public static int[] obstacleYs = new int[30];
   public static Rect obstacleBounds = new Rect();
   public static int obstacleW;
   public static int obstacleStep;
   /**
    * Up to 100 enemies; a slot is live when its X is not NO_POSITION. Directions are 0 left, 1
    * right, 2 up, 3 down, and speeds are pixels per frame.
    */
   public static int[] enemyXs = new int[100];
   public static int[] enemyYs = new int[100];
   public static int[] enemyDirs = new int[100];
   public static int[] enemySpeeds = new int[100];
   public static Rect enemyBounds = new Rect();
   /**
    * Points earned in the current level; reset by setupLevel and resetGame.
    */
   public static int levelScore;

   /**
    * 9999 stands for no game action.
    */
   private int lastGameAction = 9999;
   /**
    * Bits: 2 up, 4 left, 32 right, 64 down; fire adds 256.
    */
   private int keyMask = 0;
   private boolean keyDown = false;

   /** Help text lines and paging. */
   public Vector helpLines;
   /**
    * helpLinesPerPage and helpPageCount are computed when the help screen opens; helpPage is the
    * zero-based page shown.
    */
   public int helpLinesPerPage;
   public int helpPage;
   public int helpPageCount;

   /**
    * menuIndex is shared by the main and pause menus; optionIndex selects one of the five option
    * rows (0 to 4).
    */
   public static int menuIndex;
   public static int optionIndex;

   /** Main and pause menu item lists. */
   private Vector mainMenuItems = null;
   /**
    * Filled by the constructor; the list positions match the indices tested in
    * activateSelectedItem and activatePauseItem.
    */
   private Vector pauseMenuItems = null;

   /** Marks an unused slot in the int arrays. */
   private static final int NO_POSITION = -1979;

   /** Loads the numbered PNG images, repainting the progress bar after each one. */
   private void loadImages(byte[] ids) {
      // Before each image the canvas is repainted and serviceRepaints waits for the paint, so the
      // bar shows progress up to index i while image i loads.
      imageCount = ids.length;

      for(int i = 0; i < imageCount; ++i) {
         loadedCount = i;
         repaint();
         serviceRepaints();
         System.gc();

         try {
            // Resource names are the id followed by .png; a failed load is ignored and leaves the
            // slot null.
            this.images[ids[i]] = Image.createImage(new StringBuffer().append("/").append(ids[i]).append(".png").toString());
         } catch (Exception e) {}
      }

   }

   /** Starts the title music, loads all images and creates the sprites. */
   private void startLoading() {
      // createSprites must come after loadImages because it slices and measures the loaded images.
      this.playTitleMusic();
      this.loadImages(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8});
      imagesLoaded = true;
      this.createSprites();
   }

   /** Allocates sprite arrays and computes asset dimensions. */
   private void createSprites() {
      // Fixed capacity of 50 entries for the per-frame depth list; addObject drops entries once it
      // is full.
      this.sprites = new Sprite[50];
      this.spriteXs = new int[50];
      this.spriteYs = new int[50];
      this.spriteZs = new int[50];
      this.spriteFrames = new int[50];

      // Player character sprite (8 x 3 frames)
      playerSprite = createSprite(this.images[1], 8, 3);
      playerHalfW = playerSprite.getWidth() / 2;
      playerHalfH = playerSprite.getHeight() / 2;
      playerBodyH = playerSprite.getHeight() / 3;

      enemySprite = createSprite(this.images[2], 3, 1);
      enemyHalfW = enemySprite.getWidth() / 2;
      enemyH = enemySprite.getHeight();
      enemyHalfH = enemySprite.getHeight() / 2;

      ballSprite = createSprite(this.images[3], 3, 1);
      ballW = ballSprite.getWidth();
      ballHalfW = ballSprite.getWidth() / 2;
      ballHalfH = ballSprite.getHeight() / 2;

      bonusSprite = createSprite(this.images[4], 3, 1);
      bonusHalfW = bonusSprite.getWidth() / 2;
      bonusHalfH = bonusSprite.getHeight() / 2;

      // obstacleStep is the height of the collision band at the foot of a block, chosen from the
      // block width; for width 16 the band is 13 pixels, starting 3 pixels below the top.
      obstacleSprite = createSprite(this.images[6], 1, 1);
      obstacleW = obstacleSprite.getWidth();
      switch (obstacleW) {
         case 9:
            obstacleStep = 5;
            break;
         case 11:
            obstacleStep = 8;
            break;
         case 16:
            obstacleStep = 13;
            break;
         case 27:
            obstacleStep = 20;
            break;
         default:
            obstacleStep = 8;
      } // Obstacle collision height depends on the block size

      playerWidth = playerSprite.getWidth();
      bonusTimer = 0;
      tileWidth = this.images[5].getWidth();
      lifeIconWidth = this.images[7].getWidth();
      shotsIconWidth = this.images[8].getWidth();
      // images[0] is a horizontal strip of ten equal digit cells, 0 to 9.
      digitWidth = this.images[0].getWidth() / 10;
      digitHeight = this.images[0].getHeight();
   }

   /**
    * Finds a string by key in the s.b resource.
    * @return the trimmed string, or null if not found or on error
    */
   private String lookupString(String id) {
      // Reads the resource on every call and scans it linearly: an int count, then that many UTF
      // key/value pairs. The stream is closed in finally whether a match was found or not.
      InputStream stream = null;

      try {
         stream = getClass().getResourceAsStream("/s.b");
         DataInputStream data = new DataInputStream(stream);

         for(int count = data.readInt(); count > 0; --count) {
            String key = data.readUTF();
            String value = data.readUTF();
            if (key.equals(id)) {
               return value.trim();
            }
         }
      } catch (Throwable e) {
         // Any read or parse failure, including a missing resource, gives null.
         return null;
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (Throwable e) {}
         }

      }
      return null;
   }

   /** Looks up a string with caching. */
   private String getString(String id) {
      // Each key is read from the resource at most once; later calls return the cached value.
      if (this.stringCache.containsKey(id)) {
         return (String)this.stringCache.get(id);
      } else {
         String text = this.lookupString(id);
         this.stringCache.put(id, text);
         return text;
      }
   }

   /** Draws text centered within the current clip. */
   private static void drawCenteredText(String text, int y, Graphics g) {
      // Centres on the current clip, so callers set the clip to the box the text belongs in.
      g.drawString(text, g.getClipX() + (g.getClipWidth() - font.stringWidth(text)) / 2, y, Graphics.TOP | Graphics.LEFT);
   }

   /** Draws text centered using the canvas width. */
   private static void drawCenteredTextOnCanvas(String text, int y, Graphics g, Canvas canvas) {
      // Centres on (clipX + canvas width) / 2, which matches the canvas centre when the clip
      // starts at 0.
      g.drawString(text, (g.getClipX() + canvas.getWidth() - font.stringWidth(text)) / 2, y, Graphics.TOP | Graphics.LEFT);
   }

   /** Draws left-aligned text within the current clip. */
   private static void drawLeftText(String text, int y, Graphics g) {
      // Left edge of the clip plus 3 pixels of padding; drawRightText uses the same padding on the
      // right.
      g.drawString(text, g.getClipX() + 3, y, Graphics.TOP | Graphics.LEFT);
   }

   /** Draws right-aligned text within the current clip. */
   private static void drawRightText(String text, int y, Graphics g) {
      g.drawString(text, g.getClipX() + (g.getClipWidth() - font.stringWidth(text) - 3), y, Graphics.TOP | Graphics.LEFT);
   }

   /** Draws digits using the digit strip in images[0]; other characters advance by 3 pixels. */
   private void drawScoreDigits(String text, int x, int y, Graphics g) {
      // For each digit the clip is narrowed to one cell at x and the strip is shifted left by
      // digitWidth times the digit, so only that digit shows; with digitWidth 6, a 7 draws the
      // strip at x - 42. The clip is left narrowed on return.
      Image atlas = this.images[0];

      for(int i = 0; i < text.length(); ++i) {
         int digitIndex = "0123456789".indexOf(text.charAt(i));
         if (digitIndex < 0) {
            // Characters that are not digits leave a 3-pixel gap instead of a glyph.
            x += 3;
         } else {
            g.setClip(x, y, digitWidth, digitHeight);
            g.drawImage(atlas, x - digitWidth * digitIndex, y, Graphics.TOP | Graphics.LEFT);
            // One pixel of spacing between digits.
            x += digitWidth + 1;
         }
      }

   }

   /** Decodes UTF-8 bytes to a string, skipping byte order marks. */
   private static String decodeUtf8(byte[] b) {
      // Handles one-, two- and three-byte UTF-8 sequences; since no sequence yields more than one
      // char, an output array as long as the input is enough. Example: bytes 0xC3 0xA9 give (3 <<
      // 6) | 41 = 233, which is é.
      int len = b.length;
      char[] chars = new char[len];
      int outIdx = 0;

      for(int inIdx = 0; inIdx < len; ++inIdx) {
         int c = b[inIdx] & 255;
         if (c >= 128) {
            int c2;
            if (c < 224) {
               ++inIdx;  // 2-byte sequence
               c = (c & 31) << 6 | b[inIdx] & 63;
            } else {
               ++inIdx;  // 3-byte sequence
               c2 = (c & 15) << 12 | (b[inIdx] & 63) << 6;
               ++inIdx;
               c = c2 | b[inIdx] & 63;
               // U+FEFF (byte order mark) is dropped instead of copied.
               if (c == '\ufeff') {  // Skip BOM
                  continue;
               }
            }
         }

         chars[outIdx++] = (char)c;
      }

      return new String(chars, 0, outIdx);
   }

   /**
    * Called through callSerially. Inside 40 ms of the last frame it only reschedules itself; when
    * another screen is current it returns without rescheduling, ending the loop. States without a
    * case here also end the loop; menus restart it through refreshScreen.
    */
   public final void run() {
      Thread.yield();
      // The first call stamps the clock, so the very first pass falls into the reschedule branch.
      if (lastFrameTime == 0L) {
         lastFrameTime = System.currentTimeMillis();
      }

      if (System.currentTimeMillis() - lastFrameTime < 40L) {
         Display.getDisplay(GameMidlet.midlet).callSerially(this);
      } else if (Display.getDisplay(GameMidlet.midlet).getCurrent() != this) {
         // Not visible: stop the loop
      } else {
         switch(state) {
         case 1:  // First splash screen
            if (stateTimer > 0) {
               stateTimer -= 40;
            } else {
               // The old image is released and garbage collected before the next one loads, so
               // both are never held at once.
               backgroundImage = null;
               System.gc();
               backgroundImage = loadImage("/l.png");
               state = 2;
               stateTimer = 3000;
               this.repaintScreen();
            }
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
            break;
         case 2:  // Second splash screen
            if (stateTimer > 0) {
               stateTimer -= 40;
            } else {
               backgroundImage = null;
               System.gc();
               backgroundImage = loadImage("/s.png");
               state = 16;
               stateTimer = 3000;
               this.repaintScreen();
            }
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
            break;
         case 5:  // Gameplay active
            this.updateGame();
            this.repaintScreen();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
            break;
         case 13:  // Level intro banner
            this.repaintScreen();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
            break;
         case 16:  // Asset loading with progress bar
            // Loading runs synchronously inside this tick, so the timer below only starts counting
            // after all images are in.
            if (!imagesLoaded) {
               this.playTitleMusic();
               this.startLoading();
            }
            if (stateTimer > 0) {
               stateTimer -= 40;
               Display.getDisplay(GameMidlet.midlet).callSerially(this);
            } else {
               // enterMainMenu schedules its own callSerially, so this returns without stamping
               // lastFrameTime.
               this.enterMainMenu();
               return;
            }
            break;
         }
         // Reached only after a frame's work, so the 40 ms gap is measured from the end of the
         // last real frame.
         lastFrameTime = System.currentTimeMillis();
      }

   }

   /** Updates all key state flags from a key code and the last game action. */
   private void updateKeyStates(int keyCode) {
      // Key codes whose absolute value is 6 or 7 serve as the left and right soft keys.
      softLeftPressed = keyDown && Math.abs(keyCode) == 6;
      softRightPressed = keyDown && Math.abs(keyCode) == 7;
      // Each direction accepts either its numeric key or the matching game action from
      // getGameAction.
      firePressed = keyDown && (keyCode == KEY_NUM5 || this.lastGameAction == FIRE);
      leftPressed = keyDown && (keyCode == KEY_NUM4 || this.lastGameAction == LEFT);
      rightPressed = keyDown && (keyCode == KEY_NUM6 || this.lastGameAction == RIGHT);
      upPressed = keyDown && (keyCode == KEY_NUM2 || this.lastGameAction == UP);
      downPressed = keyDown && (keyCode == KEY_NUM8 || this.lastGameAction == DOWN);
      // Numpad diagonal keys
      key1Pressed = keyDown && keyCode == KEY_NUM1;
      key3Pressed = keyDown && keyCode == KEY_NUM3;
      key7Pressed = keyDown && keyCode == KEY_NUM7;
      key9Pressed = keyDown && keyCode == KEY_NUM9;
   }

   /**
    * Clears every flag so a key already handled by one handler is not seen again by the next
    * handler in the same event.
    */
   private void resetKeyAction() {
      keyDown = false;
      this.lastGameAction = 9999;
      this.updateKeyStates(9999);
   }

   /**
    * Repaints and restarts the run() loop after a menu or state change, with the key flags cleared
    * first.
    */
   private void refreshScreen() {
      this.resetKeyAction();
      this.repaintScreen();
      Display.getDisplay(GameMidlet.midlet).callSerially(this);
   }

   /** Handles key presses in gameplay, level end, life lost, level intro and game over states. */
   private void handleStateKeyPress(int keyCode) {
      // Runs after handleMenuKey in keyPressed; if that handler already called refreshScreen the
      // flags are cleared and nothing here fires.
      this.updateKeyStates(keyCode);
      switch(MainCanvas.state) {
      case 5:
         if (softLeftPressed || softLeftPressed) {
            this.enterPauseMenu();
            return;
         }
         break;
      // Level complete (6): updateBall has already raised levelIndex, so showLevelIntro builds the
      // next level.
      case 6:
         if (softRightPressed || firePressed) {
            this.showLevelIntro();
            this.repaintScreen();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
            return;
         }
         break;
      // Life lost (12): setupLevel rebuilds the current level with a fresh shot count and
      // positions while score and lives are kept.
      case 12:
         if (firePressed) {
            this.setupLevel();
            MainCanvas.state = 5;
            this.refreshScreen();
            return;
         }
         break;
      case 13:
         if (firePressed) {
            MainCanvas.state = 5;
            this.refreshScreen();
            return;
         }
         break;
      // Game over (15): the Menu object is built and, if canOpen accepts the score, opened and
      // made current; otherwise it is dropped. Either way the main menu is entered with the first
      // visible item selected.
      case 15:
         if (softRightPressed) {
            forceGc();
            this.createMenu();
            if (this.menu.canOpen(score)) {
               this.menu.open(score);
               Display.getDisplay(GameMidlet.midlet).setCurrent(this.menu);
               this.menu.show();
               Thread.yield();
            } else {
               this.menu = null;
               collectGarbage();
            }

            this.enterMainMenu();
            menuIndex = hasSave ? 0 : 1;
            return;
         }
      }

   }

   private void updateKeyState(int keyCode) {
      this.updateKeyStates(keyCode);
   }

   /**
    * Soft keys skip getGameAction so they cannot also count as a direction or fire.
    */
   public final void keyPressed(int keyCode) {
      keyDown = true;
      this.lastGameAction = 9999;
      if (Math.abs(keyCode) != 6 && Math.abs(keyCode) != 7) {
         this.lastGameAction = this.getGameAction(keyCode);
      }

      // Map keys to direction bits in keyMask
      if (keyCode == KEY_NUM9) {
         keyMask = keyMask | 64 | 32;    // 9 key
         keyMask &= -7;
      } else if (keyCode == KEY_NUM3) {
         keyMask = keyMask | 2 | 32;     // 3 key
         keyMask &= -69;
      } else if (keyCode == KEY_NUM7) {
         keyMask = keyMask | 64 | 4;     // 7 key
         keyMask &= -35;
      } else if (keyCode == KEY_NUM1) {
         keyMask = keyMask | 2 | 4;      // 1 key
         keyMask &= -97;
      } else if (keyCode != KEY_NUM8 && this.lastGameAction != DOWN) {
         if (keyCode != KEY_NUM2 && this.lastGameAction != UP) {
            if (keyCode != KEY_NUM4 && this.lastGameAction != LEFT) {
               if (keyCode != KEY_NUM6 && this.lastGameAction != RIGHT) {
                  if (keyCode == KEY_NUM5 || this.lastGameAction == FIRE) {
                     // Fire adds 256 instead of setting it, and keyReleased clears that bit again.
                     keyMask += 256;           // fire
                  }
               } else {
                  keyMask |= 32;          // right
                  // Right clears left (-5 is ~4) and left clears right (-33 is ~32); up and down
                  // set their bit without clearing the opposite one.
                  keyMask &= -5;
               }
            } else {
               keyMask |= 4;           // left
               keyMask &= -33;
            }
         } else {
            keyMask |= 2;              // up
         }
      } else {
         keyMask |= 64;              // down
      }

      // Menu navigation runs before the state actions; a handled menu key resets the flags, so the
      // same press does not also trigger a state action.
      this.handleMenuKey(keyCode);
      this.handleStateKeyPress(keyCode);
   }

   /**
    * Splash and loading screens act on key release; keyDown is forced true so updateKeyStates can
    * see the released key.
    */
   private void handleStateKeyRelease(int keyCode) {
      switch(MainCanvas.state) {
      case 1:
      case 2:
      case 16:
         keyDown = true;
         this.updateKeyStates(keyCode);
         if (firePressed) {
            // Zeroing the timer makes the next run() tick advance to the next screen, skipping the
            // wait.
            stateTimer = 0;    // Fire key skips splash timers
            return;
         }
         break;
      // Sound prompt (19): the soft key with code 7 turns music and effects off, 6 turns them on;
      // both persist the choice, go to splash 1 and start the run() loop through refreshScreen.
      case 19:
         if (Math.abs(keyCode) == 7) {
            musicEnabled = false;
            sfxEnabled = false;
            saveSettings();
            MainCanvas.state = 1;
         }

         if (Math.abs(keyCode) == 6) {
            musicEnabled = true;
            sfxEnabled = true;
            saveSettings();
            MainCanvas.state = 1;
         }

         this.refreshScreen();
         return;
      }

   }

   /**
    * Indices follow the mainMenuItems order: 0 load the saved game, 1 new game, 2 help, 3 options,
    * 4 hand the display to the Menu object, 5 exit. A failed load leaves the state at 3.
    */
   private void activateSelectedItem() {
      if (menuIndex == 0) {
         this.stopMidi();
         this.loadGame();
      }

      if (menuIndex == 1) {
         this.stopMidi();
         this.startNewGame();
      } else if (menuIndex == 2) {
         this.helpLines = null;
         System.gc();
         this.loadHelpText("/ins.d");
         // Rows per help page: the screen height less two rows, divided by the row height, minus
         // one. With lineHeight 14, rows are 15 pixels and (220 - 30) / 15 = 12, so 11 lines per
         // page.
         helpLinesPerPage = (220 - 2 * (lineHeight + 1)) / (lineHeight + 1) - 1;
         this.helpLines = wrapText(textBuffer.toString(), 150);
         // Page count rounds up: 25 lines at 11 per page give 2 full pages plus 1, so 3.
         this.helpPageCount = this.helpLines.size() / helpLinesPerPage + (this.helpLines.size() % helpLinesPerPage > 0 ? 1 : 0);
         this.helpPage = 0;
         MainCanvas.state = 11;
      } else if (menuIndex == 3) {
         MainCanvas.state = 8;
      } else if (menuIndex == 4) {
         // State 0 matches no paint or run() case, so this canvas draws and updates nothing while
         // the Menu screen is current.
         MainCanvas.state = 0;
         this.createMenu();
         Display.getDisplay(GameMidlet.midlet).setCurrent(this.menu);
         this.menu.show();
         Thread.yield();
      } else if (menuIndex == 5) {
         MainCanvas.state = 0;
         GameMidlet.exitApp();
      }

   }

   /**
    * Indices follow pauseMenuItems: 0 resume, 1 restart from level 0, 2 in-game options (18), 3
    * save and return to the main menu.
    */
   private void activatePauseItem() {
      if (menuIndex == 0) {
         MainCanvas.state = 5;
         this.repaintScreen();
         Display.getDisplay(GameMidlet.midlet).callSerially(this);
      }

      if (menuIndex == 1) {
         forceGc();
         levelIndex = 0;
         this.resetGame();
         this.repaintScreen();
         Display.getDisplay(GameMidlet.midlet).callSerially(this);
      }

      if (menuIndex == 2) {
         MainCanvas.state = 18;
         this.repaintScreen();
         Display.getDisplay(GameMidlet.midlet).callSerially(this);
      }

      if (menuIndex == 3) {
         this.saveGame();
         forceGc();
         this.stopMidi();
         this.enterMainMenu();
         // After a successful save hasSave is true, so the cursor lands on item 0.
         menuIndex = hasSave ? 0 : 1;
      }

   }

   /** Handles navigation in the main menu, options, help and pause states. */
   private void handleMenuKey(int keyCode) {
      // Flags are recomputed here and reset by refreshScreen, so each handled key acts once.
      this.updateKeyStates(keyCode);
      switch(MainCanvas.state) {
      case 3:
         if (upPressed) {
            // The lowest index is 1 when no save exists, because item 0 is hidden; moving up from
            // it wraps to the last item.
            if (menuIndex > (hasSave ? 0 : 1)) {
               --menuIndex;
            } else {
               menuIndex = this.mainMenuItems.size() - 1;
            }

            this.refreshScreen();
            return;
         }

         if (downPressed) {
            menuIndex = menuIndex < this.mainMenuItems.size() - 1 ? menuIndex + 1 : (hasSave ? 0 : 1);
            this.refreshScreen();
            return;
         }

         if (firePressed) {
            this.activateSelectedItem();
            // State 0 means the display went to the Menu object or the app is exiting, so the loop
            // is not restarted.
            if (MainCanvas.state != 0) {
               this.refreshScreen();
               return;
            }
         }
         break;
      // Options, both from the main menu (8) and in-game (18); the five rows wrap from 0 to 4 and
      // back.
      case 8:
      case 18:
         if (upPressed) {
            if (optionIndex > 0) {
               --optionIndex;
            } else {
               optionIndex = 4;
            }

            this.refreshScreen();
         }

         if (downPressed) {
            if (optionIndex < 4) {
               ++optionIndex;
            } else {
               optionIndex = 0;
            }

            this.refreshScreen();
         }

         if (rightPressed) {
            if (optionIndex == 1) {
               musicEnabled = !musicEnabled;
               // Switching music off stops it at once; switching it on plays the title music only
               // outside the in-game options screen.
               if (!musicEnabled) {   // Music toggle
                  this.stopMidi();
               } else if (MainCanvas.state != 18) {
                  this.playTitleMusic();
               }
            }

            if (optionIndex == 2) {
               // Capped at 100; stepping by 5 from the defaults of 50 and 25 keeps values on
               // multiples of 5.
               if (musicVolume < 100) {   // Music volume
                  musicVolume = (byte)(musicVolume + 5);
               }

               // Applied to the current MIDI player immediately, if one exists.
               this.setMidiVolume(musicVolume);
            }

            if (optionIndex == 3) {
               sfxEnabled = !sfxEnabled;   // Sound effects toggle
               // previewSfx plays the bonus sound, which first stops any MIDI music.
               this.previewSfx();
            }

            if (optionIndex == 4) {       // Sound effects volume
               if (sfxVolume < 100) {
                  sfxVolume = (byte)(sfxVolume + 5);
               }

               this.previewSfx();
            }

            if (optionIndex == 0) {       // Vibration toggle
               vibrationEnabled = !vibrationEnabled;
               if (vibrationEnabled) {
                  vibrate(200);
               }
            }

            this.refreshScreen();
         }

         // Mirrors the right-key handling but lowers volumes; the effects toggle here plays no
         // preview.
         if (leftPressed) {
            if (optionIndex == 1) {
               musicEnabled = !musicEnabled;
               if (!musicEnabled) {
                  this.stopMidi();
               } else if (MainCanvas.state != 18) {
                  this.playTitleMusic();
               }
            }

            if (optionIndex == 2) {
               if (musicVolume > 0) {
                  musicVolume = (byte)(musicVolume - 5);
               }

               this.setMidiVolume(musicVolume);
            }

            if (optionIndex == 3) {
               sfxEnabled = !sfxEnabled;
            }

            if (optionIndex == 4) {
               if (sfxVolume > 0) {
                  sfxVolume = (byte)(sfxVolume - 5);
               }

               this.previewSfx();
            }

            if (optionIndex == 0) {
               vibrationEnabled = !vibrationEnabled;
            }

            this.refreshScreen();
         }

         // Fire toggles the on/off rows only; it has no effect on the volume rows.
         if (firePressed) {
            if (optionIndex == 0) {
               vibrationEnabled = !vibrationEnabled;
               if (vibrationEnabled) {
                  vibrate(200);
               }
            }

            if (optionIndex == 1) {
               musicEnabled = !musicEnabled;
               if (!musicEnabled) {
                  this.stopMidi();
               } else if (MainCanvas.state != 18) {
                  this.playTitleMusic();
               }
            }

            if (optionIndex == 3) {
               sfxEnabled = !sfxEnabled;
            }

            this.refreshScreen();
         }

         // Soft left discards changes: loadSettings rereads the stored values over the in-memory
         // ones.
         if (softLeftPressed) {
            // Discard changes by reloading the stored settings
            this.stopMidi();
            this.loadSettings();
            if (MainCanvas.state == 8) {
               // Returning to the main menu with Options (index 3) still selected.
               menuIndex = 3;
               this.enterMainMenu();
            }

            if (MainCanvas.state == 18) {
               this.enterPauseMenu();
            }

            this.refreshScreen();
         }

         // Soft right stores the current values and leaves the same way as soft left.
         if (softRightPressed) {
            saveSettings();
            if (MainCanvas.state == 8) {
               menuIndex = 3;
               this.enterMainMenu();
            }

            if (MainCanvas.state == 18) {
               this.enterPauseMenu();
            }
         }
         break;
      // Help: down and up change page within range; fire or soft left returns to the main menu
      // with Help (index 2) selected.
      case 11:
         if (downPressed) {
            if (this.helpPage < this.helpPageCount - 1) {
               ++this.helpPage;
               this.refreshScreen();
               return;
            }
         } else if (upPressed) {
            if (this.helpPage > 0) {
               --this.helpPage;
               this.refreshScreen();
               return;
            }
         } else if (firePressed || softLeftPressed) {
            menuIndex = 2;
            this.enterMainMenu();
            this.refreshScreen();
            return;
         }
         break;
      // Pause menu (17): up and down wrap across all items; fire runs the selected item.
      case 17:
         if (upPressed) {
            if (menuIndex > 0) {
               --menuIndex;
            } else {
               menuIndex = this.pauseMenuItems.size() - 1;
            }

            this.refreshScreen();
         }

         if (downPressed) {
            if (menuIndex < this.pauseMenuItems.size() - 1) {
               ++menuIndex;
            } else {
               menuIndex = 0;
            }

            this.refreshScreen();
         }

         if (firePressed) {
            this.activatePauseItem();
            this.refreshScreen();
            return;
         }
      }

   }

   /**
    * Mirrors keyPressed: each key clears the bits it set. Releasing 9 applies -97 (~96), clearing
    * down and right; releasing fire applies -257, clearing the 256 bit.
    */
   public final void keyReleased(int keyCode) {
      this.lastGameAction = 9999;
      if (Math.abs(keyCode) != 6 && Math.abs(keyCode) != 7) {
         this.lastGameAction = this.getGameAction(keyCode);
      }

      if (keyCode == KEY_NUM9) {
         keyMask &= -97;
      } else if (keyCode == KEY_NUM3) {
         keyMask &= -35;
      } else if (keyCode == KEY_NUM7) {
         keyMask &= -69;
      } else if (keyCode == KEY_NUM1) {
         keyMask &= -7;
      } else if (keyCode != KEY_NUM8 && this.lastGameAction != DOWN) {
         if (keyCode != KEY_NUM2 && this.lastGameAction != UP) {
            if (keyCode != KEY_NUM4 && this.lastGameAction != LEFT) {
               if (keyCode != KEY_NUM6 && this.lastGameAction != RIGHT) {
                  if (keyCode == KEY_NUM5 || this.lastGameAction == FIRE) {
                     keyMask &= -257;           // clear fire
                  }
               } else {
                  keyMask &= -33;
               }
            } else {
               keyMask &= -5;
            }
         } else {
            keyMask &= -3;
         }
      } else {
         keyMask &= -65;
      }

      // With keyDown false, the final updateKeyState call clears every flag, so no press state
      // outlives the release.
      keyDown = false;
      this.handleStateKeyRelease(keyCode);
      this.updateKeyState(keyCode);
   }

   /**
    * Quicksort in ascending depth; every swap moves the same index in all five arrays so each
    * entry's sprite, position, depth and frame stay together. Lower depths are painted first, so
    * entries lower on the screen cover those above them.
    */
   private static void sortSprites(Sprite[] list, int[] xs, int[] ys, int[] depths, int[] frames, int low, int high) {
      // Quicksort by depth, swapping all parallel arrays
      int left = low;
      int right = high;
      if (high > low) {
         int pivot = depths[(low + high) / 2];

         while(left <= right) {
            for(; left < high && depths[left] < pivot; ++left) {
            }

            for(; right > low && depths[right] > pivot; --right) {
            }

            if (left <= right) {
               Sprite sprite = list[left];
               list[left] = list[right];
               list[right] = sprite;
               int tmp = xs[left];
               xs[left] = xs[right];
               xs[right] = tmp;
               tmp = ys[left];
               ys[left] = ys[right];
               ys[right] = tmp;
               tmp = depths[left];
               depths[left] = depths[right];
               depths[right] = tmp;
               tmp = frames[left];
               frames[left] = frames[right];
               frames[right] = tmp;
               ++left;
               --right;
            }
         }

         if (low < right) {
            sortSprites(list, xs, ys, depths, frames, low, right);
         }

         if (left < high) {
            sortSprites(list, xs, ys, depths, frames, left, high);
         }
      }

   }

   /**
    * Only requests a repaint; the actual paint happens asynchronously unless serviceRepaints is
    * called.
    */
   private void repaintScreen() {
      this.repaint();
   }

   /**
    * Runs last in paint, so in states 1, 2, 16 and 19 it covers the whole screen.
    */
   private void paintSplash(Graphics g) {
      switch(state) {
      case 1:
      case 2:  // Splash screens
         g.setColor(0);
         g.fillRect(0, 0, 176, 220);
         if (backgroundImage != null) {
            g.drawImage(backgroundImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
         }
         break;
      case 16:  // Asset loading progress bar
         g.setColor(6488113);
         g.fillRect(0, 0, 176, 220);
         if (backgroundImage != null) {
            g.drawImage(backgroundImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
         }

         // The bar is hidden once the last image starts loading.
         if (imageCount > 0 && loadedCount < imageCount - 1) {
            g.setColor(2056969);
            g.fillRect(0, 220 - lineHeight - 2, 176, lineHeight + 2);

            // Progress in 16.16 fixed point scaled to the screen width
            int barWidth = (loadedCount << 8 << 8) / (imageCount - 1 << 8) * 45056 >> 8 >> 8;
            g.setColor(16730112);
            g.fillRect(0, 220 - lineHeight - 2, barWidth, lineHeight + 2);
            g.setColor(16777215);
            drawCenteredTextOnCanvas(this.lookupString("1"), 220 - lineHeight - 1, g, this);

            // The text is drawn again clipped to the filled part of the bar.
            g.setClip(0, 0, barWidth, 220);
            g.setColor(16777215);
            drawCenteredTextOnCanvas(this.lookupString("1"), 220 - lineHeight - 1, g, this);

            g.setColor(0);
            g.drawRect(0, 220 - lineHeight - 2, 176, lineHeight + 2);
         }
         break;
      // The bottom labels sit over the two soft keys that handleStateKeyRelease reads in state 19.
      case 19:  // Sound prompt
         g.setColor(0);
         g.fillRect(0, 0, 176, 220);
         g.setColor(16777215);
         drawCenteredText(this.lookupString("28"), (220 - lineHeight) / 2, g);
         textBuffer.setLength(0);
         textBuffer.append(this.lookupString("29"));
         drawLeftText(textBuffer.toString(), 220 - lineHeight - 1, g);
         textBuffer.setLength(0);
         textBuffer.append(this.lookupString("30"));
         drawRightText(textBuffer.toString(), 220 - lineHeight - 1, g);
      }

   }

   private void paintMenuState(Graphics g) {
      switch(state) {
      case 3:  // Main menu
         this.drawBackground(g);
         this.drawMainMenu(g);
         break;
      case 8:  // Options menu
         this.drawBackground(g);
         this.drawOptionsScreen(g);
         break;
      case 11:  // Help screen
         this.drawBackground(g);
         this.drawHelpScreen(g);
         break;
      case 17:  // Pause menu
         this.drawPauseScreen(g);
         break;
      case 18:  // Options menu (in-game)
         this.drawOptionsScreen(g);
      }

   }

   /** Draws a soft key label at the bottom left or bottom right. */
   private void drawSideLabel(Graphics g, String text, boolean left) {
      // A 70-pixel box in the bottom corner. The clip is set to the box before drawing the text so
      // drawCenteredText centres it in the box, and it is left set to the box on return.
      int boxH = lineHeight + 2;
      int boxW = 70;
      int boxX = left ? 0 : 176 - boxW;
      int boxY = 220 - boxH;

      g.setClip(0, 0, 176, 220);
      g.setColor(16730112);
      g.fillRect(boxX, boxY, boxW, boxH);

      g.setClip(boxX, boxY, boxW, boxH);
      g.setColor(16777215);
      drawCenteredText(text.toLowerCase(), 220 - boxH + 1, g);

      g.setColor(0);
      g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
   }

   private void drawBackLabel(Graphics g) {
      this.drawSideLabel(g, this.lookupString("16"), true);
   }

   /**
    * The bar spans the full width and sits at the vertical centre; the clip is reset first so an
    * earlier narrower clip cannot cut it.
    */
   private void drawTitleBar(Graphics g, String title) {
      // Vertically centered title bar
      g.setClip(0, 0, 176, 220);
      g.setColor(16730112);
      g.fillRect(0, (220 - lineHeight) / 2 - 1, 176, lineHeight + 2);
      g.setColor(16777215);
      drawCenteredText(title.toLowerCase(), (220 - lineHeight) / 2, g);
      g.setColor(0);
      g.drawRect(0, (220 - lineHeight) / 2 - 1, 175, lineHeight + 2);
   }

   /**
    * Besides clearing the screen, this fixes the menu column at 35 pixels from each side for the
    * panel drawers.
    */
   private void drawBackground(Graphics g) {
      menuLeft = 35;
      menuMargin = menuLeft * 2;
      g.setClip(0, 0, 176, 220);
      g.setColor(2056969);
      g.fillRect(0, 0, 176, 220);
      if (backgroundImage != null) {
         g.drawImage(backgroundImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   /**
    * A colon, the upper-cased title, then 48 colons; the clip, set to the panel width, cuts the
    * run of colons at the panel edge.
    */
   private void drawHeader(Graphics g, String title, int y, int x, int width) {
      // Header text padded with colons
      g.setClip(x, 0, width, 220);
      textBuffer.setLength(0);
      textBuffer.append(":");
      textBuffer.append(title.toUpperCase());
      for(int i = 0; i < 48; ++i) {
         textBuffer.append(":");
      }

      g.setColor(7325243);
      g.setFont(font);
      this.drawLeftText(textBuffer.toString(), y + 1, g);
   }

   private void drawHeaderAt(Graphics g, String title, int y) {
      this.drawHeader(g, title, y, menuLeft, 176 - menuMargin);
   }

   private void drawMenuItem(Graphics g, String itemText, int itemY, boolean selected) {
      if (selected) {
         g.setColor(16730112);
         g.fillRect(menuLeft, itemY - 1, 176 - menuMargin, lineHeight + 1);
         g.setColor(16777215);
      } else {
         g.setColor(7325243);
         g.fillRect(menuLeft, itemY - 1, 176 - menuMargin, lineHeight + 1);
         g.setColor(16777215);
      }

      drawCenteredText(itemText.toLowerCase(), itemY, g);
      g.setColor(2056969);
      g.drawRect(menuLeft, itemY - 1, 176 - menuMargin, lineHeight + 1);
   }

   /** Draws an option row with its label on the left and value on the right. */
   private void drawOptionItem(Graphics g, String label, String value, int itemY, boolean selected) {
      g.setClip(menuLeft, 0, 176 - menuMargin, 220);
      g.setColor(16777215);
      if (selected) {
         g.setColor(16730112);
         g.fillRect(menuLeft, itemY - 1, 176 - menuMargin, lineHeight + 1);
         g.setColor(16777215);
      }

      this.drawLeftText(label.toLowerCase(), itemY, g);
      g.setClip(menuLeft, 0, 176 - menuMargin, 220);
      this.drawRightText(value.toLowerCase(), itemY, g);

      g.setColor(2056969);
      g.drawRect(menuLeft, itemY - 1, 176 - menuMargin, lineHeight + 1);
      g.setColor(16777215);
   }

   /** Main menu; the first item is only shown when a saved game exists. */
   private void drawMainMenu(Graphics g) {
      // Panel height is one header row plus one row per item, less a row when item 0 is hidden.
      // With 6 items and 15-pixel rows that is 105, or 90 without a save, starting at y = (220 -
      // 90) / 2 = 65.
      int lines = this.mainMenuItems.size();
      int rowH = lineHeight + 1;

      int fullH = lines * rowH + rowH;
      int totalH = fullH - (hasSave ? 0 : rowH);
      int y0 = (220 - totalH) / 2;
      int paintY = y0;

      g.setColor(0);
      g.fillRect(menuLeft, y0, 176 - menuMargin + 4, totalH + 4);
      g.setColor(7325243);
      g.fillRect(menuLeft, y0, 176 - menuMargin, totalH);
      g.setColor(2056969);
      g.fillRect(menuLeft, y0, 176 - menuMargin, rowH);

      this.drawHeaderAt(g, "MENU", y0);
      y0 += rowH;

      g.setClip(0, 0, 176, 220);
      for(int i = 0; i < lines; ++i) {
         // Item 0 is skipped when no save exists, so the remaining items close up without a gap.
         if (i >= (hasSave ? 0 : 1)) {
            this.drawMenuItem(g, this.mainMenuItems.elementAt(i).toString(), y0 + 1, i == menuIndex);
            y0 += rowH;
         }
      }

      g.setClip(0, 0, 176, 220);
      g.setColor(0);
      g.drawRect(menuLeft, paintY, 176 - menuMargin + 4, totalH + 4);
   }

   private void drawHelpScreen(Graphics g) {
      int startLine = this.helpPage * helpLinesPerPage;
      int totalLines = this.helpLines.size();
      int rowH = lineHeight + 1;

      // A full page is the header plus helpLinesPerPage rows; on a shorter last page the panel
      // shrinks to fit the remaining lines.
      int helpH = (helpLinesPerPage + 1) * rowH + 2;
      if (totalLines - startLine < helpLinesPerPage) {
         helpH = (totalLines - startLine + 1) * rowH;
      }

      g.setClip(0, 0, 176, 220);
      g.setColor(0);
      g.fillRect(10, 5, 160, helpH + 4);
      g.setColor(7325243);
      g.fillRect(10, 5, 156, helpH);
      g.setColor(2056969);
      g.fillRect(10, 5, 156, rowH);

      this.drawHeader(g, this.lookupString("4"), 5, 10, 156);
      int textY = rowH;

      g.setClip(0, 0, 176, 220);
      g.setColor(16777215);
      for(int i = startLine; i < totalLines && i < startLine + helpLinesPerPage; ++i) {
         String line = (String)this.helpLines.elementAt(i);
         drawCenteredText(line, 5 + textY + (i - startLine) * rowH, g);
      }

      g.setClip(0, 0, 176, 220);
      g.setColor(0);
      g.drawRect(10, 5, 160, helpH + 4);

      // Back label and page indicator
      this.drawBackLabel(g);
      // The page indicator, such as 2/3, appears only when there is more than one page.
      if (this.helpPageCount > 1) {
         textBuffer.setLength(0);
         textBuffer.append(this.helpPage + 1);
         textBuffer.append("/");
         textBuffer.append(this.helpPageCount);
         this.drawSideLabel(g, textBuffer.toString(), false);
      }
   }

   private void drawOptionsScreen(Graphics g) {
      int rowH = lineHeight + 1;

      // Six rows: the header and five options.
      int totalH = rowH * 6;
      int panelY = (220 - totalH) / 2;
      int startY = panelY;

      this.drawBackLabel(g);
      this.drawSideLabel(g, this.lookupString("15"), false);
      g.setClip(menuLeft, 0, 176 - menuLeft, 220);

      g.setColor(0);
      g.fillRect(menuLeft, panelY, 176 - menuMargin + 4, totalH + 4);
      g.setColor(7325243);
      g.fillRect(menuLeft, panelY, 176 - menuMargin, totalH);
      g.setColor(2056969);
      g.fillRect(menuLeft, panelY, 176 - menuMargin, rowH);

      this.drawHeaderAt(g, this.lookupString("3"), panelY);
      panelY += rowH;
      // Each row is highlighted when its y falls in [selectedY, selectedY + rowH]; rows are rowH
      // apart and selectedY is one pixel above row optionIndex, so only that row matches.
      int selectedY = panelY + optionIndex * rowH - 1;

      g.setColor(16777215);
      this.drawOptionItem(g, this.lookupString("10"), vibrationEnabled ? this.lookupString("17") : this.lookupString("18"), panelY, panelY >= selectedY && panelY <= selectedY + rowH);
      panelY += rowH;
      this.drawOptionItem(g, this.lookupString("11"), musicEnabled ? this.lookupString("17") : this.lookupString("18"), panelY, panelY >= selectedY && panelY <= selectedY + rowH);
      panelY += rowH;
      this.drawOptionItem(g, this.lookupString("12"), musicVolume + "%", panelY, panelY >= selectedY && panelY <= selectedY + rowH);
      panelY += rowH;
      this.drawOptionItem(g, this.lookupString("13"), sfxEnabled ? this.lookupString("17") : this.lookupString("18"), panelY, panelY >= selectedY && panelY <= selectedY + rowH);
      panelY += rowH;
      this.drawOptionItem(g, this.lookupString("14"), sfxVolume + "%", panelY, panelY >= selectedY && panelY <= selectedY + rowH);

      g.setClip(0, 0, 176, 220);
      g.setColor(0);
      g.drawRect(menuLeft, startY, 176 - menuMargin + 4, totalH + 4);
   }

   private void drawPauseScreen(Graphics g) {
      // Plus one row for the header.
      int itemCount = this.pauseMenuItems.size() + 1;
      int rowH = lineHeight + 1;

      int panelH = itemCount * rowH;
      int panelY = (220 - panelH) / 2;
      int y0 = panelY;

      g.setClip(0, 0, 176, 220);
      g.setColor(0);
      g.fillRect(menuLeft, panelY, 176 - menuMargin + 4, panelH + 4);
      g.setColor(7325243);
      g.fillRect(menuLeft, panelY, 176 - menuMargin, panelH);
      g.setColor(2056969);
      g.fillRect(menuLeft, panelY, 176 - menuMargin, rowH);

      this.drawHeaderAt(g, "PAUSED", panelY);
      panelY += rowH;

      for(int i = 0; i < itemCount - 1; ++i) {
         this.drawMenuItem(g, this.pauseMenuItems.elementAt(i).toString(), panelY, i == menuIndex);
         panelY += rowH;
      }

      g.setClip(0, 0, 176, 220);
      g.setColor(0);
      g.drawRect(menuLeft, y0, 176 - menuMargin + 4, panelH + 4);
   }

   /**
    * Draws the playfield under the overlays: the pause and in-game options panels, the level-end,
    * life-lost and intro bars, and the game-over screen.
    */
   private void drawGameLayers(Graphics g) {
      switch(state) {
      case 5:  // Gameplay active
      case 17:  // Pause menu
      case 18:  // Options in-game
         this.drawPlayfield(g);
         break;
      case 6:  // Level complete
         this.drawPlayfield(g);
         this.drawLevelEnd(g);
         break;
      case 12:  // Life lost
         this.drawPlayfield(g);
         this.drawTitleBar(g, this.lookupString("32"));
         break;
      case 13:  // Level intro
         this.drawPlayfield(g);
         this.drawTitleBar(g, this.lookupString("22"));
         break;
      case 15:  // Game over
         this.drawPlayfield(g);
         this.drawGameOver(g);
      }

   }

   /**
    * Appends to the first free slot of each parallel array; because all five arrays are cleared
    * together and filled in the same order, the entries stay at matching indices.
    */
   private void addSpriteEntry(Sprite sprite, int x, int y, int z, int f) {
      addObject(this.sprites, sprite);
      addInt(this.spriteXs, x);
      addInt(this.spriteYs, y);
      addInt(this.spriteZs, z);
      addInt(this.spriteFrames, f);
   }

   /** Draws the HUD, floor, particles and all sprites sorted by depth. */
   private void drawPlayfield(Graphics g) {
      clearObjects(this.sprites);
      clearInts(this.spriteXs);
      clearInts(this.spriteYs);
      clearInts(this.spriteZs);
      clearInts(this.spriteFrames);
      // Vertical offset that centres the digit strip in the HUD band.
      int hudY = (hudHeight - digitHeight) / 2;

      // HUD at the top, redrawn only when changed
      if (hudDirty) {
         g.setClip(0, 0, 176, hudHeight);
         g.setColor(9825372);
         g.fillRect(0, 0, 176, hudHeight);
         g.setColor(12345092);
         g.fillRect(0, 0, 176, 1);
         g.fillRect(0, hudHeight - 1, 176, 1);
         g.setColor(217964405);
         g.fillRect(0, 1, 176, 1);

         // Lives indicator
         for(int life = 0; life < livesLeft; ++life) {
            // Life icons are centred in the band and spaced one pixel apart from the left.
            g.drawImage(this.images[7], lifeIconWidth / 2 + life * (lifeIconWidth + 1), hudHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
         }

         // Remaining count, padded to two digits
         int countX = 176 - 9 * digitWidth;
         g.drawImage(this.images[8], countX - shotsIconWidth, hudHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
         textBuffer.setLength(0);
         textBuffer.append(shotsLeft);
         int digitCount;
         // Pads to two digits, so 7 is shown as 07.
         if ((digitCount = textBuffer.length()) < 2) {
            int padding = 2 - digitCount;
            while(--padding >= 0) {
               textBuffer.insert(0, 0);
            }
         }

         this.drawScoreDigits(textBuffer.toString(), countX, hudY, g);

         // Score, right-aligned
         textBuffer.setLength(0);
         textBuffer.append(score);
         // Score ends one digit width from the right edge: 120 with 6-pixel digits starts at 176 -
         // 24 = 152.
         int scoreX = 176 - (textBuffer.length() + 1) * digitWidth;
         this.drawScoreDigits(textBuffer.toString(), scoreX, hudY, g);
         hudDirty = false;
      }

      // Bonus timer bar (top)
      if (bonusTimer > 0) {
         g.setColor(3026478);
         g.fillRect(0, 0, 176, 1);
         g.setColor(4259648);
         // Fraction of 200 frames left, in the same fixed-point form as the loading bar (51200 is
         // 200 << 8): a timer of 100 gives 128, then 128 * 45056 >> 16 = 88 pixels.
         g.fillRect(0, 0, (bonusTimer << 8 << 8) / 51200 * 45056 >> 8 >> 8, 1);
      }

      // Playfield floor (tiled)
      g.setClip(0, hudHeight, 176, 220);

      int tileY;
      for(int tileX = 0; tileX < 176; tileX += tileWidth) {
         tileY = 0;

         while(tileY < 220) {
            g.drawImage(this.images[5], tileX, tileY, Graphics.TOP | Graphics.LEFT);
            tileY += tileWidth;
         }
      }

      int i;
      // An obstacle's depth is its bottom edge (y + obstacleW).
      for(i = 29; i >= 0; --i) {
         if (obstacleXs[i] != NO_POSITION) {
            this.addSpriteEntry(obstacleSprite, obstacleXs[i], obstacleYs[i], obstacleYs[i] + obstacleW, 0);
         }
      }
      // Particles are drawn straight onto the floor, so every sprite painted afterwards covers
      // them.
      drawParticles(g);
      if (bonusX != NO_POSITION) {
         // Depths are the bottom edges (centre plus half height; the player uses y + 2 *
         // playerBodyH) so sorting layers objects by how low they stand.
         this.addSpriteEntry(bonusSprite, bonusX - bonusHalfW, bonusY - bonusHalfH, bonusY + bonusHalfH, bonusSprite.getFrame());
      }

      this.addSpriteEntry(ballSprite, ballX - ballHalfW, ballY - ballHalfH, ballY + ballHalfH, ballSprite.getFrame());
      this.addSpriteEntry(playerSprite, playerX - playerHalfW, playerY - playerHalfH, playerY + playerBodyH * 2, playerSprite.getFrame());
      i = enemyXs.length - 1;
      // Enemy frame: 0 normally; bonus type 1 shows frame 1 and blinks between 0 and 1 in the last
      // 50 frames; type 2 shows frame 2 and alternates between 0 and 2 in the last 50 frames.
      int enemyFrame = 0;
      if (bonusTimer > 0) {
         if (bonusType == 1) {
            enemyFrame = 1;
            if (bonusTimer <= 50) {
               enemyFrame = bonusTimer % 2;
            }
         }

         if (bonusType == 2) {
            enemyFrame = 2;
            if (bonusTimer <= 50 && (enemyFrame = bonusTimer % 2) == 1) {
               enemyFrame = 2;
            }
         }
      }

      while(i >= 0) {
         if (enemyXs[i] != NO_POSITION) {
            this.addSpriteEntry(enemySprite, enemyXs[i] - enemyHalfW, enemyYs[i] - enemyHalfH, enemyYs[i] + enemyH, enemyFrame);
         }

         --i;
      }

      // Depth sort and paint all sprites
      sortSprites(this.sprites, this.spriteXs, this.spriteYs, this.spriteZs, this.spriteFrames, 0, countNonNull(this.sprites) - 1);
      int count = countNonNull(this.sprites);

      Sprite sprite;
      for(int index = 0; index < count; ++index) {
         // Each indexed lookup scans from the start of its array for the index-th non-empty slot.
         sprite = (Sprite)getNonNullAt(this.sprites, index);
         sprite.setPosition(getNonEmptyAt(this.spriteXs, index), getNonEmptyAt(this.spriteYs, index));
         sprite.setFrame(getNonEmptyAt(this.spriteFrames, index));
         sprite.paint(g);
      }

      // Floating bonus text during the first frames after a pickup
      if (bonusTimer > 0 && bonusTimer >= 160) {
         g.setClip(0, 10, 176, 220);
         int rise = (40 - (bonusTimer - 160)) / 2;
         if (nextBonusType == 0) {
            g.setColor(4259648);
            g.drawString(this.lookupString("33"), bonusBounds.x - 5, bonusBounds.y - rise, Graphics.TOP | Graphics.LEFT);
         }

         if (nextBonusType == 1) {
            g.setColor(4259648);
            g.drawString(this.lookupString("34"), bonusBounds.x - 5, bonusBounds.y - rise, Graphics.TOP | Graphics.LEFT);
         }

         if (nextBonusType == 2) {
            g.setColor(16711680);
            g.drawString(this.lookupString("35"), bonusBounds.x - 5, bonusBounds.y - rise, Graphics.TOP | Graphics.LEFT);
         }

         if (nextBonusType == 3) {
            g.setColor(16711680);
            g.drawString(this.lookupString("36"), bonusBounds.x - 5, bonusBounds.y - rise, Graphics.TOP | Graphics.LEFT);
         }
      }

   }

   /**
    * The grey bar is then covered by drawTitleBar, which draws its own bar at the same place.
    */
   private void drawLevelEnd(Graphics g) {
      g.setClip(0, 0, 176, 220);
      g.setColor(7829367);
      g.fillRect(0, (220 - lineHeight) / 2 - 1, 176, lineHeight + 2);
      g.setColor(16777215);
      this.drawTitleBar(g, this.lookupString("25"));
      if (showLevelBonus) {
         // Shown when finishing the level awarded an extra life.
         this.drawMenuItem(g, this.lookupString("37"), 110 + lineHeight + 5, false);
      }

      g.setColor(16777215);
   }

   private void drawGameOver(Graphics g) {
      g.setClip(0, 0, 176, 220);
      this.drawTitleBar(g, this.lookupString("26"));
      textBuffer.setLength(0);
      textBuffer.append(this.lookupString("2"));
      this.drawSideLabel(g, textBuffer.toString().toLowerCase(), false);
   }

   /** Paints gameplay layers, then menus, then splash screens. */
   public final void paint(Graphics g) {
      g.setFont(font);
      this.drawGameLayers(g);
      this.paintMenuState(g);
      this.paintSplash(g);
   }

   /** Applies the default settings. */
   private static void setDefaultSettings() {
      sfxEnabled = true;
      sfxVolume = (byte)(100 / 4);
      musicEnabled = true;
      musicVolume = (byte)(100 / 2);
      vibrationEnabled = true;
   }

   /**
    * Writes a record only when the store is empty; the field order (effects on, effects volume,
    * music on, music volume, vibration) must match loadSettings and saveSettings.
    */
   private static void createSettingsRecord() {
      try {
         settingsStore = RecordStore.openRecordStore("A", true);
         if (settingsStore.getNumRecords() == 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(sfxEnabled);
            out.writeByte(sfxVolume);
            out.writeBoolean(musicEnabled);
            out.writeByte(musicVolume);
            out.writeBoolean(vibrationEnabled);
            settingsStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
         }

         settingsStore.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Reads the first record of the store; any failure, such as the store not existing yet, falls
    * back to defaults and creates the store with them.
    */
   private void loadSettings() {
      boolean loaded = true;

      try {
         settingsStore = RecordStore.openRecordStore("A", false);
         RecordEnumeration records = settingsStore.enumerateRecords(null, null, false);
         int recordId = records.nextRecordId();
         byte[] record = settingsStore.getRecord(recordId);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
         sfxEnabled = in.readBoolean();
         sfxVolume = in.readByte();
         musicEnabled = in.readBoolean();
         musicVolume = in.readByte();
         vibrationEnabled = in.readBoolean();
         settingsStore.closeRecordStore();
      } catch (Exception e) {
         loaded = false;
      }

      if (!loaded) {
         setDefaultSettings();
         createSettingsRecord();
      }

   }

   /**
    * Overwrites record id 1, the first id a record store assigns and thus the record
    * createSettingsRecord added; failures are ignored and leave the stored values unchanged.
    */
   private static void saveSettings() {
      try {
         settingsStore = RecordStore.openRecordStore("A", false);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeBoolean(sfxEnabled);
         out.writeByte(sfxVolume);
         out.writeBoolean(musicEnabled);
         out.writeByte(musicVolume);
         out.writeBoolean(vibrationEnabled);
         settingsStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
         settingsStore.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Field order must match readGameState exactly. Enemies are written as a count followed by four
    * ints for each live slot, so empty slots are skipped and the enemies load packed from slot 0.
    */
   private static void writeGameState(DataOutputStream out) throws IOException {
      out.writeInt(levelIndex);
      out.writeInt(shotsLeft);
      out.writeInt(playerX);
      out.writeInt(playerY);
      out.writeInt(livesLeft);
      out.writeInt(score);
      out.writeInt(bonusType);
      out.writeInt(bonusTimer);
      out.writeInt(ballX);
      out.writeInt(ballY);
      out.writeInt(bonusX);
      out.writeInt(bonusY);
      out.writeInt(nextBonusType);
      out.writeInt(reservedValue);
      out.writeInt(bonusCooldown);
      out.writeUTF(levelName);
      out.writeInt(countNonEmpty(enemyXs));

      for(int i = 0; i < 100; ++i) {
         if (enemyXs[i] != NO_POSITION) {
            out.writeInt(enemyXs[i]);
            out.writeInt(enemyYs[i]);
            out.writeInt(enemyDirs[i]);
            out.writeInt(enemySpeeds[i]);
         }
      }

   }

   /**
    * The store is deleted first so it holds a single record; if writing fails it is deleted again
    * so no partial save is left.
    */
   private void saveGame() {
      deleteSaveGame();

      try {
         saveStore = RecordStore.openRecordStore("C", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         writeGameState(out);
         saveStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
         saveStore.closeRecordStore();
      } catch (Exception e) {
         deleteSaveGame();
      } finally {
         if (saveStore != null) {
            try {
               saveStore.closeRecordStore();
            } catch (Exception e) {
            }
         }

      }

   }

   private static void deleteSaveGame() {
      try {
         RecordStore.deleteRecordStore("C");
      } catch (Exception e) {
      }

   }

   /** Restores the game state written by writeGameState. */
   private void readGameState(DataInputStream in) throws IOException {
      levelIndex = in.readInt();
      this.showLevelIntro();
      shotsLeft = in.readInt();
      playerX = in.readInt();
      playerY = in.readInt();
      updatePlayerBounds(playerX, playerY);
      livesLeft = in.readInt();
      score = in.readInt();
      bonusType = in.readInt();
      bonusTimer = in.readInt();
      ballX = in.readInt();
      ballY = in.readInt();
      updateBallBounds(ballX, ballY);
      bonusX = in.readInt();
      bonusY = in.readInt();
      nextBonusType = in.readInt();
      reservedValue = in.readInt();
      bonusCooldown = in.readInt();
      updateBonusBounds(bonusX, bonusY);
      levelName = in.readUTF();
      // Only the X array is cleared, since it alone marks slots as live.
      clearInts(enemyXs);
      int count = in.readInt();

      for(int i = 0; i < count; ++i) {
         enemyXs[i] = in.readInt();
         enemyYs[i] = in.readInt();
         enemyDirs[i] = in.readInt();
         enemySpeeds[i] = in.readInt();
      }

   }

   /** Loads the saved game from persistent storage. */
   private void loadGame() {
      // On any failure it returns and the caller's state stays as it was.
      forceGc();

      try {
         saveStore = RecordStore.openRecordStore("C", false);
         RecordEnumeration records = saveStore.enumerateRecords(null, null, false);
         int recordId = records.nextRecordId();
         byte[] record = saveStore.getRecord(recordId);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
         this.readGameState(in);
         saveStore.closeRecordStore();
      } catch (Exception e) {
         return;
      } finally {
         if (saveStore != null) {
            try {
               saveStore.closeRecordStore();
            } catch (Exception e) {
            }
         }

      }

   }

   /** Reports whether a saved game exists. */
   private static boolean hasSaveGame() {
      // Reports false when the store cannot be opened or has no records.
      boolean found;

      try {
         saveStore = RecordStore.openRecordStore("C", false);
         RecordEnumeration records = saveStore.enumerateRecords(null, null, false);
         found = records.numRecords() > 0;
         saveStore.closeRecordStore();
         saveStore = null;
         System.gc();
      } catch (Exception e) {
         found = false;
      }

      if (saveStore != null) {
         try {
            saveStore.closeRecordStore();
         } catch (Exception e) {
         }
      }

      saveStore = null;
      System.gc();
      return found;
   }

   /** Marks all particles as unused. */
   private static void clearParticles() {
      // Clearing the X array frees every slot, since free slots are recognised by X alone.
      clearInts(particleXs);
   }

   /**
    * Uses the first free slot and gives it 5 to 9 frames of life; returns the slot index, or -1
    * when all 40 slots are busy, in which case the particle is not created.
    */
   private static int spawnParticle(int x, int y, int vx, int vy, int ax, int ay, int size, int color) {
      for(int i = 0; i < particleXs.length; ++i) {
         if (particleXs[i] == NO_POSITION) {
            particleXs[i] = x;
            particleYs[i] = y;
            particleVXs[i] = vx;
            particleVYs[i] = vy;
            particleAXs[i] = ax;
            particleAYs[i] = ay;
            particleSizes[i] = size;
            particleColors[i] = color;
            particleLives[i] = 5 + randomPositive(5);
            return i;
         }
      }
      return -1;   // No free particle slot
   }

   /**
    * Advances particle physics by one frame.
    * Updates position (velocity / 10), applies acceleration, marks dead particles.
    */
   private static void updateParticles() {
      // A particle is removed on the frame after its life reaches zero; until then it moves and
      // accelerates.
      for(int particleIndex = 0; particleIndex < particleXs.length; ++particleIndex) {
         if (particleXs[particleIndex] != NO_POSITION) {
            if (particleLives[particleIndex] <= 0) {
               particleXs[particleIndex] = NO_POSITION;
            } else {
               --particleLives[particleIndex];
               // Integer division truncates: a velocity of 24 moves 2 pixels, and velocities
               // between -9 and 9 do not move the particle.
               particleXs[particleIndex] += particleVXs[particleIndex] / 10;
               particleYs[particleIndex] += particleVYs[particleIndex] / 10;
               particleVXs[particleIndex] += particleAXs[particleIndex];
               particleVYs[particleIndex] += particleAYs[particleIndex];
            }
         }
      }

   }

   /**
    * Particles are squares of their size centred on their position.
    */
   private static void drawParticles(Graphics g) {
      for(int i = 0; i < particleXs.length; ++i) {
         if (particleXs[i] != NO_POSITION) {
            g.setColor(particleColors[i]);
            int half = particleSizes[i] / 2;
            g.fillRect(particleXs[i] - half, particleYs[i] - half, particleSizes[i], particleSizes[i]);
         }
      }

   }

   /**
    * Spawns a burst of particles with random velocities.
    * @param x spawn X
    * @param y spawn Y
    * @param color RGB color
    * @param count number of particles
    */
   private static void spawnBurst(int x, int y, int color, int count) {
      // Velocities are -24 to 24 in steps of 8, since randomSigned(4) gives -3 to 3. Acceleration
      // has the velocity's sign, so particles speed up outward; a zero velocity gets -1.
      for(int i = count - 1; i >= 0; --i) {
         int vx = randomSigned(4) * 8;
         int vy = randomSigned(4) * 8;
         int ax = vx <= 0 ? -1 : 1;
         int ay = vy <= 0 ? -1 : 1;
         spawnParticle(x, y, vx, vy, ax, ay, 2, color);
      }

   }

   private static void collectGarbage() {
      System.gc();
   }

   /**
    * Returns null when the image cannot be created; the splash and menu painters check for null
    * before drawing.
    */
   private static Image loadImage(String path) {
      Image image = null;
      collectGarbage();

      try {
         image = Image.createImage(path);
      } catch (Throwable e) {
      }

      collectGarbage();
      return image;
   }

   /**
    * Splits a sprite sheet into equal frames.
    * @param image sprite sheet image
    * @param columns number of frame columns
    * @param rows number of frame rows
    * @return the sprite, or null on error
    */
   private static Sprite createSprite(Image image, int columns, int rows) {
      Sprite sprite;

      try {
         int frameW = image.getWidth() / columns;
         int frameH = image.getHeight() / rows;
         sprite = new Sprite(image, frameW, frameH);
      } catch (Exception e) {
         sprite = null;
      }

      return sprite;
   }

   /** Splits text into lines narrower than maxWidth, breaking at spaces and newlines. */
   private static Vector wrapText(String text, int maxWidth) {
      char[] chars = text.toCharArray();
      Vector lines = new Vector();
      int length = chars.length;
      int lineStart = 0;
      int lastBreak = 0;

      for(int i = 0; i < length; ++i) {
         if (chars[i] == ' ' || chars[i] == '\n') {
            // Width of the text from the line start to this break character.
            if (font.charsWidth(chars, lineStart, i - lineStart) < maxWidth) {
               if (chars[i] == '\n') {
                  lines.addElement(new String(chars, lineStart, i - lineStart));
                  lastBreak = lineStart = i + 1;
               } else {
                  lastBreak = i;      // word fits on current line
               }
            } else {
               lines.addElement(new String(chars, lineStart, lastBreak - lineStart));
               lineStart = lastBreak + 1;   // advance to next line
               lastBreak = i;
               if (chars[i] == '\n') {
                  // An overflowing newline is read again so it can still end the next line.
                  --i;
               }
            }
         }
      }

      // The tail after the last break becomes one line, or two split at lastBreak if it is too
      // wide.
      if (lineStart < length) {
         if (font.charsWidth(chars, lineStart, chars.length - lineStart) < maxWidth) {
            lines.addElement(new String(chars, lineStart, length - lineStart));
         } else {
            lines.addElement(new String(chars, lineStart, lastBreak - lineStart));
            lines.addElement(new String(chars, lastBreak + 1, chars.length - lastBreak - 1));
         }
      }

      collectGarbage();
      return lines;

   }

   /**
    * Characters come from a reader using the platform's default encoding; the buffer is then
    * turned back into bytes with getBytes and decoded as UTF-8 by decodeUtf8. Returns whether the
    * resource was read to the end.
    */
   private boolean loadHelpText(String path) {
      boolean loaded = false;
      textBuffer.setLength(0);

      try {
         InputStream stream = getClass().getResourceAsStream(path);
         InputStreamReader reader = new InputStreamReader(stream);

         for(int c = reader.read(); c != -1; c = reader.read()) {
            textBuffer.append((char)c);
         }
         reader.close();

         loaded = true;
         collectGarbage();
      } catch (Exception e) {
      }

      // Decoding runs even after a failed read, on whatever reached the buffer.
      String decoded = decodeUtf8(textBuffer.toString().getBytes());
      textBuffer.setLength(0);
      textBuffer.append(decoded);
      collectGarbage();
      return loaded;
   }

   /**
    * Java's % keeps the sign of the dividend, so the result runs from -(bound - 1) to bound - 1.
    */
   private static int randomSigned(int bound) {
      return random.nextInt() % bound;
   }

   /**
    * Ranges 0 to bound - 1; taking % first keeps the value small before abs.
    */
   private static int randomPositive(int bound) {
      return Math.abs(random.nextInt() % bound);
   }

   /**
    * Tracks which sound slot is playing: STARTED sets its flag and END_OF_MEDIA clears it, so
    * playSfx can tell a slot is busy.
    */
   public final void playerUpdate(Player player, String event, Object data) {
      if (event == PlayerListener.STARTED) {
         for(int i = 0; i < 2; ++i) {
            if (player == sfxPlayers[i]) {
               sfxPlaying[i] = true;
            }
         }
      }

      if (event == PlayerListener.END_OF_MEDIA) {
         for(int i = 0; i < 2; ++i) {
            if (player == sfxPlayers[i]) {
               sfxPlaying[i] = false;
            }
         }
      }

   }

   /** Plays a sound effect unless one of equal or higher priority is still playing. */
   private void playSfx(int slot, int sound, int priority) {
      if (!sfxEnabled) {
         return;
      } else {
         String path = getSfxPath(sound);

         try {
            for(int i = 0; i < 2; ++i) {
               if (sfxPlayers[i] != null && sfxPlaying[i] && priority <= this.sfxPriority) {
                  return;
               }
            }

            // Paths are compared by reference; getSfxPath returns string literals, so the same
            // sound gives the same instance and its player is reused, while a different sound
            // replaces the slot's player.
            if (sfxPaths[slot] != path && sfxPlayers[slot] != null) {
               stopPlayer(sfxPlayers[slot]);
               closePlayer(sfxPlayers[slot]);
               sfxPlayers[slot] = null;
            }

            if (sfxPlayers[slot] == null) {
               sfxPaths[slot] = path;
               sfxPlayers[slot] = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/x-wav");
               sfxPlayers[slot].addPlayerListener(this);
               sfxPlayers[slot].realize();
               sfxPlayers[slot].prefetch();
            } else {
               // A reused player is stopped before being started again.
               stopPlayer(sfxPlayers[slot]);
            }

            VolumeControl volume = (VolumeControl)sfxPlayers[slot].getControl("VolumeControl");
            volume.setLevel(sfxVolume);
            sfxPlayers[slot].start();
            this.sfxPriority = priority;
         } catch (Exception e) {
         }

      }
   }

   /**
    * Loads and plays a MIDI file.
    * @param path resource path to the MIDI file
    * @param loopCount number of loops, -1 to loop forever
    */
   private void playMidi(String path, int loopCount) {
      if (!musicEnabled) {
         return;
      }
      this.stopMidi();
      try {
         InputStream stream = getClass().getResourceAsStream(path);
         this.midiPlayer = Manager.createPlayer(stream, "audio/midi");
         this.midiPlayer.realize();
         this.midiPlayer.prefetch();
         this.setMidiVolume(musicVolume);
         this.midiPlayer.setLoopCount(loopCount);
         this.midiPlayer.start();
      } catch (Exception e) {
         System.out.println(e);
      }
   }

   private void setMidiVolume(int level) {
      if (this.midiPlayer != null) {
         VolumeControl volume = (VolumeControl)this.midiPlayer.getControl("VolumeControl");
         volume.setLevel(level);
      }
   }

   /**
    * Reports false when there is no player; otherwise compares the player's state bits with
    * STARTED.
    */
   private boolean isMidiPlaying() {
      return this.midiPlayer == null ? false : (this.midiPlayer.getState() & Player.STARTED) == Player.STARTED;
   }

   /**
    * Does nothing when vibration is off; device errors are ignored.
    */
   private static void vibrate(int duration) {
      if (vibrationEnabled) {
         try {
            Display.getDisplay(GameMidlet.midlet).vibrate(duration);
         } catch (Exception e) {
         }

      }
   }

   /** Stops and releases the MIDI player. */
   public final void stopMidi() {
      try {
         if (this.midiPlayer != null) {
            this.midiPlayer.stop();
            this.midiPlayer.deallocate();
            this.midiPlayer = null;
         }
      } catch (Exception e) {
      }

   }

   /** Stops a started player and waits until it has left the started state. */
   private static void stopPlayer(Player player) {
      if (player != null) {
         if (player.getState() == Player.STARTED) {
            try {
               player.stop();
            } catch (Exception e) {
            }
         }

         while(true) {
            if (player.getState() != Player.STARTED) {
               return;
            }
         }
      }

   }

   private static void closePlayer(Player player) {
      player.close();
   }

   /**
    * menuHeight rounds 152 down to a whole number of lines: with lineHeight 14 it is 140, placing
    * the box at y = (220 - 140) / 2 = 40. The fields set afterwards adjust the Menu object's
    * insets, colours and item area.
    */
   private void createMenu() {
      int menuHeight = 152 / lineHeight * lineHeight;
      this.menu = new Menu("Footballz", this, font, -6, -7, 1, 5, (220 - menuHeight) / 2, 166, menuHeight);
      this.menu.setHeaderHeight(3 * font.getHeight());
      this.menu.innerX += 5;
      this.menu.innerWidth -= 10;
      this.menu.innerY += 5;
      this.menu.innerHeight -= 10;
      // Adds two pixels per option (3 options give 6) plus one font height below the header.
      this.menu.setListTop(this.menu.headerBottom + (this.getOptionCount() << 1) + font.getHeight());
      this.menu.textColor = 16777215;
      this.menu.highlightTextColor = 16777215;
      this.menu.itemX = 10;
      this.menu.itemY = 110 + 2 * font.getHeight();
      this.menu.itemWidth = 156;
      this.menu.highlightColor = 4304667;
   }

   /**
    * Clears the screen, then draws a shadowed panel with a header row one row above the Menu
    * object's box.
    */
   public final void drawMenuPanel(Graphics g) {
      this.drawBackground(g);
      int rowH = lineHeight + 1;
      int panelY = this.menu.boxY - rowH;
      g.setClip(0, 0, 176, 220);
      g.setColor(0);
      g.fillRect(this.menu.boxX, panelY, this.menu.boxWidth + 4, this.menu.boxHeight + rowH + 4);
      g.setColor(7325243);
      g.fillRect(this.menu.boxX, panelY, this.menu.boxWidth, this.menu.boxHeight + rowH);
      g.setColor(2056969);
      g.fillRect(this.menu.boxX, panelY, this.menu.boxWidth, rowH);
      this.drawHeader(g, this.getString("6"), panelY, this.menu.boxX, this.menu.boxWidth);
      g.setColor(16777215);
   }

   public final void drawBox(Graphics g, int x, int y, int width, int height) {
      g.setColor(4304667);
      g.fillRect(x + 2, y + 2, width - 3, height - 3);
      g.setColor(16777215);
      g.drawRect(x + 1, y + 1, width - 2, height - 2);
      g.setColor(16777215);
   }

   public final void drawLeftLabel(Graphics g, String text) {
      this.drawSideLabel(g, text, true);
   }

   public final void drawRightLabel(Graphics g, String text) {
      this.drawSideLabel(g, text, false);
   }

   /**
    * Colour precedence is selected, then active, then plain; a one-pixel dark line marks the
    * bottom edge.
    */
   public final void drawButton(Graphics g, int x, int y, int width, int height, boolean active, boolean selected) {
      if (selected) {
         g.setColor(16730112);
      } else if (active) {
         g.setColor(4304667);
      } else {
         g.setColor(7325243);
      }

      g.fillRect(x, y, width, height);
      g.setColor(0);
      g.fillRect(x, y + height - 1, width, 1);
      g.setColor(16777215);
   }

   public final int getOptionCount() {
      return 3;
   }

   public final int getColumnCount() {
      return 3;
   }

   public final int getPageCount() {
      return 2;
   }

   /**
    * Indices 0 to 12 map to fixed string keys through the cache; other indices give null.
    */
   public final String getMenuLabel(int index) {
      switch(index) {
      case 0:
         return this.getString("40");
      case 1:
         return this.getString("39");
      case 2:
         return this.getString("41");
      case 3:
         return this.getString("42");
      case 4:
         return this.getString("38");
      case 5:
         return this.getString("43");
      case 6:
         return this.getString("44");
      case 7:
         return this.getString("45");
      case 8:
         return this.getString("46");
      case 9:
         return this.getString("47");
      case 10:
         return this.getString("16");
      case 11:
         return this.getString("48");
      case 12:
         return this.getString("49");
      default:
         return null;
      }
   }

   /**
    * Puts this canvas back on screen, drops the Menu object and re-enters the main menu with item
    * 4 selected, which restarts the run() loop.
    */
   public final void returnToMainMenu() {
      Display.getDisplay(GameMidlet.midlet).setCurrent(this);
      this.menu = null;
      collectGarbage();
      menuIndex = 4;
      this.enterMainMenu();
   }

   /** Maps a sound effect index to its resource path. */
   private static String getSfxPath(int sound) {
      if (sound == 0) {
         return "/p.wav";
      }

      if (sound == 1) {
         return "/b.wav";
      }

      return "";
   }

   /**
    * Music is stopped before the effect plays.
    */
   private void playBonusSound() {
      this.stopMidi();
      this.playSfx(1, 1, 0);
   }

   private void playBallSound() {
      this.stopMidi();
      this.playSfx(0, 0, 0);
   }

   private void previewSfx() {
      this.playBonusSound();
   }

   /**
    * Loop count 1 plays the tune once; the title music uses -1 to repeat.
    */
   private void playWinMusic() {
      this.playMidi("/mlc.mid", 1);
   }

   /**
    * Left alone when already playing, so returning to the menus does not restart the tune.
    */
   private void playTitleMusic() {
      if (!this.isMidiPlaying()) {
         this.playMidi("/mm.mid", -1);
      }

   }

   /**
    * Defaults are applied before loadSettings so a failed load still leaves valid values. The menu
    * list order fixes the indices used by the activate methods.
    */
   public MainCanvas() {
      super(false);
      this.sfxPriority = 0;
      this.sfxPlayers = new Player[2];
      this.sfxPaths = new String[2];
      this.sfxPlaying = new boolean[2];
      this.midiPlayer = null;
      this.menu = null;

      this.setFullScreenMode(true);
      menuIndex = 1;
      optionIndex = 0;
      setDefaultSettings();
      this.loadSettings();
      this.mainMenuItems = new Vector();
      this.mainMenuItems.addElement(this.lookupString("2"));
      this.mainMenuItems.addElement(this.lookupString("0"));
      this.mainMenuItems.addElement(this.lookupString("4"));
      this.mainMenuItems.addElement(this.lookupString("3"));
      this.mainMenuItems.addElement(this.lookupString("6"));
      this.mainMenuItems.addElement(this.lookupString("7"));
      this.pauseMenuItems = new Vector();
      this.pauseMenuItems.addElement(this.lookupString("2"));
      this.pauseMenuItems.addElement(this.lookupString("8"));
      this.pauseMenuItems.addElement(this.lookupString("3"));
      this.pauseMenuItems.addElement(this.lookupString("9"));

      // The game opens on the sound prompt; the run() loop starts only once that prompt is
      // answered in handleStateKeyRelease.
      state = 19;
      if (state == 1) {
         Display.getDisplay(GameMidlet.midlet).callSerially(this);
      }

   }

   /**
    * Paints right away when the canvas becomes visible.
    */
   public final void showNotify() {
      this.repaintScreen();
      this.serviceRepaints();
   }

   /**
    * Leaving the screen during play opens the pause menu; hudDirty forces the HUD to be redrawn on
    * return.
    */
   public final void hideNotify() {
      if (state == 5) {
         hudDirty = true;
         this.enterPauseMenu();
      }

   }

   private static void forceGc() {
      System.gc();
   }

   /** Starts a new game from level 0. */
   private void startNewGame() {
      levelIndex = 0;
      this.resetGame();
   }

   /**
    * Score and level score restart and lives reset to 3 before the current level is built.
    */
   private void resetGame() {
      this.stopMidi();
      score = 0;
      levelScore = 0;
      livesLeft = 3;
      hudDirty = true;
      this.showLevelIntro();
   }

   /**
    * Builds the level and shows the intro banner (13), which waits for fire before play starts.
    */
   private void showLevelIntro() {
      System.gc();
      this.setupLevel();
      state = 13;
      this.repaintScreen();
      Display.getDisplay(GameMidlet.midlet).callSerially(this);
   }

   /**
    * levelIndex % 8 picks one of eight layouts, and pattern 0 places no obstacles. Positions are
    * top-left corners; Y values use obstacleStep so blocks stack by their collision bands.
    */
   private static void layoutObstacles() {
      int pattern = levelIndex % 8; // 8 obstacle layouts
      clearInts(obstacleXs);

      if (pattern == 1) { // Horizontal row at center
         // Five blocks side by side, centred: with width 16 they start at (176 - 80) / 2 = 48.
         int startX = (176 - 5 * obstacleW) / 2;
         int startY = (220 - hudHeight) / 2 + hudHeight - obstacleStep;
         for (int i = 0; i < 5; ++i) {
            obstacleXs[i] = startX + i * obstacleW;
            obstacleYs[i] = startY;
         }
      }

      if (pattern == 2) { // Two vertical columns
         int startX = 58 - obstacleW;
         // Five-block columns centred vertically in the area below the HUD, mirrored about the
         // screen centre.
         int startY = (220 - hudHeight - 5 * obstacleStep) / 2 + hudHeight;
         for (int i = 0; i < 5; ++i) {
            obstacleXs[i] = startX;
            obstacleYs[i] = startY + i * obstacleStep;       // Left column
            obstacleXs[i + 5] = startX + 58 + obstacleW;
            obstacleYs[i + 5] = obstacleYs[i]; // Right column
         }
      }

      if (pattern == 3) { // Top-left and bottom-right clusters plus a center block
         obstacleXs[0] = obstacleW * 2;
         obstacleYs[0] = obstacleStep * 2 + hudHeight;
         obstacleXs[1] = obstacleW * 3;
         obstacleYs[1] = obstacleStep * 2 + hudHeight;
         obstacleXs[2] = obstacleW * 2;
         obstacleYs[2] = obstacleStep * 3 + hudHeight;
         obstacleXs[3] = 176 - obstacleW * 3;
         obstacleYs[3] = 220 - obstacleStep * 3;
         obstacleXs[4] = 176 - obstacleW * 4;
         obstacleYs[4] = 220 - obstacleStep * 3;
         obstacleXs[5] = 176 - obstacleW * 3;
         obstacleYs[5] = 220 - obstacleStep * 4;
         obstacleXs[6] = (176 - obstacleW) / 2;
         obstacleYs[6] = (220 - obstacleStep - hudHeight) / 2 + hudHeight;
      }

      // Patterns 4 and 5 share these twelve corner blocks; pattern 5 adds a centre block in slot
      // 12.
      if (pattern == 4 || pattern == 5) { // Clusters in all four corners
         obstacleXs[0] = obstacleW * 3;
         obstacleYs[0] = obstacleStep * 2 + hudHeight;
         obstacleXs[1] = obstacleW * 2;
         obstacleYs[1] = obstacleStep * 3 + hudHeight;
         obstacleXs[2] = obstacleW * 3;
         obstacleYs[2] = obstacleStep * 3 + hudHeight;
         obstacleXs[3] = 176 - obstacleW * 4;
         obstacleYs[3] = 220 - obstacleStep * 3;
         obstacleXs[4] = 176 - obstacleW * 3;
         obstacleYs[4] = 220 - obstacleStep * 4;
         obstacleXs[5] = 176 - obstacleW * 4;
         obstacleYs[5] = 220 - obstacleStep * 4;
         obstacleXs[6] = 176 - obstacleW * 4;
         obstacleYs[6] = obstacleStep * 2 + hudHeight;
         obstacleXs[7] = 176 - obstacleW * 3;
         obstacleYs[7] = obstacleStep * 3 + hudHeight;
         obstacleXs[8] = 176 - obstacleW * 4;
         obstacleYs[8] = obstacleStep * 3 + hudHeight;
         obstacleXs[9] = obstacleW * 3;
         obstacleYs[9] = 220 - obstacleStep * 4;
         obstacleXs[10] = obstacleW * 2;
         obstacleYs[10] = 220 - obstacleStep * 4;
         obstacleXs[11] = obstacleW * 3;
         obstacleYs[11] = 220 - obstacleStep * 3;
      }

      if (pattern == 5) { // Add center block
         obstacleXs[12] = (176 - obstacleW) / 2;
         obstacleYs[12] = (220 - obstacleStep - hudHeight) / 2 + hudHeight;
      }

      if (pattern == 6) { // Cross with a gap in the middle
         // Arm lengths come from the block size: with width 16 and step 13, cols = 88 / 16 - 2 = 3
         // and rows = 110 / 13 - 6 = 2, filling slots 0 to 5 and 10 to 13.
         int cols = 88 / obstacleW - 2;
         int rows = 110 / obstacleStep - 6;
         int sideX = 2 * obstacleW;
         int topY = (220 - hudHeight) / 2 + hudHeight - obstacleStep;
         for (int i = 0; i < cols; ++i) {
            obstacleXs[i] = sideX + i * obstacleW;
            obstacleYs[i] = topY;
            obstacleXs[i + cols] = 176 - sideX - i * obstacleW - obstacleW;
            obstacleYs[i + cols] = topY; // Left and right arms
         }
         int midX = (176 - obstacleW) / 2;
         int midY = 2 * obstacleStep;
         for (int i = 0; i < rows; ++i) {
            obstacleXs[10 + i] = midX;
            obstacleYs[10 + i] = midY + i * obstacleStep;
            obstacleXs[10 + i + rows] = midX;
            obstacleYs[10 + i + rows] = 220 - midY - i * obstacleStep - obstacleStep;
         } // Top and bottom arms
      }

      if (pattern == 7) { // Scattered single blocks
         obstacleXs[0] = obstacleW * 2;
         obstacleYs[0] = (220 - hudHeight) / 2 + hudHeight - obstacleStep;
         obstacleXs[1] = 176 - obstacleW * 3;
         obstacleYs[1] = (220 - hudHeight) / 2 + hudHeight - obstacleStep;
         obstacleXs[2] = (176 - obstacleW) / 2;
         obstacleYs[2] = obstacleStep * 3;
         obstacleXs[3] = (176 - obstacleW) / 2;
         obstacleYs[3] = 220 - obstacleStep * 4;
         obstacleXs[4] = obstacleW * 2;
         obstacleYs[4] = obstacleStep * 3;
         obstacleXs[5] = 176 - obstacleW * 3;
         obstacleYs[5] = 220 - obstacleStep * 4;
         obstacleXs[6] = 176 - obstacleW * 3;
         obstacleYs[6] = obstacleStep * 3;
         obstacleXs[7] = obstacleW * 2;
         obstacleYs[7] = 220 - obstacleStep * 4;
         obstacleXs[8] = (176 - obstacleW) / 2;
         obstacleYs[8] = (220 - hudHeight) / 2 + hudHeight - obstacleStep;
      }
   }

   /**
    * Retries random spots until the ball's box is clear of obstacles and inside the play area; the
    * Y range starts below the HUD.
    */
   private void placeBall() {
      int minY = hudHeight + ballHalfH;
      boolean collision;
      do {
         ballX = randomPositive(176);
         ballY = randomPositive(220 - minY) + minY;
         updateBallBounds(ballX, ballY);
         collision = this.isPositionBlocked(ballBounds);
      } while (collision);
   }

   /**
    * Counts non-null entries wherever they sit in the array.
    */
   private static int countNonNull(Object[] list) {
      int count = 0;

      for(int i = 0; i < list.length; ++i) {
         if (list[i] != null) {
            ++count;
         }
      }

      return count;
   }

   private static Object getNonNullAt(Object[] list, int index) {
      int found = 0;

      for(int i = 0; i < list.length; ++i) {
         if (list[i] != null) {
            if (found == index) {
               return list[i];
            }

            ++found;
         }
      }

      return null;
   }

   private static void clearObjects(Object[] list) {
      for(int i = 0; i < list.length; ++i) {
         list[i] = null;
      }

   }

   /**
    * Fills the first null slot; when none is left the item is dropped.
    */
   private static void addObject(Object[] list, Object item) {
      for(int i = 0; i < list.length; ++i) {
         if (list[i] == null) {
            list[i] = item;
            return;
         }
      }

   }

   private static void clearInts(int[] values) {
      for(int i = 0; i < values.length; ++i) {
         values[i] = NO_POSITION;
      }

   }

   private static void addInt(int[] values, int value) {
      for(int i = 0; i < values.length; ++i) {
         if (values[i] == NO_POSITION) {
            values[i] = value;
            return;
         }
      }

   }

   /**
    * Returns the index-th non-empty value, or NO_POSITION when there are fewer.
    */
   private static int getNonEmptyAt(int[] values, int index) {
      int found = 0;

      for(int i = 0; i < values.length; ++i) {
         if (values[i] != NO_POSITION) {
            if (found == index) {
               return values[i];
            }

            ++found;
         }
      }

      return NO_POSITION;
   }

   private static int countNonEmpty(int[] values) {
      int count = 0;

      for(int i = 0; i < values.length; ++i) {
         if (values[i] != NO_POSITION) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Shots by layout: 5, 8, 12 or 15 for levelIndex % 8 in pairs, plus 2 for each full cycle of 8
    * levels. Level 10 has 10 % 8 = 2, so 8, plus 2 for one cycle, giving 10.
    */
   private void setupLevel() {
      levelScore = 0;
      switch(levelIndex % 8) {
      case 0:
      case 1:
         shotsLeft = 5;
         break;
      case 2:
      case 3:
         shotsLeft = 8;
         break;
      case 4:
      case 5:
         shotsLeft = 12;
         break;
      case 6:
      case 7:
         shotsLeft = 15;
      }

      int rounds = levelIndex / 8;

      for(int i = 0; i < rounds; ++i) {
         shotsLeft += 2;
      }

      // Must be set before the layout and placement below, which all keep clear of the HUD band.
      hudHeight = lifeIconWidth + 4;
      bonusX = NO_POSITION;
      bonusCooldown = 4;
      bonusWidth = this.images[4].getWidth();
      layoutObstacles();

      boolean blocked;
      // Random positions inside the HUD or overlapping an obstacle are rejected until a free one
      // is found.
      do {
         playerX = randomPositive(176);
         playerY = randomPositive(220);
         updatePlayerBounds(playerX, playerY);
         blocked = this.isPositionBlocked(playerBounds);
      } while (blocked);

      // Particles and enemies from the previous attempt are cleared before the ball and three new
      // enemies are placed.
      clearParticles();
      clearInts(enemyXs);
      clearInts(enemyYs);
      clearInts(enemyDirs);
      clearInts(enemySpeeds);
      this.placeBall();

      for(int i = 0; i < 3; ++i) {
         this.spawnEnemies();
      }

      hudDirty = true;
      bonusTimer = 0;
   }

   /**
    * Re-checks the save store and moves the cursor off item 0 when no save exists, then shows the
    * menu and restarts the run() loop.
    */
   private void enterMainMenu() {
      hasSave = hasSaveGame();
      if (menuIndex == 0 && !hasSave) {
         menuIndex = 1;
      }

      this.playTitleMusic();
      state = 3;
      this.repaintScreen();
      this.serviceRepaints();
      Display.getDisplay(GameMidlet.midlet).callSerially(this);
   }

   /**
    * Resets the cursor to the first pause item (resume).
    */
   private void enterPauseMenu() {
      menuIndex = 0;
      state = 17;
      this.repaintScreen();
      Display.getDisplay(GameMidlet.midlet).callSerially(this);
   }

   /**
    * Marks the HUD for redraw so the new score shows on the next paint.
    */
   private static void addScore(int points) {
      score += points;
      levelScore += points;
      hudDirty = true;
   }

   /**
    * Called on each ball pickup: the cooldown counts pickups, and when it has run out a bonus is
    * placed at a free random spot with a random type 0 to 3 and a new cooldown of 4 to 6. A bonus
    * still on the field is moved rather than added.
    */
   private void updateBonusSpawn() {
      if (bonusCooldown > 0) {
         --bonusCooldown;
      } else {
         int minY = hudHeight + ballHalfH;

         boolean blocked;
         do {                      // Retry until the position is free
            bonusX = randomPositive(176);
            bonusY = randomPositive(220 - minY) + minY;
            updateBonusBounds(bonusX, bonusY);
            blocked = this.isPositionBlocked(bonusBounds);
         } while (blocked);

         nextBonusType = randomPositive(4);
         bonusCooldown = 4 + randomPositive(3);
      }

   }

   /** Places a new enemy in a free slot, away from the player and obstacles. */
   private void spawnEnemies() {
      int last = enemyXs.length - 1;
      for(int slot = last; slot >= 0; --slot) {
         if (enemyXs[slot] == NO_POSITION) {
            while(true) {
               enemyXs[slot] = randomPositive(176);
               if (Math.abs(enemyXs[slot] - playerX) >= 10) {

                  do {
                     enemyYs[slot] = randomPositive(220 - (hudHeight + 10)) + (hudHeight + 10);
                  } while (Math.abs(enemyYs[slot] - playerY) < 10);

                  updateEnemyBounds(enemyXs[slot], enemyYs[slot]);
                  if (!this.isPositionBlocked(enemyBounds)) {
                     spawnBurst(enemyXs[slot], enemyYs[slot], 15541002, 12);
                     enemyDirs[slot] = randomPositive(4);
                     enemySpeeds[slot] = randomPositive(3) + 2;
                     return;
                  }
               }
            }
         }
      }
   }

   /**
    * Blocked when the box overlaps an obstacle's collision band or leaves the area from x 0 to 176
    * and from hudHeight to 220.
    */
   private boolean isPositionBlocked(Rect bounds) {
      int count = obstacleXs.length;

      for(int i = 0; i < count; ++i) {
         if (obstacleXs[i] != NO_POSITION) {
            updateObstacleBounds(obstacleXs[i], obstacleYs[i]);
            if (bounds.intersects(obstacleBounds)) {
               return true;
            }
         }
      }

      if (bounds.x < 0) {
         return true;
      } else if (bounds.right() > 176) {
         return true;
      } else if (bounds.y < hudHeight) {
         return true;
      } else if (bounds.bottom() > 220) {
         return true;
      } else {
         return false;
      }
   }

   private static void updateObstacleBounds(int x, int y) {
      // The collision band is the bottom obstacleStep pixels of the block: with width 16 and step
      // 13 it starts 3 pixels down and is 13 tall.
      obstacleBounds.set(x, y + (obstacleW - obstacleStep), obstacleW, obstacleStep);
   }

   private static void updateBonusBounds(int x, int y) {
      int height = bonusHalfH;
      int left = x - bonusHalfW;
      int top = y - bonusHalfH;
      // Only the lower half of the bonus sprite collides.
      bonusBounds.set(left, top + height, bonusSprite.getWidth(), height);
   }

   private static void updateBallBounds(int x, int y) {
      int height = ballHalfH;
      int left = x - ballHalfW;
      int top = y - ballHalfH;
      ballBounds.set(left, top + height, ballW, height);
   }

   private static void updateEnemyBounds(int x, int y) {
      int size = enemyHalfH;
      int left = x - enemyHalfW;
      int top = y - enemyHalfH;
      // A square of side enemyHalfH at the sprite's left edge, covering its lower half.
      enemyBounds.set(left, top + size, size, size);
   }

   private static void updatePlayerBounds(int x, int y) {
      int size = playerBodyH;
      int left = x - playerHalfW;
      int top = y - playerHalfH;
      // A square of side playerBodyH, offset one body height from the left and two from the top,
      // so only the player's lower third collides.
      playerBounds.set(left + size, top + size * 2, size, size);
   }

   /** Moves enemies, bounces them off walls and handles contact with the player. */
   private void updateEnemies() {
      int count = enemyXs.length;

      for(int i = 0; i < count; ++i) {
         if (enemyXs[i] != NO_POSITION) {
            int speed = enemySpeeds[i];
            // Bonus type 0 slows enemies: speed 0 on even timer values and 1 on odd ones.
            if (bonusTimer > 0 && bonusType == 0) {
               speed = 0;
               if (bonusTimer % 2 == 1) {
                  speed = 1;        // slowed down
               }
            }

            int newX = enemyXs[i];
            int newY = enemyYs[i];
            switch(enemyDirs[i]) {
            case 0:
               newX -= speed;
               break;
            case 1:
               newX += speed;
               break;
            case 2:
               newY -= speed;
               break;
            case 3:
               newY += speed;
            }

            updateEnemyBounds(newX, newY);
            if (this.isPositionBlocked(enemyBounds)) {
               switch(enemyDirs[i]) {
               case 0:
                  enemyDirs[i] = 1;
                  break;
               case 1:
                  enemyDirs[i] = 0;
                  break;
               case 2:             // blocked, reverse direction
                  enemyDirs[i] = 3;
                  break;
               case 3:
                  enemyDirs[i] = 2;
               }
            } else {
               enemyXs[i] = newX;
               enemyYs[i] = newY;
            }

            // The contact check uses the enemy's position after this frame's move, or its old one
            // when the move was blocked.
            updateEnemyBounds(enemyXs[i], enemyYs[i]);
            if (enemyBounds.intersects(playerBounds)) {
               // With bonus type 1 active, touching an enemy removes it and scores 40.
               if (bonusTimer > 0 && bonusType == 1) {
                  addScore(40);
                  enemyXs[i] = NO_POSITION;
               } else {
                  vibrate(100);
                  --livesLeft;
                  if (livesLeft > 0) {
                     // Returning stops the remaining enemies for this frame; state 12 has no run()
                     // case, so the loop idles until fire restarts it.
                     state = 12;
                     return;
                  }
                  // Game over removes the saved game.
                  deleteSaveGame();
                  state = 15;
                  return;
               }
            }
         }
      }

   }

   /**
    * The held bits come from keyMask, while the diagonal number-key flags come from the current
    * key event. Diagonals are tested first, so pressing two directions moves diagonally. Speed is
    * 3 pixels per frame, or 5 with bonus type 3.
    */
   private void updatePlayer() {
      if (state != 5) {
         return;
      }
      leftHeld = (keyMask & 4) != 0;
      rightHeld = (keyMask & 32) != 0;
      upHeld = (keyMask & 2) != 0;
      downHeld = (keyMask & 64) != 0;

      int speed = 3;
      if (bonusTimer > 0 && bonusType == 3) {
         speed += 2;  // speed bonus
      }

      int newX = playerX;
      int newY = playerY;
      if (animFrame < 2) {
         ++animFrame;
      } else {
         animFrame = 0;
      }

      Sprite sprite = playerSprite;
      // The sheet has eight 3-frame walk cycles: each direction picks its first frame and adds
      // animFrame.
      if (leftHeld && upHeld || key1Pressed) {
         newX -= speed;
         newY -= speed;
         sprite.setFrame(3 + animFrame);   // up-left
      } else if (leftHeld && downHeld || key7Pressed) {
         newX -= speed;
         newY += speed;
         sprite.setFrame(18 + animFrame);  // down-left
      } else if (downHeld && rightHeld || key9Pressed) {
         newX += speed;
         newY += speed;
         sprite.setFrame(21 + animFrame);  // down-right
      } else if (rightHeld && upHeld || key3Pressed) {
         newX += speed;
         newY -= speed;
         sprite.setFrame(9 + animFrame);   // up-right
      } else if (leftHeld) {
         newX -= speed;
         sprite.setFrame(0 + animFrame);   // left
      } else if (downHeld) {
         newY += speed;
         sprite.setFrame(15 + animFrame);  // down
      } else if (rightHeld) {
         newX += speed;
         sprite.setFrame(12 + animFrame);  // right
      } else if (upHeld) {
         newY -= speed;
         sprite.setFrame(6 + animFrame);   // up
      }

      // The move is taken whole or not at all; a blocked move leaves the player in place.
      updatePlayerBounds(newX, newY);
      if (!this.isPositionBlocked(playerBounds)) {
         playerX = newX;
         playerY = newY;
      }
   }

   private void updateBonusPickup() {
      if (state != 5) {
         return;
      }
      if (bonusX != NO_POSITION) {
         if (bonusFrame < 2) {
            ++bonusFrame;
         } else {
            // Going from 2 to -2 makes the absolute frame run 2, 1, 0, 1, 2.
            bonusFrame = -2;       // ping-pong animation
         }

         bonusSprite.setFrame(Math.abs(bonusFrame));
         if (bonusBounds.intersects(playerBounds)) {
            spawnBurst(bonusX, bonusY, 6531552, 12);
            bonusX = NO_POSITION;
            bonusType = nextBonusType;
            // 200 frames at 40 ms each last about 8 seconds.
            bonusTimer = 200;
            this.playBonusSound();
            addScore(30);
         }
      }

   }

   /**
    * Animates the ball and handles the player touching it: the last shot ends the level, other
    * shots score and place a new ball.
    */
   private void updateBall() {
      if (state != 5) {
         return;
      }
      if (ballFrame < 2) {
         ++ballFrame;
      } else {
         ballFrame = -2;
      }

      ballSprite.setFrame(Math.abs(ballFrame));
      if (ballBounds.intersects(playerBounds)) {
         spawnBurst(ballX, ballY, 16777215, 12);
         --shotsLeft;
         hudDirty = true;
         if (shotsLeft == 0) {
            forceGc();
            ++levelIndex;
            state = 6;
            showLevelBonus = false;
            // An extra life is granted when the new level index plus one is a multiple of 3 and
            // fewer than 3 lives remain: finishing index 1 raises it to 2, and 3 % 3 is 0.
            if ((levelIndex + 1) % 3 == 0 && livesLeft < 3) {
               ++livesLeft;
               showLevelBonus = true;
            }

            this.playWinMusic();
            this.repaintScreen();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
         } else {
            // Bonus type 2 doubles the pickup score from 10 to 20.
            if (bonusTimer > 0 && bonusType == 2) {
               addScore(20);      // double points bonus
            } else {
               addScore(10);
            }

            this.playBallSound();
            // Each pickup adds an enemy and counts down the bonus cooldown, so the field fills as
            // the level goes on.
            this.placeBall();
            this.spawnEnemies();
            this.updateBonusSpawn();
         }
      }

   }

   /**
    * Runs only during play, so the bonus effect pauses while a menu or banner is shown.
    */
   private static void updateTimer() {
      if (state != 5) {
         return;
      }
      if (bonusTimer > 0) {
         --bonusTimer;
      }

   }

   /** Advances one gameplay frame. */
   private void updateGame() {
      this.updateEnemies();
      this.updatePlayer();
      this.updateBonusPickup();
      this.updateBall();
      updateTimer();
      updateParticles();
   }
}
