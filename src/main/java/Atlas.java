import javax.microedition.lcdui.Image;

/** An image and its frames, indexed by frame number. */
final class Atlas {
   Image image;
   Rect frames[];

   Atlas(Rect frames[]) {
      this.frames=frames;
   }
}
