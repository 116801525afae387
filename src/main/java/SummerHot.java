import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: shows the GameCanvas and runs its loop. */
public final class SummerHot extends MIDlet {
   static SummerHot instance;
   private GameCanvas canvas=null;

   protected void startApp() {
      instance=this;
      if(canvas==null) canvas=new GameCanvas();
      Display.getDisplay(this).setCurrent(canvas);
      canvas.start();
   }

   protected void pauseApp() {
      canvas.stop();
   }

   protected void destroyApp(boolean unconditional) {
      canvas.stop();
   }

   static void vibrate(int ms) {
      Display.getDisplay(instance).vibrate(ms);
   }

   /** Ends the program, as the menu's Exit asks. */
   void exit() {
      destroyApp(true);
      notifyDestroyed();
   }
}
