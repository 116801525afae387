import static org.junit.Assert.*;

import org.junit.Test;

/** A dance level played to its end, and the falls that lead to game over. */
public class DanceTest {
   static final long CENTRE=18000000L;

   static int state(Object dance) throws Exception {
      return Phone.getInt(DanceScreen.class,dance,"state");
   }

   static int lives(Object dance) throws Exception {
      return Phone.getInt(DanceScreen.class,dance,"lives");
   }

   /** From the intro box through the rules to play. */
   static Object play(final GameCanvas canvas) throws Exception {
      final Object dance=Phone.game(canvas);
      Phone.run(canvas,300); // the intro box opens
      Phone.press(canvas,53);
      assertEquals(9,state(dance));
      Phone.press(canvas,53);
      assertEquals(2,state(dance));
      Phone.runUntil(canvas,() -> state(dance)==8,3000);
      return dance;
   }

   /** Lets the dancer drift off until game over, then leaves; the race comes next. */
   static void leave(final GameCanvas canvas) throws Exception {
      final Object dance=play(canvas);
      Phone.runUntil(canvas,() -> state(dance)==7,30000);
      Phone.press(canvas,56);
      Phone.press(canvas,53);
      Phone.runUntil(canvas,() -> Phone.game(canvas) instanceof RaceGame,1000);
   }

   @Test
   public void levelPlayedToItsEndHandsOverItsScore() throws Exception {
      final GameCanvas canvas=Phone.newCanvas();
      final Object dance=play(canvas);
      int held=0;
      // Steer towards the centre, judged by where the dancer will be in 300 ms.
      for(int frame=0;state(dance)!=6;frame++) {
         assertTrue(frame<2000);
         long x=((Long)Phone.get(DanceScreen.class,dance,"x")).longValue();
         long speed=((Long)Phone.get(DanceScreen.class,dance,"speed")).longValue();
         int want=x+speed*300>CENTRE ? 52 : 54;
         if(want!=held) {
            if(held!=0) canvas.keyReleased(held);
            canvas.keyPressed(want);
            held=want;
         }
         canvas.step(Phone.FRAME);
         Phone.paint(canvas);
      }
      canvas.keyReleased(held);
      assertEquals(3,lives(dance));
      int score=Phone.getInt(DanceScreen.class,dance,"score");
      // 100 for each 5 s on the beat in the 60 s level, and 100 for its end
      assertTrue("score "+score,score>=1100);
      assertEquals(canvas.formatScore(score),Phone.boxLine());
      int total=Phone.getInt(GameCanvas.class,null,"totalScore");
      Phone.press(canvas,53);
      assertEquals(10,state(dance));
      Phone.run(canvas,2*Phone.FRAME);
      assertEquals(total+score,Phone.getInt(GameCanvas.class,null,"totalScore"));
      assertTrue(Phone.game(canvas) instanceof RaceGame);
   }

   @Test
   public void fallsCostLivesUntilGameOverThenRetryOrLeave() throws Exception {
      final GameCanvas canvas=Phone.newCanvas();
      final Object dance=play(canvas);
      // The drift carries him off the right end.
      Phone.runUntil(canvas,() -> state(dance)==4,3000);
      assertEquals(2,lives(dance));
      Phone.runUntil(canvas,() -> state(dance)==8,5000);
      canvas.keyPressed(52);
      Phone.runUntil(canvas,() -> state(dance)==3,3000);
      canvas.keyReleased(52);
      assertEquals(1,lives(dance));
      Phone.runUntil(canvas,() -> state(dance)==7,10000);
      assertEquals(0,lives(dance));
      assertTrue(AnimationManager.getText(35).startsWith(Phone.boxLine()));
      // Keys count only once the box is drawn; retry is the first choice.
      assertTrue(GameCanvas.retrySelected);
      Phone.press(canvas,53);
      assertEquals(1,state(dance));
      assertEquals(3,lives(dance));

      Phone.run(canvas,300);
      Phone.press(canvas,53);
      Phone.press(canvas,53);
      Phone.runUntil(canvas,() -> state(dance)==7,30000);
      Phone.press(canvas,50);
      assertFalse(GameCanvas.retrySelected);
      int total=Phone.getInt(GameCanvas.class,null,"totalScore");
      Phone.press(canvas,53);
      assertEquals(10,state(dance));
      Phone.run(canvas,2*Phone.FRAME);
      assertEquals(total,Phone.getInt(GameCanvas.class,null,"totalScore"));
      assertTrue(Phone.game(canvas) instanceof RaceGame);
   }
}
