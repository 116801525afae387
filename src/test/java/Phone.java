import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts SummerHot once in the headless emulator, waits until it has drawn its first intro box
 * and pauses it, so that its loop stands still. Tests then drive canvases frame by frame at chosen times.
 */
final class Phone {
   static final int SOFT_KEY=-6;
   static final int FRAME=40;
   static GameCanvas started;

   static synchronized GameCanvas start() throws Exception {
      if(started==null) {
         Headless.main(new String[] { "--appclassloader", "system", "SummerHot" });
         for(int i=0;i<200 && !GameCanvas.dialogReady;i++) Thread.sleep(50);
         started=(GameCanvas)Display.getDisplay(SummerHot.instance).getCurrent();
         SummerHot.instance.pauseApp();
         Thread.sleep(300);
      }
      return started;
   }

   /** Starts the phone again after the menu's Exit ended it. */
   static void restart() throws Exception {
      started=null;
      GameCanvas.dialogReady=false;
      start();
   }

   /** A new canvas, its random numbers seeded, with the first minigame loaded. */
   static GameCanvas newCanvas() throws Exception {
      start();
      set(AnimationManager.class,null,"rnd",new Random(3));
      GameCanvas canvas=new GameCanvas();
      canvas.step(0);
      paint(canvas);
      return canvas;
   }

   static Image paint(GameCanvas canvas) {
      Image image=Image.createImage(128,149);
      canvas.paint(image.getGraphics());
      return image;
   }

   /** Runs ms of play, a frame at a time, painting each frame as the loop does. */
   static void run(GameCanvas canvas,long ms) {
      for(long t=0;t<ms;t+=FRAME) {
         canvas.step(FRAME);
         paint(canvas);
      }
   }

   /** Runs frames until done holds; fails after limit ms of play. */
   static void runUntil(GameCanvas canvas,Callable<Boolean> done,long limit) throws Exception {
      for(long t=0;!done.call();t+=FRAME) {
         if(t>limit) throw new AssertionError("not reached in "+limit+" ms");
         canvas.step(FRAME);
         paint(canvas);
      }
   }

   static void press(GameCanvas canvas,int key) {
      canvas.keyPressed(key);
      canvas.keyReleased(key);
      paint(canvas);
   }

   static Object game(GameCanvas canvas) throws Exception {
      return get(GameCanvas.class,canvas,"game");
   }

   static Object get(Class type,Object owner,String name) throws Exception {
      Field field=type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   static int getInt(Class type,Object owner,String name) throws Exception {
      return ((Number)get(type,owner,name)).intValue();
   }

   static void set(Class type,Object owner,String name,Object value) throws Exception {
      Field field=type.getDeclaredField(name);
      field.setAccessible(true);
      field.set(owner,value);
   }

   /** The first line of the open box, or null. */
   static String boxLine() {
      return GameCanvas.helpPanel==null || GameCanvas.helpPanel.isEmpty() ? null
         : (String)GameCanvas.helpPanel.elementAt(0);
   }
}
