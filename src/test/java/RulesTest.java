/*
 * Checks the rules the games rest on, outside any minigame: drawAnimation picks a clip frame from
 * elapsed time and reports when a non-looping clip is over, randomSpread keeps to one side of its
 * base, intersects treats shared edges as no overlap, and the GameCanvas message box becomes ready
 * only after it opens and clamps its scrolling. The box tests work on GameCanvas's static box
 * state, so the emulator must be started first.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the games rest on: clip timing, random spreads, overlaps and the message box. */
public class RulesTest {

   /**
    * Drops the alpha byte so pixels compare as plain RGB.
    */
   static int pixel(Image image,int x,int y) {
      int rgb[]=new int[1];
      image.getRGB(rgb,0,1,x,y,1,1);
      return rgb[0]&0xffffff;
   }

   /** Draws clip 1 of moryachok.anm2 (20 frames; frame i at (-10-i, -40+2i)) at (64, 100). */
   static boolean fall(Image image,long time,boolean loop) {
      // Clearing to black first leaves earlier frames out, so a 0 pixel marks an undrawn spot.
      Graphics g=image.getGraphics();
      g.setColor(0);
      g.fillRect(0,0,128,149);
      return AnimationManager.drawAnimation(g,"1","moryachok.anm2",64,100,time,0,loop);
   }

   @Test
   public void clipsShowTheFrameOfTheirTimeAndStopAtTheirEnd() throws Exception {
      Phone.newCanvas();
      Image image=Image.createImage(128,149);
      // 120 ms in is frame 2, drawn from (52, 64).
      assertTrue(fall(image,120,false));
      // Frame 2 sits at (64-10-2, 100-40+4) = (52, 64); black just left of and above it pins its
      // top-left corner.
      assertEquals(0xfafafa,pixel(image,52,64));
      assertEquals(0,pixel(image,51,64));
      assertEquals(0,pixel(image,52,63));
      // Past its end a clip keeps its last frame, from (35, 98), and says it is over...
      assertFalse(fall(image,5000,false));
      // The last frame, 19, sits at (64-29, 100-40+38) = (35, 98).
      assertEquals(0xfafafa,pixel(image,35,98));
      assertEquals(0,pixel(image,35,97));
      // ...unless it loops: 1120 ms is frame 2 again.
      assertTrue(fall(image,1120,true));
      assertEquals(0xfafafa,pixel(image,52,64));
      assertEquals(0,pixel(image,52,63));
   }

   @Test
   public void spreadsKeepToTheirSideAndReachTheirBound() {
      boolean top=false;
      boolean bottom=false;
      // The sign picks the side of 200; up to 50 away, and 500 draws are used to reach both
      // bounds.
      for(int i=0;i!=500;i++) {
         int up=AnimationManager.randomSpread(200,25,1);
         int down=AnimationManager.randomSpread(200,25,-1);
         assertTrue(up>=200 && up<=250);
         assertTrue(down>=150 && down<=200);
         top|=up==250;
         bottom|=down==150;
      }
      assertTrue(top && bottom);
   }

   @Test
   public void touchingRectanglesDoNotIntersect() {
      // Read as x, y, width, height: the car spans 10 to 20 across and 10 to 30 down.
      Rect car=new Rect(10,10,10,20);
      assertFalse(AnimationManager.intersects(car,new Rect(20,10,5,5)));
      assertFalse(AnimationManager.intersects(car,new Rect(5,10,5,5)));
      assertFalse(AnimationManager.intersects(car,new Rect(10,30,5,5)));
      assertTrue(AnimationManager.intersects(car,new Rect(19,29,5,5)));
      assertTrue(AnimationManager.intersects(new Rect(0,0,40,40),car));
   }

   @Test
   public void boxIsReadyOnceFullyOpenAndScrollsWithinItsText() throws Exception {
      Phone.start();
      Graphics g=Image.createImage(128,149).getGraphics();
      String text=AnimationManager.getText(12);
      GameCanvas.showDialog(0,60,"",text,1000,true,true,0,0);
      assertEquals(60,GameCanvas.dialogHeight);
      // Shown at time 1000, the box is not yet open 100 ms later but is by 300 ms.
      GameCanvas.drawDialog(g,64,74,1100);
      assertFalse(GameCanvas.dialogReady);
      GameCanvas.drawDialog(g,64,74,1300);
      assertTrue(GameCanvas.dialogReady);
      GameCanvas.scroll(-1);
      assertEquals(0,Phone.getInt(GameCanvas.class,null,"firstLine"));
      // Scrolling stops at the last page, the line count less the lines that fit.
      for(int i=0;i!=20;i++) GameCanvas.scroll(1);
      int visible=(GameCanvas.dialogTextBottom-GameCanvas.dialogTextTop)/AnimationManager.fontHeights[1];
      assertEquals(GameCanvas.helpPanel.size()-visible,Phone.getInt(GameCanvas.class,null,"firstLine"));
      GameCanvas.retrySelected=false;
      GameCanvas.showDialog(0,0,"",text,1000,false,true,3,4);
      assertTrue(GameCanvas.retrySelected);
      assertFalse(GameCanvas.dialogReady);
      GameCanvas.hideDialog();
      assertNull(GameCanvas.helpPanel);
   }
}
