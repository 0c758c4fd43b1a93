/**
 * Collision box.
 */
public final class Rect {

   /** Position and size. */
   public int x;
   public int y;
   public int width;
   public int height;

   /** Moves and resizes the box. */
   public final void set(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public final int right() {
      return this.x + this.width;
   }

   public final int bottom() {
      return this.y + this.height;
   }

   /** Reports whether the two boxes overlap. */
   public final boolean intersects(Rect other) {
      return this.x < other.right() && other.x < this.right() && this.y < other.bottom() && other.y < this.bottom();
   }
}
