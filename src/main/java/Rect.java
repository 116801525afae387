/** A rectangle in pixels: an atlas frame or a collision box. */
final class Rect {
   int x;
   int y;
   int width;
   int height;

   Rect(int x,int y,int width,int height) {
      this.x=x;
      this.y=y;
      this.width=width;
      this.height=height;
   }
}
