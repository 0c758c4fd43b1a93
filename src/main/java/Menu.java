import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * High-score screen: the local table, best first, and the name entry for a new score.
 * Paints through the owner's callbacks and keeps the table in record store "B".
 */
public final class Menu extends Canvas {

   /** Rows in the table. */
   private static final int TABLE_SIZE = 10;

   /** Longest name. */
   private static final int NAME_LENGTH = 8;

   /** Characters on the number keys 0 to 9, typed by pressing a key repeatedly. */
   private static final String[] KEY_LETTERS = {" ", ".", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

   /** The box, and the inner box that the content uses. */
   public int boxX;
   public int boxY;
   public int boxWidth;
   public int boxHeight;
   public int innerX;
   public int innerY;
   public int innerWidth;
   public int innerHeight;

   /** Bottom of the header lines; top of the table rows. */
   public int headerBottom;
   private int listTop;

   /** Colours and the name entry field. */
   public int textColor;
   public int highlightTextColor;
   public int highlightColor;
   public int itemX;
   public int itemY;
   public int itemWidth;

   private String title;
   private MainCanvas owner;
   private Font font;
   private int leftKey;
   private int rightKey;

   /** Gap in pixels below rows and between buttons. */
   private int spacing;

   /** The table. */
   private String[] names = new String[TABLE_SIZE];
   private int[] scores = new int[TABLE_SIZE];
   private int count;

   /** Name entry state. */
   private boolean entering;
   private int newScore;
   private StringBuffer typed = new StringBuffer();
   private int option;
   private int lastKey;
   private long lastKeyTime;

   /** Table view state: the row entered last and the page shown. */
   private int newRow = -1;
   private int page;

   public Menu(String title, MainCanvas owner, Font font, int leftKey, int rightKey, int spacing, int x, int y, int width, int height) {
      this.setFullScreenMode(true);
      this.title = title;
      this.owner = owner;
      this.font = font;
      this.leftKey = leftKey;
      this.rightKey = rightKey;
      this.spacing = spacing;
      this.boxX = this.innerX = x;
      this.boxY = this.innerY = y;
      this.boxWidth = this.innerWidth = width;
      this.boxHeight = this.innerHeight = height;
      this.load();
   }

   public final void setHeaderHeight(int height) {
      this.headerBottom = this.innerY + height;
   }

   public final void setListTop(int y) {
      this.listTop = y;
   }

   /** Reports whether the score earns a row in the table. */
   public final boolean canOpen(int score) {
      // A score of zero never earns a row. On a full table the score must beat the last row
      // strictly, so a tie with the tenth score is turned away.
      return score > 0 && (this.count < TABLE_SIZE || score > this.scores[TABLE_SIZE - 1]);
   }

   /** Starts the name entry for the score. */
   public final void open(int score) {
      this.entering = true;
      this.newScore = score;
      this.typed.setLength(0);
      this.option = 0;
   }

   public final void show() {
      this.repaint();
   }

   /** Reads the table from the record store. */
   private void load() {
      try {
         // Opened without creating it, so a store that was never saved throws and the table stays
         // empty.
         RecordStore store = RecordStore.openRecordStore("B", false);
         // The whole table is one record, id 1: a count, then a name and a score for each row,
         // best first.
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         this.count = in.readInt();
         for (int i = 0; i < this.count; ++i) {
            this.names[i] = in.readUTF();
            this.scores[i] = in.readInt();
         }
         store.closeRecordStore();
      } catch (Exception e) {
         // Any failure, such as a missing store or a short record, leaves an empty table rather
         // than a half-read one.
         this.count = 0;
      }
   }

   /** Writes the table to the record store. */
   private void save() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(this.count);
         for (int i = 0; i < this.count; ++i) {
            out.writeUTF(this.names[i]);
            out.writeInt(this.scores[i]);
         }
         byte[] record = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("B", true);
         // The first save adds the record, which gets id 1 in a new store; every later save
         // overwrites record 1.
         if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(1, record, 0, record.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   private int rowsPerPage() {
      // For example, 2 pages give 5 rows a page.
      return TABLE_SIZE / this.owner.getPageCount();
   }

   /** Puts the typed name and the new score in their place; the last row falls off a full table. */
   private void storeEntry() {
      // A table under ten rows grows by one. A full table reuses the last slot, so its last row is
      // dropped.
      int row = this.count < TABLE_SIZE ? this.count++ : TABLE_SIZE - 1;
      // Strict comparison: a new score equal to an older one goes below it. Example: scores 30,
      // 20, 10 and a new 20 give 30, 20, 20, 10.
      while (row > 0 && this.newScore > this.scores[row - 1]) {
         this.names[row] = this.names[row - 1];
         this.scores[row] = this.scores[row - 1];
         --row;
      }
      this.names[row] = this.typed.toString();
      this.scores[row] = this.newScore;
      // Saved before the view moves, so the table on screen is the one in the store.
      this.save();
      this.newRow = row;
      // Opens the table on the page that holds the new row, for example row 6 with 5 rows a page
      // shows page 1, the second.
      this.page = row / this.rowsPerPage();
      this.entering = false;
   }

   /** Carries out an entry option: 0 stores the name, 1 deletes a letter, 2 leaves without storing. */
   private void choose(int option) {
      if (option == 0) {
         this.storeEntry();
      } else if (option == 1 && this.typed.length() > 0) {
         this.typed.setLength(this.typed.length() - 1);
      } else if (option == 2) {
         this.owner.returnToMainMenu();
      }
      // After any option the next number key starts a new letter instead of changing the last one.
      this.lastKey = 0;
   }

   /** Types the key's first character, or the next one when the same key is pressed again within a second. */
   private void type(int keyCode, String letters) {
      long now = System.currentTimeMillis();
      int last = this.typed.length() - 1;
      // Each press moves to the next character on the key and wraps, as M, N, O, then M again. A
      // last character not on this key gives -1 + 1 = 0, the key's first character.
      if (keyCode == this.lastKey && now - this.lastKeyTime < 1000 && last >= 0) {
         this.typed.setCharAt(last, letters.charAt((letters.indexOf(this.typed.charAt(last)) + 1) % letters.length()));
      } else if (last < NAME_LENGTH - 1) {
         this.typed.append(letters.charAt(0));
      }
      // The time is taken on every press, so the one-second window counts from the previous press,
      // not the first.
      this.lastKey = keyCode;
      this.lastKeyTime = now;
   }

   public final void keyPressed(int keyCode) {
      if (this.entering) {
         int options = this.owner.getOptionCount();
         // MIDP number key codes are the character codes of '0' to '9'. Digits are tested before
         // game actions, so a number key that also maps to a game action types a letter.
         if (keyCode >= '0' && keyCode <= '9') {
            this.type(keyCode, KEY_LETTERS[keyCode - '0']);
         } else if (keyCode == this.rightKey) {
            this.choose(0);
         } else if (keyCode == this.leftKey) {
            this.choose(2);
         } else if (this.getGameAction(keyCode) == LEFT) {
            // Adding options - 1 before the remainder keeps it from going negative: from 0 with 3
            // options, left gives 2.
            this.option = (this.option + options - 1) % options;
         } else if (this.getGameAction(keyCode) == RIGHT) {
            this.option = (this.option + 1) % options;
         } else if (this.getGameAction(keyCode) == FIRE) {
            this.choose(this.option);
         }
      } else if (keyCode == this.leftKey) {
         this.owner.returnToMainMenu();
      } else {
         int pages = this.owner.getPageCount();
         // The right soft key turns to the next page, as down does.
         int action = keyCode == this.rightKey ? DOWN : this.getGameAction(keyCode);
         if (action == DOWN || action == RIGHT) {
            this.page = (this.page + 1) % pages;
         } else if (action == UP || action == LEFT) {
            this.page = (this.page + pages - 1) % pages;
         }
      }
      this.repaint();
   }

   /** Draws a table cell: the last column right-aligned, the others from the left. */
   private void drawCell(Graphics g, String text, int column, int y) {
      int columns = this.owner.getColumnCount();
      if (column == columns - 1) {
         g.drawString(text, this.innerX + this.innerWidth - 3, y, Graphics.TOP | Graphics.RIGHT);
      } else {
         // Columns other than the last start at column / (2 * columns) of the width. With 3
         // columns and a width of 170, column 1 starts at 170 / 6 = 28, plus 3.
         g.drawString(text, this.innerX + 3 + column * this.innerWidth / (columns << 1), y, Graphics.TOP | Graphics.LEFT);
      }
   }

   public final void paint(Graphics g) {
      this.owner.drawMenuPanel(g);
      g.setFont(this.font);
      int fontH = this.font.getHeight();
      int centerX = this.innerX + this.innerWidth / 2;
      g.setColor(this.textColor);
      if (this.entering) {
         g.drawString(this.owner.getMenuLabel(6), centerX, this.innerY, Graphics.TOP | Graphics.HCENTER);
         // The new score follows its label after a space.
         g.drawString(this.owner.getMenuLabel(7) + " " + this.newScore, centerX, this.innerY + fontH, Graphics.TOP | Graphics.HCENTER);
         g.drawString(this.owner.getMenuLabel(8), centerX, this.innerY + 2 * fontH, Graphics.TOP | Graphics.HCENTER);
         this.owner.drawBox(g, this.itemX, this.itemY, this.itemWidth, fontH + 4);
         g.setColor(this.textColor);
         // The underscore marks where the next letter goes.
         g.drawString(this.typed.toString() + "_", this.itemX + 4, this.itemY + 2, Graphics.TOP | Graphics.LEFT);

         // The options, as a row of buttons below the name
         int options = this.owner.getOptionCount();
         // Each button takes an equal share of the field and is drawn spacing narrower, which
         // leaves the gap between buttons.
         int buttonW = this.itemWidth / options;
         int buttonY = this.itemY + fontH + 4 + this.spacing;
         for (int i = 0; i < options; ++i) {
            this.owner.drawButton(g, this.itemX + i * buttonW, buttonY, buttonW - this.spacing, fontH + 2, true, i == this.option);
            g.setColor(i == this.option ? this.highlightTextColor : this.textColor);
            // Option labels follow the column headings among the menu labels: option i uses label
            // getColumnCount() + i.
            g.drawString(this.owner.getMenuLabel(this.owner.getColumnCount() + i), this.itemX + i * buttonW + buttonW / 2, buttonY + 1, Graphics.TOP | Graphics.HCENTER);
         }
         // The soft keys show the labels of option 2 (leave) on the left and option 0 (store) on
         // the right, the same options keyPressed gives them.
         this.owner.drawLeftLabel(g, this.owner.getMenuLabel(this.owner.getColumnCount() + 2));
         this.owner.drawRightLabel(g, this.owner.getMenuLabel(this.owner.getColumnCount()));
      } else {
         int perPage = this.rowsPerPage();
         g.drawString(this.title, centerX, this.innerY, Graphics.TOP | Graphics.HCENTER);
         // Pages are shown counting from 1.
         g.drawString(this.owner.getMenuLabel(12) + " " + (this.page + 1) + "/" + this.owner.getPageCount(), centerX, this.innerY + fontH, Graphics.TOP | Graphics.HCENTER);

         // Column headings on a highlighted strip
         g.setColor(this.highlightColor);
         // The headings strip sits fontH + 2 above the first row.
         g.fillRect(this.innerX, this.listTop - fontH - 2, this.innerWidth, fontH);
         g.setColor(this.textColor);
         for (int column = 0; column < this.owner.getColumnCount(); ++column) {
            this.drawCell(g, this.owner.getMenuLabel(column), column, this.listTop - fontH - 2);
         }

         // The rows share the height from listTop to the bottom of the inner box evenly. Any
         // remainder stays below the last row.
         int rowH = (this.innerY + this.innerHeight - this.listTop) / perPage;
         for (int i = 0; i < perPage; ++i) {
            int row = this.page * perPage + i;
            int y = this.listTop + i * rowH;
            int textY = y + (rowH - this.spacing - fontH) / 2;
            // Empty rows are drawn as disabled buttons, and the row entered last is highlighted.
            this.owner.drawButton(g, this.innerX, y, this.innerWidth, rowH - this.spacing, row < this.count, row == this.newRow);
            g.setColor(row == this.newRow ? this.highlightTextColor : this.textColor);
            this.drawCell(g, (row + 1) + ".", 0, textY);
            // Empty rows show label 11 in place of a name and have no score.
            this.drawCell(g, row < this.count ? this.names[row] : this.owner.getMenuLabel(11), 1, textY);
            if (row < this.count) {
               this.drawCell(g, String.valueOf(this.scores[row]), 2, textY);
            }
         }
         this.owner.drawLeftLabel(g, this.owner.getMenuLabel(10));
         this.owner.drawRightLabel(g, this.owner.getMenuLabel(9));
      }
   }
}
