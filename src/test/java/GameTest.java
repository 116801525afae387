/*
 * Tests that drive the whole game through the Phone helper: the MIDlet start showing the dance
 * intro box, the in-game menu pausing the clock and exiting, and how large played counts pick
 * their level.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start, the in-game menu and the order of play. */
public class GameTest {

   @Test
   public void midletStartsWithTheDanceIntroBox() throws Exception {
      GameCanvas canvas=Phone.start();
      assertSame(canvas,Display.getDisplay(SummerHot.instance).getCurrent());
      assertTrue(Phone.game(canvas) instanceof DanceScreen);
      assertTrue(AnimationManager.getText(9).startsWith(Phone.boxLine()));
      // The box is drawn white over the dance, centred on (64, 74).
      Image screen=Phone.paint(canvas);
      int pixel[]=new int[1];
      // The box is 120 wide and centred on x 64, so its left edge is 4; pixel (6, 74) lies inside
      // its white fill.
      screen.getRGB(pixel,0,1,6,74,1,1);
      assertEquals(0xffffff,pixel[0]&0xffffff);
   }

   @Test
   public void menuPausesContinuesAndExits() throws Exception {
      GameCanvas canvas=Phone.newCanvas();
      Object dance=DanceTest.play(canvas);
      canvas.keyPressed(Phone.SOFT_KEY);
      assertNotNull(canvas.menu);
      // While the menu is open, step returns before adding to the clock, so neither the clock nor
      // the dancer's x may move.
      long clock=GameCanvas.clock;
      Object x=Phone.get(DanceScreen.class,dance,"x");
      Phone.run(canvas,1000);
      assertEquals(clock,GameCanvas.clock);
      assertEquals(x,Phone.get(DanceScreen.class,dance,"x"));
      // 56 moves to Exit, 50 back to Continue, and 53 chooses it, which clears the menu.
      Phone.press(canvas,56);
      Phone.press(canvas,50);
      Phone.press(canvas,53);
      assertNull(canvas.menu);
      Phone.run(canvas,200);
      assertEquals(clock+200,GameCanvas.clock);

      canvas.keyPressed(Phone.SOFT_KEY);
      Phone.press(canvas,56);
      Phone.press(canvas,53);
      assertNotSame(SummerHot.instance,MIDletBridge.getCurrentMIDlet());
      Phone.restart();
   }

   @Test
   public void levelsPastTheTablesRunAs100() throws Exception {
      Phone.start();
      GameCanvas canvas=new GameCanvas();
      // 12 played gives level 12/2 = 6, above 5, so the dance starts level 100.
      Phone.set(GameCanvas.class,canvas,"played",new Integer(12));
      canvas.step(0);
      Object dance=Phone.game(canvas);
      assertEquals(180000,Phone.getInt(DanceScreen.class,dance,"levelLength"));
      DanceTest.leave(canvas);
      assertEquals(4,RaceTest.get("level"));
   }
}
