import javax.microedition.lcdui.Graphics;

/**
 * The in-game menu, drawn over the paused game. Type 7 lists Continue and Exit: 2 and 8 move,
 * 5 or a soft key chooses.
 */
final class Menu {
   private GameCanvas canvas;
   private int items[];
   private int selected;

   Menu(GameCanvas canvas) { this.canvas=canvas; }

   /** Type 7, the one the games open: Continue and Exit. */
   void open(byte type) {
      items=new int[] { 5, 6 };
      selected=0;
   }

   void onKey(int key) {
      if(key==50) selected=Math.max(0,selected-1);
      if(key==56) selected=Math.min(items.length-1,selected+1);
      if(key==53 || key==21) {
         if(selected==0) canvas.menu=null;
         else SummerHot.instance.exit();
      }
   }

   void paint(Graphics g) {
      int lineHeight=AnimationManager.fontHeights[0]+4;
      int top=(GameCanvas.screenHeight-lineHeight*items.length)/2;
      g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
      g.setColor(0);
      g.fillRect(14,top-4,100,lineHeight*items.length+8);
      for(int i=0;i!=items.length;i++) {
         String text=AnimationManager.getText(items[i]);
         g.setColor(i==selected ? 0xffc000 : 0xffffff);
         AnimationManager.drawString(g,(GameCanvas.screenWidth-AnimationManager.stringWidth(text,0))/2,
            top+i*lineHeight+2,text,0);
      }
   }
}
